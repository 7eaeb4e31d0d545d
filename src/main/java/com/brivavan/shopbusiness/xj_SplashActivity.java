package com.brivavan.shopbusiness;

import android.content.Intent;
import android.os.Bundle;

import com.brivavan.shopbusiness.RegisterLogin.denglu_ac;
import com.brivavan.shopbusiness.common.MyCommon;

/**
 * Launcher, also opened by the push notification: without a stored login it opens sign-in,
 * otherwise the main tabs.
 */
public class xj_SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data_str = MyCommon.get_sp(this, "FrontUser", "data_str");
        // An empty data_str means no stored login; get_sp gives "" when nothing is stored, as the
        // sign-in tests check.
        Intent intent = new Intent(this, data_str.equals("") ? denglu_ac.class : BaseTabNewActivity.class);
        startActivity(intent);
        // Finished so Back from the next screen does not return here.
        finish();
    }
}
