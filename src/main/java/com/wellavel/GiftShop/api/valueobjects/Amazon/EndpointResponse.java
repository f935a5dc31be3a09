/*
 * Plain data holder for two URL strings and a flag saying whether a customer exists.
 */
package com.wellavel.GiftShop.api.valueobjects.Amazon;

public class EndpointResponse {
	public String contentUrl;
	public String metadataUrl;
	public boolean customerExists;
}
