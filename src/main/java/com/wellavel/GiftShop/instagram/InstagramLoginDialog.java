/*
 * Shows the Instagram sign-in page in a WebView inside a dialog whose size depends on screen
 * orientation, and watches for the redirect to the app's callback URL. When that redirect arrives,
 * the access token is taken from it and handed to a background task. The task asks the users/self
 * endpoint for the account's username and stores both the token and the username in private
 * SharedPreferences. On success the dialog closes; on failure an alert appears, and its OK button
 * closes the alert and the dialog. One progress dialog is shared by all of these steps: it is
 * shown when a page starts loading and hidden when the page finishes, when loading fails, or when
 * the task reports its result.
 */
package com.wellavel.GiftShop.instagram;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShopmp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class InstagramLoginDialog extends Dialog 
{			
	private WebView 			webView;	
	private TextView 			textView;
	private ProgressDialog 		_progressDialog;
	private LinearLayout 		linearLayout; 
	
    /**
     * Shared by every instance and applied to the WebView, so it fills the width of the vertical
     * layout.
     */
    private static final FrameLayout.LayoutParams FILL_LAYOUT_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Dialog size in dp, as {width, height}. For example, at density 2.0 in portrait the dialog
     * becomes (int)(380*2+0.5)=760 px wide and (int)(460*2+0.5)=920 px high.
     */
    static final float[] LANDSCAPE = new float[] { 460, 260 };
    static final float[] PORTRAIT  = new float[] { 380, 460 };
    static final int margin = 4;
    static final int padding = 2;
	
    /**
     * Runs the username lookup off the UI thread. Its result is true only if the request, the JSON
     * parsing and both preference writes all finish without an exception.
     */
    public class GetInstagramUsernameAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
    	private String _token     		 = null;
    	
    	public GetInstagramUsernameAsyncTask(String token)
    	{
    		_token = token;
    	}
    			
    	@Override
    	protected Boolean doInBackground(Void... voids)
    	{    		
    		Boolean success = false;
    		
    		try 
    		{			
    	        // Sends the token from the redirect, so the response describes the account that
    	        // just signed in.
    	        URL url = new URL(GiftShopApplication.INSTAGRAM_APIURL + "/users/self/?access_token=" + _token);
    	                
    	        HttpsURLConnection connection  = (HttpsURLConnection) url.openConnection();
    	                
    	        String text = streamToString(connection.getInputStream());
    	                
    	        // Expects a top-level object whose "data" object holds "username". Any other shape
    	        // throws, including a non-object value that fails the cast, and is caught below as
    	        // a failure.
    	        JSONObject json = (JSONObject) new JSONTokener(text).nextValue();
    	        JSONObject data = json.getJSONObject("data");

    	        String username = data.getString("username");
    	            
    	        SharedPreferences prefs = getContext().getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
    	            
    	        // The token is stored only after the username has been read. A lookup that fails
    	        // therefore leaves any previously stored values unchanged. commit() blocks, which
    	        // is acceptable here because this code runs on the background thread.
    	        prefs.edit().putString(GiftShopApplication.SETTING_INSTAGRAM_ACCESS_TOKEN, _token).commit();    
    	        prefs.edit().putString(GiftShopApplication.SETTING_INSTAGRAM_USERNAME, username).commit();     	                		    	            
    	            
    	        success = true;
    		} 
    		catch (Exception e) 
    		{
    			// Network errors, HTTP error responses raised by getInputStream, and JSON errors
    			// all end here and produce false.
    			e.printStackTrace();
    		}
    		
    		return success;
    	}

    	/**
    	 * Joins the lines with no separators, because readLine removes line endings. A null stream
    	 * gives an empty string. The stream is closed even if reading throws.
    	 */
    	public String streamToString(InputStream is) throws IOException 
    	{
    		String str = "";
    		
    		if (is != null) 
    		{
    			StringBuilder sb = new StringBuilder();
    			String line;
    			try 
    			{
    				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    				
    				while ((line = reader.readLine()) != null) 
    				{
    					sb.append(line);
    				}
    				reader.close();
    			} 
    			finally 
    			{
    				is.close();
    			}
    			str = sb.toString();
    		}
    		
    		return str;
    	}
    	    		
    	/**
    	 * Runs on the UI thread, so it can dismiss dialogs and create the alert.
    	 */
    	@Override
    	protected void onPostExecute(Boolean result) 
    	{
    		if (result)
    		{
    			dismissProgressDialog();
    			// Closes the enclosing login dialog, not the task.
    			dismiss();
    		}
    		else
    		{
    			dismissProgressDialog();
    		    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    		    
    		    builder.setMessage("Please try again later.")
    		           .setTitle("Unable to login to Instagram")
    		           .setCancelable(false)
    		           .setPositiveButton("OK",
    		               new DialogInterface.OnClickListener() {
    		               @Override
    		               public void onClick(DialogInterface dialog, int id) {
    		                    // Closes both the alert and the login dialog, so a failed lookup
    		                    // ends this login attempt.
    		                    dialog.cancel();
    		            		dismiss();
    		               }
    		           });
    		    
    		    AlertDialog alert = builder.create();		    
    		    alert.show();
    		}		
    	}
    }
    
	public InstagramLoginDialog(Context context) 
	{
		super(context);
	}
		
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
		linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
        
		_progressDialog = new ProgressDialog(getContext());
		// The title must be removed before the progress dialog is first shown.
		_progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// Must be called before content is added, which is why it comes ahead of addContentView
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		textView = new TextView(getContext());
		textView.setText("Instagram Login");
		textView.setTextColor(Color.WHITE); 
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setBackgroundColor(Color.BLACK);
		textView.setPadding(6, 4, 4, 4);
        
		linearLayout.addView(textView);
        
		webView = new WebView(getContext());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new AuthWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// Stops the WebView from offering to remember the credentials typed into the sign-in form.
		webView.getSettings().setSavePassword(false);	
		// response_type=token asks for the token to be returned directly in the redirect URL.
		// shouldOverrideUrlLoading relies on this to find it.
		webView.loadUrl(GiftShopApplication.INSTAGRAM_AUTHURL + "?client_id=" + getContext().getResources().getString(R.string.instagram_client_id) + "&redirect_uri=" + GiftShopApplication.INSTAGRAM_CALLBACKURL + "&response_type=token");
		webView.setLayoutParams(FILL_LAYOUT_PARAMS);
        
		linearLayout.addView(webView);
				
		float scale = getContext().getResources().getDisplayMetrics().density;
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		
		// Raw pixel sizes. They are used only to compare width against height when picking the
		// orientation.
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int height = displaymetrics.heightPixels;
	    int width = displaymetrics.widthPixels;

	    // dialog size in dp, chosen by screen orientation
	    float[] sizeDialog = (width < height ? PORTRAIT : LANDSCAPE); 
        	    
	    // Converts dp to pixels. Adding 0.5 before the int cast rounds to the nearest pixel.
	    this.addContentView(linearLayout, new FrameLayout.LayoutParams((int) (sizeDialog[0] * scale + 0.5f), (int) (sizeDialog[1] * scale + 0.5f)));
        
	    // The sync manager instance is created before CookieManager is used, as older Android
	    // versions require.
	    CookieSyncManager.createInstance(getContext());

	    CookieManager cookieManager = CookieManager.getInstance();
        
	    // Clears stored cookies so that an earlier Instagram session is not reused and the sign-in
	    // form appears again.
	    cookieManager.removeAllCookie();
	}

	public void showProgressDialog(String message)
	{		 
		_progressDialog.setMessage(message);
		
		_progressDialog.show();
	}
	 
	public void dismissProgressDialog()
	{
		// The isShowing check makes repeated calls harmless. This method is called from page
		// finish, load error and the task result.
		if (_progressDialog.isShowing())
		{
			_progressDialog.dismiss();
		}
	}
	    
	public class AuthWebViewClient extends WebViewClient 
	{
		
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    {
	    	boolean handled = false;
	        
	        // Returning true stops the WebView from loading the callback URL. Every other URL
	        // returns false, so the WebView loads it normally.
	        if (url.startsWith(GiftShopApplication.INSTAGRAM_CALLBACKURL))
	        {	      	        	
	            // the redirect carries the access token after the '='
	            String token = url.split("=")[1];
	              	            	            	            	            
	            GetInstagramUsernameAsyncTask task = new GetInstagramUsernameAsyncTask(token);
	            // Starts one lookup for each intercepted callback redirect.
	            task.execute(); 
	            
	            handled = true;
	        }
	        
	        return handled;
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) 
	    {
	    	super.onPageFinished(view, url);
        	            	            	               
	        dismissProgressDialog();
	        
	        String title = webView.getTitle();
	        
	        // Keeps the "Instagram Login" header when the page has no title.
	        if (title != null && title.length() > 0) 
	        {
	          	textView.setText(title);
	        }
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	    	super.onPageStarted(view, url, favicon);
        	        
	    	// Prevents the dialog from being shown again when redirects start several pages in a
	    	// row.
	    	if (!_progressDialog.isShowing()) 
	    	{
	    		showProgressDialog("Loading..");
	    	}
	    }
	    	
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	    {          
	    	super.onReceivedError(view, errorCode, description, failingUrl);
        	               
	        // Hides only the spinner. The dialog stays open showing whatever the WebView displays.
	        dismissProgressDialog();
	    }
	}
}
