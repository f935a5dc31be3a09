/*
 * Base service reply holding a version, an int result code and an error string.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class ServiceResponse implements IVersioned {
	public int Version;
	public int Result;
	public String Error;
}
