/*
 * Turns a Job into multi-line, human-readable text. Each non-empty field becomes one "Label:
 * value" line, in a fixed order. Any comments are joined into a single last line. A null job gives
 * an empty string.
 */
package com.brivivo.android.EasyData.Utilities;

import com.brivivo.android.EasyData.Model.Job;

import java.text.SimpleDateFormat;

public class JobUtil {
    /**
     * Every string getter used with length() must return non-null, or this throws
     * NullPointerException. The created date may be null and is then left out. Empty strings leave
     * their line out.
     */
    public static String displayJob(Job job) {
        if (job == null)
            return "";

        // Joins the comment list. The first entry is taken as it is, and each later one gets a ",
        // " prefix, so ["Wait","Gate 2"] becomes "Wait, Gate 2".
        String comment = "";
        if (job.getComment() != null && job.getComment().size() > 0) {
            int cmSize = job.getComment().size();

            for (int i = 0; i < cmSize; i++)
                if (comment == "") comment += job.getComment().get(i);
                else comment += ", " + job.getComment().get(i);
        }

        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the default locale and time zone.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Job ID is always printed. Every line ends in "\n" except the comment line, so the text
        // has a trailing newline only when there is no comment. For example, ID 7 with only the
        // name "Ann" gives "Job ID: 7\nName: Ann\n". A coordinate line is left out only when both
        // latitude and longitude are exactly 0, so a pair with one zero is still shown.
        return "Job ID: " + job.getJobID() + "\n"
                + (job.getPassengerName().length() > 0 ? "Name: " + job.getPassengerName() + "\n" : "")
                + (job.getEmail().length() > 0 ? "Email: " + job.getEmail() + "\n" : "")
                + (job.getCreatedDate() != null ? "Time: " + ft.format(job.getCreatedDate()) + "\n" : "")
                + (job.getPhone().length() > 0 ? "Phone: " + job.getPhone() + "\n" : "")
                + (job.getVehicleType().length() > 0 ? "Vehicle Type: " + job.getVehicleType() + "\n" : "")
                + (job.getTripType().length() > 0 ? "Trip Type: " + job.getTripType() + "\n" : "")
                + (job.getNumPass().length() > 0 ? "Number of Passengers: " + job.getNumPass() + "\n" : "")
                + (job.getNumCabs().length() > 0 ? "Number of Cabs: " + job.getNumCabs() + "\n" : "")
                + (job.getAccountID().length() > 0 ? "Account ID: " + job.getAccountID() + "\n" : "")
                + (job.getAccountName().length() > 0 ? "Account Name: " + job.getAccountName() + "\n" : "")
                + (job.getReference().length() > 0 ? "Reference: " + job.getReference() + "\n" : "")
                + (job.getPrice().length() > 0 ? "Fare: " + job.getPrice() + "\n" : "")
                + (job.getpLandmark().length() > 0 ? "Pick up Landmark: " + job.getpLandmark() + "\n" : "")
                + (job.getpAddress().length() > 0 ? "Pick up Address: " + job.getpAddress() + "\n" : "")
                + (job.getpApartmentNo().length() > 0 ? "Pick up Apartment No: " + job.getpApartmentNo() + "\n" : "")
                + (job.getpCrossStreet().length() > 0 ? "Pick up Cross-Street: " + job.getpCrossStreet() + "\n" : "")
                + (job.getpZone().length() > 0 ? "Pick up Zone: " + job.getpZone() + "\n" : "")
                + ((job.getpLat() == 0 && job.getpLog() == 0 ? "" : "Pick up Coordinate: " + job.getpLat() + " - " + job.getpLog() + "\n"))
                + (job.getdLandmark().length() > 0 ? "Drop off Landmark: " + job.getdLandmark() + "\n" : "")
                + (job.getdAddress().length() > 0 ? "Drop off Address: " + job.getdAddress() + "\n" : "")
                + (job.getdApartmentNo().length() > 0 ? "Drop off Apartment No: " + job.getdApartmentNo() + "\n" : "")
                + (job.getdCrossStreet().length() > 0 ? "Drop off Cross-Street: " + job.getdCrossStreet() + "\n" : "")
                + (job.getdZone().length() > 0 ? "Drop off Zone: " + job.getdZone() + "\n" : "")
                + (job.getdLat() == 0 && job.getdLog() == 0 ? "" : "Drop off Coordinate: " + job.getdLat() + " - " + job.getdLog() + "\n")
                + (job.getPriority().length() > 0 ? "Priority: " + job.getPriority() + "\n" : "")
                + (job.getpTime().length() > 0 ? "Pick up Time: " + job.getpTime() + "\n" : "")
                + (comment.length() > 0 ? "Comment: " + comment : "");
    }
}
