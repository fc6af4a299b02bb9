// Stand-in for the REST framework's Api: the scopes an API is published in.
package org.alfresco.rest.framework;

public class Api
{
    public enum SCOPE { PUBLIC, PRIVATE }
}
