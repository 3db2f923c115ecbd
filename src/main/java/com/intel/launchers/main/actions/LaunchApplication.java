package com.intel.launchers.main.actions;

import com.intel.launchers.main.Activator;
import com.intel.launchers.main.model.ComponentLauncher;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * Class to handle the launch of a application to run in the Eclipse framework.
 */
public class LaunchApplication extends AbstractHandler implements IIntroAction {

	/**
	 * Logging mechanism.
	 */
	private Logger logger = Logger.getLogger("com.intel.launchers.main");

	/**
	 * Launch the application of the launcher asynchronously on the display
	 * thread.
	 * 
	 * @param launcher
	 *            Launcher to run.
	 */
	private void launchLauncher(final ComponentLauncher launcher) {
		// launchApplication runs later on the UI thread, so this method returns before the launch
		// finishes.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				launcher.launchApplication();
			}
		});
	}

	/**
	 * Show message when we have failed.
	 * 
	 * @param id
	 *            ID of failing launch.
	 * @param message
	 *            Message to show for failure.
	 */
	private void showErrorMessage(final String id, final String message) {
		logger.log(Level.SEVERE, "Could not launch " + id + ". Error: "
				+ message);
		Display display = Display.getDefault();

		display.asyncExec(new Runnable() {
			public void run() {
				// The lookup runs on the UI thread so the friendly name can be shown. It falls
				// back to the raw ID, which may be null.
				ComponentLauncher launcher = Activator.getDefault().getLauncher(id);
				String name = (launcher != null) ? launcher.getFriendlyName()
						: id;
				// Display.getCurrent is non-null here because asyncExec runs this on the UI
				// thread.
				MessageDialog.openError(Display.getCurrent().getActiveShell(),
						"Launch failed", "Could not launch " + name
								+ ". Error: " + message);
			}
		});
	}

	/**
	 * Launch the application with the specified ID.
	 * 
	 * @param id
	 *            ID to launch.
	 */
	private void launch(final String id) {
		// The lookup happens on a background thread, and all UI work is handed back through
		// asyncExec.
		new Thread(new Runnable() {
			public void run() {

				ComponentLauncher launcher = Activator.getDefault().getLauncher(id);
				if (launcher == null) {
					showErrorMessage(id, "Could not load launcher for " + id
							+ ".");
					return;
				}

				launchLauncher(launcher);
			}
		}).start();
	}

	@Override
	public void run(IIntroSite site, Properties params) {
		// A missing launcher property yields a null ID, which is reported as a failed launch.
		launch(params.getProperty("launcher"));
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		launch(event.getParameter(Activator.LAUNCHER_ID));

		return null;

	}

}
