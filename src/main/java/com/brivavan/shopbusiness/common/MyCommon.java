/*
 * Static helpers shared by the screens: building request URLs, reading and writing string
 * preferences, and producing the timeStr and MD5 sign pair sent with requests. Others check for
 * running processes or services, compare dotted version names and reformat server dates. No state
 * is kept besides the two host fields, which getHttpUrl and image URL building read on each call.
 */
package com.brivavan.shopbusiness.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 公共方法：服务器地址、SharedPreferences 读写、签名、进程/服务检测、版本比较、日期格式。
 */
public class MyCommon {
    // 接口地址和图片地址，测试和启动命令可以改写
    public static String getApiHost = "http://localhost:8080/";
    /**
     * Image paths from replies are appended to this host, as OrderListActivity does with goodsImg.
     */
    public static String getImgHost = "http://localhost:8080/";

    // 签名密钥：正式签名与测试签名各用一个
    private static final String SIGN_KEY = "brivavan_shopbusiness_sign_key";
    private static final String SIGN_KEY_TEST = "brivavan_shopbusiness_sign_key_test";

    // 接口完整地址
    public static String getHttpUrl(String path) {
        // Plain concatenation: the host ends with a slash, so paths are passed without one, as in
        // Business/Login.
        return getApiHost + path;
    }

    // 读取 SharedPreferences，没有时返回 ""
    public static String get_sp(Context context, String name, String key) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    // 写入 SharedPreferences
    public static void set_sp(Context context, String name, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but get_sp sees the new value at once.
        sp.edit().putString(key, value).apply();
    }

    // 清空整个 SharedPreferences 文件
    public static void clear_sp(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        sp.edit().clear().apply();
    }

    // 当前时间，格式 yyyyMMddHHmmss
    public static String getTimestr() {
        // Fourteen digits; Locale.US keeps them ASCII whatever the device language.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    // 正式签名：MD5(timestr + 密钥)，小写十六进制
    public static String getSign(String timestr) {
        return md5(timestr + SIGN_KEY);
    }

    // 测试签名：MD5(timestr + 测试密钥)，小写十六进制
    public static String getSignTest(String timestr) {
        return md5(timestr + SIGN_KEY_TEST);
    }

    private static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff avoids sign extension and %02x pads to two digits, so byte -1
                // gives ff and byte 10 gives 0a, 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // 指定名字的进程是否在运行
    public static boolean isProcessWork(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        // getRunningAppProcesses may return null, hence the check.
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (processName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 指定类名的服务是否在运行
    public static boolean isServiceWork(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 200 running services are checked.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(200)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 比较两个版本号（如 1.0.10 与 1.0.9），逐段按数字比较，缺少的段按 0 算。
     * a 比 b 新返回 1，相同返回 0，旧返回 -1。
     */
    public static int checkVersionNameDaxiao(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing segment counts as 0 and a non-numeric one makes parseInt throw. For 1.0.10
            // against 1.0.9 the third segment differs, 10 > 9, giving 1, while 1.2 against 1.2.0
            // gives 0.
            int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (va != vb) {
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    // 服务器时间 yyyy-MM-dd'T'HH:mm:ss 转为 yyyy-MM-dd HH:mm，解析失败原样返回
    public static String dealDateFormat(String s) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(s);
            // Seconds are dropped and the T becomes a space; text not in the server pattern comes
            // back unchanged.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
        } catch (Exception e) {
            return s;
        }
    }
}
