/*
 * Robolectric tests of ProductBL's catalogue lookups. They cover choosing a variant from a photo's
 * aspect ratio, folding the shirt SKUs 1201 to 1205 onto the single tShirt product, and filling a
 * caller's list with one category's products.
 */
package com.wellavel.GiftShop.businesslogic;

import static org.junit.Assert.*;

import android.content.Context;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.valueobjects.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(GiftShopTestRunner.class)
public class ProductBLTest {
	private final Context _context = RuntimeEnvironment.getApplication();

	@Test
	public void variantFollowsPhotoAspect() {
		Product panel = ProductBL.getProduct(_context, "panel5x7");
		// An aspect of 1.5 picks 1302, while 0.75 and an exact 1.0 both pick 1301, so a square
		// photo goes with the lower aspect. The mug answers 1001 even at 1.5.
		assertEquals(1302, ProductBL.getVariant(panel, 1.5).sku);
		assertEquals(1301, ProductBL.getVariant(panel, 0.75).sku);
		assertEquals(1301, ProductBL.getVariant(panel, 1.0).sku);
		assertEquals(1001, ProductBL.getVariant(ProductBL.getProduct(_context, "11OzMug"), 1.5).sku);
	}

	@Test
	public void shirtSkusFoldOntoTheShirtVariant() {
		for (int sku = 1201; sku <= 1205; sku++) {
			assertEquals("tShirt", ProductBL.getProduct(_context, sku).productId);
			assertEquals(0, ProductBL.getProductVariant(_context, sku).sku);
		}
		assertFalse(ProductBL.isShirtSku(1200));
		assertFalse(ProductBL.isShirtSku(1206));
		assertNull(ProductBL.getProduct(_context, 1206));
		assertEquals("panel8x10", ProductBL.getProduct(_context, 1304).productId);
		assertEquals(1304, ProductBL.getProductVariant(_context, 1304).sku);
	}

	@Test
	public void categoryListsRefillTheGivenList() {
		ArrayList<Product> list = new ArrayList<Product>();
		ProductBL.getProductList(_context, ProductBL.ProductCategoryType.MUGS, list);
		assertEquals(4, list.size());
		assertEquals("magicMug", list.get(3).productId);
		// The same list object comes back, emptied first: the four mugs are gone and only the one
		// case remains.
		assertSame(list, ProductBL.getProductList(_context, ProductBL.ProductCategoryType.CASES, list));
		assertEquals(1, list.size());
		assertEquals("iPadHardCase", list.get(0).productId);
	}
}
