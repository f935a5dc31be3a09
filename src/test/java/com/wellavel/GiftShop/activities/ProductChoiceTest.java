/*
 * Robolectric test of the product list opened for a 400x300 camera-roll photo. It checks the rows,
 * their prices and the too-small marker. Tapping a too-small row starts nothing, while a fitting
 * row opens the detail screen with the photo extras passed on. A category tab filters the list and
 * swaps its icon and text colours. Result 1002 from the detail screen finishes the list with the
 * same code. photo() is shared with PreviewCropTest.
 */
package com.wellavel.GiftShop.activities;

import static com.wellavel.GiftShop.activities.CartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.valueobjects.Product;
import com.wellavel.GiftShopmp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.MediaStoreProvider;

@RunWith(GiftShopTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductChoiceTest {
	@Before
	public void setUp() {
		// Without the stub provider, the screen's media lookups would find no photos.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** The extras PhotoActivity gives for a camera-roll photo (ids follow the sorted paths). */
	public static Intent photo(Class<?> screen, long id, String path, int width, int height) {
		Intent intent = new Intent(context(), screen);
		intent.putExtra("extra_mediaid", id);
		// Paths are relative to the stub data root taken from the "stubs.data" system property,
		// which PreviewCropTest.ownPhoto can repoint.
		intent.putExtra("extra_imagepath", new File(System.getProperty("stubs.data"), "photos/" + path).getPath());
		intent.putExtra("extra_width", width);
		intent.putExtra("extra_height", height);
		return intent;
	}

	@Test
	public void tabsTooSmallRowsAndTapOpensDetail() {
		ItemSelectionActivity choice = Robolectric.buildActivity(ItemSelectionActivity.class,
				photo(ItemSelectionActivity.class, 4, "Summer/pebble.jpg", 400, 300)).setup().get();
		ListView list = (ListView) choice.findViewById(R.id.listItems);
		// Idling runs posted work before the list's rows are counted and read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, list.getCount());
		View mug = list.getChildAt(0), panel = list.getChildAt(1);
		assertEquals("11 oz Mug", text(mug, R.id.lblItem));
		assertEquals("$14.99", text(mug, R.id.lblPrice));
		assertEquals(View.GONE, mug.findViewById(R.id.lblTooSmall).getVisibility());
		assertEquals("8x10 Photo Panel", text(panel, R.id.lblItem));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.lblTooSmall).getVisibility());
		list.performItemClick(panel, 1, 1);
		// A tap on the too-small row starts no activity.
		assertNull(shadowOf(choice).getNextStartedActivity());
		list.performItemClick(mug, 0, 0);
		Intent detail = shadowOf(choice).getNextStartedActivity();
		assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("11OzMug", detail.getStringExtra("extra_productid"));
		assertEquals(4L, detail.getLongExtra("extra_mediaid", 0));
		assertTrue(detail.getStringExtra("extra_imagepath").endsWith("pebble.jpg"));
		assertEquals(400, detail.getIntExtra("extra_width", 0));
		assertEquals(300, detail.getIntExtra("extra_height", 0));

		choice.findViewById(R.id.layoutButtonMug).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The mug tab narrows the list to four products.
		assertEquals(4, list.getCount());
		assertEquals("Magic Mug", ((Product) list.getItemAtPosition(3)).name);
		assertEquals(R.drawable.icon_mug_selected, icon(choice.findViewById(R.id.imgMug)));
		assertEquals(R.drawable.icon_heart, icon(choice.findViewById(R.id.imgPopular)));
		assertEquals(choice.getResources().getColor(R.color.text_itemcategory_selected), ((TextView) choice.findViewById(R.id.lblMug)).getCurrentTextColor());
		assertEquals(choice.getResources().getColor(R.color.text_itemcategory), ((TextView) choice.findViewById(R.id.lblPopular)).getCurrentTextColor());

		// A 1002 result from the detail screen closes the list and hands the same code back.
		shadowOf(choice).receiveResult(detail, 1002, null);
		assertTrue(choice.isFinishing());
		assertEquals(1002, shadowOf(choice).getResultCode());
	}

	private static int icon(View image) {
		// The resource id the drawable was created from, so the icons can be compared by id.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}
}
