// Stand-in for the host's PersonService: people kept as cm:person nodes with their properties.
package org.alfresco.service.cmr.security;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface PersonService
{
    class PersonInfo
    {
        private final NodeRef nodeRef;
        private final String userName;
        private final String firstName;
        private final String lastName;

        public PersonInfo(NodeRef nodeRef, String userName, String firstName, String lastName)
        {
            this.nodeRef = nodeRef;
            this.userName = userName;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public NodeRef getNodeRef() { return nodeRef; }
        public String getUserName() { return userName; }
        public String getFirstName() { return firstName; }
        public String getLastName() { return lastName; }
    }

    /** The person's node; NoSuchPersonException if there is none. */
    NodeRef getPerson(String userName);

    /** As getPerson(userName): missing people are never created here. */
    NodeRef getPerson(String userName, boolean autoCreateHomeFolderAndMissingPersonIfAllowed);

    PersonInfo getPerson(NodeRef personRef);

    boolean personExists(String userName);

    /** Creates the person from its properties, which hold cm:userName. */
    NodeRef createPerson(Map<QName, Serializable> properties);

    /** Sets the given properties on the person; the user name stays. */
    void setPersonProperties(String userName, Map<QName, Serializable> properties);

    Set<NodeRef> getAllPeople();
}
