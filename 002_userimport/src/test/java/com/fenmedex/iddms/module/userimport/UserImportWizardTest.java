/*
 * Exercises the user import wizard end to end against the Spring host. Tests open it through the
 * web client, set options on the bean, move through its steps with next and back, upload a CSV
 * file, map columns to user fields and finish. Results are read back from the repository services
 * and from the HTML import log the bean builds. Those services cover person properties, home
 * folders, ownership, permissions, groups, quotas and passwords. The importUsers helper fixes the
 * order the wizard needs: options first, then the upload and a file-name read, then the mapping,
 * then the overwrite flag before finish.
 */
package com.fenmedex.iddms.module.userimport;

import static org.alfresco.model.ContentModel.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.usage.ContentUsageService;
import org.alfresco.service.namespace.QName;
import org.alfresco.web.bean.FileUploadBean;
import org.alfresco.web.bean.wizard.WizardManager;
import org.alfresco.web.license.DMSLicense;
import org.alfresco.web.stubs.WebClient;
import org.apache.myfaces.test.mock.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The user import wizard as the web client registers it, on the stand-in host. */
public class UserImportWizardTest
{
    /**
     * Eleven columns with an empty fourth one; data rows put a throwaway x there, and MAPPING
     * never reads column 3.
     */
    private static final String HEADER = "userid,firstname,lastname,,group,password,email,company,organisation,jobtitle,location";
    /**
     * Pairs of field:column joined by semicolons, fields numbered as in getParams from 1 and
     * columns from 0; for example 1:0 sends CSV column 0 to the user id and 4:4 reads the group
     * column, skipping column 3.
     */
    private static final String MAPPING = "1:0;2:1;3:2;4:4;5:5;6:6;7:7;8:8;9:9;10:10";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClassPathXmlApplicationContext host;
    private ServiceRegistry services;
    private FacesContext fc;
    private WebClient web;

    @Before
    public void start()
    {
        host = new ClassPathXmlApplicationContext("alfresco/application-context.xml");
        services = host.getBean("ServiceRegistry", ServiceRegistry.class);
        MockServletContext servletContext = new MockServletContext();
        fc = new MockFacesContext12(new MockExternalContext12(servletContext,
                new MockHttpServletRequest(new MockHttpSession(servletContext)), new MockHttpServletResponse()));
        web = WebClient.start(fc, host);
        // Every import runs as admin, which the person, group and permission changes checked below
        // depend on.
        AuthenticationUtil.setFullyAuthenticatedUser("admin");
    }

    @After
    public void stop()
    {
        host.close();
    }

    private static String msg(String key)
    {
        return ResourceBundle.getBundle("alfresco.module.userimport.messages").getString(key);
    }

    /**
     * Files.write puts each argument on its own line, so the first argument is the header row and
     * the rest are data rows.
     */
    private void upload(String name, String... lines) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), Arrays.asList(lines));
        web.upload(file);
    }

    /**
     * The true argument asks for direct parents only, so groups("ann") is just GROUP_East and
     * GROUP_Sales appears only when asking about GROUP_East.
     */
    private Set<String> groups(String authority)
    {
        return services.getAuthorityService().getContainingAuthorities(AuthorityType.GROUP, authority, true);
    }

    /**
     * Reads one property from the person node the PersonService returns for the user name.
     */
    private Serializable prop(String user, QName qname)
    {
        return services.getNodeService().getProperty(services.getPersonService().getPerson(user), qname);
    }

    /** Walks the wizard through its steps as the pages would and imports the CSV lines. */
    private UserImportWizard importUsers(boolean privateSpace, String separator, boolean levels, boolean overwrite,
            String... lines) throws Exception
    {
        WizardManager wizard = web.openWizard("importUsers", Map.of());
        UserImportWizard bean = (UserImportWizard) wizard.getBean();
        bean.setPrivateUserSpace(privateSpace);
        // Quota is given in megabytes: 5 is checked later as 5 * 1024 * 1024 = 5242880 bytes.
        bean.setMaxUserUploadSize(5);
        bean.setGroupSeparator(separator);
        // With levels on, a group cell such as Sales/East is split on the separator into a chain,
        // East inside Sales; with levels off each part becomes a top-level group.
        bean.setSeparatorForLevel(levels);
        wizard.next();
        upload("users.csv", lines);
        // Read after the upload and before next, as every test here does before leaving the upload
        // step.
        bean.getFileName();
        wizard.next();
        bean.setParamMappingInfo(MAPPING);
        wizard.next();
        bean.setOverwriteUser(overwrite);
        // A null outcome means the wizard stays on its own page after importing.
        assertNull(wizard.finish());
        return bean;
    }

    @Test
    public void initBuildsTheListsFromTheMessagesAndFindsTheDefaultHomeSpace()
    {
        WizardManager wizard = web.openWizard("importUsers", Map.of());
        UserImportWizard bean = (UserImportWizard) wizard.getBean();
        assertEquals("basesetting", wizard.getCurrentStepName());
        SelectItem[] params = bean.getParams();
        // Eleven fields; values are field numbers starting at 1, the required user id is marked
        // with a trailing asterisk, and the last entry is the private space name.
        assertEquals(11, params.length);
        assertEquals("1", params[0].getValue());
        assertEquals(msg("user_id") + "*", params[0].getLabel());
        assertEquals(msg("private_space_name"), params[10].getLabel());
        assertEquals(Boolean.TRUE, bean.getUserSpaceTypes()[1].getValue());
        assertEquals(msg("private_space"), bean.getUserSpaceTypes()[1].getLabel());
        assertEquals(msg("separator_for_group_level"), bean.getSeparatorUserForList()[1].getLabel());
        // The default home space location is expected to be the repository folder named User
        // Homes.
        assertEquals("User Homes", bean.getHomeSpaceLocationName());
    }

    @Test
    public void uploadKeepsACsvFileAndDropsAnyOther() throws Exception
    {
        UserImportWizard bean = (UserImportWizard) web.openWizard("importUsers", Map.of()).getBean();
        upload("users.csv", "userid");
        assertEquals("users.csv", bean.getFileName());
        assertFalse(fc.getMessages().hasNext());
        // Both a non-CSV extension and plain text fail the same way: the file name is cleared, the
        // upload bean leaves the session and init_cvs_file_failed is reported.
        for (String name : new String[] { "users.xml", "users.txt" })
        {
            upload(name, "userid");
            assertNull(bean.getFileName());
            assertNull(fc.getExternalContext().getSessionMap().get(FileUploadBean.FILE_UPLOAD_BEAN_NAME));
            assertEquals(msg("init_cvs_file_failed"), fc.getMessages().next().getSummary());
        }
    }

    @Test
    public void mappingListsTheHeaderColumnsByTheirIndexAndPairsTheChosenMapping() throws Exception
    {
        UserImportWizard bean = (UserImportWizard) web.openWizard("importUsers", Map.of()).getBean();
        upload("users.csv", "userid,,firstname,email");
        bean.getFileName();
        // The empty second header column is left out, but indexes stay positional: firstname keeps
        // index 2, not 1.
        assertEquals(List.of("0=userid", "2=firstname", "3=email"),
                Arrays.stream(bean.getCvsParams()).map(i -> i.getValue() + "=" + i.getLabel()).collect(Collectors.toList()));
        bean.setParamMappingInfo("1:0;2:2");
        bean.setParamMappingDisplay("User name - userid;First name - firstname");
        // getParamMapping pairs the two strings entry by entry on ';', so the first mapping 1:0
        // gets the first display text.
        assertEquals(List.of("1:0=User name - userid", "2:2=First name - firstname"),
                Arrays.stream(bean.getParamMapping()).map(i -> i.getValue() + "=" + i.getLabel()).collect(Collectors.toList()));
    }

    @Test
    public void finishImportsTheUsersAndLogsTheCounts() throws Exception
    {
        // Private spaces with '/' as a level separator: each user gets an own home folder and
        // nested groups.
        UserImportWizard bean = importUsers(true, "/", true, false, HEADER,
                "ann,Ann,Lee,x,Sales/East,pw1,ann@example.org,C1,Org1,Dev,Paris",
                "bob,Bob,Ray,x,Sales/West,pw2,bob@example.org,C2,Org2,QA,Rome");
        assertEquals("Ann", prop("ann", PROP_FIRSTNAME));
        assertEquals("Lee", prop("ann", PROP_LASTNAME));
        assertEquals("ann@example.org", prop("ann", PROP_EMAIL));
        assertEquals(List.of("C1", "Org1", "Dev", "Paris"), List.of(prop("ann", PROP_ORGID), prop("ann", PROP_ORGANIZATION),
                prop("ann", PROP_JOBTITLE), prop("ann", PROP_LOCATION)));
        // The activation flag is stored as the string "true", not a Boolean.
        assertEquals("true", prop("ann", PROP_ACTIVATE));
        assertEquals(5L * 1024 * 1024, host.getBean("ContentUsageService", ContentUsageService.class).getUserQuota("ann"));
        NodeRef home = (NodeRef) prop("ann", PROP_HOMEFOLDER);
        assertEquals("ann_home", services.getNodeService().getProperty(home, PROP_NAME));
        // The private home is named userid_home and sits in User Homes; the user owns it and it
        // stops inheriting parent permissions.
        assertEquals("User Homes", services.getNodeService().getProperty(services.getNodeService().getPrimaryParent(home).getParentRef(), PROP_NAME));
        assertEquals("ann", services.getOwnableService().getOwner(home));
        assertFalse(services.getPermissionService().getInheritParentPermissions(home));
        assertEquals(Set.of("GROUP_East"), groups("ann"));
        assertEquals(Set.of("GROUP_Sales"), groups("GROUP_East"));
        assertEquals(Set.of("GROUP_Sales"), groups("GROUP_West"));
        // Log counts are written as label:count joined by <br>, in the order total, existed,
        // succeeded, failed.
        assertTrue(bean.getImportLog().contains(msg("total_amount") + ":2<br>" + msg("existed_user_amount") + ":0<br>"
                + msg("succeeded") + ":2<br>" + msg("failed_amount") + ":0"));
        assertTrue(DMSLicense.getInstance().isDemo());

        // shared space, flat groups: an existing user is skipped, then overwritten; a row without a password
        // fails, and so does one whose person the repository refuses
        services.getPersonService().createPerson(Map.<QName, Serializable>of(PROP_USERNAME, "fay"));
        // The group separator ';' differs from the CSV comma, so A;B stays one cell and is then
        // split into two flat groups.
        bean = importUsers(false, ";", false, false, HEADER, "ann,Ann,Lee,x,A;B,pw3,new@example.org", "cat,Cat,Fox,x,A;B,pw4,,,,,",
                "eve,Eve,Roe", "fay,Fay,Poe,x,A,pw5");
        assertEquals("ann@example.org", prop("ann", PROP_EMAIL));
        // With a shared space, cat's home folder is User Homes itself, the parent of ann's private
        // home.
        assertEquals(services.getNodeService().getPrimaryParent(home).getParentRef(), prop("cat", PROP_HOMEFOLDER));
        assertEquals(Set.of("GROUP_A", "GROUP_B"), groups("cat"));
        assertEquals(Set.of(), groups("GROUP_A"));
        assertTrue(bean.getImportLog().contains(msg("existed_users_list") + ":<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;ann<br>"));
        assertTrue(bean.getImportLog().contains(msg("succeeded") + ":1<br>" + msg("failed_amount") + ":2"));
        // eve's row has no password column and no default password was set, so no person is
        // created for her.
        assertFalse(services.getPersonService().personExists("eve"));
        // The same row again with overwrite on: ann's email and password are replaced and the log
        // counts one overwrite.
        bean = importUsers(false, ";", false, true, HEADER, "ann,Ann,Lee,x,A;B,pw3,new@example.org");
        assertEquals("new@example.org", prop("ann", PROP_EMAIL));
        assertTrue(bean.getImportLog().contains(msg("overwrited_user_amount") + ":1<br>" + msg("succeeded") + ":1"));
        // authenticate throws on a wrong password, so these calls check the stored passwords,
        // ann's now pw3.
        services.getAuthenticationService().authenticate("ann", "pw3".toCharArray());
        services.getAuthenticationService().authenticate("cat", "pw4".toCharArray());
    }

    @Test
    public void buttonsFollowTheStepsAndCancelResets() throws Exception
    {
        WizardManager wizard = web.openWizard("importUsers", Map.of());
        UserImportWizard bean = (UserImportWizard) wizard.getBean();
        String cancel = bean.getCancelButtonLabel();
        assertTrue(bean.getFinishButtonDisabled());
        assertEquals(msg("save"), bean.getFinishButtonLabel());
        // The row for dan has no password column; the default password set here is what later lets
        // dan authenticate.
        bean.setDefaultUserPassword("dan-pw");
        wizard.next();
        upload("users.csv", "userid", "dan");
        bean.getFileName();
        wizard.next();
        // Two steps from the upload: first the mapping step, then detail, where finish becomes
        // enabled.
        wizard.next();
        assertEquals("detail", wizard.getCurrentStepName());
        assertFalse(bean.getFinishButtonDisabled());
        bean.setParamMappingInfo("1:0");
        bean.setOverwriteUser(false);
        wizard.finish();
        services.getAuthenticationService().authenticate("dan", "dan-pw".toCharArray());
        // After finish, finish is disabled again and the cancel button reads close until the user
        // steps back.
        assertTrue(bean.getFinishButtonDisabled());
        assertEquals(msg("close"), bean.getCancelButtonLabel());
        wizard.back();
        assertEquals("param_mapping", wizard.getCurrentStepName());
        assertEquals(cancel, bean.getCancelButtonLabel());
        wizard.next();
        assertFalse(bean.getFinishButtonDisabled());
        // Cancel clears the upload from the session along with the mapping and the field list.
        wizard.cancel();
        assertNull(fc.getExternalContext().getSessionMap().get(FileUploadBean.FILE_UPLOAD_BEAN_NAME));
        assertNull(bean.getParamMappingInfo());
        assertNull(bean.getParams());

        // reopened without a new upload, it finishes with nothing to import
        wizard = web.openWizard("importUsers", Map.of());
        wizard.next();
        wizard.next();
        wizard.next();
        wizard.finish();
        // The assertion uses the bean from the first opening, so the test expects the reopened
        // wizard to drive that same bean object.
        assertTrue(bean.getSuccess());
    }
}
