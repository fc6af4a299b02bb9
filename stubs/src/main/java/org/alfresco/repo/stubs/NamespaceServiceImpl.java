// Stand-in for the host's namespace service: one registry of prefixes and URIs for the whole process,
// filled with the host's own namespaces; parts register theirs with registerNamespace.
package org.alfresco.repo.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.namespace.NamespaceException;
import org.alfresco.service.namespace.NamespaceService;

public class NamespaceServiceImpl implements NamespaceService
{
    private static final Map<String, String> URIS = new ConcurrentHashMap<>();

    static
    {
        URIS.put(DEFAULT_PREFIX, DEFAULT_URI);
        URIS.put(ALFRESCO_PREFIX, ALFRESCO_URI);
        URIS.put(SYSTEM_MODEL_PREFIX, SYSTEM_MODEL_1_0_URI);
        URIS.put(CONTENT_MODEL_PREFIX, CONTENT_MODEL_1_0_URI);
        URIS.put(APP_MODEL_PREFIX, APP_MODEL_1_0_URI);
    }

    /** The first (in alphabetical order) prefix registered for the URI, or null. */
    public static String prefixOf(String uri)
    {
        return URIS.entrySet().stream().filter(e -> e.getValue().equals(uri)).map(Map.Entry::getKey).sorted().findFirst().orElse(null);
    }

    /** Spring setter: extra prefix to URI mappings. */
    public void setNamespaces(Map<String, String> namespaces)
    {
        namespaces.forEach(this::registerNamespace);
    }

    @Override
    public void registerNamespace(String prefix, String uri) { URIS.put(prefix, uri); }

    @Override
    public String getNamespaceURI(String prefix)
    {
        String uri = URIS.get(prefix);
        if (uri == null)
        {
            throw new NamespaceException("Namespace prefix " + prefix + " is not mapped to a namespace URI");
        }
        return uri;
    }
}
