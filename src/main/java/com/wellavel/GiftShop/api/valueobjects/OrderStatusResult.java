/*
 * Service response that also carries a tenant id, an order id and a byte status.
 */
package com.wellavel.GiftShop.api.valueobjects;

public class OrderStatusResult extends ServiceResponse {
	public String TenantID;
	public String OrderID;
	public byte Status;
}
