/*
 * Reacts to the screen turning on or off by reading the latest locally stored count, posting a
 * "+1" request with the user id and current GPS position to the GetIdolsCount endpoint, and saving
 * the returned total and average time as a new database row. Both branches run the same steps with
 * the same flag. The Volley queue is not created here: HomeActivity assigns mRequestQueue before
 * it registers this receiver, so that assignment must come first.
 */
package com.belrira.ganeshidolcount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class HardwareButtonReceiver extends BroadcastReceiver {

	public static boolean wasScreenOn = true;
	String countstr=null;
	private int count=0;
	private GPSTracker gps;
	int id;
	private DatabaseAdapter mydatabase;
	/**
	 * Set by HomeActivity before registerReceiver; every request this receiver builds goes onto
	 * that shared queue.
	 */
	RequestQueue mRequestQueue;
	@Override
    public void onReceive(Context context, Intent intent) {

		
    	// A new tracker and database adapter are built on each broadcast, and the coordinates sent
    	// are whatever the tracker holds when the JSON is built.
    	gps=new GPSTracker(context);
    	SharedPreferences someData =context.getSharedPreferences("data", Context.MODE_PRIVATE);
    	// Falls back to 0 when no id is saved in the "data" preferences.
    	id=someData.getInt("id", 0);
		
    	mydatabase = new DatabaseAdapter(context);
    	 if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {        

    		 
    		 // Only the first column of the final row the cursor yields is kept. Because countstr
    		 // is a field on the one registered instance, a value from an earlier broadcast
    		 // survives an empty cursor, so the null check below stops only while no row has ever
    		 // been read.
    		 Cursor c=mydatabase.getCounts();
				while(c.moveToNext())
				{
					countstr=	c.getString(0);
				}
				c.close();
				if(countstr==null) return;
				Log.d("count is", countstr);
				
				int dbcount=Integer.parseInt(countstr);
				
				JSONObject js_data = new JSONObject();

				JSONObject jsmain = new JSONObject();
				

				try {

					// Every value goes out as text, e.g. id 7 becomes "7", wrapped as {"request":
					// {...}}.
					js_data.put(
							"UserID",
							new StringBuilder(String.valueOf(id))
									.toString());
					js_data.put("Flag", "+1");
					js_data.put("Latitude", new StringBuilder(String.valueOf(gps.latitude))
					.toString());
					js_data.put("Longitude", new StringBuilder(String.valueOf(gps.longitude))
					.toString());
					jsmain.put("request", js_data);

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				JsonObjectRequest req = new JsonObjectRequest(BuildConfig.SERVICE_URL+"GetIdolsCount", jsmain,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {

								Log.d("up", "up");

								try {
									// org.json's getString turns a JSON null into the text "null",
									// so nothing is stored when the service returns no total.
									if (!response.getString("TotalIdols").equals("null")) {
										
										String s=response.getString("TotalIdols");
										// countstr is read when the response arrives, not when the
										// request was sent.
										mydatabase.insertCount(countstr, s,response.getString("AvgTime"));
										
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {

							}
						});
				 mRequestQueue.add(req);
				 
				
    	 }
    	 else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
    		 
    		 Cursor c=mydatabase.getCounts();
				while(c.moveToNext())
				{
					countstr=	c.getString(0);
				}
				c.close();
				if(countstr==null) return;
				Log.d("count is", countstr);
				
				int dbcount=Integer.parseInt(countstr);
				
				JSONObject js_data = new JSONObject();

				JSONObject jsmain = new JSONObject();
				

				try {

					js_data.put(
							"UserID",
							new StringBuilder(String.valueOf(id))
									.toString());
					js_data.put("Flag", "+1");
					js_data.put("Latitude", new StringBuilder(String.valueOf(gps.latitude))
					.toString());
					js_data.put("Longitude", new StringBuilder(String.valueOf(gps.longitude))
					.toString());
					jsmain.put("request", js_data);

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				JsonObjectRequest req = new JsonObjectRequest(BuildConfig.SERVICE_URL+"GetIdolsCount", jsmain,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {

								Log.d("up", "up");

								try {
									if (!response.getString("TotalIdols").equals("null")) {
										
										String s=response.getString("TotalIdols");
										
										mydatabase.insertCount(countstr, s,response.getString("AvgTime"));
										
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {

							}
						});
				 mRequestQueue.add(req);

    	 }
    	 
    }
	
}
