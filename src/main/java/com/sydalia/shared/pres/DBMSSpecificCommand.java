package com.sydalia.shared.pres;

import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;

/**
 * This class represents a single DBMSSpecific command. 
 * It holds the required DBMS, the minimal DBMS version and the associated expression for such DBMS with this version or higher.
 *
 */
public class DBMSSpecificCommand {
	
	/** DBMS for which this expression is used.*/
	private String forDBMS;
	
	/** Minimal version of DBMS for which this expression is used */
	private MultiLevelVersion minVers;
	
	/** SQL expression that matches the above DBMS and its minimal version*/
	private String exp;
	
	/**
	 * Ctor.
	 * 
	 * @param dbms - name of the DBMS. Case is ignored.
	 * @param minVersion - in the format of V.L.LL or V.L , where V, L and LL are numbers representing Version, Levels, and a level's level (sub-level).
	 * 						For example: "2.0" or "1.1.1" or "10.1".
	 *  
	 * @param expression - an SQL expression related to the specified DBMS and version.
	 * @throws InvalidVersionException
	 */
	public DBMSSpecificCommand(String dbms, String minVersion, String expression) throws InvalidVersionException {
		// The DBMS name is stored as given; case is ignored only when comparing.
		forDBMS  = dbms;
		// Only the minimal version is trimmed; the version passed to getDbmsSpecificFunction is
		// parsed as is.
		minVers  = new MultiLevelVersion(minVersion.trim());
		exp      = expression;
	}
	
	/**
	 * This method compares the given DBMS and version with the DBMS and minimal version that were given as parameters of the constructor.
	 * If the DBMS matches and the version is empty or not lower than the minimal version, the expression that was given
	 * to the constructor is returned, if not - an empty String is returned.
	 * 
	 * @param dbms - name of the DBMS. Case is ignored.
	 * @param version - version number, in the multilevel format of V.L.LL, where V, L and LL are numbers representing Version, Levels, and a level's level (sub-level).
	 * 					For example: "2.0" or "1.1.1" or "10.1".
	 * @return
	 * @throws PresException
	 */
	public String getDbmsSpecificFunction(String dbms, String version) throws PresException, InvalidVersionException{
		
		// Returns "" when the DBMS differs or the minimal version compares greater than the given
		// one. For example, minimal "2.0" with version "1.1.1" gives "". A null dbms throws
		// NullPointerException, and a non-empty version is parsed and may throw
		// InvalidVersionException.
		if( 
			(!dbms.equalsIgnoreCase(forDBMS)) || 
			(version.equals("") ? false : (minVers.compareTo(new MultiLevelVersion(version))>0 ) ) // an empty version matches any minimal version
			){
			return "";
		}
		return exp;
		
	}

}
