package com.fenmedex.liberty.idtoken.impl;

import com.fenmedex.liberty.idtoken.IDToken;
import com.fenmedex.liberty.idtoken.IDTokenConfigurator;
import com.fenmedex.liberty.idtoken.IDTokenException;
import com.fenmedex.liberty.idtoken.IDTokenRuntimeException;
import com.fenmedex.liberty.idtoken.ProviderAgent;
import com.fenmedex.liberty.idtoken.util.DateUtil;
import com.fenmedex.liberty.idtoken.util.TokenEncrypter;
import com.fenmedex.liberty.idtoken.util.TokenUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

/**
 * @see com.fenmedex.liberty.idtoken.IDToken
 */
public class IDTokenImpl implements IDToken {

 /**
  * Holds every token field under short keys. serialize encrypts this map and extract replaces its
  * contents.
  */
 private Properties tokenAttrs = null;
 private ProviderAgent agent = null;

 private IDTokenConfigurator getTokenConfigurator() {
  // The agent must not be null; serialize, extract and the timestamp checks all go through it.
  return agent.getConfigurator();
 }

 /**
  * per interface description
  */
 private void initDefault() {
  // Every new token starts with name "IDToken", version "2", the current time and status true.
  tokenAttrs = new Properties();
  tokenAttrs.setProperty("n", "IDToken");
  tokenAttrs.setProperty("v", "2");
  Date date = new Date();
  tokenAttrs.setProperty("ts", DateUtil.dateToUniversalString(date));
  setStatus(true);
 }

 /**
  * This constructor creates an instance of IDToken without an action code.
  *
  * @param agent consumer or provider agent
  * @see IDTokenImpl(ProviderAgent agent,int action)
  */
 public IDTokenImpl(ProviderAgent agent) {
  this.agent = agent;
  initDefault();
 }

 /**
  * This constructor creates an instance of IDToken with a specific action,
  * which is mapped to an integer value. For now, there are 10 kind of
  * actions. See interface description for details.
  *
  * @see IDToken
  * @param agent consumer or provider agent
  * @param action the IDToken action code
  */
 public IDTokenImpl(ProviderAgent agent, int action) {
  // Checked before any field is set, so a code outside 0 to 9 yields no object.
  if (!isValidAction(action))
   throw new IDTokenRuntimeException("Unrecognized action code : "
     + action);
  this.agent = agent;
  initDefault();
  tokenAttrs.setProperty("a", new Integer(action).toString());
 }

 /**
  * Check if an action code is valid, based upon IDToken v2.0.
  * @param action The action to validate.
  * @return boolean True if the action is within 0..9, False otherwise.
  */
 private boolean isValidAction(int action) {
  if (action < 0 || action > 9)
   return false;
  else
   return true;
 }

 /**
  * per interface description
  *
  * @throws IDTokenException if attribute name is not allowed to set.
  */
 public void setAttribute(String key, String value)
   throws IDTokenException {
  // Timestamp, action and status can only be set by their own setters or at construction. Other
  // keys, including those used by the typed setters, can be overwritten here. The key must not be
  // null.
  if (key.equals("ts") || key.equals("a") || key.equals("s"))
   throw new IDTokenException(
     "Not allowed to set timestamp like this.");
  tokenAttrs.setProperty(key, value);
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public String getAttribute(String key) {
  // The timestamp is hidden from generic reads; getTimestamp returns it as a Date.
  if (key.equals("ts"))
   return null;
  return tokenAttrs.getProperty(key);
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public Map getAttributes() {
  // Returns the live Properties, so changes made through the map skip the key checks in
  // setAttribute.
  return tokenAttrs;
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public void extract(String s) throws IDTokenException {
  if (s == null)
   throw new IDTokenException("Parameter can not be null");
  byte[] ciphertext = Base64.decodeBase64(s.getBytes());
  TokenEncrypter encrypter = agent.getTokenEncrypter();
  if (encrypter == null)
   throw new IDTokenException("Unable to get IDToken encrypter");
  byte[] cleartext = encrypter.decrypt(ciphertext);
  if (cleartext == null)
   throw new IDTokenException("Unable to decrypt IDToken");
  ByteArrayInputStream in = new ByteArrayInputStream(cleartext);
  // The previous fields are dropped before loading, so after a failure from here on the token no
  // longer holds its earlier contents.
  tokenAttrs.clear();
  try {
   tokenAttrs.load(in);
   // Converted from seconds to milliseconds, e.g. 300 becomes 300000. Values above 2147483 seconds
   // overflow int.
   int maxAge = getTokenConfigurator().getTokenMaxAge();
   Date now = new Date();
   Date tokenTS = getTimestamp();
   // A token that decrypts correctly is still rejected if its timestamp is outside the configured
   // age.
   if (tokenTS == null || !DateUtil.isWithinRange(now, tokenTS, maxAge * 1000))
    throw new IDTokenException("IDToken time stamp is invalid");
  } catch (IOException e) {
   throw new IDTokenException("Unable to read IDToken contents");
  }
 }

 /**
  * per interface description
  */
 public void setTimestamp(Date date) throws IDTokenException {
  // A null date means the current time.
  if (date == null)
   date = new Date();
  int maxAge = getTokenConfigurator().getTokenMaxAge();
  Date now = new Date();
  if (!DateUtil.isWithinRange(now, date, maxAge * 1000))
   throw new IDTokenException("Time stamp is not acceptable");
  // Stored only after the age check, so a rejected date leaves the previous timestamp in place.
  tokenAttrs.setProperty("ts", DateUtil.dateToUniversalString(date));
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public void setTimestamp() {
  Date now = new Date();
  try {
   // Any rejection is discarded, leaving the previous timestamp.
   setTimestamp(now);
  } catch (IDTokenException me) {
   // ignored
  }
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public Date getTimestamp() {
  String str = tokenAttrs.getProperty("ts");
  return DateUtil.universalStringToDate(str);
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public int getTokenAction() {
  String s = tokenAttrs.getProperty("a");
  // Throws NumberFormatException when no action is set, as with a token built by the
  // single-argument constructor.
  return Integer.parseInt(s);
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public boolean getStatus() {
  String s = tokenAttrs.getProperty("s");
  // A missing value, or any value other than "true" in any case, reads as false.
  return (new Boolean(s)).booleanValue();
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public void setStatus(boolean status) {
  tokenAttrs.setProperty("s", Boolean.toString(status));
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public void setSessionID(String sessionid) {
  // Null arguments are ignored here and in the other setters below, so any earlier value is kept.
  if (sessionid != null)
   tokenAttrs.setProperty("sid", sessionid);
 }

 /**
  * per interface described
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public String getSessionID() {
  return tokenAttrs.getProperty("sid");
 }

 /**
  * per interface description
  */
 @Override
 public String toString() {
  // Returns null instead of throwing when the token cannot be encrypted.
  String str = null;
  try {
   str = serialize();
  } catch (IDTokenException e) {
   // returns null when serialization fails
  }
  return str;
 }

 /**
  * Serialize the IDToken into a string. This method encrypts all
  * properties with the agent's token encrypter and Base64-encodes the result.
  *
  * @see com.fenmedex.liberty.idtoken.IDToken for details
  */
 public String serialize() throws IDTokenException {
  Properties props = (Properties) tokenAttrs.clone();
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  try {
   // Even with a null comment, store writes a date comment line into the plaintext before the
   // properties.
   props.store(out, null);
  } catch (IOException e) {
   throw new IDTokenException("IO error when serializing IDToken");
  }
  byte[] ba = out.toByteArray();
  TokenEncrypter encrypter = agent.getTokenEncrypter();
  if (encrypter == null)
   throw new IDTokenException("Unable to get IDToken encrypter");
  byte[] ciphertext = encrypter.encrypt(ba);
  if (ciphertext == null)
   throw new IDTokenException("Unable to encrypt IDToken");
  // encodeBase64 without chunking gives a single line of standard Base64, which is what extract
  // decodes.
  return new String(Base64.encodeBase64(ciphertext));
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public void setUserID(String userid) {
  if (userid != null)
   tokenAttrs.setProperty("uid", userid);
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public String getUserID() {
  return tokenAttrs.getProperty("uid");
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public void setReturnURL(String url) {
  if (url != null)
   tokenAttrs.setProperty("rUrl", url);
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public String getReturnURL() {
  return tokenAttrs.getProperty("rUrl");
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public void setProviderID(String provID) {
  if (provID != null)
   tokenAttrs.setProperty("pid", provID);
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public String getProviderID() {
  return tokenAttrs.getProperty("pid");
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public void setTargetURL(String url) {
  if (url != null)
   tokenAttrs.setProperty("tUrl", url);
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public String getTargetURL() {
  return tokenAttrs.getProperty("tUrl");
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public void setAuthnMethod(String method) {
  // Null, empty and unsupported methods are stored as the unspecified method, so "uam" is always
  // supported once it is set.
  if (method == null || method.length() == 0)
   method = "urn:oasis:names:tc:SAML:1.0:am:unspecified";
  if (!TokenUtil.isSupportedAuthnMethod(method))
   method = "urn:oasis:names:tc:SAML:1.0:am:unspecified";
  tokenAttrs.setProperty("uam", method);
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public String getAuthnMethod() {
  return tokenAttrs.getProperty("uam");
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public void setForceAuthn(boolean forceAuthn) {
  // Stored as "true" or "false"; getForceAuthn reads a missing value as false.
  tokenAttrs.setProperty("fa", Boolean.valueOf(forceAuthn).toString());
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public boolean getForceAuthn() {
  String str = tokenAttrs.getProperty("fa");
  if (str != null && str.length() > 0) {
   return Boolean.valueOf(str).booleanValue();
  } else
   return false;
 }

 /**
  * per interface description
  *
  * @see com.fenmedex.liberty.idtoken.IDToken
  */
 public void dump() {
  try {
   tokenAttrs.store(System.out, null);
  } catch (IOException e) {
   e.printStackTrace();
  }
 }

}
