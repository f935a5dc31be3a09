/*
 * Defines the OrderItem table, with one row per line item. Each row holds a text UUID key, the
 * owning order's ID as text, the sku, quantity, discount and list prices, an upload flag and
 * millisecond dates. onUpgrade drops and recreates the table, discarding its rows.
 */
package com.wellavel.GiftShop.data;

import android.database.sqlite.SQLiteDatabase;

public class OrderItemTable
{
    // Database operations
    public static final String TABLENAME = "OrderItem";
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_ORDERID = "OrderId";
    public static final String COLUMN_SKU = "Sku";
    public static final String COLUMN_QUANTITY = "Quantity";
    public static final String COLUMN_PRICEDISCOUNT = "PriceDiscount";
    public static final String COLUMN_PRICELIST = "PriceList";
    public static final String COLUMN_UPLOADED = "Uploaded";
    public static final String COLUMN_CREATEDATE = "CreateDate";
    public static final String COLUMN_UPDATEDATE = "UpdateDate";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " +
            TABLENAME +
            "(" +
            COLUMN_ID + " text primary key not null,  " +
            COLUMN_ORDERID + " text not null, " +
            COLUMN_SKU + " integer not null, " +
            COLUMN_QUANTITY + " integer not null, " +
            COLUMN_PRICEDISCOUNT + " real not null, " +
            COLUMN_PRICELIST + " real not null, " +
            COLUMN_UPLOADED + " integer not null default 0, " +
            COLUMN_CREATEDATE + " date integer not null, " +
            COLUMN_UPDATEDATE + " date integer not null" +
            ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLENAME + ";");
        onCreate(database);
    }
}
