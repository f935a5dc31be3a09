/*
 * Checks that the package's launch intent resolves to HomeActivity and that, when the cart is
 * empty, the main button reads "Get started now!".
 */
package com.wellavel.GiftShop.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShopmp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(GiftShopTestRunner.class)
public class HomeActivityTest {
	@Test
	public void launcherStartsHomeWithGetStartedOnEmptyCart() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Checks the launcher resolution itself before building the activity from the same intent.
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		assertEquals("Get started now!", ((Button) home.findViewById(R.id.btnGetStarted)).getText().toString());
	}
}
