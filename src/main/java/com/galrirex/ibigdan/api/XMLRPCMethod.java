/*
 * Runs one XML-RPC call on its own thread and delivers the outcome to an XMLRPCMethodCallback on
 * the thread that built the object. A caller that needs OAuth first calls signRequest. It builds a
 * throwaway OAuthRequest, fills in OAuth 1.0a parameters and a signature with the scribe service,
 * renders them into an Authorization header and copies every header of that request onto the
 * shared XMLRPCClient. call then stores the parameters and starts the thread, and run invokes the
 * client and posts either the result or the error message back through the Handler.
 */
package com.galrirex.ibigdan.api;

import android.os.Handler;

import com.galrirex.ibigdan.Constants;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.galrirex.ibigdan.util.Utils;

import java.util.Map;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuth10aServiceImpl;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

public class XMLRPCMethod extends Thread {
    private XMLRPCClient client;
    private Handler handler;
    private String method;
    private Object[] params;
    private XMLRPCMethodCallback callBack;
    private Map<String, String> oauthParameters;
    private final static String OAUTH_PREFIX = "oauth_";

    public XMLRPCMethod(XMLRPCClient client, String method, XMLRPCMethodCallback callBack) {
        this.client = client;
        this.method = method;
        this.callBack = callBack;
        // new Handler() binds to the constructing thread's Looper, so the object must be built on
        // a thread that has one, such as the UI thread; the callbacks posted in run execute there.
        this.handler = new Handler();
    }

    /**
     * Must run before call, since it copies headers onto the client that callEx then uses.
     * oauth_token is added only for a non-empty access token.
     */
    public void signRequest(Token accessToken, OAuth10aServiceImpl service) {
        final OAuthRequest request = new OAuthRequest(Verb.POST, Constants.LJ_API_URL);

        if (!accessToken.isEmpty())
            request.addOAuthParameter("oauth_token", accessToken.getToken());

        addOAuthParams(request, accessToken, service);
        appendSignature(request, service);
        addHeaders(request);
    }

    private void addOAuthParams(OAuthRequest request, Token token, OAuth10aServiceImpl service) {
        final DefaultApi10a api = service.getApi();
        final OAuthConfig config = service.getConfig();

        // Timestamp is corrected by the offset between network time and device time
        request.addOAuthParameter("oauth_timestamp", String.valueOf((Long.parseLong(api.getTimestampService().getTimestampInSeconds()) + LJReaderApplication.deltaTimeStamp)));
        request.addOAuthParameter("oauth_nonce", api.getTimestampService().getNonce());
        request.addOAuthParameter("oauth_consumer_key", config.getApiKey());
        request.addOAuthParameter("oauth_signature_method", api.getSignatureService().getSignatureMethod());
        request.addOAuthParameter("oauth_version", service.getVersion());
        // The signature is computed over the parameters added so far, so it comes after them; the
        // realm is set only afterwards.
        request.addOAuthParameter("oauth_signature", getSignature(request, token, service));
        request.setRealm(config.getRealm());
    }

    private String getSignature(OAuthRequest request, Token token, OAuth10aServiceImpl service) {
        final DefaultApi10a api = service.getApi();
        final OAuthConfig config = service.getConfig();

        final String baseString = api.getBaseStringExtractor().extract(request);
        return api.getSignatureService().getSignature(baseString, config.getApiSecret(), token.getSecret());
    }

    public void appendSignature(OAuthRequest request, OAuth10aServiceImpl service) {
        // Renders the OAuth parameters, signature included, into the header value, so it must
        // follow addOAuthParams.
        request.addHeader("Authorization", service.getApi().getHeaderExtractor().extract(request));
    }

    private void addHeaders(OAuthRequest request) {
        for (String headerKey : request.getHeaders().keySet())
            client.addHeader(headerKey, request.getHeaders().get(headerKey));
    }

    public void call() {
        call(null);
    }

    public void call(Object[] params) {
        this.params = params;
        // start may run only once per Thread, so a second call throws IllegalThreadStateException;
        // each request needs its own instance.
        start();
    }

    @Override
    public void run() {

        try {
            final long t0 = System.currentTimeMillis();

            final Object result = client.callEx(method, params);

            final long t1 = System.currentTimeMillis();
            // The duration is measured on the worker but logged together with the callback on the
            // Handler's thread.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.log("XML-RPC call took " + (t1 - t0) + "ms");
                    callBack.onResponseReceived(result, method);
                }
            });
        } catch (final XMLRPCFault e) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.log("error" + e.getMessage());
                    callBack.onErrorReceived(e.getMessage(), method);
                }
            });
        } catch (final XMLRPCException e) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.log("error" + e.getMessage());
                    callBack.onErrorReceived(e.getMessage(), method);
                }
            });
        }

    }
}
