package com.intel.launchers.main.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.intel.launchers.main.Activator;
import com.intel.launchers.main.model.ComponentLauncher;
import com.intel.launchers.main.model.ComponentLauncher.LauncherReturn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The options dialog of a launcher read from a component file, and the commands that it runs.
 * Needs a display (Xvfb).
 */
public class OptionsDialogTest {

	private ComponentLauncher launcher;
	private Shell shell;

	@BeforeEach
	public void setUp() {
		Activator activator = new Activator();
		activator.loadComponents(getClass().getResourceAsStream("/component.xml"), "linux");
		launcher = activator.getLauncher("demo.run");
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * Collects the controls of one class under a composite.
	 */
	private static <T extends Control> List<T> find(Composite parent, Class<T> type, List<T> found) {
		for (Control control : parent.getChildren()) {
			if (type.isInstance(control))
				found.add(type.cast(control));
			if (control instanceof Composite)
				find((Composite) control, type, found);
		}
		return found;
	}

	/**
	 * A value that fails its check shows the error and disables Launch, a good one enables it, and
	 * the command takes the values pressed Launch with, for the OS asked, each as one shell word.
	 */
	@Test
	public void checksValuesAndConstructsCommand(@TempDir Path folder) throws IOException {
		Path program = Files.writeString(folder.resolve("Bob's prog"), "#!/bin/sh\necho ran \"$@\"\n");
		program.toFile().setExecutable(true);
		OptionsDialog dialog = new OptionsDialog(shell);
		dialog.setLauncher(launcher);
		dialog.create(launcher.getDialog());
		Button launch = find(dialog.getShell(), Button.class, new ArrayList<>()).stream()
				.filter(b -> "Launch".equals(b.getText())).findFirst().get();

		assertEquals("Demo Shell", dialog.getShell().getText());
		assertEquals("Not a program.\n", dialog.getMessage());
		assertFalse(launch.isEnabled());
		// the default values: the empty option leaves its ignore-empty command out
		assertEquals("'/no/such/program' A", launcher.constructCommand(launcher.getCommands(), dialog, "linux"));

		find(dialog.getShell(), Text.class, new ArrayList<>()).get(0).setText(program.toString());
		assertEquals("Choose a program.", dialog.getMessage());
		assertTrue(launch.isEnabled());
		dialog.okPressed();
		assertEquals("ran A", launcher.launchApplication(launcher.constructCommand(launcher.getCommands(), dialog, "linux")).output);
		assertEquals("ran A B", launcher.launchApplication(launcher.constructCommand(launcher.getCommands(), dialog, "windows")).output);
	}

	/**
	 * A command gives its output; a failing one gives false and its stderr.
	 */
	@Test
	public void launchApplicationReturnsOutputOrError() {
		LauncherReturn ok = launcher.launchApplication("echo out");
		assertTrue(ok.result);
		assertEquals("out", ok.output);
		assertNull(ok.error);

		LauncherReturn failed = launcher.launchApplication("echo bad >&2; exit 3");
		assertFalse(failed.result);
		assertEquals("bad", failed.error);
	}

	/**
	 * Waits up to ten seconds for that many applications of the launcher to run.
	 */
	private void awaitRunning(int count) throws InterruptedException {
		for (int i = 0; i < 100 && Activator.getNumRunApp("demo.run") != count; i++)
			Thread.sleep(100);
		assertEquals(count, Activator.getNumRunApp("demo.run"));
	}

	/**
	 * A program that keeps running counts under its launcher ID until it exits.
	 */
	@Test
	public void countsRunningApplications() throws InterruptedException {
		awaitRunning(0);
		launcher.launchApplication("sleep 2");
		assertEquals(1, Activator.getNumRunApp("demo.run"));
		awaitRunning(0);
	}
}
