/*
 * Copies every edit of the two account fields onto the selected job. The job is looked up in
 * FEDController again on each change, so what it holds is always the field's whole current text.
 * When no job is found, the edit is simply not stored, and it is not kept for later.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;

import com.brivivo.android.EasyData.Model.Job;

/**
 * Account payment tab shown inside PaymentActivity. The two watchers keep the typed account id and
 * name on the selected job, which its payment carries. Back leads to the assign-job screen.
 */
public class PaymentAccount extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paymentaccount);
		
		final EditText _txtAccountId = (EditText) findViewById(R.id.txtAccountId);
		final EditText _txtAccountName = (EditText) findViewById(R.id.txtAccountName);
		
		// Only onTextChanged acts; its s is the full new content, not just the inserted part.
		_txtAccountId.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Job job = FEDController.getInstance().getJob(FEDController.getInstance().getJobSelected());
				if (job != null)
					job.setAccountID(s.toString());
			}
		});
		_txtAccountName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Job job = FEDController.getInstance().getJob(FEDController.getInstance().getJobSelected());
				if (job != null)
					job.setAccountName(s.toString());
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the default finish does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			callAssignJob();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void callAssignJob() {
		Intent intent = new Intent(this, AssignJobActivity.class);
		// This activity finishes first, then AssignJobActivity opens.
		finishFromChild(this);
		startActivity(intent);
	}
}
