/*
 * Collects contact details and a description for a problem with one order and sends them to the
 * service in the background. The order id comes from the launching extras and is shown on screen,
 * and name and email are prefilled from saved shipping settings. Tapping send validates all four
 * fields, shows a progress bar and runs ReportIssueTask. Its result picks either a thank-you
 * dialog that closes the screen or an error dialog that leaves the form open for another try.
 */
package com.wellavel.GiftShop.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.api.ApiClient;
import com.wellavel.GiftShop.api.valueobjects.Issue;
import com.wellavel.GiftShop.api.valueobjects.ServiceResponse;
import com.wellavel.GiftShopmp.R;

public class ProblemActivity extends ActivityBase {
	private String _orderID;
	private EditText _txtName;
	private EditText _txtEmail;
	private EditText _txtPhone;
	private EditText _txtDetails;
	private ProgressBar _progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem);

		Bundle bundle = getIntent().getExtras();
		_orderID = bundle.getString(GiftShopApplication.EXTRA_ORDERID);

		final TextView lblSend = (TextView) findViewById(R.id.lblSend);
		_progressBar = (ProgressBar) findViewById(R.id.progressBar);
		_txtName = (EditText) findViewById(R.id.txtName);
		_txtEmail = (EditText) findViewById(R.id.txtEmail);
		_txtPhone = (EditText) findViewById(R.id.txtPhone);
		_txtDetails = (EditText) findViewById(R.id.txtDetails);

		final TextView lblOrderID = (TextView) findViewById(R.id.lblOrderID);
		lblOrderID.setText(_orderID);

		SharedPreferences settings = getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, MODE_PRIVATE);

		populateFromSetting(settings, GiftShopApplication.SETTING_SHIPPING_NAME, _txtName);
		populateFromSetting(settings, GiftShopApplication.SETTING_SHIPPING_EMAIL, _txtEmail);
		
		lblSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The && chain stops at the first validate call that returns false, so later
				// fields go unchecked and the task does not start until all four pass.
				if (validate(_txtName, "name") && validate(	_txtEmail, "email")
						&& validate(_txtPhone, "phone")	&& validate(_txtDetails, "details")) {
					_progressBar.setVisibility(View.VISIBLE);
					new ReportIssueTask().execute();
				}
			}
		});
	}

	class ReportIssueTask extends AsyncTask<Void, Void, ServiceResponse> {
		@Override
		public ServiceResponse doInBackground(Void... args) {
			// Stays null if building or sending the issue throws, and onPostExecute treats null as
			// a failure.
			ServiceResponse sr = null;

			try {
				Issue issue = new Issue();
				issue.OrderID = _orderID;
				// The tenant id comes from a string resource, not from the order.
				issue.TenantID = getApplicationContext().getResources().getString(R.string.tenant_id);

				String name = _txtName.getText().toString();

				// The name is split at its first space: "Ann Marie Lee" gives FirstName "Ann" and
				// LastName "Marie Lee". A name with no space goes wholly into LastName, and
				// FirstName is left unset.
				if (name.indexOf(" ") > -1) {
					issue.FirstName = name.substring(0, name.indexOf(" ")).trim();
					issue.LastName = name.substring(name.indexOf(" ")).trim();
				} else {
					issue.LastName = name;
				}
				issue.EmailAddress = _txtEmail.getText().toString();
				issue.PhoneNumber = _txtPhone.getText().toString();
				issue.Description = _txtDetails.getText().toString();

				sr = ApiClient.reportIssue(getApplicationContext(), issue);
			} catch (Exception e) {
				Log.e(getClass().getName(), "error", e);
			}

			return sr;
		}

		@Override
		public void onPostExecute(ServiceResponse sr) {			
			// Hidden before either dialog is shown, so the bar never stays up after the request
			// ends.
			_progressBar.setVisibility(View.GONE);
			
			// A Result of 0 counts as success. Any other value, or a null response, shows the
			// error dialog.
			if (sr != null && sr.Result == 0) {				
				AlertDialog.Builder builder = new AlertDialog.Builder(ProblemActivity.this);
				builder.setMessage("We will contact you soon.")
				.setTitle("Thanks")
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ProblemActivity.this);
				builder.setMessage("Unable to report issue, please try again later.")
				.setTitle("Error")
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							// Only dismisses the dialog, so the entered text stays and the user
							// can send again.
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
