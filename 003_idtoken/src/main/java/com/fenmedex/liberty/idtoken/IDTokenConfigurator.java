package com.fenmedex.liberty.idtoken;

/**
 * The configuration value interface.
 * <p>
 * This interface defines the contract applications need to follow to configure
 * SSO service.
 */
public interface IDTokenConfigurator {
	/**
	 * User login URL for authentication.
	 * <p>
	 * This URL allows the user to authenticate. Once authentication is
	 * succeeded, user is redirected back to the URL pointed by the return URL.
	 * <p>
	 * This value should point to a secure URL.
	 * 
	 * @return User login URL for authentication.
	 */
	String getSSOServiceURL();
	
	/**
	 * The default URL of the application.
	 * <p>
	 * @return Default server URL or welcome page of the application.
	 */
	String getAppServiceURL();
	
	/**
	 * The URL for user to login to the application.
	 * <p>
	 * @return Login page of the application.
	 */
	String getAppLoginServiceURL();
	
	/**
	 * The URL for user to logout from the application.
	 * <p>
	 * @return Logout page of the application.
	 */
	String getAppLogoutServiceURL();
	
	/**
	 * The provider ID used by SSO service
	 * <p>
	 * @return provider ID used by SSO service
	 */
	String getProviderID();			
	
	// Variables for cookie handling.
	/**
	 * Cookie name.
	 * 
	 * @return Cookie name.
	 */
	String getCookieName();
	
	/**
	 * Cookie path. Cookie for SSO service is set at the path which specified
	 * here.
	 * 
	 * @return Cookie path.
	 */
	String getCookiePath();
		
	/**
	 * Domain name for which cookie is set.
	 * 
	 * @return Domain name for which cookie is set.
	 */
	String getDomainName();
	
	/**
	 * Tells whether SSO service should use cookie or URL query string to pass
	 * ID token (Cookie or URL Query String).
	 */
	int getTransferMode();
	/**
	 * Values returned by getTransferMode. These are ints and differ from the configuration strings
	 * TRANSFER_MODE_COOKIE and TRANSFER_MODE_URL_QUERY in IDTokenConstants, so a comparison must
	 * use the matching kind.
	 */
	public final static int XFER_MODE_COOKIE = 0;
	/**
	 * In this mode the token travels in the query string under the parameter named by
	 * IDTokenConstants.URL_PARAM_NAME rather than in the cookie from getCookieName.
	 */
	public final static int XFER_MODE_URL_QUERY = 1;
	
	/**
	 * Password used to encrypt/decrypt ID Token.
	 */
	String getPassword();
	
	/**
	 * The maximum age of ID Token.
	 * <p>
	 * This value tells how long the ID Token is valid. The age is measured in seconds from the time stamp of ID Token creation.
	 */
	int getTokenMaxAge();	
	
	/**
	 * The maximum age of the cookie specified in {@link #getCookieName}.
	 * <p>
	 * This value tells how long the cookie is valid. The age is measured in seconds from the time stamp of cookie creation.
	 */
	int getCookieMaxAge();		
	
	/**
	 * The salt used to prevent the hacker from figuring out the real identifier
	 * @return salt value
	 */
	String getSalt();
	
	/**
	 * Returns server role. Possible values are:
	 * <ul>
	 * <li>sp -- the server is used as a liberty service provider.
	 * <li>idp -- the server is used as an identity provider.
	 * </ul>
	 * In different roles, the server may behave differently for federation and login/logout.
	 * 
	 * @return server role
	 */
	String getServerRole();		
	
	/**
	 * Returns SSO/idp login handler location.
	 * 
	 * @return idp login handler location.
	 */
	String getIDPLoginHandler();
}
