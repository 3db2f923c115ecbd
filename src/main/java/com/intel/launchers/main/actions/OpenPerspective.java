/*
 * Switches the active workbench window to the perspective whose ID arrives as a command parameter;
 * a failure to open it is only logged, and execute always returns null.
 */
package com.intel.launchers.main.actions;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

public class OpenPerspective extends AbstractHandler {

	/**
	 * Logging mechanism.
	 */
	private Logger logger = Logger.getLogger("com.intel.launchers.main");

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		String id = event.getParameter("com.intel.launchers.actions.perspective.id");
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		try {
			PlatformUI.getWorkbench().showPerspective(id, window);
		} catch (WorkbenchException e) {
			// The WorkbenchException is logged instead of rethrown, so the caller of the command
			// never sees the failure.
			logger.log(Level.SEVERE, "Could not open perspective: " + e.getMessage());
		}
		return null;
	}

}
