/*
 * Wraps the photo list that Gson reads from the JSON key named data.
 */
package com.wellavel.GiftShop.api.valueobjects.Instagram;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResultPhotos {
	@SerializedName("data")
	public ArrayList<InstagramPhoto> Photos;
}
