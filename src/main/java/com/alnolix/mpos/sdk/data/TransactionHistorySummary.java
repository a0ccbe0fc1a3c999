package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * This class holds summary transaction information; more details are contained in the {@link TransactionHistoryDetail} class.
 */
public class TransactionHistorySummary {
    /**
     * A subset of the fields in TransactionHistoryDetail. It has no products, cardholder data,
     * custom data, auth code, GUID, refundable amount or available balance, so code needing those
     * must use the detail class. All fields are final and there are no setters.
     */
    private final TransactionType transactionType;
    private final POSEntryMode posEntryMode;
    private final TransactionResponseCode transactionResponseCode;
    private final TransactionStatus transactionStatus;
    private final CardType cardType;
    private final Amount amount;
    /**
     * approvedAmount is an Integer and may be null. Check it before unboxing to int.
     */
    private final Integer approvedAmount;
    private final String clerkId;
    private final String invoiceId;
    private final String transactionId;
    private final String clientTransactionId;
    private final String originalTransactionId;
    private final String clerkDisplay;
    private final String redactedCardNumber;
    private final String transactionNote;
    /**
     * Timestamps and timezones are kept as raw Strings in pairs: processor, device and payment
     * service. Read each timestamp with its own timezone field.
     */
    private final String processorTimestamp;
    private final String processorTimezone;
    private final String deviceTimestamp;
    private final String deviceTimezone;
    private final String paymentServiceTimestamp;
    private final String paymentServiceTimezone;

    /**
     * @param transactionType           transactionType of the transaction
     * @param posEntryMode              posEntryMode of the transaction
     * @param transactionResponseCode   transactionResponseCode of the transaction
     * @param transactionStatus         transactionStatus of the transaction
     * @param cardType                  cardType of the transaction
     * @param amount                    amount of the transaction
     * @param approvedAmount            approvedAmount of the transaction
     * @param clerkId                   clerkId of the transaction
     * @param invoiceId                 invoiceId of the transaction
     * @param transactionId             transactionId of the transaction
     * @param clientTransactionId       clientTransactionId of the transaction
     * @param originalTransactionId     originalTransactionId of the transaction
     * @param clerkDisplay              clerkDisplay of the transaction
     * @param redactedCardNumber        redactedCardNumber of the transaction
     * @param transactionNote           transactionNote of the transaction
     * @param processorTimestamp        processorTimestamp of the transaction
     * @param processorTimezone         processorTimezone of the transaction
     * @param deviceTimestamp           deviceTimestamp of the transaction
     * @param deviceTimezone            deviceTimezone of the transaction
     * @param paymentServiceTimestamp   paymentServiceTimestamp of the transaction
     * @param paymentServiceTimezone    paymentServiceTimezone of the transaction
     */
    public TransactionHistorySummary(TransactionType transactionType,
                                    POSEntryMode posEntryMode,
                                    TransactionResponseCode transactionResponseCode,
                                    TransactionStatus transactionStatus,
                                    CardType cardType,
                                    Amount amount,
                                    Integer approvedAmount,
                                    String clerkId,
                                    String invoiceId,
                                    String transactionId,
                                    String clientTransactionId,
                                    String originalTransactionId,
                                    String clerkDisplay,
                                    String redactedCardNumber,
                                    String transactionNote,
                                    String processorTimestamp,
                                    String processorTimezone,
                                    String deviceTimestamp,
                                    String deviceTimezone,
                                    String paymentServiceTimestamp,
                                    String paymentServiceTimezone) {
        // No argument is checked, so every getter may return null. The parameter order differs
        // from TransactionHistoryDetail's constructor: cardType is fifth here and amount sixth.
        // Arguments can't be copied by position from one constructor to the other.
        this.transactionType = transactionType;
        this.posEntryMode = posEntryMode;
        this.transactionResponseCode = transactionResponseCode;
        this.transactionStatus = transactionStatus;
        this.cardType = cardType;
        this.amount = amount;
        this.approvedAmount = approvedAmount;
        this.clerkId = clerkId;
        this.invoiceId = invoiceId;
        this.transactionId = transactionId;
        this.clientTransactionId = clientTransactionId;
        this.originalTransactionId = originalTransactionId;
        this.clerkDisplay = clerkDisplay;
        this.redactedCardNumber = redactedCardNumber;
        this.transactionNote = transactionNote;
        this.processorTimestamp = processorTimestamp;
        this.processorTimezone = processorTimezone;
        this.deviceTimestamp = deviceTimestamp;
        this.deviceTimezone = deviceTimezone;
        this.paymentServiceTimestamp = paymentServiceTimestamp;
        this.paymentServiceTimezone = paymentServiceTimezone;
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
     * @return the cardType.
     */
    public CardType getCardType() {
        return cardType;
    }

    /**
     * @return the amount.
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
     * @return the invoiceId.
     */
    public String getInvoiceId() {
        return invoiceId;
    }

    /**
     * @return the transactionId.
     */
    public String getTransactionId() {
        return transactionId;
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
     * @return the clerkDisplay.
     */
    public String getClerkDisplay() {
        return clerkDisplay;
    }

    /**
     * @return the redactedCardNumber.
     */
    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    /**
     * @return the transactionNote.
     */
    public String getTransactionNote() {
        return transactionNote;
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
     * @return the deviceTimezone.
     */
    public String getDeviceTimezone() {
        return deviceTimezone;
    }

    /**
     * @return the paymentServiceTimestamp.
     */
    public String getPaymentServiceTimestamp() {
        return paymentServiceTimestamp;
    }

    /**
     * @return the paymentServiceTimezone.
     */
    public String getPaymentServiceTimezone() {
        return paymentServiceTimezone;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints all fields on a single line, unlike the detail class. paymentServiceTimestamp and
        // paymentServiceTimezone are labelled mcmTimestamp and mcmTimezone in this output.
        return "TransactionHistorySummary{" +
                "transactionType=" + transactionType +
                ", posEntryMode=" + posEntryMode +
                ", transactionResponseCode=" + transactionResponseCode +
                ", transactionStatus=" + transactionStatus +
                ", cardType=" + cardType +
                ", amount=" + amount +
                ", approvedAmount=" + approvedAmount +
                ", clerkId='" + clerkId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", clientTransactionId='" + clientTransactionId + '\'' +
                ", originalTransactionId='" + originalTransactionId + '\'' +
                ", clerkDisplay='" + clerkDisplay + '\'' +
                ", redactedCardNumber='" + redactedCardNumber + '\'' +
                ", transactionNote='" + transactionNote + '\'' +
                ", processorTimestamp='" + processorTimestamp + '\'' +
                ", processorTimezone='" + processorTimezone + '\'' +
                ", deviceTimestamp='" + deviceTimestamp + '\'' +
                ", deviceTimezone='" + deviceTimezone + '\'' +
                ", mcmTimestamp='" + paymentServiceTimestamp + '\'' +
                ", mcmTimezone='" + paymentServiceTimezone + '\'' +
                '}';
    }
}
