package com.sydalia.shared.pres;

/**
 * On Oracle, formats a raw hash column as four dot-separated groups of five decimal digits,
 * each group converted from four hex characters of the column.
 * On other DBMSs the expression is returned unchanged.
 */

public class RawHashToStrCommand {

	private String firstExp;
	
	public RawHashToStrCommand(String inputFirstExp) {
		this.firstExp = inputFirstExp;
	}
	
	public String getDbmsSpecificFunction(String dbms, String Version) throws PresException
	{
		if(dbms.equalsIgnoreCase("oracle")){
			// substr is 1-based, so characters 1-4, 5-8, 9-12 and 13-16 are each read as hex and
			// padded to five digits. For example, '00ff' gives 00255 and 'ffff' gives 65535.
			return new StringBuilder()
			.append("lpad(to_number(substr(").append(firstExp).append(",1 ,4),'xxxx'),5,'0') || '.' || ")
			.append("lpad(to_number(substr(").append(firstExp).append(",5 ,4),'xxxx'),5,'0') || '.' || ")
			.append("lpad(to_number(substr(").append(firstExp).append(",9 ,4),'xxxx'),5,'0') || '.' || ")
			.append("lpad(to_number(substr(").append(firstExp).append(",13,4),'xxxx'),5,'0')").toString();
		}
		else{
			return this.firstExp;
		}
	}
}
