// Stand-in for the host's file folder service: files and folders found by cm:name among a folder's
// children and created below it by cm:contains.
package org.alfresco.repo.stubs;

import static org.alfresco.model.ContentModel.*;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.service.cmr.model.FileExistsException;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.model.FileNotFoundException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class FileFolderServiceImpl implements FileFolderService
{
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) { this.nodeService = nodeService; }

    private static final class Info implements FileInfo
    {
        private final NodeRef nodeRef;
        private final String name;
        private final QName type;

        Info(NodeRef nodeRef, String name, QName type)
        {
            this.nodeRef = nodeRef;
            this.name = name;
            this.type = type;
        }

        @Override public NodeRef getNodeRef() { return nodeRef; }
        @Override public String getName() { return name; }
        @Override public QName getType() { return type; }
        @Override public boolean isFolder() { return ModelClasses.isSubClass(type, TYPE_FOLDER); }
        @Override public String toString() { return "FileInfo[name=" + name + ", nodeRef=" + nodeRef + "]"; }
    }

    private FileInfo getFileInfo(NodeRef nodeRef)
    {
        return nodeService.exists(nodeRef) ? new Info(nodeRef, (String) nodeService.getProperty(nodeRef, PROP_NAME), nodeService.getType(nodeRef)) : null;
    }

    @Override
    public FileInfo create(NodeRef parentNodeRef, String name, QName typeQName) throws FileExistsException
    {
        if (searchSimple(parentNodeRef, name) != null)
        {
            throw new FileExistsException(name);
        }
        Map<QName, Serializable> properties = new HashMap<>();
        properties.put(PROP_NAME, name);
        QName assocQName = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name));
        return getFileInfo(nodeService.createNode(parentNodeRef, ASSOC_CONTAINS, assocQName, typeQName, properties).getChildRef());
    }

    @Override
    public FileInfo rename(NodeRef fileFolderRef, String newName) throws FileExistsException, FileNotFoundException
    {
        if (!nodeService.exists(fileFolderRef))
        {
            throw new FileNotFoundException(String.valueOf(fileFolderRef));
        }
        NodeRef parent = nodeService.getPrimaryParent(fileFolderRef).getParentRef();
        NodeRef sameName = parent == null ? null : searchSimple(parent, newName);
        if (sameName != null && !sameName.equals(fileFolderRef))
        {
            throw new FileExistsException(newName);
        }
        nodeService.setProperty(fileFolderRef, PROP_NAME, newName);
        return getFileInfo(fileFolderRef);
    }

    @Override
    public NodeRef searchSimple(NodeRef contextNodeRef, String name)
    {
        // Compares cm:name exactly and over every child association type; the real service looks
        // only among cm:contains children and ignores case.
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(contextNodeRef))
        {
            if (name.equals(nodeService.getProperty(assoc.getChildRef(), PROP_NAME)))
            {
                return assoc.getChildRef();
            }
        }
        return null;
    }

    @Override
    public FileInfo resolveNamePath(NodeRef rootNodeRef, List<String> pathElements) throws FileNotFoundException
    {
        NodeRef current = rootNodeRef;
        for (String name : pathElements)
        {
            current = searchSimple(current, name);
            if (current == null)
            {
                throw new FileNotFoundException(String.join("/", pathElements));
            }
        }
        return getFileInfo(current);
    }
}
