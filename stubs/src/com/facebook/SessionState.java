// Stand-in for the Facebook SDK's SessionState: the states the stand-in Session passes to its
// status callback.
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	OPENED_TOKEN_UPDATED
}
