// Stand-in for the host's JavaBehaviour: a behaviour that calls the named method of an object.
package org.alfresco.repo.policy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class JavaBehaviour implements Behaviour
{
    private final Object instance;
    private final String method;
    private volatile boolean enabled = true;

    public JavaBehaviour(Object instance, String method)
    {
        this.instance = instance;
        this.method = method;
    }

    /** Any call on the returned policy interface calls the named method with the same arguments. */
    @Override
    public <T> T getInterface(Class<T> policy)
    {
        return policy.cast(Proxy.newProxyInstance(policy.getClassLoader(), new Class<?>[] { policy }, (proxy, called, args) -> {
            if (called.getDeclaringClass() == Object.class)
            {
                return called.getName().equals("equals") ? proxy == args[0] : called.invoke(this, args);
            }
            // The named method runs even after disable(). Alfresco's JavaBehaviour skips a
            // disabled behaviour and switches it off while its method runs.
            Method target = find(called.getParameterCount());
            try
            {
                return target.invoke(instance, args);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        }));
    }

    private Method find(int parameterCount)
    {
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(method) && m.getParameterCount() == parameterCount)
                {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalStateException("No method " + method + " with " + parameterCount + " parameters in " + instance.getClass());
    }

    @Override
    public void disable() { enabled = false; }

    @Override
    public void enable() { enabled = true; }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public String toString() { return "Java method[class=" + instance.getClass().getName() + ", method=" + method + "]"; }
}
