// Stand-in for the host's AccessStatus: the answer to a permission check.
package org.alfresco.service.cmr.security;

public enum AccessStatus
{
    DENIED, ALLOWED, UNDETERMINED
}
