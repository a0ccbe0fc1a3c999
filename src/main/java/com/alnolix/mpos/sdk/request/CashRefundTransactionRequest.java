package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * Class that is used to make a request to process a
 * cash refund transaction.
 */
public class CashRefundTransactionRequest
        extends BaseRefundTransactionRequest {

    /**
     * Creates a new instance of this class.
     * @param clientTransactionId
     *      An optional client transaction id that you want to associate with
     *      this transaction.
     * @param amount
     *      The amount that was spent by the customer. This will determine
     *      the amount to refund to the customer.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public CashRefundTransactionRequest(final String clientTransactionId,
                                        final Amount amount,
                                        final String deviceGPSLongitude,
                                        final String deviceGPSLatitude) {
        // The clerk id defaults to null when this overload is used.
        this(clientTransactionId, amount, null, deviceGPSLongitude, deviceGPSLatitude);
    }

    /**
     * Creates a new instance of this class.
     * @param clientTransactionId
     *      An optional client transaction id that you want to associate with
     *      this transaction.
     * @param amount
     *      The amount that was spent by the customer. This will determine
     *      the amount to refund to the customer.
     * @param clerkId
     *      An optional nullable parameter that will set the clerk id for
     *      the transaction.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public CashRefundTransactionRequest(final String clientTransactionId,
                                        final Amount amount,
                                        final String clerkId,
                                        final String deviceGPSLongitude,
                                        final String deviceGPSLatitude) {
        // The type is fixed to CashRefund, so the same base refund fields are sent under the cash
        // type.
        super(TransactionType.CashRefund,
                clientTransactionId,
                amount,
                clerkId,
                deviceGPSLongitude,
                deviceGPSLatitude);
    }
}
