/*
 * Models one summary level of a statistics table. Navigation between levels uses the parent's
 * summary-level array, which may contain null slots that are skipped. setParentTable must be
 * called with a StatisticsTable before any navigation method runs; otherwise the cast or the
 * dereference fails. The constructor renames each inherited index with the suffix for this table's
 * summary level.
 */
package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.indexes.StatisticsTableIndex;

import org.jdom.Element;
import org.jdom.JDOMException;

public class SummaryTable extends StatisticsTable 
{
	protected String m_tableType;
	protected Table m_parentTable;
	
	public SummaryTable(Element inputTable, String statsTableName) throws JDOMException 
	{
		super(inputTable);
		setLoadLevelTab(false);
		for(int currentIndexNum =0 ; currentIndexNum< indices.size(); currentIndexNum++)
		{
			// Each index must be a StatisticsTableIndex or the cast throws; its suffix becomes the
			// level string of this table.
			StatisticsTableIndex currentIndex = (StatisticsTableIndex)indices.elementAt(currentIndexNum);
			currentIndex.replaceSuffix(getLevelString(getSummaryLevel()));
		}

	}
	
	public String getNextLevelTableName()
	{
		StatisticsTable statTable = null;
		
		statTable = (StatisticsTable) m_parentTable;
		
		// The loop stops before the last slot, so a table in the last slot, or one not found,
		// gives null. With levels [H, null, D, M], H skips the null and returns D.
		if (statTable.getSummaryLevelTables() != null)
			for (int i=0; i<statTable.getSummaryLevelTables().length-1; i++)
				if (statTable.getSummaryLevelTables()[i] != null)
					if (statTable.getSummaryLevelTables()[i].getName().equals(getName()))
					{
						while (statTable.getSummaryLevelTables()[i+1] == null)
						{
							i++;
							if ( i == statTable.getSummaryLevelTables().length-1)
								return null;
						} 
						return statTable.getSummaryLevelTables()[i+1].getName();
					}
		return null;

	}

	 
	public String getPreviousLevelTableName(String currentLevelTableName)
	{
		if (currentLevelTableName == null)
			return null;
		StatisticsTable statTable = null;
		
		statTable = (StatisticsTable) m_parentTable;
		// A name ending in "_M" becomes the "_D" name by replacing the text after its last "_", so
		// "X_M" gives "X_D" without using the parent array. A table in slot 0, or with only nulls
		// before it, returns the parent's name.
		if (currentLevelTableName.endsWith("_M"))
			return currentLevelTableName.substring(0, currentLevelTableName.lastIndexOf("_")) + "_D";
		
		if (statTable.getSummaryLevelTables() != null)
			for (int i=statTable.getSummaryLevelTables().length-1; i>=0 ; i--)
			{
				if (statTable.getSummaryLevelTables()[i] != null)	
				{
					if (statTable.getSummaryLevelTables()[i].getName().equals(currentLevelTableName))
					{
						if (i == 0)
							return statTable.getName();
						while (statTable.getSummaryLevelTables()[i-1] == null)
						{
							i--;
							if ( i == 0)
								return statTable.getName();
						} 
						
						return statTable.getSummaryLevelTables()[i-1].getName();
					}
				}
			}
			
	return null;
	}
	
	public String getNextLevelTableName(String currentTableName)
	{
		if (currentTableName == null)
			return null;
		StatisticsTable statTable = null;
		statTable = (StatisticsTable) m_parentTable;
		if (statTable.getSummaryLevelTables() != null)
			for (int i=0; i<statTable.getSummaryLevelTables().length-1; i++)
				if (statTable.getSummaryLevelTables()[i] != null)
				{
					// When given the parent's name, the method returns the first non-null level it
					// reaches. When given a level name, it returns the next non-null level after
					// it, or null when none exists before the end.
					if (statTable.getName().equals(currentTableName))
						return statTable.getSummaryLevelTables()[i].getName();	
					else if (statTable.getSummaryLevelTables()[i].getName().equals(currentTableName))
					{
						while (statTable.getSummaryLevelTables()[i+1] == null)
						{
							i++;
							if ( i == statTable.getSummaryLevelTables().length-1)
								return null;
						} 
						return statTable.getSummaryLevelTables()[i+1].getName();
					}
				}
		return null;

	}
	protected void  setIgnoreOnLoad(String inputIgnoreOnLoad) 
	{
		// Always true, whatever the input.
		ignoreOnLoad = true;
	}
	
	@SuppressWarnings("unused")
	protected void checkColumnsValidity(String[][] columnsData) 
	{
		// Summary tables skip the column check.
		return;
	}
	
	public String getTableType()
	{
		return m_tableType;
	}
	
	public void setTableType(String type)
	{
		m_tableType = type;
	}
	
	public Table getParentTable()
	{
		return m_parentTable;
	}
	
	public void setParentTable(Table parentTable)
	{
		m_parentTable = parentTable;
	}
}
