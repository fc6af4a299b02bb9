package org.alfresco.repo.sync.config;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.common.QNameFilter;
import org.alfresco.service.namespace.NamespaceException;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

/**
 * Filters used by the sync service for sync calculation and for client
 *
 */
public class SyncFilters
{
	private static final Logger LOGGER = Logger.getLogger(SyncFilters.class.getName());
	/** The collection containing the node types that are filtered. */
	private List<String>				nodeTypesFilter 				= new LinkedList<>();
	/** The collection containing the node aspects that are filtered. */
	private List<String>				nodeAspectsFilter 				= new LinkedList<>();
	/** The collection containing the node aspects that are filtered to Smart Folder Nodes. */
	private List<String>				nodeAspectsSmartFolderFilter	= new LinkedList<>();
	/** Dictionary service from Alfresco */
	private DictionaryService			dictionaryService;
	/** Namespace service from Alfresco */
	private NamespaceService			namespaceService;

	/** Filter marker for node types: instruct the filter to include all sub-types of a specific type */
	public final static String MARKER_INCLUDE_SUBTYPES="include_subtypes";


	/**
	 * Each list argument is comma-separated, and none may be null because StringTokenizer would
	 * throw NullPointerException.
	 */
	public SyncFilters(DictionaryService dictionaryService, NamespaceService namespaceService,
			String filteredNodeTypes, String filteredNodeAspects, String smartFoldersFilteredNodeAspects) {

		this.dictionaryService = dictionaryService;
		this.namespaceService = namespaceService;

		parseFilterList(filteredNodeTypes, nodeTypesFilter);
		parseFilterList(filteredNodeAspects, nodeAspectsFilter);
		parseFilterList(smartFoldersFilteredNodeAspects, nodeAspectsSmartFolderFilter);
	}

	/**
	 * Split a string that contains a (comma-separated) list of type patterns.
	 * @param unparsedFilterList
	 * @param destinationList
	 */
	private void parseFilterList(String unparsedFilterList, List<String> destinationList) {
		StringTokenizer st = new StringTokenizer(unparsedFilterList,",");
		while (st.hasMoreTokens()) {
			String entry = st.nextToken().trim();

			// Blank entries, the literal "none" and any entry containing "${" are dropped, so
			// "none" configures an empty filter.
			if( entry == null || entry.isEmpty() || entry.equals("none") || entry.contains("${") ) {
				continue;
			}

			destinationList.add(entry);
		}
	}

	/**
	 * Returns the filtered node types, including all system folder types.
	 * @return a collection of filtered node types
	 */
	public Collection<String> getNodeTypes() {

		// A HashSet removes duplicates between system folder types and configured entries;
		// iteration order is not kept.
		Collection<String> result = new HashSet<>();

		// System folder types are always filtered, whatever the configuration says.
		for( QName systemFolderType : getSystemFolderTypes() ) {
			result.add(systemFolderType.getPrefixString());
		}

		for( String nodeType : nodeTypesFilter ) {
			// Expansion runs on every call, so sub-types reflect the dictionary at call time
			// rather than at construction.
			result.addAll(expandTypeDef(nodeType));
		}

		return result;
	}

	/**
	 * Returns the filtered node aspects for Smart Folder Nodes.
	 * @return a collection of filtered node aspects for Smart Folder Nodes
	 */
	public Collection<String> getSmartFolderNodeAspects()
	{
		Collection<String> result = new HashSet<>();
		for( String nodeAspect : nodeAspectsSmartFolderFilter )
		{
			result.addAll(expandTypeDef(nodeAspect));
		}
		return result;
	}

	/**
	 * Returns the filtered node aspects.
	 * @return a collection of filtered node aspects
	 */
	public Collection<String> getNodeAspects() {
		Collection<String> result = new HashSet<>();

		for( String nodeAspect : nodeAspectsFilter ) {
			result.addAll(expandTypeDef(nodeAspect));
		}

		return result;
	}

	/**
	 * If the pattern follows the 'include subtypes' special syntax, expand that to a
	 * set of actual node type definitions; else return the supplied pattern as the single
	 * element of a collection.
	 * 
	 * @param typeDef The pattern to expand
	 * @return      Expansion of the pattern
	 */
	private Collection<String> expandTypeDef(String typeDef) {

		// Repeats the parse-time rejection, so the same entries yield nothing here as well.
		if (typeDef == null || typeDef.isEmpty() || typeDef.equals("none") || typeDef.contains("${")) {
			return Collections.emptyList();
		}

		// An entry without a space is returned unchanged, e.g. "cm:folder".
		if (typeDef.indexOf(' ')<0) {
			// Normal unqualified type definition pattern -- no expansion required.
			return Arrays.asList(typeDef);
		}

		// Splits on single spaces. "cm:folder include_subtypes" gives two parts; with two spaces
		// between the words it gives three parts and is rejected.
		String[] typeDefParts = typeDef.split(" ");
		if(typeDefParts.length!=2) {
			LOGGER.warn("Ignoring invalid blacklist type pattern: " + typeDef);
			return Collections.emptyList();
		}

		if (typeDefParts[1].equals(MARKER_INCLUDE_SUBTYPES)) {
			// A wildcard base type cannot be combined with sub-type expansion.
			if(typeDefParts[0].indexOf('*')>=0) {
				LOGGER.warn("Ignoring invalid blacklist type pattern: " + typeDef);
				return Collections.emptyList();
			}

			QName baseType ;
			try {
				// An unknown namespace prefix drops the entry silently, unlike the other
				// rejections, which log a warning.
				baseType = QName.createQName(typeDefParts[0],namespaceService);
			} catch (NamespaceException ne) {
				// Ignore it and return empty list
				return Collections.emptyList();
			}
			// true requests sub-types at every depth below the base type.
			Collection<QName> subTypes =
					dictionaryService.getSubTypes(baseType, true);

			LinkedList<String> result = new LinkedList<>();
			for(QName subType : subTypes) {
				result.add(subType.toPrefixString());
			}

			return result;
		}

		// Reached when the second word is anything other than MARKER_INCLUDE_SUBTYPES.
		LOGGER.warn("Ignoring invalid blacklist type pattern: " + typeDef);
		return Collections.emptyList();
	}

	/**
	 * Returns the system types.
	 * @return the system types.
	 */
	private Collection<QName> getSystemFolderTypes() {
		return dictionaryService.getSubTypes(ContentModel.TYPE_SYSTEM_FOLDER,true);	// get all types from system folder
	}

	/**
	 * Returns a collection of all the folder and content types that are not excluded by the
	 * node types blacklist. System folder types are always excluded.
	 *
	 * @return	a filtered collection of the allowed type prefix strings
	 */
	public Collection<String> getNodeTypesWhitelist() {
		Collection<String> result = new HashSet<>();
		// The blacklist is getNodeTypes(), so it holds system folder types plus every configured
		// type after expansion.
		QNameFilter nodeTypesBlacklistFilter = new QNameFilter(getNodeTypes());
		Collection<QName> qnames;

		qnames = dictionaryService.getSubTypes(ContentModel.TYPE_FOLDER,true);
		for(QName qname : qnames) {
			String prefixString = qname.toPrefixString();
			if(!nodeTypesBlacklistFilter.isExcluded(prefixString)) {
				result.add(prefixString);
			}
		}

		qnames = dictionaryService.getSubTypes(ContentModel.TYPE_CONTENT,true);
		for(QName qname : qnames) {
			String prefixString = qname.toPrefixString();
			if(!nodeTypesBlacklistFilter.isExcluded(prefixString)) {
				result.add(prefixString);
			}
		}

		// System folder types are removed explicitly, so they are excluded even if the blacklist
		// filter's matching misses them.
		qnames = dictionaryService.getSubTypes(ContentModel.TYPE_SYSTEM_FOLDER,true);
		for(QName qname : qnames) {
			result.remove(qname.toPrefixString());
		}

		return result;
	}

	@Override
	public String toString() {
		return "SyncFilters [nodeTypesFilter=" + nodeTypesFilter
				+ ", nodeAspectsFilter=" + nodeAspectsFilter
				+ ", dictionaryService=" + dictionaryService
				+ ", namespaceService=" + namespaceService + "]";
	}	
}
