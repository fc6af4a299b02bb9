/*
 * Derives key bytes from a password in the PBKDF2 manner, using an HMAC-SHA1 Mac that the
 * constructor keys once with the password. deriveKey splits the requested length into Mac-sized
 * blocks. fillBlock produces each block from the salt and a block number, and concatSaltAndIndex
 * builds that block's first input.
 */
package com.fenmedex.liberty.idtoken.util;

import com.fenmedex.liberty.idtoken.IDTokenRuntimeException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KeyDerivator
{
  private static final String HMAC_SHA1_NAME = "HmacSHA1";
  private Mac mac;
  /**
   * The HmacSHA1 output length, 20 bytes, which is the size of every block.
   */
  private int hLen;

  public KeyDerivator(byte[] password)
  {
    try {
      this.mac = Mac.getInstance(HMAC_SHA1_NAME);
    } catch (NoSuchAlgorithmException e) {
      throw new IDTokenRuntimeException("No such algorithm : HmacSHA1", e);
    }

    SecretKeySpec spec = new SecretKeySpec(password, HMAC_SHA1_NAME);
    try {
      this.mac.init(spec);
    } catch (InvalidKeyException e) {
      // Checked key errors surface as the unchecked IDTokenRuntimeException, so the constructor
      // declares no checked exceptions.
      throw new IDTokenRuntimeException("Invalid key spec", e);
    }
    this.hLen = this.mac.getMacLength();
  }

  // PBKDF2-style derivation with HMAC-SHA1 as the pseudo-random function
  public byte[] deriveKey(int c, byte[] s, int dkLen)
  {
    if (dkLen > 4294967295L * this.hLen) {
      throw new IllegalArgumentException("Derived key too long");
    }

    // l is the block count rounded up and r is the number of bytes used from the last block: for
    // dkLen 45 and hLen 20, l is 3 and r is 5; for dkLen 16, l is 1 and r is 16.
    int l = dkLen % this.hLen > 0 ? dkLen / this.hLen + 1 : dkLen / this.hLen;

    int r = dkLen % this.hLen > 0 ? dkLen % this.hLen : this.hLen;

    byte[] derivedKey = new byte[dkLen];
    int cursor = 0;
    // Blocks 1 to l-1 are copied whole; block numbers start at 1, not 0.
    for (int i = 1; i < l; i++) {
      byte[] t = fillBlock(s, c, i);
      System.arraycopy(t, 0, derivedKey, cursor, t.length);
      cursor += this.hLen;
    }

    byte[] tr = fillBlock(s, c, l);
    // Only r bytes of the last block are copied, so the result is exactly dkLen long; with dkLen
    // 45 these fill bytes 40 to 44.
    System.arraycopy(tr, 0, derivedKey, cursor, r);
    return derivedKey;
  }

  // XOR of c chained HMAC outputs, starting from salt || block index
  private byte[] fillBlock(byte[] s, int c, int index)
  {
    byte[] ba = new byte[this.hLen];

    byte[] u = concatSaltAndIndex(s, index);
    for (int i = 0; i < c; i++) {
      // All calls on this instance share one Mac, so each doFinal is locked; doFinal also resets
      // the Mac, keeping the same key, for the next round.
      synchronized (this.mac) {
        u = this.mac.doFinal(u);
      }
      for (int j = 0; j < ba.length; j++)
        ba[j] = (byte)(ba[j] ^ u[j]);
    }
    return ba;
  }

  private byte[] concatSaltAndIndex(byte[] s, int index)
  {
    byte[] ba = new byte[s.length + 4];

    System.arraycopy(s, 0, ba, 0, s.length);

    // Appends the block number as four big-endian bytes, so index 1 adds 00 00 00 01 after the
    // salt.
    ba[s.length] = (byte)(index >>> 24);
    ba[(s.length + 1)] = (byte)(index >>> 16);
    ba[(s.length + 2)] = (byte)(index >>> 8);
    ba[(s.length + 3)] = (byte)index;
    return ba;
  }
}
