// Stand-in for Login with Amazon's APIListener: result listener for getToken, getProfile and
// clearAuthorizationState.
package com.amazon.identity.auth.device.shared;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface APIListener {
	void onSuccess(Bundle response);

	void onError(AuthError ae);
}
