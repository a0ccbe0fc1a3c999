/*
 * Main job menu: each button either finishes this screen and starts another activity or calls
 * FEDController directly, after FEDController.Init has been given this activity. Every navigation
 * ends the menu before starting its target, and Back or Home return to EasyDataActivity the same
 * way. New Job and Flag share one path that records the pickup choice in FEDController and then
 * either sends the job at once or opens NewJobActivity.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class JobMenuActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_menu);

        initLayout();
    }

    private void initLayout(){
        // Runs before any listener is attached, so the controller is set up with this activity
        // before a button can reach it.
        FEDController.getInstance().Init(this);

        // One local variable is reused for every button; each listener is attached before the
        // variable is reassigned, so all ten buttons keep their own handler.
        Button btnNewJob = (Button) findViewById(R.id.btnNewJob);
        btnNewJob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoNewJobScreen(false);
            }
        });

        // Flag takes the same new-job path as New Job, but with pickUp true.
        btnNewJob = (Button) findViewById(R.id.btnFlag);
        btnNewJob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoNewJobScreen(true);
            }
        });

        btnNewJob = (Button) findViewById(R.id.btnJobs);
        btnNewJob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoJobsScreen();
            }
        });

        btnNewJob = (Button) findViewById(R.id.btnBid);
        btnNewJob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoBidScreen();
            }
        });

        btnNewJob = (Button) findViewById(R.id.btnStatus);
        btnNewJob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Status stays on this screen and hands the check to FEDController with the
                // application context.
                FEDController.getInstance().functionCheckStatus(getApplicationContext());
            }
        });

        btnNewJob = (Button) findViewById(R.id.btnChangeZone);
        btnNewJob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoChangeZoneScreen();
            }
        });

        btnNewJob = (Button) findViewById(R.id.btnCompletedJobs);
        btnNewJob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoCompletedJobsScreen();
            }
        });

        btnNewJob = (Button) findViewById(R.id.btnMessages);
        btnNewJob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoMessageMenuScreen();
            }
        });
        btnNewJob = (Button) findViewById(R.id.btnLogin);
        btnNewJob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoLoginMenuScreen();
            }
        });

        btnNewJob = (Button) findViewById(R.id.btnMain);
        btnNewJob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoMainScreen();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home leave through gotoMainScreen, so this menu is finished rather than left
        // under the main screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            gotoMainScreen();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void gotoMainScreen() {
        Intent intent = new Intent(this, EasyDataActivity.class);
        // finishFromChild on itself ends this activity before the target starts; every goto method
        // below keeps the same order.
        finishFromChild(this);
        startActivity(intent);
    }
    private void gotoNewJobScreen(boolean pickUp) {
        // sendNewJob is given the pickup choice read back from the controller rather than the
        // parameter.
        FEDController.getInstance()._newJobPickUp = pickUp;
        FEDController.getInstance()._newJobIndex = true;
        // When passengers are disabled and wheelchairs not enabled, NewJobActivity is skipped and
        // the job is sent at once with the fixed arguments shown; only a true result shows the
        // toast and opens the job list, while false leaves the menu open with no message.
        if (FEDController.getInstance()._gDisablePassengers && !FEDController.getInstance()._gEnableWheelchair){
            if (FEDController.getInstance().sendNewJob(FEDController.getInstance()._newJobPickUp, 1, false)){
                Toast.makeText(getApplicationContext(), "Sent to the base", Toast.LENGTH_LONG).show();
                gotoJobsScreen();
            }
        }
        else{
            Intent intent = new Intent(this, NewJobActivity.class);
            finishFromChild(this);
            startActivity(intent);
        }
    }
    private void gotoJobsScreen() {
        Intent intent = new Intent(this, ListJobsActivity.class);
        finishFromChild(this);
        startActivity(intent);
    }
    private void gotoBidScreen() {
        Intent intent = new Intent(this, BidActivity.class);
        finishFromChild(this);
        startActivity(intent);
    }

    private void gotoCompletedJobsScreen() {
        Intent intent = new Intent(this, CompletedJob.class);
        finishFromChild(this);
        startActivity(intent);
    }

    private void gotoChangeZoneScreen() {
        Intent intent = new Intent(this, ChangeZoneActivity.class);
        finishFromChild(this);
        startActivity(intent);
    }

    private void gotoMessageMenuScreen() {

        Intent intent = new Intent(this, MessageMenuActivity.class);

        finishFromChild (this);
        startActivity(intent);
    }

    private void gotoLoginMenuScreen() {

        Intent intent = new Intent(this, LoginMenuActivity.class);

        finishFromChild (this);
        startActivity(intent);
    }
}
