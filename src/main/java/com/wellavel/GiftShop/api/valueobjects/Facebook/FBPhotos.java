/*
 * Holds a photo list read from the JSON key data; getByID returns the first photo whose id
 * matches, or null.
 */
package com.wellavel.GiftShop.api.valueobjects.Facebook;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FBPhotos {
	@SerializedName("data")
	public ArrayList<FBPhoto> Photos;

	public FBPhoto getByID(String ID)
	{
		for (FBPhoto photo : Photos)
		{
			if (photo.id.equals(ID))
				return photo;
		}

		return null;
	}
}
