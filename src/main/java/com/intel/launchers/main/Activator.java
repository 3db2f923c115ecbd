package com.intel.launchers.main;

import com.intel.launchers.main.model.Component;
import com.intel.launchers.main.model.ComponentContent;
import com.intel.launchers.main.model.ComponentDocumentation;
import com.intel.launchers.main.model.ComponentLauncher;
import com.intel.launchers.main.ui.OptionsDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * Logging reference.
	 */
	private Logger logger = Logger.getLogger("com.intel.launchers.main");

	/**
	 * Plug-in ID.
	 */
	public final static String PLUGIN_ID = "com.intel.launchers.main";

	/**
	 * Launcher ID reference.
	 */
	public final static String LAUNCHER_ID = "com.intel.launchers.launcher.id";

	/**
	 * Components we have loaded.
	 */
	private Map<String, Component> components = new HashMap<String, Component>();

	/**
	 * Variables used when dereferencing paths.
	 */
	private Map<String, String> variables;

	/**
	 * The number of running applications for each launcher ID.
	 */
	private static Map<String, Integer> runningApplications = new HashMap<String, Integer>();

	/**
	 * Singleton reference.
	 */
	private static Activator plugin;

	/**
	 * Default constructor.
	 */
	public Activator() {
	}

	/**
	 * The singleton is published only after super.start completes, so getDefault returns null
	 * until the bundle has finished starting.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The singleton is cleared before super.stop, so getDefault returns null while and after
		// the bundle stops.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Determine the number of applications that are running that have that ID.
	 * 
	 * @param id
	 *            ID to check.
	 * @return Number running.
	 */
	public synchronized static Integer getNumRunApp(String id) {
		// An ID with no entry in the map has none running.
		return runningApplications.getOrDefault(id, 0);
	}

	/**
	 * Count an application of that launcher ID that starts or exits.
	 * 
	 * @param id
	 *            Launcher ID of the application.
	 * @param change
	 *            1 when it starts, -1 when it exits.
	 */
	public synchronized static void countRunApp(String id, int change) {
		runningApplications.merge(id, change, Integer::sum);
	}

	/**
	 * Obtain the default singleton of the Activator.
	 * 
	 * @return plugin reference.
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Load all of the components. This looks in the resources/components
	 * package for all of the component specifications.
	 * 
	 * @throws IOException
	 *             Will cause if we have a loading error.
	 */
	public void loadComponents() throws IOException {

		// Variables are recreated on every load, and dereferencePath needs this map to exist
		// before it finds any ${...} reference.
		variables = new HashMap<String, String>();

		InputStream stream = null;

		String os = Util.getOS();

		try {
			Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
			// The search is not recursive, so only XML files directly in resources/components are
			// read. findEntries returns null when nothing matches, which is why the loop checks
			// for null.
			Enumeration<URL> filesURL = bundle.findEntries(
					"resources/components", "*.xml", false);
			while (filesURL != null && filesURL.hasMoreElements()) {
				URL xmlURL = filesURL.nextElement();
				logger.log(Level.INFO, "Processing component xml file: "
						+ xmlURL.getPath());
				stream = xmlURL.openStream();
				// A bad file is logged and rejected inside this call, and the loop moves on to the
				// next file. The boolean result is ignored here.
				loadComponents(stream, os);
				stream.close();
			}
		} finally {
			// This only matters if openStream or close throws partway through, because the inner
			// parse catches all of its own exceptions.
			if (stream != null)
				stream.close();
		}

	}

	/**
	 * Load all of the children for a specific component.
	 * 
	 * @param xmlInputStream
	 *            Stream with XML definition of component.
	 * @param OS
	 *            Current operating system.
	 * @return Returns true if the load was successful.
	 */
	public boolean loadComponents(InputStream xmlInputStream, String OS) {

		try {

			// Turning off external entities and XInclude keeps parsing from fetching outside
			// resources. A parser that rejects one of these features throws, and the catch below
			// then rejects the file.
			DocumentBuilderFactory docBuildFact = DocumentBuilderFactory
					.newInstance();
			// Do not resolve external entities
			docBuildFact.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			docBuildFact.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			docBuildFact.setXIncludeAware(false);
			docBuildFact.setExpandEntityReferences(false);
			DocumentBuilder builder = docBuildFact.newDocumentBuilder();
			Document srcDoc = builder.parse(xmlInputStream);

			// Only the first component element is used, and its id attribute is required. A
			// missing id raises a NullPointerException, which the catch below turns into a
			// rejected file.
			Node componentNode = srcDoc.getElementsByTagName("component").item(
					0);

			if (componentNode == null)
				throw new Exception("'component' element missing");

			Component descriptor = new Component();
			NamedNodeMap attributes = componentNode.getAttributes();
			String id = attributes.getNamedItem("id").getNodeValue();
			descriptor.setId(id);

			Node dialogNode = srcDoc.getElementsByTagName("dialog").item(0);
			if (dialogNode == null)
				throw new Exception("'dialog' element missing");

			OptionsDialog.DialogTemplate dialog = new OptionsDialog.DialogTemplate();
			dialog.fields = new ArrayList<OptionsDialog.DialogField>();

			NamedNodeMap contentAttributes = dialogNode.getAttributes();

			// shell-title is read from the component element, while title and message come from
			// the dialog element.
			if (attributes.getNamedItem("shell-title") != null)
				dialog.shellTitle = attributes.getNamedItem("shell-title")
						.getNodeValue();

			if (contentAttributes.getNamedItem("title") != null)
				dialog.title = contentAttributes.getNamedItem("title")
						.getNodeValue();

			if (contentAttributes.getNamedItem("message") != null)
				dialog.message = contentAttributes.getNamedItem("message")
						.getNodeValue();

			// Only direct children of the first dialog element count. A field is kept when it has
			// no os attribute or an exact, case-sensitive match. Fields lacking id, name or
			// default are dropped silently.
			NodeList children = dialogNode.getChildNodes();
			for (int j = 0; j < children.getLength(); ++j) {
				Node child = children.item(j);
				String tagName = child.getNodeName();
				if ("field".equals(tagName)) {
					NamedNodeMap fieldAttributes = child.getAttributes();

					if (fieldAttributes.getNamedItem("os") == null
							|| fieldAttributes.getNamedItem("os")
									.getNodeValue().equals(OS)) {
						if (fieldAttributes.getNamedItem("id") != null
								&& fieldAttributes.getNamedItem("name") != null
								&& fieldAttributes.getNamedItem("default") != null) {
							OptionsDialog.DialogField field = new OptionsDialog.DialogField();
							field.name = fieldAttributes.getNamedItem("name")
									.getNodeValue();
							field.value = fieldAttributes
									.getNamedItem("default").getNodeValue();
							field.id = fieldAttributes.getNamedItem("id")
									.getNodeValue();
							if (fieldAttributes.getNamedItem("type") != null)
								field.type = fieldAttributes.getNamedItem(
										"type").getNodeValue();
							if (fieldAttributes.getNamedItem("check") != null)
								field.check = fieldAttributes.getNamedItem(
										"check").getNodeValue();
							if (fieldAttributes.getNamedItem("error") != null)
								field.error = fieldAttributes.getNamedItem(
										"error").getNodeValue();
							if (fieldAttributes.getNamedItem("default-code") != null)
								field.defaultCode = fieldAttributes
										.getNamedItem("default-code")
										.getNodeValue();
							dialog.fields.add(field);
						}
					}
				}
			}

			// Launchers are collected from anywhere in the document. With none, the component is
			// never registered, even though its dialog was parsed.
			NodeList launchers = srcDoc.getElementsByTagName("launcher");
			if (launchers.getLength() == 0)
				return false;

			for (int i = 0; i < launchers.getLength(); ++i) {

				Node launcherNode = launchers.item(i);

				contentAttributes = launcherNode.getAttributes();
				ComponentLauncher launcher = new ComponentLauncher();
				// The id, icon, friendlyName and text attributes are required. If any is missing,
				// the whole file is rejected, and nothing from it is registered because the put
				// happens last.
				launcher.setId(contentAttributes.getNamedItem("id")
						.getNodeValue());
				launcher.setOS(OS);
				// Every launcher in the file shares this one dialog template instance.
				launcher.setDialog(dialog);

				// Any value other than exactly "false" shows the dialog. This check is
				// case-sensitive, unlike ignore-empty.
				Node show = contentAttributes.getNamedItem("show-dialog");
				if (show != null)
					launcher.setShowDialog(!show.getTextContent().equals(
							"false"));
				else
					launcher.setShowDialog(true);

				if (contentAttributes.getNamedItem("alternate-launcher") != null) {
					launcher.setAlternateLauncher(contentAttributes
							.getNamedItem("alternate-launcher").getNodeValue());
				}

				Node message = contentAttributes.getNamedItem("error-message");
				if (message != null)
					launcher.setErrorMessage(message.getNodeValue());
				else
					launcher.setErrorMessage("Launcher Error!");
				launcher.setIcon(contentAttributes.getNamedItem("icon")
						.getNodeValue());
				launcher.setFriendlyName(contentAttributes
						.getNamedItem("friendlyName").getNodeValue());

				Node environment = contentAttributes
						.getNamedItem("environment");
				if (environment != null)
					launcher.setEnvironment(environment.getNodeValue());

				NodeList launcherChildren = launcherNode.getChildNodes();

				ArrayList<ComponentLauncher.LauncherCommand> commands = new ArrayList<ComponentLauncher.LauncherCommand>();

				for (int j = 0; j < launcherChildren.getLength(); ++j) {
					Node child = launcherChildren.item(j);
					String tagName = child.getNodeName();
					if ("command".equals(tagName)) {
						NamedNodeMap commandAttributes = child.getAttributes();

						ComponentLauncher.LauncherCommand launcherCommand = new ComponentLauncher.LauncherCommand();

						// Commands for every OS are kept in document order, and choosing among
						// them is left to the launcher.
						if (commandAttributes.getNamedItem("os") != null)
							launcherCommand.os = commandAttributes.getNamedItem("os")
									.getNodeValue();
						if (commandAttributes.getNamedItem("text") != null)
							launcherCommand.command = commandAttributes.getNamedItem(
									"text").getNodeValue();
						// ignoreEmpty is assigned only when the attribute is present, so otherwise
						// the LauncherCommand default applies.
						if (commandAttributes.getNamedItem("ignore-empty") != null)
							launcherCommand.ignoreEmpty = !(commandAttributes
									.getNamedItem("ignore-empty").getNodeValue()
									.equalsIgnoreCase("false"));
						commands.add(launcherCommand);
					}
				}

				launcher.setCommands(commands);

				descriptor.addLauncher(launcher);

				// The text is trimmed first, then known ${...} references are replaced.
				// Unknown references are left as they are.
				launcher.setTitle(dereferencePath(contentAttributes
						.getNamedItem("text").getNodeValue().trim()));

				Node visible = contentAttributes.getNamedItem("visible");
				if (visible != null) {
					ArrayList<ComponentContent.VisibleIn> visibleList = new ArrayList<ComponentContent.VisibleIn>();
					// Each whitespace-separated token must exactly name a VisibleIn constant.
					// Otherwise valueOf throws and the file is rejected. Leading whitespace
					// produces an empty first token, which also throws.
					String[] visibleNames = visible.getNodeValue().split("\\s+");
					for (String visibleName : visibleNames)
						visibleList.add(ComponentContent.VisibleIn.valueOf(visibleName));
					launcher.setVisibleIn(visibleList);
				}
			}

			// A later file with the same component ID replaces the earlier one.
			if (components != null)
				components.put(descriptor.getId(), descriptor);

			return true;

		} catch (Exception e) {
			// Only the exception message is logged, without the stack trace.
			logger.log(Level.SEVERE, "Problem with component XML file:  "
					+ e.getMessage());
			return false;
		}

	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path.
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin("com.intel.launchers.main", path);
	}

	/**
	 * Get the launcher with the ID specified.
	 * 
	 * @param id
	 *            The launcher id to search for.
	 * @return The launcher with that ID or null.
	 */
	public ComponentLauncher getLauncher(String id) {
		// HashMap order is unspecified, so if two components share a launcher ID, either launcher
		// may be returned.
		for (Component component : components.values()) {
			for (ComponentLauncher launcher : component.getLaunchers()) {
				if (launcher.getId().equals(id))
					return launcher;
			}
		}
		return null;
	}

	/**
	 * Get the component with the ID passed in.
	 * 
	 * @param componentId
	 *            Component ID to search for.
	 * @return The component with that ID or null.
	 */
	public Component getComponent(String componentId) {
		Component component = null;
		if (components != null)
			component = components.get(componentId);
		return component;
	}

	/**
	 * Add a component to the component array.
	 * 
	 * @param id
	 *            The ID of that component
	 * @param description
	 *            The component description
	 */
	public void addComponent(String id, Component description) {
		components.put(id, description);
	}

	/**
	 * Replace any references of the variables in the input string using the
	 * variables map.
	 * 
	 * @param inputPath
	 *            Path that may contain ${...} references.
	 * @return The path with known references replaced.
	 */
	public String dereferencePath(String inputPath) {
		String path = inputPath;
		// The pattern is non-greedy, so "${a}/${b}" matches a and b separately. With root=/opt,
		// "${root}/bin" becomes "/opt/bin".
		Pattern pattern = Pattern.compile("\\$\\{(.+?)\\}");
		Matcher matcher = pattern.matcher(path);
		while (matcher.find()) {
			String id = matcher.group(1);
			if (variables.containsKey(id)) {
				// replace substitutes every occurrence of that reference, then the scan restarts
				// on the new string. A value that contains its own reference never terminates.
				path = path.replace(matcher.group(), variables.get(id));
				matcher = pattern.matcher(path);
			}
		}
		return path;
	}

	/**
	 * Find the doc that matches the URL
	 * 
	 * @param url
	 *            Use to lookup the document.
	 * @return The matching document or null.
	 */
	public ComponentDocumentation getDoc(String url) {
		ComponentDocumentation doc = null;
		// The first non-null match wins, and HashMap iteration order decides which component is
		// asked first.
		for (Component component : components.values()) {
			doc = component.getDoc(url);
			if (doc != null)
				break;
		}
		return doc;
	}

	/**
	 * Convert the path to a file URI if the file exists.
	 * 
	 * @param path
	 *            Path to convert.
	 * @return The file URI, or the path unchanged if no such file exists.
	 */
	@SuppressWarnings("unused")
	private String getURI(String path) {
		File checkFile = new File(path);
		if (checkFile.exists())
			return checkFile.toURI().toString();
		return path;
	}

}
