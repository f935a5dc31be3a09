/*
 * Drives HomeActivity against a fresh database and checks its cart-dependent picture and button,
 * the sliding side menu, and the screens and share intents its menu rows start. setUp builds the
 * activity through the launch intent and keeps the controller, so a test can pause and resume it
 * after changing the cart. chosen unwraps the chooser intent that each share row starts, so both
 * email rows can be checked the same way.
 */
package com.wellavel.GiftShop.activities;

import static com.wellavel.GiftShop.activities.CartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopTestRunner;
import com.wellavel.GiftShop.businesslogic.OrderBLTest;
import com.wellavel.GiftShopmp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(GiftShopTestRunner.class)
public class HomeMenuTest {
	private ActivityController<HomeActivity> _controller;
	private HomeActivity _home;

	@Before
	public void setUp() throws Exception {
		// The database is reset before launch, so the first screen always reflects an empty cart.
		OrderBLTest.freshDatabase();
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		_controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
		_home = _controller.get();
	}

	/**
	 * Returns the resource id that the main image's drawable was built from, so the asserts can
	 * compare it with R.drawable constants.
	 */
	private int picture() {
		return shadowOf(((ImageView) _home.findViewById(R.id.imgMain)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pictureAndButtonFollowTheCartOnResume() {
		assertEquals(R.drawable.welcome, picture());
		addItem(1001, 1);
		// The cart is only read again on resume, so the item added above shows up after the pause
		// and resume.
		_controller.pause().resume();
		assertEquals("Keep shopping!", ((Button) _home.findViewById(R.id.btnGetStarted)).getText().toString());
		assertEquals(R.drawable.cart, picture());
		_home.findViewById(R.id.imgMain).performClick();
		assertEquals(CartActivity.class.getName(), shadowOf(_home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sideMenuSlidesAndItsRowsOpenTheirScreens() {
		// Runs the tasks posted to the main looper, such as the one that fills the version label,
		// before the asserts read them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Gift Shop 1.0_1 ", ((TextView) _home.findViewById(R.id.lblVersion)).getText().toString());
		RelativeLayout main = (RelativeLayout) _home.findViewById(R.id.layoutMain);
		Button menu = (Button) _home.findViewById(R.id.btnSideMenu);
		// -10 is the closed-menu margin, and the test expects to return to it after the second
		// click.
		assertEquals(-10, ((RelativeLayout.LayoutParams) main.getLayoutParams()).leftMargin);
		menu.performClick();
		int width = _home.getWindowManager().getDefaultDisplay().getWidth();
		// When the menu is open, the main layout shifts to the display width minus twice the
		// button width; for example, 480 and 40 give 400.
		assertEquals(width - 2 * menu.getWidth(), ((RelativeLayout.LayoutParams) main.getLayoutParams()).leftMargin);
		menu.performClick();
		assertEquals(-10, ((RelativeLayout.LayoutParams) main.getLayoutParams()).leftMargin);

		_home.findViewById(R.id.layoutOrders).performClick();
		assertEquals(PastOrdersActivity.class.getName(), shadowOf(_home).getNextStartedActivity().getComponent().getClassName());
		_home.findViewById(R.id.layoutSupport).performClick();
		Intent send = chosen();
		assertArrayEquals(new String[] {"support@vendor.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Gift Shop support", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(_home.getString(R.string.support_body), send.getStringExtra(Intent.EXTRA_TEXT));
		_home.findViewById(R.id.layoutTellFriend).performClick();
		send = chosen();
		// The tell-a-friend message carries no recipient, unlike the support message, which is
		// addressed to the support mailbox.
		assertNull(send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Try Gift Shop", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I am making photo gifts with the Gift Shop app. Have a look!", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Takes the next started activity, requires it to be a chooser around a plain-text SEND
	 * intent, and returns that inner intent.
	 */
	private Intent chosen() {
		Intent chooser = shadowOf(_home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send;
	}
}
