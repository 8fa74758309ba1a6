/*
 * Logs a crane operator in by mobile number, unless the "LoginPrefs" flag shows an earlier login,
 * in which case it goes straight to HomeActivity. A click sends the trimmed number and the device
 * IMEI to the CraneLogin endpoint through Volley while a progress dialog shows. On a true status
 * it copies the operator's fields into the "data" preferences, then sets the "logged" flag, and
 * only then opens HomeActivity and finishes itself.
 */
package com.belrira.ganeshidolcount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

	EditText mobile;
	Button login;
	String imei;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Any non-empty value counts as logged in, and "" is both the default and the cleared
		// state. The return after finish() skips setContentView and the view lookups.
		if(!getSharedPreferences("LoginPrefs", MODE_PRIVATE).getString("logged", "").equals(""))
		{
			startActivity(new Intent(MainActivity.this,HomeActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		mobile=(EditText) findViewById(R.id.mobile);
		login=(Button) findViewById(R.id.login);
		TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		imei = mngr.getDeviceId();
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String mobileno=mobile.getText().toString().trim();
				// The number is trimmed first, so " " counts as empty: a toast shows and neither a
				// dialog nor a request is made.
				if(mobileno.equals(""))
				{
					Toast.makeText(MainActivity.this, "Please enter your mobile number", Toast.LENGTH_LONG).show();
					return;
				}
				// The dialog is shown before the request is queued, and both the success and the
				// error listener dismiss it.
				final ProgressDialog pd=new ProgressDialog(MainActivity.this);
				pd.setMessage("please wait...");
				pd.show();
				// Uri.encode keeps characters such as '&' or spaces in the number from splitting
				// the query string.
				StringRequest stringRequest = new StringRequest(BuildConfig.SERVICE_URL+"CraneLogin?MobileNo="+Uri.encode(mobileno)+"&Imei="+Uri.encode(imei),
				        new Response.Listener<String>() {
				            @Override
				            public void onResponse(String response) {
				            	pd.dismiss();
				            	try {
						        	 JSONObject jobj=new JSONObject(response);
						        	 // A missing or non-boolean status throws JSONException, which
						        	 // is only logged, so the user stays on this screen with no
						        	 // toast.
						        	 if(jobj.getBoolean("status"))
						        	 {
						        		 SharedPreferences.Editor prefEditor1 = getSharedPreferences("data", MODE_PRIVATE).edit();
						        		 // If any of these keys is missing, getInt or getString
						        		 // throws before commit, so neither "data" nor the logged
						        		 // flag is written.
						        		 prefEditor1.putInt("id", jobj.getInt("id"));
						        		 for(String key : new String[] {"username", "rank", "craneno", "area", "TotalIdols", "AvgTime"})
						        		 {
						        			 prefEditor1.putString(key, jobj.getString(key));
						        		 }
						        		 prefEditor1.putString("mobile", mobileno);
						        		 prefEditor1.commit();
						        		 // The flag is committed after the operator data, so a set
						        		 // flag always follows a full "data" write.
						        		 SharedPreferences.Editor prefEditor = getSharedPreferences("LoginPrefs", MODE_PRIVATE).edit();
						        		 prefEditor.putString("logged", "logged");
						        		 prefEditor.commit();
						        		 startActivity(new Intent(MainActivity.this,HomeActivity.class));
						        		 finish();
						        	 }
						        	 else
						        	 {
						        		 Toast.makeText(MainActivity.this, "Login failed: unknown mobile number", Toast.LENGTH_LONG).show();
						        	 }
						} catch (JSONException e) {
							e.printStackTrace();
						}
				            }
				        }, new Response.ErrorListener() {
				            @Override
				            public void onErrorResponse(VolleyError error) {
				            	pd.dismiss();
				            	Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
				            }
				        });
				Volley.newRequestQueue(MainActivity.this).add(stringRequest);
			}
		});
	}
}
