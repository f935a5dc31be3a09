package com.wellavel.GiftShop.util;

public class ThreadUtility
{			
	public static void sleep(int duration)
	{				
		try
		{							
			// An interrupt or a negative duration ends the call early, with no error reported.
			Thread.sleep(duration);			
		}
		catch (Exception e)
		{
		}
	}
}
