/*
 * Lets the user pan and pinch-zoom a bitmap behind a crop window that is inset from the view edges
 * by _offsetCropX and _offsetCropY. setProduct must run before setBitmap, which picks a product
 * variant and placement from the bitmap's aspect ratio. setCropOffset must run once the view has
 * its size, so that the crop aspect is known. On first draw, onDraw fits the bitmap to the crop
 * window and paints it through a one-cell mesh at _x, _y, scaled by _scaleFactor. onTouchEvent and
 * ScaleListener then move and zoom that rectangle while keeping the crop window covered.
 */
package com.wellavel.GiftShop.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import com.wellavel.GiftShop.businesslogic.ProductBL;
import com.wellavel.GiftShop.valueobjects.Product;
import com.wellavel.GiftShop.valueobjects.ProductPlacement;
import com.wellavel.GiftShop.valueobjects.ProductVariant;

public class CropView extends RelativeLayout
{
    /**
     * Zoom multiplier on the fitted render size; onScale keeps it between 1 and 5, and at 1 the
     * image exactly fills the crop window along one axis.
     */
    public float _scaleFactor = 1.f;
    private ScaleGestureDetector _scaleDetector;
    private Bitmap _bitmap = null;
    private Product _product = null;
    private ProductVariant _variant = null;
    private ProductPlacement _placement = null;
    /**
     * Width over height of the bitmap and of the crop window; comparing the two decides which axis
     * the image is fitted to.
     */
    private float _aspectBitmap, _aspectCrop;
    private static final int INVALID_POINTER_ID = -1;
    private float _xLastTouch, _yLastTouch;
    private int _activePointerId = INVALID_POINTER_ID;
    public int _imageHeight;
    public int _imageWidth;
    /**
     * _x and _y are the top-left corner of the drawn image in view pixels; panning and zooming
     * keep them at or left of and above the crop offsets, so no gap opens inside the window.
     */
    public float _x = 0.f;
    public float _y = 0.f;
    private int _offsetCropX = 0;
    private int _offsetCropY = 0;
    /**
     * Size of the image at scale 1; zero means onDraw must refit, which setBitmap forces by
     * resetting both.
     */
    public float _renderSizeX = 0f;
    public float _renderSizeY = 0f;
    /**
     * Bitmap pixels per rendered pixel at scale 1.
     */
    public float _scaleDisplay = 0f;
    public int _sku = 0;

    // Construct
    public CropView(Context context)
    {
        super(context);
        init(context);
    }
    public CropView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        // A RelativeLayout is a ViewGroup, and a ViewGroup skips onDraw by default; this turns
        // drawing on so the bitmap is painted.
        setWillNotDraw(false);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    // Public methods
    public void setProduct(Product product)
    {
        _product = product;
    }

    public void setBitmap(Bitmap bitmap)
    {
        _bitmap = bitmap;
        setWillNotDraw(false);
        _aspectBitmap = (float)bitmap.getWidth() / bitmap.getHeight();
        // Reads _product, so setProduct must have been called first; only the first placement of
        // the chosen variant is kept.
        _variant = ProductBL.getVariant(_product, _aspectBitmap);
        _sku = _variant.sku;
        _placement = _variant.listProductPlacement.get(0);

        _renderSizeX = 0;
        _renderSizeY = 0;

        invalidate();
    }

    public void setCropOffset(int offsetX, int offsetY)
    {
        _offsetCropX = offsetX;
        _offsetCropY = offsetY;
        // Aspect of the window left after removing the offset from both sides; getWidth and
        // getHeight are zero before layout. Example: a 1000x800 view with offsets 100,100 gives
        // 800/600 = 1.333.
        _aspectCrop = (float)(getWidth() - offsetX * 2) / (float)(getHeight() - offsetY * 2);
        invalidate();
    }

    /**
     * x and y are the crop window's position inside the image, so the stored corner is the offset
     * minus them. No invalidate happens here; the next draw picks the values up, and because the
     * corner is non-zero onDraw keeps it instead of re-centering.
     */
    public void restoreCrop(float scaleFactor, float x, float y)
    {
        _scaleFactor = scaleFactor;
        _x = _offsetCropX - x;
        _y = _offsetCropY- y;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (_bitmap != null)
        {
            // Calculate the initial size and location
            if (_renderSizeX == 0 || _renderSizeY == 0)
            {
                // Example: with the 800x600 window above and a 3000x1500 bitmap (aspect 2.0),
                // render height is 600, width is 1200 and _scaleDisplay is 1500/600 = 2.5.
                // Centering puts _x at 500-600 = -100, so the image spans -100 to 1100 around the
                // 100 to 900 window.
                if (_aspectBitmap > _aspectCrop)
                {
                    // Image is "wider" than the crop area, snap to match the height
                    _renderSizeY = getHeight() - (_offsetCropY * 2);
                    _renderSizeX = _renderSizeY * _aspectBitmap;

                    _scaleDisplay =  _bitmap.getHeight() / _renderSizeY;

                    // Only a corner still at 0,0 is centered; a corner set by restoreCrop survives
                    // the refit.
                    if (_x == 0 && _y == 0)
                    {
                        // Initial location - centered
                        _y = _offsetCropY;
                        _x = (float)(getWidth() / 2.0 - _renderSizeX / 2.0);
                    }
                }
                else
                {
                    // Image is "taller" than the crop area, snap to match the width
                    _renderSizeX = getWidth() - (_offsetCropX * 2);
                    _renderSizeY = _renderSizeX / _aspectBitmap;

                    _scaleDisplay =  _bitmap.getWidth() / _renderSizeX;

                    if (_x == 0 && _y == 0)
                    {
                        // Initial location - centered
                        _x = _offsetCropX;
                        _y = (float)(getHeight() / 2.0 - _renderSizeY / 2.0);
                    }
                }
            }

            // Four vertices of a 1x1 mesh in row order, which drawBitmapMesh stretches the whole
            // bitmap over, giving an axis-aligned rectangle of the zoomed size.
            float bitmapMesh[] =
            {
                // Top left
                _x, _y,
                // Top right
                _x+ (_renderSizeX * _scaleFactor), _y,
                // Bottom left
                _x, _y+ (_renderSizeY * _scaleFactor),
                // Bottom right
                _x+ (_renderSizeX * _scaleFactor), _y+ (_renderSizeY * _scaleFactor)
            };
            canvas.drawBitmapMesh(_bitmap, 1, 1, bitmapMesh, 0, null, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Let the ScaleGestureDetector inspect all events.
        _scaleDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
                final float x = ev.getX();
                final float y = ev.getY();

                _xLastTouch = x;
                _yLastTouch = y;
                // The first finger becomes the pan pointer; its id is kept rather than its index,
                // because indexes shift as fingers come and go.
                _activePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                final int pointerIndex = ev.findPointerIndex(_activePointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                // Only move if the ScaleGestureDetector isn't processing a gesture.
                if (!_scaleDetector.isInProgress())
                {
                    final float dx = x - _xLastTouch;
                    final float dy = y - _yLastTouch;

                    // Each axis moves only if the whole step keeps the image covering the window;
                    // a step that would overshoot is dropped, not clamped. Example: with _x = -100
                    // and width 1200, dx = 150 gives 50 <= 100 and moves, while dx = 250 gives 150
                    // and is ignored.
                    if ((_x + dx) <= _offsetCropX && ((_x + dx) + (_renderSizeX * _scaleFactor)) >= this.getWidth() - _offsetCropX)
                    {
                        _x += dx;
                    }
                    if ((_y + dy) <= _offsetCropY && ((_y + dy) + (_renderSizeY * _scaleFactor)) >= this.getHeight()- _offsetCropY)
                    {
                        _y += dy;
                    }

                    invalidate();
                }

                // The last position is updated even while scaling or when a step is refused, so
                // the next move is measured from here and does not jump.
                _xLastTouch = x;
                _yLastTouch = y;

                break;
            }

            case MotionEvent.ACTION_UP:
            {
                _activePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            {
                _activePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            {
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == _activePointerId)
                {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    _xLastTouch = ev.getX(newPointerIndex);
                    _yLastTouch = ev.getY(newPointerIndex);
                    _activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }
        // Returning true claims the gesture, so the view keeps receiving move and up events after
        // the down.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            boolean ret = true;
            float priorScale = _scaleFactor;

            _scaleFactor *= detector.getScaleFactor();

            // Zoom is refused when the first variant's minimum size times the new factor exceeds
            // _imageWidth or _imageHeight; for example, with _imageWidth 3000 and minX 1000 the
            // factor can reach 3. Returning false makes the detector keep accumulating the change
            // instead of treating it as used.
            if (_imageWidth < (_product.listProductVariant.get(0).minX * _scaleFactor) ||
                    _imageHeight < (_product.listProductVariant.get(0).minY * _scaleFactor))
            {
                _scaleFactor = priorScale;
                ret = false;
            }
            else
            {
                // Don't let the object get too small or too large.
                _scaleFactor = Math.max(1.f, Math.min(_scaleFactor, 5.f));

                // Adjust location
                _x = _x + (_renderSizeX * priorScale - _renderSizeX * _scaleFactor) / 2;
                // Together with the _x line above, this shifts the corner by half the size change
                // so the zoom stays centred; for example, width 1200 going from 1.0 to 1.5 grows
                // by 600 and moves _x left by 300.
                _y = _y + (_renderSizeY * priorScale - _renderSizeY * _scaleFactor) / 2;
                // The corner is then pulled back so the left and top edges never pass inside the
                // window.
                if (_x > _offsetCropX)
                {
                    _x = _offsetCropX;
                }
                if (_y > _offsetCropY)
                {
                    _y = _offsetCropY;
                }
                // Nor the right or bottom edge, which the pan check measures the same way.
                if ((_x + _renderSizeX * _scaleFactor) < getWidth() - _offsetCropX)
                {
                    // Aligns the right edge with the window's right edge. The factor here is at
                    // least 1, so the image is never narrower than the window and this cannot
                    // expose the left side.
                    _x = (getWidth() - _offsetCropX) - (_renderSizeX * _scaleFactor);
                }
                if ((_y + _renderSizeY * _scaleFactor) < getHeight() - _offsetCropY)
                {
                    _y = (getHeight() - _offsetCropY) - (_renderSizeY * _scaleFactor);
                }

                invalidate();
            }

            return ret;
        }
    }
}
