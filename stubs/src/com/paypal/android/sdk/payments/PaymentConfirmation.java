// Stand-in for the PayPal SDK's PaymentConfirmation: an issued payment id for a payment, given
// back by PaymentActivity; toJSONObject gives the confirmation document the app stores and sends.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class PaymentConfirmation implements Parcelable {
	private final String _environment;
	private final PayPalPayment _payment;
	private final String _paymentId;
	private final String _createTime;

	PaymentConfirmation(String environment, PayPalPayment payment) {
		this(environment, payment, "PAY-" + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US), now());
	}

	private PaymentConfirmation(String environment, PayPalPayment payment, String paymentId, String createTime) {
		_environment = environment;
		_payment = payment;
		_paymentId = paymentId;
		_createTime = createTime;
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	public JSONObject toJSONObject() {
		try {
			JSONObject client = new JSONObject()
				.put("environment", _environment)
				.put("paypal_sdk_version", "stand-in")
				.put("platform", "Android")
				.put("product_name", "PayPal SDK stand-in");
			// The state is always approved and the create time is taken locally when the
			// confirmation is made, whereas a real confirmation carries PayPal's own answer.
			JSONObject response = new JSONObject()
				.put("create_time", _createTime)
				.put("id", _paymentId)
				.put("intent", _payment._intent)
				.put("state", "approved");
			JSONObject payment = new JSONObject()
				.put("amount", _payment._amount.toPlainString())
				.put("currency_code", _payment._currency)
				.put("short_description", _payment._description);
			JSONObject restApi = new JSONObject()
				.put("payment_id", _paymentId)
				.put("state", "approved");
			return new JSONObject()
				.put("response_type", "payment")
				.put("client", client)
				.put("response", response)
				.put("payment", payment)
				.put("proof_of_payment", new JSONObject().put("rest_api", restApi));
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_environment);
		dest.writeParcelable(_payment, flags);
		dest.writeString(_paymentId);
		dest.writeString(_createTime);
	}

	public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>() {
		public PaymentConfirmation createFromParcel(Parcel in) {
			String environment = in.readString();
			PayPalPayment payment = in.readParcelable(PayPalPayment.class.getClassLoader());
			return new PaymentConfirmation(environment, payment, in.readString(), in.readString());
		}

		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
