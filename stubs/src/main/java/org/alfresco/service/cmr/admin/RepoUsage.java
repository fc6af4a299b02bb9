// Stand-in for the host's RepoUsage: here only its licence modes.
package org.alfresco.service.cmr.admin;

public class RepoUsage
{
    public enum LicenseMode { ENTERPRISE, TEAM, UNKNOWN }
}
