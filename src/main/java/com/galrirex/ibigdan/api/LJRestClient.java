/*
 * Fetches the theme journal's tags from the LiveJournal REST endpoint with the loopj async client,
 * building the OAuth 1.0a signature by hand from Scribe's parts. getTags builds the URL, and
 * signRequest fills an OAuthRequest with token, timestamp, nonce, key and signature. It then turns
 * those into an Authorization header and copies the request's headers onto the shared client,
 * which sends the GET. Because the headers are set on the static client, they stay there for later
 * requests.
 */
package com.galrirex.ibigdan.api;

import com.galrirex.ibigdan.Constants;
import com.galrirex.ibigdan.DefaultTheme;
import com.galrirex.ibigdan.application.LJReaderApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuth10aServiceImpl;

public class LJRestClient {

    private static final String TAGS_URL = Constants.LJ_REST_URL;

    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Needs DataManager.accessToken and DataManager.service set; a null token fails at
     * token.isEmpty().
     */
    public static void getTags(JsonHttpResponseHandler handler) {
        String tagsUrl = TAGS_URL + DefaultTheme.getInstance().LJThemeJournalID + "/@self?fields=tags";
        signRequest(DataManager.accessToken, (OAuth10aServiceImpl) DataManager.service, tagsUrl);
        client.get(tagsUrl, handler);
    }

    private static void signRequest(Token token, OAuth10aServiceImpl oAuth10aService, String url) {
        OAuthRequest request = new OAuthRequest(Verb.GET, url);
        if (!token.isEmpty()) {
            request.addOAuthParameter("oauth_token", token.getToken());
        }
        addOAuthParams(request, token, oAuth10aService);
        appendSignature(request, oAuth10aService);
        addHeaders(request);
    }

    private static void addOAuthParams(OAuthRequest request, Token token, OAuth10aServiceImpl oAuth10aService) {
        DefaultApi10a api = oAuth10aService.getApi();
        OAuthConfig config = oAuth10aService.getConfig();

        // timestamp is corrected by the client/server clock difference
        request.addOAuthParameter("oauth_timestamp", String.valueOf(
                Long.parseLong(api.getTimestampService().getTimestampInSeconds()) + LJReaderApplication.deltaTimeStamp
        ));
        request.addOAuthParameter("oauth_nonce", api.getTimestampService().getNonce());
        request.addOAuthParameter("oauth_consumer_key", config.getApiKey());
        request.addOAuthParameter("oauth_signature_method", api.getSignatureService().getSignatureMethod());
        request.addOAuthParameter("oauth_version", oAuth10aService.getVersion());

        // The signature is added after the other oauth parameters because the base string is built
        // from them.
        request.addOAuthParameter("oauth_signature", getSignature(request, token, oAuth10aService));

        request.setRealm(config.getRealm());
    }

    private static String getSignature(OAuthRequest request, Token token, OAuth10aServiceImpl oAuth10aService) {
        DefaultApi10a api = oAuth10aService.getApi();
        OAuthConfig config = oAuth10aService.getConfig();

        String baseString = api.getBaseStringExtractor().extract(request);
        // Signed with the consumer secret and the token's secret.
        return api.getSignatureService().getSignature(baseString, config.getApiSecret(), token.getSecret());
    }

    public static void appendSignature(OAuthRequest request, OAuth10aServiceImpl oAuth10aService) {
        String oauthHeader = oAuth10aService.getApi().getHeaderExtractor().extract(request);
        request.addHeader("Authorization", oauthHeader);
    }

    private static void addHeaders(OAuthRequest request) {
        for (String key : request.getHeaders().keySet()) {
            client.addHeader(key, request.getHeaders().get(key));
        }
    }

}
