// Stand-in for the host's dictionary bootstrap: reads content model files (namespaces, and types and
// aspects with their parents) from the classpath into the namespace registry and ModelClasses.
package org.alfresco.repo.stubs;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DictionaryBootstrap
{
    private NamespaceService namespaceService;
    private List<String> models = List.of();

    public void setNamespaceService(NamespaceService namespaceService) { this.namespaceService = namespaceService; }

    public void setModels(List<String> models) { this.models = models; }

    public void bootstrap() throws Exception
    {
        for (String model : models)
        {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(model))
            {
                if (in == null)
                {
                    throw new IllegalArgumentException("Model not found on the classpath: " + model);
                }
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                NodeList namespaces = doc.getElementsByTagName("namespace");
                for (int i = 0; i < namespaces.getLength(); i++)
                {
                    Element ns = (Element) namespaces.item(i);
                    if (ns.getParentNode().getNodeName().equals("namespaces"))
                    {
                        namespaceService.registerNamespace(ns.getAttribute("prefix"), ns.getAttribute("uri"));
                    }
                }
                // Only namespaces, class names and parents are read from each model; properties,
                // associations and mandatory aspects are ignored, whereas the real dictionary
                // loads them.
                for (String kind : new String[] { "type", "aspect" })
                {
                    NodeList classes = doc.getElementsByTagName(kind);
                    for (int i = 0; i < classes.getLength(); i++)
                    {
                        Element c = (Element) classes.item(i);
                        if (!c.getParentNode().getNodeName().equals(kind + "s"))
                        {
                            continue;
                        }
                        NodeList parent = c.getElementsByTagName("parent");
                        QName name = QName.createQName(c.getAttribute("name"), namespaceService);
                        if (parent.getLength() > 0)
                        {
                            ModelClasses.define(name, QName.createQName(parent.item(0).getTextContent().trim(), namespaceService));
                        }
                        else
                        {
                            // A class with no parent gets sys:base, or keeps a parent defined
                            // earlier; in the real dictionary such a class has none.
                            ModelClasses.define(name, ModelClasses.getParent(name));
                        }
                    }
                }
            }
        }
    }
}
