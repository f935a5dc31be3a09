/*
 * Picture record built from one row read through a cursor helper.
 */
package com.wellavel.GiftShop.valueobjects;

import com.wellavel.GiftShop.data.CursorHelper;

public class PictureInfo
{
	/**
	 * Copies the _id, _data, width and height columns into the fields.
	 */
	public PictureInfo(CursorHelper cursor)
	{
		this.ID = cursor.getLong("_id");
		this.Path = cursor.getString("_data");
		this.Width = cursor.getInt("width");
		this.Height = cursor.getInt("height");
	}
	
	public long ID;
	public String Path;
	public int Width;
	public int Height;
}
