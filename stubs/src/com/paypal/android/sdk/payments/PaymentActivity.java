// Stand-in for the PayPal SDK's PaymentActivity: shows nothing and finishes at once. It answers
// unpaid (RESULT_CANCELED) unless a test has called answerPaidForTest(true); then it answers
// RESULT_OK with a PaymentConfirmation. A missing or invalid payment gives RESULT_EXTRAS_INVALID.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
	public static final int RESULT_EXTRAS_INVALID = 2;

	private static boolean _answerPaid = false;

	/**
	 * Only tests call this: true makes the following payments answer paid, false unpaid again.
	 */
	public static void answerPaidForTest(boolean paid) {
		_answerPaid = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayPalPayment payment = getIntent().getParcelableExtra(EXTRA_PAYMENT);
		if (payment == null || !payment.isValid()) {
			setResult(RESULT_EXTRAS_INVALID);
		} else if (_answerPaid) {
			PayPalConfiguration configuration = PayPalService._configuration;
			Intent data = new Intent();
			data.putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(configuration == null ? null : configuration._environment, payment));
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
