/*
 * Drives the signed-in home and order list screens against the test server. Each home tile must
 * start the right list with its status extra. Lists load a first page of ten rows and pull up for
 * more, and tapping a row opens the matching detail screen with its code. After a page shorter
 * than ten rows, one more pull must leave clickEnable true.
 */
package com.brivavan.shopbusiness;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.brivavan.shopbusiness.Order.OrderDetail2Activity;
import com.brivavan.shopbusiness.Order.OrderDetailActivity;
import com.brivavan.shopbusiness.home.OrderInfoActivity;
import com.brivavan.shopbusiness.home.OrderListActivity;
import com.brivavan.shopbusiness.home.OrderListCashierActivity;
import com.brivavan.shopbusiness.home.OrderTotalCashierActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home tiles and the order lists: paging, status titles, rows opening their details. */
public class ListsTest extends AppTestBase {
    static final String TODAY = LocalDate.now().toString();

    @Test
    public void homeTilesOpenTheirScreens() {
        signIn(U001);
        BaseTabNewActivity tabs = Robolectric.buildActivity(BaseTabNewActivity.class).setup().get();
        // tiles and statuses are parallel arrays: clicking tiles[i] must start OrderListActivity
        // with status statuses[i].
        int[] tiles = {R.id.ll_apply, R.id.ll_receive, R.id.ll_started, R.id.ll_wait_pj, R.id.ll_pj_over};
        int[] statuses = {11, 12, 13, 14, 16};
        for (int i = 0; i < tiles.length; i++) {
            tabs.findViewById(tiles[i]).performClick();
            // getNextStartedActivity removes the intent from Robolectric's queue, so each pass
            // sees only the activity started by its own click.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(OrderListActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(statuses[i], intent.getIntExtra("status", 0));
        }
        tabs.findViewById(R.id.ll_today_cashier).performClick();
        next(OrderListCashierActivity.class);
        tabs.findViewById(R.id.ll_today_tj).performClick();
        next(OrderTotalCashierActivity.class);

        int[] counts = {R.id.tv_apply, R.id.tv_receive, R.id.tv_started, R.id.tv_wait_pj, R.id.tv_pj_over};
        // The counts are filled from a server reply; only the last tile's count is awaited before
        // all five are checked.
        waitFor(() -> !text(tabs, R.id.tv_pj_over).isEmpty());
        for (int i = 0; i < counts.length; i++) {
            // In the server data, status 16 has one order and each other status has two.
            assertEquals(statuses[i] == 16 ? "1" : "2", text(tabs, counts[i]));
        }
    }

    @Test
    public void statusListShowsItsOrdersAndOpensInfo() {
        signIn(U001);
        OrderListActivity screen = Robolectric.buildActivity(OrderListActivity.class,
                new Intent(app, OrderListActivity.class).putExtra("status", 12)).setup().get();
        PullToRefreshListView list = screen.findViewById(R.id.pull_refresh_list);
        // Status 12 returns two rows, fewer than a full page of ten.
        waitFor(() -> rows(list).getCount() == 2);
        assertEquals("已接单", text(screen, R.id.tv_title));
        View first = row(list, 0);
        assertEquals("已接单", text(first, R.id.tv_status));
        assertEquals(TODAY + " 09:10", text(first, R.id.tv_time));
        assertEquals("陪同就医", text(first, R.id.tv_goodsname));
        assertEquals("¥60.00", text(first, R.id.tv_xiaoji));

        // After the short first page, one more pull must leave clickEnable true.
        pullUp(list);
        assertTrue("a short page ends paging", screen.clickEnable);
        first.findViewById(R.id.ll_out).performClick();
        // The row's code travels as the orderBusinessCode extra of OrderInfoActivity.
        assertEquals("OB0003", next(OrderInfoActivity.class).getIntent().getStringExtra("orderBusinessCode"));
    }

    @Test
    public void cashierListAndTotalsAreToday() {
        signIn(U001);
        OrderListCashierActivity screen = Robolectric.buildActivity(OrderListCashierActivity.class).setup().get();
        PullToRefreshListView list = screen.findViewById(R.id.pull_refresh_list);
        // Today's data holds eleven orders: a first page of ten, then one more after the pull.
        waitFor(() -> rows(list).getCount() == 10);
        assertEquals("今日收银", text(screen, R.id.tv_title));
        pullUp(list);
        waitFor(() -> rows(list).getCount() == 11);
        for (int i = 0; i < 11; i++) {
            // Every row's time must start with today's date, which is what the createDate filter
            // asks for.
            assertTrue(text(row(list, i), R.id.tv_time).startsWith(TODAY));
        }
        pullUp(list);
        assertTrue("a short page ends paging", screen.clickEnable);

        // The totals must agree with the list: the same eleven orders, summing to ¥985.40.
        OrderTotalCashierActivity totals = Robolectric.buildActivity(OrderTotalCashierActivity.class).setup().get();
        waitFor(() -> text(totals, R.id.tv_total).length() > 0);
        assertEquals("11", text(totals, R.id.tv_count));
        assertEquals("¥985.40", text(totals, R.id.tv_total));
    }

    @Test
    public void order2ListPagesAndOpensDetail2() {
        signIn(U001);
        BaseTabActivity tabs = Robolectric.buildActivity(BaseTabActivity.class).setup().get();
        // fragement_one hosts the list that opens OrderDetail2Activity; fragement_two, used in the
        // next test, opens OrderDetailActivity.
        BaseFragment fragment = (BaseFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.fragement_one);
        PullToRefreshListView list = fragment.getView().findViewById(R.id.pull_refresh_list);
        waitFor(() -> rows(list).getCount() == 10);
        assertEquals("订单(测试版)", text(fragment.getView(), R.id.tv_title));
        assertEquals("服务完成", text(row(list, 0), R.id.tv_status));
        assertEquals("待付款", text(row(list, 1), R.id.tv_status));
        assertEquals("待发货", text(row(list, 2), R.id.tv_status));

        pullUp(list);
        // The second page adds three rows, 10 + 3 = 13, a short page.
        waitFor(() -> rows(list).getCount() == 13);
        pullUp(list);
        assertTrue("a short page ends paging", fragment.clickEnable);

        // Row 0 is OB0011, opened in OrderDetail2Activity under the extra name code.
        row(list, 0).findViewById(R.id.ll_out).performClick();
        assertEquals("OB0011", next(OrderDetail2Activity.class).getIntent().getStringExtra("code"));
    }

    @Test
    public void orderListPagesAndOpensDetail() {
        signIn(U001);
        BaseTabActivity tabs = Robolectric.buildActivity(BaseTabActivity.class).setup().get();
        BaseFragment fragment = (BaseFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.fragement_two);
        PullToRefreshListView list = fragment.getView().findViewById(R.id.pull_refresh_list);
        waitFor(() -> rows(list).getCount() == 10);
        View first = row(list, 0);
        assertEquals("未接单", text(first, R.id.tv_status));
        assertEquals(TODAY + " 11:30", text(first, R.id.tv_time));
        // Quantity and unit price as the row shows them, 1 x 35.5 for E001.
        assertEquals("1 x 35.5", text(first, R.id.tv_num_price));

        pullUp(list);
        // Two more rows arrive, 10 + 2 = 12.
        waitFor(() -> rows(list).getCount() == 12);
        pullUp(list);
        assertTrue("a short page ends paging", fragment.clickEnable);

        // first was drawn before paging, and its click still opens E001.
        first.findViewById(R.id.ll_out).performClick();
        assertEquals("E001", next(OrderDetailActivity.class).getIntent().getStringExtra("orderid"));
    }
}
