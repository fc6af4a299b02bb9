// Stand-in for the events library's Event: an event of a type, at a time.
package org.alfresco.events.types;

import java.io.Serializable;

public interface Event extends Serializable
{
    String getType();

    long getTimestamp();
}
