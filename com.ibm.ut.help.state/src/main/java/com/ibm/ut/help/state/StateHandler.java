/*
 * Keeps one ProgressMonitor per task id in a shared table, so other callers can read a task's
 * progress or cancel it by id. createTask registers a monitor and replaces any earlier one under
 * the same id. getState and setCanceled look the id up and return null or do nothing if it is
 * unknown. endTask removes the entry after a delay, so the last State stays readable for a short
 * time after the task ends.
 */
package com.ibm.ut.help.state;

import com.ibm.ut.help.state.monitor.ProgressMonitor;

import java.util.Hashtable;

public class StateHandler {
	// singleton
	private static StateHandler handler = null;
	// state table
	private Hashtable stateTable = new Hashtable();
	
	/**
	 * Private constructor. Enforces singleton pattern
	 */
	private StateHandler() {
	}
	
	/**
	 * Retrieves state handler instance
	 * @return handler instance
	 */
	public static StateHandler getInstance() {
		if (handler == null) {
			handler = new StateHandler();
		}
		return handler;
	}

	/**
	 * A null xid makes Hashtable.put throw NullPointerException, even though ProgressMonitor
	 * itself accepts null.
	 */
	public ProgressMonitor createTask(String xid) {
		ProgressMonitor monitor = new ProgressMonitor(xid);
		stateTable.put(xid, monitor);
		return monitor;
	}
	
	public void setCanceled(String xid, boolean cancel) {
		ProgressMonitor monitor = (ProgressMonitor) stateTable.get(xid);
		if (monitor == null) {
			return;
		}
		monitor.setCanceled(cancel);
	}
	
	public State getState(String xid) {
		ProgressMonitor monitor = (ProgressMonitor) stateTable.get(xid);
		if (monitor == null) {
			return null;
		}
		return monitor.getState();
	}
	
	public void endTask(final String task) {		
		if(task != null) {
			Thread thread = new Thread() {
				public void run() {					
					try {
						// wait five seconds before deleting
						// task
						Thread.sleep(5 * 1000);
					} catch (Exception e) {
						// eat, thread interruption
					}
					// Removes whatever monitor is under the id at that moment, including one
					// registered by a later createTask with the same id.
					stateTable.remove(task);
				}
			};
			thread.start();
		}
	}
	
	private static String xid;
}
