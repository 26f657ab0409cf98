package com.sydalia.shared.dbms.install;

import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.List;

import org.jdom.Element;

/**
 * Version checks read the static m_dbVersion, so setDdbVersion must run before either check.
 * Results are shared by every caller in the JVM.
 */
public class LoginVerifier
  {
  /**
   * The dbms version.
   */
  protected static String m_dbVersion = null;

  /**
   * The version text.
   */
  protected static String m_versionText = null;

  /**
   * Logger.
   */
  private static Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.install", null, 
      "IN", "INBA", null, null, false, null);

  /**
   * Check if the version String is a version listed as not supported.
   *
   * @param out
   * @param registryPath
   * @return false if version is not supported or the version lists cannot be read
   * @throws SQLException
   * @throws InvalidVersionException
   */
  public static boolean isNotSupportedVersion(PrintStream out, String registryPath) throws SQLException, InvalidVersionException
    {
    // The db version is parsed before the registry is read, so a bad stored version throws
    // InvalidVersionException rather than printing +FAIL.
    MultiLevelVersion dbVer = new MultiLevelVersion(m_dbVersion);
    List<Element> nonsupportedVersionElements = null;
    List<Element> supportedVersionElements = null;

    try
      {
      Element params = QuickRegistry.getTree(registryPath);
      Element nonSupported = params.getChild("nonsupported-versions");
      Element supported = params.getChild("supported-versions");

      nonsupportedVersionElements = XMLUtility.getChildren(nonSupported, "version");
      supportedVersionElements = XMLUtility.getChildren(supported, "version");
      } catch (Exception e)
      {
      logger.log(Level.SEVERE, "2050132", new Object[]
      { e.getMessage() }, e);
      out.println("+FAIL");
      out.println("+8544:Cannot get valid dbms versions from registry : %message%");
      out.println("+PARAM message=" + e.getMessage());
      // Returns false here too, so callers see the same result for "cannot read registry" and "not
      // supported"; only the printed message code (8544 or 8215) tells them apart.
      return false;
      }

    // Besides matching, this sets m_versionText to the entry it stopped on. On a match that is the
    // matching entry, which the version parameter below reports.
    if ( isVersionInList(nonsupportedVersionElements, dbVer, null) )
      {

      out.println("+FAIL");
      out.println("+8215:Database version %version% is not supported for the Performace Warehouse.\nThe supported versions are: %list%.");
      out.println("+PARAM version=" + m_versionText);
      out.println("+PARAM list=" + supportedListText(supportedVersionElements, dbVer));
      return false;
      }

    // True means the db version matched no entry in the non-supported list.
    return true;
    }

  /**
   * Check if the version String is valid version.
   *
   * @param out
   * @param registryPath
   * @return true if version is valid
   * @throws SQLException
   * @throws InvalidVersionException
   *
   */
  public static boolean isValidVersion(PrintStream out, String registryPath) throws SQLException, InvalidVersionException
    {
    MultiLevelVersion dbVer = new MultiLevelVersion(m_dbVersion);
    List<Element> supportedVersionElements = null;

    try
      {
      Element params = QuickRegistry.getTree(registryPath);
      Element supported = params.getChild("supported-versions");
      supportedVersionElements = XMLUtility.getChildren(supported, "version");
      } catch (Exception e)
      {
      logger.log(Level.SEVERE, "2050132", new Object[]
      { e.getMessage() }, e);
      out.println("+FAIL");
      out.println("+8544:Cannot get valid dbms versions from registry : %message%");
      out.println("+PARAM message=" + e.getMessage());
      return false;
      }

    // Filled only with entries that did not match, so on failure it lists every supported version.
    StringBuffer supportedVersionsList = new StringBuffer("");
    if ( !isVersionInSupportedList(supportedVersionElements, dbVer, supportedVersionsList) )
      {

      out.println("+FAIL");
      out.println("+8216:Database version %version% may not supported for the Performace Warehouse.\nThe supported versions are: %list%." );
      out.println("+PARAM version=" + m_dbVersion);
      out.println("+PARAM list=" + supportedVersionsList.toString());
      return false;
      }

    return true;
    }

  /**
   * check if the supplied version String is currently in the database version list.
   */
  public static boolean isVersionInList(List<Element> verList, MultiLevelVersion dbVer, StringBuffer supportedVersionsList) throws InvalidVersionException
    {
    // Returns false for an empty list. Each entry examined overwrites m_versionText with
    // "alias(version)", or just the version when there is no alias.
    Element versionElm = null;
    if ( verList.size() > 0 )
      {

      for (int counter = 0; counter < verList.size(); counter++ )
        {
        versionElm = verList.get(counter);
        String versionS = versionElm.getText();
        String versionAlias;
        if ( versionElm.getAttributeValue("alias") != null )
          {
          versionAlias = versionElm.getAttributeValue("alias");
          m_versionText = versionAlias + "(" + versionS + ")";
          }
        else
          {
          versionAlias = versionS;
          m_versionText = versionS;
          }

        if ( isVersionsCompared(dbVer, versionS) )
          {
          return true;
          }

        // Null means "don't collect". Otherwise only entries tested before a match are added, each
        // followed by "; ".
        if ( supportedVersionsList != null )
          {
          supportedVersionsList.append(versionAlias);
          supportedVersionsList.append("; ");
          }
        }//for
      }
    return false;
    }

  /**
   * Compare two versions(if the version1 equal version2 or version1 is between
   * version2.0 to version2.100000).
   *
   * @param dbVer
   * @param compare2Ver
   * @return true if dbVer equals compare2Ver or dbVer is between to compare2Ver.0 
   * to compare2Ver.100000
   * @throws InvalidVersionException
   */
  public static boolean isVersionsCompared(MultiLevelVersion dbVer, String compare2Ver) throws InvalidVersionException
    {
    MultiLevelVersion current0Version = null, current100Version = null, currentVersion = null;
    // An entry "11.2" also yields bounds "11.2.0" and "11.2.100000". A db version with more
    // levels, such as 11.2.3, is tested against that range instead of needing an exact entry.
    currentVersion = new MultiLevelVersion(compare2Ver);
    current0Version = new MultiLevelVersion(compare2Ver + ".0");
    current100Version = new MultiLevelVersion(compare2Ver + ".100000");

    if ( dbVer.compareTo(currentVersion) == 0 || dbVer.isBetween(current0Version, current100Version) )
      {
      return true;
      } else
      {
      return false;
      }
    }

  /**
   * To build the supported version list text.
   *
   * @param verList
   * @param dbVer
   * @return the supported version list text
   * @throws InvalidVersionException
   */
  private static String supportedListText(List<Element> verList, MultiLevelVersion dbVer) throws InvalidVersionException
    {
    StringBuffer supportedVersionsList = new StringBuffer("");
    Element versionElm = null;
    List<Element> releaseLst = null;

    for (int i = 0; i < verList.size(); i++)
      {
      versionElm = verList.get(i); // version element
      String versionS = versionElm.getText().trim();
      String versionAlias;
      if ( versionElm.getAttributeValue("alias") != null )
        {
        versionAlias = versionElm.getAttributeValue("alias");
        } else
        {
        versionAlias = versionS;
        }
      // Each version starts with "~   * " and its alias. Release texts, if any, follow after ": ",
      // each ended by "; ".
      supportedVersionsList.append("~   * ");
      supportedVersionsList.append(versionAlias);

      releaseLst = XMLUtility.getChildren(versionElm, "release");
      if ( releaseLst.size() > 0 )
        {
        supportedVersionsList.append(": ");
        for (int counter = 0; counter < releaseLst.size(); counter++ )
          {
          supportedVersionsList.append(releaseLst.get(counter).getText());
          supportedVersionsList.append("; ");
          }
        }
      }//for

    return supportedVersionsList.toString();
    }

  /**
   * check if the supplied version String is currently in the database supported version list.
   * @param verList
   * @param dbVer
   * @param supportedVersionsList
   * @return true if the version is supported
   * 
   * @throws InvalidVersionException
   */
  public static boolean isVersionInSupportedList(List<Element> verList, MultiLevelVersion dbVer, StringBuffer supportedVersionsList) throws InvalidVersionException
    {

    Element versionElm = null;
    List<Element> releaseLst = null;
    StringBuffer releaseList = new StringBuffer("");

    for (int i = 0; i < verList.size(); i++)
      {
      versionElm = verList.get(i); // version element
      String versionS = versionElm.getText().trim();
      String versionAlias;
      if ( versionElm.getAttributeValue("alias") != null )
        {
        versionAlias = versionElm.getAttributeValue("alias");
        } else
        {
        versionAlias = versionS;
        }

      // A version with release children is matched only against its releases; its own text is
      // compared only when it has none.
      releaseLst = XMLUtility.getChildren(versionElm, "release");
      if ( releaseLst.size() > 0 )
        {
        // Reset per version so the text shows only this version's releases; with no match it holds
        // all of them.
        releaseList = new StringBuffer("");
        if ( isVersionInList(releaseLst, dbVer, releaseList) )
          {
          return true;
          }
        } else
        {
        if ( isVersionsCompared(dbVer, versionS) )
          {
          return true;
          }
        }

      // Reached only when this version did not match. supportedVersionsList must not be null.
      supportedVersionsList.append("~   * ");
      supportedVersionsList.append(versionAlias);

      if ( releaseLst.size() > 0 )
        {
        supportedVersionsList.append(": ");
        supportedVersionsList.append(releaseList.toString());
        }

      }//for
    return false;
    }

  /**
   * Set the m_dbVersion.
   *
   * @param version
   */
  public static void setDdbVersion(String version)
    {
    m_dbVersion = version;
    }

  }
