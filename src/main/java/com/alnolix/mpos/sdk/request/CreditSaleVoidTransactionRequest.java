package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Class that is used to make a request to process a credit
 * sale void transaction.
 */
@Deprecated
public class CreditSaleVoidTransactionRequest
        extends BaseVoidTransactionRequest {

    /**
     * Creates a new instance of this class.
     * @param originalSaleTransactionId
     *      The transaction id of the credit sale transaction that will be
     *      voided.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public CreditSaleVoidTransactionRequest(final String originalSaleTransactionId,
                                            final String deviceGPSLongitude,
                                            final String deviceGPSLatitude) {
        // The clerk id defaults to null.
        this(originalSaleTransactionId, null, deviceGPSLongitude, deviceGPSLatitude);
    }

    /**
     * Creates a new instance of this class.
     * @param originalSaleTransactionId
     *      The transaction id of the credit sale transaction that will be
     *      voided.
     * @param clerkId
     *      An optional nullable parameter that will set the clerk id for
     *      the transaction.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public CreditSaleVoidTransactionRequest(final String originalSaleTransactionId,
                                            final String clerkId,
                                            final String deviceGPSLongitude,
                                            final String deviceGPSLatitude) {
        // The type is CreditSaleVoid.
        super(TransactionType.CreditSaleVoid, originalSaleTransactionId, clerkId,
                deviceGPSLongitude, deviceGPSLatitude);
    }
}
