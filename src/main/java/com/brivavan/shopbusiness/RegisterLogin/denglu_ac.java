/*
 * Posts the phone number, password, device vendor name and push token to Business/Login with a
 * time-based signature. On a successful reply it saves the returned data and moves to the tabbed
 * home screen, closing the login screen. The push token arrives asynchronously through a broadcast
 * receiver registered in onCreate and unregistered in onDestroy; until it arrives, regId stays
 * empty and is sent that way.
 */
package com.brivavan.shopbusiness.RegisterLogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.brivavan.shopbusiness.BaseActivity;
import com.brivavan.shopbusiness.BaseTabNewActivity;
import com.brivavan.shopbusiness.R;
import com.brivavan.shopbusiness.common.MyCommon;
import com.brivavan.shopbusiness.common.OSUtils;

import org.json.JSONObject;

/**
 * Sign-in. The push token that HmsPushService broadcasts as "huawei_get_token_tag" is sent as
 * regId; the reply's data is stored as FrontUser/data_str.
 */
public class denglu_ac extends BaseActivity {
    private EditText et_phone;
    private EditText et_password;
    private String regId = "";
    private BroadcastReceiver mTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each new broadcast replaces the previous token; only the value held at the moment of
            // the tap is sent.
            regId = intent.getStringExtra("token");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));
        registerReceiver(mTokenReceiver, new IntentFilter("huawei_get_token_tag"));

        bind_var();
        bind_event();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mTokenReceiver);
        super.onDestroy();
    }

    private void bind_var() {
        et_phone = findViewById(R.id.et_phone);
        et_password = findViewById(R.id.et_password);
    }

    private void bind_event() {
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init_data();
            }
        });
    }

    private void init_data() {
        String timestr = MyCommon.getTimestr();
        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timestr);
            // timeStr and sign are built from the same time string, so the signature matches the
            // time sent with it.
            json.put("sign", MyCommon.getSign(timestr));
            json.put("phone", et_phone.getText().toString());
            json.put("password", et_password.getText().toString());
            json.put("os", OSUtils.getOSName());
            json.put("regId", regId);
        } catch (Exception e) {
            Log.e("init_data", e.getMessage());
        }
        // Type 1 marks the reply as the login answer for receive_data_json; a failed put above is
        // only logged and the request is still sent.
        com_post_data_json_hidden(MyCommon.getHttpUrl("Business/Login"), json, 1);
    }

    @Override
    protected void receive_data_json(Object data, int type) {
        if (type == 1) {
            // 保存登录信息，进入首页
            MyCommon.set_sp(this, "FrontUser", "data_str", data.toString());
            // The stored text is the whole data object, from which OrderListActivity.userCode
            // later reads user.userCode.
            startActivity(new Intent(this, BaseTabNewActivity.class));
            // finish removes the login screen so Back from the home screen does not return to it.
            finish();
        }
    }
}
