/*
 * Response part of a confirmation: creation time, id, intent and state, all as strings.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class PaymentProofResponse {
	public String create_time;
	public String id;
	public String intent;
	public String state;
}
