// Stand-in for the host's ApplicationModel: the application model names the parts use.
package org.alfresco.model;

import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public interface ApplicationModel
{
    QName ASPECT_UIFACETS = QName.createQName(NamespaceService.APP_MODEL_1_0_URI, "uifacets");
    QName PROP_ICON = QName.createQName(NamespaceService.APP_MODEL_1_0_URI, "icon");
}
