package com.brivavan.shopbusiness;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.brivavan.shopbusiness.RegisterLogin.denglu_ac;
import com.brivavan.shopbusiness.common.CustomDialog;
import com.brivavan.shopbusiness.common.MyCommon;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ShopServer;

/** The tab screens: login check, update, permissions, and the old tab screen. */
public class TabsTest extends AppTestBase {
    @Test
    public void signedInElsewhereForcesLogout() {
        // The replace changes U001 only where it holds the exact text "regId":"", so the stored
        // user carries the regId "old-device". The login check then reports a different device,
        // which the dialog assertions below depend on.
        signIn(U001.replace("\"regId\":\"\"", "\"regId\":\"old-device\""));
        BaseTabNewActivity tabs = Robolectric.buildActivity(BaseTabNewActivity.class).setup().get();
        // The login check is answered over HTTP off the main thread, so the dialog is awaited
        // rather than expected right after setup.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("账户已在其它设备登录，您被迫下线"));
        // The dialog must not be cancelable, so leaving it without logging out is impossible.
        assertFalse(shadowOf(dialog).isCancelable());

        // Pressing OK must finish the tabs, empty the stored FrontUser data_str and open
        // denglu_ac.
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        assertTrue(tabs.isFinishing());
        assertEquals("", MyCommon.get_sp(app, "FrontUser", "data_str"));
        next(denglu_ac.class);
    }

    @Test
    public void currentLoginAndVersionShowNoDialogAndMainServiceStarts() {
        // The unmodified U001 sign-in keeps the same regId as the server, so no logout dialog
        // should appear.
        signIn(U001);
        Robolectric.buildActivity(BaseTabNewActivity.class).setup();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        // The match is made on the component class name, built from the package name plus
        // ".Service.ServiceMain".
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(
                started -> started.getComponent().getClassName().equals(app.getPackageName() + ".Service.ServiceMain")));
    }

    /** A server that offers version (1.0.10 is newer than the installed 1.0.2 by number). */
    ShopServer serverWithVersion(String version) throws Exception {
        // The shared data file is read fresh on each call and resolved against the working
        // directory.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
        // Only the version under the "银秋商家端" key is changed, so the app must look up its version
        // under that name for these tests to see the new value.
        data.getJSONObject("versions").getJSONObject("银秋商家端").put("version", version);
        // A temporary copy holds the changed data, which leaves the shared data file untouched for
        // other tests.
        File file = File.createTempFile("data", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server bind any free port, and url() reports the port it got.
        ShopServer other = ShopServer.start(0, file, new File("stubs/server/files"));
        MyCommon.getApiHost = other.url();
        return other;
    }

    AlertDialog updateDialog(Activity tabs) {
        // The version check is asynchronous, so the update dialog is awaited.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateDownloadsThenAsksForInstallPermission() throws Exception {
        // By default the package manager here does not allow package installs, so the flow must
        // detour through the unknown-sources settings screen.
        ShopServer other = serverWithVersion("1.0.10");
        signIn(U001);
        BaseTabNewActivity tabs = Robolectric.buildActivity(BaseTabNewActivity.class).setup().get();
        updateDialog(tabs).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(tabs).peekNextStartedActivityForResult() != null);
        // By the time the settings screen is requested, the static download tag must be back to
        // the empty string.
        assertEquals("", BaseTabNewActivity.tag_for_downloading);

        Intent settings = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Returning RESULT_OK from settings must make the app launch the APK viewer intent.
        shadowOf(tabs).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("application/vnd.android.package-archive", awaitStarted(Intent.ACTION_VIEW).getType());
        // The download must have written a non-empty update.apk into the app's external files dir.
        assertTrue(new File(tabs.getExternalFilesDir(null), "update.apk").length() > 0);
        other.stop();
    }

    @Test
    public void updateInstallsAtOnceWhenAllowed() throws Exception {
        ShopServer other = serverWithVersion("1.0.3");
        // With installs allowed, the settings detour is skipped and the viewer intent follows the
        // download directly.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        signIn(U001);
        BaseTabNewActivity tabs = Robolectric.buildActivity(BaseTabNewActivity.class).setup().get();
        updateDialog(tabs).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("application/vnd.android.package-archive", awaitStarted(Intent.ACTION_VIEW).getType());
        other.stop();
    }

    @Test
    public void olderServerVersionOffersNoUpdate() throws Exception {
        // A server version older than the installed 1.0.2 must produce no dialog at all.
        ShopServer other = serverWithVersion("1.0.1");
        signIn(U001);
        Robolectric.buildActivity(BaseTabNewActivity.class).setup();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        other.stop();
    }

    @Test
    public void oldTabScreenChecksUpdateOnlyOnReleaseImageHost() {
        signIn(U001);
        // With the default image host, the old screen runs no update check and shows no dialog.
        Robolectric.buildActivity(BaseTabActivity.class).setup();
        settle();
        assertNull(ShadowDialog.getLatestDialog());

        // Only after the image host is set to this value does the old screen show the update
        // dialog.
        MyCommon.getImgHost = "http://shopimg.example/";
        Robolectric.buildActivity(BaseTabActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void deniedPermissionOpensAppSettingsDialog() {
        signIn(U001);
        BaseTabNewActivity tabs = Robolectric.buildActivity(BaseTabNewActivity.class).setup().get();
        // Index 1 of the requested permissions must be READ_EXTERNAL_STORAGE, which matches the
        // second grant result below.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(tabs).getLastRequestedPermission().requestedPermissions[1]);
        // The grant results 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, so only the
        // second permission is refused.
        tabs.onRequestPermissionsResult(100, tabs.permissions, new int[]{0, -1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button must open this app's details page, with the data URI "package:"
        // followed by the package name.
        assertEquals("package:" + app.getPackageName(), awaitStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());
    }

    @Test
    public void oldTabScreenSwitchesPrunesAndGoesHomeOnBack() throws Exception {
        signIn(U001);
        File dir = new File(app.getFilesDir(), "ltshopbusiness");
        dir.mkdirs();
        // Two files already in ltshopbusiness must be removed when the screen opens with fileName
        // "c.txt", leaving only c.txt.
        new File(dir, "a.txt").createNewFile();
        new File(dir, "b.txt").createNewFile();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification lets the test check that the back key clears all notifications.
        nm.notify(1, new NotificationCompat.Builder(app, "business").setSmallIcon(R.mipmap.noti).build());

        ActivityController<BaseTabActivity> controller = Robolectric.buildActivity(BaseTabActivity.class,
                new Intent(app, BaseTabActivity.class).putExtra("fileName", "c.txt")).setup();
        BaseTabActivity tabs = controller.get();
        assertArrayEquals(new String[]{"c.txt"}, dir.list());
        assertEquals("1-0", new String(Files.readAllBytes(new File(dir, "c.txt").toPath())));
        assertFalse(tabs.getSupportFragmentManager().findFragmentById(R.id.fragement_one).isHidden());
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragement_two).isHidden());

        tabs.findViewById(R.id.two_layout).performClick();
        // Idling the main looper lets the fragment transaction from the click run before the
        // hidden states are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragement_one).isHidden());
        assertFalse(tabs.getSupportFragmentManager().findFragmentById(R.id.fragement_two).isHidden());

        // The update_TabBar broadcast must switch back to the first tab and color its label red.
        app.sendBroadcast(new Intent("update_TabBar"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(tabs.getSupportFragmentManager().findFragmentById(R.id.fragement_one).isHidden());
        assertEquals(android.graphics.Color.RED, ((TextView) tabs.findViewById(R.id.one_text)).getCurrentTextColor());

        tabs.onBackPressed();
        // Back must not finish the old screen; it sends the user to the home screen instead.
        assertFalse(tabs.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(0, shadowOf(nm).size());
        controller.destroy();
    }
}
