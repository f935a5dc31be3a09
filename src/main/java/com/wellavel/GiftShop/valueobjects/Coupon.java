/*
 * Plain coupon data holder with public fields and no logic, so callers set and read each field
 * directly.
 */
package com.wellavel.GiftShop.valueobjects;

import java.util.ArrayList;
import java.util.Date;

public class Coupon
{
	public String Code;
	public byte Type;
	public double Discount;
	public Date StartDate;
	public Date EndDate;
	public String Description;
	public double Threshold;
	public ArrayList<Integer> Items;
	public double AdjustedPrice;
}
