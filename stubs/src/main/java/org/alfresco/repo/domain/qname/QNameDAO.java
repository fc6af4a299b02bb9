// Stand-in for the host's QNameDAO: the database ids of qualified names.
package org.alfresco.repo.domain.qname;

import java.util.Set;

import org.alfresco.service.namespace.QName;

public interface QNameDAO
{
    /** The ids of the names; names without an id are left out, or given one when create is true. */
    Set<Long> convertQNamesToIds(Set<QName> qnames, boolean create);
}
