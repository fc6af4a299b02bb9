// Stand-in for the host's BaseDialogBean: the managed bean behind a dialog. The dialog's buttons call
// finish (which runs finishImpl once, in a transaction) and cancel.
package org.alfresco.web.bean.dialog;

import java.io.Serializable;
import java.util.Map;

import javax.faces.context.FacesContext;

import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.web.app.Application;
import org.alfresco.web.bean.repository.Repository;
import org.alfresco.web.ui.common.Utils;

public abstract class BaseDialogBean implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The outcome that closes the dialog or wizard. */
    protected static final String CLOSE_OUTCOME = "dialog:close";

    protected Map<String, String> parameters;

    /** Set while finish runs and after it; a second click on the finish button then does nothing. */
    protected boolean isFinished = false;

    private transient SearchService searchService;
    private transient NamespaceService namespaceService;

    /** Called by the web client each time the dialog opens, with the dialog's parameters. */
    public void init(Map<String, String> parameters)
    {
        this.parameters = parameters;
        this.isFinished = false;
    }

    /** Runs finishImpl in a transaction; an error is shown as a message and the dialog stays open. */
    public String finish()
    {
        FacesContext context = FacesContext.getCurrentInstance();
        if (isFinished)
        {
            return null;
        }
        isFinished = true;
        try
        {
            return Repository.getServiceRegistry(context).getTransactionService().getRetryingTransactionHelper()
                    .doInTransaction(() -> finishImpl(context, CLOSE_OUTCOME));
        }
        catch (RuntimeException e)
        {
            isFinished = false;
            Utils.addErrorMessage(Application.getMessage(context, "error_generic") + " " + e.getMessage());
            return null;
        }
    }

    protected abstract String finishImpl(FacesContext context, String outcome) throws Exception;

    public String cancel()
    {
        return CLOSE_OUTCOME;
    }

    public String getCancelButtonLabel()
    {
        return Application.getMessage(FacesContext.getCurrentInstance(), "cancel");
    }

    public String getFinishButtonLabel()
    {
        return Application.getMessage(FacesContext.getCurrentInstance(), "ok");
    }

    public SearchService getSearchService()
    {
        if (searchService == null)
        {
            searchService = Repository.getServiceRegistry(FacesContext.getCurrentInstance()).getSearchService();
        }
        return searchService;
    }

    public void setSearchService(SearchService searchService) { this.searchService = searchService; }

    public NamespaceService getNamespaceService()
    {
        if (namespaceService == null)
        {
            namespaceService = Repository.getServiceRegistry(FacesContext.getCurrentInstance()).getNamespaceService();
        }
        return namespaceService;
    }

    public void setNamespaceService(NamespaceService namespaceService) { this.namespaceService = namespaceService; }
}
