/*
 * Maps the device manufacturer to one of three vendor names, which the login request sends as os.
 */
package com.brivavan.shopbusiness.common;

import android.os.Build;

/**
 * 判断手机厂商，用来选择推送通道。
 */
public class OSUtils {
    // 华为/荣耀返回 "huawei"，小米返回 "xiaomi"，其它返回 "other"
    public static String getOSName() {
        String manufacturer = Build.MANUFACTURER;
        // Case is ignored, and Honor devices count as huawei.
        if (manufacturer.equalsIgnoreCase("huawei") || manufacturer.equalsIgnoreCase("honor")) {
            return "huawei";
        }
        if (manufacturer.equalsIgnoreCase("xiaomi")) {
            return "xiaomi";
        }
        return "other";
    }
}
