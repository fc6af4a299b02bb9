/*
 * Small helpers around SecureRandom and Base64: generateSalt draws random bytes from a SHA1PRNG
 * generator and returns them Base64-encoded, and decodeBase64 reverses that encoding for a string.
 */
package com.fenmedex.liberty.idtoken.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

public class CryptoUtil
{
  public static final String ALG_NAME_SHA1PRNG = "SHA1PRNG";
  public static final int SALT_LENGTH = 8;

  public static SecureRandom createSecureRandom()
    throws CryptoException
  {
    try
    {
      return SecureRandom.getInstance(ALG_NAME_SHA1PRNG);
    }
    catch (NoSuchAlgorithmException e) {
      // Wraps the checked exception so callers deal only with CryptoException.
      throw new CryptoException("Can't instantiate SecureRandom", e);
    }
  }

  public static String generateSalt()
    throws CryptoException
  {
    SecureRandom random = createSecureRandom();
    // Eight seed bytes encode to 12 Base64 characters, because 8 bytes fill three 4-character
    // groups with padding.
    return TokenUtil.convertBytesToString(Base64
      .encodeBase64(random.generateSeed(SALT_LENGTH)));
  }

  public static byte[] decodeBase64(String encoded)
  {
    return Base64.decodeBase64(TokenUtil.convertStringToBytes(encoded));
  }
}
