// Stand-in for Mixpanel's MixpanelAPI: one instance per token; tracked events are only logged,
// nothing is sent.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * getInstance ignores the context, and a null token is stored as a key, unlike Mixpanel, which
 * returns null when the context or the token is null.
 */
public class MixpanelAPI {
	private static final Map<String, MixpanelAPI> _instances = new HashMap<String, MixpanelAPI>();

	private final String _token;

	private MixpanelAPI(String token) {
		_token = token;
	}

	public static synchronized MixpanelAPI getInstance(Context context, String token) {
		MixpanelAPI instance = _instances.get(token);
		if (instance == null) {
			instance = new MixpanelAPI(token);
			_instances.put(token, instance);
		}
		return instance;
	}

	public void track(String eventName, JSONObject properties) {
		Log.d("MixpanelAPI", "track " + eventName + " " + properties);
	}
}
