package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Class that is used to make a request to process a credit
 * balance inquiry transaction.
 */
public class CreditBalanceInquiryTransactionRequest
        extends BaseTransactionRequest {

    /**
     * Creates a new instance of this class.
     * @param clientTransactionId
     *      An optional client transaction id that you can associate with
     *      this transaction.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public CreditBalanceInquiryTransactionRequest(final String clientTransactionId,
                                                  final String deviceGPSLongitude,
                                                  final String deviceGPSLatitude) {
        // The type is CreditBalanceInquiry. There is no amount and no clerk id, since only the
        // base fields are carried.
        super(TransactionType.CreditBalanceInquiry, clientTransactionId, deviceGPSLongitude, deviceGPSLatitude);
    }
}
