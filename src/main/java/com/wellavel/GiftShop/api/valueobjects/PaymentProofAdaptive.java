/*
 * Adaptive payment proof details: app id, pay key, execution status and timestamp, all as strings.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class PaymentProofAdaptive {
	public String app_id;
	public String pay_key;
	public String payment_exec_status;
	public String timestamp;
}
