// Stand-in for the host's QNamePattern: a test that a QName matches.
package org.alfresco.service.namespace;

public interface QNamePattern
{
    boolean isMatch(QName qname);
}
