package com.fenmedex.liberty.idtoken;

/**
 * The constants that will be used throughout the ID Token implementation.
 */
public final class IDTokenConstants {
	/**
	 * Token name of the ID Token.
	 */
	public static final String TOKEN_NAME = "IDToken";
	
	// Token versions.
	/**
	 * Version 1 of ID Token implementation.
	 */
	public static final String TOKEN_VERSION_1 = "1"; 
	
	/**
	 * CURRENT_TOKEN_VERSION refers to version 2, not the highest one defined here, so adding
	 * versions does not change the value meant for parameter v.
	 */
	public static final String TOKEN_VERSION_2 = "2";
	public static final String TOKEN_VERSION_3 = "3";
	public static final String TOKEN_VERSION_4 = "4";
	
	/**
	 * Current version of ID Token implementation.
	 */
	public static final String CURRENT_TOKEN_VERSION = TOKEN_VERSION_2;
	
	/**
	 * Field and configuration key names. The provider ID has two keys, "pid" and "ProviderID", so
	 * renaming one does not rename the other.
	 */
	public static final String PARAM_TOKEN_NAME                 = "n";
	public static final String PARAM_TOKEN_VERSION              = "v";
	public static final String PARAM_USER_ID                    = "uid";
	public static final String PARAM_SESSION_ID                 = "sid";
    public static final String PARAM_RETURN_URL                 = "rUrl";
    public static final String PARAM_TARGET_URL                 = "tUrl";
    /**
     * The value under this key holds one or more authentication methods joined by the reserved
     * separator, as setAuthnMethod describes.
     */
    public static final String PARAM_AUTHN_METDHO               = "uam";
    public static final String PARAM_SSO_SERVICE_URL            = "SSOServiceURL";
    public static final String PARAM_APP_SERVICE_URL          	= "AppServiceURL";
    public static final String PARAM_APP_LOGIN_URL          	= "AppLoginURL";
    public static final String PARAM_APP_LOGOUT_URL          	= "AppLogoutURL";
    public static final String PARAM_ACTION                     = "a"; 
    public static final String PARAM_FORCE_AUTHN                = "fa";
    public static final String PARAM_IS_PASSIVE                 = "IsPassive";
    public static final String PARAM_STATUS                     = "s";
    public static final String PARAM_COOKIE_PATH                = "CookiePath";
    public static final String PARAM_COOKIE_NAME                = "CookieName";
    public static final String PARAM_TIME_STAMP                 = "ts";
    public static final String PARAM_PROVIDER_ID                = "pid";
    public static final String PARAM_PROVIDER_ID_IN_CONFIG      = "ProviderID";
    public static final String PARAM_DOMAIN_NAME                = "Domain";
    public static final String PARAM_TOKEN_MAX_AGE              = "TokenMaxAge";
    public static final String PARAM_COOKIE_MAX_AGE             = "CookieMaxAge";
    public static final String PARAM_SALT                       = "Salt";    
    public static final String PARAM_PASSWORD                   = "Password";
    public static final String PARAM_TRANSFER_MODE				= "XferMode";	    	    
    /**
     * Text values of the XferMode key, the counterparts of XFER_MODE_COOKIE (0) and
     * XFER_MODE_URL_QUERY (1).
     */
    public static final String TRANSFER_MODE_COOKIE 			= "cookie";
    public static final String TRANSFER_MODE_URL_QUERY			= "query";    
    /**
     * PARAM_IDP_LOGIN_HANDLER below has the same value, so both name one key and a change to one
     * must be made to the other.
     */
    public static final String PARAM_LOGIN_HANDLER				= "IdpLoginHandler";    
    public static final String PARAM_SERVER_ROLE				= "ServerRole";
    /**
     * The two roles getServerRole documents, "idp" and "sp".
     */
    public static final String SERVER_ROLE_IDP					= "idp";
    public static final String SERVER_ROLE_SP					= "sp";  
    public static final String PARAM_IDP_LOGIN_HANDLER          = "IdpLoginHandler";
    
    public static final String LOGIN_HANDLER_SSO                = "idsso";
    public static final String LOGIN_HANDLER_APP                = "app";
    
    /**
     * The default age of an ID token.
     * <p>
     * The unit is seconds.
     */
    public static final int DEFAUTL_TOKEN_AGE 		= 300;
    
    /**
     * The default age of a cookie.
     * <p>
     * The unit is seconds.
     */
    public static final int DEFAULT_COOKIE_AGE 		= 300;
    /**
     * The root path, so by default the cookie is sent for every path on its domain.
     */
    public static final String DEFAULT_COOKIE_PATH	= "/";
    
    /**
     * The URL parameter name to pass IDToken in URL query strings.
     * <p>
     */
    public static final String URL_PARAM_NAME		= "idt";
    
    // token actions
    public static final int ACTION_DONE 		=  0;
    /**
     * Values returned by getTokenAction. Each must be unique because one int identifies the
     * action. Login, logout and site transfer each have a request and an inform value.
     */
    public static final int ACTION_LOGIN_REQ        =  1;
    public static final int ACTION_LOGIN_INFORM     =  2;
    public static final int ACTION_LOGOUT_REQ       =  3;
    public static final int ACTION_LOGOUT_INFORM    =  4;
    public static final int ACTION_FEDERATE_REQ	  =  5;
    public static final int ACTION_DEFEDERATE_REQ	  =  6;
    public static final int ACTION_SITE_XFER_REQ	  =  7;
    public static final int ACTION_SITE_XFER_INFORM   =  8;
    public static final int ACTION_RNI_REQ            =  9; // register/change name id
    
    // the attribute name that will be used by applications to link correlated
    // identifiers for single-sign-out propagation, 
    // each application will assign a unique cid value
    public static final String CORRELATION_ATTRIBUTE     = "cid";
    
    // default encoding
    public static final String DEFAULT_ENCODING = "UTF-8";   	
    
	/*
	 * The following are copied from SAML specification.
	 */
	
	/**
	 * SAML constant: Password.
	 */
	public static final String AUTHN_METHOD_PASSWORD = 
		"urn:oasis:names:tc:SAML:1.0:am:password";
	
	/**
	 * SAML constant: Kerberos.
	 */  	
	public static final String AUTHN_METHOD_KERBEROS =
		"urn:ietf:rfc:1510";

	/**
	 * SAML constant: Secure Remote Password.
	 */  	
	public static final String AUTHN_METHOD_SECURE_REMOTE_PASSWORD =
		"urn:ietf:rfc:2945";

	/**
	 * SAML constant: Hardware Token.
	 */  	
	public static final String AUTHN_METHOD_HARDWARE_TOKEN =
		"urn:oasis:names:tc:SAML:1.0:am:HardwareToken";

	/**
	 * SAML constant: Certificate based client authentication.
	 */  	
	public static final String AUTHN_METHOD_CERTIFICATE_BASED_CLIENT_AUTHN =
		"urn:ietf:rfc:2246";

	/**
	 * SAML constant: X.509 Public Key.
	 */  	
	public static final String AUTHN_METHOD_X509_PUBLIC_KEY =
		"urn:oasis:names:tc:SAML:1.0:am:X509-PKI";

	/**
	 * SAML constant: PGP Public Key.
	 */  	
	public static final String AUTHN_METHOD_PGP_PUBLIC_KEY =
		"urn:oasis:names:tc:SAML:1.0:am:PGP";

	/**
	 * SAML constant: SPKI Public Key.
	 */  	
	public static final String AUTHN_METHOD_SPKI_PUBLIC_KEY =
		"urn:oasis:names:tc:SAML:1.0:am:SPKI";

	/**
	 * SAML constant: XKMS Public Key.
	 */  	
	public static final String AUTHN_METHOD_XKMS_PUBLIC_KEY_STRING =
		"URI: urn:oasis:names:tc:SAML:1.0:am:XKMS";

	/**
	 * SAML constant: XML Digital Signature.
	 */  	
	public static final String AUTHN_METHOD_XML_DIGITAL_SIGNATURE =
		"urn:ietf:rfc:3075";

	/**
	 * SAML constant: Unspecified.
	 */  	
	public static final String AUTHN_METHOD_UNSPECIFIED =
		"urn:oasis:names:tc:SAML:1.0:am:unspecified";
}
