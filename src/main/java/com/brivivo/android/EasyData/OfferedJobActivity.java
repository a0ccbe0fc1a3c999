/*
 * Shows the job currently selected in the shared FEDController and lets the driver hear it read
 * aloud, take it, reject it or leave. initLayout calls the controller's Init, renders the job,
 * wires the buttons and registers _handler for pushed messages. onDestroy unregisters that
 * handler. Close, Back, and an accept or reject with a non-empty selection all end in
 * callListJobs. Home goes to EasyDataActivity.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivo.android.EasyData.Model.Job;
import com.brivivo.android.EasyData.Utilities.JobUtil;

public class OfferedJobActivity extends Activity {
	private TextView offerJob;
	private Button speakButton;	
	/**
	 * Built when the activity is constructed, so messages run on that thread's looper. It is
	 * registered with the controller at the end of initLayout and removed in onDestroy.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 304 and 303: pushed job updates
			if (msg.what == 304 || msg.what == 303) {
				Job job = (Job) msg.obj;
				// Pushes without a job are ignored.
				if(job == null)
					return;
				// Only an update for the job on screen redraws it; updates for other jobs leave
				// the text alone.
				if(job.getJobID().equals(FEDController.getInstance().getJobSelected())){
					loadOfferedJob();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offered_job);
		initLayout();
	}

	private void initLayout() {
		FEDController.getInstance().Init(this);
		offerJob = (TextView) findViewById(R.id.oJobInfo);
		speakButton = (Button) findViewById(R.id.oSpeak);

		// Must follow the findViewById for offerJob, because loadOfferedJob writes into that view.
		loadOfferedJob();

		// To speak the received text
		speakButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String txt = offerJob.getText().toString();
				if (txt != null && txt.length() > 0) {
					if (FEDController.getInstance().TTS == null) {
						Toast.makeText(OfferedJobActivity.this, "Not supported", Toast.LENGTH_LONG).show();
					} else {
						// Each line break becomes a period, so lines are read as separate
						// sentences. QUEUE_FLUSH drops anything still queued, so repeated presses
						// restart the reading.
						FEDController.getInstance().TTS.speak(txt.replace('\n', '.'), TextToSpeech.QUEUE_FLUSH, null);
					}
				}	

			}
		});

		// To Close Button
		final Button btnClose = (Button) findViewById(R.id.oJobClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				callListJobs();
			}
		});

		// To accept job
		final Button btnAccept = (Button) findViewById(R.id.oAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 105: taximeter is off
				if(!FEDController.getInstance()._gTakeJobWhileTaximeterON && FEDController.getInstance().meterStatus != 105){
					Toast.makeText(getApplicationContext(), "You can not take this job while the taximeter is ON.",Toast.LENGTH_LONG).show();
				}else{
					// Long.parseLong needs a decimal id, so nothing is sent for a null or empty
					// selection and the screen stays open.
					if (FEDController.getInstance().getJobSelected() != null && !"".equals(FEDController.getInstance().getJobSelected())) {
						FEDController.getInstance().sendTakeJob(Long.parseLong(FEDController.getInstance().getJobSelected()));
						callListJobs();
					}
				}
				
			}
		});

		// To reject job
		final Button btnReject = (Button) findViewById(R.id.oReject);

		btnReject.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if (FEDController.getInstance().getJobSelected() != null && !"".equals(FEDController.getInstance().getJobSelected())) {
					FEDController.getInstance().sendRejectJob(Long.parseLong(FEDController.getInstance().getJobSelected()));
					// Unlike accept, reject also drops the job from the controller's jobs, after
					// the send, using the same selected id.
					FEDController.getInstance().removeJob(FEDController.getInstance().getJobSelected());
					callListJobs();
				}

			}

		});

		FEDController.getInstance().setPushHandler(_handler);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, so the controller no longer delivers pushes to a
		// finished screen.
		FEDController.getInstance().removePushHandler(_handler);
		super.onDestroy();
	}

	public void loadOfferedJob() {
		String jobSelect = FEDController.getInstance().getJobSelected();

		Job job = FEDController.getInstance().getJob(jobSelect);
		// With no job found, the view keeps whatever text it already had.
		if (job != null) {
			// The shared text-size setting is reapplied on every load, so a pushed update also
			// picks up a changed size.
			offerJob.setTextSize(TypedValue.COMPLEX_UNIT_SP, FEDController.getInstance()._gTextSize);
			offerJob.setText(JobUtil.displayJob(job));
		}

	}

	// Back returns to the job list, Home to the main screen
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			callListJobs();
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
		// Finishing before starting the next screen keeps this one off the back stack.
		finishFromChild(this);
		startActivity(intent);
	}
	
	public void callListJobs() {
		Intent intent = new Intent(this, ListJobsActivity.class);
		finishFromChild(this);
		startActivity(intent);
	}

}
