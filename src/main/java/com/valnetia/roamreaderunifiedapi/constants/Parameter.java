/*
 * Keys for the command and response maps passed between managers and DeviceResponseHandler. Each
 * constant would describe a tag through its tag number, length limits, value format and flags.
 * Command, ResponseCode and ErrorCode are the keys BaseDeviceManager fills in error maps.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * EnumMap and ordinal follow this declaration order, so reordering constants changes map iteration
 * order.
 */
public enum Parameter {
    AcquirerExclusionList,
    AcquirerIdentifier,
    AdditionalTerminalCapabilities,
    AlternateMessageForRemoveCardPrompt,
    AmountAuthorizedBinary,
    AmountAuthorizedNumeric,
    AmountOfLasttransactionWithSameCard,
    AmountOtherBinary,
    AmountOtherNumeric,
    AmountReferenceCurrency,
    ApplicationIdentifier,
    ApplicationLabel,
    ApplicationPriorityIndicator,
    AuthorizationCode,
    AuthorizationResponseCode,
    AuthorizationResponseCodeList,
    BatteryLevel,
    CardExpDate,
    CardHolderName,
    CardIsInTheHotlist,
    CardType,
    CertificateFilesVersionInfo,
    Command,
    ContactlessSignatureCheckResult,
    DefaultValueForDDOL,
    DefaultValueForTDOL,
    EMVTLVData,
    EnableContactlessPINBypass,
    EncryptedIsoPinBlock,
    EncryptedTrack,
    ErrorCode,
    ErrorDetails,
    ExtraProgressMessageFlag,
    ForceOnlinePIN,
    FormatID,
    GenerateACControl,
    InterfaceDeviceSerialNumber,
    IssuerAuthenticationData,
    IssuerScript1,
    IssuerScript2,
    KSN,
    KeyMappingInfo,
    Last4PANDigits,
    ListOfApplicationIdentifiers,
    MACData,
    ManuallyEnteredExpiryDate,
    ManuallyEnteredPAN,
    MasterSessionKeyLocator,
    Maximumtargetpercentage,
    MerchantCategoryCode,
    MerchantIdentifier,
    OnlinePINBlockFormat,
    OnlinePINBlockKeyLocator,
    OverallContactlessTransactionLimit,
    P2Field,
    PAN,
    PANSequenceNumber,
    PINEntryDisplayPromptString,
    POSEntryMode,
    PackedEncryptedTrack,
    RawResponse,
    RawResponseWithResponseCode,
    ReaderVersion,
    ReaderVersionInfo,
    ResponseCode,
    ResponseType,
    ResultofOnlineProcess,
    RetryConfigurationFlag,
    RoamEncryptedEMVdata,
    ServiceCode,
    SystemCountAPDUFailForChipCards,
    SystemCountAudioJackInsertions,
    SystemCountBadSwipes,
    SystemCountBluetoothConnectionsLost,
    SystemCountCharges,
    SystemCountChipInsertions,
    SystemCountClessAPDUFail,
    SystemCountClessActivateFail,
    SystemCountCommands,
    SystemCountCompleteCharge,
    SystemCountFallbackSwipes,
    SystemCountKeyHit,
    SystemCountOutOfBattery,
    SystemCountPowerON,
    SystemCountPowerOnFailForChipCards,
    SystemCountRFWupa,
    SystemCountTotalSwipes,
    SystemCountUSBEvent,
    TargetPercentage,
    TerminalActionCodeDefault,
    TerminalActionCodeDenial,
    TerminalActionCodeOnline,
    TerminalApplicationVersionNumber,
    TerminalCapabilities,
    TerminalConfiguration,
    TerminalCountryCode,
    TerminalFloorLimit,
    TerminalIdentification,
    TerminalRiskManagementData,
    TerminalType,
    ThresholdValue,
    Track1Data,
    Track2Data,
    Track3Data,
    TransactionCategoryCode,
    TransactionClass,
    TransactionCurrencyCode,
    TransactionCurrencyExponent,
    TransactionDate,
    TransactionForcedOnline,
    TransactionReferenceCurrency,
    TransactionReferenceCurrencyExponent,
    TransactionSequenceCounter,
    TransactionTime,
    TransactionType,
    VerificationonlyTransactionFlag,
    VirtualTrack5Data,
    VirtualTrackData,
    WrapperforIssuerScriptTagWithIncorrectLength;

    /**
     * No constant overrides these methods, so every Parameter returns the same values here: an
     * empty string.
     */
    public String getTagString() {
        return "";
    }

    /**
     * Zero for every constant.
     */
    public int getTag() {
        return 0;
    }

    /**
     * Zero for every constant, the same as getMaxLength.
     */
    public int getMinLength() {
        return 0;
    }

    public int getMaxLength() {
        return 0;
    }

    /**
     * BINARY for every constant.
     */
    public ValueFormat getTagValueFormat() {
        return ValueFormat.BINARY;
    }

    /**
     * False for every constant, as is isVariableLength below.
     */
    public boolean isProprietary() {
        return false;
    }

    public boolean isVariableLength() {
        return false;
    }
}
