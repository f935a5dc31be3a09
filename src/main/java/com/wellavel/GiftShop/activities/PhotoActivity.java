/*
 * Shows one photo source at a time in a three-column thumbnail grid and sends the tapped photo's
 * paths and size to ItemSelectionActivity. Each source button loads its source straight away, or
 * first starts that service's sign-in when no token is stored in the settings; the sign-in
 * callback then does the load. Loaders run as AsyncTasks and hand their result to setSource.
 * setSource keeps at most one of the four source fields set and points the shared adapter at it.
 * photoClicked reads whichever field is set to turn a cell's tag back into a photo. Facebook adds
 * a step: albums are listed first, and a tapped album loads its photos.
 */
package com.wellavel.GiftShop.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.adapters.FBAlbumsAdapter;
import com.wellavel.GiftShop.adapters.ThumbGridAdapter;
import com.wellavel.GiftShop.api.ApiClient;
import com.wellavel.GiftShop.api.valueobjects.Amazon.AmazonObject;
import com.wellavel.GiftShop.api.valueobjects.Amazon.ListResponse;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBAlbums;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBPhoto;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBPhotos;
import com.wellavel.GiftShop.api.valueobjects.Instagram.InstagramPhoto;
import com.wellavel.GiftShop.data.CursorHelper;
import com.wellavel.GiftShop.valueobjects.PictureInfo;
import com.wellavel.GiftShopmp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the user pick a photo from the camera roll, Facebook, Instagram or Amazon Drive. A tapped
 * photo opens ItemSelectionActivity; an added-to-cart result closes this screen too.
 */
public class PhotoActivity extends ActivityBase {
	/**
	 * Column count shared by the grid and by the cell-width split in onCreate.
	 */
	private static final int COLUMNS = 3;

	private GridView _gridThumbs = null;
	private ListView _listAlbums = null;
	private ThumbGridAdapter _thumbGridAdapter = null;

	// Only the list of the source on show is set, as in ThumbGridAdapter.
	private ArrayList<PictureInfo> _listPictureInfo = null;
	/**
	 * Set only while Facebook photos are on show; photoClicked looks photos up in it by the tag's
	 * id string.
	 */
	private FBPhotos _fbPhotos = null;
	/**
	 * Matched by id against the cell tag when an Instagram photo is tapped.
	 */
	private ArrayList<InstagramPhoto> _listInstagramPhoto = null;
	/**
	 * The Amazon Drive folder on show; its entries can be folders, which open in place instead of
	 * leaving the screen.
	 */
	private List<AmazonObject> _listAmazonObject = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);

		_gridThumbs = (GridView) findViewById(R.id.gridThumbs);
		_listAlbums = (ListView) findViewById(R.id.listAlbums);

		// Every cell routes taps to photoClicked with its view tag, whose meaning depends on the
		// source on show.
		_thumbGridAdapter = new ThumbGridAdapter(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoClicked(v.getTag());
			}
		});
		_gridThumbs.setNumColumns(COLUMNS);
		// Each cell gets an equal share of the display width; a 1080 px wide display gives 360.0
		// px cells.
		_thumbGridAdapter.setCellWidth(getWindowManager().getDefaultDisplay().getWidth() / (float) COLUMNS);
		_gridThumbs.setAdapter(_thumbGridAdapter);

		_listAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The album row's tag is read as the album id passed to FBPhotosTask.
				new FBPhotosTask().execute(view.getTag().toString());
			}
		});

		findViewById(R.id.btnCameraRoll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCameraRoll();
			}
		});
		findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the token's presence is checked here, not whether it is still accepted.
				if (getSettings().contains(GiftShopApplication.SETTING_FACEBOOK_ACCESS_TOKEN))
					facebookAuthorized();
				else
					facebookAuthorize();
			}
		});
		findViewById(R.id.btnInstagram).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSettings().contains(GiftShopApplication.SETTING_INSTAGRAM_ACCESS_TOKEN))
					instagramAuthorized();
				else
					instagramAuthorize();
			}
		});
		View btnAmazon = findViewById(R.id.btnAmazon);
		// The Amazon button is only shown when the amazon_login resource flag is true.
		btnAmazon.setVisibility(getResources().getBoolean(R.bool.amazon_login) ? View.VISIBLE : View.GONE);
		btnAmazon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSettings().contains(GiftShopApplication.SETTING_AMAZON_USER_TOKEN))
					amazonAuthorized(true);
				else
					amazonAuthorize();
			}
		});

		// The screen starts on the device's images.
		showCameraRoll();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Added to cart: pass it up so HomeActivity is shown again.
		if (resultCode == GiftShopApplication.RESULT_CODE_ADDED_TO_CART) {
			setResult(GiftShopApplication.RESULT_CODE_ADDED_TO_CART);
			// Finishing after setResult hands the added-to-cart code to the activity that started
			// this one.
			finish();
		}
	}

	@Override
	protected void facebookAuthorized() {
		// Starts the album listing; the Facebook path only reaches the photo grid after an album
		// is tapped.
		new FBAlbumsTask().execute();
	}

	@Override
	protected void instagramAuthorized() {
		new InstagramPhotosTask().execute();
	}

	@Override
	protected void amazonAuthorized(final boolean success) {
		// May arrive off the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// A failed sign-in leaves the current grid as it is.
				if (success)
					new AmazonObjectsTask().execute((String) null);
			}
		});
	}

	/**
	 * Tokens and the Amazon content endpoint are all read from this private preferences file.
	 */
	private SharedPreferences getSettings() {
		return getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * Hides the album list that FBAlbumsTask may have shown and redraws the grid from the
	 * adapter's new list.
	 */
	private void showGrid() {
		_listAlbums.setVisibility(View.GONE);
		_gridThumbs.setVisibility(View.VISIBLE);
		_thumbGridAdapter.notifyDataSetChanged();
	}

	private void showCameraRoll() {
		ArrayList<PictureInfo> listPictureInfo = new ArrayList<PictureInfo>();
		// Reads id, file path and pixel size of every external image; with no selection or sort
		// order given, rows come in the provider's order.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {"_id", "_data", "width", "height"}, null, null, null);
		// A null cursor leaves the list empty, which still replaces the previous source.
		if (cursor != null) {
			CursorHelper cursorHelper = new CursorHelper(cursor);
			while (cursorHelper.moveToNext())
				listPictureInfo.add(new PictureInfo(cursorHelper));
			cursor.close();
		}
		setSource(listPictureInfo, null, null, null);
	}

	/**
	 * Replaces all source state. The first non-null list decides which adapter setter runs,
	 * checked in the order camera roll, Facebook, Instagram, Amazon.
	 */
	private void setSource(ArrayList<PictureInfo> listPictureInfo, FBPhotos fbPhotos, ArrayList<InstagramPhoto> listInstagramPhoto, List<AmazonObject> listAmazonObject) {
		_listPictureInfo = listPictureInfo;
		_fbPhotos = fbPhotos;
		_listInstagramPhoto = listInstagramPhoto;
		_listAmazonObject = listAmazonObject;

		if (listPictureInfo != null)
			_thumbGridAdapter.setListPictureInfo(listPictureInfo);
		else if (fbPhotos != null)
			_thumbGridAdapter.setListFBPhoto(fbPhotos.Photos);
		else if (listInstagramPhoto != null)
			_thumbGridAdapter.setListInstagramPhoto(listInstagramPhoto);
		else
			// Also the empty grid of a failed listing, when every list is null.
			_thumbGridAdapter.setListAmazonObject(listAmazonObject);
		showGrid();
	}

	/**
	 * Turns a cell tag into extras for ItemSelectionActivity. Camera roll photos carry a media id
	 * and a file path, remote ones a small and a large URL, and all of them carry width and
	 * height.
	 */
	private void photoClicked(Object tag) {
		Intent intent = new Intent(getApplicationContext(), ItemSelectionActivity.class);
		int width, height;

		if (_listPictureInfo != null) {
			// Camera roll cells are tagged with their position.
			PictureInfo pictureInfo = _listPictureInfo.get((Integer) tag);
			intent.putExtra(GiftShopApplication.EXTRA_MEDIAID, pictureInfo.ID);
			intent.putExtra(GiftShopApplication.EXTRA_IMAGEPATH, pictureInfo.Path);
			width = pictureInfo.Width;
			height = pictureInfo.Height;
		} else if (_fbPhotos != null) {
			// From Facebook on, cells are tagged with the photo id rather than a position.
			FBPhoto fbPhoto = _fbPhotos.getByID(tag.toString());
			intent.putExtra(GiftShopApplication.EXTRA_PATHSMALL, fbPhoto.getURLSmall());
			intent.putExtra(GiftShopApplication.EXTRA_PATHLARGE, fbPhoto.getURLLarge());
			width = fbPhoto.width;
			height = fbPhoto.height;
		} else if (_listInstagramPhoto != null) {
			InstagramPhoto instagramPhoto = null;
			// The loop does not stop at a match, so with duplicate ids the last one wins.
			for (InstagramPhoto photo : _listInstagramPhoto) {
				if (photo.id.equals(tag))
					instagramPhoto = photo;
			}
			// The standard_resolution entry supplies the large URL and the size passed on; the
			// thumbnail entry supplies only the small URL.
			HashMap<String, Object> large = instagramPhoto.Images.get("standard_resolution");
			intent.putExtra(GiftShopApplication.EXTRA_PATHSMALL, instagramPhoto.Images.get("thumbnail").get("url").toString());
			intent.putExtra(GiftShopApplication.EXTRA_PATHLARGE, large.get("url").toString());
			// The values are cast through Number, so any numeric type parsed for them works.
			width = ((Number) large.get("width")).intValue();
			height = ((Number) large.get("height")).intValue();
		} else {
			AmazonObject amazonObject = null;
			for (AmazonObject object : _listAmazonObject) {
				if (object.id.equals(tag))
					amazonObject = object;
			}
			// A folder opens its children in the same grid, and no item screen starts.
			if (amazonObject.kind.equals("FOLDER")) {
				new AmazonObjectsTask().execute(amazonObject.id);
				return;
			}
			// The content URL form that ThumbGridAdapter and the item screens recognise.
			String url = getSettings().getString(GiftShopApplication.SETTING_AMAZON_ENDPOINT_CONTENT, "") + "nodes/" + amazonObject.id + "/content";
			// For Amazon items the small and the large path are the same content URL.
			intent.putExtra(GiftShopApplication.EXTRA_PATHSMALL, url);
			intent.putExtra(GiftShopApplication.EXTRA_PATHLARGE, url);
			width = amazonObject.contentProperties.image.width;
			height = amazonObject.contentProperties.image.height;
		}

		intent.putExtra(GiftShopApplication.EXTRA_WIDTH, width);
		intent.putExtra(GiftShopApplication.EXTRA_HEIGHT, height);
		// Request code 0 is never checked; onActivityResult acts on the result code alone.
		startActivityForResult(intent, 0);
	}

	/**
	 * Lists the user's albums. On success the album list replaces the grid; on failure an empty
	 * grid is shown.
	 */
	class FBAlbumsTask extends AsyncTask<Void, Void, FBAlbums> {
		@Override
		public FBAlbums doInBackground(Void... params) {
			return ApiClient.getFBAlbums(getApplicationContext(), getSettings().getString(GiftShopApplication.SETTING_FACEBOOK_ACCESS_TOKEN, null));
		}

		@Override
		public void onPostExecute(FBAlbums fbAlbums) {
			if (fbAlbums == null || fbAlbums.Albums == null) {
				setSource(null, null, null, null);
				return;
			}
			// The grid is hidden, but the source fields stay as they were until an album's photos
			// load.
			_listAlbums.setAdapter(new FBAlbumsAdapter(PhotoActivity.this, fbAlbums));
			_gridThumbs.setVisibility(View.GONE);
			_listAlbums.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads the photos of the album whose id is passed as the first parameter.
	 */
	class FBPhotosTask extends AsyncTask<String, Void, FBPhotos> {
		@Override
		public FBPhotos doInBackground(String... params) {
			return ApiClient.getFBPhotos(getApplicationContext(), getSettings().getString(GiftShopApplication.SETTING_FACEBOOK_ACCESS_TOKEN, null), params[0]);
		}

		@Override
		public void onPostExecute(FBPhotos fbPhotos) {
			if (fbPhotos == null || fbPhotos.Photos == null)
				setSource(null, null, null, null);
			else
				setSource(null, fbPhotos, null, null);
		}
	}

	/**
	 * Loads the user's Instagram photos; a null result falls through setSource to the empty Amazon
	 * setter.
	 */
	class InstagramPhotosTask extends AsyncTask<Void, Void, ArrayList<InstagramPhoto>> {
		@Override
		public ArrayList<InstagramPhoto> doInBackground(Void... params) {
			return ApiClient.getInstagramPhotos(getApplicationContext(), getSettings().getString(GiftShopApplication.SETTING_INSTAGRAM_ACCESS_TOKEN, null));
		}

		@Override
		public void onPostExecute(ArrayList<InstagramPhoto> listInstagramPhoto) {
			setSource(null, null, listInstagramPhoto, null);
		}
	}

	/**
	 * Lists the children of the folder id given, or of the root folder for null.
	 */
	class AmazonObjectsTask extends AsyncTask<String, Void, List<AmazonObject>> {
		@Override
		public List<AmazonObject> doInBackground(String... params) {
			String token = getSettings().getString(GiftShopApplication.SETTING_AMAZON_USER_TOKEN, null);
			// A null parameter asks for the root folder id first, so the Amazon button and a
			// tapped subfolder share this task.
			String folderID = params[0] != null ? params[0] : ApiClient.getAmazonRootFolderID(getApplicationContext(), token);
			// No root id ends the task with null, which shows an empty grid.
			if (folderID == null)
				return null;
			ListResponse listResponse = ApiClient.getAmazonObjects(getApplicationContext(), token, folderID);
			return listResponse != null ? listResponse.listObjects : null;
		}

		@Override
		public void onPostExecute(List<AmazonObject> listAmazonObject) {
			setSource(null, null, null, listAmazonObject);
		}
	}
}
