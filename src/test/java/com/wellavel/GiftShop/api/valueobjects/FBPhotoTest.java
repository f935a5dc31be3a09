/*
 * Checks how FBPhoto picks its small and large image urls by width from its list of renditions.
 */
package com.wellavel.GiftShop.api.valueobjects;

import static org.junit.Assert.assertEquals;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBImage;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;

@RunWith(GiftShopTestRunner.class)
public class FBPhotoTest {
	/** The grid's small rendition is the narrowest and the product's large one the widest (first of equals), in any order. */
	@Test
	public void smallIsNarrowestAndLargeIsFirstWidest() {
		FBPhoto photo = new FBPhoto();
		photo.images = new ArrayList<>();
		// The narrowest width, 130, is at index 1. The widest, 2048, is at indexes 2 and 4. So
		// small is image1, and large is image2, the first of the two widest.
		int[] widths = {720, 130, 2048, 480, 2048};
		for (int i = 0; i < widths.length; i++) {
			FBImage image = new FBImage();
			image.width = widths[i];
			image.source = "image" + i;
			photo.images.add(image);
		}
		assertEquals("image1", photo.getURLSmall());
		assertEquals("image2", photo.getURLLarge());
	}
}
