/*
 * Collects card details, a transaction type and amounts, sends the transaction through the
 * FEDController singleton and shows the reply. Card data is either typed in or taken from reader
 * swipe messages that reach _handler, which also receives the server result. send() copies the
 * form into the shared FEDController.creditCardInfo and starts a Runnable on _taskHandler that
 * resends every INTERVAL until a result arrives, CC_MAX_RETRY sends have been made or a send
 * fails. _processing links the two paths: it blocks swipes during a transaction and stops the
 * resend loop. The shared creditCardInfo outlives this screen only in the case onDestroy keeps, so
 * a pre-auth can be reopened and printed later.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivo.android.EasyData.Model.CreditCardInfo;
import com.brivivo.android.EasyData.Services.CreditCardService;
import com.brivivo.android.EasyData.Services.PCRBaseService;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class CreditCardActivity extends Activity {
	
	/**
	 * Spinner labels; setupScreen, checkInputs, send and printReceipt compare the selected label
	 * with these rather than with a fixed position, because which label sits at a position depends
	 * on _gDisablePreAuth.
	 */
	private final static String OPT_PREAUTH = "PREAUTH"; 
	private final static String OPT_REFUND = "REFUND";
	private final static String OPT_CHECK = "CHECK";
	private final static String OPT_SALE = "SALE";
	/**
	 * Delay in milliseconds between resends while no result has arrived; with CC_MAX_RETRY of 3,
	 * sends go out at 0, 20 and 40 seconds and the loop gives up at 60 seconds.
	 */
	private final static int INTERVAL = 20000; // 20 seconds
	
	/**
	 * Labels backing the spinner in display order, so an index here equals a spinner position.
	 */
	private ArrayList<String> _options;
	private Spinner spnType;
	private LinearLayout vwRefNum, vwAmount, vwSale;
	private EditText txtCardNumber, txtExpired, txtCVS, txtAVS;
	private EditText txtRefNum;
	private EditText txtAmount;
	private EditText txtFare, txtExtras, txtTip, txtSubTotal, txtTotal;
	private Button btnClose, btnPrint, btnSend;
	private TextView lblStatus;
	
	/**
	 * True from send() until a result, a failed send or the end of the retries; while set, swipe
	 * messages are ignored and the Runnable keeps resending.
	 */
	private boolean _processing = false;
	/**
	 * Number of sends made for the current transaction, reset to 0 by each send().
	 */
	private int _times = 0;
	/**
	 * _handler receives pushes from FEDController; _taskHandler is created anew by each send() and
	 * schedules the resend Runnable.
	 */
	private Handler _handler, _taskHandler;
	/**
	 * Set while a transaction is in progress; the Runnable dismisses it and sets it back to null
	 * once _processing is false.
	 */
	private ProgressDialog _dialog = null;
	/**
	 * Resend loop of the latest send(); the result branch removes it and posts it once more so
	 * that its final pass closes the dialog.
	 */
	private Runnable _runnable = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_card);
		
		FEDController.getInstance().Init(this);
		
		spnType = (Spinner) findViewById(R.id.spnType);
		txtCardNumber = (EditText) findViewById(R.id.txtCardNumber);
		txtExpired = (EditText) findViewById(R.id.txtExpDate);
		txtCVS = (EditText) findViewById(R.id.txtCVS);
		txtAVS = (EditText) findViewById(R.id.txtAVS);
		txtRefNum = (EditText) findViewById(R.id.txtRefNum);
		txtAmount = (EditText) findViewById(R.id.txtAmount);
		txtFare = (EditText) findViewById(R.id.txtFare);
		txtExtras = (EditText) findViewById(R.id.txtExtras);
		txtSubTotal = (EditText) findViewById(R.id.txtSubTotal);
		txtTip = (EditText) findViewById(R.id.txtTip);
		txtTotal = (EditText) findViewById(R.id.txtTotal);
		vwRefNum = (LinearLayout) findViewById(R.id.vwRefNum);
		vwAmount = (LinearLayout) findViewById(R.id.vwAmount);
		vwSale = (LinearLayout) findViewById(R.id.vwSale);
		btnPrint = (Button) findViewById(R.id.btnPrint);
		btnSend = (Button) findViewById(R.id.btnSend);
		btnClose = (Button) findViewById(R.id.btnClose);
	 	lblStatus = (TextView) findViewById(R.id.lblStatus);
		// Stays hidden until a result arrives or a stored approval code is shown below.
		lblStatus.setVisibility(View.GONE);
		
		// Position 0 is PREAUTH only when pre-auth is enabled, otherwise REFUND.
		_options = new ArrayList<String>();
		if (!FEDController.getInstance()._gDisablePreAuth)
			_options.add(OPT_PREAUTH);
		_options.add(OPT_REFUND);
		_options.add(OPT_CHECK);
		_options.add(OPT_SALE);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, _options);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spnType.setAdapter(adapter);
		// Each selection change reshapes the form to the chosen transaction type.
		spnType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {				
				setupScreen();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		// One watcher is shared by fare, extras and tip, so any edit to them recomputes subtotal
		// and total.
		TextWatcher tw = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				calculate();				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}
			
		};
		txtFare.addTextChangedListener(tw);
		txtExtras.addTextChangedListener(tw);
		txtTip.addTextChangedListener(tw);
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openMain();
			}			
		});
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				printReceipt();					
			}			
		});
		
		// Editing any card field hides the last status, so an old result is not shown next to a
		// different card.
		tw = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				lblStatus.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		};
		txtCardNumber.addTextChangedListener(tw);
		txtExpired.addTextChangedListener(tw);
		txtCVS.addTextChangedListener(tw);
		txtAVS.addTextChangedListener(tw);
		
		btnSend.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				send();				
			}			
		});
		
		// Created on the thread running onCreate, so pushes are handled on the main thread and may
		// touch views directly.
		_handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Message 201 with arg1 3 puts the reader back into swipe mode, provided a reader
				// service exists.
				if (msg.what == 201) {
					if (msg.arg1 == 3) {
						if (FEDController.getInstance().getPcrService() != null)
							FEDController.getInstance().getPcrService().swipeCardMode();
					}
				} else if (msg.what == 204) {
					// Swipes during a transaction are dropped so the card being sent cannot change
					// until the result is in.
					if (_processing)
						return;
					
					// msg.obj holds the swipe text; a parsed card replaces the shared
					// creditCardInfo and fills the form, and CVS and AVS are blanked because they
					// belonged to the previous card.
					CreditCardInfo cc = FEDController.getInstance().parseCreditCard((String)msg.obj);
					if (cc != null) {
						FEDController.getInstance().creditCardInfo = cc;
						txtCardNumber.setText(CreditCardService.getInstance().formatCardNumber(cc.getNumber()));
						txtExpired.setText(cc.getExpiration());
						txtCVS.setText("");
						txtAVS.setText("");
					}
					// The reader is re-armed even when parsing returned null, so the next swipe is
					// still read.
					FEDController.getInstance().getPcrService().swipeCardMode();
				} else if (msg.what == 301) {	
					// Message 301 carries the server result; clearing _processing ends the resend
					// loop.
					_processing = false;
					// The retry still pending from the send is dropped, so a later send cannot revive it.
					_taskHandler.removeCallbacks(_runnable);
					
					// An arg1 of 65 is shown as approved in green; any other value is shown as
					// declined in red.
					if ((msg.arg1 == 65)) {
						Toast.makeText(getApplicationContext(), "Approved", Toast.LENGTH_LONG).show();
						if (FEDController.getInstance().creditCardInfo != null && FEDController.getInstance().creditCardInfo.hasBalance()) {
							lblStatus.setText("Approved. Balance: " + FEDController.getInstance().creditCardInfo.getBalance());
						} else
							lblStatus.setText("Approved");
						lblStatus.setBackgroundResource(R.color.green);
						lblStatus.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(getApplicationContext(), "Declined", Toast.LENGTH_LONG).show();
						lblStatus.setText("Declined");
						lblStatus.setBackgroundResource(R.color.red);
						lblStatus.setVisibility(View.VISIBLE);
					}
					
					// This pass runs with _processing already false, so it sends nothing and only
					// dismisses the progress dialog.
					_taskHandler.post(_runnable);
				}
			}			
		};		
		// Lays out the form for the spinner's initial selection.
		setupScreen();
		
		// Show the card info kept from a previous transaction
		if (FEDController.getInstance().creditCardInfo != null) {
			txtCardNumber.setText(CreditCardService.getInstance().formatCardNumber(FEDController.getInstance().creditCardInfo.getNumber()));
			txtExpired.setText(FEDController.getInstance().creditCardInfo.getExpiration());
			txtCVS.setText(FEDController.getInstance().creditCardInfo.getCVS());
			txtAVS.setText(FEDController.getInstance().creditCardInfo.getAVS());
			txtRefNum.setText(FEDController.getInstance().creditCardInfo.getApprovalCode());
			// A non-empty stored approval code brings back the green Approved status.
			if (FEDController.getInstance().creditCardInfo.getApprovalCode() != null && FEDController.getInstance().creditCardInfo.getApprovalCode().length() > 0) {
				lblStatus.setText("Approved");
				lblStatus.setBackgroundResource(R.color.green);
		 		lblStatus.setVisibility(View.VISIBLE);
			}
		}
		
		// Registered after all views, fields and the handler are set up, so no push arrives to a
		// half-built screen.
		FEDController.getInstance().setPushHandler(_handler);
		
		FEDController.getInstance().getPcrService().swipeCardMode();
		
		// Printing is offered only when the reader service reports STATE_CONNECTED.
		if (FEDController.getInstance().getPcrService() == null || FEDController.getInstance().getPcrService().getState() != PCRBaseService.STATE_CONNECTED)
			btnPrint.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistered first so no push reaches the handler of a destroyed activity.
		FEDController.getInstance().removePushHandler(_handler);
		FEDController.getInstance().getPcrService().exitCardMode();
		// The shared card record is kept only when position 0 is selected and the record is absent
		// or a PREAUTH with status 'A'; a SALE, a REFUND or a PREAUTH with any other status is
		// cleared. With pre-auth disabled, position 0 is REFUND, so a stored record is then always
		// cleared.
		if (spnType.getSelectedItemPosition() != 0 || (FEDController.getInstance().creditCardInfo != null && (FEDController.getInstance().creditCardInfo.getTransactionType() != CreditCardInfo.PREAUTH || FEDController.getInstance().creditCardInfo.getStatus() != 'A'))) {
			if (FEDController.getInstance().creditCardInfo != null)
				FEDController.getInstance().creditCardInfo.clear();
			FEDController.getInstance().creditCardInfo = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back and Home both return to the main screen instead of the default key handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK)  {
	        openMain();
	        return true;
	    } else if (keyCode == KeyEvent.KEYCODE_HOME)  {
	        openMain();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Finishes this activity and starts EasyDataActivity; onDestroy then decides whether the card
	 * record survives.
	 */
	private void openMain() {
		Intent intent = new Intent(this, EasyDataActivity.class);
		finishFromChild(CreditCardActivity.this);
		startActivity(intent);	
	}
	
	/**
	 * Hides every optional section and shows print, then shows what the selected type needs:
	 * amount for PREAUTH, amount and reference for REFUND, the fare breakdown for SALE; CHECK
	 * hides print.
	 */
	private void setupScreen() {
		int pos = spnType.getSelectedItemPosition();
		
		vwRefNum.setVisibility(View.GONE);
		vwAmount.setVisibility(View.GONE);
		vwSale.setVisibility(View.GONE);
		btnPrint.setVisibility(View.VISIBLE);
		
		if (_options.get(pos).equals(OPT_PREAUTH)){
			vwAmount.setVisibility(View.VISIBLE);
		} else if (_options.get(pos).equals(OPT_REFUND)){
			vwAmount.setVisibility(View.VISIBLE);
			vwRefNum.setVisibility(View.VISIBLE);
		} else if (_options.get(pos).equals(OPT_SALE)){
			vwSale.setVisibility(View.VISIBLE);
		} else if (_options.get(pos).equals(OPT_CHECK)) {
			btnPrint.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Empty or unparsable fields count as 0, so both totals are always written; for example fare
	 * 12.5, extras empty and tip 2 give subtotal 12.50 and total 14.50.
	 */
	private void calculate() {
		double fare = 0, tip = 0;
		double extras = 0;
		
		try {
			fare = Double.valueOf(txtFare.getText().toString());
		} catch (Exception ex) {
			
		}
		try {
			extras = Double.valueOf(txtExtras.getText().toString());
		} catch (Exception ex) {
			
		}
		try {
			tip = Double.valueOf(txtTip.getText().toString());
		} catch (Exception ex){
			
		}
		
		txtSubTotal.setText(String.format("%.2f", fare + extras));
		txtTotal.setText(String.format("%.2f", fare + extras + tip));
	}
	
	/**
	 * Toasts and rejects at the first failing check: card number 1 to 20 characters, expiry 1 to 4
	 * characters, then a parsable amount for PREAUTH and REFUND, a non-empty reference for REFUND,
	 * or a parsable total for SALE. CHECK needs only card and expiry.
	 */
	private boolean checkInputs() {
		if (txtCardNumber.getText().toString().length() <= 0 || 
			txtCardNumber.getText().toString().length() > 20) {
			Toast.makeText(getApplicationContext(), "Card Number is invalid.", Toast.LENGTH_LONG).show();
			return false;
		}
		
		if (txtExpired.getText().toString().length() <= 0 || txtExpired.getText().toString().length() > 4) {
			Toast.makeText(getApplicationContext(), "Expiration Date is invalid.", Toast.LENGTH_LONG).show();
			return false;
		}
		
		int pos = spnType.getSelectedItemPosition();
		if (_options.get(pos).equals(OPT_PREAUTH)){
			try {
				Double.parseDouble(txtAmount.getText().toString());
			} catch (Exception ex){
				Toast.makeText(getApplicationContext(), "Amount is invalid.", Toast.LENGTH_LONG).show();
				return false;
			}
		} else if (_options.get(pos).equals(OPT_REFUND)){
			try {
				Double.parseDouble(txtAmount.getText().toString());
			} catch (Exception ex){
				Toast.makeText(getApplicationContext(), "Amount is invalid.", Toast.LENGTH_LONG).show();
				return false;
			}
			if (txtRefNum.getText().toString().length() <= 0) {
				Toast.makeText(getApplicationContext(), "Reference Number is invalid.", Toast.LENGTH_LONG).show();
				return false;
			}
		} else if (_options.get(pos).equals(OPT_SALE)){
			// Empty SALE fields become 0.0 so that printReceipt can parse fare, extras and tip
			// directly.
			if (txtFare.getText().toString().length() <= 0)
				txtFare.setText("0.0");
			if (txtExtras.getText().toString().length() <= 0)
				txtExtras.setText("0.0");
			if (txtTip.getText().toString().length() <= 0)
				txtTip.setText("0.0");
			// Recomputes the total from the filled-in values before it is validated.
			calculate();
			try {
				Double.parseDouble(txtTotal.getText().toString());
			} catch (Exception ex){
				Toast.makeText(getApplicationContext(), "The total amount is invalid.", Toast.LENGTH_LONG).show();
				return false;
			}			
		}
		
		return true;
	}
	
	/**
	 * Validates the form, copies it into the shared creditCardInfo and starts the resend loop; the
	 * outcome comes back later as message 301 to _handler.
	 */
	private void send() {
		if (!checkInputs())
			return;
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window's own token, as getCurrentFocus() is null when no view has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); // hide keyboard
        lblStatus.setVisibility(View.GONE);
        
        if (FEDController.getInstance().creditCardInfo == null)
        	FEDController.getInstance().creditCardInfo = new CreditCardInfo();
    	// Card fields are copied only when the typed number differs from the formatted stored
    	// number; a matching swiped card keeps the data set by parsing, while a different number
    	// clears that data first.
    	if (!CreditCardService.getInstance().formatCardNumber(FEDController.getInstance().creditCardInfo.getNumber()).equals(txtCardNumber.getText().toString())) {
    		FEDController.getInstance().creditCardInfo.setData("");    		
    		FEDController.getInstance().creditCardInfo.setNumber(txtCardNumber.getText().toString());
	        FEDController.getInstance().creditCardInfo.setExpiration(txtExpired.getText().toString());
	        FEDController.getInstance().creditCardInfo.setCVS(txtCVS.getText().toString());
	        FEDController.getInstance().creditCardInfo.setAVS(txtAVS.getText().toString());
    	}
        
		// The amounts parse here without a try because checkInputs has already accepted them.
		int pos = spnType.getSelectedItemPosition();
		if (_options.get(pos).equals(OPT_PREAUTH)){
			FEDController.getInstance().creditCardInfo.setTransactionType(CreditCardInfo.PREAUTH);
	    	FEDController.getInstance().creditCardInfo.setAmount(Double.parseDouble(txtAmount.getText().toString()));
		} else if (_options.get(pos).equals(OPT_REFUND)){
			FEDController.getInstance().creditCardInfo.setTransactionType(CreditCardInfo.REFUND);
	    	FEDController.getInstance().creditCardInfo.setRefNumber(txtRefNum.getText().toString());
	    	FEDController.getInstance().creditCardInfo.setAmount(Double.parseDouble(txtAmount.getText().toString()));
		} else if (_options.get(pos).equals(OPT_SALE)){
			FEDController.getInstance().creditCardInfo.setTransactionType(CreditCardInfo.SALE);
			FEDController.getInstance().creditCardInfo.setAmount(Double.parseDouble(txtTotal.getText().toString()));
		} else if (_options.get(pos).equals(OPT_CHECK)) {
			FEDController.getInstance().creditCardInfo.setTransactionType(CreditCardInfo.CHECK);
		}
		
        // The dialog is indeterminate and cannot be cancelled, so it blocks input until the
        // Runnable dismisses it.
        _dialog = ProgressDialog.show(this, "Credit Card", "Processing ...", true, false);
        _dialog.setCanceledOnTouchOutside(false);
		_processing = true;
        _times = 0;
        _taskHandler = new Handler();
		_runnable = new Runnable() {
			@Override
			public void run() {
				// Each pass sends while under CC_MAX_RETRY and reschedules itself; a false return
				// from sendCreditCard or reaching the limit clears _processing, and any pass that
				// finds _processing false dismisses the dialog.
				if (_processing) {
					if (_times < FEDController.getInstance().CC_MAX_RETRY) {
						if (FEDController.getInstance().sendCreditCard(FEDController.getInstance()._gDriverID, FEDController.getInstance().creditCardInfo)) {
							_times++;
							_taskHandler.postDelayed(this, INTERVAL);
						} else {
							_processing = false;
						}
					} else {
						// Reached one INTERVAL after the last allowed send, when no result has
						// cleared _processing.
						Toast.makeText(getApplicationContext(), "No response from the server.", Toast.LENGTH_LONG).show();
						_processing = false;
					}					
				}
				
				if (!_processing) {
					if (_dialog != null) {
						_dialog.dismiss();
						_dialog = null;
					}
				}
			}
		};
		// A delay of 0 runs the first send on a later pass of the main looper, after this click
		// handler returns.
		_taskHandler.postDelayed(_runnable, 0);
	}
	
	/**
	 * Validates and copies the form like send(), then prints for the selected type: PREAUTH and
	 * REFUND refuse without an approval code, SALE prints with or without one, and CHECK prints
	 * nothing.
	 */
	private void printReceipt() {
		if (!checkInputs())
			return;
		
		if (FEDController.getInstance().creditCardInfo == null)
        	FEDController.getInstance().creditCardInfo = new CreditCardInfo();
		if (!CreditCardService.getInstance().formatCardNumber(FEDController.getInstance().creditCardInfo.getNumber()).equals(txtCardNumber.getText().toString())) {
    		FEDController.getInstance().creditCardInfo.setData("");    		
    		FEDController.getInstance().creditCardInfo.setNumber(txtCardNumber.getText().toString());
	        FEDController.getInstance().creditCardInfo.setExpiration(txtExpired.getText().toString());
	        FEDController.getInstance().creditCardInfo.setCVS(txtCVS.getText().toString());
	        FEDController.getInstance().creditCardInfo.setAVS(txtAVS.getText().toString());
    	}
        
        int pos = spnType.getSelectedItemPosition();
		if (_options.get(pos).equals(OPT_PREAUTH)){
			FEDController.getInstance().creditCardInfo.setTransactionType(CreditCardInfo.PREAUTH);
	    	FEDController.getInstance().creditCardInfo.setAmount(Double.parseDouble(txtAmount.getText().toString()));
	    	
	    	if (FEDController.getInstance().creditCardInfo.getApprovalCode() == null || FEDController.getInstance().creditCardInfo.getApprovalCode().length() <= 0) {
	    		Toast.makeText(getApplicationContext(), "Cannot print receipt without approval code.", Toast.LENGTH_LONG).show();
	    		return;
	    	}
	    	
	        FEDController.getInstance().printReceipt(3, null);
	    	Toast.makeText(getApplicationContext(), "Sent to the printer.", Toast.LENGTH_LONG).show();
		} else if (_options.get(pos).equals(OPT_REFUND)){
			FEDController.getInstance().creditCardInfo.setTransactionType(CreditCardInfo.REFUND);
	    	FEDController.getInstance().creditCardInfo.setRefNumber(txtRefNum.getText().toString());
	    	FEDController.getInstance().creditCardInfo.setAmount(Double.parseDouble(txtAmount.getText().toString()));
	    	
	    	if (FEDController.getInstance().creditCardInfo.getApprovalCode() == null || FEDController.getInstance().creditCardInfo.getApprovalCode().length() <= 0) {
	    		Toast.makeText(getApplicationContext(), "Cannot print receipt without approval code.", Toast.LENGTH_LONG).show();
	    		return;
	    	}
	    	
	        FEDController.getInstance().printReceipt(4, null);
	    	Toast.makeText(getApplicationContext(), "Sent to the printer.", Toast.LENGTH_LONG).show();
		} else if (_options.get(pos).equals(OPT_SALE)){
			FEDController.getInstance().creditCardInfo.setTransactionType(CreditCardInfo.SALE);
			FEDController.getInstance().creditCardInfo.setAmount(Double.parseDouble(txtTotal.getText().toString()));
			
			double fare, extra, tip;
			// checkInputs has already replaced empty SALE fields with 0.0 before these parses.
			fare = Double.parseDouble(txtFare.getText().toString());
			extra = Double.parseDouble(txtExtras.getText().toString());
			tip = Double.parseDouble(txtTip.getText().toString());
			
			if (FEDController.getInstance().creditCardInfo.getApprovalCode() == null || FEDController.getInstance().creditCardInfo.getApprovalCode().length() <= 0) {
		        FEDController.getInstance().printReceipt(1, fare, extra, tip, 0);
			} else {
		        FEDController.getInstance().printReceipt(2, fare, extra, tip, 0);
			}
	    	Toast.makeText(getApplicationContext(), "Sent to the printer.", Toast.LENGTH_LONG).show();			
		}
		// After any print attempt that got this far, the reader goes back into swipe mode.
		if (FEDController.getInstance().getPcrService() != null)
			FEDController.getInstance().getPcrService().swipeCardMode();
	}
}
