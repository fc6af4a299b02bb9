// Stand-in for the host's Application helper of the web client: messages, the wizard manager and the
// web client config, as the started web client (org.alfresco.web.stubs.WebClient) holds them.
package org.alfresco.web.app;

import javax.faces.context.FacesContext;

import org.alfresco.config.ConfigService;
import org.alfresco.web.app.servlet.FacesHelper;
import org.alfresco.web.bean.repository.Repository;
import org.alfresco.web.bean.wizard.WizardManager;
import org.alfresco.web.config.ClientConfigElement;
import org.alfresco.web.stubs.WebClient;

public final class Application
{
    private Application()
    {
    }

    /** The message of the key from the message bundles, or "$$key$$" if none has it. */
    public static String getMessage(FacesContext context, String msg)
    {
        return WebClient.get(context).getMessage(context, msg);
    }

    public static WizardManager getWizardManager()
    {
        return (WizardManager) FacesHelper.getManagedBean(FacesContext.getCurrentInstance(), WizardManager.BEAN_NAME);
    }

    public static ClientConfigElement getClientConfig(FacesContext context)
    {
        return WebClient.get(context).getClientConfig();
    }

    /** The path of company home, where the web client's spaces start. */
    public static String getRootPath(FacesContext context)
    {
        return Repository.COMPANY_HOME_PATH;
    }

    public static ConfigService getConfigService(FacesContext context)
    {
        return WebClient.get(context);
    }
}
