package com.intel.launchers.main;

import static org.junit.jupiter.api.Assertions.*;

import com.intel.launchers.main.model.ComponentContent.VisibleIn;
import com.intel.launchers.main.model.ComponentLauncher;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Reading component XML files into launchers.
 */
public class ActivatorTest {

	/**
	 * A component file gives its launcher, with the dialog fields of the OS and its commands in
	 * order.
	 */
	@Test
	public void readsComponentLauncher() {
		Activator activator = new Activator();
		assertTrue(activator.loadComponents(getClass().getResourceAsStream("/component.xml"), "linux"));

		ComponentLauncher launcher = activator.getLauncher("demo.run");
		assertSame(launcher, activator.getComponent("demo").getLaunchers().get(0));
		assertEquals("Run Demo", launcher.getTitle());
		assertTrue(launcher.isVisibleIn(VisibleIn.MENU));
		assertFalse(launcher.isVisibleIn(VisibleIn.WELCOME));
		assertEquals("Demo Shell", launcher.getDialog().shellTitle);
		assertEquals("Program,Option", launcher.getDialog().fields.stream().map(f -> f.name)
				.collect(Collectors.joining(",")));
		assertEquals("{$1} A| B| {$2} C", launcher.getCommands().stream().map(c -> c.command)
				.collect(Collectors.joining("|")));
	}

	/**
	 * A file without component id, with a visible token that is no VisibleIn, or without a
	 * launcher is rejected and registers nothing.
	 */
	@Test
	public void rejectsBrokenFiles() {
		String launcher = "<launcher id='l' icon='i' friendlyName='f' text='t' %s/>";
		String[] files = {
				"<component><dialog/>" + String.format(launcher, "") + "</component>",
				"<component id='c'><dialog/>" + String.format(launcher, "visible='MENU BAR'") + "</component>",
				"<component id='c'><dialog/></component>" };
		for (String file : files) {
			Activator activator = new Activator();
			assertFalse(activator.loadComponents(
					new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)), "linux"), file);
			assertNull(activator.getComponent("c"), file);
			assertNull(activator.getLauncher("l"), file);
		}
	}
}
