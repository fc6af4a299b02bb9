/*
 * ProviderAgent subtype with no members; AgentInternalFactory creates one per registered provider
 * ID.
 */
package com.fenmedex.liberty.idtoken.internal;

import com.fenmedex.liberty.idtoken.ProviderAgent;

public class SpAgentInternal extends ProviderAgent
{
}
