/*
 * Holds one album's id and name as two public string fields.
 */
package com.wellavel.GiftShop.api.valueobjects.Facebook;

public class FBAlbum {
	public String id;
	public String name;
}
