// Stand-in for the host's QName DAO: ids handed out in order as names are first stored.
package org.alfresco.repo.stubs;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.service.namespace.QName;

public class QNameDAOImpl implements QNameDAO
{
    private final Map<QName, Long> ids = new ConcurrentHashMap<>();
    private final AtomicLong next = new AtomicLong(1);

    @Override
    public Set<Long> convertQNamesToIds(Set<QName> qnames, boolean create)
    {
        Set<Long> result = new LinkedHashSet<>();
        for (QName qname : qnames)
        {
            Long id = create ? ids.computeIfAbsent(qname, q -> next.getAndIncrement()) : ids.get(qname);
            if (id != null)
            {
                result.add(id);
            }
        }
        return result;
    }
}
