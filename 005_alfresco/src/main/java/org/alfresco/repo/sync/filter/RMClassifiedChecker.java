package org.alfresco.repo.sync.filter;

import java.lang.reflect.InvocationTargetException;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.lang.reflect.MethodUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Check if a file is classified, by checking against the classified bean exposed by RM. If the bean is not
 * present (RM probably isn't installed), we assume models are not classified.
 *
 * In case the method for checking fails, we take the safe route and assume models are classified, in order to restrict
 * sharing of that file/model.
 */
public class RMClassifiedChecker implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {
  private static final Log logger = LogFactory.getLog(RMClassifiedChecker.class);

  /**
   * Custom event property that contains information whether node is classified or not
   */
  public static final String PROP_CUSTOM_NODE_IS_CLASSIFIED = "NODE_IS_CLASSIFIED";

  /**
   * Name of method that should be called on the RMSecurityMaskingService
   */
  private static final String RM_METHOD_NAME_HAS_SECURING_MARKS = "hasSecuringMarks";

  /**
   * Name of the RM security marking service bean in the application context
   */
  private static final String RM_BEAN_NAME_SECURITY_MARKING_SERVICE = "securityMarkingService";

  /**
   * Bean instance retrieved from application context and used for checking whether file is classified or not
   */
  private static Object RM_SECURITY_MARKING_SERVICE_BEAN;

  private ApplicationContext applicationContext;

  /**
   * Spring publishes ContextRefreshedEvent for every context in the hierarchy and on each refresh.
   * Only this bean's own context triggers the lookup, which repeats on every refresh of it.
   */
  @Override
  public void onApplicationEvent(final ContextRefreshedEvent refreshedEvent) {
    ApplicationContext context = refreshedEvent.getApplicationContext();

    // Do nothing when applicationContext is null or unknown.
    if (context != null && context.equals(applicationContext)) {
      initRmSecurityMarkingServiceBean();
    }
  }

  /**
   * Fills the static reference shared by all instances. When the bean is absent the reference
   * keeps its previous value, so isClassified answers false if it was never set.
   */
  private void initRmSecurityMarkingServiceBean() {
    if (applicationContext.containsBean(RM_BEAN_NAME_SECURITY_MARKING_SERVICE)) {
      RM_SECURITY_MARKING_SERVICE_BEAN = applicationContext.getBean(RM_BEAN_NAME_SECURITY_MARKING_SERVICE);
    } else {
      logger.debug(String.format("Could not retrieve bean %s from context. RM probably isn't installed.", RM_BEAN_NAME_SECURITY_MARKING_SERVICE));
    }
  }

  @Override
  public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  /**
   * Returns false when no marking service was found, true when the reflective call fails,
   * otherwise the service's answer.
   */
  public boolean isClassified(final NodeRef nodeRef) {
    if (RM_SECURITY_MARKING_SERVICE_BEAN == null) {
      // RM security service dependency is not there, just ignore this check
      return false;
    }

    // Runs as the system user, so the answer does not depend on what the current user may read.
    Boolean isClassified = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {

      @Override
      public Boolean doWork() throws Exception {
        try {
          // Resolved by name at runtime so this class runs without RM on the classpath. The false
          // is passed boxed as the second argument.
          return (Boolean) MethodUtils.invokeMethod(RM_SECURITY_MARKING_SERVICE_BEAN, RM_METHOD_NAME_HAS_SECURING_MARKS, new Object[]{nodeRef, false});
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
          logger.error(String.format("Could not check whether node %s has security marks or not. Take the safe route and assume the file is classified.", nodeRef), e);
          // Fail closed: when the check cannot be made, the node counts as classified and is not
          // shared.
          return true;
        }
      }

    });

    return isClassified;
  }

}
