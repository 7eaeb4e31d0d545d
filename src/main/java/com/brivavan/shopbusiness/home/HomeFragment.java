/*
 * Shows the home dashboard: it inflates the home layout, binds its seven panels and five counters,
 * and posts a signed count request when the activity is created. The type-1 reply fills the
 * counters. Five panels open OrderListActivity with a status extra (11, 12, 13, 14 or 16), which
 * getStatusTitle in OrderInfoActivity maps for non-type-1 orders; the other two panels open the
 * cashier list and totals screens. clickEnable is cleared before the request and set again when a
 * reply of type 1 or 2 is handled.
 */
package com.brivavan.shopbusiness.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivavan.shopbusiness.BaseFragment;
import com.brivavan.shopbusiness.R;
import com.brivavan.shopbusiness.common.MyCommon;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
    // 定义
    LinearLayout ll_apply;
    LinearLayout ll_receive;
    LinearLayout ll_started;
    LinearLayout ll_wait_pj;
    LinearLayout ll_pj_over;
    LinearLayout ll_today_cashier;
    LinearLayout ll_today_tj;

    /**
     * Counter labels that receive_data_json fills from the keys apply, receive, started, wait_pj
     * and pj_over of the first reply object.
     */
    TextView tv_apply;
    TextView tv_receive;
    TextView tv_started;
    TextView tv_wait_pj;
    TextView tv_pj_over;

    @Override
    protected View bindLayout(LayoutInflater inflater) {
        // Inflates with no parent, so the layout parameters on the fragment_home root are not
        // resolved against a container.
        return inflater.inflate(R.layout.fragment_home, null);
    }

    @Override
    protected void bind_var(View view) {
        // 绑定
        ll_apply = view.findViewById(R.id.ll_apply);
        ll_receive = view.findViewById(R.id.ll_receive);
        ll_started = view.findViewById(R.id.ll_started);
        ll_wait_pj = view.findViewById(R.id.ll_wait_pj);
        ll_pj_over = view.findViewById(R.id.ll_pj_over);
        ll_today_cashier = view.findViewById(R.id.ll_today_cashier);
        ll_today_tj = view.findViewById(R.id.ll_today_tj);
        tv_apply = view.findViewById(R.id.tv_apply);
        tv_receive = view.findViewById(R.id.tv_receive);
        tv_started = view.findViewById(R.id.tv_started);
        tv_wait_pj = view.findViewById(R.id.tv_wait_pj);
        tv_pj_over = view.findViewById(R.id.tv_pj_over);

        // Listeners are attached as soon as the views are found; onActivityCreated calls
        // bind_event again, and because setOnClickListener replaces the earlier listener, each
        // panel still holds one.
        this.bind_event();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.bind_event();
        // Runs after the listeners are attached, so the panels are wired before the count request
        // goes out.
        this.base_set_mothod();
    }

    // 绑定事件
    private void bind_event()
    {
        // 绑定按钮
        ll_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转页面
                Intent intent = new Intent(mContext, OrderListActivity.class);
                // Status 11 maps to 待接单 in getStatusTitle for non-type-1 orders; the panels below
                // pass 12, 13, 14 and 16 from the same table, and no panel passes 15.
                intent.putExtra("status",11);
                startActivity(intent);
            }
        });

        ll_receive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转页面
                Intent intent = new Intent(mContext, OrderListActivity.class);
                intent.putExtra("status",12);
                startActivity(intent);
            }
        });

        ll_started.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转页面
                Intent intent = new Intent(mContext, OrderListActivity.class);
                intent.putExtra("status",13);
                startActivity(intent);
            }
        });

        ll_wait_pj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转页面
                Intent intent = new Intent(mContext, OrderListActivity.class);
                intent.putExtra("status",14);
                startActivity(intent);
            }
        });

        ll_pj_over.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转页面
                Intent intent = new Intent(mContext, OrderListActivity.class);
                intent.putExtra("status",16);
                startActivity(intent);
            }
        });

        ll_today_cashier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转页面
                Intent intent = new Intent(mContext, OrderListCashierActivity.class);
                startActivity(intent);
            }
        });

        ll_today_tj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转页面
                Intent intent = new Intent(mContext, OrderTotalCashierActivity.class);
                startActivity(intent);
            }
        });
    }

    // 接收数据
    protected void receive_data_json(JSONArray data, int type) {
        // Type 1 is the reply to the request sent by base_set_mothod. Only element 0 is read, so
        // an empty array throws and every counter keeps its previous text.
        if (type == 1)
        {
            try {
                super.clickEnable = true;
                JSONObject json_data = data.getJSONObject(0);
                // getString throws on a missing key, which skips the remaining setText calls;
                // counters set before that point keep their new values.
                tv_apply.setText(json_data.getString("apply"));
                tv_receive.setText(json_data.getString("receive"));
                tv_started.setText(json_data.getString("started"));
                tv_wait_pj.setText(json_data.getString("wait_pj"));
                tv_pj_over.setText(json_data.getString("pj_over"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Type 2 only re-enables clicks; no request in this class is sent with type 2.
        if (type == 2)
        {
            try {
                super.clickEnable = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void base_set_mothod()
    {
        // 组装数据
        String timestr = MyCommon.getTimestr();
        JSONObject obj = new JSONObject();
        try {
            obj.put("timeStr",timestr);
            obj.put("from","table");
            obj.put("sign", MyCommon.getSign(timestr));
            obj.put("userCode",OrderListActivity.userCode(mContext));
        }catch (Exception e)
        {
            // A failed put is only logged; the request below is still sent with the fields that
            // were added.
            Log.e("base_set_mothod", e.getMessage());
        }

        // Clicks stay disabled until receive_data_json handles type 1 or 2 and sets clickEnable
        // back to true.
        super.clickEnable = false;
        // 请求数据：各状态的订单数，回复为 type 1
        com_post_data_json_hidden(MyCommon.getHttpUrl("OrderBusiness/CountForBusiness"), obj, 1);
    }
}
