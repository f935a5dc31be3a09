/*
 * Holds a single public name field for one user.
 */
package com.wellavel.GiftShop.api.valueobjects.Facebook;

public class FBUser {
	public String name;
}
