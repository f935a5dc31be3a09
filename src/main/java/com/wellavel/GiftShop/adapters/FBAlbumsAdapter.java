/*
 * Lists Facebook albums by name, one row for each entry of FBAlbums.Albums, and builds a new row
 * view on every call.
 */
package com.wellavel.GiftShop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.wellavel.GiftShop.api.valueobjects.Facebook.FBAlbum;
import com.wellavel.GiftShop.api.valueobjects.Facebook.FBAlbums;
import com.wellavel.GiftShopmp.R;

public class FBAlbumsAdapter extends ArrayAdapter<FBAlbum> {

    private LayoutInflater _layoutInflater;
    private Context _context;

    public FBAlbumsAdapter(Context context, FBAlbums fbAlbums) {
        super(context, 0, fbAlbums.Albums);
        this._context = context;
        this._layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        v = this._layoutInflater.inflate(R.layout.listitem_fbalbum, null);

        FBAlbum fbAlbum = this.getItem(position);

        // The album id is stored as the row's tag, so a click handler can tell which album was
        // picked from the view alone.
        v.setTag(fbAlbum.id);

        TextView lblAlbum = (TextView) v.findViewById(R.id.lblAlbum);
        lblAlbum.setText(fbAlbum.name);

        return v;
    }
}
