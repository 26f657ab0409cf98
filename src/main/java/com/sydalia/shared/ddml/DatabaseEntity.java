/*
 * Holds the attribute-driven restrictions that DDML elements share: which DBMS and installation
 * type an element targets, whether it takes part in automatic upgrade, and which DBMS versions it
 * applies to. A subclass's validate calls validateEntity, which rejects unknown attribute names
 * and then records each restriction. Any rejection clears the valid flag, and nothing here sets it
 * back to true. Version bounds are kept in two forms: validateEntity stores the raw strings used
 * by the getters and isSameDBEntityVersion, while checkVersion reads only the parsed
 * MultiLevelVersion fields, which the four-argument setVersion fills.
 */
package com.sydalia.shared.ddml;

import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Base class for describing database objects which can be restricted by some
 * attributes.
 * 
 */
public abstract class DatabaseEntity
{
	/**
	 * Starts true in both constructors; the setters and checks below only ever set it to false, so
	 * one bad attribute marks the whole entity invalid.
	 */
	protected boolean valid;
	protected boolean nameValidity;
	protected String dbmsTag;
	protected String m_installationType;
	
	/**
	 * Defaults to true; only an explicit should-perform-upgrade value of "false", in any case,
	 * turns it off.
	 */
	protected boolean shouldPerformUpgrade;
	
	/**
	 * Parsed from a comma-separated version attribute; checkVersion accepts a version that matches
	 * any entry, and an empty list imposes no restriction.
	 */
	protected ArrayList<MultiLevelVersion> versionList;
	protected MultiLevelVersion versionGreater;
	protected MultiLevelVersion versionLess;
	protected MultiLevelVersion versionGreaterEqual;
	
	protected static final String installationS = "installation-type";
	public static final String dbmsS = "dbms";
	public static final String versionS = "version";
	public static final String versionGreaterS = "version-greater";
	public static final String versionGreaterEqualS = "version-greater-equal";
	public static final String versionLessS = "version-less";
	public static final String shouldPerformUpgradeS = "should-perform-upgrade";
	
	protected static final String POINT_PRODUCT = "PP";
	protected static final String FULL_PRODUCT = "EE";

	// Whether the element of the previous release is dropped during upgrade.
	protected boolean oldElementToBeDroppedInUpgrade;
	
	/**
	 * Sets the same defaults as the no-argument constructor and does not read the element;
	 * attribute parsing happens later, through validate and validateEntity.
	 */
	public DatabaseEntity(Element inputDatabaseEntity) throws JDOMException
	{
		shouldPerformUpgrade = true;
		oldElementToBeDroppedInUpgrade = true;
		
		valid = true;
		
		dbmsTag = null;
		versionList = new ArrayList<MultiLevelVersion>();
		versionGreater = null;
		versionGreaterEqual = null;
		versionLess = null;
	}
	
	public DatabaseEntity()
	{
		shouldPerformUpgrade = true;
		oldElementToBeDroppedInUpgrade = true;
		
		valid = true;
		
		dbmsTag = null;
		versionList = new ArrayList<MultiLevelVersion>();
		versionGreater = null;
		versionGreaterEqual = null;
		versionLess = null;
	}
	
	/**
	 * These are the only attribute names checkValidAttributeNames accepts. The version attributes
	 * are not among them, so a subclass whose elements carry those attributes must override this
	 * method and add them.
	 */
	protected List<String> getValidAttributesNames()
	{
		List<String> validAttributeNames = new ArrayList<String>();
		validAttributeNames.add(installationS);
		validAttributeNames.add(dbmsS);
		validAttributeNames.add(shouldPerformUpgradeS);
		return validAttributeNames;
	}
	
	protected String versionGreaterStr = null;
	protected String versionLessStr = null;
	protected String versionGreaterEqualStr = null;
	protected String version = null;
	
	protected abstract void validate(Element databaseEntity) throws JDOMException;
	
	/**
	 * checkValidAttributeNames runs first so that every unknown attribute is reported. Each setter
	 * then reads one attribute, and a missing attribute arrives as null, which each setter treats
	 * as no restriction.
	 */
	protected void validateEntity(Element databaseEntity) throws JDOMException
	{
		checkValidAttributeNames(databaseEntity);
		
		setInstallationType(databaseEntity.getAttributeValue(installationS));
		
		setDbms(databaseEntity.getAttributeValue(dbmsS));
		
		setShouldBeUpgraded(databaseEntity.getAttributeValue(shouldPerformUpgradeS));
		
		setVersionGreater(databaseEntity.getAttributeValue(versionGreaterS));
		
		setVersionGreaterEqual(databaseEntity.getAttributeValue(versionGreaterEqualS));
		
		setVersionLess(databaseEntity.getAttributeValue(versionLessS));
		
		setVersion(databaseEntity.getAttributeValue(versionS));
	}
	
	private void setVersionLess(String attributeValue)
	{
		versionLessStr = attributeValue;
	}
	
	public String getVersionLess()
	{
		return versionLessStr;
	}
	
	private void setVersionGreaterEqual(String attributeValue)
	{
		versionGreaterEqualStr = attributeValue;
	}
	
	public String getVersionGreaterEqual()
	{
		return versionGreaterEqualStr;
	}
	
	private void setVersionGreater(String attributeValue)
	{
		versionGreaterStr = attributeValue;
	}
	
	public String getVersionGreater()
	{
		return versionGreaterStr;
	}
	
	/**
	 * Null, empty or whitespace-only input is ignored, so any earlier value stays; the string is
	 * stored untrimmed and unparsed.
	 */
	public void setVersion(String inputVersion)
	{
		if (inputVersion == null || inputVersion.trim().equalsIgnoreCase(""))
			return;
		version = inputVersion;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	/**
	 * Compares the four raw version strings, not the parsed bounds. Each pair must be equal or
	 * both null, so "9.2" and "9.2.0" count as different.
	 */
	public boolean isSameDBEntityVersion(DatabaseEntity dbE)
	{
		if (!(getVersionGreater() != null && getVersionGreater().equals(dbE.getVersionGreater()) || getVersionGreater() == null && dbE.getVersionGreater() == null))
			return false;
		
		if (!((getVersionGreaterEqual() != null && getVersionGreaterEqual().equals(dbE.getVersionGreaterEqual())) || (getVersionGreaterEqual() == null && dbE.getVersionGreaterEqual() == null)))
			return false;
		
		if (!((getVersionLess() != null && getVersionLess().equals(dbE.getVersionLess())) || (getVersionLess() == null && dbE.getVersionLess() == null)))
			return false;
		
		if (!((getVersion() != null && getVersion().equals(dbE.getVersion())) || (getVersion() == null && dbE.getVersion() == null)))
			return false;
		
		return true;
	}
	
	/**
	 * Values other than true or false (case-insensitive), such as "yes", are silently ignored and
	 * leave the current setting unchanged.
	 */
	private void setShouldBeUpgraded(String performUpgrade)
	{
		if (performUpgrade != null)
		{
			if (performUpgrade.equalsIgnoreCase("true"))
				shouldPerformUpgrade = true;
			else if (performUpgrade.equalsIgnoreCase("false"))
				shouldPerformUpgrade = false;
		}
	}
	
	/**
	 * Accepts only PP or EE, in any case, and stores them through EnhancedString.upper; any other
	 * value is logged and marks the entity invalid without changing the stored type.
	 */
	protected void setInstallationType(String installationType)
	{
		if (installationType == null)
			return;
		
		if (installationType.equalsIgnoreCase(POINT_PRODUCT) || installationType.equalsIgnoreCase(FULL_PRODUCT))
			m_installationType = EnhancedString.upper(installationType);
		else
		{
			DdmlLogger.println("Error: unsupported installation-type attribute: \"" + installationType + "\".");
			valid = false;
		}
		
	}
	
	/**
	 * Logs every unknown attribute rather than stopping at the first, so all of them appear in one
	 * pass before valid is cleared.
	 */
	@SuppressWarnings("unchecked")
	protected void checkValidAttributeNames(Element databaseEntity)
	{
		List<String> validAttributeNames = getValidAttributesNames();
		List<Attribute> currAttrList = XMLUtility.getAttributeList(databaseEntity);
		Iterator<Attribute> itor = currAttrList.iterator();
		while (itor.hasNext())
		{
			String currAttrStr = itor.next().getName();
			if (!isValidAttributeName(currAttrStr, validAttributeNames))
			{
				DdmlLogger.println("Error: Invalid attribute name \"" + currAttrStr + "\" found in <" + databaseEntity.getName() + "> tag.");
				valid = false;
			}
		}
	}
	
	private boolean isValidAttributeName(String attributeName, List<String> validAttributeNames)
	{
		return validAttributeNames.contains(attributeName);
	}
	
	/**
	 * Only oracle, mssql and udb are accepted, case-insensitively; an unsupported value leaves
	 * dbmsTag as it was and clears valid.
	 */
	private void setDbms(String inputDbms)
	{
		if (inputDbms == null)
		{
			dbmsTag = null;
			return;
		}
		
		if (inputDbms.equalsIgnoreCase("oracle") || inputDbms.equalsIgnoreCase("mssql") || inputDbms.equalsIgnoreCase("udb"))
			dbmsTag = EnhancedString.upper(inputDbms);
		else
		{
			DdmlLogger.println("Error: unsupported dbms attribute: \"" + inputDbms + "\".");
			valid = false;
		}
	}
	
	public String getDbms()
	{
		return dbmsTag;
	}
	
	public String getInstallationType()
	{
		return m_installationType;
	}
	
	public boolean isValid()
	{
		return valid;
	}
	
	/**
	 * A null or empty argument leaves the matching bound unset. The version list is split on
	 * commas, so "9.2,10" adds two entries. One invalid string stops parsing at that point, keeps
	 * whatever was already built, and clears valid.
	 */
	protected void setVersion(String inputVersion, String inputVersionGreater, String inputVersionLess, String inputVersionGreaterEqual)
	{
		try
		{
			if (!(inputVersionGreater == null) && !(inputVersionGreater.equals("")))
				versionGreater = new MultiLevelVersion(inputVersionGreater);
			
			if (!(inputVersionGreaterEqual == null) && !(inputVersionGreaterEqual.equals("")))
				versionGreaterEqual = new MultiLevelVersion(inputVersionGreaterEqual);
			
			if (!(inputVersionLess == null) && !(inputVersionLess.equals("")))
				versionLess = new MultiLevelVersion(inputVersionLess);
			
			if (!(inputVersion == null) && !(inputVersion.equals("")))
			{
				String[] versionStrings = inputVersion.split(",");
				for (int i = 0; i < versionStrings.length; i++)
					versionList.add(new MultiLevelVersion(versionStrings[i]));
			}
		}
		catch (InvalidVersionException e)
		{
			DdmlLogger.println("Error: encountered invalid version: \"" + inputVersion + " " + inputVersionGreater + " " + inputVersionGreaterEqual + " " + inputVersionLess + "\".");
			e.printStackTrace();
			valid = false;
		}
	}
	
	/**
	 * Returns true when the given DBMS version meets every parsed bound: strictly above
	 * version-greater, not below version-greater-equal, strictly below version-less, and matching
	 * some entry of the version list. With greater-equal 9.2 and less 11, for example, "10" passes
	 * and "11" fails. A null version passes, with a warning, as soon as any bound exists, and an
	 * unparsable version fails.
	 */
	public boolean checkVersion(String version)
	{
		boolean versionOK = true;
		
		MultiLevelVersion dbmsVersion = null;
		
		if (version != null)
		{
			
			try
			{
				dbmsVersion = new MultiLevelVersion(version);
			}
			catch (InvalidVersionException e)
			{
				DdmlLogger.println("Error: Can't get MultiLevelVersion Object for version: " + version);
				versionOK = false;
				return versionOK;
			}
		}
		
		if (versionGreater != null)
		{
			if (version == null)
			{
				DdmlLogger.println("Warning: Version is null");
				return true;
			}
			
			// Only a result of exactly 1 counts as greater, so this test relies on compareTo
			// returning -1, 0 or 1.
			if (dbmsVersion.compareTo(versionGreater) == 1)
			{
			}
			else
			{
				versionOK = false;
				return versionOK;
			}
		}
		
		if (versionGreaterEqual != null)
		{
			if (version == null)
			{
				DdmlLogger.println("Warning: Version is null");
				return true;
			}
			// Any result other than -1 passes this bound, including 0 for an equal version.
			if (dbmsVersion.compareTo(versionGreaterEqual) != -1)
			{
			}
			else
			{
				versionOK = false;
				return versionOK;
			}
		}
		
		if (versionLess != null)
		{
			if (version == null)
			{
				DdmlLogger.println("Warning: Version is null");
				return true;
				
			}
			
			if (dbmsVersion.compareTo(versionLess) == -1)
			{
			}
			else
			{
				versionOK = false;
				
				return versionOK;
			}
		}
		
		if (versionList.size() > 0)
		{
			if (version == null)
			{
				DdmlLogger.println("Warning: Version is null");
				return true;
			}
			boolean found = false;
			// The loop keeps going after a match; a single entry for which includesSpecifiedLevel
			// holds is enough to set found.
			for (int i = 0; i < versionList.size(); i++)
			{
				if (dbmsVersion.includesSpecifiedLevel(versionList.get(i)))
				{
					found = true;
				}
			}
			
			if (!found)
				versionOK = false;
		}
		return versionOK;
	}
	
	/**
	 * Sets the same flag that getOldElementToBeDroppedInUpgrade returns; both constructors default
	 * it to true.
	 */
	public void setOldTableToBeDroppedInUpgrade(boolean drop)
	{
		oldElementToBeDroppedInUpgrade = drop;
	}
	
	public boolean getOldElementToBeDroppedInUpgrade()
	{
		return oldElementToBeDroppedInUpgrade;
	}
	
	/**
	 * Reflects the should-perform-upgrade attribute once validateEntity has run, and true
	 * otherwise.
	 */
	public boolean shouldBeAutomaticallyUpgraded()
	{
		return shouldPerformUpgrade;
	}
	
}
