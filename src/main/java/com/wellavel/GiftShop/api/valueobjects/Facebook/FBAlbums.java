/*
 * Wraps the album list that Gson fills from the JSON key named data.
 */
package com.wellavel.GiftShop.api.valueobjects.Facebook;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FBAlbums {
	@SerializedName("data")
	public ArrayList<FBAlbum> Albums;
}
