package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Class that is used to make a request to process
 * a keyed credit auth transaction.
 */
public class KeyedCreditAuthTransactionRequest
        extends BaseSaleTransactionRequest {

    /**
     * Stores a ref to the Card object.
     */
    private final Card card;

    /**
     * Creates a new instance of this class.
     * @param card
     *      The card information to use.
     * @param amount
     *      The amount to authorize the customer's card for.
     * @param products
     *      The list of items to associate with this authorization.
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
    public KeyedCreditAuthTransactionRequest(final Card card,
                                             final Amount amount,
                                             final List<Product> products,
                                             final String clerkId,
                                             final String clientTransactionId,
                                             final String deviceGPSLongitude,
                                             final String deviceGPSLatitude) {
        // The type is CreditAuth, the same as the reader-based auth. Only the card source differs.
        super(TransactionType.CreditAuth, amount, products, clerkId, clientTransactionId,
                deviceGPSLongitude, deviceGPSLatitude);
        // The card is final and unchecked, so a null card is kept as null.
        this.card = card;
    }

    /**
     * Gets the card information to use.
     * @return
     *      The card information to use.
     */
    public Card getCard() {
        return this.card;
    }
}
