/*
 * Static helpers for carrying tokens over HTTP: looking up, writing and expiring cookies,
 * appending a URL-encoded query parameter, and testing a method against a fixed set of
 * authentication methods. It also converts between strings and bytes in
 * IDTokenConstants.DEFAULT_ENCODING. Encoding failures are rethrown unchecked as
 * IDTokenRuntimeException, so callers need no throws clause.
 */
package com.fenmedex.liberty.idtoken.util;

import com.fenmedex.liberty.idtoken.IDTokenConstants;
import com.fenmedex.liberty.idtoken.IDTokenRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TokenUtil
{
  /**
   * Filled once at class load; membership is all that is asked of it, so any method outside this
   * list, null included, is not supported.
   */
  private static final Set SUPPORTED_AUTHN_METHODS = new HashSet(Arrays.asList(new String[] {
    IDTokenConstants.AUTHN_METHOD_PASSWORD, IDTokenConstants.AUTHN_METHOD_KERBEROS,
    IDTokenConstants.AUTHN_METHOD_SECURE_REMOTE_PASSWORD, IDTokenConstants.AUTHN_METHOD_HARDWARE_TOKEN,
    IDTokenConstants.AUTHN_METHOD_CERTIFICATE_BASED_CLIENT_AUTHN, IDTokenConstants.AUTHN_METHOD_X509_PUBLIC_KEY,
    IDTokenConstants.AUTHN_METHOD_PGP_PUBLIC_KEY, IDTokenConstants.AUTHN_METHOD_SPKI_PUBLIC_KEY,
    IDTokenConstants.AUTHN_METHOD_XKMS_PUBLIC_KEY_STRING, IDTokenConstants.AUTHN_METHOD_XML_DIGITAL_SIGNATURE,
    IDTokenConstants.AUTHN_METHOD_UNSPECIFIED }));

  /**
   * Returns the value of the first cookie whose name matches, or null when none matches or the
   * request carries no cookies.
   */
  public static String getCookieValue(HttpServletRequest req, String name)
  {
    Cookie[] cookies = req.getCookies();
    if (cookies != null) {
      for (int i = 0; i < cookies.length; i++) {
        if (cookies[i].getName().equals(name))
          return cookies[i].getValue();
      }
    }
    return null;
  }

  public static void setCookie(HttpServletRequest req, HttpServletResponse resp, String name, String value,
    String domain, String path, int maxAge)
  {
    Cookie cookie = new Cookie(name, value);
    // A null or empty domain leaves the cookie without one; a null or empty path falls back to
    // DEFAULT_COOKIE_PATH, which the tests see as "/".
    if ((domain != null) && (domain.length() > 0))
      cookie.setDomain(domain);
    cookie.setPath((path != null) && (path.length() > 0) ? path : IDTokenConstants.DEFAULT_COOKIE_PATH);
    // By the servlet cookie rules, zero tells the browser to delete the cookie and a negative
    // value keeps it for the browser session only.
    cookie.setMaxAge(maxAge);
    resp.addCookie(cookie);
  }

  public static void removeCookie(HttpServletRequest req, HttpServletResponse resp, String name, String domain, String path)
  {
    // Removal resends the name with an empty value and max age 0; domain and path must match the
    // ones used when setting it, or the browser keeps the original cookie.
    setCookie(req, resp, name, "", domain, path, 0);
  }

  public static String addParameterToUrl(String url, String name, String value)
  {
    try
    {
      // Uses '&' once the URL already has a '?', so SSO?x=1 becomes SSO?x=1&idt=...; only the
      // value is URL-encoded, the name is appended as given.
      return url + (url.indexOf('?') < 0 ? '?' : '&') + name + "="
        + URLEncoder.encode(value, IDTokenConstants.DEFAULT_ENCODING);
    }
    catch (UnsupportedEncodingException e) {
      throw new IDTokenRuntimeException(e);
    }
  }

  public static boolean isSupportedAuthnMethod(String method)
  {
    return SUPPORTED_AUTHN_METHODS.contains(method);
  }

  /**
   * Inverse of convertStringToBytes; both use the same default encoding, so a round trip returns
   * the original text.
   */
  public static String convertBytesToString(byte[] bytes)
  {
    try
    {
      return new String(bytes, IDTokenConstants.DEFAULT_ENCODING);
    }
    catch (UnsupportedEncodingException e) {
      throw new IDTokenRuntimeException(e);
    }
  }

  public static byte[] convertStringToBytes(String str)
  {
    try
    {
      return str.getBytes(IDTokenConstants.DEFAULT_ENCODING);
    }
    catch (UnsupportedEncodingException e) {
      throw new IDTokenRuntimeException(e);
    }
  }
}
