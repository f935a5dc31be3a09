/*
 * Runs the home screen: a welcome or keep-shopping panel that slides sideways to reveal an account
 * and help menu. onCreate sizes the views and wires the buttons. onResume picks the cart or
 * welcome state and may start a background coupon refresh. Opening the menu starts a background
 * check of orders still marked Processing. setupMenu rebuilds the menu's labels and click handlers
 * from shared preferences. It runs once at creation and again after every login or logout, so the
 * menu always shows the stored account state.
 */
package com.wellavel.GiftShop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.shared.APIListener;
import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.api.ApiClient;
import com.wellavel.GiftShop.api.valueobjects.OrderIdentifier;
import com.wellavel.GiftShop.api.valueobjects.OrderStatusResult;
import com.wellavel.GiftShop.businesslogic.CouponBL;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.util.MixpanelMessage;
import com.wellavel.GiftShop.valueobjects.Coupon;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShopmp.R;

import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * Home activity whose login callbacks override hooks declared in ActivityBase; the Amazon logout
 * path uses the inherited _amazonAuthManager.
 */
public class HomeActivity extends ActivityBase {

    /**
     * True while the main panel is slid right to expose the menu; only the side-menu button
     * toggles it after onCreate resets it.
     */
    private boolean                 _menuVisible = false;
    private ImageView               _imgMain = null;
    private Button                  _btnGetStarted = null;
    /**
     * Spinner shown when an Amazon login or logout starts and hidden again on each success and
     * error path.
     */
    private ProgressBar             _progressAmazon = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Registers for in-app updates, but only in builds whose is_dev flag is set.
        checkForUpdates();
        _menuVisible = false;
        _btnGetStarted = (Button)findViewById(R.id.btnGetStarted);
        _imgMain = (ImageView)findViewById(R.id.imgMain);
        _progressAmazon = (ProgressBar)findViewById(R.id.progressAmazon);
        // Starts PhotoActivity with request code 0; onActivityResult only logs, so any change it
        // makes shows up through onResume.
        _btnGetStarted.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), PhotoActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
        );
        // Widening the container to twice the display width leaves room for layoutMain to be
        // pushed right by the large leftMargin set when the menu opens.
        RelativeLayout layoutContainer = (RelativeLayout)findViewById(R.id.layoutContainer);
        FrameLayout.LayoutParams layoutParamsContainer = (FrameLayout.LayoutParams) layoutContainer.getLayoutParams();
        layoutParamsContainer.width = getWindowManager().getDefaultDisplay().getWidth() * 2;
        layoutContainer.setLayoutParams(layoutParamsContainer);
        final Button btnSideMenu = (Button)findViewById(R.id.btnSideMenu);
        Button btnCart = (Button)findViewById(R.id.btnCart);
        final RelativeLayout layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutMain.getLayoutParams();
        // The panel is 10dp wider than the display and shifted 10dp left, so it still fills the
        // screen with the extra strip hidden past the left edge. If 10dp is 30px on a 1080px
        // display, width becomes 1110 and leftMargin becomes -30. Closing the menu restores
        // exactly this margin.
        layoutParams.width = getWindowManager().getDefaultDisplay().getWidth() + (int)GiftShopApplication.dpToPixels(this, 10);
        layoutParams.leftMargin = -(int)GiftShopApplication.dpToPixels(this, 10);
        layoutMain.setLayoutParams(layoutParams);
        btnSideMenu.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!_menuVisible) {
                        // A new OrderStatusTask starts on every open, so statuses are rechecked
                        // each time the user looks at the menu.
                        new OrderStatusTask().execute();
                        // Only two button widths of the panel stay on screen. For example, a
                        // 1080px display and a 120px button give x = 840, so the panel moves to
                        // leftMargin 840.
                        int x = getWindowManager().getDefaultDisplay().getWidth() - (btnSideMenu.getWidth() * 2);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutMain.getLayoutParams();
                        layoutParams.leftMargin = x;
                        layoutMain.setLayoutParams(layoutParams);
                        // The layout change takes effect at once, so the animation starts the
                        // panel drawn x pixels to the left of its new place and slides it to zero
                        // offset over 300 ms.
                        TranslateAnimation ta = new TranslateAnimation(-x, 0, 0, 0);
                        ta.setDuration(300);
                        layoutMain.startAnimation(ta);
                        MixpanelMessage mpmsg = new MixpanelMessage("opened-menu");
                        mpmsg.send(getApplicationContext());
                    } else {
                        // x is recomputed with the same formula as on opening, so the closing
                        // slide covers the same distance; the button width is read at click time.
                        int x = getWindowManager().getDefaultDisplay().getWidth() - (btnSideMenu.getWidth() * 2);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutMain.getLayoutParams();
                        layoutParams.leftMargin = -(int)GiftShopApplication.dpToPixels(getApplicationContext(), 10);
                        layoutMain.setLayoutParams(layoutParams);
                        // Mirror of the opening slide: the panel starts drawn x pixels right of
                        // its restored position and moves left into place.
                        TranslateAnimation ta = new TranslateAnimation(x, 0, 0, 0);
                        ta.setDuration(300);
                        layoutMain.startAnimation(ta);
                    }
                    // Flipped after either branch, so consecutive taps alternate between opening
                    // and closing.
                    _menuVisible = !_menuVisible;
                }
            }
        );
        btnCart.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCart();
                }
            }
        );
        setupMenu();
        MixpanelMessage mpmsg = new MixpanelMessage("launch");
        mpmsg.send(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        checkForCrashes();
        // Re-evaluated on every resume, so returning from the cart or photo flow updates the
        // button text and image. In both states, tapping the image opens the cart.
        if (OrderBL.cartHasItems(this)) {
            _btnGetStarted.setText("Keep shopping!");
            _imgMain.setImageResource(R.drawable.cart);
            _imgMain.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCart();
                        }
                    }
            );
        } else {
            _btnGetStarted.setText("Get started now!");
            _imgMain.setImageResource(R.drawable.welcome);
            _imgMain.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCart();
                        }
                    }
            );
        }
        // CouponBL decides whether a refresh is due; CouponLoadTask records the refresh only after
        // it stores a downloaded list.
        if (CouponBL.shouldRefreshCoupons(this)) {
            new CouponLoadTask().execute();
        }
    }

    /**
     * Both branches post their view work with runOnUiThread, so this callback may be invoked from
     * any thread.
     */
    @Override
    protected void  amazonAuthorized(boolean success) {
        if (success) {
            runOnUiThread(new Runnable() {
                public void run() {
                    _progressAmazon.setVisibility(View.GONE);
                    // Rebuilding the menu makes the Amazon row read the newly stored user name.
                    setupMenu();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    _progressAmazon.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle("Unable to login to Amazon")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Calls setupMenu directly, which touches views, so this callback must arrive on the UI
     * thread.
     */
    @Override
    protected void  facebookAuthorized() {
        setupMenu();
    }

    /**
     * Same as the Facebook callback: the menu is rebuilt on the calling thread, which must be the
     * UI thread.
     */
    @Override
    protected void  instagramAuthorized() {
        setupMenu();
    }

    /**
     * Opens the cart from the cart button or the main image, using the same request code 0 as the
     * photo flow.
     */
    private void showCart() {
        Intent intent = new Intent(getApplicationContext(), CartActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Results are only logged; no request code is checked and nothing is acted on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("activityresult", String.format("%s %d %d", this.getClass().getName(), requestCode, resultCode));
    }

    /**
     * Registers the crash reporter with the configured app id; called from every onResume.
     */
    private void    checkForCrashes() {
        CrashManager.register(this, getResources().getString(R.string.hockey_app_id));
    }

    /**
     * is_dev gates update checks so only development builds use the update service.
     */
    private void    checkForUpdates() {
        if (getResources().getBoolean(R.bool.is_dev)) {
            UpdateManager.register(this, getResources().getString(R.string.hockey_app_id));
        }
    }

    /**
     * Safe to call repeatedly: each run replaces the row click listeners rather than stacking
     * them. The listeners capture settings and read it at click time, so they see the current
     * login state.
     */
    void setupMenu() {
        TextView lblVersion = (TextView)findViewById(R.id.lblVersion);
        TextView lblAmazon = (TextView)findViewById(R.id.lblAmazon);
        TextView lblFacebook = (TextView)findViewById(R.id.lblFacebook);
        TextView lblInstagram = (TextView)findViewById(R.id.lblInstagram);
        // Builds text such as "name version (DEV)"; non-dev builds end with a trailing space in
        // place of the marker.
        lblVersion.setText(String.format("%s %s %s",
                getResources().getString(R.string.app_name),
                GiftShopApplication.getAppVersion(getApplicationContext()),
                getResources().getBoolean(R.bool.is_dev) ? "(DEV)" : ""
        ));
        final RelativeLayout layoutAccountAmazon = (RelativeLayout)findViewById(R.id.layoutAccountAmazon);
        final RelativeLayout layoutAccountFacebook = (RelativeLayout)findViewById(R.id.layoutAccountFacebook);
        final RelativeLayout layoutAccountInstagram = (RelativeLayout)findViewById(R.id.layoutAccountInstagram);
        RelativeLayout layoutOrders = (RelativeLayout)findViewById(R.id.layoutOrders);
        RelativeLayout layoutSupport = (RelativeLayout)findViewById(R.id.layoutSupport);
        RelativeLayout layoutTellFriend = (RelativeLayout)findViewById(R.id.layoutTellFriend);
        RelativeLayout layoutReliveEvents = (RelativeLayout)findViewById(R.id.layoutReliveEvents);
        // The relive-events row stays visible only when tenant_id equals the literal compared
        // here.
        if (!getResources().getString(R.string.tenant_id).equals("rv")) {
            layoutReliveEvents.setVisibility(View.GONE);
        }
        final SharedPreferences settings = getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The Amazon row appears only when the amazon_login resource flag is true; the Facebook
        // and Instagram rows are always shown.
        if (getResources().getBoolean(R.bool.amazon_login)) {
            layoutAccountAmazon.setVisibility(View.VISIBLE);
        } else {
            layoutAccountAmazon.setVisibility(View.GONE);
        }
        // Logged-in state depends only on whether the key exists. A missing display name falls
        // back to an empty string, giving "Amazon: ".
        if (settings.contains(GiftShopApplication.SETTING_AMAZON_USER_ID)) {
            lblAmazon.setText("Amazon: " + settings.getString(GiftShopApplication.SETTING_AMAZON_NAME, ""));
        } else {
            lblAmazon.setText("Login to Amazon");
        }
        if (settings.contains(GiftShopApplication.SETTING_FACEBOOK_ACCESS_TOKEN)) {
            lblFacebook.setText("Facebook: " + settings.getString(GiftShopApplication.SETTING_FACEBOOK_NAME, ""));
        } else {
            lblFacebook.setText("Login to Facebook");
        }
        if (settings.contains(GiftShopApplication.SETTING_INSTAGRAM_ACCESS_TOKEN)) {
            lblInstagram.setText("Instagram: " + settings.getString(GiftShopApplication.SETTING_INSTAGRAM_USERNAME, ""));
        } else {
            lblInstagram.setText("Login to Instagram");
        }
        layoutAccountAmazon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When no user id is stored, the tap starts login and shows the spinner;
                        // amazonAuthorized hides it and rebuilds the menu. Otherwise the tap asks
                        // whether to log out.
                        if (!settings.contains(GiftShopApplication.SETTING_AMAZON_USER_ID)) {
                            _progressAmazon.setVisibility(View.VISIBLE);
                            amazonAuthorize();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                            builder.setTitle("Logout of Amazon?")
                                    .setNegativeButton("No", null)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            _progressAmazon.setVisibility(View.VISIBLE);
                                            // The auth manager callbacks are not assumed to run on
                                            // the UI thread, so each one posts its view changes
                                            // with runOnUiThread.
                                            _amazonAuthManager.clearAuthorizationState(new APIListener() {
                                                @Override
                                                public void onSuccess(Bundle results) {
                                                    // Stored Amazon settings are cleared before the UI
                                                    // refresh is posted, so setupMenu finds the user id
                                                    // gone and shows the login label.
                                                    clearAmazonSettings();
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            _progressAmazon.setVisibility(View.GONE);
                                                            setupMenu();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onError(final AuthError authError) {
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            _progressAmazon.setVisibility(View.GONE);
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                                                            builder.setTitle("Unable to logout of Amazon")
                                                                    .setCancelable(false)
                                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            dialog.cancel();
                                                                        }
                                                                    });
                                                            builder.create().show();
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
        );
        layoutAccountFacebook.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!settings.contains(GiftShopApplication.SETTING_FACEBOOK_ACCESS_TOKEN)) {
                            facebookAuthorize();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                            builder.setTitle("Logout of Facebook?")
                                    .setNegativeButton("No", null)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Two separate edits, each committed synchronously
                                            // before setupMenu runs. The stored name is left in
                                            // place, but it is read only while a token exists.
                                            settings.edit().remove(GiftShopApplication.SETTING_FACEBOOK_ACCESS_TOKEN).commit();
                                            settings.edit().remove(GiftShopApplication.SETTING_FACEBOOK_ACCESS_EXPIRES).commit();
                                            setupMenu();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
        );
        layoutAccountInstagram.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!settings.contains(GiftShopApplication.SETTING_INSTAGRAM_ACCESS_TOKEN)) {
                            instagramAuthorize();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                            builder.setTitle("Logout of Instagram?")
                                    .setNegativeButton("No", null)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Removing the token is what makes the row read as
                                            // logged out; the username is removed as well.
                                            settings.edit().remove(GiftShopApplication.SETTING_INSTAGRAM_ACCESS_TOKEN).commit();
                                            settings.edit().remove(GiftShopApplication.SETTING_INSTAGRAM_USERNAME).commit();
                                            setupMenu();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
        );
        // Opens past orders with a plain startActivity, since no result is expected.
        layoutOrders.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), PastOrdersActivity.class);
                    startActivity(intent);
                }
            }
        );
        // Builds a plain-text send intent addressed to the configured support email and lets the
        // user pick an app through a chooser.
        layoutSupport.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.support_email)});
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.support_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.support_body));
                    startActivity(Intent.createChooser(intent, "Send email"));
                }
            }
        );
        // Same share pattern as support, but with no recipient, so the user picks who receives it.
        layoutTellFriend.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.tell_friend_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.tell_friend_body));
                    startActivity(Intent.createChooser(intent, "Send email"));
                }
            }
        );
        layoutReliveEvents.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a market URI with ACTION_VIEW so the device's store app can handle
                        // it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.wellavel")));
                    }
                }
        );
    }

    /**
     * Replaces the locally stored coupons with the list fetched from the API. Any exception is
     * logged and swallowed, so a failed refresh leaves no trace in the UI.
     */
    class CouponLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params)
        {
            try {
                ArrayList<Coupon> listCoupon = ApiClient.getCoupons(getApplicationContext());
                // A null list leaves the old coupons untouched and records no refresh, so the next
                // resume can try again.
                if (listCoupon != null) {
                    // Existing coupons are deleted first and then every fetched coupon is
                    // inserted. If an insert throws partway, some coupons are stored but the
                    // refresh is not recorded.
                    CouponBL.deleteCoupons(getApplicationContext());
                    for (Coupon coupon : listCoupon) {
                        CouponBL.insertCoupon(getApplicationContext(), coupon);
                    }
                    // Marked only after every insert succeeds; this is what shouldRefreshCoupons
                    // consults on later resumes.
                    CouponBL.didRefreshCoupons(getApplicationContext());
                }
            }
            catch (Exception ex) {
                Log.e(this.getClass().getName(), "error loading coupons", ex);
            }
            return null;
        }

        /**
         * Nothing to do on the UI thread after loading; the coupons are read from storage
         * elsewhere.
         */
        @Override
        public void onPostExecute(Void v) {
        }

    }

    /**
     * Polls the server for each locally stored order whose status is Processing and marks it
     * Shipped when the server reports status 4.
     */
    class OrderStatusTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params)
        {
            ArrayList<Order> listOrder = OrderBL.getOrders(getApplicationContext());
            for (Order order : listOrder) {
                // Only Processing orders are queried; orders in any other local status are never
                // rechecked here.
                if (order.Status == Order.OrderStatus.Processing) {
                    // Each order has its own try/catch, so one failed request is logged and the
                    // loop moves on to the next order.
                    try {
                        OrderIdentifier orderIdentifier = new OrderIdentifier();
                        // The request identifies the order by tenant_id plus the order's ID
                        // rendered as a string.
                        orderIdentifier.TenantID = getApplicationContext().getResources().getString(R.string.tenant_id);
                        orderIdentifier.OrderID = order.ID.toString();
                        OrderStatusResult orderStatusResult = ApiClient.checkOrder(getApplicationContext(), orderIdentifier);
                        // Only a status of exactly 4 changes the local order. Any other value
                        // leaves it Processing, to be checked again the next time the menu opens.
                        if (orderStatusResult.Status == 4) {
                            order.Status = Order.OrderStatus.Shipped;
                            OrderBL.updateOrder(getApplicationContext(), order);
                        }
                    }
                    catch(Exception ex) {
                        Log.e(this.getClass().getName(), "error checking order status", ex);
                    }
                }
            }
            return null;
        }

        /**
         * No UI refresh follows; updated statuses appear wherever orders are next read from
         * storage.
         */
        @Override
        public void onPostExecute(Void v) {
        }

    }

}
