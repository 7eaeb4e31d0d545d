/*
 * Lists the current user's orders in a pull-to-refresh list, one page at a time. onActivityCreated
 * sets paging to page 1 of 10, configures both pull ends and the adapter, then requests the first
 * page. A pull-down restarts at page 1 with a request tagged 1, whose reply replaces the list. A
 * pull-up requests the next page with tag 2, whose reply is appended, but only while haveornot is
 * 1; a full page advances pageIndex, a short one sets haveornot to 0. Tapping a row opens
 * OrderDetailActivity with that row's order id unless clickEnable, cleared while a request awaits
 * its reply, is false.
 */
package com.brivavan.shopbusiness.Order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFragment extends BaseFragment{

    private PullToRefreshListView mPullRefreshListView;
    private Adapter_One adapter_one;

    /**
     * 1 while more pages may exist, 0 once a reply returned fewer than pageSize orders. Only
     * base_set_mothod and a pull-down set it back to 1.
     */
    private int haveornot;
    /**
     * Page number the next request sends; it moves forward only after a reply with a full page.
     */
    private int pageIndex;//加载页码
    private int pageSize;//加载条数
    /**
     * Shared with the adapter: a tag-1 reply replaces it and a tag-2 reply appends to it. It is
     * null until the first reply, and the adapter shows null as an empty list.
     */
    private JSONArray listERPHealthOrderDTO;//o2订单列表

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public OrderFragment() {

    }

    @Override
    protected View bindLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_order,null);
    }

    @Override
    protected void bind_var(View view) {
        mPullRefreshListView = view.findViewById(R.id.pull_refresh_list);
        bind_event();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bind_event();
        // base_set_mothod must run before pulldown_data: it sets the pageIndex and pageSize the
        // request sends, and it creates the adapter that the reply updates.
        base_set_mothod();
        pulldown_data();
    }

    private void bind_event(){
        // OnRefreshListener2 gives separate callbacks for the top and bottom ends, both of which
        // Mode.BOTH enables.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resets paging so the request asks for page 1 and its tag-1 reply replaces the
                // whole list.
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
                // With haveornot at 0 no request is sent; instead the bottom indicator is closed
                // after 50 ms, so the pull-up still ends.
                if (haveornot == 1) {
                    pullup_data();
                } else {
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
    private void base_set_mothod(){

        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);


        // (true, false) selects the top loading layout and (false, true) the bottom one, so each
        // end gets its own labels.
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");
        startLabels.setRefreshingLabel("正在玩命加载中...");
        startLabels.setReleaseLabel("放开以刷新");
        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");
        endLabels.setRefreshingLabel("正在玩命加载中...");
        endLabels.setReleaseLabel("放开以刷新");
        // On first creation the list is still null here; the adapter counts that as zero rows
        // until updateListView gives it data.
        adapter_one =  new Adapter_One(mContext,listERPHealthOrderDTO);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
    }

    private void pulldown_data(){
        // The user id comes from the stored FrontUser JSON at ERPUser.Userid. If that is missing
        // or unreadable, userid stays empty and the request is still sent.
        String data_str = MyCommon.get_sp(getContext(),"FrontUser","data_str");
        String userid = "";
        try {
            JSONObject FrontUser = new JSONObject(data_str);
            JSONObject ERPUser = FrontUser.getJSONObject("ERPUser");
            userid = ERPUser.getString("Userid");
        }catch (Exception e){
            e.printStackTrace();
        }
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject posta = new JSONObject();
        try {
            posta.put("timestr", timestr);
            posta.put("from", "table");
            posta.put("sign", sign);
            posta.put("userid", userid);
            posta.put("pageIndex", pageIndex);
            posta.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable = false;//请求数据 不准去点击事件
        // Tag 1 makes receive_data_json replace the list with this reply.
        com_post_data_json_hidden(MyCommon.getHttpUrl("api/AppBusiness/Orders"), posta, 1);
    }
    /**
     * Builds the same request as pulldown_data with the current pageIndex; only the tag 2 differs,
     * and that tag makes the reply append.
     */
    private void pullup_data() {
        String data_str = MyCommon.get_sp(getContext(),"FrontUser","data_str");
        String userid = "";
        try {
            JSONObject FrontUser = new JSONObject(data_str);
            JSONObject ERPUser = FrontUser.getJSONObject("ERPUser");
            userid = ERPUser.getString("Userid");
        }catch (Exception e){
            e.printStackTrace();
        }
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject posta = new JSONObject();
        try {
            posta.put("timestr", timestr);
            posta.put("from", "table");
            posta.put("sign", sign);
            posta.put("userid", userid);
            posta.put("pageIndex", pageIndex);
            posta.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable = false;//请求数据 不准去点击事件
        com_post_data_json_hidden(MyCommon.getHttpUrl("api/AppBusiness/Orders"), posta, 2);
    }
    @Override
    protected void receive_data_json(final JSONArray arr,int index){

        // Replace branch. With pageSize 10, a reply of 10 orders moves pageIndex from 1 to 2,
        // while a reply of 7 sets haveornot to 0 and leaves pageIndex unchanged.
        if(index==1){
            try {
                clickEnable = true;//维转true
                JSONObject json = arr.getJSONObject(0);
                listERPHealthOrderDTO = json.getJSONArray("ListERPHealthOrderDTO");
                // A null ListERPHealthOrderDTO or a missing key throws here, before
                // onRefreshComplete, so the catch closes the pull indicator on that path.
                if (listERPHealthOrderDTO.length() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                // Closes the pull indicator before the list is redrawn; the catch below does the
                // same on failure.
                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listERPHealthOrderDTO);

            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
        // Append branch. The short-page test uses only the new page: if the list held 10 orders
        // and page 2 brings 4, the list grows to 14 and haveornot becomes 0.
        if(index==2){
            try {
                clickEnable = true;//维转true
                JSONObject json = arr.getJSONObject(0);
                JSONArray jsonArray = json.getJSONArray("ListERPHealthOrderDTO");
                if (jsonArray.length() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                // Covers a pull-up whose reply arrives while no list has been stored yet, such as
                // after a failed first load.
                if (listERPHealthOrderDTO == null) {
                    listERPHealthOrderDTO = new JSONArray();
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    // put appends in place. updateListView then hands the adapter this array,
                    // which is the object it already holds except after the null case above.
                    listERPHealthOrderDTO.put(jsonArray.get(i));
                }
                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listERPHealthOrderDTO);
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }

    /**
     * Turns listERPHealthOrderDTO entries into rows. It keeps its own reference to the array, so
     * new data reaches it only through updateListView.
     */
    public class Adapter_One extends BaseAdapter {
        final int  VIEW_TYPE=2;
        final int  TYPE_1 = 0;
        final int  TYPE_2 = 1;
        private LayoutInflater mInflater;
        private JSONArray jsonArray;
        public Adapter_One(Context context,JSONArray jsonArray) {
            this.mInflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }
        @Override
        public int getCount() {
            // A null array counts as empty, which lets the adapter exist before the first reply.
            return jsonArray == null ? 0 : jsonArray.length();
        }
        @Override
        public Object getItem(int position) {
            // Returns null for a null array, or when get throws, such as for a position past the
            // end.
            try {
                return jsonArray != null ? jsonArray.get(position) : null;
            }catch (Exception e){
                e.printStackTrace();
                return  null;
            }
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_1;
        }

        @Override
        public int getViewTypeCount() {
            //这里我只有两个类型
            return VIEW_TYPE;
        }

        public  class  ViewHolder_right {
        }
        public class ViewHolder {
            public TextView tv_time;
            public TextView tv_status;

            public LinearLayout ll_out;

            public ImageView iv_goodsimg;
            public TextView tv_goodsname;
            public TextView tv_num_price;
            public TextView tv_xiaoji;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder viewHolder = null;
            ViewHolder_right viewHolder_right = null;
            // A new row view is inflated once and its child views are cached in a holder on the
            // tag. A recycled view reuses that holder instead of searching again.
            if (convertView == null) {
                switch (type) {
                    case TYPE_1:
                        viewHolder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.fragment_order_lv_item, null);
                        viewHolder.tv_time = convertView.findViewById(R.id.tv_time);
                        viewHolder.tv_status = convertView.findViewById(R.id.tv_status);
                        viewHolder.ll_out = convertView.findViewById(R.id.ll_out);
                        viewHolder.iv_goodsimg = convertView.findViewById(R.id.iv_goodsimg);
                        viewHolder.tv_goodsname = convertView.findViewById(R.id.tv_goodsname);
                        viewHolder.tv_num_price = convertView.findViewById(R.id.tv_num_price);
                        viewHolder.tv_xiaoji = convertView.findViewById(R.id.tv_xiaoji);
                        convertView.setTag(viewHolder);
                        break;
                    case TYPE_2:
                        viewHolder_right = new ViewHolder_right();
                        convertView = mInflater.inflate(R.layout.fragment_order_lv_item, null);
                        convertView.setTag(viewHolder_right);
                        break;
                }
            } else {
                switch (type) {
                    case TYPE_1:
                        viewHolder = (ViewHolder) convertView.getTag();
                        break;
                    case TYPE_2:
                        viewHolder_right = (ViewHolder_right) convertView.getTag();
                        break;
                }
            }
            //赋值
            if (type == TYPE_1){
                try{
                    // Each entry must be a JSONObject holding eRPHealthGoodsDTO; any other shape
                    // throws into the catch below.
                    JSONObject jsonObject = (JSONObject) jsonArray.get(position);
                    final JSONObject goodsjo = jsonObject.getJSONObject("eRPHealthGoodsDTO");

                    String orderId = jsonObject.getString("Orderid");
                    String TimeOrder = jsonObject.getString("TimeOrder");
                    String OrderStatus = jsonObject.getString("OrderStatus");
                    String OrderCount = jsonObject.getString("OrderCount");//数量
                    String SumMoney = jsonObject.getString("SumMoney");//总额
                    int  PayStatus = jsonObject.getInt("PayStatus");//付款状态
                    int  PayType = jsonObject.getInt("PayType");//付款方式

                    String ImgZhutu = goodsjo.getString("ImgZhutu");
                    String Goodsname = goodsjo.getString("Goodsname");
                    String Price = goodsjo.getString("Price");

                    // This format must match the server's TimeOrder text. A mismatch throws and
                    // the catch clears the row's texts and click target.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:ss");
                    Date date = format.parse(TimeOrder);
                    viewHolder.tv_time.setText(format.format(date));

                    // Same status mapping as the detail screen, so a row and its detail page show
                    // the same label.
                    viewHolder.tv_status.setText(getStatusTitle(OrderStatus));
                    //用imageUri 设置控件
                    ImageLoader.getInstance().displayImage(ImgZhutu, viewHolder.iv_goodsimg, ImageLoaderConfig.mHallIconLoaderOptions);

                    viewHolder.tv_goodsname.setText(Goodsname);
                    viewHolder.tv_num_price.setText(OrderCount + " x " + Price);
                    viewHolder.tv_xiaoji.setText("合计:" + SumMoney);

                    // The listener captures this row's orderId and is replaced on every bind, so
                    // a recycled view opens the order it currently shows.
                    viewHolder.ll_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checked at tap time, so taps while a list request awaits its reply
                            // do nothing.
                            if (clickEnable) {
                                Intent in = new Intent(getContext(), OrderDetailActivity.class);
                                in.putExtra("orderid", orderId);
                                startActivity(in);
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    viewHolder.tv_time.setText("");
                    viewHolder.tv_status.setText("");
                    viewHolder.tv_goodsname.setText("");
                    viewHolder.tv_num_price.setText("");
                    viewHolder.tv_xiaoji.setText("");
                    viewHolder.ll_out.setOnClickListener(null);
                }
            }
            return convertView;
        }
        /**
         * Takes a new array reference and redraws; passing the array it already holds still
         * refreshes the rows after an append.
         */
        public void updateListView(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
            notifyDataSetChanged();
        }
    }


    /**
     * Exact string match on the status code. Any unlisted code, or the text "null" that getString
     * gives for a JSON null, returns the last label.
     */
    private String getStatusTitle(String OrderStatus){
        if (OrderStatus.equals("0")){
            return "未接单";
        }else if(OrderStatus.equals("1")){
            return "已接单";
        }else if(OrderStatus.equals("2")){
            return "开始服务";
        }else if(OrderStatus.equals("3")){
            return "结束服务";
        }else if(OrderStatus.equals("4")){
            return "完成";
        }else if(OrderStatus.equals("5")){
            return "已评价";
        }else if(OrderStatus.equals("9")){
            return "取消";
        }else{
            return "其它";
        }
    }
}
