/*
 * Checks that opening the side menu syncs local Processing orders with the server's view of them.
 * It marks an order Shipped only when the server has it paid with its image uploaded, and the
 * past-orders list shows the new status. processingOrder stores a local order and creates its
 * server copy through ApiClient, optionally paying and uploading an image. status finds a row in
 * the list by order ID and reads its status label.
 */
package com.wellavel.GiftShop.activities;

import static com.wellavel.GiftShop.activities.CartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.api.ApiClient;
import com.wellavel.GiftShop.api.valueobjects.Confirmation;
import com.wellavel.GiftShop.api.valueobjects.Customer;
import com.wellavel.GiftShop.api.valueobjects.Payment;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.businesslogic.OrderBLTest;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShopmp.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(GiftShopTestRunner.class)
public class OrderStatusTest {
	private final Context _context = RuntimeEnvironment.getApplication();

	@Test
	public void openingTheMenuMarksFullyReceivedOrdersShippedInThePastOrders() throws Exception {
		// One order goes through payment and upload and the other is only created, so the two end
		// up on either side of the rule being tested.
		UUID done = processingOrder(true), waiting = processingOrder(false);
		Intent launch = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
		Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		home.findViewById(R.id.btnSideMenu).performClick();
		// The sync runs in the background after the menu click, so the test polls the database
		// until the complete order turns Shipped.
		waitFor(() -> OrderBL.getOrder(_context, done).Status == Order.OrderStatus.Shipped);
		// Checked after the wait, so the incomplete order has had the same chance to change and
		// must still be Processing.
		assertEquals(Order.OrderStatus.Processing, OrderBL.getOrder(_context, waiting).Status);

		home.findViewById(R.id.layoutOrders).performClick();
		Activity orders = Robolectric.buildActivity(PastOrdersActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("Shipped", status(orders, done));
		assertEquals("Processing", status(orders, waiting));
	}

	/** A local Processing order the server holds with one item: paid with its image (status 4) or only received. */
	private UUID processingOrder(boolean complete) throws Exception {
		Order order = OrderBLTest.storedOrder(Order.OrderStatus.Processing, 20.98);

		com.wellavel.GiftShop.api.valueobjects.Order sent = new com.wellavel.GiftShop.api.valueobjects.Order();
		sent.TenantId = "mp";
		sent.OrderId = order.ID.toString();
		sent.Customer = new Customer();
		sent.Customer.FirstName = "Sam";
		com.wellavel.GiftShop.api.valueobjects.OrderItem item = new com.wellavel.GiftShop.api.valueobjects.OrderItem();
		item.ImageID = UUID.randomUUID().toString();
		item.Quantity = 1;
		item.ProductCode = 1001;
		sent.OrderItems = new com.wellavel.GiftShop.api.valueobjects.OrderItem[] { item };
		// Each ApiClient call is expected to report Result 0, so a failed setup step stops the
		// test here rather than later showing up as a wrong status.
		assertEquals(0, ApiClient.createOrder(_context, sent).Result);
		if (complete) {
			Payment payment = new Payment();
			payment.TenantID = "mp";
			// The payment refers to the order by the same ID string as the server order, which is
			// the local order's UUID.
			payment.OrderID = sent.OrderId;
			payment.Confirmation = new Confirmation();
			assertEquals(0, ApiClient.orderPaid(_context, payment).Result);
			File image = new File(_context.getFilesDir(), item.ImageID);
			// The stubs.data system property gives the fixture directory, and the photo is copied
			// into the app's files directory under the item's ImageID.
			Files.copy(Paths.get(System.getProperty("stubs.data"), "photos", "Family", "garden.jpg"), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The upload uses the same ImageID that was sent with the order item, which ties the
			// image to that item on the server.
			assertEquals(0, ApiClient.uploadImage(_context, order.ID, UUID.fromString(item.ImageID), image.getPath()).Result);
		}
		return order.ID;
	}

	/**
	 * Searches by order ID rather than by position, since the test does not rely on list order. It
	 * builds the row with getView, so rows that were never laid out can also be read, and it
	 * returns null when the order is missing, which makes the caller's assertEquals fail.
	 */
	private static String status(Activity orders, UUID id) {
		ListView list = (ListView) orders.findViewById(R.id.listOrders);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Order) adapter.getItem(i)).ID.equals(id)) {
				View row = adapter.getView(i, null, list);
				return ((TextView) row.findViewById(R.id.lblStatus)).getText().toString();
			}
		}
		return null;
	}
}
