// Stand-in for the PayPal SDK's PayPalConfiguration: environment and client id, built fluently
// and carried to PayPalService in an intent.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

public class PayPalConfiguration implements Parcelable {
	public static final String ENVIRONMENT_SANDBOX = "sandbox";
	public static final String ENVIRONMENT_PRODUCTION = "production";

	String _environment;
	String _clientId;

	public PayPalConfiguration() {
	}

	public PayPalConfiguration environment(String environment) {
		_environment = environment;
		return this;
	}

	public PayPalConfiguration clientId(String clientId) {
		_clientId = clientId;
		return this;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Only the environment and the client id are parceled, unlike the PayPal SDK's configuration,
	 * which also carries settings such as the merchant name.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_environment);
		dest.writeString(_clientId);
	}

	public static final Parcelable.Creator<PayPalConfiguration> CREATOR = new Parcelable.Creator<PayPalConfiguration>() {
		public PayPalConfiguration createFromParcel(Parcel in) {
			return new PayPalConfiguration().environment(in.readString()).clientId(in.readString());
		}

		public PayPalConfiguration[] newArray(int size) {
			return new PayPalConfiguration[size];
		}
	};
}
