// Stand-in for the host's DictionaryService: the content model's class hierarchy.
package org.alfresco.service.cmr.dictionary;

import java.util.Collection;

import org.alfresco.service.namespace.QName;

public interface DictionaryService
{
    /** The type and the types derived from it (all levels below when recursive, else its children). */
    Collection<QName> getSubTypes(QName superType, boolean follow);

    boolean isSubClass(QName className, QName ofClassName);
}
