/*
 * Generates the Java source of a loader class for one dimension table. The class and file name
 * carry a hash of the table name plus its loaded non-timestamp column names, so each distinct
 * column layout gets its own file name. generateJavaClass sets the shared shortcut and
 * concatenation string, then drives the inherited writers in order. writeClassDataMembers emits an
 * Oracle INSERT…SELECT that skips a row whose hash already exists, plus a plain MSSQL
 * INSERT…VALUES. writeClassPublicMethods emits the matching setParameters binding. Both writers
 * read tableNameShortcut, so they depend on generateJavaClass having set it first.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.io.File;
import java.util.Vector;

/**
 * Generate java classes for dimension table load to pw:
 * 1. update table data members for the class, by overloading       
 *    writeClassDataMembers() function;
 * 2. define string as the concatenation of the table name and all loaded non-timestamp columns of the table.
 */
public class DimensionTablesLoadClassesGenerator extends LoadClassesGenerator
{
	/**
	 * Shortcut prefix of the current table, set by generateJavaClass. It forms the column names
	 * <shortcut>_RECIEVED_TIMESTAMP and <shortcut>_HASH used in both SQL texts and in
	 * setParameters.
	 */
	private String	tableNameShortcut;

	/**
	 * Generates a java-source file of the processor.
	 * 
	 * @param dimTab
	 *            The table for which we need to generate processor.
	 * @param dbmsType
	 *            The PW's dbms type. Not in use.
	 * @param createOutputFile
	 *            Whether to write a file to the disk.
	 * @return The java source code text.
	 */
	@Override
	protected String generateJavaClass(Table dimTab, String dbmsType, boolean createOutputFile) throws PssInternalException
	{
		// Cleared first so text left from a previous table on this instance does not carry into
		// the new class.
		this.javaSrcText = "";
		String productCode = dimTab.getProduct();
		String tabName = dimTab.getName();
		this.tableNameShortcut = dimTab.getShortcut();
		Vector<Column> columns = dimTab.getColumns();

		// Create the concImage String : table name and loaded non-timestamp column names separated by ","
		this.tableConcatenationStr = tabName;

		// For table CELL with loaded columns CE_RECIEVED_TIMESTAMP, CE_NAME and CE_HASH this
		// builds "CELL,CE_NAME,CE_HASH". Column order from getColumns is kept, so reordering
		// columns changes the hash and therefore the file name.
		for (Column col : columns)
		{
			String colName = col.getName();

			// This test matches any name ending in RECIEVED_TIMESTAMP, with or without a preceding
			// underscore, and drops columns not loaded to the PW.
			if (!colName.endsWith("RECIEVED_TIMESTAMP") && col.shouldLoadToPw())
			{
				this.tableConcatenationStr += ("," + colName);
			}
		}

		// Get the hash value of table's concImage
		String tableHashValueStr = Long.toHexString(ConsistentHashValue.getHashValue(this.tableConcatenationStr));

		// Prepare source code file
		EnhancedFile javaSrcFile = new EnhancedFile(m_outputRootDir + JAVA_PACKAGE + productCode + File.separator + tabName + "_" + tableHashValueStr + ".java");

		// Write java class code
		writePackage(productCode);
		// The writers run in the order the generated source needs, and the data member and method
		// writers rely on tableNameShortcut having been set above.
		writeImports();
		writeComment();
		this.writeClassSignature(tabName, tableHashValueStr);
		this.writeClassDataMembers(dimTab);
		this.writeClassMethods(columns, dimTab);
		this.writeClassClosure();

		// Save source code to a file in disk
		if (createOutputFile)
		{
			// When writing to disk the buffer is emptied after saving, so the caller then receives
			// an empty string rather than the source.
			javaSrcFile.createWithData(this.javaSrcText);
			this.javaSrcText = "";
		}

		return this.javaSrcText;
	}

	/**
	 * Writes the data member portion of the source code.
	 */
	@Override
	protected void writeClassDataMembers(Table table)
	{
		String tableName = table.getName();
		Vector<Column> columns = table.getColumns();

		// Write Oracle Insert Text command
		this.writeLine("	private static final String m_OracleInsertText = \"INSERT INTO " + tableName + " (\"+");
		// The received-timestamp column is always written first, whatever its position in the
		// table. The loop below skips names ending in _RECIEVED_TIMESTAMP so that column is not
		// listed twice.
		this.writeLine("			\"" + this.tableNameShortcut + "_RECIEVED_TIMESTAMP" + ", \" +");

		for (Column col : columns)
		{
			if (col.getName().endsWith("_RECIEVED_TIMESTAMP") || !col.shouldLoadToPw())
			{
				continue;
			}

			this.writeLine("			\"" + col.getName() + ", \" +");
		}

		// Runs after the last column line has been written, since it works on the text written so
		// far.
		this.replaceLastCommaWith(")");

		// Write Oracle Select Text command
		String selectList = "";

		// Adds one placeholder per loaded column, timestamp columns included, so three loaded
		// columns give " ?, ?, ?". Unlike the INSERT list, this loop does not filter by name.
		for (Column col : columns)
		{
			if (!col.shouldLoadToPw())
			{
				continue;
			}

			selectList += " ?,";
		}

		// Drops the trailing comma. With no loaded columns selectList is empty, and substring(0,
		// -1) throws StringIndexOutOfBoundsException.
		selectList = selectList.substring(0, selectList.length() - 1);

		this.writeLine("	\"SELECT " + selectList + " \" + ");

		this.writeLine("	\"FROM " + tableName + " \" +");
		// An aggregate SELECT without GROUP BY yields one row, and HAVING COUNT(*) = 0 removes it
		// when a row with this hash exists. So the Oracle insert adds nothing for a duplicate
		// hash.
		this.writeLine("	\"WHERE " + this.tableNameShortcut + "_HASH = ? \" +");
		this.writeLine("	\"HAVING COUNT(*) = 0 \" ;");
		this.writeLine();

		// Write Transact Sql Insert Text command
		this.writeLine("	private static final String m_MssqlInsertText = \"INSERT INTO " + tableName + " (\"+");
		this.writeLine("			\"" + this.tableNameShortcut + "_RECIEVED_TIMESTAMP" + ", \" +");

		// Starts with the placeholder for the received-timestamp column and gains ", ?" per listed
		// column, so CE_NAME and CE_HASH give "?, ?, ?".
		StringBuffer questionMarks = new StringBuffer("?");

		for (Column col : columns)
		{
			if (col.getName().endsWith("_RECIEVED_TIMESTAMP") || !col.shouldLoadToPw())
			{
				continue;
			}

			questionMarks.append(", ?");
			this.writeLine("			\"" + col.getName() + ", \" +");
		}

		this.replaceLastCommaWith(")");
		this.writeLine("			\"VALUES (" + questionMarks + ")\";");
		this.writeLine();
	}

	/**
	 * Writes the imports.
	 */
	@Override
	protected void writeImports()
	{
		this.writeLine("import java.sql.*;");
		this.writeLine("import java.util.*;");
		this.writeLine();
		this.writeLine("import com.sydalia.shared.dbms.nrt.loader.*;");
		this.writeLine("import com.sydalia.shared.ddml.tables.*;");
		this.writeLine("import com.sydalia.shared.util.*;");
		this.writeLine();
	}

	@Override
	protected void writeClassPublicMethods(Vector<Column> columns, Table stsTab)
	{
		this.writeLine();
		this.writeLine("	@Override");
		this.writeLine("	public String[] getAdditionalDMLsTexts(long sliceStartTime)");
		this.writeLine("	{");
		this.writeLine("		return null;");
		this.writeLine("	}");

		this.writeLine();
		this.writeLine("	@Override");
		this.writeLine("	public String getSqlInsertStatementText(long sliceStartTime)");
		this.writeLine("	{");
		// The generated class picks its SQL text at run time from the PW dbms type; any value
		// other than "oracle" gets the MSSQL text.
		this.writeLine("		if (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
		this.writeLine("		{");
		this.writeLine("			return m_OracleInsertText;");
		this.writeLine("		}");
		this.writeLine();
		this.writeLine("		return m_MssqlInsertText;");
		this.writeLine("	}");

		this.writeLine();
		this.writeLine("	@Override");
		this.writeLine("	public String getTableType()");
		this.writeLine("	{");
		this.writeLine("		return Table.TYPE_DIMENSION;");
		this.writeLine("	}");

		this.writeLine();
		this.writeLine("	@Override");
		this.writeLine("	public String getCreateTemporaryTableText()");
		this.writeLine("	{");
		this.writeLine("		return null;");
		this.writeLine("	}");

		this.writeLine();
		this.writeLine("	@Override");
		this.writeLine("	public HashMap<String, String> getSnapshotTables()");
		this.writeLine("	{");
		this.writeLine("		return new HashMap<String, String>();");
		this.writeLine("	}");

		this.writeLine();
		this.writeLine("	@Override");
		this.writeLine("	public void setParameters(PreparedStatement ps, String[] values) throws Exception");
		this.writeLine("	{");

		// The generated setParameters never binds placeholder 1, the received timestamp, so column
		// binding starts at 2. valuesIndex counts only loaded non-timestamp columns, so values[]
		// must hold them in getColumns order.
		int psIndex = 2;
		int valuesIndex = 0;
		int hashColumnIndex = 0;

		for (Column col : columns)
		{
			String colName = col.getName();

			// This is checked before the skip test, so hashColumnIndex is the valuesIndex current
			// when the hash column is reached. It stays 0 if no column has that name.
			if (colName.equals(this.tableNameShortcut + "_HASH"))
			{
				hashColumnIndex = valuesIndex;
			}

			if (colName.endsWith("RECIEVED_TIMESTAMP") || !col.shouldLoadToPw())
			{
				continue;
			}

			String colDataType = col.getDataType();
			Integer colDataLength = col.getDataLength();
			boolean colIsNullable = col.isNullable();

			this.writeLine("		/* " + colName + " */");

			// INTEGER and NUMBER map by declared length: 0–9 to setInt, 10–19 to setLong, and
			// null, negative or over 19 to setDouble. For example, length 12 emits Long.parseLong.
			if (colDataType.equals("INTEGER") || colDataType.equals("NUMBER"))
			{
				if (colDataLength != null && colDataLength >= 0 && colDataLength <= 9)
				{
					if (colIsNullable)
					{
						this.writeLine("		if(values[" + valuesIndex + "] != null)");
						this.writeLine("		{");
						this.writeLine("		ps.setInt(" + psIndex + ", Integer.parseInt(values[" + valuesIndex + "]));");
						this.writeLine("		}");
						this.writeLine("		else");
						this.writeLine("		{");
						this.writeLine("			ps.setNull(" + psIndex + " , Types.NUMERIC);");
						this.writeLine("		}");
					}
					else
					{
						this.writeLine("		ps.setInt(" + psIndex + ", Integer.parseInt(values[" + valuesIndex + "]));");
					}
				}
				else if (colDataLength != null && colDataLength > 9 && colDataLength <= 19)
				{
					if (colIsNullable)
					{
						this.writeLine("		if(values[" + valuesIndex + "] != null)");
						this.writeLine("		{");
						this.writeLine("		ps.setLong(" + psIndex + ", Long.parseLong(values[" + valuesIndex + "]));");
						this.writeLine("		}");
						this.writeLine("		else");
						this.writeLine("		{");
						this.writeLine("			ps.setNull(" + psIndex + " , Types.NUMERIC);");
						this.writeLine("		}");
					}
					else
					{
						this.writeLine("		ps.setLong(" + psIndex + ", Long.parseLong(values[" + valuesIndex + "]));");
					}
				}
				else
				{
					if (colIsNullable)
					{
						this.writeLine("		if(values[" + valuesIndex + "] != null)");
						this.writeLine("		{");
						this.writeLine("			ps.setDouble(" + psIndex + ", Double.parseDouble(values[" + valuesIndex + "]));");
						this.writeLine("		}");
						this.writeLine("		else");
						this.writeLine("		{");
						this.writeLine("			ps.setNull(" + psIndex + " , Types.DOUBLE);");
						this.writeLine("		}");
					}
					else
					{
						this.writeLine("		ps.setDouble(" + psIndex + ", Double.parseDouble(values[" + valuesIndex + "]));");
					}
				}

				this.writeLine();
			}
			else if (colDataType.equals("FLOAT") || colDataType.equals("DECIMAL"))
			{
				if (colIsNullable)
				{
					this.writeLine("		if(values[" + valuesIndex + "] != null)");
					this.writeLine("		{");
					this.writeLine("			ps.setDouble(" + psIndex + ", Double.parseDouble(values[" + valuesIndex + "]));");
					this.writeLine("		}");
					this.writeLine("		else");
					this.writeLine("		{");
					this.writeLine("			ps.setNull(" + psIndex + " , Types.DOUBLE);");
					this.writeLine("		}");
				}
				else
				{
					this.writeLine("		ps.setDouble(" + psIndex + ", Double.parseDouble(values[" + valuesIndex + "]));");
				}

				this.writeLine();
			}
			else if (colDataType.equals("CHAR") || colDataType.equals("VARCHAR"))
			{
				if (colIsNullable)
				{
					this.writeLine("		if(values[" + valuesIndex + "] != null)");
					this.writeLine("		{");
					this.writeLine("			ps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
					this.writeLine("		}");
					this.writeLine("		else");
					this.writeLine("		{");
					this.writeLine("			ps.setNull(" + psIndex + " , Types.VARCHAR);");
					this.writeLine("		}");
				}
				else
				{
					this.writeLine("		ps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
				}

				this.writeLine();
			}
			else if (colDataType.equals("TIMESTAMP"))
			{
				if (colIsNullable)
				{
					this.writeLine("		if(values[" + valuesIndex + "] != null)");
					this.writeLine("		{");
					this.writeLine("		ps.setTimestamp(" + psIndex + ", PsDateFormat.parse(values[" + valuesIndex + "]));");
					this.writeLine("		}");
					this.writeLine("		else");
					this.writeLine("		{");
					this.writeLine("			ps.setNull(" + psIndex + " , Types.TIMESTAMP);");
					this.writeLine("		}");
				}
				else
				{
					this.writeLine("		ps.setTimestamp(" + psIndex + ", PsDateFormat.parse(values[" + valuesIndex + "]));");
				}

				this.writeLine();
			}
			else if (colDataType.equals("BOOLEAN"))
			{
				if (colIsNullable)
				{
					this.writeLine("		if(values[" + valuesIndex + "] != null)");
					this.writeLine("		{");
					this.writeLine("			ps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
					this.writeLine("		}");
					this.writeLine("		else");
					this.writeLine("		{");
					this.writeLine("			ps.setNull(" + psIndex + " , Types.BOOLEAN);");
					this.writeLine("		}");
				}
				else
				{
					this.writeLine("		ps.setString(" + psIndex + ", values[" + valuesIndex + "]);");
				}

				this.writeLine();
			}

			// Both indexes advance for every kept column, even one whose data type matches no
			// branch. Such a column gets only its name comment and no binding.
			psIndex++;
			valuesIndex++;
		}

		// Only the Oracle text has the extra WHERE hash placeholder, which is one past the last
		// column parameter. With columns CE_NAME and CE_HASH, parameters 2 and 3 come from
		// values[0] and values[1], then parameter 4 from values[1] again.
		this.writeLine("		if (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
		this.writeLine("		{");
		this.writeLine("			/* " + this.tableNameShortcut + "_HASH */");
		this.writeLine("			ps.setLong(" + psIndex + ", Long.parseLong(values[" + hashColumnIndex + "]));");
		this.writeLine("		}");

		this.writeLine("	}");
	}
}
