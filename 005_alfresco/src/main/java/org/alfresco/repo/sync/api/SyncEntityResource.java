package org.alfresco.repo.sync.api;

import org.alfresco.repo.sync.api.model.SyncService;
import org.alfresco.rest.framework.core.exceptions.EntityNotFoundException;
import org.alfresco.rest.framework.resource.EntityResource;
import org.alfresco.rest.framework.resource.actions.interfaces.EntityResourceAction;
import org.alfresco.rest.framework.resource.parameters.Parameters;
import org.springframework.beans.factory.InitializingBean;

/**
 * Returns sync service information for the syncer with the given id.
 */
@EntityResource(name = "syncers", title = "Syncers")
public class SyncEntityResource implements
        EntityResourceAction.ReadById<SyncService>,
        InitializingBean {

    /**
     * Injected by the container; every read goes through it.
     */
    private DeviceSyncAPI deviceSyncApi;

    /**
     * Set the Device Sync API.
     * @param deviceSyncApi  the device sync API.
     */
    public void setDeviceSyncApi(DeviceSyncAPI deviceSyncApi) {
        this.deviceSyncApi = deviceSyncApi;
    }

    /**
     * Post-initialization hook for bean loading.
     */
    @Override
    public void afterPropertiesSet() {
    }

    @Override
    public SyncService readById(String syncerId,  Parameters parameters) throws EntityNotFoundException {
        // The syncer id from the URL is passed straight through. Unlike SyncConfigWebScript, it is
        // not fixed.
        return deviceSyncApi.getSyncInfo(syncerId);
    }
}
