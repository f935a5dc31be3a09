/*
 * Tests CartActivity's item rows, coupon row and total line against a fresh database. The class
 * also provides the helpers other activity tests import: waitFor, task counting, item and coupon
 * inserts, and row lookup. AsyncTasks are moved onto real, counted threads, so settle can wait for
 * them and then deliver their results on the main looper. Each item's price comes from ProductBL
 * for its sku, so totals follow the product data.
 */
package com.wellavel.GiftShop.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.businesslogic.CouponBL;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.businesslogic.OrderBLTest;
import com.wellavel.GiftShop.businesslogic.ProductBL;
import com.wellavel.GiftShop.valueobjects.Coupon;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShopmp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(GiftShopTestRunner.class)
public class CartTest {
	/**
	 * One day in milliseconds, 86,400,000, used for coupon date offsets.
	 */
	static final long DAY = 24L * 3600 * 1000;

	@Before
	public void setUp() throws Exception {
		OrderBLTest.freshDatabase();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds, each advancing the main looper clock 100 ms and sleeping 20 ms of real
		// time so background threads progress; the final check fails with "timed out".
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * Tasks started through the overridden executor and not yet finished.
	 */
	private static final AtomicInteger _running = new AtomicInteger();

	/** AsyncTasks still run on threads of their own, counted for settle(). */
	public static void countTasks() {
		// The counter rises before the thread starts, so settle cannot see zero while a task is
		// pending.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			_running.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					// In finally, so a throwing task still lets settle finish.
					_running.decrementAndGet();
				}
			}).start();
		});
	}

	/** Until the counted tasks are done and their results delivered. */
	public static void settle() throws Exception {
		waitFor(() -> _running.get() == 0);
		// onPostExecute calls are posted to the main looper, so it is idled once the threads are
		// done.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static OrderItem addItem(int sku, int quantity) {
		OrderItem item = new OrderItem();
		item.ID = UUID.randomUUID();
		// Items join the current cart order, looked up with the flag set to true.
		item.OrderID = OrderBL.getOrderCart(context(), true).ID;
		item.Sku = sku;
		item.Quantity = quantity;
		// List and discount price both start at the product price, so no discount applies.
		item.PriceList = item.PriceDiscount = ProductBL.getProduct(context(), sku).price;
		item.CreateDate = item.UpdateDate = new Date();
		OrderBL.insertOrderItem(context(), item);
		return item;
	}

	public static void addCoupon(String code, int type, double discount, double threshold, double adjusted, int startDays, int endDays, Integer... items) {
		Coupon coupon = new Coupon();
		coupon.Code = code;
		coupon.Type = (byte) type;
		coupon.Description = "about " + code;
		coupon.Discount = discount;
		coupon.Threshold = threshold;
		coupon.AdjustedPrice = adjusted;
		// Offsets are days from now: startDays -1 and endDays 1 make a coupon run from yesterday
		// until tomorrow.
		coupon.StartDate = new Date(System.currentTimeMillis() + startDays * DAY);
		coupon.EndDate = new Date(System.currentTimeMillis() + endDays * DAY);
		// No skus gives a null list rather than an empty one.
		coupon.Items = items.length > 0 ? new ArrayList<Integer>(Arrays.asList(items)) : null;
		CouponBL.insertCoupon(context(), coupon);
	}

	public static CartActivity openCart() {
		// Counting must be in place before the activity starts its first task.
		countTasks();
		CartActivity cart = Robolectric.buildActivity(CartActivity.class, new Intent(context(), CartActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return cart;
	}

	public static View row(Activity cart, int position) {
		ListView list = (ListView) cart.findViewById(R.id.listCart);
		shadowOf(Looper.getMainLooper()).idle();
		// ListView holds only the visible rows as children, so the adapter position is shifted by
		// the first visible one.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	public static String total(Activity cart) {
		return text(cart.getWindow().getDecorView(), R.id.lblTotal);
	}

	/** Types a code into the coupon row and leaves the field once the lookup is done. */
	public static void enterCoupon(Activity cart, String code) throws Exception {
		ListView list = (ListView) cart.findViewById(R.id.listCart);
		// The coupon field sits in the last list row.
		EditText field = (EditText) row(cart, list.getCount() - 1).findViewById(R.id.txtCouponCode);
		field.setText(code);
		settle();
		// Losing focus applies the looked-up code to the cart.
		field.getOnFocusChangeListener().onFocusChange(field, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void writeImage(String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// An 8×8 PNG is enough to be a decodable image file.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void rowsQuantityEditAndDelete() throws Exception {
		OrderItem mug = addItem(1001, 1);
		addItem(1203, 2);
		File thumb = new File(GiftShopApplication.getFilenameThumb(context(), mug.ID));
		File full = new File(GiftShopApplication.getFilenameFull(context(), mug.ID));
		writeImage(thumb.getPath());
		writeImage(full.getPath());
		CartActivity cart = openCart();
		assertEquals("Items", text(row(cart, 0), R.id.lblSeparator));
		assertEquals("11 oz Mug", text(row(cart, 1), R.id.lblItem));
		assertEquals("14.99 + shipping", text(row(cart, 1), R.id.lblPrice));
		assertEquals("T-Shirt - LG", text(row(cart, 2), R.id.lblItem));
		assertEquals("21.99 + shipping", text(row(cart, 2), R.id.lblPrice));
		assertEquals("2", text(row(cart, 2), R.id.txtQuantity));
		assertEquals("Coupon", text(row(cart, 3), R.id.lblSeparator));
		assertNotNull(row(cart, 4).findViewById(R.id.txtCouponCode));
		// Goods total 14.99 + 2 × 21.99 = 58.97, with shipping shown separately.
		assertEquals("Total: $58.97 + $14.97 Shipping", total(cart));
		// The thumbnail loads in the background, so it is polled.
		waitFor(() -> ((ImageView) row(cart, 1).findViewById(R.id.imgItem)).getDrawable() != null);

		((EditText) row(cart, 1).findViewById(R.id.txtQuantity)).setText("3");
		// The quantity is saved as soon as the text changes.
		assertEquals(3, OrderBL.getOrderItems(context(), mug.OrderID).get(0).Quantity);
		// 3 × 14.99 + 2 × 21.99 = 88.95.
		assertEquals("Total: $88.95 + $20.95 Shipping", total(cart));
		// the shirt's quantity typed digit by digit: the redraw after the first leaves the field in focus, the cursor after it
		EditText quantity = (EditText) row(cart, 2).findViewById(R.id.txtQuantity);
		quantity.requestFocus();
		quantity.setText("1");
		shadowOf(Looper.getMainLooper()).idle();
		// The redraw replaced the row's views, so the focused field is looked up again.
		quantity = (EditText) cart.findViewById(R.id.listCart).findFocus();
		// Replacing the selection at the cursor after "1" with "2" gives 12.
		quantity.getText().replace(quantity.getSelectionStart(), quantity.getSelectionEnd(), "2");
		assertEquals(12, OrderBL.getOrderItems(context(), mug.OrderID).get(1).Quantity);
		// 3 × 14.99 + 12 × 21.99 = 308.85.
		assertEquals("Total: $308.85 + $50.85 Shipping", total(cart));

		// Delete buttons have zero width until edit mode widens them to 80 dp.
		assertEquals(0, row(cart, 1).findViewById(R.id.btnDelete).getLayoutParams().width);
		cart.findViewById(R.id.lblEdit).performClick();
		assertEquals((int) GiftShopApplication.dpToPixels(cart, 80), row(cart, 1).findViewById(R.id.btnDelete).getLayoutParams().width);
		row(cart, 1).findViewById(R.id.btnDelete).performClick();
		assertEquals(1, OrderBL.getOrderItems(context(), mug.OrderID).size());
		// Deleting an item also removes its thumbnail and full image files.
		assertFalse(thumb.exists() || full.exists());
		assertEquals("T-Shirt - LG", text(row(cart, 1), R.id.lblItem));
		// Only 12 × 21.99 = 263.88 is left.
		assertEquals("Total: $263.88 + $38.88 Shipping", total(cart));
	}

	@Test
	public void couponCodeThenCheckoutOpensAddress() throws Exception {
		addItem(1001, 2);
		// Type 1 coupon with discount 0.8 and no item list, valid from yesterday to tomorrow.
		addCoupon("SAVE20", 1, 0.8, 0, 0, -1, 1);
		CartActivity cart = openCart();
		// The lower-case entry still matches the stored SAVE20.
		enterCoupon(cart, "save20");
		// 2 × 14.99 = 29.98, times 0.8, gives 23.98.
		assertEquals("Total: $23.98 + $8.98 Shipping", total(cart));
		assertEquals("about SAVE20", text(row(cart, 3), R.id.lblCouponDescription));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		cart.findViewById(R.id.lblCheckout).performClick();
		Order order = OrderBL.getOrderCart(context(), false);
		assertEquals("SAVE20", order.CouponUsed);
		// Order total 32.96 is goods 23.98 plus shipping 8.98.
		assertEquals(32.96, order.Total, 0.01);
		Intent next = shadowOf(cart).getNextStartedActivity();
		assertEquals(AddressActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(order.ID.toString(), next.getStringExtra("extra_orderid"));
	}

	@Test
	public void unknownCodeIsRefusedAndEmptyGoodsDoNotCheckOut() throws Exception {
		// A quantity of zero leaves goods and shipping at $0.00.
		addItem(1001, 0);
		CartActivity cart = openCart();
		enterCoupon(cart, "NOPE");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid coupon", shadowOf(dialog).getTitle().toString());
		assertEquals("Total: $0.00 + $0.00 Shipping", total(cart));
		cart.findViewById(R.id.lblCheckout).performClick();
		// With nothing to pay, checkout starts no screen.
		assertNull(shadowOf(cart).getNextStartedActivity());
	}
}
