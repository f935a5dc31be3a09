/*
 * Shows one product applied to a chosen photo, lets the user crop the photo in CropActivity, and
 * adds the result to the cart. onCreate reads the product and image extras and loads the photo,
 * either as a MediaStore thumbnail when a media id is given or from a URL through Picasso, sending
 * an analytics event for the source. Crop values that come back in onActivityResult are kept in
 * fields; they redraw the preview and are later used by CopyPhotoTask to write the thumbnail and
 * the full cropped photo for a new order item. Adding to the cart needs a crop first and, for the
 * T-shirt product, a size. If saving either image fails, the inserted order item is deleted again.
 */
package com.wellavel.GiftShop.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.adapters.ThumbGridAdapter;
import com.wellavel.GiftShop.businesslogic.OrderBL;
import com.wellavel.GiftShop.businesslogic.ProductBL;
import com.wellavel.GiftShop.components.ProductImageView;
import com.wellavel.GiftShop.util.MixpanelMessage;
import com.wellavel.GiftShop.valueobjects.Order;
import com.wellavel.GiftShop.valueobjects.OrderItem;
import com.wellavel.GiftShop.valueobjects.Product;
import com.wellavel.GiftShopmp.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.UUID;

public class ItemDetailActivity extends ActivityBase {

    /**
     * Intent extras kept for the whole activity, because showCrop and CopyPhotoTask check later
     * whether a media id was given and re-read the image source.
     */
    private Bundle _bundle = null;

    private Product _product = null;
    /**
     * Base image for both crop passes: the MediaStore mini thumbnail for camera roll photos, or
     * the bitmap Picasso delivers for web photos. It stays null until the web load finishes.
     */
    private Bitmap _bitmap = null;
    /**
     * Held in a field so the listener stays referenced for as long as the activity lives while
     * Picasso loads into it.
     */
    private Target _target;
    private String _imagePath;
    private int _imageWidth;
    private int _imageHeight;
    /**
     * Zero until a crop result arrives, and the add-to-cart gate uses that zero to mean not
     * cropped yet.
     */
    private float _cropScale;
    private float _cropScaleDisplay;
    private int _cropRotation;
    private float _cropX;
    private float _cropY;
    private int _cropW;
    private int _cropH;
    /**
     * Zero means no T-shirt size has been picked yet; addToCart asks for one while it stays zero.
     */
    private int _skuShirt = 0;
    /**
     * Set from the crop result's extra, or 1 if the extra is missing, and used as the item's SKU
     * for every product except the sized T-shirt.
     */
    private int _sku = 0;

    private ProductImageView _imgProduct = null;
    private ProgressBar _progressBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemdetail);

        // we need this to use later
        _bundle = getIntent().getExtras();
        _product = ProductBL.getProduct(this, _bundle.getString(GiftShopApplication.EXTRA_PRODUCTID));
        _imagePath = _bundle.getString(GiftShopApplication.EXTRA_IMAGEPATH);
        _imageWidth = _bundle.getInt(GiftShopApplication.EXTRA_WIDTH);
        _imageHeight = _bundle.getInt(GiftShopApplication.EXTRA_HEIGHT);

        // get components
        TextView lblAddToCart = (TextView) findViewById(R.id.lblTitle);
        TextView lblItem = (TextView) findViewById(R.id.lblItem);
        TextView lblPrice = (TextView) findViewById(R.id.lblPrice);
        TextView lblDescription = (TextView) findViewById(R.id.lblDescription);
        ImageView imgCrop = (ImageView) findViewById(R.id.imgCrop);
        _imgProduct = (ProductImageView) findViewById(R.id.imgProduct);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Log.d("imageTest", "product: " + _product.productId);

        // set up UI
        lblItem.setText(_product.name);
        // Prefixes the price with a dollar sign and uses the price object's own string form.
        lblPrice.setText("$" + _product.price.toString());
        lblDescription.setText(_product.description);

        // set up click events
        View.OnClickListener listenerCrop = new View.OnClickListener() {
            public void onClick(View v) {
                showCrop();
            }
        };
        _imgProduct.setOnClickListener(listenerCrop);
        imgCrop.setOnClickListener(listenerCrop);
        // Adding is refused until a crop has been confirmed; the dialog cannot be dismissed and
        // leads straight back to the crop screen.
        lblAddToCart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // make sure pic is cropped
                if (_cropScale == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
                    builder.setMessage("Please confirm the picture's size and position, and then add to car again.")
                            .setTitle("Before adding to cart...")
                            .setCancelable(false)
                            .setPositiveButton("Confirm Crop", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showCrop();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    // Send Mixpanel message
                    MixpanelMessage mpmsg = new MixpanelMessage("add-to-cart");
                    mpmsg.send(getApplicationContext());

                    // add to cart
                    addToCart();
                }
            }
        });

        // see if it is from Camera Roll
        if (_bundle.containsKey(GiftShopApplication.EXTRA_MEDIAID)) {

            // send Mixpanel message
            MixpanelMessage mpmsg = new MixpanelMessage("product-detail-camera-roll");
            mpmsg.send(getApplicationContext());

            // load image
            _bitmap = MediaStore.Images.Thumbnails.getThumbnail(this.getContentResolver(),
                    _bundle.getLong(GiftShopApplication.EXTRA_MEDIAID), MediaStore.Images.Thumbnails.MINI_KIND, null);
            // The product is set before the bitmap, which matches the order used in
            // onBitmapLoaded.
            _imgProduct.setProduct(_product);
            _imgProduct.setBitmap(_bitmap);

        } else {

            // set up listener to load image
            _target = new Target() {
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    // set image
                    _bitmap = bitmap;
                    _imgProduct.setProduct(_product);
                    _imgProduct.setBitmap(_bitmap);
                }

                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                // On a failed load, OK closes this screen, because nothing can be cropped without
                // a photo.
                public void onBitmapFailed(Drawable errorDrawable) {
                    // show problem message
                    AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
                    builder.setTitle("0Unable to load photo")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                    builder.show();
                }
            };

            // load image
            String url = _bundle.getString(GiftShopApplication.EXTRA_PATHLARGE);

            // send Mixpanel message
            Uri uri = Uri.parse(url);
            // Any host whose lowercase form contains "fb" counts as Facebook; every other URL is
            // logged as Instagram, including Amazon ones, which also get their own event below.
            if (uri.getHost().toLowerCase().indexOf("fb") > -1) {
                MixpanelMessage mpmsg = new MixpanelMessage("product-detail-facebook");
                mpmsg.send(getApplicationContext());
            } else {
                MixpanelMessage mpmsg = new MixpanelMessage("product-detail-instagram");
                mpmsg.send(getApplicationContext());
            }

            // see if it's Amazon
            SharedPreferences settings = getApplicationContext().getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, MODE_PRIVATE);
            String endpoint = settings.getString(GiftShopApplication.SETTING_AMAZON_ENDPOINT_CONTENT, "");
            // Only a stored, non-empty endpoint that occurs inside the URL routes the load through
            // the adapter's Amazon loader; otherwise plain Picasso loads it.
            if (endpoint.length() > 0 && url.indexOf(endpoint) > -1) {
                // send Mixpanel message
                MixpanelMessage mpmsg = new MixpanelMessage("product-detail-amazon");
                mpmsg.send(getApplicationContext());
                ThumbGridAdapter.getAmazonImageLoader(this).load(url).into(_target);
            } else {
                Picasso.with(this).load(url).into(_target);
            }
        }
    }

    /**
     * Opens the crop screen with request code 0 and the same image source this screen used, either
     * the media id or the large URL.
     */
    private void showCrop() {

        // show crop activity
        Intent intent = new Intent(getApplicationContext(), CropActivity.class);

        // pass product and picture
        intent.putExtra(GiftShopApplication.EXTRA_PRODUCTID, _product.productId);
        if (_bundle.containsKey(GiftShopApplication.EXTRA_MEDIAID)) {
            intent.putExtra(GiftShopApplication.EXTRA_MEDIAID, _bundle.getLong(GiftShopApplication.EXTRA_MEDIAID));
        } else {
            intent.putExtra(GiftShopApplication.EXTRA_PATHLARGE, _bundle.getString(GiftShopApplication.EXTRA_PATHLARGE));
        }

        // Earlier crop values are passed back only after a crop exists, so the crop screen can
        // restore the previous scale, rotation and position; width and height are always sent.
        if (_cropScale != 0) {
            intent.putExtra(GiftShopApplication.EXTRA_CROP_SCALE, _cropScale);
            intent.putExtra(GiftShopApplication.EXTRA_CROP_ROTATION, _cropRotation);
            intent.putExtra(GiftShopApplication.EXTRA_CROP_X, _cropX);
            intent.putExtra(GiftShopApplication.EXTRA_CROP_Y, _cropY);
        }

        intent.putExtra(GiftShopApplication.EXTRA_WIDTH, _imageWidth);
        intent.putExtra(GiftShopApplication.EXTRA_HEIGHT, _imageHeight);

        startActivityForResult(intent, 0);
    }

    /**
     * For the T-shirt product, the first call shows a size list and returns. The click stores the
     * size and calls addToCart again, and that second call takes the else branch. For example, the
     * first size, index 0, gives SKU 1201.
     */
    private void addToCart() {
        if (_product.productId.equals("tShirt") && _skuShirt == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
            builder.setItems(ProductBL.getShirtSizes(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    _skuShirt = which + 1201;
                    addToCart();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } else {

            // get or create cart
            Order order = OrderBL.getOrderCart(this, true);

            // add item
            OrderItem orderItem = new OrderItem();
            orderItem.ID = UUID.randomUUID();
            orderItem.OrderID = order.ID;
            orderItem.Quantity = 1;
            if (_product.productId.equals("tShirt") && _skuShirt != 0) {
                orderItem.Sku = _skuShirt;
            } else {
                orderItem.Sku = _sku;
            }
            // List and discount price are both set to the product price.
            orderItem.PriceDiscount = _product.price;
            orderItem.PriceList = _product.price;
            orderItem.CreateDate = new Date();
            orderItem.UpdateDate = new Date();
            // The item is stored before its images are written; CopyPhotoTask deletes it again if
            // either image cannot be saved.
            OrderBL.insertOrderItem(this, orderItem);

            // show progress bar
            _progressBar.setVisibility(View.VISIBLE);

            // save the thumb and cropped photo in the background
            new CopyPhotoTask(orderItem).execute();
        }
    }

    /**
     * Opens the cart and closes this screen.
     */
    private void viewCart() {
        Intent intent = new Intent(getApplicationContext(), CartActivity.class);
        startActivity(intent);
        // RESULT_CODE_ADDED_TO_CART tells the launching screen that an item was added, so it can close as well.
        // The "Ok" button in CopyPhotoTask sends the same result.
        setResult(GiftShopApplication.RESULT_CODE_ADDED_TO_CART);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_CODE_CROP carries crop values. Any other result leaves the previous crop, and the
        // cart gate, unchanged.
        if (resultCode == GiftShopApplication.RESULT_CODE_CROP) {

            // get passed params
            _cropScale = intent.getFloatExtra(GiftShopApplication.EXTRA_CROP_SCALE, 1);
            // Missing extras fall back to 1 for the scales, position, size and SKU, and to 0 for
            // rotation.
            _cropScaleDisplay = intent.getFloatExtra(GiftShopApplication.EXTRA_CROP_SCALE_DISPLAY, 1);
            _cropRotation = intent.getIntExtra(GiftShopApplication.EXTRA_CROP_ROTATION, 0);
            _cropX = intent.getFloatExtra(GiftShopApplication.EXTRA_CROP_X, 1);
            _cropY = intent.getFloatExtra(GiftShopApplication.EXTRA_CROP_Y, 1);
            _cropW = intent.getIntExtra(GiftShopApplication.EXTRA_CROP_W, 1);
            _cropH = intent.getIntExtra(GiftShopApplication.EXTRA_CROP_H, 1);
            _sku = intent.getIntExtra(GiftShopApplication.EXTRA_SKU, 1);

            // map crop rectangle onto the displayed bitmap
            int x = (int) (_cropX / _cropScale * _cropScaleDisplay);
            int y = (int) (_cropY / _cropScale * _cropScaleDisplay);
            int w = (int) (_cropW / _cropScale * _cropScaleDisplay);
            int h = (int) (_cropH / _cropScale * _cropScaleDisplay);

            // actually crop the image, turned as the crop screen showed it
            try {
                Log.d("imageTest", String.format("crop %dx%d to %dx%d at %dx%d (edge %dx%d)", _bitmap.getWidth(), _bitmap.getHeight(), w, h, x, y, x + w, y + h));
                // Rotates first, because the crop rectangle was measured on the photo as the crop
                // screen showed it, turned by _cropRotation. Any error, such as a rectangle
                // reaching past the bitmap edge, is only logged and the preview keeps its previous
                // image.
                _imgProduct.setBitmap(Bitmap.createBitmap(GiftShopApplication.rotateBitmap(_bitmap, _cropRotation), x, y, w, h));
            } catch (Exception ex) {
                Log.e("imageTest", "crop error", ex);
            }
        }
    }

    /**
     * Writes the order item's two image files off the UI thread, first the preview thumbnail and
     * then the full cropped photo, and reports whether both succeeded. The result decides in
     * onPostExecute whether the item stays in the cart.
     */
    class CopyPhotoTask extends AsyncTask<Void, Void, Boolean> {

        private OrderItem _orderItem;

        public CopyPhotoTask(OrderItem orderItem) {
            _orderItem = orderItem;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            // create thumb for preview
            try {

                // get thumb from image preview
                Bitmap bitmapThumb = _imgProduct.createBitmap(getApplicationContext());

                // save thumb
                String filenameThumb = GiftShopApplication.getFilenameThumb(getApplicationContext(), _orderItem.ID);
                FileOutputStream out = new FileOutputStream(filenameThumb);
                bitmapThumb.compress(Bitmap.CompressFormat.PNG, 0, out);

                out.close();
                bitmapThumb.recycle();

            } catch (Exception ex) {
                // A failed thumbnail returns false at once, so the full image is never attempted.
                Log.e(this.getClass().getName(), "error saving bitmap", ex);
                return false;
            }

            // create full cropped pic
            try {
                // the crop was measured on the photo as the crop screen turned it
                Bitmap bitmapShown = GiftShopApplication.rotateBitmap(_bitmap, _cropRotation);
                Bitmap bitmapFull;
                if (_bundle.containsKey(GiftShopApplication.EXTRA_MEDIAID)) {

                    // if from Camera Roll, load high-resolution bitmap
                    bitmapFull = GiftShopApplication.rotateBitmap(BitmapFactory.decodeFile(_imagePath), _cropRotation);

                } else {

                    // if off the web it is already loaded
                    bitmapFull = bitmapShown;
                }

                // adjust for thumb scale
                float scaleThumb = (float) bitmapFull.getWidth() / (float) bitmapShown.getWidth();
                float scaleThumbY = (float) bitmapFull.getHeight() / (float) bitmapShown.getHeight();
                // Crop values are measured against the displayed thumbnail, so they are scaled up
                // by the ratio of full to thumbnail width, and y and h by that of the heights. For
                // example, a 2048-wide original over a 512-wide thumbnail gives scaleThumb 4, and a
                // display x of 50 becomes 200. For web images bitmapFull is the shown bitmap
                // itself, so the ratios are 1.
                int x = (int) (_cropX / _cropScale * _cropScaleDisplay * scaleThumb);
                int y = (int) (_cropY / _cropScale * _cropScaleDisplay * scaleThumbY);
                int w = (int) (_cropW / _cropScale * _cropScaleDisplay * scaleThumb);
                int h = (int) (_cropH / _cropScale * _cropScaleDisplay * scaleThumbY);

                // crop original
                Bitmap bitmapCropped = Bitmap.createBitmap(bitmapFull, x, y, w, h);

                // save full
                String filenameFull = GiftShopApplication.getFilenameFull(getApplicationContext(), _orderItem.ID);
                FileOutputStream out = new FileOutputStream(filenameFull);
                bitmapCropped.compress(Bitmap.CompressFormat.PNG, 0, out);
                out.close();

            } catch (Exception ex) {
                // Either failure leaves the order item in the store until onPostExecute removes
                // it.
                Log.e(this.getClass().getName(), "error saving bitmap", ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean success) {

            // hide progress bar
            _progressBar.setVisibility(View.GONE);

            if (success) {
                // update UI and ask to view cart
                AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
                builder.setMessage("The item was added to your cart")
                        .setTitle("Added to cart")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setResult(GiftShopApplication.RESULT_CODE_ADDED_TO_CART);
                                finish();
                            }
                        })
                        .setPositiveButton("View Cart", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                viewCart();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            } else {

                // unable to save photo, undo cart item
                OrderBL.deleteOrderItem(getApplicationContext(), _orderItem);

                // update UI
                AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
                builder.setMessage("Unable to add item to cart")
                        .setTitle("Error")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only closes the dialog; the screen stays open so the user can
                                // try adding again.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
