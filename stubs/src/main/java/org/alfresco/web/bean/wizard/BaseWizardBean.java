// Stand-in for the host's BaseWizardBean: the managed bean behind a wizard; the wizard manager calls
// next and back as it moves between the steps.
package org.alfresco.web.bean.wizard;

import javax.faces.context.FacesContext;

import org.alfresco.web.app.Application;
import org.alfresco.web.bean.dialog.BaseDialogBean;

public abstract class BaseWizardBean extends BaseDialogBean
{
    private static final long serialVersionUID = 1L;

    public String next()
    {
        return null;
    }

    public String back()
    {
        return null;
    }

    @Override
    public String getFinishButtonLabel()
    {
        return Application.getMessage(FacesContext.getCurrentInstance(), "finish");
    }
}
