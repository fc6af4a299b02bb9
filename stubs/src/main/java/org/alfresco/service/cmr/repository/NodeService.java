// Stand-in for the host's NodeService: nodes with type, properties, aspects, child and peer associations.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.QNamePattern;

public interface NodeService
{
    StoreRef createStore(String protocol, String identifier);

    boolean exists(StoreRef storeRef);

    NodeRef getRootNode(StoreRef storeRef);

    boolean exists(NodeRef nodeRef);

    ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName, QName nodeTypeQName);

    ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName, QName nodeTypeQName,
            Map<QName, Serializable> properties);

    /** Deletes the node, its primary children below it, and every association they have. */
    void deleteNode(NodeRef nodeRef);

    QName getType(NodeRef nodeRef);

    Serializable getProperty(NodeRef nodeRef, QName qname);

    Map<QName, Serializable> getProperties(NodeRef nodeRef);

    void setProperty(NodeRef nodeRef, QName qname, Serializable value);

    void addProperties(NodeRef nodeRef, Map<QName, Serializable> properties);

    void addAspect(NodeRef nodeRef, QName aspectTypeQName, Map<QName, Serializable> aspectProperties);

    boolean hasAspect(NodeRef nodeRef, QName aspectTypeQName);

    List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef);

    List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern, QNamePattern qnamePattern);

    List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern, QNamePattern qnamePattern, boolean preload);

    int countChildAssocs(NodeRef nodeRef, boolean isPrimary);

    List<ChildAssociationRef> getParentAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern, QNamePattern qnamePattern);

    ChildAssociationRef getPrimaryParent(NodeRef nodeRef);

    AssociationRef createAssociation(NodeRef sourceRef, NodeRef targetRef, QName assocTypeQName);

    void removeAssociation(NodeRef sourceRef, NodeRef targetRef, QName assocTypeQName);

    List<AssociationRef> getTargetAssocs(NodeRef sourceRef, QNamePattern qnamePattern);

    List<AssociationRef> getSourceAssocs(NodeRef targetRef, QNamePattern qnamePattern);

    Path getPath(NodeRef nodeRef);
}
