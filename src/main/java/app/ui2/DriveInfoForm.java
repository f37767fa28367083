package app.ui2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.ui.Localizer;

/**
 * Size screen for the storage root of the current path: total, free and used space.
 */
public final class DriveInfoForm extends Form implements CommandListener{
	private Command cancelCommand;
	private Object owner;

	public DriveInfoForm(Object owner) {
		super("");
        this.cancelCommand = new Command(Localizer.getString(this, 41), Command.BACK, 1);
        this.setTitle(Localizer.getString(this, 36));

	    this.owner=owner;
	    // At the roots view the selected entry is the root itself; elsewhere the root is the
	    // current path up to its first '/'.
	    String root;
	    if(MidletInfo.currentPath.length() == 0){
	        root = MidletInfo.selectedPath;
	    } else{
	        // The '/' is kept: "e:/docs/" gives "e:/". A path without '/' gives an empty root.
	        root = MidletInfo.currentPath.substring(0, MidletInfo.currentPath.indexOf('/') + 1);
	    }
        // The maximum size is the text's own length, so the field holds no more than it shows.
        this.append(new TextField(Localizer.getString(this, 160), root, root.length(), TextField.ANY));
        // getTotalSpace returns the root's total size and getFreeSpace its free size. A
        // negative value means not available, and its row is omitted.
        long total = FileUtil.getTotalSpace(root);
        long free = FileUtil.getFreeSpace(root);
        if(total >= 0){
            String totalValue = FileUtil.formatSize(total, true);
            this.append(new TextField(Localizer.getString(this, 161), totalValue, totalValue.length(), TextField.ANY));
        }
        if(free >= 0){
            String freeValue = FileUtil.formatSize(free, true);
            this.append(new TextField(Localizer.getString(this, 162), freeValue, freeValue.length(), TextField.ANY));
        }
        // Used space is derived, so it needs both values: 1000 total and 300 free give 700 used.
        if(total >= 0 && free >= 0){
            String usedValue = FileUtil.formatSize(total - free, true);
            this.append(new TextField(Localizer.getString(this, 163), usedValue, usedValue.length(), TextField.ANY));
        }
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
	}

	public void commandAction(Command cmd, Displayable displayable) {
        if(cmd == this.cancelCommand){
        	// Back only returns to the owner; nothing is kept from this screen.
        	MidletInfo.displayManager.show(this.owner);
        }
    }

}
