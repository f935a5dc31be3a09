/*
 * Holds the app-wide constants and static helpers that the activities share: keys for one
 * SharedPreferences file, Instagram OAuth addresses, activity request and result codes, and intent
 * extra keys. Two static caches, the Facebook client and the device ID, are built on first use
 * from whichever Context is passed and are then reused for the life of the process. The other
 * helpers keep no state. They build a version string, convert density units, build per-image file
 * paths under the app's private files directory, and rotate bitmaps.
 */
package com.wellavel.GiftShop;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.Settings;

import com.facebook.android.Facebook;
import com.wellavel.GiftShopmp.R;

import java.util.UUID;

public class GiftShopApplication extends Application {
	
	/**
	 * Name of the single SharedPreferences file that holds every SETTING_ key below; renaming it
	 * leaves settings saved earlier unreachable.
	 */
	public static final String PREFERENCES_NAME = "giftShopPreferences1";
	public static final String SETTING_AMAZON_USER_TOKEN = "amazon_user_token";
	public static final String SETTING_AMAZON_USER_ID = "amazon_user_id";
	public static final String SETTING_AMAZON_NAME = "amazon_name";
	public static final String SETTING_AMAZON_EMAIL_ADDRESS = "amazon_email_address";
	public static final String SETTING_SHIPPING_NAME = "shipping_name";
	public static final String SETTING_SHIPPING_STREET1 = "shipping_street1";
	public static final String SETTING_SHIPPING_STREET2 = "shipping_street2";
	public static final String SETTING_SHIPPING_CITY = "shipping_city";
	public static final String SETTING_SHIPPING_STATE = "shipping_state";
	public static final String SETTING_SHIPPING_ZIPCODE = "shipping_zipcode";
	public static final String SETTING_SHIPPING_EMAIL = "shipping_email";
	public static final String SETTING_SHIPPING_COUNTRY = "shipping_country";
	public static final String SETTING_COUPONREFRESHTIME = "coupon_refresh_time";
	public static final String SETTING_AMAZON_ENDPOINT_METADATA = "amazon_endpoint_metadata";
	public static final String SETTING_AMAZON_ENDPOINT_CONTENT = "amazon_endpoint_content";
	public static final String SETTING_AMAZON_ENDPOINT_DATE = "amazon_endpoint_date";
	public static final String SETTING_INSTAGRAM_ACCESS_TOKEN = "instagram_access_token";
	public static final String SETTING_INSTAGRAM_USERNAME = "instagram_username";
	public static final String SETTING_FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
	public static final String SETTING_FACEBOOK_ACCESS_EXPIRES = "facebook_access_expires";
	public static final String SETTING_FACEBOOK_NAME = "facebook_name";

	/**
	 * Instagram OAuth authorize and token-exchange addresses, the redirect target used for the
	 * login callback, and the base address for versioned API calls.
	 */
	public static final String INSTAGRAM_CALLBACKURL = "http://localhost/instagram/";
	public static final String INSTAGRAM_AUTHURL = "https://api.instagram.com/oauth/authorize/";
	public static final String INSTAGRAM_TOKENURL = "https://api.instagram.com/oauth/access_token";
	public static final String INSTAGRAM_APIURL = "https://api.instagram.com/v1";
	
	/**
	 * Process-wide caches filled lazily by getFacebook and getDeviceID; null means not built yet.
	 */
	private static Facebook _facebook = null;
	private static String _deviceID = null;
	
	/**
	 * Codes exchanged through startActivityForResult and setResult between the activities.
	 */
	public final static int REQUEST_CODE_UPLOAD  = 1001;
	public final static int RESULT_CODE_ADDED_TO_CART = 1002;
	public final static int RESULT_CODE_PAID = 1003;
	public final static int RESULT_CODE_PAYMENTFAILED = 1004;
	
	/**
	 * Keys for values passed between activities as intent extras.
	 */
	public final static String EXTRA_IMAGEPATH = "extra_imagepath";
	public final static String EXTRA_SKU = "extra_sku";
	public final static String EXTRA_PATHSMALL = "extra_pathsmall";
	public final static String EXTRA_PATHLARGE = "extra_pathlarge";
	public final static String EXTRA_CROP_X = "extra_crop_x";
	public final static String EXTRA_CROP_Y = "extra_crop_y";
	public final static String EXTRA_CROP_W = "extra_crop_w";
	public final static String EXTRA_CROP_H = "extra_crop_h";
	public final static String EXTRA_CROP_SCALE = "extra_crop_scale";
	public final static String EXTRA_CROP_ROTATION = "extra_crop_rotation";
	public final static String EXTRA_CROP_SCALE_DISPLAY = "extra_crop_scale_display";
	public final static String EXTRA_MEDIAID = "extra_mediaid";
	public final static String EXTRA_ORDERID = "extra_orderid";
	public final static String EXTRA_WIDTH = "extra_width";
	public final static String EXTRA_HEIGHT = "extra_height";
	public final static String EXTRA_PRODUCTID = "extra_productid";
	public final static int RESULT_CODE_CROP = 1001;
	
	public GiftShopApplication() {
		super();
	}
	
	/**
	 * The first call builds the client from the app id string resource; later calls ignore their
	 * context and return that same instance.
	 */
	public static Facebook getFacebook(Context context) {
		if (_facebook == null) {
			_facebook = new Facebook(context.getResources().getString(R.string.app_id_facebook));
		}
		return _facebook;
	}
	
	/**
	 * Builds "versionName_versionCode", for example name 1.2 and code 14 give "1.2_14"; any
	 * exception during either package lookup is swallowed and null is returned.
	 */
	public static String getAppVersion(Context context) {
		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "_" + 
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {}
		return version;
	}
	
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * The result is a float and is not rounded: 16 dp at density 1.5 gives 24.0 pixels.
	 */
	public static float dpToPixels(Context context, int dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * ANDROID_ID is read once and cached; a null result is not cached, so the next call reads it
	 * again.
	 */
	public static String getDeviceID(Context context) {
		if (_deviceID == null)
			_deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return _deviceID;
	}

	/**
	 * The thumbnail and full-size paths share the image UUID inside getFilesDir() and differ only
	 * by the "_thumb" suffix, so one UUID locates both files.
	 */
	public static String getFilenameThumb(Context context, UUID imageID) {
		return String.format("%s/%s_thumb", context.getFilesDir(), imageID);
	}

	public static String getFilenameFull(Context context, UUID imageID) {
		return String.format("%s/%s", context.getFilesDir(), imageID);
	}

	/**
	 * Turns the bitmap clockwise by degrees (counter-clockwise when negative); each quarter turn
	 * swaps width and height.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The filter flag turns on bilinear filtering; the result is a new bitmap sized to the
		// rotated bounds.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
