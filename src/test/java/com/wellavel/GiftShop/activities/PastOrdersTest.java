/*
 * Walks from the past-orders list to one order's items and then to the problem form, checking
 * dates, totals, item lines, prefilled contact details and the form's validation dialogs. Orders
 * are made by turning the current cart into an order with place, while items added in between go
 * to the cart that the next place turns into an order. The helpers read laid-out rows, open
 * activities after checking their target, and read and dismiss the latest alert.
 */
package com.wellavel.GiftShop.activities;

import static com.wellavel.GiftShop.activities.CartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.businesslogic.OrderBLTest;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShopmp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

@RunWith(GiftShopTestRunner.class)
public class PastOrdersTest {
	@Before
	public void setUp() throws Exception {
		// Every test starts from an empty database, so the list holds only the orders created
		// here.
		OrderBLTest.freshDatabase();
	}

	/**
	 * Takes the current cart, gives it a status and total, and saves it. The short sleep keeps
	 * creation times apart, so the newest-first order the list shows stays fixed.
	 */
	private static Order place(Order.OrderStatus status, double total) throws Exception {
		Order order = OrderBL.getOrderCart(context(), true);
		order.Status = status;
		order.Total = total;
		OrderBL.updateOrder(context(), order);
		Thread.sleep(5);
		return order;
	}

	private static View row(Activity activity, int list, int position) {
		// Runs main-looper tasks first, because getChildAt only returns rows the ListView has
		// already laid out.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) activity.findViewById(list)).getChildAt(position);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Checks that the intent targets the expected activity before building it, so a wrong
		// navigation fails here.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void ordersItemsAndProblemForm() throws Exception {
		place(Order.OrderStatus.Processing, 25.5);
		OrderItem panel = addItem(1301, 2);
		panel.PriceList = 12.5;
		OrderBL.updateOrderItem(context(), panel);
		addItem(1202, 1);
		// The panel and T-shirt added above belong to this shipped order, while the mug added next
		// stays in an open cart that the list leaves out, giving a count of 2.
		Order shipped = place(Order.OrderStatus.Shipped, 40);
		addItem(1001, 1);
		context().getSharedPreferences("giftShopPreferences1", 0).edit()
				.putString("shipping_name", "Ann Lee").putString("shipping_email", "ann@example.com").commit();

		Activity orders = open(PastOrdersActivity.class, new Intent(context(), PastOrdersActivity.class));
		assertEquals(2, ((ListView) orders.findViewById(R.id.listOrders)).getCount());
		View first = row(orders, R.id.listOrders, 0);
		// The expected date is today's date in the list's format, because the orders were created
		// during this test.
		assertEquals(DateFormat.format("MMMM dd, yyyy", new Date()).toString(), text(first, R.id.lblDate));
		assertEquals("Shipped", text(first, R.id.lblStatus));
		assertEquals("$40.00", text(first, R.id.lblTotal));
		assertEquals(R.drawable.icon_shipping, shadowOf(((ImageView) first.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId());
		assertEquals("Processing", text(row(orders, R.id.listOrders, 1), R.id.lblStatus));
		assertEquals("$25.50", text(row(orders, R.id.listOrders, 1), R.id.lblTotal));
		ListView list = (ListView) orders.findViewById(R.id.listOrders);
		list.performItemClick(first, 0, 0);

		Intent items = shadowOf(orders).getNextStartedActivity();
		assertEquals(shipped.ID.toString(), items.getStringExtra("extra_orderid"));
		Activity order = open(PastOrderActivity.class, items);
		assertEquals("5x7 Photo Panel", text(row(order, R.id.listOrderItems, 0), R.id.lblItem));
		// The panel line uses its updated PriceList: quantity 2 at $12.50, with shipping mentioned
		// but not added.
		assertEquals("2 x $12.50 + shipping", text(row(order, R.id.listOrderItems, 0), R.id.lblPrice));
		assertEquals("T-Shirt - MED", text(row(order, R.id.listOrderItems, 1), R.id.lblItem));
		order.findViewById(R.id.lblProblem).performClick();

		Intent problemIntent = shadowOf(order).getNextStartedActivity();
		Activity problem = open(ProblemActivity.class, problemIntent);
		assertEquals(shipped.ID.toString(), text(problem.getWindow().getDecorView(), R.id.lblOrderID));
		// The name and email come from the shipping preferences written above.
		assertEquals("Ann Lee", text(problem.getWindow().getDecorView(), R.id.txtName));
		assertEquals("ann@example.com", text(problem.getWindow().getDecorView(), R.id.txtEmail));
		problem.findViewById(R.id.lblSend).performClick();
		// With no phone entered, the phone check fires first and reports "Missing phone".
		assertEquals("Missing phone", title());
		((EditText) problem.findViewById(R.id.txtPhone)).setText("555 0100");
		((EditText) problem.findViewById(R.id.txtEmail)).setText("ann@");
		problem.findViewById(R.id.lblSend).performClick();
		// With a phone but the incomplete email "ann@", the next check reports "Missing email",
		// and the progress bar stays hidden because nothing was sent.
		assertEquals("Missing email", title());
		assertEquals(View.GONE, problem.findViewById(R.id.progressBar).getVisibility());
	}

	/**
	 * Dismisses the latest alert before returning its title, so no open dialog is left over the
	 * form for the next click.
	 */
	private static String title() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.dismiss();
		return shadowOf(dialog).getTitle().toString();
	}
}
