// Stand-in for the host's PropertyCheck: rejects a bean property that was not set.
package org.alfresco.util;

public final class PropertyCheck
{
    private PropertyCheck() { }

    public static void mandatory(Object target, String name, Object value)
    {
        if (value == null)
        {
            throw new IllegalStateException("Property '" + name + "' of " + target.getClass().getName() + " must be set");
        }
    }
}
