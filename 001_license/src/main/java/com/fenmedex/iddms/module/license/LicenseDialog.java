/*
 * JSF dialog bean for viewing and replacing the DMS license. init loads the license text from disk
 * and caches whether the current license is valid. While the page renders, the getters look in the
 * session for an "alfresco.UploadBean" and, if one is there, load the uploaded file into
 * licenseContent and check it. finishImpl hands that content to LicenseUtil, which writes it to
 * disk, renames the company root and rechecks the license. It then clears the session upload, so
 * later renders go back to the stored license.
 */
package com.fenmedex.iddms.module.license;

import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.web.app.Application;
import org.alfresco.web.bean.FileUploadBean;
import org.alfresco.web.bean.dialog.BaseDialogBean;
import org.alfresco.web.bean.repository.Repository;
import org.alfresco.web.ui.common.Utils;
import org.apache.commons.io.FileUtils;

/**
 * Manages the License management Dialog.
 */
public class LicenseDialog extends BaseDialogBean {

	private static final long serialVersionUID = 1328587489092603676L;
	private static final String MSG_LICENSE_MGMT = "license_mgmt";
	private static final String MSG_LICENSE_MGMT_DESC = "license_mgmt_desc";
	private static final String MSG_CLOSE = "close";

	private transient PersonService personService;
	private transient NodeService nodeService;
	private String licenseContent;
	private String licenseFileName = "";
	/**
	 * Initial value compared with the uploaded file's hash in checkNewUpload.
	 */
	private int licenseFileKey = -1;
	private boolean newUpload, validLicense;

	@Override
	public void init(Map<String, String> parameters) {
		// Loads the license currently on disk; the result is an empty string when the file cannot
		// be read.
		licenseContent = LicenseUtil.readLicense(FacesContext.getCurrentInstance());
		super.init(parameters);

		validLicense = LicenseUtil.checkLicense(personService, nodeService);
		// Removes any upload left in the session from an earlier visit, so the getters start from
		// the stored license.
		resetUpload();
		newUpload = false;
	}

	// ------------------------------------------------------------------------------
	// Bean getters / setters

	public PersonService getPersonService() {
		if (personService == null) {
			personService = Repository.getServiceRegistry(FacesContext.getCurrentInstance()).getPersonService();
		}

		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	/**
	 * When an upload is in the session, the cached flag is replaced by the uploaded file's check
	 * against the current active user count; otherwise it keeps the value set by init or
	 * finishImpl.
	 */
	public boolean isValidLicense() {
		FacesContext ctx = FacesContext.getCurrentInstance();
		FileUploadBean fileBean = (FileUploadBean) ctx.getExternalContext().getSessionMap()
				.get("alfresco.UploadBean");

		if (fileBean != null)
			validLicense = LicenseUtil.checkLicenseFile(fileBean.getFile(), personService, nodeService);

		return validLicense;
	}

	public NodeService getNodeService() {
		if (nodeService == null)
			nodeService = Repository.getServiceRegistry(FacesContext.getCurrentInstance()).getNodeService();
		return nodeService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public String getLicenseContent() {
		return licenseContent;
	}

	public void setLicenseContent(String licenseContent) {
		this.licenseContent = licenseContent;
	}

	private void checkNewUpload(int newFileKey) {
		// Example: with the key at -1 and a file hash of 12345, the hashes differ, so newUpload
		// becomes true.
		newUpload = newFileKey != this.licenseFileKey;
	}

	/**
	 * Any upload present in the session forces true; without one, the last stored value is
	 * returned.
	 */
	public boolean isNewUpload() {
		FacesContext ctx = FacesContext.getCurrentInstance();
		FileUploadBean fileBean = (FileUploadBean) ctx.getExternalContext().getSessionMap()
				.get("alfresco.UploadBean");

		if (fileBean != null)
			newUpload = true;
		return newUpload;
	}

	public void setNewUpload(boolean newUpload) {
		this.newUpload = newUpload;
	}

	/**
	 * Each call with an upload in the session re-reads the file into licenseContent, so finishImpl
	 * writes the uploaded text, not the text loaded in init. A read failure adds an error message
	 * and keeps the previous name and content.
	 */
	public String getLicenseFileName() {
		FacesContext ctx = FacesContext.getCurrentInstance();
		try {
			FileUploadBean fileBean = (FileUploadBean) ctx.getExternalContext().getSessionMap()
					.get("alfresco.UploadBean");

			if (fileBean != null) {
				checkNewUpload(fileBean.getFile().hashCode());
				this.licenseFileName = fileBean.getFileName();
				this.licenseContent = FileUtils.readFileToString(fileBean.getFile(), "UTF-8");
			}
		} catch (Exception e) {
			// invalid file, let's report to user
			Utils.addErrorMessage(Application.getMessage(ctx, "invalid_license"));
		}
		// Clearing isFinished lets the dialog's finish run again after a render.
		this.isFinished = false;
		return this.licenseFileName;
	}

	public void setLicenseFileName(String name) {
		this.licenseFileName = name;
	}

	/**
	 * Once the session entry is removed, isValidLicense, isNewUpload and getLicenseFileName stop
	 * reacting to the old upload.
	 */
	public void resetUpload() {
		this.licenseFileName = null;
		FacesContext ctx = FacesContext.getCurrentInstance();
		ctx.getExternalContext().getSessionMap().remove("alfresco.UploadBean");
	}

	/**
	 * Writes the license, renames the company root and rechecks, in that order. The name comes
	 * from the written file, so a blank EnterpriseName stops the sequence before any rename. Any
	 * exception shows an error message to the user.
	 */
	@Override
	protected String finishImpl(FacesContext context, String outcome) throws Exception {
		String companyName = "";

		FacesContext.getCurrentInstance().getExternalContext();

		try {
			// Let's write and validate license
			companyName = LicenseUtil.writeLicense(context, this.licenseContent);
			// Let's update company name
			LicenseUtil.setCompanyName(FacesContext.getCurrentInstance(), companyName);
			// Let's update license
			LicenseUtil.reCheckLicense(companyName, personService, nodeService);
		} catch (Exception e) {
			Utils.addErrorMessage(Application.getMessage(context, "invalid_license"));

			outcome = null;
		}
		resetUpload();
		// Validity is recomputed from the DMSLicense singleton whether the write succeeded or
		// failed.
		this.validLicense = LicenseUtil.checkLicense(personService, nodeService);
		this.newUpload = false;
		this.isFinished = false;
		// A null outcome keeps JSF on the same view, so the dialog stays open after finishing.
		return null;
	}

	/**
	 * @return The title label for this dialog
	 */
	public String getContainerSubTitle() {
		return Application.getMessage(FacesContext.getCurrentInstance(), MSG_LICENSE_MGMT);
	}

	/**
	 * @return Description for this Dialog
	 */
	public String getContainerDescription() {
		return Application.getMessage(FacesContext.getCurrentInstance(), MSG_LICENSE_MGMT_DESC);
	}

	/**
	 * @return The label for the cancel button
	 */
	public String getCancelButtonLabel() {
		return Application.getMessage(FacesContext.getCurrentInstance(), MSG_CLOSE);
	}

	public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
		String temp = "test";
	}
}
