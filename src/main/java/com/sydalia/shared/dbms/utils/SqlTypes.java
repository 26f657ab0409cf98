package com.sydalia.shared.dbms.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Classifies DDL statements: which ones must be run by the DBA rather than by the PW schema owner
 * (tablespaces, users, roles, logins, databases, buffer pools, system settings, public objects,
 * and grants of system privileges or roles).
 */
public class SqlTypes
{
	/** object kinds whose CREATE / ALTER / DROP needs DBA rights */
	private static final List<String> DBA_OBJECTS = Arrays.asList(new String[] {
		"TABLESPACE", "USER", "ROLE", "PROFILE", "LOGIN", "DATABASE", "BUFFERPOOL", "SYSTEM", "PUBLIC"});

	/**
	 * @param dbms DBMS type, one of the DBTypes names; case is ignored
	 * @param version DBMS version (the classification does not depend on it)
	 * @param statement one DDL statement; an empty statement needs no DBA
	 * @return true if the statement must be run by the DBA
	 * @throws InvalidDbmsTypeException if dbms is not a known DBMS type
	 */
	public static boolean requiresDba(String dbms, String version, String statement) throws InvalidDbmsTypeException
	{
		if (DBTypes.getDBType(dbms) == null)
		{
			throw new InvalidDbmsTypeException("Invalid DBMS type: " + dbms);
		}
		String[] words = statement.trim().toUpperCase(Locale.ENGLISH).split("\\s+");
		String verb = words[0];
		if (verb.equals("GRANT") || verb.equals("REVOKE"))
		{
			// a grant ON an object is given by its owner; other grants are system privileges or roles
			return !Arrays.asList(words).contains("ON");
		}
		if (verb.equals("CREATE") || verb.equals("ALTER") || verb.equals("DROP"))
		{
			// the object kind may follow a modifier: CREATE BIGFILE TABLESPACE, CREATE PUBLIC SYNONYM
			return (words.length > 1 && DBA_OBJECTS.contains(words[1]))
				|| (words.length > 2 && DBA_OBJECTS.contains(words[2]));
		}
		return false;
	}
}
