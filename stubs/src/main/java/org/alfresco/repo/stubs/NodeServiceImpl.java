// Stand-in for the host's node service: an in-memory node store, locked as a whole on this object.
// Nodes get cm:created, cm:creator, cm:modified and cm:modifier; the node policies fire for the node's
// type and aspects; every change is recorded in the running transaction (see TransactionServiceImpl)
// for the commit hooks.
package org.alfresco.repo.stubs;

import static org.alfresco.model.ContentModel.*;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.alfresco.repo.node.NodeServicePolicies.BeforeDeleteNodePolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnAddAspectPolicy;
import org.alfresco.repo.policy.ClassPolicyDelegate;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.InvalidNodeRefException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.QNamePattern;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.alfresco.util.GUID;

public class NodeServiceImpl implements NodeService
{
    private static final class Node
    {
        final NodeRef ref;
        final QName type;
        final Map<QName, Serializable> properties = new LinkedHashMap<>();
        final Set<QName> aspects = new LinkedHashSet<>();
        final List<ChildAssociationRef> parents = new ArrayList<>();
        final List<ChildAssociationRef> children = new ArrayList<>();
        final List<AssociationRef> targets = new ArrayList<>();
        final List<AssociationRef> sources = new ArrayList<>();

        Node(NodeRef ref, QName type)
        {
            this.ref = ref;
            this.type = type;
        }

        Set<QName> classes()
        {
            Set<QName> classes = new LinkedHashSet<>(aspects);
            classes.add(type);
            return classes;
        }
    }

    private final Map<NodeRef, Node> nodes = new HashMap<>();
    private final Map<StoreRef, NodeRef> roots = new LinkedHashMap<>();
    private TransactionServiceImpl transactionService;
    private ClassPolicyDelegate<BeforeDeleteNodePolicy> beforeDeleteNodeDelegate;
    private ClassPolicyDelegate<OnAddAspectPolicy> onAddAspectDelegate;

    public void setPolicyComponent(PolicyComponent policyComponent)
    {
        beforeDeleteNodeDelegate = policyComponent.registerClassPolicy(BeforeDeleteNodePolicy.class);
        onAddAspectDelegate = policyComponent.registerClassPolicy(OnAddAspectPolicy.class);
    }

    public void setTransactionService(TransactionServiceImpl transactionService) { this.transactionService = transactionService; }

    private Node node(NodeRef nodeRef)
    {
        Node node = nodeRef == null ? null : nodes.get(nodeRef);
        if (node == null)
        {
            throw new InvalidNodeRefException("Node does not exist: " + nodeRef, nodeRef);
        }
        return node;
    }

    private void recordChange(NodeRef nodeRef, boolean deleted)
    {
        if (transactionService != null)
        {
            transactionService.nodeChanged(nodeRef, deleted);
        }
    }

    private static String currentUser()
    {
        String user = AuthenticationUtil.getRunAsUser();
        return user == null ? AuthenticationUtil.getSystemUserName() : user;
    }

    private void modified(Node node)
    {
        node.properties.put(PROP_MODIFIED, new Date());
        node.properties.put(PROP_MODIFIER, currentUser());
        recordChange(node.ref, false);
    }

    private Node newNode(StoreRef storeRef, QName type, Map<QName, Serializable> properties)
    {
        Node node = new Node(new NodeRef(storeRef, GUID.generate()), type);
        if (properties != null)
        {
            node.properties.putAll(properties);
        }
        Date now = new Date();
        // The auditable properties go on every node, whatever its type, and the cm:auditable
        // aspect is never added, unlike the real node service, which keeps them only on auditable
        // nodes.
        node.properties.putIfAbsent(PROP_CREATED, now);
        node.properties.putIfAbsent(PROP_CREATOR, currentUser());
        node.properties.putIfAbsent(PROP_MODIFIED, now);
        node.properties.putIfAbsent(PROP_MODIFIER, currentUser());
        nodes.put(node.ref, node);
        recordChange(node.ref, false);
        return node;
    }

    @Override
    public synchronized StoreRef createStore(String protocol, String identifier)
    {
        StoreRef storeRef = new StoreRef(protocol, identifier);
        if (roots.containsKey(storeRef))
        {
            // A repeated store gives IllegalArgumentException here; the real node service throws
            // StoreExistsException.
            throw new IllegalArgumentException("Store already exists: " + storeRef);
        }
        roots.put(storeRef, newNode(storeRef, TYPE_STOREROOT, null).ref);
        return storeRef;
    }

    @Override
    public synchronized boolean exists(StoreRef storeRef) { return roots.containsKey(storeRef); }

    @Override
    public synchronized NodeRef getRootNode(StoreRef storeRef)
    {
        NodeRef root = roots.get(storeRef);
        if (root == null)
        {
            // The real node service throws InvalidStoreRefException for an unknown store.
            throw new IllegalArgumentException("Store does not exist: " + storeRef);
        }
        return root;
    }

    @Override
    public synchronized boolean exists(NodeRef nodeRef) { return nodeRef != null && nodes.containsKey(nodeRef); }

    @Override
    public ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName, QName nodeTypeQName)
    {
        return createNode(parentRef, assocTypeQName, assocQName, nodeTypeQName, null);
    }

    @Override
    public synchronized ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName,
            QName nodeTypeQName, Map<QName, Serializable> properties)
    {
        Node parent = node(parentRef);
        // No node policies fire on create, and a sibling with the same cm:name is allowed, unlike
        // the real node service, which fires onCreateNode and rejects duplicate names.
        Node node = newNode(parentRef.getStoreRef(), nodeTypeQName, properties);
        ChildAssociationRef assoc = new ChildAssociationRef(assocTypeQName, parentRef, assocQName, node.ref, true, parent.children.size());
        parent.children.add(assoc);
        node.parents.add(assoc);
        return assoc;
    }

    @Override
    public synchronized void deleteNode(NodeRef nodeRef)
    {
        List<Node> doomed = new ArrayList<>();
        collect(node(nodeRef), doomed);
        for (Node node : doomed)
        {
            beforeDeleteNodeDelegate.get(node.ref, node.classes()).beforeDeleteNode(node.ref);
        }
        for (Node node : doomed)
        {
            // Nodes are removed outright: nothing goes to an archive store and onDeleteNode does
            // not fire, unlike the real node service.
            if (nodes.remove(node.ref) == null)
            {
                continue;
            }
            node.parents.forEach(a -> { Node n = nodes.get(a.getParentRef()); if (n != null) n.children.remove(a); });
            node.children.forEach(a -> { Node n = nodes.get(a.getChildRef()); if (n != null) n.parents.remove(a); });
            node.targets.forEach(a -> { Node n = nodes.get(a.getTargetRef()); if (n != null) n.sources.remove(a); });
            node.sources.forEach(a -> { Node n = nodes.get(a.getSourceRef()); if (n != null) n.targets.remove(a); });
            recordChange(node.ref, true);
        }
    }

    private void collect(Node node, List<Node> doomed)
    {
        doomed.add(node);
        for (ChildAssociationRef assoc : node.children)
        {
            if (assoc.isPrimary() && nodes.containsKey(assoc.getChildRef()))
            {
                collect(nodes.get(assoc.getChildRef()), doomed);
            }
        }
    }

    @Override
    public synchronized QName getType(NodeRef nodeRef) { return node(nodeRef).type; }

    @Override
    public synchronized Serializable getProperty(NodeRef nodeRef, QName qname) { return node(nodeRef).properties.get(qname); }

    @Override
    public synchronized Map<QName, Serializable> getProperties(NodeRef nodeRef) { return new HashMap<>(node(nodeRef).properties); }

    @Override
    public synchronized void setProperty(NodeRef nodeRef, QName qname, Serializable value)
    {
        Node node = node(nodeRef);
        // No onUpdateProperties or onUpdateNode policy fires here, unlike the real node service;
        // the same holds for addProperties.
        node.properties.put(qname, value);
        modified(node);
    }

    @Override
    public synchronized void addProperties(NodeRef nodeRef, Map<QName, Serializable> properties)
    {
        Node node = node(nodeRef);
        node.properties.putAll(properties);
        modified(node);
    }

    /** Fires onAddAspect when the aspect is new on the node. */
    @Override
    public synchronized void addAspect(NodeRef nodeRef, QName aspectTypeQName, Map<QName, Serializable> aspectProperties)
    {
        Node node = node(nodeRef);
        boolean added = node.aspects.add(aspectTypeQName);
        if (aspectProperties != null)
        {
            node.properties.putAll(aspectProperties);
        }
        modified(node);
        if (added)
        {
            // Only onAddAspect fires; beforeAddAspect never does, and the aspect's mandatory
            // aspects and default property values are not added, as the real node service would.
            onAddAspectDelegate.get(nodeRef, aspectTypeQName).onAddAspect(nodeRef, aspectTypeQName);
        }
    }

    @Override
    public synchronized boolean hasAspect(NodeRef nodeRef, QName aspectTypeQName) { return node(nodeRef).aspects.contains(aspectTypeQName); }

    private static <T> List<T> select(List<T> items, Predicate<T> test)
    {
        return items.stream().filter(test).collect(Collectors.toList());
    }

    private static Predicate<ChildAssociationRef> matching(QNamePattern typeQNamePattern, QNamePattern qnamePattern)
    {
        return a -> typeQNamePattern.isMatch(a.getTypeQName()) && qnamePattern.isMatch(a.getQName());
    }

    @Override
    public List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef)
    {
        return getChildAssocs(nodeRef, RegexQNamePattern.MATCH_ALL, RegexQNamePattern.MATCH_ALL);
    }

    @Override
    public synchronized List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern, QNamePattern qnamePattern)
    {
        return select(node(nodeRef).children, matching(typeQNamePattern, qnamePattern));
    }

    @Override
    public List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern, QNamePattern qnamePattern, boolean preload)
    {
        return getChildAssocs(nodeRef, typeQNamePattern, qnamePattern);
    }

    @Override
    public synchronized int countChildAssocs(NodeRef nodeRef, boolean isPrimary)
    {
        return select(node(nodeRef).children, a -> !isPrimary || a.isPrimary()).size();
    }

    @Override
    public synchronized List<ChildAssociationRef> getParentAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern, QNamePattern qnamePattern)
    {
        return select(node(nodeRef).parents, matching(typeQNamePattern, qnamePattern));
    }

    /** The primary parent association; for a store root one with no parent. */
    @Override
    public synchronized ChildAssociationRef getPrimaryParent(NodeRef nodeRef)
    {
        return node(nodeRef).parents.stream().filter(ChildAssociationRef::isPrimary).findFirst()
                .orElse(new ChildAssociationRef(null, null, null, nodeRef));
    }

    @Override
    public synchronized AssociationRef createAssociation(NodeRef sourceRef, NodeRef targetRef, QName assocTypeQName)
    {
        Node source = node(sourceRef);
        Node target = node(targetRef);
        AssociationRef assoc = new AssociationRef(sourceRef, assocTypeQName, targetRef);
        if (source.targets.contains(assoc))
        {
            // The real node service throws AssociationExistsException here.
            throw new IllegalArgumentException("Association already exists: " + assoc);
        }
        source.targets.add(assoc);
        target.sources.add(assoc);
        recordChange(sourceRef, false);
        return assoc;
    }

    /** Removes the association if there is one; ends that are gone are skipped. */
    @Override
    public synchronized void removeAssociation(NodeRef sourceRef, NodeRef targetRef, QName assocTypeQName)
    {
        AssociationRef assoc = new AssociationRef(sourceRef, assocTypeQName, targetRef);
        Node source = nodes.get(sourceRef);
        Node target = nodes.get(targetRef);
        if (source != null && source.targets.remove(assoc))
        {
            recordChange(sourceRef, false);
        }
        if (target != null)
        {
            target.sources.remove(assoc);
        }
    }

    @Override
    public synchronized List<AssociationRef> getTargetAssocs(NodeRef sourceRef, QNamePattern qnamePattern)
    {
        return select(node(sourceRef).targets, a -> qnamePattern.isMatch(a.getTypeQName()));
    }

    @Override
    public synchronized List<AssociationRef> getSourceAssocs(NodeRef targetRef, QNamePattern qnamePattern)
    {
        return select(node(targetRef).sources, a -> qnamePattern.isMatch(a.getTypeQName()));
    }

    /** The primary path from the store root. */
    @Override
    public synchronized Path getPath(NodeRef nodeRef)
    {
        List<ChildAssociationRef> assocs = new ArrayList<>();
        for (ChildAssociationRef assoc = getPrimaryParent(nodeRef); ; assoc = getPrimaryParent(assoc.getParentRef()))
        {
            assocs.add(0, assoc);
            if (assoc.getParentRef() == null)
            {
                break;
            }
        }
        Path path = new Path();
        assocs.forEach(a -> path.append(new Path.ChildAssocElement(a)));
        return path;
    }
}
