/*
 * Imports users into the repository from a comma-separated file and assigns them to groups. The
 * caller first passes the file to readUserParamsFromCSV to offer its header columns for selection,
 * then passes a mapping from the PARAM_KEY constants to the chosen column indexes to
 * saveUserFromCSV. For each row, saveUserFromCSV reads the mapped cells and calls createUser,
 * which builds the person, login, home space and quota. It then creates or reuses the row's groups
 * through one of the two group methods. It finishes with excImportLog, which turns the existing,
 * failed and total counts into a localised text report.
 */
package com.fenmedex.iddms.module.userimport;

import com.ibm.icu.text.SimpleDateFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.alfresco.model.ApplicationModel;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.tenant.TenantService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.usage.ContentUsageService;
import org.alfresco.service.namespace.QName;
import org.alfresco.web.app.Application;
import org.alfresco.web.bean.repository.Repository;
import org.alfresco.web.config.ClientConfigElement;
import org.apache.commons.lang.StringUtils;

public class UserImportUtil {
	/**
	 * Lazily created shared instance; the class keeps no other fields, so every call works only on
	 * its arguments.
	 */
	private static UserImportUtil instance;

	// user params
	public static final String PARAM_KEY_USER_ID = "1";
	/**
	 * The PARAM_KEY values are keys of the paramMapping passed to saveUserFromCSV; each maps to a
	 * column index, as a string, taken from the SelectItem values of readUserParamsFromCSV.
	 */
	public static final String PARAM_KEY_FIRST_NAME = "2";
	public static final String PARAM_KEY_LAST_NAME = "3";
	public static final String PARAM_KEY_GROUP = "4";
	public static final String PARAM_KEY_PASSWORD = "5";
	public static final String PARAM_KEY_EMAIL = "6";
	public static final String PARAM_KEY_COMPANY = "7";
	public static final String PARAM_KEY_ORGANIZATION = "8";
	public static final String PARAM_KEY_JOB_TITLE = "9";
	public static final String PARAM_KEY_LOCATION = "10";
	public static final String PARAM_KEY_SPACE_NAME = "11";

	/**
	 * Message key whose localised text is appended to the user id to name a home space when the
	 * row gives none, for example "alice" plus that text.
	 */
	public static final String MSG_SPACE_NAME = "space_name";

	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static UserImportUtil getInstance() {
		if (instance == null) {
			instance = new UserImportUtil();
		}
		return instance;
	}

	/**
	 * 读取本地用户信息列表
	 * 
	 * @param csv
	 * @return
	 * @throws Exception
	 */
	public SelectItem[] readUserParamsFromCSV(File csv, String encoding) throws Exception {
		// Reads only the first line. The value of each item is the zero-based column position, so
		// blank headers are left out but still use up their index: "id,,name" gives ("0","id") and
		// ("2","name"). An empty file makes readLine return null and split throw, and the finally
		// block still closes the streams.
		FileInputStream inp = new FileInputStream(csv);
		InputStreamReader reader = new InputStreamReader(inp, encoding);
		BufferedReader in = new BufferedReader(reader);
		List<SelectItem> items = new ArrayList<SelectItem>();
		try {
			String params = in.readLine();
			// Plain comma split with no quote handling, so a comma inside a header cell starts a
			// new column.
			String[] paramsList = params.split(",");
			for (int i = 0; i < paramsList.length; i++) {
				if (StringUtils.isNotBlank(paramsList[i])) {
					items.add(new SelectItem(String.valueOf(i), paramsList[i]));
				}
			}
		} finally {
			in.close();
			reader.close();
			inp.close();
		}
		return items.toArray(new SelectItem[items.size()]);
	}

	/**
	 * 保存用户信息
	 * 
	 * @param csv
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 */
	@SuppressWarnings("deprecation")
	public String saveUserFromCSV(FacesContext fc, File csv, String encoding, Map<String, String> paramMapping,
			String groupSeparator, boolean separatorForLevel, String defaultPassWord, String defaultEmail,
			Long sizeQuota, String homeSpaceLocationId, NodeRef defaultHomeSpaceRef, boolean privateUserSpace,
			boolean overwriteUser, TenantService tenantService, NodeService nodeService, PersonService personService,
			AuthorityService authorityService, ContentUsageService contentUsageService,
			PermissionService permissionService, AuthenticationService authenticationService,
			OwnableService ownableService) throws FileNotFoundException, UnsupportedEncodingException {
		// existedUsers and savedFailedUsers collect user ids for the report, and totalAmount
		// counts every row with a non-blank id, including those later skipped or failed.
		List<String> existedUsers = new ArrayList<String>();
		List<String> savedFailedUsers = new ArrayList<String>();
		Date startTime = new Date();
		int totalAmount = 0;
		FileInputStream inp = new FileInputStream(csv);
		InputStreamReader reader = new InputStreamReader(inp, encoding);
		BufferedReader in = new BufferedReader(reader);
		// 标题行不处理
		try {
			// The first line is the header produced for readUserParamsFromCSV and holds no user.
			String line = in.readLine();
			// Each row has its own try, so a failing row is recorded and the loop goes on to the
			// next one.
			while ((line = in.readLine()) != null) {
				String userId = null;
				try {
					// split drops trailing empty cells, so "u1,Ann," has two entries, and any
					// column mapped past them throws ArrayIndexOutOfBounds; the catch around that
					// lookup leaves the field at its default.
					String[] params = line.split(",");
					// If no column is mapped to the user id, parseInt(null) throws before userId
					// is set, and the row is neither counted nor listed as failed.
					userId = params[Integer.parseInt(paramMapping.get(PARAM_KEY_USER_ID))];
					if (StringUtils.isNotBlank(userId)) {
						totalAmount++;
						boolean exists = authenticationService.authenticationExists(userId);
						if (exists) {
							existedUsers.add(userId);
						}
						// Existing users are listed either way; without overwriteUser they are
						// skipped here, and with it createUser updates them.
						if (exists && !overwriteUser) {
							continue;
						}
						String firstName = "";
						// An unmapped key gives parseInt(null), which throws
						// NumberFormatException; the empty catch keeps the field at "" or null,
						// the same as a missing cell.
						try {
							firstName = params[Integer.parseInt(paramMapping.get(PARAM_KEY_FIRST_NAME))];
						} catch (Exception e) {
						}
						String lastName = "";
						try {
							lastName = params[Integer.parseInt(paramMapping.get(PARAM_KEY_LAST_NAME))];
						} catch (Exception e) {
						}
						String groupPathInfo = null;
						String passWord = null;
						String email = null;
						String companyId = null;
						String organisation = null;
						String jobtitle = null;
						String location = null;
						String spaceName = null;
						try {
							passWord = params[Integer.parseInt(paramMapping.get(PARAM_KEY_PASSWORD))];
						} catch (Exception e) {
						}
						// A blank, unmapped or absent cell takes the default password. Without one
						// the row fails, so no account gets an empty or guessable password.
						if (StringUtils.isBlank(passWord)) {
							if (StringUtils.isNotBlank(defaultPassWord)) {
								passWord = defaultPassWord;
							} else {
								throw new Exception("no password for " + userId);
							}
						}
						try {
							// The default e-mail is used only when this lookup throws (no mapping
							// or the row is too short); a present but blank cell is stored as it
							// is. With no default, the id plus "@users.example" is used.
							email = params[Integer.parseInt(paramMapping.get(PARAM_KEY_EMAIL))];
						} catch (Exception e) {
							if (StringUtils.isNotBlank(defaultEmail)) {
								email = defaultEmail;
							} else {
								email = userId + "@users.example";
							}
						}
						try {
							groupPathInfo = params[Integer.parseInt(paramMapping.get(PARAM_KEY_GROUP))];
						} catch (Exception e) {
						}
						try {
							companyId = params[Integer.parseInt(paramMapping.get(PARAM_KEY_COMPANY))];
						} catch (Exception e) {
						}
						try {
							organisation = params[Integer.parseInt(paramMapping.get(PARAM_KEY_ORGANIZATION))];
						} catch (Exception e) {
						}
						try {
							jobtitle = params[Integer.parseInt(paramMapping.get(PARAM_KEY_JOB_TITLE))];
						} catch (Exception e) {
						}
						try {
							location = params[Integer.parseInt(paramMapping.get(PARAM_KEY_LOCATION))];
						} catch (Exception e) {
						}
						try {
							spaceName = params[Integer.parseInt(paramMapping.get(PARAM_KEY_SPACE_NAME))];
						} catch (Exception e) {
						}

						// createUser throws for any problem, so the group steps below run only
						// after the person has been created or updated.
						createUser(userId, firstName, lastName, passWord, email, spaceName, companyId, organisation,
								jobtitle, location, sizeQuota, homeSpaceLocationId, defaultHomeSpaceRef,
								privateUserSpace, tenantService, nodeService, personService, contentUsageService,
								permissionService, authenticationService, ownableService);
						// separatorForLevel picks between one nested group chain, of which only
						// the last level gets the user, and several flat groups that all get the
						// user.
						if (StringUtils.isNotBlank(groupPathInfo)) {
							String[] userGroupNames = null;
							if (separatorForLevel) {
								userGroupNames = createGroupBySeparatorLevel(groupPathInfo, groupSeparator,
										authorityService);
							} else {
								userGroupNames = createGroups(groupPathInfo, groupSeparator, authorityService);
							}

							for (int i = 0; i < userGroupNames.length; i++) {
								// Adds the user as a member of each full group authority name.
								authorityService.addAuthority(userGroupNames[i], userId);
							}
						}
					}
				} catch (Exception e) {
					// A failure after createUser still puts the user in the failed list even
					// though the person exists.
					if (StringUtils.isNotBlank(userId)) {
						savedFailedUsers.add(userId);
					}
				}
			}
		} catch (Exception e1) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		// The report is built even when reading stopped early, since the outer catch swallows
		// stream errors.
		return excImportLog(fc, existedUsers, savedFailedUsers, startTime, totalAmount, overwriteUser);
	}

	private String excImportLog(FacesContext fc, List<String> existedUser, List<String> savedFailedUsers,
			Date startTime, int totalUsers, boolean overwriteUser) {
		StringBuffer log = new StringBuffer();
		// ICU SimpleDateFormat; the seconds spent are whole, for example 2500 ms becomes 2.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd HH:mm");
		log.append(Application.getMessage(fc, "start_time")).append(":").append(format.format(startTime)).append("\n");
		log.append(Application.getMessage(fc, "time_spent")).append(":")
				.append((new Date().getTime() - startTime.getTime()) / 1000).append(Application.getMessage(fc, "second"))
				.append("\n");
		log.append(Application.getMessage(fc, "total_amount")).append(":").append(totalUsers).append("\n");

		// Worked example: 10 counted rows, 3 existing, 1 failed. Without overwrite, 10 - 3 - 1 = 6
		// succeeded. With overwrite the existing users are reported as overwritten and not
		// subtracted, giving 10 - 1 = 9.
		int succeeded = totalUsers;
		if (overwriteUser) {
			log.append(Application.getMessage(fc, "overwrited_user_amount")).append(":").append(existedUser.size())
					.append("\n");
		} else {
			succeeded -= existedUser.size();
			log.append(Application.getMessage(fc, "existed_user_amount")).append(":").append(existedUser.size())
					.append("\n");
		}
		succeeded -= savedFailedUsers.size();
		log.append(Application.getMessage(fc, "succeeded")).append(":").append(succeeded).append("\n");
		log.append(Application.getMessage(fc, "failed_amount")).append(":").append(savedFailedUsers.size()).append("\n");
		log.append("\n");
		// 错误用户列表
		if (savedFailedUsers.size() > 0) {
			log.append(Application.getMessage(fc, "failed_users_list")).append(":").append("\n");
			for (int i = 0; i < savedFailedUsers.size(); i++) {
				log.append("\t").append(savedFailedUsers.get(i)).append("\n");
			}
			log.append("\n");
		}
		// 重复用户列表
		if (existedUser.size() > 0) {
			if (overwriteUser) {
				log.append(Application.getMessage(fc, "overwrited_users_list")).append(":").append("\n");
			} else {
				log.append(Application.getMessage(fc, "existed_users_list")).append(":").append("\n");
			}

			for (int i = 0; i < existedUser.size(); i++) {
				log.append("\t").append(existedUser.get(i)).append("\n");
			}
		}
		return log.toString();
	}

	// 按组层级结构定义组用户
	private String[] createGroupBySeparatorLevel(String groupPathInfo, String groupSeparator,
			AuthorityService authorityService) {
		// Returns a one-element array holding the full name of the deepest group. On an exception
		// the array holds whatever currentGroup was at that point.
		String currentGroup = null;

		// Quotes become backticks and backslashes become slashes before splitting. A "\" separator
		// is mapped to "/" below so it still matches. The separator is taken literally by split.
		groupPathInfo = groupPathInfo.replaceAll("\"", "`");
		groupPathInfo = groupPathInfo.replaceAll("'", "`");
		groupPathInfo = groupPathInfo.replaceAll("\\\\", "/");

		try {
			String parentGroup = null;

			// With a separator, every segment but the last becomes a group under the previous one.
			// For "A/B/C" and "/", A is created at the root, B under A, and C, the returned group,
			// under B. Blank segments are skipped without changing the parent.
			if (!StringUtils.isBlank(groupSeparator)) {
				// 指定目录审隔符
				if (groupSeparator.equals("\\")) {
					groupSeparator = "/";
				}
				// 按层级顺序建目录
				String[] groupPath = groupPathInfo.split(Pattern.quote(groupSeparator));
				// split drops trailing empty segments, so "A/B/" ends with B as the current group.
				for (int i = 0; i < groupPath.length; i++) {

					if (i == (groupPath.length - 1)) {
						currentGroup = groupPath[i];
						break;
					}
					String tempGroup = groupPath[i];
					if (StringUtils.isNotBlank(tempGroup)) {
						String tempGroupName = authorityService.getName(AuthorityType.GROUP, tempGroup);
						// A group that already exists is taken as the next parent by name only; it
						// is not linked under the previous level.
						if (!authorityService.authorityExists(tempGroupName)) {
							parentGroup = authorityService.createAuthority(AuthorityType.GROUP, parentGroup, tempGroup);
						} else {
							parentGroup = tempGroupName;
						}
					}
				}
			} else {
				// Without a separator the whole cleaned text is one root-level group.
				parentGroup = null;
				currentGroup = groupPathInfo;
			}

			if (StringUtils.isNotBlank(currentGroup)) {
				String currentGroupName = authorityService.getName(AuthorityType.GROUP, currentGroup);
				if (!authorityService.authorityExists(currentGroupName)) {
					currentGroup = authorityService.createAuthority(AuthorityType.GROUP, parentGroup, currentGroup);
				} else {
					currentGroup = currentGroupName;
				}
			}
		} catch (Exception e) {
		}
		return new String[] { currentGroup };

	}

	/**
	 * 建立用户组，不建立层级关系
	 * 
	 * @param groupPathInfo
	 * @param groupSeparator
	 * @return
	 */
	private String[] createGroups(String groupPathInfo, String groupSeparator, AuthorityService authorityService) {
		// A blank separator falls back to one root-level group named by the whole text.
		if (StringUtils.isBlank(groupSeparator)) {
			return createGroupBySeparatorLevel(groupPathInfo, null, authorityService);
		}
		List<String> groups = new ArrayList<String>();

		String currentGroup = null;
		// Same quote and backslash clean-up as the nested variant, so a "\" separator must also
		// become "/".
		groupPathInfo = groupPathInfo.replaceAll("\"", "`");
		groupPathInfo = groupPathInfo.replaceAll("'", "`");
		groupPathInfo = groupPathInfo.replaceAll("\\\\", "/");

		if (groupSeparator.equals("\\")) {
			groupSeparator = "/";
		}

		// 分隔符不为空，不定义层级关系
		String[] groupNames = groupPathInfo.split(Pattern.quote(groupSeparator));
		// Each non-blank segment becomes or reuses a root-level group with no parent. For
		// "Sales;HR" and ";" both are returned. A segment whose lookup or creation throws is left
		// out, and the rest are still returned.
		for (int i = 0; i < groupNames.length; i++) {
			try {
				if (StringUtils.isNotBlank(groupNames[i])) {
					currentGroup = authorityService.getName(AuthorityType.GROUP, groupNames[i]);
					if (!authorityService.authorityExists(currentGroup)) {
						currentGroup = authorityService.createAuthority(AuthorityType.GROUP, null, groupNames[i]);
					}
					groups.add(currentGroup);
				}
			} catch (Exception e) {
			}
		}
		return groups.toArray(new String[groups.size()]);

	}

	private void createUser(String userId, String firstName, String lastName, String password, String email,
			String spaceName, String companyId, String organisation, String jobtitle, String location, Long sizeQuota,
			String homeSpaceLocationId, NodeRef defaultHomeSpaceRef, boolean privateUserSpace,
			TenantService tenantService, NodeService nodeService, PersonService personService,
			ContentUsageService contentUsageService, PermissionService permissionService,
			AuthenticationService authenticationService, OwnableService ownableService) throws Exception {
		// Every Throwable, including the tenant check failure below, is printed and passed on, so
		// the caller puts the user in its failed-user list.
		try {
			NodeRef newPerson = null;

			// A false tenant check aborts before any node is written.
			if (!checkTenantUserName(userId, tenantService)) {
				throw new Exception("create user faild");
			}
			// setup the property map for the person
			Map<QName, Serializable> props = new HashMap<QName, Serializable>(7, 1.0f);
			props.put(ContentModel.PROP_USERNAME, userId);
			props.put(ContentModel.PROP_FIRSTNAME, firstName);
			props.put(ContentModel.PROP_LASTNAME, lastName);

			NodeRef homeSpaceNodeRef = null;
			// 新的Home空间地址
			if (StringUtils.isNotBlank(homeSpaceLocationId)) {
				// 没有指定空间名
				if (StringUtils.isBlank(spaceName)) {
					spaceName = userId + Application.getMessage(FacesContext.getCurrentInstance(), MSG_SPACE_NAME);
				}
				homeSpaceNodeRef = getHomeSpace(homeSpaceLocationId, spaceName, userId, privateUserSpace, nodeService,
						permissionService, ownableService);
			} else {
				homeSpaceNodeRef = defaultHomeSpaceRef;
			}

			props.put(ContentModel.PROP_HOMEFOLDER, homeSpaceNodeRef);
			props.put(ContentModel.PROP_EMAIL, email);

			// setup optional organisation and job title properties
			props.put(ContentModel.PROP_ORGID, companyId);
			props.put(ContentModel.PROP_ORGANIZATION, organisation);
			props.put(ContentModel.PROP_JOBTITLE, jobtitle);
			props.put(ContentModel.PROP_LOCATION, location);

			// set activation property, value of type String specifically (not the
			// Boolean object)
			props.put(ContentModel.PROP_ACTIVATE, Boolean.TRUE.toString());

			// An existing login means overwrite mode: properties are replaced and the password
			// reset. A new user gets a person node, full permission on that node, and then a login
			// with the same id.
			if (authenticationService.authenticationExists(userId)) {
				newPerson = personService.getPerson(userId);
				personService.setPersonProperties(userId, props);
				authenticationService.setAuthentication(userId, password.toCharArray());
			} else {
				// create the person node transactionally and pass them their
				// initial password
				newPerson = personService.createPerson(props);
				// set permissions
				permissionService.setPermission(newPerson, userId, permissionService.getAllPermission(), true);
				authenticationService.createAuthentication(userId, password.toCharArray());
			}

			// Quota需要换换MB
			contentUsageService.setUserQuota(userId, sizeQuota * 1024 * 1024);

		} catch (Throwable e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Check whether we are running in a multi-tenant environment and if so, make
	 * sure this user is in the same domain.
	 * 
	 * @param userName
	 *            Name of user to check
	 * 
	 * @return true if the current user context works, false otherwise
	 */
	private boolean checkTenantUserName(String userName, TenantService tenantService) {
		// Returns false only when tenancy is on and the id's domain differs from the current one.
		// With current domain "t1", "bob@t2" fails, while "bob" and "bob@t1" pass.
		boolean enabled = true;

		if (tenantService.isEnabled()) {
			String currentDomain = tenantService.getCurrentUserDomain();
			String userDomain = "";

			// determine if username is fully qualified
			int idx = userName.indexOf("@");
			// A trailing "@", as in "bob@", leaves the domain empty, so the name is handled as
			// unqualified.
			if (idx != -1 && idx < userName.length() - 1) {
				userDomain = userName.substring(idx + 1);
			}

			if (!currentDomain.equals("") && userDomain.equals("")) {
				// qualify the user first, we cannot create users outside our domain
				userName = tenantService.getDomainUser(userName, currentDomain);
			} else if (!currentDomain.equals(userDomain)) {
				// user not in same tenant domain, cannot create
				enabled = false;
			}
		}

		return enabled;
	}

	/**
	 * Gets their home space
	 * 
	 * @return
	 */
	private NodeRef getHomeSpace(String homeSpaceLocationId, String spaceName, String userName,
			boolean privateUserSpace, NodeService nodeService, PermissionService permissionService,
			OwnableService ownableService) {
		// get the home space name and location
		NodeRef homeSpaceNodeRef = null;
		// build the Home Space location reference
		NodeRef parentRef = new NodeRef(Repository.getStoreRef(), homeSpaceLocationId);
		// Without private spaces the location node itself is the user's home, and no folder or
		// permission is created.
		if (!privateUserSpace) {
			return parentRef;
		}
		// if the space name is not set, use the home space root node
		if (spaceName == null || spaceName.length() == 0) {
			homeSpaceNodeRef = parentRef;
		} else {
			// Home Space is sub-folder of selected root node/space
			// see if the space exists as a child of the parent node already
			List<ChildAssociationRef> children = nodeService.getChildAssocs(parentRef);
			// A child whose cm:name equals the space name is returned as is, and its permissions
			// are not changed.
			for (ChildAssociationRef ref : children) {
				String childNodeName = (String) nodeService.getProperty(ref.getChildRef(), ContentModel.PROP_NAME);

				if (spaceName.equals(childNodeName)) {
					return ref.getChildRef();
				}
			}

			// The association name is a valid local name derived from the space name, in the
			// system model namespace, while cm:name keeps the exact text.
			String qname = QName.createValidLocalName(spaceName);
			// create the node
			ChildAssociationRef assocRef = nodeService.createNode(parentRef, ContentModel.ASSOC_CONTAINS,
					QName.createQName("http://www.alfresco.org/model/system/1.0", qname), ContentModel.TYPE_FOLDER);
			NodeRef nodeRef = assocRef.getChildRef();
			// add cm:name property
			nodeService.setProperty(nodeRef, ContentModel.PROP_NAME, spaceName);
			// add uifacets aspect
			Map<QName, Serializable> uiFacetsProps = new HashMap<QName, Serializable>(3);
			// The uifacets aspect gives the folder the default space icon and uses the name as its
			// title.
			uiFacetsProps.put(ApplicationModel.PROP_ICON, "space-icon-default");
			uiFacetsProps.put(ContentModel.PROP_TITLE, spaceName);
			nodeService.addAspect(nodeRef, ApplicationModel.ASPECT_UIFACETS, uiFacetsProps);

			// now we have created the node we need to setup the permissions
			setupHomeSpacePermissions(userName, nodeRef, permissionService, ownableService);
			// all done so set the home space nodeRef to be returned
			homeSpaceNodeRef = nodeRef;
		}
		return homeSpaceNodeRef;
	}

	/**
	 * Gets the default permission that should be set on the home space
	 * 
	 * @return the default permission
	 */
	private String getDefaultPermission() {
		// Reads the home-space permission from the web client config of the current Faces request,
		// so it needs a FacesContext.
		ClientConfigElement config = Application.getClientConfig(FacesContext.getCurrentInstance());

		return config.getHomeSpacePermission();
	}

	/**
	 * The order matters: the user gets full rights, every authority gets the configured default
	 * permission, the user becomes owner, and the owner authority gets full rights. Only then is
	 * inheritance turned off, so from there on only these explicit entries apply to the space.
	 */
	private void setupHomeSpacePermissions(String userName, NodeRef homeSpaceRef, PermissionService permissionService,
			OwnableService ownableService) {
		// apply custom permissions
		permissionService.setPermission(homeSpaceRef, userName, permissionService.getAllPermission(), true);
		String permission = getDefaultPermission();
		if (permission != null && permission.length() != 0) {
			permissionService.setPermission(homeSpaceRef, permissionService.getAllAuthorities(), permission, true);
		}
		// the user needs to be the owner of their home space, apply it on the
		// new node that represents it
		ownableService.setOwner(homeSpaceRef, userName);
		// remove inherited permissions on the home space for all authorities
		// that already have permissions
		permissionService.setPermission(homeSpaceRef, permissionService.getOwnerAuthority(),
				permissionService.getAllPermission(), true);

		// Without this line the space would also keep the permissions of the location it was
		// created under.
		permissionService.setInheritParentPermissions(homeSpaceRef, false);
	}

}
