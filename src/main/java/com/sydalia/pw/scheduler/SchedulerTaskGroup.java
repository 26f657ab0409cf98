package com.sydalia.pw.scheduler;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Tasks run at once, each on its own thread from the moment it is added, and waited for together.
 */
public class SchedulerTaskGroup
{
	private Vector<SchedulerTask> m_tasks = new Vector<SchedulerTask>();
	private Vector<Thread> m_threads = new Vector<Thread>();

	/**
	 * Starts the task.
	 * 
	 * @param key names the task's thread
	 */
	public void addTask(String key, SchedulerTask task)
	{
		Thread thread = new Thread(task, key);
		thread.setDaemon(true);
		m_tasks.add(task);
		m_threads.add(thread);
		thread.start();
	}

	/**
	 * Returns when every task added has ended (or the waiting thread is interrupted).
	 */
	public void waitForTasks()
	{
		try
		{
			for (int i = 0; i < m_threads.size(); i++)
			{
				m_threads.get(i).join();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	public Enumeration<SchedulerTask> getTaskEnumeration()
	{
		return m_tasks.elements();
	}
}
