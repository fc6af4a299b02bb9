package org.alfresco.repo.jscript.auth;

public class Token
{
  private final String accessToken;
  private final long expiresAtMillis;

  /**
   * A lifetime of 3600 seconds is cached for 3540; 60 or less is expired immediately.
   */
  Token(final String token, final long expiresInSeconds)
  {
    this.accessToken = token;
    // cache tokens for less time in order to reduce the risk of caching an expired token 
    this.expiresAtMillis = System.currentTimeMillis() + (expiresInSeconds - 60) * 1000L;
  }

  String getAccessToken()
  {
    return accessToken;
  }

  boolean isExpired()
  {
    return System.currentTimeMillis() >= expiresAtMillis;
  }
}
