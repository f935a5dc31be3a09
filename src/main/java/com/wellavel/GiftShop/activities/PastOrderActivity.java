/*
 * Shows the line items of one past order and lets the user open the problem-report screen for it.
 * The order id arrives as a string extra and is parsed into a UUID to load items through OrderBL.
 * It is turned back into a string for ProblemActivity.
 */
package com.wellavel.GiftShop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.adapters.PastOrderAdapter;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShopmp.R;

import java.util.ArrayList;
import java.util.UUID;

public class PastOrderActivity extends ActivityBase {
	ArrayList<OrderItem> _listOrderItem = null;	
	private PastOrderAdapter _orderAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pastorder);
        
        final TextView lblProblem = (TextView) findViewById(R.id.lblProblem);	
        
        final Bundle bundle = getIntent().getExtras();
        // UUID.fromString throws IllegalArgumentException on a malformed id, so the launching
        // screen must pass a valid UUID string.
        final UUID orderID = UUID.fromString(bundle.getString(GiftShopApplication.EXTRA_ORDERID));
        _listOrderItem = OrderBL.getOrderItems(this, orderID);

        final ListView listOrderItems = (ListView) findViewById(R.id.listOrderItems);
		_orderAdapter = new PastOrderAdapter(this, _listOrderItem);
        listOrderItems.setAdapter(_orderAdapter);
        
        // The problem link reuses the parsed id, so the report screen shows the same order.
        lblProblem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
           		Intent intentProblem = new Intent(getApplicationContext(), ProblemActivity.class);
           		intentProblem.putExtra(GiftShopApplication.EXTRA_ORDERID, orderID.toString());
               	startActivity(intentProblem);
			}
		});
    }
}
