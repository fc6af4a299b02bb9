/*
 * Keeps process-wide static registries of provider agents: at most one IdP agent held in a field,
 * and any number of SP agents kept in a map keyed by provider ID. Each add or set method builds a
 * fresh agent and passes the given Properties to its setTokenConfiguration before storing it. The
 * get, update and remove methods then find agents by the same key.
 */
package com.fenmedex.liberty.idtoken.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AgentInternalFactory {
  /**
   * Null until setIdpAgentInternal runs, and null again after removeIdpAgentInternal or
   * removeAllAgentInternals.
   */
  private static IdpAgentInternal idpAgent = null;
  private static HashMap providerIdToSpAgentMap = new HashMap(1);

  public static IdpAgentInternal getIdpAgentInternal()
  {
    return idpAgent;
  }

  /**
   * Replaces any earlier IdP agent with a new instance rather than reconfiguring the old one.
   */
  public static IdpAgentInternal setIdpAgentInternal(Properties configProps)
  {
    idpAgent = new IdpAgentInternal();
    idpAgent.setTokenConfiguration(configProps);
    return idpAgent;
  }

  public static Map getSpAgentInternalMap()
  {
    // Callers get a read-only view, so registration has to go through the add and remove methods.
    return Collections.unmodifiableMap(providerIdToSpAgentMap);
  }

  public static SpAgentInternal getSpAgentInternal(String providerId)
  {
    // Every keyed method rejects a null or empty ID by returning null before it touches the map.
    if ((providerId == null) || (providerId.equals(""))) {
      return null;
    }
    return (SpAgentInternal)providerIdToSpAgentMap.get(providerId);
  }

  public static SpAgentInternal addSpAgentInternal(String providerId, Properties configProps)
  {
    if ((providerId == null) || (providerId.equals(""))) {
      return null;
    }
    SpAgentInternal spAgentInternal = new SpAgentInternal();
    spAgentInternal.setTokenConfiguration(configProps);
    // HashMap.put replaces any agent already stored under this ID, so a second add discards the
    // first instance.
    providerIdToSpAgentMap.put(providerId, spAgentInternal);
    return spAgentInternal;
  }

  public static SpAgentInternal updateSpAgentInternal(String providerId, Properties configProps)
  {
    if ((providerId == null) || (providerId.equals(""))) {
      return null;
    }

    SpAgentInternal spAgentInternal =
      (SpAgentInternal)providerIdToSpAgentMap.get(providerId);
    // Unlike add, update never creates an agent; an unknown ID yields null.
    if (spAgentInternal == null) {
      return null;
    }
    spAgentInternal.setTokenConfiguration(configProps);
    return spAgentInternal;
  }

  public static IdpAgentInternal removeIdpAgentInternal()
  {
    IdpAgentInternal ret = idpAgent;
    idpAgent = null;
    return ret;
  }

  public static SpAgentInternal removeSpAgentInternal(String providerId)
  {
    if ((providerId == null) || (providerId.equals(""))) {
      return null;
    }
    return (SpAgentInternal)providerIdToSpAgentMap.remove(providerId);
  }

  public static void removeAllSpAgentInternals()
  {
    providerIdToSpAgentMap.clear();
  }

  public static void removeAllAgentInternals()
  {
    idpAgent = null;

    removeAllSpAgentInternals();
  }
}
