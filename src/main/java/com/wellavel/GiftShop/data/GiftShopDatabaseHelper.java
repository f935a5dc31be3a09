/*
 * Names the database file and schema version, and delegates creation and upgrade to the three
 * table classes. Any upgrade from an older version drops and recreates all three tables, losing
 * stored orders, items and coupons.
 */
package com.wellavel.GiftShop.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GiftShopDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "GSData";
    /**
     * Raising this number makes the next open call onUpgrade, which rebuilds every table.
     */
    private static final int DATABASE_VERSION = 14;
    private Context _context = null;

    // Construct
    public GiftShopDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        _context = context;
    }

    // Public methods
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        // Each table class runs its own create statement; there are no foreign keys, so the order
        // of these calls does not matter.
        OrderTable.onCreate(database);
        OrderItemTable.onCreate(database);
        CouponTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        if (oldVersion < DATABASE_VERSION)
        {
            OrderTable.onUpgrade(database, oldVersion, newVersion);
            OrderItemTable.onUpgrade(database, oldVersion, newVersion);
            CouponTable.onUpgrade(database, oldVersion, newVersion);
        }
    }
}
