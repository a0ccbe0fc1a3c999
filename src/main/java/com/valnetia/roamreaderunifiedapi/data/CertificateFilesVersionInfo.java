/*
 * Collects version strings for a set of certificate files through a fluent builder and fixes them
 * in final fields. Each builder setter stores its argument and returns the same builder, so calls
 * chain in any order. A later call for the same value overwrites the earlier one, and values never
 * set stay null. build copies the builder's current values into a new instance, so later changes
 * to the builder leave objects already built as they are, and one builder can produce several
 * instances.
 */
package com.valnetia.roamreaderunifiedapi.data;

public class CertificateFilesVersionInfo {

    private final String flrcVersion;
    private final String fsrcVersion;
    private final String alrcVersion;
    private final String asrcVersion;
    private final String brcVersion;
    private final String ercVersion;
    private final String tarcVersion;
    private final String imsRootCa;
    private final String rkmsSigningCertificate;
    private final String rkmsEncryptionCertificate;
    private final String customerCertificate;

    /**
     * Private, so instances come only from Builder.build; it copies each of the eleven values one
     * by one.
     */
    private CertificateFilesVersionInfo(Builder builder) {
        this.flrcVersion = builder.flrcVersion;
        this.fsrcVersion = builder.fsrcVersion;
        this.alrcVersion = builder.alrcVersion;
        this.asrcVersion = builder.asrcVersion;
        this.brcVersion = builder.brcVersion;
        this.ercVersion = builder.ercVersion;
        this.tarcVersion = builder.tarcVersion;
        this.imsRootCa = builder.imsRootCa;
        this.rkmsSigningCertificate = builder.rkmsSigningCertificate;
        this.rkmsEncryptionCertificate = builder.rkmsEncryptionCertificate;
        this.customerCertificate = builder.customerCertificate;
    }

    /**
     * Static nested, so it is created without an outer instance, as new
     * CertificateFilesVersionInfo.Builder(), and then chained up to build().
     */
    public static class Builder {

        /**
         * Mutable staging copies of the eleven values; all start null, and no setter checks its
         * argument.
         */
        private String flrcVersion;
        private String fsrcVersion;
        private String alrcVersion;
        private String asrcVersion;
        private String brcVersion;
        private String ercVersion;
        private String tarcVersion;
        private String imsRootCa;
        private String rkmsSigningCertificate;
        private String rkmsEncryptionCertificate;
        private String customerCertificate;

        public Builder flrcVersion(String flrcVersion) {
            this.flrcVersion = flrcVersion;
            return this;
        }

        public Builder fsrcVersion(String fsrcVersion) {
            this.fsrcVersion = fsrcVersion;
            return this;
        }

        public Builder alrcVersion(String alrcVersion) {
            this.alrcVersion = alrcVersion;
            return this;
        }

        public Builder asrcVersion(String asrcVersion) {
            this.asrcVersion = asrcVersion;
            return this;
        }

        public Builder brcVersion(String brcVersion) {
            this.brcVersion = brcVersion;
            return this;
        }

        public Builder ercVersion(String ercVersion) {
            this.ercVersion = ercVersion;
            return this;
        }

        public Builder tarcVersion(String tarcVersion) {
            this.tarcVersion = tarcVersion;
            return this;
        }

        public Builder imsRootCa(String imsRootCa) {
            this.imsRootCa = imsRootCa;
            return this;
        }

        public Builder rkmsSigningCertificate(String rkmsSigningCertificate) {
            this.rkmsSigningCertificate = rkmsSigningCertificate;
            return this;
        }

        public Builder rkmsEncryptionCertificate(String rkmsEncryptionCertificate) {
            this.rkmsEncryptionCertificate = rkmsEncryptionCertificate;
            return this;
        }

        public Builder customerCertificate(String customerCertificate) {
            this.customerCertificate = customerCertificate;
            return this;
        }

        /**
         * Each call creates a separate instance from the values set so far, so two calls without
         * changes in between give two distinct objects holding the same strings.
         */
        public CertificateFilesVersionInfo build() {
            return new CertificateFilesVersionInfo(this);
        }
    }
}
