/*
 * Extends Volley's JsonRequest so a JSONObject is sent as the body, and the reply bytes are
 * decoded as UTF-8 and parsed into a JSONObject. The static post builds one such request and
 * unwraps the server's envelope of error, message and data. It passes data on only when error is
 * 0; everything else becomes a toast or a log line.
 */
package com.brivavan.shopbusiness.common;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * 以 JSON 为请求体、按 UTF-8 解析 JSON 回复的请求。
 */
public class mJsonRequest extends JsonRequest<JSONObject> {

    public mJsonRequest(int method, String url, JSONObject jsonRequest,
                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The body is sent as the object's string form, so jsonRequest must not be null.
        super(method, url, jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // UTF-8 is used regardless of the charset header; text that is not a JSON object
            // becomes a ParseError and goes to the error listener.
            String jsonString = new String(response.data, "UTF-8");
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * BaseActivity 与 BaseFragment 共用的 POST：“error” 为 0 时把 “data” 交给 onData，
     * 否则提示服务器返回的 “message”；网络错误提示错误信息。
     */
    public static void post(RequestQueue queue, final Context context, final String httpurl, JSONObject body,
                            final Response.Listener<Object> onData) {
        // Every request URL and body is logged at error level.
        Log.e(httpurl, body.toString());
        JsonRequest<JSONObject> jsonRequest = new mJsonRequest(Request.Method.POST, httpurl, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(httpurl, "response -> " + response);
                        try {
                            // A reply missing error, data or message throws JSONException, which
                            // is only logged below, so neither onData nor a toast runs.
                            if (response.getInt("error") == 0) {
                                onData.onResponse(response.get("data"));
                            } else {
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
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
                Toast.makeText(context, error.getMessage() != null ? error.getMessage() : "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        //超时与重试设置
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 1, 1.0f));
        // The retry policy set above allows 500 seconds (500 * 1000 ms) per attempt and one retry.
        queue.add(jsonRequest);
    }
}
