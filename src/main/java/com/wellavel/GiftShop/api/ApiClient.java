/*
 * Wraps the app's HTTP calls: order endpoints on the shop's own API, listings from an Amazon cloud
 * drive, Facebook Graph and Instagram media reads, and a coupon plist download. Every request goes
 * through one lazily built Apache HttpClient with a thread-safe connection manager, shared by all
 * the static methods, so cookies kept by one call go out on later ones until clearCookies empties
 * the store. The order calls serialize a value object with Gson, send it through postData and
 * parse the reply stream. The GET helpers check for status 200 and parse the body, or log and
 * return null. Amazon folder listings sit in a shared one-minute cache that the root-folder lookup
 * empties.
 */
package com.wellavel.GiftShop.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.api.valueobjects.Amazon.EndpointResponse;
import com.wellavel.GiftShop.api.valueobjects.Amazon.ListResponse;
import com.wellavel.GiftShop.api.valueobjects.CachedListResponse;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBAlbums;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBPhotos;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBUser;
import com.wellavel.GiftShop.api.valueobjects.Instagram.InstagramPhoto;
import com.wellavel.GiftShop.api.valueobjects.Instagram.ResultPhotos;
import com.wellavel.GiftShop.api.valueobjects.Issue;
import com.wellavel.GiftShop.api.valueobjects.Order;
import com.wellavel.GiftShop.api.valueobjects.OrderIdentifier;
import com.wellavel.GiftShop.api.valueobjects.OrderStatusResult;
import com.wellavel.GiftShop.api.valueobjects.Payment;
import com.wellavel.GiftShop.api.valueobjects.ServiceResponse;
import com.wellavel.GiftShop.valueobjects.Coupon;
import com.wellavel.GiftShopmp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import xmlwise.Plist;

public class ApiClient
{

	/**
	 * Built on first use by getClient and then reused by every request and by clearCookies, so
	 * connections and cookies are shared across all calls and threads.
	 */
	private static DefaultHttpClient _client = null;
	/**
	 * Amazon listing cache keyed by "accessToken|url", so the same folder fetched with a different
	 * token is a separate entry; each value holds the parsed listing and the time it was stored.
	 */
	private static ConcurrentHashMap<String, CachedListResponse> _tableListResponse = new ConcurrentHashMap<String, CachedListResponse>();

	private static final boolean USE_PROXY = false;
	
	/**
	 * Posts the order as JSON to the CreateOrder endpoint and parses the reply into a
	 * ServiceResponse; the reply stream comes straight from postData.
	 */
	public static ServiceResponse createOrder(Context context, Order order)
    {
		Gson gson = getGson();
		
		// After serializing, each doubled backslash in the JSON text is collapsed to a single one,
		// so a value that Gson writes as a\\b is sent as a\b; orderPaid, reportIssue and
		// checkOrder apply the same replacement.
		BufferedReader reader = new BufferedReader(new InputStreamReader(postData(context, getBaseURL(context) + "/GiftShop/Order/CreateOrder", gson.toJson(order, Order.class).replace("\\\\", "\\"))));
		
		return gson.fromJson(reader, ServiceResponse.class);
    }

    /**
     * Same post-and-parse path as createOrder, sending a Payment to the OrderPaid endpoint.
     */
    public static ServiceResponse orderPaid(Context context, Payment payment)
    {
        Gson gson = getGson();

        BufferedReader reader = new BufferedReader(new InputStreamReader(postData(context, getBaseURL(context) + "/GiftShop/Order/OrderPaid", gson.toJson(payment, Payment.class).replace("\\\\", "\\"))));

        return gson.fromJson(reader, ServiceResponse.class);
    }

    /**
     * Same post-and-parse path as createOrder, sending an Issue to the ReportIssue endpoint.
     */
    public static ServiceResponse reportIssue(Context context, Issue issue)
    {
        Gson gson = getGson();

        BufferedReader reader = new BufferedReader(new InputStreamReader(postData(context, getBaseURL(context) + "/GiftShop/Order/ReportIssue", gson.toJson(issue, Issue.class).replace("\\\\", "\\"))));

        return gson.fromJson(reader, ServiceResponse.class);
    }

	/**
	 * Same post path as createOrder, but the reply is parsed as an OrderStatusResult.
	 */
	public static OrderStatusResult checkOrder(Context context, OrderIdentifier orderIdentifier)
	{
		Gson gson = getGson();

		BufferedReader reader = new BufferedReader(new InputStreamReader(postData(context, getBaseURL(context) + "/GiftShop/Order/CheckOrder", gson.toJson(orderIdentifier, OrderIdentifier.class).replace("\\\\", "\\"))));

		return gson.fromJson(reader, OrderStatusResult.class);
	}

	/**
	 * Sends the image file as a browser-compatible multipart form with the tenant, order and image
	 * IDs as text parts. It returns the parsed ServiceResponse only on status 200; any other
	 * status or an I/O error is logged and yields null.
	 */
	public static ServiceResponse uploadImage(Context context, UUID orderID, UUID imageID, String filename)
	{
		try
		{
			DefaultHttpClient client = getClient(context);
			HttpPost post = new HttpPost(getBaseURL(context) + "/GiftShop/Order/ImageUpload");

			MultipartEntity multi = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The tenant ID comes from a string resource, so each build of the app posts under its
			// own tenant.
			multi.addPart("tenantID", new StringBody(context.getResources().getString(R.string.tenant_id)));
			multi.addPart("orderID", new StringBody(orderID.toString()));
			multi.addPart("imageID", new StringBody(imageID.toString()));
			multi.addPart("file", new FileBody(new File(filename)));

			post.setEntity(multi);

			HttpResponse response = client.execute(post);
			StatusLine status = response.getStatusLine();

			if (status.getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				Gson gson = getGson();
				return gson.fromJson(reader, ServiceResponse.class);
			}
			else
			{
				// Reading the body to its end gives the connection back to the shared pool.
				EntityUtils.consume(response.getEntity());
				Log.e(ApiClient.class.getName(), "bad status code (" + status.getStatusCode() + ")");
			}
			
		}
		catch (IOException ioEx)
		{
			Log.e(ApiClient.class.getName(), ioEx.toString());
		}
		
		return null;
	}
	
	/**
	 * Asks the Amazon drive account service for the endpoint URLs with the OAuth token as a bearer
	 * header. Returns the parsed EndpointResponse on 200 and null after logging on any other
	 * status or exception.
	 */
	public static EndpointResponse getAmazonEndpoints(Context context, String accessToken)
	{
		DefaultHttpClient client = getClient(context);
		HttpGet get = new HttpGet("https://drive.amazonaws.com/drive/v1/account/endpoint");
		get.addHeader("Authorization", "Bearer " + accessToken);
			
		try
		{
			HttpResponse response = client.execute(get);
			StatusLine status = response.getStatusLine();
			
			if(status.getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				Gson gson = getGson();
				return gson.fromJson(reader, EndpointResponse.class);
			}
			else
			{
				// Reading the body to its end gives the connection back to the shared pool.
				EntityUtils.consume(response.getEntity());
				Log.e(ApiClient.class.getName(), "bad status code (" + status.getStatusCode() + ")");
			}
		}
		catch(Exception ex)
		{
			Log.e(ApiClient.class.getName(), "getAmazonEndpoints load error", ex);
		}
		
		return null;
	}
	
	/**
	 * Finds the drive's root folder by listing nodes filtered to isRoot:TRUE and returns its id
	 * only when exactly one node comes back; zero or several matches, or a failed fetch, give
	 * null.
	 */
	public static String getAmazonRootFolderID(Context context, String accessToken)
	{
		// Emptying the whole cache first forces a fresh root query and drops every folder listing
		// cached under any token.
		_tableListResponse.clear();
		ListResponse listResponse = getAmazonObjectsInternal(context, accessToken, getAmazonBaseURL(context) + "?filters=isRoot:TRUE");

		if (listResponse != null)
		{
			if (listResponse.listObjects != null)
			{
				if (listResponse.listObjects.size() == 1)
					return listResponse.listObjects.get(0).id;
			}
		}

		return null;
	}

	private static String getAmazonBaseURL(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
		String metaDataURL = preferences.getString(GiftShopApplication.SETTING_AMAZON_ENDPOINT_METADATA, null);

		return metaDataURL + "nodes/";
	}

	/**
	 * Lists the children of one folder by appending its id, e.g. folder abc gives
	 * …/nodes/abc/children, and goes through the shared cache.
	 */
	public static ListResponse getAmazonObjects(Context context, String accessToken, String folderID)
	{
		return getAmazonObjectsInternal(context, accessToken, getAmazonBaseURL(context) + folderID + "/children");
	}

	/**
	 * Returns a cached listing if it is under a minute old, otherwise fetches and parses it. Only
	 * a successful 200 response is stored, so errors are retried on the next call; on failure the
	 * method returns null.
	 */
	private static ListResponse getAmazonObjectsInternal(Context context, String accessToken, String url)
	{
		ListResponse result = null;
		String key = String.format("%s|%s", accessToken, url);
		CachedListResponse cachedListResponse = _tableListResponse.get(key);

		// cached listings are reused for one minute
		if ((cachedListResponse != null) && ((new Date().getTime() - cachedListResponse.Date.getTime()) < 60000))
		{
			result = cachedListResponse.ListResponse;
		}
		else
		{
			DefaultHttpClient client = getClient(context);
			HttpGet get = new HttpGet(url);
			get.addHeader("Authorization", "Bearer " + accessToken);

			try
			{
				HttpResponse response = client.execute(get);
				StatusLine status = response.getStatusLine();

				if(status.getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					Gson gson = getGson();
					result = gson.fromJson(reader, ListResponse.class);

					CachedListResponse cachedListResponseNew = new CachedListResponse();
					cachedListResponseNew.Date = new Date();
					cachedListResponseNew.ListResponse = result;

					// put replaces any older entry under the same key, so each token-and-URL pair
					// keeps only its latest listing.
					_tableListResponse.put(key, cachedListResponseNew);
				}
				else
				{
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();

					// The error body is read in full into the log message, which both records the
					// server's JSON and drains the stream.
					Log.e(ApiClient.class.getName(), "bad status code (" + status.getStatusCode() + "), json was " + IOUtils.toString(inputStream));
				}
			}
			catch(Exception ex)
			{
				Log.e(ApiClient.class.getName(), "getAmazonFolders load error", ex);
			}
		}
		
		return result;
	}
	
	/**
	 * Fetches the Graph "me" object with the token passed as a query parameter; returns null after
	 * logging on any non-200 status or exception.
	 */
	public static FBUser getFBUser(Context context, String accessToken)
	{
		DefaultHttpClient client = getClient(context);
		HttpGet get = new HttpGet("https://graph.facebook.com/me?access_token=" + accessToken);
			
		try
		{
			HttpResponse response = client.execute(get);
			StatusLine status = response.getStatusLine();
			
			if(status.getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				Gson gson = getGson();
				return gson.fromJson(reader, FBUser.class);
			}
			else
			{
				// Reading the body to its end gives the connection back to the shared pool.
				EntityUtils.consume(response.getEntity());
				Log.e(ApiClient.class.getName(), "bad status code (" + status.getStatusCode() + ")");
			}
		}
		catch(Exception ex)
		{
			Log.e(ApiClient.class.getName(), "FBUser load error", ex);
		}
		
		return null;
	}
	
	/**
	 * Same request pattern as getFBUser against the user's albums, parsed as FBAlbums.
	 */
	public static FBAlbums getFBAlbums(Context context, String accessToken)
	{
		DefaultHttpClient client = getClient(context);
		HttpGet get = new HttpGet("https://graph.facebook.com/me/albums/?access_token=" + accessToken);
			
		try
		{
			HttpResponse response = client.execute(get);
			StatusLine status = response.getStatusLine();
			
			if(status.getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				Gson gson = getGson();
				return gson.fromJson(reader, FBAlbums.class);
			}
			else
			{
				// Reading the body to its end gives the connection back to the shared pool.
				EntityUtils.consume(response.getEntity());
				Log.e(ApiClient.class.getName(), "bad status code (" + status.getStatusCode() + ")");
			}
		}
		catch(Exception ex)
		{
			Log.e(ApiClient.class.getName(), "FBAlbums load error", ex);
		}
		
		return null;
	}
	
	/**
	 * Lists the photos of one album by putting the album id into the Graph path; returns null on
	 * failure like the other Graph calls.
	 */
	public static FBPhotos getFBPhotos(Context context, String accessToken, String albumID)
	{
		DefaultHttpClient client = getClient(context);
		HttpGet get = new HttpGet("https://graph.facebook.com/" + albumID + "/photos/?access_token=" + accessToken);
			
		try
		{
			HttpResponse response = client.execute(get);
			StatusLine status = response.getStatusLine();
			
			if(status.getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				Gson gson = getGson();
				return gson.fromJson(reader, FBPhotos.class);
			}
			else
			{
				// Reading the body to its end gives the connection back to the shared pool.
				EntityUtils.consume(response.getEntity());
				Log.e(ApiClient.class.getName(), "bad status code (" + status.getStatusCode() + ")");
			}
		}
		catch(Exception ex)
		{
			Log.e(ApiClient.class.getName(), "FBPhotos load error", ex);
		}
		
		return null;
	}

	/**
	 * Requests the user's recent media with a count of 10000 in a single call and returns only the
	 * Photos list of the parsed result, or null after logging on failure.
	 */
	public static ArrayList<InstagramPhoto> getInstagramPhotos(Context context, String accessToken)
	{
		DefaultHttpClient client = getClient(context);
		HttpGet get = new HttpGet(GiftShopApplication.INSTAGRAM_APIURL + "/users/self/media/recent/?count=10000&access_token=" + accessToken);

		try
		{
			HttpResponse response = client.execute(get);
			StatusLine status = response.getStatusLine();

			if(status.getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				Gson gson = getGson();
				ResultPhotos resultPhotos = gson.fromJson(reader, ResultPhotos.class);
				return resultPhotos.Photos;
			}
			else
			{
				// Reading the body to its end gives the connection back to the shared pool.
				EntityUtils.consume(response.getEntity());
				Log.e(ApiClient.class.getName(), "bad status code (" + status.getStatusCode() + ")");
			}
		}
		catch(Exception ex)
		{
			Log.e(ApiClient.class.getName(), "FBPhotos load error", ex);
		}

		return null;
	}

	/**
	 * Downloads the tenant's coupon plist, decompressing it when the server says gzip. It turns
	 * each dictionary in the top-level array into a Coupon, and returns an empty list when the top
	 * level is not an array. Any non-200 status or exception, including a cast failure on a field,
	 * is logged and gives null.
	 */
	public static ArrayList<Coupon> getCoupons(Context context)
	{
		DefaultHttpClient client = getClient(context);
		HttpGet get = new HttpGet("https://vendor.example/static/" + context.getResources().getString(R.string.tenant_id) + "-coupons.xml");
		get.setHeader("Accept-Encoding", "gzip, deflate");

		try
		{
			HttpResponse response = client.execute(get);
			StatusLine status = response.getStatusLine();
			
			if(status.getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");

				// Only a gzip Content-Encoding is unwrapped; any other encoding is passed to the
				// decoder as received.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
					inputStream = new GZIPInputStream(inputStream);

				StringWriter writer = new StringWriter();
				IOUtils.copy(inputStream, writer, Charset.forName("UTF-8"));
				// Trimming removes leading and trailing whitespace from the text before the plist
				// parser reads it.
				String xml = writer.toString().trim();

				Object coupons = Plist.objectFromXml(xml);
				ArrayList<Coupon> listCoupon = new ArrayList<Coupon>();

				if (coupons instanceof List)
				{
					for (Object couponObject : (List<Object>)coupons)
					{
						// Array elements that are not dictionaries are skipped, so they add no
						// coupon.
						if (couponObject instanceof HashMap)
						{
							HashMap<String, Object> couponHash = (HashMap<String, Object>)couponObject;
							Coupon coupon = new Coupon();
							// The coupon is added before its fields are filled, so a dictionary
							// with no known keys still yields a coupon with default values.
							listCoupon.add(coupon);

							for (Map.Entry<String, Object> entry : couponHash.entrySet())
							{
								String key = entry.getKey();

								// Keys not matched below are ignored.
								if (key.equals("code"))
									coupon.Code = entry.getValue().toString();
								else if (key.equals("type"))
									coupon.Type = ((Integer)entry.getValue()).byteValue();
								else if (key.equals("description"))
									coupon.Description = entry.getValue().toString();
								else if (key.equals("discount"))
								{
									// The plist may hold a number as an integer or a real;
									// integers are widened, so a discount of 5 becomes 5.0. The
									// same rule holds for threshold and adjustedPrice.
									if (entry.getValue() instanceof Integer)
										coupon.Discount = ((Integer) entry.getValue()).doubleValue();
									else
										coupon.Discount = (Double) entry.getValue();
								}
								else if (key.equals("threshold"))
								{
									if (entry.getValue() instanceof Integer)
										coupon.Threshold = ((Integer) entry.getValue()).doubleValue();
									else
										coupon.Threshold = (Double) entry.getValue();
								}
								else if (key.equals("adjustedPrice"))
								{
									if (entry.getValue() instanceof Integer)
										coupon.AdjustedPrice = ((Integer) entry.getValue()).doubleValue();
									else
										coupon.AdjustedPrice = (Double) entry.getValue();
								}
								else if (key.equals("startDate"))
									coupon.StartDate = new Date(Date.parse(entry.getValue().toString()));
								else if (key.equals("endDate"))
									coupon.EndDate = new Date(Date.parse(entry.getValue().toString()));
								else if (key.equals("applyToItems"))
									coupon.Items = (ArrayList<Integer>) entry.getValue();
							}
						}
					}
				}

				return listCoupon;
			}
			else
			{
				// Reading the body to its end gives the connection back to the shared pool.
				EntityUtils.consume(response.getEntity());
				Log.e(ApiClient.class.getName(), "bad status code (" + status.getStatusCode() + ")");
			}
		}
		catch(Exception ex)
		{
			Log.e(ApiClient.class.getName(), "coupon load error", ex);
		}
		
		return null;
	}

	/**
	 * Returns a new Gson with default settings on each call.
	 */
	public static Gson getGson()
	{
		return new GsonBuilder().create();
	}
	
	/**
	 * Posts the JSON body as UTF-8 and returns the response content stream on status 200, wrapped
	 * in a gzip reader when the reply says gzip. A non-200 status or a protocol or I/O error is
	 * logged and returns null. The caller owns the returned stream and must read it to free the
	 * connection.
	 */
	private static InputStream postData(Context context, String url, String json)
	{
		InputStream inputStream = null;
		DefaultHttpClient client = getClient(context);
		HttpPost post = new HttpPost(url);
		post.setHeader("Accept-Encoding", "gzip, deflate");
		post.setHeader("Content-Type", "application/json; charset=UTF-8");

		try
		{
			StringEntity se = new StringEntity(json, "UTF-8");
			post.setEntity(se);
			HttpResponse response = client.execute(post);
			StatusLine status = response.getStatusLine();
			
			if(status.getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");

				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
					inputStream = new GZIPInputStream(inputStream);

				return inputStream;
			}
			else
			{
				// Reading the body to its end gives the connection back to the shared pool.
				EntityUtils.consume(response.getEntity());
				Log.e(ApiClient.class.getName(), "bad status code (" + status.getStatusCode() + ")");
			}
		}
		catch (ClientProtocolException e)
		{
			Log.e(ApiClient.class.getName(), "post error", e);
		}
		catch (IOException e)
		{
			Log.e(ApiClient.class.getName(), "post error", e);
		}
		
		return null;
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one client. A throwaway default
	 * client supplies the parameters and scheme registry. The returned client uses a
	 * ThreadSafeClientConnManager, so several threads can run requests at once.
	 */
	private synchronized static DefaultHttpClient getClient(Context context)
	{
		if (_client != null)
			return _client;

		_client = new DefaultHttpClient();
		ClientConnectionManager manager = _client.getConnectionManager();
		HttpParams params = _client.getParams();
		// The user agent carries the app version, and both the connect and the read timeout are
		// set to 30,000 ms (30 seconds).
		params.setParameter("http.useragent", "GiftShop-Android " + GiftShopApplication.getAppVersion(context));
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		_client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, manager.getSchemeRegistry()), params);

		return _client;
	}

	/**
	 * The dev flag resource chooses between the development and production API hosts.
	 */
	private static String getBaseURL(Context context)
	{
		String baseURL;

		if (context.getResources().getBoolean(R.bool.is_dev))
			baseURL = "https://api.dev.vendor.example";
		else
			baseURL = "https://api.vendor.example";

		return baseURL;
	}

	/**
	 * Empties the shared client's cookie store under the same class lock as getClient. It does
	 * nothing if no request has built a client yet.
	 */
	public static synchronized void clearCookies()
	{
		if (_client != null)
			_client.getCookieStore().clear();
	}
}
