/*
 * Shows one seller order in full, fetched by the code passed in the opening intent. onCreate binds
 * the views, wires the back button and sends one signed request to OrderBusiness/OrderDetail.
 * receive_data_json then fills the time, status, total, goods rows, recipient, payment type and
 * order type from the reply. Statuses are labelled as in the order list, but here orderType is
 * read as an int.
 */
package com.brivavan.shopbusiness.Order;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brivavan.shopbusiness.BaseActivity;
import com.brivavan.shopbusiness.R;
import com.brivavan.shopbusiness.common.ImageLoaderConfig;
import com.brivavan.shopbusiness.common.MyCommon;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetail2Activity extends BaseActivity {
    /**
     * Order code taken from the "code" extra; it is the only order key sent in the detail request.
     */
    private String code = ""; // 订单编号


    public TextView tv_time;
    public TextView tv_status;
    public LinearLayout ll_out;
    public TextView tv_xiaoji;
    public TextView tv_address;
    public TextView tv_phone;
    public TextView tv_name;


    public TextView tv_payType;
    public TextView tv_orderType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail2);

        // The status bar takes the app's main color.
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));
        code = getIntent().getStringExtra("code");


        // Views are looked up before the request goes out, because receive_data_json writes
        // straight into these fields.
        bind_var();
        bind_event();
        init_data();
    }

    private void bind_var() {
        tv_time = findViewById(R.id.tv_time);
        tv_status = findViewById(R.id.tv_status);
        ll_out = findViewById(R.id.ll_out);
        tv_xiaoji = findViewById(R.id.tv_xiaoji);
        tv_address = findViewById(R.id.tv_address);
        tv_phone = findViewById(R.id.tv_phone);
        tv_name = findViewById(R.id.tv_name);

        tv_payType = findViewById(R.id.tv_payType);
        tv_orderType = findViewById(R.id.tv_orderType);
    }

    private void bind_event() {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderDetail2Activity.this.finish();
            }
        });

    }

    private void init_data() {
        String formattedDate = MyCommon.getTimestr();
        String sign = MyCommon.getSign(formattedDate);
        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", formattedDate);
            json.put("from", "table");
            json.put("sign", sign);
            json.put("orderBusinessCode", code);
        } catch (Exception e) {
            Log.e("init_data", e.getMessage());
        }

        // clickEnable stays false until receive_data_json handles the reply.
        clickEnable = false;
        String url = MyCommon.getHttpUrl("OrderBusiness/OrderDetail");
        // Tag 1 is the only way this activity handles in receive_data_json.
        com_post_data_json_hidden(url, json, 1);
    }

    @Override
    protected void receive_data_json(Object jsonObject, int way) {
        if (way == 1) {
            try {
                clickEnable = true;



                JSONObject json = (JSONObject) jsonObject;
                // The order, orderBusiness, listOrderGoodsDTO and payType entries must all be
                // present; if one is missing, the whole display is skipped and only the error is
                // logged.
                JSONObject orderJson = json.getJSONObject("order");
                JSONObject orderBusinessJson = json.getJSONObject("orderBusiness");
                JSONArray listOrderGoodsDTOJson = json.getJSONArray("listOrderGoodsDTO");
                String payType = json.getString("payType");
                if (!json.get("orderServeDTO").toString().equals("null")) {
                    JSONObject orderServeJson = json.getJSONObject("orderServeDTO");
                }


                String createTime = orderBusinessJson.getString("createTime");
                int status = orderBusinessJson.getInt("status");
                int orderType = orderBusinessJson.getInt("orderType");
                double price = orderBusinessJson.getDouble("price");


                tv_time.setText(MyCommon.dealDateFormat(createTime));
                tv_status.setText(getStatusTitle(orderType, status));
                tv_xiaoji.setText("¥" + String.format("%.2f", price));
                ll_out.removeAllViews();

                for (int j = 0; j < listOrderGoodsDTOJson.length(); ++j) {
                    JSONObject itemj = listOrderGoodsDTOJson.getJSONObject(j);
                    String goodsName = itemj.getString("goodsName");
                    String goodsImg = itemj.getString("goodsImg");
                    double goodsPrice = itemj.getDouble("goodsPrice");
                    int number = itemj.getInt("number");

                    // Each goods row reuses the list's sub-layout and shows the name, the image at
                    // the image host plus goodsImg, a two-decimal price and the quantity.
                    View mView = LayoutInflater.from(mContext).inflate(R.layout.fragment_order2_lv_item_sub, null);
                    TextView tv_goodsname = mView.findViewById(R.id.tv_goodsname);
                    tv_goodsname.setText(goodsName);

                    ImageView iv_goodsimg = mView.findViewById(R.id.iv_goodsimg);
                    ImageLoader.getInstance().displayImage(MyCommon.getImgHost + goodsImg, iv_goodsimg, ImageLoaderConfig.mHallIconLoaderOptions);

                    TextView tv_price = mView.findViewById(R.id.tv_price);
                    tv_price.setText("¥" + String.format("%.2f", goodsPrice));

                    TextView tv_num = mView.findViewById(R.id.tv_num);
                    tv_num.setText("x " + number);

                    ll_out.addView(mView);

                }


                // Recipient fields come from the order object, not orderBusiness; if one is
                // missing, the goods already drawn stay and the recipient, payment and type labels
                // are left unset.
                String receiveName = orderJson.getString("receiveName");
                String receivePhone = orderJson.getString("receivePhone");
                String receiveAddress = orderJson.getString("receiveAddress");

                tv_name.setText("收件人：" + receiveName);
                tv_phone.setText("手机：" + receivePhone);
                tv_address.setText("地址：" + receiveAddress);


                String payTypeStr = "";
                // Each check replaces the text only on a match, so wx, ali and gov give 微信
                // (WeChat), 支付宝 (Alipay) and 政府补贴 (government subsidy), and any other value leaves
                // it empty.
                payTypeStr =  payType.equals("wx")?"微信":payTypeStr;
                payTypeStr =  payType.equals("ali")?"支付宝":payTypeStr;
                payTypeStr =  payType.equals("gov")?"政府补贴":payTypeStr;

                tv_payType.setText("付款类型：" + payTypeStr);

                String orderTypeStr = "";
                // Types 1, 2 and 3 map to ordinary goods, social-service goods and
                // government-service goods, and any other type shows an empty label.
                orderTypeStr =  orderType==3?"政府服务类商品":orderTypeStr;
                orderTypeStr =  orderType==2?"社会服务类商品":orderTypeStr;
                orderTypeStr =  orderType==1?"普通商品":orderTypeStr;


                tv_orderType.setText("订单类型：" + orderTypeStr);

            } catch (Exception e) {
                Log.e("receive_data_json", e.getMessage());
            }

        }
    }

    /**
     * Uses the same mapping as the list's label method, keyed on an int orderType: type 1 uses
     * statuses 0 to 6 and others use 10 to 15. For example, type 3 with status 14 gives 服务完成
     * (service done), and any unmatched pair gives 其它 (other).
     */
    private String getStatusTitle(int orderType, int status){
        String str="其它";

        if(orderType==1){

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
}
