/*
 * Reads and writes orders and their items through the database adapter, mapping cursor rows to
 * Order and OrderItem objects. The cart is an order row with Cart status: getOrderCart returns the
 * first such row or, when asked, creates and inserts a fresh one, and cartExists and cartHasItems
 * build on it. Reads use the adapter's read instance and every write uses its write instance, and
 * each cursor is closed in a finally block.
 */
package com.wellavel.GiftShop.businesslogic;

import android.content.Context;
import android.database.Cursor;

import com.wellavel.GiftShop.data.CursorHelper;
import com.wellavel.GiftShop.data.GiftShopDatabaseAdapter;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShop.valueobjects.OrderItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class OrderBL {

	public static boolean cartExists(Context context) {
		// Passing false means this check never inserts a cart row.
		Order order = getOrderCart(context, false);
		return (order != null);
	}

	public static boolean cartHasItems(Context context) {
		Order order = getOrderCart(context, false);
		// Short-circuiting skips the item query when there is no cart; otherwise every item row is
		// loaded just to be counted.
		return (order != null && getOrderItems(context, order.ID).size() > 0);
	}

	public static ArrayList<Order> getOrders(Context context)	{
		ArrayList<Order> listOrder = new ArrayList<Order>();

		GiftShopDatabaseAdapter db = GiftShopDatabaseAdapter.getReadInstance(context);
		Cursor cursor = db.getOrders(false);

		try {
			// Each returned row becomes one Order, kept in cursor order; an empty result gives an
			// empty list.
			while (cursor.moveToNext()) {
				listOrder.add(orderFromCursor(cursor));
			}
		}
		finally {
			cursor.close();
		}

		return listOrder;
	}

	public static Order getOrder(Context context, UUID orderID)	{
		GiftShopDatabaseAdapter db = GiftShopDatabaseAdapter.getReadInstance(context);
		Cursor cursor = db.getOrder(orderID);

		try {
			// No matching row gives null, and only the first row is read if several match;
			// returning inside try still runs finally, so the cursor closes.
			if (!cursor.moveToFirst()) {
				return null;
			}

			return orderFromCursor(cursor);
		}
		finally {
			cursor.close();
		}
	}

	public static Order getOrderCart(Context context, boolean create)	{
		GiftShopDatabaseAdapter db = GiftShopDatabaseAdapter.getReadInstance(context);
		Cursor cursor = db.getOrders(Order.OrderStatus.Cart);

		//Return existing order if found
		try {
			// Only the first Cart-status row is used; any further cart rows are ignored.
			if (cursor.moveToFirst()) {
				return orderFromCursor(cursor);
			}
		}
		finally {
			cursor.close();
		}

		//Else return a new one
		if (create) {
			db = GiftShopDatabaseAdapter.getWriteInstance(context);

			// The new cart gets a random UUID, a Total of 0.0, and the current time as both its
			// create and update dates.
			Order order = new Order();
			order.ID = UUID.randomUUID();
			order.Status = Order.OrderStatus.Cart;
			order.Total = 0.0;
			order.CreateDate = new Date();
			order.UpdateDate = new Date();

			// The cart is inserted before it is returned, so a later getOrderCart finds this row
			// instead of creating a second one.
			db.insertOrder(order);

			return order;
		}

		// With create false and no cart row, callers get null.
		return null;
	}

	public static void updateOrder(Context context, Order order)	{
		GiftShopDatabaseAdapter db = GiftShopDatabaseAdapter.getWriteInstance(context);
		db.updateOrder(order);
	}

	public static ArrayList<OrderItem> getOrderItems(Context context, UUID orderId)	{
		ArrayList<OrderItem> listOrderItem = new ArrayList<OrderItem>();

		GiftShopDatabaseAdapter db = GiftShopDatabaseAdapter.getReadInstance(context);
		Cursor cursor = db.getOrderItems(orderId);

		try {
			while (cursor.moveToNext()) {
				listOrderItem.add(orderItemFromCursor(cursor));
			}
		}
		finally {
			cursor.close();
		}

		return listOrderItem;
	}

	public static void insertOrderItem(Context context, OrderItem orderItem)	{
		GiftShopDatabaseAdapter db = GiftShopDatabaseAdapter.getWriteInstance(context);
		db.insertOrderItem(orderItem);
	}

	public static void updateOrderItem(Context context, OrderItem orderItem)	{
		GiftShopDatabaseAdapter db = GiftShopDatabaseAdapter.getWriteInstance(context);
		db.updateOrderItem(orderItem);
	}

	public static void deleteOrderItem(Context context, OrderItem orderItem)	{
		GiftShopDatabaseAdapter db = GiftShopDatabaseAdapter.getWriteInstance(context);
		// Only the item's ID is passed on, so the delete matches on that ID alone.
		db.deleteOrderItem(orderItem.ID);
	}

	private static Order orderFromCursor(Cursor cursor) {
		CursorHelper cursorHelper = new CursorHelper(cursor);

		Order order = new Order();
		// IDs are stored as UUID strings; a malformed one makes UUID.fromString throw
		// IllegalArgumentException.
		order.ID = UUID.fromString(cursorHelper.getString("ID"));
		// Status is stored as an int, narrowed to a byte and mapped back through findByAbbr.
		order.Status = Order.OrderStatus.findByAbbr((byte)cursorHelper.getInt("Status"));
		order.Total = cursorHelper.getDouble("Total");
		order.CouponUsed = cursorHelper.getString("CouponUsed");
		order.PaymentConfirmation = cursorHelper.getString("PaymentConfirmation");
		// Booleans are stored as ints and only 1 counts as true, so 0 and 2 both read as false.
		order.PaymentSent = (cursorHelper.getInt("PaymentSent") == 1);
		order.CreateDate = new Date(cursorHelper.getLong("CreateDate"));
		order.UpdateDate = new Date(cursorHelper.getLong("UpdateDate"));

		return order;
	}

	private static OrderItem orderItemFromCursor(Cursor cursor) {
		CursorHelper cursorHelper = new CursorHelper(cursor);

		OrderItem orderItem = new OrderItem();
		// Both the item ID and its OrderId come back from UUID strings; a malformed one throws
		// IllegalArgumentException.
		orderItem.ID = UUID.fromString(cursorHelper.getString("ID"));
		orderItem.OrderID = UUID.fromString(cursorHelper.getString("OrderId"));
		orderItem.Sku = cursorHelper.getInt("Sku");
		orderItem.Quantity = cursorHelper.getInt("Quantity");
		orderItem.PriceDiscount = cursorHelper.getDouble("PriceDiscount");
		orderItem.PriceList = cursorHelper.getDouble("PriceList");
		// As with PaymentSent, only a stored 1 reads as uploaded.
		orderItem.Uploaded = (cursorHelper.getInt("Uploaded") == 1);
		orderItem.CreateDate = new Date(cursorHelper.getLong("CreateDate"));
		orderItem.UpdateDate = new Date(cursorHelper.getLong("UpdateDate"));

		return orderItem;
	}
}
