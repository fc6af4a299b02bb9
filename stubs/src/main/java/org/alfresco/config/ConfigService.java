// Stand-in for the host's ConfigService: the web client config by condition (e.g. "Content Wizards").
package org.alfresco.config;

public interface ConfigService
{
    /** The config of the condition, or null if no config file has one. */
    Config getConfig(Object condition);
}
