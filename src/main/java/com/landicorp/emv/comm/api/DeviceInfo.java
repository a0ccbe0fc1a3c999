/*
 * Immutable record of one discovered device: its channel, display name and identifier.
 */
package com.landicorp.emv.comm.api;

public class DeviceInfo {

    /**
     * Final and set only in the constructor; null is kept as given.
     */
    private final CommunicationManagerBase.DeviceCommunicationChannel devChannel;
    private final String name;
    private final String identifier;

    public DeviceInfo(CommunicationManagerBase.DeviceCommunicationChannel devChannel, String name, String identifier) {
        this.devChannel = devChannel;
        this.name = name;
        this.identifier = identifier;
    }

    public CommunicationManagerBase.DeviceCommunicationChannel getDevChannel() {
        return devChannel;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
