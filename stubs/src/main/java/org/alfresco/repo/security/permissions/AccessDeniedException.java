// Stand-in for the host's AccessDeniedException: the current user lacks a permission.
package org.alfresco.repo.security.permissions;

import org.alfresco.error.AlfrescoRuntimeException;

public class AccessDeniedException extends AlfrescoRuntimeException
{
    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String msg) { super(msg); }
}
