/*
 * Describes a reader by type, connection kind, display name and identifier. Identity rests on the
 * identifier alone: two devices with the same identifier are equal and hash alike even if their
 * type, connection or name differ. A set or map key therefore holds one entry per identifier.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public class Device {

    private final DeviceType deviceType;
    private final CommunicationType connectionType;
    private final String name;
    private final String identifier;

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier) {
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Device)) {
            return false;
        }
        Device other = (Device) obj;
        // A null identifier equals only another null identifier.
        return identifier == null ? other.identifier == null : identifier.equals(other.identifier);
    }

    @Override
    public int hashCode() {
        // Null hashes to 0, which keeps hashCode consistent with equals for null identifiers.
        return identifier == null ? 0 : identifier.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
