package com.brivivo.android.EasyData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivo.android.EasyData.Model.Job;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.BaseServer;

/** The jobs of the base link, through the real screens, against the dispatch base stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaseLinkTest {
	private BaseServer base;
	private FEDController c;
	private Activity main;

	@Before
	public void start() throws Exception {
		base = BaseServer.start();
		base.setKey("road");
		restart();
	}

	@After
	public void stop() {
		base.stop();
	}

	// A new app process: a fresh controller, set up from this app's stored settings and jobs
	private void restart() throws Exception {
		Field instance = FEDController.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		DatagramSocket free = new DatagramSocket(0);
		int listenPort = free.getLocalPort();
		free.close();
		RuntimeEnvironment.getApplication().getSharedPreferences("EasyData", 0).edit().putString("ServiceURL", base.url())
				.putString("BaseIp", "127.0.0.1").putString("Port", "" + base.udpPort()).putString("ListenPort", "" + listenPort)
				.putString("EncryptionKey", "road").putString("VehicleID", "12").commit();
		main = Robolectric.buildActivity(EasyDataActivity.class).setup().get();
		c = FEDController.getInstance();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
	}

	private static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// Clicks a button and follows to the screen it opens
	private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		from.findViewById(button).performClick();
		return follow(from, screen);
	}

	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static void type(Activity a, int field, String text) {
		((TextView) a.findViewById(field)).setText(text);
	}

	private static String text(Activity a, int view) {
		return ((TextView) a.findViewById(view)).getText().toString();
	}

	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// Taps the row of a list and follows to the screen it opens (or to none)
	private static <T extends Activity> T tap(ListActivity list, int row, Class<T> screen) {
		shadowOf(list.getListView()).performItemClick(row);
		return screen == null ? null : follow(list, screen);
	}

	private static int row(ListActivity list, long jobId) {
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			if (((Job) list.getListAdapter().getItem(i)).getJobID().equals("" + jobId))
				return i;
		return -1;
	}

	private Job job(long id) {
		return c.getJob("" + id);
	}

	private void take(long... ids) throws InterruptedException {
		for (long id : ids) {
			waitFor(() -> job(id) != null);
			c.sendTakeJob(id);
			waitFor(() -> job(id).getStatus() == Job.ASSIGNED);
		}
	}

	private void checkIn() throws InterruptedException {
		c.SendCheck(main, true, false, false, false, 7, "", 0, "");
		waitForToast("Driver 7 checked in on vehicle 12");
	}

	@Test
	public void checkInAsksDriverVehicleMileageAndPin() throws Exception {
		c._gChangeVehicle = true;
		c._gMileageInput = true;
		c._gEnableCheckinPIN = true;
		Activity checkIn = open(open(main, R.id.btnLogin, LoginMenuActivity.class), R.id.btnCheckIn, CheckInActivity.class);
		type(checkIn, R.id.txtDriverID, "x");
		checkIn.findViewById(R.id.ok).performClick();
		assertEquals("Driver ID is invalid.", ShadowToast.getTextOfLatestToast());
		type(checkIn, R.id.txtDriverID, "7");
		type(checkIn, R.id.txtVehicleID, "");
		checkIn.findViewById(R.id.ok).performClick();
		assertEquals("Vehicle ID is invalid.", ShadowToast.getTextOfLatestToast());
		type(checkIn, R.id.txtVehicleID, "15");
		type(checkIn, R.id.txtMileage, "20,5");
		checkIn.findViewById(R.id.ok).performClick();
		assertEquals("The mileage is invalid.", ShadowToast.getTextOfLatestToast());
		type(checkIn, R.id.txtMileage, "20500");
		type(checkIn, R.id.txtPIN, "0000");
		checkIn.findViewById(R.id.ok).performClick();
		waitForToast("Wrong PIN for driver 7");
		type(checkIn, R.id.txtPIN, "1234");
		checkIn.findViewById(R.id.ok).performClick();
		waitForToast("Driver 7 checked in on vehicle 15");
		assertTrue(base.vehicle("15").checkedIn);
		assertEquals(7, base.vehicle("15").driver);
		assertEquals(20500f, base.vehicle("15").mileage, 0);
		assertEquals("15", c._gVehicleID);
		Activity after = follow(checkIn, EasyDataActivity.class);
		assertEquals("Checked in, booked out", text(after, R.id.txtStatus));
	}

	@Test
	public void checkOutIsRecordedAndTheStatusLineFollows() throws Exception {
		checkIn();
		Activity checkedIn = Robolectric.buildActivity(EasyDataActivity.class).setup().get();
		assertEquals("Checked in, booked out", text(checkedIn, R.id.txtStatus));
		Activity checkOut = open(open(checkedIn, R.id.btnLogin, LoginMenuActivity.class), R.id.btnCheckOut, CheckOutActivity.class);
		checkOut.findViewById(R.id.ok).performClick();
		waitForToast("Driver 7 checked out of vehicle 12");
		assertFalse(base.vehicle("12").checkedIn);
		assertEquals("Checked out, booked out", text(follow(checkOut, EasyDataActivity.class), R.id.txtStatus));
	}

	@Test
	public void bookInBookOutAndAShortBreakThatEndsByItself() throws Exception {
		checkIn();
		Activity login = open(main, R.id.btnLogin, LoginMenuActivity.class);
		login.findViewById(R.id.btnBookIn).performClick();
		waitForToast("Booked in zone 1, position 1 of 1");
		assertTrue(base.vehicle("12").bookedIn);
		Activity bookedIn = follow(login, EasyDataActivity.class);
		assertEquals("Checked in, booked in", text(bookedIn, R.id.txtStatus));
		login = open(bookedIn, R.id.btnLogin, LoginMenuActivity.class);
		login.findViewById(R.id.btnBookOut).performClick();
		waitForToast("Booked out of zone 1");
		assertFalse(base.vehicle("12").bookedIn);
		login = open(follow(login, EasyDataActivity.class), R.id.btnLogin, LoginMenuActivity.class);
		login.findViewById(R.id.btnTempBookOut).performClick();
		waitForToast("Booked out of zone 1");
		assertTrue(c.ShortBreakEnabled);
		c.ShortBreakDT -= c._gShortBreak * 60000;
		waitForToast("Booked in zone 1, position 1 of 1");
		assertTrue(base.vehicle("12").bookedIn);
		assertFalse(c.ShortBreakEnabled);
	}

	@Test
	public void changeZoneShowsTheZoneAndQueuePosition() throws Exception {
		checkIn();
		Activity zone = open(open(main, R.id.btnJobs, JobMenuActivity.class), R.id.btnChangeZone, ChangeZoneActivity.class);
		type(zone, R.id.txtZone, "2");
		zone.findViewById(R.id.ok).performClick();
		waitForToast("Booked in zone 2, position 1 of 1");
		assertEquals("2", base.vehicle("12").zone);
		assertTrue(c._gBookInOut);
	}

	@Test
	public void statusShowsTheBasesAnswer() throws Exception {
		checkIn();
		open(main, R.id.btnJobs, JobMenuActivity.class).findViewById(R.id.btnStatus).performClick();
		waitForToast("Vehicle 12, driver 7: checked in, booked out, 0 job(s)");
	}

	@Test
	public void newJobAndFlagJobAppearInTheJobList() throws Exception {
		checkIn();
		c._gEnableWheelchair = true;
		Activity newJob = open(open(main, R.id.btnJobs, JobMenuActivity.class), R.id.btnNewJob, NewJobActivity.class);
		((Spinner) newJob.findViewById(R.id.spinner)).setSelection(2);
		ShadowLooper.idleMainLooper();
		ListJobsActivity list = open(newJob, R.id.btnWheelchair, ListJobsActivity.class);
		waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
		Job job = (Job) list.getListAdapter().getItem(0);
		assertEquals("New job", job.getPassengerName());
		assertEquals("3", job.getNumPass());
		assertEquals("Wheelchair", job.getVehicleType());
		assertEquals(Job.ASSIGNED, job.getStatus());

		c._gDisablePassengers = true;
		c._gEnableWheelchair = false;
		ListJobsActivity list2 = open(open(main, R.id.btnJobs, JobMenuActivity.class), R.id.btnFlag, ListJobsActivity.class);
		waitFor(() -> list2.getListAdapter() != null && list2.getListAdapter().getCount() == 2);
		Job flag = c.jobs.get(1);
		assertEquals("Street pick-up", flag.getPassengerName());
		assertEquals(Job.LOADED, flag.getStatus());
	}
}
