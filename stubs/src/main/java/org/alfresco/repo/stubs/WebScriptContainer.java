// Stand-in for the host's web-script container. It reads the web-script descriptors found on the
// classpath under alfresco/templates/webscripts (<id>.<method>.desc.xml: its <url>s, <authentication>
// and <transaction>), and runs a request for a method and URL with the Java-backed web script bean
// "webscript.<package>.<id>.<method>": as the user when the descriptor asks for authentication, in a
// transaction unless it asks for none. It gives back what the web script wrote.
package org.alfresco.repo.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alfresco.repo.security.authentication.AuthenticationException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.transaction.TransactionService;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.extensions.webscripts.Content;
import org.springframework.extensions.webscripts.WebScript;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.WebScriptResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Finds the web script whose descriptor has the request's method and a URL template that fits its
 * path, then runs that bean as the given user, in a transaction unless the descriptor says none.
 * Unlike the host's container, any authentication level other than none needs only a non-null user
 * here, with no role check, so guest and admin are treated alike.
 */
public class WebScriptContainer implements ApplicationContextAware
{
    private static final String ROOT = "alfresco/templates/webscripts/";

    private record Descriptor(String method, List<String> urls, String authentication, String transaction, String beanId) { }

    private ApplicationContext context;
    private TransactionService transactionService;
    private List<Descriptor> descriptors;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException { this.context = applicationContext; }

    public void setTransactionService(TransactionService transactionService) { this.transactionService = transactionService; }

    private synchronized List<Descriptor> descriptors() throws IOException
    {
        if (descriptors == null)
        {
            descriptors = new ArrayList<>();
            for (Resource resource : context.getResources("classpath*:" + ROOT + "**/*.desc.xml"))
            {
                String path = resource.getURL().toString();
                path = path.substring(path.lastIndexOf(ROOT) + ROOT.length());
                String[] name = path.substring(path.lastIndexOf('/') + 1).split("\\.");
                String pkg = path.contains("/") ? path.substring(0, path.lastIndexOf('/')).replace('/', '.') + "." : "";
                try (InputStream in = resource.getInputStream())
                {
                    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                    List<String> urls = new ArrayList<>();
                    NodeList urlNodes = doc.getElementsByTagName("url");
                    for (int i = 0; i < urlNodes.getLength(); i++)
                    {
                        urls.add(urlNodes.item(i).getTextContent().trim());
                    }
                    descriptors.add(new Descriptor(name[1].toUpperCase(), urls, text(doc, "authentication", "none"), text(doc, "transaction", "required"),
                            "webscript." + pkg + name[0] + "." + name[1]));
                }
                catch (IOException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw new IOException("Unreadable web script descriptor " + resource, e);
                }
            }
        }
        return descriptors;
    }

    private static String text(Document doc, String tag, String otherwise)
    {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? otherwise : nodes.item(0).getTextContent().trim();
    }

    /** Runs the web script for the method and URL (a path below /service) as the user (null: none). */
    public String execute(String method, String url, String body, String user) throws IOException
    {
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        Descriptor descriptor = descriptors().stream()
                .filter(d -> d.method().equalsIgnoreCase(method) && d.urls().stream().anyMatch(u -> matches(u, path))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No web script for " + method + " " + url));
        if (!descriptor.authentication().equals("none") && user == null)
        {
            throw new AuthenticationException("Web script " + descriptor.beanId() + " needs an authenticated user");
        }
        WebScript webScript = context.getBean(descriptor.beanId(), WebScript.class);
        StringWriter out = new StringWriter();
        WebScriptRequest req = new WebScriptRequest()
        {
            @Override public Content getContent() { return () -> body; }
            @Override public String getURL() { return url; }
        };
        WebScriptResponse res = new WebScriptResponse()
        {
            @Override public Writer getWriter() { return out; }
            // The content type is ignored here, unlike a real response, so what the web script
            // sets is lost and the returned string holds only the body.
            @Override public void setContentType(String contentType) { }
        };
        String previous = AuthenticationUtil.getFullyAuthenticatedUser();
        AuthenticationUtil.setFullyAuthenticatedUser(user);
        try
        {
            if (descriptor.transaction().equals("none"))
            {
                webScript.execute(req, res);
            }
            else
            {
                transactionService.getRetryingTransactionHelper().doInTransaction(() -> {
                    webScript.execute(req, res);
                    return null;
                }, descriptor.transaction().equals("readonly"));
            }
        }
        finally
        {
            AuthenticationUtil.setFullyAuthenticatedUser(previous);
        }
        return out.toString();
    }

    private static boolean matches(String template, String path)
    {
        String t = template.contains("?") ? template.substring(0, template.indexOf('?')) : template;
        return path.matches(("\\Q" + t + "\\E").replaceAll("\\{[^}]*\\}", "\\\\E[^/]+\\\\Q"));
    }
}
