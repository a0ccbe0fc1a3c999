/*
 * Exercises the card-reader screens under Robolectric. The tests log in from the misc settings tab
 * against a stub gateway, list bonded readers plus the jack reader after a headset plug, pair
 * through a passkey dialog, and pick a reader from the main screen. Bonded devices are set on the
 * shadow Bluetooth adapter by bond(), which replaces the whole set on each call, so calling it
 * again with fewer pairs unbonds the rest. Answers that come back asynchronously are waited for
 * through nextToast(), while dialogs and broadcasts are delivered by idling the main looper.
 */
package com.brivivo.android.EasyData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.PaymentGateway;

@RunWith(RobolectricTestRunner.class)
public class IngenicoTest {
    @Before
    public void setUp() {
        // Each test starts from a fresh controller.
        Screens.restart();
    }

    @Test
    public void loginInTheMiscTabIsCheckedByTheGateway() throws Exception {
        PaymentGateway gateway = PaymentGateway.start(Collections.singletonMap("driver7", "s3cret"));
        SettingsMisc misc = Robolectric.buildActivity(SettingsMisc.class).setup().get();
        ((EditText) misc.findViewById(R.id.tbxIngenicoURL)).setText(gateway.url());
        ((EditText) misc.findViewById(R.id.tbxIngenicoUsername)).setText("driver7");
        ((EditText) misc.findViewById(R.id.tbxIngenicoPassword)).setText("s3cret");
        misc.findViewById(R.id.btnIngenicoLogin).performClick();
        // The login answer arrives asynchronously, so nextToast waits for a toast shown after the
        // click.
        assertEquals("Login successfully", nextToast());

        ((EditText) misc.findViewById(R.id.tbxIngenicoPassword)).setText("wrong");
        misc.findViewById(R.id.btnIngenicoLogin).performClick();
        assertEquals("Login failed", nextToast());
    }

    @Test
    public void bondedReadersAreListedAndTheJackReaderAfterAHeadsetPlug() {
        // Two devices are bonded, but only the one not named "Printer" is expected in the list.
        bond("RP450c-0042", "00:1B:45:0C:00:42", "Printer", "00:11:22:33:44:55");
        IngenicoDevicesActivity devices = Robolectric.buildActivity(IngenicoDevicesActivity.class).setup().get();
        // Idling first lets the screen fill its list from the bonded devices.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("RP450c-0042"), listed(devices));

        plugHeadset();
        // The jack reader is added as an entry named AUDIOJACK, after the bonded readers.
        assertEquals(Arrays.asList("RP450c-0042", "AUDIOJACK"), listed(devices));
    }

    @Test
    public void pairingTheJackReaderAsksWithBothPasskeys() {
        // No bonded devices, so the jack reader is the only entry.
        bond();
        IngenicoDevicesActivity devices = Robolectric.buildActivity(IngenicoDevicesActivity.class).setup().get();
        plugHeadset();
        choose(devices, "AUDIOJACK");

        assertEquals("Pairing Successful", pair(devices, DialogInterface.BUTTON_POSITIVE));
        // A positive answer leaves exactly one bonded device.
        assertEquals(1, BluetoothAdapter.getDefaultAdapter().getBondedDevices().size());
        assertEquals("Pairing failed.", pair(devices, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void selectingAPairedReaderConnectsItFromTheMainScreen() {
        // The setting is written as a temporary value and then saved, which makes the card reader
        // button visible on the main screen.
        FEDController.getInstance().saveTemptSettings(RuntimeEnvironment.getApplication(), "Temp_EnableIngenico", "true");
        FEDController.getInstance().saveSettings(RuntimeEnvironment.getApplication());
        bond("RP450c-0042", "00:1B:45:0C:00:42", "RP450c-0043", "00:1B:45:0C:00:43");
        EasyDataActivity main = Robolectric.buildActivity(EasyDataActivity.class).setup().get();
        View cardReader = main.findViewById(R.id.btnCardReader);
        assertEquals(View.VISIBLE, cardReader.getVisibility());
        cardReader.performClick();
        // The device screen is opened for a result and is built here from the same intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        IngenicoDevicesActivity devices = Robolectric.buildActivity(IngenicoDevicesActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();

        // The second reader is unpaired in the phone's settings while the list shows it
        bond("RP450c-0042", "00:1B:45:0C:00:42");
        // Select on a reader that was listed but is no longer bonded shows a toast and keeps the
        // screen open.
        choose(devices, "RP450c-0043");
        devices.findViewById(R.id.btnSelect).performClick();
        assertEquals("Reader not paired", ShadowToast.getTextOfLatestToast());
        assertFalse(devices.isFinishing());

        choose(devices, "RP450c-0042");
        devices.findViewById(R.id.btnSelect).performClick();
        assertTrue(devices.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
        // The result is passed back by hand with no data; the main screen then connects the chosen
        // reader.
        shadowOf(main).receiveResult(started.intent, shadowOf(devices).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        // The selected device's identifier is its Bluetooth address.
        assertEquals("00:1B:45:0C:00:42", FEDController.getInstance().IngenicoSelectedDevice.getIdentifier());
        assertTrue(FEDController.getInstance().IngenicoDeviceConnected);
    }

    /** Makes the phone's bonded devices the given (name, address) pairs. */
    private static void bond(String... nameAddress) {
        // The bonded-device query needs BLUETOOTH_CONNECT on recent Android versions, so it is
        // granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        // Arguments come in name and address pairs; no arguments give an empty set.
        for (int i = 0; i < nameAddress.length; i += 2) {
            BluetoothDevice d = adapter.getRemoteDevice(nameAddress[i + 1]);
            shadowOf(d).setName(nameAddress[i]);
            bonded.add(d);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    private static void plugHeadset() {
        // Sent sticky, so a receiver registered after the send still gets it; state 1 marks the
        // headset as plugged in.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
    }

    private static List<String> listed(IngenicoDevicesActivity devices) {
        ListView list = (ListView) devices.findViewById(R.id.lvwDevices);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(list.getAdapter().getItem(i).toString());
        return names;
    }

    private static void choose(IngenicoDevicesActivity devices, String name) {
        ListView list = (ListView) devices.findViewById(R.id.lvwDevices);
        int i = listed(devices).indexOf(name);
        // A real row view from the adapter is passed, so the list's click listener sees the item
        // as a tap would give it.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Presses Pair, checks the confirmation shows the same passkey twice, answers it; the toast. */
    private static String pair(IngenicoDevicesActivity devices, int answer) {
        devices.findViewById(R.id.btnPair).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must match in full: two six-digit passkeys on separate lines, which the test
        // then requires to be equal.
        Matcher m = Pattern.compile("Mobile device's passkey: (\\d{6})\nRP450's passkey: (\\d{6})")
                .matcher(shadowOf(dialog).getMessage());
        assertTrue(m.matches());
        assertEquals(m.group(1), m.group(2));
        dialog.getButton(answer).performClick();
        ShadowLooper.idleMainLooper();
        // The toast shown after answering is the pairing result.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String nextToast() throws InterruptedException {
        // The count is taken before waiting, so an older toast with the same text cannot satisfy
        // the wait.
        int shown = ShadowToast.shownToastCount();
        Screens.waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }
}
