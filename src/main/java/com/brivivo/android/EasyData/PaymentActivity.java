package com.brivivo.android.EasyData;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;

import com.brivivo.android.EasyData.Model.CreditCardInfo;
import com.brivivo.android.EasyData.Model.Job;

import java.util.Date;
import java.util.Locale;

/**
 * Payment screen with four payment-method tabs and amount fields. Card-swipe mode stays on while
 * it is open.
 */
public class PaymentActivity extends TabActivity {
	/*This is for the screen payment and screen job*/
	private Button Close;
	private Button Send;
	protected Boolean isComplete = false;
	protected Handler taskHandler = new Handler();
	protected  SharedPreferences settings = null;
	/**
	 * rounds counts send rounds; lastRound is when the last round was counted.
	 */
	int rounds=0;
	boolean sending=false;
	Date lastRound = new Date();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paymentjob);
		
		// Runs once a second. It leaves for the job list as soon as the selected job is no longer
		// held (indexJob below 0), and stops rescheduling once isComplete is true.
		Runnable taskRunnable = new Runnable() {
			public void run() {
				int jobIndex = FEDController.getInstance().indexJob(FEDController.getInstance().getJobSelected());
				if(jobIndex >= 0) {
				   	  if (sending) {
						  // While sending, a round is counted (and the payment sent) on the first tick
						  // and then at most once every 20 s. Example: counts at about 0, 20, 40, 60 and
						  // 80 s; the next tick after the fifth clears sending.
						  if (rounds<5){
							  Date now = new Date();
							  long diff = now.getTime() - lastRound.getTime(); 
							  if (rounds==0 || diff/1000 >= 20){
								  rounds++;						  
								  lastRound = new Date();
								  sendPayment();
							  }
							  if (!isComplete){
								  //do again 
								  taskHandler.postDelayed(this, 1*1000);
							  }
						  }else{
							  // Five rounds without an answer: sending stops, polling goes on, so Send can start again.
							  sending = false;
							  if (!isComplete)
								  taskHandler.postDelayed(this, 1*1000);
						  }
					   }else{
						   if (!isComplete){
								//do again 
								  taskHandler.postDelayed(this, 1*1000);
						   }
					   }
				}
				else {
					callListJobs();
				}
			}
		};
		
		// The first check runs one second after creation.
		taskHandler.postDelayed(taskRunnable, 1*1000); 
		
        final EditText txtFare = (EditText)findViewById(R.id.txtFare);
        final EditText txtExtras = (EditText)findViewById(R.id.txtExtras);
        final EditText txtTip = (EditText)findViewById(R.id.txtTip);
        final EditText txtTotal = (EditText)findViewById(R.id.txtTotal);
        final EditText txtSubtotal = (EditText)findViewById(R.id.txtSubtotal);
		
		TabHost tabHost = (TabHost) this.findViewById(android.R.id.tabhost);
		TabHost.TabSpec tab1 = tabHost.newTabSpec("tid1");
		TabHost.TabSpec tab2 = tabHost.newTabSpec("tid2");
		TabHost.TabSpec tab3 = tabHost.newTabSpec("tid3");		
		TabHost.TabSpec tab4 = tabHost.newTabSpec("tid4");		
		tab1.setIndicator("Cash").setContent(new Intent(this, PaymentCash.class));;
		tab2.setIndicator("Credit Card").setContent(new Intent(this, PaymentCreditCard.class));
		tab3.setIndicator("Account").setContent(new Intent(this, PaymentAccount.class));
		tab4.setIndicator("Other").setContent(new Intent(this, PaymentOther.class));
		
		tabHost.addTab(tab1);
		tabHost.addTab(tab2);
		tabHost.addTab(tab3);
		tabHost.addTab(tab4);
		
		Close = (Button) findViewById(R.id.Close);
		Send = (Button) findViewById(R.id.Send);
		
		// Refill an emptied amount field with zero
		txtFare.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				calculator();
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {
				// setText inside afterTextChanged fires the watcher again, but the field is then
				// non-empty, so it does not loop. selectAll lets the next keystroke replace
				// "0.00".
				if (txtFare.getText().toString().equals("")){
					txtFare.setText("0.00");
					txtFare.selectAll();
				}
			}
		});
		txtExtras.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				calculator();
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {
				if (txtExtras.getText().toString().equals("")){
					txtExtras.setText("0.00");
					txtExtras.selectAll();
				}
			}
		});
		txtTip.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				calculator();
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {
				if (txtTip.getText().toString().equals("")){
					txtTip.setText("0.00");
					txtTip.selectAll();
				}
			}
		});
		// The meter's trip, kept on the job being paid
		Job job = FEDController.getInstance().getJob(FEDController.getInstance().getJobSelected());
		if (job != null) {
			txtFare.setText(String.format(Locale.US, "%.2f", job.getFare()));
			txtExtras.setText(String.format(Locale.US, "%.2f", job.getExtras()));
		}
		Send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The runnable sends on its next tick, then every 20 s, five times at most
				rounds = 0;
				sending = true;
			}
		});
		Close.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				callAssignJob();
			}
		});
	
		// Created here because it needs tabHost. Index 1 is the Credit Card tab, following the
		// addTab order above.
		_handler = new Handler() {
			public void handleMessage(Message msg) {
				// 204: card swiped, keep the card and switch to the Credit Card tab
				if (msg.what == 204) {
					CreditCardInfo cc = FEDController.getInstance().parseCreditCard((String) msg.obj);
					if (cc != null)
						FEDController.getInstance().creditCardInfo = cc;
					tabHost.setCurrentTab(1);
				}
				// 301: the base declined the payment and its reason is shown; sending stops
				else if (msg.what == 301)
					sending = false;
			} 
		};

		// The handler is set before swipe mode starts so a swipe message can be received.
		// onDestroy undoes both and stops the runnable.
		FEDController.getInstance().setPushHandler(_handler);
		FEDController.getInstance().getPcrService().swipeCardMode();
	}
	
	protected void onDestroy() {
		isComplete = true;
		FEDController.getInstance().removePushHandler(_handler);
		FEDController.getInstance().getPcrService().exitCardMode();
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			callAssignJob();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			callMain();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void callMain() {
		Intent intent = new Intent(this, EasyDataActivity.class);
		finishFromChild(this);
		startActivity(intent);
	}
	
	public void calculator(){
		
		final EditText txtFare = (EditText)findViewById(R.id.txtFare);
        final EditText txtExtras = (EditText)findViewById(R.id.txtExtras);
        final EditText txtTip = (EditText)findViewById(R.id.txtTip);
        final EditText txtTotal = (EditText)findViewById(R.id.txtTotal);
        final EditText txtSubtotal = (EditText)findViewById(R.id.txtSubtotal);
		double subtotal = amount(txtFare) + amount(txtExtras);
		txtSubtotal.setText(String.format(Locale.US, "%.2f", subtotal));
		txtTotal.setText(String.format(Locale.US, "%.2f", subtotal + amount(txtTip)));
	}

	// An amount field as a number; empty or not a number counts as 0
	private static double amount(EditText field) {
		try {
			return Double.parseDouble(field.getText().toString());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	// The payment types of the tabs, in addTab order
	private static final char[] PAYMENT_TYPES = {Job.PAYMENT_CASH, Job.PAYMENT_CREDIT_CARD, Job.PAYMENT_ACCOUNT, Job.PAYMENT_OTHER};

	// One send round: the selected job's payment by the tab in front, with the amounts shown
	private void sendPayment() {
		FEDController.getInstance().sendPayment(FEDController.getInstance().getJobSelected(), PAYMENT_TYPES[((TabHost)findViewById(android.R.id.tabhost)).getCurrentTab()],
				amount((EditText)findViewById(R.id.txtFare)), amount((EditText)findViewById(R.id.txtExtras)),
				amount((EditText)findViewById(R.id.txtTip)), amount((EditText)findViewById(R.id.txtTotal)));
	}
	
	private Handler _handler = null;

	/**
	 * Starts AssignJobActivity through the child path, then closes this screen.
	 */
	private void callAssignJob(){
		Intent intent = new Intent(this, AssignJobActivity.class);
		this.startActivityFromChild(this, intent, 0);
		finish();
	}
	
	public void callListJobs() {
		Intent intent = new Intent(this, ListJobsActivity.class);
		finishFromChild(this);
		startActivity(intent);
	}
}
