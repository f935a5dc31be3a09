/*
 * Gives the app data access over its SQLite database through two lazily created, process-wide
 * instances: one holds a readable handle and one a writable handle, each with its own helper.
 * Query methods return raw Cursors for the caller to read, for example through CursorHelper, and
 * to close. Write methods turn Order, OrderItem and Coupon objects into ContentValues keyed by the
 * table classes' column constants. UUIDs are stored as their string form and dates as millisecond
 * longs, so lookups pass the same string forms as selection arguments. Writes are grouped with
 * beginTransaction, setTransactionSuccessful and endTransaction, in that order.
 */
package com.wellavel.GiftShop.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wellavel.GiftShop.util.ThreadUtility;
import com.wellavel.GiftShop.valueobjects.Coupon;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShop.valueobjects.OrderItem;

import java.util.UUID;

public class GiftShopDatabaseAdapter
{
    private GiftShopDatabaseHelper _giftShopDatabaseHelper = null;
    private Context _context = null;
    private SQLiteDatabase _database;
    /**
     * One cached adapter per access mode, created on first request and reused afterwards.
     */
    private static GiftShopDatabaseAdapter _giftShopDatabaseAdapterRead = null;
    private static GiftShopDatabaseAdapter _giftShopDatabaseAdapterWrite = null;

    // Construct
    private GiftShopDatabaseAdapter(Context context, boolean readWrite)
    {
        // Each adapter builds its own helper, so the read and write handles come from separate
        // SQLiteOpenHelper objects over the same file.
        _giftShopDatabaseHelper = new GiftShopDatabaseHelper(context);
        _context = context;
        // Opening is retried up to ten times, sleeping 250 ms after each failure and logging it;
        // break leaves the loop on the first success.
        int attempts = 0;
        do
        {
            try
            {
                if (readWrite)
                {
                    _database = _giftShopDatabaseHelper.getWritableDatabase();
                }
                else
                {
                    _database = _giftShopDatabaseHelper.getReadableDatabase();
                }
                break;
            }
            catch (Exception ex)
            {
                ThreadUtility.sleep(250);
                Log.e(getClass().getName(), "error getting database handle", ex);
            }
        } while(++attempts < 10);
    }

    // Public static methods
    public synchronized static GiftShopDatabaseAdapter getReadInstance(Context context)
    {
        if (_giftShopDatabaseAdapterRead == null)
        {
            _giftShopDatabaseAdapterRead = new GiftShopDatabaseAdapter(context, false);
        }
        return _giftShopDatabaseAdapterRead;
    }
    public synchronized static GiftShopDatabaseAdapter getWriteInstance(Context context)
    {
        if (_giftShopDatabaseAdapterWrite == null)
        {
            _giftShopDatabaseAdapterWrite = new GiftShopDatabaseAdapter(context, true);
        }
        return _giftShopDatabaseAdapterWrite;
    }

    // Public methods
    public Context getContext()
    {
        return _context;
    }
    /**
     * Starts a transaction on this adapter's handle. Changes commit only if
     * setTransactionSuccessful is called before endTransaction; otherwise endTransaction rolls
     * them back.
     */
    public void beginTransaction()
    {
        _database.beginTransaction();
    }

    public void setTransactionSuccessful()
    {
        _database.setTransactionSuccessful();
    }

    /**
     * The inTransaction check lets endTransaction be called from a finally block even when
     * beginTransaction was never reached.
     */
    public void endTransaction()
    {
        if (_database.inTransaction())
        {
            _database.endTransaction();
        }
    }

    public void close()
    {
        _database.close();
    }

    // Orders operations
    public Cursor getOrders()
    {
        // The no-argument form passes true, which returns every order, carts included.
        return getOrders(true);
    }
    public Cursor getOrders (boolean cart)
    {
        Cursor cursor = null;
        // true applies no filter; false keeps only orders whose Status differs from the Cart key.
        // Both forms sort newest first by CreateDate.
        if (cart)
        {
            cursor = _database.query(OrderTable.TABLENAME, new String[]{
                            OrderTable.COLUMN_ID,
                            OrderTable.COLUMN_STATUS,
                            OrderTable.COLUMN_COUPONUSED,
                            OrderTable.COLUMN_TOTAL,
                            OrderTable.COLUMN_PAYMENTCONFIRMATION,
                            OrderTable.COLUMN_PAYMENTSENT,
                            OrderTable.COLUMN_CREATEDATE,
                            OrderTable.COLUMN_UPDATEDATE
                    },
                    null, null, null, null, "CreateDate desc");
        }
        else
        {
            cursor = _database.query(OrderTable.TABLENAME, new String[]{
                            OrderTable.COLUMN_ID,
                            OrderTable.COLUMN_STATUS,
                            OrderTable.COLUMN_COUPONUSED,
                            OrderTable.COLUMN_TOTAL,
                            OrderTable.COLUMN_PAYMENTCONFIRMATION,
                            OrderTable.COLUMN_PAYMENTSENT,
                            OrderTable.COLUMN_CREATEDATE,
                            OrderTable.COLUMN_UPDATEDATE
                    },
                    OrderTable.COLUMN_STATUS + " != ?", new String[]{Byte.toString(Order.OrderStatus.Cart.key())}, null, null, "CreateDate desc");
        }

        return cursor;
    }

    /**
     * Returns at most one row, since ID is the table's primary key; the UUID is matched in its
     * string form.
     */
    public Cursor getOrder (UUID orderID)
    {
        Cursor cursor = _database.query(OrderTable.TABLENAME, new String[]{
                OrderTable.COLUMN_ID,
                OrderTable.COLUMN_STATUS,
                OrderTable.COLUMN_COUPONUSED,
                OrderTable.COLUMN_TOTAL,
                OrderTable.COLUMN_PAYMENTCONFIRMATION,
                OrderTable.COLUMN_PAYMENTSENT,
                OrderTable.COLUMN_CREATEDATE,
                OrderTable.COLUMN_UPDATEDATE
        },
        OrderTable.COLUMN_ID + " = ?", new String[] {orderID.toString()}, null, null, null);
        return cursor;
    }

    /**
     * Status is stored as the enum's integer key, so the key is passed as its decimal string; a
     * key of 2, for example, is matched as "2". No sort order is requested here.
     */
    public Cursor getOrders (Order.OrderStatus state)
    {
        Cursor cursor = _database.query(OrderTable.TABLENAME,
                new String[] {
                        OrderTable.COLUMN_ID,
                        OrderTable.COLUMN_STATUS,
                        OrderTable.COLUMN_COUPONUSED,
                        OrderTable.COLUMN_TOTAL,
                        OrderTable.COLUMN_PAYMENTCONFIRMATION,
                        OrderTable.COLUMN_PAYMENTSENT,
                        OrderTable.COLUMN_CREATEDATE,
                        OrderTable.COLUMN_UPDATEDATE
                },
                OrderTable.COLUMN_STATUS + " = ?",
                new String[] {Byte.toString(state.key())}, null, null, null);
        return cursor;
    }

    /**
     * PaymentConfirmation and PaymentSent are not written, so a new row gets null and the column
     * default of 0 for them. insertOrThrow raises an SQLException on a clash such as a duplicate
     * ID.
     */
    public void insertOrder(Order order)
    {
        ContentValues values = new ContentValues();
        values.put(OrderTable.COLUMN_ID, order.ID.toString());	// Primary Key
        values.put(OrderTable.COLUMN_STATUS, order.Status.key());
        values.put(OrderTable.COLUMN_COUPONUSED, order.CouponUsed);
        values.put(OrderTable.COLUMN_TOTAL, order.Total);
        values.put(OrderTable.COLUMN_CREATEDATE, order.CreateDate.getTime());
        values.put(OrderTable.COLUMN_UPDATEDATE, order.UpdateDate.getTime());
        _database.insertOrThrow(OrderTable.TABLENAME, null, values);
    }

    /**
     * Rewrites every mutable column of the row whose ID matches; ID and CreateDate stay untouched,
     * and an unknown ID updates nothing.
     */
    public void updateOrder(Order order)
    {
        ContentValues values = new ContentValues();
        values.put(OrderTable.COLUMN_STATUS, order.Status.key());
        values.put(OrderTable.COLUMN_COUPONUSED, order.CouponUsed);
        values.put(OrderTable.COLUMN_TOTAL, order.Total);
        values.put(OrderTable.COLUMN_PAYMENTCONFIRMATION, order.PaymentConfirmation);
        values.put(OrderTable.COLUMN_PAYMENTSENT, order.PaymentSent);
        values.put(OrderTable.COLUMN_UPDATEDATE, order.UpdateDate.getTime());
        _database.update(OrderTable.TABLENAME, values, OrderTable.COLUMN_ID + " = ?", new String[]{order.ID.toString()});
    }

    // OrderItems operations
    public Cursor getOrderItems(UUID orderID)
    {
        Cursor cursor = _database.query(OrderItemTable.TABLENAME, new String[]{
                OrderItemTable.COLUMN_ID,
                OrderItemTable.COLUMN_ORDERID,
                OrderItemTable.COLUMN_SKU,
                OrderItemTable.COLUMN_QUANTITY,
                OrderItemTable.COLUMN_PRICEDISCOUNT,
                OrderItemTable.COLUMN_PRICELIST,
                OrderItemTable.COLUMN_UPLOADED,
                OrderItemTable.COLUMN_CREATEDATE,
                OrderItemTable.COLUMN_UPDATEDATE
        },
                OrderItemTable.COLUMN_ORDERID + " = ?",
                new String[] {orderID.toString()}, null, null, "CreateDate");
        return cursor;
    }

    /**
     * Uploaded is left to its column default of 0; OrderId links the item to its order only by
     * value, with no foreign key.
     */
    public void insertOrderItem(OrderItem orderItem)
    {
        ContentValues values = new ContentValues();
        values.put(OrderItemTable.COLUMN_ID, orderItem.ID.toString());	// Primary Key
        values.put(OrderItemTable.COLUMN_ORDERID, orderItem.OrderID.toString());
        values.put(OrderItemTable.COLUMN_SKU, orderItem.Sku);
        values.put(OrderItemTable.COLUMN_PRICEDISCOUNT, orderItem.PriceDiscount);
        values.put(OrderItemTable.COLUMN_PRICELIST, orderItem.PriceList);
        values.put(OrderItemTable.COLUMN_QUANTITY, orderItem.Quantity);
        values.put(OrderItemTable.COLUMN_CREATEDATE, orderItem.CreateDate.getTime());
        values.put(OrderItemTable.COLUMN_UPDATEDATE, orderItem.UpdateDate.getTime());
        _database.insertOrThrow(OrderItemTable.TABLENAME, null, values);
    }

    /**
     * Changes quantity, prices, the upload flag and the update time; OrderId, Sku and CreateDate
     * are kept.
     */
    public void updateOrderItem(OrderItem orderItem)
    {
        ContentValues values = new ContentValues();
        values.put(OrderItemTable.COLUMN_QUANTITY, orderItem.Quantity);
        values.put(OrderItemTable.COLUMN_PRICEDISCOUNT, orderItem.PriceDiscount);
        values.put(OrderItemTable.COLUMN_PRICELIST, orderItem.PriceList);
        values.put(OrderItemTable.COLUMN_UPLOADED, orderItem.Uploaded);
        values.put(OrderItemTable.COLUMN_UPDATEDATE, orderItem.UpdateDate.getTime());
        _database.update(OrderItemTable.TABLENAME, values, OrderItemTable.COLUMN_ID + " = ?", new String[]{orderItem.ID.toString()});
    }

    /**
     * Deletes by primary key; an ID that is not present deletes nothing.
     */
    public void deleteOrderItem(UUID ID)
    {
        _database.delete(OrderItemTable.TABLENAME, OrderItemTable.COLUMN_ID + " = ?", new String[]{ID.toString()});
    }

    // Coupon operations
    public Cursor getCoupons()
    {
        // Returns every coupon row in no set order; no filtering by start or end date is applied
        // here.
        Cursor cursor = _database.query(CouponTable.TABLENAME, new String[]{
                                            CouponTable.COLUMN_CODE,
                                            CouponTable.COLUMN_TYPE,
                                            CouponTable.COLUMN_DESCRIPTION,
                                            CouponTable.COLUMN_DISCOUNT,
                                            CouponTable.COLUMN_THRESHOLD,
                                            CouponTable.COLUMN_ADJUSTEDPRICE,
                                            CouponTable.COLUMN_STARTDATE,
                                            CouponTable.COLUMN_ENDDATE,
                                            CouponTable.COLUMN_ITEMS
                                        },
                                        null, null, null, null, null);

        return cursor;
    }

    /**
     * A null where clause removes every coupon row.
     */
    public void deleteCoupons()
    {
        _database.delete(CouponTable.TABLENAME, null, null);
    }

    public void insertCoupon(Coupon coupon)
    {
        ContentValues values = new ContentValues();
        values.put(CouponTable.COLUMN_CODE, coupon.Code);
        values.put(CouponTable.COLUMN_TYPE, coupon.Type);
        values.put(CouponTable.COLUMN_DESCRIPTION, coupon.Description);
        values.put(CouponTable.COLUMN_DISCOUNT, coupon.Discount);
        values.put(CouponTable.COLUMN_THRESHOLD, coupon.Threshold);
        values.put(CouponTable.COLUMN_ADJUSTEDPRICE, coupon.AdjustedPrice);

        // A null StartDate or EndDate leaves that column null rather than storing zero.
        if (coupon.StartDate != null)
        {
            values.put(CouponTable.COLUMN_STARTDATE, coupon.StartDate.getTime());
        }

        if (coupon.EndDate != null)
        {
            values.put(CouponTable.COLUMN_ENDDATE, coupon.EndDate.getTime());
        }

        if (coupon.Items != null)
        {
            // Joins the items' toString forms with commas and no spaces, so items 12 and 34 become
            // "12,34". An empty collection stores an empty string, while a null one leaves the
            // column null.
            String itemList = "";
            for (Object item : coupon.Items)
            {
                if (itemList.length() > 0)
                {
                    itemList += ",";
                }
                itemList += item.toString();
            }
            values.put(CouponTable.COLUMN_ITEMS, itemList);
        }
        // Coupon has no primary key, so inserting the same code twice adds a second row.
        _database.insertOrThrow(CouponTable.TABLENAME, null, values);
    }
}
