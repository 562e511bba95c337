/*
 * Supplies the LiveJournal OAuth 1.0a endpoints to Scribe's flow, all built on one shared host
 * prefix constant.
 */
package org.scribe.builder.api;

import com.galrirex.ibigdan.Constants;

import org.scribe.model.Token;

/**
 * LiveJournal API implementation of OAuth/1.0a.
 */
public class LiveJournalApi extends DefaultApi10a
{
  private static final String REQUEST_TOKEN_URL = Constants.LJ_AUTH_PREFIX + "/oauth/request_token.bml";
  private static final String ACCESS_TOKEN_URL = Constants.LJ_AUTH_PREFIX + "/oauth/access_token.bml";
  /**
   * The %s placeholder takes the request token in getAuthorizationUrl; style=mobile is always
   * sent.
   */
  private static final String AUTHORIZE_URL = Constants.LJ_AUTH_PREFIX + "/oauth/authorize_token.bml?style=mobile&oauth_token=%s";

  @Override
  public String getRequestTokenEndpoint()
  {
    return REQUEST_TOKEN_URL;
  }

  @Override
  public String getAccessTokenEndpoint()
  {
    return ACCESS_TOKEN_URL;
  }

  @Override
  public String getAuthorizationUrl(Token requestToken)
  {
    // For example, token abc yields the prefix plus
    // "/oauth/authorize_token.bml?style=mobile&oauth_token=abc".
    return String.format(AUTHORIZE_URL, requestToken.getToken());
  }
}
