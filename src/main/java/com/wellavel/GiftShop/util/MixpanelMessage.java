/*
 * Builds a JSON object of event properties and sends it to Mixpanel under the event name given to
 * the constructor. Each put override catches the JSONException that JSONObject can throw, logs it
 * and returns null, so callers need no try/catch.
 */
package com.wellavel.GiftShop.util;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.wellavel.GiftShopmp.R;

import org.json.JSONObject;

public class MixpanelMessage extends JSONObject
{
	private String _name = null;
	
	public MixpanelMessage(String name) 
	{
		super();
		
		_name = name;
	}
	
	public void send(Context context)
	{		
		Log.d(getClass().getName(), "Mixpanel: " + _name + ", " + this.toString());
		// Reads the project token from string resources and looks up the API instance on every
		// send. The logged line above shows the exact properties that are sent.
		MixpanelAPI mp = MixpanelAPI.getInstance(context, context.getResources().getString(R.string.mixpanel_api_token));
		mp.track(_name, this);	
	}
	
	@Override
    public JSONObject put(String name, boolean value) 
	{       
		// Stays null when the put fails. Chained calls must therefore not assume a non-null
		// result.
		JSONObject json = null;
		
        try {
        	json = super.put(name, value);
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), "unable to put value", ex);
        }
        
        return json;
    }
	
	@Override
    public JSONObject put(String name, double value) 
	{       
		JSONObject json = null;
		
        try {
        	// JSONObject rejects NaN and infinite doubles, so such values are logged here and
        	// never stored.
        	json = super.put(name, value);
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), "unable to put value", ex);
        }
        
        return json;
    }
	
	@Override
    public JSONObject put(String name, int value) 
	{       
		JSONObject json = null;
		
        try {
        	json = super.put(name, value);
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), "unable to put value", ex);
        }
        
        return json;
    }
	
	@Override
    public JSONObject put(String name, long value) 
	{       
		JSONObject json = null;
		
        try {
        	json = super.put(name, value);
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), "unable to put value", ex);
        }
        
        return json;
    }
	
	@Override
    public JSONObject put(String name, Object value) 
	{       
		JSONObject json = null;
		
        try {
        	// In org.json, a null value removes the key instead of storing it.
        	json = super.put(name, value);
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), "unable to put value", ex);
        }
        
        return json;
    }
}
