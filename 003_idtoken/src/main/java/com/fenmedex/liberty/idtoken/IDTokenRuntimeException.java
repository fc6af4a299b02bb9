package com.fenmedex.liberty.idtoken;

/**
 * Represents unchecked ID Token exceptions. Typically wraps checked exceptions.
 */
public class IDTokenRuntimeException
    extends RuntimeException
{
    public IDTokenRuntimeException()
    {
    }

    public IDTokenRuntimeException(String s)
    {
        super(s);
    }    

    /**
     * Wraps a checked exception; the message becomes the cause's toString() when the cause is not
     * null.
     */
    public IDTokenRuntimeException(Throwable t)
    {
        super(t);
    }

    public IDTokenRuntimeException(String s, Throwable t)
    {
        super(s, t);
    }
}
