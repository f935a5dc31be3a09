/*
 * Shipping-address form for one order, opened with an order id extra. It fills its fields from
 * saved shipping settings. The user can clear the fields or fill them from the last GPS fix
 * through reverse geocoding. On Order it validates the required fields, saves them and opens
 * SendOrderActivity with the same order id. Whatever result SendOrderActivity returns is passed
 * back to this screen's caller, and this screen closes.
 */
package com.wellavel.GiftShop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.util.GeoUtil;
import com.wellavel.GiftShop.util.MixpanelMessage;
import com.wellavel.GiftShopmp.R;

import java.util.List;
import java.util.Locale;

public class AddressActivity extends ActivityBase {
	
	private TextView _lblClear;
	private TextView _lblCurrentLocation;
	private TextView _lblOrder;
	private ProgressBar _progressSpinner;
	private EditText _txtName;
	private EditText _txtStreet1;
	private EditText _txtStreet2;
	private EditText _txtCity;
	private EditText _txtState;
	private EditText _txtZipCode;
	private EditText _txtEmail;
	private EditText _txtCountry;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Replaces the default layout that ActivityBase.onCreate set.
    	setContentView(R.layout.activity_address);
    	
    	// Extras must be present; the order id is kept final so the Order click listener can
    	// forward it.
    	final String orderID = getIntent().getExtras().getString(GiftShopApplication.EXTRA_ORDERID);
       	MixpanelMessage mpmsg = new MixpanelMessage("get-shipping-info");
 	  	mpmsg.send(getApplicationContext());
        
    	_lblOrder = (TextView)findViewById(R.id.lblOrder);
    	_lblClear = (TextView)findViewById(R.id.lblClear);
    	_lblCurrentLocation = (TextView)findViewById(R.id.lblCurrentLocation);
    	_progressSpinner = (ProgressBar)findViewById(R.id.progressSpinner);
       	_txtName = (EditText)findViewById(R.id.txtName);
    	_txtStreet1 = (EditText)findViewById(R.id.txtStreet1);
    	_txtStreet2 = (EditText)findViewById(R.id.txtStreet2);
    	_txtCity = (EditText)findViewById(R.id.txtCity);
    	_txtState = (EditText)findViewById(R.id.txtState);
    	_txtZipCode = (EditText)findViewById(R.id.txtZipCode);
       	_txtEmail = (EditText)findViewById(R.id.txtEmail);
    	_txtCountry = (EditText)findViewById(R.id.txtCountry);
    	
		SharedPreferences settings = getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, MODE_PRIVATE);
		populateFromSetting(settings, GiftShopApplication.SETTING_SHIPPING_NAME, _txtName);
		populateFromSetting(settings, GiftShopApplication.SETTING_SHIPPING_STREET1, _txtStreet1);
		populateFromSetting(settings, GiftShopApplication.SETTING_SHIPPING_STREET2, _txtStreet2);
		populateFromSetting(settings, GiftShopApplication.SETTING_SHIPPING_CITY, _txtCity);
		populateFromSetting(settings, GiftShopApplication.SETTING_SHIPPING_STATE, _txtState);
		populateFromSetting(settings, GiftShopApplication.SETTING_SHIPPING_ZIPCODE, _txtZipCode);
		populateFromSetting(settings, GiftShopApplication.SETTING_SHIPPING_EMAIL, _txtEmail);
		populateFromSetting(settings, GiftShopApplication.SETTING_SHIPPING_COUNTRY, _txtCountry);
    	
    	_lblOrder.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Because && short-circuits, only the first failing field shows a dialog. Street 2
    			// is optional and is not checked. The email field gets the format check because
    			// its name is "email".
    			if (validate(_txtName, "name") && validate(_txtStreet1, "street") && validate(_txtCity, "city") && validate(_txtState, "state")
    					 && validate(_txtZipCode, "zip code") && validate(_txtEmail, "email") && validate(_txtCountry, "country")) {
					// The application context opens the same named private file as the activity
					// does, so the values land in the same store.
					SharedPreferences settings = getApplicationContext().getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, MODE_PRIVATE);		        	
					saveSetting(settings, GiftShopApplication.SETTING_SHIPPING_NAME, _txtName);
					saveSetting(settings, GiftShopApplication.SETTING_SHIPPING_STREET1, _txtStreet1);
					saveSetting(settings, GiftShopApplication.SETTING_SHIPPING_STREET2, _txtStreet2);
					saveSetting(settings, GiftShopApplication.SETTING_SHIPPING_CITY, _txtCity);
					saveSetting(settings, GiftShopApplication.SETTING_SHIPPING_STATE, _txtState);
					saveSetting(settings, GiftShopApplication.SETTING_SHIPPING_ZIPCODE, _txtZipCode);
					saveSetting(settings, GiftShopApplication.SETTING_SHIPPING_EMAIL, _txtEmail);
					saveSetting(settings, GiftShopApplication.SETTING_SHIPPING_COUNTRY, _txtCountry);   
		            Intent intent = new Intent(getApplicationContext(), SendOrderActivity.class);
		            intent.putExtra(GiftShopApplication.EXTRA_ORDERID, orderID);
		            // Request code 0; any result is handled by onActivityResult below.
		            startActivityForResult(intent, 0);
    			}
    		}
    	});
    	
    	// Clears only the screen; the saved values stay until the next successful Order.
    	_lblClear.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    	    	_txtName.setText("");
    	    	_txtStreet1.setText("");
    	    	_txtStreet2.setText("");
    	    	_txtCity.setText("");
    	    	_txtState.setText("");
    	    	_txtZipCode.setText("");
    	    	_txtEmail.setText("");
    	    	_txtCountry.setText("");
    		}
    	});
    	
    	_lblCurrentLocation.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    		   	MixpanelMessage mpmsg = new MixpanelMessage("load-location");
     	  	    mpmsg.send(getApplicationContext());
    			// The link is hidden and the spinner shown while the lookup runs; onPostExecute
    			// swaps them back.
    			new AddressLookupTask().execute();
    			_lblCurrentLocation.setVisibility(View.GONE); 
    			_progressSpinner.setVisibility(View.VISIBLE); 
    		}
    	});
    }
    
    /**
     * Empty text removes the key instead of storing "", so populateFromSetting shows an empty
     * field either way.
     */
    private void saveSetting(SharedPreferences settings, String preferenceName, EditText txtField) {
    	if (txtField.getText().toString().length() > 0)
    		settings.edit().putString(preferenceName, txtField.getText().toString()).commit();
    	else
    		settings.edit().remove(preferenceName).commit();
    }
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("activityresult", String.format("%s %d %d", getClass().getName(), requestCode, resultCode));
		setResult(resultCode);
		finish();
    }
	
	/**
	 * doInBackground runs on a worker thread and onPostExecute on the UI thread, so the fields are
	 * touched only in onPostExecute.
	 */
	class AddressLookupTask extends AsyncTask<Void, Void, Address> {
		@Override
		public Address doInBackground(Void... params) {
			Address address = null;
			try {					
			    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			    // Uses only the last GPS fix and requests no new one; with no fix the result stays
			    // null. Exceptions, such as a missing permission or a geocoder I/O error, are
			    // logged and also give null.
			    Location location = locationManager.getLastKnownLocation("gps");
			    if (location != null) {
			        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
		            // Asks for at most one match; an empty list leaves the address null.
		            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		            if (addresses.size() == 1)
		            	address = addresses.get(0);
			    }
			} catch (Exception ex) {
				Log.e(getClass().getName(), "error", ex);
			}
			return address;
		}
		
		public void onPostExecute(Address address) {
			_lblCurrentLocation.setVisibility(View.VISIBLE); 
	    	_progressSpinner.setVisibility(View.GONE);
	    	if (address != null) {
	    		MixpanelMessage mpmsg = new MixpanelMessage("got-current-location");
	    		mpmsg.send(getApplicationContext());
				// Overwrites street 1, city, state, zip code and country; name, street 2 and email
				// keep what the user typed. State goes through GeoUtil.getStateAbbreviation.
				// Country is the ISO two-letter code.
				_txtStreet1.setText(address.getAddressLine(0)); 
				_txtCity.setText(address.getLocality()); 
				_txtState.setText(GeoUtil.getStateAbbreviation(address.getAdminArea())); 
				_txtZipCode.setText(address.getPostalCode()); 
				_txtCountry.setText(address.getCountryCode());
				AlertDialog.Builder builder = new AlertDialog.Builder(AddressActivity.this);
            	builder.setMessage("Make sure the address I got is accurate - especially the street address.")
            		   .setTitle("I got your address")
            		   .setCancelable(false)
            		   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            			   @Override
            			   public void onClick(DialogInterface dialog, int id) {
            				   dialog.cancel();
            			   } 
            		   });
            	AlertDialog alert = builder.create();
            	alert.show();
			} else {
				MixpanelMessage mpmsg = new MixpanelMessage("failed-getting-location");
				mpmsg.send(getApplicationContext());
			}
		}
	};
}
