/*
 * Shared base for reader managers. It delivers progress and responses to a DeviceResponseHandler,
 * moving the call onto the main thread when RoamReaderUnifiedAPI asks for that. It builds error
 * maps keyed by Parameter and watches headset plug events. It also gives display and keypad
 * controls that answer every call with a NOT_SUPPORTED_BY_READER error. Subclasses call these
 * helpers instead of calling handlers directly, so threading stays the same across all readers.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.EnumMap;
import java.util.Map;

public abstract class BaseDeviceManager implements DeviceManager {

    /**
     * 30000 ms, which is 30 seconds.
     */
    protected static final long DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS = 30000L;

    protected boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    protected void postRunnableOnUiThread(Runnable runnable) {
        // Makes a new Handler on each call. Posts to the same main looper still run in the order
        // they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    protected void registerAudioJackListener(Context context, BroadcastReceiver receiver) {
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver may be called at once with
        // the current plug state.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    protected void unregisterAudioJackListener(Context context, BroadcastReceiver receiver) {
        // Android throws IllegalArgumentException if this receiver is not registered, so calls
        // must pair with registerAudioJackListener.
        context.unregisterReceiver(receiver);
    }

    protected void notifyProgress(final DeviceResponseHandler responseHandler, final ProgressMessage message, final String detail) {
        if (responseHandler == null) {
            return;
        }

        // postResponseOnUIThread always returns true. A call from a worker thread is posted and
        // runs later. A call from the main thread runs at once, before this method returns.
        // Progress and response calls from one worker thread go to the same queue, so they arrive
        // in the order they were sent.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    responseHandler.onProgress(message, detail);
                }
            });
        } else {
            responseHandler.onProgress(message, detail);
        }
    }

    /**
     * EnumMap iterates in Parameter declaration order. Here it holds exactly three entries:
     * Command, ResponseCode set to Error, and the given ErrorCode.
     */
    protected Map<Parameter, Object> createErrorResponseMap(Command command, ErrorCode errorCode) {
        Map<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
        result.put(Parameter.Command, command);
        result.put(Parameter.ResponseCode, ResponseCode.Error);
        result.put(Parameter.ErrorCode, errorCode);
        return result;
    }

    protected void postResponseOnUiThread(final DeviceResponseHandler responseHandler, final Map<Parameter, Object> result) {
        if (responseHandler == null) {
            return;
        }

        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    responseHandler.onResponse(result);
                }
            });
        } else {
            responseHandler.onResponse(result);
        }
    }

    protected void sendCommandNotSupportedError(Command command, DeviceResponseHandler responseHandler) {
        // Goes through postResponseOnUiThread, so a null handler is skipped and the threading
        // rules above apply.
        postResponseOnUiThread(responseHandler, createErrorResponseMap(command, ErrorCode.NOT_SUPPORTED_BY_READER));
    }

    /**
     * Returns a new object on each call. Backlight and clear report Command.DisplayControl, while
     * writeText reports Command.DisplayText.
     */
    protected DisplayControl getNotSupportedDisplayControl() {
        return new DisplayControl() {
            @Override
            public void enableBackLight(boolean enable, DeviceResponseHandler responseHandler) {
                sendCommandNotSupportedError(Command.DisplayControl, responseHandler);
            }

            @Override
            public void clearDisplay(DeviceResponseHandler responseHandler) {
                sendCommandNotSupportedError(Command.DisplayControl, responseHandler);
            }

            @Override
            public void writeText(Integer row, Integer column, DisplayTextCharset charset, String message, DeviceResponseHandler responseHandler) {
                sendCommandNotSupportedError(Command.DisplayText, responseHandler);
            }
        };
    }

    /**
     * Both PIN prompts report Command.KeyPadControl and keyed entry reports
     * Command.CollectKeyedCardData. setPinType is never called here, so getPinType returns null on
     * this object.
     */
    protected KeyPadControl getNotSupportedKeyPadControl() {
        return new KeyPadControl() {
            @Override
            public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String accountNumber, String initialPinKeySerialNumber, String pinKey, String maskedPan, Boolean isDukpt, Integer masterSessionKeyIndex, DeviceResponseHandler responseHandler) {
                sendCommandNotSupportedError(Command.KeyPadControl, responseHandler);
            }

            @Override
            public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String accountNumber, String initialPinKeySerialNumber, String pinKey, Boolean isDukpt, Integer masterSessionKeyIndex, DeviceResponseHandler responseHandler) {
                sendCommandNotSupportedError(Command.KeyPadControl, responseHandler);
            }

            @Override
            public void collectKeyedCardData(DeviceResponseHandler responseHandler) {
                sendCommandNotSupportedError(Command.CollectKeyedCardData, responseHandler);
            }
        };
    }
}
