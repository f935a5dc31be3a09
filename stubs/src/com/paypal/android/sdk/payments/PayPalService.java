// Stand-in for the PayPal SDK's PayPalService: a started service that only keeps the
// configuration it was started with (PaymentActivity reports its environment).
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service {
	public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

	static PayPalConfiguration _configuration = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			PayPalConfiguration configuration = intent.getParcelableExtra(EXTRA_PAYPAL_CONFIGURATION);
			if (configuration != null)
				_configuration = configuration;
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
