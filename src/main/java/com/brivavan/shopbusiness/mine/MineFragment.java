/*
 * Reads the stored FrontUser data_str JSON and shows its user object's name and phone. Signing out
 * asks the screen manager to pop all activities, clears the FrontUser preferences and opens the
 * sign-in screen.
 */
package com.brivavan.shopbusiness.mine;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivavan.shopbusiness.BaseFragment;
import com.brivavan.shopbusiness.R;
import com.brivavan.shopbusiness.RegisterLogin.denglu_ac;
import com.brivavan.shopbusiness.common.MyCommon;
import com.brivavan.shopbusiness.common.xj_AM_Base;

import org.json.JSONObject;

/**
 * Mine tab: who is signed in, and signing out as the forced logout does.
 */
public class MineFragment extends BaseFragment {
    TextView tv_name;
    TextView tv_phone;

    @Override
    protected View bindLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_mine, null);
    }

    @Override
    protected void bind_var(View view) {
        tv_name = view.findViewById(R.id.tv_name);
        tv_phone = view.findViewById(R.id.tv_phone);
        view.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Screens are popped before the sign-in screen is started, so the sign-in screen
                // is not yet among them.
                xj_AM_Base.getScreenManager().popAllActivity();
                // Clearing FrontUser leaves data_str empty, which the launcher reads as no login.
                MyCommon.clear_sp(mContext, "FrontUser");
                startActivity(new Intent(mContext, denglu_ac.class));
            }
        });
        init_data();
    }

    private void init_data() {
        try {
            // Missing or unparsable data, e.g. nobody signed in, is caught and logged and leaves
            // both views unchanged.
            JSONObject user = new JSONObject(MyCommon.get_sp(mContext, "FrontUser", "data_str")).getJSONObject("user");
            tv_name.setText(user.getString("name"));
            tv_phone.setText(user.getString("phone"));
        } catch (Exception e) {
            Log.e("init_data", e.getMessage());
        }
    }
}
