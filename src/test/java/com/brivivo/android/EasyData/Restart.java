package com.brivivo.android.EasyData;

import java.lang.reflect.Field;

/** Tests start as the app does after a restart: with a fresh FEDController for the test's application. */
final class Restart {
    static void controller() {
        try {
            Field instance = FEDController.class.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
