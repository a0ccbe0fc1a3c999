/*
 * Reader display operations, each reporting through a DeviceResponseHandler.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

public interface DisplayControl {

    void enableBackLight(boolean enable, DeviceResponseHandler responseHandler);

    void clearDisplay(DeviceResponseHandler responseHandler);

    /**
     * Row and column are boxed and may be null; the charset picks one of two DisplayTextCharset
     * values.
     */
    void writeText(Integer row, Integer column, DisplayTextCharset charset, String message, DeviceResponseHandler responseHandler);
}
