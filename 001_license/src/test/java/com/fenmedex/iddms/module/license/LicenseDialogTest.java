/*
 * Drives the license management dialog through the web client test harness. Each test builds a
 * Spring host from the application context, wraps mock servlet objects in a JSF context and starts
 * the web client on both. It then logs in as admin and writes a license key under a temporary
 * catalina.home/conf. Uploads are written to the temporary folder and handed to the harness. The
 * assertions read the dialog getters, the key file on disk, the company home name in the node
 * service and the faces messages.
 */
package com.fenmedex.iddms.module.license;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.web.bean.FileUploadBean;
import org.alfresco.web.bean.repository.Node;
import org.alfresco.web.bean.repository.Repository;
import org.alfresco.web.stubs.WebClient;
import org.apache.myfaces.test.mock.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The license dialog as the web client registers it, on the stand-in host. */
public class LicenseDialogTest
{
    /**
     * JUnit deletes this folder after each test, so key files and uploads never carry over from
     * one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClassPathXmlApplicationContext host;
    private FacesContext fc;
    private WebClient web;
    private File key;

    @Before
    public void start() throws Exception
    {
        // A new context per test, closed in stop, so repository changes such as the company home
        // renamed by finish do not reach the next test.
        host = new ClassPathXmlApplicationContext("alfresco/application-context.xml");
        MockServletContext servletContext = new MockServletContext();
        fc = new MockFacesContext12(new MockExternalContext12(servletContext,
                new MockHttpServletRequest(new MockHttpSession(servletContext)), new MockHttpServletResponse()));
        web = WebClient.start(fc, host);
        AuthenticationUtil.setFullyAuthenticatedUser("admin");
        // Points catalina.home at the temporary root; the tests expect the dialog to read and
        // rewrite conf/dms-license.key below it, as the later reads of key show.
        System.setProperty("catalina.home", tmp.getRoot().getPath());
        key = new File(tmp.newFolder("conf"), "dms-license.key");
        // The starting key names an enterprise, yet the first test still expects isValidLicense to
        // be false, so holding this text alone does not count as a valid license.
        Files.writeString(key.toPath(), "EnterpriseName=Old\n");
    }

    @After
    public void stop()
    {
        host.close();
    }

    private static String msg(String key)
    {
        return ResourceBundle.getBundle("alfresco.module.license.messages").getString(key);
    }

    private LicenseDialog open()
    {
        return (LicenseDialog) web.openDialog("manageLicense", Map.of());
    }

    private void upload(String name, String content) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        Files.writeString(file.toPath(), content);
        web.upload(file);
    }

    private String companyHomeName()
    {
        return (String) host.getBean("NodeService", org.alfresco.service.cmr.repository.NodeService.class)
                .getProperty(Repository.getCompanyRoot(fc), ContentModel.PROP_NAME);
    }

    @Test
    public void openShowsTheInstalledLicenseAndTheCheckRefusesIt()
    {
        LicenseDialog dialog = open();
        assertEquals("EnterpriseName=Old\n", dialog.getLicenseContent());
        assertEquals(msg("license_mgmt"), dialog.getContainerSubTitle());
        assertEquals(msg("license_mgmt_desc"), dialog.getContainerDescription());
        assertEquals(msg("close"), dialog.getCancelButtonLabel());
        assertFalse(dialog.isValidLicense());
    }

    @Test
    public void uploadShowsTheUploadedFileAndChecksIt() throws Exception
    {
        LicenseDialog dialog = open();
        upload("new.lic", "EnterpriseName=New\n");
        assertEquals("new.lic", dialog.getLicenseFileName());
        assertEquals("EnterpriseName=New\n", dialog.getLicenseContent());
        assertTrue(dialog.isNewUpload());
        assertFalse(dialog.isValidLicense());
    }

    @Test
    public void finishAppliesALicenseNamingTheEnterpriseAndRefusesOneWithout() throws Exception
    {
        LicenseDialog dialog = open();
        upload("x.lic", "EnterpriseName=X\n");
        // Read before each finish, in the order a rendered page would read it ahead of the submit.
        dialog.getLicenseFileName();
        // A null outcome keeps the dialog open; the key file then holds exactly the uploaded text
        // and the company home node is renamed to the enterprise name, X here.
        assertNull(dialog.finish());
        assertEquals("EnterpriseName=X\n", Files.readString(key.toPath(), StandardCharsets.UTF_8));
        assertEquals("X", companyHomeName());
        // Success adds no faces message, and the upload bean is gone from the session afterwards,
        // so the next upload starts from an empty slot.
        assertFalse(fc.getMessages().hasNext());
        assertNull(fc.getExternalContext().getSessionMap().get(FileUploadBean.FILE_UPLOAD_BEAN_NAME));

        // A file without EnterpriseName: finish must leave the key file and the company home name
        // as they were and add the invalid_license message instead.
        upload("bad.lic", "Customer=Y\n");
        dialog.getLicenseFileName();
        assertNull(dialog.finish());
        assertEquals("EnterpriseName=X\n", Files.readString(key.toPath(), StandardCharsets.UTF_8));
        assertEquals("X", companyHomeName());
        assertEquals(msg("invalid_license"), fc.getMessages().next().getSummary());
        assertFalse(dialog.isValidLicense());
    }

    @Test
    public void editLicenseEvaluatorShowsTheAction()
    {
        // The manage_license action is expected to be shown for the company root node when the
        // current user is admin.
        assertTrue(web.isActionShown("manage_license", new Node(Repository.getCompanyRoot(fc))));
    }
}
