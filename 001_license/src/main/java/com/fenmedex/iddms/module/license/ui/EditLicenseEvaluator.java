/*
 * Action evaluator that makes its action available for every node, since evaluate always returns
 * true.
 */
package com.fenmedex.iddms.module.license.ui;

import org.alfresco.web.action.evaluator.BaseActionEvaluator;
import org.alfresco.web.bean.repository.Node;

public class EditLicenseEvaluator extends BaseActionEvaluator {

	public boolean evaluate(Node node) {
		return true;
	}

}
