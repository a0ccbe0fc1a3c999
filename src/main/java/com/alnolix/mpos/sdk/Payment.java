package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.callbacks.ReversePendingTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.CashRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditBalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;

/**
 * <code><pre>
 * CLASS:
 * 	Invokes the calls to native layer functions
 *
 * RESPONSIBILITIES:
 * 	process payments
 *
 * USAGE:
 * 	See each method.
 *
 * </pre></code>
 *
 */

public class Payment {
    /**
     * Sale using cash.
     * Send a CashSaleTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     *
     * @param cashSaleTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processCashTransaction(CashSaleTransactionRequest cashSaleTransaction, TransactionCallback transactionCallback) {
        // Every method in this class forwards its arguments unchanged to the matching NativeHelper
        // call. No null or field checks are done here.
        NativeHelper.processCashTransaction(cashSaleTransaction, transactionCallback);
    }

    /**
     * Use this function to process the authorization complete transactions.
     * Send a CreditAuthCompleteTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     *
     * @param creditAuthCompleteTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processCreditAuthCompleteTransaction(CreditAuthCompleteTransactionRequest creditAuthCompleteTransaction, TransactionCallback transactionCallback) {
        // The response arrives through transactionCallback, not as a return value. The same holds
        // for every transaction method below.
        NativeHelper.processCreditAuthCompleteTransaction(creditAuthCompleteTransaction, transactionCallback);
    }

    /**
     * Sale using Credit card.
     * Send a CreditSaleTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     *
     * @param creditSaleTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processCreditSaleTransactionWithCardReader(CreditSaleTransactionRequest creditSaleTransaction, TransactionCallback transactionCallback) {
        NativeHelper.processCreditSaleTransactionWithCardReader(creditSaleTransaction, transactionCallback);
    }

    /**
     * Sale using Debit card.
     * Send a DebitSaleTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     *
     * @param debitSaleTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processDebitSaleTransactionWithCardReader(DebitSaleTransactionRequest debitSaleTransaction, TransactionCallback transactionCallback) {
        NativeHelper.processDebitSaleTransactionWithCardReader(debitSaleTransaction, transactionCallback);
    }

    /**
     * Credit Authorization.
     * Send a CreditAuthTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     *
     * @param creditAuthTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processCreditAuthTransactionWithCardReader(CreditAuthTransactionRequest creditAuthTransaction, TransactionCallback transactionCallback) {
        // The NativeHelper entry point is named processAuthTransactionWithCardReader, without
        // "Credit". Search for that name when tracing this path.
        NativeHelper.processAuthTransactionWithCardReader(creditAuthTransaction, transactionCallback);
    }

    /**
     * Keyed Credit Authorization.
     * @param keyedCreditAuthTransactionRequest the authorization request object
     * @param transactionCallback the callback for responses
     */
    public void processKeyedCreditAuthTransaction(KeyedCreditAuthTransactionRequest keyedCreditAuthTransactionRequest, TransactionCallback transactionCallback) {
        // Keyed variant: the request object is passed on unchanged and the result comes back only
        // through the callback.
        NativeHelper.processKeyedCreditAuthTransaction(keyedCreditAuthTransactionRequest, transactionCallback);
    }

    /**
     * Keyed sale.
     *
     * @param keyedCardSaleTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processKeyedTransaction(KeyedCardSaleTransactionRequest keyedCardSaleTransaction, TransactionCallback transactionCallback) {
        NativeHelper.processKeyedTransaction(keyedCardSaleTransaction, transactionCallback);
    }

    /**
     * Keyed sale with card reader.
     * @param keyedCardSaleTransactionWithCardReader the sale request object
     * @param transactionCallback the callback for responses
     */
    public void processKeyedTransactionWithCardReader(KeyedCardSaleTransactionWithCardReaderRequest keyedCardSaleTransactionWithCardReader, TransactionCallback transactionCallback) {
        // Kept separate from processKeyedTransaction because it takes its own request type and its
        // own native entry point.
        NativeHelper.processKeyedTransactionWithCardReader(keyedCardSaleTransactionWithCardReader, transactionCallback);
    }

    /**
     * Credit Refund.
     * Send a CreditRefundTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     *
     * @param creditRefundTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processCreditRefundTransaction(CreditRefundTransactionRequest creditRefundTransaction, TransactionCallback transactionCallback) {
        NativeHelper.processCreditRefundTransaction(creditRefundTransaction, transactionCallback);
    }

    /**
     * Debit Refund.
     * Send a DebitRefundTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     *
     * @param debitRefundTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processDebitRefundTransaction(DebitRefundTransactionRequest debitRefundTransaction, TransactionCallback transactionCallback) {
        NativeHelper.processDebitRefundTransaction(debitRefundTransaction, transactionCallback);
    }

    /**
     * (Cash Refund) Allow cash refund transactions.
     * Send a CashRefundTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     *
     * @param cashRefundTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processCashRefundTransaction(CashRefundTransactionRequest cashRefundTransaction, TransactionCallback transactionCallback) {
        NativeHelper.processCashRefundTransaction(cashRefundTransaction, transactionCallback);
    }

    /**
     * Transaction void.
     * Send a VoidTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     *
     * @param voidTransaction     - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processVoidTransaction(VoidTransactionRequest voidTransaction, TransactionCallback transactionCallback) {
        NativeHelper.processVoidTransaction(voidTransaction, transactionCallback);
    }

    /**
     * (Credit Balance Inquiry) Allow balance inquiry transaction.
     * Send a CreditBalanceInquiryTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     *
     * @param balanceInquiryTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processCreditBalanceInquiryWithCardReader(CreditBalanceInquiryTransactionRequest balanceInquiryTransaction, TransactionCallback transactionCallback) {
        NativeHelper.processCreditBalanceInquiryWithCardReader(balanceInquiryTransaction, transactionCallback);
    }

    /**
     * Credit Force sale.
     * Send a CreditForceSaleTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     *
     * @param creditForceTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processCreditForceSaleTransactionWithCardReader(CreditForceSaleTransactionRequest creditForceTransaction, TransactionCallback transactionCallback) {
        // The native entry point drops "Sale" from the name:
        // processCreditForceTransactionWithCardReader.
        NativeHelper.processCreditForceTransactionWithCardReader(creditForceTransaction, transactionCallback);
    }

    /**
     * Keyed Credit Force sale.
     *
     * @param keyedCreditForceSaleTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response or errors
     */
    public void processKeyedCreditForceSaleTransaction(KeyedCreditForceSaleTransactionRequest keyedCreditForceSaleTransaction, TransactionCallback transactionCallback) {
        // The native entry point drops "Sale" from the name: processKeyedCreditForceTransaction.
        NativeHelper.processKeyedCreditForceTransaction(keyedCreditForceSaleTransaction, transactionCallback);
    }


    /** Void a credit authorization transaction.
     * Send a CreditAuthVoidTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     * @param transaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    @Deprecated
    public void processCreditAuthVoidTransaction(CreditAuthVoidTransactionRequest transaction, TransactionCallback transactionCallback) {
        // This deprecated method still forwards to its own native call, so existing callers keep
        // working.
        NativeHelper.processCreditAuthVoidTransaction(transaction, transactionCallback);
    }


    /** Void an Auth Complete transaction.
     * Send a CreditAuthCompleteVoidTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     * @param transaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    @Deprecated
    public void processCreditAuthCompleteVoidTransaction(CreditAuthCompleteVoidTransactionRequest transaction, TransactionCallback transactionCallback) {
        // This deprecated method still forwards to its own native call, not to
        // processVoidTransaction.
        NativeHelper.processCreditAuthCompleteVoidTransaction(transaction, transactionCallback);
    }

    /** Void transaction for Credit Sale.
     * Send a CreditSaleVoidTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     * @param transaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    @Deprecated
    public void processCreditVoidTransaction(CreditSaleVoidTransactionRequest transaction, TransactionCallback transactionCallback) {
        // This deprecated method still forwards to its own native call, not to
        // processVoidTransaction.
        NativeHelper.processCreditVoidTransaction(transaction, transactionCallback);
    }

    /** Void transaction for Debit Sale.
     * Send a DebitSaleVoidTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     * @param transaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    @Deprecated
    public void processDebitVoidTransaction(DebitSaleVoidTransactionRequest transaction, TransactionCallback transactionCallback) {
        // This deprecated method still forwards to its own native call, not to
        // processVoidTransaction.
        NativeHelper.processDebitVoidTransaction(transaction, transactionCallback);
    }

    /** Credit Refund with card reader.
     * Send a CreditCardRefundTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     * @param creditRefundTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processCreditRefundWithCardReader(CreditCardRefundTransactionRequest creditRefundTransaction, TransactionCallback transactionCallback) {
        NativeHelper.processCreditRefundWithCardReader(creditRefundTransaction, transactionCallback);
    }

    /**
     * Debit Refund with card reader.
     * Send a DebitCardRefundTransactionRequest object with all the required fields and callback of type {@link TransactionCallback}
     * @param debitRefundTransaction - Transaction to be sent
     * @param transactionCallback - Callback to handle the response
     */
    public void processDebitRefundWithCardReader(DebitCardRefundTransactionRequest debitRefundTransaction, TransactionCallback transactionCallback) {
        NativeHelper.processDebitRefundWithCardReader(debitRefundTransaction, transactionCallback);
    }

    /**
     * Check if have any pending transaction
     * Syncron type of processing
     *
     * @return -  Return true if have any
     */
    public boolean hasPendingTransactions() {
        // This is the only blocking query among the transaction calls. The answer is returned
        // directly rather than through a callback.
        return NativeHelper.hasPendingTransactions();
    }

    /**
     * Reverse all pending transactions, using a timeout of 10
     *
     * @param reversePendingTransactionCallback -  Callback to get succeeded or failed void pending transaction
     */
    public void reverseAllPendingTransactions(ReversePendingTransactionCallback reversePendingTransactionCallback) {
        // Uses a fixed timeout of 10 and delegates to the overload below, so both paths share one
        // native call.
        reverseAllPendingTransactions(10, reversePendingTransactionCallback);
    }

    /**
     * Reverse all pending transactions with the given timeout
     *
     * @param timeout                           -  Timeout for the reversal
     * @param reversePendingTransactionCallback -  Callback to get succeeded or failed void pending transaction
     */
    public void reverseAllPendingTransactions(int timeout, ReversePendingTransactionCallback reversePendingTransactionCallback) {
        // The timeout is passed through with no range check. Zero or negative values reach
        // NativeHelper as given.
        NativeHelper.reverseAllPendingTransactions(timeout, reversePendingTransactionCallback);
    }

    /**
     * To abort any transaction that is in progress or on hold
     */
    public void abortTransaction() {
        // Takes no reference and has no callback. It acts on whatever transaction the native layer
        // currently holds.
        NativeHelper.abortTransaction();
    }

    /**
     * Returns reference for transaction with pending signature
     *
     * @return - Reference of the transaction
     */
    public String getReferenceForTransactionWithPendingSignature() {
        // The native result is returned as is, with no null handling here. Pass this value to
        // signatureCapturedElseWhere.
        return NativeHelper.getReferenceForTransactionWithPendingSignature();
    }

    /**
     * Informs to the SDK that the signature for the transaction with the given reference
     * was captured elsewhere
     *
     * @param reference - Reference of the transaction
     */
    public void signatureCapturedElseWhere(String reference) {
        // The reference is forwarded unchanged and should come from
        // getReferenceForTransactionWithPendingSignature.
        NativeHelper.signatureCapturedElseWhere(reference);
    }
}
