package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Class that is used to make a request to process
 * a keyed card sale transaction.
 */
public class KeyedCardSaleTransactionRequest
        extends BaseSaleTransactionRequest {

    /**
     * Stores a nullable ref to the Card object.
     */
    private final Card card;

    /**
     * Creates a new instance of this class.
     * @param card
     *      The card information to be processed in the transaction.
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
    public KeyedCardSaleTransactionRequest(final Card card,
                                           final Amount amount,
                                           final List<Product> products,
                                           final String clientTransactionId,
                                           final String deviceGPSLongitude,
                                           final String deviceGPSLatitude) {
        // This passes a null clerk id. The card comes first in both overloads.
        this(card, amount, products, null, clientTransactionId, deviceGPSLongitude, deviceGPSLatitude);
    }

    /**
     * Creates a new instance of this class.
     * @param card
     *      The card information to be processed in the transaction.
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
    public KeyedCardSaleTransactionRequest(final Card card,
                                           final Amount amount,
                                           final List<Product> products,
                                           final String clerkId,
                                           final String clientTransactionId,
                                           final String deviceGPSLongitude,
                                           final String deviceGPSLatitude) {
        // The type is CreditSale even though the card is keyed in. The entry path is chosen by the
        // process method, not by the type.
        super(TransactionType.CreditSale, amount, products, clerkId, clientTransactionId,
                deviceGPSLongitude, deviceGPSLatitude);
        // The card is fixed once built, and it may be null because the constructor does not check
        // it.
        this.card = card;
    }

    /**
     * Gets the card information to be processed in the transaction.
     * @return
     *      The card information to be processed in the transaction.
     */
    public Card getCard() {
        return this.card;
    }
}
