/*
 * Drives the checkout flow with Robolectric, building each screen from the intent the one before
 * it started: home, cart, address, order sending, the PayPal payment activity and, once paid,
 * photo sending. Activity results travel back only when a test hands them over with receiveResult,
 * so checkout keeps the activities and intents that results are later fed into. cart must run
 * before checkout, or before SendOrderActivity is started directly, because it sets _orderID. The
 * assertions and serverStatus use that id to read the order back from the database and from the
 * server.
 */
package com.wellavel.GiftShop.activities;

import static com.wellavel.GiftShop.activities.CartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.api.ApiClient;
import com.wellavel.GiftShop.api.valueobjects.OrderIdentifier;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShopmp.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(GiftShopTestRunner.class)
public class SendOrderTest {
	private final Context _context = RuntimeEnvironment.getApplication();
	/**
	 * Filled in by checkout for the running test; JUnit builds a new instance for each test
	 * method, so nothing carries over between tests.
	 */
	private Activity _cart, _address, _sendOrder;
	private Intent _addressIntent, _sendOrderIntent;
	private UUID _orderID;

	@Test
	public void unpaidOrderShowsPaymentFailedAndReturns1004() throws Exception {
		// No paid answer is set here, so the payment activity returns the unpaid result this test
		// expects.
		cart(2, 1);
		Activity payment = checkout();
		// The intent is still queued because checkout only peeked at it. Passing it with the
		// payment activity's result code and intent delivers that result to the order activity, as
		// a return from payment would.
		shadowOf(_sendOrder).receiveResult(shadowOf(_sendOrder).getNextStartedActivity(), shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Payment failed", shadowOf(failed).getTitle().toString());
		// Result code 1004 is already set while the dialog is up. The activity finishes only after
		// the button's click has run on the main looper, which the idle call drains.
		assertEquals(1004, shadowOf(_sendOrder).getResultCode());
		assertFalse(_sendOrder.isFinishing());
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(_sendOrder.isFinishing());
		// The server reports status 1 for the order that was never paid.
		assertEquals(1, serverStatus());
	}

	@Test
	public void paidOrderSendsPaymentAndEveryImageThenTheCartShowsOrderComplete() throws Exception {
		List<UUID> items = cart(2, 1);
		// The paid answer is set only while checkout builds the payment activity, and finally
		// resets it, so a failure here cannot leave later tests with a paid answer.
		PaymentActivity.answerPaidForTest(true);
		Activity payment;
		try {
			payment = checkout();
		} finally {
			PaymentActivity.answerPaidForTest(false);
		}
		shadowOf(_sendOrder).receiveResult(shadowOf(_sendOrder).getNextStartedActivity(), shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		// The goods come to 2 × 14.99 + 16.99 = 46.97, so the 61.94 in the stored confirmation
		// carries 14.97 on top of the goods.
		assertTrue(OrderBL.getOrder(_context, _orderID).PaymentConfirmation.contains("\"approved\""));
		assertTrue(OrderBL.getOrder(_context, _orderID).PaymentConfirmation.contains("\"amount\": \"61.94\""));

		Intent photosIntent = shadowOf(_sendOrder).getNextStartedActivity();
		// Only create runs before the counter watcher is attached, so the counter's first change
		// is recorded too.
		ActivityController<SendPhotosActivity> controller = Robolectric.buildActivity(SendPhotosActivity.class, photosIntent).create();
		Activity photos = controller.get();
		List<String> shown = new ArrayList<>();
		((TextView) photos.findViewById(R.id.lblCountCurrent)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		controller.start().resume().visible();
		// Waits until the activity is finishing and a thumbnail is showing before the counter and
		// result are read.
		waitFor(() -> photos.isFinishing() && ((ImageView) photos.findViewById(R.id.imgThumb)).getDrawable() != null);
		// The counter steps once per order line, not once per unit: three units on two lines show
		// 1, then 2, of 2.
		assertEquals(Arrays.asList("1", "2"), shown);
		assertEquals("2", ((TextView) photos.findViewById(R.id.lblCountTotal)).getText().toString());
		assertEquals(1003, shadowOf(photos).getResultCode());
		assertTrue(OrderBL.getOrder(_context, _orderID).PaymentSent);
		for (OrderItem item : OrderBL.getOrderItems(_context, _orderID))
			assertTrue(items.contains(item.ID) && item.Uploaded);
		// The server reports status 4 once every image is in, against 1 for the unpaid order in
		// the first test.
		assertEquals(4, serverStatus());

		// Hands results back down the chain: first photos to order sending, then each activity's
		// own result code to the one that started it, ending at the cart, which then shows its
		// completion dialog.
		shadowOf(_sendOrder).receiveResult(photosIntent, 1003, null);
		shadowOf(_address).receiveResult(_sendOrderIntent, shadowOf(_sendOrder).getResultCode(), null);
		shadowOf(_cart).receiveResult(_addressIntent, shadowOf(_address).getResultCode(), null);
		assertEquals("Order complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void orderTheServerRefusesShowsTheErrorAndStaysInTheCart() throws Exception {
		// A single line of quantity 0 and only a saved shipping name. The order activity is
		// started straight from an intent carrying the order id, not through checkout.
		cart(0);
		_context.getSharedPreferences("giftShopPreferences1", Context.MODE_PRIVATE).edit().putString("shipping_name", "Ann Marie Lee").commit();
		Intent intent = new Intent(_context, SendOrderActivity.class).putExtra("extra_orderid", _orderID.toString());
		Activity sendOrder = Robolectric.buildActivity(SendOrderActivity.class, intent).setup().get();
		// The refusal arrives asynchronously, so the test polls for the dialog before reading it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to send order, please try again later.", shadowOf(dialog).getMessage().toString());
		// The refused order keeps its Cart status. The activity finishes only once the button
		// click has been processed on the main looper.
		assertEquals(Order.OrderStatus.Cart, OrderBL.getOrder(_context, _orderID).Status);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sendOrder.isFinishing());
	}

	/** Home, cart, checkout, saved address, order: returns the PayPal stand-in run on the payment asked for. */
	private Activity checkout() throws Exception {
		// Saves a full shipping address in the app's preferences before any screen is built.
		_context.getSharedPreferences("giftShopPreferences1", Context.MODE_PRIVATE).edit()
				.putString("shipping_name", "Ann Marie Lee").putString("shipping_street1", "1 Main St").putString("shipping_city", "Springfield")
				.putString("shipping_state", "IL").putString("shipping_zipcode", "62701").putString("shipping_email", "ann@example.com")
				.putString("shipping_country", "US").commit();
		// Uses the package's launch intent, so home starts as the launcher would start it.
		Intent launch = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
		Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		home.findViewById(R.id.btnCart).performClick();
		// Each click's started intent is built into the next screen. The address and order intents
		// are kept so receiveResult can use them later.
		_cart = Robolectric.buildActivity(CartActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		_cart.findViewById(R.id.lblCheckout).performClick();
		_addressIntent = shadowOf(_cart).getNextStartedActivity();
		_address = Robolectric.buildActivity(AddressActivity.class, _addressIntent).setup().get();
		_address.findViewById(R.id.lblOrder).performClick();
		_sendOrderIntent = shadowOf(_address).getNextStartedActivity();
		_sendOrder = Robolectric.buildActivity(SendOrderActivity.class, _sendOrderIntent).setup().get();
		// The order activity starts payment asynchronously, so the test polls. It peeks rather
		// than takes, so the tests can still take the intent with getNextStartedActivity when
		// returning the payment result.
		waitFor(() -> shadowOf(_sendOrder).peekNextStartedActivity() != null);
		assertEquals(PaymentActivity.class.getName(), shadowOf(_sendOrder).peekNextStartedActivity().getComponent().getClassName());
		// The order is already Processing before any payment answer arrives.
		assertEquals(Order.OrderStatus.Processing, OrderBL.getOrder(_context, _orderID).Status);
		return Robolectric.buildActivity(PaymentActivity.class, shadowOf(_sendOrder).peekNextStartedActivity()).setup().get();
	}

	/** Empties the cart, then adds one item per quantity (11 oz mug, then 15 oz mug) with full image and thumbnail. */
	private List<UUID> cart(int... quantities) throws Exception {
		// Deletes whatever the cart holds, so afterwards it has exactly the lines this call adds,
		// whatever earlier tests left behind.
		Order order = OrderBL.getOrderCart(_context, true);
		_orderID = order.ID;
		for (OrderItem old : OrderBL.getOrderItems(_context, order.ID))
			OrderBL.deleteOrderItem(_context, old);
		List<UUID> ids = new ArrayList<>();
		for (int i = 0; i < quantities.length; i++) {
			OrderItem item = new OrderItem();
			item.ID = UUID.randomUUID();
			item.OrderID = order.ID;
			// Line i gets sku 1001 + i; the first costs 14.99 and every later one 16.99. Creation
			// times one millisecond apart give each line its own timestamp.
			item.Sku = 1001 + i;
			item.Quantity = quantities[i];
			item.PriceList = item.PriceDiscount = i == 0 ? 14.99 : 16.99;
			item.CreateDate = item.UpdateDate = new Date(System.currentTimeMillis() + i);
			OrderBL.insertOrderItem(_context, item);
			// One stock photo serves as both the full image and the thumbnail. REPLACE_EXISTING
			// lets the copy overwrite files already at the item's paths.
			Path photo = Paths.get(System.getProperty("stubs.data"), "photos", i == 0 ? "Family" : "Summer", i == 0 ? "garden.jpg" : "beach.jpg");
			Files.copy(photo, Paths.get(GiftShopApplication.getFilenameFull(_context, item.ID)), StandardCopyOption.REPLACE_EXISTING);
			Files.copy(photo, Paths.get(GiftShopApplication.getFilenameThumb(_context, item.ID)), StandardCopyOption.REPLACE_EXISTING);
			ids.add(item.ID);
		}
		return ids;
	}

	/**
	 * Asks the server for the status of the order cart stored, under tenant "mp".
	 */
	private int serverStatus() {
		OrderIdentifier identifier = new OrderIdentifier();
		identifier.TenantID = "mp";
		identifier.OrderID = _orderID.toString();
		return ApiClient.checkOrder(_context, identifier).Status;
	}
}
