/*
 * Gathers the version data a reader reports: boot, control, kernel, key, PED and font file
 * versions, its serial number, its Bluetooth address, and lists of user and parameter file
 * versions. Values go in through a builder whose constructor takes the reader version, the one
 * value that must be passed. Every other value is an optional chained setter, and a value left
 * unset stays null. build copies the builder's fields into a new object.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.util.List;

public class ReaderVersionInfo {

    private final String readerVersion;
    private final String bootFileVersion;
    private final String controlFileVersion;
    private final String emvKernelVersion;
    private final String keyVersion;
    private final String pedVersion;
    private final String fontFileVersion;
    private final String productSerialNumber;
    private final String bluetoothMacAddress;
    private final List<String> userFileVersions;
    private final List<String> parameterFileVersions;

    /**
     * Private, so it is reached only from Builder.build; it copies all eleven values.
     */
    private ReaderVersionInfo(Builder builder) {
        this.readerVersion = builder.readerVersion;
        this.bootFileVersion = builder.bootFileVersion;
        this.controlFileVersion = builder.controlFileVersion;
        this.emvKernelVersion = builder.emvKernelVersion;
        this.keyVersion = builder.keyVersion;
        this.pedVersion = builder.pedVersion;
        this.fontFileVersion = builder.fontFileVersion;
        this.productSerialNumber = builder.productSerialNumber;
        this.bluetoothMacAddress = builder.bluetoothMacAddress;
        this.userFileVersions = builder.userFileVersions;
        this.parameterFileVersions = builder.parameterFileVersions;
    }

    public static class Builder {

        /**
         * Final and set in the constructor, so unlike the other values it cannot change between
         * build calls on the same builder.
         */
        private final String readerVersion;
        private String bootFileVersion;
        private String controlFileVersion;
        private String emvKernelVersion;
        private String keyVersion;
        private String pedVersion;
        private String fontFileVersion;
        private String productSerialNumber;
        private String bluetoothMacAddress;
        /**
         * Lists are kept by reference, not copied. A caller that changes its list after passing it
         * changes what built objects see, and objects built from the same builder share that list.
         */
        private List<String> userFileVersions;
        private List<String> parameterFileVersions;

        public Builder(String readerVersion) {
            this.readerVersion = readerVersion;
        }

        /**
         * Each setter stores its argument unchecked and returns this for chaining; a repeated call
         * overwrites the earlier value.
         */
        public Builder bootFileVersion(String bootFileVersion) {
            this.bootFileVersion = bootFileVersion;
            return this;
        }

        public Builder controlFileVersion(String controlFileVersion) {
            this.controlFileVersion = controlFileVersion;
            return this;
        }

        public Builder emvKernelVersion(String emvKernelVersion) {
            this.emvKernelVersion = emvKernelVersion;
            return this;
        }

        public Builder keyVersion(String keyVersion) {
            this.keyVersion = keyVersion;
            return this;
        }

        public Builder pedVersion(String pedVersion) {
            this.pedVersion = pedVersion;
            return this;
        }

        public Builder fontFileVersion(String fontFileVersion) {
            this.fontFileVersion = fontFileVersion;
            return this;
        }

        public Builder productSerialNumber(String productSerialNumber) {
            this.productSerialNumber = productSerialNumber;
            return this;
        }

        public Builder bluetoothMacAddress(String bluetoothMacAddress) {
            this.bluetoothMacAddress = bluetoothMacAddress;
            return this;
        }

        public Builder userFileVersions(List<String> userFileVersions) {
            this.userFileVersions = userFileVersions;
            return this;
        }

        public Builder parameterFileVersions(List<String> parameterFileVersions) {
            this.parameterFileVersions = parameterFileVersions;
            return this;
        }

        /**
         * Takes a snapshot of the string values at call time, so later setter calls leave
         * instances already built as they are, though a shared list can still change.
         */
        public ReaderVersionInfo build() {
            return new ReaderVersionInfo(this);
        }
    }
}
