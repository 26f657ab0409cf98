package com.sydalia.shared.ddml.ddls;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Wraps one ddl-definition element. The constructor validates immediately, so bad attributes are
 * logged and recorded in valid rather than thrown.
 */
public class Ddl extends DatabaseEntity
{
  protected String statement;
  protected String event;
  protected boolean isNewDDl=false;


  /* The following Strings describe the attributes values in the configuration file.
   * THese values should not be changed (unless the configuration file is changed!!!)
   */

  /** attribute statement (mandatory) - the statement itself. */

  protected static final String statementS = "statement";
  /** attribute evnt indicates when to execute the ddl (optional, default=install) */

  protected static final String eventS = "event";

  /** attribute indicates whether the ddl is also executed on upgrade.
  * optional default =false */
  protected static final String newDDlS = "new-ddl";

  /** The ddl itself */

  public static final String ddlS = "ddl-definition";
  /** DDL is ran on install */
  public static final String EVENT_INSTALL = "INSTALL";
  public static final String EVENT_UNINSTALL = "UNINSTALL";
  public static final String EVENT_PREINSTALL = "PREINSTALL";
  public static final String EVENT_PREUNINSTALL = "PREUNINSTALL";
  public static final String EVENT_UPGRADE = "UPGRADE";
  public static final String EVENT_GENERATE_JAVA = "JAVA";


  /**
   * Constructor that creates a Ddl instance from the DDL element
   *
   *
   * @param inputDdl Element represents the DDL
   */
  public Ddl(Element inputDdl) throws JDOMException {
    super(inputDdl);
    statement = null;
    // Set before validate, so an absent event attribute leaves INSTALL in place.
    event = EVENT_INSTALL;
    validate(inputDdl);
  }

  /**
   * Validates the DDl tag element and modifies the valid
   * field in superclass. Valid becomes false whenever the
   * ddl tag is invalid.
   *
   * @param ddl Element
   */
  protected void validate(Element ddl) throws JDOMException {
   // A wrong tag still goes through the checks below, so every problem in the element gets logged.
   if (!ddl.getName().equalsIgnoreCase(ddlS)) {
      DdmlLogger.println("Error: Encountered invalid tag: <" + ddl.getName() + ">. Expected: <" + ddlS + "> tag.");
      valid = false;
    }

    super.validateEntity(ddl);

    setStatement(ddl.getAttributeValue(statementS));
    setVersion(ddl.getAttributeValue("version"), ddl.getAttributeValue("version-greater"), ddl.getAttributeValue("version-less"), ddl.getAttributeValue("version-greater-equal"));
    setEvent(ddl.getAttributeValue(eventS));
    setNewDDl(ddl.getAttributeValue(newDDlS));

  }

  /**
   * If isNewDDlStr is not null it converts it to boolean value and update this
   *  object with it
   * @param isNewDDlStr String
 */
private void setNewDDl(String isNewDDlStr) {
   // An absent new-ddl attribute leaves isNewDDl false.
   if (isNewDDlStr != null) {
     isNewDDl =  BooleanUtil.convertBooleanStringToBoolean(isNewDDlStr);
   }
 }

  /**
   * Adds to the list supplied by super class a list of attributes valid for the
   * tag ddl.
   */

  protected List<String> getValidAttributesNames() {

    // Appends to the superclass list, including the tag name ddlS itself.
    List<String> addValidAttribute = super.getValidAttributesNames();
    addValidAttribute.add(ddlS);
    addValidAttribute.add(statementS);

    addValidAttribute.add("version");
    addValidAttribute.add("version-greater");
    addValidAttribute.add("version-less");
    addValidAttribute.add("version-greater-equal");
    addValidAttribute.add(eventS);
    addValidAttribute.add(newDDlS);
    return addValidAttribute;
  }

  /**
   * Check statement attribute validity if valid set it otherwise
   * update valid field to false.
   *
   * @param inputStatement String statement from the attribute
   */
  protected void setStatement(String inputStatement) {
    if (inputStatement == null) {
      DdmlLogger.println("Error: Missing " +
                           statementS + " attribute in <" + ddlS + "> tag.");
      valid = false;
      return;
    }
    statement = inputStatement;
  }

  /**
   * Check event attribute validity. If null event is defaulted to
   * install, if it is not one of the supported events
   * it is invalid and valid field becomes false.
   *
   * @param inputEvent String content of the event attribute.
   */
  private void setEvent(String inputEvent) {
    if (inputEvent == null) {
      event = EVENT_INSTALL;
      return;
    }
    // Events are matched case-insensitively here. EVENT_GENERATE_JAVA is not an accepted value for
    // this attribute.
    if (!inputEvent.equalsIgnoreCase(EVENT_INSTALL) &&
        !inputEvent.equalsIgnoreCase(EVENT_PREINSTALL) &&
        !inputEvent.equalsIgnoreCase(EVENT_UNINSTALL) &&
        !inputEvent.equalsIgnoreCase(EVENT_PREUNINSTALL) &&
        !inputEvent.equalsIgnoreCase(EVENT_UPGRADE)) {
      DdmlLogger.println("Error: unsupported event attribute: \"" + inputEvent + "\".");
      valid = false;
      return;
    }
    event = EnhancedString.upper(inputEvent);
  }

  /**
   * Returns the statement value.
   *
  * @return String value of the statement.
   */
  public String getStatement() {
    return statement;
  }

  /**
   * Returns the event value.
   *
   * @return String value of the event.
   */

  public String getEvent() {
    return event;
  }

  /**
   *
   * @param inputEvent String current event type install/preinstall/uninstall
   * @param inputDbms String dbms name
   * @param inputVersion String dbms version
   * @param delimiter String appended after the statement
   * @param indentation String indentation
   * @param inScript boolean whether to append the dbms end of statement indicator
   * @param installationType String installation type
   * @return String the formatted entry.
   */
  public String getDBMSSpecificDDL(String inputEvent, String inputDbms,
                                   String inputVersion, String delimiter, String indentation,
                                   boolean inScript, String installationType) {
    // Matching against the stored event is case-sensitive, so callers pass the EVENT_ constants.
    // With event INSTALL and new-ddl true, the statement is emitted for both INSTALL and UPGRADE.
    if (!inputEvent.equals(event) && !(inputEvent.equals(EVENT_UPGRADE) &&
                                       isNewDDl)) {
      return "";
    }
    StringBuffer ddlStrBuf = new StringBuffer();
    // Each filter that fails returns an empty string, so callers can concatenate results without
    // checks.
    if (!checkVersion(inputVersion)) {
      return "";
    }
    // A null dbmsTag or m_installationType places no restriction on that value.
    if ((dbmsTag != null && !dbmsTag.equalsIgnoreCase(inputDbms)) ||
        (m_installationType != null &&
         !m_installationType.equalsIgnoreCase(installationType))) {
      return "";
    }

    ddlStrBuf.append(statement);
    // The output order is statement, then end-of-statement indicator, then delimiter.
    if (inScript) {
      ddlStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(inputDbms,
          inputVersion));
    }
    ddlStrBuf.append(delimiter);
    return ddlStrBuf.toString();
  }
}
