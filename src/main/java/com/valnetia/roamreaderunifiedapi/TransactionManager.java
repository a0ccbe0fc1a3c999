/*
 * Transaction operations: send a command built from a Parameter map, wait for a swipe or card
 * removal, cancel, and set the DOL lists expected in responses.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.List;
import java.util.Map;

public interface TransactionManager {

    /**
     * The map is keyed by Parameter, matching the maps that handlers receive in onResponse.
     */
    void sendCommand(Map<Parameter, Object> params, DeviceResponseHandler handler);

    void waitForMagneticCardSwipe(DeviceResponseHandler responseHandler);

    void stopWaitingForMagneticCardSwipe();

    /**
     * Takes no handler, so the command it cancels reports any outcome through that command's own
     * handler.
     */
    void cancelLastCommand();

    void waitForCardRemoval(Integer timeout, DeviceResponseHandler responseHandler);

    void setExpectedAmountDOL(List<Parameter> amountDOL);

    void setExpectedOnlineDOL(List<Parameter> onlineDOL);

    void setExpectedResponseDOL(List<Parameter> responseDOL);

    void setExpectedContactlessOnlineDOL(List<Parameter> contactlessOnlineDOL);

    void setExpectedContactlessResponseDOL(List<Parameter> contactlessResponseDOL);
}
