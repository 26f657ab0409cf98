package com.sydalia.shared.dbms.jobHistory;

import java.util.Hashtable;

/**
 * The job group of the run in progress of each in-memory alarm, for the loaders that the run drives
 * and that have no other way to it.
 */
public class CurrentInMemoryJobGroupsHolder
{
	private static Hashtable<Integer, InMemoryJobGroup> s_groups = new Hashtable<Integer, InMemoryJobGroup>();

	public static void setCurrentJobGroup(int alarmId, InMemoryJobGroup jobGroup)
	{
		s_groups.put(Integer.valueOf(alarmId), jobGroup);
	}

	public static void resetCurrentJobGroup(int alarmId)
	{
		s_groups.remove(Integer.valueOf(alarmId));
	}

	/**
	 * @return the group of the alarm's run in progress, null when none
	 */
	public static InMemoryJobGroup getCurrentJobGroup(int alarmId)
	{
		return s_groups.get(Integer.valueOf(alarmId));
	}
}
