/*
 * REST payment proof carrying a payment id and its state string.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class PaymentProofRestAPI {
	public String payment_id;
	public String state;
}
