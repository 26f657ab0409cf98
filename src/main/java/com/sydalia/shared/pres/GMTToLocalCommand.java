/*
 * Wraps a date expression in a minute-based dateadd escape command when the summary level maps
 * below 30; otherwise the expression is returned unchanged for every DBMS.
 */
package com.sydalia.shared.pres;

import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.pw.HourOfOffSet;

public class GMTToLocalCommand
{
	String m_expression;
	String m_sumLevel;
	
	public GMTToLocalCommand(String expression, String sumLevel){
		m_expression = expression;
		m_sumLevel   = sumLevel;
		if(StatisticsTable.getLevelEnum(sumLevel) < 30){
			float timeDifference = HourOfOffSet.getHourOfOffSet();
			// Hours become minutes: an offset of 2.5 gives 150.0.
			m_expression = "{pss dateadd(minute,"+(timeDifference*60)+","+expression+"  )}";
		}
	}

	public String getDbmsSpecificFunction(String dbms, String Version) throws PresException
	{
		return m_expression;
	}

}
