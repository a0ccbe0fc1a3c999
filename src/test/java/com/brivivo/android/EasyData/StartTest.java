package com.brivivo.android.EasyData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.brivivo.android.EasyData.Screens.waitFor;

import android.Manifest;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void licenceRefusalIsShownAndOkComesBack() throws Exception {
        LicenceServer.start("1234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CheckActivity activity = Robolectric.buildActivity(CheckActivity.class).setup().get();
        // Robolectric resets toasts for each test, so the first toast counted is the check's
        // reply.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("No licence for device"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checkOk).getVisibility());
        // When refused, the screen stays and nothing else is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
