/*
 * Lists the controller's completed jobs, one row per job with its creation time (HH:mm) and
 * passenger name. The row whose job ID equals the controller's _cjobSelected is highlighted.
 * Tapping a row stores that job's ID and position in the controller, where CompletedJobInfo reads
 * them. A Handler rebuilds the adapter every second until onDestroy sets _isComplete and drops
 * pending callbacks. Close returns to the main screen and View opens CompletedJobInfo.
 */
package com.brivivo.android.EasyData;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivo.android.EasyData.Model.Job;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CompletedJob extends ListActivity {
	
	/**
	 * Holds the controller's list reference itself, so each reload shows whatever that list holds
	 * at that moment.
	 */
	private ArrayList<Job> m_job = null;
	private CJobAdapter m_adapter;
	
	protected Handler _taskHandler = new Handler();
	protected Boolean _isComplete = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.completedjob);
        FEDController.getInstance().Init(this);

        m_job = FEDController.getInstance().completedJobs;
        // With no list there is no adapter and no reload timer.
        if(m_job != null){
        	loadJob();
        	setTimer();
        }
        
        Button btnClose = (Button) findViewById(R.id.cjClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			callMain();
    		}
		});
		
		Button btnView = (Button) findViewById(R.id.cjView);
		btnView.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			callCompletedJob();
    		}
		});

    }
    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
    	Job job = (Job) this.getListAdapter().getItem(position);
    	// Both the ID and the position are stored, since CompletedJobInfo fetches by position and
    	// then checks the ID.
    	FEDController.getInstance()._cjobSelected = job.getJobID();
    	FEDController.getInstance()._cjobPoSelected = position;
    	FEDController.getInstance()._iscJobSelected = true;
    	// Colours the tapped row at once; the old highlight clears only when rows are rebound,
    	// which the one-second reload does.
    	v.setBackgroundColor(Color.parseColor("#FF8C00"));
    }
    
    public void callMain(){
	   	final Intent intent = new Intent(this, EasyDataActivity.class);
	   	finishFromChild(CompletedJob.this);
	   	startActivity(intent);
	}
    
    public void callCompletedJob(){
	   	final Intent intent = new Intent(this, CompletedJobInfo.class);
	   	finishFromChild(CompletedJob.this);
	   	startActivity(intent);
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		callMain();
            return true;
    	}
        if (keyCode == KeyEvent.KEYCODE_HOME ){
    		callMain();
            return true;
    	}

        return super.onKeyDown(keyCode, event);
    }
    
    private class CJobAdapter extends ArrayAdapter<Job> {
		private ArrayList<Job> items;

		public CJobAdapter(Context context, int textViewResourceId, ArrayList<Job> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are recycled, so the background is set in both branches below to wipe a
			// highlight left from an earlier job.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.cjobs, null);
			}
			Job r = items.get(position);
			// A null entry leaves the view as inflated or recycled.
			if (r != null) {
				TextView tt = (TextView) v.findViewById(R.id.cjTime);
				TextView bt = (TextView) v.findViewById(R.id.clabel);
				
				if (tt != null){
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					tt.setText(sdf.format(r.getCreatedDate()));
				}
				if (bt != null) {
					bt.setText(r.getPassengerName());
				}
				// A null _cjobSelected never matches, so every row is transparent.
				if ((r.getJobID().equals(FEDController.getInstance()._cjobSelected))) {
					v.setBackgroundColor(Color.parseColor("#FF8C00"));
				} else {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			return v;
		}
    }
    
    @Override
    protected void onDestroy() {
    	// Stops the reload timer; nothing shows the list any more.
    	_isComplete = true;
    	_taskHandler.removeCallbacksAndMessages(null);
    	super.onDestroy();
    }
    
    protected void loadJob(){
    	// The resource ID goes only to the base class; getView is overridden and inflates
    	// R.layout.cjobs. A new adapter on every call rebinds all rows.
    	m_adapter = new CJobAdapter(this, R.layout.completedjob, m_job);
		setListAdapter(m_adapter);
		m_adapter.setNotifyOnChange(true);
		
		// A negative index, meaning no matching job, skips the scroll.
		int index = FEDController.getInstance().indexCJob(FEDController.getInstance()._cjobSelected);
		if(index>=0){
			setSelection(index);
		}
		
	}
    
    protected void setTimer(){
    	// reload the job list every second until completed
    	Runnable runnable = new Runnable() {
    		public void run() {
    			
				loadJob();

        		// Each run reschedules itself on the same handler, so
        		// removeCallbacksAndMessages(null) in onDestroy drops the pending run.
        		if(!_isComplete){
					_taskHandler.postDelayed(this, 1000);
				}
    		}
		};
		// The first reload comes one second after onCreate.
		_taskHandler.postDelayed(runnable, 1000 );
    }
}
