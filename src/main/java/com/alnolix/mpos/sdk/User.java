package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.callbacks.ChangePasswordCallback;
import com.alnolix.mpos.sdk.callbacks.EmailReceiptCallback;
import com.alnolix.mpos.sdk.callbacks.ForgotPasswordCallback;
import com.alnolix.mpos.sdk.callbacks.GetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetInvoiceHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.LogoffCallback;
import com.alnolix.mpos.sdk.callbacks.RefreshUserSessionCallback;
import com.alnolix.mpos.sdk.callbacks.SetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.SetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.SetUserEmailCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UploadSignatureCallback;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.jni.NativeHelper;

import java.util.List;

/**
 * The user related features.
 */
@SuppressWarnings("UnusedDeclaration")
public class User {

    /**
     * Login using user credentials
     * @param userName  : user name
     * @param password  : password
     * @param callback  : invoked once this is completed.
     */
    public void login(String userName, String password, LoginCallback callback) {
        // Arguments go straight to the native layer without any null check; the result arrives
        // only through the callback.
        NativeHelper.loginWithUserCredentials(userName, password, callback);
    }

    /**
     * Attempt to refresh a user session.
     * @param callback  : invoked once this is completed.
     */
    public void refreshUserSession(RefreshUserSessionCallback callback) {
        // Renews the session through the native layer; the outcome is reported only through the
        // callback.
        NativeHelper.refreshUserSession(callback);
    }

    /**
     * Log off the user.
     * @param callback  : invoked once this is completed.
     */
    public void logOff(LogoffCallback callback) {
        // Ends the session through the native layer; the callback is invoked once the log off
        // completes.
        NativeHelper.logOff(callback);
    }

    /**
     * Retrieve the security questions applied to the user.
     * @param callback  : invoked once this is completed.
     */
    public void getSecurityQuestions(GetSecurityQuestionsCallback callback) {
        NativeHelper.getSecurityQuestions(callback);
    }

    /**
     * Set the security questions that the user wants applied to the user.
     * @param securityQuestions  : The list of security questions to apply to the user.
     * @param callback  : invoked once this is completed.
     */
    public void setSecurityQuestions(List<SecurityQuestion> securityQuestions, SetSecurityQuestionsCallback callback) {
        // The list is passed on as is; an empty or null list is not rejected here.
        NativeHelper.setSecurityQuestions(securityQuestions, callback);
    }

    /**
     * Assign an email address to the user account.
     * @param email  : the email address to be applied to the user account.
     * @param callback  : invoked once this is completed.
     */
    public void setUserEmail(String email, SetUserEmailCallback callback) {
        // The email address is not checked here; any validation happens beyond this call and is
        // reported through the callback.
        NativeHelper.setUserEmail(email, callback);
    }

    /**
     * Change a user password.
     * @param oldPassword  : the old password
     * @param newPassword  : the new password
     * @param callback  : invoked once this is completed.
     */
    public void changePassword(String oldPassword, String newPassword, ChangePasswordCallback callback) {
        // Both passwords are passed unchecked; accepting or rejecting them is reported through the
        // callback.
        NativeHelper.changePassword(oldPassword, newPassword, callback);
    }

    /**
     * Request a new password for the user.
     * @param userName  : user name
     * @param callback  : invoked once this is completed.
     */
    public void forgotPassword(String userName, ForgotPasswordCallback callback) {
        NativeHelper.forgotPassword(userName, callback);
    }

    /**
     * Send a transaction receipt to an email address.
     * @param id  : the transaction id
     * @param email  : the email address
     * @param callback  : invoked once this is completed.
     */
    public void sendEmailReceipt(String id, String email, EmailReceiptCallback callback) {
        // The id names the transaction whose receipt is sent to the given address.
        NativeHelper.sendEmailReceipt(id, email, callback);
    }

    /**
     * Configure the header and footer receipt information for the account.
     */
    public void setEmailReceiptInfo(EmailReceiptInfo emailReceiptInfo, SetEmailReceiptInfoCallback callback) {
        // Replaces the header and footer receipt settings for the whole account, not for a single
        // user.
        NativeHelper.setEmailReceiptInfo(emailReceiptInfo, callback);
    }

    /**
     * Retrieve the account receipt header and footer settings.
     */
    public void getEmailReceiptInfo(GetEmailReceiptInfoCallback callback) {
        NativeHelper.getEmailReceiptInfo(callback);
    }

    /**
     * Upload a signature image for a transaction.
     */
    public void uploadSignature(String transactionId, String sigBase64, UploadSignatureCallback callback) {
        // The signature is expected as a Base64 string tied to the given transaction id.
        NativeHelper.uploadSignature(transactionId, sigBase64, callback);
    }

    /**
     * Update or complete a processed transaction.
     * @param id  : the transaction id
     * @param cardholderInfo : cardholder information
     * @param invoice : invoice
     * @param note : note
     * @param complete : whether to complete the transaction
     * @param void_transaction : whether to void the transaction
     * @param callback : invoked once this is completed.
     */
    public void updateTransaction(String id, CardholderInfo cardholderInfo, String invoice, String note, boolean complete, boolean void_transaction,
                                  UpdateTransactionCallback callback) {
        // complete and void_transaction are passed separately; this method does not check how the
        // two flags combine.
        NativeHelper.updateTransaction(id, cardholderInfo, invoice, note, complete, void_transaction, callback);
    }

    /**
     * Search for transaction history using the specified search criteria.
     */
    public void getTransactionHistory(TransactionQuery transactionQuery, GetTransactionHistoryCallback callback) {
        // Uses the same query type as getInvoiceHistory but goes to a separate native call.
        NativeHelper.getTransactions(transactionQuery, callback);
    }

    /**
     * Search for details of a processed transaction using the specified transaction id.
     */
    public void getTransactionDetails(String transactionId, GetTransactionDetailsCallback callback) {
        // Looks up a single transaction by id; the details come back only through the callback.
        NativeHelper.getTransactionDetails(transactionId, callback);
    }

    /**
     * Search for invoice history using the specified search criteria.
     */
    public void getInvoiceHistory(TransactionQuery transactionQuery, GetInvoiceHistoryCallback callback) {
        // Takes the same TransactionQuery type as getTransactionHistory; the invoice results come
        // back through the callback.
        NativeHelper.getInvoiceHistory(transactionQuery, callback);
    }

}
