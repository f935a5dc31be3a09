/*
 * Product data filled by Gson from JSON, with price, shipping costs and variants.
 */
package com.wellavel.GiftShop.valueobjects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Product 
{
	public String productId;
	public String name;
	public String description;
	public Double price;
	public Double shippingFirst;
	public Double shippingAdditional;
	
	/**
	 * Gson fills this list from the JSON key variants.
	 */
	@SerializedName("variants")
	public List<ProductVariant> listProductVariant;
}
