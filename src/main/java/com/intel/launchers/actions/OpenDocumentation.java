package com.intel.launchers.actions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * Class to open a documentation URL in the browser of the workbench's browser support, from the
 * menu command or a welcome-page link.
 */
public class OpenDocumentation extends AbstractHandler implements IIntroAction {

	/**
	 * Logging mechanism.
	 */
	private Logger logger = Logger.getLogger("com.intel.launchers.main");

	/**
	 * Open the URL in a browser of the workbench's browser support.
	 * 
	 * @param url
	 *            URL to open.
	 */
	@SuppressWarnings("deprecation")
	private void open(String url) {
		try {
			PlatformUI.getWorkbench().getBrowserSupport().createBrowser(null).openURL(new URL(url));
		} catch (PartInitException | MalformedURLException e) {
			logger.log(Level.SEVERE, "Could not open documentation " + url + ": " + e.getMessage());
		}
	}

	@Override
	public void run(IIntroSite site, Properties params) {
		open(params.getProperty("url"));
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		open(event.getParameter("com.intel.launchers.documentation.url"));

		return null;

	}

}
