package org.alfresco.repo.sync.checkup;

import org.alfresco.service.cmr.admin.RepoUsage;
import org.alfresco.service.descriptor.DescriptorService;
import org.alfresco.service.license.LicenseDescriptor;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.extensions.surf.util.AbstractLifecycleBean;

/**
 * Lifecycle bean that checks on bootstrap that the Alfresco edition is Enterprise,
 * and closes the application context otherwise.
 */
public final class DeviceSyncComponentChecker extends AbstractLifecycleBean
{
    private static Log logger = LogFactory.getLog(DeviceSyncComponentChecker.class);
   
    /** Get the Descriptor Service from the application context */
    DescriptorService getDescriptorService()
    {
        // Looked up by bean name on each call. Spring throws if no "descriptorComponent" bean
        // exists, and the cast fails if it is not a DescriptorService.
        return (DescriptorService) getApplicationContext().getBean("descriptorComponent");
    }
    
    @Override
    protected void onBootstrap(ApplicationEvent applicationEvent)
    {
        /* perform checks */
        DescriptorService descriptorService = getDescriptorService();
        
        // A null license descriptor is treated the same as any non-Enterprise license mode.
        LicenseDescriptor licensedescriptor = descriptorService.getLicenseDescriptor();
        // if we have no enterprise license, close the application context
        if ((licensedescriptor == null) || !licensedescriptor.getLicenseMode().equals(RepoUsage.LicenseMode.ENTERPRISE))
        {
            // Closing here shuts down the whole application context, not just the sync components.
            closeApplicationContext(getApplicationContext(), "This Alfresco edition is not supported by Sync Service.");
        }
    }
    
    /**
     * Nothing is acquired in onBootstrap, so there is nothing to release.
     */
    @Override
    protected void onShutdown(ApplicationEvent applicationEvent)
    {
    }
    
    /**
     * The error is logged before closing so the reason is recorded. The cast requires the context
     * to be configurable.
     */
    private void closeApplicationContext(ApplicationContext applicationContext, String message)
    {
        if (logger.isErrorEnabled())
        {
            logger.error(message);
        }
        ((ConfigurableApplicationContext)applicationContext).close();
    }
}
