package com.ibm.ut.help.common.event;

import java.text.DecimalFormat;

import org.eclipse.core.runtime.IProgressMonitor;

public class ProgressMonitor implements IProgressMonitor {

	public final static int PRISTINE = 1;
	public final static int IN_USE = 2;
	public final static int FINISHED = 4;
	public final static int CANCELED = 8;
	
	public final static int MULTIPLIER = 1000;
	
	private String title = "";
	private String subTitle = "";
	private String xid = "";
	
	private boolean isCanceled = false;
	private boolean isFailed = false;
	
	private int totalWork = 0;
	private double worked = 0;
	
	private boolean usedUp = false;
	private int monitorState = PRISTINE;
	private int prevMonitorState = 0;
	private boolean indeterminate = false;
	
	private Throwable exception = null;
	
	private IProgressMonitor parent = null;
	private double parentWork = 0.0;
	private int parentTotal = 0;
	
	public ProgressMonitor(String xid) {
		this.xid = xid;
	}
	
	/**
	 * A child reports its progress as a share of parentTotal units of the parent's work, and its
	 * xid stays empty.
	 */
	public ProgressMonitor(IProgressMonitor parent, int parentTotal) {
		this.parent = parent;
		this.parentTotal = parentTotal;
	}
	
	@Override
	public void beginTask(String name, int totalWork) {
		// A child shows its task name as the parent's subtask instead of setting its own title.
		if(parent!=null) {
			parent.subTask(name);
		} else {
			this.title = name;
		}
		this.totalWork = totalWork;
		monitorState = IN_USE;
	}

	/**
	 * Replaces totalWork without resetting worked.
	 */
	public void continueTask(int work) {
		this.totalWork = work;
		monitorState = IN_USE;
	}
	
	@Override
	public void done() {
		this.indeterminate = false;
		//ensure we only mark as done once
		if(monitorState == FINISHED) {
			return;
		}
		double remaining = totalWork - worked;
		if(remaining > 0){
			internalWorked(remaining);
		}
		subTitle = "";
		monitorState = FINISHED;
	}

	public void internalWorked(double work) {
		
		if(usedUp) {
			return;
		}
		if(parent!=null) {
			// scale this monitor's work into the parent's share
			double parentShare = parentTotal;
			parentShare*=work;
			parentShare/=totalWork;
			if(parentWork + parentShare > parentTotal) {
				parent.internalWorked(parentTotal - parentWork);
				usedUp = true;
			} else {
				parent.internalWorked(parentShare);
				parentWork += parentShare;
			}
			
		}
		worked+=work;
		
		// Reaching totalWork clamps worked, finishes the monitor and makes later work ignored.
		if(worked >= totalWork) {
			usedUp = true;
			worked = totalWork;
			monitorState = FINISHED;
		}
	}

	@Override
	public boolean isCanceled() {
		if(parent!=null) {
			return parent.isCanceled();
		}
		return this.isCanceled;
	}

	@Override
	public void setCanceled(boolean value) {
		
		if(value){
			// The state before cancelling is kept so that clearing the flag restores it.
			prevMonitorState = monitorState;
			monitorState = CANCELED;
			isCanceled = true;
		} else {
			monitorState = prevMonitorState;
			isCanceled = false;
		}
		
		if(parent!=null) {
			parent.setCanceled(value);
		}
	}

	/**
	 * Call this if the monitor is unable to determine how much work is being done
	 */
	public void setIndeterminate(boolean val) {
		if(parent!=null && parent instanceof ProgressMonitor) {
			((ProgressMonitor)parent).setIndeterminate(val);
		}
		indeterminate = val;
	}
	
	/**
	 * True if the current monitor should be monitoring with an indeterminate progress bar
	 * @return
	 */
	public boolean isIndeterminate() {
		return indeterminate;
	}
	
	/**
	 * This method allows the job to inform the monitor that it threw an exception
	 * @param t the exception that was thrown
	 */
	public void throwException(Throwable t) {
		exception = t;
	}
	
	public Throwable exceptionThrown() {
		return exception;
	}
	
	@Override
	public void setTaskName(String name) {
		if(parent!=null) {
			parent.setTaskName(name);
		}
		this.title = name;
	}

	@Override
	public void subTask(String name) {
		if(parent!=null) {
			parent.subTask(name);
		}
		this.subTitle = name;
	}

	@Override
	public void worked(int work) {
		
		internalWorked(work);
	}
	
	public String getXid() {
		return xid;
	}
	
	/**
	 * What percent complete for this task is defined, valid values are 0 - 100
	 * 
	 * @return the percent complete
	 */
	public int getProgressPercent() {
		//we want to return progress percent from ancestor
		if(parent!=null) {
			// Percent comes from the root monitor, so the parent must be a ProgressMonitor.
			return ((ProgressMonitor)parent).getProgressPercent();
		}
		
		if(isTaskFinished()) {
			return 100;
		}
		
		// The result is truncated, so 2 of 3 gives 66. With totalWork 0 and nothing worked, the
		// NaN result converts to 0.
		double fraction = worked / totalWork;
		
		return (int)(fraction * 100);
	}
	
	
	public String getSubtitle() {
		return subTitle;
	}
	
	public String getTitle() {
		return title;
	}

	public int getMonitorState() {
		return monitorState;
	}
	
	public boolean isTaskFinished() {
		if(monitorState==FINISHED) {
			return true;
		}else {
			return false;
		}
	}
	
	public boolean isTaskStarted() {
		
		if(monitorState==PRISTINE) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean isCancellationInProgress() {
		if(monitorState==CANCELED) {
			return true;
		}else {
			return false;
		}
	}
	
	public boolean isFailed() {
		return isFailed;
	}

	public void setFailed(boolean isFailed) {
		this.isFailed = isFailed;
	}
	
	/**
	 * returns a deep title followed by the worked / total values for
	 * this monitor and all ancestors
	 * 
	 * @return a summary string
	 */
	public String summary() {
		String res = getTitle() + " (" + worked + " / " + totalWork + ")";
		
		if(this.parent==null) {
			return res;
		}
		
		// Every ancestor must be a ProgressMonitor for this walk.
		ProgressMonitor ancestor = this;
		while(ancestor.parent!=null) {
			
			ancestor = (ProgressMonitor)ancestor.parent;
		}
		
		res +=  " " + ancestor.summary();
		return res;
	}
	
	public String toString() {
		if(parent==null) {
			DecimalFormat df = new DecimalFormat("#.##");
			return getTitle() + (subTitle.equals("")? "" : ": " + subTitle) + " (" + df.format(worked) + " / " + totalWork + ")";
		}
		
		return parent.toString();
	}
	
	public IProgressMonitor getParent() {
		return getParent(this);
	}
	
	/**
	 * Walks up to the root, stopping at the first parent that is not a ProgressMonitor.
	 */
	private IProgressMonitor getParent(IProgressMonitor parent) {
		if(!(parent instanceof ProgressMonitor)) {
			return parent;
		}
		
		if(((ProgressMonitor)parent).parent==null) {
			return parent;
		}
		
		return getParent(((ProgressMonitor)parent).parent);
	}
}
