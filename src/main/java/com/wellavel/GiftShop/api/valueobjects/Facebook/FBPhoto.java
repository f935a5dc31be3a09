/*
 * Holds one photo with its list of sized images; the two getters scan that list and return the
 * source of the narrowest or the widest image, the first one found winning ties, and null when the
 * list is empty.
 */
package com.wellavel.GiftShop.api.valueobjects.Facebook;

import java.util.ArrayList;

public class FBPhoto {
	public String id;
	public int width;
	public int height;
	public ArrayList<FBImage> images;

	public String getURLSmall()
	{
		String url = null;
		int smallestWidth = 0;

		for (FBImage image : images)
		{
			// Zero doubles as the not-yet-set mark, so widths 320, 130, 480 end on the 130 image's
			// source.
			if (smallestWidth == 0 || image.width < smallestWidth)
			{
				smallestWidth = image.width;
				url = image.source;
			}
		}

		return url;
	}

	public String getURLLarge()
	{
		String url = null;
		int largestWidth = 0;

		for (FBImage image : images)
		{
			if (largestWidth == 0 || image.width > largestWidth)
			{
				largestWidth = image.width;
				url = image.source;
			}
		}

		return url;
	}
}
