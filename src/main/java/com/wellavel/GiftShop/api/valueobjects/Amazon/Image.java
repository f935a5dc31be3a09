/*
 * Holds an image's height and width as two plain int fields.
 */
package com.wellavel.GiftShop.api.valueobjects.Amazon;

public class Image {
	public int height;
	public int width;
}
