// Replaces scribe 1.3.7's OAuthConfig (ahead of the jar on the class path): the members scribe's own classes
// call, plus getRealm() for the app's XMLRPCMethod. The debug stream is not kept.
package org.scribe.model;

import java.io.OutputStream;

public class OAuthConfig {
    private final String apiKey;
    private final String apiSecret;
    private final String callback;
    private final SignatureType signatureType;
    private final String scope;

    public OAuthConfig(String apiKey, String apiSecret, String callback, SignatureType signatureType, String scope,
            OutputStream debugStream) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.callback = callback;
        this.signatureType = signatureType;
        this.scope = scope;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getCallback() {
        return callback;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public String getScope() {
        return scope;
    }

    public boolean hasScope() {
        return scope != null;
    }

    /** No realm is configured: "" (scribe's HeaderExtractorImpl leaves an empty realm out; null would not encode). */
    public String getRealm() {
        return "";
    }
}
