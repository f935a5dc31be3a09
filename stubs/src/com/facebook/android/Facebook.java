// Stand-in for the Facebook SDK's legacy Facebook object: the app only constructs it with its
// app id.
package com.facebook.android;

public class Facebook {
	private final String _appId;

	public Facebook(String appId) {
		_appId = appId;
	}
}
