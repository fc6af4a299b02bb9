// Stand-in for the host's ClientVersionValidator: decides whether a client version may connect.
package org.alfresco.service.common;

public interface ClientVersionValidator
{
    void validate(String clientVersion) throws InvalidVersionException;
}
