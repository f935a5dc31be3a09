/*
 * Variant data deserialized by Gson for one sku.
 */
package com.wellavel.GiftShop.valueobjects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductVariant
{
	public int sku;
	public int orientation;
	public int minX;
	public int minY;
	public Double aspect;
	public String filename;
	public String variantId;
	
	/**
	 * Gson fills this list from the JSON key placements.
	 */
	@SerializedName("placements")
	public List<ProductPlacement> listProductPlacement;
}
