/*
 * Manages the coupons stored on the device: an hourly refresh check kept in shared preferences,
 * reading every coupon row into a Coupon object, and inserting or deleting rows through the
 * database adapter. didRefreshCoupons writes the time stamp that shouldRefreshCoupons measures
 * against, so the check keeps returning true until that stamp is written.
 */
package com.wellavel.GiftShop.businesslogic;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.data.CursorHelper;
import com.wellavel.GiftShop.data.GiftShopDatabaseAdapter;
import com.wellavel.GiftShop.valueobjects.Coupon;

import java.util.ArrayList;
import java.util.Date;

public class CouponBL {

	public static boolean shouldRefreshCoupons(Context context) {
		//If length of time since last refresh > 1 hour
		SharedPreferences settings = context.getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A missing setting defaults to 0, so the first check measures from the epoch and asks for
		// a refresh.
		long refreshTime = settings.getLong(GiftShopApplication.SETTING_COUPONREFRESHTIME, 0);
		// 3600 * 1000 is one hour in milliseconds: a stamp 59 minutes old gives false, one 61
		// minutes old gives true.
		return ((new Date().getTime() - refreshTime) > (3600 * 1000));
	}

	public static void didRefreshCoupons(Context context) {
		//Update refresh time
		SharedPreferences settings = context.getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously before it returns, so a check made straight after sees the
		// new stamp.
		settings.edit().putLong(GiftShopApplication.SETTING_COUPONREFRESHTIME, new Date().getTime()).commit();
	}

	public static ArrayList<Coupon> getCoupons(Context context)	{
		ArrayList<Coupon> listCoupon = new ArrayList<Coupon>();

		GiftShopDatabaseAdapter db = GiftShopDatabaseAdapter.getReadInstance(context);
		Cursor cursor = db.getCoupons();

		try {
			// moveToNext starts before the first row, so an empty table gives an empty list;
			// finally closes the cursor even when mapping a row throws.
			while (cursor.moveToNext()) {
				listCoupon.add(couponFromCursor(cursor));
			}
		}
		finally {
			cursor.close();
		}

		return listCoupon;
	}

	public static void insertCoupon(Context context, Coupon coupon)	{
		GiftShopDatabaseAdapter db = GiftShopDatabaseAdapter.getWriteInstance(context);
		db.insertCoupon(coupon);
	}

	public static void deleteCoupons(Context context)	{
		GiftShopDatabaseAdapter db = GiftShopDatabaseAdapter.getWriteInstance(context);
		db.deleteCoupons();
	}

	private static Coupon couponFromCursor(Cursor cursor) {
		CursorHelper cursorHelper = new CursorHelper(cursor);

		Coupon coupon = new Coupon();
		coupon.Code = cursorHelper.getString("Code");
		coupon.Type = (byte)cursorHelper.getInt("Type");
		coupon.Description = cursorHelper.getString("Description");
		coupon.Discount = cursorHelper.getDouble("Discount");
		coupon.Threshold = cursorHelper.getDouble("Threshold");
		coupon.AdjustedPrice = cursorHelper.getDouble("AdjustedPrice");
		// Dates are kept as epoch milliseconds in long columns and rebuilt here.
		coupon.StartDate = new Date(cursorHelper.getLong("StartDate"));
		coupon.EndDate = new Date(cursorHelper.getLong("EndDate"));

		// Items holds comma-separated integers, so "3,17" becomes [3, 17]; a null or empty value
		// leaves Items unset, and a non-numeric piece such as " 17" makes parseInt throw
		// NumberFormatException.
		String strItems = cursorHelper.getString("Items");
		if (strItems != null && strItems.length() > 0)
		{
			coupon.Items = new ArrayList<Integer>();
			for (String item : strItems.split(","))
				coupon.Items.add(Integer.parseInt(item));
		}

		return coupon;
	}
}
