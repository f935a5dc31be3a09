/*
 * Describes the paying client: environment, SDK version, platform and product name, all as
 * strings.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class PaymentClient {
	public String environment;
	public String paypal_sdk_version;
	public String platform;
	public String product_name;
}
