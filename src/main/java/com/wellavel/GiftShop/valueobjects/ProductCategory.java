/*
 * Named category; Gson fills its product list from the JSON key products.
 */
package com.wellavel.GiftShop.valueobjects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductCategory 
{
	public String name;
	
	@SerializedName("products")
	public List<String> listProduct;
}
