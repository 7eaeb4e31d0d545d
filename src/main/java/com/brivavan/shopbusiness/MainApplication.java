/*
 * When the app process starts, creates a high-importance notification channel named "business"
 * that uses the bundled sound and vibration.
 */
package com.brivavan.shopbusiness;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // HmsPushService posts on channel "business"; from Android 8 it must exist first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("business", "订单提醒", NotificationManager.IMPORTANCE_HIGH);
            // On Android 8 and later, this channel sound is what plays. The channel's sound and
            // vibration are fixed when the channel is first created, so later edits here do not
            // reach devices where it already exists.
            channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.business),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            channel.enableVibration(true);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
