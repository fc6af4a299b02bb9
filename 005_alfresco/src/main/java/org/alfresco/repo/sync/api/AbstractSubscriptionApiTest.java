/*
 * Base fixture for subscription API tests that starts an embedded Jetty webapp once per test
 * class, takes repository services from its Spring context and builds an HTTP client for two
 * generated users. setup calls initJetty first because initApiClient and createTestFixture both
 * read applicationContext. If a Jetty server is already running, initJetty skips startup and the
 * static applicationContext from the earlier start is reused. createTestFixture works inside one
 * user transaction: it creates both people, then a public site with a folder for user1, and a
 * moderated site plus a public site with a folder for user2. It records these nodes in the static
 * testData that subclasses read. All state is static, so every test in a class, and any later
 * class in the same JVM, sees the same values.
 */
package org.alfresco.repo.sync.api;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.rest.api.tests.PublicApiJettyComponent;
import org.alfresco.rest.api.tests.client.AuthenticatedHttp;
import org.alfresco.rest.api.tests.client.AuthenticationDetailsProvider;
import org.alfresco.rest.api.tests.client.HttpClientProvider;
import org.alfresco.rest.api.tests.client.PublicApiHttpClient;
import org.alfresco.rest.api.tests.client.UserAuthenticationDetailsProviderImpl;
import org.alfresco.rest.api.tests.client.UserData;
import org.alfresco.rest.api.tests.client.UserDataService;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.MutableAuthenticationService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.BaseApplicationContextHelper;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.alfresco.util.TempFileProvider;
import org.alfresco.util.WebApplicationContextLoader;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.springframework.context.ApplicationContext;

/**
 * The abstract base class for Subscription API tests
 */
public abstract class AbstractSubscriptionApiTest
{    
    private static final String ADMIN_USER = "admin";
    private static final String ADMIN_PASS = "admin";
    private static final String LOCALHOST = "localhost";

    /**
     * Jetty listens on this port and the HTTP client connects to it, so a change made before setup
     * runs applies to both.
     */
    public static int PORT = 8085;
    /**
     * Spring contexts loaded by the webapp; createTestFixture looks up ServiceRegistry and
     * initApiClient looks up httpClientProvider from the context they build.
     */
    public static String[] CONFIG_LOCATIONS = new String[]{
                "classpath:alfresco/application-context.xml", 
                "classpath:alfresco/web-scripts-application-context.xml", 
                "classpath:alfresco/module/alfresco-device-sync-test/module-context.xml"
    };

    public static final String DEFAULT_TENANT = "-default-";
    
    public static final String SUBSCRIPTION_TEST_DEVICE_OS = "testOS";

    public static ApplicationContext applicationContext;

    public static MutableAuthenticationService authenticationService;
    public static ServiceRegistry serviceRegistry;
    
    public static FileFolderService fileFolderService;
    public static PermissionService permissionService;
    public static NodeService nodeService;
    public static PersonService personService;
    public static SiteService siteService;
    
    /**
     * Wraps the whole fixture build; begun in createTestFixture and committed after all sites and
     * folders exist.
     */
    public static UserTransaction testTX;
    public static TransactionService transactionService;
    
    /**
     * Each is "user1" or "user2" followed by a GUID, so repeated runs against the same repository
     * do not collide on user names.
     */
    public static String user1;
    public static String user2;
    
    /**
     * GUID passwords stored on the people and in the authentication service, and returned to the
     * HTTP client by findUserByUserName.
     */
    public static String userpass1;
    public static String userpass2;
    
    public static TestData testData;
    
    public static PublicApiHttpClient httpClient;
    public static SubscriptionApiClient subscriptionApiClient;
    public static SubscriptionApiClient.Sync sync;
    
    /**
     * Filled by createTestFixture with skipCount 0 and maxItems 10; null until that has run.
     */
    protected static Map<String,String> allItemsPagingParams;
    
    /**
     * Stays null when initJetty finds a server already started.
     */
    private static SubscriptionApiJettyComponent jettyComponent;
    
  
    /**
     * Holds the nodes and site id created by createTestFixture so subclasses can aim requests at
     * them.
     */
    public static class TestData
    {       
        public FileInfo user1PublicSiteFolder;
        
        public String user2ModeratedSiteId;
        public NodeRef user2ModeratedDocLibrary;
        
        public FileInfo user2PublicSiteFolder;      
    }

    /**
     * Order matters: Jetty must start before the client and the fixture can read beans from
     * applicationContext.
     */
    @BeforeClass
    public static void setup() throws Exception
    {
        initJetty();
        initApiClient();
        
        createTestFixture();
    }

    /**
     * Must run after initJetty, because it reads ServiceRegistry from applicationContext; every
     * service field is set here before it is used.
     */
    protected static void createTestFixture() throws NotSupportedException, SystemException, HeuristicMixedException, HeuristicRollbackException, RollbackException
    {
        testData = new TestData();

        serviceRegistry = (ServiceRegistry) applicationContext.getBean("ServiceRegistry");

        transactionService = serviceRegistry.getTransactionService();
        personService = serviceRegistry.getPersonService();
        siteService = serviceRegistry.getSiteService();
        fileFolderService = serviceRegistry.getFileFolderService();
        nodeService = serviceRegistry.getNodeService();
        permissionService = serviceRegistry.getPermissionService();
                
        authenticationService = serviceRegistry.getAuthenticationService();   

        // The person, site and folder work below all runs inside this transaction, and nothing is
        // committed until the end of the method.
        testTX = transactionService.getUserTransaction();
        testTX.begin();  
        
        // Names are generated before the run-as blocks because those blocks and the later runAs
        // calls all read them.
        user1 = "user1" + GUID.generate();
        user2 = "user2" + GUID.generate();
        
        userpass1 = GUID.generate();
        userpass2 = GUID.generate();

        // Runs as the system user so that people and authentications can be created without being
        // logged in.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                String firstName = GUID.generate();
                String lastName = firstName;
                // First and last name share one GUID, so the address has the form
                // "<guid>.<guid>@xyz.com".
                String emailAddress = String.format("%s.%s@xyz.com", firstName, lastName);
                
                // The capacity of 7 is only a size hint; five properties are put.
                PropertyMap properties = new PropertyMap(7);
                properties.put(ContentModel.PROP_USERNAME, user1);
                properties.put(ContentModel.PROP_FIRSTNAME, firstName);
                properties.put(ContentModel.PROP_LASTNAME, lastName);
                properties.put(ContentModel.PROP_EMAIL, emailAddress);
                properties.put(ContentModel.PROP_PASSWORD, userpass1);

                personService.createPerson(properties);
                
                firstName = GUID.generate();
                lastName = firstName;
                emailAddress = String.format("%s.%s@xyz.com", firstName, lastName);
                
                properties = new PropertyMap(7);
                properties.put(ContentModel.PROP_USERNAME, user2);
                properties.put(ContentModel.PROP_FIRSTNAME, firstName);
                properties.put(ContentModel.PROP_LASTNAME, lastName);
                properties.put(ContentModel.PROP_EMAIL, emailAddress);
                properties.put(ContentModel.PROP_PASSWORD, userpass2);

                personService.createPerson(properties);
                
                // Registers login credentials with the same passwords, so that the users can
                // authenticate over HTTP with the values that userDataService hands out.
                authenticationService.createAuthentication(user1, userpass1.toCharArray());
                authenticationService.createAuthentication(user2, userpass2.toCharArray());
                
                return null;
            }
        });
        
        // User 1
        
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                //
                // create a public site for user1
                // create a folder in the documentLibrary of the site
                //
                
                String user1PublicSiteId = "user1PublicSite" + GUID.generate();
                // Running as user1 makes user1 the creator of this site.
                siteService.createSite("", user1PublicSiteId, user1PublicSiteId, user1PublicSiteId, SiteVisibility.PUBLIC);
                // Gives the document library node under which the folder is created.
                NodeRef documentLibraryNodeRef = siteService.createContainer(user1PublicSiteId, "documentLibrary", null, null);

                // The name "folder1" is used again for user2, but the two folders sit in different
                // document libraries, so the names do not clash.
                String name = "folder1";
                testData.user1PublicSiteFolder = fileFolderService.create(documentLibraryNodeRef, name, ContentModel.TYPE_FOLDER);
         
                return null;
            }
        }, user1);
        
        // User 2

        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                // The site id and its document library are kept, but no folder is created in this
                // moderated site.
                testData.user2ModeratedSiteId = "user2ModSite" + GUID.generate();               
                siteService.createSite("", testData.user2ModeratedSiteId, testData.user2ModeratedSiteId, testData.user2ModeratedSiteId, SiteVisibility.MODERATED);
                testData.user2ModeratedDocLibrary = siteService.createContainer(testData.user2ModeratedSiteId, "documentLibrary", null, null);
                
                return null;
            }
        }, user2);

        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                String user2PublicSiteId = "user2PublicSite" + GUID.generate();               
                // A second site for user2, separate from the moderated one, whose folder goes into
                // testData.user2PublicSiteFolder.
                siteService.createSite("", user2PublicSiteId, user2PublicSiteId, user2PublicSiteId, SiteVisibility.PUBLIC);
                NodeRef documentLibraryNodeRef = siteService.createContainer(user2PublicSiteId, "documentLibrary", null, null);
                
                String name = "folder1";
                testData.user2PublicSiteFolder = fileFolderService.create(documentLibraryNodeRef, name, ContentModel.TYPE_FOLDER);
                
                return null;
            }
        }, user2);
        
        // Finalise and commit fixture.
        if (testTX != null)
        {
            // Commits everything created above in one step; if any step before this throws, the
            // commit is never reached.
            testTX.commit();
        }
        
        // create params for paging requests for complete list
        createDefaultPagingParamsMap();
    }

    private static void createDefaultPagingParamsMap()
    {
        // With skipCount "0" and maxItems "10", the result is the map {skipCount=0, maxItems=10}.
        allItemsPagingParams = getPagingParams("0", "10");
    }

    /**
     * Returns a new map on each call and passes the strings through unchecked; for example, ("20",
     * "5") gives {skipCount=20, maxItems=5}.
     */
    public static Map<String, String> getPagingParams(String skipCount, String maxItems)
    {
        Map<String, String> pagingParams = new HashMap<String, String>();
        pagingParams.put("skipCount", skipCount);
        pagingParams.put("maxItems", maxItems);
        return pagingParams;
    }

    /**
     * Loads a webapp and context from which we can gather the services required for the tests.
     */
    private static void initJetty()
    {
        // Starts Jetty only if no server exists or the existing one is not started; otherwise
        // applicationContext keeps its earlier value.
        if (SubscriptionApiJettyComponent.getJettyServer() == null ||
            !SubscriptionApiJettyComponent.getJettyServer().isStarted())
        {
            // No extra class locations are given, so buildClassLoader in configure receives an
            // empty array.
            jettyComponent = new SubscriptionApiJettyComponent(PORT, "/alfresco", CONFIG_LOCATIONS,
                        new String[]{});
            // Starting the server runs configure and then the listener's contextInitialized, which
            // may record a failure instead of throwing it.
            jettyComponent.start();
    
            // Make sure any failure exceptions from JUnit Runner are propagated up, otherwise test at runtime
            // will fail and cause issues.
            if (jettyComponent.applicationContextFailureException != null)
            {
                // The message carries the root cause's message when there is one, for example "...
                // root cause: <cause message>", and the text "null" when there is none.
                Throwable cause = jettyComponent.applicationContextFailureException.getCause();
                throw new RuntimeException("Could not init spring beans due to exception: " + jettyComponent.applicationContextFailureException.getMessage() +
                            " root cause: " + (cause != null ? cause.getMessage() : null));
            }

            // Only reached when startup succeeded, so a failed start never leaves a half-built
            // context in this field.
            applicationContext = jettyComponent.getApplicationContext();
        }
    }

    /**
     * Slightly modified version of PublicApiJettyComponent - just swapping out injection into jettyContext before calling server.start()
     */
    protected static class SubscriptionApiJettyComponent extends PublicApiJettyComponent
    {
        // Used to indicate if/when the WebApplicationContext config has failed - this can be due to an exception of for one
        // of a number of expected but invalid configs (by the Runner).
        private Throwable applicationContextFailureException;
        
        public SubscriptionApiJettyComponent(int port, String contextPath, String[] configLocations,
                    String[] classLocations)
        {
            super(port, contextPath, configLocations, classLocations);
        }

        /**
         * Exposes the parent's static server so that initJetty can check, before building a
         * component, whether one is already running.
         */
        protected static Server getJettyServer()
        {
            return server;
        }

        /**
         * Sets the class loader, adds the listener that loads the Spring context, and sets the
         * login service and resource base for the webapp.
         */
        protected void configure(WebAppContext webAppContext)
        {
            try
            {
                // Builds the loader from classLocations, which initJetty passes as an empty array.
                ClassLoader classLoader = BaseApplicationContextHelper.buildClassLoader(classLocations);
                webAppContext.setClassLoader(classLoader);
            }
            catch (IOException e)
            {
                // Rethrows the checked IOException as an Error, because configure cannot declare
                // checked exceptions.
                throw new ExceptionInInitializerError(e);
            }

            webAppContext.addEventListener(new ServletContextListener()
            {
                public void contextInitialized(ServletContextEvent sce)
                {
                    try
                    {
                        ServletContext servletContext = sce.getServletContext();
    
                        // Loads the Spring contexts from configLocations into this servlet
                        // context; initJetty later reads the result through getApplicationContext.
                        WebApplicationContextLoader.getApplicationContext(servletContext, configLocations, classLocations);

                        if (logger.isDebugEnabled())
                        {
                            logger.debug("contextInitialized " + sce);
                        }
                    }
                    catch (Throwable t)
                    {
                        // Every Throwable is caught and logged here rather than rethrown, so that
                        // initJetty can raise it after start returns.
                        logger.error("Failed to start Jetty server: " + t);
                        
                        // Pick this up again and we'll make sure it is propagated through the Runner.
                        applicationContextFailureException = t;
                    }
                }

                public void contextDestroyed(ServletContextEvent sce)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("contextDestroyed " + sce);
                    }
                }
            });
            
            // A HashLoginService created with no users.
            webAppContext.getSecurityHandler().setLoginService(new HashLoginService());
            // The resource base is a path under the system temp directory, named by the current
            // time in milliseconds, so each start uses a new path.
            File tmp = new File(TempFileProvider.getSystemTempDir(), String.valueOf(System.currentTimeMillis()));
            webAppContext.setResourceBase(tmp.getAbsolutePath());
        }        
    }
    
    protected static void initApiClient()
    {
        // Needs applicationContext to be set, so it must run after initJetty.
        HttpClientProvider httpClientProvider = (HttpClientProvider)applicationContext.getBean("httpClientProvider");
 
        // A class to easily allow auth to be retrieved for user1/user2
        UserDataService userDataService = new UserDataService()
        {
            // A name other than user1 or user2 gets an empty UserData with no fields set, and a
            // null name throws NullPointerException on equals.
            @Override
            public UserData findUserByUserName(String userName)
            {
                UserData userData = new UserData();
                if (userName.equals(user1))
                {
                    userData.setUserName(user1);
                    userData.setPassword(userpass1);
                    userData.setId(user1);
                }
                else if (userName.equals(user2))
                {
                    userData.setUserName(user2);
                    userData.setPassword(userpass2);
                    userData.setId(user2);
                }
                
                return userData;
            }
        };
        
        
        // Combines per-user lookup through userDataService with the fixed admin/admin credentials.
        AuthenticationDetailsProvider authenticationDetailsProvider = new UserAuthenticationDetailsProviderImpl(userDataService, ADMIN_USER, ADMIN_PASS);
        
        AuthenticatedHttp authenticatedHttp = new AuthenticatedHttp(httpClientProvider, authenticationDetailsProvider);
        // Requests go to localhost on PORT under the "/alfresco" context, using the "api" prefix.
        httpClient = new PublicApiHttpClient(LOCALHOST, PORT, "/alfresco", "api", authenticatedHttp);
        subscriptionApiClient = new SubscriptionApiClient(httpClient, userDataService);
        // The sync client is created once here and shared by all tests through the static field.
        sync = subscriptionApiClient.sync();
    }  
    
    /**
     * Runs as the system user, so the path is built no matter what the current user is allowed to
     * see.
     */
    public static String getTargetNodePath(final NodeRef targetNodeRef)
    {
        String expectedTargetNodePath = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>()
        {
            public String doWork() throws Exception
            {
                return getNodePath(targetNodeRef);
            }   
        });
        return expectedTargetNodePath;
    }

    private static String getNodePath(NodeRef nodeRef)
    {
        // Joins the node's display path and its cm:name with a slash; display-path permission
        // checks use permissionService.
        return String.format("%s/%s", nodeService.getPath(nodeRef).toDisplayPath(nodeService, permissionService), nodeService.getProperty(nodeRef, ContentModel.PROP_NAME));
    }
}
