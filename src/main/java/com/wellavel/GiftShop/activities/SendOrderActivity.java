/*
 * Runs the checkout after the cart is confirmed: a background task builds an API order from the
 * stored cart and shipping settings and posts it. On success the activity opens the PayPal payment
 * screen for the cart total. The payment result comes back in onActivityResult, which either
 * stores the confirmation JSON on the local order and starts the photo upload screen, or shows a
 * failure dialog. The PayPal service is started in onCreate with a configuration cached in a
 * static field, and stopped in onDestroy.
 */
package com.wellavel.GiftShop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.api.ApiClient;
import com.wellavel.GiftShop.api.valueobjects.Customer;
import com.wellavel.GiftShop.api.valueobjects.ServiceResponse;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.util.MixpanelMessage;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShopmp.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;

/**
 * Posts the cart to the API as an order, takes payment through PayPal, then starts
 * SendPhotosActivity. It returns RESULT_CODE_PAID once that activity returns, and
 * RESULT_CODE_PAYMENTFAILED when payment fails.
 */
public class SendOrderActivity extends ActivityBase {

	/**
	 * Built once per process by getPayPalConfig; later calls reuse it whatever context they pass.
	 */
	private static PayPalConfiguration _configPayPal = null;
	/**
	 * Parsed from the launching intent's EXTRA_ORDERID, so onCreate throws if that extra is
	 * missing or is not a UUID string.
	 */
	private UUID _orderID;
	/**
	 * Cart total copied from the stored order in SendOrderTask and read later by launchPayment.
	 */
	private double _total;
	/**
	 * Request code for the PayPal screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendorder);

		Bundle b = getIntent().getExtras();
		_orderID = UUID.fromString(b.getString(GiftShopApplication.EXTRA_ORDERID));

		// The PayPal service is started here and stopped in onDestroy, so it runs for as long as
		// this activity exists.
		Intent intent = new Intent(this, PayPalService.class);
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, getPayPalConfig(this));
		startService(intent);

		// Order submission runs off the UI thread; its onPostExecute either launches payment or
		// shows an error dialog that finishes the activity.
		new SendOrderTask().execute();

	}

    /**
     * Back does nothing, so the activity leaves only through finish() in a dialog or after the
     * upload screen returns.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("activityresult", String.format("%s %d %d", getClass().getName(), requestCode, resultCode));
		// Stays false only when PayPal returns RESULT_OK with a confirmation that serialises to
		// JSON and is saved.
		boolean paymentFailed = false;

        // Whatever result SendPhotosActivity returns, this activity reports RESULT_CODE_PAID and
        // closes.
        if (requestCode == GiftShopApplication.REQUEST_CODE_UPLOAD) {

            setResult(GiftShopApplication.RESULT_CODE_PAID);
            finish();

        } else if (requestCode == REQUEST_CODE_PAYMENT) {

			if (resultCode == Activity.RESULT_OK) {
				PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
				if (confirm != null) {
					try {

						// The confirmation is kept as indented JSON; SendPhotosActivity later
						// parses this string back into a Confirmation object.
						String confirmation = confirm.toJSONObject().toString(4);

						// The order is read again from storage by ID and saved with the
						// confirmation before the upload screen starts.
						Order order = OrderBL.getOrder(this.getApplicationContext(), _orderID);
						order.PaymentConfirmation = confirmation;

						OrderBL.updateOrder(this.getApplicationContext(), order);

					} catch (JSONException e) {
						Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
						paymentFailed = true;
					}
				} else {
					Log.i("paymentExample", "No payment confirmation was returned.");
					paymentFailed = true;
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				MixpanelMessage mpmsg = new MixpanelMessage("payment-canceled");
				mpmsg.send(this.getApplicationContext());
				Log.i("paymentExample", "The user canceled.");
				paymentFailed = true;
			} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
				Log.i("paymentExample", "An invalid payment was submitted. Please see the docs.");
				paymentFailed = true;
			} else {
				Log.i("paymentExample", "Unexpected payment result.");
				paymentFailed = true;
			}

			// Success is reported to Mixpanel and the upload screen is started for the same order
			// ID; its result ends this activity through the REQUEST_CODE_UPLOAD branch.
			if (!paymentFailed) {

				MixpanelMessage mpmsg = new MixpanelMessage("payment-was-processed");
				mpmsg.send(this.getApplicationContext());

				Intent intent = new Intent(this, SendPhotosActivity.class);
				intent.putExtra(GiftShopApplication.EXTRA_ORDERID, _orderID.toString());
				this.startActivityForResult(intent, GiftShopApplication.REQUEST_CODE_UPLOAD);

			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Could not process payment")
						.setTitle("Payment failed")
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										// Closed only once the notice has been read.
										finish();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();

				// The failure result is set right away, but finish() waits for the dialog's OK
				// button.
				setResult(GiftShopApplication.RESULT_CODE_PAYMENTFAILED);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with startService in onCreate.
		stopService(new Intent(this, PayPalService.class));
		super.onDestroy();
	}

	/**
	 * The first call chooses the sandbox when the is_dev resource is true and production
	 * otherwise, with the same client ID resource in both cases.
	 */
	private static PayPalConfiguration getPayPalConfig(Context context) {
		if (_configPayPal == null) {
			if (context.getResources().getBoolean(R.bool.is_dev)) {
				_configPayPal = new PayPalConfiguration()
						.environment(PayPalConfiguration.ENVIRONMENT_SANDBOX)
						.clientId(context.getResources().getString(R.string.paypal_client_id));
			}
			else {
				_configPayPal = new PayPalConfiguration()
						.environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
						.clientId(context.getResources().getString(R.string.paypal_client_id));
			}
		}
		return _configPayPal;
	}

	/**
	 * Called once the API has accepted the order, using the _total that SendOrderTask saved. A
	 * total of 19.995 becomes BigDecimal 19.995, and HALF_UP scales it to 20.00.
	 */
	public void launchPayment() {
		// The amount is in USD, rounded to cents, and PAYMENT_INTENT_SALE asks for immediate capture.
		PayPalPayment payment = new PayPalPayment(BigDecimal.valueOf(_total).setScale(2, RoundingMode.HALF_UP), "USD", "Photo Gift Items", PayPalPayment.PAYMENT_INTENT_SALE);

		Intent intent = new Intent(getApplicationContext(), PaymentActivity.class);

		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);

		startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}

	/**
	 * Builds the API order from the local cart, posts it, and marks the local order Processing on
	 * success. Any exception yields whatever response was obtained so far, which is null if the
	 * post never returned.
	 */
	class SendOrderTask extends AsyncTask<Void, Void, ServiceResponse> {

		@Override
		public ServiceResponse doInBackground(Void... params) {
			ServiceResponse serviceResponse = null;
			com.wellavel.GiftShop.api.valueobjects.Order order = new com.wellavel.GiftShop.api.valueobjects.Order();
			try {
				Order orderDB = OrderBL.getOrderCart(SendOrderActivity.this.getApplicationContext(), false);
				// Saved for launchPayment, so the charged amount matches the PaymentAmount sent to
				// the API.
				_total = orderDB.Total;

				// send order to API
				SharedPreferences settings = SendOrderActivity.this.getApplicationContext().getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);

				order.OrderId = orderDB.ID.toString();
				order.TenantId = SendOrderActivity.this.getApplicationContext().getResources().getString(R.string.tenant_id);
				order.Version = 1;
				order.PaymentAmount = orderDB.Total;
				order.Customer = new Customer();

				String name = settings.getString(GiftShopApplication.SETTING_SHIPPING_NAME, "");
				// The name is split at its first space: "Ann Lee Smith" gives first name "Ann" and
				// last name "Lee Smith". A name with no space goes wholly into LastName, and
				// FirstName stays unset.
				if (name.indexOf(" ") > -1) {
					order.Customer.FirstName = name.substring(0, name.indexOf(" ")).trim();
					order.Customer.LastName = name.substring(name.indexOf(" ")).trim();
				} else {
					order.Customer.LastName = name;
				}

				order.Customer.Address1 = settings.getString(GiftShopApplication.SETTING_SHIPPING_STREET1, "");
				order.Customer.Address2 = settings.getString(GiftShopApplication.SETTING_SHIPPING_STREET2, "");
				order.Customer.City = settings.getString(GiftShopApplication.SETTING_SHIPPING_CITY, "");
				order.Customer.StateProvince = settings.getString(GiftShopApplication.SETTING_SHIPPING_STATE, "");
				order.Customer.PostalCode = settings.getString(GiftShopApplication.SETTING_SHIPPING_ZIPCODE, "");
				order.Customer.Country = settings.getString(GiftShopApplication.SETTING_SHIPPING_COUNTRY, "");
				order.Customer.EmailAddress = settings.getString(GiftShopApplication.SETTING_SHIPPING_EMAIL, "");

				ArrayList<OrderItem> listOrderItem = OrderBL.getOrderItems(SendOrderActivity.this.getApplicationContext(), orderDB.ID);

				// first remove any orderitems for which we have no quantity
				for (OrderItem o : listOrderItem) {
					// Items with zero quantity are deleted from storage, not just skipped, so they
					// reach neither the API nor the later upload loop.
					if (o.Quantity == 0) {
						OrderBL.deleteOrderItem(SendOrderActivity.this.getApplicationContext(), o);
					}
				}

				// The list is read again after the deletions, so the array below holds exactly the
				// kept items.
				ArrayList<OrderItem> listOrderItemKept = OrderBL.getOrderItems(SendOrderActivity.this.getApplicationContext(), orderDB.ID);

				// Each kept item maps to one API item. Its UUID is sent as ImageID, the same ID
				// SendPhotosActivity passes when uploading that item's image.
				order.OrderItems = new com.wellavel.GiftShop.api.valueobjects.OrderItem[listOrderItemKept.size()];

				int i = 0;
				for (OrderItem o : listOrderItemKept) {
					com.wellavel.GiftShop.api.valueobjects.OrderItem orderItem = new com.wellavel.GiftShop.api.valueobjects.OrderItem();

					orderItem.ProductCode = o.Sku;
					orderItem.Quantity = o.Quantity;
					orderItem.ImageID = o.ID.toString();
					orderItem.DiscountPrice = o.PriceDiscount;
					orderItem.RetailPrice = o.PriceList;
					orderItem.Version = 1;

					order.OrderItems[i] = orderItem;
					i++;
				}

				serviceResponse = ApiClient.createOrder(getApplicationContext(), order);

				// Result 0 is the success value, the same test onPostExecute uses.
				if (serviceResponse.Result == 0) {
					orderDB.Status = Order.OrderStatus.Processing;
					OrderBL.updateOrder(SendOrderActivity.this.getApplicationContext(), orderDB);
				}
			}

			catch (Exception ex) {
				// Exceptions are only logged; if one happens after createOrder returns, that
				// response is still returned.
				Log.e(this.getClass().getName(), "error", ex);
			}

			return serviceResponse;
		}

		@Override
		public void onPostExecute(ServiceResponse serviceResponse) {
			// A null response, from an exception before createOrder returned, also falls into the
			// error branch.
			if (serviceResponse != null && serviceResponse.Result == 0) {
				MixpanelMessage mpmsg = new MixpanelMessage("place-order");
				mpmsg.send(SendOrderActivity.this.getApplicationContext());
				launchPayment();
			}

			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(SendOrderActivity.this);
				builder.setMessage("Unable to send order, please try again later.")
						.setTitle("Error")
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
										SendOrderActivity.this.finish();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

}
