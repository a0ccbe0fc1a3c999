/*
 * Only inflates the credit-card layout; no card data is read or stored here. Back is consumed and,
 * once this activity finishes, opens AssignJobActivity.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Credit-card payment tab shown inside PaymentActivity. Back leads to the assign-job screen.
 */
public class PaymentCreditCard extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paymentcreditcard);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			callAssignJob();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void callAssignJob() {
		Intent intent = new Intent(this, AssignJobActivity.class);
		finishFromChild(this);
		startActivity(intent);
	}
}
