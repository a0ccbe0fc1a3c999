/*
 * Stores Job records in a single SQLite table named jobs, keyed by a text job ID, on top of
 * SQLiteOpenHelper. onCreate builds the full current schema and onUpgrade adds columns version by
 * version. getJobs reads every row back into Job objects by matching column names, and
 * addOrUpdateJob writes every Job field, updating an existing row or inserting a new one. The
 * public data methods are synchronized on the helper instance, so one call finishes before another
 * starts. Dates are kept as epoch milliseconds, with 0 standing for a null date.
 */
package com.brivivo.android.EasyData.Services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brivivo.android.EasyData.Model.Job;

import java.util.ArrayList;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Table and column names shared by onCreate, onUpgrade, getJobs and addOrUpdateJob. Renaming
     * one here changes the schema for new installs only, so an upgrade step is needed to keep
     * existing databases in step with it.
     */
    public static final String TABLE_JOBS = "jobs";
    public static final String COLUMN_JOB_ID = "job_id";
    public static final String COLUMN_PASSENGER_NAME = "passenger_name";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_VEHICLE_TYPE = "vehicle_type";
    public static final String COLUMN_TRIP_TYPE = "trip_type";
    public static final String COLUMN_PASSENGERS = "number_of_passengers";
    public static final String COLUMN_CABS = "number_of_cabs";
    public static final String COLUMN_ACCOUNT_ID = "account_id";
    public static final String COLUMN_ACCOUNT_NAME = "account_name";
    public static final String COLUMN_REFERENCE = "reference";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_PICKUP_LANDMARK = "pickup_landmark";
    public static final String COLUMN_PICKUP_ADDRESS = "pickup_address";
    public static final String COLUMN_PICKUP_CROSSSTREET = "pickup_crossstreet";
    public static final String COLUMN_PICKUP_ZONE = "pickup_zone";
    public static final String COLUMN_PICKUP_APARTMENT_NO = "pickup_apartment_no";
    public static final String COLUMN_DROPOFF_LANDMARK = "dropoff_landmark";
    public static final String COLUMN_DROPOFF_ADDRESS = "dropoff_address";
    public static final String COLUMN_DROPOFF_CROSSSTREET = "dropoff_crossstreet";
    public static final String COLUMN_DROPOFF_ZONE = "dropoff_zone";
    public static final String COLUMN_DROPOFF_APARTMENT_NO = "dropoff_apartment_no";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_PICKUP_TIME = "pickup_time";
    public static final String COLUMN_PICKUP_LATITUDE = "pickup_latitude";
    public static final String COLUMN_PICKUP_LONGITUDE = "pickup_longitude";
    public static final String COLUMN_DROPOFF_LATITUDE = "dropoff_latitude";
    public static final String COLUMN_DROPOFF_LONGITUDE = "dropoff_longitude";
    public static final String COLUMN_COMMENTS = "comments";
    public static final String COLUMN_PAYMENT_TYPE = "payment_type";
    public static final String COLUMN_FARE = "fare";
    public static final String COLUMN_EXTRAS = "extras";
    public static final String COLUMN_SUBTOTAL = "subtotal";
    public static final String COLUMN_TIP = "tip";
    public static final String COLUMN_TOTAL = "total";
    public static final String COLUMN_PAYMENT_DATA = "payment_data";
    public static final String COLUMN_APPROVAL_CODE = "approval_code";
    public static final String COLUMN_CREATED_DATE = "created_date";
    public static final String COLUMN_PICKUP_DATE = "pickup_date";
    public static final String COLUMN_DROPOFF_DATE = "dropoff_date";
    public static final String COLUMN_COMPLETED_DATE = "completed_date";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_SENT_TIME = "sent_time";
    /**
     * The last five column names were added by upgrade steps. onCreate also includes them, so
     * fresh installs already have them.
     */
    public static final String COLUMN_DISTANCE = "distance";
    public static final String COLUMN_HAS_BALANCE = "has_balance";
    public static final String COLUMN_BALANCE = "balance";

    private static final String DATABASE_NAME = "easydata.db";
    /**
     * The helper compares this with the version stored in the file and calls onUpgrade when it is
     * higher. onUpgrade has steps for versions 2 and 3 only, so the step to 4 changes nothing.
     * Raising this value needs a matching branch in onUpgrade.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Only records the name and version. The file is opened, created or upgraded on the first
     * getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Builds the whole current schema in one statement, so a new install never passes through
        // onUpgrade. Coordinates, money amounts and distance are real. Dates, sent time, status,
        // payment type and the balance flag are integers. Everything else, including counts and
        // price, is text.
        database.execSQL("create table " + TABLE_JOBS + " (" + COLUMN_JOB_ID + " text primary key, " +
                COLUMN_PASSENGER_NAME + " text, " + COLUMN_PHONE + " text, " + COLUMN_VEHICLE_TYPE + " text, " +
                COLUMN_TRIP_TYPE + " text, " + COLUMN_PASSENGERS + " text, " + COLUMN_CABS + " text, " +
                COLUMN_ACCOUNT_ID + " text, " + COLUMN_ACCOUNT_NAME + " text, " + COLUMN_REFERENCE + " text, " +
                COLUMN_PRICE + " text, " + COLUMN_PICKUP_LANDMARK + " text, " + COLUMN_PICKUP_ADDRESS + " text, " +
                COLUMN_PICKUP_CROSSSTREET + " text, " + COLUMN_PICKUP_ZONE + " text, " + COLUMN_PICKUP_APARTMENT_NO + " text, " +
                COLUMN_DROPOFF_LANDMARK + " text, " + COLUMN_DROPOFF_ADDRESS + " text, " + COLUMN_DROPOFF_CROSSSTREET + " text, " +
                COLUMN_DROPOFF_ZONE + " text, " + COLUMN_DROPOFF_APARTMENT_NO + " text, " + COLUMN_PRIORITY + " text, " +
                COLUMN_PICKUP_TIME + " text, " + COLUMN_PICKUP_LATITUDE + " real, " + COLUMN_PICKUP_LONGITUDE + " real, " +
                COLUMN_DROPOFF_LATITUDE + " real, " + COLUMN_DROPOFF_LONGITUDE + " real, " + COLUMN_COMMENTS + " text, " +
                COLUMN_PAYMENT_TYPE + " integer, " + COLUMN_FARE + " real, " + COLUMN_EXTRAS + " real, " +
                COLUMN_SUBTOTAL + " real, " + COLUMN_TIP + " real, " + COLUMN_TOTAL + " real, " +
                COLUMN_PAYMENT_DATA + " text, " + COLUMN_APPROVAL_CODE + " text, " + COLUMN_CREATED_DATE + " integer, " +
                COLUMN_PICKUP_DATE + " integer, " + COLUMN_DROPOFF_DATE + " integer, " + COLUMN_COMPLETED_DATE + " integer, " +
                COLUMN_STATUS + " integer, " + COLUMN_SENT_TIME + " integer, " + COLUMN_DISTANCE + " real, " +
                COLUMN_HAS_BALANCE + " integer, " + COLUMN_BALANCE + " real" +
                ") ");
    }

    /**
     * Called by the helper when the stored version is lower than DATABASE_VERSION, inside the
     * helper's own open sequence.
     */
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drops and recreates the table when the target version is 1 or lower. In that case the
        // loop below matches no branch, because it only starts at oldVersion + 1.
        if (newVersion <= 1) {
            database.execSQL("drop table if exists " + TABLE_JOBS);
            onCreate(database);
        }

        // Applies each version step after oldVersion in order. From 1 to 4: i=2 adds distance and
        // the balance columns, i=3 adds the apartment columns, and i=4 matches nothing. From 2 to
        // 4 only the i=3 step runs, so a column is never added twice.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            if (i == 2) {
                // The default fills existing rows with 0, which getJobs reads as distance 0.0,
                // hasBalance false and balance 0.0.
                database.execSQL("alter table " + TABLE_JOBS + " add column " + COLUMN_DISTANCE + " real default 0");
                database.execSQL("alter table " + TABLE_JOBS + " add column " + COLUMN_HAS_BALANCE + " integer default 0");
                database.execSQL("alter table " + TABLE_JOBS + " add column " + COLUMN_BALANCE + " real default 0");
            } else if (i == 3) {
                // Existing rows get an empty string rather than null in the new apartment columns.
                database.execSQL("alter table " + TABLE_JOBS + " add column " + COLUMN_PICKUP_APARTMENT_NO + " text default ''");
                database.execSQL("alter table " + TABLE_JOBS + " add column " + COLUMN_DROPOFF_APARTMENT_NO + " text default ''");
            }
        }
    }

    /**
     * Returns one Job per row, or an empty list when the table is empty. Row order is whatever
     * SQLite returns, since the query has no order by clause.
     */
    public synchronized ArrayList<Job> getJobs() {
        ArrayList<Job> jobs = new ArrayList<Job>();

        SQLiteDatabase database = getWritableDatabase();
        // select * returns columns in table order, and upgraded databases have the added columns
        // at the end. Matching columns by name below makes that order irrelevant.
        Cursor c = database.rawQuery("select * from " + TABLE_JOBS, null);
        if (c != null && c.moveToFirst()) {
            do {
                Job job = new Job();

                // Each column is matched to a setter by case-insensitive name comparison. A column
                // with no matching name is skipped, and its Job field keeps the value the Job
                // constructor gave it.
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (c.getColumnName(i).equalsIgnoreCase(COLUMN_JOB_ID)) {
                        job.setJobID(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PASSENGER_NAME)) {
                        job.setPassengerName(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PHONE)) {
                        job.setPhone(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_VEHICLE_TYPE)) {
                        job.setVehicleType(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_TRIP_TYPE)) {
                        job.setTripType(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PASSENGERS)) {
                        job.setNumPass(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_CABS)) {
                        job.setNumCabs(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_ACCOUNT_ID)) {
                        job.setAccountID(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_ACCOUNT_NAME)) {
                        job.setAccountName(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_REFERENCE)) {
                        job.setReference(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PRICE)) {
                        job.setPrice(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PICKUP_LANDMARK)) {
                        job.setpLandmark(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PICKUP_ADDRESS)) {
                        job.setpAddress(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PICKUP_CROSSSTREET)) {
                        job.setpCrossStreet(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PICKUP_ZONE)) {
                        job.setpZone(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PICKUP_APARTMENT_NO)) {
                        job.setpApartmentNo(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_DROPOFF_LANDMARK)) {
                        job.setdLandmark(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_DROPOFF_ADDRESS)) {
                        job.setdAddress(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_DROPOFF_CROSSSTREET)) {
                        job.setdCrossStreet(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_DROPOFF_ZONE)) {
                        job.setdZone(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_DROPOFF_APARTMENT_NO)) {
                        job.setdApartmentNo(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PRIORITY)) {
                        job.setPriority(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PICKUP_TIME)) {
                        job.setpTime(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PICKUP_LATITUDE)) {
                        job.setpLat(c.getDouble(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PICKUP_LONGITUDE)) {
                        job.setpLog(c.getDouble(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_DROPOFF_LATITUDE)) {
                        job.setdLat(c.getDouble(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_DROPOFF_LONGITUDE)) {
                        job.setdLog(c.getDouble(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_COMMENTS)) {
                        ArrayList<String> comments = new ArrayList<String>();
                        // Comments are stored as one newline-separated text value. Splitting it
                        // and dropping empty pieces turns "a\n\nb" into ["a", "b"], so blank lines
                        // are not kept as comments.
                        String lines[] = c.getString(i).split("\n");
                          for(int j=0; j<lines.length; j++){
                              if(lines[j].length()>0) {
                                  comments.add(lines[j]);
                              }
                          }
                        job.setComment(comments);
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PAYMENT_TYPE)) {
                        // The payment type is stored as the integer code of a char and is cast
                        // back here. For example, 67 is read back as 'C'.
                        job.setPaymentType((char) c.getInt(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_FARE)) {
                        job.setFare(c.getDouble(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_EXTRAS)) {
                        job.setExtras(c.getDouble(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_SUBTOTAL)) {
                        job.setSubTotal(c.getDouble(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_TIP)) {
                        job.setTip(c.getDouble(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_TOTAL)) {
                        job.setTotal(c.getDouble(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PAYMENT_DATA)) {
                        job.setPaymentData(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_APPROVAL_CODE)) {
                        job.setApprovalCode(c.getString(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_CREATED_DATE)) {
                        // Any value of 0 or below becomes a null date. This mirrors the write
                        // side, which stores 0 for null. A date before the epoch would also come
                        // back as null.
                        long date = c.getLong(i);
                        if (date > 0) {
                            job.setCreatedDate(new Date(date));
                        } else {
                            job.setCreatedDate(null);
                        }
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_PICKUP_DATE)) {
                        long date = c.getLong(i);
                        if (date > 0) {
                            job.setPickupDate(new Date(date));
                        } else {
                            job.setPickupDate(null);
                        }
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_DROPOFF_DATE)) {
                        long date = c.getLong(i);
                        if (date > 0) {
                            job.setDropoffDate(new Date(date));
                        } else {
                            job.setDropoffDate(null);
                        }
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_COMPLETED_DATE)) {
                        long date = c.getLong(i);
                        if (date > 0) {
                            job.setCompletedDate(new Date(date));
                        } else {
                            job.setCompletedDate(null);
                        }
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_STATUS)) {
                        job.setStatus(c.getInt(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_SENT_TIME)) {
                        // Sent time is a raw long, stored and read without any conversion to Date.
                        job.setSentTime(c.getLong(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_DISTANCE)) {
                        job.setDistance(c.getDouble(i));
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_HAS_BALANCE)) {
                        // Any non-zero value counts as true, which matches the 1 or 0 written for
                        // the boolean in addOrUpdateJob.
                        job.setHasBalance(c.getInt(i) == 0 ? false : true);
                    } else if (c.getColumnName(i).equalsIgnoreCase(COLUMN_BALANCE)) {
                        job.setBalance(c.getDouble(i));
                    }
                }

                jobs.add(job);
            } while (c.moveToNext());
        }
        // The cursor is closed after the last row, including when it had no rows.
        if (c != null) {
            c.close();
        }
        Log.i("EasyData", "Load jobs " + jobs.size());
        return jobs;
    }

    /**
     * Upserts by job ID. The ID is added to the values only on insert, so an update never rewrites
     * the primary key. Every column is written on every call, so a null getter clears the stored
     * value.
     */
    public synchronized void addOrUpdateJob(Job job) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_PASSENGER_NAME, job.getPassengerName());
        values.put(COLUMN_PHONE, job.getPhone());
        values.put(COLUMN_VEHICLE_TYPE, job.getVehicleType());
        values.put(COLUMN_TRIP_TYPE, job.getTripType());
        values.put(COLUMN_PASSENGERS, job.getNumPass());
        values.put(COLUMN_CABS, job.getNumCabs());
        values.put(COLUMN_ACCOUNT_ID, job.getAccountID());
        values.put(COLUMN_ACCOUNT_NAME, job.getAccountName());
        values.put(COLUMN_REFERENCE, job.getReference());
        values.put(COLUMN_PRICE, job.getPrice());
        values.put(COLUMN_PICKUP_LANDMARK, job.getpLandmark());
        values.put(COLUMN_PICKUP_ADDRESS, job.getpAddress());
        values.put(COLUMN_PICKUP_CROSSSTREET, job.getpCrossStreet());
        values.put(COLUMN_PICKUP_ZONE, job.getpZone());
        values.put(COLUMN_PICKUP_APARTMENT_NO, job.getpApartmentNo());
        values.put(COLUMN_DROPOFF_LANDMARK, job.getdLandmark());
        values.put(COLUMN_DROPOFF_ADDRESS, job.getdAddress());
        values.put(COLUMN_DROPOFF_CROSSSTREET, job.getdCrossStreet());
        values.put(COLUMN_DROPOFF_ZONE, job.getdZone());
        values.put(COLUMN_DROPOFF_APARTMENT_NO, job.getdApartmentNo());
        values.put(COLUMN_PRIORITY, job.getPriority());
        values.put(COLUMN_PICKUP_TIME, job.getpTime());
        values.put(COLUMN_PICKUP_LATITUDE, job.getpLat());
        values.put(COLUMN_PICKUP_LONGITUDE, job.getpLog());
        values.put(COLUMN_DROPOFF_LATITUDE, job.getdLat());
        values.put(COLUMN_DROPOFF_LONGITUDE, job.getdLog());
        // Whatever getComments returns is stored as the comments text. getJobs later splits that
        // text on newlines to rebuild the list.
        values.put(COLUMN_COMMENTS, job.getComments());
        // The char is stored as its integer code, which getJobs casts back to a char.
        values.put(COLUMN_PAYMENT_TYPE, (int) job.getPaymentType());
        values.put(COLUMN_FARE, job.getFare());
        values.put(COLUMN_EXTRAS, job.getExtras());
        values.put(COLUMN_SUBTOTAL, job.getSubTotal());
        values.put(COLUMN_TIP, job.getTip());
        values.put(COLUMN_TOTAL, job.getTotal());
        values.put(COLUMN_PAYMENT_DATA, job.getPaymentData());
        values.put(COLUMN_APPROVAL_CODE, job.getApprovalCode());
        // A null date is stored as 0, which getJobs maps back to null. A real date keeps its
        // millisecond value.
        values.put(COLUMN_CREATED_DATE, job.getCreatedDate() == null ? 0 : job.getCreatedDate().getTime());
        values.put(COLUMN_PICKUP_DATE, job.getPickupDate() == null ? 0 : job.getPickupDate().getTime());
        values.put(COLUMN_DROPOFF_DATE, job.getDropoffDate() == null ? 0 : job.getDropoffDate().getTime());
        values.put(COLUMN_COMPLETED_DATE, job.getCompletedDate() == null ? 0 : job.getCompletedDate().getTime());
        values.put(COLUMN_STATUS, job.getStatus());
        values.put(COLUMN_SENT_TIME, job.getSentTime());
        values.put(COLUMN_DISTANCE, job.getDistance());
        // SQLite stores the boolean as 1 or 0 in the integer column.
        values.put(COLUMN_HAS_BALANCE, job.hasBalance());
        values.put(COLUMN_BALANCE, job.getBalance());

        SQLiteDatabase database = getWritableDatabase();
        // Checks whether a row with this ID exists, using a bound parameter so the ID is never
        // spliced into the SQL text. Only the ID column is fetched because only the row count
        // matters.
        Cursor c = database.query(TABLE_JOBS, new String[]{COLUMN_JOB_ID}, COLUMN_JOB_ID + " = ?", new String[]{job.getJobID()}, null, null, null);
        // A null cursor or a count of zero both lead to the insert path.
        boolean stored = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        // Checking and then writing are not one SQL statement. They stay together only because the
        // method is synchronized on this helper, which other helper instances on the same file
        // would not share.
        if (stored) {
            database.update(TABLE_JOBS, values, COLUMN_JOB_ID + " = ?", new String[]{job.getJobID()});
            Log.i("EasyData", "Update job " + job.getJobID());
        } else {
            values.put(COLUMN_JOB_ID, job.getJobID());
            // SQLiteDatabase.insert reports failure, such as a duplicate key, by returning -1
            // rather than throwing. That result is not checked, so the log line below prints
            // either way.
            database.insert(TABLE_JOBS, null, values);
            Log.i("EasyData", "Insert a new job " + job.getJobID());
        }
        // Closes the connection opened by getWritableDatabase. The next call to any method reopens
        // it.
        database.close();
    }

    /**
     * Deletes the row with this ID. No matching row means nothing is deleted and nothing is
     * reported, though the log line still prints.
     */
    public synchronized void deleteJob(String jobID) {

        SQLiteDatabase database = getWritableDatabase();
        database.delete(TABLE_JOBS, COLUMN_JOB_ID + " = ?", new String[]{jobID});
        database.close();
        Log.i("EasyData", "Delete job " + jobID);
    }
    /**
     * Passing a null where clause deletes every row but keeps the table and its schema.
     */
    public synchronized void deleteAllJobs() {
        SQLiteDatabase database = getWritableDatabase();
        database.delete(TABLE_JOBS, null, null);
        database.close();
        Log.i("EasyData", "Delete all jobs");
    }
}
