/*
 * Exercises the app's exchanges with the dispatch base end to end. Each test taps real activities
 * under Robolectric and checks both the toasts and screens the app shows and the state BaseServer
 * records. Every test gets a new BaseServer keyed "road" and an app restarted against it, and the
 * server is stopped afterwards, so no test sees another test's vehicles, jobs or messages. Answers
 * from the base arrive asynchronously, so checks on them go through waitFor or waitForToast, while
 * checks the screens make on their own are asserted at once.
 */
package com.brivivo.android.EasyData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.brivivo.android.EasyData.Screens.checkIn;
import static com.brivivo.android.EasyData.Screens.follow;
import static com.brivivo.android.EasyData.Screens.later;
import static com.brivivo.android.EasyData.Screens.open;
import static com.brivivo.android.EasyData.Screens.take;
import static com.brivivo.android.EasyData.Screens.text;
import static com.brivivo.android.EasyData.Screens.type;
import static com.brivivo.android.EasyData.Screens.useBase;
import static com.brivivo.android.EasyData.Screens.waitFor;
import static com.brivivo.android.EasyData.Screens.yes;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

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


import stubs.BaseServer;

/** The jobs of the base link, through the real screens, against the dispatch base stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaseLinkTest {
	/**
	 * Created per test in start, and read by the tests both to push offers, cancels and messages
	 * and to inspect what the app sent.
	 */
	private BaseServer base;
	private FEDController c;
	private Activity main;

	@Before
	public void start() throws Exception {
		base = BaseServer.start();
		// The same key, "road", is handed to useBase in restart.
		base.setKey("road");
		restart();
	}

	@After
	public void stop() {
		// Stops the server this test started, so the next test begins with its own.
		base.stop();
	}

	// A new app process: a fresh controller, set up from this app's stored settings and jobs
	private void restart() throws Exception {
		// Must run before the main screen is built, so that screen comes up in the reset app
		// rather than the previous one.
		Screens.restart();
		useBase(base, "road");
		main = Robolectric.buildActivity(EasyDataActivity.class).setup().get();
		// Rebound on every restart, so tests that restart partway through read the controller in
		// use afterwards.
		c = FEDController.getInstance();
	}

	private static void waitForToast(String text) throws InterruptedException {
		// Comparing as text.equals(latest) handles the case where no toast has been shown yet
		// (null) without throwing, and it keeps waiting until that exact text appears.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// Taps the row of a list and follows to the screen it opens (or to none)
	private static <T extends Activity> T tap(ListActivity list, int row, Class<T> screen) {
		// The click goes through the list view, so the screen's own item handler runs just as for
		// a real tap.
		shadowOf(list.getListView()).performItemClick(row);
		// Passing null only selects the row, for screens whose next step is a button on the same
		// list.
		return screen == null ? null : follow(list, screen);
	}

	private static int row(ListActivity list, long jobId) {
		// A linear scan that compares the string job IDs with the numeric ID from the server. It
		// returns -1 when the job is absent, so callers wait for >= 0 to see a job arrive and < 0
		// to see it go.
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			if (((Job) list.getListAdapter().getItem(i)).getJobID().equals("" + jobId))
				return i;
		return -1;
	}

	private Job job(long id) {
		// Null once the app no longer holds the job, e.g. after a reject, cancel or no-show.
		return c.getJob("" + id);
	}

	@Test
	public void checkInAsksDriverVehicleMileageAndPin() throws Exception {
		// These three flags add the vehicle, mileage and PIN fields and their checks to the
		// check-in screen.
		c._gChangeVehicle = true;
		c._gMileageInput = true;
		c._gEnableCheckinPIN = true;
		Activity checkIn = open(open(main, R.id.btnLogin, LoginMenuActivity.class), R.id.btnCheckIn, CheckInActivity.class);
		type(checkIn, R.id.txtDriverID, "x");
		checkIn.findViewById(R.id.ok).performClick();
		// Input checks made on the device show their toast at once, so they are asserted directly;
		// the base's answers further down need waitForToast.
		assertEquals("Driver ID is invalid.", ShadowToast.getTextOfLatestToast());
		type(checkIn, R.id.txtDriverID, "7");
		type(checkIn, R.id.txtVehicleID, "");
		checkIn.findViewById(R.id.ok).performClick();
		assertEquals("Vehicle ID is invalid.", ShadowToast.getTextOfLatestToast());
		type(checkIn, R.id.txtVehicleID, "15");
		// A comma decimal is refused, while 20500 is accepted and comes back at the base as
		// 20500f.
		type(checkIn, R.id.txtMileage, "20,5");
		checkIn.findViewById(R.id.ok).performClick();
		assertEquals("The mileage is invalid.", ShadowToast.getTextOfLatestToast());
		type(checkIn, R.id.txtMileage, "20500");
		type(checkIn, R.id.txtPIN, "0000");
		checkIn.findViewById(R.id.ok).performClick();
		// The PIN is judged by the base, so a wrong PIN is reported only after a round trip.
		waitForToast("Wrong PIN for driver 7");
		type(checkIn, R.id.txtPIN, "1234");
		checkIn.findViewById(R.id.ok).performClick();
		waitForToast("Driver 7 checked in on vehicle 15");
		assertTrue(base.vehicle("15").checkedIn);
		assertEquals(7, base.vehicle("15").driver);
		// A delta of 0 requires the exact stored float.
		assertEquals(20500f, base.vehicle("15").mileage, 0);
		assertEquals("15", c._gVehicleID);
		// A successful check-in returns to the main screen, whose status line must now show the
		// new state.
		Activity after = follow(checkIn, EasyDataActivity.class);
		assertEquals("Checked in, booked out", text(after, R.id.txtStatus));
	}

	@Test
	public void checkOutIsRecordedAndTheStatusLineFollows() throws Exception {
		// The helper checks driver 7 in on vehicle 12, which the rest of this class relies on.
		checkIn(main);
		// A fresh main screen is built so the status is read as a newly created screen shows it
		// after check-in.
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
		checkIn(main);
		Activity login = open(main, R.id.btnLogin, LoginMenuActivity.class);
		login.findViewById(R.id.btnBookIn).performClick();
		// The toast reports both the zone and the queue position the base assigned.
		waitForToast("Booked in zone 1, position 1 of 1");
		assertTrue(base.vehicle("12").bookedIn);
		Activity bookedIn = follow(login, EasyDataActivity.class);
		assertEquals("Checked in, booked in", text(bookedIn, R.id.txtStatus));
		login = open(bookedIn, R.id.btnLogin, LoginMenuActivity.class);
		login.findViewById(R.id.btnBookOut).performClick();
		waitForToast("Booked out of zone 1");
		assertFalse(base.vehicle("12").bookedIn);
		login = open(follow(login, EasyDataActivity.class), R.id.btnLogin, LoginMenuActivity.class);
		// A temporary book-out starts a short break, which the next assertion confirms through
		// ShortBreakEnabled.
		login.findViewById(R.id.btnTempBookOut).performClick();
		waitForToast("Booked out of zone 1");
		assertTrue(c.ShortBreakEnabled);
		// Moves the break start back by its full length (minutes × 60000 ms; with a 5-minute
		// break, 300000) so the break counts as over. The app then books back in by itself, with
		// no tap.
		c.ShortBreakDT -= c._gShortBreak * 60000;
		waitForToast("Booked in zone 1, position 1 of 1");
		assertTrue(base.vehicle("12").bookedIn);
		assertFalse(c.ShortBreakEnabled);
	}

	@Test
	public void changeZoneShowsTheZoneAndQueuePosition() throws Exception {
		checkIn(main);
		Activity zone = open(open(main, R.id.btnJobs, JobMenuActivity.class), R.id.btnChangeZone, ChangeZoneActivity.class);
		// Changing the zone also books the vehicle in, as the check on _gBookInOut shows.
		type(zone, R.id.txtZone, "2");
		zone.findViewById(R.id.ok).performClick();
		waitForToast("Booked in zone 2, position 1 of 1");
		assertEquals("2", base.vehicle("12").zone);
		assertTrue(c._gBookInOut);
	}

	@Test
	public void statusShowsTheBasesAnswer() throws Exception {
		checkIn(main);
		open(main, R.id.btnJobs, JobMenuActivity.class).findViewById(R.id.btnStatus).performClick();
		// The toast is built from the base's reply, including the job count for the vehicle.
		waitForToast("Vehicle 12, driver 7: checked in, booked out, 0 job(s)");
	}

	@Test
	public void newJobAndFlagJobAppearInTheJobList() throws Exception {
		checkIn(main);
		// Turns on the wheelchair button on the new-job screen.
		c._gEnableWheelchair = true;
		Activity newJob = open(open(main, R.id.btnJobs, JobMenuActivity.class), R.id.btnNewJob, NewJobActivity.class);
		((Spinner) newJob.findViewById(R.id.spinner)).setSelection(2);
		// Runs the spinner's pending selection handling before the button is pressed; index 2
		// yields 3 passengers, as asserted below.
		ShadowLooper.idleMainLooper();
		ListJobsActivity list = open(newJob, R.id.btnWheelchair, ListJobsActivity.class);
		// The new job reaches the list only after a round trip with the base, so the test waits
		// for it.
		waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
		Job job = (Job) list.getListAdapter().getItem(0);
		assertEquals("New job", job.getPassengerName());
		assertEquals("3", job.getNumPass());
		assertEquals("Wheelchair", job.getVehicleType());
		assertEquals(Job.ASSIGNED, job.getStatus());

		// With passengers disabled and wheelchair off, the flag button records a street pick-up
		// that starts as LOADED.
		c._gDisablePassengers = true;
		c._gEnableWheelchair = false;
		ListJobsActivity list2 = open(open(main, R.id.btnJobs, JobMenuActivity.class), R.id.btnFlag, ListJobsActivity.class);
		waitFor(() -> list2.getListAdapter() != null && list2.getListAdapter().getCount() == 2);
		// Index 1, because the wheelchair job made above is still first.
		Job flag = c.jobs.get(1);
		assertEquals("Street pick-up", flag.getPassengerName());
		assertEquals(Job.LOADED, flag.getStatus());
	}

	@Test
	public void offersAreShownSpokenTakenRejectedAndCancelled() throws Exception {
		checkIn(main);
		ListJobsActivity list = open(open(main, R.id.btnJobs, JobMenuActivity.class), R.id.btnJobs, ListJobsActivity.class);
		long taken = base.offer("12", "Ann Lee", "1 Main St", "Airport");
		// Waits for the adapter to exist as well as for the row, since the offer can arrive before
		// the list is first filled.
		waitFor(() -> list.getListAdapter() != null && row(list, taken) >= 0);
		OfferedJobActivity offer = tap(list, row(list, taken), OfferedJobActivity.class);
		assertTrue(text(offer, R.id.oJobInfo).contains("Name: Ann Lee\n"));
		offer.findViewById(R.id.oSpeak).performClick();
		// The speak button reads the same job text aloud, with each line ending in a full stop.
		assertTrue(shadowOf(c.TTS).getLastSpokenText().contains("Name: Ann Lee."));
		// With meterStatus 104 the accept is refused with the taximeter toast; with 105 it goes
		// through.
		c.meterStatus = 104;
		offer.findViewById(R.id.oAccept).performClick();
		assertEquals("You can not take this job while the taximeter is ON.", ShadowToast.getTextOfLatestToast());
		c.meterStatus = 105;
		offer.findViewById(R.id.oAccept).performClick();
		ListJobsActivity list2 = follow(offer, ListJobsActivity.class);
		// Waits for the app's own copy to turn ASSIGNED, then checks that the base agrees.
		waitFor(() -> job(taken).getStatus() == Job.ASSIGNED);
		assertEquals(BaseServer.ASSIGNED, base.job(taken).status);

		long rejected = base.offer("12", "Tom Hill", "2 Oak Rd", "");
		waitFor(() -> row(list2, rejected) >= 0);
		offer = tap(list2, row(list2, rejected), OfferedJobActivity.class);
		offer.findViewById(R.id.oReject).performClick();
		// A reject removes the job from the app before the base confirms; the base then clears the
		// vehicle from that job.
		assertNull(job(rejected));
		ListJobsActivity list3 = follow(offer, ListJobsActivity.class);
		waitForToast("Job " + rejected + " rejected");
		assertEquals("", base.job(rejected).vehicle);

		long cancelled = base.offer("12", "Sue Park", "3 Bay St", "");
		waitFor(() -> list3.getListAdapter() != null && row(list3, cancelled) >= 0);
		// A cancel from the base must drop that row from an open list without a tap, while the
		// taken job stays.
		base.cancel(cancelled);
		waitFor(() -> row(list3, cancelled) < 0);
		assertNull(job(cancelled));
		assertTrue(row(list3, taken) >= 0);
	}

	@Test
	public void assignedJobCallNavigatePickUpDropOffAndNoShow() throws Exception {
		// The dispatcher number is read from stored settings, so it is written first and the app
		// is restarted to pick it up.
		RuntimeEnvironment.getApplication().getSharedPreferences("EasyData", 0).edit().putString("DispatcherPhoneNumber", "+15550100").commit();
		restart();
		// Granting the call permission lets the call buttons start ACTION_CALL intents.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		checkIn(main);
		long picked = base.offer("12", "Ann Lee", "5550142", "1 Main St", "Airport");
		long noShow = base.offer("12", "Tom Hill", "", "");
		// Takes both offers so they show up as assigned jobs that open the assign screen.
		take(picked, noShow);
		ListJobsActivity list = open(open(main, R.id.btnJobs, JobMenuActivity.class), R.id.btnJobs, ListJobsActivity.class);
		later(1);
		AssignJobActivity assign = tap(list, row(list, picked), AssignJobActivity.class);
		assign.findViewById(R.id.btnCallOut).performClick();
		Intent call = shadowOf(assign).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes to the passenger phone given in the five-argument offer.
		assertEquals("tel:5550142", call.getDataString());
		assign.findViewById(R.id.btnToPU).performClick();
		// The navigation URI carries the pick-up address percent-encoded, so a space becomes %20.
		assertEquals("waze://?navigate=yes&q=1%20Main%20St", shadowOf(assign).getNextStartedActivity().getDataString());
		assign.findViewById(R.id.btnPickUp).performClick();
		// Both sides must show LOADED before drop-off is tried.
		waitFor(() -> base.job(picked).status == BaseServer.LOADED && job(picked).getStatus() == Job.LOADED);
		assertTrue(assign.findViewById(R.id.btnDropOff).isEnabled());
		assign.findViewById(R.id.btnDropOff).performClick();
		Intent payment = shadowOf(assign).getNextStartedActivity();
		// Drop-off opens the payment screen and leaves this job selected in the controller.
		assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
		assertEquals("" + picked, c.getJobSelected());

		list = Robolectric.buildActivity(ListJobsActivity.class).setup().get();
		later(1);
		assign = tap(list, row(list, noShow), AssignJobActivity.class);
		// A job with no phone hides the call button, and an empty address gives a toast instead of
		// navigation.
		assertEquals(View.GONE, assign.findViewById(R.id.btnCallOut).getVisibility());
		assign.findViewById(R.id.btnToPU).performClick();
		assertEquals("Address not found", ShadowToast.getTextOfLatestToast());
		assign.findViewById(R.id.btnNoShow).performClick();
		// No-show asks for confirmation; after yes, the job leaves the app and the base records
		// NO_SHOWED.
		yes();
		waitFor(() -> job(noShow) == null);
		assertEquals(BaseServer.NO_SHOWED, base.job(noShow).status);
		follow(assign, ListJobsActivity.class);

		Activity menu = open(main, R.id.btnMessages, MessageMenuActivity.class);
		// This button dials the number stored before the restart.
		menu.findViewById(R.id.btnTalkDisp).performClick();
		Intent dispatcher = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dispatcher.getAction());
		assertEquals("tel:+15550100", dispatcher.getDataString());
	}

	@Test
	public void completedJobsAreListedWithTheirDetails() throws Exception {
		checkIn(main);
		long id = base.offer("12", "Bo Chen", "4 Elm St", "Harbour");
		take(id);
		// Cancelling a job already taken moves it into the completed list rather than just
		// dropping it.
		base.cancel(id);
		waitFor(() -> c.indexCJob("" + id) >= 0);
		Activity menu = open(main, R.id.btnJobs, JobMenuActivity.class);
		menu.findViewById(R.id.btnCompletedJobs).performClick();
		// The completed-jobs screen is built from the intent the menu started, so it gets the same
		// extras the menu put on it.
		var screen = Robolectric.buildActivity(CompletedJob.class, shadowOf(menu).getNextStartedActivity()).setup();
		CompletedJob list = screen.get();
		// Tapping only selects the row; the details open from the cjView button.
		tap(list, c.indexCJob("" + id), null);
		String info = text(open(list, R.id.cjView, CompletedJobInfo.class), R.id.cJobInfo);
		// Passing info as the failure message shows the whole text when the prefix does not match.
		assertTrue(info, info.startsWith("Job ID: " + id + "\nName: Bo Chen\n"));
		assertTrue(info, info.contains("Pick up Address: 4 Elm St\nDrop off Address: Harbour\nStatus: Canceled at "));
		// The list, once left, no longer reloads
		screen.pause().stop().destroy();
		Object shown = list.getListAdapter();
		later(2);
		// Identity comparison: after later(2), an adapter that was replaced would show that the
		// closed screen still reloads.
		assertTrue(shown == list.getListAdapter());
	}

	@Test
	public void messagesAreReadSpokenDeletedAndWrittenToTheBaseOrAJob() throws Exception {
		checkIn(main);
		base.message("12", "Call the office");
		// _lm stays null until the first message arrives.
		waitFor(() -> c._lm != null && c._lm.size() == 1);
		ListMessagesActivity list = open(open(main, R.id.btnMessages, MessageMenuActivity.class), R.id.btnMessages, ListMessagesActivity.class);
		tap(list, 0, null);
		ReadMessageActivity read = open(list, R.id.mRead, ReadMessageActivity.class);
		// The message view puts the sender on the first line and the body after a blank line.
		assertTrue(text(read, R.id.tvwContent).startsWith("From BASE\n"));
		assertTrue(text(read, R.id.tvwContent).endsWith("\n\nCall the office"));
		read.findViewById(R.id.btnSpeak).performClick();
		assertTrue(shadowOf(c.TTS).getLastSpokenText().endsWith("..Call the office"));
		read.findViewById(R.id.btnDelete).performClick();
		yes();
		// Deleting the only message leaves an empty list, while delete-all further down clears it
		// to null.
		assertEquals(0, c._lm.size());
		list = follow(read, ListMessagesActivity.class);
		base.message("12", "Zone 3 is busy");
		base.message("12", "Drive safely");
		waitFor(() -> c._lm.size() == 2);
		Object shown = list.getListAdapter();
		later(2);
		// New messages must not replace the adapter of an open list, or the reader would lose
		// their place.
		assertSame("the list is not reset while it is read", shown, list.getListAdapter());
		tap(list, 1, null);
		read = open(list, R.id.mRead, ReadMessageActivity.class);
		read.findViewById(R.id.btnDeleteAll).performClick();
		yes();
		assertNull(c._lm);

		WriteMessageActivity write = open(open(main, R.id.btnMessages, MessageMenuActivity.class), R.id.btnWriteMessage, WriteMessageActivity.class);
		// The write screen lists three preset texts, and tapping one copies it into the content
		// box.
		waitFor(() -> c._lmt.size() == 3);
		later(10);
		tap(write, 0, null);
		assertEquals("On my way", text(write, R.id.tbxContent));
		write.findViewById(R.id.btnSend).performClick();
		waitFor(() -> base.messages.size() == 1);
		// A message sent with no job selected goes to the base.
		assertEquals("BASE", base.messages.get(0).to);
		assertEquals("On my way", base.messages.get(0).text);
		later(10);

		long id = base.offer("12", "Ann Lee", "1 Main St", "Airport");
		take(id);
		// The assign screen reads the selected job when it is built, so the selection is set
		// first.
		c.setJobSelected("" + id);
		AssignJobActivity assign = Robolectric.buildActivity(AssignJobActivity.class).setup().get();
		write = open(assign, R.id.btnSms, WriteMessageActivity.class);
		// Opened from a job, the recipient spinner starts on that job's ID, and the base receives
		// the recipient as "O" followed by the ID.
		assertEquals("" + id, ((Spinner) write.findViewById(R.id.spnRecipient)).getSelectedItem());
		type(write, R.id.tbxContent, "Outside now");
		write.findViewById(R.id.btnSend).performClick();
		waitFor(() -> base.messages.size() == 2);
		assertEquals("O" + id, base.messages.get(1).to);
		assertEquals("Outside now", base.messages.get(1).text);
	}

	@Test
	public void theListAndMessageScreensStopTheirTimersWhenLeft() throws Exception {
		checkIn(main);
		base.message("12", "Call the office");
		waitFor(() -> c._lm != null);
		// A posted runnable waits on the screen's handler as a message with what 0
		assertFalse(Robolectric.buildActivity(ListJobsActivity.class).setup().destroy().get()._taskHandler.hasMessages(0));
		// Each screen is created and then destroyed; nothing may stay posted on its handler, or a
		// timer would keep running for a closed screen.
		assertFalse(Robolectric.buildActivity(ListMessagesActivity.class).setup().destroy().get()._taskHandler.hasMessages(0));
		assertFalse(Robolectric.buildActivity(WriteMessageActivity.class).setup().destroy().get()._taskHandler.hasMessages(0));
	}

	@Test
	public void aWonBidArrivesAsAnAssignedJob() throws Exception {
		checkIn(main);
		long id = base.openForBid("Cara Diaz", "9 Hill Rd", "Station", null);
		BidActivity bid = open(open(main, R.id.btnJobs, JobMenuActivity.class), R.id.btnBid, BidActivity.class);
		waitFor(() -> bid.getListAdapter() != null && bid.getListAdapter().getCount() == 1);
		// Selects the single open bid, then bids from the same screen and confirms the dialog.
		tap(bid, 0, null);
		bid.findViewById(R.id.btnBid).performClick();
		yes();
		waitForToast("Bid successfully.");
		// A won bid reaches the app as an assigned job, and the base gives it to vehicle 12.
		waitFor(() -> job(id) != null);
		assertEquals(Job.ASSIGNED, job(id).getStatus());
		assertEquals("12", base.job(id).vehicle);
	}

	@Test
	public void updateReadsTheVersionAndDownloadsThePackage() throws Exception {
		byte[] apk = "EasyData 1.1 package".getBytes("UTF-8");
		// Offers version code 2, named 1.1, with these bytes as the package.
		base.offerUpdate(2, "1.1", apk);
		Activity update = open(open(main, R.id.btnSettings, SettingsMenuActivity.class), R.id.btnUpdates, UpdateActivity.class);
		update.findViewById(R.id.btnCheckUpdates).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("New Apk Available..", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		// Peeking leaves the intent queued, so getNextStartedActivity then returns that same
		// intent.
		waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// the package stays in the app's own files; the installer is lent it to read
		assertEquals("content", install.getData().getScheme());
		// Without the read grant, the installer could not open the content URI.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reads the package back through the URI and checks that it matches the offered bytes byte
		// for byte.
		assertTrue(java.util.Arrays.equals(apk, update.getContentResolver().openInputStream(install.getData()).readAllBytes()));

		// A version code longer than the name, in a file that ends right after the last number
		var offered = ShadowAlertDialog.getLatestAlertDialog();
		// The version file is given raw, with the version code having more digits than the name
		// and no separator after the last number.
		base.offerUpdate("versionCode=20301;versionName=2.3", apk);
		update.findViewById(R.id.btnCheckUpdates).performClick();
		// Waits for a different dialog by identity, because the earlier one stays the latest until
		// a new one is shown.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offered);
		assertEquals("New Apk Available..", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void jobsHeldBeforeARestartAreThereAfterIt() throws Exception {
		checkIn(main);
		long assigned = base.offer("12", "Ann Lee", "1 Main St", "Airport");
		long offered = base.offer("12", "Tom Hill", "2 Oak Rd", "");
		long cancelled = base.offer("12", "Sue Park", "3 Bay St", "");
		take(assigned);
		// Waits until both offers are in the app before cancelling one, so the cancel acts on a
		// job the app holds.
		waitFor(() -> job(offered) != null && job(cancelled) != null);
		base.cancel(cancelled);
		waitFor(() -> job(cancelled) == null);
		// A fresh app instance must rebuild jobs and check-in state from what it stored.
		restart();
		assertEquals(Job.ASSIGNED, job(assigned).getStatus());
		assertEquals(Job.NEW, job(offered).getStatus());
		assertEquals(Job.CANCELED, c.completedJobs.get(c.indexCJob("" + cancelled)).getStatus());
		assertEquals("Checked in, booked out", text(main, R.id.txtStatus));
		ListJobsActivity list = open(open(main, R.id.btnJobs, JobMenuActivity.class), R.id.btnJobs, ListJobsActivity.class);
		later(1);
		// Two rows, the assigned job and the offered one; the cancelled job appears only among
		// completed jobs.
		assertEquals(2, list.getListAdapter().getCount());
	}

	@Test
	public void theBaseRefusesAnUnknownDriverAndTheStatusLineTurnsBack() throws Exception {
		Activity checkIn = open(open(main, R.id.btnLogin, LoginMenuActivity.class), R.id.btnCheckIn, CheckInActivity.class);
		// No PIN or vehicle flags are set here, so the driver ID alone is sent to the base, which
		// does not know 99.
		type(checkIn, R.id.txtDriverID, "99");
		checkIn.findViewById(R.id.ok).performClick();
		// The main screen is followed before the refusal arrives, and the status is checked only
		// after the refusal toast.
		Activity after = follow(checkIn, EasyDataActivity.class);
		waitForToast("Driver 99 is not known to the base");
		assertEquals("Checked out, booked out", text(after, R.id.txtStatus));
		assertFalse(c._gCheckInOut);
	}

	@Test
	public void anEmergencyRaisedAndResetIsToldToTheBase() throws Exception {
		Activity settings = open(main, R.id.btnSettings, SettingsMenuActivity.class);
		// The first press raises the emergency without asking; the second asks for confirmation
		// and then resets it.
		settings.findViewById(R.id.btnEmergency).performClick();
		waitForToast("Emergency raised for vehicle 12");
		assertTrue(base.vehicle("12").emergency);
		settings.findViewById(R.id.btnEmergency).performClick();
		yes();
		waitForToast("Emergency reset for vehicle 12");
		assertFalse(base.vehicle("12").emergency);
	}
}
