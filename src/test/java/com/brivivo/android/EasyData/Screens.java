package com.brivivo.android.EasyData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brivivo.android.EasyData.Model.Job;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.BaseServer;

/** What the tests do on the screens, shared by all of them. */
final class Screens {
    /** Starts as the app does after a restart: with a fresh FEDController for the test's application. */
    static void restart() {
        try {
            Field instance = FEDController.class.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper run, its clock going on as the time waited, until done (at most 5 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }

    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Clicks a button and follows to the screen it opens. */
    static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        return follow(from, screen);
    }

    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static void type(Activity a, int field, String text) {
        ((TextView) a.findViewById(field)).setText(text);
    }

    static String text(Activity a, int view) {
        return ((TextView) a.findViewById(view)).getText().toString();
    }

    /** Answers the open confirmation with its positive button. */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Stored settings for vehicle 12 at the dispatch base stand-in, listening on a free port. */
    static void useBase(BaseServer base, String key) throws IOException {
        DatagramSocket free = new DatagramSocket(0);
        int listenPort = free.getLocalPort();
        free.close();
        RuntimeEnvironment.getApplication().getSharedPreferences("EasyData", 0).edit().putString("ServiceURL", base.url())
                .putString("BaseIp", "127.0.0.1").putString("Port", "" + base.udpPort()).putString("ListenPort", "" + listenPort)
                .putString("EncryptionKey", key).putString("VehicleID", "12").commit();
    }

    /** Driver 7 checks in on vehicle 12. */
    static void checkIn(Activity screen) throws InterruptedException {
        FEDController.getInstance().SendCheck(screen, true, false, false, false, 7, "", 0, "");
        waitFor(() -> "Driver 7 checked in on vehicle 12".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The driver takes each job the base offered, once its offer has come. */
    static void take(long... ids) throws InterruptedException {
        FEDController c = FEDController.getInstance();
        for (long id : ids) {
            waitFor(() -> c.getJob("" + id) != null);
            c.sendTakeJob(id);
            waitFor(() -> c.getJob("" + id).getStatus() == Job.ASSIGNED);
        }
    }
}
