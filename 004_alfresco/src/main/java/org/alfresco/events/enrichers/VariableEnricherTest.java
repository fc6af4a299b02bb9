package org.alfresco.events.enrichers;

import java.util.List;

import org.alfresco.events.activiti.PackageVariableEvent;
import org.alfresco.events.activiti.VariableEvent;
import org.alfresco.events.test.EventFactory;
import org.alfresco.events.types.Event;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class VariableEnricherTest {

    static VariableEnricher enricher;
    
    @BeforeClass
    public static void setUpBeforeClass() throws Exception
    {
        enricher = new VariableEnricher();
        // The mock helper supplies the child node ids, so no repository is needed. The last check
        // reads its expected list from the same helper.
        enricher.setHelper(new MockEnricherHelper());
    }

    @Test
    public void testPve()
    {
        // regular variable - no enrichment needed
        VariableEvent event = EventFactory.createActivitiVariableEvent("ACTIVITI_ME", "user1", "var1");
        Event result = enricher.enrich(event);
        // A variable not named bpm_package comes back unchanged, as the same instance.
        Assert.assertEquals(result, event);

        // package variable but missing value
        event.setVariableName("bpm_package");
        event.setVariableValue(null);
        result = enricher.enrich(event);
        // A package variable with a null value is also returned as is.
        Assert.assertEquals(result, event);
        
        // package variable with a value - converted to a package event
        event.setVariableValue("nodeP");
        result = enricher.enrich(event);
        Assert.assertEquals(result.getClass(), PackageVariableEvent.class);
        PackageVariableEvent pve = new PackageVariableEvent(EventFactory.createActivitiVariableEvent("ACTIVITI_ME", "user1", "bpm_package"));
        pve.setVariableValue(null);
        result = enricher.enrich(pve);
        // An event that is already a PackageVariableEvent is left alone while its value is null.
        Assert.assertEquals(result, pve);
        
        // package event with a value - enrich it
        pve.setVariableValue("2");
        PackageVariableEvent pveResult = (PackageVariableEvent)enricher.enrich(pve);
        // The expected size comes from a different node id than "2", so this holds only while the
        // mock's result does not depend on the id.
        List<String> expects = enricher.helper.getChildAssocNodeIds("anything");
        Assert.assertNotNull(pveResult.getItems());
        Assert.assertEquals(pveResult.getItems().size(), expects.size());
    }
}
