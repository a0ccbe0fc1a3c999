/*
 * Stores the given key mapping bytes by reference in a final field.
 */
package com.valnetia.roamreaderunifiedapi.data;

public class KeyMappingInfo {

    private final byte[] data;

    public KeyMappingInfo(byte[] data) {
        this.data = data;
    }
}
