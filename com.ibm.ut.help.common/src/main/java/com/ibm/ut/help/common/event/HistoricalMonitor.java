/*
 * Records how long each step of a progress monitor takes, as an ordered list of named events. Each
 * beginTask or subTask call closes the running event and opens a new one, and internalWorked
 * closes the last event once the monitor reports finished.
 */
package com.ibm.ut.help.common.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoricalMonitor extends ProgressMonitor {

	private List<Event> history = new  ArrayList<Event>();
	/**
	 * Times the span from construction to the first beginTask or subTask call.
	 */
	private Event current = new Event("Initializing");
	
	public HistoricalMonitor(String xid) {
		super(xid);
	}
	
	@Override
	public void beginTask(String name, int totalWork) {
		super.beginTask(name, totalWork);
		updateTask(name);
	}
	
	@Override
	public void subTask(String name) {
		super.subTask(name);
		updateTask(name);
	}
	
	private void updateTask(String name) {
		
		current.timeLapse();
		history.add(current);
		current = new Event(name);
	}

	public void internalWorked(double work) {
		super.internalWorked(work);
		// A null current means the final event is already recorded, so later work adds nothing.
		if(isTaskFinished() && current!=null) {
			current.timeLapse();
			history.add(current);
			current = null;
		}
	}
	
	public List<Event> getHistory() {
		return history;
	}
	
	public String printHistory() {
		StringBuffer b = new StringBuffer();
		for(int h=0; h<history.size(); h++) {
			b.append(" " + h + ". " + history.get(h).toString() + "\n");
		}
		return b.toString();
	}
	
	/**
	 * Inner class to represent a single subTask event
	 */
	private class Event {
		private String name;
		/**
		 * Holds the start time in milliseconds until timeLapse replaces it with the elapsed time;
		 * a start of 1000 and an end of 1250 gives 250.
		 */
		private long time = new Date().getTime();
		/**
		 * Construct a new event for the given subtask
		 * @param name
		 */
		public Event(String name) {
			this.name = name;
		}
		
		/**
		 * When event is finished, record the delta
		 */
		public void timeLapse() {
			time = new Date().getTime() - time;
		}
		
		/**
		 * delegate toString()
		 */
		public String toString() {
			return name + " " + time + " ms";
		}
		
		
	}
	
	
}
