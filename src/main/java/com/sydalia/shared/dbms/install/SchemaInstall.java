package com.sydalia.shared.dbms.install;

import java.sql.Connection;

/**
 * An install-class of a DDML control file: the schema installer runs it, after the DDML,
 * on the connection of the new schema (e.g. pwSchemaDefaults, which fills the default rows).
 */
public abstract class SchemaInstall
{
	public abstract void install(Connection con) throws Exception;
}
