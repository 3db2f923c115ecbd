/*
 * Describes an external tool that a component can start, and runs it. launchApplication() builds
 * an OptionsDialog from the stored template, then constructCommand joins the command lines meant
 * for the target OS and substitutes dialog field values for {$1}..{$9}. The String overload runs
 * the result through cmd.exe or bash with the extra environment entries. If no dialog is shown and
 * the tool exits non-zero within one second, the user sees errorMessage and the LaunchApplication
 * command runs again with alternateLauncher as its launcher id.
 */
package com.intel.launchers.main.model;

import com.intel.launchers.main.Activator;
import com.intel.launchers.main.Util;
import com.intel.launchers.main.ui.OptionsDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.w3c.dom.Node;

public class ComponentLauncher extends ComponentContent {

	/**
	 * One command fragment. When os is set, the fragment is limited to that platform; ignoreEmpty
	 * drops the fragment when a placeholder it uses gets an empty dialog value.
	 */
	public static class LauncherCommand {
		public String command = null;
		public String os = null;
		public boolean ignoreEmpty = false;
		public LauncherCommand(){
			
		}
		public LauncherCommand(String command, String os){
			this.command = command;
			this.os = os;
		}
		
	}

	/**
	 * Outcome of one run. result stays true unless the process exits non-zero within the wait or
	 * fails to start. output is filled only when the process ended within the wait, and error only
	 * when it also exited non-zero.
	 */
	public static class LauncherReturn{
		public String output = null;
		public String error = null;
		public boolean result = false;
		public LauncherReturn(boolean result){
			this.result = result;
		}
	}
	
	private ArrayList<LauncherCommand> commands;
	private String commandId;
	private String id;
	private String icon;
	private String friendlyName;
	private Map<String,String> environment;
	private OptionsDialog.DialogTemplate dialog;
	private String os;
	private boolean showDialog;
	private String alternateLauncher;
	private String errorMessage;
	private Logger logger = Logger.getLogger("com.intel.launchers.main");
	
	
	public ComponentLauncher()
	{
		// Both the menu item and the alternate-launcher run use this command id.
		commandId = "com.intel.launchers.main.actions.LaunchApplication";
		
	}

	public String getFriendlyName() {
		return friendlyName;
	}
	
	public void setFriendlyName(String name) {
		friendlyName = name;
	}
	
	public ArrayList<LauncherCommand> getCommands() {
		return commands;
	}
	
	public void setCommands(ArrayList<LauncherCommand> commands) throws MalformedURLException {
		this.commands = commands;
	}
	
	private Map<String, String> getEnvironment() {
		return environment;
	}

	
	/**
	 * Parses comma-separated KEY=VALUE pairs, splitting each at its first '=', so values may
	 * contain '=' but not ','. For example, "A=1,B=x=y,C" gives A→1 and B→x=y, while C has no '='
	 * and is dropped. A null string gives an empty map, and each call replaces the previous map.
	 */
	public void setEnvironment(String envString) {
		environment = new HashMap<String,String>();

		if(envString!=null) {
			String[] envEntries = envString.split(",");

			for(String entry : envEntries) {
				String[] keyValue = entry.split("=", 2);

				if (keyValue.length == 2)
					environment.put(keyValue[0],keyValue[1]);
			}
		}
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIcon(String path) {
		this.icon = path;
	}

	public ImageDescriptor getIcon()
	{
		return Activator.getImageDescriptor(icon);
	}	
	
	public OptionsDialog.DialogTemplate getDialog() {
		return dialog;
	}

	public void setOS(String os) {
		this.os = os;
	}
	
	public String getOS() {
		return this.os;
	}
	
	public void setDialog(OptionsDialog.DialogTemplate dialog) {
		this.dialog = dialog;
	}
	
	public boolean getShowDialog() {
		return showDialog;
	}
	
	public void setShowDialog(boolean show) {
		this.showDialog = show;
	}

	public String getAlternateLauncher()
	{
		return alternateLauncher;
	}
	
	public void setAlternateLauncher(String launcher) {
		alternateLauncher=launcher;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public void setErrorMessage(String message)
	{
		errorMessage = message;
	}
	
	/**
	 * Kept fragments are joined with no separator, so each one must carry its own spacing. Returns
	 * an empty string when commands or dialogPage is null.
	 */
	public String constructCommand(ArrayList<LauncherCommand> commands, OptionsDialog dialogPage, String os) {
		String fullCommand = "";

		if (commands == null || dialogPage == null)
			return fullCommand;
		
		for( int index=0; index < commands.size(); index++) {
			LauncherCommand commandLine = commands.get(index);
			String commandString = commandLine.command;
			boolean emptyValueFound = false;			
			
			// A fragment with no os, or a call with a null target os, is kept; otherwise only
			// exact OS matches are kept.
			if ( os != null && commandLine.os != null && !commandLine.os.equals(os))
			{
				continue;
			}
			
			// substitute placeholders {$1}..{$9} with the matching dialog field values, quoted for the shell
			for( int i=1;i<10;i++ )
			{
				String item = "{$"+Integer.toString(i)+"}";
				// Field ids are the strings "1" to "9"; a placeholder with no matching field stays
				// in the text unchanged. For example, with field "1" valued my file, "run {$1}"
				// becomes run 'my file' on bash.
				int fieldIndex = dialogPage.getFieldIDs().indexOf(Integer.toString(i));
				if ( fieldIndex >= 0 ){
					if(commandString.contains(item)) {
						// Only placeholders that actually appear in this fragment count toward
						// emptyValueFound.
						if (dialogPage.getFieldValues().get(fieldIndex).equals(""))
							emptyValueFound = true;
					}					
					commandString = commandString.replace(item, quoteArgument(dialogPage.getFieldValues().get(fieldIndex)));
				}				
			}
			
			if (emptyValueFound && commandLine.ignoreEmpty) {
				continue;
			}
			fullCommand += commandString;
		}
		return fullCommand;
	}
	
	/**
	 * Quotes a value as one word for the shell that launchApplication runs, so that the shell
	 * does not interpret its spaces or metacharacters.
	 */
	public static String quoteArgument(String value) {
		// On Windows, double quotes wrap the value and inner double quotes are doubled. Elsewhere,
		// single quotes wrap it and each inner ' becomes '\'' which closes the quote, adds an
		// escaped quote and reopens it; for example, it's gives 'it'\''s'.
		if (Util.getOS().equals("windows"))
			return "\"" + value.replace("\"", "\"\"") + "\"";
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public void launchApplication() {
		Shell shell = Util.getShell();
		OptionsDialog dialogPage = new OptionsDialog(shell);
		dialogPage.setLauncher(this);
		// The dialog is created in both branches because constructCommand reads its field ids and
		// values.
		dialogPage.create(dialog);
		if (getShowDialog()) {
			int buttonId = dialogPage.open();
			if(buttonId == Window.OK)
			{
				String launchCommand = constructCommand(commands, dialogPage, os);
				System.out.println(launchCommand);
				launchApplication(launchCommand);
			}
		}
		else
		{
			String launchCommand = constructCommand(commands, dialogPage, os);
			dialogPage.close();
			System.out.println(launchCommand);
			// The alternate launcher runs only in this branch, and only when the process exited
			// non-zero within the wait.
			LauncherReturn result = launchApplication(launchCommand);
			if (result.error != null)
			{
				MessageDialog.openInformation(shell,
						"Note",
						errorMessage);
				
				IHandlerService handlerService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IHandlerService.class);
				if( handlerService == null )
				{
					logger.log(Level.SEVERE, "Could not get handler service");
					return;
				}
				
				try { 
					// run the alternate launcher through the launch command
					ICommandService commandService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(ICommandService.class);
					Command command = commandService.getCommand(commandId);
		
					IParameter launcherIdParm = command.getParameter(Activator.LAUNCHER_ID);
					// Re-runs the launch command with alternateLauncher as the launcher-id
					// parameter instead of this launcher's id.
					Parameterization parm = new Parameterization(launcherIdParm, alternateLauncher);
		
					ParameterizedCommand parmCommand = new ParameterizedCommand(command, new Parameterization[] { parm });
					handlerService.executeCommand(parmCommand, null);
					
				} catch( Exception e ) {
					logger.log(Level.SEVERE, "Could not execute "+commandId+", message e: "+e.getMessage());
				}
			}

		}
	}

	public LauncherReturn launchApplication(String launchCommand)
	{
		// Waits at most one second. A process still running after that is treated as a success,
		// and its output is not read.
		final long WAIT_PERIOD = 1;
		// assume success unless the process exits with a non-zero code
		LauncherReturn result = new LauncherReturn(true);
		
		try {

			String[] cmd;
			if(Util.getOS().equals("windows"))
			{
				cmd = new String[] { "cmd.exe", "/C", launchCommand };
			}
			else
			{
				cmd = new String[] { "/bin/bash", "-c", launchCommand };
			}

			ProcessBuilder processBuilder = new ProcessBuilder(cmd);
			Map<String, String> env = getEnvironment();
			if (env != null) {
				processBuilder.environment().putAll( env );
			}
			Process process = processBuilder.start();
			// This launcher id's running count goes up at start and back down whenever the process
			// exits, even long after this method has returned.
			Activator.countRunApp(id, 1);
			process.onExit().thenRun(() -> Activator.countRunApp(id, -1));
			
			process.waitFor(WAIT_PERIOD,TimeUnit.SECONDS);			
			if (!process.isAlive())
			{
				BufferedReader outReader = new BufferedReader(new InputStreamReader(process.getInputStream(),"UTF-8"));
				result.output = outReader.lines().collect(Collectors.joining(System.lineSeparator()));

				// Exit code 0 keeps result true; any other code collects stderr into error and
				// sets result to false.
				if ( process.exitValue() != 0)
				{
					BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream(),"UTF-8"));
					result.error = errorReader.lines().collect(Collectors.joining(System.lineSeparator()));
					
					System.out.println("Error: ");
					System.out.println(result.error);
					result.result = false;
				}
				process.getInputStream().close();
				process.getErrorStream().close();
				process.getOutputStream().close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			// When the process cannot be started, an error dialog appears and the returned result
			// has result false with null output and error.
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", 
					"Cannot launch the tool."+"\n"+e.getMessage());
			return new LauncherReturn(false);
		}

		return result;
	}

	@Override
	public IContributionItem getCommandContributionItem() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		Map<String, String> params = new HashMap<>();
		// The launcher's id is passed as the launcher-id parameter and also forms the item id; for
		// example, id gdb gives com.intel.launchers.gdb.launch.
		params.put(Activator.LAUNCHER_ID, getId());

		CommandContributionItemParameter contributionParameters =
				new CommandContributionItemParameter(window, "com.intel.launchers." + getId() +".launch",
						commandId, CommandContributionItem.STYLE_PUSH);
		contributionParameters.parameters = params;
		contributionParameters.label = getTitle();
		contributionParameters.icon = getIcon();
		
		return new CommandContributionItem(contributionParameters);
	}

	/**
	 * Launchers add nothing to the welcome page.
	 */
	@Override
	public void addIntroActionToList(Node list) {
	}
}
