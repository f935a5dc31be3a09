/*
 * Robolectric tests with native graphics drive the product detail screen, the crop screen and the
 * add-to-cart flow. Activities are built from intents that mimic a camera-roll pick. The tests tap
 * views, send synthetic pan and pinch touch events, then check CropView's public fields, the crop
 * result extras, the preview's bitmap and the saved full-size image. Each test starts from a fresh
 * database with the stub media provider registered. ownPhoto swaps the photo root held in the
 * "stubs.data" system property, and the @After method puts it back. Most helpers idle the main
 * looper after acting, so posted layout and dialog work has run before anything is asserted.
 */
package com.wellavel.GiftShop.activities;

import static com.wellavel.GiftShop.activities.CartTest.*;
import static com.wellavel.GiftShop.activities.ProductChoiceTest.photo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.api.ApiClient;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.businesslogic.OrderBLTest;
import com.wellavel.GiftShop.components.CropView;
import com.wellavel.GiftShop.components.ProductImageView;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShop.valueobjects.Product;
import com.wellavel.GiftShopmp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import stubs.MediaStoreProvider;

@RunWith(GiftShopTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewCropTest {
	@Before
	public void setUp() throws Exception {
		// A fresh database per test keeps carts from leaking between tests; the shirt test, for
		// one, counts exactly two items in its order.
		OrderBLTest.freshDatabase();
		// Registered under the "media" authority, so the screens' media queries reach the stub
		// provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/**
	 * The "stubs.data" value that ownPhoto replaced, kept for stockPhotos; it stays null in tests
	 * that never call ownPhoto.
	 */
	private static String _stubsData;

	/** Leaves only a photo of one's own, own.jpg, in the camera roll: red, green, yellow and blue quadrants clockwise from its top-left. */
	public static void ownPhoto(int width, int height) throws Exception {
		// photo() resolves paths as stubs.data + "photos/" + path, so pointing stubs.data at the
		// parent of this folder makes the path "own.jpg" open the file written below.
		File photos = new File(System.getProperty("java.io.tmpdir"), "own/photos");
		photos.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int[] colours = {Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE};
		for (int i = 0; i < 4; i++) {
			Paint paint = new Paint();
			paint.setColor(colours[i]);
			// Trace of the quadrant placement: i=0 is left 0, top 0 (red, top-left); i=1 is left
			// w/2, top 0 (green, top-right); i=2 is left w/2, top h/2 (yellow, bottom-right); i=3
			// is left 0, top h/2 (blue, bottom-left).
			int left = i == 1 || i == 2 ? width / 2 : 0, top = i < 2 ? 0 : height / 2;
			canvas.drawRect(left, top, left + width / 2, top + height / 2, paint);
		}
		try (FileOutputStream out = new FileOutputStream(new File(photos, "own.jpg"))) {
			// JPEG at quality 90 is lossy, so corners() classifies pixels by thresholds instead of
			// matching exact colours.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		_stubsData = System.getProperty("stubs.data");
		System.setProperty("stubs.data", photos.getParent());
	}

	@After
	public void stockPhotos() {
		// Restores the property only when ownPhoto ran, then clears the saved value so the next
		// test starts without one.
		if (_stubsData != null)
			System.setProperty("stubs.data", _stubsData);
		_stubsData = null;
	}

	/** The quadrants of ownPhoto seen at a rectangle's corners, clockwise from its top-left: R, G, Y, B, or - for none. */
	private static String corners(Bitmap bitmap, int left, int top, int right, int bottom) {
		String seen = "";
		// Right and bottom are exclusive bounds, so right - 5 and bottom - 5 sit four pixels
		// inside, the same inset as left + 4 and top + 4; this keeps the samples off edge pixels.
		for (int[] at : new int[][] {{left + 4, top + 4}, {right - 5, top + 4}, {right - 5, bottom - 5}, {left + 4, bottom - 5}}) {
			int c = bitmap.getPixel(at[0], at[1]);
			// Yellow needs both red and green above 128, so red is tested first and green decides
			// between Y and R; for example (255, 255, 0) gives Y and (0, 0, 255) gives B.
			seen += Color.red(c) > 128 ? (Color.green(c) > 128 ? "Y" : "R") : Color.green(c) > 128 ? "G" : Color.blue(c) > 128 ? "B" : "-";
		}
		return seen;
	}

	private static String corners(Bitmap bitmap) {
		return corners(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	/** What the crop window shows at its corners, once laid out and drawn. */
	private static String window(CropActivity crop) {
		// Idling first lets any layout posted by a rotation finish before the bar sizes are read.
		shadowOf(Looper.getMainLooper()).idle();
		View view = crop.findViewById(R.id.cropView);
		// The window is the crop view's area inset by the left bar's width, the top bar's height,
		// the right bar's width and the bottom bar's height.
		return corners(drawn(view), crop.findViewById(R.id.layoutTransLeft).getWidth(), crop.findViewById(R.id.layoutTransTop).getHeight(),
				view.getWidth() - crop.findViewById(R.id.layoutTransRight).getWidth(), view.getHeight() - crop.findViewById(R.id.layoutTransBottom).getHeight());
	}

	private static ItemDetailActivity detail(String product, long id, String path, int width, int height) {
		// Same extras as a camera-roll pick, plus the product the detail screen should show.
		Intent intent = photo(ItemDetailActivity.class, id, path, width, height).putExtra("extra_productid", product);
		return Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
	}

	/** Taps the crop icon of a detail screen and gives the crop screen it opens, laid out and in focus. */
	private static CropActivity crop(ItemDetailActivity detail) {
		// Robolectric only records the intent the tap starts, so the crop activity is then built
		// from that recorded intent.
		detail.findViewById(R.id.imgCrop).performClick();
		// Window focus is delivered as a real launch would deliver it; the focus test further down
		// checks how the crop screen reacts to losing and regaining it.
		return Robolectric.buildActivity(CropActivity.class, shadowOf(detail).getNextStartedActivity()).setup().windowFocusChanged(true).get();
	}

	private static Bitmap drawn(View view) {
		// Renders the view off screen; tests call this before reading CropView's render-size
		// fields so that a draw pass has run.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static AlertDialog dialog(String title) throws Exception {
		// Matching the title as well as existence keeps an older dialog, still the latest one,
		// from satisfying the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the button's handler posted before the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, int action, float[]... points) {
		// Pointer ids run 0..n-1 in the same order as the pointer indices, which the pinch's
		// ACTION_POINTER_DOWN/UP index bits rely on.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			(ids[i] = new MotionEvent.PointerProperties()).id = i;
			(at[i] = new MotionEvent.PointerCoords()).x = points[i][0];
			at[i].y = points[i][1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// The pause advances the clock, so consecutive events carry increasing uptime stamps.
		SystemClock.sleep(20);
	}

	private static void pinch(View view, float from, float to) {
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, new float[] {cx - from / 2, cy});
		// The second finger's down event carries pointer index 1 in the action's index bits; the
		// two fingers sit symmetric about the centre, 'from' apart.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {cx - from / 2, cy}, new float[] {cx + from / 2, cy});
		// The span steps by 10 toward 'to', inclusive: 180 to 300 sends 13 moves (180, 190, ...,
		// 300), and 300 to 240 sends 7.
		for (float span = from; from < to ? span <= to : span >= to; span += from < to ? 10 : -10)
			touch(view, MotionEvent.ACTION_MOVE, new float[] {cx - span / 2, cy}, new float[] {cx + span / 2, cy});
		// The second finger lifts first, then the first finger's ACTION_UP ends the gesture.
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {cx - to / 2, cy}, new float[] {cx + to / 2, cy});
		touch(view, MotionEvent.ACTION_UP, new float[] {cx - to / 2, cy});
	}

	private static void pan(View view, float dx, float dy) {
		// A drag from (100, 100) with a single move, so the whole offset arrives in one event.
		touch(view, MotionEvent.ACTION_DOWN, new float[] {100, 100});
		touch(view, MotionEvent.ACTION_MOVE, new float[] {100 + dx, 100 + dy});
		touch(view, MotionEvent.ACTION_UP, new float[] {100 + dx, 100 + dy});
	}

	@Test
	public void previewCropAndAddToCart() throws Exception {
		// A landscape 1600x1200 photo on the mug; media id 3 matches that path in the stub's
		// sorted listing.
		ItemDetailActivity detail = detail("11OzMug", 3, "Summer/beach.jpg", 1600, 1200);
		ProductImageView preview = (ProductImageView) detail.findViewById(R.id.imgProduct);
		assertEquals(R.drawable.product_app11ozmug, shadowOf(preview.getDrawable()).getCreatedFromResId());
		Bitmap plain = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.RGB_565);
		// Only the product artwork is drawn here; createBitmap composes the photo into it, so the
		// two must differ.
		preview.getDrawable().draw(new Canvas(plain));
		Bitmap before = preview.createBitmap(detail);
		assertFalse(before.sameAs(plain));

		detail.findViewById(R.id.lblTitle).performClick();
		// Before any crop, tapping the title asks first, and the positive button opens the crop
		// screen.
		press(dialog("Before adding to cart..."), DialogInterface.BUTTON_POSITIVE);
		Intent cropIntent = shadowOf(detail).getNextStartedActivity();
		assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idle();
		CropView cropView = (CropView) crop.findViewById(R.id.cropView);
		View top = crop.findViewById(R.id.layoutTransTop), left = crop.findViewById(R.id.layoutTransLeft);
		// The window is 1.25 times as tall as it is wide, so each bar takes half the rest: a
		// 480x800 view leaves 800 - 600 = 200, giving 100-pixel bars (the cast truncates).
		assertEquals((int) ((cropView.getHeight() - cropView.getWidth() * 1.25) / 2), top.getHeight());
		assertEquals(top.getHeight(), crop.findViewById(R.id.layoutTransBottom).getHeight());
		drawn(cropView);
		// The landscape photo renders wider than tall; each rotation swaps that, and rotating back
		// restores it.
		assertTrue(cropView._renderSizeX > cropView._renderSizeY);
		crop.findViewById(R.id.imgRotateLeft).performClick();
		drawn(cropView);
		assertTrue(cropView._renderSizeX < cropView._renderSizeY);
		crop.findViewById(R.id.imgRotateRight).performClick();
		drawn(cropView);
		assertTrue(cropView._renderSizeX > cropView._renderSizeY);

		float x = cropView._x, y = cropView._y;
		pan(cropView, -20, -20);
		// Panning 20 up-left moves the photo 20 left, while _y does not change.
		assertEquals(x - 20, cropView._x, 0.01);
		assertEquals(y, cropView._y, 0.01);
		pan(cropView, 1000, 0);
		// The 1000-pixel pan to the right leaves _x where the first pan put it.
		assertEquals(x - 20, cropView._x, 0.01);
		pinch(cropView, 180, 300);
		assertTrue(cropView._scaleFactor > 1.1);
		// After zooming in, the photo's right edge still reaches the view's right edge.
		assertTrue(cropView._x + cropView._renderSizeX * cropView._scaleFactor >= cropView.getWidth());
		// panned up to the window's bottom edge, then pinched back in: the photo still reaches it
		pan(cropView, 0, cropView.getHeight() - top.getHeight() - cropView._y - cropView._renderSizeY * cropView._scaleFactor);
		pinch(cropView, 300, 240);
		// The photo's bottom stays on the window's bottom edge (view height minus the bottom bar)
		// to within half a pixel.
		assertEquals(cropView.getHeight() - top.getHeight(), cropView._y + cropView._renderSizeY * cropView._scaleFactor, 0.5);

		crop.findViewById(R.id.lblDone).performClick();
		assertEquals(1001, shadowOf(crop).getResultCode());
		Intent result = shadowOf(crop).getResultIntent();
		assertEquals(cropView._scaleFactor, result.getFloatExtra("extra_crop_scale", 0), 0);
		// The crop offsets are the window's origin in the photo's drawn coordinates: the bar size
		// minus the photo's position.
		assertEquals(left.getWidth() - cropView._x, result.getFloatExtra("extra_crop_x", 0), 0.01);
		assertEquals(top.getHeight() - cropView._y, result.getFloatExtra("extra_crop_y", 0), 0.01);
		// The crop height is the window height, the view height less both bars.
		assertEquals(cropView.getHeight() - 2 * top.getHeight(), result.getIntExtra("extra_crop_h", 0));
		assertEquals(1001, result.getIntExtra("extra_sku", 0));
		// Feeds the crop result to the detail screen, as returning from the crop activity would.
		shadowOf(detail).receiveResult(cropIntent, 1001, result);
		// _bitmap is private, so it is read by reflection to check the cropped image the preview
		// now holds.
		Field shown = ProductImageView.class.getDeclaredField("_bitmap");
		shown.setAccessible(true);
		float toBitmap = result.getFloatExtra("extra_crop_scale_display", 0) / cropView._scaleFactor;
		// Expected width is crop_w times display scale over crop scale: crop_w 400 with display
		// scale 0.5 and crop scale 1.25 gives 400 * 0.4 = 160.
		assertEquals((int) (result.getIntExtra("extra_crop_w", 0) * toBitmap), ((Bitmap) shown.get(preview)).getWidth());

		// With a crop done, the same title tap now adds the item directly and shows "Added to
		// cart".
		detail.findViewById(R.id.lblTitle).performClick();
		AlertDialog added = dialog("Added to cart");
		List<OrderItem> items = OrderBL.getOrderItems(detail, OrderBL.getOrderCart(detail, false).ID);
		assertEquals(1, items.size());
		assertEquals(1001, items.get(0).Sku);
		assertTrue(new File(GiftShopApplication.getFilenameThumb(detail, items.get(0).ID)).exists());
		Bitmap full = BitmapFactory.decodeFile(GiftShopApplication.getFilenameFull(detail, items.get(0).ID));
		float aspect = (float) result.getIntExtra("extra_crop_w", 0) / result.getIntExtra("extra_crop_h", 0);
		// The saved full image keeps the crop's width-to-height ratio to within 0.02.
		assertEquals(aspect, (float) full.getWidth() / full.getHeight(), 0.02);
		// Confirming opens the cart and finishes the detail screen with result 1002, which the
		// list screen passes on.
		press(added, DialogInterface.BUTTON_POSITIVE);
		assertEquals(CartActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1002, shadowOf(detail).getResultCode());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void turnedPhotoIsCroppedAndReopenedAsTheWindowShowedIt() throws Exception {
		// A portrait photo whose four coloured quadrants reveal any rotation.
		ownPhoto(1500, 2000);
		ItemDetailActivity detail = detail("panel8x10", 1, "own.jpg", 1500, 2000);
		CropActivity crop = crop(detail);
		// Unrotated, each window corner shows its own quadrant, so the window spans the whole
		// photo.
		assertEquals("RGYB", window(crop));
		crop.findViewById(R.id.imgRotateLeft).performClick();
		// Rotating left moves the top-right quadrant (G) to the top-left, which turns RGYB into
		// GYBR.
		assertEquals("GYBR", window(crop));
		crop.findViewById(R.id.lblDone).performClick();
		Intent result = shadowOf(crop).getResultIntent();
		assertEquals(1304, result.getIntExtra("extra_sku", 0));
		// After the turn the window is wide, 1.25 times as wide as it is tall.
		assertEquals(1.25, (double) result.getIntExtra("extra_crop_w", 0) / result.getIntExtra("extra_crop_h", 0), 0.01);

		shadowOf(detail).receiveResult(crop.getIntent(), 1001, result);
		Field shown = ProductImageView.class.getDeclaredField("_bitmap");
		shown.setAccessible(true);
		// The preview, the saved image and a reopened crop screen all keep the turn.
		assertEquals("GYBR", corners((Bitmap) shown.get(detail.findViewById(R.id.imgProduct))));
		detail.findViewById(R.id.lblTitle).performClick();
		dialog("Added to cart");
		OrderItem item = OrderBL.getOrderItems(detail, OrderBL.getOrderCart(detail, false).ID).get(0);
		assertEquals(1304, item.Sku);
		Bitmap full = BitmapFactory.decodeFile(GiftShopApplication.getFilenameFull(detail, item.ID));
		assertEquals("GYBR", corners(full));
		assertEquals(1.25, (double) full.getWidth() / full.getHeight(), 0.02);

		CropActivity again = crop(detail);
		assertEquals("GYBR", window(again));
		again.findViewById(R.id.imgRotateRight).performClick();
		// Rotating right undoes the saved left turn.
		assertEquals("RGYB", window(again));
	}

	/** The photo goes into the placement of the variant its shape picks, on a plain and on a mask product. */
	@Test
	public void previewDrawsThePhotoInThePlacementOfTheChosenVariant() {
		Context context = CartTest.context();
		// A solid red landscape photo, so any red pixel in the output comes from the photo.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		for (int type : new int[] {1, 3}) {
			// Two variants that differ in orientation, aspect and placement: the first places at y
			// 0, the second at y 160, both 200 by 40.
			String variant = "{orientation:%d,aspect:%s,filename:'ipadHardCase_hmask',placements:[{type:" + type + ",x:0,y:%d,w:200,h:40}]}";
			Product product = ApiClient.getGson().fromJson("{productId:'poster',variants:[" + String.format(variant, 1, "1.25", 0)
					+ "," + String.format(variant, 2, "0.8", 160) + "]}", Product.class);
			ProductImageView view = new ProductImageView(context);
			int size = (int) GiftShopApplication.dpToPixels(context, 200);
			// The view is not in an activity, so it is laid out by hand as a 200dp square.
			view.layout(0, 0, size, size);
			view.setProduct(product);
			view.setBitmap(photo);
			Bitmap drawn = view.createBitmap(context);
			// 180dp falls in the middle of the second placement (160 to 200) and 20dp in the
			// middle of the first (0 to 40); only the second should be red.
			int inChosen = drawn.getPixel(size / 2, (int) GiftShopApplication.dpToPixels(context, 180));
			int inFirst = drawn.getPixel(size / 2, (int) GiftShopApplication.dpToPixels(context, 20));
			assertTrue(Color.red(inChosen) > 200 && Color.green(inChosen) < 50);
			assertTrue(Color.red(inFirst) < 50);
		}
	}

	/** Height over width of the crop window as laid out; no bar is of negative size. */
	private static double shape(CropActivity crop) {
		shadowOf(Looper.getMainLooper()).idle();
		View view = crop.findViewById(R.id.cropView), top = crop.findViewById(R.id.layoutTransTop), left = crop.findViewById(R.id.layoutTransLeft);
		// Negative layout params would mean the bars could not fit the requested shape.
		assertTrue(top.getLayoutParams().height >= 0 && left.getLayoutParams().width >= 0);
		// The bars are taken as symmetric, so the window is the view less twice the top bar and
		// twice the left bar.
		return (view.getHeight() - 2.0 * top.getHeight()) / (view.getWidth() - 2.0 * left.getWidth());
	}

	/** On a screen near square, where the side bars frame a tall window and the top and bottom ones a wide one. */
	@Test
	@Config(qualifiers = "w400dp-h470dp")
	public void windowTakesEachVariantsShapeAndAFocusChangeKeepsTheUsersZoom() throws Exception {
		ownPhoto(1500, 2000);
		ItemDetailActivity detail = detail("panel5x7", 1, "own.jpg", 1500, 2000);
		CropActivity crop = crop(detail);
		// The panel5x7 window is 1.4 times as tall as it is wide, and rotating inverts that.
		assertEquals(1.4, shape(crop), 0.02);
		int bar = crop.findViewById(R.id.layoutTransLeft).getWidth();
		crop.findViewById(R.id.imgRotateLeft).performClick();
		assertEquals(1 / 1.4, shape(crop), 0.02);
		crop.findViewById(R.id.imgRotateLeft).performClick();
		assertEquals(1.4, shape(crop), 0.02);
		// Two left turns bring back the same side-bar width, not just the same ratio.
		assertEquals(bar, crop.findViewById(R.id.layoutTransLeft).getWidth());
		crop.findViewById(R.id.lblDone).performClick();
		// Handing the result back means the reopened crop screen starts from this saved crop.
		shadowOf(detail).receiveResult(crop.getIntent(), 1001, shadowOf(crop).getResultIntent());

		CropActivity again = crop(detail);
		CropView cropView = (CropView) again.findViewById(R.id.cropView);
		drawn(cropView);
		pinch(cropView, 180, 300);
		float scale = cropView._scaleFactor, x = cropView._x;
		assertTrue(scale > 1.1);
		// Losing and regaining focus must leave the zoom and offset the pinch produced.
		again.onWindowFocusChanged(false);
		again.onWindowFocusChanged(true);
		drawn(cropView);
		assertEquals(scale, cropView._scaleFactor, 0);
		assertEquals(x, cropView._x, 0);
	}

	@Test
	public void pinchStopsAtTheProductMinimumSize() {
		// Opens the crop screen directly with a 400x300 photo on the mug.
		Intent intent = photo(CropActivity.class, 4, "Summer/pebble.jpg", 400, 300).putExtra("extra_productid", "11OzMug");
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idle();
		CropView cropView = (CropView) crop.findViewById(R.id.cropView);
		drawn(cropView);
		pinch(cropView, 180, 300);
		assertTrue(cropView._scaleFactor > 1);
		// The pinch zooms in, but never past 400/300, about 1.333.
		assertTrue(cropView._scaleFactor <= 400f / 300);
	}

	private static void cropped(ItemDetailActivity detail) {
		// A fixed crop result with unit scales, zero offsets and a 100x80 crop, used to skip the
		// crop screen.
		Intent result = new Intent().putExtra("extra_crop_scale", 1f).putExtra("extra_crop_scale_display", 1f)
				.putExtra("extra_crop_x", 0f).putExtra("extra_crop_y", 0f).putExtra("extra_crop_w", 100).putExtra("extra_crop_h", 80);
		// Request code 0 and result code 1001 go straight to onActivityResult.
		detail.onActivityResult(0, 1001, result);
	}

	@Test
	public void shirtSizeGoesIntoTheExistingCartAndAFailedSaveTakesTheItemOut() throws Exception {
		// addItem, from CartTest, creates an existing cart, so the shirt must join that order.
		OrderItem earlier = addItem(1001, 1);
		ItemDetailActivity detail = detail("tShirt", 4, "Summer/pebble.jpg", 400, 300);
		cropped(detail);
		detail.findViewById(R.id.lblTitle).performClick();
		// The title tap shows a list dialog; this picks its third entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The negative button still finishes the screen with 1002.
		press(dialog("Added to cart"), DialogInterface.BUTTON_NEGATIVE);
		List<OrderItem> items = OrderBL.getOrderItems(detail, earlier.OrderID);
		assertEquals(2, items.size());
		assertEquals(1203, items.get(1).Sku);
		assertEquals(1002, shadowOf(detail).getResultCode());
		assertTrue(detail.isFinishing());

		Intent intent = photo(ItemDetailActivity.class, 4, "Summer/pebble.jpg", 400, 300).putExtra("extra_productid", "cards");
		// The image path is replaced with one that does not exist, so saving the item fails.
		detail = Robolectric.buildActivity(ItemDetailActivity.class, intent.putExtra("extra_imagepath", "/nonexistent/pebble.jpg")).setup().get();
		cropped(detail);
		detail.findViewById(R.id.lblTitle).performClick();
		assertEquals("Unable to add item to cart", shadowOf(dialog("Error")).getMessage().toString());
		// The failed add leaves the order at two items and keeps the detail screen open.
		assertEquals(2, OrderBL.getOrderItems(detail, earlier.OrderID).size());
		assertFalse(detail.isFinishing());
	}
}
