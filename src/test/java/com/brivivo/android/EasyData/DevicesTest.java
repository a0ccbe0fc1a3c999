/*
 * Drives the app's taximeter, printer/card-reader and software-meter code through its real screens
 * under Robolectric, with stub devices, a stub dispatch base and a stub meter app on the other
 * side. Each test writes the device settings into the shared preferences and calls restart() to
 * get a controller that reads them. It then waits on the messages that controller pushes to a
 * recording handler, on screen text, or on what a stub received. Recorded messages are matched
 * only by their what and arg1 codes, through pushed() and last(). tearDown stops the controller's
 * two services, then every stub registered through device(), then the base if one was started.
 */
package com.brivivo.android.EasyData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.brivivo.android.EasyData.Screens.checkIn;
import static com.brivivo.android.EasyData.Screens.take;
import static com.brivivo.android.EasyData.Screens.text;
import static com.brivivo.android.EasyData.Screens.type;
import static com.brivivo.android.EasyData.Screens.useBase;
import static com.brivivo.android.EasyData.Screens.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.Spinner;

import com.brivivo.android.EasyData.Model.MeterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.BaseServer;
import stubs.DeviceLink;
import stubs.PlanetCoopsApp;
import stubs.PrinterCardReader;
import stubs.Taximeter;

/** The taximeter, the printer/card reader and the software meter, through the screens that use them. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Two meter addresses and one printer address; the second meter address lets the first test
     * connect a different meter and watch the old reader thread end.
     */
    private static final String METER_BT = "00:11:22:33:44:55", PCR_BT = "00:11:22:33:44:66", METER2_BT = "00:11:22:33:44:77";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the controller reads its settings from; clearing and writing it is how
     * each test chooses its devices.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("EasyData", Context.MODE_PRIVATE);
    /**
     * Every stub passed through device() is collected here so tearDown can stop it even when an
     * assertion fails midway.
     */
    private final List<DeviceLink> devices = new ArrayList<>();
    private BaseServer base;
    /**
     * Written on the main looper while waitFor conditions iterate it; a copy-on-write list lets
     * each iteration run over a fixed snapshot without a ConcurrentModificationException.
     */
    private final List<Message> pushed = new CopyOnWriteArrayList<>();
    private final Handler recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once it has been handled, so a copy is stored to keep
            // what, arg1 and obj readable later.
            pushed.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() {
        // Without this, settings written by an earlier test would configure devices for the next
        // one.
        prefs.edit().clear().commit();
    }

    @After
    public void tearDown() {
        // The services are stopped before the stubs they talk to, and the base last.
        stopServices();
        for (DeviceLink d : devices)
            d.stop();
        if (base != null)
            base.stop();
    }

    private static void stopServices() {
        FEDController.getInstance().getTaximeterService().stop();
        FEDController.getInstance().getPcrService().stop();
    }

    /** A fresh controller, as after a restart of the app, that connects the configured devices when a screen opens. */
    private FEDController restart() throws Exception {
        // The old controller's services are stopped before Screens.restart replaces it, so its
        // connections end before the new controller opens its own.
        stopServices();
        Screens.restart();
        // The handler is set on the new instance, and earlier messages are dropped so that a wait
        // cannot be met by a push from the previous controller.
        FEDController.getInstance().setPushHandler(recorder);
        pushed.clear();
        return FEDController.getInstance();
    }

    /**
     * Registers the stub for tearDown and returns the same object, so creation and registration
     * fit in one expression.
     */
    private <T extends DeviceLink> T device(T d) {
        devices.add(d);
        return d;
    }

    /**
     * In these tests connection type 0 goes with a Bluetooth address, 1 with a stub's serial port,
     * and 2 with "NONE" for the software meter; the first argument picks the meter kind.
     */
    private void meter(int type, int connection, String address) {
        prefs.edit().putInt("TaxiMeterType", type).putInt("TaxiMeterConnectionType", connection).putString("TaxiMeter", address).commit();
    }

    private void pcr(int type, int connection, String address) {
        prefs.edit().putInt("PcrType", type).putInt("PcrConnectionType", connection).putString("PCR", address).commit();
    }

    /**
     * True when any recorded message has both codes; 101 or 201 with arg1 3 is what the tests wait
     * for before using the meter or the printer.
     */
    private boolean pushed(int what, int arg1) {
        for (Message m : pushed)
            if (m.what == what && m.arg1 == arg1)
                return true;
        return false;
    }

    /**
     * Scans the whole list so the latest match wins; null when none has arrived.
     */
    private Message last(int what) {
        Message found = null;
        for (Message m : pushed)
            if (m.what == what)
                found = m;
        return found;
    }

    /** Opens the main screen, checks in at a dispatch base and takes the second job it offers (the first stays offered, first in the list); that job is selected. */
    private String takenJob(FEDController c) throws Exception {
        // Kept in the field so tearDown stops it.
        base = BaseServer.start();
        useBase(base, "");
        // The check-in happens on a main screen built here, before any job is offered.
        checkIn(Robolectric.buildActivity(EasyDataActivity.class).setup().get());
        long offered = base.offer("12", "Tom Hill", "2 Oak Rd", "");
        // The first offer must have reached the controller before the second one is made, which
        // keeps the order the list is expected to show.
        waitFor(() -> c.getJob("" + offered) != null);
        long id = base.offer("12", "Ann Lee", "1 Main St", "Airport");
        take(id);
        // Taking the job does not select it; the screens opened afterwards act on the selected
        // job.
        c.setJobSelected("" + id);
        return "" + id;
    }

    @Test
    public void meterStatesReachTheHandlersAndTheMainScreenOverBluetoothAndSerial() throws Exception {
        Taximeter pulsar = device(new Taximeter(0));
        pulsar.bluetooth("Pulsar", METER_BT);
        meter(0, 0, METER_BT);
        prefs.edit().putBoolean("CheckInOut", true).commit();
        FEDController c = restart();
        EasyDataActivity main = Robolectric.buildActivity(EasyDataActivity.class).setup().get();
        // The meter sends nothing until the controller has pushed 101 with arg1 3.
        waitFor(() -> pushed(101, 3));
        assertTrue(text(main, R.id.txtStatus), text(main, R.id.txtStatus).endsWith("meter vacant"));
        // Hiring leads to a 104 push, after which meterStatus holds 104 and the status line ends
        // in "meter hired".
        pulsar.hire();
        waitFor(() -> last(104) != null);
        assertEquals(104, c.meterStatus);
        assertTrue(text(main, R.id.txtStatus).endsWith("meter hired"));
        pulsar.endTrip();
        // Vacant after the trip end gives push 105 and the "meter vacant" text again.
        pulsar.vacant();
        waitFor(() -> last(105) != null);
        assertEquals(105, c.meterStatus);
        assertTrue(text(main, R.id.txtStatus).endsWith("meter vacant"));

        Taximeter centrodyne = device(new Taximeter(0));
        // The same checks over a serial port, with meter type 1.
        meter(1, 1, centrodyne.serial());
        c = restart();
        main = Robolectric.buildActivity(EasyDataActivity.class).setup().get();
        waitFor(() -> pushed(101, 3));
        centrodyne.hire();
        waitFor(() -> last(104) != null);
        assertEquals(104, c.meterStatus);
        assertTrue(text(main, R.id.txtStatus).endsWith("meter hired"));
        centrodyne.vacant();
        waitFor(() -> last(105) != null);
        assertTrue(text(main, R.id.txtStatus).endsWith("meter vacant"));
        // A frame with one of its high commands is acknowledged ('Z') like the others, not refused ('Y')
        pushed.clear();
        centrodyne.frame('\u00C4', "");
        centrodyne.hire();
        waitFor(() -> last(104) != null);
        StringBuilder replies = new StringBuilder();
        // Each 103 push carries the bytes sent back to the meter, with the reply letter at index
        // 1; two frames were sent, so two replies are expected.
        for (Message m : pushed)
            if (m.what == 103)
                replies.append((char) ((byte[]) m.obj)[1]);
        assertEquals("ZZ", replies.toString());

        // A Centrodyne on Bluetooth reports its status 3 when polled: push 111
        Taximeter centrodyneBt = device(new Taximeter(0));
        centrodyneBt.bluetooth("Centrodyne", METER_BT);
        meter(1, 0, METER_BT);
        c = restart();
        Robolectric.buildActivity(EasyDataActivity.class).setup();
        waitFor(() -> pushed(101, 3));
        centrodyneBt.report(3);
        waitFor(() -> last(111) != null);
        // Connected to another meter, the reader of the first one ends
        List<Thread> firstReader = new ArrayList<>();
        // Threads named ConnectedThread are gathered before the second connect, so the list holds
        // only the readers of the first meter.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getSimpleName().equals("ConnectedThread"))
                firstReader.add(t);
        device(new Taximeter(0)).bluetooth("Centrodyne", METER2_BT);
        pushed.clear();
        // Connecting on the service directly, with no restart, keeps the same controller and so
        // the same first reader threads.
        c.getTaximeterService().connect(METER2_BT);
        waitFor(() -> pushed(101, 3));
        // Passes only once every thread gathered above has ended.
        waitFor(() -> firstReader.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void theMetersTripOpensThePaymentScreenWithItsFareAndExtras() throws Exception {
        Taximeter meter = device(new Taximeter(0));
        meter.bluetooth("Pulsar", METER_BT);
        meter(0, 0, METER_BT);
        FEDController c = restart();
        // The job is taken and selected before the assign screen opens, so that screen works on
        // it.
        String id = takenJob(c);
        AssignJobActivity assign = Robolectric.buildActivity(AssignJobActivity.class).setup().get();
        waitFor(() -> pushed(101, 3));
        // Pickup comes before hire, so the trip that follows belongs to the taken job.
        assign.findViewById(R.id.btnPickUp).performClick();
        meter.hire();
        meter.drive(25);
        // Extras are given in cents: 150 here shows as 1.50 on the payment screen.
        meter.extra(150);
        meter.endTrip();
        // The trip end starts the payment screen from the assign screen; peek leaves the intent in
        // place for getNextStartedActivity below.
        waitFor(() -> shadowOf(assign).peekNextStartedActivity() != null);

        Intent payment = shadowOf(assign).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The job's total is fare plus extras: 8.00 + 1.50 = 9.50.
        assertEquals(9.50, c.getJob(id).getTotal(), 0.001);
        // Built from the intent the assign screen started, as the app would open it.
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, payment).setup().get();
        assertEquals("8.00", text(pay, R.id.txtFare));
        assertEquals("1.50", text(pay, R.id.txtExtras));
    }

    @Test
    public void checkInAndCheckOutFillInTheMetersMileage() throws Exception {
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // a decimal comma; Robolectric restores the locale after the test
        // The starting count 123450 is shown below as 1234.5.
        Taximeter meter = device(new Taximeter(123450));
        meter(1, 1, meter.serial());
        prefs.edit().putBoolean("MileageSync", true).commit();
        restart();
        CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        waitFor(() -> text(checkIn, R.id.txtMileage).length() > 0);
        // The mileage keeps a decimal point under the German default locale, whose own separator
        // is a comma.
        assertEquals("1234.5", text(checkIn, R.id.txtMileage));
        assertTrue(checkIn.findViewById(R.id.ok).isEnabled());

        // After drive(25) the mileage rises from 1234.5 to 1237.0, by 2.5.
        meter.drive(25);
        CheckOutActivity checkOut = Robolectric.buildActivity(CheckOutActivity.class).setup().get();
        // On the check-out screen OK stays disabled until the meter's mileage has arrived.
        assertFalse(checkOut.findViewById(R.id.ok).isEnabled());
        waitFor(() -> text(checkOut, R.id.txtMileage).length() > 0);
        assertEquals("1237.0", text(checkOut, R.id.txtMileage));
        assertTrue(checkOut.findViewById(R.id.ok).isEnabled());
    }

    @Test
    public void leavingTheMileageScreensBeforeTheMeterAnswersEndsTheirSync() throws Exception {
        prefs.edit().putBoolean("MileageSync", true).commit();
        // No meter is configured, so the mileage requests of both screens never get an answer.
        restart();
        // No meter answers; the driver leaves both screens
        for (Class<? extends Activity> screen : List.of(CheckInActivity.class, CheckOutActivity.class)) {
            ActivityController<? extends Activity> left = Robolectric.buildActivity(screen).setup();
            left.get().findViewById(R.id.cancel).performClick();
            // Cancel, then the full pause, stop and destroy of each screen, as when the driver
            // leaves it.
            left.pause().stop().destroy();
        }
        // The app's next background task (a PIN or passcode check) still runs
        java.util.concurrent.atomic.AtomicBoolean ran = new java.util.concurrent.atomic.AtomicBoolean();
        // AsyncTask.execute(Runnable) queues on the shared serial executor, which runs one task at
        // a time, so this task only runs once nothing ahead of it in that queue is still busy.
        android.os.AsyncTask.execute(() -> ran.set(true));
        waitFor(ran::get);
    }

    @Test
    public void theMeterIsUnlockedWhileCheckedInAndLockedAtCheckOut() throws Exception {
        Taximeter meter = device(new Taximeter(0));
        meter.bluetooth("Pulsar", METER_BT);
        meter(0, 0, METER_BT);
        prefs.edit().putBoolean("TaximeterLock", true).commit();
        FEDController c = restart();
        Robolectric.buildActivity(EasyDataActivity.class).setup();
        CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        type(checkIn, R.id.txtDriverID, "7");
        checkIn.findViewById(R.id.ok).performClick();
        // With TaximeterLock on, completing check-in unlocks the meter, and checking out locks it
        // again.
        waitFor(meter::isUnlocked);

        Robolectric.buildActivity(CheckOutActivity.class).setup().get().findViewById(R.id.ok).performClick();
        waitFor(() -> !meter.isUnlocked());

        // Without the TaximeterLock setting, the meter is left as it is
        c._gTaximeterLock = false;
        // The flag is set straight on the controller instead of through the settings, then the
        // service is enabled again.
        c.getTaximeterService().enable();
        // A meter that stays locked gives no event to wait for, so a fixed pause leaves time for
        // an unlock to happen before the check.
        Thread.sleep(300);
        assertFalse(meter.isUnlocked());
    }

    @Test
    public void theSoftwareMeterAppIsBoundAndItsBroadcastsArePushed() throws Exception {
        // The stub meter app is installed before the restart so the controller can find and bind
        // it when it starts.
        PlanetCoopsApp planetCoops = PlanetCoopsApp.install(app);
        // Type 2 with connection 2 and "NONE" selects the software meter.
        meter(2, 2, "NONE");
        FEDController c = restart();
        String id = takenJob(c);
        AssignJobActivity assign = Robolectric.buildActivity(AssignJobActivity.class).setup().get();
        waitFor(() -> pushed(101, 3));
        // Both the soft-meter setting and the meter's enabled flag are on once the 101/3 push has
        // arrived.
        assertTrue(c._gEnableSoftMeter && c.meterEnabled);

        // Picking up opens the meter app and hires it
        assign.findViewById(R.id.btnPickUp).performClick();
        waitFor(() -> last(104) != null);
        // Checked right after the 104 push arrives.
        assertTrue(planetCoops.isInFront());
        planetCoops.drive(10);
        planetCoops.charge();
        waitFor(() -> last(105) != null);
        // Push 108 carries a MeterInfo; after drive(10) and the charge its total is 5.00, and the
        // same amount is written to the taken job's fare.
        assertEquals(5.00, ((MeterInfo) last(108).obj).getTotal(), 0.001);
        assertEquals(5.00, c.getJob(id).getFare(), 0.001);
        assertEquals(105, c.meterStatus);
    }

    @Test
    public void aSwipedTrackFillsTheCardAndAMalformedOneChangesNothing() throws Exception {
        PrinterCardReader reader = device(new PrinterCardReader());
        // Type 1 on connection 1, the stub reader's serial port.
        pcr(1, 1, reader.serial());
        restart();
        CreditCardActivity card = Robolectric.buildActivity(CreditCardActivity.class).setup().get();
        // 201 with arg1 3 plays the same part for the printer/card reader that 101/3 plays for the
        // meter.
        waitFor(() -> pushed(201, 3));
        reader.swipe(";4111111111111111=2512101000?");
        waitFor(() -> text(card, R.id.txtCardNumber).length() > 0);
        // All digits but the last four are masked.
        assertEquals("************1111", text(card, R.id.txtCardNumber));
        // The two pairs of digits after '=' appear here in swapped order.
        assertEquals("1225", text(card, R.id.txtExpDate));

        reader.swipe(";41111=?");
        // The malformed track still arrives as push 204 with the raw text as obj; waiting on it
        // shows the swipe was handled before the fields are checked as unchanged.
        waitFor(() -> ";41111=?".equals(last(204).obj));
        assertEquals("************1111", text(card, R.id.txtCardNumber));
        assertEquals("1225", text(card, R.id.txtExpDate));
    }

    @Test
    public void salePreAuthAndRefundReceiptsReachThePrinter() throws Exception {
        PrinterCardReader printer = device(new PrinterCardReader());
        printer.bluetooth("SPRT", PCR_BT);
        pcr(0, 0, PCR_BT);
        FEDController c = restart();
        base = BaseServer.start();
        useBase(base, "");
        ActivityController<CreditCardActivity> screen = Robolectric.buildActivity(CreditCardActivity.class).setup();
        CreditCardActivity preAuth = screen.get();
        checkIn(preAuth);
        // The state value 3 here matches the arg1 of the 201 push the reader gives when it
        // connects.
        waitFor(() -> c.getPcrService().getState() == 3);

        // A pre-auth the base approves
        type(preAuth, R.id.txtCardNumber, "4111111111111111");
        type(preAuth, R.id.txtExpDate, "1299");
        type(preAuth, R.id.txtAmount, "25.00");
        // The amount field is given focus before Send, as it would hold it after typing.
        shadowOf(preAuth).setCurrentFocus(preAuth.findViewById(R.id.txtAmount));
        preAuth.findViewById(R.id.btnSend).performClick();
        // The approval comes from the base, so its code is read from the controller after the
        // toast.
        waitFor(() -> "Approved".equals(ShadowToast.getTextOfLatestToast()));
        String approval = c.creditCardInfo.getApprovalCode();
        preAuth.findViewById(R.id.btnPrint).performClick();
        // "Thank you" shows the receipt has reached the printer stub; the full pre-auth block is
        // checked after that.
        waitFor(() -> printer.printed().contains("Thank you"));
        assertTrue(printer.printed(), printer.printed().contains("PRE-AUTH\nTotal: 25.00\nCard: ************1111\nApproval: " + approval + "\n"));

        // The screen opened again keeps the pre-auth, whose approval the refund refers to
        screen.pause().stop().destroy();
        CreditCardActivity card = Robolectric.buildActivity(CreditCardActivity.class).setup().get();
        Spinner kind = card.findViewById(R.id.spnType);
        // Item 1 of the type spinner gives a REFUND receipt whose Ref line is the pre-auth's
        // approval code.
        kind.setSelection(1);
        type(card, R.id.txtAmount, "5.00");
        card.findViewById(R.id.btnPrint).performClick();
        waitFor(() -> printer.printed().contains("REFUND\nRef: " + approval + "\nTotal: 5.00\n"));

        // Item 3 gives a SALE receipt, whose total 15.00 is fare 10.00 + extras 2.00 + tax 0.00 +
        // tip 3.00.
        kind.setSelection(3);
        type(card, R.id.txtFare, "10.00");
        type(card, R.id.txtExtras, "2.00");
        type(card, R.id.txtTip, "3.00");
        card.findViewById(R.id.btnPrint).performClick();
        waitFor(() -> printer.printed().contains("SALE"));
        waitFor(() -> printer.printed().contains("SALE\nFare: 10.00\nExtras: 2.00\nTax: 0.00\nTip: 3.00\nTotal: 15.00\n"));
        assertEquals("Sent to the printer.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNetworkTabsDeviceButtonsOpenTheBluetoothPickerOrTheSerialPorts() throws Exception {
        device(new Taximeter(0)).bluetooth("Pulsar", METER_BT);
        restart();
        SettingsNetwork network = Robolectric.buildActivity(SettingsNetwork.class).setup().get();
        // Pressing the taximeter button starts the device picker.
        network.findViewById(R.id.button_taximeter).performClick();
        Intent pick = shadowOf(network).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.lvwDevices);
        // Each entry holds the device name and address on two lines.
        assertEquals("Pulsar\n" + METER_BT, list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is fed back by hand, since Robolectric does not return it on its
        // own.
        shadowOf(network).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The choice goes to the Temp_ key and onto the button text, not to the TaxiMeter key that
        // meter() writes.
        assertEquals(METER_BT, prefs.getString("Temp_TaxiMeter", ""));
        assertEquals(METER_BT, text(network, R.id.button_taximeter));

        ((Spinner) network.findViewById(R.id.spnPcrConnectionType)).setSelection(1);
        // Lets the spinner's selection listener run before the button is pressed, so the button
        // acts on connection type 1 and lists serial ports.
        ShadowLooper.idleMainLooper();
        network.findViewById(R.id.button_pcr).performClick();
        AlertDialog ports = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = ports.getListView();
        // "NONE" comes first, ahead of the ports.
        assertEquals("NONE", items.getAdapter().getItem(0));
        int lastPort = items.getAdapter().getCount() - 1;
        // The last entry's text is read before it is clicked, so the expected port is whatever
        // name the list holds there.
        String port = (String) items.getAdapter().getItem(lastPort);
        shadowOf(items).performItemClick(lastPort);
        assertEquals(port, prefs.getString("Temp_PCR", ""));
        assertEquals(port, text(network, R.id.button_pcr));
        // The temporary connection type is kept as a string, unlike the int that pcr() writes.
        assertEquals("1", prefs.getString("Temp_PcrConnectionType", ""));
    }

    @Test
    public void connectPcrReconnectsTheConfiguredPrinterOrSaysThereIsNone() throws Exception {
        restart();
        // With the preferences cleared, no printer is configured.
        Activity menu = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        menu.findViewById(R.id.btnConnectPCR).performClick();
        assertEquals("No device to connect", ShadowToast.getTextOfLatestToast());

        PrinterCardReader printer = device(new PrinterCardReader());
        printer.bluetooth("SPRT", PCR_BT);
        pcr(0, 0, PCR_BT);
        restart();
        Activity menu2 = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        waitFor(() -> pushed(201, 3));
        // The printer is switched off and on: the app loses it until Connect PCR
        printer.restart();
        // After printer.restart the controller pushes 201 with arg1 4 and stays there until
        // Connect PCR is pressed.
        waitFor(() -> pushed(201, 4));
        // Cleared so the following wait needs a new 201/3 push, not the one from before the
        // restart.
        pushed.clear();
        menu2.findViewById(R.id.btnConnectPCR).performClick();
        waitFor(() -> pushed(201, 3));
        assertEquals(3, FEDController.getInstance().getPcrService().getState());
    }
}
