/*
 * Renames the selected entry, or starts a bulk rename when Counter.size() is nonzero. In single
 * mode the text field is prefilled with the selected name, and OK calls FileUtil.rename with this
 * form as the progress listener. In bulk mode the field holds a pattern, and OK passes its text
 * unchanged to a new RenameTask through Counter.startOperation. Rename status messages appear in
 * statusItem, and only the status text and cancel flag of the progress interface keep any state.
 */
package app.ui2;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import app.ui.Localizer;
import app.ui.ProgressListener;

public final class RenameForm extends Form implements ProgressListener, CommandListener{
    /**
     * Set and read only through setCancelled and isCancelled.
     */
    private boolean cancelRequested;
    private Object owner;
    private TextField newNameField;
    private StringItem statusItem;  //Show progress/status
	/**
	 * True when selectedPath ended in "/". The slash is removed for editing and added back on OK.
	 */
	private boolean isFolder;
    private String newPath;
	private String originalPath;

	public RenameForm(Object owner) {
		super("");
        this.isFolder = false;
        this.setTitle(Localizer.getString(this, 49));
	    this.owner=owner;
        if(Counter.size() == 0){
            //Single file rename
            this.originalPath = MidletInfo.selectedPath;
            // A folder is recognized by its trailing slash. For example, "docs/" shows as "docs"
            // in the field and sets isFolder.
            if(this.originalPath.endsWith("/")){
            	this.originalPath = this.originalPath.substring(0, this.originalPath.length() - 1);
                this.isFolder = true;
            }
            // Single mode allows names up to 256 characters.
            this.newNameField = new TextField(Localizer.getString(this, 50), this.originalPath, 256, TextField.ANY);
        } else{
            // Bulk mode starts with the pattern "[N].[E]" and allows up to 1024 characters.
            this.newNameField = new TextField(Localizer.getString(this, 226), "[N].[E]", 1024, TextField.ANY);
        }
        this.statusItem = new StringItem(null, null);
        this.append(this.newNameField);
        this.append(this.statusItem);
	   
      	
        this.addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));
        this.addCommand(new Command(Localizer.getString(this, 13), Command.BACK, 1));
        this.setCommandListener(this);
        
        

	}
	/**
	 * These progress callbacks are intentionally empty. Only the status text and cancelRequested flag are
	 * kept.
	 */
	public void setMaximum(int maximum) {
	}
	public void setProgress(int position) {
	}
	public void incrementMaximum(int step) {
	}
	public void addProgress(int step) {
	}
	public void setStatusText(String statusString){
        this.statusItem.setText(statusString);
     }
	/**
	 * Always 1, because this form does not track progress amounts.
	 */
	public int getMaximum() {
		return 1;
	}
	public String getStatusText() {
		return this.statusItem.getText();
	}
	public void setPercentMode(boolean percent) {
	}
	public void setCancelled(boolean cancelRequested){
		this.cancelRequested = cancelRequested;
	}
	public boolean isCancelled() {
		return this.cancelRequested;
	}
	public void commandAction(Command command, Displayable displayable) {
		// Commands are told apart by type, since the two commands are not kept in fields.
		if(command.getCommandType() == Command.BACK){
			MidletInfo.displayManager.show(this.owner);
		} else if(command.getCommandType() == Command.OK){
            if(Counter.size() == 0){
                // Single file rename
                if(isFolder){
                    // Adds the slash back so originalPath and newPath compare alike. For example,
                    // an unchanged "docs" gives "docs/" on both sides, and the form closes without
                    // renaming. The endsWith guard stops repeated OK presses from adding a second
                    // slash.
                    if(!this.originalPath.endsWith("/")){
                        this.originalPath += "/";
                    }
                    newPath = this.newNameField.getString() + "/";
                } else{
                    newPath = this.newNameField.getString();
                }
                // An unchanged name returns to the owner without touching the file system.
                if(newPath.equals(originalPath)){
                    // Path not changed
                	MidletInfo.displayManager.show(this.owner);

                    return;
                }
               // Status message 63 is shown before the existence check.
               this.setStatusText(Localizer.getString(this, 63));
                // If the target name already exists, status 51 replaces the message and the form
                // stays open for another name.
                if(FileUtil.pathExists(MidletInfo.currentPath + newPath)){
                  this.setStatusText(Localizer.getString(this, 51));
                    return;
                }
                // rename gets the full old path but only the new name. On success the browser row
                // is replaced in place rather than reloaded.
                if(FileUtil.rename(MidletInfo.currentPath + originalPath, newPath, this)){
                    MidletInfo.browser.replaceEntry(newPath, MidletInfo.browser.getSelectedIndex());
                	MidletInfo.displayManager.show(this.owner);

                    return;
                } else{
                    // On failure, the alert text depends on whether the original entry is
                    // write-protected. Both alerts last 3000 ms and are given the owner screen.
                    if(FileUtil.isWriteProtected(MidletInfo.currentPath + MidletInfo.selectedPath)){
                    	MidletInfo.showAlert(Localizer.getString(this, 22),
               Localizer.getStringWithArg(this, 52,
                               MidletInfo.currentPath + MidletInfo.selectedPath),AlertType.WARNING, 3000, this.owner);
                    } else{
                    	MidletInfo.showAlert(Localizer.getString(this, 22),
                            Localizer.getStringWithArg(this, 53,
                                    MidletInfo.currentPath + MidletInfo.selectedPath),
                            AlertType.ERROR, 3000, this.owner);
                    }
                }
                
              } else{
                // Bulk rename start
            	
                Counter.startOperation(new RenameTask(newNameField.getString()));
             }
          }
        }
}
