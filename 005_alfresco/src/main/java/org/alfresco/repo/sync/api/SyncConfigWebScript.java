/*
 * Writes sync service information to the web script response as JSON. execute ignores the request,
 * asks DeviceSyncAPI for the syncer with id "0", serialises the result with a Jackson ObjectMapper
 * and closes the response writer once the JSON is written.
 */
package org.alfresco.repo.sync.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Writer;

import org.alfresco.repo.sync.api.model.SyncService;
import org.springframework.extensions.webscripts.AbstractWebScript;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.WebScriptResponse;

public class SyncConfigWebScript extends AbstractWebScript {

    private DeviceSyncAPI deviceSyncApi;

    private ObjectMapper objectMapper = new ObjectMapper();

    public SyncConfigWebScript(DeviceSyncAPI deviceSyncApi){
        this.deviceSyncApi = deviceSyncApi;
    }

    @Override
    public void execute( WebScriptRequest req, WebScriptResponse res ) throws IOException
    {
        // The syncer id is fixed, so every call returns the same syncer's information whatever the
        // request holds.
        SyncService syncService = deviceSyncApi.getSyncInfo("0");

        String json = objectMapper.writeValueAsString(syncService);

        // try-with-resources closes the writer even if writing throws.
        try(Writer writer = res.getWriter()){
            writer.write(json);
        }
    }

}
