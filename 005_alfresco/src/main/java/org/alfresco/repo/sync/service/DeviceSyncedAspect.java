package org.alfresco.repo.sync.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Behavior for the "deviceSynced" aspect.
 * <br>
 *   This aspect should only apply to those node. Nodes that will be synced with devices,
 *   so they have to have they changes tracked and their versions.
 */
public class DeviceSyncedAspect
{

    private static final Log logger = LogFactory.getLog(DeviceSyncedAspect.class);
    private BehaviourFilter behaviourFilter;
    private PolicyComponent policyComponent;
    private NodeService nodeService;
    private VersionService versionService;
    private PermissionService permissionService;

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter)
    {
        this.behaviourFilter = behaviourFilter;
    }

    public void setVersionService(VersionService versionService) {
        this.versionService = versionService;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setPolicyComponent(PolicyComponent policyComponent)
    {
        this.policyComponent = policyComponent;
    }

    /**
     * Must run after setPolicyComponent. The behaviour is bound only to the deviceSynced aspect,
     * so adding any other aspect never triggers it.
     */
    public void init()
    {
        this.policyComponent.bindClassBehaviour(
                NodeServicePolicies.OnAddAspectPolicy.QNAME,
                DeviceSyncModel.ASPECT_DEVICE_SYNCED,
                new JavaBehaviour(this, "onAddDeviceSyncedAspect"));
    }

    /**
     * sets the autoVersion property to true if the user has
     * WriteProperties permission
     *
     * @param nodeRef The node that receives the "deviceSynced" aspect.
     * @param aspectTypeQName QName of the added aspect, in this case "deviceSynced"
     */
    public void onAddDeviceSyncedAspect(NodeRef nodeRef, QName aspectTypeQName)
    {

        // Without WriteProperties the node is left as it is: versioning is not enabled and no
        // exception is thrown.
        if (permissionService.hasPermission(nodeRef, PermissionService.WRITE_PROPERTIES) == AccessStatus.ALLOWED) {

            // make a node that gets synchronised with a device versionable
            Map<QName, Serializable> versionProperties = new HashMap<QName, Serializable>();
            versionProperties.put(ContentModel.PROP_AUTO_VERSION, true);
            // After this call, autoVersion is read back rather than assumed true. The check below
            // must hold whatever value the node already carried.
            versionService.ensureVersioningEnabled(nodeRef, versionProperties);

            Boolean autoVersion = (Boolean) nodeService.getProperty(nodeRef, ContentModel.PROP_AUTO_VERSION);
            if (autoVersion == null || !autoVersion) {
                // Versionable behaviours are switched off so that setting the property does not
                // fire them. The finally block turns them back on even if setProperty throws.
                behaviourFilter.disableBehaviour(ContentModel.ASPECT_VERSIONABLE);
                try {
                    nodeService.setProperty(nodeRef,ContentModel.PROP_AUTO_VERSION, true);
                } finally {
                    behaviourFilter.enableBehaviour(ContentModel.ASPECT_VERSIONABLE);
                }
            }
        }
    }
}
