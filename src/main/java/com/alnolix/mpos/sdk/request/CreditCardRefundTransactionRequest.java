package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * Class that is used to make a request to refund an amount
 * to a credit card.
 */
public class CreditCardRefundTransactionRequest
        extends BaseTransactionRequest {

    /**
     * Stores the amount to refund to the card.
     */
    private final Amount amount;

    /**
     * Creates a new instance of this class.
     * @param amount
     *      The amount to refund to the card.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public CreditCardRefundTransactionRequest(final Amount amount,
                                              final String deviceGPSLongitude,
                                              final String deviceGPSLatitude) {
        // This passes a null client transaction id, not a null clerk id. This class has no clerk
        // id at all.
        this(amount, null, deviceGPSLongitude, deviceGPSLatitude);
    }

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
    public CreditCardRefundTransactionRequest(final Amount amount,
                                              final String clientTransactionId,
                                              final String deviceGPSLongitude,
                                              final String deviceGPSLatitude) {
        // This extends BaseTransactionRequest directly, so the amount is held in this class and
        // not in the base.
        super(TransactionType.CreditRefund, clientTransactionId, deviceGPSLongitude, deviceGPSLatitude);
        // The amount may be null, because this constructor does no checking.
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
