package com.wellavel.GiftShop.util;

public class ThreadUtility
{			
	public static void sleep(int duration)
	{				
		try
		{							
			// An interrupt or a negative duration ends the call early, with no error reported. An
			// interrupt stays set on the thread.
			Thread.sleep(duration);			
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (Exception e)
		{
		}
	}
}
