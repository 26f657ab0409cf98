/*
 * Produces a current-date SQL expression: a fixed GMT timestamp literal for "I3constant", an
 * hour-shifted escape command for "gmt", and otherwise the DBMS's own current-date function.
 */
package com.sydalia.shared.pres;

import com.sydalia.shared.CommonTime.I3Time;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.util.PsDateFormat;

public class GetDateCommand
{
	String m_firstExp = null;
	
	
	public GetDateCommand(String firstExp)
	{
		m_firstExp = firstExp;
	}
	
	public GetDateCommand()
	{}
	
	
	public String getDbmsSpecificFunction(String dbms, String version) throws PresException
	{
		if ((m_firstExp!=null) && (m_firstExp.equalsIgnoreCase("I3constant")))
		{
			String date = PsDateFormat.formatGMT(I3Time.getTime());
			// Keeps only the text before the last dot before it goes into the to_date mask.
			int lastDotIndex=date.lastIndexOf(".");
			date=date.substring(0,lastDotIndex);
			return "{pss to_date('"+date+"','YYYY-MM-DD HH24:MI:SS')}";
		}
		else if((m_firstExp!=null) && (m_firstExp.equalsIgnoreCase("gmt")))
		{
			return "{pss dateadd(hour,-("+HourOfOffSet.getHourOfOffSet()+"),{pss getdate()})}";
		}
		else if (dbms.equalsIgnoreCase("oracle"))
		{
			return "sysdate";
		}
		else if ((dbms.equalsIgnoreCase("mssql")) || (dbms.equalsIgnoreCase("asa")) || (dbms.equalsIgnoreCase("hsql")))
		{
			return "getdate()";
		}
		else if (dbms.equalsIgnoreCase("udb"))
		{
			return "current timestamp";
		}
		else
		{
			// Any DBMS name not listed above ends here, unless the first expression already chose
			// a branch.
			throw new PresException(Configuration.logger.getMSGTranslation("2050142", null, new Object[]{dbms}));
		}			
	}
}
