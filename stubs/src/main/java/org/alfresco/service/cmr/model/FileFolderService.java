// Stand-in for the host's FileFolderService: files and folders named by cm:name below cm:contains.
package org.alfresco.service.cmr.model;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface FileFolderService
{
    FileInfo create(NodeRef parentNodeRef, String name, QName typeQName) throws FileExistsException;

    FileInfo rename(NodeRef fileFolderRef, String newName) throws FileExistsException, FileNotFoundException;

    /** The child of the context node that has the name, or null. */
    NodeRef searchSimple(NodeRef contextNodeRef, String name);

    /** Follows the names down from the root; no names give the root itself. */
    FileInfo resolveNamePath(NodeRef rootNodeRef, List<String> pathElements) throws FileNotFoundException;
}
