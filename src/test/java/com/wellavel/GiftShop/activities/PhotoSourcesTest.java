/*
 * Runs each photo source from HomeActivity's "Get started now!" through to a stored cart item: the
 * camera roll from a stub MediaStore provider, Facebook albums, Instagram after a WebView login,
 * and Amazon folders. startPhotoFromHome empties the cart and opens PhotoActivity for result,
 * keeping the home controller and intent so the chain can be unwound later. addToCartAndGoHome
 * takes a selection intent through product choice, crop and add-to-cart, then feeds each result
 * back up to home and returns the stored full-size crop. That lets each test compare the crop
 * height with its source's resolution.
 */
package com.wellavel.GiftShop.activities;

import static com.wellavel.GiftShop.activities.CartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShopmp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import stubs.MediaStoreProvider;

/** Each photo source from HomeActivity's "Get started now!" through to a cart item and back home. */
@RunWith(GiftShopTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSourcesTest {
	/**
	 * Kept as a controller so the test can restart and resume home after the photo chain returns
	 * its result.
	 */
	private ActivityController<HomeActivity> _home;
	/**
	 * Kept so the final result can be delivered to home against the intent that started
	 * PhotoActivity.
	 */
	private Intent _photoIntent;
	private PhotoActivity _photo;
	private GridView _grid;

	@Before
	public void startPhotoFromHome() {
		// Registers the stub provider under the "media" authority, so camera-roll queries read
		// fixture photos.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Context app = RuntimeEnvironment.getApplication();
		// the app's database outlives a test here; start each from an empty cart
		for (OrderItem item : cartItems())
			OrderBL.deleteOrderItem(app, item);
		_home = Robolectric.buildActivity(HomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		assertEquals("Get started now!", ((Button) _home.get().findViewById(R.id.btnGetStarted)).getText().toString());
		_home.get().findViewById(R.id.btnGetStarted).performClick();
		// Home starts PhotoActivity for result, so the intent is taken from the for-result queue.
		_photoIntent = shadowOf(_home.get()).getNextStartedActivityForResult().intent;
		// Home is stopped as a real transition would do, which lets the later restart and resume
		// behave as they would on a device.
		_home.pause().stop();
		_photo = Robolectric.buildActivity(PhotoActivity.class, _photoIntent).setup().get();
		_grid = (GridView) _photo.findViewById(R.id.gridThumbs);
	}

	@Test
	public void cameraRollStoresFullResolutionCrop() throws Exception {
		// Each cell must have its bitmap before it can be tapped and measured, so the wait checks
		// for loaded thumbnails as well as the cell count.
		waitFor(() -> _grid.getChildCount() == 5 && thumbsLoaded(5));
		Intent selection = tap(2);
		// The third cell carries media ID 3, and the image path ends with that fixture's file
		// name.
		assertEquals(3L, selection.getLongExtra(GiftShopApplication.EXTRA_MEDIAID, 0));
		assertTrue(selection.getStringExtra(GiftShopApplication.EXTRA_IMAGEPATH).endsWith("Summer/beach.jpg"));
		assertSize(selection, 1600, 1200);
		// cropped from the 1600x1200 file, not from the 533x400 thumbnail shown while cropping
		assertEquals(1200, addToCartAndGoHome(selection, AlertDialog.BUTTON_NEGATIVE).getHeight());
	}

	@Test
	public void cameraRollCropSpansTheHeightOfAPhotoWhoseThumbnailIsNotExactly4To3() throws Exception {
		PreviewCropTest.ownPhoto(2000, 1500);
		_photo.findViewById(R.id.btnCameraRoll).performClick();
		waitFor(() -> _grid.getChildCount() == 1 && thumbsLoaded(1));
		// The 2000x1500 photo should be cropped across its full 1500-pixel height.
		assertEquals(1500, addToCartAndGoHome(tap(0), AlertDialog.BUTTON_NEGATIVE).getHeight());
	}

	/**
	 * Runs after every test, whether it passed or failed.
	 */
	@After
	public void stockPhotos() {
		new PreviewCropTest().stockPhotos();
	}

	@Test
	public void facebookSignsInListsAlbumsAndAddsLargePhoto() throws Exception {
		_photo.findViewById(R.id.btnFacebook).performClick();
		ListView albums = (ListView) _photo.findViewById(R.id.listAlbums);
		// The album list appears only after sign-in and loading, so the test waits for it to be
		// visible and hold both albums.
		waitFor(() -> albums.getVisibility() == View.VISIBLE && albums.getChildCount() == 2);
		assertEquals("Summer", ((TextView) albums.getChildAt(1).findViewById(R.id.lblAlbum)).getText().toString());
		albums.performItemClick(albums.getChildAt(1), 1, 0);
		waitFor(() -> _grid.getVisibility() == View.VISIBLE && _grid.getChildCount() == 3 && thumbsLoaded(3));
		assertEquals(400, thumb(_grid.getChildAt(0)).getWidth());
		Intent selection = tap(0);
		String large = selection.getStringExtra(GiftShopApplication.EXTRA_PATHLARGE);
		assertTrue(large.startsWith("https://scontent.xx.fbcdn.net/"));
		// The small path is the large URL with a 400x300 size query appended, which matches the
		// 400-pixel-wide thumbnails checked above.
		assertEquals(large + "?w=400&h=300", selection.getStringExtra(GiftShopApplication.EXTRA_PATHSMALL));
		assertSize(selection, 1600, 1200);
		assertEquals(1200, addToCartAndGoHome(selection, AlertDialog.BUTTON_POSITIVE).getHeight());
	}

	@Test
	public void instagramLogsInThroughDialogAndAddsStandardResolution() throws Exception {
		_photo.findViewById(R.id.btnInstagram).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		WebView webView = find(login.getWindow().getDecorView(), WebView.class);
		// The authorize request is made without following redirects, so the Location header holds
		// the redirect URL the login page would have produced.
		HttpURLConnection authorize = (HttpURLConnection) new URL("https://api.instagram.com/oauth/authorize/?client_id=x&redirect_uri=http://localhost/instagram/&response_type=token").openConnection();
		authorize.setInstanceFollowRedirects(false);
		String location = authorize.getHeaderField("Location");
		// Handing that URL to the dialog's WebView client stands in for the page navigating, and
		// true shows the client took over the load.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location));
		// The wait covers closing the dialog and also String tags on the cells, which mark
		// Instagram content replacing the camera-roll cells already shown.
		waitFor(() -> !login.isShowing() && _grid.getChildCount() == 5 && _grid.getChildAt(0).getTag() instanceof String && thumbsLoaded(5));
		assertEquals(150, thumb(_grid.getChildAt(2)).getWidth());
		Intent selection = tap(3);
		String large = selection.getStringExtra(GiftShopApplication.EXTRA_PATHLARGE);
		assertTrue(large.startsWith("https://scontent.cdninstagram.com/") && !large.contains("?"));
		assertTrue(selection.getStringExtra(GiftShopApplication.EXTRA_PATHSMALL).startsWith(large + "?"));
		// Instagram gives 400x300 as the full size, so the stored crop is 300 pixels high rather
		// than the 1200 of the other sources.
		assertSize(selection, 400, 300);
		assertEquals(300, addToCartAndGoHome(selection, AlertDialog.BUTTON_NEGATIVE).getHeight());
	}

	@Test
	public void amazonSignsInBrowsesFoldersAndAddsPhoto() throws Exception {
		_photo.findViewById(R.id.btnAmazon).performClick();
		waitFor(() -> _grid.getChildCount() == 2);
		View summer = _grid.getChildAt(1);
		// Top-level Amazon cells are folders, shown with a folder icon and name; clicking one
		// loads its photos into the same grid.
		assertEquals(View.VISIBLE, summer.findViewById(R.id.imgFolder).getVisibility());
		assertEquals("Summer", ((TextView) summer.findViewById(R.id.lblFolder)).getText().toString());
		summer.performClick();
		waitFor(() -> _grid.getChildCount() == 3 && thumbsLoaded(3));
		assertEquals(150, thumb(_grid.getChildAt(0)).getWidth());
		// The expected URL is built from the cell's tag, and the small and large paths are both
		// this same content URL.
		String url = "https://content-na.drive.amazonaws.com/cdproxy/nodes/" + _grid.getChildAt(0).getTag() + "/content";
		Intent selection = tap(0);
		assertEquals(url, selection.getStringExtra(GiftShopApplication.EXTRA_PATHSMALL));
		assertEquals(url, selection.getStringExtra(GiftShopApplication.EXTRA_PATHLARGE));
		assertSize(selection, 1600, 1200);
		assertEquals(1200, addToCartAndGoHome(selection, AlertDialog.BUTTON_POSITIVE).getHeight());
	}

	@Test
	public void refusedListingsLeaveGridEmpty() throws Exception {
		// An Instagram token the service rejects and an empty Facebook token should both end in an
		// empty listing.
		_photo.getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, 0).edit()
				.putString(GiftShopApplication.SETTING_INSTAGRAM_ACCESS_TOKEN, "revoked")
				.putString(GiftShopApplication.SETTING_FACEBOOK_ACCESS_TOKEN, "").commit();
		for (int source : new int[] {R.id.btnInstagram, R.id.btnFacebook}) {
			// The camera roll is loaded first, so the grid holds 5 cells that the refused source
			// must clear.
			_photo.findViewById(R.id.btnCameraRoll).performClick();
			waitFor(() -> _grid.getAdapter().getCount() == 5);
			_photo.findViewById(source).performClick();
			waitFor(() -> _grid.getAdapter().getCount() == 0);
			// A further simulated second lets any delayed UI changes run before checking that the
			// grid stays visible and the album list hidden.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(View.VISIBLE, _grid.getVisibility());
			assertEquals(View.GONE, _photo.findViewById(R.id.listAlbums).getVisibility());
			assertEquals(0, _grid.getChildCount());
		}
	}

	/** Chooses the first product, crops, adds to the cart, answers the dialog and unwinds home; gives the stored full crop. */
	private Bitmap addToCartAndGoHome(Intent selectionIntent, int button) throws Exception {
		ItemSelectionActivity selection = Robolectric.buildActivity(ItemSelectionActivity.class, selectionIntent).setup().get();
		ListView products = (ListView) selection.findViewById(R.id.listItems);
		// Products load asynchronously, so the first row is only clicked once it exists.
		waitFor(() -> products.getChildCount() > 0);
		products.performItemClick(products.getChildAt(0), 0, 0);
		Intent detailIntent = shadowOf(selection).getNextStartedActivityForResult().intent;
		ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, detailIntent).setup().get();
		detail.findViewById(R.id.imgCrop).performClick();
		Intent cropIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		ActivityController<CropActivity> cropController = Robolectric.buildActivity(CropActivity.class, cropIntent).setup();
		CropActivity crop = cropController.get();
		View done = crop.findViewById(R.id.lblDone);
		// performClick does nothing on a view with no listener, so the test waits until the crop
		// screen has set one on lblDone.
		waitFor(done::hasOnClickListeners);
		// the focus a laid-out window gets, and the display drawing it
		cropController.windowFocusChanged(true);
		View screen = crop.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		done.performClick();
		// Activities built separately do not pass results to each other, so the crop result is
		// handed to the detail screen by hand.
		shadowOf(detail).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		detail.findViewById(R.id.lblTitle).performClick();
		// The wait also matches the dialog message, so a dialog left open from an earlier step is
		// not mistaken for the add-to-cart one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "The item was added to your cart".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the positive button leads to CartActivity, while the negative one just continues
		// the unwind.
		if (button == AlertDialog.BUTTON_POSITIVE)
			assertEquals(CartActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		unwind(detail, selection, detailIntent);
		unwind(selection, _photo, selectionIntent);
		// Home was stopped in setup, so it is restarted before receiving PhotoActivity's result
		// and is resumed after it.
		unwind(_photo, _home.restart().get(), _photoIntent);
		_home.resume();
		assertEquals("Keep shopping!", ((Button) _home.get().findViewById(R.id.btnGetStarted)).getText().toString());

		ArrayList<OrderItem> items = cartItems();
		// The cart was emptied in setup, so exactly one item means this run added exactly one.
		assertEquals(1, items.size());
		assertTrue(new File(GiftShopApplication.getFilenameThumb(_photo, items.get(0).ID)).length() > 0);
		// Decodes the stored full-size file so the caller can compare its height with the source
		// resolution.
		return BitmapFactory.decodeFile(GiftShopApplication.getFilenameFull(_photo, items.get(0).ID));
	}

	private static ArrayList<OrderItem> cartItems() {
		Context app = RuntimeEnvironment.getApplication();
		// Returns an empty list when no cart exists, instead of asking OrderBL for one.
		return OrderBL.cartExists(app) ? OrderBL.getOrderItems(app, OrderBL.getOrderCart(app, false).ID) : new ArrayList<OrderItem>();
	}

	/**
	 * Requires the child to be finishing with RESULT_CODE_ADDED_TO_CART, then passes that code to
	 * the parent against its starting intent with no data.
	 */
	private static void unwind(android.app.Activity child, android.app.Activity parent, Intent started) {
		assertTrue(child.isFinishing());
		assertEquals(GiftShopApplication.RESULT_CODE_ADDED_TO_CART, shadowOf(child).getResultCode());
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), null);
	}

	/**
	 * Clicks a grid cell and returns the ItemSelectionActivity intent it started for result,
	 * failing if something else was started.
	 */
	private Intent tap(int cell) {
		_grid.getChildAt(cell).performClick();
		Intent intent = shadowOf(_photo).getNextStartedActivityForResult().intent;
		assertEquals(ItemSelectionActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * A cell that is missing, or whose image is not yet a BitmapDrawable, counts as not loaded.
	 */
	private boolean thumbsLoaded(int count) {
		for (int i = 0; i < count; i++)
			if (_grid.getChildAt(i) == null || thumb(_grid.getChildAt(i)) == null)
				return false;
		return true;
	}

	/**
	 * Returns null for any drawable that is not a BitmapDrawable, including no drawable at all.
	 */
	private static Bitmap thumb(View cell) {
		Drawable drawable = ((ImageView) cell.findViewById(R.id.imgThumb)).getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/**
	 * Missing extras read as 0, so a selection intent without size data fails these asserts.
	 */
	private static void assertSize(Intent intent, int width, int height) {
		assertEquals(width, intent.getIntExtra(GiftShopApplication.EXTRA_WIDTH, 0));
		assertEquals(height, intent.getIntExtra(GiftShopApplication.EXTRA_HEIGHT, 0));
	}

	/**
	 * Depth-first search that returns the first view of the given type, checking the root itself
	 * first, or null when none exists.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
