/*
 * Checks that ThumbGridAdapter shows only the photo list set last, whether folders, Instagram,
 * Facebook or camera-roll pictures. It also checks how the adapter sizes, recycles and wires its
 * cells. Cells are rendered with getView against a bare GridView parent in a plain activity, and
 * camera-roll pictures are read from a stub media provider.
 */
package com.wellavel.GiftShop.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.api.valueobjects.Amazon.AmazonObject;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBImage;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBPhoto;
import com.wellavel.GiftShop.api.valueobjects.Instagram.InstagramPhoto;
import com.wellavel.GiftShop.data.CursorHelper;
import com.wellavel.GiftShop.valueobjects.PictureInfo;
import com.wellavel.GiftShopmp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import stubs.MediaStoreProvider;

@RunWith(GiftShopTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbGridAdapterTest {
	/**
	 * A plain activity hosts the views; it, the adapter and the parent are built anew for each
	 * test.
	 */
	private final Activity _activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ThumbGridAdapter _adapter = new ThumbGridAdapter(_activity);
	private final GridView _parent = new GridView(_activity);

	/** Whichever source was set before, only the last one set is counted and shown; camera roll cells carry their position, the others their id. */
	@Test
	public void lastSourceSetReplacesAnyEarlierOne() {
		// Registers the stub provider under the media authority, so pictures can query camera-roll
		// rows.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// lists longer in the order getCount and getView look at them, so a source left behind shows
		final Runnable[] sources = {
				() -> _adapter.setListAmazonObject(Arrays.asList(folder("a0"))),
				() -> _adapter.setListInstagramPhoto(new ArrayList<>(Arrays.asList(instagram("i0"), instagram("i1")))),
				() -> _adapter.setListFBPhoto(new ArrayList<>(Arrays.asList(fb("f0"), fb("f1"), fb("f2")))),
				() -> _adapter.setListPictureInfo(pictures(4)) };
		// The tag prefix for each source. null marks the camera roll, whose cells are tagged with
		// their Integer position.
		String[] prefixes = {"a", "i", "f", null};
		// Covers all 16 ordered pairs, including a source set twice. For example, Facebook then
		// Instagram must give 2 cells tagged i0 and i1, not 3.
		for (int earlier = 0; earlier < 4; earlier++)
			for (int last = 0; last < 4; last++) {
				sources[earlier].run();
				sources[last].run();
				assertEquals(last + 1, _adapter.getCount());
				for (int position = 0; position <= last; position++)
					assertEquals(prefixes[last] == null ? (Object) position : prefixes[last] + position,
							_adapter.getView(position, null, _parent).getTag());
			}
		// A null list also clears the adapter, leaving no cells.
		_adapter.setListAmazonObject(null);
		assertEquals(0, _adapter.getCount());
	}

	@Test
	public void cellsAreCellWidthSquareWithImages13pxSmallerAndRecycledFolderCellsShowPhotos() {
		// A width of 120.7 gives a 120-pixel square cell, with the folder image 13 smaller at 107.
		_adapter.setCellWidth(120.7f);
		_adapter.setListAmazonObject(Arrays.asList(folder("a0")));
		View cell = _adapter.getView(0, null, _parent);
		assertEquals(120, cell.getLayoutParams().width);
		assertEquals(120, cell.getLayoutParams().height);
		assertEquals(View.GONE, cell.findViewById(R.id.imgThumb).getVisibility());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.lblFolder).getVisibility());
		assertEquals(107, cell.findViewById(R.id.imgFolder).getLayoutParams().width);

		// Passing the folder cell back as the recycled view returns that same view, with the
		// folder parts hidden and the thumbnail shown at 107.
		_adapter.setListInstagramPhoto(new ArrayList<>(Arrays.asList(instagram("i0"))));
		assertEquals(cell, _adapter.getView(0, cell, _parent));
		assertEquals(View.VISIBLE, cell.findViewById(R.id.imgThumb).getVisibility());
		assertEquals(View.GONE, cell.findViewById(R.id.imgFolder).getVisibility());
		assertEquals(View.GONE, cell.findViewById(R.id.lblFolder).getVisibility());
		assertEquals(107, cell.findViewById(R.id.imgThumb).getLayoutParams().height);
	}

	@Test
	public void touchListenerGivenToTheAdapterGetsTheCellsTouches() {
		ArrayList<MotionEvent> touched = new ArrayList<>();
		// The listener is passed to the constructor. It returns the result of add, which is true,
		// so it consumes the touch.
		ThumbGridAdapter adapter = new ThumbGridAdapter(_activity, (View.OnTouchListener) (view, event) -> touched.add(event));
		adapter.setListAmazonObject(Arrays.asList(folder("a0")));
		View cell = adapter.getView(0, null, _parent);
		// One ACTION_DOWN at (1, 1) reaches the listener exactly once.
		cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(1, touched.size());
	}

	/**
	 * A FOLDER entry whose id becomes the cell's tag.
	 */
	private static AmazonObject folder(String id) {
		AmazonObject folder = new AmazonObject();
		folder.id = id;
		folder.name = "Folder " + id;
		folder.kind = "FOLDER";
		return folder;
	}

	/**
	 * An Instagram photo with only a thumbnail url under Images.
	 */
	private static InstagramPhoto instagram(String id) {
		InstagramPhoto photo = new InstagramPhoto();
		photo.id = id;
		photo.Images = new HashMap<>();
		photo.Images.put("thumbnail", new HashMap<String, Object>());
		photo.Images.get("thumbnail").put("url", "https://scontent.cdninstagram.com/none/" + id);
		return photo;
	}

	/**
	 * A Facebook photo with one image, 100 wide.
	 */
	private static FBPhoto fb(String id) {
		FBImage image = new FBImage();
		image.width = 100;
		image.source = "https://scontent.xx.fbcdn.net/none/" + id;
		FBPhoto photo = new FBPhoto();
		photo.id = id;
		photo.images = new ArrayList<>(Arrays.asList(image));
		return photo;
	}

	/**
	 * Reads up to count rows of id, path and size from the media provider, then closes the cursor.
	 * Fewer are returned if the provider runs out of rows.
	 */
	private ArrayList<PictureInfo> pictures(int count) {
		Cursor cursor = _activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {"_id", "_data", "width", "height"}, null, null, null);
		CursorHelper cursorHelper = new CursorHelper(cursor);
		ArrayList<PictureInfo> pictures = new ArrayList<>();
		while (pictures.size() < count && cursorHelper.moveToNext())
			pictures.add(new PictureInfo(cursorHelper));
		cursor.close();
		return pictures;
	}
}
