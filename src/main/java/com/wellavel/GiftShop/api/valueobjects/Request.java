/*
 * Wraps one versioned request object under the JSON key named request.
 */
package com.wellavel.GiftShop.api.valueobjects;

import com.google.gson.annotations.SerializedName;

public class Request {
	@SerializedName("request")
	public IVersioned Request;
}
