/*
 * Exercises AddressActivity with a fresh random order id per test. A saved shipping address fills
 * the form. Order checks fields in a fixed order, then saves and starts SendOrderActivity with
 * that id. Clear empties only the form. The current-location label fills the address from a
 * geocoder answer supplied by a shadow.
 */
package com.wellavel.GiftShop.activities;

import static com.wellavel.GiftShop.activities.CartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShopmp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@RunWith(GiftShopTestRunner.class)
public class AddressTest {
	/**
	 * FIELDS, KEYS and SAVED are parallel: one index is one form field, its settings key and a
	 * saved value.
	 */
	private static final int[] FIELDS = {R.id.txtName, R.id.txtStreet1, R.id.txtStreet2, R.id.txtCity, R.id.txtState, R.id.txtZipCode, R.id.txtEmail, R.id.txtCountry};
	private static final String[] KEYS = {"shipping_name", "shipping_street1", "shipping_street2", "shipping_city", "shipping_state", "shipping_zipcode", "shipping_email", "shipping_country"};
	private static final String[] SAVED = {"Ann Lee", "1 Elm St", "Apt 2", "Dallas", "TX", "75201", "ann@example.com", "US"};
	/**
	 * Random, so the forwarded extra can only match if the screen passes it through.
	 */
	private final String _orderId = UUID.randomUUID().toString();
	private AddressActivity _address;

	/** Robolectric's ShadowGeocoder is final and answers per instance; the screen's own instance is out of reach. */
	@Implements(Geocoder.class)
	public static class AnsweringGeocoder {
		/**
		 * Static, so the test fills it before tapping and every Geocoder instance returns the same
		 * list.
		 */
		static final List<Address> ANSWER = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Any coordinates and any max count give the list as it stands.
			return ANSWER;
		}
	}

	@Before
	public void setUp() {
		// Grants fine and coarse location before each test so the current-location path can run.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	private SharedPreferences settings() {
		return context().getSharedPreferences("giftShopPreferences1", Context.MODE_PRIVATE);
	}

	private void open() {
		_address = Robolectric.buildActivity(AddressActivity.class,
				new Intent(context(), AddressActivity.class).putExtra("extra_orderid", _orderId)).setup().get();
	}

	private EditText field(int id) {
		return (EditText) _address.findViewById(id);
	}

	private String orderTapTitle() {
		// Clears the previous alert, so null means this tap raised none, which the tests read as
		// the form accepted.
		ShadowAlertDialog.reset();
		_address.findViewById(R.id.lblOrder).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void savedValuesFillTheFormAndOrderSavesAndGoesOn() {
		SharedPreferences.Editor editor = settings().edit();
		for (int i = 0; i < KEYS.length; i++)
			editor.putString(KEYS[i], SAVED[i]);
		editor.commit();
		open();
		for (int i = 0; i < FIELDS.length; i++)
			assertEquals(SAVED[i], field(FIELDS[i]).getText().toString());
		// An emptied field is removed from settings rather than stored empty, as checked below.
		field(R.id.txtStreet2).setText("");
		field(R.id.txtCity).setText("Austin");
		assertNull(orderTapTitle());
		assertFalse(settings().contains("shipping_street2"));
		assertEquals("Austin", settings().getString("shipping_city", null));
		assertEquals("Ann Lee", settings().getString("shipping_name", null));
		Intent send = shadowOf(_address).getNextStartedActivity();
		assertEquals(SendOrderActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(_orderId, send.getStringExtra("extra_orderid"));
	}

	@Test
	public void firstMissingFieldIsNamedAndClearEmptiesOnlyTheForm() {
		settings().edit().putString("shipping_name", "Kept").commit();
		open();
		field(R.id.txtName).setText("");
		field(R.id.txtEmail).setText("ann@");
		// Expected order of the messages; street2 is the only field left out.
		String[] missing = {"name", "street", "city", "state", "zip code", "email", "country"};
		int[] ids = {R.id.txtName, R.id.txtStreet1, R.id.txtCity, R.id.txtState, R.id.txtZipCode, R.id.txtEmail, R.id.txtCountry};
		for (int i = 0; i < ids.length; i++) {
			assertEquals("Missing " + missing[i], orderTapTitle());
			// Index 5 is the email field, which gets a full address because "ann@" was rejected.
			field(ids[i]).setText(i == 5 ? "ann@example.com" : "x");
		}
		// Every check had failed until the last field was filled, so no activity was started.
		assertNull(shadowOf(_address).getNextStartedActivity());
		_address.findViewById(R.id.lblClear).performClick();
		for (int id : FIELDS)
			assertEquals("", field(id).getText().toString());
		// Clear leaves the saved settings untouched.
		assertEquals("Kept", settings().getString("shipping_name", null));
	}

	@Test
	@Config(shadows = AnsweringGeocoder.class)
	public void currentLocationFillsTheAddressOrReportsNothing() throws Exception {
		// An empty answer first, so the lookup finds no address.
		AnsweringGeocoder.ANSWER.clear();
		open();
		field(R.id.txtName).setText("Ann Lee");
		_address.findViewById(R.id.lblCurrentLocation).performClick();
		// The label comes back when the lookup ends, and the spinner is gone by then.
		waitFor(() -> _address.findViewById(R.id.lblCurrentLocation).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, _address.findViewById(R.id.progressSpinner).getVisibility());
		// Finding nothing raises no alert and leaves the fields unchanged.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", field(R.id.txtCity).getText().toString());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.27);
		fix.setLongitude(-97.74);
		// A last known GPS fix gives the lookup coordinates to hand to the geocoder.
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address found = new Address(Locale.US);
		found.setAddressLine(0, "100 Congress Ave");
		found.setLocality("Austin");
		found.setAdminArea("Texas");
		found.setPostalCode("78701");
		found.setCountryCode("US");
		AnsweringGeocoder.ANSWER.add(found);
		_address.findViewById(R.id.lblCurrentLocation).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("I got your address", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The typed name stays, Texas is filled in as TX, and street2 and email stay empty.
		String[] expected = {"Ann Lee", "100 Congress Ave", "", "Austin", "TX", "78701", "", "US"};
		for (int i = 0; i < FIELDS.length; i++)
			assertEquals(expected[i], field(FIELDS[i]).getText().toString());
	}
}
