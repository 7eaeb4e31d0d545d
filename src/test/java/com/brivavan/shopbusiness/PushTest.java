/*
 * Exercises HmsPushService directly: a new token is broadcast, and a push message raises a
 * notification on the business channel only when someone is signed in. The sound loop's state is
 * read from the text of yqshopbusiness/11.txt under the files folder. Tests write that file to
 * steer the loop and sleep in real time to let it run.
 */
package com.brivavan.shopbusiness;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.huawei.hms.push.RemoteMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** HmsPushService: token broadcast, the order notification and its repeating sound. */
public class PushTest extends AppTestBase {
    HmsPushService service;
    NotificationManager notifications;
    File flag;

    @Before
    public void createService() {
        // Every media source reports a 500 ms duration with no preparation delay, so the shadow
        // player can start without a real sound file.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        service = Robolectric.buildService(HmsPushService.class).create().get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The file lies under the app's files folder, which each test gets afresh, so no flag
        // carries over between tests.
        flag = new File(app.getFilesDir(), "yqshopbusiness/11.txt");
    }

    String flag() throws Exception {
        return new String(Files.readAllBytes(flag.toPath()));
    }

    void push() {
        service.onMessageReceived(new RemoteMessage("{\"title\":\"新订单\",\"content\":\"您有一个新订单\"}"));
    }

    @Test
    public void newTokenIsBroadcast() {
        service.onNewToken("token-1");
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("huawei_get_token_tag", sent.getAction());
        assertEquals("token-1", sent.getStringExtra("token"));
    }

    @Test
    public void noNotificationWhileSignedOut() {
        push();
        // Signed out, the service shows no notification and does not write the flag file.
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(flag.exists());
    }

    @Test
    public void notificationAndSoundUntilSixthPlay() throws Exception {
        signIn(U001);
        push();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("business", notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel("business"));
        assertEquals("新订单", shadowOf(notification).getContentTitle());
        // 0-1 is awaited as the sign that the sound has started once.
        waitFor(() -> "0-1".equals(read()));
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // Five plays counted: the next one is the sixth, which ends the loop.
        Files.write(flag.toPath(), "0-5".getBytes());
        // Real time passes here: the flag must read 1-0 within six seconds and still read 1-0
        // about 5.5 s later, so nothing restarts the loop.
        Thread.sleep(6000);
        assertEquals("1-0", flag());
        Thread.sleep(5500);
        assertEquals("1-0", flag());
    }

    @Test
    public void openingTabsStopsSound() throws Exception {
        signIn(U001);
        push();
        waitFor(() -> "0-1".equals(read()));
        Robolectric.buildActivity(BaseTabNewActivity.class).setup();
        // Opening the tabs screen sets the flag to 1-0 at once, with no wait, and it stays there.
        assertEquals("1-0", flag());
        Thread.sleep(5500);
        assertEquals("1-0", flag());
    }

    /**
     * Returns an empty string while the file is absent or unreadable, so waitFor can poll before
     * the service has written it.
     */
    String read() {
        try {
            return flag();
        } catch (Exception e) {
            return "";
        }
    }
}
