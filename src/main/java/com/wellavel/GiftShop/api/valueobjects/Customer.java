/*
 * Plain data holder for a customer's name, email, phone and postal address, plus an int Version
 * field.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class Customer {
	public int Version;
	public String FirstName;
	public String LastName;
	public String EmailAddress;
	public String PhoneNumber;
	public String Address1;
	public String Address2;
	public String City;
	public String StateProvince;
	public String PostalCode;
	public String Country;
}
