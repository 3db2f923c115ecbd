package com.intel.launchers.main;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Answers what the launchers need of the machine and of the running workbench.
 */
public class Util {

	/**
	 * The operating system that the component XML files name in their os attributes.
	 * 
	 * @return "windows" on Windows, else the first word of the OS name in lower case, such as
	 *         "linux".
	 */
	public static String getOS() {
		String name = System.getProperty("os.name").toLowerCase();
		if (name.startsWith("windows"))
			return "windows";
		return name.split(" ")[0];
	}

	/**
	 * The shell of the active workbench window, on which dialogs and messages open.
	 * 
	 * @return The shell, or null when no workbench window is active.
	 */
	public static Shell getShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window != null ? window.getShell() : null;
	}

	/**
	 * The project of the resource selected in the active workbench window.
	 * 
	 * @return The project, or null without a running workbench, an active window or a selected
	 *         resource.
	 */
	public static IProject getCurrentProject() {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return null;
		ISelection selection = window.getSelectionService().getSelection();
		if (!(selection instanceof IStructuredSelection))
			return null;
		IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(),
				IResource.class);
		return resource != null ? resource.getProject() : null;
	}
}
