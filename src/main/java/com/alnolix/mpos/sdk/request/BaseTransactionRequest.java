/*
 * Base for requests that carry only a transaction type, a client transaction id and the device
 * position; the protected constructor stores each argument as given, with no checks, so nulls pass
 * through.
 */
package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;

public abstract class BaseTransactionRequest {

    private final TransactionType transactionType;
    private final String clientTransactionId;
    private final String deviceGPSLongitude;
    private final String deviceGPSLatitude;

    protected BaseTransactionRequest(final TransactionType transactionType,
                                     final String clientTransactionId,
                                     final String deviceGPSLongitude,
                                     final String deviceGPSLatitude) {
        this.transactionType = transactionType;
        this.clientTransactionId = clientTransactionId;
        this.deviceGPSLongitude = deviceGPSLongitude;
        this.deviceGPSLatitude = deviceGPSLatitude;
    }
}
