/*
 * Versioned order record with tenant and order ids, payment details, the coupon used, a byte
 * status, create and update dates, the customer and an array of items.
 */
package com.wellavel.GiftShop.api.valueobjects;

import java.util.Date;

public class Order implements IVersioned {
	public int Version;
	public String TenantId;
	public String OrderId;
	public String PaymentID;
	public String PaymentType;
	public double PaymentAmount;
	public String SpecialInstructions;
	public String CouponUsed;
	public byte Status;
	public Date CreateDate;
	public Date UpdateDate;

	public Customer Customer;
	public OrderItem[] OrderItems;
}
