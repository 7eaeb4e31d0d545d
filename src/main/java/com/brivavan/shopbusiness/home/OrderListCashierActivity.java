/*
 * Reuses the inherited order screen under a new title and, through the putFilter override, asks
 * only for orders whose createDate is the device's current date.
 */
package com.brivavan.shopbusiness.home;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Today's orders: OrderListActivity's list filtered by today's date in place of a status.
 */
public class OrderListCashierActivity extends OrderListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_title.setText("今日收银");
    }

    @Override
    protected void putFilter(JSONObject json) throws JSONException {
        json.put("createDate", today());
    }

    /**
     * Shared with OrderTotalCashierActivity, so the list and the totals screen ask for the same
     * day string.
     */
    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
