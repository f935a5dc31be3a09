/*
 * Loads a photo, turns it by quarter turns and fits it into a crop window whose shape follows the
 * product variant chosen for the turned photo's aspect. The photo is either a media-store
 * thumbnail, read at once in onCreate, or a URL loaded through Picasso that arrives later in a
 * Target callback, and both paths end in setupBitmap. setupBitmap applies any earlier turn, wires
 * the buttons and calls onWindowFocusChanged, which also runs on real focus changes. That method
 * does the layout: it sizes the four overlay bars, hands offset, product and bitmap to CropView
 * and restores a crop passed in the extras once.
 */
package com.wellavel.GiftShop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.adapters.ThumbGridAdapter;
import com.wellavel.GiftShop.businesslogic.ProductBL;
import com.wellavel.GiftShop.components.CropView;
import com.wellavel.GiftShop.valueobjects.Product;
import com.wellavel.GiftShop.valueobjects.ProductPlacement;
import com.wellavel.GiftShop.valueobjects.ProductVariant;
import com.wellavel.GiftShopmp.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Lets the user rotate and position a photo inside a crop window shaped to the product variant's
 * aspect. The crop is returned with RESULT_CODE_CROP.
 */
public class CropActivity
        extends ActivityBase {
    private Bitmap _bitmap=null;
    private Product _product=null;
    private CropView _cropView=null;
    private RelativeLayout _layoutTransTop=null;
    private RelativeLayout _layoutTransBottom=null;
    private RelativeLayout _layoutTransLeft=null;
    private RelativeLayout _layoutTransRight=null;
    private ProductVariant _variant=null;
    private int _imageWidth;
    private int _imageHeight;
    private ProductPlacement _placement=null;
    /**
     * Kept in a field because Picasso holds a Target only by a weak reference, so a local one
     * could be collected before the load completes.
     */
    private Target _target;
    private int _rotation=0;
    /**
     * The launching intent's extras. Crop values are read from it, and removing the scale entry
     * once used marks that no crop is still to be restored.
     */
    private Bundle _bundle=null;

    // Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop);

        _cropView=(CropView)findViewById(R.id.cropView);

        _layoutTransTop = (RelativeLayout)findViewById(R.id.layoutTransTop);
        _layoutTransBottom = (RelativeLayout)findViewById(R.id.layoutTransBottom);
        _layoutTransLeft = (RelativeLayout)findViewById(R.id.layoutTransLeft);
        _layoutTransRight= (RelativeLayout)findViewById(R.id.layoutTransRight);

        _bundle=getIntent().getExtras();

        _product= ProductBL.getProduct(this, _bundle.getString(GiftShopApplication.EXTRA_PRODUCTID));

        // These come from the extras rather than the bitmap, which on the media-store path is a
        // thumbnail, so they need not match its pixel size.
        _cropView._imageWidth= _bundle.getInt(GiftShopApplication.EXTRA_WIDTH);
        _cropView._imageHeight= _bundle.getInt(GiftShopApplication.EXTRA_HEIGHT);

        if (_bundle.containsKey(GiftShopApplication.EXTRA_MEDIAID)) {
            // Read synchronously, so setupBitmap runs inside onCreate before the views are
            // measured. Its first layout pass sees zero sizes, and the system's later focus call
            // repeats it with real ones.
            _bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), _bundle.getLong(GiftShopApplication.EXTRA_MEDIAID), MediaStore.Images.Thumbnails.MINI_KIND, null);

            setupBitmap();
        }
        else {
            _target=new Target() {
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    _bitmap=bitmap;

                    setupBitmap();
                }
                // Loading failed, and the activity closes without setting a result, so the caller
                // receives RESULT_CANCELED.
                public void onBitmapFailed(Drawable errorDrawable) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CropActivity.this);
                    builder.setTitle("Unable to load photo")
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                    builder.show();
                }
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            Log.d(getClass().getName(), "load "+ _bundle.getString(GiftShopApplication.EXTRA_PATHLARGE));

            String url= _bundle.getString(GiftShopApplication.EXTRA_PATHLARGE);

            // Amazon
            String endpoint=getApplicationContext().getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(GiftShopApplication.SETTING_AMAZON_ENDPOINT_CONTENT, "");
            // With no endpoint stored, the length check fails and the default Picasso instance
            // loads the URL. A URL containing the stored endpoint goes through the adapter's own
            // loader.
            if (endpoint.length()>0 && url.indexOf(endpoint)>-1) {
                ThumbGridAdapter.getAmazonImageLoader(this).load(url).into(_target);
            }
            else {
                Picasso.with(this).load(url).into(_target);
            }
        }
    }

    private void setupBitmap() {
        // A crop opened again starts at the turn it was made with.
        _rotation=_bundle.getInt(GiftShopApplication.EXTRA_CROP_ROTATION, 0);
        // This first turn also picks _variant. Until it runs, _variant is null and
        // onWindowFocusChanged lays nothing out.
        turnBitmap(_rotation);

        final TextView lblDone=(TextView)findViewById(R.id.lblDone);
        final ImageView imgRotateLeft=(ImageView)findViewById(R.id.imgRotateLeft);
        final ImageView imgRotateRight=(ImageView)findViewById(R.id.imgRotateRight);

        View.OnClickListener clickListenerRotate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // _rotation adds up signed quarter turns without wrapping, so four taps on the
                // right button give 360. Right turns clockwise, left counter-clockwise.
                _rotation+=(v==imgRotateRight?90:-90);

                // Only the step is applied, since _bitmap already holds the earlier turns.
                turnBitmap(v==imgRotateRight?90:-90);

                // The turned photo is placed again as on first load, in a window laid out afresh for
                // its variant. A crop handed in was made at the earlier turn, so it is not restored.
                _cropView._scaleFactor=1;
                _cropView._x=_cropView._y=0;
                _bundle.remove(GiftShopApplication.EXTRA_CROP_SCALE);
                // Both overlay pairs are zeroed because the layout subtracts the pair it does not
                // resize, so bars left from the old shape would shrink the new window.
                _layoutTransLeft.getLayoutParams().width=_layoutTransRight.getLayoutParams().width=0;
                _layoutTransTop.getLayoutParams().height=_layoutTransBottom.getLayoutParams().height=0;
                // Called directly, since turning the photo causes no focus change.
                onWindowFocusChanged(true);
            }
        };

        imgRotateLeft.setOnClickListener(clickListenerRotate);
        imgRotateRight.setOnClickListener(clickListenerRotate);

        lblDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent returnIntent=new Intent();
                returnIntent.putExtra(GiftShopApplication.EXTRA_CROP_SCALE, _cropView._scaleFactor);
                returnIntent.putExtra(GiftShopApplication.EXTRA_CROP_SCALE_DISPLAY, _cropView._scaleDisplay);
                returnIntent.putExtra(GiftShopApplication.EXTRA_CROP_ROTATION, _rotation);
                // W and H are the view less both bars of a pair, which holds because each pair is
                // always given one size. With a 1000x800 view, side bars of 300, top bars of 0 and
                // _x of 50, X is 300-50=250, W is 400 and H is 800.
                returnIntent.putExtra(GiftShopApplication.EXTRA_CROP_X, _layoutTransLeft.getWidth()-_cropView._x);
                returnIntent.putExtra(GiftShopApplication.EXTRA_CROP_Y, _layoutTransTop.getHeight()-_cropView._y);
                returnIntent.putExtra(GiftShopApplication.EXTRA_CROP_W, _cropView.getWidth()-_layoutTransLeft.getWidth()*2);
                returnIntent.putExtra(GiftShopApplication.EXTRA_CROP_H, _cropView.getHeight()-_layoutTransTop.getHeight()*2);
                returnIntent.putExtra(GiftShopApplication.EXTRA_SKU, _cropView._sku);
                setResult(GiftShopApplication.RESULT_CODE_CROP, returnIntent);
                finish();
            }
        });

        onWindowFocusChanged(true);
    }

    /**
     * The rotated bitmap replaces _bitmap, so turns compound and each quarter turn swaps width and
     * height. The variant is chosen from the photo's aspect as it is turned.
     */
    private void turnBitmap(int degrees) {
        _bitmap=GiftShopApplication.rotateBitmap(_bitmap, degrees);
        _variant= ProductBL.getVariant(_product, (double)_bitmap.getWidth()/_bitmap.getHeight());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        double aspectCropView=(double)_cropView.getWidth()/_cropView.getHeight();
        RelativeLayout.LayoutParams paramsLeft = (RelativeLayout.LayoutParams)_layoutTransLeft.getLayoutParams();
        RelativeLayout.LayoutParams paramsRight = (RelativeLayout.LayoutParams)_layoutTransRight.getLayoutParams();
        RelativeLayout.LayoutParams paramsTop = (RelativeLayout.LayoutParams)_layoutTransTop.getLayoutParams();
        RelativeLayout.LayoutParams paramsBottom = (RelativeLayout.LayoutParams)_layoutTransBottom.getLayoutParams();
        double w;
        double h;

        // Skipped until a variant has been picked, which covers focus changes that arrive before a
        // URL load finishes.
        if (_variant!=null) {
            // The aspect is the window's height over its width, so a view wider than 1/aspect gets
            // side bars. Only one pair of overlays is resized, while the other pair keeps its size
            // and is subtracted here. For example, width 1000, height 800, top and bottom 0 and
            // aspect 2 give side bars of (1000-800/2)/2 = 300.
            if (aspectCropView>1/_variant.aspect) {
                // The height left between the top and bottom bars, divided by the aspect, is the
                // window's width, and half of the remaining width goes to each side.
                w=(_cropView.getWidth()-(_cropView.getHeight()-paramsTop.height-paramsBottom.height)/_variant.aspect)/2;
                paramsLeft.width=(int)w;
                _layoutTransLeft.setLayoutParams(paramsLeft);

                paramsRight.width=(int)w;
                _layoutTransRight.setLayoutParams(paramsRight);
            }
            else {
                // The width left between the side bars, times the aspect, is the window's height,
                // and half of the remaining height goes to each of top and bottom. With width 600,
                // height 1000, side bars of 0 and aspect 1.25, each bar is (1000-750)/2 = 125.
                h=(_cropView.getHeight()-(_cropView.getWidth()-paramsLeft.width-paramsRight.width)*_variant.aspect)/2;
                paramsTop.height=(int)h;
                _layoutTransTop.setLayoutParams(paramsTop);

                paramsBottom.height=(int)h;
                _layoutTransBottom.setLayoutParams(paramsBottom);
            }

            // The crop view gets the window's top-left corner, and it is given the product and
            // bitmap again on every pass, including after a turn.
            _cropView.setCropOffset(paramsLeft.width, paramsTop.height);
            _cropView.setProduct(_product);
            _cropView.setBitmap(_bitmap);

            // A scale of 0, the default when the extra is absent or removed, means no saved crop
            // is pending.
            if (_bundle.getFloat(GiftShopApplication.EXTRA_CROP_SCALE, 0)!=0) {
                _cropView.restoreCrop(_bundle.getFloat(GiftShopApplication.EXTRA_CROP_SCALE, 0), _bundle.getFloat(GiftShopApplication.EXTRA_CROP_X, 0), _bundle.getFloat(GiftShopApplication.EXTRA_CROP_Y, 0));
                // Restored once the view is laid out, so later focus changes keep the user's moves.
                if (_cropView.getWidth()>0) {
                    _bundle.remove(GiftShopApplication.EXTRA_CROP_SCALE);
                }
            }
        }
    }
}
