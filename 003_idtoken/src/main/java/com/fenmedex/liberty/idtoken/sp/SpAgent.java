/*
 * Starts federation from the service-provider side through a lazily created singleton. doFederate
 * checks its inputs and packs the user ID, provider ID and optional return URL into a
 * federate-request token bound to this agent. It then hands the token to the inherited
 * doSendRedirect along with the servlet request and response.
 */
package com.fenmedex.liberty.idtoken.sp;

import com.fenmedex.liberty.idtoken.IDToken;
import com.fenmedex.liberty.idtoken.IDTokenConstants;
import com.fenmedex.liberty.idtoken.IDTokenException;
import com.fenmedex.liberty.idtoken.ProviderAgent;
import com.fenmedex.liberty.idtoken.impl.IDTokenImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SpAgent extends ProviderAgent
{
  private static SpAgent instance = null;

  private SpAgent()
  {
  }

  /**
   * Synchronized so that concurrent first calls cannot each create an instance.
   */
  public static synchronized SpAgent getInstance()
  {
    if (instance == null) {
      instance = new SpAgent();
    }
    return instance;
  }

  public void doFederate(String userId, String providerId, String returnUrl, HttpServletRequest httpReq, HttpServletResponse httpResp)
    throws IDTokenException
  {
    // configurator comes from ProviderAgent, and this configuration check runs before any argument
    // check.
    if (configurator == null) {
      throw new IDTokenException("Token configuration not specified");
    }

    if ((httpReq == null) || (httpResp == null))
    {
      throw new IDTokenException(
        "HTTP servlet request or response can not be null");
    }

    // An empty user ID is rejected like null, with the same message, and the provider ID is
    // checked the same way.
    if ((userId == null) || (userId.length() == 0))
      throw new IDTokenException("User ID can not be null");
    if ((providerId == null) || (providerId.length() == 0)) {
      throw new IDTokenException("Provider ID can not be null");
    }

    IDToken token = new IDTokenImpl(this, IDTokenConstants.ACTION_FEDERATE_REQ);
    token.setUserID(userId);
    token.setProviderID(providerId);
    // A null or empty return URL leaves the token's return URL unset.
    if ((returnUrl != null) && (returnUrl.length() > 0)) {
      token.setReturnURL(returnUrl);
    }

    doSendRedirect(token, httpReq, httpResp);
  }
}
