/*
 * Wraps the list of items that Gson reads from the JSON key named data.
 */
package com.wellavel.GiftShop.api.valueobjects.Amazon;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListResponse {
	@SerializedName("data")
	public List<AmazonObject> listObjects;
}
