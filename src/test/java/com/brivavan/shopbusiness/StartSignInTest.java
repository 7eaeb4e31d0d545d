/*
 * Covers launch and sign-in: the launcher's choice by stored login, a sign-in that stores the
 * server's user with the push token as regId, a rejected password, and the tab bar with the Mine
 * tab's sign-out. Each test starts from empty preferences unless signIn writes U001 first.
 */
package com.brivavan.shopbusiness;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.brivavan.shopbusiness.RegisterLogin.denglu_ac;
import com.brivavan.shopbusiness.common.MyCommon;
import com.brivavan.shopbusiness.home.HomeFragment;
import com.brivavan.shopbusiness.mine.MineFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Start, sign-in, main tabs and the Mine tab. */
public class StartSignInTest extends AppTestBase {
    @Test
    public void startOpensSignInWithoutLoginAndTabsWithOne() {
        // Nothing is stored yet, so the launcher must start the sign-in screen.
        Robolectric.buildActivity(xj_SplashActivity.class).setup();
        next(denglu_ac.class);
        signIn(U001);
        // With a login stored, the launcher finishes itself after starting the tabs.
        assertTrue(Robolectric.buildActivity(xj_SplashActivity.class).setup().get().isFinishing());
        next(BaseTabNewActivity.class);
    }

    @Test
    public void signInSendsPushTokenAndStoresUser() throws Exception {
        denglu_ac login = Robolectric.buildActivity(denglu_ac.class).setup().get();
        // The token is broadcast and the looper idled before the button is pressed; the test later
        // finds the token stored as regId.
        Robolectric.buildService(HmsPushService.class).create().get().onNewToken("token-2");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000002");
        ((EditText) login.findViewById(R.id.et_password)).setText("654321");
        login.findViewById(R.id.btn_login).performClick();
        // The screen finishing marks the reply as handled, after which the stored data is read.
        waitFor(login::isFinishing);

        JSONObject stored = new JSONObject(MyCommon.get_sp(app, "FrontUser", "data_str"));
        assertEquals("U002", stored.getJSONObject("user").getString("userCode"));
        assertEquals("token-2", stored.getJSONObject("userAppInfo").getString("regId"));
        assertEquals("1002", stored.getJSONObject("ERPUser").getString("Userid"));
        next(BaseTabNewActivity.class);
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        denglu_ac login = Robolectric.buildActivity(denglu_ac.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_password)).setText("bad");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast shows the message from the server's reply to the wrong password.
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A failed sign-in stores nothing, and get_sp yields an empty string for the missing
        // value.
        assertEquals("", MyCommon.get_sp(app, "FrontUser", "data_str"));
    }

    @Test
    public void tabsSwitchAndMineSignsOut() {
        signIn(U001);
        BaseTabNewActivity tabs = Robolectric.buildActivity(BaseTabNewActivity.class).setup().get();
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof HomeFragment);

        tabs.findViewById(R.id.two_layout).performClick();
        // Idling lets the fragment switch complete before fl_content is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof MineFragment);
        // Tab icons are checked by the resource they were created from: the selected tab red, the
        // other gray.
        assertEquals(R.mipmap.tab_mine_red, shadowOf(((android.widget.ImageView) tabs.findViewById(R.id.two_image)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.tab_home_gray, shadowOf(((android.widget.ImageView) tabs.findViewById(R.id.one_image)).getDrawable()).getCreatedFromResId());
        assertEquals(Color.GRAY, ((TextView) tabs.findViewById(R.id.one_text)).getCurrentTextColor());
        assertEquals("张三", text(tabs.findViewById(R.id.fl_content), R.id.tv_name));
        assertEquals("13800000001", text(tabs.findViewById(R.id.fl_content), R.id.tv_phone));

        // Sign-out finishes the tabs screen, empties data_str and then starts the sign-in screen.
        tabs.findViewById(R.id.btn_logout).performClick();
        assertTrue(tabs.isFinishing());
        assertEquals("", MyCommon.get_sp(app, "FrontUser", "data_str"));
        next(denglu_ac.class);
    }
}
