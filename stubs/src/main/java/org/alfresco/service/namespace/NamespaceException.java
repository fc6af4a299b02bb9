// Stand-in for the host's NamespaceException: an unknown namespace prefix or URI.
package org.alfresco.service.namespace;

public class NamespaceException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NamespaceException(String message)
    {
        super(message);
    }
}
