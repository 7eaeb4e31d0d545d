/*
 * Checks that a view intent on the push scheme resolves to DeeplinkActivity. It also checks that
 * the activity reports its name and age extras in a toast, using defaults when they are absent.
 */
package com.brivavan.shopbusiness;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The push deep link opens DeeplinkActivity, which toasts its extras and logs an intent URI. */
public class DeeplinkTest extends AppTestBase {
    @Test
    public void deepLinkToastsNameAndAge() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pushscheme://com.huawei.codelabpush/deeplink"));
        // Resolution goes through the manifest's intent filter, so this fails if the scheme or
        // host declared there changes.
        assertEquals(DeeplinkActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(DeeplinkActivity.class, link.putExtra("name", "abc").putExtra("age", 18)).setup();
        assertEquals("name abc,age 18", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("intentUri").get(0).msg.startsWith("intent://com.huawei.codelabpush/deeplink?#Intent;scheme=pushscheme;"));
    }

    @Test
    public void deepLinkWithoutExtras() {
        Robolectric.buildActivity(DeeplinkActivity.class).setup();
        // With no extras the toast shows null for the name and -1 for the age, the values the
        // activity falls back to.
        assertEquals("name null,age -1", ShadowToast.getTextOfLatestToast());
    }
}
