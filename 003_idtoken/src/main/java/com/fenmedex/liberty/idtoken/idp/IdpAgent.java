package com.fenmedex.liberty.idtoken.idp;

import com.fenmedex.liberty.idtoken.IDToken;
import com.fenmedex.liberty.idtoken.IDTokenConstants;
import com.fenmedex.liberty.idtoken.IDTokenException;
import com.fenmedex.liberty.idtoken.ProviderAgent;
import com.fenmedex.liberty.idtoken.impl.IDTokenImpl;
import com.fenmedex.liberty.idtoken.util.TokenUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the agent class only used by IDP.
 * */
public final class IdpAgent extends ProviderAgent {

 /**
  * The only instance of this class.
  */
 private static IdpAgent instance = null;
 /**
  * The default constructor is set as private, so an external application
  * cannot instantiate it.
  */
 private IdpAgent() {

 }

 /**
  * Creates the single instance on the first call and returns that same object on every later call.
  */
 public static synchronized IdpAgent getInstance() {
  if (instance == null)
   instance = new IdpAgent();
  return instance;
 }

 /**
  * Implementation of the interface method. This method redirects the done
  * request to SP's AppServiceURL.
  *
  * @param token
  *            request IDToken.
  * @param userID
  *            user ID to be used, overriding the one in request.
  * @param req
  *            HTTP servlet request.
  * @param resp
  *            HTTP servlet response.
  * @throws IDTokenException
  */
 public void doDone(IDToken token, String userID, HttpServletRequest req,
   HttpServletResponse resp) throws IDTokenException {
  // Passes a null authentication method, so the reply uses the method carried by the request token
  // if that one is supported.
  doDone(token, userID, null, req, resp);
 }

 /**
  * Implementation of the interface method. This method redirects the done
  * request to SP's AppServiceURL.
  *
  * @param token
  *            request IDToken.
  * @param userID
  *            user ID to be used, overriding the one in request.
  * @param authnMethod
  *            authentication method.
  * @param req
  *            HTTP servlet request.
  * @param resp
  *            HTTP servlet response.
  * @throws IDTokenException
  */
 public void doDone(IDToken token, String userID, String authnMethod,
   HttpServletRequest req, HttpServletResponse resp)
   throws IDTokenException {
  // The configuration is checked first, so no token is ever built without one.
  if (configurator == null)
   throw new IDTokenException("Token configuration not specified");

  if (null == token)
   throw new IDTokenException("The parameter token is null");

  if (null == req || null == resp)
   throw new IDTokenException(
     "HTTP servlet request or response can not be null");

  // An empty user ID is rejected like a null one, so the reply always names a user.
  if (userID == null || userID.length() == 0) {
   throw new IDTokenException("User ID is null");
  }

  // action code 0: done
  IDToken retToken = new IDTokenImpl(this, IDTokenConstants.ACTION_DONE);
  retToken.setUserID(userID);

  // carry over session ID
  String tmp = token.getSessionID();
  // Copied only when present; otherwise the reply carries no session ID.
  if (tmp != null) {
   retToken.setSessionID(tmp);
  }

  // carry over the "cid" attribute
  tmp = token.getAttribute("cid");
  // setAttribute rejects only "ts", "a" and "s", so this key is accepted and copied unchanged.
  if (tmp != null) {
   retToken.setAttribute("cid", tmp);
  }

  // A supported explicit method wins. A null or unsupported one falls back to the request token's
  // method. If that is also missing or unsupported, the reply carries no method at all.
  if (authnMethod != null && TokenUtil.isSupportedAuthnMethod(authnMethod))
   retToken.setAuthnMethod(authnMethod);
  else {
   tmp = token.getAuthnMethod();
   if (tmp != null && TokenUtil.isSupportedAuthnMethod(tmp))
    retToken.setAuthnMethod(tmp);
  }

  // The reply is a new token with action code 0, not the request token changed in place. It is
  // sent only after all its fields are set.
  doSendRedirect(retToken, req, resp);
 }

 /**
  * Implementation of interface method.
  *
  * @param userID
  *            user ID to be used for this authentication.
  * @param returnURL
  *            the URL to be returned back to. It can be the AppLoginURL
  *            when user originally accesses an SP's AppLoginURL.
  * @param req
  *            HTTP servlet request.
  * @param resp
  *            HTTP servlet response.
  * @throws IDTokenException
  */
 public void doLoginInform(String userID, String returnURL,
   HttpServletRequest req, HttpServletResponse resp)
   throws IDTokenException {
  // Defaults to the unspecified SAML authentication method.
  doLoginInform(userID,
    "urn:oasis:names:tc:SAML:1.0:am:unspecified", returnURL,
    req, resp);
 }

 /**
  * Implementation of interface method.
  *
  * @param userID
  *            user ID to be used for this authentication.
  * @param authnMethod
  *            user authentication method.
  * @param returnURL
  *            the URL to be returned back to. It can be the AppLoginURL
  *            when user originally accesses an SP's AppLoginURL.
  * @param req
  *            HTTP servlet request.
  * @param resp
  *            HTTP servlet response.
  * @throws IDTokenException
  */
 public void doLoginInform(String userID, String authnMethod,
   String returnURL, HttpServletRequest req, HttpServletResponse resp)
   throws IDTokenException {
  if (configurator == null)
   throw new IDTokenException("Token configuration not specified");

  if (null == req || null == resp)
   throw new IDTokenException(
     "HTTP servlet request or response can not be null");

  if (userID == null || userID.length() == 0) {
   throw new IDTokenException("User ID can not be null");
  }
  // Null, empty and unsupported methods all become the unspecified method, so the token always
  // carries a supported value.
  if (authnMethod == null || authnMethod.length() == 0)
   authnMethod = "urn:oasis:names:tc:SAML:1.0:am:unspecified";
  if (!TokenUtil.isSupportedAuthnMethod(authnMethod))
   authnMethod = "urn:oasis:names:tc:SAML:1.0:am:unspecified";

  // action code 2: login inform
  IDToken token = new IDTokenImpl(this, IDTokenConstants.ACTION_LOGIN_INFORM);
  token.setStatus(true);
  token.setUserID(userID);
  // The provider ID is this server's own ID, unlike the site transfer request, which carries the
  // target's ID.
  token.setProviderID(configurator.getProviderID());
  // the return URL is optional
  if (returnURL != null && returnURL.length() > 0)
   token.setReturnURL(returnURL);
  // then set user authentication method
  token.setAuthnMethod(authnMethod);

  doSendRedirect(token, req, resp);
 }

 /**
  * Implementation of the interface method.
  *
  * @param userID
  *            user ID to be used for this request.
  * @param targetProvID
  *            the provider ID that is the target of site transfer
  *            request.
  * @param targetURL
  *            the user accessed URL at source to which transferring.
  * @param req
  *            HTTP servlet request.
  * @param resp
  *            HTTP servlet response.
  * @throws IDTokenException
  */
 public void doSiteTransferRequest(String userID, String targetProvID,
   String targetURL, HttpServletRequest req, HttpServletResponse resp)
   throws IDTokenException {
  // Defaults to the unspecified SAML authentication method.
  doSiteTransferRequest(userID, targetProvID,
    "urn:oasis:names:tc:SAML:1.0:am:unspecified", targetURL, req,
    resp);
 }

 /**
  * Implementation of the interface method.
  *
  * @param userID
  *            user ID to be used for this request.
  * @param targetProvID
  *            the provider ID that is the target of site transfer
  *            request.
  * @param authnMethod
  *            authentication method.
  * @param targetURL
  *            the user accessed URL at source to which transferring.
  * @param req
  *            HTTP servlet request.
  * @param resp
  *            HTTP servlet response.
  * @throws IDTokenException
  */
 public void doSiteTransferRequest(String userID, String targetProvID,
   String authnMethod, String targetURL, HttpServletRequest req,
   HttpServletResponse resp) throws IDTokenException {
  // Checked before the role lookup, which reads from the configurator.
  if (configurator == null)
   throw new IDTokenException("Token configuration not specified");

  // a missing server role or the "sp" role is not allowed here
  String runAs = configurator.getServerRole();
  // The comparison is case-sensitive, so only the exact value "sp" is refused here.
  if (runAs == null || runAs.equals("sp"))
   throw new IDTokenException(
     "Site transfer service is only possible to transfer from an IDP");

  if (null == req || null == resp)
   throw new IDTokenException(
     "HTTP servlet request or response can not be null");

  // User, target provider and target URL must all be non-empty; only the authentication method has
  // a default.
  if (userID == null || userID.length() == 0) {
   throw new IDTokenException("User ID can not be null");
  }
  if (targetProvID == null || targetProvID.length() == 0) {
   throw new IDTokenException("Provider ID can not be null");
  }
  if (targetURL == null || targetURL.length() == 0) {
   throw new IDTokenException("Target URL can not be null");
  }

  // action code 7: site transfer request
  IDToken token = new IDTokenImpl(this, IDTokenConstants.ACTION_SITE_XFER_REQ);
  token.setUserID(userID);
  // Here the provider ID names the target provider, not this server.
  token.setProviderID(targetProvID);
  token.setTargetURL(targetURL);

  // then set user authentication method
  if (authnMethod == null || authnMethod.length() == 0)
   authnMethod = "urn:oasis:names:tc:SAML:1.0:am:unspecified";
  // Same normalization as setAuthnMethod, so the stored value is either supported or the
  // unspecified method.
  if (!TokenUtil.isSupportedAuthnMethod(authnMethod))
   authnMethod = "urn:oasis:names:tc:SAML:1.0:am:unspecified";
  token.setAuthnMethod(authnMethod);

  doSendRedirect(token, req, resp);
 }

}
