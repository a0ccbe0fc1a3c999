package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Class that is used to make a request to process the
 * credit force sale transaction.
 */
public class CreditForceSaleTransactionRequest
        extends BaseSaleTransactionRequest {

    /**
     * Stores the authorization code.
     */
    private final String authorizationCode;

    /**
     * Stores the system trace audit number.
     */
    private final Integer systemTraceAuditNumber;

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
     * @param authorizationCode
     *      The authorization code.
     * @param systemTraceAuditNumber
     *      The system trace audit number.
     */
    public CreditForceSaleTransactionRequest(final Amount amount,
                                             final List<Product> products,
                                             final String clerkId,
                                             final String clientTransactionId,
                                             final String deviceGPSLongitude,
                                             final String deviceGPSLatitude,
                                             final String authorizationCode,
                                             final Integer systemTraceAuditNumber) {
        // The type is CreditForceSale. The authorization code and trace number identify an
        // approval that was obtained outside this request.
        super(TransactionType.CreditForceSale, amount, products, clerkId, clientTransactionId,
                deviceGPSLongitude, deviceGPSLatitude);
        this.authorizationCode = authorizationCode;
        // This is a boxed Integer, so null means no trace number was supplied.
        this.systemTraceAuditNumber = systemTraceAuditNumber;
    }

    /**
     * Gets the authorization code.
     * @return
     *      The authorization code.
     */
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    /**
     * Gets the system trace audit number.
     * @return
     *      The system trace audit number.
     */
    public Integer getSystemTraceAuditNumber() {
        return systemTraceAuditNumber;
    }
}
