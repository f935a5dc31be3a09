/*
 * Checks GeoUtil.getStateAbbreviation against a table of the fifty US state names, each followed
 * by its postal code, and checks that any other text comes back as given.
 */
package com.wellavel.GiftShop.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoUtilTest {
	private static final String[] STATES = {"Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR",
			"California", "CA", "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE", "Florida", "FL", "Georgia", "GA",
			"Hawaii", "HI", "Idaho", "ID", "Illinois", "IL", "Indiana", "IN", "Iowa", "IA", "Kansas", "KS", "Kentucky", "KY",
			"Louisiana", "LA", "Maine", "ME", "Maryland", "MD", "Massachusetts", "MA", "Michigan", "MI", "Minnesota", "MN",
			"Mississippi", "MS", "Missouri", "MO", "Montana", "MT", "Nebraska", "NE", "Nevada", "NV", "New Hampshire", "NH",
			"New Jersey", "NJ", "New Mexico", "NM", "New York", "NY", "North Carolina", "NC", "North Dakota", "ND",
			"Ohio", "OH", "Oklahoma", "OK", "Oregon", "OR", "Pennsylvania", "PA", "Rhode Island", "RI",
			"South Carolina", "SC", "South Dakota", "SD", "Tennessee", "TN", "Texas", "TX", "Utah", "UT", "Vermont", "VT",
			"Virginia", "VA", "Washington", "WA", "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY"};

	@Test
	public void everyStateNameGivesItsPostalCode() {
		// The loop steps i by two over the name/code pairs, and the state name is the assertion
		// message, so a failure names the state.
		for (int i = 0; i < STATES.length; i += 2)
			assertEquals(STATES[i], STATES[i + 1], GeoUtil.getStateAbbreviation(STATES[i]));
		// Fifty pairs make 100 entries; a dropped entry would shift every later pair.
		assertEquals(100, STATES.length);
	}

	@Test
	public void otherNamesComeBackUnchanged() {
		// A province, a lowercase name and an existing code all come back unchanged, so the lookup
		// matches exact names only.
		assertEquals("Ontario", GeoUtil.getStateAbbreviation("Ontario"));
		assertEquals("texas", GeoUtil.getStateAbbreviation("texas"));
		assertEquals("TX", GeoUtil.getStateAbbreviation("TX"));
	}
}
