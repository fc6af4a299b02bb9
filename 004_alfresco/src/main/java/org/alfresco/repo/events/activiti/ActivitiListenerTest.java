/*
 * Starts Activiti processes in a Spring-configured engine and checks how many event messages reach
 * three Camel mock endpoints, one each for process, step and variable events. Each test clears the
 * endpoints, deploys a BPMN resource through the rule's @Deployment support, drives the process
 * through the runtime and task services, and only then sets the expected counts and asserts.
 * DirtiesContext discards the shared context after the class, so its endpoints and engine beans do
 * not leak into other test classes.
 */
package org.alfresco.repo.events.activiti;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.impl.test.TestHelper;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.activiti.engine.test.ActivitiRule;
import org.activiti.engine.test.Deployment;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.apache.camel.EndpointInject;
import org.apache.camel.component.mock.MockEndpoint;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration()
@DirtiesContext
public class ActivitiListenerTest
{        
    /**
     * Nested configuration picked up by the empty ContextConfiguration; it pulls in the XML event
     * context and adds the beans it needs.
     */
    @Configuration
    @ImportResource("/alfresco/events/activiti-events-test-context.xml")
    static class Config 
    {
        @Bean
        @Qualifier("activitiRuntimeService")
        public RuntimeService activitiRuntimeService()
        {
            // TestHelper caches engines by resource name, and the name matches the ActivitiRule
            // default, so this bean and the rule share one engine.
            ProcessEngine engine = TestHelper.getProcessEngine(configurationResource);
            return engine.getRuntimeService();
        }
        
        @Bean
        public AuthenticationUtil authUtil()
        {
            return new AuthenticationUtil();
        }
    }
    
    /**
     * Static because the nested configuration reads it when it builds the runtime service bean.
     */
    protected static String configurationResource = "activiti.cfg.xml";
    
    @Rule
    public ActivitiRule activitiRule = new ActivitiRule();
    
    @EndpointInject(uri = "mock:resultActivitiamqpProcess")
    protected MockEndpoint resultEndpointProcess;
    
    @EndpointInject(uri = "mock:resultActivitiamqpStep")
    protected MockEndpoint resultEndpointStep;    
    
    @EndpointInject(uri = "mock:resultActivitiamqpVariable")
    protected MockEndpoint resultEndpointVariable;
    
    /*
     * See alfresco/activiti/my-process.bpmn20.xml
     * Expect 1 Process; 4 Step events; 2 Variable
     */
    @Test
    @Deployment (resources = "alfresco/activiti/my-process.bpmn20.xml")
    public void testDefault() throws InterruptedException {
        
        resetEndPoints();
        
        ProcessInstance processInstance = activitiRule.getRuntimeService().startProcessInstanceByKey("my-process");
        Assert.assertNotNull(processInstance);

        // singleResult fails if more than one task exists, so this assumes the started instance is
        // the only one with an open task.
        Task task = activitiRule.getTaskService().createTaskQuery().singleResult();
        Assert.assertEquals("Activiti is awesome!", task.getName());
        
        activitiRule.getRuntimeService().setVariable(processInstance.getId(), "Activiti says", "Yeah");
        activitiRule.getRuntimeService().removeVariable(processInstance.getId(), "Activiti says");
        
        // Setting expectations after the actions is fine because the mock counts every exchange
        // received since its last reset; assertIsSatisfied waits for late asynchronous messages.
        resultEndpointProcess.expectedMessageCount(1);
        resultEndpointProcess.assertIsSatisfied();  
        
        resultEndpointStep.expectedMessageCount(4);
        resultEndpointStep.assertIsSatisfied();
        
        // Two variable events: one for the set and one for the remove.
        resultEndpointVariable.expectedMessageCount(2);
        resultEndpointVariable.assertIsSatisfied();
    }
    
    @Test
    @Deployment(resources = "alfresco/activiti/review.test.bpmn20.xml")
    public void testReviewWorkflow() throws InterruptedException {
        resetEndPoints();
        
        ProcessInstance processInstance = activitiRule.getRuntimeService().startProcessInstanceByKey("activitiReview");
        Assert.assertNotNull(processInstance);
        
        // complete the reviewTask without a package
        activitiRule.getRuntimeService().setVariable(processInstance.getId(), "wf_reviewOutcome", "Approve");
        
        Task reviewTask = activitiRule.getTaskService().createTaskQuery().taskDefinitionKey("reviewTask").singleResult();
        activitiRule.getTaskService().complete(reviewTask.getId());
        
        activitiRule.getRuntimeService().deleteProcessInstance(reviewTask.getProcessInstanceId(), "For testing");
        
        resultEndpointProcess.expectedMessageCount(2);
        resultEndpointProcess.assertIsSatisfied();  
        
        resultEndpointStep.expectedMessageCount(12);
        resultEndpointStep.assertIsSatisfied();
        
        resultEndpointVariable.expectedMessageCount(2);
        resultEndpointVariable.assertIsSatisfied();
    }
    
    /**
     * Mock endpoints live in the shared context, so counts and expectations would carry over from
     * a previous test without this reset.
     */
    private void resetEndPoints()
    {
        resultEndpointProcess.reset();
        resultEndpointStep.reset();
        resultEndpointVariable.reset();
    }
    
}
