/*
 * Lets the user compose a message to the base or to a job and send it through FEDController.
 * Message templates come from FEDController's shared _lmt list and are reloaded every 10 seconds
 * by a Handler timer; tapping one copies its text into the editor. When the screen is launched
 * with an ORDER_ID extra, the recipient is fixed to that job and leaving simply finishes.
 * Otherwise, leaving stops the timer, clears _lmt and goes to the screen chosen by
 * _writeMessageIndex.
 */
package com.brivivo.android.EasyData;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivo.android.EasyData.Model.Job;
import com.brivivo.android.EasyData.Model.MessageTemplate;

import java.util.ArrayList;

public class WriteMessageActivity extends ListActivity {
	private MessageTemplateAdapter m_adapter;
	private ArrayList<MessageTemplate> m_message = null;
	
	protected Handler _taskHandler=new Handler();
	/**
	 * The timer keeps rescheduling itself while this stays false.
	 */
	protected Boolean _isComplete=false;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_message);
		initLayout();
	}

	private void initLayout() {
		FEDController.getInstance().Init(this);
		FEDController.getInstance().loadMessageTemplate(getApplicationContext());
		this.m_message = FEDController.getInstance()._lmt;
		FEDController.getInstance()._isMessageTemplateSelected = false;
		// The list and its refresh timer start only when templates were loaded.
		if (m_message != null) {
			loadMessageTemplate();
			setTimer();		
		}
		
		Intent iData = getIntent();
		String orderId = iData.getStringExtra("ORDER_ID");
		Spinner trecipient = (Spinner) findViewById(R.id.spnRecipient);
		ArrayList<String> recipients = new ArrayList<String>();
		recipients.add("BASE");
		// Position of the order's job in recipients; -1 leaves the spinner free. Index 0 is always
		// BASE, so a found job sits at 1 or higher: jobs B and C (not NEW) with ORDER_ID C give
		// [BASE, B, C] and index 2. Without ORDER_ID only BASE is offered.
		int jobIndex = -1;
		if (!TextUtils.isEmpty(orderId)) {
			for (Job j : FEDController.getInstance().jobs) {
				if (j.getStatus() != Job.NEW) { 
					recipients.add("" +  j.getJobID());
					if (j.getJobID().equals(orderId)) {
						jobIndex = recipients.size() - 1;
					}
				}
			}
		}
		ArrayAdapter<String> recipientAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item,recipients);
		recipientAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);			
		trecipient.setAdapter(recipientAdapter);
		
		// A matched order locks the recipient so the message can only go to that job.
		if (jobIndex >= 0) {
			trecipient.setSelection(jobIndex);
			trecipient.setEnabled(false);
		}
		
		
		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				back();
			}
		});

		Button btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				sendMessage();
			}
		});

		Button btnClear = (Button) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				EditText tData = (EditText) findViewById(R.id.tbxContent);
				tData.setText("");
			}
		});
		
		EditText tbxContent = (EditText) findViewById(R.id.tbxContent);
		tbxContent.requestFocus();
			
	}

	@Override
	protected void onDestroy() {
		// Drops the pending template reload so it does not run against a destroyed activity.
		_taskHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		MessageTemplate _selectedMessageTemplate = (MessageTemplate) getListAdapter().getItem(position);
		EditText tbxContent = (EditText) findViewById(R.id.tbxContent);
		tbxContent.setText(_selectedMessageTemplate.getTemplateValue());
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			callMain();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void callMain() {
		Intent i = new Intent(WriteMessageActivity.this, EasyDataActivity.class);
		finishFromChild(WriteMessageActivity.this);
		startActivity(i);
	}

	/**
	 * An order-launched screen returns to its caller by finishing; mIndex is not read then and
	 * _lmt is left in place.
	 */
	private void back() {
		Intent iData = getIntent();
		String orderId = iData.getStringExtra("ORDER_ID");
		if (!TextUtils.isEmpty(orderId)) {
			finish();
			return;
		}
		int mIndex = FEDController.getInstance()._writeMessageIndex;
		// The screen is left: its timer must not load the templates nulled here
		_taskHandler.removeCallbacksAndMessages(null);
		FEDController.getInstance()._lmt = null;
		// Values other than 0, 1 and 2 leave this screen open, although the timer is already
		// cancelled and _lmt cleared.
		if (mIndex == 0) {
			callListMessage();
		} else if (mIndex == 1) {
			callReadMessage();
		} else if (mIndex == 2) {
			callMain();
		}
	}

	public void callListMessage() {
		Intent i = new Intent(WriteMessageActivity.this, ListMessagesActivity.class);
		finishFromChild(WriteMessageActivity.this);
		startActivity(i);
	}

	public void callReadMessage() {
		Intent i = new Intent(WriteMessageActivity.this, ReadMessageActivity.class);
		finishFromChild(WriteMessageActivity.this);
		startActivity(i);
	}

	public void sendMessage() {
		EditText etData = (EditText) findViewById(R.id.tbxContent);
		Spinner sp = (Spinner)findViewById(R.id.spnRecipient);
		String data = etData.getText().toString();
		if (data.length() > 0) {
			// Position 0 is BASE and is sent with an empty recipient; a job is prefixed with O, so
			// job 1234 becomes O1234.
			String selection = (sp.getSelectedItemPosition() > 0)?"O" + sp.getSelectedItem() : "";
			FEDController.getInstance().sendMessage(selection,data);
			FEDController.getInstance().showPopup(getApplicationContext());
			// After sending, the screen closes the same way as with the Close button.
			back();
		} else {
			Toast.makeText(getApplicationContext(), "Message can not be blank",Toast.LENGTH_LONG).show();
		}

	}

	private class MessageTemplateAdapter extends ArrayAdapter<MessageTemplate> {
		private ArrayList<MessageTemplate> items;

		public MessageTemplateAdapter(Context context, int textViewResourceId,ArrayList<MessageTemplate> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when one is given and inflates messagetemplate only otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.messagetemplate, null);
			}
			MessageTemplate o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.messageTemplate);
				if (tt != null) {
					tt.setText(o.getTemplateValue());
				}
			}
			return v;
		}
	}

	protected void loadMessageTemplate() {

		// Re-reads _lmt each time and replaces the adapter, so each timer tick shows whatever list
		// FEDController holds then.
		m_message = FEDController.getInstance()._lmt;
		m_adapter = new MessageTemplateAdapter(this,R.layout.messagetemplate, m_message);
		setListAdapter(m_adapter);
		m_adapter.setNotifyOnChange(true);

	}
	
	protected void setTimer(){
		// Reload the message templates every 10 seconds.
		final int timeToSleep=10000;
		
		// Posts itself back to _taskHandler after each run, so only one reload is pending at a
		// time; removeCallbacksAndMessages(null) in back and onDestroy cancels it.
		Runnable task=new Runnable(){
			public void run(){
				loadMessageTemplate();

				if (!_isComplete) {
					// If we're not complete schedule to run again later.
					_taskHandler.postDelayed(this, timeToSleep);
				}	
			}
		};

		_taskHandler.postDelayed(task, timeToSleep);
	}
}
