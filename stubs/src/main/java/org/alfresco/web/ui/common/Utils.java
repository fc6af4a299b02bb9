// Stand-in for the host's Utils of the web client: error messages for the page.
package org.alfresco.web.ui.common;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

public final class Utils
{
    private Utils()
    {
    }

    public static void addErrorMessage(String msg)
    {
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg));
    }
}
