package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Class that is used to make a request to process a
 * credit sale transaction.
 */
public class CreditSaleTransactionRequest
        extends BaseSaleTransactionRequest {

    /**
     * The card can be changed and is null until setCard is called.
     */
    private Card card;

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
    public CreditSaleTransactionRequest(final Amount amount,
                                        final List<Product> products,
                                        final String clientTransactionId,
                                        final String deviceGPSLongitude,
                                        final String deviceGPSLatitude) {
        // This passes a null clerk id.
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
    public CreditSaleTransactionRequest(final Amount amount,
                                        final List<Product> products,
                                        final String clerkId,
                                        final String clientTransactionId,
                                        final String deviceGPSLongitude,
                                        final String deviceGPSLatitude) {
        // The type is CreditSale.
        super(TransactionType.CreditSale, amount, products, clerkId, clientTransactionId,
                deviceGPSLongitude, deviceGPSLatitude);
    }

    /**
     * Gets an instance of the card data that will be used
     * to process this request.
     * @return
     *          an instance of the card data that will be used
     *          to process this request.
     */
    public Card getCard() {
        return card;
    }

    /**
     * Sets the card data that will be used to process
     * this request.
     * @param card
     *      The card data that will be used to process
     *      this request.
     */
    public void setCard(final Card card) {
        // This replaces any card set earlier. Null is accepted.
        this.card = card;
    }
}
