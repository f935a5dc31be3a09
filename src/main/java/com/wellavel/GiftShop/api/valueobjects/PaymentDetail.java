/*
 * Holds a payment's amount as a double, plus its currency code and a short description.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class PaymentDetail {
	public double amount;
	public String currency_code;
	public String short_description;
}
