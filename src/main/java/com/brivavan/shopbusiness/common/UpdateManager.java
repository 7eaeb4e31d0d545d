/*
 * Runs an app update in steps: showUpdateDialog asks the user, and showDownloadDialog shows a
 * non-cancelable progress bar. downloadApk then copies apkUrl2 to update.apk on a worker thread,
 * and afterDownload either installs it or asks the page to obtain the install permission first.
 * Progress updates and the closing steps are posted to the main thread through mainHandler, while
 * the page hears about state through the handler given to the constructor. apkUrl2 must be set
 * before the user confirms, since downloadApk reads it at that moment.
 */
package com.brivavan.shopbusiness.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：询问是否更新，后台下载 apk 并显示进度，下载完成后安装。
 * 通过 handler 通知页面，每条消息的 Bundle 都带 "tag"：
 * "update_download_tag"（"status" 非空表示下载中，"" 表示结束）和 "apply_install"（需要先打开安装未知应用权限）。
 */
public class UpdateManager {
    // 新版本 apk 的下载地址
    public static String apkUrl2;

    private Context mContext;
    private Handler mHandler;
    /**
     * Bound to the main looper so the worker thread can update the dialog and progress bar through
     * it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private AlertDialog mDownloadDialog;
    private ProgressBar mProgress;

    public UpdateManager(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
    }

    // 当前安装的版本名，取不到时返回 ""
    public String getVersion() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // 询问是否更新
    public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("版本更新")
                .setMessage("发现新版本，是否更新？")
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showDownloadDialog();
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    // 显示下载进度并开始下载
    private void showDownloadDialog() {
        mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setMax(100);
        FrameLayout layout = new FrameLayout(mContext);
        // 20 dp of padding converted to pixels; at density 3.0 this is 60 px.
        int padding = (int) (20 * mContext.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(mProgress);
        mDownloadDialog = new AlertDialog.Builder(mContext)
                .setTitle("正在下载")
                .setView(layout)
                .setCancelable(false)
                .create();
        mDownloadDialog.show();
        downloadApk();
    }

    // 下载好的安装包
    private File getApkFile() {
        return new File(mContext.getExternalFilesDir(null), "update.apk");
    }

    // 后台线程下载 apk
    private void downloadApk() {
        sendMessage("update_download_tag", "downloading");
        // Copied into finals for the worker thread; a later change to apkUrl2 does not affect a
        // download already started.
        final String url = apkUrl2;
        final File file = getApkFile();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = download(url, file);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread whether or not the download worked, so the
                        // dialog always closes and the page always gets the empty status; only
                        // success leads on to install.
                        mDownloadDialog.dismiss();
                        sendMessage("update_download_tag", "");
                        if (ok) {
                            afterDownload();
                        }
                    }
                });
            }
        }).start();
    }

    // 下载到 file，成功返回 true
    private boolean download(String url, File file) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // This is -1 when the server sends no length, in which case no progress is shown.
            int length = conn.getContentLength();
            try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                long count = 0;
                for (int n; (n = is.read(buf)) != -1; ) {
                    fos.write(buf, 0, n);
                    count += n;
                    if (length > 0) {
                        // count is a long so count * 100 cannot overflow; 500000 of 2000000 bytes
                        // gives 25.
                        showProgress((int) (count * 100 / length));
                    }
                }
            }
            // try-with-resources closes both streams before true is returned, so the file is
            // complete when install starts.
            return true;
        } catch (IOException e) {
            Log.e("UpdateManager", "download failed: " + e);
            // Any IOException, from connecting, reading or writing, ends up here as false.
            return false;
        }
    }

    // 在主线程更新进度条
    private void showProgress(final int progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgress != null) {
                    mProgress.setProgress(progress);
                }
            }
        });
    }

    // 下载完成：8.0 以上没有安装未知应用权限时先让页面去申请，否则直接安装
    private void afterDownload() {
        // From Android 8.0, installing needs the per-app unknown-sources permission; without it
        // the page gets an apply_install message with a null status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mContext.getPackageManager().canRequestPackageInstalls()) {
            sendMessage("apply_install", null);
        } else {
            installApk();
        }
    }

    // 安装下载好的 apk
    public void installApk() {
        // The authority must match a FileProvider declared as the package name plus .fileprovider.
        // The read-permission flag lets the installer open the file, and NEW_TASK is added because
        // mContext may not be an activity.
        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", getApkFile());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
    }

    // 通知页面，Bundle 里必须带 "tag"
    private void sendMessage(String tag, String status) {
        Bundle b = new Bundle();
        b.putString("tag", tag);
        b.putString("status", status);
        // obtainMessage takes a pooled Message already targeted at mHandler.
        Message msg = mHandler.obtainMessage();
        msg.setData(b);
        mHandler.sendMessage(msg);
    }
}
