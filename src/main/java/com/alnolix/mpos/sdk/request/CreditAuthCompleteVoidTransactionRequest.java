package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Class that is used to make a request to process a
 * credit auth completion void transaction.
 */
@Deprecated
public class CreditAuthCompleteVoidTransactionRequest
        extends BaseVoidTransactionRequest {

    /**
     * Creates a new instance of this class.
     * @param originalSaleTransactionId
     *      The transaction id of the credit auth completion transaction that
     *      will be voided.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public CreditAuthCompleteVoidTransactionRequest(final String originalSaleTransactionId,
                                                    final String deviceGPSLongitude,
                                                    final String deviceGPSLatitude) {
        // The clerk id defaults to null.
        this(originalSaleTransactionId, null, deviceGPSLongitude, deviceGPSLatitude);
    }

    /**
     * Creates a new instance of this class.
     * @param originalSaleTransactionId
     *      The transaction id of the credit auth completion transaction that
     *      will be voided.
     * @param clerkId
     *      An optional nullable parameter that will set the clerk id for
     *      the transaction.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public CreditAuthCompleteVoidTransactionRequest(final String originalSaleTransactionId,
                                                    final String clerkId,
                                                    final String deviceGPSLongitude,
                                                    final String deviceGPSLatitude) {
        // The type is CreditAuthCompletionVoid. The id given must be that of the completion, not
        // the original auth.
        super(TransactionType.CreditAuthCompletionVoid, originalSaleTransactionId,
                clerkId, deviceGPSLongitude, deviceGPSLatitude);
    }
}
