/*
 * Describes a mediation platform and its versions. The Builder collects the platform, SDK version
 * and adapter version through chained setters, and build passes them to the private constructor.
 */
package com.privito.sdk.nativead;

public class MediationInfo {
    private MediationInfo(String platform, String sdkVersion, String adapterVersion) {

    }

    public static class Builder {
        private String platform;
        private String sdkVersion;
        private String adapterVersion;

        public Builder setPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public Builder setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder setAdapterVersion(String adapterVersion) {
            this.adapterVersion = adapterVersion;
            return this;
        }

        /**
         * Each call creates a new instance, so two builds never share identity.
         */
        public MediationInfo build() {
            return new MediationInfo(platform, sdkVersion, adapterVersion);
        }
    }
}
