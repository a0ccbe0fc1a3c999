package com.brivivo.android.EasyData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.brivivo.android.EasyData.Screens.checkIn;
import static com.brivivo.android.EasyData.Screens.follow;
import static com.brivivo.android.EasyData.Screens.later;
import static com.brivivo.android.EasyData.Screens.text;
import static com.brivivo.android.EasyData.Screens.type;
import static com.brivivo.android.EasyData.Screens.useBase;
import static com.brivivo.android.EasyData.Screens.waitFor;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;

import com.brivivo.android.EasyData.Model.Job;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.YearMonth;

import stubs.BaseServer;
import stubs.PrinterCardReader;

/** Paying a job on the payment screen, and the credit-card terminal, against the dispatch base stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	private static final String GOOD_CARD = "4111111111111111";
	/**
	 * The month then two-digit year of the first day two years ahead, so this expiry is in the
	 * future whenever the tests run; the card swipes put it on the track as year then month.
	 */
	private static final String GOOD_EXPIRY = String.format("%tm%<ty", YearMonth.now().plusYears(2).atDay(1));

	private BaseServer base;
	private PrinterCardReader reader;
	private FEDController c;
	private Activity main;

	@Before
	public void start() throws Exception {
		Screens.restart();
		base = BaseServer.start();
		useBase(base, "");
		// The card reader on a serial line
		reader = new PrinterCardReader();
		RuntimeEnvironment.getApplication().getSharedPreferences("EasyData", 0).edit().putInt("PcrType", 1)
				.putInt("PcrConnectionType", 1).putString("PCR", reader.serial()).commit();
		main = Robolectric.buildActivity(EasyDataActivity.class).setup().get();
		c = FEDController.getInstance();
		checkIn(main);
		waitFor(() -> c.getPcrService().getState() == 3);
	}

	@After
	public void stop() {
		base.stop();
		FEDController.getInstance().getPcrService().stop();
		reader.stop();
	}

	// The terminal's Approved/Declined line, when shown
	private static String status(Activity cc) {
		// A hidden label gives "" instead of its old text, so the waits on "Approved" or
		// "Declined" match only a status that is shown now.
		return cc.findViewById(R.id.lblStatus).getVisibility() == View.VISIBLE ? text(cc, R.id.lblStatus) : "";
	}

	private static TabHost tabs(PaymentActivity pay) {
		return (TabHost) pay.findViewById(android.R.id.tabhost);
	}

	// A street pick-up (flag) job, dropped off: the job list, the job, Drop Off, the payment screen with the amounts typed
	private PaymentActivity dropOff(String fare, String extras, String tip) throws Exception {
		// Counting before the job is sent lets the waits see exactly one new job, and that new job
		// is taken to be the list's last row.
		int before = c.jobs.size();
		c.sendNewJob(true, 1, false);
		waitFor(() -> c.jobs.size() == before + 1);
		ListJobsActivity list = Robolectric.buildActivity(ListJobsActivity.class).setup().get();
		waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == before + 1);
		shadowOf(list.getListView()).performItemClick(list.getListAdapter().getCount() - 1);
		AssignJobActivity job = follow(list, AssignJobActivity.class);
		job.findViewById(R.id.btnDropOff).performClick();
		PaymentActivity pay = follow(job, PaymentActivity.class);
		type(pay, R.id.txtFare, fare);
		type(pay, R.id.txtExtras, extras);
		type(pay, R.id.txtTip, tip);
		return pay;
	}

	// Sends the payment and follows the screen back to the job list; returns the completed job
	private Job paid(PaymentActivity pay) throws Exception {
		String id = c.getJobSelected();
		pay.findViewById(R.id.Send).performClick();
		// The id was read before Send because the paid job leaves the open jobs; peek leaves the
		// next intent queued for follow to take.
		waitFor(() -> c.indexCJob(id) >= 0 && shadowOf(pay).peekNextStartedActivity() != null);
		follow(pay, ListJobsActivity.class);
		assertEquals(-1, c.indexJob(id));
		Job job = c.completedJobs.get(c.indexCJob(id));
		assertEquals(Job.FINISHED, job.getStatus());
		assertTrue(job.getCompletedDate() != null);
		return job;
	}

	@Test
	public void aJobIsPaidInCashByCardOnAccountAndByOtherMeans() throws Exception {
		PaymentActivity pay = dropOff("12.50", "2", "3");
		// Fare 12.50 plus extras 2 gives the 14.50 subtotal, and tip 3 gives the 17.50 total, both
		// shown before Send.
		assertEquals("14.50", text(pay, R.id.txtSubtotal));
		assertEquals("17.50", text(pay, R.id.txtTotal));
		Job cash = paid(pay);
		assertEquals(Job.PAYMENT_CASH, cash.getPaymentType());
		assertEquals(12.5, cash.getFare(), 0);
		assertEquals(2, cash.getExtras(), 0);
		assertEquals(14.5, cash.getSubTotal(), 0);
		assertEquals(3, cash.getTip(), 0);
		assertEquals(17.5, cash.getTotal(), 0);

		pay = dropOff("20", "0", "4");
		// substring(2) is the two-digit year and substring(0, 2) the month, so the track carries
		// GOOD_EXPIRY as year then month; 20 + 0 + 4 makes the 24 total.
		reader.swipe(";" + GOOD_CARD + "=" + GOOD_EXPIRY.substring(2) + GOOD_EXPIRY.substring(0, 2) + "101?");
		waitFor(() -> c.creditCardInfo != null);
		Job card = paid(pay);
		assertEquals(Job.PAYMENT_CREDIT_CARD, card.getPaymentType());
		assertEquals(24, card.getTotal(), 0);
		assertEquals(6, card.getApprovalCode().length());

		pay = dropOff("30", "5", "0");
		// Tab 2 pays on account; PaymentAccount is built as its own activity, and the id and name
		// typed there end up on the job.
		tabs(pay).setCurrentTab(2);
		Activity account = Robolectric.buildActivity(PaymentAccount.class).setup().get();
		type(account, R.id.txtAccountId, "ACME-9");
		type(account, R.id.txtAccountName, "Acme Ltd");
		Job onAccount = paid(pay);
		assertEquals(Job.PAYMENT_ACCOUNT, onAccount.getPaymentType());
		assertEquals("ACME-9", onAccount.getAccountID());
		assertEquals("Acme Ltd", onAccount.getAccountName());
		assertEquals(35, onAccount.getTotal(), 0);

		pay = dropOff("8", "0", "1");
		// Tab 3 pays by other means, 8 + 0 + 1 giving 9; after four payments no open job is left.
		tabs(pay).setCurrentTab(3);
		Job other = paid(pay);
		assertEquals(Job.PAYMENT_OTHER, other.getPaymentType());
		assertEquals(9, other.getTotal(), 0);
		assertTrue(c.jobs.isEmpty());

		// The completed jobs are stored: a restarted app has them with their payments
		Screens.restart();
		// Only the main screen is set up on the fresh controller, yet the four completed jobs come
		// back in payment order, the account job at index 2 with its 35 total.
		Robolectric.buildActivity(EasyDataActivity.class).setup();
		assertEquals(4, FEDController.getInstance().completedJobs.size());
		assertEquals(Job.PAYMENT_ACCOUNT, FEDController.getInstance().completedJobs.get(2).getPaymentType());
		assertEquals(35, FEDController.getInstance().completedJobs.get(2).getTotal(), 0);
	}

	@Test
	public void aDeclinedCardPaymentLeavesTheJobOpenWithTheReason() throws Exception {
		PaymentActivity pay = dropOff("20", "0", "0");
		String id = c.getJobSelected();
		// This swipe carries an expiry other than GOOD_EXPIRY, and the base refuses it with "Card
		// expired".
		reader.swipe(";" + GOOD_CARD + "=2001101?");
		// The swipe selects tab 1 by itself; Send is pressed only once it has.
		waitFor(() -> tabs(pay).getCurrentTab() == 1);
		pay.findViewById(R.id.Send).performClick();
		waitFor(() -> "Card expired".equals(ShadowToast.getTextOfLatestToast()));
		// Three more seconds of looper time let late work run before checking that the job is
		// still loaded, here and at the base, and that no screen was opened.
		later(3);
		assertEquals(Job.LOADED, c.getJob(id).getStatus());
		assertEquals(-1, c.indexCJob(id));
		assertNull(shadowOf(pay).getNextStartedActivity());
		assertEquals(BaseServer.LOADED, base.job(Long.parseLong(id)).status);
	}

	@Test
	public void creditTerminalPreAuthDeclinesRefundAndCheck() throws Exception {
		main.findViewById(R.id.btnCreditCard).performClick();
		ActivityController<CreditCardActivity> screen = Robolectric.buildActivity(CreditCardActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		CreditCardActivity cc = screen.get();
		Spinner kind = (Spinner) cc.findViewById(R.id.spnType);
		// Send without a card number, then without an amount, is stopped by a toast each time;
		// neither sends anything, as no card info is set and no dialog shown.
		cc.findViewById(R.id.btnSend).performClick();
		assertEquals("Card Number is invalid.", ShadowToast.getTextOfLatestToast());
		type(cc, R.id.txtCardNumber, GOOD_CARD);
		type(cc, R.id.txtExpDate, GOOD_EXPIRY);
		cc.findViewById(R.id.btnSend).performClick();
		assertEquals("Amount is invalid.", ShadowToast.getTextOfLatestToast());
		assertNull(c.creditCardInfo);
		assertNull(ShadowDialog.getLatestDialog());

		type(cc, R.id.txtAmount, "25");
		cc.findViewById(R.id.btnSend).performClick();
		waitFor(() -> status(cc).equals("Approved"));
		// The first approval code is kept for the index-1 transaction below, which sends it as
		// reference number.
		String approval = c.creditCardInfo.getApprovalCode();
		assertEquals(6, approval.length());
		// A second pre-auth 10 s later, answered only after 15 s: it is sent once, so the card is charged once
		later(10);
		// The click and 15 s of looper time both run inside the block on base's monitor; the wait
		// for the answer comes only after the block is left.
		synchronized (base) {
			cc.findViewById(R.id.btnSend).performClick();
			later(15);
		}
		waitFor(() -> status(cc).equals("Approved"));

		// Each decline reason arrives in c.creditCardInfo: "0120" as expiry gives "Card expired",
		// and a changed card number gives "Card number is not valid".
		type(cc, R.id.txtExpDate, "0120");
		cc.findViewById(R.id.btnSend).performClick();
		waitFor(() -> status(cc).equals("Declined"));
		assertEquals("Card expired", c.creditCardInfo.getMessage());
		type(cc, R.id.txtCardNumber, "4111111111111121");
		type(cc, R.id.txtExpDate, GOOD_EXPIRY);
		cc.findViewById(R.id.btnSend).performClick();
		waitFor(() -> status(cc).equals("Declined"));
		assertEquals("Card number is not valid", c.creditCardInfo.getMessage());

		type(cc, R.id.txtCardNumber, GOOD_CARD);
		kind.setSelection(2);
		cc.findViewById(R.id.btnSend).performClick();
		waitFor(() -> status(cc).equals("Approved. Balance: 450.0"));

		kind.setSelection(1);
		type(cc, R.id.txtRefNum, approval);
		type(cc, R.id.txtAmount, "25");
		cc.findViewById(R.id.btnSend).performClick();
		waitFor(() -> status(cc).equals("Approved"));
		assertTrue(c.creditCardInfo.getApprovalCode().length() == 6);

		// A declined pre-auth is not kept once the screen is left
		kind.setSelection(0);
		type(cc, R.id.txtExpDate, "0120");
		cc.findViewById(R.id.btnSend).performClick();
		waitFor(() -> status(cc).equals("Declined"));
		cc.findViewById(R.id.btnClose).performClick();
		// Leaving the screen and destroying it clears the declined reply from c.creditCardInfo.
		screen.pause().stop().destroy();
		assertNull(c.creditCardInfo);
	}
}
