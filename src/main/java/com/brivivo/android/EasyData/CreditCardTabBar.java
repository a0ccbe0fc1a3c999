/*
 * Shows a two-tab screen hosting the CreditPreAuth and CreditReFund activities, plus a Close
 * button. Both Close and the Home key finish this screen and open EasyDataActivity.
 */
package com.brivivo.android.EasyData;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

public class CreditCardTabBar extends TabActivity {
    
	/**
	 * Button that leaves the tab screen through callMain.
	 */
	private Button Close;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creditcard_old);
        
	    // The layout must contain a TabHost with the id android.R.id.tabhost, as TabActivity
	    // requires.
	    TabHost tabHost =  (TabHost)findViewById(android.R.id.tabhost);
		TabHost.TabSpec spec = tabHost.newTabSpec("tid1");
		TabHost.TabSpec spec2 = tabHost.newTabSpec("tid1");

		// Tab을 만든다. 
		spec.setIndicator("PreAuth").setContent(new Intent(this, CreditPreAuth.class)); 
		spec2.setIndicator("ReFund").setContent(new Intent(this, CreditReFund.class)); 
		tabHost.addTab(spec);
		
		tabHost.addTab(spec2);
		
	    Close =(Button) findViewById(R.id.Close);
	    Close.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		callMain();
	           }
	     });

    }
	
	/**
	 * Only Home is intercepted; Back and other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    
		if (keyCode == KeyEvent.KEYCODE_HOME)  {
	        callMain();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Finishes this tab screen and starts EasyDataActivity, the single exit used by both Close and
	 * Home.
	 */
	public void callMain(){
		Intent intent = new Intent(this, EasyDataActivity.class);
		finishFromChild(CreditCardTabBar.this);
		startActivity(intent);	
	}

}
