/*
 * Lets the user pick a product for their chosen photo from a list filtered by category tabs, then
 * opens the detail screen for that product. onCreate reads the photo's pixel size and source from
 * the launching extras. It loads a thumbnail either directly from the media store or
 * asynchronously through Picasso, and only then attaches the list adapter so rows draw with that
 * bitmap. The five tab views share one click listener that restyles every tab and refills the
 * shared product list for the clicked category. Rows whose product needs a larger photo are marked
 * too small and ignore taps, and an added-to-cart result from the detail screen closes this screen
 * with the same result.
 */
package com.wellavel.GiftShop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.adapters.ThumbGridAdapter;
import com.wellavel.GiftShop.businesslogic.ProductBL;
import com.wellavel.GiftShop.components.ProductImageView;
import com.wellavel.GiftShop.valueobjects.Product;
import com.wellavel.GiftShopmp.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class ItemSelectionActivity extends ActivityBase {
	/**
	 * Wraps _listProduct and is created in onCreate before any tab click can reach the listener
	 * that notifies it.
	 */
	private ProductAdapter _productAdapter = null;
	/**
	 * One list instance is shared by the adapter and every getProductList call, so a category
	 * change shows up after notifyDataSetChanged without building a new adapter.
	 */
	private ArrayList<Product> _listProduct = new ArrayList<Product>();
	/**
	 * Pixel size of the chosen photo, taken from the launching extras. It is compared against each
	 * product's first-variant minimums and forwarded to the detail screen.
	 */
	private int _imageWidth;
	private int _imageHeight;
	/**
	 * The one thumbnail drawn into every row's product image. It stays null until the media-store
	 * or Picasso load supplies it.
	 */
	private Bitmap _bitmap = null;
	/**
	 * Kept in a field because Picasso holds targets only weakly, and a target referenced nowhere
	 * else could be collected before the load finishes.
	 */
	private Target _target = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itemselection);

		final Bundle bundle = getIntent().getExtras();

		final LinearLayout layoutButtonPopular = (LinearLayout) findViewById(R.id.layoutButtonPopular);	
		final LinearLayout layoutButtonMug = (LinearLayout) findViewById(R.id.layoutButtonMug);	
		final LinearLayout layoutButtonDecor = (LinearLayout) findViewById(R.id.layoutButtonDecor);	
		final LinearLayout layoutButtonGift = (LinearLayout) findViewById(R.id.layoutButtonGift);	
		final LinearLayout layoutButtonCase = (LinearLayout) findViewById(R.id.layoutButtonCase);	

		final ImageView imgPopular = (ImageView) findViewById(R.id.imgPopular);	
		final ImageView imgMug = (ImageView) findViewById(R.id.imgMug);	
		final ImageView imgDecor = (ImageView) findViewById(R.id.imgDecor);	
		final ImageView imgGift = (ImageView) findViewById(R.id.imgGift);	
		final ImageView imgCase = (ImageView) findViewById(R.id.imgCase);	

		final TextView lblPopular = (TextView) findViewById(R.id.lblPopular);	
		final TextView lblMug = (TextView) findViewById(R.id.lblMug);	
		final TextView lblDecor = (TextView) findViewById(R.id.lblDecor);	
		final TextView lblGift = (TextView) findViewById(R.id.lblGift);	
		final TextView lblCase = (TextView) findViewById(R.id.lblCase);	

		// Every click restyles all five tabs, so only the clicked one shows its selected icon and
		// colour. It then reloads products for the category stored in the clicked view's tag.
		View.OnClickListener listenerTab = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabState(v, layoutButtonPopular, imgPopular, R.drawable.icon_heart_selected, R.drawable.icon_heart, lblPopular);
				setTabState(v, layoutButtonMug, imgMug, R.drawable.icon_mug_selected, R.drawable.icon_mug, lblMug);
				setTabState(v, layoutButtonDecor, imgDecor, R.drawable.icon_decor_selected, R.drawable.icon_decor, lblDecor);
				setTabState(v, layoutButtonGift, imgGift, R.drawable.icon_gift_selected, R.drawable.icon_gift, lblGift);
				setTabState(v, layoutButtonCase, imgCase, R.drawable.icon_case_selected, R.drawable.icon_case, lblCase);

				// The category comes from the tag set below, and the result is written into the
				// same list the adapter wraps, so notifying the adapter is enough to redraw.
				ProductBL.getProductList(getApplicationContext(), (ProductBL.ProductCategoryType) v.getTag(), _listProduct);
				_productAdapter.notifyDataSetChanged();
			}
		};

		layoutButtonPopular.setOnClickListener(listenerTab);
		// The listener casts this tag to ProductCategoryType, so every tab needs its tag set
		// before it can be clicked.
		layoutButtonPopular.setTag(ProductBL.ProductCategoryType.POPULAR);

		layoutButtonMug.setOnClickListener(listenerTab);
		layoutButtonMug.setTag(ProductBL.ProductCategoryType.MUGS);

		layoutButtonDecor.setOnClickListener(listenerTab);
		layoutButtonDecor.setTag(ProductBL.ProductCategoryType.HOME);

		layoutButtonGift.setOnClickListener(listenerTab);
		layoutButtonGift.setTag(ProductBL.ProductCategoryType.GIFTS);

		layoutButtonCase.setOnClickListener(listenerTab);
		layoutButtonCase.setTag(ProductBL.ProductCategoryType.CASES);

		// A missing key reads as 0, which fails the size check for any product whose minimum is
		// above 0.
		_imageWidth = bundle.getInt(GiftShopApplication.EXTRA_WIDTH);
		_imageHeight = bundle.getInt(GiftShopApplication.EXTRA_HEIGHT);
		
		final ListView listItems = (ListView) findViewById(R.id.listItems);
		// Starts on the popular category before any tab has been clicked.
		ProductBL.getProductList(this, ProductBL.ProductCategoryType.POPULAR, _listProduct);
		_productAdapter = new ProductAdapter(this, _listProduct);
		
		// A media-store id means a local photo: its mini thumbnail is fetched synchronously, so
		// the adapter can be attached at once.
		if (bundle.containsKey(GiftShopApplication.EXTRA_MEDIAID)) {
			_bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
					bundle.getLong(GiftShopApplication.EXTRA_MEDIAID),
					MediaStore.Images.Thumbnails.MINI_KIND, null);
			listItems.setAdapter(_productAdapter);
		} else if (bundle.containsKey(GiftShopApplication.EXTRA_PATHSMALL)) {
			// For a remote photo, the adapter is attached only in onBitmapLoaded, so rows are not
			// drawn before _bitmap is set. A failed load shows a non-cancelable dialog whose OK
			// closes the screen.
			_target = new Target(){
		        @Override
		        public void onBitmapLoaded(Bitmap image, Picasso.LoadedFrom from) {
		        	_bitmap = image;
					listItems.setAdapter(_productAdapter);
		        }
		
		        @Override
		        public void onBitmapFailed(Drawable drawable) {
					new AlertDialog.Builder(ItemSelectionActivity.this).setTitle("Unable to load photo")
					.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					}).show();
		        }
		
		        @Override
		        public void onPrepareLoad(Drawable drawable) {
		
		        }
		
		    };

			Log.d(getClass().getName(), "loading " + bundle.getString(GiftShopApplication.EXTRA_PATHLARGE));
			String url = bundle.getString(GiftShopApplication.EXTRA_PATHLARGE);
			
			SharedPreferences settings = getApplicationContext().getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, MODE_PRIVATE);
		    String endpoint = settings.getString(GiftShopApplication.SETTING_AMAZON_ENDPOINT_CONTENT,	"");


			// URLs on the content endpoint go through the adapter's Amazon loader with a viewBox
			// parameter appended, and any other URL uses plain Picasso. With the setting unset,
			// length() is 0, so the first test fails and plain Picasso is used.
			if (endpoint.length() > 0 && url.indexOf(endpoint) > -1) {
				ThumbGridAdapter.getAmazonImageLoader(getApplicationContext()).load(url + "?viewBox=500").into(_target);
			} else {
				Picasso.with(this).load(url).into(_target);
			}
		}
		
		listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only rows that passed the size check carry a product id tag, so taps on
				// too-small rows do nothing.
				if (view.getTag() != null) {
					Intent intentDetails = new Intent(getApplicationContext(), ItemDetailActivity.class);
					intentDetails.putExtra(GiftShopApplication.EXTRA_PRODUCTID, view.getTag().toString());
					// Each photo-source extra is copied only if it arrived, so the detail screen
					// sees the same source keys this screen received.
					if (bundle.containsKey(GiftShopApplication.EXTRA_MEDIAID)) {
						intentDetails.putExtra(GiftShopApplication.EXTRA_MEDIAID, bundle.getLong(GiftShopApplication.EXTRA_MEDIAID));
					}
					if (bundle.containsKey(GiftShopApplication.EXTRA_IMAGEPATH)) {
						intentDetails.putExtra(GiftShopApplication.EXTRA_IMAGEPATH, bundle.getString(GiftShopApplication.EXTRA_IMAGEPATH));
					}
					if (bundle.containsKey(GiftShopApplication.EXTRA_PATHLARGE)) {
						intentDetails.putExtra(GiftShopApplication.EXTRA_PATHLARGE, bundle.getString(GiftShopApplication.EXTRA_PATHLARGE));
					}
					intentDetails.putExtra(GiftShopApplication.EXTRA_WIDTH, _imageWidth);
					intentDetails.putExtra(GiftShopApplication.EXTRA_HEIGHT, _imageHeight);
		
		            // An added-to-cart result from the detail screen is handled in onActivityResult.
		            startActivityForResult(intentDetails, 0);
				}
			}
		});
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Passes an added-to-cart result back up and closes this screen too, so the whole chain
    	// unwinds. Any other result leaves the user here.
    	if (resultCode == GiftShopApplication.RESULT_CODE_ADDED_TO_CART) {
    		setResult(GiftShopApplication.RESULT_CODE_ADDED_TO_CART);
    		finish();
    	}
    }	

	/**
	 * viewClicked is the clicked tab and viewTab the tab being styled. It gets the selected icon
	 * and colour only when they are the same view.
	 */
	private void setTabState(View viewClicked, View viewTab, ImageView image, int imageSelected, int imageUnselected, TextView text) {
		// viewClicked.equals(viewTab) is true for exactly one of the five calls per click, so one
		// tab is selected and the other four are reset.
		image.setImageResource(viewClicked.equals(viewTab) ? imageSelected : imageUnselected);
		text.setTextColor(viewClicked.equals(viewTab) ? getResources().getColor(R.color.text_itemcategory_selected) : getResources().getColor(R.color.text_itemcategory));
	}
	
	private class ProductAdapter extends ArrayAdapter<Product> {
		public ProductAdapter(Context context, ArrayList<Product> listProduct) {
			// Resource id 0 is passed because getView inflates its own layout and never uses the
			// base class's default view.
			super(context, 0, listProduct);
		}
		
		@Override
		public View getView(int pos, View v, ViewGroup parent) {
		   LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   // A fresh row is inflated on every call instead of reusing v, so each row's tag starts
		   // null and a tag from an earlier fitting product cannot carry over to a too-small one.
		   View view = vi.inflate(R.layout.listitem_product, null);

		   final Product product = getItem(pos);

		   TextView lblItem = (TextView) view.findViewById(R.id.lblItem);
		   TextView lblPrice = (TextView) view.findViewById(R.id.lblPrice);
		   TextView lblTooSmall = (TextView) view.findViewById(R.id.lblTooSmall);
		   ProductImageView imgProduct = (ProductImageView) view.findViewById(R.id.imgProduct);

		   Log.d("imageTest", "product: " + product.productId);

		   lblItem.setText(product.name);
		   lblPrice.setText("$" + product.price.toString());
		   
		   // Only the first variant's minimums decide fit. For example, a 1200x900 photo against
		   // minX 1000 and minY 1000 fails on height, so the row shows the too-small label and
		   // stays untagged.
		   if (_imageWidth >= product.listProductVariant.get(0).minX && 
				   _imageHeight >= product.listProductVariant.get(0).minY) {
			   view.setTag(product.productId);
		   } else {
			   lblTooSmall.setVisibility(View.VISIBLE);
		   }
		   
		   imgProduct.setProduct(product);
		   // Every row shares the single thumbnail loaded in onCreate.
		   imgProduct.setBitmap(_bitmap);
		   
		   return(view);
		}
	}	
}
