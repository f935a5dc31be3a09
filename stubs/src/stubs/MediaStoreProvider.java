/*
 * Stand-in for the phone's media store (a device part Robolectric lacks): a "media" content
 * provider listing the images of the sample-photo folder (stubs/data/photos, or the folder that
 * the system property stubs.data names + /photos) for the query the app makes (_id, _data, width,
 * height), and opening an image for the thumbnail requests of MediaStore.Images.Thumbnails, which
 * the platform's decoder then scales down. The host registers it, e.g. in Robolectric:
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	/** The images, sorted by path; an image's _id is its place in this list plus one. */
	static List<File> images() {
		List<File> files = new ArrayList<File>();
		collect(new File(System.getProperty("stubs.data", "stubs/data"), "photos"), files);
		Collections.sort(files);
		return files;
	}

	private static void collect(File folder, List<File> files) {
		File[] children = folder.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory())
				collect(child, files);
			else if (child.getName().toLowerCase().matches(".*\\.(jpe?g|png)"))
				files.add(child);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Selection, selection arguments and sort order are ignored: every image is listed in path
		// order, unlike the platform's media store.
		String[] columns = projection != null ? projection : new String[] {"_id", "_data", "width", "height"};
		MatrixCursor cursor = new MatrixCursor(columns);
		List<File> files = images();
		for (int i = 0; i < files.size(); i++) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(files.get(i).getAbsolutePath(), options);
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++) {
				switch (columns[c]) {
					case "_id": row[c] = i + 1; break;
					case "_data": row[c] = files.get(i).getAbsolutePath(); break;
					case "width": row[c] = options.outWidth; break;
					case "height": row[c] = options.outHeight; break;
					default: row[c] = null;
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<File> files = images();
		int index = (int) Long.parseLong(uri.getLastPathSegment()) - 1;
		if (index < 0 || index >= files.size())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(files.get(index), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every uri gives image/jpeg, PNG files included, whereas the platform's media store
		// reports each image's own type.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is written: insert gives null, and update and delete report no rows.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
