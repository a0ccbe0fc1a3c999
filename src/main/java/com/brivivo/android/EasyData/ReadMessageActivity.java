/*
 * Shows one message at a time from the controller's shared list _lm, starting at _messPoSelected.
 * The user can page through, hear, delete or reply. _mPosition is the index on screen, bounded by
 * _numMessage, which is counted once in initLayout. Deleting changes _lm directly and always
 * leaves for the message list, so the count never needs refreshing here. Close and Back clear
 * _isMessageSelected first; reply sets _writeMessageIndex to 1 before opening
 * WriteMessageActivity.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivo.android.EasyData.Model.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ReadMessageActivity extends Activity {
	private Button btnSpeak;
	private TextView tvwContent;
	/**
	 * Index into _lm of the message on screen.
	 */
	int _mPosition = 0;
	/**
	 * Stays 0 when _lm is null, so Next then always shows "Last message".
	 */
	int _numMessage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_message);
		initLayout();
	}

	private void initLayout() {
		FEDController.getInstance().Init(this);
		// count the loaded messages
		if (FEDController.getInstance()._lm != null) {
			_numMessage = FEDController.getInstance()._lm.size();
		}
		// Taken as-is; if it is past the end, loadMessage shows nothing.
		_mPosition = FEDController.getInstance()._messPoSelected; 		
		
		tvwContent = (TextView) findViewById(R.id.tvwContent);
		tvwContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, FEDController.getInstance()._gTextSize);
		btnSpeak = (Button) findViewById(R.id.btnSpeak);
		tvwContent.setMovementMethod(new ScrollingMovementMethod()); // to allow scrolling the text view
		// loadMessage looks tvwContent up again by id, so it needs setContentView to have run.
		loadMessage(_mPosition);

		// To speak the received text
		btnSpeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String txt = tvwContent.getText().toString();
				if (txt != null && txt.length() > 0) {
					if (FEDController.getInstance().TTS == null) {
						Toast.makeText(ReadMessageActivity.this, "Not supported", Toast.LENGTH_LONG).show();
					} else {
						// QUEUE_ADD appends, so each press queues another full reading after any
						// current one.
						FEDController.getInstance().TTS.speak(txt.replace('\n', '.'), TextToSpeech.QUEUE_ADD, null);
					}
				}
			}
		});

		// To select Close Button
		final Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FEDController.getInstance()._isMessageSelected = false; //reset flag
				callListMessages();
			}
		});

		// To select Previous Button
		final Button btnPrevious = (Button) findViewById(R.id.btnPrevious);
		btnPrevious.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Loads before stepping. For example, at 2 it shows 1 and then sets _mPosition to
				// 1; at 0 it only shows the toast.
				if (_mPosition > 0) {
					loadMessage(_mPosition - 1);
					_mPosition--;
				} else {
					Toast.makeText(getApplicationContext(), "First message", Toast.LENGTH_LONG).show();
				}
			}
		});

		// To select Next Button
		final Button btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// With 3 messages the last index is 2, so Next from 2 shows the toast instead.
				if (_mPosition < (_numMessage - 1)) {
					loadMessage(_mPosition + 1);
					_mPosition++;
				} else {
					Toast.makeText(getApplicationContext(), "Last message", Toast.LENGTH_LONG).show();
				}

			}

		});

		// To select delete Message
		final Button btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The position is captured when the button is clicked and is passed on to the
				// dialog.
				confirmDelete(false, "delete current message", _mPosition);
			}
		});

		// To select Delete All Button
		final Button btnDeleteAll = (Button) findViewById(R.id.btnDeleteAll);
		btnDeleteAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				confirmDelete(true, "delete all message", _mPosition);
			}
		});
		
		// To select reply Button
		final Button btnReply = (Button) findViewById(R.id.btnReply);
		btnReply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FEDController.getInstance()._writeMessageIndex = 1; // 1 is reply message	
				callWriteMessage();
			}
		});

	}

	// Back returns to the message list, Home to the main screen
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FEDController.getInstance()._isMessageSelected = false; //reset flag
			callListMessages();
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

	// Load new message to screen
	public void loadMessage(int position) {
		ArrayList<Message> newMessList = FEDController.getInstance()._lm;
		// A null list or a position past the end leaves the text view unchanged.
		if (newMessList != null && newMessList.size() > 0 && newMessList.size() > position) {
			Message m = newMessList.get(position);
			if (m != null) {				
				((TextView) findViewById(R.id.tvwContent)).setText(
				        (m.getRecipient().length() > 0 ? ("From " + m.getRecipient() + "\n") : "") +	
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(m.getReceivedDate()) + "\n\n" +
						m.getContent().replace('\r', '\n')
						);
			}
		}
	}

	public void callListMessages() {
		Intent intent = new Intent(this, ListMessagesActivity.class);
		finishFromChild(this);
		startActivity(intent);
	}

	public void callWriteMessage() {
		Intent intent = new Intent(this, WriteMessageActivity.class);
		finishFromChild(this);
		startActivity(intent);
	}

	public void confirmDelete(final boolean isDeleteAll, final String action, final int messagePosition) {
		new AlertDialog.Builder(this)
				.setTitle("Confirm!")
				.setMessage("Do you really want to " + action + "?") // Set Dialog Message
				.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (isDeleteAll) {
							// Delete all sets the shared list to null rather than emptying it;
							// loadMessage and initLayout both treat null as no messages.
							FEDController.getInstance()._lm = null;
						} else {
							// A single message is removed only while its index is still in range.
							if (messagePosition >= 0 && messagePosition < FEDController.getInstance()._lm.size())
								FEDController.getInstance()._lm.remove(messagePosition);
						}
						// Both kinds of delete leave for the list, so this screen never shows a
						// shifted position.
						callListMessages();
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}
	
	/**
	 * Starts a fresh instance and then finishes this one; the new initLayout rereads the count and
	 * _messPoSelected.
	 */
	public void Reload() {
		Intent intent = new Intent(this, ReadMessageActivity.class);
		startActivity(intent);
		finish();
	}
}
