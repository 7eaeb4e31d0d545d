/*
 * Runs the same request flow as BaseActivity for fragments, plus a fixed view setup: onCreateView
 * asks the subclass for its layout through bindLayout, then passes that view to bind_var before
 * returning it. The Volley queue lives from onAttach to onDetach, so a fragment that is detached
 * and attached again gets a new queue.
 */
package com.brivavan.shopbusiness;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.brivavan.shopbusiness.common.mJsonRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面碎片的基类：子类用 bindLayout 给出布局，在 bind_var 里绑定控件；
 * 请求与回复分发和 BaseActivity 相同。
 */
public abstract class BaseFragment extends Fragment {
    // 所在的 Activity，在 bindLayout 之前设置
    protected Context mContext;
    /**
     * Subclasses clear this while a request is outstanding and set it again on reply; nothing in
     * this class reads it.
     */
    protected boolean clickEnable = true;
    private RequestQueue mQueue;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context);
        }
    }

    // 离开页面时停掉请求队列的线程，再次 onAttach 时重建
    @Override
    public void onDetach() {
        // Requests must be made only while attached, since the queue is null from here until the
        // next onAttach.
        mQueue.stop();
        mQueue = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = bindLayout(inflater);
        // bind_var runs after bindLayout so the subclass can look up its controls in the returned
        // view.
        bind_var(view);
        return view;
    }

    // 返回本页面的布局
    protected abstract View bindLayout(LayoutInflater inflater);

    // 绑定控件
    protected abstract void bind_var(View view);

    /**
     * POST 提交 JSON。"error" 为 0 时把 "data" 交给 receive_data_json（数组走 JSONArray 形式），
     * 否则提示服务器返回的 "message"。
     */
    protected void com_post_data_json_hidden(final String httpurl, JSONObject body, final int type) {
        mJsonRequest.post(mQueue, mContext, httpurl, body, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object data) {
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
