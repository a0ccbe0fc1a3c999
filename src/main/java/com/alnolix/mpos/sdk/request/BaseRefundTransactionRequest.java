/*
 * Base for refund requests: subclasses pass the transaction type, client id, amount, clerk and
 * device position to the protected constructor, which stores each as given without any check, so
 * nulls pass through. All fields are final, so a request cannot change after it is built.
 */
package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

public abstract class BaseRefundTransactionRequest {

    private final TransactionType transactionType;
    private final String clientTransactionId;
    private final Amount amount;
    private final String clerkId;
    private final String deviceGPSLongitude;
    private final String deviceGPSLatitude;

    /**
     * Longitude comes before latitude, and both are Strings, so swapped arguments compile without
     * any error.
     */
    protected BaseRefundTransactionRequest(final TransactionType transactionType,
                                           final String clientTransactionId,
                                           final Amount amount,
                                           final String clerkId,
                                           final String deviceGPSLongitude,
                                           final String deviceGPSLatitude) {
        this.transactionType = transactionType;
        this.clientTransactionId = clientTransactionId;
        this.amount = amount;
        this.clerkId = clerkId;
        this.deviceGPSLongitude = deviceGPSLongitude;
        this.deviceGPSLatitude = deviceGPSLatitude;
    }
}
