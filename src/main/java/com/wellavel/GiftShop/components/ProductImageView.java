/*
 * Previews a photo on a product. The view's own drawable is the product picture, and onDraw warps
 * the photo onto it with Canvas.drawBitmapMesh. setProduct must run before setBitmap, which
 * measures the photo, asks ProductBL for the variant matching its aspect ratio, takes that
 * variant's first placement and loads the variant's drawable by name. onDraw then branches on the
 * product id: listed products use fixed vertex grids, type-3 placements draw the photo and lay the
 * product picture over it, and the rest fill the placement rectangle. cropToAspect centre-crops
 * the photo to the placement's shape before each mesh draw, and createBitmap renders the result
 * off screen.
 */
package com.wellavel.GiftShop.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.businesslogic.ProductBL;
import com.wellavel.GiftShop.valueobjects.Product;
import com.wellavel.GiftShop.valueobjects.ProductPlacement;
import com.wellavel.GiftShop.valueobjects.ProductVariant;

/**
 * Holds one product and photo pair at a time; all drawing state sits in the fields below and is
 * rebuilt by each setBitmap call.
 */
public class ProductImageView extends ImageView {
	/**
	 * Set by setProduct; while it is null, onDraw adds nothing beyond what ImageView itself
	 * paints.
	 */
	private Product _product = null;
	/**
	 * The photo passed to setBitmap; cropToAspect reads it on every draw and may hand it back
	 * unchanged.
	 */
	private Bitmap _bitmap = null;
	/**
	 * Photo width in pixels, cached by setBitmap for the ratio and for the crop arithmetic in
	 * cropToAspect.
	 */
	private int _widthImage;
	/**
	 * Photo height in pixels, cached alongside the width for the same uses.
	 */
	private int _heightImage;
	/**
	 * Photo width over height; it drives both the variant choice in setBitmap and which sides
	 * cropToAspect trims.
	 */
	private double _aspectCurrent;
	/**
	 * Variant picked in setBitmap; its orientation selects the vertex set in onDraw, and its
	 * filename names the product drawable.
	 */
	private ProductVariant _variant = null;
	/**
	 * First placement of _variant. Its w and h set the crop shape, and in the fallback and mask
	 * paths its x, y, w and h also set where the photo lands.
	 */
	private ProductPlacement _placement = null;
	
	public ProductImageView(Context context) {
		super(context);
	}
	
	/**
	 * Constructor used when the view is inflated from layout XML, receiving the declared
	 * attributes.
	 */
	public ProductImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
	}
	
	/**
	 * Renders the view's current content into a new bitmap the size of the view. The view must
	 * already be laid out, because a width or height of 0 makes Bitmap.createBitmap throw
	 * IllegalArgumentException.
	 */
	public Bitmap createBitmap(Context context) {
		// RGB_565 stores 16 bits per pixel and has no alpha channel, so the returned image carries
		// no transparency.
		Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmp);
		// onDraw is called directly rather than draw, so the background and foreground are
		// skipped; only the ImageView drawable and the warped photo are painted.
		onDraw(canvas);
		return bmp;
	}
	
	/**
	 * Must be called before setBitmap, which passes this product to ProductBL.getVariant.
	 * Replacing the product afterwards leaves the old variant and placement in use until setBitmap
	 * runs again.
	 */
	public void setProduct(Product p)
	{
		_product = p;
	}
	
	/**
	 * Takes the photo to preview and derives from it everything onDraw needs. For a 1200 x 800
	 * photo, _aspectCurrent is 1.5, and ProductBL.getVariant receives that ratio along with the
	 * current product. A null bitmap fails at the first getWidth call, and a variant with no
	 * placements fails at get(0) with IndexOutOfBoundsException.
	 */
	public void setBitmap(Bitmap bitmap)
	{
		// Kept by reference; the caller's bitmap object is the one read on every later draw.
		_bitmap = bitmap;
		_widthImage = _bitmap.getWidth();
		_heightImage = _bitmap.getHeight();
		// Both operands are cast to double so the ratio is not cut off by integer division; 800 /
		// 1200 in int arithmetic would give 0.
		_aspectCurrent = (double)_widthImage / (double)_heightImage;
		// The variant depends on both the product and the photo ratio, so a differently shaped
		// photo for the same product can switch the variant, its orientation and its drawable.
		_variant = ProductBL.getVariant(_product, _aspectCurrent);
		_placement = _variant.listProductPlacement.get(0);
		
		Log.d("imageTest", "filename: " + _variant.filename.toLowerCase());
		// Resolves the drawable named "product_" plus the lower-cased filename at run time through
		// getIdentifier, so a drawable must exist under exactly that lower-case name in this
		// package; getIdentifier returns 0 when none does. setImageResource also schedules a
		// redraw, so onDraw runs with the new variant and placement.
		this.setImageResource(getContext().getResources().getIdentifier("product_"+_variant.filename.toLowerCase(), "drawable", getContext().getPackageName()));
	}
	
	/**
	 * Paints the ImageView drawable first, then warps the cropped photo onto it. Each
	 * drawBitmapMesh call takes a grid of meshWidth x meshHeight cells and needs (meshWidth + 1) x
	 * (meshHeight + 1) vertices, listed row by row as x, y pairs; the first row maps to the top of
	 * the bitmap and the last row to its bottom. Once a product is set, every branch reads
	 * _placement through cropToAspect, so setBitmap must already have run.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn first so the photo lands on top of the product picture; the mask branch below
		// paints the picture a second time over the photo.
		super.onDraw(canvas);
		
  		// A new Paint is built on each draw; anti-aliasing, bitmap filtering and dithering smooth
  		// the photo as drawBitmapMesh stretches and bends it.
  		Paint paint = new Paint();
		paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        
		// For magicMug, and when no product is set, nothing is added over the ImageView drawable.
		// Ids below are matched exactly, including case.
		if(_product != null && !_product.productId.equals("magicMug"))
		{	
			/* 11oz Mug */
			if(_product.productId.equals("11OzMug") || _product.productId.equals("11OzMom") || _product.productId.equals("11OzHeart") || _product.productId.equals("11OzFamily"))
			{
				// Both orientation branches here carry the same 42 points, so the photo lands in
				// the same band whichever variant setBitmap chose.
				if(_variant.orientation == 1)
				{				
					// x and y only seed the first vertex; every other coordinate in the grid is
					// written out literally.
					int x = 58, y = 31;
					// Two rows of 21 vertices for a 20 x 1 mesh, which is 21 x 2 x 2 = 84 floats.
					// The top-row y values fall from 31 to 42 and come back to 33, and the bottom
					// row sags to 183, so the photo's 20 strips follow a curve rather than a
					// straight edge.
					float verts[] =
							{
							/* top edge */
							GiftShopApplication.dpToPixels(getContext(), x),	GiftShopApplication.dpToPixels(getContext(), y),
							GiftShopApplication.dpToPixels(getContext(), 64),	GiftShopApplication.dpToPixels(getContext(), 34),
							GiftShopApplication.dpToPixels(getContext(), 69),	GiftShopApplication.dpToPixels(getContext(), 36),
							GiftShopApplication.dpToPixels(getContext(), 76),	GiftShopApplication.dpToPixels(getContext(), 38),
							GiftShopApplication.dpToPixels(getContext(), 82),	GiftShopApplication.dpToPixels(getContext(), 39),
							GiftShopApplication.dpToPixels(getContext(), 88),	GiftShopApplication.dpToPixels(getContext(), 40),
							GiftShopApplication.dpToPixels(getContext(), 94),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 100),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 106),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 112),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 118),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 124),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 130),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 136),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 142),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 148),	GiftShopApplication.dpToPixels(getContext(), 40),
							GiftShopApplication.dpToPixels(getContext(), 154),	GiftShopApplication.dpToPixels(getContext(), 40),
							GiftShopApplication.dpToPixels(getContext(), 160),	GiftShopApplication.dpToPixels(getContext(), 39),
							GiftShopApplication.dpToPixels(getContext(), 166),	GiftShopApplication.dpToPixels(getContext(), 38),
							GiftShopApplication.dpToPixels(getContext(), 172),	GiftShopApplication.dpToPixels(getContext(), 36),
							GiftShopApplication.dpToPixels(getContext(), 178),	GiftShopApplication.dpToPixels(getContext(), 33),
							
							/* bottom edge */
							GiftShopApplication.dpToPixels(getContext(), 60),	GiftShopApplication.dpToPixels(getContext(), 164),
							GiftShopApplication.dpToPixels(getContext(), 64),	GiftShopApplication.dpToPixels(getContext(), 170),
							GiftShopApplication.dpToPixels(getContext(), 69),	GiftShopApplication.dpToPixels(getContext(), 174),
							GiftShopApplication.dpToPixels(getContext(), 75),	GiftShopApplication.dpToPixels(getContext(), 176),
							GiftShopApplication.dpToPixels(getContext(), 81),	GiftShopApplication.dpToPixels(getContext(), 179),
							GiftShopApplication.dpToPixels(getContext(), 87),	GiftShopApplication.dpToPixels(getContext(), 180),
							GiftShopApplication.dpToPixels(getContext(), 92),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 98),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 104),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 109),	GiftShopApplication.dpToPixels(getContext(), 183),
							GiftShopApplication.dpToPixels(getContext(), 115),	GiftShopApplication.dpToPixels(getContext(), 183),
							GiftShopApplication.dpToPixels(getContext(), 121),	GiftShopApplication.dpToPixels(getContext(), 183),
							GiftShopApplication.dpToPixels(getContext(), 126),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 132),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 138),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 144),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 149),	GiftShopApplication.dpToPixels(getContext(), 180),
							GiftShopApplication.dpToPixels(getContext(), 155),	GiftShopApplication.dpToPixels(getContext(), 178),
							GiftShopApplication.dpToPixels(getContext(), 161),	GiftShopApplication.dpToPixels(getContext(), 175),
							GiftShopApplication.dpToPixels(getContext(), 166),	GiftShopApplication.dpToPixels(getContext(), 172),
							GiftShopApplication.dpToPixels(getContext(), 174),	GiftShopApplication.dpToPixels(getContext(), 167)
							};
					
					// meshWidth 20, meshHeight 1: the photo is sliced into 20 vertical strips, and
					// strip i is stretched between top points i and i+1 and bottom points i and
					// i+1. A verts array shorter than 84 floats makes drawBitmapMesh throw
					// ArrayIndexOutOfBoundsException.
					canvas.drawBitmapMesh(cropToAspect(), 20, 1, verts, 0, null, 0, paint);
				}
				else
				{
					// Same grid as the orientation 1 branch above.
					int x = 58, y = 31;
					float verts[] =
							{
							/* top edge */
							GiftShopApplication.dpToPixels(getContext(), x),	GiftShopApplication.dpToPixels(getContext(), y),
							GiftShopApplication.dpToPixels(getContext(), 64),	GiftShopApplication.dpToPixels(getContext(), 34),
							GiftShopApplication.dpToPixels(getContext(), 69),	GiftShopApplication.dpToPixels(getContext(), 36),
							GiftShopApplication.dpToPixels(getContext(), 76),	GiftShopApplication.dpToPixels(getContext(), 38),
							GiftShopApplication.dpToPixels(getContext(), 82),	GiftShopApplication.dpToPixels(getContext(), 39),
							GiftShopApplication.dpToPixels(getContext(), 88),	GiftShopApplication.dpToPixels(getContext(), 40),
							GiftShopApplication.dpToPixels(getContext(), 94),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 100),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 106),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 112),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 118),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 124),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 130),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 136),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 142),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 148),	GiftShopApplication.dpToPixels(getContext(), 40),
							GiftShopApplication.dpToPixels(getContext(), 154),	GiftShopApplication.dpToPixels(getContext(), 40),
							GiftShopApplication.dpToPixels(getContext(), 160),	GiftShopApplication.dpToPixels(getContext(), 39),
							GiftShopApplication.dpToPixels(getContext(), 166),	GiftShopApplication.dpToPixels(getContext(), 38),
							GiftShopApplication.dpToPixels(getContext(), 172),	GiftShopApplication.dpToPixels(getContext(), 36),
							GiftShopApplication.dpToPixels(getContext(), 178),	GiftShopApplication.dpToPixels(getContext(), 33),
							
							/* bottom edge */
							GiftShopApplication.dpToPixels(getContext(), 60),	GiftShopApplication.dpToPixels(getContext(), 164),
							GiftShopApplication.dpToPixels(getContext(), 64),	GiftShopApplication.dpToPixels(getContext(), 170),
							GiftShopApplication.dpToPixels(getContext(), 69),	GiftShopApplication.dpToPixels(getContext(), 174),
							GiftShopApplication.dpToPixels(getContext(), 75),	GiftShopApplication.dpToPixels(getContext(), 176),
							GiftShopApplication.dpToPixels(getContext(), 81),	GiftShopApplication.dpToPixels(getContext(), 179),
							GiftShopApplication.dpToPixels(getContext(), 87),	GiftShopApplication.dpToPixels(getContext(), 180),
							GiftShopApplication.dpToPixels(getContext(), 92),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 98),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 104),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 109),	GiftShopApplication.dpToPixels(getContext(), 183),
							GiftShopApplication.dpToPixels(getContext(), 115),	GiftShopApplication.dpToPixels(getContext(), 183),
							GiftShopApplication.dpToPixels(getContext(), 121),	GiftShopApplication.dpToPixels(getContext(), 183),
							GiftShopApplication.dpToPixels(getContext(), 126),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 132),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 138),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 144),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 149),	GiftShopApplication.dpToPixels(getContext(), 180),
							GiftShopApplication.dpToPixels(getContext(), 155),	GiftShopApplication.dpToPixels(getContext(), 178),
							GiftShopApplication.dpToPixels(getContext(), 161),	GiftShopApplication.dpToPixels(getContext(), 175),
							GiftShopApplication.dpToPixels(getContext(), 166),	GiftShopApplication.dpToPixels(getContext(), 172),
							GiftShopApplication.dpToPixels(getContext(), 174),	GiftShopApplication.dpToPixels(getContext(), 167)
							};
					
					canvas.drawBitmapMesh(cropToAspect(), 20, 1, verts, 0, null, 0, paint);
				}
			}
			/* 15oz Mug */
			else if(_product.productId.equals("15OzMug"))
			{
				// Same 20 x 1 layout as the 11oz group, but the top row runs from x 67 to 177 in
				// steps of 5 to 6, against 58 to 178 there, so the band is narrower.
				if(_variant.orientation == 1)
				{	
					int x = 67, y = 32;
					// The bottom row starts at y 160 and reaches 182, a shorter curved band than
					// the 11oz shape, which reaches 183 from a start of 164.
					float verts[] =
							{
							/* top edge */
							GiftShopApplication.dpToPixels(getContext(), x),	GiftShopApplication.dpToPixels(getContext(), y),
							GiftShopApplication.dpToPixels(getContext(), 73),	GiftShopApplication.dpToPixels(getContext(), 35),
							GiftShopApplication.dpToPixels(getContext(), 78),	GiftShopApplication.dpToPixels(getContext(), 37),
							GiftShopApplication.dpToPixels(getContext(), 84),	GiftShopApplication.dpToPixels(getContext(), 39),
							GiftShopApplication.dpToPixels(getContext(), 89),	GiftShopApplication.dpToPixels(getContext(), 40),
							GiftShopApplication.dpToPixels(getContext(), 95),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 100),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 106),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 111),	GiftShopApplication.dpToPixels(getContext(), 43),
							GiftShopApplication.dpToPixels(getContext(), 117),	GiftShopApplication.dpToPixels(getContext(), 43),
							GiftShopApplication.dpToPixels(getContext(), 122),	GiftShopApplication.dpToPixels(getContext(), 43),
							GiftShopApplication.dpToPixels(getContext(), 128),	GiftShopApplication.dpToPixels(getContext(), 43),
							GiftShopApplication.dpToPixels(getContext(), 133),	GiftShopApplication.dpToPixels(getContext(), 43),
							GiftShopApplication.dpToPixels(getContext(), 139),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 144),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 150),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 155),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 161),	GiftShopApplication.dpToPixels(getContext(), 40),
							GiftShopApplication.dpToPixels(getContext(), 166),	GiftShopApplication.dpToPixels(getContext(), 39),
							GiftShopApplication.dpToPixels(getContext(), 172),	GiftShopApplication.dpToPixels(getContext(), 37),
							GiftShopApplication.dpToPixels(getContext(), 177),	GiftShopApplication.dpToPixels(getContext(), 33),
							
							/* bottom edge */
							GiftShopApplication.dpToPixels(getContext(), 69),	GiftShopApplication.dpToPixels(getContext(), 160),
							GiftShopApplication.dpToPixels(getContext(), 74),	GiftShopApplication.dpToPixels(getContext(), 167),
							GiftShopApplication.dpToPixels(getContext(), 79),	GiftShopApplication.dpToPixels(getContext(), 173),
							GiftShopApplication.dpToPixels(getContext(), 84),	GiftShopApplication.dpToPixels(getContext(), 175),
							GiftShopApplication.dpToPixels(getContext(), 90),	GiftShopApplication.dpToPixels(getContext(), 178),
							GiftShopApplication.dpToPixels(getContext(), 95),	GiftShopApplication.dpToPixels(getContext(), 179),
							GiftShopApplication.dpToPixels(getContext(), 100),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 105),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 110),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 115),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 121),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 126),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 131),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 136),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 141),	GiftShopApplication.dpToPixels(getContext(), 180),
							GiftShopApplication.dpToPixels(getContext(), 146),	GiftShopApplication.dpToPixels(getContext(), 180),
							GiftShopApplication.dpToPixels(getContext(), 151),	GiftShopApplication.dpToPixels(getContext(), 179),
							GiftShopApplication.dpToPixels(getContext(), 157),	GiftShopApplication.dpToPixels(getContext(), 177),
							GiftShopApplication.dpToPixels(getContext(), 162),	GiftShopApplication.dpToPixels(getContext(), 174),
							GiftShopApplication.dpToPixels(getContext(), 167),	GiftShopApplication.dpToPixels(getContext(), 171),
							GiftShopApplication.dpToPixels(getContext(), 172),	GiftShopApplication.dpToPixels(getContext(), 164)
							};
					
					// 84 floats again, matching the 20 x 1 mesh.
					canvas.drawBitmapMesh(cropToAspect(), 20, 1, verts, 0, null, 0, paint);
				}
				else
				{
					// Coordinates match the orientation 1 branch above.
					int x = 67, y = 32;
					float verts[] =
							{
							/* top edge */
							GiftShopApplication.dpToPixels(getContext(), x),	GiftShopApplication.dpToPixels(getContext(), y),
							GiftShopApplication.dpToPixels(getContext(), 73),	GiftShopApplication.dpToPixels(getContext(), 35),
							GiftShopApplication.dpToPixels(getContext(), 78),	GiftShopApplication.dpToPixels(getContext(), 37),
							GiftShopApplication.dpToPixels(getContext(), 84),	GiftShopApplication.dpToPixels(getContext(), 39),
							GiftShopApplication.dpToPixels(getContext(), 89),	GiftShopApplication.dpToPixels(getContext(), 40),
							GiftShopApplication.dpToPixels(getContext(), 95),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 100),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 106),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 111),	GiftShopApplication.dpToPixels(getContext(), 43),
							GiftShopApplication.dpToPixels(getContext(), 117),	GiftShopApplication.dpToPixels(getContext(), 43),
							GiftShopApplication.dpToPixels(getContext(), 122),	GiftShopApplication.dpToPixels(getContext(), 43),
							GiftShopApplication.dpToPixels(getContext(), 128),	GiftShopApplication.dpToPixels(getContext(), 43),
							GiftShopApplication.dpToPixels(getContext(), 133),	GiftShopApplication.dpToPixels(getContext(), 43),
							GiftShopApplication.dpToPixels(getContext(), 139),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 144),	GiftShopApplication.dpToPixels(getContext(), 42),
							GiftShopApplication.dpToPixels(getContext(), 150),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 155),	GiftShopApplication.dpToPixels(getContext(), 41),
							GiftShopApplication.dpToPixels(getContext(), 161),	GiftShopApplication.dpToPixels(getContext(), 40),
							GiftShopApplication.dpToPixels(getContext(), 166),	GiftShopApplication.dpToPixels(getContext(), 39),
							GiftShopApplication.dpToPixels(getContext(), 172),	GiftShopApplication.dpToPixels(getContext(), 37),
							GiftShopApplication.dpToPixels(getContext(), 177),	GiftShopApplication.dpToPixels(getContext(), 33),
							
							/* bottom edge */
							GiftShopApplication.dpToPixels(getContext(), 69),	GiftShopApplication.dpToPixels(getContext(), 160),
							GiftShopApplication.dpToPixels(getContext(), 74),	GiftShopApplication.dpToPixels(getContext(), 167),
							GiftShopApplication.dpToPixels(getContext(), 79),	GiftShopApplication.dpToPixels(getContext(), 173),
							GiftShopApplication.dpToPixels(getContext(), 84),	GiftShopApplication.dpToPixels(getContext(), 175),
							GiftShopApplication.dpToPixels(getContext(), 90),	GiftShopApplication.dpToPixels(getContext(), 178),
							GiftShopApplication.dpToPixels(getContext(), 95),	GiftShopApplication.dpToPixels(getContext(), 179),
							GiftShopApplication.dpToPixels(getContext(), 100),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 105),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 110),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 115),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 121),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 126),	GiftShopApplication.dpToPixels(getContext(), 182),
							GiftShopApplication.dpToPixels(getContext(), 131),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 136),	GiftShopApplication.dpToPixels(getContext(), 181),
							GiftShopApplication.dpToPixels(getContext(), 141),	GiftShopApplication.dpToPixels(getContext(), 180),
							GiftShopApplication.dpToPixels(getContext(), 146),	GiftShopApplication.dpToPixels(getContext(), 180),
							GiftShopApplication.dpToPixels(getContext(), 151),	GiftShopApplication.dpToPixels(getContext(), 179),
							GiftShopApplication.dpToPixels(getContext(), 157),	GiftShopApplication.dpToPixels(getContext(), 177),
							GiftShopApplication.dpToPixels(getContext(), 162),	GiftShopApplication.dpToPixels(getContext(), 174),
							GiftShopApplication.dpToPixels(getContext(), 167),	GiftShopApplication.dpToPixels(getContext(), 171),
							GiftShopApplication.dpToPixels(getContext(), 172),	GiftShopApplication.dpToPixels(getContext(), 164)
							};
					
					canvas.drawBitmapMesh(cropToAspect(), 20, 1, verts, 0, null, 0, paint);
				}
			}
			/* Travel Mug */
			else if(_product.productId.equals("travelMug"))
			{
				// Unlike the mugs above, the two orientations differ here: the second grid sits 2
				// units right and 7 units lower.
				if(_variant.orientation == 1)
				{	
					int x = 43, y = 50;
					// A 2 x 1 mesh needs two rows of three vertices, 12 floats in all. The centre
					// column sits 1 unit below the top corners and 3 units below the bottom
					// corners, so the photo bows slightly downward across its two halves.
					float verts[] =
							{
							GiftShopApplication.dpToPixels(getContext(), x), 		GiftShopApplication.dpToPixels(getContext(), y),		//left top
							GiftShopApplication.dpToPixels(getContext(), 77), 		GiftShopApplication.dpToPixels(getContext(), 51),		//center top
							GiftShopApplication.dpToPixels(getContext(), 110), 		GiftShopApplication.dpToPixels(getContext(), y),		//right top
							GiftShopApplication.dpToPixels(getContext(), x), 		GiftShopApplication.dpToPixels(getContext(), 122),		//left bottom
							GiftShopApplication.dpToPixels(getContext(), 77), 		GiftShopApplication.dpToPixels(getContext(), 125),		//center bottom
							GiftShopApplication.dpToPixels(getContext(), 110), 		GiftShopApplication.dpToPixels(getContext(), 122),		//right bottom
							};
					
					// Each half of the photo is mapped between a corner column and the centre
					// column.
					canvas.drawBitmapMesh(cropToAspect(), 2, 1, verts, 0, null, 0, paint);
				}
				else
				{
					// Shifted by (+2, +7) from the orientation 1 grid: the first point is (45, 57)
					// against (43, 50).
					int x = 45, y = 57;
					float verts[] =
							{
							GiftShopApplication.dpToPixels(getContext(), x), 		GiftShopApplication.dpToPixels(getContext(), y),		//left top
							GiftShopApplication.dpToPixels(getContext(), 79), 		GiftShopApplication.dpToPixels(getContext(), 58),		//center top
							GiftShopApplication.dpToPixels(getContext(), 112), 		GiftShopApplication.dpToPixels(getContext(), y),		//right top
							GiftShopApplication.dpToPixels(getContext(), x), 		GiftShopApplication.dpToPixels(getContext(), 129),		//left bottom
							GiftShopApplication.dpToPixels(getContext(), 79), 		GiftShopApplication.dpToPixels(getContext(), 132),		//center bottom
							GiftShopApplication.dpToPixels(getContext(), 112), 		GiftShopApplication.dpToPixels(getContext(), 129),		//right bottom
							};
					
					// Same 2 x 1 mesh shape as the other orientation.
					canvas.drawBitmapMesh(cropToAspect(), 2, 1, verts, 0, null, 0, paint);
				}
			}
			/* Grocery Tote */
			else if(_product.productId.equals("groceryTote"))
			{
				// One grid serves the tote whatever the variant; _variant.orientation is not
				// consulted.
				int x = 69, y = 90;
				// A 1 x 3 mesh needs four rows of two vertices, 16 floats, with rows at y 90/86,
				// 123, 156 and 192/177. The left edge stays at x 69 until the last row steps out
				// to 75, while the right edge drifts from 150 to 148, so the lower third of the
				// photo is skewed.
				float verts[] =
						{
						GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), y),		//left top
						GiftShopApplication.dpToPixels(getContext(), 150),		GiftShopApplication.dpToPixels(getContext(), 86),		//right top
						GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), 123),		//left mid
						GiftShopApplication.dpToPixels(getContext(), 149),		GiftShopApplication.dpToPixels(getContext(), 123),		//right mid
						GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), 156),		//left mid
						GiftShopApplication.dpToPixels(getContext(), 148),		GiftShopApplication.dpToPixels(getContext(), 156),		//right mid
						GiftShopApplication.dpToPixels(getContext(), 75),		GiftShopApplication.dpToPixels(getContext(), 192),		//left bottom
						GiftShopApplication.dpToPixels(getContext(), 148),		GiftShopApplication.dpToPixels(getContext(), 177),		//right bottom
						};
				
				// meshWidth 1, meshHeight 3: the photo is cut into three horizontal bands, and
				// band k is stretched between rows k and k+1.
				canvas.drawBitmapMesh(cropToAspect(), 1, 3, verts, 0, null, 0, paint);
			}
			/* 5x7 Panel */
			else if(_product.productId.equals("panel5x7"))
			{
				// The 5x7 and 8x10 panels use identical quads in each orientation.
				if(_variant.orientation == 1)
				{
					int x = 53, y = 14;
					// A 1 x 1 mesh takes four corners in the order top-left, top-right,
					// bottom-left, bottom-right, so the photo is drawn as one skewed quad: the top
					// edge runs from (53, 14) to (145, 7) and the bottom edge from (74, 194) to
					// (161, 167).
					float verts[] =
							{
							GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), y),
							GiftShopApplication.dpToPixels(getContext(), 145),		GiftShopApplication.dpToPixels(getContext(), 7),
							
							GiftShopApplication.dpToPixels(getContext(), 74),		GiftShopApplication.dpToPixels(getContext(), 194),
							GiftShopApplication.dpToPixels(getContext(), 161),		GiftShopApplication.dpToPixels(getContext(), 167),
							};
					
					// cropToAspect trims the photo to the placement's w:h before it is stretched
					// onto this quad, so the quad's own shape does not decide the crop.
					canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
				}	
				else
				{
					int x = 47, y = 54;
					// The top edge climbs from (47, 54) to (187, 10), and the bottom edge runs
					// from (54, 191) to (192, 127), giving a wider quad tilted upward to the
					// right.
					float verts[] =
							{
							GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), y),
							GiftShopApplication.dpToPixels(getContext(), 187),		GiftShopApplication.dpToPixels(getContext(), 10),
							
							GiftShopApplication.dpToPixels(getContext(), 54),		GiftShopApplication.dpToPixels(getContext(), 191),
							GiftShopApplication.dpToPixels(getContext(), 192),		GiftShopApplication.dpToPixels(getContext(), 127),
							};
					
					canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
				}
			}
			/* 8x10 Panel */
			else if(_product.productId.equals("panel8x10"))
			{
				// Same corner coordinates as the 5x7 panel in both orientations.
				if(_variant.orientation == 1)
				{
					int x = 53, y = 14;
					float verts[] =
							{
							GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), y),
							GiftShopApplication.dpToPixels(getContext(), 145),		GiftShopApplication.dpToPixels(getContext(), 7),
							
							GiftShopApplication.dpToPixels(getContext(), 74),		GiftShopApplication.dpToPixels(getContext(), 194),
							GiftShopApplication.dpToPixels(getContext(), 161),		GiftShopApplication.dpToPixels(getContext(), 167),
							};
					
					canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
				}	
				else
				{
					int x = 47, y = 54;
					float verts[] =
							{
							GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), y),
							GiftShopApplication.dpToPixels(getContext(), 187),		GiftShopApplication.dpToPixels(getContext(), 10),
							
							GiftShopApplication.dpToPixels(getContext(), 54),		GiftShopApplication.dpToPixels(getContext(), 191),
							GiftShopApplication.dpToPixels(getContext(), 192),		GiftShopApplication.dpToPixels(getContext(), 127),
							};
					
					canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
				}
			}
			/* 11x14 Panel */
			else if(_product.productId.equals("panel11x14"))
			{
				
				// The 16x20 panel below repeats these corners for both orientations.
				if(_variant.orientation == 1)
				{
					int x = 54, y = 7;
					// The top edge runs from (54, 7) to (151, 15) and the bottom edge from (53,
					// 193) to (152, 174), so the right edge spans 159 units against 186 on the
					// left.
					float verts[] =
							{
							GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), y),
							GiftShopApplication.dpToPixels(getContext(), 151),		GiftShopApplication.dpToPixels(getContext(), 15),
							
							GiftShopApplication.dpToPixels(getContext(), 53),		GiftShopApplication.dpToPixels(getContext(), 193),
							GiftShopApplication.dpToPixels(getContext(), 152),		GiftShopApplication.dpToPixels(getContext(), 174),
							};
					
					canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
				}	
				else
				{
					int x = 28, y = 9;
					// A wider quad for the other orientation, with x spanning about 26 to 180.
					float verts[] =
							{
							GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), y),
							GiftShopApplication.dpToPixels(getContext(), 180),		GiftShopApplication.dpToPixels(getContext(), 15),
							
							GiftShopApplication.dpToPixels(getContext(), 26),		GiftShopApplication.dpToPixels(getContext(), 193),
							GiftShopApplication.dpToPixels(getContext(), 178),		GiftShopApplication.dpToPixels(getContext(), 170),
							};
					
					canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
				}
			}
			/* 12x12 Panel */
			else if(_product.productId.equals("panel12x12"))
			{
				// One quad for every variant, spanning roughly 22 to 181 across and 7 to 192 down.
				int x = 22, y = 7;
				float verts[] =
						{
						GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), y),
						GiftShopApplication.dpToPixels(getContext(), 179),		GiftShopApplication.dpToPixels(getContext(), 13),
						
						GiftShopApplication.dpToPixels(getContext(), 25),		GiftShopApplication.dpToPixels(getContext(), 192),
						GiftShopApplication.dpToPixels(getContext(), 181),		GiftShopApplication.dpToPixels(getContext(), 180),
						};
				
				canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
			}
			/* 16x20 Panel */
			else if(_product.productId.equals("panel16x20"))
			{
				// Corners are identical to the 11x14 panel for both orientations.
				if(_variant.orientation == 1)
				{
					int x = 54, y = 7;
					float verts[] =
							{
							GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), y),
							GiftShopApplication.dpToPixels(getContext(), 151),		GiftShopApplication.dpToPixels(getContext(), 15),
							
							GiftShopApplication.dpToPixels(getContext(), 53),		GiftShopApplication.dpToPixels(getContext(), 193),
							GiftShopApplication.dpToPixels(getContext(), 152),		GiftShopApplication.dpToPixels(getContext(), 174),
							};
					
					canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
				}	
				else
				{
					int x = 28, y = 9;
					float verts[] =
							{
							GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), y),
							GiftShopApplication.dpToPixels(getContext(), 180),		GiftShopApplication.dpToPixels(getContext(), 15),
							
							GiftShopApplication.dpToPixels(getContext(), 26),		GiftShopApplication.dpToPixels(getContext(), 193),
							GiftShopApplication.dpToPixels(getContext(), 178),		GiftShopApplication.dpToPixels(getContext(), 170),
							};
					
					canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
				}
			}
			/* iPad Tablet Case */
			else if(_product.productId.equals("iPadHardCase"))
			{
				// Orientation 1 is a near-upright quad. The other is rotated, with its top edge
				// climbing from (12, 75) to (132, 45) and its bottom edge running from (78, 152)
				// to (197, 106).
				if(_variant.orientation == 1)
				{
					int x = 42, y = 22;
					// The left corners share x 42, while the right corners step in from 175 to 168
					// going down, so the photo narrows slightly toward the bottom right.
					float verts[] =
							{
							GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), y), //left top
							GiftShopApplication.dpToPixels(getContext(), 175),		GiftShopApplication.dpToPixels(getContext(), 32), //right top
							
							GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), 187), //left bottom
							GiftShopApplication.dpToPixels(getContext(), 168),		GiftShopApplication.dpToPixels(getContext(), 194), //right bottom
							};
					
					canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
				}	
				else
				{
					int x = 12, y = 75;
					float verts[] =
							{
							GiftShopApplication.dpToPixels(getContext(), x),		GiftShopApplication.dpToPixels(getContext(), y), //left top
							GiftShopApplication.dpToPixels(getContext(), 132),		GiftShopApplication.dpToPixels(getContext(), 45), //right top
							
							GiftShopApplication.dpToPixels(getContext(), 78),		GiftShopApplication.dpToPixels(getContext(), 152), //left bottom
							GiftShopApplication.dpToPixels(getContext(), 197),		GiftShopApplication.dpToPixels(getContext(), 106), //right bottom
							};
					
					canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
				}
			}
			/* mask placements: image drawn first, product image laid over it */
			else if(_product.listProductVariant.get(0).listProductPlacement.get(0).type == 3)
			{
				// The product-specific ids above are tested first, so those products never reach
				// this mask path even if their placement type is 3. The type test uses the
				// product's first variant; the placement is that of the _variant chosen in
				// setBitmap, as are the crop and the mask.
				
				float verts[];
				// Cards replace the placement with a fixed tilted quad; every other product on
				// this path uses the _placement rectangle.
				if(_product.productId.equals("cards"))
				{
					// The top edge runs from (94, 24) to (186, 57) and the bottom edge from (44,
					// 164) to (134, 197): nearly a parallelogram, shifted about 50 left at the
					// bottom, so the photo is sheared rather than only scaled.
					verts = new float[]
					{
					GiftShopApplication.dpToPixels(getContext(), 94), GiftShopApplication.dpToPixels(getContext(), 24),		//left top
					GiftShopApplication.dpToPixels(getContext(), 186), GiftShopApplication.dpToPixels(getContext(), 57),	//right top
					GiftShopApplication.dpToPixels(getContext(), 44),  GiftShopApplication.dpToPixels(getContext(), 164),	//left bottom
					GiftShopApplication.dpToPixels(getContext(), 134), GiftShopApplication.dpToPixels(getContext(), 197)	//right bottom
					};
				}
				else
				{
					// Axis-aligned rectangle built from the placement. With x 20, y 30, w 100 and
					// h 50, before dpToPixels, the corners are (20, 30), (120, 30), (20, 80) and
					// (120, 80).
					verts = new float[]
							{
							GiftShopApplication.dpToPixels(getContext(), _placement.x), GiftShopApplication.dpToPixels(getContext(), _placement.y),								//top left
							GiftShopApplication.dpToPixels(getContext(), _placement.x)+GiftShopApplication.dpToPixels(getContext(), _placement.w), GiftShopApplication.dpToPixels(getContext(), _placement.y),									//top right
							GiftShopApplication.dpToPixels(getContext(), _placement.x), GiftShopApplication.dpToPixels(getContext(), _placement.y)+GiftShopApplication.dpToPixels(getContext(), _placement.h),								    //bottom left 
							GiftShopApplication.dpToPixels(getContext(), _placement.x)+GiftShopApplication.dpToPixels(getContext(), _placement.w), GiftShopApplication.dpToPixels(getContext(), _placement.y)+GiftShopApplication.dpToPixels(getContext(), _placement.h)			//bottom right
							};	
				}
				
				// The photo is drawn first on this path, so the product picture drawn next covers
				// it except where that picture is transparent.
				canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
				
				/* mask */
				verts = new float[]
				{
					0, 0,  GiftShopApplication.dpToPixels(getContext(), 200),  0,					//top
					0, GiftShopApplication.dpToPixels(getContext(), 200),  GiftShopApplication.dpToPixels(getContext(), 200),  GiftShopApplication.dpToPixels(getContext(), 200)							//bottom
				};
				
				// Decodes the same drawable name that setBitmap put on the ImageView, again on
				// every draw, so it can be painted over the photo.
				Bitmap maskBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("product_"+_variant.filename.toLowerCase(), "drawable", getContext().getPackageName()));
	
				// Stretched onto a 200 x 200 square at the origin with a 1 x 1 mesh, so the
				// product picture is laid over the photo at that fixed size whatever the
				// drawable's own dimensions.
				canvas.drawBitmapMesh(maskBitmap, 1, 1, verts, 0, null, 0, paint);
			} 
			else
			{
				// Fallback for products not listed above whose first placement is not type 3: the
				// photo fills the placement rectangle.
				if(_product.productId.equals("tShirt"))
				{
					// An alpha of 90 out of 255 is about 35 % opacity, so the shirt painted by
					// super.onDraw shows through the photo.
					paint.setAlpha(90);
				}
				
				// Rectangle anchored at the origin; the placement offset is applied by the canvas
				// translate below instead of in the vertices.
				float verts[] =
						{
						0,  															0,								//left  top
						GiftShopApplication.dpToPixels(getContext(), _placement.w),						0,								//right top
						0,  															GiftShopApplication.dpToPixels(getContext(), _placement.h),		//left  bottom
						GiftShopApplication.dpToPixels(getContext(), _placement.w),						GiftShopApplication.dpToPixels(getContext(), _placement.h)		//right bottom
						};
				
				// Moves the canvas origin by the scaled placement x and y. The canvas is not
				// restored afterwards, so anything drawn later in onDraw would be offset as well.
				canvas.translate(GiftShopApplication.dpToPixels(getContext(), _placement.x), GiftShopApplication.dpToPixels(getContext(), _placement.y));
				
				canvas.drawBitmapMesh(cropToAspect(), 1, 1, verts, 0, null, 0, paint);
			}
		}		
	}
	
	/* crops the bitmap as necessary to fit the aspect ratio of the bitmapmesh */
	private Bitmap cropToAspect()
	{
		// Target shape for the crop; a placement with w 100 and h 50 gives placeV 2.0.
		double placeV = (double)_placement.w/(double)_placement.h;
		Bitmap bitmap;
		
		// Compares the placement shape with the photo ratio: a photo wider than the placement
		// loses columns, a taller one loses rows, and exactly equal ratios pass through untouched.
		if(placeV < _aspectCurrent)
		{
			/* need to crop sides of image */
			double newWidth = (double)_heightImage * placeV;
			// Example: a 1200 x 800 photo (ratio 1.5) into a 1:1 placement gives newWidth 800 and
			// diff (1200 - 800) / 2 = 200, so the crop keeps columns 200 to 999 at full height.
			double diff = (double)_widthImage - newWidth;
			diff /= 2.0;
	
			// The casts truncate. For a 1201-wide photo, diff 200.5 becomes 200, so the odd extra
			// column is trimmed from the right side.
			bitmap = Bitmap.createBitmap(_bitmap, (int)diff, 0, (int)newWidth, _heightImage);
		}
		else if(placeV > _aspectCurrent)
		{
			/* need to crop top/bottom of image */
			double newHeight = (double)_widthImage / placeV;
			// Example: an 800 x 1200 photo (ratio about 0.667) into a placement of w 100 and h 50
			// (2.0) gives newHeight 800 / 2 = 400 and diff (1200 - 400) / 2 = 400, keeping rows
			// 400 to 799.
			double diff = (double)_heightImage - newHeight;
			diff /= 2.0;

			// A placement with a positive w and an h of 0 makes placeV infinite, so this branch
			// runs with newHeight 0, and Bitmap.createBitmap throws IllegalArgumentException.
			bitmap = Bitmap.createBitmap(_bitmap, 0, (int)diff, _widthImage, (int)newHeight);
		}
		else
		{
			// Reached only on an exact match, such as an 800 x 800 photo with a 100 x 100
			// placement; the photo object itself is returned rather than a copy.
			bitmap = _bitmap;
		}
	
		// The two crop branches allocate a new bitmap on each call, and every mesh draw in onDraw
		// calls this once, so each redraw allocates again unless the ratios match exactly.
		return bitmap;
	}
}
