/*
 * Shows one summary for today. On creation it builds a signed request carrying the signed-in
 * user's code and today's date, and posts it to the TotalForBusiness endpoint. The reply comes
 * back through receive_data_json under request type 1 and fills the count and total views. The
 * back bar only closes the screen.
 */
package com.brivavan.shopbusiness.home;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brivavan.shopbusiness.BaseActivity;
import com.brivavan.shopbusiness.R;
import com.brivavan.shopbusiness.common.MyCommon;

import org.json.JSONObject;

/**
 * Today's totals: the number of the user's orders of today and the sum of their prices.
 */
public class OrderTotalCashierActivity extends BaseActivity {
    public TextView tv_count;
    public TextView tv_total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_total);
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));
        tv_count = findViewById(R.id.tv_count);
        tv_total = findViewById(R.id.tv_total);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        init_data();
    }

    private void init_data() {
        // One time string feeds both timeStr and sign, so the two values sent always belong
        // together.
        String timestr = MyCommon.getTimestr();
        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timestr);
            json.put("sign", MyCommon.getSign(timestr));
            json.put("userCode", OrderListActivity.userCode(this));
            json.put("createDate", OrderListCashierActivity.today());
        } catch (Exception e) {
            Log.e("init_data", e.getMessage());
        }
        // Type 1 tags this request so receive_data_json can tell its reply apart from any other.
        com_post_data_json_hidden(MyCommon.getHttpUrl("OrderBusiness/TotalForBusiness"), json, 1);
    }

    @Override
    protected void receive_data_json(Object data, int type) {
        if (type == 1) {
            try {
                JSONObject json = (JSONObject) data;
                tv_count.setText(json.getInt("count") + "");
                // Rounded to two decimals, e.g. a total of 985.4 shows as ¥985.40.
                tv_total.setText("¥" + String.format("%.2f", json.getDouble("total")));
            } catch (Exception e) {
                Log.e("receive_data_json", e.getMessage());
            }
        }
    }
}
