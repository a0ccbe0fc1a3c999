/*
 * Kinds of data a reader response can carry, plus UNKNOWN.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ResponseType {
    UNKNOWN,
    CONTACT_AMOUNT_DOL,
    LIST_OF_AIDS,
    MAGNETIC_CARD_DATA,
    CONTACTLESS_RESPONSE_DOL,
    CONTACTLESS_ONLINE_DOL,
    CONTACT_RESPONSE_DOL,
    CONTACT_ONLINE_DOL
}
