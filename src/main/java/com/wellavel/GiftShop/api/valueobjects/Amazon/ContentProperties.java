/*
 * Nested content details of an item: its content type and its image dimensions.
 */
package com.wellavel.GiftShop.api.valueobjects.Amazon;

public class ContentProperties {
	public String contentType;
	public Image image;
}
