/*
 * Static helpers for the license file, which sits at <catalina.home>/conf/dms-license.key in Java
 * properties format. They read the file, write it with a rollback when it has no EnterpriseName,
 * and rename the repository's company root. They also compare the active user count against the
 * DMSLicense singleton.
 */
package com.fenmedex.iddms.module.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.faces.context.FacesContext;

import org.alfresco.service.cmr.model.FileExistsException;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileNotFoundException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.web.bean.repository.Repository;
import org.alfresco.web.license.DMSLicense;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class LicenseUtil {

	/**
	 * Any failure, such as a missing file, yields an empty string.
	 */
	public static String readLicense(FacesContext fc) {
		String context = "";
		try {
			// Let's get old license first
			String base = System.getProperty("catalina.home");
			String licFilename = base + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator")
					+ "dms-license.key";
			context = FileUtils.readFileToString(new File(licFilename), "UTF-8");
		} catch (Exception e) {

		}
		return context;
	}

	/**
	 * The new content is written first and then parsed as Properties. For example, content
	 * containing "EnterpriseName=Example" returns "Example". A parse error or a blank name
	 * restores the previous content, or an empty file if none could be read, and then throws.
	 */
	public static String writeLicense(FacesContext fc, String licenseContent) throws IOException, InvalidCompnayNameException {
		String entName = null;
		String base = System.getProperty("catalina.home");
		String licFilename = base + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator")
				+ "dms-license.key";

		File license = new File(licFilename);

		// Let's get old license first
		String licenseBackup = "";
		try {
			licenseBackup = FileUtils.readFileToString(license, "UTF-8");
		} catch (Exception e) {

		}
		FileUtils.writeStringToFile(license, licenseContent, "UTF-8");
		// Let's validate company name
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(license);
			Properties props = new Properties();
			props.load(fi);
			entName = props.getProperty("EnterpriseName");

			if (StringUtils.isBlank(entName))
				throw new Exception();

			return entName;
		} catch (Exception e) {
			// Let's roll back to old license
			FileUtils.writeStringToFile(license, licenseBackup, "UTF-8");
			throw new InvalidCompnayNameException();
		} finally {
			// The stream is closed after the return value or the exception is decided; a close
			// error is ignored.
			if (fi != null)
				try {
					fi.close();
				} catch (IOException e1) {
				}
		}
	}

	/**
	 * A blank name is rejected before the company root node is renamed to it.
	 */
	public static void setCompanyName(FacesContext fc, String name) throws InvalidCompnayNameException, FileExistsException,
			FileNotFoundException {
		if (StringUtils.isBlank(name))
			throw new InvalidCompnayNameException();

		NodeRef nodeRef = Repository.getCompanyRoot(FacesContext.getCurrentInstance());
		FileFolderService fileFolderService = Repository.getServiceRegistry(fc).getFileFolderService();
		fileFolderService.rename(nodeRef, name);
	}

	public static void reCheckLicense(String companyName, PersonService personService, NodeService nodeService) {
		int userAmount = Repository.getActivateUserAmount(personService, nodeService);
		DMSLicense license = DMSLicense.getInstance();
		license.reCheckLicense(companyName, null, userAmount);
	}

	public static boolean checkLicense(PersonService personService, NodeService nodeService) {
		int userAmount = Repository.getActivateUserAmount(personService, nodeService);
		// The license is valid only when active users do not exceed the licensed client count and
		// the license is not a demo. For example, 10 users against 10 clients passes, and 11 users
		// fails.
		return (userAmount <= DMSLicense.getInstance().getNumberOfClients()) && !DMSLicense.getInstance().isDemo();
	}

	public static boolean checkLicenseFile(File licFile, PersonService personService, NodeService nodeService) {

		// The uploaded file is checked against the same active user count used for the installed
		// license.
		int userAmount = Repository.getActivateUserAmount(personService, nodeService);
		return DMSLicense.getInstance().checkLicenseFile(licFile, userAmount);
	}
}
