/*
 * Gives each screen a context, a click flag, its own Volley queue and one POST helper. The helper
 * hands the request to mJsonRequest.post and routes the reply's data to one of two
 * receive_data_json overloads, which subclasses override. The queue is created in onCreate and
 * stopped in onDestroy, so requests can only be sent between those two calls.
 */
package com.brivavan.shopbusiness;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.brivavan.shopbusiness.common.mJsonRequest;
import com.brivavan.shopbusiness.common.xj_AM_Base;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 普通页面的基类：提供 mContext、clickEnable、自己的请求队列和统一的 JSON POST 请求。
 * 子类重写 receive_data_json 的 Object 或 JSONArray 形式来接收 "data"。
 */
public class BaseActivity extends FragmentActivity {
    protected Context mContext;
    // 请求数据期间子类置为 false，收到回复后再置回 true
    protected boolean clickEnable = true;
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // A separate queue per activity; its worker threads end when onDestroy stops it.
        mQueue = Volley.newRequestQueue(this);
        // 登记到活动栈，强制下线时 popAllActivity 会关闭本页面
        xj_AM_Base.getScreenManager().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    /**
     * POST 提交 JSON。"error" 为 0 时把 "data" 交给 receive_data_json（数组走 JSONArray 形式），
     * 否则提示服务器返回的 "message"。
     */
    protected void com_post_data_json_hidden(final String httpurl, JSONObject body, final int type) {
        mJsonRequest.post(mQueue, mContext, httpurl, body, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object data) {
                // The cast is needed because overloads are picked at compile time; without it an
                // array would still reach the Object version.
                if (data instanceof JSONArray) {
                    receive_data_json((JSONArray) data, type);
                } else {
                    receive_data_json(data, type);
                }
            }
        });
    }

    // 接收对象（或其它非数组）形式的 data，子类按需重写
    protected void receive_data_json(Object data, int type) {
    }

    // 接收数组形式的 data，子类按需重写
    protected void receive_data_json(JSONArray data, int type) {
    }
}
