package com.intel.launchers.main;

import org.eclipse.ui.IStartup;

/**
 * Loads the launcher components at workbench startup.
 */
public class Startup implements IStartup {

	@Override
	public void earlyStartup() {
		try {
			// Failures are only printed, so the workbench continues starting with whatever
			// components loaded.
			Activator.getDefault().loadComponents();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
