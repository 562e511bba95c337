// Replaces scribe 1.3.7's OAuth10aServiceImpl (ahead of the jar on the class path): the OAuthService members,
// plus getApi() and getConfig() for the app's XMLRPCMethod.
package org.scribe.oauth;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.SignatureType;
import org.scribe.model.Token;
import org.scribe.model.Verifier;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OAuth10aServiceImpl implements OAuthService {
    private final DefaultApi10a api;
    private final OAuthConfig config;

    public OAuth10aServiceImpl(DefaultApi10a api, OAuthConfig config) {
        this.api = api;
        this.config = config;
    }

    public DefaultApi10a getApi() {
        return api;
    }

    public OAuthConfig getConfig() {
        return config;
    }

    @Override
    public Token getRequestToken() {
        // Unlike scribe's own class, which writes each step to the config's debug stream, this one
        // logs nothing.
        OAuthRequest request = new OAuthRequest(api.getRequestTokenVerb(), api.getRequestTokenEndpoint());
        request.addOAuthParameter(OAuthConstants.CALLBACK, config.getCallback());
        addOAuthParams(request, OAuthConstants.EMPTY_TOKEN);
        appendSignature(request);
        return api.getRequestTokenExtractor().extract(send(request));
    }

    @Override
    public Token getAccessToken(Token requestToken, Verifier verifier) {
        OAuthRequest request = new OAuthRequest(api.getAccessTokenVerb(), api.getAccessTokenEndpoint());
        request.addOAuthParameter(OAuthConstants.TOKEN, requestToken.getToken());
        request.addOAuthParameter(OAuthConstants.VERIFIER, verifier.getValue());
        addOAuthParams(request, requestToken);
        appendSignature(request);
        return api.getAccessTokenExtractor().extract(send(request));
    }

    @Override
    public void signRequest(Token accessToken, OAuthRequest request) {
        if (!accessToken.isEmpty())
            request.addOAuthParameter(OAuthConstants.TOKEN, accessToken.getToken());
        addOAuthParams(request, accessToken);
        appendSignature(request);
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getAuthorizationUrl(Token requestToken) {
        return api.getAuthorizationUrl(requestToken);
    }

    /** Like the jar: a 2 second read timeout. */
    private String send(OAuthRequest request) {
        request.setReadTimeout(2, TimeUnit.SECONDS);
        return request.send().getBody();
    }

    private void addOAuthParams(OAuthRequest request, Token token) {
        request.addOAuthParameter(OAuthConstants.TIMESTAMP, api.getTimestampService().getTimestampInSeconds());
        request.addOAuthParameter(OAuthConstants.NONCE, api.getTimestampService().getNonce());
        request.addOAuthParameter(OAuthConstants.CONSUMER_KEY, config.getApiKey());
        request.addOAuthParameter(OAuthConstants.SIGN_METHOD, api.getSignatureService().getSignatureMethod());
        request.addOAuthParameter(OAuthConstants.VERSION, getVersion());
        if (config.hasScope())
            request.addOAuthParameter(OAuthConstants.SCOPE, config.getScope());
        String baseString = api.getBaseStringExtractor().extract(request);
        request.addOAuthParameter(OAuthConstants.SIGNATURE,
                api.getSignatureService().getSignature(baseString, config.getApiSecret(), token.getSecret()));
    }

    private void appendSignature(OAuthRequest request) {
        if (config.getSignatureType() == SignatureType.QueryString) {
            for (Map.Entry<String, String> param : request.getOauthParameters().entrySet())
                request.addQuerystringParameter(param.getKey(), param.getValue());
        } else {
            request.addHeader(OAuthConstants.HEADER, api.getHeaderExtractor().extract(request));
        }
    }
}
