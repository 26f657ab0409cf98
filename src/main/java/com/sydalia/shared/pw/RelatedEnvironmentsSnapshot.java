/*
 * Builds an in-memory snapshot of how environments relate, by running one predefined query through
 * QueriesBuilder at construction and answering every later lookup from that cached data. The
 * constructor fills a map from each environment id to its directly related ids and a map from id
 * to name. getRelatedEnvs then walks the relation map transitively through addRelatedEnvs and
 * pairs each reached id with its name. Nothing in the class reloads the data, so a new instance is
 * needed to see later changes.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Return all the related environments, for a given env - 
 * Related: directly or indirectly attached, by copy or copysrc environments
 * caching - the map of dependent environments.
 */
public class RelatedEnvironmentsSnapshot
{
	/**
	 * Maps each ENV_ID to the set of REL_ENV_ID values found on its rows; edges are only followed
	 * in the stored direction.
	 */
	private final HashMap<String, HashSet<String>> m_envDependencies = new HashMap<String, HashSet<String>>();
	/**
	 * When an id appears on several rows, the name from its last row is kept.
	 */
	private final HashMap<String, String>		   m_envNames = new HashMap<String, String>();
	
	public static final String RELATED_ENVS = "select_related_envs";
	public static final String COL_ENV_ID = "ENV_ID"; 
	public static final String COL_REL_ENV_ID = "REL_ENV_ID";
	public static final String COL_ENV_NAME = "ENV_NAME";
	
	public RelatedEnvironmentsSnapshot() throws PssInternalException
	{
		QueriesBuilder qb = new QueriesBuilder("hsql", true); 
		qb.addPreDefinedRequest(RELATED_ENVS, RELATED_ENVS, "ps_pw_predefined_queries.xml", null, null, null); 
		Element rootElement = qb.sendRequestToFocal().getRootElement();
		
		XmlAnswer.checkNoErrorAllRowsets(rootElement); // Throws an ex if error.
		Element rowsetElement = rootElement.getChild("rowset");
		for (Element rowElement : XMLUtility.getChildren(rowsetElement, "row"))
		{
			String envId = rowElement.getChildText(COL_ENV_ID);
			String relatedEnvId = rowElement.getChildText(COL_REL_ENV_ID);
			String envName = rowElement.getChildText(COL_ENV_NAME);
			
			m_envNames.put(envId, envName);
			
			// The set is created the first time an id is seen, so duplicate rows add each related
			// id only once.
			HashSet<String> relatedEnvsSet = m_envDependencies.get(envId); 
			if (relatedEnvsSet == null)
			{
				relatedEnvsSet = new HashSet<String>();
				m_envDependencies.put(envId, relatedEnvsSet);
			}
			relatedEnvsSet.add(relatedEnvId);
		}
	}
	
	/** 
	 * Start with the environment specified, and add all directly or indirectly related environments to it's returned map.  
	 * @param envId The initial environment id.
	 * @return The map of environments.
	 */
	public Map<String, String> getRelatedEnvs(String envId)
	{
		// This set marks visited ids during the recursion and also becomes the result.
		Set<String> envsSet = new HashSet<String>();
		addRelatedEnvs(envId, envsSet); 
		
		Map<String, String> envsMap = new HashMap<String, String>();
		for (String loopEnvId : envsSet)
		{
			// Ids reached only as related ids, never as ENV_ID, have no name and map to null; rows
			// (1,2,"A") and (2,3,"B") give getRelatedEnvs("1") = {1=A, 2=B, 3=null}.
			envsMap.put(loopEnvId, m_envNames.get(loopEnvId)); 
		}
		return envsMap; 
	}

	private void addRelatedEnvs(String envId, Set<String> envsSet)
	{
		// The id is added before recursing, so a cycle such as 1→2→1 stops. An id with no rows is
		// still returned, alone.
		envsSet.add(envId); 
		HashSet<String> relatedEnvsSet = m_envDependencies.get(envId); 
		if (relatedEnvsSet == null)
		{
			return; 
		}
		for (String relatedEnvId : relatedEnvsSet)
		{
			if (!envsSet.contains(relatedEnvId))
			{
				addRelatedEnvs(relatedEnvId, envsSet); 
			}
		}
	}

	/**
	 * Command-line entry that prints the related-environment map for the single id given.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length == 1)
		{
			RelatedEnvironmentsSnapshot res = new RelatedEnvironmentsSnapshot(); 
			System.out.println(res.getRelatedEnvs(args[0]));
		}
		else
		{
			System.out.println("Usage: java com.sydalia.shared.pw.RelatedEnvironmentsSnapshot <env id>\nCurrent working directory must point to i3 root folder."); 
		}
	}
}
