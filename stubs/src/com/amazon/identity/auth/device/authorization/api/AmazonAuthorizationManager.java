// Stand-in for Login with Amazon's AmazonAuthorizationManager: authorize signs in at once (no
// consent screen) and issues a token; the sign-in is kept in the stand-in's own shared
// preferences file so it outlives activities. Listeners are called on a new background thread,
// as the real SDK answers off the UI thread.
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.shared.APIListener;

import java.util.UUID;

public class AmazonAuthorizationManager {
	private static final String PREFERENCES_NAME = "amazon_authorization_stand_in";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_NAME = "name";
	private static final String KEY_EMAIL = "email";

	private final Context _context;

	public AmazonAuthorizationManager(Context context, Bundle options) {
		_context = context.getApplicationContext();
	}

	public void authorize(String[] scopes, Bundle options, final AuthorizationListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// Sign-in never fails or is cancelled, and scopes and options are ignored. The
				// profile saved is a fixed name and email with a random user id, whereas the real
				// manager can report an error or a cancel and returns the account's own profile.
				prefs().edit()
					.putString(KEY_TOKEN, "amzn-" + UUID.randomUUID().toString().replace("-", ""))
					.putString(KEY_USER_ID, "amzn-user-" + UUID.randomUUID().toString())
					.putString(KEY_NAME, "Stand-in User")
					.putString(KEY_EMAIL, "stand-in.user@example.com")
					.commit();
				listener.onSuccess(new Bundle());
			}
		}).start();
	}

	/**
	 * Answers onSuccess either way; the bundle holds BUNDLE_KEY.TOKEN only while signed in.
	 */
	public void getToken(String[] scopes, final APIListener listener) {
		new Thread(new Runnable() {
			public void run() {
				Bundle response = new Bundle();
				String token = prefs().getString(KEY_TOKEN, null);
				if (token != null)
					response.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val, token);
				listener.onSuccess(response);
			}
		}).start();
	}

	public void getProfile(final APIListener listener) {
		new Thread(new Runnable() {
			public void run() {
				SharedPreferences prefs = prefs();
				if (prefs.getString(KEY_TOKEN, null) == null) {
					listener.onError(new AuthError("Not signed in"));
					return;
				}
				Bundle profile = new Bundle();
				profile.putString(AuthzConstants.PROFILE_KEY.USER_ID.val, prefs.getString(KEY_USER_ID, null));
				profile.putString(AuthzConstants.PROFILE_KEY.NAME.val, prefs.getString(KEY_NAME, null));
				profile.putString(AuthzConstants.PROFILE_KEY.EMAIL.val, prefs.getString(KEY_EMAIL, null));
				Bundle response = new Bundle();
				response.putBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val, profile);
				listener.onSuccess(response);
			}
		}).start();
	}

	public void clearAuthorizationState(final APIListener listener) {
		new Thread(new Runnable() {
			public void run() {
				prefs().edit().clear().commit();
				listener.onSuccess(new Bundle());
			}
		}).start();
	}

	private SharedPreferences prefs() {
		return _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
