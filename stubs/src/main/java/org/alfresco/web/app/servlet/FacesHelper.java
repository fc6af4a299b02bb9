// Stand-in for the host's FacesHelper: finds a managed bean by name, as the JSF variable resolver does.
package org.alfresco.web.app.servlet;

import javax.faces.context.FacesContext;

import org.alfresco.web.stubs.WebClient;

public final class FacesHelper
{
    private FacesHelper()
    {
    }

    /** The bean in the request, session or application scope, a new managed bean, or a Spring bean; else null. */
    public static Object getManagedBean(FacesContext context, String name)
    {
        return WebClient.get(context).getManagedBean(context, name);
    }
}
