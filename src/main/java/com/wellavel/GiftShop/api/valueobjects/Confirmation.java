/*
 * Groups the parts of a payment confirmation: response type, client, payment details, proof and
 * response.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class Confirmation {
	public String response_type;
	public PaymentClient client;
	public PaymentDetail payment;
	public PaymentProof proof_of_payment;
	public PaymentProofResponse response;
}
