/*
 * Converts the full name of a US state into its two-letter postal abbreviation. It uses an exact,
 * case-sensitive comparison against each of the 50 state names, and any input that matches none of
 * them is returned unchanged.
 */
package com.wellavel.GiftShop.util;

public class GeoUtil 
{		
	/**
	 * Throws NullPointerException for null input, at the first equals call. Leading or trailing
	 * spaces are not trimmed. For example, "New York" returns "NY", while "new york", " New York"
	 * or "NY" come back exactly as given.
	 */
	public static String getStateAbbreviation(String state)
	{
		// Starts from the input itself, so a name that matches nothing falls through the whole
		// chain and is returned as it was, for example "District of Columbia" or "Ontario".
		String stateAbbrev = state;
	
		// Checks run in order and stop at the first match. Input that matches nothing costs all 50
		// comparisons.
		if (state.equals("Alabama"))
		{
			stateAbbrev = "AL";
		}
		else if (state.equals("Alaska"))
		{
			stateAbbrev = "AK";
		}
		else if (state.equals("Arizona"))
		{
			stateAbbrev = "AZ";
		}
		else if (state.equals("Arkansas"))
		{
			stateAbbrev = "AR";
		}
		else if (state.equals("California"))
		{
			stateAbbrev = "CA";
		}
		else if (state.equals("Colorado"))
		{
			stateAbbrev = "CO";
		}
		else if (state.equals("Connecticut"))
		{
			stateAbbrev = "CT";
		}
		else if (state.equals("Delaware"))
		{
			stateAbbrev = "DE";
		}
		else if (state.equals("Florida"))
		{
			stateAbbrev = "FL";
		}
		else if (state.equals("Georgia"))
		{
			stateAbbrev = "GA";
		}
		else if (state.equals("Hawaii"))
		{
			stateAbbrev = "HI";
		}
		else if (state.equals("Idaho"))
		{
			stateAbbrev = "ID";
		}
		else if (state.equals("Illinois"))
		{
			stateAbbrev = "IL";
		}
		else if (state.equals("Indiana"))
		{
			stateAbbrev = "IN";
		}
		else if (state.equals("Iowa"))
		{
			stateAbbrev = "IA";
		}
		else if (state.equals("Kansas"))
		{
			stateAbbrev = "KS";
		}
		else if (state.equals("Kentucky"))
		{
			stateAbbrev = "KY";
		}
		else if (state.equals("Louisiana"))
		{
			stateAbbrev = "LA";
		}
		else if (state.equals("Maine"))
		{
			stateAbbrev = "ME";
		}
		else if (state.equals("Maryland"))
		{
			stateAbbrev = "MD";
		}
		else if (state.equals("Massachusetts"))
		{
			stateAbbrev = "MA";
		}
		else if (state.equals("Michigan"))
		{
			stateAbbrev = "MI";
		}
		else if (state.equals("Minnesota"))
		{
			stateAbbrev = "MN";
		}
		else if (state.equals("Mississippi"))
		{
			stateAbbrev = "MS";
		}
		else if (state.equals("Missouri"))
		{
			stateAbbrev = "MO";
		}
		else if (state.equals("Montana"))
		{
			stateAbbrev = "MT";
		}
		else if (state.equals("Nebraska"))
		{
			stateAbbrev = "NE";
		}
		else if (state.equals("Nevada"))
		{
			stateAbbrev = "NV";
		}
		else if (state.equals("New Hampshire"))
		{
			stateAbbrev = "NH";
		}
		else if (state.equals("New Jersey"))
		{
			stateAbbrev = "NJ";
		}
		else if (state.equals("New Mexico"))
		{
			stateAbbrev = "NM";
		}
		else if (state.equals("New York"))
		{
			stateAbbrev = "NY";
		}
		else if (state.equals("North Carolina"))
		{
			stateAbbrev = "NC";
		}
		else if (state.equals("North Dakota"))
		{
			stateAbbrev = "ND";
		}
		else if (state.equals("Ohio"))
		{
			stateAbbrev = "OH";
		}
		else if (state.equals("Oklahoma"))
		{
			stateAbbrev = "OK";
		}
		else if (state.equals("Oregon"))
		{
			stateAbbrev = "OR";
		}
		else if (state.equals("Pennsylvania"))
		{
			stateAbbrev = "PA";
		}
		else if (state.equals("Rhode Island"))
		{
			stateAbbrev = "RI";
		}
		else if (state.equals("South Carolina"))
		{
			stateAbbrev = "SC";
		}
		else if (state.equals("South Dakota"))
		{
			stateAbbrev = "SD";
		}
		else if (state.equals("Tennessee"))
		{
			stateAbbrev = "TN";
		}
		else if (state.equals("Texas"))
		{
			stateAbbrev = "TX";
		}
		else if (state.equals("Utah"))
		{
			stateAbbrev = "UT";
		}
		else if (state.equals("Vermont"))
		{
			stateAbbrev = "VT";
		}
		else if (state.equals("Virginia"))
		{
			stateAbbrev = "VA";
		}
		else if (state.equals("Washington"))
		{
			// Matches only the exact state name. A value such as "Washington, D.C." is not equal
			// to it and passes through unchanged.
			stateAbbrev = "WA";
		}
		else if (state.equals("West Virginia"))
		{
			stateAbbrev = "WV";
		}
		else if (state.equals("Wisconsin"))
		{
			stateAbbrev = "WI";
		}
		else if (state.equals("Wyoming"))
		{
			stateAbbrev = "WY";
		}
		
		// The result is either a two-letter code or the original string. Callers cannot tell an
		// unmatched name from input that was already an abbreviation.
		return stateAbbrev;
	}
}
