/*
 * Card interfaces: contact chip, contactless chip or magnetic stripe.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CardType {
    ContactEMV,
    ContactlessEMV,
    MagneticStripe
}
