// Stand-in for the host's AttributeService: values kept under a path of up to three keys.
package org.alfresco.service.cmr.attributes;

import java.io.Serializable;

public interface AttributeService
{
    Serializable getAttribute(Serializable... keys);

    void setAttribute(Serializable value, Serializable... keys);
}
