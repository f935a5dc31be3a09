// Stand-in for Login with Amazon's AuthorizationListener: result listener for authorize.
package com.amazon.identity.auth.device.authorization.api;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface AuthorizationListener {
	void onSuccess(Bundle response);

	void onError(AuthError ae);

	void onCancel(Bundle response);
}
