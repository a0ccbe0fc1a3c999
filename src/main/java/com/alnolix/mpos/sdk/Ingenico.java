/*
 * Acts as the single entry point that owns one user, payment and device service and connects the
 * native library to Android. A static initializer loads the native library when the class is first
 * initialized, before any method here can run. initialize installs a native delegate rooted at the
 * app's files directory, starts the native layer, then installs a request delegate. Both release
 * methods tear down the device service only when it reports being initialized, then always release
 * the native layer.
 */
package com.alnolix.mpos.sdk;

import android.content.Context;

import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.NativeDelegateImpl;
import com.alnolix.mpos.sdk.utils.URLConnectionImpl;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;

/**
 * <code><pre>
 * CLASS:
 * 	Invokes the calls to native layer functions
 *
 * RESPONSIBILITIES:
 * 	Provides all services provided by the library
 *
 * USAGE:
 * 	See each method.
 *
 * </pre></code>
 *
 */
public class Ingenico {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static Ingenico instance;

    private final User userService;
    private final Payment paymentService;
    private final PaymentDevice deviceService;

    private Ingenico() {
        userService = new User();
        paymentService = new Payment();
        deviceService = new PaymentDevice();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and so one set of
     * services is shared by every caller.
     */
    public static synchronized Ingenico getInstance() {
        if (instance == null) {
            instance = new Ingenico();
        }
        return instance;
    }

    public void initialize(Context context, String apiUrl, String apiKey, String clientVersion) throws IllegalArgumentException {

        // The delegate is given the absolute path of the app's private files directory. A null
        // context throws NullPointerException here, before the native layer is touched.
        NativeDelegateImpl nativeDelegate = new NativeDelegateImpl(context.getFilesDir().getAbsolutePath());

        NativeHelper.setNativeDelegate(nativeDelegate);
        NativeHelper.initializeRoam(apiUrl, apiKey, clientVersion);
        NativeHelper.setMCMRequestDelegate(new URLConnectionImpl());

    }

    public void release() {
        // The device is released only if it was initialized, but the native release below runs in
        // either case.
        if (deviceService.initialized()) {
            deviceService.release();
        }

        NativeHelper.release();
    }

    public void release(ReleaseHandler releaseHandler) throws IllegalStateException {

        // The handler is checked first, before any teardown starts.
        InputParameterValidation.requiresNonNull(releaseHandler, "release handler cannot be null");

        if (deviceService.initialized()) {
            deviceService.release(releaseHandler);
        }

        NativeHelper.release();
    }

    public User user() {
        return userService;
    }

    public Payment payment() {
        return paymentService;
    }

    public PaymentDevice device() {
        return deviceService;
    }

    public void setLogging(boolean enable) {
        NativeHelper.setLogging(enable);
    }

    public String getVersion() {
        // A fixed constant, not read from the native library.
        return "1.3.0.16";
    }


    static {
        // Runs once, when the class is initialized, so the native methods are bound before
        // getInstance can return. If the library cannot be found, this throws
        // UnsatisfiedLinkError.
        System.loadLibrary("roamEmvSdkNative");
    }
}
