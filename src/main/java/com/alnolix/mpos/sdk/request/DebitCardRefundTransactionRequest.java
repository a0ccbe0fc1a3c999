package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * Class that is used to make a request to refund an amount
 * to a debit card.
 */
public class DebitCardRefundTransactionRequest
        extends BaseTransactionRequest {

    /**
     * Stores the amount to refund to the card.
     */
    private final Amount amount;

    /**
     * Creates a new instance of this class.
     * @param amount
     *      The amount to refund to the card.
     * @param clientTransactionId
     *      An optional client transaction id that you can associate with
     *      this transaction.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public DebitCardRefundTransactionRequest(final Amount amount,
                                             final String clientTransactionId,
                                             final String deviceGPSLongitude,
                                             final String deviceGPSLatitude) {
        // The type is DebitRefund. There is no overload without a client id, unlike the credit
        // counterpart.
        super(TransactionType.DebitRefund, clientTransactionId, deviceGPSLongitude, deviceGPSLatitude);
        // The amount is held here and not checked.
        this.amount = amount;
    }

    /**
     * Gets the amount to refund to the card.
     * @return
     *      The amount to refund to the card.
     */
    public Amount getAmount() {
        return this.amount;
    }
}
