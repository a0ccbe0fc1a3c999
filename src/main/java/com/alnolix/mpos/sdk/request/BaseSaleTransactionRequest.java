/*
 * Base for sale requests: the protected constructor stores type, amount, product list, clerk,
 * client id and device position as given, without checks. The list is kept by reference, not
 * copied, so later changes the caller makes to it show through this request.
 */
package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public abstract class BaseSaleTransactionRequest {

    private final TransactionType transactionType;
    private final Amount amount;
    private final List<Product> products;
    private final String clerkId;
    private final String clientTransactionId;
    private final String deviceGPSLongitude;
    private final String deviceGPSLatitude;

    /**
     * Parameter order differs from the refund base, where the client id comes second; adjacent
     * String arguments swapped by mistake still compile.
     */
    protected BaseSaleTransactionRequest(final TransactionType transactionType,
                                         final Amount amount,
                                         final List<Product> products,
                                         final String clerkId,
                                         final String clientTransactionId,
                                         final String deviceGPSLongitude,
                                         final String deviceGPSLatitude) {
        this.transactionType = transactionType;
        this.amount = amount;
        this.products = products;
        this.clerkId = clerkId;
        this.clientTransactionId = clientTransactionId;
        this.deviceGPSLongitude = deviceGPSLongitude;
        this.deviceGPSLatitude = deviceGPSLatitude;
    }
}
