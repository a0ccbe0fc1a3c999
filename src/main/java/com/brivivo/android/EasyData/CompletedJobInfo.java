/*
 * Shows the completed job picked in CompletedJob as one multi-line text block. It reads the list,
 * position and ID from the controller and renders only when that position exists and holds the
 * same ID. Empty string fields and zero-zero coordinates are left out. Close and Back clear
 * _iscJobSelected and return to the list, while Home goes to the main screen.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivivo.android.EasyData.Model.Job;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CompletedJobInfo extends Activity {
	private TextView completedJob;
	
 	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.completedjobinfo);
        FEDController.getInstance().Init(this);
        
        completedJob = (TextView) findViewById(R.id.cJobInfo);
        // Text size comes from the controller's _gTextSize, in scaled pixels.
        completedJob.setTextSize(TypedValue.COMPLEX_UNIT_SP, FEDController.getInstance()._gTextSize);

        loadCompletedJob();

        Button btnClose = (Button) findViewById(R.id.cJobInfoClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			FEDController.getInstance()._iscJobSelected = false;
    			callCompletedJob();
    		}
		});
    }
 	
 	public void loadCompletedJob(){
 		ArrayList<Job> jobs;
 		jobs = FEDController.getInstance().completedJobs;
 		int po = FEDController.getInstance()._cjobPoSelected;
 		String id = FEDController.getInstance()._cjobSelected;
 		// The stored position must fall inside the list; otherwise the text view keeps its layout
 		// content.
 		if(jobs.size()>0 && jobs.size()>po){
 			Job job = jobs.get(po);

 			if (job != null) {	
 				// If the list has changed and a different job now sits at that position, nothing
 				// is rendered.
 				if(job.getJobID().equals(id)){
		 			String info = "";
		 			String comments = "";
		 			
		 			if(job.getComment() != null){
		 				if(job.getComment().size() > 0){
		 					int count = job.getComment().size();
			 				for(int idx=0; idx<count; idx++){
			 					// The first comment goes in without a separator and later ones
			 					// after ", ", so ["wait", "bags"] becomes "wait, bags".
			 					if(comments == ""){
			 						comments += job.getComment().get(idx);
			 					}else{
			 						comments += ", " + job.getComment().get(idx);
			 					}
			 				}
		 				}
		 			}
		 			
		 			// Other payment types leave pt empty; it is printed only when the type is not
		 			// PAYMENT_UNKNOWN.
		 			String pt = "";
		 			if(job.getPaymentType() == Job.PAYMENT_CASH){
		 				pt = "CASH";
		 			}else if(job.getPaymentType() == Job.PAYMENT_CREDIT_CARD){
		 				pt = "CREDIT CARD";
		 			}else if(job.getPaymentType() == Job.PAYMENT_ACCOUNT){
		 				pt = "ACCOUNT";
		 			}else if(job.getPaymentType() == Job.PAYMENT_COUPON){
		 				pt = "COUPON";
		 			}else if(job.getPaymentType() == Job.PAYMENT_OTHER){
		 				pt = "OTHER";
		 			}
					
					// Formats the creation time with the default locale; the completion time below
					// uses Android's DateFormat with the same pattern.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					// Each later line is "Label: value\n", added only when the value is non-empty;
					// length() is called on every getter result, so these fields must be non-null
					// here.
					info = "Job ID: " + job.getJobID() + "\n";
					info = (job.getPassengerName().length() > 0) ? info + "Name: " + job.getPassengerName() + "\n" : info;
					info = (job.getCreatedDate() != null) ? info + "Time: " + sdf.format(job.getCreatedDate()) + "\n" : info;
					info = (job.getPhone().length() > 0) ? info + "Phone: " + job.getPhone() + "\n" : info;
					info = (job.getVehicleType().length() > 0) ? info + "Vehicle Type: " + job.getVehicleType() + "\n" : info;
					info = (job.getTripType().length() > 0) ? info + "Trip Type: " + job.getTripType() + "\n" : info;
					info = (job.getNumPass().length() > 0) ? info + "Number of Passengers: " + job.getNumPass() + "\n" : info;
					info = (job.getNumCabs().length() > 0) ? info + "Number of Cabs: " + job.getNumCabs() + "\n" : info;
					info = (job.getAccountID().length() > 0) ? info + "Account ID: " + job.getAccountID() + "\n" : info;
					info = (job.getAccountName().length() > 0) ? info + "Account Name: " + job.getAccountName() + "\n" : info;
					info = (job.getReference().length() > 0) ? info + "Reference: " + job.getReference() + "\n" : info;
					info = (job.getPrice().length() > 0) ? info + "Price: " + job.getPrice() + "\n" : info;
					info = (job.getpLandmark().length() > 0) ? info + "Pick up Landmark: " + job.getpLandmark() + "\n" : info;
					info = (job.getpAddress().length() > 0) ? info + "Pick up Address: " + job.getpAddress() + "\n" : info;
					info = (job.getpApartmentNo().length() > 0) ? info + "Pick up Apartment No: " + job.getpApartmentNo() + "\n" : info;
					info = (job.getpCrossStreet().length() > 0) ? info + "Pick up Cross-Street: " + job.getpCrossStreet() + "\n" : info;
					info = (job.getpZone().length() > 0) ? info + "Pick up Zone: " + job.getpZone() + "\n" : info;
					// Omitted only when both components are 0, so a point with just one zero
					// component is still printed.
					info = (job.getpLat() == 0 && job.getpLog() == 0) ? info + "" : info + "Pick up Coordinate: " + job.getpLat() + " - " + job.getpLog() + "\n";
					info = (job.getdLandmark().length() > 0) ? info + "Drop off Landmark: " + job.getdLandmark() + "\n" : info;
					info = (job.getdAddress().length() > 0) ? info + "Drop off Address: " + job.getdAddress() + "\n" : info;
					info = (job.getdApartmentNo().length() > 0) ? info + "Drop off Apartment No: " + job.getdApartmentNo() + "\n" : info;
					info = (job.getdCrossStreet().length() > 0) ? info + "Drop off Cross-Street: " + job.getdCrossStreet() + "\n" : info;
					info = (job.getdZone().length() > 0) ? info + "Drop off Zone: " + job.getdZone() + "\n" : info;
					info = (job.getdLat() == 0 && job.getdLog() == 0) ? info + "" : info + "Drop off Coordinate: " + job.getdLat() + " - " + job.getdLog() + "\n";
		 			info = (job.getPriority().length() > 0) ? info + "Priority: " + job.getPriority() + "\n" : info;
		 			info = (job.getpTime().length() > 0) ? info + "Pick up Time: " + job.getpTime() + "\n" : info;
					// The status line is always added, with the completion time after "at".
					info = info + "Status: " + job.getStatusText() + " at " + DateFormat.format("yyyy-MM-dd HH:mm:ss", job.getCompletedDate()) + "\n";
					// The payment breakdown is shown only for status FINISHED. Within it, amounts of 0 or
					// less are left out.
					if (job.getStatus() == Job.FINISHED) {
						info = (job.getPaymentType() != Job.PAYMENT_UNKNOWN) ? info + "Payment type: " + pt + "\n" : info;
						info = (job.getFare() > 0) ? info + "Fare: " + job.getFare() + "\n" : info;
						info = (job.getExtras() > 0) ? info + "Extras: " + job.getExtras() + "\n" : info;
						info = (job.getSubTotal() > 0) ? info + "Subtotal: " + job.getSubTotal() + "\n" : info;
						info = (job.getTax() > 0) ? info + "Tax: " + job.getTax() + "\n" : info;
						info = (job.getTip() > 0) ? info + "Tip: " + job.getTip() + "\n" : info;
						info = (job.getTotal() > 0) ? info + "Total: " + job.getTotal() + "\n" : info;
					}
					// Comments come last and have no trailing newline.
					info = (comments.length() > 0) ? info + "Comment: " + comments : info;


					// Text is set only on this matched path.
					completedJob.setText(info);
 				}
 			}
 		}
 	}
 	
 	/**
 	 * Back clears the selection flag the same way Close does; Home leaves it set.
 	 */
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		FEDController.getInstance()._iscJobSelected = false;
    		callCompletedJob();
            return true;
    	}
    	if (keyCode == KeyEvent.KEYCODE_HOME){
    		callMain();
            return true;
    	}
        return super.onKeyDown(keyCode, event);
    }
 	
 	public void callMain(){
	   	final Intent intent = new Intent(this, EasyDataActivity.class);
	   	finishFromChild(CompletedJobInfo.this);
	   	// The screen finishes before the main screen starts, so Back from there does not return
	   	// here.
	   	startActivity(intent);
	}
 	
 	public void callCompletedJob(){
	   	final Intent intent = new Intent(this, CompletedJob.class);
	   	finishFromChild(CompletedJobInfo.this);
	   	// The list screen is started fresh, so it reloads and highlights by the controller's
	   	// stored _cjobSelected.
	   	startActivity(intent);
	}
}
