/*
 * Renders the launch screen to a PNG under Robolectric's native graphics mode, so the drawing
 * produces real pixels.
 */
package com.wellavel.GiftShop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part for the app. Starts the manifest's launcher activity through
 * its real lifecycle with the media store stand-in registered, lets it settle and draws its window to target/home.png. Asserts nothing;
 * the README's start command runs it.
 */
@RunWith(GiftShopTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The host's media store, for the camera roll.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// The launcher class is read from the package manager's launch intent rather than named,
		// so whichever activity the manifest marks is started.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() carries the activity through create, start, resume and becoming visible, so its
		// views are laid out.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs work posted to the main looper during setup before the window is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView().getRootView();
		// The bitmap takes the root view's laid-out size, that of the simulated screen.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, so a target directory must
		// exist there.
		File file = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Home screen drawn to " + file.getAbsolutePath());
	}
}
