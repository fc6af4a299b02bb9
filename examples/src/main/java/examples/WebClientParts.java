/*
 * Drives the license dialog and then the user import wizard through the WebClient helper, on a
 * host context loaded from the classpath and a mock JSF context, and prints what each step shows.
 * It then prints every person the repository holds, with home space, quota and groups. The host
 * context and the faces context are shared by all the steps. The wizard's bean is set between the
 * next() calls, in step order.
 */
package examples;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.usage.ContentUsageService;
import org.alfresco.web.bean.repository.Node;
import org.alfresco.web.bean.repository.Repository;
import org.alfresco.web.bean.wizard.WizardManager;
import org.alfresco.web.stubs.WebClient;
import org.apache.myfaces.test.mock.MockExternalContext12;
import org.apache.myfaces.test.mock.MockFacesContext12;
import org.apache.myfaces.test.mock.MockHttpServletRequest;
import org.apache.myfaces.test.mock.MockHttpServletResponse;
import org.apache.myfaces.test.mock.MockHttpSession;
import org.apache.myfaces.test.mock.MockServletContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.fenmedex.iddms.module.license.LicenseDialog;
import com.fenmedex.iddms.module.userimport.UserImportWizard;

/**
 * The web client's part of 001 and 002: on the stand-in host and web client (a mock FacesContext), the
 * license dialog applies the license file given first, then the user import wizard walks its steps on the
 * CSV file given second (its columns mapped by the wizard's own parameter names). It prints what the
 * dialog and the wizard show and what the repository then holds.
 */
public class WebClientParts
{
    public static void main(String[] args) throws Exception
    {
        // The first argument is the license file and the second the CSV file. A missing argument
        // falls back to a sample path relative to the working directory, and further arguments are
        // ignored.
        File licenseFile = new File(args.length > 0 ? args[0] : "examples/samples/license.txt");
        File csvFile = new File(args.length > 1 ? args[1] : "examples/samples/users.csv");
        // The license key path printed below is built from this property. When it is not given
        // with -D, it is set to a fresh temporary directory on each run. A value that is given is
        // kept.
        if (System.getProperty("catalina.home") == null)
        {
            System.setProperty("catalina.home", Files.createTempDirectory("catalina").toString());
        }
        // Try-with-resources closes the host context when main ends or throws.
        try (ClassPathXmlApplicationContext host = new ClassPathXmlApplicationContext("alfresco/application-context.xml"))
        {
            // The one mock servlet context backs both the session and the external context of the
            // faces context.
            MockServletContext servletContext = new MockServletContext();
            FacesContext fc = new MockFacesContext12(new MockExternalContext12(servletContext,
                    new MockHttpServletRequest(new MockHttpSession(servletContext)), new MockHttpServletResponse()));
            WebClient web = WebClient.start(fc, host);
            // AuthenticationUtil holds the user per thread, so the repository calls below on this
            // thread run as the admin user.
            AuthenticationUtil.setFullyAuthenticatedUser(AuthenticationUtil.getAdminUserName());
            ServiceRegistry services = Repository.getServiceRegistry(fc);
            NodeService nodeService = services.getNodeService();
            NodeRef companyHome = Repository.getCompanyRoot(fc);

            System.out.println("== License dialog (licence file " + System.getProperty("catalina.home") + "/conf/dms-license.key)");
            System.out.println("action manage_license shown: " + web.isActionShown("manage_license", new Node(companyHome)));
            LicenseDialog dialog = (LicenseDialog) web.openDialog("manageLicense", Map.of());
            System.out.println(dialog.getContainerSubTitle() + ": " + dialog.getContainerDescription());
            // The installed license is printed before the upload so that it can be compared with
            // the state after the upload and after finish.
            System.out.println("installed license: [" + dialog.getLicenseContent().trim() + "], valid: " + dialog.isValidLicense());
            // The upload is made while the dialog is open, and the dialog's file name and content
            // are read back right after it.
            web.upload(licenseFile);
            System.out.println("uploaded " + dialog.getLicenseFileName() + ": [" + dialog.getLicenseContent().trim() + "], valid: "
                    + dialog.isValidLicense());
            // Any messages that finish queues in the faces context are printed by the next line.
            dialog.finish();
            printMessages(fc);
            System.out.println("company home is named: " + nodeService.getProperty(companyHome, ContentModel.PROP_NAME)
                    + "; installed license: [" + dialog.getLicenseContent().trim() + "], valid: " + dialog.isValidLicense());

            System.out.println();
            System.out.println("== User import wizard");
            WizardManager wizard = web.openWizard("importUsers", Map.of());
            UserImportWizard bean = (UserImportWizard) wizard.getBean();
            // These first-step values are read before the choices below replace any defaults.
            System.out.println("[" + wizard.getCurrentStepName() + "] home space location: " + bean.getHomeSpaceLocationName()
                    + "; space types: " + labels(bean.getUserSpaceTypes()) + "; separator: " + labels(bean.getSeparatorUserForList()));
            // The choices are set on the bean before the first next(), while the wizard is on its
            // first step.
            bean.setPrivateUserSpace(true);
            bean.setMaxUserUploadSize(100);
            bean.setGroupSeparator("/");
            bean.setSeparatorForLevel(true);
            System.out.println("  chosen: private spaces, quota 100 MB, '/' separates group levels");
            wizard.next();
            // The CSV file is uploaded only after moving past the first step, and its name and
            // encoding are then read from the bean.
            web.upload(csvFile);
            System.out.println("[" + wizard.getCurrentStepName() + "] file: " + bean.getFileName() + " (encoding " + bean.getEncoding() + ")");
            wizard.next();
            StringBuilder info = new StringBuilder();
            StringBuilder display = new StringBuilder();
            // For each CSV column, this finds each wizard parameter whose label, with asterisks
            // removed, equals the column's label. For example, a parameter labelled "*Email" with
            // value "email" and a column labelled "Email" with value 2 add "email:2;" to info and
            // "*Email <- column 2;" to display. A column with no matching parameter stays
            // unmapped, and one that matches two parameters is added twice.
            for (SelectItem column : bean.getCvsParams())
            {
                for (SelectItem param : bean.getParams())
                {
                    if (param.getLabel().replace("*", "").equals(column.getLabel()))
                    {
                        info.append(param.getValue()).append(':').append(column.getValue()).append(';');
                        display.append(param.getLabel()).append(" <- column ").append(column.getValue()).append(';');
                    }
                }
            }
            // Both strings are set before getParamMapping is read, so the printed mapping reflects
            // them.
            bean.setParamMappingInfo(info.toString());
            bean.setParamMappingDisplay(display.toString());
            System.out.println("[" + wizard.getCurrentStepName() + "] mapping: " + labels(bean.getParamMapping()));
            wizard.next();
            // This is set on the last step, before finish runs the import.
            bean.setOverwriteUser(false);
            System.out.println("[" + wizard.getCurrentStepName() + "] overwrite existing users: false; " + bean.getFinishButtonLabel());
            wizard.finish();
            printMessages(fc);
            // The import log comes as HTML, so line breaks and non-breaking spaces are turned into
            // plain newlines and spaces.
            System.out.println(bean.getImportLog().replace("<br>", "\n").replace("&nbsp;", " "));

            System.out.println("== The repository holds");
            ContentUsageService usage = host.getBean("ContentUsageService", ContentUsageService.class);
            // A property that a person lacks is printed as "null" by the string concatenation.
            for (NodeRef person : services.getPersonService().getAllPeople())
            {
                Map<org.alfresco.service.namespace.QName, java.io.Serializable> p = nodeService.getProperties(person);
                String user = (String) p.get(ContentModel.PROP_USERNAME);
                NodeRef home = (NodeRef) p.get(ContentModel.PROP_HOMEFOLDER);
                System.out.println(user + ": " + p.get(ContentModel.PROP_FIRSTNAME) + " " + p.get(ContentModel.PROP_LASTNAME)
                        + ", " + p.get(ContentModel.PROP_EMAIL) + ", " + p.get(ContentModel.PROP_ORGID) + " / "
                        + p.get(ContentModel.PROP_ORGANIZATION) + " / " + p.get(ContentModel.PROP_JOBTITLE) + " / "
                        + p.get(ContentModel.PROP_LOCATION) + ", activated " + p.get(ContentModel.PROP_ACTIVATE) + ", quota "
                        + usage.getUserQuota(user) + " bytes");
                System.out.println("  home " + nodeService.getPath(home).toDisplayPath(nodeService, services.getPermissionService())
                        + "/" + nodeService.getProperty(home, ContentModel.PROP_NAME) + " (owner " + services.getOwnableService().getOwner(home)
                        + ", inherits permissions " + services.getPermissionService().getInheritParentPermissions(home) + ")");
                // With the last argument true, only the groups that directly contain the user are
                // listed. For each of those, its own direct parent groups are printed.
                for (String group : services.getAuthorityService().getContainingAuthorities(AuthorityType.GROUP, user, true))
                {
                    System.out.println("  in " + group + ", which is in "
                            + services.getAuthorityService().getContainingAuthorities(AuthorityType.GROUP, group, true));
                }
            }
        }
    }

    /**
     * Joins the item labels with ", ", and an empty array gives "". The separator is added only
     * once the builder is non-empty, so labels "" and "A" give "A" and not ", A".
     */
    private static String labels(SelectItem[] items)
    {
        StringBuilder sb = new StringBuilder();
        for (SelectItem item : items)
        {
            sb.append(sb.length() == 0 ? "" : ", ").append(item.getLabel());
        }
        return sb.toString();
    }

    /**
     * Prints the summary of every message the faces context holds at the time of the call, in the
     * order it gives them.
     */
    private static void printMessages(FacesContext fc)
    {
        for (Iterator<FacesMessage> it = fc.getMessages(); it.hasNext();)
        {
            System.out.println("message: " + it.next().getSummary());
        }
    }
}
