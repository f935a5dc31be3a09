/*
 * Holds one order line, linked to its Order by OrderID; public fields, no logic.
 */
package com.wellavel.GiftShop.valueobjects;

import java.util.Date;
import java.util.UUID;

public class OrderItem
{
	public UUID ID;
	public UUID OrderID;
	public int Sku;
	public int Quantity;
	public double PriceList;
	public double PriceDiscount;
	public Date CreateDate;
	public Date UpdateDate;
	public boolean Uploaded;
}
