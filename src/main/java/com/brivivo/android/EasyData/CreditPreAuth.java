/*
 * Shows the creditpreauth layout and has no behaviour of its own except leaving to
 * EasyDataActivity on Back; CreditCardTabBar hosts it as a tab.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class CreditPreAuth extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        setContentView(R.layout.creditpreauth);
        
    }
    
    /**
     * Back leaves to the main screen; other keys keep the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    
		if (keyCode == KeyEvent.KEYCODE_BACK)  {
	        callMain();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	public void callMain(){
		Intent intent = new Intent(this, EasyDataActivity.class);
		finishFromChild(CreditPreAuth.this);
		startActivity(intent);	
	}
}
