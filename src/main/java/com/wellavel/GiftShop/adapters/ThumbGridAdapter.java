/*
 * Shows square thumbnails in a grid from one of four sources at a time: local media-store
 * pictures, Facebook photos, Instagram photos or Amazon cloud nodes. Each list setter nulls the
 * other three lists, and getCount and getView read whichever list is non-null. Local pictures are
 * decoded off the UI thread by BitmapWorkerTask. Each ImageView holds an AsyncDrawable that weakly
 * references its current task, so a recycled cell rebound to another picture can cancel the stale
 * load. Remote pictures go through Picasso, and Amazon ones use one shared Picasso instance whose
 * downloader adds a bearer token to each request.
 */
package com.wellavel.GiftShop.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavel.GiftShop.GiftShopApplication;
import com.wellavel.GiftShop.api.valueobjects.Amazon.AmazonObject;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBPhoto;
import com.wellavel.GiftShop.api.valueobjects.Instagram.InstagramPhoto;
import com.wellavel.GiftShop.valueobjects.PictureInfo;
import com.wellavel.GiftShopmp.R;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

//-----------------------------------------------------------------------------------------
public class ThumbGridAdapter extends BaseAdapter
{
    //-------------------------------------------------------------------------------------
    private Activity _activity;
    /**
     * Side length in pixels of each cell, truncated to int where used (150.7 becomes 150), and
     * zero until setCellWidth is called.
     */
    private float _cellWidth = 0.0f;
    /**
     * Attached to every cell on each getView, so a null here clears any listener a recycled cell
     * had.
     */
    private View.OnClickListener _clickListener = null;
    private View.OnTouchListener _touchListener = null;

    //-------------------------------------------------------------------------------------
    private ArrayList<PictureInfo> _listPictureInfo;
    /**
     * At most one of the four lists is non-null after any setter call, which is what lets getView
     * pick its item source.
     */
    private ArrayList<FBPhoto> _listFBPhoto;
    private ArrayList<InstagramPhoto> _listInstagramPhoto;
    private List<AmazonObject> _listAmazonObject;

    //-------------------------------------------------------------------------------------
    private Hashtable<String, Drawable> _tableDrawable = new Hashtable<String, Drawable>();

    /**
     * Shared by every adapter instance and built once, on first use, from the application context
     * of the first caller, so no activity is kept alive by it.
     */
    private static Picasso _picassoAmazon = null;

    //-------------------------------------------------------------------------------------
    static class AsyncDrawable extends BitmapDrawable
    {
        /**
         * Weak, so a placeholder drawable still held by an ImageView does not keep a finished task
         * alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
        {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask()
        {
            // Null once the task has been collected.
            return bitmapWorkerTaskReference.get();
        }
    }

    //-------------------------------------------------------------------------------------
    public static class ViewHolder
    {
        public Bitmap bitmap;
        public ImageView imageView;
        public ImageView imgCheck;
        public View viewCircle;
        public String assetID;
        public int position;
    }

    //-------------------------------------------------------------------------------------
    public ThumbGridAdapter(Activity anActivity)
    {
        _activity = anActivity;
    }

    //-------------------------------------------------------------------------------------
    public ThumbGridAdapter(Activity anActivity, View.OnClickListener aClickListener)
    {
        _activity = anActivity;
        _clickListener = aClickListener;
    }

    //-------------------------------------------------------------------------------------
    public ThumbGridAdapter(Activity anActivity, View.OnClickListener aClickListener, View.OnTouchListener aTouchListener)
    {
        _activity = anActivity;
        _clickListener = aClickListener;
        _touchListener = aTouchListener;
    }

    //-------------------------------------------------------------------------------------
    public ThumbGridAdapter(Activity anActivity, View.OnTouchListener aTouchListener)
    {
        _activity = anActivity;
        _touchListener = aTouchListener;
    }

    //-------------------------------------------------------------------------------------
    public void setListPictureInfo(ArrayList<PictureInfo> aList)
    {
        // Nulling the other lists makes this one the source for getCount and getView.
        _listPictureInfo = aList;

        _listFBPhoto = null;
        _listInstagramPhoto = null;
        _listAmazonObject = null;
    }

    //-------------------------------------------------------------------------------------
    public void setListFBPhoto(ArrayList<FBPhoto> aList)
    {
        _listPictureInfo = null;
        _listFBPhoto = aList;
        _listInstagramPhoto = null;
        _listAmazonObject = null;
    }

    //-------------------------------------------------------------------------------------
    public void setListInstagramPhoto(ArrayList<InstagramPhoto> aList)
    {
        _listPictureInfo = null;
        _listFBPhoto = null;
        _listInstagramPhoto = aList;
        _listAmazonObject = null;
    }

    //-------------------------------------------------------------------------------------
    public void setListAmazonObject(List<AmazonObject> aList)
    {
        _listPictureInfo = null;
        _listFBPhoto = null;
        _listInstagramPhoto = null;
        _listAmazonObject = aList;
    }

    //-------------------------------------------------------------------------------------
    public void setCellWidth(float aWidth)
    {
        // Cells take this size only when first inflated, but thumbnail and folder images re-read
        // it on every getView.
        _cellWidth = aWidth;
    }

    //-------------------------------------------------------------------------------------
    public int getCount()
    {
        // Checks the lists in the same order as getView and reports zero when no list has been
        // set.
        return _listPictureInfo != null
                ? _listPictureInfo.size()
                : _listFBPhoto != null
                ? _listFBPhoto.size()
                : _listInstagramPhoto != null
                ? _listInstagramPhoto.size()
                : _listAmazonObject != null
                ? _listAmazonObject.size()
                : 0;
    }
    //-------------------------------------------------------------------------------------
    public Object getItem(int position)
    {
        // Every position yields null here and id 0 below, so cells are identified through the view
        // tags set in getView.
        return null;
    }

    //-------------------------------------------------------------------------------------
    public long getItemId(int position)
    {
        return 0;
    }


    //-------------------------------------------------------------------------------------
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;

        PictureInfo pictureInfo = null;
        FBPhoto fbPhoto = null;
        InstagramPhoto instagramPhoto = null;
        AmazonObject amazonObject = null;

        // Only one of these lookups can run, and position must be below that list's size.
        if(_listPictureInfo != null) pictureInfo = _listPictureInfo.get(position);
        if(_listFBPhoto != null) fbPhoto = _listFBPhoto.get(position);
        if(_listInstagramPhoto != null) instagramPhoto = _listInstagramPhoto.get(position);
        if(_listAmazonObject != null) amazonObject = _listAmazonObject.get(position);

        // A recycled convertView keeps the layout params from its first inflation, so a later
        // width change does not resize it.
        if(v == null)
        {
            LayoutInflater vi = ( LayoutInflater ) _activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            v = vi.inflate(R.layout.thumb, null);
            // With a width of 150.6 the cell becomes 150 by 150.
            v.setLayoutParams(new AbsListView.LayoutParams((int) _cellWidth, (int) _cellWidth));
        }

        ImageView imgThumb = (ImageView) v.findViewById(R.id.imgThumb);
        // Inset by 13 pixels, so a 150 cell gives a 137 by 137 thumbnail.
        imgThumb.setLayoutParams(new RelativeLayout.LayoutParams((int)_cellWidth - 13,(int) _cellWidth - 13));

        ImageView imgFolder = (ImageView) v.findViewById(R.id.imgFolder);
        imgFolder.setLayoutParams(new RelativeLayout.LayoutParams((int)_cellWidth - 13,(int) _cellWidth - 13));

        TextView lblFolder = (TextView) v.findViewById(R.id.lblFolder);

        // Reset because a recycled cell may last have shown an Amazon folder.
        imgThumb.setVisibility(View.VISIBLE);
        imgFolder.setVisibility(View.GONE);
        lblFolder.setVisibility(View.GONE);

        if(pictureInfo != null)
        {
            // Local cells are tagged with their position, while remote cells are tagged with the
            // item id, so click handlers must know which source is active.
            v.setTag(position);

            // False means this same picture is already loading into this view, so the view keeps
            // its current placeholder.
            if(cancelPotentialWork(pictureInfo.ID, imgThumb))
            {
                final BitmapWorkerTask task = new BitmapWorkerTask(imgThumb);
                // The placeholder has no bitmap and exists to carry the task, so a later bind of
                // this view can find and cancel it.
                final AsyncDrawable asyncDrawable = new AsyncDrawable(_activity.getResources(), null, task);
                imgThumb.setImageDrawable(asyncDrawable);
                // Started after the placeholder is set so the task is already registered on the
                // view when it finishes.
                task.execute(pictureInfo.ID);
            }
        }
        else if(fbPhoto != null)
        {
            v.setTag(fbPhoto.id);
            Picasso.with(_activity).load(fbPhoto.getURLSmall()).into(imgThumb);
        }
        else if(instagramPhoto != null)
        {
            v.setTag(instagramPhoto.id);
            // Reads the nested url under "thumbnail" and throws a NullPointerException if either
            // key is absent.
            Picasso.with(_activity).load(instagramPhoto.Images.get("thumbnail").get("url").toString()).into(imgThumb);
        }
        else if(amazonObject != null)
        {
            v.setTag(amazonObject.id);

            // A "FOLDER" node shows the folder icon and its name, and any other kind is fetched as
            // an image. A null kind throws here.
            if (amazonObject.kind.equals("FOLDER"))
            {
                imgThumb.setVisibility(View.GONE);
                imgFolder.setVisibility(View.VISIBLE);

                lblFolder.setVisibility(View.VISIBLE);
                lblFolder.setText(amazonObject.name);
            }
            else
            {
                SharedPreferences settings = _activity.getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, Activity.MODE_PRIVATE);

                // No separator is inserted, so an endpoint "E/" and id "abc" give
                // "E/nodes/abc/content?viewBox=150". The stored endpoint must therefore end with a
                // slash.
                String url = settings.getString(GiftShopApplication.SETTING_AMAZON_ENDPOINT_CONTENT, "")+ "nodes/" + amazonObject.id
                        +"/content?viewBox=150";

                // Uses the shared loader so the request carries the Amazon token.
                ThumbGridAdapter.getAmazonImageLoader(_activity).load(url).into(imgThumb);


            }
        }

        // Set on every bind so recycled cells pick up this adapter's listeners.
        v.setOnClickListener(_clickListener);
        v.setOnTouchListener(_touchListener);

        return v;
    }

    //-------------------------------------------------------------------------------------
    public static Picasso getAmazonImageLoader(Context ctx) {
        // Built on the first call only, and later calls ignore ctx.
        if (_picassoAmazon == null) {
            final Context appContext = ctx.getApplicationContext();
            Picasso.Builder builder = new Picasso.Builder(appContext);
            builder.downloader(new OkHttpDownloader(appContext) {
                @Override
                protected HttpURLConnection openConnection(Uri uri) throws IOException {
                    HttpURLConnection connection = super.openConnection(uri);
                    // Read on each request, so a newly stored token applies to later downloads
                    // without rebuilding the loader. If no token is stored, the header becomes
                    // "Bearer ".
                    String token = appContext.getSharedPreferences(GiftShopApplication.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(GiftShopApplication.SETTING_AMAZON_USER_TOKEN, "");

                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    // Logs every fetched URL at debug level.
                    Log.d(this.getClass().getName(), "get " + uri);
                    return connection;
                }
            });

            _picassoAmazon = builder.build();

        }
        return _picassoAmazon;
    }

    //-------------------------------------------------------------------------------------
    public static boolean cancelPotentialWork(long data, ImageView imageView)
    {
        // If the view has a running task for another id, that task is cancelled and true is
        // returned. With the same id the result is false, and with no task it is true.
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null)
        {
            // data is only set once doInBackground starts, so a queued task still reads 0 and is
            // cancelled even if it was made for the same picture.
            final long bitmapData = bitmapWorkerTask.data;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData != data)
            {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
            else
            {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    //-------------------------------------------------------------------------------------
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
    {
        if (imageView != null)
        {
            Drawable drawable = imageView.getDrawable();
            // Any other drawable, such as a finished bitmap or a Picasso image, means no task is
            // attached.
            if (drawable instanceof AsyncDrawable)
            {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    //-------------------------------------------------------------------------------------
    class BitmapWorkerTask extends AsyncTask<Long, Void, Bitmap>
    {
        /**
         * Media-store image id, written on the background thread when work starts.
         */
        private long data = 0;

        private final WeakReference<ImageView> imageViewReference;

        /**
         * The view is held weakly so a pending task does not keep a discarded cell alive.
         */
        public BitmapWorkerTask(ImageView imageView)
        {
            // Use a WeakReference to ensure the ImageView can be garbage
            // collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        public Bitmap doInBackground(Long... params)
        {
            data = params[0];
            // Blocks while the micro-size thumbnail is read or generated, which is why it runs in
            // the background.
            return MediaStore.Images.Thumbnails.getThumbnail(_activity.getContentResolver(), data,
                            MediaStore.Images.Thumbnails.MICRO_KIND, null);
        }

        @Override
        public void onPostExecute(Bitmap bitmap)
        {
            // A cancelled task's bitmap is dropped so it cannot overwrite a newer picture.
            if (isCancelled())
            {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null)
            {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // The view may have been rebound since, so only the task still attached to it may
                // write. After this write the drawable is no longer an AsyncDrawable, so the next
                // bind always starts a fresh task.
                if (this == bitmapWorkerTask && imageView != null)
                {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------
    public int measureCellWidth(Context context, View cell)
    {
        // Measures one cell off-screen to find the column width it would take without constraints.
        int columnWidth = 0;

        // Set a fake dimensions onto the cell to allow measure() to take place
        FrameLayout buffer = new FrameLayout(context);

        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        // The cell must have no parent yet, because addView throws an IllegalStateException
        // otherwise.
        buffer.addView(cell, layoutParams);

        // Clears any cached measurement so measure() recomputes the size.
        cell.forceLayout();

        // A raw 2000 has no mode bits, so it acts as an UNSPECIFIED measure spec and the cell
        // reports its natural width.
        cell.measure(2000, 2000);
        columnWidth = cell.getMeasuredWidth();

        // Detaches the cell so the caller can add it to a real parent afterwards.
        buffer.removeAllViews();

        return columnWidth;
    }
}
