/*
 * Shows the details of one business order. onCreate reads orderBusinessCode from the launching
 * intent, binds the views and the back button, and then init_data posts a signed OrderDetail2
 * request. receive_data_json renders the type-1 reply: the order, its business record, the goods
 * list, the pay type and optional serve and serve-record objects fill the header, one inflated row
 * per good, the recipient block, the service block and up to four record photos. getStatusTitle
 * turns an orderType and a status into the header label, and clickEnable stays off from the
 * request until the reply is handled.
 */
package com.brivavan.shopbusiness.home;

import android.content.Intent;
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

public class OrderInfoActivity extends BaseActivity
{
    // 定义
    public TextView tv_time;
    public TextView tv_status;
    public LinearLayout ll_out;
    public TextView tv_xiaoji;
    public TextView tv_address;
    public TextView tv_phone;
    public TextView tv_name;
    public TextView tv_payType;
    public TextView tv_orderType;
    public LinearLayout ll_service;
    public TextView tv_servicename;
    public TextView tv_startTime;
    public TextView tv_endTime;
    public TextView tv_order_serialNumber;
    public TextView tv_serveContent;
    public TextView tv_minMinute;
    public TextView tv_maxMinute;
    public LinearLayout ll_img;
    public TextView tv_remark1;
    public ImageView iv_img1;
    public ImageView iv_img2;
    public TextView tv_remark2;
    public ImageView iv_img3;
    public ImageView iv_img4;

    /**
     * Replaced in onCreate. getStringExtra returns null when the extra is absent, and putting a
     * null value into an org.json object removes the key, so the request then carries no
     * orderBusinessCode.
     */
    private String orderBusinessCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info);
        // 设置顶部的状态栏颜色
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));

        Intent intent = getIntent();
        this.orderBusinessCode = intent.getStringExtra("orderBusinessCode");

        // 绑定
        bind_var();
        // 绑定事件
        bind_event();

        // Must run after bind_var, because the reply handler writes to the fields that bind_var
        // fills.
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
        ll_service = findViewById(R.id.ll_service);
        tv_servicename = findViewById(R.id.tv_servicename);
        tv_startTime = findViewById(R.id.tv_startTime);
        tv_endTime = findViewById(R.id.tv_endTime);
        tv_order_serialNumber = findViewById(R.id.tv_order_serialNumber);
        tv_serveContent = findViewById(R.id.tv_serveContent);
        tv_minMinute = findViewById(R.id.tv_minMinute);
        tv_maxMinute = findViewById(R.id.tv_maxMinute);
        ll_img = findViewById(R.id.ll_img);
        tv_remark1 = findViewById(R.id.tv_remark1);
        iv_img1 = findViewById(R.id.iv_img1);
        iv_img2 = findViewById(R.id.iv_img2);
        tv_remark2 = findViewById(R.id.tv_remark2);
        iv_img3 = findViewById(R.id.iv_img3);
        iv_img4 = findViewById(R.id.iv_img4);
    }

    private void bind_event()
    {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void init_data()
    {
        // 组装数据
        String timestr = MyCommon.getTimestr();
        // The sign is derived from the same timestr that is sent as timeStr, so both must come
        // from this one call.
        String sign = MyCommon.getSign(timestr);

        JSONObject obj = new JSONObject();
        try {
            obj.put("timeStr",timestr);
            obj.put("from","table");
            obj.put("sign", sign);
            obj.put("orderBusinessCode",orderBusinessCode);
        }catch (Exception e)
        {
            Log.e("init_data", e.getMessage());
        }

        // Stays disabled until receive_data_json handles the type-1 reply and sets it back to
        // true.
        super.clickEnable = false;
        // 请求数据
        String url = MyCommon.getHttpUrl("OrderBusiness/OrderDetail2");
        com_post_data_json_hidden(url, obj, 1);
    }

    @Override
    protected void receive_data_json(Object obj, int type) {
        if (type == 1) {
            try {
                super.clickEnable = true;

                // The reply arrives as an Object and is cast here; any other shape throws
                // ClassCastException, which the catch below logs, and the screen is left unfilled.
                JSONObject json_data = (JSONObject) obj;
                // 接收成功
                JSONObject orderJson = json_data.getJSONObject("order");
                JSONObject orderBusinessJson = json_data.getJSONObject("orderBusiness");
                JSONArray listOrderGoodsDTOArray = json_data.getJSONArray("listOrderGoodsDTO");
                String payType = json_data.getString("payType");
                JSONObject orderServeDTOJson = null;
                // A JSON null prints as the text "null", so orderServeDTOJson stays null when the
                // reply has no serve object.
                if(!json_data.get("orderServeDTO").toString().equals("null"))
                {
                    orderServeDTOJson = json_data.getJSONObject("orderServeDTO");
                }

                // 取值
                String createTime = orderBusinessJson.getString("createTime");
                int status = orderBusinessJson.getInt("status");
                int orderType = orderBusinessJson.getInt("orderType");
                double price = orderBusinessJson.getDouble("price");
                String serialNumber = orderBusinessJson.getString("serialNumber");

                tv_time.setText(MyCommon.dealDateFormat(createTime));
                tv_status.setText(getStatusTitle(orderType,status));
                // Formats to two decimals in the default locale; for example, a price of 12.5
                // becomes ¥12.50.
                tv_xiaoji.setText("¥" + String.format("%.2f",price));
                // Clearing first stops rows from piling up if the reply is handled more than once.
                ll_out.removeAllViews(); //清除内容
                String goodsName = "";
                for (int i = 0; i < listOrderGoodsDTOArray.length(); i++) {
                    JSONObject orderGoodsJson = listOrderGoodsDTOArray.getJSONObject(i);
                    // goodsName is declared outside the loop, so after the loop it holds the last
                    // good's name for the service-content line; with an empty goods list it stays
                    // "".
                    goodsName = orderGoodsJson.getString("goodsName");
                    String goodsImg = orderGoodsJson.getString("goodsImg");
                    double goodsPrice = orderGoodsJson.getDouble("goodsPrice");
                    int number = orderGoodsJson.getInt("number");
                    String planTime = orderGoodsJson.getString("planTime");

                    View inflate = LayoutInflater.from(mContext).inflate(R.layout.fragment_order2_lv_item_sub, null);
                    TextView tv_goodsname = inflate.findViewById(R.id.tv_goodsname);
                    tv_goodsname.setText(goodsName);
                    ImageView iv_goodsimg = inflate.findViewById(R.id.iv_goodsimg);
                    // goodsImg is a path appended to MyCommon.getImgHost.
                    String img1 = MyCommon.getImgHost + goodsImg;
                    ImageLoader.getInstance().displayImage(img1, iv_goodsimg, ImageLoaderConfig.mHallIconLoaderOptions);
                    TextView tv_price = inflate.findViewById(R.id.tv_price);
                    tv_price.setText("¥" + String.format("%.2f", goodsPrice));
                    TextView tv_num = inflate.findViewById(R.id.tv_num);
                    tv_num.setText("x " + number);
                    TextView tv_plantime = inflate.findViewById(R.id.tv_plantime);
                    // Android's org.json getString returns the text "null" for a JSON null, so the
                    // code compares strings instead of checking for null.
                    if (!planTime.equals("null")) {
                        tv_plantime.setText("预约时间：" + MyCommon.dealDateFormat(planTime));
                    } else {
                        tv_plantime.setText("");
                    }
                    ll_out.addView(inflate);
                }

                String receiveName = orderJson.getString("receiveName");
                String receivePhone = orderJson.getString("receivePhone");
                String receiveAddress = orderJson.getString("receiveAddress");

                tv_name.setText("服务对象：" + receiveName);
                tv_phone.setText("手机：" + receivePhone);
                tv_address.setText("地址：" + receiveAddress);
                String payTypeName = "";
                // A pay type other than wx, ali or yue leaves payTypeName empty, and the label
                // then shows only its prefix.
                if (payType.equals("wx")) {
                    payTypeName = "微信";
                }
                if (payType.equals("ali")) {
                    payTypeName = "支付宝";
                }
                if (payType.equals("yue")) {
                    payTypeName = "余额";
                }
                tv_payType.setText("付款类型：" + payTypeName);

                String orderTypeTitle = "";
                // Any orderType other than 1, 2 or 3 leaves the title empty.
                if (orderType == 3) {
                    orderTypeTitle = "服务合并类";
                } else if (orderType == 2) {
                    orderTypeTitle = "服务单独类";
                } else if (orderType == 1) {
                    orderTypeTitle = "普通类";
                }
                tv_orderType.setText("订单类型：" + orderTypeTitle);

                // The service block appears only for statuses 12, 13 and 14 and reads
                // orderServeDTOJson. If orderServeDTO was null in the reply, the exception is
                // caught below and the remark and photo blocks after it are not filled.
                if (status == 12 || status == 13 || status == 14) {
                    ll_service.setVisibility(View.VISIBLE);
                    JSONObject serveUserDTOJson = orderServeDTOJson.getJSONObject("userDTO");
                    tv_servicename.setText("服务员：" + serveUserDTOJson.getString("name"));
                    // A missing start or end time leaves only the label prefix.
                    if(orderServeDTOJson.getString("startTime").equals("null")) {
                        tv_startTime.setText("开始时间:");
                    }else{
                        tv_startTime.setText("开始时间:" + MyCommon.dealDateFormat(orderServeDTOJson.getString("startTime")));
                    }
                    if(orderServeDTOJson.getString("endTime").equals("null")){
                        tv_endTime.setText("结束时间:");
                    }else{
                        tv_endTime.setText("结束时间:" + MyCommon.dealDateFormat(orderServeDTOJson.getString("endTime")));
                    }
                    tv_order_serialNumber.setText("工单号：" + serialNumber);
                    // Uses the name of the last good from the loop above.
                    tv_serveContent.setText("服务内容：" + goodsName);
                } else {
                    ll_service.setVisibility(View.GONE);
                }

                // Status 11 (待接单 in getStatusTitle) hides the photo area. Every other status shows
                // it, even when the reply holds no record images.
                if(status == 11)
                {
                    ll_img.setVisibility(View.GONE);
                }else{
                    ll_img.setVisibility(View.VISIBLE);
                }

                // The start record supplies the first remark and the images for iv_img1 and
                // iv_img2.
                if(!json_data.get("orderServeRecordDTOStart").toString().equals("null"))
                {
                    JSONObject orderServeRecordDTOStartJson = json_data.getJSONObject("orderServeRecordDTOStart");
                    String remark = orderServeRecordDTOStartJson.getString("remark");
                    tv_remark1.setText("备注："+remark);
                    JSONArray listOrderServeRecordImgStart = orderServeRecordDTOStartJson.getJSONArray("listOrderServeRecordImg");
                    // Only lists of exactly one or two images are drawn; an empty list, or three
                    // or more, leaves both image views untouched. Each path becomes host + path +
                    // "_watermark.jpg".
                    if(listOrderServeRecordImgStart.length() == 1)
                    {
                        String imgUrl1 = listOrderServeRecordImgStart.getJSONObject(0).getString("imgPath");
                        ImageLoader.getInstance().displayImage(MyCommon.getImgHost + imgUrl1 + "_watermark.jpg", iv_img1, ImageLoaderConfig.mHallIconLoaderOptions);
                    }
                    if(listOrderServeRecordImgStart.length() == 2)
                    {
                        String imgUrl1 = listOrderServeRecordImgStart.getJSONObject(0).getString("imgPath");
                        String imgUrl2 = listOrderServeRecordImgStart.getJSONObject(1).getString("imgPath");
                        ImageLoader.getInstance().displayImage(MyCommon.getImgHost + imgUrl1 + "_watermark.jpg", iv_img1, ImageLoaderConfig.mHallIconLoaderOptions);
                        ImageLoader.getInstance().displayImage(MyCommon.getImgHost + imgUrl2 + "_watermark.jpg", iv_img2, ImageLoaderConfig.mHallIconLoaderOptions);
                    }
                }
                // Mirrors the start record, but fills tv_remark2, iv_img3 and iv_img4.
                if(!json_data.get("orderServeRecordDTOEnd").toString().equals("null")) {
                    JSONObject orderServeRecordDTOEndJson = json_data.getJSONObject("orderServeRecordDTOEnd");
                    String remark = orderServeRecordDTOEndJson.getString("remark");
                    tv_remark2.setText("备注：" + remark);
                    JSONArray listOrderServeRecordImgEnd = orderServeRecordDTOEndJson.getJSONArray("listOrderServeRecordImg");
                    if(listOrderServeRecordImgEnd.length() == 1)
                    {
                        String imgUrl1 = listOrderServeRecordImgEnd.getJSONObject(0).getString("imgPath");
                        ImageLoader.getInstance().displayImage(MyCommon.getImgHost + imgUrl1 + "_watermark.jpg", iv_img3, ImageLoaderConfig.mHallIconLoaderOptions);
                    }
                    if(listOrderServeRecordImgEnd.length() == 2)
                    {
                        String imgUrl1 = listOrderServeRecordImgEnd.getJSONObject(0).getString("imgPath");
                        String imgUrl2 = listOrderServeRecordImgEnd.getJSONObject(1).getString("imgPath");
                        ImageLoader.getInstance().displayImage(MyCommon.getImgHost + imgUrl1 + "_watermark.jpg", iv_img3, ImageLoaderConfig.mHallIconLoaderOptions);
                        ImageLoader.getInstance().displayImage(MyCommon.getImgHost + imgUrl2 + "_watermark.jpg", iv_img4, ImageLoaderConfig.mHallIconLoaderOptions);
                    }
                }
            } catch (Exception e) {
                // A missing key or a wrong type stops rendering at that point; views set before it
                // keep their new values.
                Log.e("receive_data_json", e.getMessage());
            }
        }
    }

    /**
     * Picks one of two status tables by orderType: orderType 1 uses codes 0 to 6, and any other
     * orderType uses 10 to 17. A code outside the chosen table gives 其它; for example, orderType 1
     * with status 13 returns 其它, while orderType 2 with status 13 returns 服务中.
     */
    static String getStatusTitle(int orderType, int status)
    {
        String StatusTitle = "";
        if(orderType == 1) // 普通订单类
        {
            switch (status) {
                case 0:
                    StatusTitle = "待付款";
                    break;
                case 1:
                    StatusTitle = "待发货";
                    break;
                case 2:
                    StatusTitle = "待收货";
                    break;
                case 3:
                    StatusTitle = "交易成功";
                    break;
                case 4:
                    StatusTitle = "退款中";
                    break;
                case 5:
                    StatusTitle = "交易关闭";
                    break;
                case 6:
                    StatusTitle = "交易取消";
                    break;
                default:
                    StatusTitle = "其它";
            }
        }else{ // 服务订单类
            switch (status) {
                case 10:
                    StatusTitle = "待付款";
                    break;
                case 11:
                    StatusTitle = "待接单";
                    break;
                case 12:
                    StatusTitle = "已接单";
                    break;
                case 13:
                    StatusTitle = "服务中";
                    break;
                case 14:
                    StatusTitle = "服务完成";
                    break;
                case 15:
                    StatusTitle = "交易取消";
                    break;
                case 16:
                    StatusTitle = "已评价";
                    break;
                case 17:
                    StatusTitle = "已删除";
                    break;
                default:
                    StatusTitle = "其它";
            }
        }
        return StatusTitle;
    }
}
