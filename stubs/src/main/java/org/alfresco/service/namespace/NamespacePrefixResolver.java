// Stand-in for the host's NamespacePrefixResolver: maps namespace prefixes to URIs.
package org.alfresco.service.namespace;

public interface NamespacePrefixResolver
{
    String getNamespaceURI(String prefix) throws NamespaceException;
}
