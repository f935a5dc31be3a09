/*
 * Lists every order returned by OrderBL.getOrders and, on a tap, opens PastOrderActivity for that
 * order. The order's ID is sent in string form, which PastOrderActivity parses back into a UUID.
 */
package com.wellavel.GiftShop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.adapters.PastOrdersAdapter;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShopmp.R;

import java.util.ArrayList;

public class PastOrdersActivity extends ActivityBase {
	ArrayList<Order> _listOrder = null;
	private PastOrdersAdapter _ordersAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pastorders);

        // Loaded once in onCreate, so orders added later appear only when the screen is created
        // again.
        _listOrder = OrderBL.getOrders(this);

        final ListView listOrders = (ListView) findViewById(R.id.listOrders);
		_ordersAdapter = new PastOrdersAdapter(this, _listOrder);
        listOrders.setAdapter(_ordersAdapter);
        
        listOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
           		Intent intentItems = new Intent(getApplicationContext(), PastOrderActivity.class);
           		// Looks the order up by position in the adapter that backs this list, so the
           		// tapped row and the sent ID always match.
           		intentItems.putExtra(GiftShopApplication.EXTRA_ORDERID, _ordersAdapter.getItem(position).ID.toString());
               	startActivity(intentItems);
          }
        });

    }
}
