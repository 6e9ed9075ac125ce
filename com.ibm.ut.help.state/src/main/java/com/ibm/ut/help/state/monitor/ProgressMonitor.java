/*
 * Follows an Eclipse job through IProgressMonitor calls and turns its progress into a State
 * snapshot for StateHandler. The outermost beginTask records the title and total work. Nested
 * beginTask and done calls only move a depth counter, and work counts only at depth one. The
 * outermost done marks the monitor FINISHED, and from then on the percent reads 100. Cancellation
 * sets its own flag and saves the monitor state, so clearing it restores that state.
 */
package com.ibm.ut.help.state.monitor;

import com.ibm.ut.help.state.State;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The progress monitor
 */
public class ProgressMonitor implements IProgressMonitor {
	/**
	 * Values for monitorState. isTaskStarted, isTaskFinished and isCancellationInProgress test
	 * against them.
	 */
	public static final int PRISTINE = 1;
	public static final int IN_USE = 2;
	public static final int FINISHED = 4;
	public static final int CANCELED = 8;
	
	public static final int MULTIPLIER = 1000;
	
	// job's main title
	private String mainTitle = ""; //$NON-NLS-1$
	private String xid = ""; //$NON-NLS-1$
	private String mainTaskLabel = ""; //$NON-NLS-1$
	private String subTaskName = ""; //$NON-NLS-1$
	private boolean isCanceled = false;
	private int totalWork = 0;	
	private int worked = 0;
	/**
	 * Depth of beginTask calls not yet matched by done. Only the outermost pair sets titles and
	 * state.
	 */
	private int nestedBeginTasks = 0;
	/**
	 * Set once worked reaches totalWork. After that, internalWorked ignores further work.
	 */
	private boolean usedUp = false;
	private int monitorState = PRISTINE;
	/**
	 * Saved by setCanceled(true) and restored by setCanceled(false). It starts at 0, which matches
	 * none of the state constants.
	 */
	private int prevMonitorState = 0;
	private boolean indeterminate = false;
	private Throwable exception = null;

	public ProgressMonitor(String xid) {
		if(xid != null) {
			this.xid = xid;			
		}
	}

	public State getState() {		
		State state;
		if (indeterminate) {
			// The id is always the literal 1. An indeterminate job reports percent -1 instead of a
			// computed value.
			state = new State(1, mainTitle, subTaskName, -1, ""); //$NON-NLS-1$
		} else {
			state = new State(1, mainTitle, subTaskName, getProgressPercent(), ""); //$NON-NLS-1$
		}
		// A stored exception replaces the empty error with its message and its full stack trace.
		if (exception != null) {
			state.setException(exception);
		}
		return state;
	}
	
	public void beginTask(String taskName, int totalWork) {
		nestedBeginTasks++;

		if (nestedBeginTasks > 1) {
			return;
		}
		
		mainTaskLabel = taskName;		
		mainTitle = taskName;
		subTaskName = ""; //$NON-NLS-1$
		this.totalWork = totalWork;
		monitorState = IN_USE;
	}

	public void done() {
		indeterminate = false;
		// Restrict nestedBeginTasks to be > 0, to guard against
		// being called twice by mistake.
		if (nestedBeginTasks == 0
				|| --nestedBeginTasks > 0) {
			return;
		}

		/*
		 * The leftover is done to avoid rounding errors that would result in
		 * the total not being reached.
		 */
		{
			double remaining = this.totalWork  - this.worked;
			if (remaining > 0) {
				internalWorked(remaining);
			}
		}

		subTaskName = ""; //$NON-NLS-1$
		// FINISHED makes getProgressPercent return 100 whatever worked holds.
		monitorState = FINISHED;
	}

	public void internalWorked(double work) {
		if (usedUp || nestedBeginTasks != 1) {
			return;
		}
		// Compound assignment casts the sum back to int and drops the fraction, so 3 plus 2.7
		// gives 5.
		this.worked += work;
		// Example: with totalWork 10 and worked 8, adding 5 gives 13, which is clamped to 10, and
		// usedUp is set.
		if (this.worked >= totalWork) {
			usedUp = true;
			// Better that it be equal rather than exceed.
			this.worked = this.totalWork;
		}
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public void setCanceled(boolean value) {
		if (value) {
			prevMonitorState = monitorState;
			monitorState = CANCELED;
			isCanceled = true;
		} else {
			monitorState = prevMonitorState;
			isCanceled = false;
		}
	}

	public void setIndeterminate(boolean val) {
		indeterminate = val;
	}
	

	/**
	 * Nothing is thrown here. The exception is kept and shows up in every later getState.
	 */
	public void throwException(Throwable e) {
		this.exception = e;
	}
	
	/**
	 * Only mainTaskLabel changes. getState reports mainTitle, so the State keeps the title given
	 * to beginTask.
	 */
	public void setTaskName(String taskName) {
		mainTaskLabel = taskName;
	}

	public void subTask(String subTaskName) {
		this.subTaskName = subTaskName;
	}

	public void worked(int work) {
		internalWorked(work);
	}

	public String getXid() {
		return xid;
	}

	public int getProgressPercent() {
		if(isTaskFinished()) {
			return 100;
		}
		
		// With totalWork 0 and the task not finished, 0/0 gives NaN, which the int cast turns into
		// 0. Worked 25 of 200 gives 12.
		double fraction = ((double) worked) / ((double) totalWork);
		return (int) (fraction*100);
	}

	public String getSubTaskName() {
		return subTaskName;
	}

	public int getMonitorState() {
		return monitorState;
	}

	public boolean isTaskFinished() {
		if(this.monitorState == FINISHED) {
			return true;
		}
		
		return false;
	}

	public boolean isTaskStarted() {
		if (this.monitorState != PRISTINE) {
			return true;
		} 
		return false;		
	}

	public boolean isCancellationInProgress() {
		if (this.monitorState == CANCELED) {
			return true;
		} 
		return false;		
	}
}
