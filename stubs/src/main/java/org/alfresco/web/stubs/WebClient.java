// Stand-in for the host's web client as it starts and runs in a JSF application: it loads every
// META-INF/faces-config.xml on the classpath (managed beans, message bundles) and the web client config
// (the host's alfresco/web-client-config.xml and every META-INF/web-client-config-custom.xml), keeps the
// host's Spring context in the application map, creates managed beans with their managed properties,
// opens dialogs and wizards, shows actions by their evaluators and takes uploads as the upload servlet.
package org.alfresco.web.stubs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.alfresco.config.Config;
import org.alfresco.config.ConfigElement;
import org.alfresco.config.ConfigService;
import org.alfresco.web.action.evaluator.BaseActionEvaluator;
import org.alfresco.web.bean.FileUploadBean;
import org.alfresco.web.bean.dialog.BaseDialogBean;
import org.alfresco.web.bean.repository.Node;
import org.alfresco.web.bean.repository.Repository;
import org.alfresco.web.bean.wizard.BaseWizardBean;
import org.alfresco.web.bean.wizard.WizardManager;
import org.alfresco.web.config.ClientConfigElement;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebClient implements ConfigService
{
    public static final String FACES_CONFIG = "META-INF/faces-config.xml";
    public static final String HOST_CONFIG = "alfresco/web-client-config.xml";
    public static final String CUSTOM_CONFIG = "META-INF/web-client-config-custom.xml";
    public static final String HOST_MESSAGES = "alfresco.messages.webclient";

    private final ApplicationContext context;
    private final Map<String, Element> managedBeans = new HashMap<>();
    private final List<String> bundles = new ArrayList<>();
    private final Map<String, Config> configs = new LinkedHashMap<>();

    private WebClient(ApplicationContext context)
    {
        this.context = context;
    }

    /** Starts the web client in the application of the FacesContext, on the host's Spring context. */
    public static WebClient start(FacesContext facesContext, ApplicationContext context)
    {
        WebClient webClient = new WebClient(context);
        try
        {
            for (URL url : resources(FACES_CONFIG))
            {
                Element root = parse(url);
                for (Element bean : children(root, "managed-bean"))
                {
                    webClient.managedBeans.put(text(bean, "managed-bean-name"), bean);
                }
                for (Element application : children(root, "application"))
                {
                    for (Element bundle : children(application, "resource-bundle"))
                    {
                        webClient.bundles.add(text(bundle, "base-name"));
                    }
                }
            }
            webClient.bundles.add(HOST_MESSAGES);
            List<URL> configFiles = new ArrayList<>(resources(HOST_CONFIG));
            configFiles.addAll(resources(CUSTOM_CONFIG));
            for (URL url : configFiles)
            {
                for (Element config : children(parse(url), "config"))
                {
                    // The config's evaluator attribute is ignored here, so configs are keyed by
                    // the condition text alone. The real config service instead runs the named
                    // evaluator against the object it is asked about, such as a node for node-type
                    // conditions. As a result, getConfig only matches an object whose
                    // String.valueOf equals a condition.
                    String condition = config.hasAttribute("condition") ? config.getAttribute("condition") : "";
                    Config target = webClient.configs.computeIfAbsent(condition, c -> new Config());
                    for (Element element : children(config, null))
                    {
                        target.putConfigElement(element(element));
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("The web client's configuration cannot be read", e);
        }
        Map<String, Object> application = facesContext.getExternalContext().getApplicationMap();
        application.put(Repository.ROOT_CONTEXT_ATTRIBUTE, context);
        application.put(WebClient.class.getName(), webClient);
        return webClient;
    }

    public static WebClient get(FacesContext facesContext)
    {
        return (WebClient) facesContext.getExternalContext().getApplicationMap().get(WebClient.class.getName());
    }

    public ApplicationContext getApplicationContext() { return context; }

    /** The config of a condition; the config outside any condition is "". */
    @Override
    public Config getConfig(Object condition) { return configs.get(String.valueOf(condition)); }

    public ClientConfigElement getClientConfig()
    {
        return (ClientConfigElement) getConfig("").getConfigElement(ClientConfigElement.CONFIG_ELEMENT_ID);
    }

    /** The message from the parts' bundles, then the host's, in the view's locale; "$$key$$" if missing. */
    public String getMessage(FacesContext facesContext, String key)
    {
        Locale locale = facesContext.getViewRoot() != null ? facesContext.getViewRoot().getLocale() : Locale.getDefault();
        for (String baseName : bundles)
        {
            try
            {
                ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale, Thread.currentThread().getContextClassLoader());
                if (bundle.containsKey(key))
                {
                    return bundle.getString(key);
                }
            }
            catch (MissingResourceException e)
            {
                // a bundle that is not there holds no message
            }
        }
        return "$$" + key + "$$";
    }

    /**
     * The bean of the name in the request, session or application scope; else a new managed bean of the
     * faces-config files, its managed properties set ("#{name}" values are beans found the same way),
     * kept in its scope; else the bean of the host's Spring context; else null.
     */
    public Object getManagedBean(FacesContext facesContext, String name)
    {
        ExternalContext external = facesContext.getExternalContext();
        Map<String, Object> scope = null;
        for (Map<String, Object> map : List.of(external.getRequestMap(), external.getSessionMap(), external.getApplicationMap()))
        {
            if (map.containsKey(name))
            {
                return map.get(name);
            }
        }
        Element definition = managedBeans.get(name);
        if (definition == null)
        {
            return context.containsBean(name) ? context.getBean(name) : null;
        }
        try
        {
            Object bean = Class.forName(text(definition, "managed-bean-class"), true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
            BeanWrapperImpl wrapper = new BeanWrapperImpl(bean);
            for (Element property : children(definition, "managed-property"))
            {
                String value = text(property, "value");
                boolean reference = value.startsWith("#{") && value.endsWith("}");
                // The text inside "#{...}" is used whole as a bean name, so "#{a.b}" looks up a
                // bean named "a.b". JSF would instead evaluate it as an expression, reading
                // property b of bean a. A plain value is passed on as a string, and Spring's
                // BeanWrapperImpl converts it to the property's type.
                wrapper.setPropertyValue(text(property, "property-name"),
                        reference ? getManagedBean(facesContext, value.substring(2, value.length() - 1)) : value);
            }
            switch (text(definition, "managed-bean-scope"))
            {
                case "request": scope = external.getRequestMap(); break;
                case "session": scope = external.getSessionMap(); break;
                case "application": scope = external.getApplicationMap(); break;
                default: break;
            }
            if (scope != null)
            {
                scope.put(name, bean);
            }
            return bean;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Managed bean " + name + " cannot be created", e);
        }
    }

    /** Opens the dialog of the "Dialogs" config: its managed bean, initialised with the parameters. */
    public BaseDialogBean openDialog(String name, Map<String, String> parameters)
    {
        ConfigElement dialog = named("Dialogs", "dialogs", "name", name);
        BaseDialogBean bean = (BaseDialogBean) getManagedBean(FacesContext.getCurrentInstance(), dialog.getAttribute("managed-bean"));
        bean.init(parameters);
        return bean;
    }

    /** Opens the wizard of the "Wizards" config at its first step; the manager is the session's WizardManager. */
    public WizardManager openWizard(String name, Map<String, String> parameters)
    {
        ConfigElement wizard = named("Wizards", "wizards", "name", name);
        FacesContext facesContext = FacesContext.getCurrentInstance();
        BaseWizardBean bean = (BaseWizardBean) getManagedBean(facesContext, wizard.getAttribute("managed-bean"));
        List<String> steps = new ArrayList<>();
        for (ConfigElement step : wizard.getChildren())
        {
            steps.add(step.getAttribute("name"));
        }
        WizardManager manager = new WizardManager(bean, Collections.unmodifiableList(steps));
        facesContext.getExternalContext().getSessionMap().put(WizardManager.BEAN_NAME, manager);
        bean.init(parameters);
        return manager;
    }

    /** Whether the action of the "Actions" config is shown for the node: its evaluator says, none shows it. */
    public boolean isActionShown(String actionId, Node node)
    {
        String evaluator = named("Actions", "actions", "id", actionId).getChildValue("evaluator");
        if (evaluator == null)
        {
            return true;
        }
        try
        {
            return ((BaseActionEvaluator) Class.forName(evaluator, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance()).evaluate(node);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Action evaluator " + evaluator + " cannot be created", e);
        }
    }

    /** As the upload servlet: copies the file to a temporary file and keeps it in the session's FileUploadBean. */
    public FileUploadBean upload(File file) throws java.io.IOException
    {
        File temp = File.createTempFile("upload", ".tmp");
        temp.deleteOnExit();
        Files.copy(file.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        FileUploadBean bean = new FileUploadBean();
        bean.setFile(temp);
        bean.setFileName(file.getName());
        FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put(FileUploadBean.FILE_UPLOAD_BEAN_NAME, bean);
        return bean;
    }

    private ConfigElement named(String condition, String elementName, String attribute, String value)
    {
        Config config = getConfig(condition);
        ConfigElement element = config == null ? null : config.getConfigElement(elementName);
        for (ConfigElement child : element == null ? List.<ConfigElement>of() : element.getChildren())
        {
            if (value.equals(child.getAttribute(attribute)))
            {
                return child;
            }
        }
        throw new IllegalArgumentException("No " + elementName + " config with " + attribute + " " + value);
    }

    private static ConfigElement element(Element element)
    {
        ConfigElement result = ClientConfigElement.CONFIG_ELEMENT_ID.equals(element.getTagName()) ? new ClientConfigElement()
                : new ConfigElement(element.getTagName());
        for (int i = 0; i < element.getAttributes().getLength(); i++)
        {
            result.getAttributes().put(element.getAttributes().item(i).getNodeName(), element.getAttributes().item(i).getNodeValue());
        }
        List<Element> children = children(element, null);
        for (Element child : children)
        {
            result.getChildren().add(element(child));
        }
        result.setValue(children.isEmpty() ? element.getTextContent().trim() : null);
        return result;
    }

    private static List<URL> resources(String name) throws java.io.IOException
    {
        return Collections.list(Thread.currentThread().getContextClassLoader().getResources(name));
    }

    private static Element parse(URL url) throws Exception
    {
        try (InputStream in = url.openStream())
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    /** The child elements of the name (any if null). */
    private static List<Element> children(Element parent, String name)
    {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            if (nodes.item(i) instanceof Element && (name == null || name.equals(((Element) nodes.item(i)).getTagName())))
            {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    private static String text(Element parent, String name)
    {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }
}
