/*
 * Holds two kinds of payment proof, adaptive and REST, in separate fields.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class PaymentProof {
	public PaymentProofAdaptive adaptive_payment;
	public PaymentProofRestAPI rest_api;
}
