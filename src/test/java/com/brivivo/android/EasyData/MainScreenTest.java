/*
 * Drives the main screen under Robolectric and checks the controller's push-handler bookkeeping.
 * Each test starts from a fresh controller via Screens.restart, so nothing carries over between
 * tests. The navigation test opens each screen from its main-screen button, starts that screen
 * from the intent it was sent, and presses its way back. The handler test sets, repeats and
 * removes handlers, then counts the messages each one received.
 */
package com.brivivo.android.EasyData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() {
        Screens.restart();
    }

    @Test
    public void eachButtonOpensItsScreenAndItsMainButtonReturns() {
        // Each row holds the main-screen button, the screen it must open, and that screen's button
        // that leads back to the main screen; the credit-card screen returns through btnClose
        // rather than btnMain.
        Object[][] screens = {
            {R.id.btnLogin, LoginMenuActivity.class, R.id.btnMain},
            {R.id.btnJobs, JobMenuActivity.class, R.id.btnMain},
            {R.id.btnMessages, MessageMenuActivity.class, R.id.btnMain},
            {R.id.btnSettings, SettingsMenuActivity.class, R.id.btnMain},
            {R.id.btnCreditCard, CreditCardActivity.class, R.id.btnClose}};
        for (Object[] s : screens) {
            Activity main = Robolectric.buildActivity(EasyDataActivity.class).setup().get();
            main.findViewById((Integer) s[0]).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) s[1]).getName(), opened.getComponent().getClassName());

            Activity screen = Robolectric.buildActivity(((Class<?>) s[1]).asSubclass(Activity.class), opened).setup().get();
            screen.findViewById((Integer) s[2]).performClick();
            assertEquals(EasyDataActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aScreenLeavingRemovesOnlyItsOwnPushHandler() {
        List<Integer> first = new ArrayList<>(), second = new ArrayList<>();
        Handler a = new Handler(Looper.getMainLooper(), m -> first.add(m.what));
        Handler b = new Handler(Looper.getMainLooper(), m -> second.add(m.what));
        FEDController c = FEDController.getInstance();
        c.setPushHandler(a);
        c.setPushHandler(b);
        // Setting b a second time and then null must not make b get a push twice or drop the
        // handlers already set: second holds 303 once.
        c.setPushHandler(b);
        c.setPushHandler(null);
        c.push(303, 0, 0, null);
        c.removePushHandler(a);
        c.push(304, 0, 0, null);
        // Nothing is delivered until the looper is idled, yet a still gets 303 after its removal,
        // so a push reaches the handlers that were set when it was made.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(303), first);
        assertEquals(Arrays.asList(303, 304), second);
    }
}
