/*
 * Sets up a site whose file lives in one folder and then gains a second parent folder, for tests
 * of the events raised by adding a secondary child association. doWork runs two transactions. The
 * first creates the public site, two containers and the file, and stores the secondary folder and
 * the file in fields. The second reads those fields, appends its own transaction id to the
 * caller's StringBuilder and links the file under the secondary folder.
 */
package org.alfresco.repo.sync.service;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;

class SiteFileAddChildWork implements AuthenticationUtil.RunAsWork<NodeRef>
{
    NodeRef secondaryAssocFolder;

    NodeRef childFile;

    final String siteId;

    final String fileName;

    /**
     * Filled during doWork because the return value is already the folder; the caller reads it
     * afterwards to pick out events of the second transaction.
     */
    final StringBuilder transactionId;

    final DeviceSyncServiceIntegrationTest integrationTest;

    SiteFileAddChildWork(DeviceSyncServiceIntegrationTest integrationTest, String siteId, String fileName, StringBuilder transactionId)
    {
        this.integrationTest = integrationTest;
        this.siteId = siteId;
        this.fileName = fileName;
        this.transactionId = transactionId;
    }

    @Override
    public NodeRef doWork() throws Exception
    {
        // creating the node hierarchy
        integrationTest.transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<Void>()
        {
            @Override
            public Void execute() throws Throwable
            {
                integrationTest.siteService.createSite("", siteId, siteId, siteId, SiteVisibility.PUBLIC);

                NodeRef primaryAssocFolder = integrationTest.siteService.createContainer(siteId, "primaryAssocFolder", ContentModel.TYPE_FOLDER, null);
                secondaryAssocFolder = integrationTest.siteService.createContainer(siteId, "secondaryAssocFolder", ContentModel.TYPE_FOLDER, null);

                // The file's primary parent is the first folder; the second folder becomes a
                // parent only in the next transaction.
                childFile = integrationTest.fileFolderService.create(primaryAssocFolder, fileName, ContentModel.TYPE_CONTENT).getNodeRef();

                return null;
            }
        });

        // populating the secondary association
        // the transaction id is recorded so the resulting events can be matched
        integrationTest.transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<Void>()
        {
            @Override
            public Void execute() throws Throwable
            {
                // Read inside this callback so it is the second transaction's id, which sets its
                // events apart from those of the setup transaction.
                transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                // Add the secondary child association
                integrationTest.nodeService.addChild(secondaryAssocFolder, childFile, ContentModel.ASSOC_CONTAINS,
                            QName.createQName("http://www.alfresco.org/model/content/1.0", fileName));
                return null;
            }
        });

        return secondaryAssocFolder;
    }
}
