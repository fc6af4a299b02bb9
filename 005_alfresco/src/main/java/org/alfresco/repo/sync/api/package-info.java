/**
 * Registers this package's resources under the private alfresco web API, version 1.
 */
@WebApi(name = "alfresco", scope = Api.SCOPE.PRIVATE, version = 1)
package org.alfresco.repo.sync.api;

import org.alfresco.rest.framework.Api;
import org.alfresco.rest.framework.WebApi;
