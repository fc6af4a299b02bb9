// Stand-in for the host's RegexQNamePattern: matches a QName's namespace URI and local name by regular expressions.
package org.alfresco.service.namespace;

import java.util.regex.Pattern;

public class RegexQNamePattern implements QNamePattern
{
    public static final QNamePattern MATCH_ALL = new RegexQNamePattern(".*", ".*");

    private final Pattern uriPattern;
    private final Pattern localNamePattern;

    public RegexQNamePattern(String namespaceUriPattern, String localNamePattern)
    {
        this.uriPattern = Pattern.compile(namespaceUriPattern);
        this.localNamePattern = Pattern.compile(localNamePattern);
    }

    @Override
    public boolean isMatch(QName qname)
    {
        return uriPattern.matcher(qname.getNamespaceURI()).matches() && localNamePattern.matcher(qname.getLocalName()).matches();
    }
}
