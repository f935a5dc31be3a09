/*
 * Pairs a list response with a Date value kept alongside it.
 */
package com.wellavel.GiftShop.api.valueobjects;

import com.wellavel.GiftShop.api.valueobjects.Amazon.ListResponse;

import java.util.Date;

public class CachedListResponse {
	public Date Date;
	public ListResponse ListResponse;
}
