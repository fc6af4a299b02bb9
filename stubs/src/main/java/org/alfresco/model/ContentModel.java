// Stand-in for the host's ContentModel: the system and content model names the parts and stand-ins use.
package org.alfresco.model;

import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public interface ContentModel
{
    // system model
    QName TYPE_BASE = sys("base");
    QName TYPE_STOREROOT = sys("store_root");
    QName TYPE_CONTAINER = sys("container");
    QName ASSOC_CHILDREN = sys("children");

    // content model: types and associations
    QName TYPE_CMOBJECT = cm("cmobject");
    QName TYPE_FOLDER = cm("folder");
    QName TYPE_SYSTEM_FOLDER = cm("systemfolder");
    QName TYPE_CONTENT = cm("content");
    QName TYPE_AUTHORITY = cm("authority");
    QName TYPE_PERSON = cm("person");
    QName ASSOC_CONTAINS = cm("contains");

    // content model: properties and aspects
    QName PROP_NAME = cm("name");
    QName PROP_TITLE = cm("title");
    QName PROP_CREATED = cm("created");
    QName PROP_CREATOR = cm("creator");
    QName PROP_MODIFIED = cm("modified");
    QName PROP_MODIFIER = cm("modifier");
    QName ASPECT_OWNABLE = cm("ownable");
    QName PROP_OWNER = cm("owner");
    QName ASPECT_VERSIONABLE = cm("versionable");
    QName PROP_AUTO_VERSION = cm("autoVersion");
    QName PROP_CONTENT = cm("content");

    // person
    QName PROP_USERNAME = cm("userName");
    QName PROP_FIRSTNAME = cm("firstName");
    QName PROP_LASTNAME = cm("lastName");
    QName PROP_EMAIL = cm("email");
    QName PROP_ORGID = cm("organizationId");
    QName PROP_ORGANIZATION = cm("organization");
    QName PROP_JOBTITLE = cm("jobtitle");
    QName PROP_LOCATION = cm("location");
    QName PROP_HOMEFOLDER = cm("homeFolder");
    QName PROP_SIZE_QUOTA = cm("sizeQuota");
    QName PROP_ACTIVATE = cm("activate");

    private static QName sys(String localName) { return QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, localName); }

    private static QName cm(String localName) { return QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, localName); }
}
