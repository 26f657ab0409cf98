package com.sydalia.shared.ddml.columns;

/**
 * A column of a statistics table: besides its data type it has a statistics type
 * (SUM, MAX, MIN, AVG, MIX, CONTINUED, NOT_ENDED, IDENTIFIER, DATE or OTHER) and a last-level literal.
 * Implemented by StatisticsColumn and the *StatisticsColumn classes, which are also Columns.
 */
public interface StatisticableColumn
{
	/** @return the statistics type of the column */
	public String getType();

	/** @return the last-level literal of the column, or null */
	public String getLastLevelLiteral();

	/** @return the column name */
	public String getName();

	/** @param nullable whether the column accepts nulls */
	public void setNullable(boolean nullable);
}
