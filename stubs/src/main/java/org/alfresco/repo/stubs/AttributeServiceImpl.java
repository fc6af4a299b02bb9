// Stand-in for the host's attribute service: values in memory, keyed by their key path.
package org.alfresco.repo.stubs;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.cmr.attributes.AttributeService;

public class AttributeServiceImpl implements AttributeService
{
    private final Map<List<Serializable>, Serializable> values = new ConcurrentHashMap<>();

    @Override
    public Serializable getAttribute(Serializable... keys) { return values.get(List.of(keys)); }

    @Override
    public void setAttribute(Serializable value, Serializable... keys) { values.put(List.of(keys), value); }
}
