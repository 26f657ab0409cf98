package com.sydalia.shared.pres;

import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

public class IsProductInstalledCommand {
	private final String m_expression;
	private final String m_product;
	
	
	public IsProductInstalledCommand(String product, String expression) {
		m_expression = expression;
		m_product = product;
	}
	
	/**
	 * This method return the expression if product is installed (i.e. product DBMS Entities file 
	 * exists) and an empty string otherwise.
	 * 
	 * @param dbms
	 * @param version
	 * @return expression based on installed product in DB: the expression itself if installed,
	 *  or an empty string otherwise.
	 * @throws PssInternalException
	 */
	public String getDbmsSpecificFunction(String dbms, String version) 
		throws PssInternalException {
		// The path is relative to the working directory. For example, product "ABC" looks for
		// products/dbms/files/tables_definition/ps_abc_db_entities.xml, using the platform
		// separator.
		String fileName = "products"+File.separator+"dbms"+File.separator+"files"+File.separator+
			"tables_definition"+File.separator+"ps_"+ m_product.toLowerCase()+"_db_entities.xml";
		File f = new File(fileName);
		
		// Only the file's existence is checked; dbms and version play no part.
		if (f.exists())
		{
			return m_expression;
		}
		
		return "";
		
	}
}
