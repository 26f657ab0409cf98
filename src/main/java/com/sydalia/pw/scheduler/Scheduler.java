package com.sydalia.pw.scheduler;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The scheduler of a focal point: it runs the enabled alarms (PWSE_STATUS other than DISABLED) of
 * PS_PWSE_SCHEDULED_EVENTS, pool pw, that the focal point is responsible for: for PW those with
 * PWSE_PW_RESPONSIBILITY 'T', for another product its own alarms (PWSE_PRODUCT) that PW is not responsible for.
 * The task of an alarm is an object of the class the alarm names (PWSE_SCHEDULED_OBJECT), a ReusableTask
 * created with its 9-argument constructor (weekday, hour, minutes, seconds, time units, interval, alarm id,
 * thread group, timeout); it runs every interval of time units from the first time its fields give.
 * An alarm whose class the build does not hold, or whose times cannot be read, is logged and left out.
 */
public class Scheduler
{
	private static final Logger s_logger = LogService.loadLogger("com.sydalia.pw.scheduler", null, "PW", "FP", null, null, false, null);

	private static final String SELECT_ALARMS = "SELECT PWSE_ID, PWSE_SCHEDULED_OBJECT, PWSE_WEEKDAY, PWSE_HOUR, PWSE_MINUTES, "
		+ "PWSE_SECONDS, PWSE_TIME_UNITS, PWSE_INTERVAL, PWSE_THREAD_GROUP, PWSE_TIMEOUT FROM PS_PWSE_SCHEDULED_EVENTS "
		+ "WHERE (PWSE_STATUS IS NULL OR PWSE_STATUS <> 'DISABLED') AND ";
	private static final String PW_ALARMS = "PWSE_PW_RESPONSIBILITY = 'T'";
	private static final String PRODUCT_ALARMS = "PWSE_PW_RESPONSIBILITY <> 'T' AND PWSE_PRODUCT = ?";
	private static final String SELECT_ALARM = "SELECT PWSE_PRODUCT, PWSE_TARGET_FP_PRDUCT_CODE FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID = ?";
	private static final String SELECT_PARAMETERS = "SELECT PWEP_VALUE FROM PS_PWEP_EVENT_PARAMETERS WHERE PWEP_PWSE_ID = ? ORDER BY PWEP_ORDER";

	private static final Class<?>[] TASK_CONSTRUCTOR = {int.class, int.class, int.class, int.class, String.class, int.class,
		int.class, String.class, int.class};

	/** the schedulers started in this JVM, by product code */
	private static Hashtable<String, Scheduler> s_schedulers = new Hashtable<String, Scheduler>();

	private String m_productCode;
	/** the tasks of the alarms run, by alarm id */
	private Hashtable<Integer, ReusableTask> m_tasks = new Hashtable<Integer, ReusableTask>();
	private ScheduledExecutorService m_executor = null;

	Scheduler(String productCode)
	{
		m_productCode = productCode;
	}

	/**
	 * @return the scheduler of the product's focal point, started on the first call
	 * @throws SchedulerException when the alarms cannot be read
	 */
	public static synchronized Scheduler getInstance(String productCode) throws SchedulerException
	{
		Scheduler scheduler = s_schedulers.get(productCode);
		if (scheduler == null)
		{
			scheduler = new Scheduler(productCode);
			scheduler.start();
			s_schedulers.put(productCode, scheduler);
		}
		return scheduler;
	}

	/**
	 * Runs the alarm's task once, now (after the run in progress, if any).
	 * 
	 * @throws SchedulerException when this scheduler does not run the alarm
	 */
	public void runAlarmNow(int alarmId) throws SchedulerException
	{
		ReusableTask task = m_tasks.get(Integer.valueOf(alarmId));
		if (task == null)
		{
			throw new SchedulerException("Alarm " + alarmId + " is not run by the " + m_productCode + " scheduler");
		}
		m_executor.execute(task);
	}

	/**
	 * @return the values of the alarm's parameters (PS_PWEP_EVENT_PARAMETERS), in their order
	 */
	public static List<String> getAlarmParameters(int alarmId) throws SchedulerException
	{
		List<String> parameters = new ArrayList<String>();
		ConnectionManager cm = null;
		Connection con = null;
		try
		{
			cm = ConnectionManager.getInstance();
			con = cm.getConnection("pw");
			PreparedStatement pstmt = con.prepareStatement(SELECT_PARAMETERS);
			try
			{
				pstmt.setInt(1, alarmId);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next())
				{
					parameters.add(rs.getString(1));
				}
			}
			finally
			{
				pstmt.close();
			}
			return parameters;
		}
		catch (SQLException e)
		{
			throw new SchedulerException("Cannot read the parameters of alarm " + alarmId, e);
		}
		catch (ConnectionPoolException e)
		{
			throw new SchedulerException("Cannot read the parameters of alarm " + alarmId, e);
		}
		finally
		{
			if (con != null)
			{
				cm.freeConnection(con);
			}
		}
	}

	/**
	 * @return the product of the alarm (PWSE_PRODUCT)
	 */
	public static String getAlarmProductCode(int alarmId) throws SchedulerException
	{
		return getAlarmColumn(alarmId, 1);
	}

	/**
	 * @return the product whose focal point the alarm's process works with (PWSE_TARGET_FP_PRDUCT_CODE)
	 */
	public static String getAlarmTargetFpProductCode(int alarmId) throws SchedulerException
	{
		return getAlarmColumn(alarmId, 2);
	}

	private static String getAlarmColumn(int alarmId, int column) throws SchedulerException
	{
		ConnectionManager cm = null;
		Connection con = null;
		try
		{
			cm = ConnectionManager.getInstance();
			con = cm.getConnection("pw");
			PreparedStatement pstmt = con.prepareStatement(SELECT_ALARM);
			try
			{
				pstmt.setInt(1, alarmId);
				ResultSet rs = pstmt.executeQuery();
				if (!rs.next())
				{
					throw new SchedulerException("There is no alarm " + alarmId);
				}
				String value = rs.getString(column);
				return value == null ? null : value.trim();
			}
			finally
			{
				pstmt.close();
			}
		}
		catch (SQLException e)
		{
			throw new SchedulerException("Cannot read alarm " + alarmId, e);
		}
		catch (ConnectionPoolException e)
		{
			throw new SchedulerException("Cannot read alarm " + alarmId, e);
		}
		finally
		{
			if (con != null)
			{
				cm.freeConnection(con);
			}
		}
	}

	/**
	 * Reads the alarms and schedules their tasks.
	 */
	void start() throws SchedulerException
	{
		ConnectionManager cm = null;
		Connection con = null;
		try
		{
			cm = ConnectionManager.getInstance();
			con = cm.getConnection("pw");
			boolean pw = m_productCode.equals("PW");
			PreparedStatement pstmt = con.prepareStatement(SELECT_ALARMS + (pw ? PW_ALARMS : PRODUCT_ALARMS));
			try
			{
				if (!pw)
				{
					pstmt.setString(1, m_productCode);
				}
				ResultSet rs = pstmt.executeQuery();
				while (rs.next())
				{
					createTask(rs);
				}
			}
			finally
			{
				pstmt.close();
			}
		}
		catch (SQLException e)
		{
			throw new SchedulerException("Cannot read the alarms of the " + m_productCode + " scheduler", e);
		}
		catch (ConnectionPoolException e)
		{
			throw new SchedulerException("Cannot read the alarms of the " + m_productCode + " scheduler", e);
		}
		finally
		{
			if (con != null)
			{
				cm.freeConnection(con);
			}
		}
		m_executor = newExecutor(m_tasks.size() + 1, "scheduler-" + m_productCode);
		long now = System.currentTimeMillis();
		for (ReusableTask task : new ArrayList<ReusableTask>(m_tasks.values()))
		{
			try
			{
				m_executor.scheduleAtFixedRate(task, task.getFirstRunTime(now) - now, task.getPeriod(), TimeUnit.MILLISECONDS);
			}
			catch (SchedulerException e)
			{
				m_tasks.remove(Integer.valueOf(task.m_alarmId));
				s_logger.log(Level.WARNING, e.getMessage() + ": the alarm is not run");
			}
		}
		s_logger.info("-1", "The " + m_productCode + " scheduler runs the alarms " + m_tasks.keySet(), null);
	}

	/**
	 * Stops running the alarms (used by the tests).
	 */
	void stop()
	{
		m_executor.shutdownNow();
	}

	private void createTask(ResultSet rs) throws SQLException
	{
		int alarmId = rs.getInt("PWSE_ID");
		String className = rs.getString("PWSE_SCHEDULED_OBJECT").trim();
		try
		{
			Object task = Class.forName(className).getConstructor(TASK_CONSTRUCTOR).newInstance(
				Integer.valueOf(getInt(rs, "PWSE_WEEKDAY")), Integer.valueOf(getInt(rs, "PWSE_HOUR")),
				Integer.valueOf(getInt(rs, "PWSE_MINUTES")), Integer.valueOf(getInt(rs, "PWSE_SECONDS")),
				rs.getString("PWSE_TIME_UNITS").trim(), Integer.valueOf(rs.getInt("PWSE_INTERVAL")), Integer.valueOf(alarmId),
				rs.getString("PWSE_THREAD_GROUP"), Integer.valueOf(rs.getInt("PWSE_TIMEOUT")));
			m_tasks.put(Integer.valueOf(alarmId), (ReusableTask) task);
		}
		catch (ClassNotFoundException e)
		{
			s_logger.log(Level.WARNING, "Alarm " + alarmId + " names the class " + className
				+ ", which is not in the build: the alarm is not run");
		}
		catch (LinkageError e)
		{
			s_logger.log(Level.WARNING, "Alarm " + alarmId + " names the class " + className
				+ ", which cannot be loaded (" + e + "): the alarm is not run");
		}
		catch (Exception e)
		{
			s_logger.log(Level.WARNING, "Alarm " + alarmId + ": cannot create its task " + className + ": the alarm is not run", e);
		}
	}

	/**
	 * @return the column's value, -1 when NULL
	 */
	private static int getInt(ResultSet rs, String column) throws SQLException
	{
		int value = rs.getInt(column);
		return rs.wasNull() ? -1 : value;
	}

	/**
	 * @return an executor of the given number of threads, daemons named after prefix
	 */
	static ScheduledExecutorService newExecutor(int threads, final String prefix)
	{
		return new ScheduledThreadPoolExecutor(threads, new ThreadFactory()
		{
			private int m_count = 0;

			public synchronized Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r, prefix + "-" + (++m_count));
				thread.setDaemon(true);
				return thread;
			}
		});
	}
}
