/*
 * A checked exception that carries a message and the exception it wraps.
 */
package com.fenmedex.liberty.idtoken.util;

public class CryptoException extends Exception
{
  public CryptoException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
