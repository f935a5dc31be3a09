/*
 * Exercises photo sending on orders that are already paid. paidOrder stores a Processing order
 * with a payment confirmation and image files, and can register the order with the server.
 * sendPhotos runs SendPhotosActivity and records its counter. The tests then compare each item's
 * local upload flag, read back by uploaded, with the status the server reports for the order.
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
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.api.ApiClient;
import com.wellavel.GiftShop.api.valueobjects.Customer;
import com.wellavel.GiftShop.api.valueobjects.OrderIdentifier;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.businesslogic.OrderBLTest;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShopmp.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
public class SendPhotosResumeTest {
	private final Context _context = RuntimeEnvironment.getApplication();
	/**
	 * One stock photo, copied as every item's full image and thumbnail.
	 */
	private final Path _photo = Paths.get(System.getProperty("stubs.data"), "photos", "Family", "picnic.jpg");

	@Test
	public void uploadsResumeWithTheItemsNotYetUploaded() throws Exception {
		UUID order = paidOrder(true, 3);
		List<OrderItem> items = OrderBL.getOrderItems(_context, order);
		Path second = Paths.get(GiftShopApplication.getFilenameFull(_context, items.get(1).ID));
		// Deleting the second item's full image makes the first run stop partway.
		Files.delete(second);
		List<String> shown = new ArrayList<>();
		Activity first = sendPhotos(order, shown);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(first.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(first.isFinishing());
		// The first item went up, but the third did not even though its file exists, so sending
		// stops at the missing image. The server then reports status 3.
		assertEquals(Arrays.asList(true, false, false), uploaded(order));
		assertEquals(3, status(order));

		// The first item's image is no longer needed because that item is uploaded. Restoring the
		// second image lets this run finish.
		Files.delete(Paths.get(GiftShopApplication.getFilenameFull(_context, items.get(0).ID)));
		Files.copy(_photo, second);
		shown.clear();
		Activity again = sendPhotos(order, shown);
		waitFor(again::isFinishing);
		// The second run resumes at item 2 of 3, so the counter shows 2 and 3 and never 1.
		assertEquals(Arrays.asList("2", "3"), shown);
		assertEquals(1003, shadowOf(again).getResultCode());
		assertEquals(Arrays.asList(true, true, true), uploaded(order));
		assertEquals(4, status(order));

		// A third run, with nothing left to upload, still finishes with result code 1003.
		Activity done = sendPhotos(order, shown);
		waitFor(done::isFinishing);
		assertEquals(1003, shadowOf(done).getResultCode());
	}

	@Test
	public void refusedPaymentNoticeShowsTheWarningAndUploadsNothing() throws Exception {
		// The order is never posted to the server, so the payment notice fails: PaymentSent stays
		// false and no image is uploaded.
		UUID order = paidOrder(false, 1);
		Activity photos = sendPhotos(order, new ArrayList<>());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to complete order, I'll try again later.", shadowOf(dialog).getMessage().toString());
		assertFalse(OrderBL.getOrder(_context, order).PaymentSent);
		assertEquals(Arrays.asList(false), uploaded(order));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(photos.isFinishing());
	}

	/** A Processing order with a stored PayPal confirmation and its images, posted to the server or not. */
	private UUID paidOrder(boolean posted, int count) throws Exception {
		// storedOrder receives the status and a 30.0 amount, and the JSON confirmation is then
		// saved onto the order.
		Order order = OrderBLTest.storedOrder(Order.OrderStatus.Processing, 30.0);
		order.PaymentConfirmation = "{\"response_type\": \"payment\", \"response\": {\"id\": \"PAY-1\", \"state\": \"approved\"}}";
		OrderBL.updateOrder(_context, order);
		// The server-side order lists one item for each local item, using the local item id as the
		// image id.
		com.wellavel.GiftShop.api.valueobjects.Order sent = new com.wellavel.GiftShop.api.valueobjects.Order();
		sent.TenantId = "mp";
		sent.OrderId = order.ID.toString();
		sent.Customer = new Customer();
		sent.Customer.FirstName = "Ann";
		sent.OrderItems = new com.wellavel.GiftShop.api.valueobjects.OrderItem[count];
		for (int i = 0; i < count; i++) {
			OrderItem item = new OrderItem();
			item.ID = UUID.randomUUID();
			item.OrderID = order.ID;
			item.Sku = 1001;
			item.Quantity = 1;
			item.CreateDate = item.UpdateDate = new Date(System.currentTimeMillis() + i);
			OrderBL.insertOrderItem(_context, item);
			// Files.copy without REPLACE_EXISTING throws if the target exists; fresh random ids
			// give each item new paths.
			Files.copy(_photo, Paths.get(GiftShopApplication.getFilenameFull(_context, item.ID)));
			Files.copy(_photo, Paths.get(GiftShopApplication.getFilenameThumb(_context, item.ID)));
			sent.OrderItems[i] = new com.wellavel.GiftShop.api.valueobjects.OrderItem();
			sent.OrderItems[i].ImageID = item.ID.toString();
			sent.OrderItems[i].Quantity = 1;
		}
		if (posted)
			assertEquals(0, ApiClient.createOrder(_context, sent).Result);
		return order.ID;
	}

	/** Starts SendPhotosActivity as SendOrderActivity does, recording each "n" of the "n of m" counter. */
	private Activity sendPhotos(UUID order, List<String> shown) {
		Intent intent = new Intent(_context, SendPhotosActivity.class).putExtra("extra_orderid", order.toString());
		// Only create runs before the watcher is attached, so the counter's first change is
		// recorded.
		ActivityController<SendPhotosActivity> controller = Robolectric.buildActivity(SendPhotosActivity.class, intent).create();
		((TextView) controller.get().findViewById(R.id.lblCountCurrent)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		return controller.start().resume().visible().get();
	}

	/**
	 * Lists the upload flags in the order getOrderItems returns, the same order the tests use when
	 * they index items.
	 */
	private List<Boolean> uploaded(UUID order) {
		List<Boolean> uploaded = new ArrayList<>();
		for (OrderItem item : OrderBL.getOrderItems(_context, order))
			uploaded.add(item.Uploaded);
		return uploaded;
	}

	/**
	 * The same server lookup as in the order tests, under tenant "mp".
	 */
	private int status(UUID order) {
		OrderIdentifier identifier = new OrderIdentifier();
		identifier.TenantID = "mp";
		identifier.OrderID = order.toString();
		return ApiClient.checkOrder(_context, identifier).Status;
	}
}
