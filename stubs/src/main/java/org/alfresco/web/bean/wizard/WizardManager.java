// Stand-in for the host's WizardManager: the open wizard's bean and its current step. The wizard's
// buttons call next, back, finish and cancel here.
package org.alfresco.web.bean.wizard;

import java.io.Serializable;
import java.util.List;

public class WizardManager implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The session-scoped bean name under which the web client keeps the manager. */
    public static final String BEAN_NAME = "WizardManager";

    private final BaseWizardBean bean;
    private final List<String> steps;
    private int step;

    public WizardManager(BaseWizardBean bean, List<String> steps)
    {
        this.bean = bean;
        this.steps = steps;
    }

    public BaseWizardBean getBean() { return bean; }

    public String getCurrentStepName() { return steps.get(step); }

    /** Moves to the next step, if any, and tells the bean. */
    public String next()
    {
        step = Math.min(step + 1, steps.size() - 1);
        return bean.next();
    }

    /** Moves to the previous step, if any, and tells the bean. */
    public String back()
    {
        step = Math.max(step - 1, 0);
        return bean.back();
    }

    public String finish() { return bean.finish(); }

    public String cancel() { return bean.cancel(); }
}
