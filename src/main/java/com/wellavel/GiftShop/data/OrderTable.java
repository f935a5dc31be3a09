/*
 * Defines the order table. ID is a text UUID primary key, Status an integer enum key and Total a
 * real; PaymentConfirmation is optional text, PaymentSent an integer flag defaulting to 0, and
 * both dates are millisecond integers. onCreate builds the table and onUpgrade drops and rebuilds
 * it, discarding stored orders.
 */
package com.wellavel.GiftShop.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * TABLENAME is tOrder; a table named Order would clash with the ORDER keyword and need quoting in
 * every statement.
 */
public class OrderTable
{
    // Database operations
    public static final String TABLENAME = "tOrder";
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_STATUS = "Status";
    public static final String COLUMN_COUPONUSED = "CouponUsed";
    public static final String COLUMN_TOTAL = "Total";
    public static final String COLUMN_PAYMENTCONFIRMATION = "PaymentConfirmation";
    public static final String COLUMN_PAYMENTSENT = "PaymentSent";
    public static final String COLUMN_CREATEDATE = "CreateDate";
    public static final String COLUMN_UPDATEDATE = "UpdateDate";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " +
            TABLENAME + " (" +
            COLUMN_ID + " text primary key not null," +                 // ID
            COLUMN_STATUS + " integer not null," +                      // Status
            COLUMN_COUPONUSED + " text," +                              // CouponUsed
            COLUMN_TOTAL + " real not null," +                          // Total
            COLUMN_PAYMENTCONFIRMATION + " text," +                     // PaymentConfirmation
            COLUMN_PAYMENTSENT + " integer not null default 0," +       // PaymentSent
            COLUMN_CREATEDATE + " integer not null," +                  // CreateDate
            COLUMN_UPDATEDATE + " integer not null" +                   // UpdateDate
            ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Both version numbers are ignored: every upgrade recreates the table empty.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLENAME + ";");
        onCreate(database);
    }
}
