// Stand-in for the card-reader SDK's vendor native core (libroamEmvSdkNative behind NativeHelper's
// natives), as a Robolectric shadow. It does only what the login and reader jobs reach: login at the
// payment gateway through the SDK's own MCMRequestDelegate, and finding, pairing and connecting
// readers as a plain device stand-in would: bonded Bluetooth readers are known by their names
// (starting with the reader type, e.g. "RP450c-0042"), and the audio-jack reader (an RP450c) is there
// while a headset plug is reported (the sticky ACTION_HEADSET_PLUG broadcast with state 1).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.MCMRequestDelegate;
import com.alnolix.mpos.sdk.utils.MCMResponse;
import com.alnolix.mpos.sdk.utils.NativeDelegate;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Keeps all its state in static fields shared by every call in the JVM. The gateway URL set by
 * initializeRoam and the delegate set by setMCMRequestDelegate feed the login, so both must be set
 * before loginWithUserCredentials. The device types and the context set by the device-manager and
 * search calls decide what counts as a reader. Results reach callbacks through the main looper. A
 * login counts as good only on HTTP 200, which gives code 0 and an empty UserProfile; any other
 * answer gives its HTTP code and null. Each search bumps a counter, and stopSearch or a newer
 * search silences a pending result. A confirmed pairing adds the jack reader to the adapter's
 * bonded set.
 */
@Implements(NativeHelper.class)
public class ShadowNativeHelper {
    private static final String TAG = "NativeCore";
    // The reader in the audio jack and its own Bluetooth identity, which pairing bonds with the phone
    private static final DeviceType JACK_READER = DeviceType.RP450c;
    private static final String JACK_READER_ADDRESS = "00:1B:45:0C:00:01";
    private static final String JACK_READER_NAME = "RP450c-0001";

    private static MCMRequestDelegate mcm;
    private static String gatewayUrl = "";
    private static boolean logging;
    private static List<DeviceType> deviceTypes = Collections.emptyList();
    private static Context context;
    private static DeviceStatusHandler statusHandler;
    private static int search;
    private static AudioJackPairingListener pairing;
    private static final Random random = new Random();

    @Implementation
    protected static void setNativeDelegate(NativeDelegate delegate) {
        // the files directory it carries is not needed: this stand-in keeps nothing on disk
    }

    /** SettingsMisc passes the gateway's URL first (then its API key and client version). */
    @Implementation
    protected static void initializeRoam(String apiUrl, String apiKey, String clientVersion) {
        gatewayUrl = apiUrl.replaceAll("/+$", "");
    }

    @Implementation
    protected static void setMCMRequestDelegate(MCMRequestDelegate delegate) {
        mcm = delegate;
    }

    @Implementation
    protected static void setLogging(boolean enabled) {
        logging = enabled;
    }

    @Implementation
    protected static void loginWithUserCredentials(String username, String password, final LoginCallback callback) {
        log("login " + username + " at " + gatewayUrl);
        String body;
        try {
            body = new JSONObject().put("username", username).put("password", password).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        mcm.post(gatewayUrl + "/login", new HashMap<String, String>(), body, new MCMResponseCallback() {
            @Override
            public void done(final MCMResponse response) {
                log("login answered " + response.getResponseCode());
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        boolean ok = response.getResponseCode() == 200;
                        callback.done(ok ? 0 : response.getResponseCode(), ok ? new UserProfile() : null);
                    }
                });
            }
        });
    }

    @Implementation
    protected static void setDeviceType(DeviceType deviceType) {
        deviceTypes = Collections.singletonList(deviceType);
    }

    @Implementation
    protected static void setDeviceTypes(List<DeviceType> types) {
        deviceTypes = new ArrayList<DeviceType>(types);
    }

    /** Starts the device manager; only a reader in the audio jack is connected at once. */
    @Implementation
    protected static void initializeDeviceManager(Context ctx, DeviceStatusHandler handler) {
        context = ctx;
        statusHandler = handler;
        if (jackReaderPlugged())
            handler.onConnected();
        else
            handler.onDisconnected();
    }

    @Implementation
    protected static void searchDevices(Context ctx, boolean clearSearchResults, final SearchListener listener) {
        context = ctx.getApplicationContext();
        final int current = ++search;
        final List<Device> found = new ArrayList<Device>();
        for (BluetoothDevice d : bondedDevices()) {
            for (DeviceType type : deviceTypes) {
                if (d.getName() != null && d.getName().toUpperCase().startsWith(type.name().toUpperCase())) {
                    found.add(new Device(type, CommunicationType.Bluetooth, d.getName(), d.getAddress()));
                    break;
                }
            }
        }
        if (jackReaderPlugged())
            found.add(new Device(JACK_READER, CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK"));
        log("search found " + found);
        onMain(new Runnable() {
            @Override
            public void run() {
                if (current != search)
                    return;
                for (Device d : found)
                    listener.onDeviceDiscovered(d);
                listener.onDiscoveryComplete();
            }
        });
    }

    @Implementation
    protected static void stopSearch() {
        search++;
    }

    /** The jack reader gives its Bluetooth identity; reader and phone then show the same passkey. */
    @Implementation
    protected static void requestPairing(final AudioJackPairingListener listener) {
        if (!jackReaderPlugged()) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    listener.onPairFailed();
                }
            });
            return;
        }
        pairing = listener;
        final String passkey = String.format("%06d", random.nextInt(1000000));
        onMain(new Runnable() {
            @Override
            public void run() {
                listener.onPairConfirmation(passkey, passkey);
            }
        });
    }

    @Implementation
    protected static void confirmPairing(boolean confirmed) {
        final AudioJackPairingListener listener = pairing;
        pairing = null;
        if (listener == null)
            return;
        if (confirmed) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice reader = adapter.getRemoteDevice(JACK_READER_ADDRESS);
            shadowOf(reader).setName(JACK_READER_NAME);
            shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
            Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(bondedDevices());
            bonded.add(reader);
            shadowOf(adapter).setBondedDevices(bonded);
        }
        log("pairing " + (confirmed ? "confirmed" : "refused"));
        onMain(new Runnable() {
            @Override
            public void run() {
                if (confirmed)
                    listener.onPairSucceeded();
                else
                    listener.onPairFailed();
            }
        });
    }

    /** A Bluetooth reader connects when it is bonded, the jack reader while it is plugged in. */
    @Implementation
    protected static void connectDevice(Device device) {
        if (statusHandler == null)
            return;
        boolean connected = false;
        if (device.getConnectionType() == CommunicationType.AudioJack) {
            connected = jackReaderPlugged();
        } else {
            for (BluetoothDevice d : bondedDevices())
                connected |= d.getAddress().equals(device.getIdentifier());
        }
        log("connect " + device + ": " + connected);
        if (connected)
            statusHandler.onConnected();
        else
            statusHandler.onError("Cannot connect to " + device);
    }

    private static boolean jackReaderPlugged() {
        Intent plug = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        return plug != null && plug.getIntExtra("state", 0) == 1 && deviceTypes.contains(JACK_READER);
    }

    private static Set<BluetoothDevice> bondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        return bonded == null ? Collections.<BluetoothDevice>emptySet() : bonded;
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void log(String message) {
        if (logging)
            Log.d(TAG, message);
    }
}
