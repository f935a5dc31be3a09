/*
 * Robolectric tests walk from the home screen through the past-orders list and one order to the
 * problem form, fill it in, send it, and check the dialog that follows. Orders are stored on the
 * phone through OrderBLTest. postedOrder also creates the order through ApiClient, so reports on
 * it are accepted, while a phone-only order gets "Error" and the form stays. Shipping name and
 * email saved in shared preferences prefill the form. One test reaches ApiClient's static HTTP
 * client by reflection to capture the request bodies.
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
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.api.ApiClient;
import com.wellavel.GiftShop.api.valueobjects.Customer;
import com.wellavel.GiftShop.businesslogic.OrderBLTest;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShopmp.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(GiftShopTestRunner.class)
public class ReportProblemTest {
	private final Context _context = RuntimeEnvironment.getApplication();

	@Test
	public void filledFormIsSentAndThanksClosesTheScreen() throws Exception {
		Activity problem = send(postedOrder());
		ok(dialog("Thanks"));
		assertTrue(problem.isFinishing());
	}

	/** The report goes out as UTF-8; reports the server refuses (details ending in a backslash) free their connection, so a later one still gets through. */
	@Test
	public void reportIsSentAsUtf8AndRefusedReportsDoNotBlockTheNextOne() throws Exception {
		UUID id = postedOrder();
		Field field = ApiClient.class.getDeclaredField("_client");
		field.setAccessible(true);
		// _client is static, hence get(null); the cast lets an interceptor be added to the client.
		DefaultHttpClient client = (DefaultHttpClient) field.get(null);
		StringBuilder posted = new StringBuilder();
		// Every request that has a body is appended, decoded as UTF-8, so non-ASCII details only
		// match below if they were sent in UTF-8.
		HttpRequestInterceptor capture = (request, context) -> {
			if (request instanceof HttpEntityEnclosingRequest)
				posted.append(EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), "UTF-8"));
		};
		client.addRequestInterceptor(capture);
		try {
			send(id, "Кружка разбита.");
			ok(dialog("Thanks"));
		} finally {
			// Removal is in finally so the capture never stays on the shared client, even if the
			// send fails.
			client.removeRequestInterceptorByClass(capture.getClass());
		}
		assertTrue(posted.toString().contains("Кружка разбита."));

		// The first report is refused. Each pass waits for its error, dismisses it and resends:
		// twice more refused, then "Broken.", which is accepted.
		Activity problem = send(id, "Broken \\");
		for (String details : new String[] {"Broken \\", "Broken \\", "Broken."}) {
			// ok() has already checked that the last dialog closed, so waiting for a showing
			// dialog means a new one has arrived.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
			ok(dialog("Error"));
			((EditText) problem.findViewById(R.id.txtDetails)).setText(details);
			problem.findViewById(R.id.lblSend).performClick();
		}
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ok(dialog("Thanks"));
	}

	/** An order the server has, stored on the phone as shipped. */
	private UUID postedOrder() {
		UUID id = pastOrder();
		com.wellavel.GiftShop.api.valueobjects.Order sent = new com.wellavel.GiftShop.api.valueobjects.Order();
		sent.TenantId = "mp";
		sent.OrderId = id.toString();
		sent.Customer = new Customer();
		sent.Customer.LastName = "Sample";
		com.wellavel.GiftShop.api.valueobjects.OrderItem item = new com.wellavel.GiftShop.api.valueobjects.OrderItem();
		// A fresh image id per order sent.
		item.ImageID = UUID.randomUUID().toString();
		item.Quantity = 1;
		sent.OrderItems = new com.wellavel.GiftShop.api.valueobjects.OrderItem[] { item };
		// The test requires a Result of 0 from createOrder before any report is sent.
		assertEquals(0, ApiClient.createOrder(_context, sent).Result);
		return id;
	}

	@Test
	public void refusedReportShowsTheErrorAndKeepsTheForm() throws Exception {
		Activity problem = send(pastOrder());
		ok(dialog("Error"));
		assertFalse(problem.isFinishing());
		assertEquals("Sam Sample", ((EditText) problem.findViewById(R.id.txtName)).getText().toString());
		assertEquals("The mug arrived broken.", ((EditText) problem.findViewById(R.id.txtDetails)).getText().toString());
	}

	/** A shipped order stored on the phone only. */
	private UUID pastOrder() {
		return OrderBLTest.storedOrder(Order.OrderStatus.Shipped, 20.98).ID;
	}

	/** Home, menu Orders, the order, "problem"; the form prefilled from the shipping details, then sent. */
	private Activity send(UUID id) {
		return send(id, "The mug arrived broken.");
	}

	private Activity send(UUID id, String details) {
		// commit() writes at once, so the form sees these values when it is created.
		_context.getSharedPreferences("giftShopPreferences1", Context.MODE_PRIVATE).edit()
				.putString("shipping_name", "Sam Sample").putString("shipping_email", "sam@example.com").commit();
		// The package's launch intent, the same one a launcher would use.
		Intent launch = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
		Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		home.findViewById(R.id.layoutOrders).performClick();
		Activity orders = Robolectric.buildActivity(PastOrdersActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) orders.findViewById(R.id.listOrders);
		ListAdapter adapter = list.getAdapter();
		// Clicks the row whose order id matches; if none does, no activity is started and the
		// build below gets null.
		for (int i = 0; i < adapter.getCount(); i++)
			if (((Order) adapter.getItem(i)).ID.equals(id))
				list.performItemClick(adapter.getView(i, null, list), i, i);
		Activity order = Robolectric.buildActivity(PastOrderActivity.class, shadowOf(orders).getNextStartedActivity()).setup().get();
		order.findViewById(R.id.lblProblem).performClick();
		Activity problem = Robolectric.buildActivity(ProblemActivity.class, shadowOf(order).getNextStartedActivity()).setup().get();
		((EditText) problem.findViewById(R.id.txtPhone)).setText("555-0100");
		((EditText) problem.findViewById(R.id.txtDetails)).setText(details);
		problem.findViewById(R.id.lblSend).performClick();
		return problem;
	}

	private static void ok(AlertDialog dialog) {
		// Presses OK, runs what it posted, and requires the dialog to have closed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	private static AlertDialog dialog(String title) throws InterruptedException {
		// Polls for up to 10 seconds, idling the main looper 100 ms of its time per pass, until
		// some dialog exists. The title is checked only afterwards, so an older dialog that is
		// still the latest fails the assertion.
		for (long end = System.currentTimeMillis() + 10_000; ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}
}
