/*
 * ProviderAgent subtype with no members; AgentInternalFactory creates and configures the single
 * IdP instance.
 */
package com.fenmedex.liberty.idtoken.internal;

import com.fenmedex.liberty.idtoken.ProviderAgent;

public class IdpAgentInternal extends ProviderAgent
{
}
