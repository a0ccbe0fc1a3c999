package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Class that is used to make a request to process a
 * credit auth transaction.
 */
public class CreditAuthTransactionRequest
        extends BaseSaleTransactionRequest {

    /**
     * The card can be changed and is null unless setCard is called. The reader flow can work
     * without it.
     */
    private Card card;

    /**
     * Creates a new instance of this class.
     * @param amount
     *      The amount to authorize the customer's card for.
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
    public CreditAuthTransactionRequest(final Amount amount,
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
     *      The amount to authorize the customer's card for.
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
    public CreditAuthTransactionRequest(final Amount amount,
                                        final List<Product> products,
                                        final String clerkId,
                                        final String clientTransactionId,
                                        final String deviceGPSLongitude,
                                        final String deviceGPSLatitude) {
        // The type is CreditAuth. The amount is reserved on the card, and the charge happens later
        // through a completion.
        super(TransactionType.CreditAuth, amount, products, clerkId,
                clientTransactionId, deviceGPSLongitude, deviceGPSLatitude);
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
        // This replaces any card set earlier. Passing null clears it.
        this.card = card;
    }
}
