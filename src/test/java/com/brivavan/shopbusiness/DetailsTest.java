/*
 * Opens each order detail screen with its order code extra and waits until the status view has
 * text or a toast appears. It then checks the fields against the test server's data for that code.
 * Expected times are built from TODAY, the JVM's current date.
 */
package com.brivavan.shopbusiness;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.brivavan.shopbusiness.Order.OrderDetail2Activity;
import com.brivavan.shopbusiness.Order.OrderDetailActivity;
import com.brivavan.shopbusiness.home.OrderInfoActivity;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The detail screens filled from the stand-in's replies (objects and arrays), and its errors. */
public class DetailsTest extends AppTestBase {
    /**
     * ISO form yyyy-MM-dd, the same shape the app's date strings use, so values like TODAY + "
     * 10:30" line up.
     */
    static final String TODAY = LocalDate.now().toString();

    <T extends Activity> T open(Class<T> type, String extra, String code, int statusView) {
        T screen = Robolectric.buildActivity(type, new Intent(app, type).putExtra(extra, code)).setup().get();
        // Either condition ends the wait, because a reply fills the status view while an error
        // only raises a toast. waitFor fails after its timeout if neither happens.
        waitFor(() -> text(screen, statusView).length() > 0 || ShadowToast.getTextOfLatestToast() != null);
        return screen;
    }

    @Test
    public void infoShowsServiceAndRecords() {
        // OB0005 carries service and record data, so ll_service and ll_img must be visible and
        // both remark views filled.
        OrderInfoActivity info = open(OrderInfoActivity.class, "orderBusinessCode", "OB0005", R.id.tv_status);
        assertEquals("服务完成", text(info, R.id.tv_status));
        assertEquals(TODAY + " 10:30", text(info, R.id.tv_time));
        assertEquals("¥200.00", text(info, R.id.tv_xiaoji));
        assertEquals("预约时间：" + TODAY + " 10:40", text(info, R.id.tv_plantime));
        assertEquals("付款类型：微信", text(info, R.id.tv_payType));
        assertEquals("订单类型：服务合并类", text(info, R.id.tv_orderType));
        assertEquals("服务对象：周永福", text(info, R.id.tv_name));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_service).getVisibility());
        assertEquals("服务员：王师傅", text(info, R.id.tv_servicename));
        assertEquals("结束时间:" + TODAY + " 11:50", text(info, R.id.tv_endTime));
        assertEquals("服务内容：康复护理", text(info, R.id.tv_serveContent));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_img).getVisibility());
        assertEquals("备注：老人状态良好", text(info, R.id.tv_remark1));
        assertEquals("备注：服务完成，已清洁", text(info, R.id.tv_remark2));
    }

    @Test
    public void infoOfWaitingOrderHidesServiceAndRecords() {
        // For OB0002 the screen holds two children in ll_out and hides the service and image
        // sections, leaving the first remark empty.
        OrderInfoActivity info = open(OrderInfoActivity.class, "orderBusinessCode", "OB0002", R.id.tv_status);
        assertEquals("待接单", text(info, R.id.tv_status));
        assertEquals(2, ((LinearLayout) info.findViewById(R.id.ll_out)).getChildCount());
        assertEquals(View.GONE, info.findViewById(R.id.ll_service).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.ll_img).getVisibility());
        assertEquals("", text(info, R.id.tv_remark1));
    }

    @Test
    public void detail2ShowsOrdinaryOrder() {
        // This screen takes its code under the extra name "code", unlike OrderInfoActivity's
        // orderBusinessCode.
        OrderDetail2Activity detail = open(OrderDetail2Activity.class, "code", "OB0006", R.id.tv_status);
        assertEquals("待发货", text(detail, R.id.tv_status));
        assertEquals("¥45.50", text(detail, R.id.tv_xiaoji));
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.ll_out)).getChildCount());
        assertEquals("收件人：吴丽华", text(detail, R.id.tv_name));
        assertEquals("订单类型：普通商品", text(detail, R.id.tv_orderType));
    }

    @Test
    public void oldApiDetailFromArrayReply() {
        // The older screen reads an array reply and shows the total unformatted, e.g. 35.5 rather
        // than 35.50.
        OrderDetailActivity detail = open(OrderDetailActivity.class, "orderid", "E001", R.id.tv_status);
        assertEquals("未接单", text(detail, R.id.tv_status));
        assertEquals(TODAY + " 11:30", text(detail, R.id.tv_time));
        assertEquals("五常大米", text(detail, R.id.tv_goodsname));
        assertEquals("合计:35.5", text(detail, R.id.tv_xiaoji));
        assertEquals("收货人：王秀英", text(detail, R.id.tv_name));
        assertEquals("付款类型：现金", text(detail, R.id.tv_payType));
        assertEquals("付款状态：未支付", text(detail, R.id.tv_payStatus));
    }

    @Test
    public void unknownCodesToastServerMessage() {
        open(OrderDetail2Activity.class, "code", "OB9999", R.id.tv_status);
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
        // Resetting clears the first toast so the second check cannot pass on the earlier message.
        ShadowToast.reset();
        OrderDetailActivity detail = open(OrderDetailActivity.class, "orderid", "E999", R.id.tv_status);
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
        // On the error path the status view stays empty, so the wait in open ended on the toast
        // alone.
        assertEquals("", text(detail, R.id.tv_status));
    }
}
