package app.ui2;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import app.archive.ErrorLog;
import app.archive.ModuleRegistry;
import app.archive.PathProcessor;
import app.ui.ColorUtil;
import app.ui.Localizer;

/**
 * Generic dialog to prompt for a file name.
 */
public final class FileNameForm extends Form implements CommandListener, ItemStateListener {
	
	private Object owner;
	
	private Vector/*<String>*/ handlerNames;
	
	private String currentExtension;
	
	private TextField nameField;
	
	private ChoiceGroup handlerChoice;

	/**
	 * Mode 1 lists container sources and any other mode lists file sources. When neither list has
	 * an entry, only a Back command is added and the constructor returns early, so nameField and
	 * currentExtension stay null.
	 */
	public FileNameForm(Object owner, int mode) {
		super("");
		
		setTitle(Localizer.getString(this, 61));
		this.owner = owner;
		
		Enumeration/*<String>*/ list = (mode == 1) ? ModuleRegistry.getContainerSources() : ModuleRegistry.getFileSources();
		
		handlerChoice = new ChoiceGroup(Localizer.getString(this, 78), Choice.EXCLUSIVE);
		
		handlerNames = new Vector();
		
		while (list.hasMoreElements()) {
			
			String moduleName = (String)list.nextElement();
			
			handlerChoice.append(ModuleRegistry.getDescription(moduleName), ModuleRegistry.getImage(moduleName));
			
			handlerNames.addElement(moduleName);
		}
		
		// With no handlers there is no OK command, so commandAction can only reach the cancel
		// branch.
		if (handlerNames.isEmpty()) {

			addCommand(new Command(Localizer.getString(this, 41), Command.BACK, 2));
			
			setCommandListener(this);
			
			return;
		}
		
		handlerChoice.setSelectedIndex(0, true);
		
		// Extension bound to currently selected handler (0)
		currentExtension = ColorUtil.extensionFor(ModuleRegistry.getSpecialType((String)handlerNames.elementAt(0)));
		
		// The default name is ColorUtil.formatTimestamp(-1L) followed by the extension of handler 0, which
		// is the one selected above.
		nameField = new TextField(Localizer.getString(this, 50), 
				new StringBuffer().append(ColorUtil.formatTimestamp(-1L)).append(currentExtension).toString(), 256, TextField.ANY);
		
		append(nameField);
		
		append(handlerChoice);
		
		addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));
		
		addCommand(new Command(Localizer.getString(this, 41), Command.BACK, 2));
		
		setCommandListener(this);
		setItemStateListener(this);
	}

	public final void commandAction(Command cmd, Displayable disp) {
		
		if (cmd.getCommandType() == Command.OK) {
			
			// The typed name is appended directly to MidletInfo.currentPath. If that path exists, a
			// warning shows for 3000 ms and the form stays open.
			String name = new StringBuffer().append(MidletInfo.currentPath).append(nameField.getString()).toString();
			
			if (FileUtil.pathExists(name)) {
				
				MidletInfo.showAlert(Localizer.getString(this, 22), Localizer.getString(this, 51), AlertType.WARNING, 3000, this);
			}
			else {
				
				try { 
				
					// Instantiate selected handler
					PathProcessor handler = (PathProcessor)ModuleRegistry.createModule((String)handlerNames.elementAt(handlerChoice.getSelectedIndex()));
					
					handler.process(name);
				}
				catch (Exception e) {
					
					// On failure the error is logged and this form stays on screen.
					ErrorLog.logError(128, e);
					
					return;
				}
			}
		}
		else {
			
			// Cancelled
			MidletInfo.displayManager.show(owner);
		}
	}
	
	/**
	 * Swaps the extension when the handler changes. Extensions include their dot, because they are
	 * compared with name.substring(i). Example: moving from ".txt" to ".htm" turns "a.txt" into
	 * "a.htm", "a.dat" into "a.dat.htm", and "a" into "a.htm". "a.htm" is left as it is.
	 */
	public final void itemStateChanged(Item item) {
		
		if (item == handlerChoice) {
			
			// Obtain extension bound to selected content handler
			String newExtension = ColorUtil.extensionFor(ModuleRegistry.getSpecialType((String)handlerNames.elementAt(handlerChoice.getSelectedIndex())));
			
			// Check whether name already has an extension
			String name = nameField.getString();
			int i;
			
			// Comparisons ignore case. currentExtension is updated only after the rewrite, so this
			// test always compares against the previous handler's extension.
			if ((i = name.lastIndexOf('.')) >= 0) {
				
				// Check whether extension equals the current extension
				String ext = name.substring(i);
				
				if (ext.equalsIgnoreCase(currentExtension)) {
					
					// Replace current extension
					name = new StringBuffer().append(name.substring(0, i)).append(newExtension).toString();
				}
				else {
					
					// Check whether extension differs from the currently selected handler's extension
					if (! ext.equalsIgnoreCase(newExtension)) {
						
						// Yes; append extension to name
						name = new StringBuffer().append(name).append(newExtension).toString();
					}
				}
			}
			else {
				
				// No extension; append new extension to name
				name = new StringBuffer().append(name).append(newExtension).toString();
			}
			
			// Show result in text box
			nameField.setString(name);
			
			// Update currently selected extension
			currentExtension = newExtension;
		}
	}
}
