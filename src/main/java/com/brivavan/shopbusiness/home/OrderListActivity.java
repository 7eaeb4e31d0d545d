/*
 * Shows a paged, pull-to-refresh list of orders for the status passed in the intent. init_data
 * signs a request with the stored userCode, the current page and the filter from putFilter.
 * receive_data_json then either replaces or extends listOrder, which Adapter_One renders row by
 * row. pageIndex and haveornot carry paging state between pulls: pageIndex only advances after a
 * full page, and haveornot stops further pull-up requests once a short page arrives. clickEnable
 * blocks opening an order while a request is in flight.
 */
package com.brivavan.shopbusiness.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brivavan.shopbusiness.BaseActivity;
import com.brivavan.shopbusiness.R;
import com.brivavan.shopbusiness.common.ImageLoaderConfig;
import com.brivavan.shopbusiness.common.MyCommon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's orders of one status (the "status" extra), paged like Order2Fragment: pull down
 * reloads page 1, pull up appends while pages come back full. A row opens OrderInfoActivity.
 */
public class OrderListActivity extends BaseActivity {
    /**
     * Null until the first reply, which getCount treats as an empty list.
     */
    private JSONArray listOrder;
    /**
     * The next page to request; it starts at 1 and only a full page moves it on.
     */
    private int pageIndex = 1;
    /**
     * Also the threshold for a short page: fewer than 10 rows means no more data.
     */
    private int pageSize = 10;
    private int haveornot = 1; // 1是有更多的，0是没有更多的了
    private int status;
    private Adapter_One adapter_one;
    private PullToRefreshListView mPullRefreshListView;
    protected TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));
        status = getIntent().getIntExtra("status", 0);

        bind_var();
        bind_event();
        // Way 1, so the first page replaces the empty list.
        init_data(1);
    }

    private void bind_var() {
        tv_title = findViewById(R.id.tv_title);
        // The title text for this status comes from OrderInfoActivity.getStatusTitle.
        tv_title.setText(OrderInfoActivity.getStatusTitle(2, status));
        mPullRefreshListView = findViewById(R.id.pull_refresh_list);
        // BOTH enables pull-down at the top and pull-up at the bottom, each with its own label set
        // below.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // (true, false) selects the header labels, and (false, true) below selects the footer
        // labels.
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");
        startLabels.setRefreshingLabel("正在玩命加载中...");
        startLabels.setReleaseLabel("放开以刷新");
        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");
        endLabels.setRefreshingLabel("正在玩命加载中...");
        endLabels.setReleaseLabel("放开以刷新");
        adapter_one = new Adapter_One();
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
    }

    private void bind_event() {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageIndex = 1;
                // Resetting both before the request lets a later pull-up load page 2 again even
                // after the end was reached.
                haveornot = 1;
                init_data(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no more pages, no request is sent and the footer is closed after 50 ms.
                if (haveornot == 1) {
                    init_data(2);
                } else {
                    //没有更多的东西了
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshListView.onRefreshComplete();
                        }
                    }, 50);
                }
            }
        });
    }

    /** The list's filter: this screen's status. */
    protected void putFilter(JSONObject json) throws JSONException {
        // Subclasses can override this to send a different filter with the same request.
        json.put("status", status);
    }

    /** The signed-in user's userCode; "" when none is stored, which the request then sends. */
    static String userCode(Context context) {
        try {
            // Reads the login reply saved by denglu_ac; any missing key or unparsable text lands
            // in the catch.
            return new JSONObject(MyCommon.get_sp(context, "FrontUser", "data_str")).getJSONObject("user").getString("userCode");
        } catch (Exception e) {
            Log.e("userCode", e.getMessage());
            return "";
        }
    }

    /** way 1 replaces the list with page pageIndex, way 2 appends it. */
    private void init_data(int way) {
        String timestr = MyCommon.getTimestr();
        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timestr);
            json.put("from", "table");
            json.put("sign", MyCommon.getSign(timestr));
            json.put("userCode", userCode(this));
            json.put("pageIndex", pageIndex);
            json.put("pageSize", pageSize);
            // Any failure in these puts is only logged, and the request is sent with whatever
            // fields were added.
            putFilter(json);
        } catch (Exception e) {
            Log.e("init_data", e.getMessage());
        }
        // Blocks row clicks until receive_data_json sets it back.
        clickEnable = false;
        // way travels as the request type and comes back as the second argument of
        // receive_data_json.
        com_post_data_json_hidden(MyCommon.getHttpUrl("OrderBusiness/PageForBusiness"), json, way);
    }

    @Override
    protected void receive_data_json(Object data, int way) {
        try {
            clickEnable = true;
            // The rows sit at data.pageInfoOrderBusinessDTO.list.
            JSONArray list = ((JSONObject) data).getJSONObject("pageInfoOrderBusinessDTO").getJSONArray("list");
            // Example: page 1 returns 10 rows, so pageIndex becomes 2; page 2 returns 4, so
            // haveornot becomes 0 and pageIndex stays 2 until a pull-down resets it.
            if (list.length() < pageSize) {
                haveornot = 0; //没有更多的了
            } else {
                pageIndex += 1;
            }
            if (way == 1) {
                listOrder = list;
            } else {
                for (int i = 0; i < list.length(); i++) {
                    // JSONArray.put appends, so the new page's rows follow the rows already shown.
                    listOrder.put(list.get(i));
                }
            }
            mPullRefreshListView.onRefreshComplete();
            adapter_one.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("receive_data_json", e.getMessage());
        }
    }

    public class Adapter_One extends BaseAdapter {
        public int getCount() {
            return listOrder == null ? 0 : listOrder.length();
        }

        public Object getItem(int position) {
            // opt returns null for a position out of range instead of throwing.
            return listOrder.opt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are reused: a layout is inflated only when the list has none to recycle.
                convertView = getLayoutInflater().inflate(R.layout.fragment_order2_lv_item, null);
            }
            try {
                // Any missing key ends in the catch below, and the row is returned as filled so
                // far.
                JSONObject order = listOrder.getJSONObject(position);
                final String orderBusinessCode = order.getString("orderBusinessCode");
                ((TextView) convertView.findViewById(R.id.tv_time)).setText(MyCommon.dealDateFormat(order.getString("createTime")));
                ((TextView) convertView.findViewById(R.id.tv_status)).setText(OrderInfoActivity.getStatusTitle(order.getInt("orderType"), order.getInt("status")));
                ((TextView) convertView.findViewById(R.id.tv_xiaoji)).setText("¥" + String.format("%.2f", order.getDouble("price")));
                LinearLayout ll_out = convertView.findViewById(R.id.ll_out);
                // Clearing is needed because a recycled row still holds the goods views of the
                // order it showed last.
                ll_out.removeAllViews();
                // One sub-row per goods item; prices print with two decimals, so 12.5 becomes
                // ¥12.50.
                JSONArray goods = order.getJSONArray("listOrderGoodsDTO");
                for (int j = 0; j < goods.length(); j++) {
                    JSONObject item = goods.getJSONObject(j);
                    View mView = getLayoutInflater().inflate(R.layout.fragment_order2_lv_item_sub, null);
                    ((TextView) mView.findViewById(R.id.tv_goodsname)).setText(item.getString("goodsName"));
                    // goodsImg is a path relative to getImgHost.
                    ImageLoader.getInstance().displayImage(MyCommon.getImgHost + item.getString("goodsImg"),
                            (ImageView) mView.findViewById(R.id.iv_goodsimg), ImageLoaderConfig.mHallIconLoaderOptions);
                    ((TextView) mView.findViewById(R.id.tv_price)).setText("¥" + String.format("%.2f", item.getDouble("goodsPrice")));
                    ((TextView) mView.findViewById(R.id.tv_num)).setText("x " + item.getInt("number"));
                    ll_out.addView(mView);
                }
                // The click is set on the goods block, not the whole row, and the captured final
                // orderBusinessCode ties it to this position.
                ll_out.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ignored while a page request is in flight.
                        if (clickEnable) {
                            Intent intent = new Intent(OrderListActivity.this, OrderInfoActivity.class);
                            intent.putExtra("orderBusinessCode", orderBusinessCode);
                            startActivity(intent);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("getView", e.getMessage());
            }
            return convertView;
        }
    }
}
