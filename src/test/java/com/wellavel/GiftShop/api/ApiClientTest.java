/*
 * Tests ApiClient against the server in two areas. Coupon plists are written into the server's
 * data folder and fetched under a tenant id swapped into the app resources. Amazon listings are
 * cached, and the cache is aged by reflection. Each coupon file exists only while coupons loads
 * it. age reaches into the client's private static listing table, so the cache test depends on
 * that field's name.
 */
package com.wellavel.GiftShop.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.api.valueobjects.Amazon.ListResponse;
import com.wellavel.GiftShop.api.valueobjects.CachedListResponse;
import com.wellavel.GiftShop.valueobjects.Coupon;
import com.wellavel.GiftShopmp.R;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GiftShopTestRunner.class)
public class ApiClientTest {
	/**
	 * The tenant id that names the written coupon file.
	 */
	private static final String TENANT = "srvtest";

	/** The app's context with another tenant_id, so getCoupons fetches <tenant>-coupons.xml. */
	private static Context tenant(final String tenant) {
		Context app = RuntimeEnvironment.getApplication();
		Resources base = app.getResources();
		// These resources share the app's assets, display metrics and configuration. Only the
		// tenant_id string is swapped; every other lookup falls through to the normal behaviour.
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.tenant_id ? tenant : super.getString(id);
			}
		};
		// The wrapper returns those resources and forwards everything else to the application.
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}

	/** Serves the plist as this tenant's coupon file (in the server's data folder) while loading it. */
	private static ArrayList<Coupon> coupons(String body) throws Exception {
		Path file = Paths.get(System.getProperty("stubs.data"), TENANT + "-coupons.xml");
		// Wraps the body in a plist root. finally deletes the file even when loading throws.
		Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">" + body + "</plist>\n").getBytes(StandardCharsets.UTF_8));
		try {
			return ApiClient.getCoupons(tenant(TENANT));
		} finally {
			Files.delete(file);
		}
	}

	@Test
	public void couponPlistTakesIntegersRealsDatesAndItemsAndSkipsNonDictionaries() throws Exception {
		// The array holds two dictionaries, a string and an integer. Only the dictionaries become
		// coupons, in file order.
		ArrayList<Coupon> coupons = coupons("<array>"
				+ "<dict><key>code</key><string>INTS</string><key>type</key><integer>5</integer>"
				+ "<key>discount</key><integer>1</integer><key>threshold</key><integer>40</integer><key>adjustedPrice</key><integer>10</integer>"
				+ "<key>startDate</key><string>01/02/2020</string><key>endDate</key><string>12/31/2099</string></dict>"
				+ "<string>not a coupon</string>"
				+ "<dict><key>code</key><string>REALS</string><key>type</key><integer>4</integer><key>description</key><string>d</string>"
				+ "<key>discount</key><real>0.85</real><key>threshold</key><real>12.5</real><key>adjustedPrice</key><real>9.99</real>"
				+ "<key>applyToItems</key><array><integer>1001</integer><integer>1002</integer></array></dict>"
				+ "<integer>7</integer></array>");
		assertEquals(2, coupons.size());
		Coupon ints = coupons.get(0), reals = coupons.get(1);
		assertEquals("INTS", ints.Code);
		assertEquals(5, ints.Type);
		// Integer values are read as doubles, so integer 1 becomes a Discount of 1.0.
		assertEquals(1.0, ints.Discount, 0);
		assertEquals(40.0, ints.Threshold, 0);
		assertEquals(10.0, ints.AdjustedPrice, 0);
		// Dates are month/day/year: 01/02/2020 is 2 January 2020, which GregorianCalendar writes
		// as month 0.
		assertEquals(new GregorianCalendar(2020, 0, 2).getTime(), ints.StartDate);
		assertEquals(new GregorianCalendar(2099, 11, 31).getTime(), ints.EndDate);
		// A missing applyToItems gives null Items, and a missing startDate gives a null StartDate.
		assertNull(ints.Items);
		assertEquals("REALS", reals.Code);
		assertEquals(0.85, reals.Discount, 0);
		assertEquals(12.5, reals.Threshold, 0);
		assertEquals(9.99, reals.AdjustedPrice, 0);
		assertEquals(Arrays.asList(1001, 1002), reals.Items);
		assertNull(reals.StartDate);
	}

	@Test
	public void nonArrayRootGivesNoCouponsAndUnreadableFilesGiveNull() throws Exception {
		// A dictionary at the root gives an empty list. A discount written as a string, or no file
		// at all for the tenant, gives null instead.
		assertEquals(0, coupons("<dict><key>code</key><string>ROOT</string></dict>").size());
		assertNull(coupons("<array><dict><key>code</key><string>BAD</string><key>discount</key><string>0.5</string></dict></array>"));
		assertNull(ApiClient.getCoupons(tenant("srvtest-missing")));
	}

	@Test
	public void listingsAreCachedOneMinutePerTokenAndUrlUntilTheRootLookup() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Saves the metadata url returned for token-a before any lookup.
		c.getSharedPreferences("giftShopPreferences1", Context.MODE_PRIVATE).edit()
				.putString("amazon_endpoint_metadata", ApiClient.getAmazonEndpoints(c, "token-a").metadataUrl).commit();
		String root = ApiClient.getAmazonRootFolderID(c, "token-a");
		ListResponse a = ApiClient.getAmazonObjects(c, "token-a", root);
		assertNotNull(a.listObjects);
		// The same token and folder return the cached object; another token gets its own entry.
		assertSame(a, ApiClient.getAmazonObjects(c, "token-a", root));
		ListResponse b = ApiClient.getAmazonObjects(c, "token-b", root);
		assertNotSame(a, b);
		// At 59 seconds old, a listing is still served from the cache. At 61 it is fetched again
		// and cached anew.
		age(59);
		assertSame(a, ApiClient.getAmazonObjects(c, "token-a", root));
		age(61);
		ListResponse a2 = ApiClient.getAmazonObjects(c, "token-a", root);
		assertNotSame(a, a2);
		assertSame(a2, ApiClient.getAmazonObjects(c, "token-a", root));
		// A root lookup returns the same folder id but empties the listing cache, so both tokens
		// then fetch new listings.
		assertEquals(root, ApiClient.getAmazonRootFolderID(c, "token-a"));
		assertNotSame(a2, ApiClient.getAmazonObjects(c, "token-a", root));
		assertNotSame(b, ApiClient.getAmazonObjects(c, "token-b", root));
	}

	/** Dates every cached listing the given number of seconds back. */
	@SuppressWarnings("unchecked")
	private static void age(int seconds) throws Exception {
		// Reads the private static map of cached listings and moves each entry's Date back. The
		// int seconds is multiplied by 1000L, so the product is a long.
		Field field = ApiClient.class.getDeclaredField("_tableListResponse");
		field.setAccessible(true);
		for (CachedListResponse cached : ((Map<String, CachedListResponse>) field.get(null)).values())
			cached.Date = new Date(System.currentTimeMillis() - seconds * 1000L);
	}
}
