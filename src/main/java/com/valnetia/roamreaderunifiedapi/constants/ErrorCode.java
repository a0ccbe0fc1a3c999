/*
 * Error codes put under Parameter.ErrorCode in response maps.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ErrorCode {
    CardExpired,
    CardNotYetValid,
    CardReaderNotConnected,
    CertificateFilesVersionInfoNotAvailable,
    CommandCancelledUponReceiptOfACancelWaitCommand,
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED,
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN,
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE,
    DOWNLOAD_ERROR_FILEPATH_WRONG,
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED,
    DOWNLOAD_ERROR_HANDSHAKE_FAILED,
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT,
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE,
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE,
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS,
    DOWNLOAD_ERROR_NO_RESPOND_ACK,
    DOWNLOAD_ERROR_SUSPEND_FAILED,
    DOWNLOAD_ERROR_SUSPEND_OK,
    DOWNLOAD_ERROR_UNKNOWN_ERROR,
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR,
    DOWNLOAD_ERROR_WRONG_FRAM,
    InvalidCommandResponse,
    InvalidParameters,
    MISSING_MANDATORY_PARAMETERS,
    NOT_SUPPORTED_BY_READER,
    PIN_BY_PASS,
    RSAKeyNotFound,
    ReaderNotInitialized,
    ReaderTimeout,
    RkiModeNotEnabled,
    TRACK_READ_ERROR;

    /**
     * Returns InvalidCommandResponse for any input.
     */
    public static ErrorCode getEnum(String statusWord) {
        return InvalidCommandResponse;
    }

    /**
     * Returns InvalidCommandResponse for any input.
     */
    public static ErrorCode getEnum(int errorCode) {
        return InvalidCommandResponse;
    }

    /**
     * Returns the constant's name, so NOT_SUPPORTED_BY_READER gives "NOT_SUPPORTED_BY_READER".
     */
    public String getValue() {
        return name();
    }
}
