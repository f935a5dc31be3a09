/*
 * Finishes a paid order: a first background task sends the PayPal confirmation stored on the local
 * order to the API and flags the order as payment sent. It then starts a chain of upload tasks.
 * Each task picks the first item not yet marked Uploaded, shows its position and thumbnail,
 * uploads its full image, and marks it uploaded on success. Each task's onPostExecute reads the
 * items again and starts another task while any remain, so uploads run one at a time, and any
 * failure shows a dialog that finishes the activity without setting a result.
 */
package com.wellavel.GiftShop.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.api.ApiClient;
import com.wellavel.GiftShop.api.valueobjects.Confirmation;
import com.wellavel.GiftShop.api.valueobjects.Payment;
import com.wellavel.GiftShop.api.valueobjects.ServiceResponse;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.util.MixpanelMessage;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShopmp.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Reports the payment to the API, then uploads each item's full image one at a time. It returns
 * RESULT_CODE_PAID once every item is marked Uploaded.
 */
public class SendPhotosActivity extends ActivityBase {

    /**
     * Taken from the launching intent and used for every order and item lookup in both tasks.
     */
    private UUID _orderID;
    /**
     * 1-based position of the item being uploaded in the order's item list.
     */
    private TextView _lblCountCurrent;
    /**
     * Total item count of the order, uploaded ones included.
     */
    private TextView _lblCountTotal;
    private ImageView _imgThumb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendphotos);

        Bundle b = getIntent().getExtras();
        _orderID = UUID.fromString(b.getString(GiftShopApplication.EXTRA_ORDERID));

        _lblCountCurrent = (TextView) findViewById(R.id.lblCountCurrent);
        _lblCountTotal = (TextView) findViewById(R.id.lblCountTotal);
        _imgThumb = (ImageView) findViewById(R.id.imgThumb);

        // Payment is reported before any upload; SendPhotoTask is started only from this task's
        // success path.
        new SendPaymentTask().execute();
    }

    class SendPaymentTask extends AsyncTask<Void, Void, ServiceResponse> {

        @Override
        public ServiceResponse doInBackground(Void... params) {
            ServiceResponse serviceResponse = null;
            try {

                // PaymentConfirmation holds the JSON that SendOrderActivity stored after PayPal
                // returned.
                Order orderDB = OrderBL.getOrder(SendPhotosActivity.this.getApplicationContext(), _orderID);

                Payment payment = new Payment();

                payment.TenantID = SendPhotosActivity.this.getApplicationContext().getResources().getString(R.string.tenant_id);
                payment.OrderID = _orderID.toString();
                // The stored JSON string is turned back into a Confirmation with the API client's
                // Gson instance.
                payment.Confirmation = ApiClient.getGson().fromJson(orderDB.PaymentConfirmation, Confirmation.class);

                serviceResponse = ApiClient.orderPaid(SendPhotosActivity.this.getApplicationContext(), payment);

                // PaymentSent is set only when the API reports success; a failed call leaves the
                // order unflagged.
                if (serviceResponse.Result == 0) {
                    orderDB.PaymentSent = true;

                    OrderBL.updateOrder(SendPhotosActivity.this.getApplicationContext(), orderDB);
                }
            }

            catch (Exception ex) {
                Log.e(this.getClass().getName(), "error", ex);
            }

            return serviceResponse;
        }

        @Override
        public void onPostExecute(ServiceResponse serviceResponse) {
            // A null response means an exception was caught before orderPaid returned.
            if (serviceResponse != null && serviceResponse.Result == 0) {
                new SendPhotoTask().execute();
            }

            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(SendPhotosActivity.this);
                builder.setMessage("Unable to complete order, I'll try again later.")
                        .setTitle("Warning")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        SendPhotosActivity.this.finish();
                                    }
                                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Back is ignored; the activity ends only through finish() on completion or in a failure
     * dialog.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Uploads one image per run; runs are chained from onPostExecute rather than looped inside
     * doInBackground.
     */
    class SendPhotoTask extends AsyncTask<Void, Void, ServiceResponse> {

        @Override
        public ServiceResponse doInBackground(Void... params) {
            ServiceResponse serviceResponse = null;
            try {

                ArrayList<OrderItem> listOrderItem = OrderBL.getOrderItems(SendPhotosActivity.this.getApplicationContext(), _orderID);

                OrderItem orderItem = null;

                // get the first orderitem where we have not uploaded it yet
                for (int i=0; i<listOrderItem.size(); i++) {
                    final OrderItem orderItemCurrent = listOrderItem.get(i);
                    final int iCurrent = i;

                    if (! orderItemCurrent.Uploaded) {
                        orderItem = orderItemCurrent;

                        // Views can only be changed on the UI thread, so the counter and thumbnail
                        // are posted there. For the third of five items, the labels show 3 and 5.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _lblCountCurrent.setText(Integer.toString(iCurrent + 1));
                                _lblCountTotal.setText(Integer.toString(listOrderItem.size()));
                                Picasso.with(getApplicationContext()).load(new File(GiftShopApplication.getFilenameThumb(getApplicationContext(), orderItemCurrent.ID))).into(_imgThumb);
                            }
                        });

                        // Stopping at the first match means items upload in list order.
                        break;
                    }
                }

                // Every item was uploaded in an earlier session, so the order is complete.
                if (orderItem == null) {
                    // A fresh response is returned instead of null, so onPostExecute does not take
                    // its null failure branch for a finished order.
                    return new ServiceResponse();
                }

                // The full-size image file is uploaded, while only the thumbnail is shown on
                // screen.
                serviceResponse = ApiClient.uploadImage(SendPhotosActivity.this.getApplicationContext(), _orderID, orderItem.ID, GiftShopApplication.getFilenameFull(getApplicationContext(), orderItem.ID));

                // On failure the item stays not Uploaded, so a later run of this screen picks it
                // first.
                if (serviceResponse.Result == 0) {
                    orderItem.Uploaded = true;
                    OrderBL.updateOrderItem(SendPhotosActivity.this.getApplicationContext(), orderItem);

                    MixpanelMessage mpmsg = new MixpanelMessage("upload-item");
                    mpmsg.send(SendPhotosActivity.this.getApplicationContext());
                }
            }

            catch (Exception ex) {
                Log.e(this.getClass().getName(), "error", ex);
            }

            return serviceResponse;
        }

        @Override
        public void onPostExecute(ServiceResponse serviceResponse) {

            // Runs on the UI thread and reads the item list again to decide whether another upload
            // is needed.
            if (serviceResponse != null && serviceResponse.Result == 0) {
                // loop through remaining orderitems and see if we need to upload more photos
                ArrayList<OrderItem> listOrderItem = OrderBL.getOrderItems(SendPhotosActivity.this.getApplicationContext(), _orderID);

                for (OrderItem orderItem : listOrderItem) {
                    if (! orderItem.Uploaded) {
                        // Only one new task is started per completed one, so uploads never
                        // overlap.
                        new SendPhotoTask().execute();
                        return;
                    }
                }

                // Reached only when every item is marked Uploaded.
                setResult(GiftShopApplication.RESULT_CODE_PAID);

                MixpanelMessage mpmsg = new MixpanelMessage("order-complete");
                mpmsg.send(SendPhotosActivity.this.getApplicationContext());

                finish();
            }

            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(SendPhotosActivity.this);
                builder.setMessage("Unable to complete order, I'll try again later.")
                        .setTitle("Warning")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        SendPhotosActivity.this.finish();
                                    }
                                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }


}
