/*
 * Ties a payment confirmation to one order through its tenant and order ids.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class Payment {
	public String TenantID;
	public String OrderID;
	public Confirmation Confirmation;
}
