package com.fenmedex.liberty.idtoken;

import java.util.Date;
import java.util.Map;

/**
 * Represents ID token.
 * <p>
 * ID Token carries protocol specific information across pages along with user
 * authentication information. ID Token is encrypted to prevent tampering. SSO
 * server and application use the same password to encrypt and decrypt ID Token.
 * Initial password with which ID Token is encrypted is read from the
 * configuration file.
 * <p>
 * ID Token is protocol agnostic and therefore the same format applies to both
 * SAML and ID-FF protocols. Applications can use either one without any changes.
 * <p>
 * ID Token contains mandatory fields which are necessary for the protocol to
 * function properly. Application can use customisable fields, known as
 * attributes, they are carried in the ID Token by the SSO server. Applications
 * can use these attributes for a variety of reasons.
 */
public interface IDToken {	
	/**
	 * Sets attribute value.
	 * <p>
	 * The attribute name cannot be a reserved token name. The method expects the
	 * value to be HTML decoded. It will encode the value while constructing ID
	 * Token.
	 * <p>
	 * 
	 * @param name
	 *            attribute name
	 * @param value
	 *            attribute value
	 */
	void setAttribute(String name, String value) throws IDTokenException;		
	
	/**
	 * Returns attribute, which is decoded.
	 * <p>
	 * 
	 * @param name
	 *            attribute name
	 * @return attribute value
	 */
	String getAttribute(String name);
	
	/**
	 * Returns all user attributes.
	 */
	Map getAttributes();
	
	/**
	 * Extracts attributes from the ID Token.
	 * <p>
	 * This method is useful to rewrite URL.
	 * 
	 * @param token
	 *            ID Token value
	 */
	void extract(String token) throws IDTokenException;		
	
	/**
	 * Sets the given time stamp to the ID Token.
	 */
	void setTimestamp(Date timestamp) throws IDTokenException;	
	
	/**
	 * Set the current time to the ID Token.
	 */
	void setTimestamp();
	
	/**
	 * Returns the time stamp at which the ID Token was set.
	 */
	Date getTimestamp();	
	
	/**
	 * Returns the token action.
	 * 
	 * @return the token action.
	 */
	int getTokenAction();
	
	/**
	 * Returns the status.
	 * 
	 * @return status
	 */
	boolean getStatus();
		
	/**
	 * Sets the status
	 */
	void setStatus(boolean status);	
	
	/**
	 * Sets the user ID.
	 */
	void setUserID(String uid);
	
	/**
	 * Returns the user ID
	 */
	String getUserID();
	
	/**
	 * Sets the session ID of SSO service
	 */
	void setSessionID(String sid);
	
	/**
	 * Returns the session ID
	 */
	String getSessionID();	
	
	/**
	 * Sets the return URL
	 */
	void setReturnURL(String rurl);
	
	/**
	 * Returns the return URL
	 */
	String getReturnURL();	
	
	/**
	 * Sets the provider ID
	 */
	void setProviderID(String pid);
	
	/**
	 * Returns the provider ID
	 */
	String getProviderID();	
	
	/**
	 * Sets the target URL
	 */
	void setTargetURL(String turl);	
	/**
	 * Returns the target URL
	 */
	String getTargetURL();
	
	/**
	 * Sets the user authentication methods
	 * @param uam authentication methods separated by the reserved separator.
	 */
	void setAuthnMethod(String uam);
	
	/**
	 * Returns the user authentication methods.
	 */
	String getAuthnMethod();
	
	/**
	 * Sets the force authentication flag. 
	 */
	void setForceAuthn(boolean flag);
	
	/**
	 * Returns the force authentication flag.
	 */
	boolean getForceAuthn();	
	
	/**
	 * Serialize ID token to a String. This method should be called to return the
	 * ID Token String result.
	 * 
	 * @return ID token in String representation.
	 */
	String serialize() throws IDTokenException;
}
