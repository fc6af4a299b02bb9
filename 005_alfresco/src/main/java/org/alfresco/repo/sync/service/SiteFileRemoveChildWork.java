/*
 * Sets up a site whose file has a secondary parent folder and then removes that link, for tests of
 * the events raised by removing a child association. doWork runs two transactions. The first
 * creates the public site, two containers and the file in the first folder, then adds the file
 * under the second folder. The second appends its own transaction id to the caller's StringBuilder
 * and removes the association, using the folder and file the first transaction stored in fields.
 */
package org.alfresco.repo.sync.service;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;

class SiteFileRemoveChildWork implements AuthenticationUtil.RunAsWork<NodeRef>
{
    NodeRef secondaryAssocFolder;

    NodeRef childFile;

    final String siteId;

    final String fileName;

    /**
     * Filled during doWork because the return value is the folder; the caller uses it to match
     * events of the removal transaction only.
     */
    final StringBuilder transactionId;

    final DeviceSyncServiceIntegrationTest integrationTest;

    SiteFileRemoveChildWork(DeviceSyncServiceIntegrationTest integrationTest, String siteId, String fileName, StringBuilder transactionId)
    {
        this.integrationTest = integrationTest;
        this.siteId = siteId;
        this.fileName = fileName;
        this.transactionId = transactionId;
    }

    @Override
    public NodeRef doWork() throws Exception
    {
        // creating the node hierarchy and adding the child association
        integrationTest.transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<Void>()
        {
            @Override
            public Void execute() throws Throwable
            {
                integrationTest.siteService.createSite("", siteId, siteId, siteId, SiteVisibility.PUBLIC);

                NodeRef primaryAssocFolder = integrationTest.siteService.createContainer(siteId, "primaryAssocFolder", ContentModel.TYPE_FOLDER, null);
                secondaryAssocFolder = integrationTest.siteService.createContainer(siteId, "secondaryAssocFolder", ContentModel.TYPE_FOLDER, null);

                childFile = integrationTest.fileFolderService.create(primaryAssocFolder, fileName, ContentModel.TYPE_CONTENT).getNodeRef();

                // Added in the setup transaction, so the second transaction holds nothing but the
                // removal.
                integrationTest.nodeService.addChild(secondaryAssocFolder, childFile, ContentModel.ASSOC_CONTAINS,
                            QName.createQName("http://www.alfresco.org/model/content/1.0", fileName));

                return null;
            }
        });

        // removing the child association
        // the transaction id is recorded so the resulting events can be matched
        integrationTest.transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<Void>()
        {
            @Override
            public Void execute() throws Throwable
            {
                // Taken inside this callback so it identifies the removal transaction rather than
                // the setup one.
                transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                // Remove the secondary child association
                integrationTest.nodeService.removeChild(secondaryAssocFolder, childFile);
                return null;
            }
        });

        return secondaryAssocFolder;
    }
}
