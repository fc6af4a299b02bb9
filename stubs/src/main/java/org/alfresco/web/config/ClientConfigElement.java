// Stand-in for the host's ClientConfigElement: the "client" element of the web client config.
package org.alfresco.web.config;

import org.alfresco.config.ConfigElement;

public class ClientConfigElement extends ConfigElement
{
    public static final String CONFIG_ELEMENT_ID = "client";

    public ClientConfigElement()
    {
        super(CONFIG_ELEMENT_ID);
    }

    /** The path of the users' default home space, e.g. "/app:company_home/app:user_homes". */
    public String getDefaultHomeSpacePath() { return getChildValue("default-home-space-path"); }

    /** The permission given to everyone on a new user's home space. */
    public String getHomeSpacePermission() { return getChildValue("home-space-permission"); }
}
