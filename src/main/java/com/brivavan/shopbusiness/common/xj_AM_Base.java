/*
 * Keeps a process-wide list of activities so popAllActivity can finish all of them at once.
 */
package com.brivavan.shopbusiness.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动栈管理（单例），用来一次关闭所有登记过的页面。
 */
public class xj_AM_Base {
    private static xj_AM_Base instance;
    private final List<Activity> activityList = new ArrayList<Activity>();

    private xj_AM_Base() {
    }

    /**
     * synchronized so concurrent first calls create only one instance.
     */
    public static synchronized xj_AM_Base getScreenManager() {
        if (instance == null) {
            instance = new xj_AM_Base();
        }
        return instance;
    }

    // 将活动添加到 List 里
    public void pushActivity(Activity activity) {
        // Entries are never removed one by one; an activity stays listed until popAllActivity
        // clears the list.
        activityList.add(activity);
    }

    // 结束所有 Activity，并清空 List
    public void popAllActivity() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }
}
