/*
 * Shows details of the entry selected in the browser and lets the user change its read-only and
 * hidden flags. The constructor builds the full path from MidletInfo.currentPath and
 * MidletInfo.selectedPath. It then asks FileUtil for the entry's type, size, packed size,
 * modification time and, for folders, entry counts, and adds size, packed size and date fields
 * only when the query returns a usable value. commandAction writes back any changed attributes,
 * reloads the browser's info for the selected row and returns to the owner screen.
 */
package app.ui2;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.ui.ColorUtil;
import app.ui.Localizer;

public final class FileInfoForm extends Form implements CommandListener{
	private Command saveCommand;
	private Command cancelCommand;
    private ChoiceGroup attributeGroup;
	
	/**
	 * Screen shown again when the form closes through either command.
	 */
	private Object owner;
	/**
	 * Snapshot of the read-only flag when the form opened. commandAction compares it with the
	 * checkbox, so nothing is written when neither box changed.
	 */
	private boolean wasReadOnly;
	/**
	 * Full path of the described entry, built once in the constructor and used for every query and
	 * write.
	 */
	private String filePath;
	private boolean wasHidden;
	
	public FileInfoForm(Object owner) {
		super("");
        this.saveCommand = new Command(Localizer.getString(this, 40), Command.OK, 1);
        this.cancelCommand = new Command(Localizer.getString(this, 41), Command.BACK, 1);
        this.setTitle(Localizer.getString(this, 43));

	    this.owner=owner;
	    this.filePath = MidletInfo.currentPath;
	    // When the current path is "fav:/", that prefix is dropped, so filePath holds only
	    // selectedPath.
	    if("fav:/".equals(filePath)){
	        this.filePath = "";
	    }
	    // When the selection is "..", nothing is appended, so the form describes the current
	    // folder itself.
	    if(!MidletInfo.selectedPath.equalsIgnoreCase("..")){
	        this.filePath += MidletInfo.selectedPath;
	    }
        boolean isFolder;
        // The assignment inside the test keeps the result for the label choice here and for the
        // entry count further down.
        if(isFolder = FileUtil.isDirectory(this.filePath)){
            // The field's maximum size is the path length, so the full path fits exactly.
            this.append(new TextField(Localizer.getString(this, 44), this.filePath, this.filePath.length(), TextField.ANY));
        } else{
            this.append(new TextField(Localizer.getString(this, 45), this.filePath, this.filePath.length(), TextField.ANY));
        }
        long size;
        // getSize is tried with true first and retried with false when that gives a negative
        // value. If both results are negative, no size field is added.
        if((size = FileUtil.getSize(this.filePath, true)) < 0){
            size = FileUtil.getSize(this.filePath, false); 
        }
        if(size >= 0){
            String sizeValue = FileUtil.formatSize(size, true);
            this.append(new TextField(Localizer.getString(this, 46), sizeValue, sizeValue.length(), TextField.ANY));
        }
        long packedSize;
        if((packedSize = FileUtil.getPackedSize(this.filePath)) >= 0){
            String packedSizeValue = FileUtil.formatSize(packedSize, true);
            this.append(new TextField(Localizer.getString(this, 103), packedSizeValue, packedSizeValue.length(), TextField.ANY));
        }
        long lastModified;
        // Only a strictly positive time is shown; zero or less adds no date field.
        if((lastModified = FileUtil.getModifiedTime(this.filePath)) > 0){
            String fileDate = ColorUtil.formatDate(lastModified, false);
            this.append(new TextField(Localizer.getString(this, 48), fileDate, fileDate.length(), TextField.ANY));
        }
        if(isFolder){
            // entryCount[0] and entryCount[1] fill the two arguments of message 159.
            // Settings.showHidden is passed so the counts follow the hidden-file preference.
            int[] entryCount = FileUtil.countEntries(this.filePath, Settings.showHidden);
            String countValue = Localizer.getStringWithArgs(this, 159, new String[]{
            		Integer.toString(entryCount[0]),
            		Integer.toString(entryCount[1])
            });
            this.append(new TextField(Localizer.getString(this, 158), countValue, countValue.length(), TextField.ANY));
        }
        
        // The attribute group exists only for a real entry. For ".." it stays null and Save is
        // never added, so the save branch of commandAction cannot reach a null group.
        if(!MidletInfo.selectedPath.equalsIgnoreCase("..")){
            this.attributeGroup = new ChoiceGroup(Localizer.getString(this, 47), ChoiceGroup.MULTIPLE);
            this.attributeGroup.append(Localizer.getString(this, 156), null);
            this.wasReadOnly = FileUtil.isWriteProtected(filePath);
            this.attributeGroup.setSelectedIndex(0, this.wasReadOnly);
            this.attributeGroup.append(Localizer.getString(this, 157), null);
            this.wasHidden = FileUtil.isHidden(this.filePath);
            this.attributeGroup.setSelectedIndex(1, this.wasHidden);
            this.append(this.attributeGroup);
        }
        
        if(this.attributeGroup != null){
            this.addCommand(saveCommand);
        }
        this.addCommand(cancelCommand);
        this.setCommandListener(this);

	}

	public void commandAction(Command cmd, Displayable displayable) {
        if(cmd == this.saveCommand){
            // If either checkbox differs from its snapshot, both attributes are written, not only
            // the one that changed.
            if(this.wasReadOnly != this.attributeGroup.isSelected(0) || this.wasHidden != this.attributeGroup.isSelected(1)){
                // Attributes changed
                FileUtil.setWriteProtected(this.filePath, this.attributeGroup.isSelected(0));
                FileUtil.setHidden(this.filePath, this.attributeGroup.isSelected(1));
                
                // Reloads the selected row's info so the browser shows the new flags.
                MidletInfo.browser.loadEntryInfo(MidletInfo.browser.getSelectedIndex());
            }
            MidletInfo.displayManager.show(this.owner);
            
        } else if(cmd == this.cancelCommand){
        	MidletInfo.displayManager.show(this.owner);
        }
    }

}
