/*
 * Formats a value may take, from binary to alphanumeric with special characters.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ValueFormat {
    BINARY,
    ALPHABETIC,
    ALPHANUMERIC,
    ALPHANUMERIC_SPECIALCHARACTERS
}
