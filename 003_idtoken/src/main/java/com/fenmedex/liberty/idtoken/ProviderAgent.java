/*
 * Builds, parses and transmits ID tokens that carry single sign-on actions (login, logout,
 * federation, defederation, site transfer, RNI) between this site and an SSO service. A
 * setTokenConfiguration overload must run first: it loads the configurator and derives the
 * encrypter from that configurator's password and salt, and most methods throw IDTokenException
 * while the configurator is still null. The create methods return a new IDTokenImpl bound to this
 * agent with an action code and fields set. The extract methods rebuild a token from a string, the
 * configured cookie or the "idt" query parameter. The do methods build a token and pass it to
 * doSendRedirect, which places it in a cookie or in the query, per the configured transfer mode,
 * and redirects to the SSO service URL.
 */
package com.fenmedex.liberty.idtoken;

import com.fenmedex.liberty.idtoken.impl.IDTokenConfiguratorImpl;
import com.fenmedex.liberty.idtoken.impl.IDTokenImpl;
import com.fenmedex.liberty.idtoken.util.TokenEncrypter;
import com.fenmedex.liberty.idtoken.util.TokenUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ProviderAgent
{
	/**
	 * Null until a setTokenConfiguration overload runs; the null checks at the top of most methods
	 * test this field.
	 */
	protected IDTokenConfigurator configurator = null;
	/**
	 * Built from the configurator's password and salt each time the configuration is set, so it
	 * always matches the current configurator; getTokenEncrypter hands it out.
	 */
	protected TokenEncrypter encrypter = null;

	// charset used for URL encoding
	protected static String URL_ENCODING_CHARSET = "UTF-8";

	/**
	 * The class is abstract, so a subclass must create the agent; it starts with no configuration.
	 */
	protected ProviderAgent()
	{
	}

	// ////////////////////////////////////////////////////////////
	public TokenEncrypter getTokenEncrypter()
	{
		// Returns null until a setTokenConfiguration overload has run.
		return encrypter;
	}
	
	// ////////////////////////////////////////////////////////////
	public void setTokenConfiguration(String filePath) throws FileNotFoundException, IOException
	{
		// Reads the configuration from the given file; the encrypter is then derived from the
		// newly loaded password and salt.
		configurator = new IDTokenConfiguratorImpl(filePath);
		encrypter = new TokenEncrypter(configurator.getPassword(), configurator.getSalt());
	}

	public void setTokenConfiguration() throws FileNotFoundException, IOException
	{
		// Lets IDTokenConfiguratorImpl pick its own default configuration source.
		configurator = new IDTokenConfiguratorImpl();
		encrypter = new TokenEncrypter(configurator.getPassword(), configurator.getSalt());
	}

	public void setTokenConfiguration(Properties props)
	{
		// Takes the configuration from an in-memory Properties object instead of a file.
		configurator = new IDTokenConfiguratorImpl(props);
		encrypter = new TokenEncrypter(configurator.getPassword(), configurator.getSalt());
	}

	public IDTokenConfigurator getConfigurator()
	{
		return configurator;
	}

	public int getTokenTransferMode()
	{
		// Reads the configurator without a null check, so a configuration must be set before this
		// is called.
		return configurator.getTransferMode();
	}
	// ////////////////////////////////////////////////////////////

	public IDToken extractToken(String tokenStr) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		// A null or zero-length string is rejected before IDTokenImpl is asked to parse it.
		if (tokenStr==null || tokenStr.length()==0)
			throw new IDTokenException("Parameter string is empty");

		// ID Token object
		IDTokenImpl token;

		// new ID token 
		token = new IDTokenImpl(this);
		// Parsing is delegated to IDTokenImpl.extract; the returned token holds whatever that call
		// filled in.
		token.extract(tokenStr);

		return token;
	}
	
	public IDToken extractTokenFromCookie(HttpServletRequest req, HttpServletResponse resp) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (req == null || resp==null)
			throw new IDTokenException("Paramters can not be null");

		// ID Token object
		IDTokenImpl token;

		// new ID token 
		token = new IDTokenImpl(this);

		// get cookie value
		Cookie[] cookies = req.getCookies();

		// A request carrying no cookies at all fails here, before the lookup by the configured
		// name.
		if (cookies == null || cookies.length<1)
			throw new IDTokenException("IDToken cookie not found");

		// Picks out the configured cookie by name from the request.
		String tokenStr = TokenUtil.getCookieValue(req, configurator.getCookieName());
		String decodedStr = null;
		
		try
		{
			// Reverses the URLEncoder step in setTokenForCookie with the same charset; for
			// example, a serialized "a+b=c" is stored as "a%2Bb%3Dc" and decodes back to "a+b=c".
			decodedStr = URLDecoder.decode(tokenStr, URL_ENCODING_CHARSET);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new IDTokenException("Invalid cookie contents");
		}
		catch (Exception ex)
		{
			// A null value (the named cookie is absent) or a malformed escape such as "%zz" ends
			// up here as an IDTokenException.
			throw new IDTokenException("Unable to decode cookie contents");
		}

		// The cookie is removed only after extract succeeds, so a token that fails to parse leaves
		// the cookie in place.
		if (decodedStr != null)
			token.extract(decodedStr);
		else
			throw new IDTokenException("IDToken cookie not found");

		// remove cookie
		TokenUtil.removeCookie(req, resp, configurator.getCookieName(), configurator.getDomainName(), configurator.getCookiePath());
		
		return token;
	}

	public IDToken extractTokenFromQuery(HttpServletRequest req, HttpServletResponse resp) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (req == null || resp==null)
			throw new IDTokenException("Paramters can not be null");

		// ID Token object
		IDTokenImpl token;

		// new ID token 
		token = new IDTokenImpl(this);

		// get query parameter
		String tokenStr = req.getParameter("idt");

		// Reads the same "idt" name that setTokenForQuery writes; the value is used as the servlet
		// container returns it, with no further URL decoding here.
		if (tokenStr != null)
			token.extract(tokenStr);
		else
			throw new IDTokenException("IDToken parameter not found");

		return token;
	}

	/**
	 * Builds an ACTION_DONE reply that carries over the session ID, user ID, "cid" attribute and
	 * authentication method of the incoming token; any of these that are null in prevToken stay
	 * unset.
	 */
	public IDToken createToken(IDToken prevToken) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (prevToken == null)
			throw new IDTokenException("The parameter token is null");

		// ID Token object
		IDToken token;

		// Local variables
		String tmp;

		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_DONE);

		if (prevToken != null)
		{
			// set session ID
			tmp = prevToken.getSessionID();
			if (tmp != null)
				token.setSessionID(tmp);

			// set user ID
			tmp = prevToken.getUserID();
			if (tmp != null)
				token.setUserID(tmp);

      	// set CID 
      	tmp = prevToken.getAttribute("cid");
			if (tmp != null) 
				token.setAttribute("cid", tmp);

			// set authn method
			tmp = prevToken.getAuthnMethod();
			// An authentication method that TokenUtil does not support is simply not copied; it is
			// not replaced with the unspecified default.
			if (tmp != null && TokenUtil.isSupportedAuthnMethod(tmp))
				token.setAuthnMethod(tmp);
		}

		return token;
	}

	// ////////////////////////////////////////////////////////////
	public IDToken createLoginRequest(String provId) throws IDTokenException
	{
		// Defaults the authentication method to the SAML 1.0 "unspecified" URN.
		return createLoginRequest(provId, "urn:oasis:names:tc:SAML:1.0:am:unspecified");
	}
	
	public IDToken createLoginRequest(String provId, String authnMethod) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		// ID Token object
		IDToken token;

		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_LOGIN_REQ);

      // On a server whose role is "sp" the IDP provider ID is required; for any other role it is
      // set only when given.
      if (configurator.getServerRole().equals("sp"))
		{
			if (provId == null || provId.length()==0)
				throw new IDTokenException("IDP Provider ID must be specified.");
			
			token.setProviderID(provId);
		}
		else
		{
			// OPTIONAL for IDP site
			if (provId != null && provId.length()>0)
				token.setProviderID(provId);
		}

		// set authentication method
		if (authnMethod==null || authnMethod.length()==0)
			authnMethod = "urn:oasis:names:tc:SAML:1.0:am:unspecified";

		// Empty or null input was already replaced above; here a value TokenUtil rejects, such as
		// a misspelled URN, is also swapped for the unspecified URN instead of raising an error.
		if (!TokenUtil.isSupportedAuthnMethod(authnMethod))
			authnMethod = "urn:oasis:names:tc:SAML:1.0:am:unspecified";

		token.setAuthnMethod(authnMethod);
		return token;
	}

	// ////////////////////////////////////////////////////////////
	public IDToken createLoginInform(String userId, String provId, boolean isLoggedIn) throws IDTokenException
	{
		return createLoginInform(userId, provId, "urn:oasis:names:tc:SAML:1.0:am:unspecified", isLoggedIn);
	}
	
	/**
	 * The user ID and login status are required; the provider ID is optional, and the
	 * authentication method falls back to the unspecified URN in the same way as in
	 * createLoginRequest.
	 */
	public IDToken createLoginInform(String userId, String provId, String authnMethod, boolean isLoggedIn) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (userId == null || userId.length() == 0)
			throw new IDTokenException("User ID can not be null");

		// ID Token object
		IDToken token;
		
		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_LOGIN_INFORM);

		// set login status
		token.setStatus(isLoggedIn);

		// set user ID
		token.setUserID(userId);

		// OPTIONAL for both SP and IDP
		if (provId!=null && provId.length() > 0)
			token.setProviderID(provId);

		// set authentication method
		if (authnMethod==null || authnMethod.length()==0)
			authnMethod = "urn:oasis:names:tc:SAML:1.0:am:unspecified";

		// The fallback works as in createLoginRequest: an unsupported method becomes the
		// unspecified URN.
		if (!TokenUtil.isSupportedAuthnMethod(authnMethod))
			authnMethod = "urn:oasis:names:tc:SAML:1.0:am:unspecified";

		token.setAuthnMethod(authnMethod);
		
		return token;
	}

	/**
	 * A logout request carries only the user ID; unlike doLogoutRequest, it does not set a
	 * provider ID.
	 */
	public IDToken createLogoutRequest(String userId) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (userId == null || userId.length() == 0)
			throw new IDTokenException("User ID can not be null");

		// ID Token object
		IDToken token;
		
		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_LOGOUT_REQ);

		// set user ID
		token.setUserID(userId);

		return token;
	}

	/**
	 * The status flag records whether the logout succeeded; the user ID is required.
	 */
	public IDToken createLogoutInform(String userId, boolean isLoggedOut) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (userId == null || userId.length() == 0)
			throw new IDTokenException("User ID can not be null");

		// ID Token object
		IDToken token;
		
		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_LOGOUT_INFORM);

		// set logout status
		token.setStatus(isLoggedOut);

		// set user ID
		token.setUserID(userId);

		return token;
	}

	/**
	 * Both the user ID and the provider ID must be non-empty; if either is null or empty, the same
	 * "Parameters can not be null" error is raised.
	 */
	public IDToken createFederateRequest(String userId, String provId) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (userId == null || userId.length() == 0 || provId == null || provId.length() == 0 )
			throw new IDTokenException("Parameters can not be null");

		// ID Token object
		IDToken token;
		
		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_FEDERATE_REQ);

		// set user ID
		token.setUserID(userId);

		// set provider ID
		token.setProviderID(provId);

		return token;
	}

	/**
	 * The token has the same shape as a federate request; only the action code differs.
	 */
	public IDToken createDefederateRequest(String userId, String provId) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (userId == null || userId.length() == 0 || provId == null || provId.length() == 0 )
			throw new IDTokenException("Parameters can not be null");

		// ID Token object
		IDToken token;
		
		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_DEFEDERATE_REQ);

		// set user ID
		token.setUserID(userId);

		// set provider ID
		token.setProviderID(provId);

		return token;
	}

	/**
	 * The site transfer request and inform both need the user ID, provider ID and target URL; any
	 * of them being null or empty is rejected.
	 */
	public IDToken createSiteTransferRequest(String userId, String provId, String targetUrl) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (userId == null || userId.length() == 0 || provId == null || provId.length() == 0 
				|| targetUrl == null || targetUrl.length() == 0)
			throw new IDTokenException("Parameters can not be null");

		// ID Token object
		IDToken token;
		
		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_SITE_XFER_REQ);

		// set user ID
		token.setUserID(userId);

		// set provider ID
		token.setProviderID(provId);

		// set target URL
		token.setTargetURL(targetUrl);
		
		return token;
	}

	/**
	 * It is identical to createSiteTransferRequest except for the ACTION_SITE_XFER_INFORM action
	 * code.
	 */
	public IDToken createSiteTransferInform(String userId, String provId, String targetUrl) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (userId == null || userId.length() == 0 || provId == null || provId.length() == 0 
				|| targetUrl == null || targetUrl.length() == 0)
			throw new IDTokenException("Parameters can not be null");

		// ID Token object
		IDToken token;
		
		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_SITE_XFER_INFORM);

		// set user ID
		token.setUserID(userId);

		// set provider ID
		token.setProviderID(provId);
		
		// set target URL
		token.setTargetURL(targetUrl);
		
		return token;
	}
	
	/**
	 * The user ID and provider ID are both required, as in the federation requests.
	 */
	public IDToken createRNIRequest(String userId, String provId) throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (userId == null || userId.length() == 0 || provId == null || provId.length() == 0 )
			throw new IDTokenException("Parameters can not be null");

		// ID Token object
		IDToken token;
		
		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_RNI_REQ);

		// set user ID
		token.setUserID(userId);

		// set provider ID
		token.setProviderID(provId);

		return token;
	}

	// ////////////////////////////////////////////////////////////
	public void setTokenForCookie(IDToken token, HttpServletRequest req, HttpServletResponse resp) throws IDTokenException
	{
		// Only the arguments are checked here; the transfer mode must be cookie mode, or an
		// IDTokenException is raised before anything is written.
		if (token==null || req==null || resp==null)
			throw new IDTokenException("Parameters can not be null");

		// 0 = cookie transfer mode
		if (configurator.getTransferMode() != IDTokenConfigurator.XFER_MODE_COOKIE)
			throw new IDTokenException("Wrong transfer mode. Configuration is not set to cookie transfer mode.");

		String encodedStr=null;

		try
		{
			// Serialization errors from the token are rethrown unchanged, while an unknown charset
			// is wrapped in an IDTokenException.
			encodedStr = URLEncoder.encode(token.serialize(), URL_ENCODING_CHARSET);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new IDTokenException("Unable to perform URL encoding");
		}
		catch (IDTokenException tex)
		{
			throw tex;
		}

		// The name, domain and path used here must match those used by extractTokenFromCookie,
		// both when it reads the cookie and when it removes it.
		TokenUtil.setCookie(req, resp, configurator.getCookieName(), encodedStr, 
									configurator.getDomainName(), configurator.getCookiePath(), configurator.getCookieMaxAge());
	}

	public String setTokenForQuery(IDToken token, String urlStr) throws IDTokenException
	{
		if (token==null || urlStr==null || urlStr.length()==0)
			throw new IDTokenException("Parameters can not be null");
		
		// 1 = query transfer mode
		if (configurator.getTransferMode() != IDTokenConfigurator.XFER_MODE_URL_QUERY)
			throw new IDTokenException("Wrong transfer mode. Configuration is not set to query transfer mode.");

		// Returns a new URL string and writes nothing to the response; the caller has to redirect
		// to it. The mode must be URL query mode.
		return TokenUtil.addParameterToUrl(urlStr, "idt", token.serialize());
	}	
	
	// ////////////////////////////////////////////////////////////
	protected void doSendRedirect(IDToken token, HttpServletRequest req, HttpServletResponse resp)
			throws IDTokenException
	{
		// set token and redirect to the login service servlet
		if (configurator.getTransferMode() == IDTokenConfigurator.XFER_MODE_COOKIE)
		{
			// set token in cookie
			setTokenForCookie(token, req, resp);
			
			// redirect to the login service servlet
			try		 
			{ 
				// The cookie is added before sendRedirect because the redirect commits the
				// response, after which no more headers can be set.
				resp.sendRedirect(resp.encodeRedirectURL(configurator.getSSOServiceURL()));
			}
			catch (IOException iex)
			{
			  throw new IDTokenException("Unable to send redirect with cookie", iex);
			}
		}
		else
		{
			// get SSO service URL
			String ssoUrl = configurator.getSSOServiceURL();

			// add token to query
			String urlWithToken = setTokenForQuery(token, ssoUrl);
			
			// redirect to the login service servlet
			try		 
			{ 
				// Any mode other than cookie reaches this branch; setTokenForQuery then rejects
				// every mode that is not URL query mode, so an unknown mode ends in an
				// IDTokenException instead of a redirect.
				resp.sendRedirect(resp.encodeRedirectURL(urlWithToken));
			}
			catch (IOException iex)
			{
			  throw new IDTokenException("Unable to send redirect with query", iex);
			}			
		}
	}
	// ////////////////////////////////////////////////////////////
	public void doDone(IDToken token, HttpServletRequest req, HttpServletResponse resp)
			throws IDTokenException
	{
		// Check configuration
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (token == null)
			throw new IDTokenException("The parameter token is null");

		// After these argument checks, a login request received on an IDP whose login handler is
		// "app" is refused, because that case needs the overload that takes a user ID.
		if (req == null || resp==null)
			throw new IDTokenException("HTTP servlet request or response can not be null");

		// make sure that we are not performing an invalid operation
		if (token.getTokenAction()==IDTokenConstants.ACTION_LOGIN_REQ && configurator.getServerRole().equals("idp") && 
				configurator.getIDPLoginHandler().equals("app"))
			throw new IDTokenException("Calling the wrong method. You must call the other doDone() method and provide the user ID parameter");

		// ID Token object
		IDToken retToken;

		// Local variables
		String tmp;

		// new ID token 
		retToken = new IDTokenImpl(this, IDTokenConstants.ACTION_DONE);

		// set session ID
		tmp = token.getSessionID();
		// Copies fields the same way createToken does: session ID, user ID, "cid" and a supported
		// authentication method, each only when present.
		if (tmp != null)
			retToken.setSessionID(tmp);

		// set user ID
		tmp = token.getUserID();
		if (tmp != null)
			retToken.setUserID(tmp);

		// set CID 
		tmp = token.getAttribute("cid");

		if (tmp != null) 
			retToken.setAttribute("cid", tmp);
		
		// set authn method
		tmp = token.getAuthnMethod();
		// An unsupported method is left off the reply; the finished ACTION_DONE token is then sent
		// through doSendRedirect.
		if (tmp != null && TokenUtil.isSupportedAuthnMethod(tmp))
			retToken.setAuthnMethod(tmp);

		// send redirection
		doSendRedirect(retToken,  req, resp);
	}
	// ////////////////////////////////////////////////////////////
	public void doLoginRequest(String provId, String returnUrl, 
			HttpServletRequest req, HttpServletResponse resp)
			throws IDTokenException
	{
		// Invoke the core processing with default authentication method (unspecified)
		doLoginRequest(provId, "urn:oasis:names:tc:SAML:1.0:am:unspecified", returnUrl, req, resp);
	}
	
	public void doLoginRequest(String provId, String authnMethod, String returnUrl, 
								HttpServletRequest req, HttpServletResponse resp)
			throws IDTokenException
	{
		// Default value for force authentication flag
		boolean forceAuthn = false;
		
		// Invoke the core processing with default value for force authentication flag
		doLoginRequest(provId, authnMethod, forceAuthn, returnUrl, req, resp);
	}
	
	/**
	 * This is the core overload that the shorter ones delegate to, passing the unspecified URN and
	 * forceAuthn false. The provider rule follows the server role as in createLoginRequest; the
	 * return URL is set only when it is non-empty.
	 */
	public void doLoginRequest(String provId, String authnMethod, boolean forceAuthn, String returnUrl, 
			HttpServletRequest req, HttpServletResponse resp)
			throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (req == null || resp==null)
			throw new IDTokenException("HTTP servlet request or response can not be null");

		// ID Token object
		IDToken token;

		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_LOGIN_REQ);

      	// On an "sp" server an empty provider ID is an error; on other roles the provider ID is
      	// optional.
      	if (configurator.getServerRole().equals("sp"))
		{
			if (provId == null || provId.length()==0)
				throw new IDTokenException("IDP Provider ID must be specified.");
			
			token.setProviderID(provId);
		}
		else
		{
			// OPTIONAL for IDP site
			if (provId != null && provId.length()>0)
				token.setProviderID(provId);
		}

		// set return URL
		if (returnUrl != null && returnUrl.length()>0)
			token.setReturnURL(returnUrl);

		// set authentication method
		if (authnMethod==null || authnMethod.length()==0)
			authnMethod = "urn:oasis:names:tc:SAML:1.0:am:unspecified";

		// An unsupported method is replaced by the unspecified URN before the force-authentication
		// flag is added and the redirect is sent.
		if (!TokenUtil.isSupportedAuthnMethod(authnMethod))
			authnMethod = "urn:oasis:names:tc:SAML:1.0:am:unspecified";

		token.setAuthnMethod(authnMethod);
		
		// add force authentication flag
		token.setForceAuthn(forceAuthn); 
		
		// send redirection
		doSendRedirect(token, req, resp);
	}

	// ////////////////////////////////////////////////////////////
	public void doLogoutRequest(String userId, String returnUrl, 
			HttpServletRequest req, HttpServletResponse resp)
			throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (req == null || resp==null)
			throw new IDTokenException("HTTP servlet request or response can not be null");

		// The provider ID on a logout request comes from this site's configuration rather than
		// from a parameter.
		if (userId == null || userId.length() == 0)
			throw new IDTokenException("User ID can not be null");

		// ID Token object
		IDToken token;

		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_LOGOUT_REQ);

		// set user ID
		token.setUserID(userId);

		// set provider ID
		token.setProviderID(configurator.getProviderID());

		// set return URL
		if (returnUrl != null && returnUrl.length()>0)
			token.setReturnURL(returnUrl);

		// send redirection
		doSendRedirect(token, req, resp);
	}

	// ////////////////////////////////////////////////////////////
	public void doDefederate(String userId, String provId, String returnUrl, 
			HttpServletRequest req, HttpServletResponse resp)
			throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (req == null || resp==null)
			throw new IDTokenException("HTTP servlet request or response can not be null");

		if (userId == null || userId.length() == 0)
			throw new IDTokenException("User ID can not be null");

		// The user ID and provider ID are both required; the return URL is optional and is set
		// only when it is non-empty.
		if (provId == null || provId.length() == 0)
			throw new IDTokenException("Provider ID can not be null");

		// ID Token object
		IDToken token;

		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_DEFEDERATE_REQ);

		// set user ID
		token.setUserID(userId);

		// set provider ID
		token.setProviderID(provId);

		// set return URL
		if (returnUrl != null && returnUrl.length()>0)
			token.setReturnURL(returnUrl);

		// send redirection
		doSendRedirect(token, req, resp);
	}

	// ////////////////////////////////////////////////////////////
	public void doRNIRequest(String userId, String provId, String returnUrl, 
			HttpServletRequest req, HttpServletResponse resp)
			throws IDTokenException
	{
		if (configurator == null)
			throw new IDTokenException("Token configuration not specified");

		if (req == null || resp==null)
			throw new IDTokenException("HTTP servlet request or response can not be null");

		if (userId == null || userId.length() == 0)
			throw new IDTokenException("User ID can not be null");

		// The checks follow the same order as doDefederate: configuration, servlet objects, user
		// ID, then provider ID.
		if (provId == null || provId.length() == 0)
			throw new IDTokenException("Provider ID can not be null");

		// ID Token object
		IDToken token;

		// new ID token 
		token = new IDTokenImpl(this, IDTokenConstants.ACTION_RNI_REQ);

		// set user ID
		token.setUserID(userId);

		// set provider ID
		token.setProviderID(provId);

		// set return URL
		if (returnUrl != null && returnUrl.length()>0)
			token.setReturnURL(returnUrl);

		// send redirection
		doSendRedirect(token, req, resp);
	}

}
