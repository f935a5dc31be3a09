/*
 * Order record whose status is an enum with a fixed byte key per value, so it can be stored as a
 * byte and read back.
 */
package com.wellavel.GiftShop.valueobjects;

import java.util.Date;
import java.util.UUID;

public class Order
{
	public enum OrderStatus 
	{ 
		Cart((byte) 0), 
		Processing((byte) 1),
		Shipped((byte) 2); 
				
	   private final byte _key;
	   OrderStatus(byte key) { _key = key; }
	   public byte key() { return _key; }
	   
	   /**
	    * Scans values() for a matching key and returns null when none matches; for example, 3 has
	    * no status.
	    */
	   public static OrderStatus findByAbbr(byte abbr) 
	   {
	       for(OrderStatus v : values()) 
	       { 
	           if(v.key() == abbr)
	           { 
	               return v; 
	           }
	       }
	       
	       return null; 
	   }
	}
	
	public UUID ID;
	public OrderStatus Status;
	public String PaymentConfirmation;
	public Date CreateDate;
	public Date UpdateDate;
	public Double Total;
	public String CouponUsed;
	public boolean PaymentSent;
}
