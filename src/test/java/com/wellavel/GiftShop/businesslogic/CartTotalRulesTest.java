/*
 * Checks cart totals on a fresh database. Lines and coupons are added through CartTest's helpers,
 * then the total label of an opened cart is read, with goods and shipping shown separately.
 */
package com.wellavel.GiftShop.businesslogic;

import static com.wellavel.GiftShop.activities.CartTest.*;
import static org.junit.Assert.assertEquals;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.activities.CartActivity;
import com.wellavel.GiftShop.valueobjects.OrderItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GiftShopTestRunner.class)
public class CartTotalRulesTest {
	@Before
	public void setUp() throws Exception {
		OrderBLTest.freshDatabase();
	}

	@Test
	public void shippingFirstUnitThenAdditionalPerUnitAndPerLineOfTheSameProduct() {
		// Skus 1001 ×2 and 1301 alone come to 42.97 plus 13.97 shipping in the next test. Adding
		// 1302 ×2 and 1401 at quantity 0 gives 68.95 plus 17.95.
		addItem(1001, 2);
		addItem(1301, 1);
		addItem(1302, 2);
		addItem(1401, 0);
		assertEquals("Total: $68.95 + $17.95 Shipping", total(openCart()));
	}

	@Test
	public void eachCouponTypeChangesTheTotal() throws Exception {
		OrderItem mug = addItem(1001, 2);
		OrderItem panel = addItem(1301, 1);
		addCoupon("OFF5", 5, 0, 40, 5, -1, 1);
		addCoupon("PCT15", 2, 0.85, 40, 0, -1, 1);
		addCoupon("SHIP", 6, 0, 0, 0, -1, 1);
		addCoupon("MUG", 4, 0, 0, 9.99, -1, 1, 1001);
		addCoupon("PCT20", 1, 0.8, 0, 0, -1, 1);
		CartActivity cart = openCart();
		// Each coupon entered replaces the one before. OFF5 gives 42.97 − 5 = 37.97. PCT15 gives
		// 42.97 × 0.85 = 36.5245, shown as 36.52. SHIP zeroes only the shipping. PCT20 gives 42.97
		// × 0.8 = 34.376, shown as 34.38, with the panel at 12.99 × 0.8 = 10.392.
		assertEquals("Total: $42.97 + $13.97 Shipping", total(cart));
		enterCoupon(cart, "OFF5");
		assertEquals("Total: $37.97 + $13.97 Shipping", total(cart));
		enterCoupon(cart, "PCT15");
		assertEquals("Total: $36.52 + $13.97 Shipping", total(cart));
		enterCoupon(cart, "SHIP");
		assertEquals("Total: $42.97 + $0.00 Shipping", total(cart));
		enterCoupon(cart, "PCT20");
		assertEquals("Total: $34.38 + $13.97 Shipping", total(cart));
		assertEquals(10.392, OrderBL.getOrderItems(context(), panel.OrderID).get(1).PriceDiscount, 0.0001);
		enterCoupon(cart, "MUG");
		// MUG sets each 1001 unit to 9.99 and puts the panel back at 12.99: 2 × 9.99 + 12.99 =
		// 32.97.
		assertEquals("Total: $32.97 + $13.97 Shipping", total(cart));
		assertEquals(9.99, OrderBL.getOrderItems(context(), mug.OrderID).get(0).PriceDiscount, 0.0001);
		assertEquals(12.99, OrderBL.getOrderItems(context(), panel.OrderID).get(1).PriceDiscount, 0.0001);
	}
}
