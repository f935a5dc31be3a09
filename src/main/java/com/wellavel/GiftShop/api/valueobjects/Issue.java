/*
 * Versioned record of an issue raised about an order: tenant and order ids, contact details and a
 * description.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class Issue implements IVersioned {
	public int Version;
	public String TenantID;
	public String OrderID;
	public String FirstName;
	public String LastName;
	public String EmailAddress;
	public String PhoneNumber;
	public String Description;
}
