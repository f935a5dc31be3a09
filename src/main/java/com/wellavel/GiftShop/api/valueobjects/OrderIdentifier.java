/*
 * Versioned pair of a tenant id and an order id that names one order.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class OrderIdentifier implements IVersioned {
	public int Version;
	public String TenantID;
	public String OrderID;
}
