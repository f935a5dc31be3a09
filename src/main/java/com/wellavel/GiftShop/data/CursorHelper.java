/*
 * Wraps a Cursor so values are read by column name, looking each name up once and caching its
 * index in a map for the life of the wrapper. Callers step through rows with moveToNext and must
 * call close, which closes the wrapped cursor.
 */
package com.wellavel.GiftShop.data;

import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;

public class CursorHelper
{
    private Cursor _cursor = null;
    private HashMap<String, Integer> _columnTable = null;

    // Construct
    public CursorHelper(Cursor cursor)
    {
        _cursor = cursor;
        _columnTable = new HashMap<String, Integer>();
    }

    // Public methods
    public boolean moveToNext()
    {
        return _cursor.moveToNext();
    }

    public String getString(String columnName)
    {
        return _cursor.getString(getColumnIndex(columnName));
    }

    public int getInt(String columnName)
    {
        return _cursor.getInt(getColumnIndex(columnName));
    }

    public long getLong(String columnName)
    {
        return _cursor.getLong(getColumnIndex(columnName));
    }

    public double getDouble(String columnName)
    {

        return _cursor.getDouble(getColumnIndex(columnName));
    }

    public Date getDate(String columnName)
    {
        // Reads the column as milliseconds since the epoch, the form in which the adapter stores
        // dates.
        return new Date(_cursor.getLong(getColumnIndex(columnName)));
    }

    // Private methods
    private int getColumnIndex(String columnName)
    {
        int indexColumn;

        if (_columnTable.containsKey(columnName))
        {
            indexColumn = _columnTable.get(columnName);
        }
        else
        {
            // A name the cursor lacks yields -1, which is cached like any other index.
            indexColumn = _cursor.getColumnIndex(columnName);
            _columnTable.put(columnName, indexColumn);
        }

        return indexColumn;
    }

    public void close()
    {
        _cursor.close();
    }
}
