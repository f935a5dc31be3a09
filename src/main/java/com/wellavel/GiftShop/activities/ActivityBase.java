/*
 * Base activity for the app's screens. It locks phones to portrait, adds slide animations to
 * forward and back navigation, and runs sign-in flows for Amazon, Facebook and Instagram, saving
 * what each returns in the shared preferences file. Subclasses start a flow with amazonAuthorize,
 * facebookAuthorize or instagramAuthorize, and react by overriding the empty amazonAuthorized,
 * facebookAuthorized and instagramAuthorized hooks. The Amazon flow chains listeners: authorize,
 * then AmazonAuthorizeListener requests a token. AmazonTokenListener then refreshes stale endpoint
 * URLs, saves the token and requests the profile, and AmazonProfileListener saves the profile and
 * reports success. The Amazon manager exists only in HomeActivity and PhotoActivity, and only when
 * the amazon_login resource flag is set.
 */
package com.wellavel.GiftShop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;
import com.facebook.Session;
import com.facebook.SessionState;
import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.api.ApiClient;
import com.wellavel.GiftShop.api.valueobjects.Amazon.EndpointResponse;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBUser;
import com.wellavel.GiftShop.instagram.InstagramLoginDialog;
import com.wellavel.GiftShopmp.R;

import java.util.Arrays;
import java.util.Date;

public class ActivityBase extends Activity {
	/**
	 * The same scopes are sent on authorize and on every token request, so the two requests ask
	 * for identical access.
	 */
	private static final String[] AMAZON_SCOPES = {"profile", "postal_code", "clouddrive:read"};
	
	protected AmazonAuthorizationManager _amazonAuthManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The orientation is requested before any layout is set; activity_home is only a default
		// that subclasses replace with their own setContentView.
		setPhonePortraitOnly();
		setContentView(R.layout.activity_home);
		
		String className = getClass().getName();
		try {
			// The match is on the class-name suffix, so renaming HomeActivity or PhotoActivity
			// silently turns Amazon off for them. Any failure, in the resource lookup or in the
			// constructor, is logged and leaves the manager null.
			if (getResources().getBoolean(R.bool.amazon_login) && 
				(className.endsWith(".HomeActivity") || className.endsWith(".PhotoActivity")))
			{
				_amazonAuthManager = new AmazonAuthorizationManager(this, Bundle.EMPTY);
			}
		} catch (Exception ex) {
			Log.e(getClass().getName(), "Unable to create AmazonAuthorizationManager", ex);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences settings = getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, MODE_PRIVATE);
		// Each time HomeActivity starts with a saved token, it quietly requests a fresh one. That
		// reruns the token and profile listeners, which end in amazonAuthorized.
		if (_amazonAuthManager != null && getClass().getName().endsWith(".HomeActivity")) {
			if (settings.getString(GiftShopApplication.SETTING_AMAZON_USER_TOKEN, null) != null) {
				_amazonAuthManager.getToken(AMAZON_SCOPES, new AmazonTokenListener());
			}
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Only calls through this one-argument overload get the right-slide animation;
		// startActivityForResult calls are not routed here.
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Hands the Facebook login result to the active session so that the StatusCallback
		// registered in facebookAuthorize fires; without this the login never completes.
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back finishes the activity directly instead of calling super, so that the reverse slide
		// can be applied.
		finish();
		overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
	}
	
	protected void setPhonePortraitOnly() {
		// Only small and normal screens are locked to portrait; large and xlarge screens keep free
		// rotation.
		boolean tablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		if (!tablet && !large)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
	}
	
	protected void amazonAuthorize() {
		try {
			// Any exception here ends in the error dialog. That includes calls from activities
			// where the manager was never created, because there the field is null.
			_amazonAuthManager.authorize(AMAZON_SCOPES, Bundle.EMPTY, new AmazonAuthorizeListener());
		} catch (Exception ex) {
			Log.e(getClass().getName(), "_amazonAuthManager.authorize error", ex);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error")
				   .setMessage("Unable to sign in to Amazon.")
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog,	int which) {
					   }
				   });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Hook called with the outcome of the Amazon chain; the default does nothing.
	 */
	protected void amazonAuthorized(boolean success) {
	}
	
	@SuppressWarnings("deprecation")
	protected void facebookAuthorize() {
		// allowLoginUI is true, so the login screen may appear. The callback can run on several
		// state changes, but only an opened session saves anything. It stores the token and expiry
		// in milliseconds, then uses the saved token to fetch the user's name before calling
		// facebookAuthorized.
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					// Missing user_photos permission is requested, but the code goes on without
					// waiting and saves the current token. The callback may run again once the
					// request finishes.
					if (!session.getPermissions().contains("user_photos")) {
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(ActivityBase.this, Arrays.asList("user_photos"));
						session.requestNewReadPermissions(newPermissionsRequest);
		            }				
					SharedPreferences settings = getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, MODE_PRIVATE);
	      			settings.edit().putString(GiftShopApplication.SETTING_FACEBOOK_ACCESS_TOKEN, session.getAccessToken()).commit();
	      			settings.edit().putLong(GiftShopApplication.SETTING_FACEBOOK_ACCESS_EXPIRES, session.getExpirationDate().getTime()).commit();
	      			FBUser fbUser = ApiClient.getFBUser(ActivityBase.this, settings.getString(GiftShopApplication.SETTING_FACEBOOK_ACCESS_TOKEN, null));
	      			settings.edit().putString(GiftShopApplication.SETTING_FACEBOOK_NAME, fbUser.name).commit();
	      			facebookAuthorized();
				}
			}
		});
	}
	
	protected void facebookAuthorized() {
	}

	/**
	 * Success is judged only by whether the Instagram token key is present when the dialog closes,
	 * so a token saved by an earlier login also counts.
	 */
	protected void instagramAuthorize() { 	
    	InstagramLoginDialog dlg = new InstagramLoginDialog(this);
    	dlg.show();
    	dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				SharedPreferences settings = getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, MODE_PRIVATE);
				if (settings.contains(GiftShopApplication.SETTING_INSTAGRAM_ACCESS_TOKEN))
					instagramAuthorized();
			}
    	});
	}
	
	protected void instagramAuthorized() {
	}

	/**
	 * Returns false and shows a non-cancelable dialog when the field is empty. When fieldName is
	 * exactly "email", it also fails on text that does not match Patterns.EMAIL_ADDRESS. fieldName
	 * both picks that rule and fills the message, for example "Missing zip code".
	 */
	protected boolean validate(EditText txtField, String fieldName) {
		boolean ret = false;
		if (txtField.getText().length() == 0 || (fieldName.equals("email") && !Patterns.EMAIL_ADDRESS.matcher(txtField.getText()).matches())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please enter your " + fieldName)
				   .setTitle("Missing " + fieldName)
				   .setCancelable(false)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					        dialog.cancel();
					   }
				   });
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			ret = true;
		}
		return ret;
	}
	
	protected void populateFromSetting(SharedPreferences settings, String preferenceName, EditText txtField) {
		// A missing key shows as empty text.
		txtField.setText(settings.getString(preferenceName, ""));
	}
	
	/**
	 * Removes only the four Amazon identity keys; the cached endpoint URLs and their date stay.
	 */
	protected void clearAmazonSettings() {
		SharedPreferences settings = getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, MODE_PRIVATE);
		settings.edit().remove(GiftShopApplication.SETTING_AMAZON_USER_TOKEN).commit();
		settings.edit().remove(GiftShopApplication.SETTING_AMAZON_USER_ID).commit();
		settings.edit().remove(GiftShopApplication.SETTING_AMAZON_NAME).commit();
		settings.edit().remove(GiftShopApplication.SETTING_AMAZON_EMAIL_ADDRESS).commit();
	}
	
	/**
	 * Handles a token from authorize or from onStart. Success returns early and leaves the hook to
	 * the profile listener; every failure path clears the Amazon settings and reports false.
	 */
	private class AmazonTokenListener implements APIListener {
		public void onSuccess(Bundle response) {
			SharedPreferences settings = getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, MODE_PRIVATE);
			String token = response.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
			if (token != null) {
				if (getApplicationContext().getResources().getBoolean(R.bool.is_dev))
					Log.d(getClass().getName(), "token received");			
				try {
					long amazonEndpointDate = settings.getLong(GiftShopApplication.SETTING_AMAZON_ENDPOINT_DATE, 0);
					// 1000*60*60*24 is 86,400,000 ms, one day. Endpoints are fetched when never
					// saved (date 0) or when the saved date is older; for example, one saved 25
					// hours ago is refreshed. This happens before the token is saved, so a failed
					// endpoint call means no token is stored.
					if (amazonEndpointDate == 0 || ((new Date().getTime() - amazonEndpointDate) > (1000 * 60 * 60 * 24))) { 			
						EndpointResponse endpointResponse = ApiClient.getAmazonEndpoints(getApplicationContext(), token);
						settings.edit().putString(GiftShopApplication.SETTING_AMAZON_ENDPOINT_METADATA, endpointResponse.metadataUrl).commit();
						settings.edit().putString(GiftShopApplication.SETTING_AMAZON_ENDPOINT_CONTENT, endpointResponse.contentUrl).commit();
						settings.edit().putLong(GiftShopApplication.SETTING_AMAZON_ENDPOINT_DATE, new Date().getTime()).commit();
					}
					settings.edit().putString(GiftShopApplication.SETTING_AMAZON_USER_TOKEN, token).commit();
					ActivityBase.this._amazonAuthManager.getProfile(new AmazonProfileListener());
					return;
				} catch (Exception ex) {
			    	Log.e(getClass().getName(), "Amazon API error", ex);
				}	
			}  	
			clearAmazonSettings();
			amazonAuthorized(false);
		}
		/**
		 * Token errors clear the settings but do not call amazonAuthorized.
		 */
		public void onError(AuthError ae) {
			clearAmazonSettings();
		}
	}
	
	private class AmazonProfileListener implements APIListener {
		public void onSuccess(final Bundle response) {
			// Copies user id, name and email from the profile bundle into preferences before
			// reporting success, so the hook can read them.
			Bundle profileBundle = response.getBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val);
			SharedPreferences settings = getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, MODE_PRIVATE);
			settings.edit().putString(GiftShopApplication.SETTING_AMAZON_USER_ID, profileBundle.getString(AuthzConstants.PROFILE_KEY.USER_ID.val)).commit();				
			settings.edit().putString(GiftShopApplication.SETTING_AMAZON_NAME, profileBundle.getString(AuthzConstants.PROFILE_KEY.NAME.val)).commit();				
			settings.edit().putString(GiftShopApplication.SETTING_AMAZON_EMAIL_ADDRESS, profileBundle.getString(AuthzConstants.PROFILE_KEY.EMAIL.val)).commit();				
			ActivityBase.this.amazonAuthorized(true);
		}
		public void onError(AuthError ae) {
			ActivityBase.this.amazonAuthorized(false);
		}
	}
		
	/**
	 * A successful authorize only starts the token request; cancelling does nothing and calls no
	 * hook.
	 */
	protected class AmazonAuthorizeListener implements AuthorizationListener {
		public void onSuccess(Bundle response) {
			_amazonAuthManager.getToken(AMAZON_SCOPES, new AmazonTokenListener());
		}

		public void onError(AuthError ae) {
			ActivityBase.this.amazonAuthorized(false);
		}

		public void onCancel(Bundle response) {
		}
	}	
}
