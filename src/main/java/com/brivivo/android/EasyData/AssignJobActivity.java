/*
 * Runs the screen for one selected job, from pickup or no-show through to drop-off. Every action
 * first looks up the selected job id in the FEDController singleton. Which buttons are enabled
 * depends on whether the job has a pickup date. A pickup reports the job and opens the taximeter
 * for metered jobs, and drop-off moves to the payment screen. A push handler is registered at the
 * end of initLayout and removed in onDestroy; it refreshes this screen or leaves it when messages
 * about the selected job arrive. Navigation hands addresses to Waze or Google Maps, and calling
 * the customer asks for CALL_PHONE permission first.
 */
package com.brivivo.android.EasyData;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.brivivo.android.EasyData.Model.Job;
import com.brivivo.android.EasyData.Utilities.JobUtil;

import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AssignJobActivity extends Activity {
	private Button btnPickUp, btnDropOff, btnNoShow, btnToPickUp, btnToDropOff;
	/**
	 * These are static; loadOfferedJob sets them from the selected job, or empties them when it is
	 * not found. If the job has no addresses, the navigation buttons show "Address not found".
	 */
	private static String _PUAddress = "", _DOAddress = "";
	/**
	 * Passed to the device geocoder as the most results to return, though checkAddress reads only
	 * the first one.
	 */
	private static final int MAX_RESULT = 5;
	/**
	 * Request code that onRequestPermissionsResult matches to resume callOut after the user
	 * answers the permission prompt.
	 */
	private static final int REQUEST_CALL_PHONE =100;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assign_job);
		
		this.initLayout();
	}
	
	private void initLayout() {
		// The controller is initialised with this activity before any job lookups in this method.
		FEDController.getInstance().Init(this);
		
		// Load offered job
		loadOfferedJob();
		
		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callListJobs();
			}

		});
		
		btnPickUp = (Button) findViewById(R.id.btnPickUp);
		btnPickUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the selected id no longer maps to a job, the tap does nothing at all.
				Job job = FEDController.getInstance().getJob(FEDController.getInstance().getJobSelected());
				if(job != null) {
					// The pickup date is set on the local job before updateScreen, so the buttons
					// switch to the after-pickup state at once.
					job.setPickupDate(new Date());
					// The selected id is parsed as a long, so a non-numeric id throws
					// NumberFormatException here.
					FEDController.getInstance().sendPickUp(Long.parseLong(FEDController.getInstance().getJobSelected()));
					FEDController.getInstance().showPopup(getApplicationContext());
					
					updateScreen(job);
					
					/*
					 * Check if is jointfare or metered job
					 * Open the taximeter and set it hired in case of metered job
					 * Otherwise, Don't do anything
					 */
					boolean isJointFareJob = false;
					// A job counts as joint fare if it has a non-empty price, or if any comment
					// has "~~$" followed later by "~@~". For "x~~$12~@~y", "~~$" is found at 1,
					// and searching from 4 finds "~@~" at 6, which is greater than 1. A missing
					// "~@~" gives -1, which never passes the test.
					if((job.getPrice() != null) && (job.getPrice().length() > 0))
						isJointFareJob = true;
					else {
						if(job.getComment() != null) {
							for(int i =0 ; i < job.getComment().size();i++) {
								String comment = job.getComment().get(i);
								int pos = comment.indexOf("~~$");
								if(pos >= 0 && comment.indexOf("~@~",pos+3) > pos) {
									isJointFareJob = true;
									break;
								}
							}
						}
					}
					// Only metered jobs open the taximeter, and it is opened before being set to
					// hired.
					if(!isJointFareJob) {
						FEDController.getInstance().getTaximeterService().openTaximeter();
						FEDController.getInstance().getTaximeterService().setHired();
					}
 				}
			}
		});
		
		btnDropOff = (Button) findViewById(R.id.btnDropOff);
		btnDropOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callDropOff();
			}
		});
		
		btnNoShow = (Button) findViewById(R.id.btnNoShow);
		btnNoShow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callNoShow();
			}
		});
		
		btnToPickUp = (Button) findViewById(R.id.btnToPU);
		btnToPickUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_PUAddress.length() > 0)
					navigateToAddress(_PUAddress);
				else
					Toast.makeText(getApplicationContext(), "Address not found", Toast.LENGTH_LONG).show();
			}
		});
		btnToDropOff = (Button) findViewById(R.id.btnToDO);
		btnToDropOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_DOAddress.length() > 0)
					navigateToAddress(_DOAddress);
				else
					Toast.makeText(getApplicationContext(), "Address not found", Toast.LENGTH_LONG).show();
			}
		});
		
		// The job is read once here, so the call button stays hidden even if a phone number
		// arrives later through a push update.
		Job job = FEDController.getInstance().getJob(FEDController.getInstance().getJobSelected());
		Button btnCallOut = (Button) findViewById(R.id.btnCallOut);
		if((job != null) && (job.getPhone() != null) && (job.getPhone().length() > 0)) {			
			btnCallOut.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					callOut();
				}
				
			});
		} else
			btnCallOut.setVisibility(View.GONE);
		
		Button btnSendMsg = (Button) findViewById(R.id.btnSms);
		btnSendMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendMessage();
			}
			
		});
		
		Button btnLstMsg = (Button) findViewById(R.id.btnMessages);
		btnLstMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessages();
			}
		});

		// Called only after every button field is assigned, because updateScreen enables and
		// disables them. The handler is registered last, once the screen is ready.
		updateScreen(job);
		FEDController.getInstance().setPushHandler(_handler);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering stops the controller from delivering push messages to this activity after
		// it is destroyed.
		FEDController.getInstance().removePushHandler(_handler);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the job list instead of simply finishing this screen.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			callListJobs();
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_HOME) {
			callMain();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	public void callMain() {
		Intent callMainActivity = new Intent(AssignJobActivity.this, EasyDataActivity.class);
		// finishFromChild on itself finishes this activity by default, and then the main screen is
		// started.
		AssignJobActivity.this.finishFromChild(AssignJobActivity.this);
		AssignJobActivity.this.startActivity(callMainActivity);
	}
	
	/**
	 * The job text is only written when the job is found; otherwise the previous text stays and
	 * only the addresses are cleared.
	 */
	public void loadOfferedJob() {
		String jobId = FEDController.getInstance().getJobSelected();
		Job offeredJob = FEDController.getInstance().getJob(jobId);
		if(offeredJob != null) {
			_PUAddress = offeredJob.getpAddress();
			_DOAddress = offeredJob.getdAddress();
			
			TextView txtPrompt = (TextView) findViewById(R.id.txtJobInfo);
			// The text size comes from the controller's shared _gTextSize, in scaled pixels.
			txtPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, FEDController.getInstance()._gTextSize);
			txtPrompt.setText(JobUtil.displayJob(offeredJob));
		} else {
			_PUAddress = "";
			_DOAddress = "";
		}
	}
	
	public void callListJobs() {
		Intent callListJobs = new Intent(AssignJobActivity.this, ListJobsActivity.class);
		AssignJobActivity.this.finishFromChild(AssignJobActivity.this);
		AssignJobActivity.this.startActivity(callListJobs);
	}
	
	public void callDropOff() {
		Intent callPayment = new Intent(AssignJobActivity.this, PaymentActivity.class);
		// The "parent" extra tells the payment screen which class opened it.
		callPayment.putExtra("parent", this.getClass().getName());
		AssignJobActivity.this.finishFromChild(AssignJobActivity.this);
		AssignJobActivity.this.startActivity(callPayment);

	}
	
	private void callNoShow() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(R.string.no_show);
		alert.setMessage(R.string.prompt_noshow);
		alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  // If a job is selected, report it as a no-show
				if((FEDController.getInstance().getJobSelected() != null) && (FEDController.getInstance().getJobSelected().length() > 0))  {
					FEDController.getInstance().sendNoShow(Long.parseLong(FEDController.getInstance().getJobSelected()));	    			
					FEDController.getInstance().showPopup(getApplicationContext());
				}
			}
		});
		alert.setNegativeButton(android.R.string.no, null);
		
		alert.create().show();
	}

	/**
	 * Makes a blocking HTTP GET to the geocoding service. Newlines become spaces, then spaces
	 * become '+', so "1 Main St\nTown" is sent as "1+Main+St+Town". If the request fails, the
	 * builder stays empty, parsing fails, and an empty JSONObject is returned.
	 */
	public static JSONObject getLocationInfo(String address) {
		StringBuilder json_string = new StringBuilder();
		String url = "http://maps.google.com/maps/api/geocode/json?address="+address.replace("\n", " ").replace(" ", "+")+"&ka&sensor=true";
		Log.i("GeoCoder", url);
		HttpGet httpGet = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		
		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			json_string.append(EntityUtils.toString(entity, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(json_string.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * Reads results[0].geometry.location. Any missing part is caught and the defaults stay, so an
	 * empty response gives "0.0,0.0".
	 */
	public static String getGeoPoint(JSONObject jsonObject) {
		double lon = 0;
		double lat = 0;
		try {
			lon = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lng");
			lat = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lat");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("GeoCoder", lat+","+lon);
		return (lat+","+lon);
	}
	
	/**
	 * Resolves an address to "lat,lng", using the device geocoder first
	 * and the web geocoding service as a fallback.
	 */
	private String checkAddress(String address){
   	 // "-1" is returned only if the web lookup itself throws. An empty geocoder list throws
   	 // IndexOutOfBoundsException on get(0); that is caught here, and the code falls through to the
   	 // web lookup.
   	 String pos = "-1";
   	 try {
   		 if(Geocoder.isPresent()){
   			 Geocoder geocoder = new Geocoder(AssignJobActivity.this);
   			 List<Address> addressList = geocoder.getFromLocationName(address, MAX_RESULT);
   			 if(addressList != null)
   				if(addressList.get(0) != null)
   					return (addressList.get(0).getLatitude()+","+addressList.get(0).getLongitude());
   		 }
   	 } catch (Exception e) {
   		 e.printStackTrace();
   	 }
   	
   	 try {
   		 	pos = getGeoPoint(getLocationInfo(address));
   	 } catch (Exception e) {
   		 e.printStackTrace();
   	 }
   	 return pos;
    }
	
	private void navigateToAddress(String address) {		
		/**
		 * Navigate to address using Waze first or Google Maps second
		 */
		try {
			// Launch Waze to look for navigation directions.			
			String url = "waze://?navigate=yes&q="+address.replace("\n", " ").replace(" ", "%20");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
			try {
				// Launch Google Maps to look for navigation direction.
				String url = "google.navigation:q="+address.replace("\n", " ").replace(" ", "+");
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
			            Uri.parse(url));
				intent.setPackage("com.google.android.apps.maps");
				startActivity(intent);
			} catch (Exception ex) {
				// The dialog opens the Play Store page for either app, and Cancel does nothing.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Navigation");
				builder.setMessage("There is no navigation app. Do you want to install?");
				builder.setPositiveButton("Waze", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Launch Waze installation from Google Play Store.						
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
						AssignJobActivity.this.startActivity(intent);
					}
				});
				builder.setNeutralButton("Google Maps", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Launch Google Maps installation from Google Play Store.						
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
						AssignJobActivity.this.startActivity(intent);
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	private void callOut() {
		// The phone is checked again because callOut is also reached from
		// onRequestPermissionsResult, not only from the button.
		Job job = FEDController.getInstance().getJob(FEDController.getInstance().getJobSelected());
		if((job != null) && (job.getPhone() != null) && (job.getPhone().length() > 0)) {
			try {
				// Without the permission, the call waits for the request result, and callOut runs
				// again only if access is granted.
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)== PackageManager.PERMISSION_GRANTED) {
		            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+job.getPhone())));
		        } else {
		            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
		        }
				
			} catch(ActivityNotFoundException ex) {
				Toast.makeText(getApplicationContext(), "Call failed", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Phone number is invalid.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Handles push updates for the selected job.
	 */
	private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {        	
        	// Codes 303 and 304 carry a Job in obj. Only an update for the selected job reloads
        	// the text and addresses and resets the buttons.
        	if(msg.what == 304 || msg.what == 303) {
    			Job job = (Job) msg.obj;
    			if(job != null) {
    				if(job.getJobID().equals(FEDController.getInstance().getJobSelected())) {
        				loadOfferedJob();
        				updateScreen(job);
    				}
    			}
        	} else if(msg.what == 302) {
        		String resultText = "";
        		// For code 302, arg1 1 means obj is a job id string and arg1 2 means obj is a Job.
        		// Any other arg1 leaves the text empty, so nothing happens. A match with the
        		// selected id returns to the job list.
        		if(msg.arg1 == 1) {
        			resultText = (String)msg.obj;			
				} else if(msg.arg1 == 2) {
					Job job = (Job) msg.obj;
					resultText = job.getJobID();
				}
        		
				if((resultText != null) && (resultText != "") && (resultText.equals(FEDController.getInstance().getJobSelected()))) {
					callListJobs();
				}
        	} else if(msg.what == 108) {
				Job job = FEDController.getInstance().getJob(FEDController.getInstance().getJobSelected());
				// When the selected id finds nothing but the controller holds exactly one job,
				// that job is used instead.
				if((job == null) && (FEDController.getInstance().jobs.size() == 1))
					job = FEDController.getInstance().jobs.get(0);
				// The job that pays is the one found above; an offered job (status NEW) does not.
				if((job != null) && (job.getStatus() != Job.NEW)) {
					// The selection is updated before opening payment, so the payment screen works
					// on the job found here.
					FEDController.getInstance().setJobSelected(job.getJobID());
					
					AssignJobActivity.this.finishFromChild(AssignJobActivity.this);
					
					Intent callPayment = new Intent(AssignJobActivity.this, PaymentActivity.class);
					callPayment.putExtra("parent", AssignJobActivity.class.getName());
					AssignJobActivity.this.startActivity(callPayment);
				}
        	}
       }
	};
	
	private void sendMessage() {
		Intent intent = new Intent(AssignJobActivity.this, WriteMessageActivity.class);
		// The message screen opens on top of this one, which stays alive, unlike in showMessages.
		intent.putExtra("ORDER_ID", FEDController.getInstance().getJobSelected());
		startActivity(intent);
	}
	
	private void showMessages() {
		Intent intent = new Intent(AssignJobActivity.this, ListMessagesActivity.class);
		intent.putExtra("ORDER_ID", FEDController.getInstance().getJobSelected());
		// This screen is finished before the message list opens, so going back from the list does
		// not return here.
		AssignJobActivity.this.finishFromChild(AssignJobActivity.this);
		startActivity(intent);
	}
	
	private void updateScreen(Job job) {
		// A null job leaves all buttons as they are. Navigation to the pickup is never disabled
		// here, while navigation to the drop-off follows the drop-off button.
		if(job == null) return;
		
		if(job.getPickupDate() == null) {
			btnPickUp.setEnabled(true);
			btnNoShow.setEnabled(true);
			btnDropOff.setEnabled(false);
			btnToDropOff.setEnabled(false);
		} else {
			btnPickUp.setEnabled(false);
			btnNoShow.setEnabled(false);
			btnDropOff.setEnabled(true);
			btnToDropOff.setEnabled(true);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],int[] grantResults) {
		// Only the call-phone request is handled. A denial, or an empty result from a cancelled
		// prompt, does nothing.
		switch (requestCode) {
			case REQUEST_CALL_PHONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					callOut();
				}
			}
		}
	}
}
