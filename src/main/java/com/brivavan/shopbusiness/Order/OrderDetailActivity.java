/*
 * Shows one order's details for the order id passed in the "orderid" intent extra. onCreate binds
 * the views, wires the back button and then posts a signed request. The reply tagged with index 1
 * is unpacked in receive_data_json, which writes the order, goods, receiver and payment fields
 * into the views. clickEnable is cleared before the request and set again as soon as that reply
 * arrives. Numeric payment codes and the order status string are mapped to fixed display labels.
 */
package com.brivavan.shopbusiness.Order;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brivavan.shopbusiness.BaseActivity;
import com.brivavan.shopbusiness.R;
import com.brivavan.shopbusiness.common.ImageLoaderConfig;
import com.brivavan.shopbusiness.common.MyCommon;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

    /**
     * Order id sent to the server. onCreate replaces it with the intent extra, which is null when
     * the caller supplied none.
     */
    private String orderid ="";
	public TextView tv_time;
	public TextView tv_status;
	public ImageView iv_goodsimg;
	public TextView tv_goodsname;
	public TextView tv_num_price;
	public TextView tv_xiaoji;

    public TextView tv_address;//地址
    public TextView tv_phone;//手机
    public TextView tv_name;//收货人
    public TextView tv_payType;
    public TextView tv_payStatus;
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_detail);
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));

        orderid = getIntent().getStringExtra("orderid");

		// Views must be bound before init_data, because the reply handler writes into these
		// fields.
		bind_var();
		bind_event();
		init_data();
    }

    private void bind_var() {
        tv_time = findViewById(R.id.tv_time);
        tv_status = findViewById(R.id.tv_status);
        iv_goodsimg = findViewById(R.id.iv_goodsimg);
        tv_goodsname = findViewById(R.id.tv_goodsname);
        tv_num_price = findViewById(R.id.tv_num_price);
        tv_xiaoji = findViewById(R.id.tv_xiaoji);

        tv_address = findViewById(R.id.tv_address);//地址
        tv_phone  = findViewById(R.id.tv_phone);//手机
        tv_name  = findViewById(R.id.tv_name);//收货人
        tv_payStatus  = findViewById(R.id.tv_payStatus);//支付状态
        tv_payType  = findViewById(R.id.tv_payType);//支付类型
    }

    private void bind_event() {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void init_data() {
        String timestr = MyCommon.getTimestr();
        // The sign is computed from this same timestr, and both go into the request together.
        String sign = MyCommon.getSign(timestr);
        JSONObject posta = new JSONObject();
        try {
            posta.put("timestr", timestr);
            posta.put("from", "table");
            posta.put("sign", sign);
            posta.put("orderid", orderid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable = false;//请求数据 不准去点击事件
        // Index 1 tags this request so receive_data_json can recognise its reply.
        com_post_data_json_hidden(MyCommon.getHttpUrl("api/AppBusiness/OrderDetail"), posta, 1);
    }

    @Override
	protected void receive_data_json(final JSONArray arr,int index){

		if(index==1) {
			try {
                // Set before any parsing, so the flag is restored even when the reply cannot be
                // read.
                clickEnable = true;//维转true

                // The reply's first element must hold ERPHealthOrderDTO with a nested
                // eRPHealthGoodsDTO. Every value is read before any view is written. So a missing
                // key, a non-numeric pay code or an unparseable time throws into the catch and
                // leaves all views as they were.
                final JSONObject erphealthorderdto = arr.getJSONObject(0).getJSONObject("ERPHealthOrderDTO");
                final JSONObject erphealthgoodsdto =erphealthorderdto.getJSONObject("eRPHealthGoodsDTO");

                String TimeOrder = erphealthorderdto.getString("TimeOrder");
                String OrderStatus = erphealthorderdto.getString("OrderStatus");
                String OrderCount = erphealthorderdto.getString("OrderCount");
                String SumMoney = erphealthorderdto.getString("SumMoney");

                String ReceiveAddress = erphealthorderdto.getString("ReceiveAddress");
                String ReceiveMobile = erphealthorderdto.getString("ReceiveMobile");
                String ReceiveName = erphealthorderdto.getString("ReceiveName");
                int  PayStatus = erphealthorderdto.getInt("PayStatus");
                int  PayType = erphealthorderdto.getInt("PayType");

                String ImgZhutu = erphealthgoodsdto.getString("ImgZhutu");
                String Goodsname = erphealthgoodsdto.getString("Goodsname");
                String Price = erphealthgoodsdto.getString("Price");

                // parse reads from the start of TimeOrder and ignores any text past the pattern;
                // format then prints only the pattern's fields.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:ss");
                Date date = format.parse(TimeOrder);
                tv_time.setText(format.format(date));

                tv_status.setText(getStatusTitle(OrderStatus));
                //用imageUri 设置控件
                ImageLoader.getInstance().displayImage(ImgZhutu, iv_goodsimg, ImageLoaderConfig.mHallIconLoaderOptions);

                tv_goodsname.setText(Goodsname);
                // Shows count and unit price; for example OrderCount "2" and Price "9.9" give "2 x
                // 9.9".
                tv_num_price.setText(OrderCount + " x " + Price);
                tv_xiaoji.setText("合计:" + SumMoney);


                tv_address.setText("地址：" + ReceiveAddress);
                tv_phone.setText("手机：" + ReceiveMobile);
                tv_name.setText("收货人：" + ReceiveName);
                // Pay type codes 1 to 5 each have a label; any other code leaves the string empty,
                // so only the prefix is shown.
                String strPayType = "";
                if (PayType==5) {
                    strPayType = "政府补贴";
                }else  if(PayType==4) {
                    strPayType = "微信" ;
                }else  if(PayType==3) {
                    strPayType = "支付宝" ;
                }else  if(PayType==2){
                    strPayType = "会员卡";
                }else  if(PayType==1){
                    strPayType = "现金";
                }
                String strPayStatus = "";
                // Only 1 and 0 have labels; any other value leaves the text after the prefix
                // empty.
                if (PayStatus==1) {
                    strPayStatus = "已支付";
                }else if(PayStatus==0) {
                    strPayStatus = "未支付";
                }
                tv_payType.setText("付款类型：" +strPayType);
                tv_payStatus.setText("付款状态：" +strPayStatus);

            } catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Maps the order status by exact text match, so "1" matches but "01" falls through to the last
     * label. getString turns a JSON null into the text "null", which also gets the last label.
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
