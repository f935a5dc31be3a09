// Stand-in for the Facebook SDK's Session: opens at once with an issued access token and expiry
// date (no login screen), keeps one active session for the process, and grants the read
// permissions asked for, calling the status callback again afterwards.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;

	/**
	 * Every opened session expires a fixed 60 days after opening (60 × 24 × 60 × 60 × 1000 =
	 * 5,184,000,000 ms), and its token is random, whereas a real session takes both from
	 * Facebook's login answer.
	 */
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	private static Session _activeSession = null;

	private SessionState _state = SessionState.CREATED;
	private String _accessToken = null;
	private Date _expirationDate = null;
	private final List<String> _permissions = new ArrayList<String>();
	private StatusCallback _callback = null;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final Activity _activity;
		final List<String> _permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			_activity = activity;
			_permissions = permissions;
		}
	}

	/**
	 * Opens (or reuses) the active session and calls the callback on the calling thread before
	 * returning. allowLoginUI is accepted but not needed: there is no login screen.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (_activeSession == null)
			_activeSession = new Session();
		Session session = _activeSession;
		if (!session.isOpened()) {
			session._accessToken = "fb-" + UUID.randomUUID().toString().replace("-", "");
			session._expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
			session._state = SessionState.OPENED;
		}
		session._callback = callback;
		callback.call(session, session._state, null);
		return session;
	}

	public static Session getActiveSession() {
		return _activeSession;
	}

	/**
	 * Nothing to deliver: the stand-in never starts a login activity.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return _state == SessionState.OPENED || _state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(_permissions);
	}

	/**
	 * Grants the permissions at once; the callback runs again afterwards, posted to the calling
	 * thread's looper (like a permission screen's answer, and not inside the running callback).
	 */
	public void requestNewReadPermissions(NewPermissionsRequest request) {
		for (String permission : request._permissions) {
			if (!_permissions.contains(permission))
				_permissions.add(permission);
		}
		_state = SessionState.OPENED_TOKEN_UPDATED;
		final StatusCallback callback = _callback;
		if (callback == null)
			return;
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		new Handler(looper).post(new Runnable() {
			public void run() {
				callback.call(Session.this, _state, null);
			}
		});
	}

	public String getAccessToken() {
		return _accessToken;
	}

	public Date getExpirationDate() {
		return _expirationDate;
	}
}
