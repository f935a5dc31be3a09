/*
 * Serves the product catalog from two raw JSON resources that Gson parses into static lookup
 * tables: category name to product ids, product id to product, and SKU to product and to variant.
 * The tables are filled lazily on first use and then kept for the life of the process. SKU lookups
 * replace shirt SKUs 1201 to 1205 with key 0 before reading. getVariant picks a landscape or
 * portrait variant from an image aspect ratio.
 */
package com.wellavel.GiftShop.businesslogic;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellavel.GiftShop.valueobjects.Product;
import com.wellavel.GiftShop.valueobjects.ProductCategory;
import com.wellavel.GiftShop.valueobjects.ProductVariant;
import com.wellavel.GiftShopmp.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ProductBL {

	/**
	 * getProductList lowercases a constant's name to find its category, so MUGS looks up mugs.
	 */
	public static enum ProductCategoryType
	{
		POPULAR,
		MUGS,
		HOME,
		GIFTS,
		CASES
	}

	public static String[] getShirtSizes()
	{
		// The array literal builds a new array on each call, so callers may change it without
		// affecting later results.
		String [] sizes = {"SM","MED","LG","XL","XXL"};
		return sizes;
	}

	/**
	 * Null means not yet loaded; once assigned, these tables stay for the life of the process.
	 */
	private static Hashtable<String,List<String>> _tableCategory = null;
	private static Hashtable<String,Product> _tableProduct = null;
	private static Hashtable<Integer,Product> _tableProductBySKU = null;
	private static Hashtable<Integer,ProductVariant> _tableVariant = null;

	public static boolean isShirtSku(int sku) {
		// An inclusive range of five SKUs, 1201 through 1205.
		return (sku >= 1201 && sku <= 1205);
	}

	public static ArrayList<Product> getProductList(Context context, ProductCategoryType productCategoryType, ArrayList<Product> listProduct)
	{
		// Each table is checked on its own because loadCategories fills only the category table
		// and loadProducts fills the three product tables.
		if (_tableCategory == null)
			loadCategories(context);
		if (_tableProduct == null)
			loadProducts(context);

		// The caller's list is cleared, refilled and returned as the same object, so its earlier
		// contents are lost.
		listProduct.clear();

		// A category name missing from the JSON gives null here, and the loop then throws
		// NullPointerException; an id missing from the products adds null to the list.
		List<String> listProductID = _tableCategory.get(productCategoryType.toString().toLowerCase());
		for (String strProductID : listProductID)
			listProduct.add(_tableProduct.get(strProductID));

		return listProduct;
	}

	public static Product getProduct(Context context, String productID)
	{
		if (_tableProduct == null)
			loadProducts(context);
		return _tableProduct.get(productID);
	}

	public static Product getProduct(Context context, int sku)
	{
		// loadProducts fills all three product tables together, so checking this one table is
		// enough.
		if (_tableProductBySKU == null)
			loadProducts(context);
		// Shirt SKUs collapse to key 0, so 1203 looks up 0, while any other SKU looks up itself.
		return _tableProductBySKU.get(ProductBL.isShirtSku(sku) ? 0 : sku);
	}

	public static ProductVariant getProductVariant(Context context, int sku)
	{
		if (_tableVariant == null)
			loadProducts(context);
		return _tableVariant.get(ProductBL.isShirtSku(sku) ? 0 : sku);
	}

	public static ProductVariant getVariant(Product product, double aspect)
	{
		// With a single variant or an aspect of exactly 1, the first variant is returned; an
		// aspect of 1.5 returns the first variant with orientation 2, or the first variant if none
		// has that orientation.
		if (product.listProductVariant.size() > 1 && aspect != 1)
		{
			if (aspect > 1)
			{
				for (ProductVariant productVariant : product.listProductVariant)
				{
					// 2 = landscape
					if (productVariant.orientation == 2)
					{
						return productVariant;
					}
				}
			}
			else if (aspect < 1)
			{
				for (ProductVariant productVariant : product.listProductVariant)
				{
					// 1 = portrait
					if (productVariant.orientation == 1)
					{
						return productVariant;
					}
				}
			}
		}

		// This is also the fallback when no variant has the wanted orientation; an empty variant
		// list makes get(0) throw IndexOutOfBoundsException.
		return product.listProductVariant.get(0);
	}

	private static void loadCategories(Context context)	{
		Gson gson = new Gson();

		InputStream inputStream = null;
		ArrayList<ProductCategory> listProductCategory;

		try {
			inputStream = context.getResources().openRawResource(R.raw.productcategory);

			Reader reader = new BufferedReader(new InputStreamReader(inputStream));
		    // The TypeToken subclass carries the generic list type, so Gson builds ProductCategory
		    // elements rather than raw maps.
		    listProductCategory = gson.fromJson(reader, new TypeToken<ArrayList<ProductCategory>>(){}.getType());
		 }
		finally {
			// Errors on close are swallowed; a failure to open or parse still propagates after the
			// stream is closed, and the table stays null.
			try {
				if (inputStream != null)
					inputStream.close();
			}
			catch (Exception ex) {}
		}

		// Each category name maps to its list of product ids; if a name repeats, the last entry
		// wins.
		_tableCategory = new Hashtable<String,List<String>>();
		for (ProductCategory productCategory : listProductCategory)
		{
			_tableCategory.put(productCategory.name, productCategory.listProduct);
		}
	}

	private static void loadProducts(Context context)	{
		Gson gson = new Gson();

		InputStream inputStream = null;
		ArrayList<Product> listProduct;

		try {
			inputStream = context.getResources().openRawResource(R.raw.product);

			Reader reader = new BufferedReader(new InputStreamReader(inputStream));
		    listProduct = gson.fromJson(reader, new TypeToken<ArrayList<Product>>(){}.getType());
		 }
		finally {
			try {
				if (inputStream != null)
					inputStream.close();
			}
			catch (Exception ex) {}
		}

		// Hashtable rejects null keys and values, so a product with a null productId makes put
		// throw NullPointerException; a repeated id or SKU overwrites the earlier entry.
		_tableProduct = new Hashtable<String,Product>();
		_tableProductBySKU = new Hashtable<Integer,Product>();
		_tableVariant = new Hashtable<Integer,ProductVariant>();

		for (Product product : listProduct)
		{
			_tableProduct.put(product.productId, product);
			for (ProductVariant productVariant : product.listProductVariant)
			{
				// Each SKU maps to both its owning product and its own variant, so getProduct(int)
				// and getProductVariant use the same keys.
				_tableProductBySKU.put(productVariant.sku, product);
				_tableVariant.put(productVariant.sku, productVariant);
			}
		}
	}
}
