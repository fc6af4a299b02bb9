package org.alfresco.repo.sync.checkup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dummy, empty stand-in for the actual Device Sync Component Checker, used during tests.
 */
public class DummyDeviceSyncComponentChecker
{
    private static Log logger = LogFactory.getLog(DummyDeviceSyncComponentChecker.class);

    /**
     * The logger prints out a debug message indicating the absence of the actual {@link DeviceSyncComponentChecker}
     */
    public DummyDeviceSyncComponentChecker()
    {
        // The constructor has no effect beyond this debug line.
        if (logger.isDebugEnabled())
        {
             logger.debug("DummyDeviceSyncComponentChecker used during tests.");
        }
    }

}
