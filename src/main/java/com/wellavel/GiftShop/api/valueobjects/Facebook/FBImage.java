/*
 * Holds one rendition of a photo: its width, height and source string.
 */
package com.wellavel.GiftShop.api.valueobjects.Facebook;

public class FBImage {
	public int width;
	public int height;
	public String source;
}
