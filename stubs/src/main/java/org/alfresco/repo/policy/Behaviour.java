// Stand-in for the host's Behaviour: code that a policy calls, seen through the policy's interface.
package org.alfresco.repo.policy;

public interface Behaviour
{
    <T> T getInterface(Class<T> policy);

    void disable();

    void enable();

    boolean isEnabled();
}
