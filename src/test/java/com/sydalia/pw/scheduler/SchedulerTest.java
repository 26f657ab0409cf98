package com.sydalia.pw.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.StandInDatabase;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The scheduler's firing rules, and a scheduler run from alarms put in PS_PWSE_SCHEDULED_EVENTS on the stand-in.
 */
public class SchedulerTest
{
	/** runs of each alarm's CountingTask */
	static Hashtable<Integer, Integer> s_runs = new Hashtable<Integer, Integer>();

	/**
	 * Counts its runs; fails when its run has no in-memory job group or miscounts its runs.
	 */
	public static class CountingTask extends ReusableTask
	{
		public CountingTask(int weekday, int hour, int minutes, int seconds, String timeUnits, int numUnits, int alarmId,
			String threadGroup, int timeout)
		{
			super(weekday, hour, minutes, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);
		}

		public void runTask()
		{
			// Counts start at 0 for an alarm that has not run yet.
			Integer runs = s_runs.get(Integer.valueOf(m_alarmId));
			int done = runs == null ? 0 : runs.intValue();
			// A run counts only inside an in-memory job group and when m_runsTime equals the runs
			// counted so far. After one miscount the counts drift apart, so later runs stop
			// counting too.
			if (m_jobGroup instanceof InMemoryJobGroup && m_runsTime == done)
			{
				s_runs.put(Integer.valueOf(m_alarmId), Integer.valueOf(done + 1));
			}
		}
	}

	@Test
	void firstRunAndPeriodFollowTheAlarmsFields() throws Exception
	{
		// Wednesday 15 May 2024, 10:40:07.250 local time
		long now = time(15, 10, 40, 7) + 250;
		// Minute 1 every 15 minutes fires at :01, :16, :31 and :46, so after 10:40:07.250 the next
		// firing is 10:46:00.
		assertEquals(time(15, 10, 46, 0), task(-1, -1, 1, 0, "MINUTES", 15).getFirstRunTime(now));
		// Seconds -1 behaves like seconds 0 here.
		assertEquals(time(15, 10, 46, 0), task(-1, -1, 1, -1, "MINUTES", 15).getFirstRunTime(now));
		// A time exactly on a firing mark is its own first run and is not pushed to the next one.
		assertEquals(time(15, 10, 46, 0), task(-1, -1, 1, 0, "MINUTES", 15).getFirstRunTime(time(15, 10, 46, 0)));
		// Hourly at minute 5: 10:40 is past 10:05, so 11:05.
		assertEquals(time(15, 11, 5, 0), task(-1, -1, 5, -1, "HOURS", 1).getFirstRunTime(now));
		// Daily at 4:30 has already passed on the 15th, so it first fires on the 16th.
		assertEquals(time(16, 4, 30, 0), task(-1, 4, 30, -1, "DAYS", 1).getFirstRunTime(now));
		// Weekly on Monday at 2:00, counted from Wednesday the 15th, gives Monday the 20th.
		assertEquals(time(20, 2, 0, 0), task(Calendar.MONDAY, 2, 0, -1, "WEEKS", 1).getFirstRunTime(now));
		// Every 15 seconds at second 5 fires at :05, :20, :35 and :50, so the next after :07.250
		// is :20.
		assertEquals(time(15, 10, 40, 20), task(-1, -1, -1, 5, "SECONDS", 15).getFirstRunTime(now));
		// The period is numUnits times the unit: 15 minutes is 900,000 ms.
		assertEquals(15 * 60 * 1000L, task(-1, -1, 1, 0, "MINUTES", 15).getPeriod());
		// 2 weeks is 1,209,600,000 ms.
		assertEquals(2 * 7 * 24 * 60 * 60 * 1000L, task(2, 2, 0, -1, "WEEKS", 2).getPeriod());
		// MONTHS has no fixed length and is refused.
		assertThrows(SchedulerException.class, () -> task(-1, -1, 1, 0, "MONTHS", 1).getPeriod());
		// A zero interval cannot be scheduled and throws.
		assertThrows(SchedulerException.class, () -> task(-1, -1, 1, 0, "MINUTES", 0).getFirstRunTime(now));
	}

	@Test
	void schedulerRunsItsEnabledAlarmsAndSkipsClassesNotInTheBuild() throws Exception
	{
		StandInDatabase.installPwSchema();
		String task = CountingTask.class.getName();
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		Statement stmt = con.createStatement();
		stmt.executeUpdate("DELETE FROM PS_PWEP_EVENT_PARAMETERS WHERE PWEP_PWSE_ID BETWEEN 9001 AND 9005");
		stmt.executeUpdate("DELETE FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID BETWEEN 9001 AND 9005");
		// 9001 fires every second and is the one expected to run on its own.
		alarm(stmt, 9001, task, 1, null, "F");
		// 9002 names a class absent from the build.
		alarm(stmt, 9002, "com.sydalia.pw.scheduler.NoSuchTask", 1, null, "F");
		// 9003 fires only hourly, so it runs here only through runAlarmNow.
		alarm(stmt, 9003, task, 3600, null, "F");
		// 9004 is disabled.
		alarm(stmt, 9004, task, 1, "'DISABLED'", "F");
		// 9005 is PW-responsible, which the T7 scheduler leaves alone.
		alarm(stmt, 9005, task, 1, null, "T");
		// The parameters are inserted out of order; getAlarmParameters must return them by
		// PWEP_ORDER, as "a", "b".
		stmt.executeUpdate("INSERT INTO PS_PWEP_EVENT_PARAMETERS (PWEP_PWSE_ID, PWEP_ORDER, PWEP_VALUE) VALUES (9001, 2, 'b')");
		stmt.executeUpdate("INSERT INTO PS_PWEP_EVENT_PARAMETERS (PWEP_PWSE_ID, PWEP_ORDER, PWEP_VALUE) VALUES (9001, 1, 'a')");
		stmt.close();
		ConnectionManager.getInstance().freeConnection(con);

		assertEquals(Arrays.asList("a", "b"), Scheduler.getAlarmParameters(9001));
		assertEquals("T7", Scheduler.getAlarmProductCode(9001));
		assertEquals("OR", Scheduler.getAlarmTargetFpProductCode(9001));

		// the scheduler of product T7 runs T7's alarms that PW is not responsible for
		Scheduler scheduler = new Scheduler("T7");
		scheduler.start();
		try
		{
			// In 3.5 s a one-second alarm runs about three times. The bounds 2..5 allow for the
			// first-run delay and timer jitter.
			Thread.sleep(3500);
			assertTrue(runs(9001) >= 2 && runs(9001) <= 5, "alarm 9001 ran " + runs(9001) + " times");
			assertEquals(0, runs(9003));
			// runAlarmNow runs the alarm once, off its schedule. The loop polls for up to 5 s (50
			// × 100 ms).
			scheduler.runAlarmNow(9003);
			for (int i = 0; i < 50 && runs(9003) == 0; i++)
			{
				Thread.sleep(100);
			}
			assertEquals(1, runs(9003));
			// Alarms that were never scheduled (missing class, disabled, PW-responsible) cannot be
			// run on demand and never ran.
			for (int alarm : new int[] {9002, 9004, 9005})
			{
				assertThrows(SchedulerException.class, () -> scheduler.runAlarmNow(alarm));
				assertEquals(0, runs(alarm));
			}
		}
		finally
		{
			// Stopped in finally so no scheduler thread keeps counting into s_runs during later
			// tests.
			scheduler.stop();
		}
	}

	@Test
	void alarmThatCannotBeScheduledIsSkippedAndTheOthersRun() throws Exception
	{
		StandInDatabase.installPwSchema();
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		Statement stmt = con.createStatement();
		stmt.executeUpdate("DELETE FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID IN (9006, 9007)");
		alarm(stmt, 9006, CountingTask.class.getName(), 1, null, "F");
		// interval 0: not schedulable; m_tasks, a Hashtable, gives 9007 before 9006
		alarm(stmt, 9007, CountingTask.class.getName(), 0, null, "F");
		stmt.close();
		ConnectionManager.getInstance().freeConnection(con);

		Scheduler scheduler = new Scheduler("T7");
		scheduler.start();
		try
		{
			// 9007 failing to schedule must not stop 9006. The loop polls for up to 5 s.
			for (int i = 0; i < 50 && runs(9006) == 0; i++)
			{
				Thread.sleep(100);
			}
			assertTrue(runs(9006) > 0);
			assertThrows(SchedulerException.class, () -> scheduler.runAlarmNow(9007));
		}
		finally
		{
			scheduler.stop();
		}
	}

	private static void alarm(Statement stmt, int id, String className, int seconds, String status, String pwResponsibility)
		throws Exception
	{
		// Every alarm counts in SECONDS with weekday, hour and minutes NULL. status is spliced in
		// raw, so null inserts NULL and a string must carry its own quotes.
		stmt.executeUpdate("INSERT INTO PS_PWSE_SCHEDULED_EVENTS (PWSE_ID, PWSE_SCHEDULED_OBJECT, PWSE_WEEKDAY, PWSE_HOUR, "
			+ "PWSE_MINUTES, PWSE_SECONDS, PWSE_TIME_UNITS, PWSE_INTERVAL, PWSE_STATUS, PWSE_JOB_ID, PWSE_PRODUCT, "
			+ "PWSE_PROCESS_TYPE, PWSE_THREAD_GROUP, PWSE_MAX_THREADS, PWSE_TECHNOLOGY, PWSE_TIMEOUT, PWSE_PW_RESPONSIBILITY, "
			+ "PWSE_TARGET_FP_PRDUCT_CODE) VALUES (" + id + ", '" + className + "', NULL, NULL, NULL, NULL, 'SECONDS', " + seconds
			+ ", " + status + ", NULL, 'T7', 'TEST', 'TEST', 1, NULL, -1, '" + pwResponsibility + "', 'OR')");
	}

	private static int runs(int alarmId)
	{
		Integer runs = s_runs.get(Integer.valueOf(alarmId));
		return runs == null ? 0 : runs.intValue();
	}

	private static CountingTask task(int weekday, int hour, int minutes, int seconds, String timeUnits, int numUnits)
	{
		// Alarm id 1 and timeout -1; these tasks are only asked for times and periods.
		return new CountingTask(weekday, hour, minutes, seconds, timeUnits, numUnits, 1, "TEST", -1);
	}

	/**
	 * @return the local time of the day of May 2024, in milliseconds since 1970
	 */
	private static long time(int day, int hour, int minute, int second)
	{
		Calendar c = Calendar.getInstance();
		// clear() zeroes the milliseconds and every other field, so the results compare exactly
		// with getFirstRunTime.
		c.clear();
		c.set(2024, Calendar.MAY, day, hour, minute, second);
		return c.getTimeInMillis();
	}
}
