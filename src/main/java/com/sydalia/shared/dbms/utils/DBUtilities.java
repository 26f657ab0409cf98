package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.DATE;

public class DBUtilities 
{
	/**
	 * This sentinel value binds SQL NULL for every type, the same as a Java null.
	 */
	public static final String NULL = "NULL_VALUE";
	public static final String LONG = "LONG";
	public static final String BIGDECIMAL = "BIGDECIMAL";
	public static final String DOUBLE = "DOUBLE";
    public static final String STRING = "STRING";
	// string column cannot be 'NULL' and also 'empty string',
	// so using this constant
    public static final String EMPTY = "***EMPTY";
    
    /**
     * Cached after the first successful lookup. A failure leaves it null, so the next call tries
     * again.
     */
    private static String m_PwType=null;
    
    /**
     * the return value is the type attribute of the 'pw' connection pool
     */
    public static String getPwDbmsType()
    {
    	if (m_PwType==null)
        {
	    	try
			{
	    		ConnectionManager cm = ConnectionManager.getInstance();
	    		m_PwType = cm.getPoolAttribute("pw","type");
			} catch (Exception e)
			{
				throw new RuntimeException("Failed to get PW DBMS type due to: "+e.getMessage());
			}
        }
        
        
        return m_PwType;
    }
    
    
    /** 
    * This method transforms from XML operators like
    * EQ/LIKE/IN/GT/GE/LT/LE/NE/LK/IS/IS NOT/BETWEEN/NLK/NIN
    * to SQL92 operators like =/LIKE/IN/>/>=/</<=/<>/LIKE/IS/IS NOT/BETWEEN/NOT LIKE/NOT IN
    * @param operator
    * @return String
    */
    public static String transformOperator(String operator)
    {
    	operator = EnhancedString.upper(operator);
        if (null == operator)
            return null;
        // Interning lets == match the interned literals below. NEQ and NOTLIKE are also accepted,
        // and unknown operators return null.
        operator = operator.intern();
        if (operator == "EQ")
            return "=";
        else if (operator == "IN")
            return "IN";
        else if (operator == "LIKE" || operator == "LK")
            return "LIKE";
        else if (operator == "GT")
            return ">";
        else if (operator == "GE")
            return ">=";
        else if (operator == "LT")
            return "<";
        else if (operator == "LE")
            return "<=";
        else if (operator == "NE" || operator == "NEQ")
            return "<>";
        else if (operator == "IS")
            return "IS";
		else if (operator == "NOTLIKE" || operator == "NLK")
            return "NOT LIKE";
        else if (operator == "BETWEEN")
            return "BETWEEN";
        else if (operator == "IS NOT")
            return "IS NOT";
        else if (operator == "NIN")
            return "NOT IN";
        else
            return null;
    }
    
    /**
    * Matching variable to Statement without specifying the dbms
    * @param pstmt
    * @param varID
    * @param varValue
    * @param varType
    */
    public static void addVarToStatement(PreparedStatement pstmt,int varID, String varValue, String varType) throws SQLException
    {
        addVarToStatement(null,pstmt,varID, varValue, varType);
    }

	/**
	* Matching variable to Statement including the specified dbms
	* Oracle specification needs to be JDBC dependant on the version
	* and using the JDBC type methods.
	* @param dbType
	* @param pstmt
	* @param varID
	* @param varValue
	* @param varType
	*/
	public static void addVarToStatement(String dbType,PreparedStatement pstmt,int varID, String varValue, String varType) throws SQLException
	{
		// Without a type, an empty string is bound whatever the value.
		if (null == varType)
		{
			pstmt.setString(varID, "");
			return;
		}
    
		varType = varType.intern();
		if (varType.equals("VARCHAR") || varType.equals("STRING") || varType.equals("CHAR") || varType.equals("CLOB"))
		{
			// The EMPTY sentinel binds "" so that an empty string can be told apart from NULL.
			if (varValue != null && !varValue.equals(NULL))
			{
				if (varValue.equals(EMPTY))
					pstmt.setString(varID, "");
				else
					pstmt.setString(varID, varValue);
			}
	        
			else
				pstmt.setNull(varID,Types.VARCHAR);
		} else if (varType.equals("INTEGER"))
		{
			// Non-numeric text throws NumberFormatException here and in the other numeric
			// branches.
			if (varValue != null && !varValue.equals(NULL))
				pstmt.setInt(varID,Integer.parseInt(varValue));
			else
				pstmt.setNull(varID,Types.INTEGER);
		}
		else if (varType.equals("TIMESTAMP"))
		{
			if (varValue != null && !varValue.equals(NULL))
			{
				// For Oracle the statement must be an OraclePreparedStatement, otherwise the cast
				// throws. Timestamp.valueOf needs "yyyy-[m]m-[d]d hh:mm:ss[.f...]" and throws
				// IllegalArgumentException otherwise.
				if (dbType != null && dbType.equals(DBTypes.ORACLE_NAME))
					((OraclePreparedStatement)pstmt).setDATE(varID,new DATE(Timestamp.valueOf(varValue)));
				else		
					pstmt.setTimestamp(varID,Timestamp.valueOf(varValue));
			} else
			{
				if (dbType != null && dbType.equals(DBTypes.ORACLE_NAME))
					pstmt.setNull(varID,Types.DATE);
				else
					pstmt.setNull(varID,Types.TIMESTAMP);
			}
		} else if (varType.equals("LONG"))
		{
			if (varValue != null && !varValue.equals(NULL))
				pstmt.setLong(varID,Long.parseLong(varValue));
			else
				pstmt.setNull(varID,Types.BIGINT);
		}
		else if (varType.equals("FLOAT") || varType.equals("DOUBLE") || varType.equals("DECIMAL"))
		{
			if (varValue != null && !varValue.equals(NULL))
				pstmt.setDouble(varID,Double.parseDouble(varValue));
			else
				pstmt.setNull(varID,Types.DOUBLE);
		}
		else if (varType.equals(BIGDECIMAL) || varType.equals("NUMBER"))
		{
			// A NULL here is bound with type BIGINT.
			if (varValue != null && !varValue.equals(NULL))
				pstmt.setBigDecimal(varID,new BigDecimal(varValue));
			else
				pstmt.setNull(varID,Types.BIGINT);
		}
		else if (varType.equals("BOOLEAN"))
		{
			if (varValue != null && !varValue.equals(NULL))
				pstmt.setString(varID,varValue);
			else
				pstmt.setNull(varID,Types.VARCHAR);
		}
		else if (varType.equals("VARBINARY"))
		{
			if (varValue != null && !varValue.equals(NULL))
			{
				// The value is expected as hexadecimal text.
				byte[] bytes = VarbinaryUtil.convertHexStringToByteArray(varValue);
                pstmt.setBinaryStream(varID, new ByteArrayInputStream(bytes), bytes.length);
			}
			else
				pstmt.setNull(varID,Types.VARBINARY);
		}
		else if (varType.equals("LONG VARCHAR"))
		{
			if (varValue != null && !varValue.equals(NULL))
			{
                // The stream length is the length in chars.
                pstmt.setCharacterStream(varID, new StringReader(varValue), varValue.length());
			}
			else
				pstmt.setNull(varID,Types.LONGVARCHAR);
		}
		// special case: the column type is not defined and is being treated as a 'NULL' column
		else if (varType.equals("NULL"))
			pstmt.setString(varID, "");
		// datatype for unique integer columns
		else if (varType.equals("UNIQUE INTEGER"))
		{
			if (varValue != null && !varValue.equals(NULL))
				pstmt.setLong(varID,Long.parseLong(varValue));
			else
				pstmt.setNull(varID,Types.VARCHAR);
		}
		else
			throw new SQLException("ERROR type "+varType+" for varId "+varID+" and varValue "+varValue+" is unknown");
	}
	
	
	/**
     * Update a NULLable timestamp column
     * @param pStmt
     * @param pos
     * @param val
	 * @throws SQLException 
     */
    public static void setPwNullableTimestamp(PreparedStatement pStmt, int pos, Timestamp val) throws SQLException
    {
    	if (val==null)
    	{
    		pStmt.setNull(pos,Types.TIMESTAMP);
    		return;
    	}
        // Oracle binding is chosen from the "pw" pool type, not from the statement's own
        // connection.
        String pwDbms = getPwDbmsType();
        if (pwDbms.equals(DBTypes.ORACLE_NAME))
            ((OraclePreparedStatement)pStmt).setDATE(pos,new DATE(val));
        else        
            pStmt.setTimestamp(pos,val);
    }
    
    /**
     * Update a NOT NULLable timestamp column
     * @param pStmt
     * @param pos
     * @param val
	 * @throws SQLException 
     */
    public static void setPwNotNullableTimestamp(PreparedStatement pStmt, int pos, java.sql.Timestamp val) throws SQLException
    {
        // Unlike the nullable variant, a null val is not turned into setNull here.
        String pwDbms = getPwDbmsType();
        if (pwDbms.equals(DBTypes.ORACLE_NAME))
            ((OraclePreparedStatement)pStmt).setDATE(pos,new DATE(val));
        else
            pStmt.setTimestamp(pos,val);
    }
    
}
