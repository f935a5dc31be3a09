/*
 * Shows the current cart order's items in a list and keeps a goods total and a shipping total in
 * step with them. Each data change the adapter reports reaches CartObserver, which reruns
 * recalculateTotal. That pass prices every line against the adapter's current coupon, writes
 * changed line prices back through OrderBL and refreshes the total label. Checkout stores the
 * coupon code and the combined total on the cart order, then opens the address screen, whose paid
 * result comes back to onActivityResult.
 */
package com.wellavel.GiftShop.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.adapters.CartAdapter;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.businesslogic.ProductBL;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShop.valueobjects.Product;
import com.wellavel.GiftShopmp.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class CartActivity
        extends ActivityBase {
    /**
     * Supplies the lines and the current coupon to recalculateTotal, which also writes the
     * list-price goods total back into it.
     */
    private CartAdapter _cartAdapter=null;
    private ArrayList<OrderItem> _listOrderItem=new ArrayList<OrderItem>();
    private UUID _orderID=null;
    private TextView _lblTotal=null;
    /**
     * Goods total after coupon pricing. Shipping is kept apart and is added only when checkout
     * saves the order.
     */
    private double _total=0;
    private double _totalShipping=0;

    // Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cart);

        final TextView lblEdit=(TextView)findViewById(R.id.lblEdit);
        TextView lblCheckout=(TextView)findViewById(R.id.lblCheckout);
        _lblTotal=(TextView)findViewById(R.id.lblTotal);

        lblEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _cartAdapter.toggleEditMode();
            }
        });

        lblCheckout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing happens when the goods total is zero, as with an empty cart or one whose
                // lines all have quantity 0.
                if (_total>0) {
                    Order order=OrderBL.getOrderCart(CartActivity.this, false);

                    if (_cartAdapter.CouponCurrent!=null) {
                        order.CouponUsed = _cartAdapter.CouponCurrent.Code;
                    }
                    else {
                        order.CouponUsed=null;
                    }

                    // The saved total is goods plus shipping, so 40.00 of goods and 7.50 of
                    // shipping store 47.50.
                    order.Total=_total+_totalShipping;
                    OrderBL.updateOrder(CartActivity.this, order);

                    Intent i = new Intent(getApplicationContext(), AddressActivity.class);
                    i.putExtra(GiftShopApplication.EXTRA_ORDERID, _orderID.toString());
                    startActivityForResult(i, 0);
                }
            }
        });

        Order order=OrderBL.getOrderCart(this, false);

        // With no cart order, _orderID stays null and the cart starts with an empty list.
        if (order!=null) {
            _orderID=order.ID;
        }

        if (_orderID!=null) {
            loadOrderItems();
        }
        else {
            _listOrderItem=new ArrayList<OrderItem>();
        }

        ListView listCart=(ListView)findViewById(R.id.listCart);
        // The adapter takes the list built above, so loading must finish first. The observer is
        // registered before the notify below so that this first notify computes and shows the
        // totals, which needs _lblTotal to be found already.
        _cartAdapter =new CartAdapter(this, _listOrderItem);
        _cartAdapter.registerDataSetObserver(new CartObserver());

        listCart.setAdapter(_cartAdapter);
        _cartAdapter.notifyDataSetChanged();
    }

    // Methods

    private void loadOrderItems() {
        _listOrderItem=OrderBL.getOrderItems(this, _orderID);
    }

    private void recalculateTotal() {
        HashSet<String> setProductID=new HashSet<String>();

        _total=0;
        _totalShipping=0;

        // The type 2 threshold is checked against the goods total at list price, not the running
        // total, so it applies to every line once the whole cart reaches it. A code typed next is
        // judged against the same figure.
        double totalList=0;
        // Only positions before the last three adapter rows are treated as order lines. Both loops
        // use the same bound.
        for (int i=0; i<_cartAdapter.getCount()-3; i++) {
            totalList+=ProductBL.getProduct(this, _cartAdapter.getItem(i).Sku).price*_cartAdapter.getItem(i).Quantity;
        }

        for (int i=0; i<_cartAdapter.getCount()-3; i++) {
            OrderItem orderItem=_cartAdapter.getItem(i);

            if (orderItem.Quantity>0) {
                Product product=ProductBL.getProduct(this, orderItem.Sku);

                // At most one pricing branch applies to a line, tried in this order. A type 4
                // coupon whose item list lacks this SKU, or a type 2 coupon below its threshold,
                // falls through to list price.
                if ((_cartAdapter.CouponCurrent!=null)&&(_cartAdapter.CouponCurrent.Type==4)&&(_cartAdapter.CouponCurrent.Items.contains(orderItem.Sku))) {
                    _total+=_cartAdapter.CouponCurrent.AdjustedPrice*orderItem.Quantity;
                    orderItem.PriceDiscount=_cartAdapter.CouponCurrent.AdjustedPrice;
                    OrderBL.updateOrderItem(this, orderItem);
                }
                else if ((_cartAdapter.CouponCurrent!=null)&&(_cartAdapter.CouponCurrent.Type==1)) {
                    // Discount is a multiplier: price 20.00, quantity 3 and Discount 0.8 add 48.00
                    // and set the unit price to 16.00.
                    _total+=product.price*orderItem.Quantity*_cartAdapter.CouponCurrent.Discount;
                    orderItem.PriceDiscount=product.price*_cartAdapter.CouponCurrent.Discount;
                    OrderBL.updateOrderItem(this, orderItem);
                }
                else if ((_cartAdapter.CouponCurrent!=null)&&(_cartAdapter.CouponCurrent.Type==2)&&(totalList>=_cartAdapter.CouponCurrent.Threshold)) {
                    _total+=product.price*orderItem.Quantity*_cartAdapter.CouponCurrent.Discount;
                    orderItem.PriceDiscount=product.price*_cartAdapter.CouponCurrent.Discount;
                    OrderBL.updateOrderItem(this, orderItem);
                }
                else {
                    _total+=product.price*orderItem.Quantity;

                    // The stored unit price is reset to the list price and written only when it
                    // differs, so an unchanged line causes no update.
                    if (orderItem.PriceDiscount!=orderItem.PriceList) {
                        orderItem.PriceDiscount=orderItem.PriceList;
                        OrderBL.updateOrderItem(this, orderItem);
                    }
                }

                // Shipping is charged per product, not per line. The first line of a product pays
                // shippingFirst for one unit and shippingAdditional for the rest, and later lines
                // of it pay shippingAdditional for every unit. With 5.00 first and 2.00
                // additional, lines of 3 and 2 units cost 5+2*2=9 and 2*2=4, which is 13.00 in
                // all.
                if (!setProductID.contains(product.productId)) {
                    _totalShipping+=product.shippingFirst;

                    _totalShipping+=product.shippingAdditional*(orderItem.Quantity-1);
                    setProductID.add(product.productId);
                }
                else {
                    _totalShipping+=product.shippingAdditional*orderItem.Quantity;
                }
            }
        }

        _cartAdapter.Total=totalList;

        // Type 5 takes a flat amount off once, checked against the total after line pricing rather
        // than the list total. Type 6 clears shipping. Lines under either type were priced at list
        // above.
        if ((_cartAdapter.CouponCurrent!=null)&&(_cartAdapter.CouponCurrent.Type==5)&&(_total>=_cartAdapter.CouponCurrent.Threshold)) {
            _total-=_cartAdapter.CouponCurrent.AdjustedPrice;
        }
        else if ((_cartAdapter.CouponCurrent!=null)&&(_cartAdapter.CouponCurrent.Type==6)) {
            _totalShipping = 0;
        }

        _lblTotal.setText(String.format("Total: $%.2f + $%.2f Shipping", _total, _totalShipping));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("activityresult", String.format("%s %d %d", getClass().getName(), requestCode, resultCode));

        // A paid order is handled as a completed one. Pressing OK also closes the cart.
        if (resultCode==GiftShopApplication.RESULT_CODE_PAID) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("The check its status, tap 'Orders' in the menu to the left of the opening screen.")
                    .setTitle("Order complete")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    // Classes

    private class CartObserver extends DataSetObserver {
        public CartObserver() {
            super();
        }

        /**
         * Runs on every notifyDataSetChanged, so each change reprices all lines and may write them
         * to storage.
         */
        public void onChanged() {
            recalculateTotal();
        }
    }
}
