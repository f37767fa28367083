package modules.text;

import app.archive.ModuleRegistry;
import app.archive.Options;

import app.ui.Localizer;

import app.ui2.ChoiceMenu;
import app.ui2.MidletInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** 
 * This class manages the text editor options. 
 */
public class TextOptions 
implements Options, CommandListener {

    /** Font style. */
    public static int fontStyle = 0;

    /** Font size. */
    public static int fontSize = Font.SIZE_SMALL;
    /**
     * Stored and restored with the other options but not shown on this form; FontChooserForm edits
     * fonts elsewhere.
     */
    public static int fontFace = Font.FACE_SYSTEM;

    /** Editor flags shown as options. */
    public static boolean showLineBreaks = false;
    public static boolean showCarriageReturns = false;
    public static boolean expandTabs = true;
    
    /** Index of the edit box title: file name, ticker or none. */
    public static int titleMode = 0;

    /** Maximal size of the editor text fields. */
    public static int editReserve = 8192;
    
    /**
     * Persisted but not editable on this form.
     */
    public static boolean writeSignature = true;
    
    public static boolean verticalPaging = false;
    
    // screen shown when options are closed
    private Object returnScreen;
    
    // controls displayed on a form
    private ChoiceGroup optionsGroup;
    /**
     * Its item order (285, 286, 273) matches the stored titleMode index 0..2.
     */
    private ChoiceGroup titleModeGroup;
    private TextField editReserveField;
    
    /**
     * Displays form with options. 
     * 
     * @param parent Screen that will be shown when options are closed. 
     */
    public final void show(final Object parent) {
        
        // set next window
        returnScreen = parent;
        
        // load options
        load();
        
        // create options form
        final Form form = new Form(ModuleRegistry.getDescription(getClass().getName()));
        
        // options choice
        optionsGroup = new ChoiceGroup(Localizer.getString(this, 165),
            ChoiceGroup.MULTIPLE);
        
        // The append order fixes indexes 0..3, which commandAction reads back; reordering must
        // change both.
        optionsGroup.append(Localizer.getString(this, 166), null);
        optionsGroup.setSelectedIndex(0, showLineBreaks);
        
        optionsGroup.append(Localizer.getString(this, 167), null);
        optionsGroup.setSelectedIndex(1, showCarriageReturns);
        
        optionsGroup.append(Localizer.getString(this, 168), null);
        optionsGroup.setSelectedIndex(2, expandTabs);
        
        optionsGroup.append(Localizer.getString(this, 170), null);
        optionsGroup.setSelectedIndex(3, verticalPaging);
        
        // edit box title
        titleModeGroup = new ChoiceGroup(Localizer.getString(this, 284),
            ChoiceGroup.EXCLUSIVE);
        
        titleModeGroup.append(Localizer.getString(this, 285), null);
        titleModeGroup.append(Localizer.getString(this, 286), null);
        titleModeGroup.append(Localizer.getString(this, 273), null);
        // A stored titleMode outside 0..2 makes setSelectedIndex throw IndexOutOfBoundsException.
        titleModeGroup.setSelectedIndex(titleMode, true);
        
        // edit reserve
        editReserveField = new TextField(Localizer.getString(this, 308),
            Integer.toString(editReserve), 20, TextField.NUMERIC);

        // append elements to form
        form.append(optionsGroup);
        form.append(titleModeGroup);
        form.append(editReserveField);
        
        form.addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));
        form.addCommand(new Command(Localizer.getString(this, 41), Command.BACK, 2));
        form.setCommandListener(this);
        
        MidletInfo.displayManager.show(form);
    }

    /** 
     * Stores options or just switches to previous screen. 
     *
     * @param command Command selected by the user. 
     * @param screen Screen that issue the command. 
     */
    public void commandAction(final Command command, final Displayable screen) {
        
        // store settings
        if (command.getCommandType() == Command.OK) {
            showLineBreaks = optionsGroup.isSelected(0);
            showCarriageReturns = optionsGroup.isSelected(1);
            expandTabs = optionsGroup.isSelected(2);
            verticalPaging = optionsGroup.isSelected(3);
            titleMode = titleModeGroup.getSelectedIndex();
            try {
                editReserve = Integer.parseInt(editReserveField.getString());
            } catch (NumberFormatException e) {
                // An empty field keeps the size it had.
            }

            // enforce minimal edit reserve
            if (editReserve < 1024) {
                // Values below 1024, including 0 and negatives, become 1024; no upper limit is
                // applied.
                editReserve = 1024;
            }

            save();            
        }
        
        MidletInfo.displayManager.show(returnScreen);
    }
    
    /** 
     * Loads options. 
     */
    public final void load() {

        try {
            
            // read stored options
            final byte[] buffer =
                ModuleRegistry.readRecord(getClass().getName());
            
            // A missing or empty record keeps the field defaults.
            if (buffer == null || buffer.length == 0) {
                return;
            }
            
            final DataInputStream input =
                new DataInputStream(new ByteArrayInputStream(buffer));

            final int version = input.readInt();
            
            // Records of another version are ignored whole, so the field order below must match
            // save exactly for version 1.
            if (version != 1) {
                input.close();
                return;
            }
            
            fontStyle = input.readInt();
            fontSize = input.readInt();
            fontFace = input.readInt();
            
            showLineBreaks = input.readBoolean();
            showCarriageReturns = input.readBoolean();
            expandTabs = input.readBoolean();
            titleMode = input.readInt();
            editReserve = input.readInt();
            writeSignature = input.readBoolean();
            verticalPaging = input.readBoolean();
            // Key code groups come last; a record that ends early throws EOFException and keeps
            // the fields read so far.
            ChoiceMenu.readValues(TextEditor.keyCodeGroups, input);
            input.close();


        } catch (Exception e) {
            // Any read failure is only printed; fields already read keep their new values.
            e.printStackTrace();
        }
    }
    
    /** 
     * Stores options. 
     */
    public final void save() {

        try {            
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final DataOutputStream output = new DataOutputStream(buffer);
            // Format version 1; any change to field order or types needs a new version and a
            // matching change in load.
            output.writeInt(1);
            output.writeInt(fontStyle);
            output.writeInt(fontSize);
            output.writeInt(fontFace);
            output.writeBoolean(showLineBreaks);
            output.writeBoolean(showCarriageReturns);
            output.writeBoolean(expandTabs);
            output.writeInt(titleMode);
            output.writeInt(editReserve);
            output.writeBoolean(writeSignature);
            output.writeBoolean(verticalPaging);
            ChoiceMenu.writeValues(TextEditor.keyCodeGroups, output);
            final byte[] options = buffer.toByteArray();
            // toByteArray is taken before close, and nothing is buffered in DataOutputStream, so
            // the bytes are complete.
            output.close();
            ModuleRegistry.writeRecord(getClass().getName(), options);
         } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
