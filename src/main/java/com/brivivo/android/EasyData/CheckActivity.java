/*
 * Gates entry to the main screen on a license check tied to a device identifier. The identifier
 * comes from the phone's device ID or build serial, and from the advertising ID when neither
 * yields a usable value. It is stored in the shared FEDController singleton. Once known, a worker
 * thread runs the license check and hands the result to a main-thread Handler. That Handler opens
 * EasyDataActivity on success, or shows the retry button again. The version check, APK download
 * and install steps share the one progress dialog field and end by opening the main screen or the
 * installer.
 */
package com.brivivo.android.EasyData;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brivivo.android.EasyData.Model.CheckLicenseResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CheckActivity extends Activity {
	
	/**
	 * Request code that ties the permission prompt in onCreate to its answer in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_READ_PHONE_STATE = 100;

	/**
	 * Shared by proressing, CheckVersionTask and DownloadTask; whichever ran last owns the dialog
	 * the next dismiss closes.
	 */
	ProgressDialog dialog;
	ProgressDialog progressBar;
	HttpClient httpclient;
	HttpPost httppost;
    ResponseHandler<String> responseHandler;
    String responseBody;
    JSONObject response;
    Button btnOk;
    TextView txtImei;
    TelephonyManager telephonyManager;

    protected Handler _taskHandler = new Handler();
    
    protected Boolean _isComplete = false;
	
	/**
	 * Version number parsed from the server's version file by getVersionFromServer; stays -1 until
	 * a parse succeeds, and CheckVersionTask only compares versions when it is above zero.
	 */
	int _appVersion = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	 
	    setContentView(R.layout.check);
        
        btnOk = (Button)findViewById(R.id.checkOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Retry path: only re-runs the license check when an identifier is already stored,
        		// so an empty or "UNKNOWN" value leaves the button doing nothing.
        		if (!FEDController.getInstance().DeviceID.isEmpty() && !FEDController.getInstance().DeviceID.equals("UNKNOWN")) {
            		txtImei.setVisibility(View.INVISIBLE);
            		btnOk.setVisibility(View.INVISIBLE);

            		// proressing must run before postData, because the result handler dismisses
            		// the dialog it creates.
            		proressing();
            		postData();
        		}
        	}
        });
        
        txtImei = (TextView)findViewById(R.id.txtEmei);
        
        telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        
        // Below API 22 the ID is read without a runtime permission prompt. From there on the
        // READ_PHONE_STATE permission is requested first and the check resumes in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
        	if (getDeviceID()) {
	    		txtImei.setVisibility(View.INVISIBLE);
	    		btnOk.setVisibility(View.INVISIBLE);

	    		proressing();
	    		postData();
        	}
        }else{
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
            }else{
            	if (getDeviceID()) {
            		txtImei.setVisibility(View.INVISIBLE);
            		btnOk.setVisibility(View.INVISIBLE);

            		proressing();
            		postData();
            	}
            }
        }
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_READ_PHONE_STATE)  {
            // A denied or cancelled prompt (empty grantResults) leaves the screen idle with the
            // retry button shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	if (getDeviceID()) {
		    		txtImei.setVisibility(View.INVISIBLE);
		    		btnOk.setVisibility(View.INVISIBLE);

		    		proressing();
		    		postData();
            	}
            }
        }
    }

    /**
     * Returns true only when a hardware ID or serial was stored and shown. On false, an async
     * advertising-ID lookup may be in flight, and it starts the license check by itself when it
     * succeeds.
     */
    private boolean getDeviceID(){
        // Cleared first so a stale value from an earlier call cannot pass the emptiness test
        // below.
        FEDController.getInstance().DeviceID = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        	// On API 22+ the ID is read only with carrier privileges and the permission; otherwise
        	// DeviceID stays empty and the advertising-ID fallback below is used.
        	if (telephonyManager.hasCarrierPrivileges()){
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            		if (telephonyManager.getDeviceId() != null && telephonyManager.getDeviceId().length() > 0) {
            			FEDController.getInstance().DeviceID = telephonyManager.getDeviceId().toUpperCase();
            		}else {
                    	FEDController.getInstance().DeviceID = Build.SERIAL.toUpperCase();
            		}
                }
        	}
        }else{
    		if (telephonyManager.getDeviceId() != null && telephonyManager.getDeviceId().length() > 0) {
    			FEDController.getInstance().DeviceID = telephonyManager.getDeviceId().toUpperCase();
    		}else {
            	FEDController.getInstance().DeviceID = Build.SERIAL.toUpperCase();
    		}
        }

        // An empty or "UNKNOWN" value (the serial can report the latter) switches to the
        // advertising ID. Play services are made available first, because the lookup depends on
        // them.
        if (FEDController.getInstance().DeviceID.isEmpty() || FEDController.getInstance().DeviceID.equals("UNKNOWN")){
        	GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this).addOnSuccessListener(new OnSuccessListener<Void>(){
				@Override
				public void onSuccess(Void aVoid) {
					// The advertising ID lookup blocks, so it runs on a background thread and its
					// result is applied on the UI thread in onPostExecute.
					new AsyncTask<Void, Void, String>(){
						@Override
						protected String doInBackground(Void... voids) {
							String adid = null;
							
							AdvertisingIdClient.Info adInfo = null;
							try {
								adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
							} catch (IOException e) {
								e.printStackTrace();
							} catch (GooglePlayServicesNotAvailableException e) {
								e.printStackTrace();
							} catch (GooglePlayServicesRepairableException e) {
								e.printStackTrace();
							}
							// If the lookup threw, adInfo is null and this throws; the catch
							// leaves adid null, which onPostExecute reports as "Could not get
							// ADID".
							try {
								adid = adInfo.getId().toUpperCase();
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							return adid;
						}
						
						@Override
						protected void onPostExecute(String adid){
							if (adid != null) {
								FEDController.getInstance().DeviceID = adid;
								txtImei.setText(FEDController.getInstance().DeviceID);
								proressing();
					    		postData();
							}else{
								Toast toast = Toast.makeText(getApplicationContext(), "Could not get ADID", Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}.execute();
				}
        	}).addOnFailureListener(new OnFailureListener(){
				@Override
				public void onFailure(Exception e) {
					Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
					toast.show();
				}
        	});
        	return false;
        }
        
        txtImei.setText(FEDController.getInstance().DeviceID);
        
        return true;
    }
	
	/**
	 * Runs checkLicense off the main thread and posts its result as message 0, so the UI is only
	 * touched inside _handler.
	 */
	public void postData() {
		this.txtImei.setVisibility(TextView.INVISIBLE);
		this.btnOk.setVisibility(TextView.INVISIBLE);

		Thread b = new Thread() {
			@Override
			public void run() {
				CheckLicenseResult result = FEDController.getInstance().checkLicense(getApplicationContext());
				_handler.sendMessage(_handler.obtainMessage(0, result));
			}
		};   
		b.start(); 
	} 
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views. A valid result leaves the screen; an invalid one brings back the ID text and retry
	 * button.
	 */
	Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CheckLicenseResult result = (CheckLicenseResult)msg.obj;
			Log.i("LICENSE", result.isValid() + ", " + result.getMessage());
			// A message is shown as a toast unless it is exactly the empty string.
			if (result != null && (result.getMessage() == null || !result.getMessage().equals(""))) {
	    		Toast toast = Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG);
	    		toast.show();
			}
			
			dialog.dismiss();
			if (result.isValid()) {
				showMainScreen();
			}else {
				txtImei.setVisibility(TextView.VISIBLE);
	    		btnOk.setVisibility(Button.VISIBLE);
			}
		}
	};
	
	public void showMainScreen() {
		
		Intent intent = new Intent(this, EasyDataActivity.class);
		
		// finishFromChild on an activity without a parent finishes it, so this screen is removed
		// before the main one starts.
		finishFromChild(this);
		
    	startActivity(intent);
	}
	
	public void showUpdateScreen() {
		
		Intent intent = new Intent(this, UpdateActivity.class);
		
		finishFromChild(this);
		
    	startActivity(intent);
	}
	
	public void proressing(){
		dialog = ProgressDialog.show(this, "", "Checking ...", true, false);
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Fetches the version file. A non-empty result is an error text and goes straight to the main
	 * screen. An empty result means the parse ran, and the APK is downloaded only when the
	 * installed version code is lower than the parsed _appVersion; every other case opens the main
	 * screen.
	 */
	private class CheckVersionTask extends AsyncTask<Void, Void, String> {
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        dialog = ProgressDialog.show(CheckActivity.this, "",
	                "Checking for new version ...", true, false);
	        dialog.setCanceledOnTouchOutside(false);
	    }

	    public CheckVersionTask() {
	    }
	    
	    @Override
	    protected String doInBackground(Void[] params) {
	    	return getVersionFromServer(FEDController.getInstance()._gServiceUrl + "/download/" + "Version.txt");
	    }
	    
	    @Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result != null && result.length() > 0) {
				showMainScreen();
			}else{
				int installedVersion = getInstalledAppVersion("EasyData");
				if (installedVersion > 0 && _appVersion > 0){
					if (installedVersion < _appVersion) {
						new DownloadTask().execute(FEDController.getInstance()._gServiceUrl + "/download/" + "EasyData.apk");
					}else{
						showMainScreen();
					}
				}else{
					showMainScreen();
				}
			}
		}
	}
	
	/**
	 * Returns "" when the file was read and parsed, or the exception's message on any failure,
	 * including a non-integer version that makes parseInt throw.
	 */
	public String getVersionFromServer(String url) {
		try {
			URL httpUrl = new URL(url);
	        HttpGet httpRequest = new HttpGet(httpUrl.toURI());
	        HttpResponse response = new DefaultHttpClient().execute(httpRequest);
	        HttpEntity entity = response.getEntity();
	        BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
	        InputStream input = b_entity.getContent();
	 
	        ByteArrayOutputStream content = new ByteArrayOutputStream();

	        
	        byte[] sBuffer = new byte[1024];
	        int n = 0;
	        while ((n = input.read(sBuffer)) != -1) {
	        	content.write(sBuffer, 0, n);
	        }
	        String sContent = content.toString();
	        
	        //parse
	        int fromIndex = 0;
	        String appVersion = "";
	        // Takes the digits and dots after the first '=' up to ';' or another character, then
	        // trims the text to that point. Example: "Version = 12;" gives '=' at index 8, skips
	        // the space, collects "12", stops at ';' (index 12) and leaves sContent as ";". The
	        // loop then ends with appVersion "12 " and _appVersion 12.
	        for (; fromIndex < sContent.length(); ++fromIndex) {
	        	fromIndex = sContent.indexOf("=");
	        	char value;
	        	// Pre-increment steps past the '=' before skipping spaces, so the first character
	        	// tested is the one after it.
	        	while (sContent.charAt(++fromIndex) == ' ') {}
	        	while ((value = sContent.charAt(fromIndex)) != ';') {
	        		if (sContent.charAt(fromIndex) >= '0' && sContent.charAt(fromIndex) <= '9' || sContent.charAt(fromIndex) == '.') {
	        			appVersion = appVersion.concat(Character.toString(sContent.charAt(fromIndex)));
		        		++fromIndex;
	        		}else{
	        			break;
	        		}
	        	}
        		sContent = sContent.substring(fromIndex);
        		appVersion = appVersion.concat(" ");
	        }
	        
	        // Only the first collected token is used; the trailing space added per pass makes it
	        // the text before the first space.
	        String[] sVersion = appVersion.split(" ");
	        if (sVersion.length > 0) {
	        	if (sVersion[0].length() > 0) {
	        		_appVersion = Integer.parseInt(sVersion[0]);
	        	}
	        }
	        
	        content.close();
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
		
        return "";
	}
	
	/**
	 * Downloads the APK named in its first argument. An empty result means the file was saved and
	 * the installer is launched; otherwise the text is shown as an error toast.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        dialog = ProgressDialog.show(CheckActivity.this, "",
	                "Updating ...", true, false);
	        dialog.setCanceledOnTouchOutside(false);
	    }

	    @Override
	    protected String doInBackground(String[] params) {
	    	if (params.length > 0)
	    		return downloadOnSDcard(params[0]);
	        return "Failed to download";
	    }

	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        dialog.dismiss();
	        
	        if (result != null && result.length() > 0) {
	    		Toast toast = Toast.makeText(getApplicationContext(), "Error: " + result, Toast.LENGTH_LONG);
	    		toast.show();
	        }else{
	        	installApplication();
	        }
	    }
	}
	
	// download the update package and save it to external storage
	public String downloadOnSDcard(String url) {
		try {
			URL httpUrl = new URL(url);
	        HttpGet httpRequest = new HttpGet(httpUrl.toURI());
	        HttpResponse response = new DefaultHttpClient().execute(httpRequest);
	        
	        // Fixed location that installApplication reads back, so both must keep the same
	        // directory and file name.
	        String path = Environment.getExternalStorageDirectory() + "/download/";
	        File tempPath = new File(path);
	        if(!tempPath.exists()){
	        	tempPath.mkdirs();
	        }
	 
	        File file = new File(tempPath, "EasyData.apk");
	        // An older copy is deleted so the new download does not mix with its bytes.
	        if (file.exists()){
	        	file.delete();
	        }
	        FileOutputStream fos = new FileOutputStream(file);
	 
	        HttpEntity entity = response.getEntity();
	        BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
	        InputStream input = b_entity.getContent();
	 
	        byte[] b = new byte[1024];
	        int read = 0;
	 
	        while((read=input.read(b))!=-1){
	            fos.write(b, 0, read);
	        }
	 
	        fos.close();
	        input.close();
		} catch (Exception e) {
			// Any failure in the request, directory or write becomes the returned text, which
			// DownloadTask treats as an error.
			return e.getMessage();
		}
		
        return "";
	}
	
	public void installApplication() {
		Uri packageURI = Uri.parse("package:" + "com.brivivo.android.EasyData");
		// setDataAndType below replaces this package URI with the downloaded file's URI, so the
		// installer gets the APK.
		Intent install = new Intent("android.intent.action.VIEW", packageURI);
	    	
		Uri contentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/" + "EasyData.apk"));
		install.setDataAndType(contentUri, "application/vnd.android.package-archive");
	    // New-task flag lets the installer start on its own task; this screen then finishes.
	    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(install);
	    
	    finish();
	}
	
	/**
	 * Looks up a package by its visible label rather than its package name. Packages with no
	 * versionName are skipped. Returns the first match's versionCode, or -1 when none matches.
	 */
	private int getInstalledAppVersion(String label) {
		final PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for(int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            if(packageInfo.versionName == null) {
            	  continue ;
            }
            String appLabel = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
            if(appLabel.equals(label)) {
                return packageInfo.versionCode;
            }
        }
        
        return -1;
	}
}
