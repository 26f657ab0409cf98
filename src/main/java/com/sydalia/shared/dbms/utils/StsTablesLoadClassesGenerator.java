/*
 * Generates the Java source of a loader class for one statistics table. The generated class binds
 * incoming string values to a prepared INSERT and, when the table has snapshot tables, inserts
 * rows into a temporary table that the snapshot inserts then select from. generateJavaClass drives
 * the work: it hashes the loaded column names into the class name, then calls the write steps in a
 * fixed order, each appending lines to the shared javaSrcText buffer. The table catalog given to
 * the constructor sits in a static field and is read to find snapshot tables. The emitted helpers
 * choose Oracle or SQL Server syntax at run time rather than at generation time.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.io.File;
import java.util.Vector;

public class StsTablesLoadClassesGenerator extends LoadClassesGenerator
{
    /**
     * Static, so every instance shares the catalog from the most recently constructed generator;
     * writeClassDataMembers and writeClassPublicMethods read it, so a constructor call must come
     * before generation.
     */
    private static Tables allTabs = null;

    public StsTablesLoadClassesGenerator(Tables tabs)
    {
        allTabs = tabs;
    }

    /**
     * The table name needs at least five characters for the product code. When createOutputFile is
     * true the text goes to a file and an empty string is returned; otherwise the text itself is
     * returned and no file is written. dbmsType is not read here.
     */
    protected String generateJavaClass(Table stsTab, String dbmsType, boolean
createOutputFile)
            throws PssInternalException
    {
        // The write steps only append, so text from a previous table must be cleared first.
        javaSrcText = "";
        String tabName = stsTab.getName();

        // Extract the two-letter product code (characters 3 and 4) from the table name
        String productCode=tabName.substring(3,5);

        Vector<Column> columns = stsTab.getColumns();

        // Create the table concatenation string and then calculate the column names concatenation hash
        tableConcatenationStr = tabName;
        // The hash covers the table name plus each loaded column whose name does not end in
        // PWHG_ID or RECIEVED_TIMESTAMP, so adding, removing or renaming such a column yields a
        // new class and file name. Example: table T with loaded columns A and B hashes the string
        // "T,A,B".
        for (Column col : columns)
        {
            String colName = col.getName();
            if (colName.endsWith("PWHG_ID") == false &&
                colName.endsWith("RECIEVED_TIMESTAMP") == false &&
                    col.shouldLoadToPw() == true)
                tableConcatenationStr += "," + colName;
        }
        String tableHashValueStr = Long.toHexString(
                ConsistentHashValue.getHashValue(tableConcatenationStr));

        // Create the generated java class file
        EnhancedFile javaSrcFile = new EnhancedFile(m_outputRootDir + JAVA_PACKAGE + productCode + File.separator +
                        tabName + "_" + tableHashValueStr + ".java");


        // Write the different parts of the class to the buffer
        writePackage(productCode);
        // The order of these calls is the order of the text in the class; writePackage,
        // writeClassMethods and writeComment are not defined here and each appends to javaSrcText.
        writeImports();
        writeComment();
        writeClassSignature(tabName,tableHashValueStr);
        writeClassDataMembers(stsTab);
        writeClassMethods(columns,stsTab);
        writeClassClosure();

        // Write the buffer to the file and reset the buffer
        if (createOutputFile)
        {
            // Clearing after the write is what makes file mode return an empty string.
            javaSrcFile.createWithData(javaSrcText);
            javaSrcText = "";
        }

        return javaSrcText;
    }

    /**
     * Emits three static helpers that the generated fields call. Each tests
     * StsLoaderPW.getPwDbmsType() when the generated code runs: on Oracle the temp table name is
     * bare, no query hint is added and NOLOGGING is inserted; otherwise the name gets a '#'
     * prefix, a SQL Server local temporary table, and OPTION (KEEPFIXED PLAN) is appended.
     */
    protected void writeClassPrivateMethods(Table stsTab)
    {
        writeLine();
        writeLine("\tprivate static String getTempTableName()");
        writeLine("\t{");
        writeLine("\t\tif (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
        writeLine("\t\t\treturn \"" + getTempTableName(stsTab.getName()) + "\";");
        writeLine();
        writeLine("\t\treturn \"#" + getTempTableName(stsTab.getName()) + "\";");
        writeLine("\t}");

        writeLine();
        writeLine("\tprivate static String getOptionFunction()");
        writeLine("\t{");
        writeLine("\t\tif (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
        writeLine("\t\t\treturn \"\";");
        writeLine();
        writeLine("\t\treturn \" OPTION (KEEPFIXED PLAN) \";");
        writeLine("\t}");

        writeLine();
        writeLine("\tprivate static String getNoLogging()");
        writeLine("\t{");
        writeLine("\t\tif (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
        writeLine("\t\t\treturn \"NOLOGGING \";");
        writeLine();
        writeLine("\t\treturn \"\";");
        writeLine("\t}");
    }

    /**
     * Emits the overrides of the generated class. Most just return fields built by
     * writeClassDataMembers, and the generated bodies ignore sliceStartTime.
     */
    protected void writeClassPublicMethods(Vector<Column> columns, Table stsTab)
    {
        writeLine();
        writeLine("\t@Override");
        writeLine("\tpublic String[] getAdditionalDMLsTexts(long sliceStartTime)");
        writeLine("\t{");
        writeLine("\t\treturn m_AdditionalTexts;");
        writeLine("\t}");

        writeLine();
        writeLine("\t@Override");
        writeLine("\tpublic String getSqlInsertStatementText(long sliceStartTime)");
        writeLine("\t{");
        writeLine("\t\treturn m_SqlInsertText;");
        writeLine("\t}");

        writeLine();
        writeLine("\t@Override");
        writeLine("\tpublic String getTableType()");
        writeLine("\t{");
        writeLine("\t\treturn Table.TYPE_STATISTICS;");
        writeLine("\t}");

        writeLine();
        writeLine("\t@Override");
        writeLine("\tpublic String getCreateTemporaryTableText()");
        writeLine("\t{");
        String creationSqlServer = "";
        Vector<Table> snapshots = allTabs.getSnapshotsTablesByStsTable(stsTab.getName());
        // A temporary table is described only when snapshot tables derive from this table; even
        // then the generated method returns null on Oracle and the SQL Server CREATE TABLE text
        // otherwise.
        if (snapshots.size() > 0)
        {
            String tmpTableName = getTempTableName(stsTab.getName());
            creationSqlServer = getSqlServerTempTableCreationText(stsTab,tmpTableName);
            writeLine("\t\tif (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
            writeLine("\t\t\treturn null;");
            writeLine();
            writeLine("\t\treturn \"" + creationSqlServer + "\";");
        }
        else
            writeLine("\t\treturn null;");
        writeLine("\t}");

        writeLine();
        writeLine("\t@Override");
        writeLine("\tpublic HashMap<String, String> getSnapshotTables()");
        writeLine("\t{");
        writeLine("\t\treturn m_snapshotMap;");
        writeLine("\t}");

        writeLine();
        writeLine("\t@Override");
        writeLine("\tpublic void setParameters(PreparedStatement ps, String[] values) throws Exception");
        writeLine("\t{");

        // Start prepared statement slot index from 3. (First 2 slots are for recieved timestamp and PWHG_ID)
        int psIndex = 3;
        // values is indexed over the included columns only, while the statement slot stays two
        // ahead; both advance together for each column that passes the filter below. Example: with
        // included columns A and B, A binds values[0] to slot 3 and B binds values[1] to slot 4.
        int valuesIndex = 0;

        // Go over all columns and write the setter for the statement
        for (Column col : columns)
        {
            String colName = col.getName();
            // Same filter as the hash in generateJavaClass and the column list in
            // m_SqlInsertTextBody; changing one without the others misaligns column names, slots
            // and values.
            if (colName.endsWith("RECIEVED_TIMESTAMP")== true ||
                    colName.endsWith("PWHG_ID") == true ||
                    col.shouldLoadToPw()== false)
                continue;

            String colDataType = col.getDataType();
            Integer colDataLength = col.getDataLength();
            boolean colIsNullable = col.isNullable();

            writeLine("\t\t/* " + colName + " */");

            // Integer-like types choose a setter by declared length: 0 to 9 digits fit an int, 10
            // to 19 a long, and anything else, including a null or negative length, binds as
            // double. Example: NUMBER of length 12 gets setLong, length 25 gets setDouble.
            if (colDataType.equals("INTEGER") ||
                colDataType.equals("NUMBER"))
            {
                if(colDataLength != null && colDataLength >= 0 && colDataLength <= 9)
                {
                    // Nullable columns get a null check that binds setNull with a matching SQL
                    // type; non-nullable columns parse the value unconditionally.
                    if(colIsNullable)
                    {
                        writeLine("\t\tif(values["+valuesIndex+"] != null)");
                        writeLine("\t\t{");
                        writeLine("\t\tps.setInt("+ psIndex + ", Integer.parseInt(values["+valuesIndex+"]));");
                        writeLine("\t\t}");
                        writeLine("\t\telse");
                        writeLine("\t\t{");
                        writeLine("\t\t\tps.setNull("+ psIndex + " , Types.NUMERIC);");
                        writeLine("\t\t}");
                    }
                    else
                        writeLine("\t\tps.setInt("+ psIndex + ", Integer.parseInt(values["+valuesIndex+"]));");
                }
                else if(colDataLength != null && colDataLength > 9 && colDataLength <= 19)
                {
                    if(colIsNullable)
                    {
                        writeLine("\t\tif(values["+valuesIndex+"] != null)");
                        writeLine("\t\t{");
                        writeLine("\t\tps.setLong("+ psIndex + ", Long.parseLong(values["+valuesIndex+"]));");
                        writeLine("\t\t}");
                        writeLine("\t\telse");
                        writeLine("\t\t{");
                        writeLine("\t\t\tps.setNull("+ psIndex + " , Types.NUMERIC);");
                        writeLine("\t\t}");
                    }
                    else
                        writeLine("\t\tps.setLong("+ psIndex + ", Long.parseLong(values["+valuesIndex+"]));");
                }
                else
                {
                    if(colIsNullable)
                    {
                        writeLine("\t\tif(values["+valuesIndex+"] != null)");
                        writeLine("\t\t{");
                        writeLine("\t\t\tps.setDouble("+ psIndex + ", Double.parseDouble(values["+valuesIndex+"]));");
                        writeLine("\t\t}");
                        writeLine("\t\telse");
                        writeLine("\t\t{");
                        writeLine("\t\t\tps.setNull("+ psIndex + " , Types.DOUBLE);");
                        writeLine("\t\t}");
                    }
                    else
                        writeLine("\t\tps.setDouble("+ psIndex + ", Double.parseDouble(values["+valuesIndex+"]));");
                }
                writeLine();
            }
            else if (colDataType.equals("FLOAT") ||
                     colDataType.equals("DECIMAL"))
            {
                // FLOAT and DECIMAL always bind as double, whatever their length.
                if(colIsNullable)
                {
                    writeLine("\t\tif(values["+valuesIndex+"] != null)");
                    writeLine("\t\t{");
                    writeLine("\t\t\tps.setDouble("+ psIndex + ", Double.parseDouble(values["+valuesIndex+"]));");
                    writeLine("\t\t}");
                    writeLine("\t\telse");
                    writeLine("\t\t{");
                    writeLine("\t\t\tps.setNull("+ psIndex + " , Types.DOUBLE);");
                    writeLine("\t\t}");
                }
                else
                    writeLine("\t\tps.setDouble("+ psIndex + ", Double.parseDouble(values["+valuesIndex+"]));");
                writeLine();
            }
            else if (colDataType.equals("CHAR") ||
                     colDataType.equals("VARCHAR"))
            {
                if(colIsNullable)
                {
                    writeLine("\t\tif(values["+valuesIndex+"] != null)");
                    writeLine("\t\t{");
                    writeLine("\t\t\tps.setString("+ psIndex + ", values["+valuesIndex+"]); ");
                    writeLine("\t\t}");
                    writeLine("\t\telse");
                    writeLine("\t\t{");
                    writeLine("\t\t\tps.setNull("+ psIndex + " , Types.VARCHAR);");
                    writeLine("\t\t}");
                }
                else
                    writeLine("\t\tps.setString("+ psIndex + ", values["+valuesIndex+"]); ");
                writeLine();
            }
            else if (colDataType.equals("TIMESTAMP"))
            {
                // The generated code turns the string into a timestamp through PsDateFormat.parse.
                if(colIsNullable)
                {
                    writeLine("\t\tif(values["+valuesIndex+"] != null)");
                    writeLine("\t\t{");
                    writeLine("\t\tps.setTimestamp("+ psIndex + ", PsDateFormat.parse(values["+valuesIndex+"]));");
                    writeLine("\t\t}");
                    writeLine("\t\telse");
                    writeLine("\t\t{");
                    writeLine("\t\t\tps.setNull("+ psIndex + " , Types.TIMESTAMP);");
                    writeLine("\t\t}");
                }
                else
                    writeLine("\t\tps.setTimestamp("+ psIndex + ", PsDateFormat.parse(values["+valuesIndex+"]));");
                writeLine();
            }
            else  if (colDataType.equals("BOOLEAN"))
            {
                // BOOLEAN values are bound with setString; Types.BOOLEAN appears only in the null
                // branch.
                if(colIsNullable)
                {
                    writeLine("\t\tif(values["+valuesIndex+"] != null)");
                    writeLine("\t\t{");
                    writeLine("\t\t\tps.setString("+ psIndex + ", values["+valuesIndex+"]); ");
                    writeLine("\t\t}");
                    writeLine("\t\telse");
                    writeLine("\t\t{");
                    writeLine("\t\t\tps.setNull("+ psIndex + " , Types.BOOLEAN);");
                    writeLine("\t\t}");
                }
                else
                    writeLine("\t\tps.setString("+ psIndex + ", values["+valuesIndex+"]);");
                writeLine();
            }

            // Increase parameter and values index
            psIndex++;
            // Also reached for a data type that matches none of the branches, which then gets only
            // its name comment yet still uses one slot and one value.
            valuesIndex++;
        }
        writeLine("\t}");
    }

    /**
     * Returns lines of Java source forming a string expression, not plain SQL: INSERT INTO the
     * snapshot table with its column names, then SELECT of each column's source expression from
     * the temp table, then the snapshot's WHERE, GROUP BY, HAVING and ORDER BY parts and the
     * run-time option hint. A table with no columns makes lastElement throw
     * NoSuchElementException.
     */
    private String getSnapshotSqlInsertText(Table snapshotTab)
    {
        StringBuffer sqlInsertTextBuf = new StringBuffer();

        String tableName = snapshotTab.getName();

        Vector<Column> columns = snapshotTab.getColumns();
        writeLine2Buffer(sqlInsertTextBuf,5, "\"INSERT INTO " + tableName + " \" + getNoLogging() + \"(\" + " );

        Column lastCol = columns.lastElement();
        for (Column col : columns)
        {
            String colName = col.getName();
            String lastColName = lastCol.getName();
            // The last column is recognised by name. Earlier columns contribute only their names;
            // the last one closes the column list and then triggers the whole SELECT part.
            if (colName.equals(lastColName))
            {
                writeLine2Buffer(sqlInsertTextBuf,6, "\"" + colName + ") \" +");
                writeLine2Buffer(sqlInsertTextBuf,5, "\"SELECT \" +");

                for (Column snapshotCol : columns)
                {
                    String snapshotColName = snapshotCol.getName();
                    if (snapshotColName.equals(lastColName))
                    {
                        writeLine2Buffer(sqlInsertTextBuf,6, "\"" + snapshotCol.getSource() + " \" +");
                        // The value closes and reopens the string literal, so the generated code
                        // calls getTempTableName() at run time and gets the right name for the
                        // database in use.
                        condWwriteLine2Buffer(sqlInsertTextBuf,5,"FROM","\" + getTempTableName() + \"" );
                        condWwriteLine2Buffer(sqlInsertTextBuf,5,"WHERE",snapshotTab.getWhereClause());
                        condWwriteLine2Buffer(sqlInsertTextBuf,5,"GROUP BY",snapshotTab.getGroupBy());
                        condWwriteLine2Buffer(sqlInsertTextBuf,5,"HAVING",snapshotTab.getHavingClause());
                        condWwriteLine2Buffer(sqlInsertTextBuf,5,"ORDER BY",snapshotTab.getInsertOrderBy());

                        // Remove the character just before the final line end
                        sqlInsertTextBuf.deleteCharAt(sqlInsertTextBuf.length()-2);
                        writeLine2Buffer(sqlInsertTextBuf,5,  " + getOptionFunction()");
                    }
                    else
                        writeLine2Buffer(sqlInsertTextBuf,6, "\"" + snapshotCol.getSource() + ", \" +");
                }
            }
            else
            {
                writeLine2Buffer(sqlInsertTextBuf, 6, "\"" + colName + ", \" +");
            }
        }

        return sqlInsertTextBuf.toString();
    }

    /**
     * Builds a single-line CREATE TABLE for the '#'-prefixed temp table, listing every column of
     * stsTab, loaded or not, with its mssql type and default. Example: columns A and B give
     * "CREATE TABLE #TMP_x (A type default,B type default)".
     */
    private String getSqlServerTempTableCreationText(Table stsTab, String tmpTebName)
    {
        StringBuffer createTableStrBuf = new StringBuffer();
        tmpTebName = "#" + tmpTebName;
        createTableStrBuf.append("CREATE TABLE " + tmpTebName + " (");

        int counter = 0;
        for(Column currColumn : stsTab.getColumns())
        {
            // counter only serves to put a comma before each column but the first.
            if(counter > 0)
                createTableStrBuf.append(",");

            createTableStrBuf.append(currColumn.getName() + " " + currColumn.getDBMSSpecificDataType("mssql",null) + " " +
                                    currColumn.getDBMSSpecificDefault("mssql",null));
            ++counter;
        }

        createTableStrBuf.append(")");

        return createTableStrBuf.toString();
    }

    private String getTempTableName(String stsTabName)
    {
        // Takes the name from index 3 on, capped at 23 characters, and always keeps its last
        // character, so the result has at most 28 characters; names shorter than four characters
        // throw. Example: "XYZPRDTAB1" has 7 characters after index 3, so 6 are copied ("PRDTAB")
        // plus "1", giving "TMP_PRDTAB1".
        return "TMP_" + String.valueOf(stsTabName.toCharArray(),3, Math.min(24, stsTabName.length() - 3) -1) + stsTabName.substring(stsTabName.length() - 1);
    }

    /**
     * Emits the static and instance fields that the generated public methods return. Every SQL
     * string is built as a Java expression, so the generated helper methods are evaluated when the
     * generated class initialises its fields.
     */
    protected void writeClassDataMembers(Table table)
    {
        String tableName = table.getName();
        Vector<Column> columns = table.getColumns();
        Vector<Table> snapshots = allTabs.getSnapshotsTablesByStsTable(tableName);

        // An anonymous HashMap subclass with an instance initializer that maps each snapshot table
        // name to its insert text; the serialVersionUID is declared because HashMap is
        // Serializable.
        writeLine("\tprivate final HashMap<String, String> m_snapshotMap = new HashMap<String, String>(5)");
        writeLine("\t{");
        writeLine("\t\tprivate static final long serialVersionUID = 1L;");
        writeLine("\t\t{");
        for (Table snapshotTab : snapshots)
        {
            // Add snapshot entry to the map
            writeLine("\t\t\tput(\"" + snapshotTab.getName() + "\",");
            writeLine(getSnapshotSqlInsertText(snapshotTab) + "\t" + "\t" + "\t" + ");");
        }

        writeLine("\t\t}");
        writeLine("\t};");

        writeLine();
        writeLine("\tprivate static final String m_SqlInsertTextBody = \" (\"+");

        // Needs at least seven characters in the table name. The two leading columns are named
        // from these four characters, for example "XYZABCD_T" gives ABCD_RECIEVED_TIMESTAMP and
        // ABCD_PWHG_ID.
        String shortcut = tableName.substring(3,7);
        writeLine("\t\t\"" + shortcut + "_RECIEVED_TIMESTAMP" + ", \" +");
        writeLine("\t\t\"" + shortcut + "_PWHG_ID" + ", \" +");

        Column lastCol = columns.lastElement();
        for (Column col : columns)
        {
            String colName = col.getName();
            String lastColName = lastCol.getName();
            if (colName.equals(lastColName))
            {
                // One placeholder for each loaded column except the last. The count includes
                // loaded columns ending in PWHG_ID or RECIEVED_TIMESTAMP, whose placeholders pair
                // with the two names written above.
                StringBuffer questionMarkStr = new StringBuffer();
                for (int i=0; i<columns.size()-1; i++)
                {
                    if(columns.get(i).shouldLoadToPw() == true)
                        questionMarkStr.append("?,");
                }

                // Three endings: an ordinary loaded last column adds its name and a final '?'; a
                // loaded PWHG_ID or RECIEVED_TIMESTAMP column adds only the '?'; an unloaded one
                // drops the trailing comma of the placeholders. Example: A and B loaded, last
                // column C not loaded, gives ") VALUES(?,?)".
                if (colName.endsWith("RECIEVED_TIMESTAMP") == false &&
                    colName.endsWith("PWHG_ID") == false &&
                        col.shouldLoadToPw() == true)
                {
                    writeLine("\t\t\"" + colName + ") VALUES(" + questionMarkStr.toString() + "?)\";");
                }
                else if (col.shouldLoadToPw() == true)
                {
                    removeLastComma();
                    writeLine("\t\t\") VALUES(" + questionMarkStr.toString() + "?)\";");
                }
                else
                {
                    removeLastComma();
                    writeLine("\t\t\") VALUES(" + questionMarkStr.toString().substring(0,
                            questionMarkStr.toString().length() - 1) + ")\";");
                }


            }
            else
            {
                if (colName.endsWith("RECIEVED_TIMESTAMP") == false &&
                        colName.endsWith("PWHG_ID") == false &&
                            col.shouldLoadToPw() == true)
                    writeLine("\t\t\"" + colName + ", \" +");
            }
        }

        writeLine();

        // Without snapshot tables there is nothing to move out of a temp table, so no extra
        // statements are needed.
        if (snapshots.size() <= 0)
            writeLine("\tprivate static final String[] m_AdditionalTexts = {};");

        else
        {
            // The table's insert ORDER BY, if set, is appended after the FROM clause of the copy
            // statement.
            String orderByClause = "";
            if(table.getInsertOrderBy() != null)
                orderByClause = " + \" ORDER BY " + table.getInsertOrderBy() + "\"";

            // With snapshot tables, one statement copies every loaded column by name from the temp
            // table into the statistics table itself, followed by the run-time option hint.
            writeLine("\tprivate static final String[] m_AdditionalTexts = {");
            writeLine("\t\t\"INSERT INTO " + tableName + " \" + getNoLogging() + \"(\" +" );

            for (Column col : columns)
            {
                String colName = col.getName();
                String lastColName = lastCol.getName();
                if (colName.equals(lastColName))
                {
                    if(col.shouldLoadToPw())
                        writeLine( "\t\t\t\"" + colName + ") \" +");
                    else
                    {
                        removeLastComma();
                        writeLine( "\t\t\t\") \" +");
                    }

                    writeLine("\t\t\"SELECT \" +");
                    for (Column col2 : columns)
                    {
                        String colName2 = col2.getName();
                        if (colName2.equals(lastColName))
                        {
                            if(col2.shouldLoadToPw())
                                writeLine("\t\t\t\"" + colName2 + " \" +");
                            else
                            {
                                removeLastComma();
                                writeLine("\t\t\t\" \" +");
                            }

                            writeLine("\t\t\"FROM \" + getTempTableName()" + orderByClause);
                            writeLine("\t\t + getOptionFunction()");
                        }
                        else
                        {
                            if(col2.shouldLoadToPw())
                                writeLine("\t\t\t\"" + colName2 + ", \" +");
                        }
                    }
                }
                else
                {
                    if(col.shouldLoadToPw())
                        writeLine("\t\t\t\"" + colName + ", \" +");
                }
            }

            writeLine("\t\t};");
        }

        writeLine();

        // Without snapshots rows go straight into the statistics table; with snapshots they go
        // into the temp table, from which both m_AdditionalTexts and the m_snapshotMap statements
        // select.
        if (snapshots.size() <= 0)
            writeLine("\tprivate static final String m_SqlInsertText = \"INSERT INTO " + tableName + " \" + getNoLogging() + m_SqlInsertTextBody;");
        else
            writeLine("\tprivate static final String m_SqlInsertText = \"INSERT INTO \" + getTempTableName() + \" \" + getNoLogging() + m_SqlInsertTextBody;");

        writeLine();
    }

    /**
     * These imports cover what the emitted code uses, such as PreparedStatement, Types and
     * HashMap, plus the loader and table packages of this project.
     */
    protected void writeImports()
    {
        writeLine("import java.sql.*;");
        writeLine("import java.util.*;");
        writeLine();

        writeLine("import com.sydalia.shared.dbms.nrt.loader.*;");
        writeLine("import com.sydalia.shared.ddml.tables.*;");
        writeLine("import com.sydalia.shared.util.*;");
        writeLine();
    }
}
