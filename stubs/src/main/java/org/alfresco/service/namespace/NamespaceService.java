// Stand-in for the host's NamespaceService: the host's namespace URIs and prefixes, and their registry.
package org.alfresco.service.namespace;

public interface NamespaceService extends NamespacePrefixResolver
{
    String DEFAULT_PREFIX = "";
    String DEFAULT_URI = "";
    String ALFRESCO_PREFIX = "alf";
    String ALFRESCO_URI = "http://www.alfresco.org";
    String SYSTEM_MODEL_PREFIX = "sys";
    String SYSTEM_MODEL_1_0_URI = "http://www.alfresco.org/model/system/1.0";
    String CONTENT_MODEL_PREFIX = "cm";
    String CONTENT_MODEL_1_0_URI = "http://www.alfresco.org/model/content/1.0";
    String APP_MODEL_PREFIX = "app";
    String APP_MODEL_1_0_URI = "http://www.alfresco.org/model/application/1.0";

    void registerNamespace(String prefix, String uri);
}
