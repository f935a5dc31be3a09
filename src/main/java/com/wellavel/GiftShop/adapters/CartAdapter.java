/*
 * Shows the shopping cart as a list: an "Items" separator row, one row per order item, a "Coupon"
 * separator and a coupon-code row. Item rows let the user retype a quantity or delete the item,
 * and each change is written through OrderBL before the list is redrawn. Each change to the coupon
 * field starts a CouponValidateTask, which checks the code against coupons loaded once from
 * CouponBL and stores any match in CouponCurrent; later redraws put that coupon back into the
 * field. Validation reads the Total field, which callers must keep current.
 */
package com.wellavel.GiftShop.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.businesslogic.CouponBL;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.businesslogic.ProductBL;
import com.wellavel.GiftShop.valueobjects.Coupon;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShopmp.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class CartAdapter extends ArrayAdapter<OrderItem> {

    private LayoutInflater _layoutInflater;
    private Context _context;
    /**
     * Points at the coupon field of the most recently built coupon row, and each redraw replaces
     * it; the validation task and the focus listener read this field, not the view they were
     * created with.
     */
    private EditText _txtCouponCode;
    /**
     * When true, item rows widen their delete button to 80 dp; toggleEditMode flips it and
     * redraws.
     */
    private boolean _editMode = false;
    /**
     * Filled by the first coupon lookup and reused by every later lookup from this adapter; null
     * until then.
     */
    private ArrayList<Coupon> _listCoupon = null;
    /**
     * The item whose quantity was just typed, so that the redraw this causes gives its new field
     * the focus back and the next digit goes on.
     */
    private OrderItem _orderItemTyping = null;

    /**
     * Last coupon that passed validation, or null. Each finished lookup overwrites it, with null
     * when nothing matched, and the coupon row shows its code and description.
     */
    public Coupon CouponCurrent = null;
    /**
     * Compared against a coupon's Threshold during validation. CartActivity sets it to the goods
     * total at list price, before any coupon, each time it recalculates.
     */
    public double Total = 0;

    public CartAdapter(Context context, ArrayList<OrderItem> listOrderItem) {
        super(context, 0, listOrderItem);
        this._context = context;
        this._layoutInflater = LayoutInflater.from(context);
    }

    public void toggleEditMode() {
        this._editMode = !this._editMode;
        this.notifyDataSetChanged();
    }

    // extra rows: "Items" separator, "Coupon" separator and the coupon entry row
    @Override
    public int getCount() {
        // With n items the positions are 0 for the Items separator, 1 to n for items, n+1 for the
        // Coupon separator and n+2 for the coupon row, so 2 items give 5 rows.
        return super.getCount() + 3;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is clickable as a whole; the user acts through the quantity field, delete button
        // and coupon field inside the rows.
        return false;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A new view is inflated on every call instead of reusing v. addTextChangedListener stacks
        // watchers, so a reused field would keep the watchers of earlier rows.
        if (position == 0 || position == this.getCount() - 2) {
            v = this._layoutInflater.inflate(R.layout.listitem_cartseparator, null);
            TextView lblSeparator = (TextView) v.findViewById(R.id.lblSeparator);
            if (position == 0)
                lblSeparator.setText("Items");
            else if (position == this.getCount() - 2)
                lblSeparator.setText("Coupon");
        } else if (position == this.getCount() - 1) {
            v = this._layoutInflater.inflate(R.layout.listitem_coupon, null);
            this._txtCouponCode = (EditText) v.findViewById(R.id.txtCouponCode);
            TextView lblCouponDescription = (TextView) v.findViewById(R.id.lblCouponDescription);
            // The code is filled in before the watcher is attached, so restoring it does not start
            // another lookup.
            if (this.CouponCurrent != null) {
                this._txtCouponCode.setText(this.CouponCurrent.Code);
                lblCouponDescription.setText(this.CouponCurrent.Description);
            }
            this._txtCouponCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each non-empty change starts its own lookup. Clearing the field starts none,
                    // so CouponCurrent keeps its last value.
                    if (s.length() > 0) {
                        new CouponValidateTask(getContext()).execute();
                    }
                }
            });
            this._txtCouponCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When the field loses focus, a non-empty code with no validated coupon gets
                    // an error dialog. The list is redrawn either way, which rebuilds the coupon
                    // row from CouponCurrent.
                    if (hasFocus == false) {
                        if (_txtCouponCode.getText().toString().length() > 0 && CouponCurrent == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(String.format("'%s' is not a valid coupon code.", _txtCouponCode.getText().toString()))
                                    .setTitle("Invalid coupon")
                                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        notifyDataSetChanged();
                    }
                }
            });
        } else {
            v = this._layoutInflater.inflate(R.layout.listitem_cartitem, null);

            // The index is shifted by one because position 0 is the Items separator.
            final OrderItem orderItem = this.getItem(position - 1);

            ImageView imgItem = (ImageView) v.findViewById(R.id.imgItem);
            TextView lblItem = (TextView) v.findViewById(R.id.lblItem);
            TextView lblPrice = (TextView) v.findViewById(R.id.lblPrice);
            Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
            final EditText txtQuantity = (EditText) v.findViewById(R.id.txtQuantity);

            // Exceptions thrown while starting the thumbnail load are logged at debug level, and
            // the row is built without the image.
            try {
                Picasso.with(this.getContext())
                        .load(new File(GiftShopApplication.getFilenameThumb(this.getContext(), orderItem.ID)))
                        .into(imgItem);
            } catch (Exception ex) {
                Log.d(this.getClass().getName(), "error loading product thumb", ex);
            }

            // Outside edit mode the button keeps the width set in the layout.
            if (this._editMode) {
                ViewGroup.LayoutParams params = btnDelete.getLayoutParams();
                params.width = (int) GiftShopApplication.dpToPixels(this._context, 80);
                btnDelete.setLayoutParams(params);
            }

            // Shirt SKUs take their name and price from product 0 and append a size chosen by Sku
            // - 1201, so Sku 1201 shows the first entry of getShirtSizes and Sku 1203 the third.
            if (ProductBL.isShirtSku(orderItem.Sku)) {
                lblItem.setText(ProductBL.getProduct(this.getContext(), 0).name + " - " + ProductBL.getShirtSizes()[orderItem.Sku - 1201]);
                lblPrice.setText(ProductBL.getProduct(this.getContext(), 0).price + " + shipping");
            } else {
                lblItem.setText(ProductBL.getProduct(this.getContext(), orderItem.Sku).name);
                lblPrice.setText(ProductBL.getProduct(this.getContext(), orderItem.Sku).price + " + shipping");
            }

            // The quantity is set before the watcher is attached, so filling the field does not
            // count as an edit.
            txtQuantity.setText(Integer.toString(orderItem.Quantity));
            // This row is the one just typed in. The focus request is posted so it runs after the
            // list has laid out the new view, and then the cursor moves to the end.
            if (orderItem == this._orderItemTyping) {
                txtQuantity.post(new Runnable() {
                    public void run() {
                        _orderItemTyping = null;
                        txtQuantity.requestFocus();
                        txtQuantity.setSelection(txtQuantity.length());
                    }
                });
            }
            txtQuantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text is ignored, so deleting every digit saves nothing until a number
                    // is typed. The item is remembered before updateQuantity redraws, so the
                    // rebuilt row gets the focus back.
                    if (s.length() > 0) {
                        _orderItemTyping = orderItem;
                        updateQuantity(orderItem, Integer.parseInt(txtQuantity.getText().toString()));
                    }
                }
            });
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(orderItem);
                }
            });
        }

        return v;
    }

    /**
     * Changes the shared OrderItem in place, so the list already holds the new quantity, then
     * saves it and redraws.
     */
    private void updateQuantity(OrderItem orderItem, int quantity) {
        orderItem.Quantity = quantity;
        OrderBL.updateOrderItem(this._context, orderItem);
        this.notifyDataSetChanged();
    }

    /**
     * Removes the item from storage and from the list, then deletes its full-size and thumbnail
     * image files, both named from the item ID, where they exist.
     */
    private void deleteItem(OrderItem orderItem) {
        OrderBL.deleteOrderItem(this._context, orderItem);
        this.remove(orderItem);
        this.notifyDataSetChanged();
        File fileFull = new File(GiftShopApplication.getFilenameFull(this.getContext(), orderItem.ID));
        if (fileFull.exists())
            fileFull.delete();
        File fileThumb = new File(GiftShopApplication.getFilenameThumb(this.getContext(), orderItem.ID));
        if (fileThumb.exists())
            fileThumb.delete();
    }

    /**
     * Returns true if the Sku of any cart item is in items. The bound getCount() - 3 equals the
     * real item count, and getItem(i) indexes the items directly, without the row offset used in
     * getView.
     */
    private boolean itemMatch(ArrayList<Integer> items) {
        boolean found = false;
        for (int i = 0; i < this.getCount() - 3; i++) {
            if (items.contains(this.getItem(i).Sku)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Looks up the typed coupon code off the UI thread and publishes the result to CouponCurrent;
     * each non-empty keystroke starts one.
     */
    class CouponValidateTask extends AsyncTask<Void, Void, Coupon> {

        private Context _context;
        private String _code;

        CouponValidateTask(Context context) {
            this._context = context;
            // Read here, on the UI thread, as typed when the lookup starts.
            this._code = CartAdapter.this._txtCouponCode.getText().toString();
        }

        @Override
        public Coupon doInBackground(Void... unused) {
            Coupon coupon = null;
            try {
                // The coupon list is loaded only on the first lookup and reused after that.
                if (CartAdapter.this._listCoupon == null)
                    CartAdapter.this._listCoupon = CouponBL.getCoupons(this._context);
                for (Coupon couponTemp : CartAdapter.this._listCoupon) {
                    // Codes are compared case-insensitively. A match that fails a check is skipped
                    // with continue, so a later coupon with the same code can still be taken.
                    if (couponTemp.Code.toLowerCase().equals(this._code.toLowerCase())) {
                        // A coupon passes only when StartDate is not after now and EndDate is not
                        // before now.
                        if (couponTemp.StartDate.after(new Date(System.currentTimeMillis())))
                            continue;
                        if (couponTemp.EndDate.before(new Date(System.currentTimeMillis())))
                            continue;
                        // A Threshold of 0 or less turns the minimum off. With Threshold 50 and
                        // Total 40 the coupon is skipped.
                        if (couponTemp.Threshold > 0 && CartAdapter.this.Total < couponTemp.Threshold)
                            continue;
                        // Null Items means the coupon applies to any cart; otherwise at least one
                        // cart SKU must be in the list.
                        if (couponTemp.Items != null) {
                            if (CartAdapter.this.itemMatch(couponTemp.Items) == false)
                                continue;
                        }
                        coupon = couponTemp;
                        break;
                    }
                }
            } catch (Exception ex) {
                // Any failure while loading or matching is logged, and the lookup returns null as
                // if nothing matched.
                Log.e(this.getClass().getName(), "error", ex);
            }

            return coupon;
        }

        @Override
        public void onPostExecute(Coupon coupon) {
            // The result is stored even when null, so a code that no longer matches clears an
            // earlier coupon. Only a match hides the keyboard and redraws; after a miss the row
            // stays as it is until focus leaves the field.
            CartAdapter.this.CouponCurrent = coupon;
            if (coupon != null) {
                InputMethodManager imm = (InputMethodManager) this._context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(CartAdapter.this._txtCouponCode.getWindowToken(), 0);
                CartAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
