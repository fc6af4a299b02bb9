// Stand-in for the host's EqualsHelper: equality that allows nulls.
package org.alfresco.util;

public final class EqualsHelper
{
    private EqualsHelper() { }

    public static boolean nullSafeEquals(Object left, Object right)
    {
        return left == right || (left != null && left.equals(right));
    }
}
