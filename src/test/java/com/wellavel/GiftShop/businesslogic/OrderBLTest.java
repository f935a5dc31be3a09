/*
 * Robolectric tests of how OrderBL keeps the shopping cart apart from placed orders. Before each
 * test, freshDatabase closes and clears the database adapter's two static handles by reflection,
 * so no state carries over from an earlier test. The first test asks for the cart without and then
 * with creation, checks that it is reused, and adds one item. The second test turns carts into
 * placed orders through the placed helper, then checks that getOrders lists them newest first and
 * leaves out the current cart.
 */
package com.wellavel.GiftShop.businesslogic;

import static org.junit.Assert.*;

import android.content.Context;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.data.GiftShopDatabaseAdapter;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShop.valueobjects.OrderItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

@RunWith(GiftShopTestRunner.class)
public class OrderBLTest {
	private final Context _context = RuntimeEnvironment.getApplication();

	/** The adapter's static handles outlive a test's application; every test class starts on a fresh database. */
	public static void freshDatabase() throws Exception {
		// Each handle is closed when set and then nulled. Closing releases the connection an
		// earlier test left open, and nulling leaves the adapter no handle to hand back.
		for (String name : new String[] {"_giftShopDatabaseAdapterRead", "_giftShopDatabaseAdapterWrite"}) {
			Field field = GiftShopDatabaseAdapter.class.getDeclaredField(name);
			field.setAccessible(true);
			if (field.get(null) != null)
				((GiftShopDatabaseAdapter) field.get(null)).close();
			field.set(null, null);
		}
	}

	/** An order stored on the phone with the given status and total, as the screens under test find it. */
	public static Order storedOrder(Order.OrderStatus status, double total) {
		Order order = new Order();
		order.ID = UUID.randomUUID();
		order.Status = status;
		order.Total = total;
		order.CreateDate = order.UpdateDate = new Date();
		// The order goes straight to the adapter's write handle rather than through OrderBL, so it
		// is stored with exactly the status and total given.
		GiftShopDatabaseAdapter.getWriteInstance(RuntimeEnvironment.getApplication()).insertOrder(order);
		return order;
	}

	@Before
	public void setUp() throws Exception {
		freshDatabase();
	}

	@Test
	public void cartIsCreatedOnlyOnRequestAndThenReused() {
		assertNull(OrderBL.getOrderCart(_context, false));
		assertFalse(OrderBL.cartExists(_context));
		Order cart = OrderBL.getOrderCart(_context, true);
		assertEquals(Order.OrderStatus.Cart, cart.Status);
		// Asking again with creation allowed must return the same cart, not a second one.
		assertEquals(cart.ID, OrderBL.getOrderCart(_context, true).ID);
		assertFalse(OrderBL.cartHasItems(_context));
		OrderItem item = new OrderItem();
		item.ID = UUID.randomUUID();
		item.OrderID = cart.ID;
		item.Sku = 1001;
		item.Quantity = 1;
		item.CreateDate = item.UpdateDate = new Date();
		OrderBL.insertOrderItem(_context, item);
		assertTrue(OrderBL.cartHasItems(_context));
	}

	@Test
	public void pastOrdersLeaveOutTheCartNewestFirst() throws Exception {
		Order old = placed(Order.OrderStatus.Shipped);
		Order recent = placed(Order.OrderStatus.Processing);
		Order cart = OrderBL.getOrderCart(_context, true);
		ArrayList<Order> orders = OrderBL.getOrders(_context);
		assertEquals(2, orders.size());
		assertEquals(recent.ID, orders.get(0).ID);
		assertEquals(Order.OrderStatus.Processing, orders.get(0).Status);
		assertEquals(old.ID, orders.get(1).ID);
		assertEquals(Order.OrderStatus.Shipped, orders.get(1).Status);
		assertNotEquals(old.ID, cart.ID);
		assertEquals(cart.ID, OrderBL.getOrderCart(_context, false).ID);
	}

	private Order placed(Order.OrderStatus status) throws Exception {
		Order order = OrderBL.getOrderCart(_context, true);
		order.Status = status;
		OrderBL.updateOrder(_context, order);
		// The pause makes the two placed orders' timestamps differ, so the newest-first check does
		// not depend on a tie.
		Thread.sleep(5);
		return order;
	}
}
