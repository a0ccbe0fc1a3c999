/*
 * Declares the reader configuration operations: AID and public key lists, DOL settings, UI and
 * power options, keys and remote key injection, firmware, status queries and contactless options.
 * All but setCommandTimeout report their result through a DeviceResponseHandler instead of a
 * return value. Boxed parameters allow null, and what null means is left to each implementation.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Set;

public interface ConfigurationManager {

    /**
     * A Set, so entries equal under ApplicationIdentifier.equals are sent once.
     */
    void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler responseHandler);

    void submitContactlessAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler responseHandler);

    /**
     * Takes one key per call; submitting several keys means several calls and several responses.
     */
    void submitPublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler);

    void revokePublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler);

    void clearAIDSList(DeviceResponseHandler responseHandler);

    void clearPublicKeys(DeviceResponseHandler responseHandler);

    void generateBeep(DeviceResponseHandler responseHandler);

    void resetDevice(DeviceResponseHandler responseHandler);

    void retrieveKSN(DeviceResponseHandler responseHandler);

    /**
     * A List keeps the caller's order of Parameter entries. TransactionManager has matching
     * setExpected methods for each DOL kind.
     */
    void setAmountDOL(List<Parameter> amountDOLList, DeviceResponseHandler responseHandler);

    void setOnlineDOL(List<Parameter> onlineDOLList, DeviceResponseHandler responseHandler);

    void setResponseDOL(List<Parameter> responseDOLList, DeviceResponseHandler responseHandler);

    void setContactlessOnlineDOL(List<Parameter> contactlessOnlineDOLList, DeviceResponseHandler responseHandler);

    void setContactlessResponseDOL(List<Parameter> contactlessResponseDOLList, DeviceResponseHandler responseHandler);

    /**
     * The only method here with no response handler, so callers get no confirmation.
     */
    void setCommandTimeout(Integer timeoutSeconds);

    void setUserInterfaceOptions(DeviceResponseHandler responseHandler);

    /**
     * Four settings in the overload with the most parameters. The other overload takes only the
     * handler.
     */
    void setUserInterfaceOptions(Integer customDisplayBackLightDuration, LanguageCode userInterfaceLanguage, Byte customDisplayStatus, Byte defaultTransactionChoiceCommand, DeviceResponseHandler responseHandler);

    void setEnergySaverModeTime(Integer idleTime, DeviceResponseHandler responseHandler);

    void setShutDownModeTime(Integer shutDownTime, DeviceResponseHandler responseHandler);

    /**
     * Sends a command given as a string, without using any Parameter keys.
     */
    void sendRawcommand(String command, DeviceResponseHandler responseHandler);

    void getDeviceCapabilities(DeviceResponseHandler responseHandler);

    void readVersion(DeviceResponseHandler responseHandler);

    void readKeyMappingInfo(DeviceResponseHandler responseHandler);

    void readCertificateFilesVersion(DeviceResponseHandler responseHandler);

    void loadSessionKey(Integer sessionKeyType, String sessionKeyIndex, String encryptedKey, String pin, String mac, String ipek, DeviceResponseHandler responseHandler);

    void enableRkiMode(DeviceResponseHandler responseHandler);

    void triggerRki(String hostUri, DeviceResponseHandler responseHandler);

    void updateFirmware(String firmwareFilePath, DeviceResponseHandler responseHandler);

    void getBatteryStatus(DeviceResponseHandler responseHandler);

    void getDeviceStatistics(DeviceResponseHandler responseHandler);

    void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler);

    /**
     * Nine Boolean flags and then the handler.
     */
    void configureContactlessTransactionOptions(Boolean enableCompleteCardRemovalWarningMessage, Boolean enableDiscoveryErrorTapCard, Boolean enableLedAnimation, Boolean enableMobileContactlessPayments, Boolean enableSmallInterfaceWarningMessage, Boolean enableSpeedFlag, Boolean enableSplitAmountTransactionsWarningMessage, Boolean enableSplitAmountVisionWarning, Boolean enableVisualTargetComplete, DeviceResponseHandler responseHandler);

    /**
     * Same nine flags followed by cardRemovalTimeout.
     */
    void configureContactlessTransactionOptions(Boolean enableCompleteCardRemovalWarningMessage, Boolean enableDiscoveryErrorTapCard, Boolean enableLedAnimation, Boolean enableMobileContactlessPayments, Boolean enableSmallInterfaceWarningMessage, Boolean enableSpeedFlag, Boolean enableSplitAmountTransactionsWarningMessage, Boolean enableSplitAmountVisionWarning, Boolean enableVisualTargetComplete, Integer cardRemovalTimeout, DeviceResponseHandler responseHandler);

    /**
     * Same nine flags, then double positive acknowledge and continuous mode flags, then
     * cardRemovalTimeout.
     */
    void configureContactlessTransactionOptions(Boolean enableCompleteCardRemovalWarningMessage, Boolean enableDiscoveryErrorTapCard, Boolean enableLedAnimation, Boolean enableMobileContactlessPayments, Boolean enableSmallInterfaceWarningMessage, Boolean enableSpeedFlag, Boolean enableSplitAmountTransactionsWarningMessage, Boolean enableSplitAmountVisionWarning, Boolean enableVisualTargetComplete, Boolean enableDoublePositiveAcknowledge, Boolean enableContinuousModeOperation, Integer cardRemovalTimeout, DeviceResponseHandler responseHandler);

    void enableContactless(DeviceResponseHandler responseHandler);

    void disableContactless(DeviceResponseHandler responseHandler);
}
