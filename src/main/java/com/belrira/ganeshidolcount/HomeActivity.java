/*
 * Shows the signed-in user's details and a running idol count, and lets the user change that count
 * with the plus and minus views or the volume keys. Each of these paths reads the last stored
 * count from the local database and posts a "+1" or "-1" request with the user id and GPS position
 * to GetIdolsCount. When the response carries a non-null total, that path shows the total and
 * average and appends them as a new database row. onCreate builds the one Volley queue, hands it
 * to the screen on/off receiver and then registers that receiver; onDestroy unregisters it and
 * stops the queue. Logout calls CraneLogout and, on success, clears stored data and returns to
 * MainActivity.
 */
package com.belrira.ganeshidolcount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends ActionBarActivity {

	ImageView logout;
	private TextView name;
	private TextView rank;
	private TextView crno;
	private TextView area;
	String imei;
	TextView counttv;
	TextView avgtv;
	String countstr=null;
	TextView plus;
	TextView minus;
	DatabaseAdapter mydatabases;
	private GPSTracker gps;
	int id;
	/**
	 * One instance lives with the activity and is registered in onCreate, so its fields persist
	 * across screen broadcasts until onDestroy.
	 */
	HardwareButtonReceiver receiver=new HardwareButtonReceiver();
	RequestQueue mRequestQueue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		 logout=(ImageView) findViewById(R.id.logout);
		 name=(TextView) findViewById(R.id.name);
		 crno=(TextView) findViewById(R.id.crno);
			rank=(TextView) findViewById(R.id.rank);
			area=(TextView) findViewById(R.id.area);
		    // Each field shows "" when its key is absent from the "data" preferences.
		    name.setText(getSharedPreferences("data", MODE_PRIVATE).getString("username", ""));
		    crno.setText(getSharedPreferences("data", MODE_PRIVATE).getString("craneno", ""));
			rank.setText(getSharedPreferences("data", MODE_PRIVATE).getString("rank", ""));
			area.setText(getSharedPreferences("data", MODE_PRIVATE).getString("area", ""));
			TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// The device id is used only in the logout query string.
			imei = mngr.getDeviceId();	
			mydatabases = new DatabaseAdapter(this);
			Cursor c1=mydatabases.getCounts();			
			gps=new GPSTracker(HomeActivity.this);
			  id=getSharedPreferences("data", MODE_PRIVATE).getInt("id", 0);
			  String s1=getSharedPreferences("data", MODE_PRIVATE).getString("TotalIdols", "");
			  String s2=getSharedPreferences("data", MODE_PRIVATE).getString("AvgTime", "");
			  Log.d("s1",s1);
			  Log.d("s2",s2);
			// Seeds an empty table from the totals saved in preferences, so onResume finds a row
			// on first launch; the saved TotalIdols value is passed as both of the first two
			// arguments, and missing keys become "".
			if(c1.getCount()==0)
			{
				mydatabases.insertCount(getSharedPreferences("data", MODE_PRIVATE).getString("TotalIdols", ""), getSharedPreferences("data", MODE_PRIVATE).getString("TotalIdols", ""), getSharedPreferences("data", MODE_PRIVATE).getString("AvgTime", ""));
			}
			c1.close();
			getActionBar().hide();
			IntentFilter filter=new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			// The queue must exist and be handed to the receiver before registerReceiver, because
			// the receiver posts to its own reference on the first screen event and never creates
			// a queue itself.
			mRequestQueue=Volley.newRequestQueue(this);
			receiver.mRequestQueue=mRequestQueue;
			registerReceiver(receiver, filter);
			counttv=(TextView) findViewById(R.id.count_tv);
			avgtv=(TextView) findViewById(R.id.avg);
			plus=(TextView) findViewById(R.id.plus);
			minus=(TextView) findViewById(R.id.minus);
			plus.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
				
					
					// Takes the first column of the final row the cursor yields as the current
					// count and keeps it in the countstr field, where the response handler reads
					// it later.
					Cursor c=mydatabases.getCounts();
					while(c.moveToNext())
					{
						countstr=	c.getString(0);
					}
					c.close();
					Log.d("count is", countstr);
					
					int dbcount=Integer.parseInt(countstr);
					
					JSONObject js_data = new JSONObject();

					JSONObject jsmain = new JSONObject();
					

					try {

						// The service receives every value as text, e.g. id 12 and latitude 18.5
						// become "12" and "18.5", wrapped as {"request": {...}}; a JSONException
						// is only printed and the request is still sent with whatever was built.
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
						Log.d("request",jsmain.toString());

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					JsonObjectRequest req = new JsonObjectRequest(BuildConfig.SERVICE_URL+"GetIdolsCount", jsmain,
							new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {

									Log.d("up", "up");

									try {
										// getString turns a JSON null into "null", so a response
										// with no total leaves the screen and database unchanged;
										// a missing TotalIdols or AvgTime key throws and is only
										// printed.
										if (!response.getString("TotalIdols").equals("null")) {
											
											String s=response.getString("TotalIdols");
											avgtv.setText(response.getString("AvgTime")+" Mins");
											// Appends a row holding the count read before the
											// request, the server's total and its average;
											// onResume and later presses take the final row as the
											// latest.
											mydatabases.insertCount(countstr, s,response.getString("AvgTime"));
											counttv.setText(s);
											
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, new Response.ErrorListener() {
								// Failures are dropped silently, and the displayed count stays as
								// it was.
								@Override
								public void onErrorResponse(VolleyError error) {

								}
							});
					 mRequestQueue.add(req);
					 
					
				
				}
				
				
			});
			
			// Same flow as plus, differing only in the "-1" flag and the log tag.
			minus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					Cursor c=mydatabases.getCounts();
					while(c.moveToNext())
					{
						countstr=	c.getString(0);
					}
					c.close();
					Log.d("count is", countstr);
					
					int dbcount=Integer.parseInt(countstr);
					
					JSONObject js_data = new JSONObject();

					JSONObject jsmain = new JSONObject();
					

					try {

						js_data.put(
								"UserID",
								new StringBuilder(String.valueOf(id))
										.toString());
						js_data.put("Flag", "-1");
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

									Log.d("down", "down");

									try {
										if (!response.getString("TotalIdols").equals("null")) {
											
											String s=response.getString("TotalIdols");
											avgtv.setText(response.getString("AvgTime")+" Mins");
											mydatabases.insertCount(countstr, s,response.getString("AvgTime"));
											counttv.setText(s);
											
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
			});
			
			logout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final ProgressDialog pd=new ProgressDialog(HomeActivity.this);
					pd.setMessage("please wait...");
					pd.show();
					// Both query values are percent-encoded by Uri.encode, so a stored mobile such
					// as "+91 98" is sent as "%2B91%2098"; an empty string is sent when no mobile
					// is stored.
					StringRequest stringRequest = new StringRequest(BuildConfig.SERVICE_URL+"CraneLogout?MobileNo="+Uri.encode(getSharedPreferences("data", MODE_PRIVATE).getString("mobile", ""))+"&Imei="+Uri.encode(imei),
					        new Response.Listener<String>() {
					            @Override
					            public void onResponse(String response) {
					            	// The dialog closes on every successful reply before parsing,
					            	// so a body that isn't JSON or lacks status still dismisses
					            	// it.
					            	pd.dismiss();
					            	try {
							        	 JSONObject jobj=new JSONObject(response);
							        	 boolean status=jobj.getBoolean("status");
							        	 // When status is false nothing is cleared and the user
							        	 // stays on this screen.
							        	 if(status)
							        	 {
							        		 // Empties the database, blanks the "logged" flag in
							        		 // LoginPrefs and removes the user keys from "data";
							        		 // "username" is not among the removed keys and stays
							        		 // stored.
							        		 mydatabases.removeAll();
							     			SharedPreferences settings= getSharedPreferences("LoginPrefs", MODE_PRIVATE);
							    			SharedPreferences.Editor prefEditor = settings.edit();
							    			prefEditor.putString("logged", "");
							    			prefEditor.commit();
							    			SharedPreferences someData =getSharedPreferences("data", MODE_PRIVATE);
											 SharedPreferences.Editor prefEditor1 = someData.edit();
											 prefEditor1.remove("id");
											 prefEditor1.remove("rank");
											 prefEditor1.remove("craneno");
											 prefEditor1.remove("area");
											 prefEditor1.remove("TotalIdols");
											 prefEditor1.remove("AvgTime");
											 prefEditor1.remove("mobile");
											 prefEditor1.commit();
											 Intent i=new Intent(HomeActivity.this,MainActivity.class);
											 startActivity(i);
											 // Finishing removes this screen from the back stack,
											 // so back from MainActivity does not return here, and
											 // onDestroy then unregisters the receiver.
											 finish();
							        	 }
							        	 
							        	
							  
						} catch (JSONException e) {
							e.printStackTrace();
						}
					     
					            }
					        }, new Response.ErrorListener() {
					            @Override
					            public void onErrorResponse(VolleyError error) {
					            	// Closes the dialog and shows Volley's error message in a long
					            	// toast; no local data is touched.
					            	pd.dismiss();
					               Toast.makeText(HomeActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
					            }
					        });
					    mRequestQueue.add(stringRequest);
				
				}
				
			});
		}
	
	/**
	 * Runs after onCreate and on every return to the screen, keeping the first two columns of the
	 * final cursor row as count and average, so rows ("3","4.5") then ("5","4.2") show 5 and "4.2
	 * Mins".
	 */
	protected void onResume() {

			super.onResume();
				Cursor c=mydatabases.getCounts();
				String countstr = null;
				String avg = null;
				while(c.moveToNext())
				{
					countstr= c.getString(0);
					avg= c.getString(1);
				}
				c.close();
				Log.d("count is", countstr);
				
				counttv.setText(countstr);
				avgtv.setText(avg+" Mins");
		
	}

	// Volume up counts an idol in, volume down counts one out
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Every volume key event is consumed: the counting branch returns true, and the other
        // action of the same key falls through break to the final return true, so the volume level
        // never changes on this screen.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
        // Volume up counts on key release, so one press sends one "+1" request.
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (action == KeyEvent.ACTION_UP) {
            	
            	Cursor c=mydatabases.getCounts();
				while(c.moveToNext())
				{
					countstr=	c.getString(0);
				}
				c.close();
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
									avgtv.setText(response.getString("AvgTime")+" Mins");
									
									mydatabases.insertCount(countstr, s,response.getString("AvgTime"));
									counttv.setText(s);
									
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
                return true;
            }
            break;

        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // Volume down counts on key press rather than release; while the key is held, Android
            // repeats down events, and each one posts another "-1" request.
            if (action == KeyEvent.ACTION_DOWN) {
            	
            	
            	Cursor c=mydatabases.getCounts();
				while(c.moveToNext())
				{
					countstr=	c.getString(0);
				}
				c.close();
				Log.d("count is", countstr);
				
				int dbcount=Integer.parseInt(countstr);
				
            	JSONObject js_data = new JSONObject();

				JSONObject jsmain = new JSONObject();
				

				try {

					js_data.put(
							"UserID",
							new StringBuilder(String.valueOf(id))
									.toString());
					js_data.put("Flag", "-1");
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

								Log.d("down", "down");

								try {
									if (!response.getString("TotalIdols").equals("null")) {
										
										String s=response.getString("TotalIdols");
										avgtv.setText(response.getString("AvgTime")+" Mins");
										
									
										mydatabases.insertCount(countstr, s,response.getString("AvgTime"));
										counttv.setText(s);
										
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
		
                return true;
            }
            break;

        default:
            // All other keys keep their normal handling.
            return super.dispatchKeyEvent(event);
        }
        return true;
    }
	
	

	@Override
	protected void onDestroy() {
		// Unregistering first stops screen broadcasts from adding to the shared queue before its
		// dispatchers are stopped.
		unregisterReceiver(receiver);
		mRequestQueue.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
