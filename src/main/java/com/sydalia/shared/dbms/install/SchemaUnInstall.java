package com.sydalia.shared.dbms.install;

import java.sql.Connection;

/**
 * An uninstall-class of a DDML control file: the schema uninstaller runs it on the schema's
 * connection before the product's tables are dropped.
 */
public abstract class SchemaUnInstall
{
	public abstract void uninstall(Connection con, String product) throws Exception;
}
