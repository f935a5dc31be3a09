// Stand-in for the PayPal SDK's PayPalPayment: amount, currency, description and intent of a
// payment, carried to PaymentActivity in an intent.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class PayPalPayment implements Parcelable {
	public static final String PAYMENT_INTENT_SALE = "sale";

	final BigDecimal _amount;
	final String _currency;
	final String _description;
	final String _intent;

	public PayPalPayment(BigDecimal amount, String currency, String description, String intent) {
		_amount = amount;
		_currency = currency;
		_description = description;
		_intent = intent;
	}

	/**
	 * Checks only for nulls and a positive amount, unlike the PayPal SDK's isProcessable, which
	 * also rejects an unknown currency code.
	 */
	boolean isValid() {
		return _amount != null && _amount.signum() > 0 && _currency != null && _description != null && _intent != null;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_amount == null ? null : _amount.toString());
		dest.writeString(_currency);
		dest.writeString(_description);
		dest.writeString(_intent);
	}

	public static final Parcelable.Creator<PayPalPayment> CREATOR = new Parcelable.Creator<PayPalPayment>() {
		public PayPalPayment createFromParcel(Parcel in) {
			String amount = in.readString();
			return new PayPalPayment(amount == null ? null : new BigDecimal(amount), in.readString(), in.readString(), in.readString());
		}

		public PayPalPayment[] newArray(int size) {
			return new PayPalPayment[size];
		}
	};
}
