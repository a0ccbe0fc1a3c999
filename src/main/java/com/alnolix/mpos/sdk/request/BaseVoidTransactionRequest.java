/*
 * Base for void requests: it refers to the earlier sale by its transaction id instead of carrying
 * an amount. The protected constructor stores every argument as given, without checks, into final
 * fields.
 */
package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;

public abstract class BaseVoidTransactionRequest {

    private final TransactionType transactionType;
    private final String originalSaleTransactionId;
    private final String clerkId;
    private final String deviceGPSLongitude;
    private final String deviceGPSLatitude;

    protected BaseVoidTransactionRequest(final TransactionType transactionType,
                                         final String originalSaleTransactionId,
                                         final String clerkId,
                                         final String deviceGPSLongitude,
                                         final String deviceGPSLatitude) {
        this.transactionType = transactionType;
        this.originalSaleTransactionId = originalSaleTransactionId;
        this.clerkId = clerkId;
        this.deviceGPSLongitude = deviceGPSLongitude;
        this.deviceGPSLatitude = deviceGPSLatitude;
    }
}
