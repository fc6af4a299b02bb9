// Stand-in for the host's QName: a name in a namespace, written "{uri}localName" or "prefix:localName".
package org.alfresco.service.namespace;

import java.io.Serializable;
import org.alfresco.repo.stubs.NamespaceServiceImpl;

public final class QName implements QNamePattern, Serializable
{
    private static final long serialVersionUID = 1L;
    private final String namespaceURI;
    private final String localName;

    private QName(String namespaceURI, String localName)
    {
        if (localName == null || localName.isEmpty())
        {
            throw new IllegalArgumentException("A QName needs a local name");
        }
        this.namespaceURI = namespaceURI == null ? NamespaceService.DEFAULT_URI : namespaceURI;
        this.localName = localName;
    }

    public static QName createQName(String namespaceURI, String localName)
    {
        return new QName(namespaceURI, localName);
    }

    /** Parses "{uri}localName"; any other text is a local name in the default namespace. */
    public static QName createQName(String qname)
    {
        // A "{" with no closing "}" makes the whole text the local name in this stub, whereas
        // Alfresco's QName throws InvalidQNameException for an unclosed namespace.
        int end = qname.startsWith("{") ? qname.indexOf('}') : -1;
        return end < 0 ? new QName(NamespaceService.DEFAULT_URI, qname) : new QName(qname.substring(1, end), qname.substring(end + 1));
    }

    public static QName createQName(String prefix, String localName, NamespacePrefixResolver resolver)
    {
        String uri = resolver.getNamespaceURI(prefix);
        if (uri == null)
        {
            throw new NamespaceException("Namespace prefix " + prefix + " is not mapped to a namespace URI");
        }
        return new QName(uri, localName);
    }

    /** Parses "prefix:localName" (or "{uri}localName") with the given resolver. */
    public static QName createQName(String qname, NamespacePrefixResolver resolver)
    {
        if (qname.startsWith("{"))
        {
            return createQName(qname);
        }
        int colon = qname.indexOf(':');
        return colon < 0 ? createQName(NamespaceService.DEFAULT_PREFIX, qname, resolver)
                : createQName(qname.substring(0, colon), qname.substring(colon + 1), resolver);
    }

    /** Encodes the characters that a local name may not hold as _xHHHH_. */
    public static String createValidLocalName(String name)
    {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            boolean valid = Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
            sb.append(valid ? String.valueOf(c) : String.format("_x%04X_", (int) c));
        }
        return sb.toString();
    }

    public String getNamespaceURI() { return namespaceURI; }

    public String getLocalName() { return localName; }

    /** "prefix:localName" with the prefix registered for the namespace, else "{uri}localName". */
    public String toPrefixString()
    {
        String prefix = NamespaceServiceImpl.prefixOf(namespaceURI);
        return prefix == null ? toString() : prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    public String getPrefixString() { return toPrefixString(); }

    @Override
    public boolean isMatch(QName qname) { return equals(qname); }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof QName && localName.equals(((QName) o).localName) && namespaceURI.equals(((QName) o).namespaceURI);
    }

    @Override
    public int hashCode() { return namespaceURI.hashCode() * 31 + localName.hashCode(); }

    @Override
    public String toString() { return "{" + namespaceURI + "}" + localName; }
}
