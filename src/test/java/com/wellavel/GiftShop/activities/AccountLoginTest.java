/*
 * Drives HomeActivity's account rows for Facebook, Instagram and Amazon against the stubs server,
 * checking both the row labels and the stored settings keys. A login starts with a tap on a row.
 * Logout taps the same row again and confirms the alert. Instagram signs in through a WebView
 * dialog, and the tests feed its redirects to the WebViewClient by hand.
 */
package com.wellavel.GiftShop.activities;

import static com.wellavel.GiftShop.activities.CartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShopmp.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(GiftShopTestRunner.class)
public class AccountLoginTest {
	/**
	 * Metadata endpoint expected from the server, used both after login and to tell a fresh fetch
	 * from a kept value.
	 */
	private static final String METADATA_URL = "https://cdws.amazonaws.com/drive/v1/";
	private final Context _context = RuntimeEnvironment.getApplication();
	/**
	 * The settings are checked by key in this preferences file.
	 */
	private final SharedPreferences _settings = _context.getSharedPreferences("giftShopPreferences1", Context.MODE_PRIVATE);

	@Test
	public void facebookLoginShowsTheGraphNameAndLogoutRestoresTheRow() throws Exception {
		Activity home = home();
		// Facebook sign-in completes within one looper idle, so no waitFor is used.
		home.findViewById(R.id.layoutAccountFacebook).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Facebook: Sam Sample", text(home, R.id.lblFacebook));
		assertTrue(_settings.getString("facebook_access_token", "").length() > 0);
		// The expiry is stored in milliseconds and must lie in the future.
		assertTrue(_settings.getLong("facebook_access_expires", 0) > System.currentTimeMillis());
		logout(home, R.id.layoutAccountFacebook);
		assertEquals("Login to Facebook", text(home, R.id.lblFacebook));
		assertFalse(_settings.contains("facebook_access_token"));
	}

	@Test
	public void instagramRedirectTokenLogsInWithTheUsernameAndLogoutRestoresTheRow() throws Exception {
		Activity home = home();
		WebView page = instagramPage(home);
		// Fetches the dialog's sign-in URL directly with redirects off, to read the token redirect
		// the server sends.
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		signIn.setInstanceFollowRedirects(false);
		String redirect = signIn.getHeaderField("Location");
		assertTrue(redirect.startsWith("http://localhost/instagram/#access_token="));
		// True means the client takes the redirect itself instead of letting the WebView load it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
		Dialog login = ShadowDialog.getLatestDialog();
		// The dialog closing marks the end of the token check.
		waitFor(() -> !login.isShowing());
		assertEquals("Instagram: sam_sample", text(home, R.id.lblInstagram));
		// The stored token is everything after the first '=' of the redirect fragment.
		assertEquals(redirect.substring(redirect.indexOf('=') + 1), _settings.getString("instagram_access_token", null));
		logout(home, R.id.layoutAccountInstagram);
		assertEquals("Login to Instagram", text(home, R.id.lblInstagram));
		assertFalse(_settings.contains("instagram_username"));
	}

	@Test
	public void instagramTokenTheServerRefusesStoresNothing() throws Exception {
		Activity home = home();
		WebView page = instagramPage(home);
		// onPageStarted with a token URL puts up a loading dialog before the token is checked.
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://localhost/instagram/#access_token=refused", null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/instagram/#access_token=refused");
		// Waits for a new alert, distinct from the loading dialog, to be showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != loading && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Unable to login to Instagram", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(loading.isShowing());
		assertFalse(_settings.contains("instagram_access_token"));
		assertEquals("Login to Instagram", text(home, R.id.lblInstagram));
	}

	@Test
	public void amazonLoginStoresEndpointsAndProfileAndLogoutKeepsTheEndpoints() throws Exception {
		Activity home = home();
		home.findViewById(R.id.layoutAccountAmazon).performClick();
		// Amazon sign-in completes off the main thread, so the label is polled.
		waitFor(() -> text(home, R.id.lblAmazon).equals("Amazon: Stand-in User"));
		assertNotNull(_settings.getString("amazon_user_token", null));
		assertEquals(METADATA_URL, _settings.getString("amazon_endpoint_metadata", null));
		assertEquals("https://content-na.drive.amazonaws.com/cdproxy/", _settings.getString("amazon_endpoint_content", null));
		home.findViewById(R.id.layoutAccountAmazon).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> text(home, R.id.lblAmazon).equals("Login to Amazon"));
		// Logout drops the token, user id and name together.
		assertFalse(_settings.contains("amazon_user_token") || _settings.contains("amazon_user_id") || _settings.contains("amazon_name"));
		// The endpoints survive logout.
		assertEquals(METADATA_URL, _settings.getString("amazon_endpoint_metadata", null));
	}

	@Test
	public void amazonEndpointsAreFetchedAgainOnlyWhenOverADayOld() throws Exception {
		Activity home = home();
		home.findViewById(R.id.layoutAccountAmazon).performClick();
		waitFor(() -> _settings.contains("amazon_name"));
		// At 25 hours the stored endpoint is replaced by a fresh fetch, and the fetch date is
		// reset to within a minute of now.
		assertEquals(METADATA_URL, restartWithEndpointsAged(25, "https://stale.example/"));
		assertTrue(System.currentTimeMillis() - _settings.getLong("amazon_endpoint_date", 0) < 60_000);
		// At 23 hours the stored value is kept as is.
		assertEquals("https://kept.example/", restartWithEndpointsAged(23, "https://kept.example/"));
	}

	/** Stores the metadata endpoint as fetched the given hours ago, opens home again and gives the endpoint after the silent sign-in. */
	private String restartWithEndpointsAged(int hours, String metadata) throws Exception {
		// Removing amazon_name lets the wait below tell when the silent sign-in has finished. 25
		// hours gives a fetch date 90,000,000 ms before now; the long literal keeps the product in
		// long arithmetic.
		_settings.edit().putString("amazon_endpoint_metadata", metadata).remove("amazon_name")
				.putLong("amazon_endpoint_date", System.currentTimeMillis() - hours * 3_600_000L).commit();
		home();
		waitFor(() -> _settings.contains("amazon_name"));
		return _settings.getString("amazon_endpoint_metadata", null);
	}

	private Activity home() {
		Intent launch = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
		// Each call builds a new HomeActivity from the app's launch intent.
		return Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
	}

	/** Taps the Instagram row and gives the sign-in dialog's web page. */
	private static WebView instagramPage(Activity home) {
		home.findViewById(R.id.layoutAccountInstagram).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Searches the newest dialog's view tree for its WebView.
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/**
	 * Depth-first search returning the first WebView found, or null when the tree holds none.
	 */
	private static WebView find(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static void logout(Activity home, int row) {
		home.findViewById(row).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Taps the positive button, then idles so work the click posts to the main looper runs before
	 * the assertions.
	 */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
