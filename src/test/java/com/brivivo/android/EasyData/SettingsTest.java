package com.brivivo.android.EasyData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.brivivo.android.EasyData.Screens.text;
import static com.brivivo.android.EasyData.Screens.type;
import static com.brivivo.android.EasyData.Screens.waitFor;
import static com.brivivo.android.EasyData.Screens.yes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import stubs.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        LicenceServer.start("2468");
        prefs = ctx.getSharedPreferences("EasyData", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        Screens.restart();
        // Tests that call saveTemptSettings or read the _g fields do so on this initialised
        // controller.
        FEDController.getInstance().Init(Robolectric.buildActivity(Activity.class).get());
    }

    private Intent login(String passcode, Intent intent) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(login, R.id.tbxPasscode, passcode);
        // The toast count taken before the click lets the wait end on a new refusal toast as well
        // as on a started screen; the result is the started intent, or null when refused.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.ok).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Robolectric cannot host a TabActivity's pages, so each page is started as the tab would start it. */
    private static final Class<?>[] TABS = {SettingsGeneral.class, SettingsNetwork.class, SettingsPrefs.class, SettingsMisc.class};

    private static Activity tab(SettingsTabBar bar, int index) {
        return Robolectric.buildActivity(TABS[index].asSubclass(Activity.class)).setup().get();
    }

    private SettingsTabBar openTabs() {
        return Robolectric.buildActivity(SettingsTabBar.class).setup().get();
    }

    @Test
    public void passcodeOpensTheTabsWithCommittedValuesAndAWrongOneStays() throws Exception {
        prefs.edit().putLong("ShortBreak", 25).commit();
        Activity menu = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        menu.findViewById(R.id.btnPreferences).performClick();
        Intent toLogin = shadowOf(menu).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // A wrong and an empty passcode both stay on the login screen with the same toast, which
        // ends in a space.
        assertNull(login("1111", toLogin));
        assertEquals("Wrong passcode for device ", ShadowToast.getTextOfLatestToast());
        assertNull(login("", toLogin));
        assertEquals("Wrong passcode for device ", ShadowToast.getTextOfLatestToast());

        Intent toTabs = login("2468", toLogin);
        assertEquals(SettingsTabBar.class.getName(), toTabs.getComponent().getClassName());
        SettingsTabBar bar = Robolectric.buildActivity(SettingsTabBar.class, toTabs).setup().get();
        // The general page shows the 25 committed before the menu was opened.
        assertEquals("25", text(tab(bar, 0), R.id.txtShortBreak));
    }

    @Test
    public void saveCommitsTypedDraftsAndCancelOrBackDiscardsThem() {
        FEDController c = FEDController.getInstance();
        // Drafts are made from the committed settings first; the test without drafts covers the
        // other case.
        c.saveTemptSettings(ctx);
        SettingsTabBar bar = openTabs();
        type(tab(bar, 0), R.id.txtShortBreak, "20");
        type(tab(bar, 0), R.id.txtServiceUrl, "http://127.0.0.1:9");
        type(tab(bar, 1), R.id.txtBaseIP, "127.0.0.1");
        ((CheckBox) tab(bar, 2).findViewById(R.id.chbxChangeVehicle)).setChecked(true);
        ((CheckBox) tab(bar, 3).findViewById(R.id.chbxEnableIngenico)).setChecked(true);
        // Before Save nothing is written: the key is still absent, so the default 15 comes back.
        assertEquals(15, prefs.getLong("ShortBreak", 15));

        bar.findViewById(R.id.Save).performClick();
        assertEquals(20, prefs.getLong("ShortBreak", 0));
        assertTrue(prefs.getBoolean("ChangeVehicle", false));
        // EnableIngenico is stored as the string "true", while ChangeVehicle is a boolean.
        assertEquals("true", prefs.getString("EnableIngenico", ""));
        assertEquals(20, c._gShortBreak);
        assertEquals("http://127.0.0.1:9", c._gServiceUrl);
        assertEquals("127.0.0.1", c._gBaseIp);
        assertTrue(c._gChangeVehicle);
        assertTrue(c._gEnableIngenico);

        bar = openTabs();
        type(tab(bar, 0), R.id.txtShortBreak, "30");
        // Cancel drops the typed 30; the next tab bar still shows 20 and the checked box, and
        // saving it changes nothing.
        bar.findViewById(R.id.Cancel).performClick();
        bar = openTabs();
        assertEquals("20", text(tab(bar, 0), R.id.txtShortBreak));
        assertTrue(((CheckBox) tab(bar, 2).findViewById(R.id.chbxChangeVehicle)).isChecked());
        bar.findViewById(R.id.Save).performClick();
        assertEquals(20, c._gShortBreak);

        bar = openTabs();
        type(tab(bar, 0), R.id.txtShortBreak, "30");
        // Back is handled like Cancel: the draft 30 is discarded.
        bar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("20", text(tab(openTabs(), 0), R.id.txtShortBreak));
    }

    @Test
    public void tabsOpenedWithoutDraftsShowAndKeepTheCommittedValues() {
        // Settings stored outside the settings screens (as Screens.useBase does), no drafts yet
        prefs.edit().putString("ServiceURL", "http://127.0.0.1:9").putString("DispatcherPhoneNumber", "5551234")
                .putString("SmsTemplate", "On my way").putInt("TaxiMeterConnectionType", 1).putString("TaxiMeter", "/dev/ttyS1")
                .putInt("PcrConnectionType", 1).putString("PCR", "/dev/ttyS2").commit();
        // These values were written straight to the preferences; the pages must show them without
        // drafts, and Save must store the two serial devices back unchanged.
        Activity general = tab(openTabs(), 0);
        assertEquals("http://127.0.0.1:9", text(general, R.id.txtServiceUrl));
        assertEquals("5551234", text(general, R.id.txtDispatcherPhone));
        assertEquals("On my way", text(general, R.id.txtSmsContent));

        SettingsTabBar bar = openTabs();
        Activity network = tab(bar, 1);
        assertEquals("/dev/ttyS1", text(network, R.id.button_taximeter));
        assertEquals("/dev/ttyS2", text(network, R.id.button_pcr));
        bar.findViewById(R.id.Save).performClick();
        assertEquals("/dev/ttyS1", prefs.getString("TaxiMeter", ""));
        assertEquals("/dev/ttyS2", prefs.getString("PCR", ""));
    }

    @Test
    public void aDraftThatIsNotANumberKeepsTheCommittedValue() {
        FEDController c = FEDController.getInstance();
        c.saveTemptSettings(ctx);
        SettingsTabBar bar = openTabs();
        // An empty short break keeps the 15 it had, while "12.5" for the confirm amount is stored
        // as the float 12.5.
        type(tab(bar, 0), R.id.txtShortBreak, "");
        type(tab(bar, 0), R.id.txtConfirm, "12.5");
        bar.findViewById(R.id.Save).performClick();
        assertEquals(15, c._gShortBreak);
        assertEquals(12.5f, prefs.getFloat("ConfirmAmount", 0), 0);
    }

    @Test
    public void resetAfterYesRestoresTheDefaults() {
        FEDController c = FEDController.getInstance();
        prefs.edit().putLong("ShortBreak", 40).putBoolean("MileageInput", true).putString("TaxiMeter", "/dev/ttyS1").commit();
        // Both steps run so that the controller itself holds 40, mileage input on and a taximeter
        // set before Reset.
        c.saveTemptSettings(ctx);
        c.saveSettings(ctx);
        SettingsTabBar bar = openTabs();
        bar.findViewById(R.id.Reset).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer leaves the short break at 40.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(40, c._gShortBreak);

        bar.findViewById(R.id.Reset).performClick();
        yes();
        // After yes the defaults return: short break 15, mileage input off, taximeter "NONE"; the
        // tab bar reopens through a new intent whose page shows 15.
        assertEquals(15, c._gShortBreak);
        assertFalse(c._gMileageInput);
        assertEquals("NONE", c._gTaximeter);
        Intent reload = shadowOf(bar).getNextStartedActivity();
        bar = Robolectric.buildActivity(SettingsTabBar.class, reload).setup().get();
        assertEquals("15", text(tab(bar, 0), R.id.txtShortBreak));
    }

    @Test
    public void emergencyIsRaisedKeptAcrossARestartAndResetWithItsPassword() throws Exception {
        Activity menu = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        menu.findViewById(R.id.btnEmergency).performClick();
        assertTrue(FEDController.getInstance()._gEmergency);

        Screens.restart();
        // The password is stored after the restart but before the menu is built, and the raised
        // emergency survives the fresh controller.
        prefs.edit().putString("EPWD", "911").commit();
        menu = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        assertTrue(FEDController.getInstance()._gEmergency);
        menu.findViewById(R.id.btnEmergency).performClick();
        yes();
        Intent toLogin = shadowOf(menu).getNextStartedActivity();
        // With a password stored, confirming the reset leads to the login screen with LOGIN_MODE 1
        // instead of resetting at once.
        assertEquals(1, toLogin.getIntExtra("LOGIN_MODE", 0));

        // A wrong password gives "Failed to login" and keeps the emergency raised; the right one
        // clears it.
        assertNull(login("912", toLogin));
        assertEquals("Failed to login", ShadowToast.getTextOfLatestToast());
        assertTrue(FEDController.getInstance()._gEmergency);
        login("911", toLogin);
        assertFalse(FEDController.getInstance()._gEmergency);

        // Without an emergency password the reset needs only the confirmation
        prefs.edit().remove("EPWD").commit();
        Screens.restart();
        menu = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        // With no password, the first press raises the emergency again and the second, after yes,
        // resets it at once with a toast.
        menu.findViewById(R.id.btnEmergency).performClick();
        assertTrue(FEDController.getInstance()._gEmergency);
        menu.findViewById(R.id.btnEmergency).performClick();
        yes();
        assertFalse(FEDController.getInstance()._gEmergency);
        assertEquals("The emergency is reset.", ShadowToast.getTextOfLatestToast());
        Screens.restart();
        // A fresh controller initialised directly also has the emergency off, so the reset was
        // stored.
        FEDController.getInstance().Init(menu);
        assertFalse(FEDController.getInstance()._gEmergency);
    }
}
