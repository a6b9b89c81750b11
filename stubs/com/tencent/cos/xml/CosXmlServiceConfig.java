// Stand-in for Tencent COS (cos-android) CosXmlServiceConfig: the settings of a COS service; here the endpoint that uploads go to.
package com.tencent.cos.xml;

/**
 * Built with {@link Builder}. The endpoint is the base URL that objects are PUT under, as
 * endpoint/bucket/path.
 */
public class CosXmlServiceConfig {

    private final String endpoint;

    private CosXmlServiceConfig(Builder builder) {
        this.endpoint = builder.endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public static class Builder {
        private String endpoint;

        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public CosXmlServiceConfig build() {
            return new CosXmlServiceConfig(this);
        }
    }
}
