// Stand-in for the host's ParameterCheck: rejects a missing argument.
package org.alfresco.util;

public final class ParameterCheck
{
    private ParameterCheck() { }

    public static void mandatory(String name, Object value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException(name + " is a mandatory parameter");
        }
    }
}
