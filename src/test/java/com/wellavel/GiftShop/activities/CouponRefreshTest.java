/*
 * Checks that opening HomeActivity reloads the coupon table once the stored "coupon_refresh_time"
 * is more than an hour old, and leaves it alone when it is younger. Each test first plants a
 * single "STALE" coupon and backdates the refresh time through storeOldCoupon. The first test then
 * waits for the time to advance, enters a lowercase code in CartActivity and checks the discounted
 * total. The second runs the looper for a while and checks that nothing changed.
 */
package com.wellavel.GiftShop.activities;

import static com.wellavel.GiftShop.activities.CartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.businesslogic.CouponBL;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.valueobjects.Coupon;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShopmp.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(GiftShopTestRunner.class)
public class CouponRefreshTest {
	private final Context _context = RuntimeEnvironment.getApplication();
	private final SharedPreferences _settings = _context.getSharedPreferences("giftShopPreferences1", Context.MODE_PRIVATE);

	@Test
	public void staleCouponsAreReloadedOnResumeAndACartCodeValidatesAgainstThem() throws Exception {
		// 61 minutes back is just past the hour, while the other test uses 59 minutes to stay just
		// inside it.
		long before = storeOldCoupon(61);
		Activity home = home();
		// The stored time only moves past the planted value once a reload has finished, so this is
		// the signal that the new coupons are in place.
		waitFor(() -> _settings.getLong("coupon_refresh_time", 0) > before);
		// "STALE" is missing from the set, so the reload replaced the table rather than adding to
		// it.
		assertEquals(new HashSet<>(Arrays.asList("SAVE20", "BIG15", "MUGS999", "TAKE10", "SHIPFREE", "OLD25", "SOON")), codes());

		cartWithMug();
		home.findViewById(R.id.btnCart).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		Activity cart = Robolectric.buildActivity(CartActivity.class, intent).setup().get();
		((EditText) cart.findViewById(R.id.txtCouponCode)).setText("save20");
		// The description label fills in once the code is recognised, and the lowercase "save20"
		// is expected to match the stored "SAVE20".
		waitFor(() -> "20% off every item".equals(text(cart, R.id.lblCouponDescription)));
		// 20% off the $14.99 mug is 11.992, shown as $11.99; shipping is listed separately and is
		// not discounted.
		assertEquals("Total: $11.99 + $5.99 Shipping", text(cart, R.id.lblTotal));
	}

	@Test
	public void couponsRefreshedWithinTheHourAreKept() throws Exception {
		long before = storeOldCoupon(59);
		home();
		// There is no event to wait for here, so the loop gives about two seconds of simulated
		// main-looper time plus one real second for any background reload to show up before
		// asserting that nothing changed.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertEquals(before, _settings.getLong("coupon_refresh_time", 0));
		assertEquals(new HashSet<>(Arrays.asList("STALE")), codes());
	}

	/** Keeps only a coupon "STALE" and dates the last refresh the given minutes back. */
	private long storeOldCoupon(int minutes) {
		CouponBL.deleteCoupons(_context);
		Coupon coupon = new Coupon();
		coupon.Code = "STALE";
		coupon.Type = 6;
		coupon.StartDate = new Date(0);
		coupon.EndDate = new Date(0);
		CouponBL.insertCoupon(_context, coupon);
		// The 60_000L literal makes the product a long; 61 minutes gives 3,660,000 ms subtracted
		// from now.
		long time = System.currentTimeMillis() - minutes * 60_000L;
		// commit writes synchronously, so the activity launched next already sees the backdated
		// time.
		_settings.edit().putLong("coupon_refresh_time", time).commit();
		return time;
	}

	/**
	 * A set makes the comparison independent of the order in which getCoupons returns rows.
	 */
	private HashSet<String> codes() {
		HashSet<String> codes = new HashSet<>();
		for (Coupon coupon : CouponBL.getCoupons(_context))
			codes.add(coupon.Code);
		return codes;
	}

	private Activity home() {
		Intent launch = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
		return Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
	}

	/** The cart holds one 11 oz mug (SKU 1001, $14.99) and nothing else. */
	private void cartWithMug() {
		Order order = OrderBL.getOrderCart(_context, true);
		// Items left in the cart by earlier runs are deleted first, so the total counts only this
		// one mug.
		for (OrderItem old : OrderBL.getOrderItems(_context, order.ID))
			OrderBL.deleteOrderItem(_context, old);
		OrderItem item = new OrderItem();
		item.ID = UUID.randomUUID();
		item.OrderID = order.ID;
		item.Sku = 1001;
		item.Quantity = 1;
		// List and discount price are both 14.99, so the only reduction in the total comes from
		// the coupon.
		item.PriceList = item.PriceDiscount = 14.99;
		item.CreateDate = item.UpdateDate = new Date();
		OrderBL.insertOrderItem(_context, item);
	}

	/**
	 * Reads a label's current text, which the asserts compare as a plain String.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
