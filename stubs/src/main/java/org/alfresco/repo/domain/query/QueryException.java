// Stand-in for the host's QueryException: a database query that failed.
package org.alfresco.repo.domain.query;

import org.alfresco.error.AlfrescoRuntimeException;

public class QueryException extends AlfrescoRuntimeException
{
    private static final long serialVersionUID = 1L;

    public QueryException(String msg, Throwable cause) { super(msg, cause); }
}
