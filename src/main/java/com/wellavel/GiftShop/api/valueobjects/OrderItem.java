/*
 * One order line: image id and upload flag, product code, quantity, and discount and retail
 * prices.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class OrderItem {
	public int Version;
	public String ImageID;
	public boolean ImageUploaded;
	public int ProductCode;
	public int Quantity;
	public double DiscountPrice;
	public double RetailPrice;
}
