package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Class that is used to make a request to process
 * a keyed card sale transaction using the card reader.
 */
public class KeyedCardSaleTransactionWithCardReaderRequest
        extends BaseSaleTransactionRequest {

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
    public KeyedCardSaleTransactionWithCardReaderRequest(final Amount amount,
                                                         final List<Product> products,
                                                         final String clerkId,
                                                         final String clientTransactionId,
                                                         final String deviceGPSLongitude,
                                                         final String deviceGPSLatitude) {
        // The type is CreditSale with no card field, because the card data is entered on the
        // reader.
        super(TransactionType.CreditSale, amount, products, clerkId, clientTransactionId,
                deviceGPSLongitude, deviceGPSLatitude);
    }
}
