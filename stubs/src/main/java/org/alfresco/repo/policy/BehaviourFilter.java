// Stand-in for the host's BehaviourFilter: switches the behaviours bound to a class off for the
// current thread until switched on again.
package org.alfresco.repo.policy;

import org.alfresco.service.namespace.QName;

public interface BehaviourFilter
{
    void disableBehaviour(QName className);

    void enableBehaviour(QName className);

    /** False while the behaviours bound to this class are switched off. */
    boolean isEnabled(QName className);
}
