package com.fenmedex.liberty.idtoken.impl;

import com.fenmedex.liberty.idtoken.IDTokenConfigurator;
import com.fenmedex.liberty.idtoken.IDTokenConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Every getter returns null when its key is absent, except the transfer mode and the two max ages,
 * which have defaults.
 */
public class IDTokenConfiguratorImpl implements IDTokenConfigurator {

 Properties props = null;
 static String CONFIG_FILE = "idtoken.conf";

 /**
  * This constructor creates an IDTokenConfigurator object using a default properties file
  * @throws java.io.FileNotFoundException
  * @throws java.io.IOException
  */
 public IDTokenConfiguratorImpl() throws FileNotFoundException, IOException {
  // The file is looked up on the classpath. If it is not found there, opening the returned path
  // fails with FileNotFoundException.
  String filePath = getURLFromResource(CONFIG_FILE);
  InputStream fi = filePath.length() == 0 ? new FileInputStream(filePath) : new URL(filePath).openStream();
  props = new Properties();
  try {
   props.load(fi);
  } finally {
   fi.close();
  }
 }

 /**
  * This constructor creates an IDTokenConfigurator object using a given properties file path
  * @param storePath path to the properties file
  * @throws java.io.FileNotFoundException
  * @throws java.io.IOException
  */
 public IDTokenConfiguratorImpl(String storePath) throws FileNotFoundException, IOException {
  FileInputStream fi = new FileInputStream(storePath);
  props = new Properties();
  try {
   props.load(fi);
  } finally {
   fi.close();
  }
 }

 /**
  * This constructor creates an IDTokenConfigurator object using a given Properties object
  * @param props Properties object where the configuration is stored
  */
 public IDTokenConfiguratorImpl(Properties props) {
  // The object is kept by reference, so later changes to it are seen by this configurator.
  this.props = props;
 }

 /**
  * return the SSO service URL
  * @return the SSO service URL
  */
 public String getSSOServiceURL() {
	 return props.getProperty("SSOServiceURL");
 }

 /**
  * return the application service URL
  * @return the application service URL
  */
 public String getAppServiceURL() {
	 return props.getProperty("AppServiceURL");
 }

 /**
  * return the application login URL.
  * @return the application login URL
  */
 public String getAppLoginServiceURL() {
	return props.getProperty("AppLoginURL");
 }

 /**
  * return the application logout URL.
  * @return the application logout URL
  */
 public String getAppLogoutServiceURL() {
	return props.getProperty("AppLogoutURL");
 }

 /**
  * return the provider ID
  * @return the provider ID
  */
 public String getProviderID() {
	return props.getProperty("ProviderID");
 }

 /**
  * return the cookie name
  * @return the cookie name
  */
 public String getCookieName() {
	return props.getProperty("CookieName");
 }

 /**
  * return cookie path
  * @return cookie path
  */
 public String getCookiePath() {
	return props.getProperty("CookiePath");
 }

 /**
  * return cookie domain
  * @return cookie domain
  */
 public String getDomainName() {
	return props.getProperty("Domain");
 }

 /**
  * return the salt
  * @return the configured salt
  */
 public String getSalt() {
	return props.getProperty("Salt");
 }

 /**
  * return the transfer mode: 0 for "cookie", 1 otherwise
  * @return the transfer mode
  */
 public int getTransferMode() {
	String mode = props.getProperty("XferMode");
	// Only the exact, case-sensitive value "cookie" gives mode 0; a missing or any other value
	// gives 1.
	if (mode == null)
	 return XFER_MODE_URL_QUERY;
	if (mode.equals("cookie"))
	 return XFER_MODE_COOKIE;
	else return XFER_MODE_URL_QUERY;
 }

 /**
  * return the Password
  * @return the configured password
  */
 public String getPassword() {
	return props.getProperty("Password");
 }

 /**
  * return the token max age
  */
 public int getTokenMaxAge() {
  // Default of 300 seconds. IDTokenImpl multiplies this by 1000 to get milliseconds.
  int age = IDTokenConstants.DEFAUTL_TOKEN_AGE;
  String configuredAge = props.getProperty("TokenMaxAge");

  if (configuredAge == null) {
     // A missing value is written back, so later reads find "300". An unparsable value is not
     // written back and yields 300 on every call.
     props.setProperty("TokenMaxAge", new Integer(age).toString());
  }
  else {
   try {
    age = Integer.parseInt(configuredAge);
   } catch (NumberFormatException nfe) {
    age = IDTokenConstants.DEFAUTL_TOKEN_AGE;
   }
  }

  return age;
 }

 /**
  * return the cookie max age
  */
 public int getCookieMaxAge() {
  // Same rules as the token max age: 300 when the value is missing or unparsable.
  int age = IDTokenConstants.DEFAULT_COOKIE_AGE;
  String configuredAge = props.getProperty("CookieMaxAge");

  if (configuredAge == null) {
     props.setProperty("CookieMaxAge", new Integer(age).toString());
  }
  else {
   try {
    age = Integer.parseInt(configuredAge);
   } catch (NumberFormatException nfe) {
    age = IDTokenConstants.DEFAULT_COOKIE_AGE;
   }
  }

  return age;
 }

 /**
  * return the server role
  * @return the server role
  */
 public String getServerRole() {
	return props.getProperty("ServerRole");
 }

 /**
  * return the user login handler class at IDP
  * @return the user login handler class at IDP
  */
 public String getIDPLoginHandler() {
	 return props.getProperty("IdpLoginHandler");
 }

 /*
  * private methods
  **/
 /**
  * Locate a file in a jar or on the classpath
  * @param fileName The name of the file to locate.
  * @return The URL of the file, or an empty string if it is not found.
  */
 private String getURLFromResource(String fileName) {
  URL url = null;
  // getClassLoader returns null for classes loaded by the bootstrap loader, hence the fallback to
  // the system loader.
  if (IDTokenConfiguratorImpl.class.getClassLoader() != null)
   url = IDTokenConfiguratorImpl.class.getClassLoader().getResource(fileName);
  else
   url = ClassLoader.getSystemClassLoader().getResource(fileName);
  // Class.getResource resolves a relative name against this class's package.
  if (url == null)
   url = IDTokenConfiguratorImpl.class.getResource(fileName);
  String storPath = new String();
  if (url != null)
   storPath = url.toString();
  return storPath;
 }

}
