/*
 * Checks which coupon codes the cart accepts, on a fresh database holding two 1001 units and one
 * 1301 unit worth 42.97 in all. accepted expects no visible dialog and the coupon's description on
 * the row at position 4. refused expects the "Invalid coupon" dialog and dismisses it, so the next
 * check does not see it still showing.
 */
package com.wellavel.GiftShop.businesslogic;

import static com.wellavel.GiftShop.activities.CartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.activities.CartActivity;
import com.wellavel.GiftShopmp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(GiftShopTestRunner.class)
public class CouponRulesTest {
	private CartActivity _cart;

	@Before
	public void setUp() throws Exception {
		OrderBLTest.freshDatabase();
		addItem(1001, 2);
		addItem(1301, 1);
	}

	private void accepted(String code) throws Exception {
		enterCoupon(_cart, code);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(code, dialog == null || !dialog.isShowing());
		TextView description = (TextView) row(_cart, 4).findViewById(R.id.lblCouponDescription);
		assertEquals("about " + code.toUpperCase(), description.getText().toString());
	}

	private void refused(String code) throws Exception {
		enterCoupon(_cart, code);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(code, dialog != null && dialog.isShowing());
		assertEquals("Invalid coupon", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();
	}

	@Test
	public void onlyStartedUnexpiredCodesAreTaken() throws Exception {
		// LATER's window lies entirely after now, and GONE's entirely before. TWICE is stored
		// twice, once expired and once current; lower-case "twice" still matches, and the current
		// entry is accepted.
		addCoupon("LATER", 6, 0, 0, 0, 1, 2);
		addCoupon("GONE", 6, 0, 0, 0, -2, -1);
		addCoupon("TWICE", 6, 0, 0, 0, -2, -1);
		addCoupon("TWICE", 6, 0, 0, 0, -1, 1);
		_cart = openCart();
		refused("LATER");
		refused("GONE");
		accepted("twice");
	}

	@Test
	public void thresholdIsComparedWithTheGoodsTotal() throws Exception {
		// A threshold equal to the 42.97 goods total is met; a threshold of 43 is not.
		addCoupon("BIG", 6, 0, 43, 0, -1, 1);
		addCoupon("SMALL", 6, 0, 42.97, 0, -1, 1);
		_cart = openCart();
		refused("BIG");
		accepted("Small");
	}

	@Test
	public void thresholdAfterADiscountIsComparedWithTheListPriceTotal() throws Exception {
		// With HALF applied, the goods would be half of 42.97. FIVEOFF's 25 threshold is still
		// met, because the list-price total is what counts. FIVEOFF's 37.97 total also shows that
		// HALF was replaced. BIG's threshold of 43 still fails after HALF.
		addCoupon("HALF", 1, 0.5, 0, 0, -1, 1);
		addCoupon("FIVEOFF", 5, 0, 25, 5, -1, 1);
		addCoupon("BIG", 5, 0, 43, 5, -1, 1);
		_cart = openCart();
		accepted("half");
		accepted("fiveoff");
		assertEquals("Total: $37.97 + $13.97 Shipping", total(_cart));
		accepted("half");
		refused("big");
	}

	@Test
	public void listedItemsMustBeInTheCart() throws Exception {
		// Neither CASE sku is in the cart. PANEL lists 1301 only second, so one listed sku in the
		// cart is enough.
		addCoupon("CASE", 4, 0, 0, 20, -1, 1, 1401, 1402);
		addCoupon("PANEL", 4, 0, 0, 9, -1, 1, 1302, 1301);
		_cart = openCart();
		refused("CASE");
		accepted("PANEL");
	}
}
