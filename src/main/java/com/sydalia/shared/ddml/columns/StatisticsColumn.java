/*
 * Reads and checks the statistics attributes "type" and "last-level" from a column element.
 * Integer and number statistics columns keep one of these alongside their own checks. The type
 * must be one of a fixed set of aggregation names, and some types require the column name to carry
 * a matching suffix. Because it describes no SQL type of its own, every DBMS rendering method
 * returns null.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;
import org.jdom.JDOMException;

public class StatisticsColumn extends Column implements StatisticableColumn
{
	private String type = null;
	private String lastLevelLiteral = null;

	public static final String typeS ="type";
	public static final String lastLevelS ="last-level";

	public static final String sumS = "SUM";
	public static final String maxS = "MAX";
	public static final String minS = "MIN";
	public static final String avgS = "AVG";
	public static final String continuedS = "CONTINUED";
	public static final String notEndedS = "NOT_ENDED";
	public static final String mixS = "MIX";
	public static final String identifierS = "IDENTIFIER";
	public static final String dateS = "DATE";
	public static final String otherS = "OTHER";

	/**
	 * validTypes, requiresSuffix and suffixes are parallel arrays read by the same index. suffixes
	 * covers only the first seven entries, the ones whose flag is true. A new type that needs a
	 * suffix must therefore sit before IDENTIFIER.
	 */
	private static final String[] validTypes = {sumS, maxS, minS, avgS, mixS, continuedS, notEndedS, identifierS, dateS, otherS};
	private static final boolean[] requiresSuffix = {true, true, true, true, true, true, true, false, false, false};
	private static final String[] suffixes = {"_SUM", "_MAX", "_MIN", "_AVG", "_MIX", "_CONTINUED", "_NOT_ENDED"};

	public static final int hourGroupLength = 4;

	/**
	 * The type is set before the last level because setLastLevelLiteral reads getType.
	 */
	public StatisticsColumn(Element inputStatisticsColumn)
	{
		setType(inputStatisticsColumn.getAttributeValue(typeS), inputStatisticsColumn.getAttributeValue("name"));
		setLastLevelLiteral(inputStatisticsColumn.getAttributeValue(lastLevelS));
	}

	public void validate(Element column) throws JDOMException
	{
		// nothing extra to validate
	}

	/**
	 * The type is matched in any case and stored in upper case. For example, "sum" on "SALES_SUM"
	 * passes, while "sum" on "SALES" logs an error and marks the name invalid. The suffix check is
	 * case-sensitive and is skipped when the name is null. Types that need no suffix finish the
	 * loop with type already set, so no error is logged.
	 */
	private void setType(String inputType, String inputName)
	{
		if (inputType == null)
		{
			DdmlLogger.println("Error: Missing " + typeS + " attribute in column \"" + inputName + "\" of a statistics table.");
			valid = false;
		}
		else
		{
			for (int i = 0; i < validTypes.length; i++)
			{
				if (inputType.equalsIgnoreCase(validTypes[i]))
				{
					type = EnhancedString.upper(inputType);
					if (requiresSuffix[i])
					{
						if (inputName == null)
							return;
						if (!inputName.endsWith(suffixes[i]))
						{
							DdmlLogger.println("Error: Column with type attribute value of \""+inputType+"\" should end with the suffix: \"" + suffixes[i] + "\".");
							setNameValidity(false);
							valid = false;
						}
						return;
					}
				}
			}
			if (type == null)
			{
				DdmlLogger.println("Error: Encountered invalid value of <" + typeS + "> tag: " + inputType + ".");
				valid = false;
			}
		}
	}

	public String getType()
	{
		return type;
	}

	public String getLastLevelLiteral()
	{
		return lastLevelLiteral;
	}

	/**
	 * An absent last level is fine. A given one is allowed only when the type is OTHER and must
	 * match one of StatisticsTable.summaryLevelLiterals in any case. It is stored as written.
	 */
	private void setLastLevelLiteral(String inputLastLevelLiteral)
	{
		if (inputLastLevelLiteral == null)
			return;
		if (otherS.equalsIgnoreCase(getType()))
		{
			// A non-nullable column with no default is made nullable before the level is matched,
			// so this happens even if the match then fails.
			if (!isNullable() && getDefault() == null)
			{
				setNullable(true);
			}
			for (int i = 0; i < StatisticsTable.summaryLevelLiterals.length; i++)
			{
				if (inputLastLevelLiteral.equalsIgnoreCase(StatisticsTable.summaryLevelLiterals[i]))
				{
					lastLevelLiteral = inputLastLevelLiteral;
					return;
				}
			}
			DdmlLogger.println("Error: Invalid last-level attribute value \""+inputLastLevelLiteral+"\" in column \"" + name + "\".");
			valid = false;
			return;
		}
		DdmlLogger.println("Error: last-level attribute is valid only for columns of type \"OTHER\".");
		valid = false;
		return;
	}

	public String getDataType()
	{
		return null;
	}

	public boolean requiresDataLength()
	{
		return false;
	}

	public String getDBMSSpecificOnlyDataType(String dbms, String version)
	{
		return null;
	}
	
	public String getDBMSSpecificDataType(String dbms, String version)
	{
		return null;
	}

	public String getDBMSSpecificDefault(String dbms, String version)
	{
		return null;
	}
}
