package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.partition.PartitionUtilitySQL2005;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Timestamp;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * An abstract class that represents a non statistics Table.
 */
public abstract class NonStatisticsTable extends Table
{
  protected boolean m_clearDeletedInstanceData;  // clear any deleted-instance data (default false)

  /**
   * A missing or empty tablespace-size keeps the default size. setTablespace() runs after it so
   * that it sees whichever size was set.
   */
  public NonStatisticsTable(Element inputTable) throws JDOMException
  {
    super(inputTable);
    // Get table size indication.
    String tSize = inputTable.getAttributeValue("tablespace-size");
    if ( tSize != null && tSize.length() > 0 )
      setTablespaceSize(tSize);

    // Get tablespace indication.
    setTablespace();
  }

  protected List<String> getValidAttributesNames()
  {
    // Get the valid attribute names from Table.
    List<String> addValidAttribute = super.getValidAttributesNames();

    // Add specific valid names for table attribute.
    addValidAttribute.add("version-greater");
    addValidAttribute.add("version-less");
    addValidAttribute.add("version-greater-equal");
    addValidAttribute.add("partition-column");
    addValidAttribute.add("partition-by");
    addValidAttribute.add("clear-deleted-instance-data");

    return addValidAttribute;
  }

  protected void setPartitionColumn(String partCol)
  {
    // A null or empty value keeps the current partition column.
    if (partCol != null && partCol.length() > 0)
    {
      partitionColumn = partCol;
    }
  }

  /**
   * The value is matched case-insensitively and stored in upper case. Any other value falls back
   * to LIST: "range" becomes RANGE and "interval" becomes LIST. If the value is absent, LIST is
   * used only when a partition column is already set, so setPartitionColumn must run first;
   * otherwise partitionBy is left as it was.
   */
  protected void setPartitionMethod(String partBy)
  {
    if (partBy != null)
    {
        if (partBy.equalsIgnoreCase("RANGE") || partBy.equalsIgnoreCase("LIST") || partBy.equalsIgnoreCase("HASH")){
            partitionBy = EnhancedString.upper(partBy);
        }else {
            partitionBy = "LIST";
        }
    } else {
        if (partitionColumn != null)
            partitionBy = "LIST";   // default to LIST if a DEFAULT partition is needed
    }
  }

  /*
   *  Set the flag that controls clearing of the deleted-instance.
   *  Default is false
   */
  protected void setClearDeletedInstanceData(String attributeValue)
  {
      // A null value, or one that BooleanUtil rejects with IllegalArgumentException, leaves the
      // flag false.
      if (attributeValue != null)
      {
          try
          {
              m_clearDeletedInstanceData = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
          }
          catch (IllegalArgumentException e)
          {
              m_clearDeletedInstanceData = false;
          }
      }
      else
      {
        m_clearDeletedInstanceData = false;
      }
  }

    protected boolean clearDeletedInstanceData()
    {
        return m_clearDeletedInstanceData;
    }

  /**
   * Returns "" when the table's dbms tag names another dbms or its installation type differs from
   * the product's. For mssql RANGE tables in composite mode, the partition function and then the
   * scheme are emitted before the table DDL. The scheme is built on the function, and the table is
   * created on the scheme.
   */
  public String getDBMSSpecificDDL (String iDbms,
                                    String version,
                                    boolean usePartition,
                                    String delimiter,
                                    String indentation,
                                    boolean inScript,
                                    String tableName,
                                    boolean externalTable,
                                    String installationType)
  {
    // If the Dbms that the DDML is being generated for does not match the 'dbms' attribute then return an empty string.
    if (dbmsTag != null && !dbmsTag.equalsIgnoreCase(iDbms))
      return "";

      // Only process a table if the table's installation type equals the product's installation type
    if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType))
    {
      return "";
    }
    else
    {
      // Assemble the statement.
      StringBuffer createTableStrBuf = new StringBuffer();

      // create PF and PS for mssql for partitionBy="RANGE"
      if (partitionColumn != null && partitionBy.equals("RANGE") && iDbms.equalsIgnoreCase("mssql")){
          if (PartitionUtilitySQL2005.isCompositePartition(version, iDbms, usePartition))
          {
            createTableStrBuf.append(PartitionUtilitySQL2005.getNonStatisticPFCreateStmt(iDbms, version, usePartition, getPartitionFunctionName(), delimiter, indentation, inScript));
            createTableStrBuf.append(PartitionUtilitySQL2005.getNonStatisticPSCreateStmt(iDbms, version, usePartition, getPartitionFunctionName(), getPartitionSchemeName(), delimiter, indentation, inScript));
          }
      }

      createTableStrBuf.append(super.getDBMSSpecificDDL(iDbms, version, usePartition,
                                                        delimiter, indentation, inScript,
                                                        tableName, externalTable,installationType));

      return createTableStrBuf.toString();
    }
  }

  // Builds the partitioning clause for oracle (LIST, RANGE or HASH) and for mssql composite RANGE partitioning
  public String getDBMSSpecificPartitioning(String dbms, String version, boolean usePartition)
  {

    String partitionStr = "";
    // The result stays "" unless partitioning is used and a partition column is set.
    if (usePartition && partitionColumn != null)
    {
      if (dbms.equalsIgnoreCase("oracle"))
      {
        if (partitionBy.equals("LIST")) {
          // LIST creates a single partition for NULL keys, named for example ABCD_DEFAULT_PART.
          partitionStr = "\nPARTITION BY LIST(" + partitionColumn + ")(\n"
                       + "PARTITION " + shortcut + "_DEFAULT_PART VALUES (NULL)"
                       + ")";
        } else if (partitionBy.equals("RANGE")) {
          // The current time is shifted back by the hour offset, at 3.6E06 ms per hour, so an
          // offset of 2 subtracts 7,200,000 ms.
          Timestamp currentTime = new Timestamp((long)(I3Time.getTime() - (3.6E06 * HourOfOffSet.getHourOfOffSet())));
          // The high value is one second after the local end of day of the shifted time.
          Timestamp partitionHighValueTimestamp = DateUtil.addSecs(DateUtil.getEndOfDayInLocalTime(currentTime),1);
          // substring(0,19) drops the fractional seconds that Timestamp.toString appends. The
          // separators become underscores, so "yyyy-mm-dd hh:mm:ss.0" gives
          // ABCD_yyyy_mm_dd_hh_mm_ss.
          String partitionName = shortcut + "_" + partitionHighValueTimestamp.toString().substring(0,19).replace('-','_').replace(':','_').replace(' ','_');
          partitionStr = "\nPARTITION BY RANGE(" + partitionColumn + ")(\n"
                       + "PARTITION " + partitionName + " VALUES LESS THAN (" + OracleDateUtil.getOracleToDate(partitionHighValueTimestamp) + ")" +")";
        } else if (partitionBy.equals("HASH")) {
          // HASH creates a single partition named shortcut + "_DEFAULT_PART".
          partitionStr = "\nPARTITION BY HASH(" + partitionColumn + ")(\n"
                       + "PARTITION " + shortcut + "_DEFAULT_PART)";
        }
      }
      else if (dbms.equalsIgnoreCase("mssql"))
      {
        // The mssql clause is produced only in composite mode and for RANGE. It places the table
        // on the scheme, for example " on P_T_ABCD_TimeRangePScheme (ABCD_TIMESTAMP) ".
        if (PartitionUtilitySQL2005.isCompositePartition(version, dbms, usePartition))
        {
          if (partitionBy.equals("RANGE")){
            StringBuffer str = new StringBuffer("");
            str.append(" on ");
            str.append(getPartitionSchemeName());
            str.append(" (");
            str.append(partitionColumn);
            str.append(") ");
            partitionStr = str.toString();
          }

        }
      }
    }
    return partitionStr;
  }

    //support for CREATE TABLE for NON-STATISTIC tables
    public  String getPartitionSchemeName(){
        // getDBMSSpecificDDL and getDBMSSpecificPartitioning both take the name from here, so the
        // created scheme and the table clause always match. For product P, technology T and
        // shortcut ABCD the name is P_T_ABCD_TimeRangePScheme.
        return getProduct() + "_" + getTechnology() + "_" + getShortcut() + "_TimeRangePScheme";
    }

    public String getPartitionFunctionName(){
        // This function name is passed to both the function and the scheme statements, so the
        // scheme refers to the function it was created on.
        return getProduct() + "_" + getTechnology() + "_" + getShortcut() + "_TimeRangePF";
    }

    /**
     * Applies the same dbms and installation-type filters as getDBMSSpecificDDL. It emits only the
     * table DDL and never the mssql partition function or scheme.
     */
    public String getDBMSSpecificDDLTableOnly( String dbms,
                                             String version,
                                             boolean usePartition,
                                             String delimiter,
                                             String indentation,
                                             boolean inScript,
                                             String partitionLevel,
                                             String tableName,
                                             boolean externalTable,
                                             boolean getSubstitute,
                                             String installationType) throws PssInternalException
    {
        // If the Dbms that the DDML is being generated for does not match the 'dbms' attribute then return an empty string.
        if (dbmsTag != null && !dbmsTag.equalsIgnoreCase(dbms))
            return "";

        // Only process a table if the table's installation type equals the product's installation type
        if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType))
            return "";

        // Assemble the statement.
        StringBuffer createTablesStrBuf = new StringBuffer();

        // Get the NON-STATISTIC table definition.
        createTablesStrBuf.append(super.getDBMSSpecificDDL(dbms, version, usePartition,
                                                           delimiter, indentation, inScript,
                                                           tableName, externalTable, installationType));

        // If substitution is requested, then process the DDL.
        if (getSubstitute)
        {
            return DdmlFilesReader.getSubstituted(createTablesStrBuf.toString());
        }

        return createTablesStrBuf.toString();
    }

    public String getDBMSSpecificTablespace(String dbms, String version, boolean usePartitions)
    {
        //Get the default tablespace statement.
        if (!dbms.equalsIgnoreCase("mssql"))
            return super.getDBMSSpecificTablespace(dbms, version, usePartitions);
        
        if (PartitionUtilitySQL2005.isCompositePartition(version, dbms, usePartitions))
            return super.getDBMSSpecificTablespace(dbms, version, usePartitions);
            
        return super.getDBMSSpecificTablespace(dbms, version, usePartitions);

    }
    
    protected String getSpecificFileGroupClause(boolean usePartition)
    {
        // When partitioning is off or there is no partition column, the base filegroup clause is
        // used.
        if (usePartition && partitionColumn != null)
        {
            return "";    // Partitioned table's placement is given by the partitioning clause.
        }
        return super.getSpecificFileGroupClause(usePartition);
    }

}
