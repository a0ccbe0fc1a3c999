/*
 * Wraps a communication parameter object in a final field, returned unchanged by getParams.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.emv.comm.api.CommParameter;

public class CalibrationParameters {

    private final CommParameter params;

    public CalibrationParameters(CommParameter params) {
        this.params = params;
    }

    public CommParameter getParams() {
        return params;
    }
}
