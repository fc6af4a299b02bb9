// Stand-in for the host's person service: people are cm:person nodes below sys:system/sys:people,
// created there on first use.
package org.alfresco.repo.stubs;

import static org.alfresco.model.ContentModel.*;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.NoSuchPersonException;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;

public class PersonServiceImpl implements PersonService
{
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) { this.nodeService = nodeService; }

    /** sys:system/sys:people below the SpacesStore root. Locks the node store, as its changes do. */
    public NodeRef getPeopleContainer()
    {
        synchronized (nodeService)
        {
            NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
            return container(container(root, "system"), "people");
        }
    }

    private NodeRef container(NodeRef parent, String name)
    {
        QName qname = QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, name);
        List<ChildAssociationRef> found = nodeService.getChildAssocs(parent, RegexQNamePattern.MATCH_ALL, qname);
        if (!found.isEmpty())
        {
            return found.get(0).getChildRef();
        }
        Map<QName, Serializable> properties = new HashMap<>();
        properties.put(PROP_NAME, name);
        return nodeService.createNode(parent, ASSOC_CHILDREN, qname, TYPE_CONTAINER, properties).getChildRef();
    }

    private NodeRef find(String userName)
    {
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(getPeopleContainer()))
        {
            // User names are compared case-sensitively here, while the host's person service by
            // default matches user names regardless of case.
            if (userName != null && userName.equals(nodeService.getProperty(assoc.getChildRef(), PROP_USERNAME)))
            {
                return assoc.getChildRef();
            }
        }
        return null;
    }

    @Override
    public NodeRef getPerson(String userName) { return getPerson(userName, false); }

    @Override
    public NodeRef getPerson(String userName, boolean autoCreateHomeFolderAndMissingPersonIfAllowed)
    {
        // The flag is ignored, so a missing person always throws here. The host's service can
        // create the missing person and home folder when asked and when its configuration allows
        // that.
        NodeRef person = find(userName);
        if (person == null)
        {
            throw new NoSuchPersonException(userName);
        }
        return person;
    }

    @Override
    public PersonInfo getPerson(NodeRef personRef)
    {
        if (!nodeService.exists(personRef) || !TYPE_PERSON.equals(nodeService.getType(personRef)))
        {
            throw new NoSuchPersonException(String.valueOf(personRef));
        }
        Map<QName, Serializable> properties = nodeService.getProperties(personRef);
        return new PersonInfo(personRef, (String) properties.get(PROP_USERNAME), (String) properties.get(PROP_FIRSTNAME),
                (String) properties.get(PROP_LASTNAME));
    }

    @Override
    public boolean personExists(String userName) { return find(userName) != null; }

    @Override
    public NodeRef createPerson(Map<QName, Serializable> properties)
    {
        String userName = (String) properties.get(PROP_USERNAME);
        if (userName == null || userName.isEmpty())
        {
            throw new IllegalArgumentException("A person needs a user name");
        }
        synchronized (nodeService)
        {
            if (personExists(userName))
            {
                throw new IllegalArgumentException("Person already exists: " + userName);
            }
            QName assocQName = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(userName));
            return nodeService.createNode(getPeopleContainer(), ASSOC_CHILDREN, assocQName, TYPE_PERSON, properties).getChildRef();
        }
    }

    @Override
    public void setPersonProperties(String userName, Map<QName, Serializable> properties)
    {
        Map<QName, Serializable> update = new HashMap<>(properties);
        update.put(PROP_USERNAME, userName);
        nodeService.addProperties(getPerson(userName), update);
    }

    @Override
    public Set<NodeRef> getAllPeople()
    {
        Set<NodeRef> people = new LinkedHashSet<>();
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(getPeopleContainer()))
        {
            if (TYPE_PERSON.equals(nodeService.getType(assoc.getChildRef())))
            {
                people.add(assoc.getChildRef());
            }
        }
        return people;
    }
}
