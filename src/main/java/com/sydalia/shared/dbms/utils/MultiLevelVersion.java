package com.sydalia.shared.dbms.utils;

/**
 * A DBMS version made of dot separated numeric levels, e.g. "9", "8.0", "10.2" or "9.00.1399.06".
 * Versions are compared level by level, numerically; a missing level counts as 0, so "8" equals "8.0".
 */
public class MultiLevelVersion
{
	/** the numeric levels, most significant first */
	private int[] m_levels;

	/**
	 * @param version dot separated numbers (surrounding blanks are ignored)
	 * @throws InvalidVersionException if the version is null or is not of the form N[.N]...
	 */
	public MultiLevelVersion(String version) throws InvalidVersionException
	{
		String text = (version == null) ? "" : version.trim();
		if (!text.matches("[0-9]{1,9}(\\.[0-9]{1,9})*"))
		{
			throw new InvalidVersionException("Invalid version: \"" + version + "\".");
		}
		String[] levels = text.split("\\.");
		m_levels = new int[levels.length];
		for (int i = 0; i < levels.length; i++)
		{
			m_levels[i] = Integer.parseInt(levels[i]);
		}
	}

	/**
	 * @return -1, 0 or 1 as this version is lower than, equal to or higher than the other one
	 */
	public int compareTo(MultiLevelVersion other)
	{
		int length = Math.max(m_levels.length, other.m_levels.length);
		for (int i = 0; i < length; i++)
		{
			int mine = getLevel(i);
			int his = other.getLevel(i);
			if (mine != his)
			{
				return (mine < his) ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * @param min lowest version (inclusive), null for no lower bound
	 * @param max highest version (inclusive), null for no upper bound
	 * @return true if min <= this <= max
	 */
	public boolean isBetween(MultiLevelVersion min, MultiLevelVersion max)
	{
		return (min == null || compareTo(min) >= 0) && (max == null || compareTo(max) <= 0);
	}

	/**
	 * @return true if the other version belongs to this one: every level given in this version
	 *         is equal in the other one (e.g. "9.0" includes "9.00.1399.06", "10" includes "10.50.1600")
	 */
	public boolean includes(MultiLevelVersion other)
	{
		for (int i = 0; i < m_levels.length; i++)
		{
			if (m_levels[i] != other.getLevel(i))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true if this version belongs to the specified one, compared on the levels the specified one gives
	 *         (e.g. "9.2.0" matches "9"); the reverse of includes
	 */
	public boolean includesSpecifiedLevel(MultiLevelVersion specified)
	{
		return specified.includes(this);
	}

	private int getLevel(int index)
	{
		return (index < m_levels.length) ? m_levels[index] : 0;
	}
}
