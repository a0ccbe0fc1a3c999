/*
 * Receives the stages of a reader command: sent, progress, timeout, then success or error.
 * Implementers write the five abstract methods. The default onResponse, onSend and
 * onCommandStarted methods only route to those five, so overriding a default changes where that
 * event goes.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

interface ResponseCallback {

    void onCommandSent(Command command, String message);

    void onTimeout(Command command, String message);

    void onProgress(Command command, ProgressMessage progressMessage, String message);

    void onSuccess(Command command, byte[] data);

    void onError(Command command, ErrorCode errorCode, String message, byte[] data);

    /**
     * A response that carries an error code is passed to onError with its data.
     */
    default void onResponse(Command command, ErrorCode errorCode, String message, byte[] data) {
        onError(command, errorCode, message, data);
    }

    /**
     * A response without an error code goes to onSuccess.
     */
    default void onResponse(Command command, byte[] data) {
        onSuccess(command, data);
    }

    default void onSend(Command command, String message) {
        onCommandSent(command, message);
    }

    /**
     * Start and send both arrive as onCommandSent, so an implementer can tell them apart only by
     * overriding one of them.
     */
    default void onCommandStarted(Command command, String message) {
        onCommandSent(command, message);
    }
}
