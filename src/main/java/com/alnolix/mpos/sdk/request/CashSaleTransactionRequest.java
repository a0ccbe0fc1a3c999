package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Class that is used to make a request to process a
 * cash sale transaction.
 */
public class CashSaleTransactionRequest
        extends BaseSaleTransactionRequest {

    /**
     * Creates a new instance of this class.
     * @param amount
     *      The amount that will be charged to the customer including
     *      amounts for tax, tip, shipping, handling, etc.
     * @param products
     *      The list of items purchased by the customer.
     * @param clientTransactionId
     *      An optional client transaction id that you can associate with
     *      this transaction.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public CashSaleTransactionRequest(final Amount amount,
                                      final List<Product> products,
                                      final String clientTransactionId,
                                      final String deviceGPSLongitude,
                                      final String deviceGPSLatitude) {
        // This passes a null clerk id. Note the argument order here: the amount and products come
        // before the ids.
        this(amount, products, null, clientTransactionId, deviceGPSLongitude, deviceGPSLatitude);
    }

    /**
     * Creates a new instance of this class.
     * @param amount
     *      The amount that will be charged to the customer including
     *      amounts for tax, tip, shipping, handling, etc.
     * @param products
     *      The list of items purchased by the customer.
     * @param clerkId
     *      An optional nullable parameter that will set the clerk id for
     *      the transaction.
     * @param clientTransactionId
     *      An optional client transaction id that you can associate with
     *      this transaction.
     * @param deviceGPSLongitude
     *      The current device GPS longitude.
     * @param deviceGPSLatitude
     *      The current device GPS latitude.
     */
    public CashSaleTransactionRequest(final Amount amount,
                                      final List<Product> products,
                                      final String clerkId,
                                      final String clientTransactionId,
                                      final String deviceGPSLongitude,
                                      final String deviceGPSLatitude) {
        // The type is fixed to CashSale. The amount is expected to be the full total, including
        // tax and tip.
        super(TransactionType.CashSale, amount, products, clerkId, clientTransactionId,
                deviceGPSLongitude, deviceGPSLatitude);
    }
}
