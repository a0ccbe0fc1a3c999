/*
 * Checks a server for a newer build of the app, then downloads and installs it. The check button
 * runs CheckVersionTask, which parses the server's version file into _versionCode and _versionName
 * off the UI thread. Back on the UI thread, it compares that version with the installed package
 * and shows a dialog. Confirming starts DownloadTask, which saves the APK in the app's files
 * directory and passes it to the installer through a FileProvider URI. Both network helpers return
 * an empty string on success and an error message on failure, which the tasks show in a toast.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateActivity extends Activity {
	TextView tvInstallVersion;
	Button btnCheckUpdates;
	/**
	 * Stays 0 until a version check succeeds; getPackages compares it with the installed version
	 * code.
	 */
	public int _versionCode;
	public String _versionName = "";
	public String _packageName, _apkName, _appName, _urlpath, _installAppPackageName;
	public String _buildVersionPath = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		_apkName = "EasyData.apk";
		_appName = "EasyData";
		// Both URLs are fixed here from the service URL that FEDController holds when the screen
		// is created.
		_buildVersionPath = FEDController.getInstance()._gServiceUrl+ "/download/Version.txt";
		_packageName = "package:com.brivivo.android.EasyData";		
		_urlpath = FEDController.getInstance()._gServiceUrl+ "/download/"+_apkName;				
		tvInstallVersion = (TextView)findViewById(R.id.tvInstallVersion);
		String inf = getInstallPackageVersionInfo(_appName);
		tvInstallVersion.setText(""+inf);
	
		btnCheckUpdates = (Button)findViewById(R.id.btnCheckUpdates);
		btnCheckUpdates.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
            	CheckVersionTask task = new CheckVersionTask();
				task.execute();   
            }  
        });  
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
            	callMain();
            }  
        });
	    
		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			callMain();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			callMain();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Back, home and Cancel all end here: start the main screen, then finish this one.
	 */
	public void callMain(){
		Intent i = new Intent(UpdateActivity.this, EasyDataActivity.class);
		startActivityFromChild(UpdateActivity.this, i, 0);		
		finish();
		
	}
	
	private boolean checkInstalledApp(String appName){
		boolean checkInstalledApp = getPackages(appName);
		if(checkInstalledApp){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Takes the first installed app whose label equals appName exactly and formats its version
	 * code and name on two lines; returns an empty string if none matches.
	 */
	public String getInstallPackageVersionInfo(String appName){	
		String versionInfo = "";
		ArrayList<AppInfo> installedApps = getInstalledApps(false);
		final int max = installedApps.size();
		for (int i=0; i< max; i++) {
			if (installedApps.get(i).appname.equals(appName)) {
				versionInfo += "Install Version Code: " 
						+ installedApps.get(i).versionCode 
						+"\nVersion Name: " 
						+ installedApps.get(i).versionName;
				break;
			}			
		}
		
		return versionInfo;
	}
	
	/**
	 * Shows dialogs, so it must run on the UI thread; it is reached from
	 * CheckVersionTask.onPostExecute. The loop does not stop at a match, so each installed app
	 * with this label gets its own dialog.
	 */
	private boolean getPackages(String appName) {
		Boolean getPackagefound = false;
		ArrayList<AppInfo> installedApps = getInstalledApps(false);
		final int max = installedApps.size();
		for (int i=0; i< max; i++) {
			if (installedApps.get(i).appname.equals(appName)) {
				// The two tests are complementary, so each match gets exactly one dialog. A newer
				// server code (13 against installed 12) offers the update, and an equal or lower
				// one (12 against 12) offers a forced reinstall; both Yes buttons start the same
				// download.
				if(_versionCode>installedApps.get(i).versionCode){
					getPackagefound = true;	
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	//Download Application
					        	new DownloadTask().execute();
					            break;

					        case DialogInterface.BUTTON_NEGATIVE:
					            //No button clicked
					            break;
					        }
					    }
					};
					
	
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("New Apk Available..")
					    .setPositiveButton("Yes Proceed", dialogClickListener)
					    .setNegativeButton("No.", dialogClickListener).show();;
				}				
				if(_versionCode<=installedApps.get(i).versionCode){
					getPackagefound = true;
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	//Download Application
					        	DownloadTask dtask = new DownloadTask();
								dtask.execute();	
					            break;

					        case DialogInterface.BUTTON_NEGATIVE:
					            //No button clicked
					            break;
					        }
					    }
					};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("NO need to Install.")
					    .setPositiveButton("Install Forcely", dialogClickListener)
					    .setNegativeButton("Cancel.", dialogClickListener).show();					
				}
				
			}			
		}
		
		return getPackagefound;
	}
	
	class AppInfo {
	    private String appname = "";
	    private String pname = "";
	    private String versionName = "";
	    private int versionCode = 0;
	}
	
	/**
	 * Drops packages with a null versionName unless getSysPackages is true, and callers here pass
	 * false. Labels come from loadLabel, so matching is by display label, not package name.
	 */
	private ArrayList<AppInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<AppInfo> res = new ArrayList<AppInfo>();        
	    List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
	    for(int i=0;i<packs.size();i++) {
	        PackageInfo p = packs.get(i);
	        if ((!getSysPackages) && (p.versionName == null)) {
	            continue ;
	        }
	        AppInfo newInfo = new AppInfo();
	        newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
	        newInfo.pname = p.packageName;
	        newInfo.versionName = p.versionName;
	        newInfo.versionCode = p.versionCode;
	        res.add(newInfo);
	    }
	    return res; 
	}
	
	public void unInstallApplication(String packageName){
		Uri packageUri = Uri.parse(packageName);
		Intent unInstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		startActivity(unInstallIntent); 
	}

	public void installApplication(){
		Uri packageUri = Uri.parse(_packageName);
		Intent installIntent = new Intent(Intent.ACTION_VIEW, packageUri);
		// setDataAndType replaces the package URI set above. getUriForFile throws
		// IllegalArgumentException unless a FileProvider whose authority is the app's package name
		// plus .update covers this path, which must match where downloadOnSDcard writes.
		installIntent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".update", new File(getFilesDir() + "/download/" + _apkName)),
				                     "application/vnd.android.package-archive");
		installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(installIntent);
	}
	
	/**
	 * Errors come back as text rather than exceptions, so callers test the result's length.
	 */
	public String getVersionFromServer(String urlString){
		try{
			URL url = new URL(urlString);			
		    HttpGet get = new HttpGet(url.toURI());
		    HttpResponse response = new DefaultHttpClient().execute(get);
		    HttpEntity entity = response.getEntity();
		    // BufferedHttpEntity holds the whole body in memory before it is copied into os.
		    InputStream content = (new BufferedHttpEntity(entity)).getContent();		    	   
		    ByteArrayOutputStream os = new ByteArrayOutputStream();
		    int n;
	        byte[] buffer = new byte[1024];
	        while ((n = content.read(buffer)) != -1) {
	            os.write(buffer, 0, n);
	        }
	        String strData = os.toString();
	        // Collect the numeric values that follow each '=' into a space separated list
        	String contentBuffer = "";
        	// For a body "code = 12; name = 1.3;" the first pass skips the space after '=',
        	// collects 12 and stops at ';', leaving "; name = 1.3;". The second pass collects 1.3,
        	// so contentBuffer ends as "12 1.3 ". Any character other than a digit or '.' ends a
        	// value.
        	while(strData.indexOf("=") >= 0){
        		int position = strData.indexOf("=");
        		position++;
        		while(position < strData.length() && strData.charAt(position)==' ')
        			position++;
        		while(position < strData.length() && (strData.charAt(position) != ';') && (((strData.charAt(position) >= '0') && (strData.charAt(position) <= '9')) || (strData.charAt(position) == '.'))){
        			contentBuffer = contentBuffer.concat(Character.toString(strData.charAt(position)));
        			position++;
        		}
        		strData = strData.substring(position, strData.length());
        		contentBuffer = contentBuffer + " ";
        	}
        	// Needs at least two values and an integer first one; otherwise parseInt or the index
        	// throws and the exception text is returned as the error. The trailing space is
        	// dropped by split, so "12 " yields one value.
        	String [] value = contentBuffer.split(" ");
        	_versionCode = Integer.parseInt(value[0]);
        	_versionName = value[1];
	        os.close();
	        return "";
		}catch(Exception e){
			e.printStackTrace();
			// Some exceptions carry no message; toString keeps the result non-empty so it still
			// reads as a failure.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
		
	}
	
	public String  downloadOnSDcard() {              
	    try{
	        URL url = new URL(_urlpath);
	        HttpGet get = new HttpGet(url.toURI());
	        
		    HttpResponse response = new DefaultHttpClient().execute(get);
	        // Same directory that installApplication reads from; it is created on the first
	        // download.
	        String path = getFilesDir() + "/download/";
	        File file = new File(path);
	 
	        if (!file.exists()) {
	            file.mkdirs();
	        }	 
	        File outputFile = new File(file, _apkName);
	        FileOutputStream fos = new FileOutputStream(outputFile);	       
	        HttpEntity entity = response.getEntity();
		    InputStream is = (new BufferedHttpEntity(entity)).getContent();

	        byte[] buffer = new byte[1024];
	        int n;
	        while ((n = is.read(buffer)) != -1) {
	            fos.write(buffer, 0, n);
	        }
	        fos.close();
	        is.close(); 
	        return "";
	    } catch (Exception e) {
	        return e.getMessage() != null ? e.getMessage() : e.toString();
	    }
	}
	
	/**
	 * doInBackground does the network read off the UI thread, and onPostExecute runs on the UI
	 * thread, where the toast and getPackages' dialogs are shown.
	 */
	private class CheckVersionTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {				
			return getVersionFromServer(_buildVersionPath);
		}
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			// A non-empty result is the error text from getVersionFromServer.
			if(result != null && result.length() > 0){
				Toast.makeText(getApplicationContext(), "Error: " + result, Toast.LENGTH_LONG).show();
			}else{
				if(checkInstalledApp(_appName)){
					Toast.makeText(getApplicationContext(),"Application Found "+_appName,Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(),"Application Not Found. "+_appName,Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Started only from the dialog buttons in getPackages; it installs only when the download
	 * returned an empty string.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {				
			return downloadOnSDcard();
		}
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if(result != null && result.length() > 0){
				Toast.makeText(getApplicationContext(), "Error: " + result, Toast.LENGTH_LONG).show();
			}else{
				installApplication();
			}
		}
	}
	
}
