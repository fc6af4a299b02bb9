// Stand-in for the host's DMS licence. It never accepts a licence: it stays a demo with no clients,
// refuses every licence file, and a recheck changes nothing. No key exists for it.
package org.alfresco.web.license;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DMSLicense
{
    private static final Log LOG = LogFactory.getLog(DMSLicense.class);
    private static final DMSLicense INSTANCE = new DMSLicense();

    private DMSLicense()
    {
    }

    public static DMSLicense getInstance() { return INSTANCE; }

    public boolean isDemo() { return true; }

    public int getNumberOfClients() { return 0; }

    /** Whether the licence file would allow the number of users: never. */
    public boolean checkLicenseFile(File licFile, int userAmount)
    {
        LOG.info("Licence file " + licFile + " refused for " + userAmount + " users");
        return false;
    }

    /** Checks the installed licence again for the enterprise and the number of users: it stays refused. */
    public void reCheckLicense(String enterpriseName, File licFile, int userAmount)
    {
        LOG.info("Licence recheck for " + enterpriseName + " with " + userAmount + " users: refused");
    }
}
