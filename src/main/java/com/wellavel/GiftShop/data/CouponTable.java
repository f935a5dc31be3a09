/*
 * Defines the Coupon table's name, column names and schema. Upgrading rebuilds the table by
 * dropping and recreating it, which discards every stored coupon.
 */
package com.wellavel.GiftShop.data;

import android.database.sqlite.SQLiteDatabase;

public class CouponTable
{
    // Database operations
    public static final String TABLENAME = "Coupon";
    public static final String COLUMN_CODE = "Code";
    public static final String COLUMN_TYPE = "Type";
    public static final String COLUMN_DESCRIPTION = "Description";
    public static final String COLUMN_DISCOUNT = "Discount";
    public static final String COLUMN_THRESHOLD = "Threshold";
    public static final String COLUMN_ADJUSTEDPRICE = "AdjustedPrice";
    public static final String COLUMN_STARTDATE = "StartDate";
    public static final String COLUMN_ENDDATE = "EndDate";
    public static final String COLUMN_ITEMS = "Items";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " +
            "Coupon (Code text not null," + // Code
            "Type integer not null," + // Type
            "Description text," + // Description
            "Discount real," + // Discount
            "Threshold real," + // Threshold
            "AdjustedPrice real," + // AdjustedPrice
            "StartDate integer," + // StartDate
            "EndDate integer," + // EndDate
            "Items text);"; // Items comma separated

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLENAME + ";");
        onCreate(database);
    }
}
