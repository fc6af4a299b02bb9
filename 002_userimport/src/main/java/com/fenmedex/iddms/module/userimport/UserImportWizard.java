/*
 * Backs a JSF wizard that creates users in bulk from an uploaded CSV file. The wizard collects
 * settings such as space type, size limit, default password and email, group separators and
 * overwrite, and keeps them as bean properties. The uploaded file lives in the session under
 * FileUploadBean.FILE_UPLOAD_BEAN_NAME, and both getFileName and getCvsParams read it from there:
 * getFileName classifies it by extension, and getCvsParams reads its column list. When the wizard
 * finishes, finishImpl passes the settings, the parsed paramMappingInfo and the file to
 * UserImportUtil.saveUserFromCSV, keeps the returned log, and rechecks the license.
 */
package com.fenmedex.iddms.module.userimport;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;

import org.alfresco.config.Config;
import org.alfresco.config.ConfigElement;
import org.alfresco.config.ConfigService;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.tenant.TenantService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.usage.ContentUsageService;
import org.alfresco.web.app.Application;
import org.alfresco.web.app.servlet.FacesHelper;
import org.alfresco.web.bean.FileUploadBean;
import org.alfresco.web.bean.repository.Repository;
import org.alfresco.web.bean.wizard.BaseWizardBean;
import org.alfresco.web.license.DMSLicense;
import org.alfresco.web.ui.common.Utils;
import org.alfresco.web.ui.repo.component.UICharsetSelector;
import org.apache.commons.lang.StringUtils;

public class UserImportWizard extends BaseWizardBean {
    private static final long serialVersionUID = -1634661160442726834L;
    
    /**
     * Of these step names, only STEP_DETAIL is compared against the wizard manager's current step.
     * It decides the finish button state and the cancel label.
     */
    private static final String STEP_BASE_SETTING = "basesetting";
    private static final String STEP_FILE_UPLOAD = "fileupload";
    private static final String STEP_PARAM_MAPPING = "param_mapping";
    private static final String STEP_DETAIL = "detail";
    
    /**
     * These message keys are resolved through Application.getMessage into the labels of the
     * target-field list that initParams builds.
     */
    private static final String MSG_PARAM_KEY_USER_ID = "user_id";
    private static final String MSG_PARAM_KEY_FIRST_NAME = "first_name";
    private static final String MSG_PARAM_KEY_LAST_NAME = "last_name";
    private static final String MSG_PARAM_KEY_GROUP = "group";
    private static final String MSG_PARAM_KEY_PASSWORD = "password";
    private static final String MSG_PARAM_KEY_EMAIL = "email";
    private static final String MSG_PARAM_KEY_COMPANY = "company_id";
    private static final String MSG_PARAM_KEY_ORGANIZATION = "orgnization";
    private static final String MSG_PARAM_KEY_JOB_TITLE = "job_title";
    private static final String MSG_PARAM_KEY_LOCATION = "location";
    private static final String MSG_PARAM_KEY_SPACE_NAME = "private_space_name";
    
    private static final String MSG_SHARE_SPACE = "share_space";
    private static final String MSG_PRIVATE_SPACE = "private_space";
    private static final String MSG_SIZE_NOT_NUMBER = "size_not_number";
    
    private static final String MSG_SEPARATOR_FOR_MULT_GROUPS = "separator_for_mult_groups";
    private static final String MSG_SEPARATOR_FOR_GROUP_LEVEL = "separator_for_group_level";
    
    /**
     * The service fields are transient, so they are not serialized with the session bean. Their
     * getters look them up again whenever they are null.
     */
    private transient NodeService nodeService;
    
    private transient TenantService tenantService;
    
    private transient PersonService personService;
    
    private transient AuthorityService authorityService;
    
    private transient ContentUsageService contentUsageService;
    
    private transient PermissionService permissionService;
    
    private transient AuthenticationService authenticationService;
    
    private transient OwnableService ownableService;
    
    /**
     * This flag is bound from the userSpaceTypes choice, where false is the shared space and true
     * is the private space. It is passed unchanged to saveUserFromCSV.
     */
    private boolean privateUserSpace;
    
    private SelectItem[] userSpaceTypes;
    
    /**
     * This limit is passed as-is to saveUserFromCSV, and reset sets it back to 0.
     */
    private long maxUserUploadSize;
    
    private String defaultUserPassword;
    
    private String defaultEmail;
    
    private String fileName;
    
    private String encoding;
    
    // null: unsupported file type, false: CSV, true: XML
    private Boolean fileTypeIsXML;
    
    /**
     * The company home node is resolved once by getCompanyHomeSpace and cached for the bean's
     * lifetime.
     */
    private NodeRef companyHomeSpaceRef;
    
    protected String homeSpaceName = "";
    
    /**
     * init sets this to the default home space. finishImpl passes only its id string to the
     * import.
     */
    protected NodeRef homeSpaceLocation = null;
    
    /**
     * This cache is filled by getDefaultHomeSpace and checked for existence on every call.
     */
    private NodeRef defaultHomeSpaceRef;
    
    /**
     * These are the fixed target fields a CSV column can be mapped to, built by initParams.
     */
    private SelectItem[] params;
    
    /**
     * These are the column choices read from the uploaded CSV, rebuilt on every call to
     * getCvsParams.
     */
    private SelectItem[] cvsParams;
    private SelectItem[] paramMapping;
    
    // entries of the form "key:value", separated by ';'
    private String paramMappingInfo;
    // display texts matching the entries of paramMappingInfo, separated by ';'
    private String paramMappingDisplay;
    
    /**
     * separatorForLevel decides which label applies to this separator. False selects the
     * separator_for_mult_groups item and true selects the separator_for_group_level item.
     */
    private String groupSeparator;
    private Boolean separatorForLevel;
    private SelectItem[] separatorUserForList;
    
    /**
     * This stays null until it is read or set. getOverwriteUser turns null into false and stores
     * it.
     */
    private Boolean overwriteUser;
    
    /**
     * This is set true only by finishImpl and cleared by back and reset. It disables the finish
     * button and changes the cancel label to close.
     */
    private boolean success;
    
    /**
     * This holds the text returned by saveUserFromCSV. getImportLog converts it to HTML for
     * display.
     */
    private String importLog;
    
    @Override
    public void init(Map<String, String> parameters)
    {
        // The select lists are rebuilt here because reset sets params and userSpaceTypes to null,
        // so they must exist before the first page renders.
        initParams();
        this.success = false;
        initUserSpaceTypes();
        initSeparatorUserForList();
        // The default home space is resolved before super.init so the location field starts
        // filled.
        homeSpaceLocation = getDefaultHomeSpace();
        super.init(parameters);
        // The log and the overwrite flag are cleared after super.init, so a reopened wizard shows
        // neither a stale log nor a stale overwrite choice.
        importLog = null;
        overwriteUser = null;
    }
    
    protected String finishImpl(FacesContext context, String outcome)
        throws Exception
    {
        // The file bean is the one the upload step stored in the session. reset and resetUpload
        // remove it.
        FileUploadBean fileBean = (FileUploadBean)context.getExternalContext().getSessionMap().get(FileUploadBean.FILE_UPLOAD_BEAN_NAME);
        // Only a file classified as CSV by getFileName is imported. For an XML or unknown type
        // nothing is imported, but the license check still runs and success is still set.
        if (fileTypeIsXML != null && !fileTypeIsXML)
        {
            // The mapping is parsed from paramMappingInfo at this point. getSeparatorForLevel and
            // the services come through their getters, so a null flag becomes false and missing
            // services are looked up.
            importLog = UserImportUtil.getInstance().saveUserFromCSV(context, fileBean.getFile(), getEncoding(), initParamsMapping(),
                groupSeparator, getSeparatorForLevel(), defaultUserPassword, defaultEmail, maxUserUploadSize, homeSpaceLocation.getId(), getDefaultHomeSpace(),
                privateUserSpace, overwriteUser, getTenantService(), getNodeService(),
                getPersonService(), getAuthorityService(), getContentUsageService(), getPermissionService(),
                getAuthenticationService(), getOwnableService());
        }
        // The license is rechecked with the company home's name and the current count of activated
        // users, so users created by the import are counted.
        DMSLicense.getInstance().reCheckLicense(Repository.getNameForNode(nodeService, getCompanyHomeSpace()), null,
            Repository.getActivateUserAmount(personService, nodeService));
        // Clearing isFinished and returning null keeps the wizard on its current page, so the
        // detail step can show the log and the close label.
        this.isFinished = false;
        success = true;
        return null;
    }
    
    public boolean getSuccess()
    {
        return this.success;
    }
    
    public String getHomeSpaceLocationName()
    {
        return (String)this.nodeService.getProperty(this.homeSpaceLocation, ContentModel.PROP_NAME);
    }
    
    @Override
    public String cancel()
    {
        reset();
        return super.cancel();
    }
    
    @Override
    public String getCancelButtonLabel()
    {
        // After a successful import on the detail step, the cancel button reads close, because it
        // only leaves the wizard.
        if (STEP_DETAIL.equals(Application.getWizardManager().getCurrentStepName()) && this.success)
        {
            return Application.getMessage(FacesContext.getCurrentInstance(), "close");
        }
        return super.getCancelButtonLabel();
    }
    
    @Override
    public String back()
    {
        // Going back clears success and isFinished, so the finish button on the detail step is
        // enabled again.
        success = false;
        isFinished = false;
        return super.back();
    }
    
    private Map<String, String> initParamsMapping()
    {
        // For example, "1:0;3:2" gives {1=0, 3=2}. A key that appears twice keeps its last value,
        // and any text after a second ':' in an entry is dropped.
        Map<String, String> paramsMapping = new HashMap<String, String>();
        if (StringUtils.isNotBlank(paramMappingInfo))
        {
            String[] mappings = paramMappingInfo.split(";");
            for (int i = 0; i < mappings.length; i++)
            {
                // Every entry must contain ':', or keyAndValue[1] throws ArrayIndexOutOfBoundsException.
                // An empty entry between two ';' also throws, while a trailing ';' adds no entry
                // because split drops trailing empty strings.
                String[] keyAndValue = mappings[i].split(":");
                paramsMapping.put(keyAndValue[0], keyAndValue[1]);
            }
        }
        return paramsMapping;
    }
    
    private void initParams()
    {
        // The capacity of 3 is only an initial size; the list grows to 11 items.
        List<SelectItem> items = new ArrayList<SelectItem>(3);
        // The item values "1" to "11" are fixed codes. The list shows "3" (last name) before "2"
        // (first name), so display order differs from code order. The user id label carries a
        // trailing "*".
        items.add(new SelectItem("1", Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_PARAM_KEY_USER_ID)
            + "*"));
        items.add(new SelectItem("3", Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_PARAM_KEY_LAST_NAME)));
        items.add(new SelectItem("2", Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_PARAM_KEY_FIRST_NAME)));
        items.add(new SelectItem("4", Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_PARAM_KEY_GROUP)));
        items.add(new SelectItem("5", Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_PARAM_KEY_PASSWORD)));
        items.add(new SelectItem("6", Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_PARAM_KEY_EMAIL)));
        items.add(new SelectItem("7", Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_PARAM_KEY_COMPANY)));
        items.add(new SelectItem("8", Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_PARAM_KEY_ORGANIZATION)));
        items.add(new SelectItem("9", Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_PARAM_KEY_JOB_TITLE)));
        items.add(new SelectItem("10", Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_PARAM_KEY_LOCATION)));
        items.add(new SelectItem("11", Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_PARAM_KEY_SPACE_NAME)));
        params = items.toArray(new SelectItem[items.size()]);
    }
    
    private void initUserSpaceTypes()
    {
        List<SelectItem> items = new ArrayList<SelectItem>(2);
        // The Boolean item values feed privateUserSpace: FALSE is labelled share_space and TRUE is
        // labelled private_space.
        items.add(new SelectItem(Boolean.FALSE, Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_SHARE_SPACE)));
        items.add(new SelectItem(Boolean.TRUE, Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_PRIVATE_SPACE)));
        userSpaceTypes = items.toArray(new SelectItem[items.size()]);
    }
    
    private void initSeparatorUserForList()
    {
        List<SelectItem> items = new ArrayList<SelectItem>(2);
        // FALSE and TRUE here map onto separatorForLevel, labelled by the two separator message
        // keys.
        items.add(new SelectItem(Boolean.FALSE, Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_SEPARATOR_FOR_MULT_GROUPS)));
        items.add(new SelectItem(Boolean.TRUE, Application.getMessage(FacesContext.getCurrentInstance(),
            MSG_SEPARATOR_FOR_GROUP_LEVEL)));
        separatorUserForList = items.toArray(new SelectItem[items.size()]);
    }
    
    /**
     * Clears the wizard input and removes the uploaded file from the session. encoding,
     * defaultEmail, separatorForLevel, overwriteUser and homeSpaceLocation are not cleared here.
     * init rebuilds the select lists that this sets to null.
     */
    public void reset()
    {
        this.success = false;
        this.privateUserSpace = false;
        this.maxUserUploadSize = 0;
        this.userSpaceTypes = null;
        this.defaultUserPassword = null;
        this.fileName = null;
        this.fileTypeIsXML = null;
        this.paramMapping = null;
        this.cvsParams = null;
        this.groupSeparator = null;
        this.params = null;
        this.paramMappingInfo = null;
        this.paramMappingDisplay = null;
        // remove the uploaded file if there is one
        FacesContext ctx = FacesContext.getCurrentInstance();
        // Removing the session bean discards the uploaded file, so the next upload step starts
        // empty.
        ctx.getExternalContext().getSessionMap().remove(FileUploadBean.FILE_UPLOAD_BEAN_NAME);
    }
    
    public void resetUpload()
    {
        // Only the file name and the session bean are cleared here. fileTypeIsXML keeps its value
        // until getFileName classifies a new file.
        this.fileName = null;
        FacesContext ctx = FacesContext.getCurrentInstance();
        ctx.getExternalContext().getSessionMap().remove(FileUploadBean.FILE_UPLOAD_BEAN_NAME);
    }
    
    public boolean getFinishButtonDisabled()
    {
        // The finish button is enabled only on the detail step and only until an import has
        // succeeded.
        return !STEP_DETAIL.equals(Application.getWizardManager().getCurrentStepName()) || this.success;
    }
    
    public String getFinishButtonLabel()
    {
        return Application.getMessage(FacesContext.getCurrentInstance(), "save");
    }
    
    public void validateUserSpaceSize(FacesContext context, UIComponent component, Object value)
        throws ValidatorException
    {
    }
    
    public boolean isPrivateUserSpace()
    {
        return this.privateUserSpace;
    }
    
    public void setPrivateUserSpace(boolean privateUserSpace)
    {
        this.privateUserSpace = privateUserSpace;
    }
    
    public SelectItem[] getUserSpaceTypes()
    {
        return userSpaceTypes;
    }
    
    public void setUserSpaceTypes(SelectItem[] userSpaceTypes)
    {
        this.userSpaceTypes = userSpaceTypes;
    }
    
    public long getMaxUserUploadSize()
    {
        return this.maxUserUploadSize;
    }
    
    public void setMaxUserUploadSize(long maxUserUploadSize)
    {
        this.maxUserUploadSize = maxUserUploadSize;
    }
    
    public String getDefaultUserPassword()
    {
        return this.defaultUserPassword;
    }
    
    public void setDefaultUserPassword(String defaultUserPassword)
    {
        this.defaultUserPassword = defaultUserPassword;
    }
    
    public String getFileName()
    {
        // Each render classifies the uploaded file, so fileTypeIsXML always follows the current
        // upload.
        FacesContext ctx = FacesContext.getCurrentInstance();
        try
        {
            FileUploadBean fileBean = (FileUploadBean)ctx.getExternalContext().getSessionMap()
                .get(FileUploadBean.FILE_UPLOAD_BEAN_NAME);
            // determine the file type from the uploaded file's extension
            if (fileBean != null)
            {
                // When no file bean is in the session, fileName and fileTypeIsXML keep their
                // previous values.
                this.fileName = fileBean.getFileName();
                // The extension is matched case-insensitively, so "Users.CSV" counts as CSV and
                // "a.xml" counts as XML.
                if (fileName.toLowerCase().endsWith(".xml"))
                {
                    fileTypeIsXML = true;
                }
                else if (fileName.toLowerCase().endsWith(".csv"))
                {
                    fileTypeIsXML = false;
                }
                else
                {
                    fileTypeIsXML = null;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while reading the bean or the name adds this error message and continues
            // with whatever type is already set.
            Utils.addErrorMessage(Application.getMessage(ctx, "init_cvs_file_failed"));
        }
        // only CSV files are accepted
        if (null == fileTypeIsXML || fileTypeIsXML)
        {
            // An XML or unknown file is dropped from the session, so it never reaches finishImpl.
            // After reset, with fileTypeIsXML null and no bean, this branch also runs and posts
            // the error.
            this.resetUpload();
            Utils.addErrorMessage(Application.getMessage(FacesContext.getCurrentInstance(),
                "init_cvs_file_failed"));
        }
        // Reading the file name also marks the wizard as unfinished.
        this.isFinished = false;
        return fileName;
    }
    
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
    
    public Boolean getFileTypeIsXML()
    {
        return fileTypeIsXML;
    }
    
    public void setFileTypeIsXML(Boolean fileTypeIsXML)
    {
        this.fileTypeIsXML = fileTypeIsXML;
    }
    
    public SelectItem[] getParams()
    {
        return params;
    }
    
    public void setParams(SelectItem[] params)
    {
        this.params = params;
    }
    
    public SelectItem[] getParamMapping()
    {
        List<SelectItem> items = new ArrayList<SelectItem>();
        if (StringUtils.isNotBlank(paramMappingDisplay))
        {
            // Entries are paired by position with the display texts. For example, info "1:0;3:2"
            // with display "User ID;Last Name" gives items valued "1:0" and "3:2" labelled "User
            // ID" and "Last Name".
            String[] mappings = paramMappingInfo.split(";");
            String[] displays = paramMappingDisplay.split(";");
            for (int i = 0; i < mappings.length; i++)
            {
                // A blank info entry is skipped, but its display text is skipped with it, because
                // both arrays use the same index i.
                if (StringUtils.isNotBlank(mappings[i]))
                    items.add(new SelectItem(mappings[i], displays[i]));
            }
        }
        // A fresh array is built on every call, so the getter always reflects the current two
        // strings rather than anything set through setParamMapping.
        this.paramMapping = new SelectItem[items.size()];
        items.toArray(paramMapping);
        return paramMapping;
    }
    
    public void setParamMapping(SelectItem[] paramMapping)
    {
        this.paramMapping = paramMapping;
    }
    
    public String getGroupSeparator()
    {
        return this.groupSeparator;
    }
    
    public void setGroupSeparator(String separator)
    {
        this.groupSeparator = separator;
    }
    
    public SelectItem[] getCvsParams()
    {
        // get the list of parameters from the CSV file
        try
        {
            FileUploadBean fileBean = (FileUploadBean)FacesContext.getCurrentInstance().getExternalContext()
                .getSessionMap().get(FileUploadBean.FILE_UPLOAD_BEAN_NAME);
            // The CSV is reread on every call with the current encoding, so changing the encoding
            // changes the column list. A missing file bean also lands in the catch below.
            cvsParams = UserImportUtil.getInstance().readUserParamsFromCSV(fileBean.getFile(), getEncoding());
        }
        catch (Exception e)
        {
            Utils.addErrorMessage(Application.getMessage(FacesContext.getCurrentInstance(),
                "init_cvs_file_failed"));
        }
        return cvsParams;
    }
    
    public void setCvsParams(SelectItem[] cvsParams)
    {
        this.cvsParams = cvsParams;
    }
    
    protected NodeRef getDefaultHomeSpace()
    {
        // The cached node is reused only while it still exists, so a deleted node triggers a fresh
        // lookup.
        if (defaultHomeSpaceRef == null || !getNodeService().exists(defaultHomeSpaceRef))
        {
            // The path comes from the client config and is evaluated as an XPath from the store's
            // root node.
            String defaultHomeSpacePath = Application.getClientConfig(FacesContext.getCurrentInstance())
                .getDefaultHomeSpacePath();
            // convert the standard Xpath into a real XPath object
            NodeRef rootNodeRef = getNodeService().getRootNode(Repository.getStoreRef());
            List<NodeRef> nodes = getSearchService().selectNodes(rootNodeRef, defaultHomeSpacePath, null,
                getNamespaceService(), false);
            // When no node matches, company home is returned without caching, so the lookup runs
            // again on the next call.
            if (nodes.size() == 0)
            {
                return getCompanyHomeSpace();
            }
            defaultHomeSpaceRef = nodes.get(0);
        }
        return defaultHomeSpaceRef;
    }
    
    private NodeRef getCompanyHomeSpace()
    {
        // Unlike the default home space, this cache is never checked for existence once it is set.
        if (companyHomeSpaceRef == null)
        {
            String companyXPath = Application.getRootPath(FacesContext.getCurrentInstance());
            // convert the standard Xpath into a real XPath object
            NodeRef rootNodeRef = getNodeService().getRootNode(Repository.getStoreRef());
            List<NodeRef> nodes = getSearchService().selectNodes(rootNodeRef, companyXPath, null,
                getNamespaceService(), false);
            if (nodes.size() == 0)
            {
                // A missing company home is fatal here. Through getDefaultHomeSpace it can
                // therefore fail init as well.
                throw new IllegalStateException("Unable to find company home space path: " + companyXPath);
            }
            companyHomeSpaceRef = nodes.get(0);
        }
        return companyHomeSpaceRef;
    }
    
    public TenantService getTenantService()
    {
        if (this.tenantService == null)
        {
            // The tenant service is fetched as a managed bean named "tenantService", not from the
            // service registry.
            this.tenantService = (TenantService)FacesHelper.getManagedBean(FacesContext.getCurrentInstance(),"tenantService");
        }
        return this.tenantService;
    }
    
    /**
     * @param tenantService
     *            The TenantService to set.
     */
    public void setTenantService(TenantService tenantService)
    {
        this.tenantService = tenantService;
    }
    
    public NodeService getNodeService()
    {
        if (this.nodeService == null)
        {
            // NodeService, PersonService, AuthorityService, PermissionService,
            // AuthenticationService and OwnableService all come from the service registry on first
            // use.
            this.nodeService = Repository.getServiceRegistry(FacesContext.getCurrentInstance())
                .getNodeService();
        }
        return this.nodeService;
    }
    
    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }
    
    public PersonService getPersonService()
    {
        if (this.personService == null)
        {
            this.personService = Repository.getServiceRegistry(FacesContext.getCurrentInstance()).getPersonService();
        }
        return this.personService;
    }
    
    public void setPersonService(PersonService personService)
    {
        this.personService = personService;
    }
    
    public AuthorityService getAuthorityService()
    {
        if (this.authorityService == null)
        {
            this.authorityService = Repository.getServiceRegistry(FacesContext.getCurrentInstance()).getAuthorityService();
        }
        return this.authorityService;
    }
    
    public void setAuthorityService(AuthorityService authorityService)
    {
        this.authorityService = authorityService;
    }
    
    public ContentUsageService getContentUsageService()
    {
        if (this.contentUsageService == null)
        {
            // The content usage service is a managed bean looked up under the name
            // "ContentUsageService".
            this.contentUsageService = (ContentUsageService)FacesHelper.getManagedBean(
                FacesContext.getCurrentInstance(), "ContentUsageService");
        }
        return this.contentUsageService;
    }
    
    public void setContentUsageService(ContentUsageService contentUsageService)
    {
        this.contentUsageService = contentUsageService;
    }
    
    public PermissionService getPermissionService()
    {
        if (this.permissionService == null)
        {
            this.permissionService = Repository.getServiceRegistry(FacesContext.getCurrentInstance())
                .getPermissionService();
        }
        return this.permissionService;
    }
    
    public void setPermissionService(PermissionService permissionService)
    {
        this.permissionService = permissionService;
    }
    
    public AuthenticationService getAuthenticationService()
    {
        if (this.authenticationService == null)
        {
            this.authenticationService = Repository.getServiceRegistry(FacesContext.getCurrentInstance())
                .getAuthenticationService();
        }
        return this.authenticationService;
    }
    
    public void setAuthenticationService(AuthenticationService authenticationService)
    {
        this.authenticationService = authenticationService;
    }
    
    public OwnableService getOwnableService()
    {
        if (this.ownableService == null)
        {
            this.ownableService = Repository.getServiceRegistry(FacesContext.getCurrentInstance())
                .getOwnableService();
        }
        return this.ownableService;
    }
    
    public void setOwnableService(OwnableService ownableService)
    {
        this.ownableService = ownableService;
    }
    
    public String getDefaultEmail()
    {
        return this.defaultEmail;
    }
    
    public void setDefaultEmail(String defaultEmail)
    {
        this.defaultEmail = defaultEmail;
    }
    
    public String getHomeSpaceName()
    {
        return homeSpaceName;
    }
    
    public void setHomeSpaceName(String homeSpaceName)
    {
        this.homeSpaceName = homeSpaceName;
    }
    
    public NodeRef getHomeSpaceLocation()
    {
        return homeSpaceLocation;
    }
    
    public void setHomeSpaceLocation(NodeRef homeSpaceLocation)
    {
        this.homeSpaceLocation = homeSpaceLocation;
    }
    
    public String getParamMappingInfo()
    {
        return paramMappingInfo;
    }
    
    public void setParamMappingInfo(String paramMappingInfo)
    {
        this.paramMappingInfo = paramMappingInfo;
    }
    
    public String getParamMappingDisplay()
    {
        return paramMappingDisplay;
    }
    
    public void setParamMappingDisplay(String paramMappingDisplay)
    {
        this.paramMappingDisplay = paramMappingDisplay;
    }
    
    public Boolean getSeparatorForLevel()
    {
        // A null flag is reported as false, so finishImpl never receives null for this argument.
        return null == separatorForLevel ? false : separatorForLevel;
    }
    
    public void setSeparatorForLevel(Boolean separatorForLevel)
    {
        this.separatorForLevel = separatorForLevel;
    }
    
    public SelectItem[] getSeparatorUserForList()
    {
        return separatorUserForList;
    }
    
    public void setSeparatorUserForList(SelectItem[] separatorUserForList)
    {
        this.separatorUserForList = separatorUserForList;
    }
    
    public String getEncoding()
    {
        // The encoding is resolved once and then cached. reset does not clear it, so a user's
        // choice survives a reset.
        if (this.encoding == null)
        {
            // establish the default encoding for the user to select
            ConfigService configSvc = Application.getConfigService(FacesContext.getCurrentInstance());
            // The default comes from the "default-encoding" element of the "Content Wizards"
            // config section, with surrounding whitespace trimmed.
            Config config = configSvc.getConfig("Content Wizards");
            if (config != null)
            {
                ConfigElement defaultEncCfg = config.getConfigElement("default-encoding");
                if (defaultEncCfg != null)
                {
                    String value = defaultEncCfg.getValue();
                    if (value != null)
                    {
                        this.encoding = value.trim();
                    }
                }
            }
            // default to the default character set for the Java VM
            if (this.encoding == null || this.encoding.length() == 0)
            {
                this.encoding = Charset.defaultCharset().name();
            }
        }
        
        return this.encoding;
    }
    
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }
    
    public List<SelectItem> getEncodings()
    {
        // The encoding choices are the charset list that UICharsetSelector provides.
        return UICharsetSelector.getCharsetEncodingList();
    }
    
    public Boolean getOverwriteUser()
    {
        // The false default is written back into the field, so later reads and finishImpl see
        // false instead of null.
        if (overwriteUser == null)
            overwriteUser = false;
        return overwriteUser;
    }
    
    public void setOverwriteUser(Boolean overwriteUser)
    {
        this.overwriteUser = overwriteUser;
    }
    
    public String getImportLog()
    {
        // The log is turned into HTML for the detail page. For example, "ok\n\tuser" becomes
        // "ok<br>" followed by five "&nbsp;" and then "user".
        return importLog.replaceAll("\n", "<br>").replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    }
    
    public void setImportLog(String importLog)
    {
        this.importLog = importLog;
    }
}
