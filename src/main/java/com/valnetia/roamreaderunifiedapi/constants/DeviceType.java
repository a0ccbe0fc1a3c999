/*
 * Reader models returned by DeviceManager.getType.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum DeviceType {
    G4x,
    MOBY3000,
    RP350x,
    RP450c,
    RP750x
}
