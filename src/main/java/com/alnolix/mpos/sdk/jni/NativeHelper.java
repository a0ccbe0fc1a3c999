/*
 * Declares the Java side of a JNI bridge to a native payment library. Every member is a static
 * native method with no Java body, so each call goes straight into native code. Calling one before
 * its native library is loaded throws UnsatisfiedLinkError. Most operations return void and report
 * their outcome through the callback, listener or handler passed as the last argument. A few
 * return values directly: Boolean, DeviceType, List or String. The request objects from the
 * request package are the arguments that carry transaction data across the boundary.
 */
package com.alnolix.mpos.sdk.jni;

import android.content.Context;

import com.alnolix.mpos.sdk.callbacks.ChangePasswordCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.EmailReceiptCallback;
import com.alnolix.mpos.sdk.callbacks.ForgotPasswordCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelCallback;
import com.alnolix.mpos.sdk.callbacks.GetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetInvoiceHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetSerialNumberCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.LogoffCallback;
import com.alnolix.mpos.sdk.callbacks.RefreshUserSessionCallback;
import com.alnolix.mpos.sdk.callbacks.ReversePendingTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.SetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.SetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.SetUserEmailCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UploadSignatureCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.TransactionQuery;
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
import com.alnolix.mpos.sdk.utils.MCMRequestDelegate;
import com.alnolix.mpos.sdk.utils.NativeDelegate;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.List;

/**
 * Has no fields, so the Java side keeps no state. Anything that persists between calls, such as
 * the registered delegates or the connected device, can only live in native code.
 */
public class NativeHelper {

    /* SDK initialization methods */
    public static native void setNativeDelegate(NativeDelegate nativeDelegate);
    /**
     * Takes a delegate object rather than a per-call callback, and returns nothing. Any failure
     * can surface only as an exception or through the delegate itself.
     */
    public static native void setMCMRequestDelegate(MCMRequestDelegate mcmRequestDelegate);
    /**
     * The API URL, API key and client version are passed unchanged to native code. Any checking of
     * their format happens there.
     */
    public static native void initializeRoam(String apiUrl, String apiKey, String clientVersion);
    /**
     * Reader status arrives through the DeviceStatusHandler from the reader library, not through a
     * return value.
     */
    public static native void initializeDeviceManager(Context context, DeviceStatusHandler deviceStatusHandler);

    /* Reader pairing and setup */
    public static native void searchDevices(Context context, boolean clearSearchResults, SearchListener searchListener);
    /**
     * Identical to searchDevices except for the extra long durationMillis. The clearSearchResults
     * flag is passed through unchanged in both methods.
     */
    public static native void searchDevicesWithDuration(Context context, boolean clearSearchResults, long durationMillis, SearchListener searchListener);
    /**
     * Takes no arguments, so it acts on whatever search native code has in progress.
     */
    public static native void stopSearch();

    public static native void requestPairing(AudioJackPairingListener audioJackPairingListener);
    /**
     * Differs from requestPairing only in the listener type it takes.
     */
    public static native void requestPairingWithDevice(AudioJackPairingListenerWithDevice audioJackPairingListenerWithDevice);
    /**
     * Carries only a yes or no answer and takes no listener of its own.
     */
    public static native void confirmPairing(boolean confirmed);
    public static native void connectDevice(Device device);
    public static native void disconnectDevice(Device device);
    /**
     * The return type is a Boolean wrapper, so native code may return null, and unboxing a null
     * result into a boolean throws NullPointerException. hasPendingTransactions has the same
     * return type.
     */
    public static native Boolean isSetupRequired();
    /**
     * The final modifier on a native method's parameter has no effect on callers or on native
     * code. The same holds for the transaction methods below.
     */
    public static native void setupDevice(final DeviceSetupCallback setupCallback);

    /* Operation with peripherals */
    public static native void getSerialNumber(GetSerialNumberCallback getSerialNumberCallback);
    public static native void getBatteryLevel(GetBatteryLevelCallback getBatteryLevelCallback);
    /**
     * Answers synchronously with the value native code returns, unlike the callback-based getters
     * above it.
     */
    public static native DeviceType getType();
    public static native void setDeviceType(DeviceType deviceType);
    /**
     * Takes a list of device types, where setDeviceType takes a single one.
     */
    public static native void setDeviceTypes(List<DeviceType> deviceTypes);

    /* User management */
    public static native void loginWithUserCredentials(String username, String password, LoginCallback callback);
    /**
     * Shares LoginCallback with loginWithUserCredentials, so one callback implementation can serve
     * both login paths.
     */
    public static native void loginWithSessionToken(String sessionToken, LoginCallback callback);
    public static native void refreshUserSession(RefreshUserSessionCallback callback);
    public static native void logOff(LogoffCallback callback);
    public static native void changePassword(String oldPassword, String newPassword, ChangePasswordCallback callback);
    public static native void forgotPassword(String emailAddress, ForgotPasswordCallback callback);
    public static native void setUserEmail(String email, SetUserEmailCallback setUserEmailCallback);
    public static native void getSecurityQuestions(GetSecurityQuestionsCallback callback);
    /**
     * The java.util.List is handed to native code as a JNI object reference, and native code reads
     * its elements through that reference.
     */
    public static native void setSecurityQuestions(List<SecurityQuestion> securityQuestions, SetSecurityQuestionsCallback callback);

    /* Process transactions */
    public static native void processAuthTransactionWithCardReader(final CreditAuthTransactionRequest creditAuthTransactionRequest, final TransactionCallback transactionCallback);
    public static native void processCreditSaleTransactionWithCardReader(final CreditSaleTransactionRequest creditSaleTransactionRequest, final TransactionCallback transactionCallback);
    /**
     * The request carries an authorizationCode and a boxed systemTraceAuditNumber in addition to
     * the sale fields. Either can be null when it reaches native code.
     */
    public static native void processCreditForceTransactionWithCardReader(CreditForceSaleTransactionRequest creditForceSaleTransactionRequest, final TransactionCallback transactionCallback);

    public static native void processDebitSaleTransactionWithCardReader(final DebitSaleTransactionRequest debitSaleTransactionRequest, final TransactionCallback transactionCallback);

    /**
     * Its request type holds no Card, unlike KeyedCardSaleTransactionRequest, so no card data goes
     * in from the Java side.
     */
    public static native void processKeyedTransactionWithCardReader(KeyedCardSaleTransactionWithCardReaderRequest keyedCardSaleTransactionWithCardReaderRequest, final TransactionCallback transactionCallback);
    /**
     * The Card is fixed in the request at construction and exposed only through getCard, since the
     * request class has no setter.
     */
    public static native void processKeyedCreditAuthTransaction(KeyedCreditAuthTransactionRequest keyedCreditAuthTransactionRequest, final TransactionCallback transactionCallback);
    public static native void processKeyedTransaction(KeyedCardSaleTransactionRequest keyedCardSaleTransactionRequest, final TransactionCallback transactionCallback);
    public static native void processKeyedCreditForceTransaction(KeyedCreditForceSaleTransactionRequest keyedCreditForceSaleTransactionRequest, final TransactionCallback transactionCallback);

    public static native void processVoidTransaction(VoidTransactionRequest voidTransactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditVoidTransaction(CreditSaleVoidTransactionRequest creditSaleVoidTransactionRequest, TransactionCallback transactionCallback);
    public static native void processDebitVoidTransaction(DebitSaleVoidTransactionRequest debitSaleVoidTransactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditAuthVoidTransaction(CreditAuthVoidTransactionRequest creditAuthVoidTransactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditAuthCompleteVoidTransaction(CreditAuthCompleteVoidTransactionRequest creditAuthCompleteVoidTransactionRequest, TransactionCallback transactionCallback);
    /**
     * The request carries originalSaleTransactionId, which links the completion to the earlier
     * auth.
     */
    public static native void processCreditAuthCompleteTransaction(CreditAuthCompleteTransactionRequest creditAuthCompleteTransactionRequest, TransactionCallback transactionCallback);

    /**
     * CreditCardRefundTransactionRequest stores its own Amount on top of BaseTransactionRequest.
     * The request for processCreditRefundTransaction passes its amount to
     * BaseRefundTransactionRequest instead. Both requests use TransactionType.CreditRefund.
     */
    public static native void processCreditRefundWithCardReader(CreditCardRefundTransactionRequest creditCardRefundTransactionRequest, TransactionCallback transactionCallback);
    public static native void processCreditRefundTransaction(CreditRefundTransactionRequest creditRefundTransactionRequest, TransactionCallback transactionCallback);
    /**
     * The same split applies as for credit refunds: both debit refund request types use
     * TransactionType.DebitRefund.
     */
    public static native void processDebitRefundWithCardReader(DebitCardRefundTransactionRequest debitCardRefundTransactionRequest, TransactionCallback transactionCallback);
    public static native void processDebitRefundTransaction(DebitRefundTransactionRequest debitRefundTransactionRequest, TransactionCallback transactionCallback);
    /**
     * The request is built with TransactionType.CashRefund and takes an optional clerkId.
     */
    public static native void processCashRefundTransaction(CashRefundTransactionRequest cashRefundTransactionRequest, TransactionCallback transactionCallback);

    public static native void processCashTransaction(final CashSaleTransactionRequest cashSaleTransactionRequest, final TransactionCallback transactionCallback);
    /**
     * The balance inquiry request carries only a client transaction id and GPS strings, with no
     * amount.
     */
    public static native void processCreditBalanceInquiryWithCardReader(final CreditBalanceInquiryTransactionRequest creditBalanceInquiryTransactionRequest, final TransactionCallback transactionCallback);
    /**
     * uploadSignature and sendEmail are adjacent boolean parameters passed by position, so
     * swapping them compiles but silently changes which action native code is asked to do.
     */
    public static native void updateTransaction(String transactionId, CardholderInfo cardholderInfo, String invoiceNumber, String clientTransactionId, boolean uploadSignature, boolean sendEmail, UpdateTransactionCallback updateTransactionCallback);
    public static native void getTransactionDetails(String transactionId, GetTransactionDetailsCallback getTransactionDetailsCallback);

    /* History and status api */
    public static native void getTransactions(TransactionQuery transactionRequest, GetTransactionHistoryCallback getTransactionHistoryCallback);
    public static native void getInvoiceHistory(TransactionQuery invoiceRequest, GetInvoiceHistoryCallback getInvoiceHistoryCallback);
    public static native Boolean hasPendingTransactions();
    /**
     * The retry count is a plain int handed straight to native code with no check on the Java
     * side.
     */
    public static native void reverseAllPendingTransactions(int maxRetries, ReversePendingTransactionCallback reversePendingTransactionCallback);
    public static native List<POSEntryMode> allowedPOSEntryModes();
    /**
     * Unlike the long duration in searchDevicesWithDuration, the wait time here is a boxed
     * Integer, so null can reach native code.
     */
    public static native void waitForCardRemoval(Integer milliseconds, WaitForCardRemovalCallback waitForCardRemovalCallback);
    public static native void abortTransaction();
    /**
     * Returns a String reference straight from native code, so callers should allow for null.
     */
    public static native String getReferenceForTransactionWithPendingSignature();
    public static native void uploadSignature(String transactionId, String signature, UploadSignatureCallback uploadSignatureCallback);
    /**
     * Takes no callback, so the caller gets no report of whether native code accepted the notice.
     */
    public static native void signatureCapturedElseWhere(String transactionId);
    public static native void setEmailReceiptInfo(EmailReceiptInfo emailReceiptInfoRequest, SetEmailReceiptInfoCallback setEmailReceiptInfoCallback);
    public static native void getEmailReceiptInfo(GetEmailReceiptInfoCallback getEmailReceiptInfoCallback);
    public static native void sendEmailReceipt(String transactionId, String email, EmailReceiptCallback emailReceiptCallback);
    /**
     * Returns the native library's version string synchronously.
     */
    public static native String getVersion();
    public static native void setLogging(boolean enabled);
    public static native void release();
    public static native void releaseDevice();
    /**
     * Of the three release methods, only this one reports completion, through the ReleaseHandler.
     */
    public static native void releaseDeviceWithHandler(ReleaseHandler releaseHandler);

}
