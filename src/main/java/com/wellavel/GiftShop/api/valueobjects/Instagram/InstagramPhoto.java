/*
 * Holds a photo id and a nested map of untyped values read from the JSON key images.
 */
package com.wellavel.GiftShop.api.valueobjects.Instagram;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class InstagramPhoto {
	public String id;
	@SerializedName("images")
	public HashMap<String, HashMap<String, Object>> Images;
}
