/*
 * Shows the seller's orders as a pull-to-refresh list that pages through the
 * OrderBusiness/PageForBusiness service. onActivityCreated sets paging to page 1 of 10 and asks
 * for the first page. Pulling down restarts from page 1, and pulling up asks for the next page
 * while haveornot is 1. Both requests carry the userCode read from the stored FrontUser data, plus
 * a time string and its sign. In receive_data_json, way 1 replaces the list and way 2 appends to
 * it. pageIndex, pageSize and haveornot are the paging state these methods share, and Adapter_One
 * draws each order with its goods rows.
 */
package com.brivavan.shopbusiness.Order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.brivavan.shopbusiness.BaseFragment;
import com.brivavan.shopbusiness.R;
import com.brivavan.shopbusiness.common.ImageLoaderConfig;
import com.brivavan.shopbusiness.common.MyCommon;

import org.json.JSONArray;
import org.json.JSONObject;

public class Order2Fragment extends BaseFragment {
    /**
     * Orders shown in the list, in the order the server sends them; null until a first page
     * arrives, replaced on pull-down and extended on pull-up.
     */
    private JSONArray listOrderSellerDTO;
    /**
     * Page number sent with the next request; it starts at 1 and grows by one after each page that
     * comes back full.
     */
    private int pageIndex;
    private int pageSize;
    /**
     * Set to 0 once a page returns fewer than pageSize orders; a pull-up after that sends nothing
     * and only closes its spinner.
     */
    private int haveornot; // 1是有更多的，0是没有更多的了
    private Adapter_One adapter_one;
    private PullToRefreshListView mPullRefreshListView;
    private TextView tv_title;

    @Override
    protected View bindLayout(LayoutInflater inflater){
        return inflater.inflate(R.layout.fragment_order2,null);
    }
    @Override
    protected void bind_var(View view){
        mPullRefreshListView = view.findViewById(R.id.pull_refresh_list);
        tv_title = view.findViewById(R.id.tv_title);

        bind_event();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bind_event();
        // Order matters: base_set_mothod sets the paging values and attaches the adapter before
        // pulldown_data sends the first request, so the reply finds adapter_one in place.
        base_set_mothod();
        pulldown_data();
    }

    private void bind_event(){
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The time of this pull is shown as the header's last-updated label, with
                // abbreviated date and time.
                String label = DateUtils.formatDateTime(getContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull-down starts over at page 1 of 10 with more pages assumed, and its reply
                // replaces the whole list.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                pulldown_data();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // With haveornot at 0 no request is sent, and the footer spinner is closed through
                // a Handler after a 50 ms delay rather than at once.
                if(haveornot==1){
                    pullup_data();
                }else{
                    //没有更多的东西了
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshListView.onRefreshComplete();
                        }
                    },50);

                }
            }
        });
    }

    private void base_set_mothod() {
        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;

        // When the image host differs from the fixed host string, the title reads "Orders (test
        // version)".
        if (!MyCommon.getImgHost.equals("http://shopimg.example/")) {
            tv_title.setText("订单(测试版)");
        }

        // BOTH enables pulling at either end, which reaches onPullDownToRefresh and
        // onPullUpToRefresh.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        //下拉、上拉刷新文本设置（设置头、底部文字）
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        startLabels.setReleaseLabel("放开以刷新");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        endLabels.setReleaseLabel("放开以刷新");// 上拉达到一定距离时，显示的提示

        // On first creation listOrderSellerDTO is still null, which the adapter counts as zero
        // rows until updateListView hands it a page.
        adapter_one = new Adapter_One(mContext,listOrderSellerDTO);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
    }

    private void pulldown_data(){
        // If the stored user data is missing or lacks user.userCode, parsing fails, the error is
        // logged and the request still goes out with an empty userCode.
        String data_str = MyCommon.get_sp(getContext(), "FrontUser", "data_str");
        String userCode = "";
        try{
            JSONObject js = new JSONObject(data_str);
            userCode = js.getJSONObject("user").getString("userCode");
            //取出userCode后进行请求
        }catch(Exception e){
            Log.e("pulldown_data" ,e.getMessage());
        }

        String formattedDate = MyCommon.getTimestr();
        // The sign is computed from the same time string that is sent as timeStr, so both come
        // from this one call.
        String sign = MyCommon.getSign(formattedDate);
        JSONObject json = new JSONObject();
        try{
            json.put("timeStr",formattedDate);
            json.put("from","table");
            json.put("sign",sign);

            json.put("userCode",userCode);
            json.put("pageIndex",pageIndex);
            json.put("pageSize",pageSize);
        }catch(Exception e){
            Log.e("pulldown_data" ,e.getMessage());
        }


        // clickEnable stays false until receive_data_json runs, so row taps are ignored while this
        // page loads.
        clickEnable = false;
        String url = MyCommon.getHttpUrl("OrderBusiness/PageForBusiness");
        // Tag 1 is the branch in receive_data_json that replaces the list with this page.
        com_post_data_json_hidden(url, json, 1);

    }

    /**
     * Sends the same request as pulldown_data, but with the current pageIndex and tag 2, so the
     * reply is appended instead of replacing the list.
     */
    private void pullup_data(){

        String data_str = MyCommon.get_sp(getContext(), "FrontUser", "data_str");
        String userCode = "";
        try{
            JSONObject js = new JSONObject(data_str);
            userCode = js.getJSONObject("user").getString("userCode");
            //取出userCode后进行请求
        }catch(Exception e){
            Log.e("pullup_data" ,e.getMessage());
        }

        String formattedDate = MyCommon.getTimestr();
        String sign = MyCommon.getSign(formattedDate);
        JSONObject json = new JSONObject();
        try{
            json.put("timeStr",formattedDate);
            json.put("from","table");
            json.put("sign",sign);

            json.put("userCode",userCode);
            json.put("pageIndex",pageIndex);
            json.put("pageSize",pageSize);
        }catch(Exception e){
            Log.e("pullup_data" ,e.getMessage());
        }


        clickEnable = false;
        String url = MyCommon.getHttpUrl("OrderBusiness/PageForBusiness");
        com_post_data_json_hidden(url, json, 2);

    }


    @Override
    protected void receive_data_json(Object jsonObject,int way){
        if(way==1){
            try{
                clickEnable = true;


                JSONObject json = (JSONObject)jsonObject;

                // Paging example with pageSize 10: a page of 10 orders moves pageIndex from 1 to
                // 2, while a page of 4 sets haveornot to 0 and leaves pageIndex as it is.
                listOrderSellerDTO = json.getJSONObject("pageInfoOrderBusinessDTO").getJSONArray("list");
                if(listOrderSellerDTO.length() < pageSize){
                    haveornot = 0; //没有更多的了
                }else{
                    pageIndex += 1;
                }

                mPullRefreshListView.onRefreshComplete();//去掉刷新栏
                adapter_one.updateListView(listOrderSellerDTO);

            }catch(Exception e){
                Log.e("receive_data_json" ,e.getMessage());
                // The spinner is also closed on a failed or malformed reply, and the adapter keeps
                // its previous rows because updateListView was not reached.
                mPullRefreshListView.onRefreshComplete();//去掉刷新栏
            }

        }
        if(way==2){
            try{
                clickEnable = true;


                JSONObject json = (JSONObject)jsonObject;

                // The new page is held apart first, so its own size decides the paging before it
                // is merged.
                JSONArray jsonArray = json.getJSONObject("pageInfoOrderBusinessDTO").getJSONArray("list");
                if(jsonArray.length() < pageSize){
                    haveornot = 0; //没有更多的了
                }else{
                    pageIndex += 1;

                }
                if(listOrderSellerDTO == null){
                    listOrderSellerDTO = new JSONArray(); //首次加载失败时还没有列表
                }
                // Items are appended onto the array the adapter already holds, so after pages of
                // 10 and 4 orders the list holds 14 and all of them are redrawn.
                for(int i=0;i< jsonArray.length();i++){
                    listOrderSellerDTO.put(jsonArray.get(i));
                }
                mPullRefreshListView.onRefreshComplete();//去掉刷新栏
                adapter_one.updateListView(listOrderSellerDTO);




            }catch(Exception e){
                Log.e("receive_data_json" ,e.getMessage());
                mPullRefreshListView.onRefreshComplete();//去掉刷新栏
            }

        }


    }


    /**
     * Maps an order type and status code to a Chinese status label. orderType "1" uses codes 0 to
     * 6, and every other type uses codes 10 to 15. For example, type "2" with status 12 gives 已接单
     * (accepted), while type "1" with status 12 falls through to 其它 (other).
     */
    private String getStatusTitle(String orderType, int status){
        String str="其它";

        if(orderType.equals("1")){

            if(status==0){str="待付款";return str;}
            if(status==1){str="待发货";return str;}
            if(status==2){str="待收货";return str;}
            if(status==3){str="交易成功";return str;}
            if(status==4){str="退款中";return str;}
            if(status==5){str="交易关闭";return str;}
            if(status==6){str="交易取消";return str;}

        }else{
            if(status==10){str="待付款";return str;}
            if(status==11){str="待接单";return str;}
            if(status==12){str="已接单";return str;}
            if(status==13){str="服务中";return str;}
            if(status==14){str="服务完成";return str;}
            if(status==15){str="交易取消";return str;}
        }
        return str;
    }



    /**
     * Draws each order of the given array as one row; updateListView swaps in an array and
     * redraws.
     */
    public class Adapter_One extends BaseAdapter {
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;


        public class ViewHolder {
            public TextView tv_time;
            public TextView tv_status;
            public LinearLayout ll_out;
            public TextView tv_xiaoji;
        }

        public class ViewHolder_right {
        }


        private LayoutInflater mInflater;
        private JSONArray jsonArray;

        public Adapter_One(Context context, JSONArray jsonArray) {
            mInflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }

        public int getCount() {
            // A null array counts as empty, which covers the time before the first reply.
            return this.jsonArray == null ? 0 : jsonArray.length();
        }

        public Object getItem(int position) {
            try {
                // An index the array cannot return is caught, and null is returned.
                return this.jsonArray == null ? null : jsonArray.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        /**
         * Every position is TYPE_1, so each row is built with the order-item layout and a
         * ViewHolder.
         */
        public int getItemViewType(int position) {
            return TYPE_1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            //convertView为null的时候初始化convertView。
            int type = getItemViewType(position);
            ViewHolder holder = null;
            ViewHolder_right holder_right = null;
            // A new row inflates its layout and caches its views in the tag; a recycled row reuses
            // that holder, so the casts rely on each tag matching its row type.
            if (convertView == null) {
                if(type == TYPE_1){
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.fragment_order2_lv_item, null);
                    holder.tv_time =  convertView.findViewById(R.id.tv_time);
                    holder.tv_status =  convertView.findViewById(R.id.tv_status);
                    holder.ll_out = convertView.findViewById(R.id.ll_out);
                    holder.tv_xiaoji =  convertView.findViewById(R.id.tv_xiaoji);
                    convertView.setTag(holder);
                }else if(type == TYPE_2){
                    holder_right = new ViewHolder_right();
                    convertView = mInflater.inflate(R.layout.fragment_order_lv_item, null);
                    convertView.setTag(holder_right);
                }
            } else {

                if(type == TYPE_1){
                    holder = (ViewHolder) convertView.getTag();
                }else if(type == TYPE_2){
                    holder_right = (ViewHolder_right) convertView.getTag();
                }
            }


            if(type == TYPE_1){
                try{
                    // Missing fields are caught below. The row is then cleared and not clickable,
                    // so a recycled view shows nothing of its previous order.
                    final JSONObject jsonOne = (JSONObject) jsonArray.get(position);
                    JSONArray orderGoods = jsonOne.getJSONArray("listOrderGoodsDTO");
                    final String orderBusinessCode = jsonOne.getString("orderBusinessCode");
                    String createTime = jsonOne.getString("createTime");
                    int status = jsonOne.getInt("status");
                    String orderType = jsonOne.getString("orderType");
                    double price = jsonOne.getDouble("price");

                    holder.tv_time.setText(MyCommon.dealDateFormat(createTime));
                    holder.tv_status.setText(getStatusTitle(orderType,status));
                    // Prices show two decimals, so 12.5 is shown as ¥12.50.
                    holder.tv_xiaoji.setText("¥"+String.format("%.2f",price));
                    // Goods rows left from the recycled view's last order are removed before this
                    // order's goods are added.
                    holder.ll_out.removeAllViews();

                    for(int j=0;j<orderGoods.length(); ++j){
                        JSONObject itemj = orderGoods.getJSONObject(j);
                        String goodsName = itemj.getString("goodsName");
                        String goodsImg = itemj.getString("goodsImg");
                        double goodsPrice = itemj.getDouble("goodsPrice");
                        int number = itemj.getInt("number");

                        View mView = mInflater.inflate(R.layout.fragment_order2_lv_item_sub, null);
                        TextView tv_goodsname = mView.findViewById(R.id.tv_goodsname);
                        tv_goodsname.setText(goodsName);

                        ImageView iv_goodsimg = mView.findViewById(R.id.iv_goodsimg);
                        // The image URL is the image host followed by the goodsImg path.
                        ImageLoader.getInstance().displayImage(MyCommon.getImgHost+goodsImg, iv_goodsimg, ImageLoaderConfig.mHallIconLoaderOptions);

                        TextView tv_price = mView.findViewById(R.id.tv_price);
                        tv_price.setText("¥"+String.format("%.2f", goodsPrice));

                        TextView tv_num = mView.findViewById(R.id.tv_num);
                        tv_num.setText("x "+number);

                        holder.ll_out.addView(mView);

                    }
                    // The listener is set again on every bind, so a recycled row opens the order
                    // it now shows; orderBusinessCode goes to OrderDetail2Activity as the "code"
                    // extra.
                    holder.ll_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Taps do nothing while a list request is pending.
                            if(Order2Fragment.this.clickEnable) {

                                Intent intent = new Intent(getContext(), OrderDetail2Activity.class);
                                intent.putExtra("code", orderBusinessCode);
                                Order2Fragment.this.startActivity(intent);
                            }
                        }
                    });


                }catch(Exception e){
                    Log.e("getView" ,e.getMessage());
                    holder.tv_time.setText("");
                    holder.tv_status.setText("");
                    holder.tv_xiaoji.setText("");
                    holder.ll_out.removeAllViews();
                    holder.ll_out.setOnClickListener(null);
                }
            }

            return convertView;
        }

        /**
         * The array is taken by reference, and in the pull-up case it is the same array already
         * held; notifyDataSetChanged makes the list read it again.
         */
        public void updateListView(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
            this.notifyDataSetChanged();
        }
    }


}
