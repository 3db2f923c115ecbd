/*
 * Shows a dialog built from a DialogTemplate, with one labelled text row per field and an optional
 * file or folder picker, and exposes the final values through getFieldValues and getFieldIDs.
 * setLauncher must be called before create(template), because building the area runs each field's
 * default and check commands through the launcher. Initial values come from project preferences,
 * else default-command output, else the template value. Each edit reruns the field's check, which
 * keeps a per-field error list that drives the header message and the Launch button. Pressing
 * Launch copies the texts back and stores them in project preferences under the template title.
 */
package com.intel.launchers.main.ui;

import com.intel.launchers.main.Util;
import com.intel.launchers.main.model.ComponentLauncher;
import com.intel.launchers.main.model.ComponentLauncher.LauncherReturn;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;

import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;

public class OptionsDialog extends TitleAreaDialog {

    /**
     * These names are compared with DialogField.type; any other type, or none, gets an empty third
     * cell instead of a picker button.
     */
    enum DialogFieldTypes { file_picker, dir_picker };

    /**
     * Used to parse from XML 
     *
     */
    public static class DialogField {
		public String id;
		public String name;
		/**
		 * Template default, used only when neither a stored preference nor the default command
		 * gives a value; may contain {$PROJECT_PATH}.
		 */
		public String value;
		public String value1;
		public String type;
		/**
		 * Command rerun on every edit with {$THIS} replaced by the quoted text; if it fails, error
		 * is shown. Both check and error must be set for any checking to happen.
		 */
		public String check;
		public String error;
		/**
		 * Command whose output becomes the initial value when it succeeds with non-empty output
		 * and no preference is stored.
		 */
		public String defaultCode;
	}

    /**
     * Used to parse from XML 
     *
     */
	public static class DialogTemplate {
		String id;
        public String title;
        public String shellTitle;
        public String message;
        /**
         * List order sets the row order and the index shared by all the per-field lists in the
         * dialog.
         */
        public ArrayList<DialogField> fields;
	}
	
	public static class ErrorMessage {
		/**
		 * Holds the field's position in the template, not its id string.
		 */
		int id;
		String message;
		
		public ErrorMessage(int fieldId, String message) {
			id = fieldId;
			this.message = message;
		}
	}
	
	final String PROJECT_PATH_TOKEN = "{$PROJECT_PATH}";
	/**
	 * Regex form of the token for replaceAll, with braces and dollar escaped; the plain token is
	 * used for contains checks.
	 */
	final String PROJECT_PATH_REGEX = "\\{\\$PROJECT_PATH\\}";
	
	final String THIS_TOKEN = "{$THIS}";
	final String THIS_REGEX = "\\{\\$THIS\\}";

    /**
     * txtFields, fieldValues and fieldIDs are parallel lists indexed by field position;
     * errorMessages holds at most one entry per field index.
     */
    private ArrayList<Text> txtFields;
    private ArrayList<String> fieldValues;
    private ArrayList<String> fieldIDs;
    private ArrayList<ErrorMessage> errorMessages;
    
    private DialogTemplate template;
    private ComponentLauncher launcher;
	/**
	 * Set only for fields whose value came from a stored preference, so the last such field
	 * decides; with none it stays false and Launch starts disabled.
	 */
	private boolean exeFound;

    public OptionsDialog(Shell parentShell) {
        super(parentShell);
    }

    public void create(DialogTemplate template) {
        this.template = template;
        
        // The lists must exist before super.create, because super.create builds the dialog area
        // and that fills them.
        txtFields = new ArrayList<Text>();
        fieldValues = new ArrayList<String>();
        fieldIDs = new ArrayList<String>();
        errorMessages = new ArrayList<ErrorMessage>();
        
        super.create();
        getShell().setText(template.shellTitle);
        setTitle(template.title);
        getButton(Dialog.OK).setText("Launch");
        showError();
        // Runs after showError and overrides its result, so Launch starts enabled only when
        // exeFound is true, even with no errors.
        getButton(Dialog.OK).setEnabled(exeFound);       
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Three columns: label, text field, and a picker button or empty filler label.
        GridLayout layout = new GridLayout(3, false);
        container.setLayout(layout);

        createFields(container);

        return area;
    }

    /**
     * Fills the field values from the project preferences, the field's default
     * command or the template value, in that order.
     */
    private void setupFields() {
    	
    	ArrayList<DialogField> fields = template.fields;
    	//Try to enumerate preferences
        IScopeContext projectScope = null;
		IEclipsePreferences projectPreferences = null;
        if (Util.getCurrentProject()!=null) {
        	projectScope = new ProjectScope(Util.getCurrentProject());
        	projectPreferences = projectScope.getNode("com.intel.launchers.main");
        }
        
        for(int i = 0; i<fields.size(); i++) {
        	String value = null;

        	if(projectPreferences!=null) {
        		// Values live in a child node named after the template title, keyed by field id;
        		// "PREF_DEFAULT" marks a missing key.
        		value = projectPreferences.node(template.title).get(fields.get(i).id, "PREF_DEFAULT");
        	}
        	
        	if(value==null || value.equals("PREF_DEFAULT")) {
        		//Try getting field by default code
        		String defaultCommand = template.fields.get(i).defaultCode;
        		if (defaultCommand != null){
                	// Needs the launcher set; a failed command or empty output leaves value unset,
                	// so the template value is used instead.
                	LauncherReturn launcherReturn = launcher.launchApplication(defaultCommand);
                	if(launcherReturn.result && launcherReturn.output != null && !launcherReturn.output.isEmpty()){
                		value=launcherReturn.output;
                	}
        		}
        		
        		if(value==null || value.equals("PREF_DEFAULT")) {
        			value = fields.get(i).value;
                	// E.g. "{$PROJECT_PATH}/bin" with the project at /work/proj becomes
                	// "/work/proj/bin"; quoteReplacement keeps backslashes in Windows paths
                	// literal. Without a project the whole value becomes the filesystem root.
                	if(value.contains(PROJECT_PATH_TOKEN)) {
                        if (Util.getCurrentProject()!=null) {
                        	value=value.replaceAll(PROJECT_PATH_REGEX, Matcher.quoteReplacement(Util.getCurrentProject().getLocation().toOSString()));
                        }
                        else {
                        	value=Path.ROOT.toOSString();
                        }
            		}
        		}
        	}
        	else {
        		try {
        			File exeFile = new File(value);
        			exeFound = exeFile.exists() && exeFile.isFile() && exeFile.canExecute();
        		} catch(Exception exc) {
					exeFound=false;
				}
        	}
        	
        	// Appended in field order so indexes line up with txtFields, which is filled in the
        	// same loop order.
        	fieldValues.add(value);
        	fieldIDs.add(fields.get(i).id);
        }
    }

    private void createFields(Composite container){
        ArrayList<DialogField> fields = template.fields;
        
        setupFields();
        
        for(int i = 0; i<fields.size(); i++){
            // Final copy of the loop index so the listeners below can use it.
            final int fieldIndex = i;

            Label labelFieldName = new Label(container, SWT.NONE);
            labelFieldName.setText(fields.get(i).name);

            GridData dataField = new GridData();
            dataField.grabExcessHorizontalSpace = true;
            dataField.horizontalAlignment = GridData.FILL;

            final Text txtField = new Text(container, SWT.BORDER);
            txtField.setLayoutData(dataField);
            
			String value = fieldValues.get(i);

            txtField.setText(value);
            
            ModifyListener listener = new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    Text source = ((Text)e.getSource());
                    String text = source.getText();
                    String checkCommand = template.fields.get(fieldIndex).check;
                    String error = template.fields.get(fieldIndex).error;
                    if(checkCommand!=null && error!=null){
                    	if(checkCommand.contains(THIS_TOKEN)) {
                    		checkCommand = checkCommand.replaceAll(THIS_REGEX, Matcher.quoteReplacement(ComponentLauncher.quoteArgument(text)));
                    	}
                    	if (!launcher.launchApplication(checkCommand).result) {
                    		// Adds the field's message only once, however many edits fail in a
                    		// row.
                    		boolean found = errorMessages.stream().anyMatch((m)->(m.id==fieldIndex));
                    		if(!found) {
                    			errorMessages.add(new ErrorMessage(fieldIndex, error));
                    		}
                    	}
                    	else {
                    		// A passing check clears this field's message and leaves other fields'
                    		// errors in place.
                    		errorMessages.removeIf((m)->(m.id==fieldIndex));
                    	}
                    	showError();
                    }
                }
            };
            txtField.addModifyListener(listener);
            // Fires the listener once so the initial value is checked before the dialog opens; the
            // OK button does not exist yet, which showError tolerates.
            txtField.notifyListeners(SWT.Modify, new Event());
            txtFields.add(txtField);

            // Captured when the row is built, so pickers open at the initial value, not at the
            // current text.
            String defaultOpenedLocation = value;
            String type = fields.get(i).type;
            if(type!=null && (type.equals(DialogFieldTypes.file_picker.name()) || type.equals(DialogFieldTypes.dir_picker.name()))){
                Button pickerButton = new Button(container, SWT.NONE);
                pickerButton.setText("...");
                pickerButton.addSelectionListener(new SelectionListener(){
                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        String result;
                        if(type.equals(DialogFieldTypes.file_picker.name())){
                            FileDialog dialog = new FileDialog(pickerButton.getShell(), SWT.OPEN);
                            dialog.setText("Select File");
                            String parent=defaultOpenedLocation;
                            final File file=new File(parent);
                            // For an existing file the dialog opens in its folder; any other value
                            // is passed as the folder itself.
                            if(file.isFile()) {
                            	parent=file.getAbsoluteFile().getParent();
                            }

                            dialog.setFilterPath(parent);
                            result = dialog.open();
                            // Cancel leaves the text unchanged; setText below fires the modify
                            // listener and reruns the field's check.
                            if(result == null) return;
                            txtField.setText(result);
                        }else if (type.equals(DialogFieldTypes.dir_picker.name())){
                            DirectoryDialog dialog = new DirectoryDialog(pickerButton.getShell(), SWT.OPEN);
                            dialog.setText("Select Folder");
                            dialog.setFilterPath(defaultOpenedLocation);
                            result = dialog.open();
                            if(result == null) return;
                            txtField.setText(result);
                        }else {
                            System.out.println("Un-enumerated type used in .xml");
                        }
                    }
                });
            }else{
                // Fills the third column so the next field's label starts a new row.
                Label emptyLabel = new Label(container, SWT.NONE);
                emptyLabel.setText("");
            }
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    // save content of the Text fields
    private void saveValues() {
        for (int i = 0; i <txtFields.size(); i++) {
            // Overwrites the initial values by position, so fieldValues ends up holding what the
            // user typed.
            fieldValues.set(i, txtFields.get(i).getText());
        }
    }

    @Override
    protected void okPressed() {
        // Values must be copied before savePreferences reads fieldValues; super.okPressed then
        // closes the dialog.
        saveValues();
        savePreferences(template.title);
        super.okPressed();
    }

    public ArrayList<String> getFieldValues() {
        // Returns the live list; before Launch is pressed it holds the initial values.
        return fieldValues;
    }

    public ArrayList<String> getFieldIDs() {
    	return fieldIDs;
    }
    
    public void setLauncher(ComponentLauncher launcher) {
    	this.launcher = launcher;
    }
    
    private void showError() {
    	final Button ok = getButton(OK);
    	
    	// Joins every field's message, each ending with a newline, into one error header and
    	// disables Launch; with no errors the template message returns and Launch is enabled.
    	if(!errorMessages.isEmpty()) {
    		String message = "";
    		for(ErrorMessage error : errorMessages) {
    			message+=error.message;
    			message+="\n";
    		}
    		setMessage(message, IMessageProvider.ERROR);
            if(ok!=null) {
            	ok.setEnabled(false);
            }
    	} else {
            setMessage(template.message, IMessageProvider.INFORMATION);
            if(ok!=null) {
            	ok.setEnabled(true);
            }
    	}
    }
    
    /**
     * Without a current project nothing is stored; a failed flush is only logged and the dialog
     * still closes.
     */
    private void savePreferences(String nodeName) {
        IScopeContext projectScope = null;
		IEclipsePreferences projectPreferences = null;
        if (Util.getCurrentProject()!=null) {
        	projectScope = new ProjectScope(Util.getCurrentProject());
        	projectPreferences = projectScope.getNode("com.intel.launchers.main");
        }
        else {
        	return;
        }
    	
    	for (int i = 0; i < txtFields.size(); i++) {
    		projectPreferences.node(nodeName).put(fieldIDs.get(i), fieldValues.get(i));
    	}
    	
        try {
			projectPreferences.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
			System.out.println("Could not save project prefernces!");
		}
    }
    
}
