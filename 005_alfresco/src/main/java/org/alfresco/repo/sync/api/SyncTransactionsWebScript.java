/*
 * Takes a JSON list of transactions from the request body and returns the API's answer as JSON.
 * execute reads the whole body as a string, turns it into a TxnList with Jackson, passes it to
 * DeviceSyncAPI.checkTxns and writes the serialised result to the response writer, which it then
 * closes.
 */
package org.alfresco.repo.sync.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Writer;

import org.alfresco.repo.sync.api.model.TxnList;
import org.springframework.extensions.webscripts.AbstractWebScript;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.WebScriptResponse;

public class SyncTransactionsWebScript extends AbstractWebScript
{
    private DeviceSyncAPI deviceSyncApi;

    private ObjectMapper objectMapper = new ObjectMapper();

    public SyncTransactionsWebScript(DeviceSyncAPI deviceSyncApi)
    {
        this.deviceSyncApi = deviceSyncApi;
    }

    @Override
    public void execute(WebScriptRequest req, WebScriptResponse res) throws IOException
    {
        String input = req.getContent().getContent();
        // Malformed or mismatched JSON makes Jackson throw, and that exception leaves execute
        // before the API is called.
        TxnList txns = objectMapper.readValue(input, TxnList.class);

        TxnList ret = deviceSyncApi.checkTxns(txns);

        String json = objectMapper.writeValueAsString(ret);

        // try-with-resources closes the writer even if writing throws.
        try(Writer writer = res.getWriter()){
            writer.write(json);
        }
    }
}
