/*
 * Interface holding only a constant Version of 0; the classes here that implement it hide it with
 * their own field.
 */
package com.wellavel.GiftShop.api.valueobjects;

public interface IVersioned {
	int Version = 0;
}
