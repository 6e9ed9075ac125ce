/*
 * Handles an Eclipse command by scheduling a new LaunchUpdaterJob each time it executes.
 * Enablement comes from Activator.isPrefHarv_202, which is read on every query. Because the
 * listener methods do nothing, no change in enablement is ever pushed to the command framework.
 */
package com.ibm.ut.ic.server;

import com.ibm.ut.ic.server.jobs.LaunchUpdaterJob;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;

public class LHUHandler implements IHandler {

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#addHandlerListener(org.eclipse.core.commands.IHandlerListener)
	 */
	public void addHandlerListener(IHandlerListener handlerListener) {
		//no-op
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#dispose()
	 */
	public void dispose() {
		//no-op
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		// A fresh job per call means repeated commands schedule separate jobs; the work runs
		// asynchronously, so execute returns before it finishes.
		LaunchUpdaterJob job = new LaunchUpdaterJob();
		job.schedule();
		return null;
	
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#isEnabled()
	 */
	public boolean isEnabled() {
		return Activator.isPrefHarv_202();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#isHandled()
	 */
	public boolean isHandled() {
		
		// Always reporting handled leaves isEnabled as the only check on whether the command can
		// run.
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#removeHandlerListener(org.eclipse.core.commands.IHandlerListener)
	 */
	public void removeHandlerListener(IHandlerListener handlerListener) {
		//no-op
	}
	

}
