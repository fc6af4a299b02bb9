// Stand-in for the host's REST framework: finds the resource beans of the context by their annotations
// (@EntityResource name, @RelationshipResource name and entity, in a package with @WebApi) and runs an
// action on them as the authenticated user in a transaction, as the framework does for a request.
package org.alfresco.repo.stubs;

import java.util.concurrent.Callable;

import org.alfresco.repo.security.authentication.AuthenticationException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.rest.framework.WebApi;
import org.alfresco.rest.framework.resource.EntityResource;
import org.alfresco.rest.framework.resource.RelationshipResource;
import org.alfresco.service.transaction.TransactionService;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RestApiContainer implements ApplicationContextAware
{
    private ApplicationContext context;
    private TransactionService transactionService;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException { this.context = applicationContext; }

    public void setTransactionService(TransactionService transactionService) { this.transactionService = transactionService; }

    /** The entity resource of this name. */
    public <T> T entity(String name, Class<T> type)
    {
        return type.cast(context.getBeansWithAnnotation(EntityResource.class).values().stream()
                .filter(b -> api(b) && AopUtils.getTargetClass(b).getAnnotation(EntityResource.class).name().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No entity resource " + name)));
    }

    /** The relationship resource of this name below the entity of this name. */
    public <T> T relationship(String entityName, String name, Class<T> type)
    {
        Class<?> entity = AopUtils.getTargetClass(entity(entityName, Object.class));
        return type.cast(context.getBeansWithAnnotation(RelationshipResource.class).values().stream().filter(b -> {
            RelationshipResource r = AopUtils.getTargetClass(b).getAnnotation(RelationshipResource.class);
            return api(b) && r.name().equals(name) && r.entityResource().equals(entity);
        }).findFirst().orElseThrow(() -> new IllegalArgumentException("No relationship resource " + entityName + "/" + name)));
    }

    private static boolean api(Object bean)
    {
        return AopUtils.getTargetClass(bean).getPackage().getAnnotation(WebApi.class) != null;
    }

    /** Runs the action as the user, in a transaction. */
    public <R> R call(String user, Callable<R> action)
    {
        if (user == null)
        {
            throw new AuthenticationException("The REST API needs an authenticated user");
        }
        String previous = AuthenticationUtil.getFullyAuthenticatedUser();
        AuthenticationUtil.setFullyAuthenticatedUser(user);
        try
        {
            return transactionService.getRetryingTransactionHelper().doInTransaction(action::call, false);
        }
        finally
        {
            AuthenticationUtil.setFullyAuthenticatedUser(previous);
        }
    }
}
