// Stand-in for the host's BaseActionEvaluator: decides whether an action is shown for a node.
package org.alfresco.web.action.evaluator;

import java.io.Serializable;

import org.alfresco.web.bean.repository.Node;

public abstract class BaseActionEvaluator implements Serializable
{
    private static final long serialVersionUID = 1L;

    public abstract boolean evaluate(Node node);
}
