/*
 * Shows FEDController's job list, copied into a local list and reloaded by a timer every 10
 * seconds and whenever the controller posts certain codes to the handler registered in initLayout.
 * Tapping a row, or View on the stored selection, opens OfferedJobActivity for NEW jobs and
 * AssignJobActivity otherwise. Code 108 opens PaymentActivity for the selected job, or for the
 * only job when the selection finds none, as long as that job is not NEW. The selected ID is
 * cleared on entry and on Close or Back, and onDestroy removes both the push handler and all
 * pending reloads.
 */
package com.brivivo.android.EasyData;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivo.android.EasyData.Model.Job;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ListJobsActivity extends ListActivity {
    private JobAdapter m_adapter;
    /**
     * Backing list for m_adapter; loadJobs refills this same instance so the adapter keeps working
     * on it.
     */
    private ArrayList<Job> m_job = null;

    protected Handler _taskHandler = new Handler();
    protected Boolean _isComplete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_jobs);

        initLayout();

        // Cleared after initLayout, so the first load one second later highlights no row until one
        // is picked.
        FEDController.getInstance().setJobSelected("");
    }

    private void initLayout(){
        FEDController.getInstance().Init(this);

        Button btnClose = (Button)findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FEDController.getInstance().setJobSelected("");

                // Both handled values of _jobsIndex lead to the main screen; any other value
                // leaves this screen open with the selection cleared.
                if (FEDController.getInstance()._jobsIndex == 0) {
                    callMain();
                } else if (FEDController.getInstance()._jobsIndex == 1) {
                    callMain();
                }
            }
        });

        Button btnView = (Button)findViewById(R.id.btnView);
        btnView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Looks up the ID stored in FEDController; when the lookup returns null, a toast
                // is shown instead of navigating.
                Job job = FEDController.getInstance().getJob(FEDController.getInstance().getJobSelected());
                if (job != null){
                    if (job.getStatus() == Job.NEW){
                        callOfferedJob();
                    }
                    else {
                        callAssignJob();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), "Job did not selected", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button btnMessages = (Button)findViewById(R.id.btnMessages);
        btnMessages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callListMessage();
            }
        });

        // From here the controller's posted codes drive reloads and payment; onDestroy removes the
        // handler again.
        FEDController.getInstance().setPushHandler(_handler);

        // Refresh the job list every 10 seconds
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                loadJobs();
                // Each run schedules the next one 10 s later, starting 1 s after the screen opens,
                // until onDestroy removes it.
                _taskHandler.postDelayed(this, 10000);
            }
        };
        // The first load waits one second, so the list stays empty until then.
        _taskHandler.postDelayed(refresh, 1000);
    }

    @Override
    protected void onDestroy() {
        FEDController.getInstance().removePushHandler(_handler);
        // Passing null removes every pending callback, which ends the self-rescheduling refresh
        // loop started in initLayout.
        _taskHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Selecting a job opens the offered-job screen when its status is NEW and the assigned-job
        // screen otherwise, the same rule the View button uses.
        Job job = (Job) getListAdapter().getItem(position);
        // The ID is stored in FEDController before the next screen starts.
        FEDController.getInstance().setJobSelected(job.getJobID());
        if(job.getStatus() == Job.NEW){
            callOfferedJob();
        }
        else{
            callAssignJob();
        }

        v.setBackgroundColor(Color.parseColor("#FF8C00"));
    }


    public void callMain(){

        Intent intent = new Intent(this, EasyDataActivity.class);

        finishFromChild (this);
        startActivity(intent);
    }

    public void callListMessage(){

        Intent intent = new Intent(this, ListMessagesActivity.class);

        finishFromChild (this);
        startActivity(intent);
    }

    public void callOfferedJob(){

        Intent intent = new Intent(this, OfferedJobActivity.class);

        finishFromChild (this);
        startActivity(intent);
    }

    public void callAssignJob(){
        Intent intent = new Intent(this, AssignJobActivity.class);

        finishFromChild (this);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // Back clears the selection and follows the Close rule; Home goes to the main screen
            // without clearing it.
            FEDController.getInstance().setJobSelected("");

            if (FEDController.getInstance()._jobsIndex == 0) {
                callMain();
            } else if (FEDController.getInstance()._jobsIndex == 1) {
                callMain();
            }

            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_HOME){
            callMain();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refills the adapter's backing list in place from the controller's jobs; the adapter is
     * created on the first call and only notified afterwards. The selected job, if any, is then
     * scrolled to by scanning the adapter for a matching ID; a null or empty selection scrolls
     * nowhere.
     */
    protected void loadJobs(){
        if (m_job == null)
            m_job = new ArrayList<Job>();

        m_job.clear();
        m_job.addAll(FEDController.getInstance().jobs);
        if (m_adapter == null) {
            m_adapter = new JobAdapter(this, R.layout.jobs, m_job);
            setListAdapter(m_adapter);
        } else {
            m_adapter.notifyDataSetChanged();
        }

        getListView().invalidate();

        String jobSelected = FEDController.getInstance().getJobSelected();
        if ((jobSelected!= null) && (jobSelected.length()>0)){
            for (int k = 0; k < m_adapter.getCount(); k++) {
                Job job = m_adapter.getItem(k);
                if ((job != null) && (job.getJobID().equals(jobSelected))){
                    setSelection(k);
                    break;
                }
            }
        }
    }

    private class JobAdapter extends ArrayAdapter<Job> {
        public JobAdapter(Context context, int textViewResourceId, ArrayList<Job> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public long getItemId(int position) {
            Job job = getItem(position);
            // Row IDs are job IDs parsed as decimal longs, so a non-numeric ID throws
            // NumberFormatException here; a null item yields 0.
            if (job != null)
                return Long.parseLong(job.getJobID());

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused when given, and R.layout.jobs is inflated only otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.jobs, null);
            }

            Job job = getItem(position);
            if (job != null) {
                TextView time = (TextView) v.findViewById(R.id.jTime);
                TextView passenger = (TextView) v.findViewById(R.id.label);

                if (time != null) {
                    // Shows the creation time as 24-hour hours and minutes, for example 14:05,
                    // without the date.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    String text = dateFormat.format(job.getCreatedDate());

                    time.setText(text);
                }

                if (passenger != null) {
                    passenger.setText(job.getPassengerName());
                }

                // A recycled row loses an earlier highlight unless its job is the selected one.
                if (job.getJobID().equals(FEDController.getInstance().getJobSelected())) {
                    v.setBackgroundColor(Color.parseColor("#FF8C00"));
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return v;
        }
    }

    private Handler _handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Codes other than those listed are ignored.
            switch(msg.what)
            {
                case 303:
                case 304:
                // These three codes only reload the list from the controller.
                case 302:
                {
                    loadJobs();
                }
                break;
                case 108:
                {
                    Job job = FEDController.getInstance().getJob(FEDController.getInstance().getJobSelected());
                    // When the stored selection finds no job but the controller holds exactly one,
                    // that job is used; for example an empty selection with a single non-NEW job
                    // still reaches payment.
                    if ((job == null) && (FEDController.getInstance().jobs.size() == 1))
                        job = FEDController.getInstance().jobs.get(0);
                    // The chosen job's status decides; anything other than NEW (offered) opens payment.
                    if ((job != null) && (job.getStatus() != Job.NEW)){
                        // The chosen job becomes the stored selection, and this class's full name
                        // travels as the parent extra.
                        FEDController.getInstance().setJobSelected(job.getJobID());
                        Intent intent = new Intent(ListJobsActivity.this, PaymentActivity.class);
                        intent.putExtra("parent", ListJobsActivity.class.getName());

                        finishFromChild (ListJobsActivity.this);
                        startActivity(intent);
                    }
                }
                break;
            }
        }
    };
}
