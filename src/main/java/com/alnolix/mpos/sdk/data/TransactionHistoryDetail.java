package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

/**
 * This class holds more detailed transaction information than is contained in the {@link TransactionHistorySummary} class.
 */
public class TransactionHistoryDetail {

    /**
     * All fields are final and set only in the constructor, and the class has no setters, so a
     * field never points at a different value after construction.
     */
    private final TransactionType transactionType;
    private final POSEntryMode posEntryMode;
    private final TransactionResponseCode transactionResponseCode;
    private final TransactionStatus transactionStatus;
    private final CardVerificationMethod cardVerificationMethod;
    private final String authCode;
    private final String transactionId;
    private final String transactionGUID;
    private final String clientTransactionId;
    private final String originalTransactionId;
    /**
     * Each timestamp String has its own timezone String: processor, device and payment service.
     * This class never parses or combines them, so a timestamp read without its matching timezone
     * field can't be placed in time.
     */
    private final String processorTimestamp;
    private final String processorTimezone;
    private final String deviceTimestamp;
    private final String deviceTimezone;
    private final String paymentServiceTimestamp;
    private final String paymentServiceTimezone;
    /**
     * amount is an Amount object. approvedAmount, refundableAmount and availableBalance are plain
     * Integer values that may be null, so check them before unboxing to int.
     */
    private final Amount amount;
    private final Integer approvedAmount;
    private final String clerkId;
    private final CardType cardType;
    private final String redactedCardNumber;
    private final Integer refundableAmount;
    private final String clerkDisplay;
    private final String invoiceId;
    private final String transactionNote;
    private final String merchantInvoiceId;
    /**
     * cardholderInfo and cardHolderName are separate constructor arguments. Neither is filled in
     * from the other here, so one can be set while the other is null.
     */
    private final CardholderInfo cardholderInfo;
    private final String customData;
    private final String cardHolderName;
    /**
     * The only collection field. It holds whatever list the constructor received, possibly null.
     */
    private final List<Product> products;
    private final Integer availableBalance;

    /**
     * @param transactionType           transactionType of the transaction
     * @param posEntryMode              posEntryMode of the transaction
     * @param transactionResponseCode   transactionResponseCode of the transaction
     * @param transactionStatus         transactionStatus of the transaction
     * @param cardVerificationMethod    cardVerificationMethod of the transaction
     * @param authCode                  authCode of the transaction
     * @param transactionId             transactionId of the transaction
     * @param transactionGUID           transactionGUID of the transaction
     * @param clientTransactionId       clientTransactionId of the transaction
     * @param originalTransactionId     originalTransactionId of the transaction
     * @param processorTimestamp        processorTimestamp of the transaction
     * @param processorTimezone         processorTimezone of the transaction
     * @param deviceTimestamp           deviceTimestamp of the transaction
     * @param deviceTimezone            deviceTimezone of the transaction
     * @param paymentServiceTimestamp   paymentServiceTimestamp of the transaction
     * @param paymentServiceTimezone    paymentServiceTimezone of the transaction
     * @param amount                    amount of the transaction
     * @param approvedAmount            approvedAmount of the transaction
     * @param clerkId                   clerkId of the transaction
     * @param cardType                  cardType of the transaction
     * @param redactedCardNumber        redactedCardNumber of the transaction
     * @param refundableAmount          refundableAmount of the transaction
     * @param clerkDisplay              clerkDisplay of the transaction
     * @param invoiceId                 invoiceId of the transaction
     * @param transactionNote           transactionNote of the transaction
     * @param merchantInvoiceId         merchantInvoiceId of the transaction
     * @param cardholderInfo            cardholderInfo of the transaction
     * @param customData                customData of the transaction
     * @param cardHolderName            cardHolderName of the transaction
     * @param products                  products of the transaction
     * @param availableBalance          availableBalance of the transaction
     */
    public TransactionHistoryDetail(TransactionType transactionType,
                                    POSEntryMode posEntryMode,
                                    TransactionResponseCode transactionResponseCode,
                                    TransactionStatus transactionStatus,
                                    CardVerificationMethod cardVerificationMethod,
                                    String authCode,
                                    String transactionId,
                                    String transactionGUID,
                                    String clientTransactionId,
                                    String originalTransactionId,
                                    String processorTimestamp,
                                    String processorTimezone,
                                    String deviceTimestamp,
                                    String deviceTimezone,
                                    String paymentServiceTimestamp,
                                    String paymentServiceTimezone,
                                    Amount amount,
                                    Integer approvedAmount,
                                    String clerkId,
                                    CardType cardType,
                                    String redactedCardNumber,
                                    Integer refundableAmount,
                                    String clerkDisplay,
                                    String invoiceId,
                                    String transactionNote,
                                    String merchantInvoiceId,
                                    CardholderInfo cardholderInfo,
                                    String customData,
                                    String cardHolderName,
                                    List<Product> products,
                                    Integer availableBalance) {
        // No argument is checked, so any field may be null and every getter may return null. The
        // constructor takes many String arguments by position. Two swapped Strings, for example
        // transactionId and transactionGUID, still compile and go unnoticed, so keep callers in
        // this exact parameter order.
        this.transactionType = transactionType;
        this.posEntryMode = posEntryMode;
        this.transactionResponseCode = transactionResponseCode;
        this.transactionStatus = transactionStatus;
        this.cardVerificationMethod = cardVerificationMethod;
        this.authCode = authCode;
        this.transactionId = transactionId;
        this.transactionGUID = transactionGUID;
        this.clientTransactionId = clientTransactionId;
        this.originalTransactionId = originalTransactionId;
        this.processorTimestamp = processorTimestamp;
        this.processorTimezone = processorTimezone;
        this.deviceTimestamp = deviceTimestamp;
        this.deviceTimezone = deviceTimezone;
        this.paymentServiceTimestamp = paymentServiceTimestamp;
        this.paymentServiceTimezone = paymentServiceTimezone;
        this.amount = amount;
        this.approvedAmount = approvedAmount;
        this.clerkId = clerkId;
        this.cardType = cardType;
        this.redactedCardNumber = redactedCardNumber;
        this.refundableAmount = refundableAmount;
        this.clerkDisplay = clerkDisplay;
        this.invoiceId = invoiceId;
        this.transactionNote = transactionNote;
        this.merchantInvoiceId = merchantInvoiceId;
        this.cardholderInfo = cardholderInfo;
        this.customData = customData;
        this.cardHolderName = cardHolderName;
        // The list reference is stored as given, not copied. Later changes the caller makes to
        // that list show through getProducts().
        this.products = products;
        this.availableBalance = availableBalance;
    }

    /**
     * @return the transactionType.
     */
    public TransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * @return the posEntryMode.
     */
    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    /**
     * @return the transactionResponseCode.
     */
    public TransactionResponseCode getTransactionResponseCode() {
        return transactionResponseCode;
    }

    /**
     * @return the transactionStatus.
     */
    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    /**
     * @return the cardVerificationMethod.
     */
    public CardVerificationMethod getCardVerificationMethod() {
        return cardVerificationMethod;
    }

    /**
     * @return the authCode.
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * @return the transactionId.
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * @return the transactionGUID.
     */
    public String getTransactionGUID() {
        return transactionGUID;
    }

    /**
     * @return the clientTransactionId.
     */
    public String getClientTransactionId() {
        return clientTransactionId;
    }

    /**
     * @return the originalTransactionId.
     */
    public String getOriginalTransactionId() {
        return originalTransactionId;
    }

    /**
     * @return the processorTimestamp.
     */
    public String getProcessorTimestamp() {
        return processorTimestamp;
    }

    /**
     * @return the processorTimezone.
     */
    public String getProcessorTimezone() {
        return processorTimezone;
    }

    /**
     * @return the deviceTimestamp.
     */
    public String getDeviceTimestamp() {
        return deviceTimestamp;
    }

    /**
     * @return the the deviceTimezone.
     */
    public String getDeviceTimezone() {
        return deviceTimezone;
    }

    /**
     * @return the the paymentServiceTimestamp.
     */
    public String getPaymentServiceTimestamp() {
        return paymentServiceTimestamp;
    }

    /**
     * @return the the paymentServiceTimezone.
     */
    public String getPaymentServiceTimezone() {
        return paymentServiceTimezone;
    }

    /**
     * @return gets the amount.
     */
    public Amount getAmount() {
        return amount;
    }

    /**
     * @return the approvedAmount.
     */
    public Integer getApprovedAmount() {
        return approvedAmount;
    }

    /**
     * @return the clerkId.
     */
    public String getClerkId() {
        return clerkId;
    }

    /**
     * @return the the cardType.
     */
    public CardType getCardType() {
        return cardType;
    }

    /**
     * @return the redactedCardNumber.
     */
    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    /**
     * @return the refundable amount.
     */
    public Integer getRefundableAmount() {
        return refundableAmount;
    }

    /**
     * @return the clerkDisplay.
     */
    public String getClerkDisplay() {
        return clerkDisplay;
    }

    /**
     * @return the invoiceId.
     */
    public String getInvoiceId() {
        return invoiceId;
    }

    /**
     * @return the transactionNote.
     */
    public String getTransactionNote() {
        return transactionNote;
    }

    /**
     * @return the merchantInvoiceId.
     */
    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    /**
     * @return the cardholderInfo.
     */
    public CardholderInfo getCardholderInfo() {
        return cardholderInfo;
    }

    /**
     * @return the customData.
     */
    public String getCustomData() {
        return customData;
    }

    /**
     * @return the products.
     */
    public List<Product> getProducts() {
        // Returns the stored list itself, so changes made through it are seen by everyone holding
        // this object.
        return products;
    }

    /**
     * @return gets the card holder name.
     */
    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * @return gets the available balance.
     */
    public Integer getAvailableBalance() {
        return availableBalance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints one field per line. paymentServiceTimestamp and paymentServiceTimezone appear
        // under the labels mcmTimestamp and mcmTimezone, so search log output by those labels, not
        // by the field names.
        return "TransactionHistoryDetail{\n" +
                "transactionType=" + transactionType + "\n" +
                " posEntryMode=" + posEntryMode + "\n" +
                " transactionResponseCode=" + transactionResponseCode + "\n" +
                " transactionStatus=" + transactionStatus + "\n" +
                " cardVerificationMethod=" + cardVerificationMethod + "\n" +
                " authCode='" + authCode + '\'' + "\n" +
                " transactionId='" + transactionId + '\'' + "\n" +
                " transactionGUID='" + transactionGUID + '\'' + "\n" +
                " clientTransactionId='" + clientTransactionId + '\'' + "\n" +
                " originalTransactionId='" + originalTransactionId + '\'' + "\n" +
                " processorTimestamp='" + processorTimestamp + '\'' + "\n" +
                " processorTimezone='" + processorTimezone + '\'' + "\n" +
                " deviceTimestamp='" + deviceTimestamp + '\'' + "\n" +
                " deviceTimezone='" + deviceTimezone + '\'' + "\n" +
                " mcmTimestamp='" + paymentServiceTimestamp + '\'' + "\n" +
                " mcmTimezone='" + paymentServiceTimezone + '\'' + "\n" +
                " amount=" + amount + "\n" +
                " approvedAmount=" + approvedAmount + "\n" +
                " clerkId='" + clerkId + '\'' + "\n" +
                " cardType=" + cardType + "\n" +
                " redactedCardNumber='" + redactedCardNumber + '\'' + "\n" +
                " refundableAmount=" + refundableAmount + "\n" +
                " clerkDisplay='" + clerkDisplay + '\'' + "\n" +
                " invoiceId='" + invoiceId + '\'' + "\n" +
                " transactionNote='" + transactionNote + '\'' + "\n" +
                " merchantInvoiceId='" + merchantInvoiceId + '\'' + "\n" +
                " cardholderInfo=" + cardholderInfo + "\n" +
                " customData='" + customData + '\'' + "\n" +
                " cardHolderName='" + cardHolderName + '\'' + "\n" +
                " products=" + products + "\'" + "\n" +
                " availableBalance=" + availableBalance +
                '}';
    }

}
