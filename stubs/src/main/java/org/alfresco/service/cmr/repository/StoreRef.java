// Stand-in for the host's StoreRef: a store named by protocol and identifier, "workspace://SpacesStore".
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

public final class StoreRef implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final String URI_FILLER = "://";
    public static final String PROTOCOL_WORKSPACE = "workspace";
    public static final StoreRef STORE_REF_WORKSPACE_SPACESSTORE = new StoreRef(PROTOCOL_WORKSPACE, "SpacesStore");

    private final String protocol;
    private final String identifier;

    public StoreRef(String protocol, String identifier)
    {
        if (protocol == null || identifier == null)
        {
            throw new IllegalArgumentException("A store needs a protocol and an identifier");
        }
        this.protocol = protocol;
        this.identifier = identifier;
    }

    public StoreRef(String string)
    {
        this(part(string, 0), part(string, 1));
    }

    private static String part(String string, int index)
    {
        int at = string.indexOf(URI_FILLER);
        if (at < 0)
        {
            // Text without "://" gives IllegalArgumentException in this stub, unlike Alfresco's
            // StoreRef, which throws AlfrescoRuntimeException.
            throw new IllegalArgumentException("Invalid store reference: " + string);
        }
        return index == 0 ? string.substring(0, at) : string.substring(at + URI_FILLER.length());
    }

    public String getProtocol() { return protocol; }

    public String getIdentifier() { return identifier; }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof StoreRef && protocol.equals(((StoreRef) o).protocol) && identifier.equals(((StoreRef) o).identifier);
    }

    @Override
    public int hashCode() { return protocol.hashCode() * 31 + identifier.hashCode(); }

    @Override
    public String toString() { return protocol + URI_FILLER + identifier; }
}
