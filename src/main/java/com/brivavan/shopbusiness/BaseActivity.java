package com.brivavan.shopbusiness;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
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
        mQueue = Volley.newRequestQueue(this);
        // 登记到活动栈，强制下线时 popAllActivity 会关闭本页面
        xj_AM_Base.getScreenManager().pushActivity(this);
    }

    /**
     * POST 提交 JSON。"error" 为 0 时把 "data" 交给 receive_data_json（数组走 JSONArray 形式），
     * 否则提示服务器返回的 "message"；网络错误提示错误信息。
     */
    protected void com_post_data_json_hidden(final String httpurl, JSONObject body, final int type) {
        Log.e(httpurl, String.valueOf(body));
        JsonRequest<JSONObject> jsonRequest = new mJsonRequest(Request.Method.POST, httpurl, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(httpurl, "response -> " + response);
                        try {
                            int error = response.getInt("error");
                            if (error == 0) {
                                dispatch_data(response.get("data"), type);
                            } else {
                                Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e(httpurl, String.valueOf(e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(httpurl, String.valueOf(error.getMessage()), error);
                // 超时等错误没有 message，Toast 不接受 null
                String msg = error.getMessage() != null ? error.getMessage() : "网络错误";
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
        //超时与重试设置
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 1, 1.0f));
        mQueue.add(jsonRequest);
    }

    // 按 data 的实际类型分发
    private void dispatch_data(Object data, int type) {
        if (data instanceof JSONArray) {
            receive_data_json((JSONArray) data, type);
        } else {
            receive_data_json(data, type);
        }
    }

    // 接收对象（或其它非数组）形式的 data，子类按需重写
    protected void receive_data_json(Object data, int type) {
    }

    // 接收数组形式的 data，子类按需重写
    protected void receive_data_json(JSONArray data, int type) {
    }
}
