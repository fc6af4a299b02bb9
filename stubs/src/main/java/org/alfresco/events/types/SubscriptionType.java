// Stand-in for the events library's SubscriptionType: what a node subscription follows.
package org.alfresco.events.types;

public enum SubscriptionType
{
    CONTENT
}
