// Stand-in for the host's Config: the config elements of one condition, those of the same name from
// several config files combined into one.
package org.alfresco.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class Config
{
    private final Map<String, ConfigElement> elements = new LinkedHashMap<>();

    /** The element of that name, or null. */
    public ConfigElement getConfigElement(String name) { return elements.get(name); }

    public Map<String, ConfigElement> getConfigElements() { return elements; }

    /** Adds the element; one already there of the same name takes on its children and its value. */
    public void putConfigElement(ConfigElement element)
    {
        ConfigElement present = elements.putIfAbsent(element.getName(), element);
        if (present != null && present != element)
        {
            present.getChildren().addAll(element.getChildren());
            present.getAttributes().putAll(element.getAttributes());
            if (element.getValue() != null && !element.getValue().isEmpty())
            {
                present.setValue(element.getValue());
            }
        }
    }
}
