package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Class that is used to make a request to process a
 * credit auth completion transaction.
 */
public class CreditAuthCompleteTransactionRequest
        extends BaseSaleTransactionRequest {

    /**
     * Stores the transaction id of the transaction that originally
     * requested the credit auth.
     */
    private final String originalSaleTransactionId;

    /**
     * Creates a new instance of this class.
     * @param originalSaleTransactionId
     *      The transaction id of the transaction that originally requested
     *      the credit auth.
     * @param amount
     *      The amount that will be charged to the customer.
     * @param products
     *      The list of items purchased by the customer.
     * @param clientTransactionId
     *      An optional client transaction id.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public CreditAuthCompleteTransactionRequest(final String originalSaleTransactionId,
                                                final Amount amount,
                                                final List<Product> products,
                                                final String clientTransactionId,
                                                final String deviceGPSLongitude,
                                                final String deviceGPSLatitude) {
        // This delegates with a null clerk id. The original transaction id is kept as the first
        // argument.
        this(originalSaleTransactionId, amount, products, null, clientTransactionId,
                deviceGPSLongitude, deviceGPSLatitude);
    }

    /**
     * Creates a new instance of this class.
     * @param originalSaleTransactionId
     *      The transaction id of the transaction that originally requested
     *      the credit auth.
     * @param amount
     *      The amount that will be charged to the customer.
     * @param products
     *      The list of items purchased by the customer.
     * @param clerkId
     *      An optional nullable parameter that will set the clerk id for
     *      the transaction.
     * @param clientTransactionId
     *      An optional client transaction id.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public CreditAuthCompleteTransactionRequest(final String originalSaleTransactionId,
                                                final Amount amount,
                                                final List<Product> products,
                                                final String clerkId,
                                                final String clientTransactionId,
                                                final String deviceGPSLongitude,
                                                final String deviceGPSLatitude) {
        // The type is CreditAuthCompletion. The amount here is what gets charged, and it may
        // differ from the amount first authorized.
        super(TransactionType.CreditAuthCompletion, amount, products, clerkId,
                clientTransactionId, deviceGPSLongitude, deviceGPSLatitude);

        // This id links the completion back to the earlier CreditAuth. It is not checked here and
        // may be null.
        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    /**
     * Gets the transaction id of the transaction that originally requested
     * the credit auth.
     * @return
     *      The transaction id of the transaction that originally requested
     *      the credit auth.
     */
    public String getOriginalSaleTransactionId() {
        // This is read when the completion is sent, to find the authorization it settles.
        return this.originalSaleTransactionId;
    }

}
