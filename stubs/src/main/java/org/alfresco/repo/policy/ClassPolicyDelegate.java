// Stand-in for the host's ClassPolicyDelegate: hands out the policy that calls every behaviour bound
// to the given classes (or to a class they derive from), as the behaviours are bound at call time.
package org.alfresco.repo.policy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.BiFunction;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public class ClassPolicyDelegate<P extends ClassPolicy>
{
    private final Class<P> policyClass;
    private final BiFunction<NodeRef, Set<QName>, Collection<Behaviour>> behaviours;

    public ClassPolicyDelegate(Class<P> policyClass, BiFunction<NodeRef, Set<QName>, Collection<Behaviour>> behaviours)
    {
        this.policyClass = policyClass;
        this.behaviours = behaviours;
    }

    public P get(QName classQName) { return get(null, Collections.singleton(classQName)); }

    public P get(Set<QName> classQNames) { return get(null, classQNames); }

    public P get(NodeRef nodeRef, QName classQName) { return get(nodeRef, Collections.singleton(classQName)); }

    public P get(NodeRef nodeRef, Set<QName> classQNames)
    {
        return policyClass.cast(Proxy.newProxyInstance(policyClass.getClassLoader(), new Class<?>[] { policyClass }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
            {
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
            }
            for (Behaviour behaviour : behaviours.apply(nodeRef, classQNames))
            {
                try
                {
                    method.invoke(behaviour.getInterface(policyClass), args);
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
            }
            return null;
        }));
    }
}
