// Stand-in for the host's ConfigElement: one element of the web client config, with its attributes,
// text value and child elements.
package org.alfresco.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigElement
{
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<ConfigElement> children = new ArrayList<>();
    private String value;

    public ConfigElement(String name)
    {
        this.name = name;
    }

    public String getName() { return name; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public String getAttribute(String attribute) { return attributes.get(attribute); }

    public Map<String, String> getAttributes() { return attributes; }

    public List<ConfigElement> getChildren() { return children; }

    /** The first child of that name, or null. */
    public ConfigElement getChild(String childName)
    {
        for (ConfigElement child : children)
        {
            if (child.getName().equals(childName))
            {
                return child;
            }
        }
        return null;
    }

    /** The text value of the first child of that name, or null. */
    public String getChildValue(String childName)
    {
        ConfigElement child = getChild(childName);
        return child == null ? null : child.getValue();
    }
}
