/*
 * Shows the items of a past order. Each row has the item's stored thumbnail, its product name and
 * the quantity and list price it was ordered at. Names come from ProductBL, and shirt items use
 * product 0's name plus a size.
 */
package com.wellavel.GiftShop.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.businesslogic.ProductBL;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShopmp.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class PastOrderAdapter extends ArrayAdapter<OrderItem> {

    private Context _context;
    private LayoutInflater _layoutInflater;

    public PastOrderAdapter(Context context, ArrayList<OrderItem> listOrderItem) {
        super(context, 0, listOrderItem);
        this._context = context;
        this._layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        v = this._layoutInflater.inflate(R.layout.listitem_orderitem, null);

        OrderItem orderItem = this.getItem(position);

        ImageView imgItem = (ImageView) v.findViewById(R.id.imgItem);
        TextView lblItem = (TextView) v.findViewById(R.id.lblItem);
        TextView lblPrice = (TextView) v.findViewById(R.id.lblPrice);

        // Exceptions thrown while starting the thumbnail load are logged at debug level, and the
        // row is still returned.
        try {
            Picasso.with(this.getContext())
                    .load(new File(GiftShopApplication.getFilenameThumb(this.getContext(), orderItem.ID)))
                    .into(imgItem);
        } catch (Exception ex) {
            Log.d(this.getClass().getName(), "error loading product thumb", ex);
        }

        // Sku - 1201 picks the shirt size, so Sku 1202 gives the second entry of getShirtSizes.
        if (ProductBL.isShirtSku(orderItem.Sku))
            lblItem.setText(ProductBL.getProduct(this.getContext(), 0).name + " - " + ProductBL.getShirtSizes()[orderItem.Sku - 1201]);
        else
            lblItem.setText(ProductBL.getProduct(this.getContext(), orderItem.Sku).name);
        // Uses the PriceList stored on the item rather than the catalogue price from ProductBL.
        // Quantity 2 with PriceList 9.5 gives "2 x $9.50 + shipping".
        lblPrice.setText(String.format("%d x $%.2f + shipping", orderItem.Quantity, orderItem.PriceList));


        return v;
    }
}
