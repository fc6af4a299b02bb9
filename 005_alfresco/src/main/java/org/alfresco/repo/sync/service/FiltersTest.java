package org.alfresco.repo.sync.service;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.sync.config.SyncFilters;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.namespace.NamespaceException;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Tests the configurable filters, ensuring that 
 * system-internal node types and aspects are blacklisted 
 * and that the configured filter is applied.
 *
 */
@RunWith(SpringJUnit4ClassRunner.class)
@PropertySource("classpath:alfresco/module/org_alfresco_device_sync_repo/alfresco-global.properties")
public class FiltersTest extends AbstractIntegrationTest
{
    /**
     * This filled value can still hold unresolved "${" placeholders or "none", which parse drops.
     */
    @Value("${dsync.filter.nodeTypes}")
    private String nodeTypesFilter;    // comma separated list of type prefixes

    @Value("${dsync.filter.aspects}")
    private String aspectsFilter;    // comma separated list of aspect prefixes

    private SyncFilters syncFilters;
    
    private DictionaryService dictionaryService;
    
    private NamespaceService namespaceService;
    
    @Override
    @Before
    public void setup() throws Exception
    {
        syncFilters = (SyncFilters)applicationContext.getBean("filters");
        dictionaryService = (DictionaryService)applicationContext.getBean("dictionaryService");
        namespaceService = (NamespaceService)applicationContext.getBean("namespaceService");
    }

    /*
     * Parses a comma separated list of QName prefixes into a Java Collection of Strings.
     */
    private Collection<String> parse(final String str)
    {
        // A set, so duplicate entries in the property count once.
        Collection<String> ret = new HashSet<>();
        // Splitting is on commas only, so "prefix:name include_subtypes" stays one token.
        // Consecutive commas yield no empty tokens.
        StringTokenizer st = new StringTokenizer(str, ",");
        while (st.hasMoreTokens())
        {
            String token = st.nextToken().trim();
            // Empty tokens, "none" and anything with an unresolved placeholder are not real filter
            // conditions.
            if(token != null && ! token.isEmpty() && ! token.equals("none") && ! token.contains("${"))
            {
                // an actual type or aspect, include in the filter
                ret.add(token);
            }
        }
        return ret;
    }
    
    /**
     * System internal node types and aspects must be included in the filters
     * and the configure property file(s) must include a valid filter.
     */
    @Test
    public void testFilters() throws Exception
    { 
        /*
         * The first part of the filter ensures that the list system internal folde types 
         * are being correctly collected into the blacklist.
         * 
         * We compare the sync service filter to the actual dictionary to ensure that all system 
         * folder types are being excluded.
         */
        Set<String> systemFolders = new HashSet<>();
        // Every subtype the dictionary reports for the system folder type must be on the
        // blacklist.
        for(QName qname : dictionaryService.getSubTypes(ContentModel.TYPE_SYSTEM_FOLDER, true))
        {
            // all system folders are blacklisted
            systemFolders.add(qname.toPrefixString());
        }
        final Collection<String> nodeTypes = syncFilters.getNodeTypes();
        final Collection<String> aspectTypes = syncFilters.getNodeAspects();
        // Entries are compared as prefix strings, so the blacklist must hold the same
        // "prefix:localName" form.
        Assert.assertTrue("Not all system folders are on the blacklist", 
                          nodeTypes.containsAll(systemFolders));
  
        /*
         * The second part of the filter test ensures that the property configuration file has a valid
         * filter and the configured filter is being correctly parsed and applied.
         * 
         * A filter condition can be simply a qname (an entity on the server), or a qname
         * followed by the literal "include_subtypes".  The latter should be expanded into the set of 
         * explicit type qnames by the sync configuration bean.
         */
        assertBlacklist("dsync.filter.nodeTypes: ", parse(nodeTypesFilter), nodeTypes);
        // Aspects go through the same check, with subtypes also looked up through getSubTypes.
        assertBlacklist("dsync.filter.aspects: ", parse(aspectsFilter), aspectTypes);
    }
    
    /*
     * Verifies that each filter condition is being correctly applied to the collected blacklist
     * (for just a single entity type or for a type AND all the related subtypes).
     */
    private void assertBlacklist(final String message, 
                                 final Collection<String> filterConditions,  
                                 final Collection<String> blacklist)
    {
        for(String filterCondition : filterConditions)
        {
            // With no space, the condition is a single QName that must appear verbatim in the
            // blacklist.
            if(filterCondition.indexOf(' ') < 0)
            {
                // this does not have "include_subtypes" appended, 
                // just assert that it appears in the blacklist.
                Assert.assertTrue(message + "Expected this type/aspect on the blacklist: " + filterCondition, 
                                  blacklist.contains(filterCondition));
                continue;
            }
            
            /*
             * If we get to this point then we have special "include_subtypes" notation 
             * that needs to be expanded with respect to the repository data dictionary (and likely extensions).
             */
            String[] filterConditionParts = filterCondition.split(" ");
            if(filterConditionParts.length != 2)
            {
                // this test does not know how to handle this filter condition
                Assert.fail(message + "This test does not know how to handle this filter condition: " + filterCondition);
            }
            
            // assert the type and subtypes are on the blacklist
            if(! filterConditionParts[1].equals("include_subtypes"))
            {
                // this test does not know how to handle this filter condition
                Assert.fail(message + "This test does not know how to handle this filter condition: " + filterCondition);
            }
            
            // If the prefix is not registered, createQName throws NamespaceException. The
            // condition is then skipped, not failed.
            QName baseType = null;
            try
            {
                baseType = QName.createQName(filterConditionParts[0], namespaceService);
            }
            catch(NamespaceException ne)
            {
                // the namespace for this type is not (yet) defined on the repository (the assumption here is that 
                // if the type/aspect is no longer defined then it cannot exist and should therefore be not be checked)
                continue;
            }
            // Only what getSubTypes returns is checked. The base type itself is checked only if
            // that collection contains it.
            Collection<QName> subTypes = dictionaryService.getSubTypes(baseType, true);
            for(QName subType : subTypes)
            {
                // subtype on blacklist?
                Assert.assertTrue(message + "Expected this type/aspect on the blacklist: " + subType.getPrefixString() + " as a subtype of " + baseType.toPrefixString(), 
                                  blacklist.contains(subType.toPrefixString()));
            }
        }
    }
}
