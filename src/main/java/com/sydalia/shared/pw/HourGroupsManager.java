/*
 * Loads a week-long table of hour-group ids from the pw predefined query into a shared 8x24 matrix
 * and answers which group an instant falls in. Rows 1..7 are Monday..Sunday and columns are hours
 * 0..23. Lookups turn epoch milliseconds into day and hour with plain integer arithmetic on UTC,
 * sometimes after first shifting by the JVM's current zone offset from HourOfOffSet. A singleton
 * is built lazily, and refreshHourGroupManager rebuilds it, which reloads the matrix. Static
 * helpers reset the hour group and hour mapping tables to a default Day/Night/Weekend layout.
 */
package com.sydalia.shared.pw;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.DateUtil;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.xml.XMLUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.GregorianCalendar;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * this class parsing hour groups data that received from pw
 * after that providing service for managing  hour_group_id for time stamp
 * 
 */

public final class HourGroupsManager {
	private static final int ONE_SECOND = 1000; // one second is 1,000 milli
	private static final int ONE_MINUTE = 60 * ONE_SECOND; // one minute is 60,000 milli
	private static final int ONE_HOUR = 60 * ONE_MINUTE; // one hour is 3,600,000 milli
	private static final long ONE_DAY = 24 * ONE_HOUR; // one day is 86,400,000 milli
	private static final int DAYS_IN_WEEK = 7;
	private static final int HOURS_IN_DAY = 24;
	/**
	 * Group id 0. A cell holds it when no loaded row sets that day and hour, and getHourOfDay
	 * returns the same value for negative hours.
	 */
	public static final int DISABLED_HOUR_GROUP = 0;

	
	static Logger logger = LogService.loadLogger("com.sydalia.shared.pw", null, "IN", "INBA", null, null, false, null);
	
	private static HourGroupsManager m_SingletonInstance = null;
	private static HourGroupsManager tempSingelTon = null;
	/**
	 * Static and volatile: the constructor swaps in a fully built array with one assignment, so
	 * readers see either the old table or the new one, never a half-filled one.
	 */
	private static volatile int hourGroupsMatrix[][] = new int[DAYS_IN_WEEK + 1][HOURS_IN_DAY];

	/**
	 * Lazy creation under the class lock. If the constructor throws, the exception propagates and
	 * the instance stays null, so the next call tries again.
	 */
	public synchronized static HourGroupsManager getInstance() throws PssInternalException {

		if (m_SingletonInstance == null)
			m_SingletonInstance = new HourGroupsManager();

		return m_SingletonInstance;
	}

	/**
	 * Builds a fresh instance, which reloads the shared matrix. If construction throws, the error
	 * is logged and the matrix keeps its old contents, because the constructor assigns it only at
	 * its end. The singleton is then set to whatever tempSingelTon held from an earlier call.
	 */
	public synchronized static void refreshHourGroupManager() {

		try {
			tempSingelTon = new HourGroupsManager();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "2050066", null, null, e);
		}
		
		m_SingletonInstance = tempSingelTon;

	}

	/**
	 * Runs the all_enabled_hour_groups query and fills a local matrix from its rows. A non-zero
	 * error code is turned back into an exception through ErrorCodesHolder. A later row for the
	 * same day and hour overwrites an earlier one.
	 */
	private HourGroupsManager() throws PssInternalException {
		int day = 0;
		int hour = 0;
		int groupId = 0;
		int[][] matrix = new int[DAYS_IN_WEEK + 1][HOURS_IN_DAY];
		Element e = null;
		QueriesBuilder qb = new QueriesBuilder("pw", false);
		qb.addPreDefinedRequest("1", "all_enabled_hour_groups", "ps_pw_predefined_queries.xml", null, null, null);

		Document inputXmlDoc = qb.runRequestInFocal();

		Element root = inputXmlDoc.getRootElement();
		Element error = root.getChild("error");

		int code = Integer.parseInt(error.getChild("code").getText());
		if (code != 0) { // an exception is thrown
			Integer externalCode = null;
			// Integer.decode accepts decimal text, 0x hex text and octal text with a leading zero.
			if (error.getChild("external-code").getText() != null)
				externalCode = Integer.decode(error.getChild("external-code").getText());
			String desc = error.getChild("description").getText();
			String extDesc = error.getChild("external-description").getText();
			throw ErrorCodesHolder.rebuildException(code, desc, externalCode, extDesc);
		}

		Element rowset = root.getChild("rowset");
		List rowsList = XMLUtility.getChildren(rowset, "row");
		Element rowElement = null;
		String str = "";
		for (int counter = 0; counter < rowsList.size(); counter++) {

			rowElement = (Element) rowsList.get(counter);

			try {
				e = rowElement.getChild("hour");
				hour = Integer.parseInt(e.getText());

				e = rowElement.getChild("day");
				day = Integer.parseInt(e.getText());

				e = rowElement.getChild("group_id");
				groupId = Integer.parseInt(e.getText());
				str = str + "day = " + day + " hour = " + hour + " group = " + groupId + "\n";

				// day must be 0..7 and hour 0..23. Other values throw
				// ArrayIndexOutOfBoundsException, which the catch below does not handle.
				matrix[day][hour] = groupId;
			} catch (NumberFormatException nfe) {
				throw new PssInternalException(logger.getMSGTranslation("2050065", null,
						new Object[] { rowElement.getName() }), nfe);
			}

		}
		hourGroupsMatrix = matrix;

	}

	/**
	 * return group id of user_timestamp according to pw. group id is found out by
	 * time of user_timestamp. user_timestamp is saved in localized time zone of
	 * pw, so no modifying need to be done.
	 */
	public int getHourGroupIdOfPWLocal(Timestamp timestamp) {
		// Treats the stored millis as already being in pw local time: day and hour come straight
		// from the value, with no offset shift.
		return hourGroupsMatrix[getDayOfWeek(timestamp.getTime())][getHourOfDay(timestamp.getTime())];
	}

	public int getHourGroupIdOfPWLocal(long millis) {
		return hourGroupsMatrix[getDayOfWeek(millis)][getHourOfDay(millis)];
	}

	/**
	 * return group id of user_timestamp according to gmt timezone
	 */
	public int getHourGroupIdOfGMT(long millis) {
		// Shifts a UTC instant into the JVM's current local time before the lookup. Example: an
		// offset of 5.5 hours adds 19,800,000 ms, and the compound += narrows the double sum back
		// to long.
		double hourDiff = (HourOfOffSet.getHourOfOffSet());
		millis += (hourDiff * ONE_HOUR);

		return hourGroupsMatrix[getDayOfWeek(millis)][getHourOfDay(millis)];
	}

	/**
	 * return group id of user_timestamp according to gmt timezone
	 */
	public int getHourGroupId(String timeStamp) throws PssInternalException {
		// Parses the text as GMT and looks up the millis with no offset shift, so day and hour are
		// the UTC ones. Text that can't be parsed becomes a PssInternalException that names the
		// string.
		long millis = 0;
		try {
			millis = PsDateFormat.parseGMT(timeStamp).getTime();

		} catch (ParseException pe) {
			throw new PssInternalException(logger.getMSGTranslation("2050064", null, new Object[] { timeStamp }), pe);
		}
		return hourGroupsMatrix[getDayOfWeek(millis)][getHourOfDay(millis)];
	}

	/**
	 * return the hour in the day of millis.
	 * precise is working in gmt time
	 */
	public static int getHourOfDay(long millis) {
		// Whole hours since the epoch modulo 24, in UTC. Example: 90,000,000 ms is 25 hours, which
		// gives hour 1. Java's % keeps the sign, so instants at least an hour before the epoch
		// give a negative remainder and are reported as hour 0.
		int hour = (int) ((((millis / ONE_HOUR) % HOURS_IN_DAY)));
		if (hour < 0)
			return DISABLED_HOUR_GROUP;
		else
			return hour;
	}

	public static int getDayOfWeekOfGMT(long millis) {
		// Same offset shift as getHourGroupIdOfGMT, applied before the weekday is computed.
		double hourDiff = (HourOfOffSet.getHourOfOffSet());
		millis += (hourDiff * ONE_HOUR);

		return getDayOfWeek(millis);
	}

	/**
	 * return the day in the week of millis
	 * precise is working in gmt time
	 * returns the number of a day according to: 1 = monday, 2 = tuesday etc.  
	 */
	public static int getDayOfWeek(long millis) {

		// Epoch day 0 was a Thursday, so subtracting 4 makes day 4, a Monday, give 1. Example:
		// 2004-02-29 00:00 UTC is epoch day 12,477; (12,477 - 4) % 7 = 6, and adding 1 gives 7,
		// Sunday.
		int day = (int) ((millis / ONE_DAY) - 4) % DAYS_IN_WEEK + 1;
		if (millis < 0) {

			day += 5;
			if (day == 0)
				day = DAYS_IN_WEEK;
		}
		return day;
	}

	/**
	 * deletes hour groups from DB and invoke 'insert' methods for refill tables.
	 */
	public static void restoreDefaultHourGroups(Connection con) throws SQLException {

		// Mapping rows are removed before group rows, and the deletes are committed here only when
		// auto-commit is off. The insert helpers then turn auto-commit off for their batches and
		// always set it back to true, so the connection ends in auto-commit mode whatever its
		// starting state.
		Statement stmt = con.createStatement();

		stmt.execute("DELETE FROM PW_PWHM_HOUR_MAPPING");
		stmt.execute("DELETE FROM PW_PWHG_HOUR_GROUPS");
		if (!con.getAutoCommit())
			con.commit();
		stmt.close();

		insertHourGroups(con);
		insertHourMapping(con);

	}

	private static void insertHourGroups(Connection con) throws SQLException {

		// The group id is the array index, 0..10. Only group 0, Disabled, is marked enabled with
		// T. The values and enabled arrays are parallel and must stay the same length.
		String[] values = new String[] { "Disabled", "Day", "Night", "Weekend", "Customized 4", "Customized 5",
				"Customized 6", "Customized 7", "Customized 8", "Customized 9", "Customized 10" };

		String[] enabled = new String[] { "T", "F", "F", "F", "F", "F", "F", "F", "F", "F", "F" };

		String sqlInsert = "INSERT INTO PW_PWHG_HOUR_GROUPS VALUES(?,?,?)";
		PreparedStatement pstmt = null;

		try {
			con.setAutoCommit(false);
			pstmt = con.prepareStatement(sqlInsert);

			for (int i = 0; i < values.length; i++) {
				pstmt.setInt(1, i);
				pstmt.setString(2, values[i]);
				pstmt.setString(3, enabled[i]);

				pstmt.addBatch();

			}
			pstmt.executeBatch();

			pstmt.close();
			con.commit();
		} finally {
			con.setAutoCommit(true);
			if (pstmt != null)
				pstmt.close();

		}
	}

	/**
	 * Adds one row for each day 1..7 and hour 0..23, 168 in all, each mapped to group 0. The
	 * caller executes the batch.
	 */
	private static void addDisabledHourMappings(PreparedStatement pstmt) throws SQLException {
		for (int day = 1; day <= DAYS_IN_WEEK; day++)
			for (int hour = 0; hour < HOURS_IN_DAY; hour++) {
				pstmt.setInt(1, DISABLED_HOUR_GROUP);
				pstmt.setInt(2, day);
				pstmt.setInt(3, hour);
				pstmt.addBatch();
			}
	}

	private static void insertHourMapping(Connection con) throws SQLException {
		// days 1-5 are the work week (1 = monday), days 6-7 are the weekend

		String sqlInsert = "INSERT INTO PW_PWHM_HOUR_MAPPING VALUES(?, ?, ?)";
		PreparedStatement pstmt = null;
		try {
			con.setAutoCommit(false);
			pstmt = con.prepareStatement(sqlInsert);

			// from 07.00-20.00 Day group(1) from 20.00-07.00 Night group(2)
			// for each week day
			for (int day = 1; day <= 5; day++) {
				// Weekday hours 7..19 (13 rows) go to Day, and hours 20..23 plus 0..6 (11 rows) go
				// to Night, so each of days 1..5 gets all 24 hours.
				for (int hour = 7; hour <= 19; hour++) {
					pstmt.setInt(1, 1);
					pstmt.setInt(2, day);
					pstmt.setInt(3, hour);
					pstmt.addBatch();
				}
				for (int hour = 20; hour <= 23; hour++) {
					pstmt.setInt(1, 2);
					pstmt.setInt(2, day);
					pstmt.setInt(3, hour);
					pstmt.addBatch();
				}
				for (int hour = 0; hour <= 6; hour++) {
					pstmt.setInt(1, 2);
					pstmt.setInt(2, day);
					pstmt.setInt(3, hour);
					pstmt.addBatch();
				}
			}

			// Week end group(3)
			for (int day = 6; day <= DAYS_IN_WEEK; day++) {
				for (int hour = 0; hour < HOURS_IN_DAY; hour++) {
					pstmt.setInt(1, 3);
					pstmt.setInt(2, day);
					pstmt.setInt(3, hour);
					pstmt.addBatch();
				}
			}
			// Maps every day and hour to the disabled group(0)
			addDisabledHourMappings(pstmt);

			// The batch now holds 336 rows: 120 weekday, 48 weekend and 168 disabled. Every day
			// and hour appears once with a default group and once with group 0.
			pstmt.executeBatch();

			pstmt.close();
			con.commit();
		} finally {
			con.setAutoCommit(true);
			if (pstmt != null)
				pstmt.close();
		}
	}

	public static void main(String[] args) throws Exception {

		GregorianCalendar gc = new GregorianCalendar();
		// Raw zone offset without daylight saving. Each of the 168 hours starting at local
		// midnight on 2004-02-29 is printed both shifted by this offset and unshifted.
		long hourDiff = gc.getTimeZone().getRawOffset();

		Timestamp t = Timestamp.valueOf("2004-02-29 00:00:00.0");

		HourGroupsManager hg = new HourGroupsManager();

		for (int i = 0; i < DAYS_IN_WEEK * HOURS_IN_DAY; i++) {
			long gmtMillis = t.getTime() + hourDiff;

			System.out.print(t.toString() + " ");
			System.out.println("hg: " + hg.getHourGroupIdOfGMT(gmtMillis));
			System.out.println("day: " + getDayOfWeek(gmtMillis)); // gmt
			System.out.println("day local: " + getDayOfWeek(t.getTime())); // local
			System.out.println("hour: " + getHourOfDay(gmtMillis));
			System.out.println("hour in local: " + getHourOfDay(t.getTime()));

			t = DateUtil.addHour(t);
		}
	}

}
