// Stand-in for the host's behaviour filter: per-thread counts of how often behaviours were switched off.
package org.alfresco.repo.stubs;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.service.namespace.QName;

public class BehaviourFilterImpl implements BehaviourFilter
{
    private final ThreadLocal<Map<QName, Integer>> disabled = ThreadLocal.withInitial(HashMap::new);

    @Override
    public void disableBehaviour(QName className) { disabled.get().merge(className, 1, Integer::sum); }

    @Override
    public void enableBehaviour(QName className) { disabled.get().computeIfPresent(className, (k, n) -> n > 1 ? n - 1 : null); }

    @Override
    public boolean isEnabled(QName className) { return !disabled.get().containsKey(className); }
}
