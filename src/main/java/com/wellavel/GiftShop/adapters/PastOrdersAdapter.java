/*
 * Lists past orders, one row per Order, showing the creation date, status name and total, plus a
 * shipping icon for shipped orders.
 */
package com.wellavel.GiftShop.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShopmp.R;

import java.util.ArrayList;

public class PastOrdersAdapter extends ArrayAdapter<Order> {

    private Context _context;
    private LayoutInflater _layoutInflater;

    public PastOrdersAdapter(Context context, ArrayList<Order> listOrder) {
        super(context, 0, listOrder);
        this._context = context;
        this._layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        v = this._layoutInflater.inflate(R.layout.listitem_pastorder, null);

        Order order = this.getItem(position);

        ImageView imgStatus = (ImageView) v.findViewById(R.id.imgStatus);
        TextView lblDate = (TextView) v.findViewById(R.id.lblDate);
        TextView lblStatus = (TextView) v.findViewById(R.id.lblStatus);
        TextView lblTotal = (TextView) v.findViewById(R.id.lblTotal);

        // Only shipped orders set the icon, and other statuses keep what the layout defines. Each
        // row is freshly inflated, so no earlier icon carries over.
        if (order.Status == Order.OrderStatus.Shipped)
            imgStatus.setImageResource(R.drawable.icon_shipping);

        // Shows the full month name, a two-digit day and a four-digit year.
        lblDate.setText(DateFormat.format("MMMM dd, yyyy", order.CreateDate));
        lblStatus.setText(order.Status.toString());
        // Formats the total with two decimals and a dollar sign, so a Total of 12.5 shows as
        // $12.50.
        lblTotal.setText(String.format("$%.2f", order.Total));

        return v;
    }
}
