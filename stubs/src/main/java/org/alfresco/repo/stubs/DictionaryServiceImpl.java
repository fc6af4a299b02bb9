// Stand-in for the host's dictionary service: answers from ModelClasses.
package org.alfresco.repo.stubs;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.namespace.QName;

public class DictionaryServiceImpl implements DictionaryService
{
    @Override
    public Collection<QName> getSubTypes(QName superType, boolean follow)
    {
        Set<QName> result = new LinkedHashSet<>();
        result.add(superType);
        // May also return aspects; the real service returns types only.
        result.addAll(ModelClasses.getSubClasses(superType, follow));
        return result;
    }

    @Override
    public boolean isSubClass(QName className, QName ofClassName) { return ModelClasses.isSubClass(className, ofClassName); }
}
