/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. The constructor
 * derives a 16-byte AES key from the password and a Base64-encoded salt through KeyDerivator with
 * 1000 iterations. It builds the key spec, cipher and IV spec once. encrypt and decrypt then
 * reinitialize that one cipher on every call, and two instances built from the same password and
 * salt derive the same key.
 */
package com.fenmedex.liberty.idtoken.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class TokenEncrypter
{
  private static final String ENC_ALGO = "AES";
  /**
   * 16 bytes gives AES-128; this is passed to deriveKey as dkLen, which fits within one HMAC-SHA1
   * block.
   */
  private static int KEY_SIZE = 16;
  private static int IV_SIZE = 16;
  /**
   * Changing the iteration count changes the derived key, so data encrypted with the old count
   * would no longer decrypt.
   */
  private static int ITERATION_COUNT = 1000;

  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

  private String _password = null;

  private String _salt = null;

  private Cipher cipher = null;

  private byte[] key = null;

  private static byte[] _iv = { -96, -6, 99, 3, 11, 114, -4, 60, -39, -11, -28, -97, -5, -101, 24, 5 };

  private SecretKeySpec skeySpec = null;

  private IvParameterSpec ivSpec = null;

  public TokenEncrypter(String passwd, String salt)
  {
    init(passwd, salt);
  }

  private void clear()
  {
  }

  private void init(String password, String salt)
  {
    this._password = password;
    this._salt = salt;
    try
    {
      KeyDerivator kdf = new KeyDerivator(this._password.getBytes());
      // The salt string is Base64-decoded before derivation, so it is expected in the Base64 form
      // that generateSalt returns.
      byte[] decodedSalt = Base64.decodeBase64(this._salt.getBytes());
      this.key = kdf.deriveKey(ITERATION_COUNT, decodedSalt, KEY_SIZE);

      this.skeySpec = new SecretKeySpec(this.key, ENC_ALGO);
      this.cipher = Cipher.getInstance(TRANSFORMATION);
      this.ivSpec = new IvParameterSpec(_iv);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    }
  }

  public static TokenEncrypter getInstance()
  {
    return null;
  }

  /**
   * Synchronized so that init and doFinal on the shared cipher cannot interleave with another
   * thread's call.
   */
  public synchronized byte[] encrypt(byte[] cleartext)
  {
    byte[] ciphertext = null;
    try {
      // The cipher is reinitialized before each use, which resets its mode and IV whatever the
      // previous call did.
      this.cipher.init(Cipher.ENCRYPT_MODE, this.skeySpec, this.ivSpec);
      ciphertext = this.cipher.doFinal(cleartext);
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (IllegalBlockSizeException e) {
      e.printStackTrace();
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    } catch (BadPaddingException e) {
      e.printStackTrace();
    }

    // Stays null when the cipher throws any of the caught exceptions, so callers get null rather
    // than an exception.
    return ciphertext;
  }

  public synchronized byte[] decrypt(byte[] ciphertext)
  {
    byte[] cleartext = null;
    try {
      this.cipher.init(Cipher.DECRYPT_MODE, this.skeySpec, this.ivSpec);
      cleartext = this.cipher.doFinal(ciphertext);
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (IllegalBlockSizeException e) {
      e.printStackTrace();
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    } catch (BadPaddingException e) {
      e.printStackTrace();
    }

    // Null is also returned when the ciphertext has bad padding or a length that is not a multiple
    // of the 16-byte block.
    return cleartext;
  }
}
