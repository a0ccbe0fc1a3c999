/*
 * Sends a trigger command for remote key injection through the Landi RKMS library, reusing
 * EmvCommandSender as the listener that receives the job's results. execute checks in order that
 * RKI mode is on, that a hex command was given and that the reader's manager is connected,
 * reporting RkiModeNotEnabled, InvalidParameters or CardReaderNotConnected through the callback
 * when a check fails. When asked, it opens the device first and sends only if opening succeeds.
 * The injection job runs on a background thread.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.os.AsyncTask;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.rkmssrc.RKMSInjection;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public class TriggerRkiCommand extends EmvCommandSender
{
    private static final String TAG = TriggerRkiCommand.class.getSimpleName();

    public TriggerRkiCommand() {
        // No command string or timeout is set at construction; the hex command is passed to
        // execute instead.
        super(Command.TriggerRki, null, 0);
    }

    public void execute(final boolean openDevice, final LandiReader reader, final ResponseCallback callback, boolean isRkiMode, final String hexCommand) {

        // reader still needs to be in RKI mode in order to be able to send the trigger RKI command
        if (isRkiMode) {
            if (hexCommand != null) {
                // A null reader is treated the same as a disconnected one.
                final CommunicationManagerBase connectedBase = reader == null ? null : reader.mCommManager;
                if (connectedBase != null && connectedBase.isConnected()) {
                    if (openDevice) {
                        LogUtils.write(TAG, "openDevice::"+openDevice);
                        reader.startOpenDeviceTask(new LandiReader.OpenDeviceCallback() {
                            @Override
                            public void onResult(DeviceOpenStatus openStatus) {
                                switch (openStatus) {
                                    case OPEN_DEVICE_SUCCESS:
                                        sendHexCommand(hexCommand, connectedBase, callback);
                                        break;
                                    default:
                                        // Any open status other than success is reported as
                                        // CardReaderNotConnected.
                                        callback.onError(getCommand(), ErrorCode.CardReaderNotConnected, "", null);
                                        break;
                                }
                            }
                        });
                    } else {
                        sendHexCommand(hexCommand, connectedBase, callback);
                    }
                } else {
                    callback.onError(getCommand(), ErrorCode.CardReaderNotConnected, "", null);
                }
            } else {
                callback.onError(getCommand(), ErrorCode.InvalidParameters, "", null);
            }
        } else {
            callback.onError(getCommand(), ErrorCode.RkiModeNotEnabled, "", null);
        }
    }

    private void sendHexCommand(final String hexCommand, final CommunicationManagerBase connectedBase, final ResponseCallback callback) {
        final RKMSInjection injection = new RKMSInjection();
        // The callback is stored on the sender before the job starts, because the injection job
        // reports back to this object, which passes results to that callback.
        this.callback = callback;
        this.callback.onCommandStarted(Command.TriggerRki, "");
        // AsyncTask.execute uses the shared serial executor, so the job can wait behind other
        // queued tasks.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                injection.InjectionJob(connectedBase, hexCommand, TriggerRkiCommand.this);
            }
        });
    }
}
