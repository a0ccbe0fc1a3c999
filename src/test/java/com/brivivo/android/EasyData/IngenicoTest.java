package com.brivivo.android.EasyData;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import stubs.PaymentGateway;

@RunWith(RobolectricTestRunner.class)
public class IngenicoTest {
    @Test
    public void loginInTheMiscTabIsCheckedByTheGateway() throws Exception {
        PaymentGateway gateway = PaymentGateway.start(Collections.singletonMap("driver7", "s3cret"));
        SettingsMisc misc = Robolectric.buildActivity(SettingsMisc.class).setup().get();
        ((EditText) misc.findViewById(R.id.tbxIngenicoURL)).setText(gateway.url());
        ((EditText) misc.findViewById(R.id.tbxIngenicoUsername)).setText("driver7");
        ((EditText) misc.findViewById(R.id.tbxIngenicoPassword)).setText("s3cret");
        misc.findViewById(R.id.btnIngenicoLogin).performClick();
        assertEquals("Login successfully", nextToast());

        ((EditText) misc.findViewById(R.id.tbxIngenicoPassword)).setText("wrong");
        misc.findViewById(R.id.btnIngenicoLogin).performClick();
        assertEquals("Login failed", nextToast());
    }

    private static String nextToast() throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
