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

    /** Index of the font size. */
    public static int fontSizeIndex = 0;

    /** Font size. */
    public static int fontSize = Font.SIZE_SMALL;
    /**
     * Stored and restored with the other options but not shown on this form; FontChooserForm edits
     * fonts elsewhere.
     */
    public static int fontFace = Font.FACE_SYSTEM;

    /** Editor flags shown as options. */
    public static boolean wrapLines = false;
    public static boolean showNumbers = false;
    public static boolean autoIndent = true;
    
    /** Index of the selected line ending. */
    public static int lineEnding = 0;

    /** Maximal size of the editor text fields. */
    public static int bufferSize = 8192;
    
    /**
     * Persisted but not editable on this form.
     */
    public static boolean keepHistory = true;
    
    public static boolean lockScreen = false;
    
    // screen shown when options are closed
    private Object returnScreen;
    
    // controls displayed on a form
    private ChoiceGroup optionsGroup;
    /**
     * Its item order (285, 286, 273) matches the stored lineEnding index 0..2.
     */
    private ChoiceGroup lineEndingGroup;
    private TextField bufferSizeField;
    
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
        optionsGroup.setSelectedIndex(0, wrapLines);
        
        optionsGroup.append(Localizer.getString(this, 167), null);
        optionsGroup.setSelectedIndex(1, showNumbers);
        
        optionsGroup.append(Localizer.getString(this, 168), null);
        optionsGroup.setSelectedIndex(2, autoIndent);
        
        optionsGroup.append(Localizer.getString(this, 170), null);
        optionsGroup.setSelectedIndex(3, lockScreen);
        
        // line endings
        lineEndingGroup = new ChoiceGroup(Localizer.getString(this, 284),
            ChoiceGroup.EXCLUSIVE);
        
        lineEndingGroup.append(Localizer.getString(this, 285), null);
        lineEndingGroup.append(Localizer.getString(this, 286), null);
        lineEndingGroup.append(Localizer.getString(this, 273), null);
        // A stored lineEnding outside 0..2 makes setSelectedIndex throw IndexOutOfBoundsException.
        lineEndingGroup.setSelectedIndex(lineEnding, true);
        
        // buffer size
        bufferSizeField = new TextField(Localizer.getString(this, 308),
            Integer.toString(bufferSize), 20, TextField.NUMERIC);

        // append elements to form
        form.append(optionsGroup);
        form.append(lineEndingGroup);
        form.append(bufferSizeField);
        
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
            wrapLines = optionsGroup.isSelected(0);
            showNumbers = optionsGroup.isSelected(1);
            autoIndent = optionsGroup.isSelected(2);
            lockScreen = optionsGroup.isSelected(3);
            lineEnding = lineEndingGroup.getSelectedIndex();
            try {
                bufferSize = Integer.parseInt(bufferSizeField.getString());
            } catch (NumberFormatException e) {
                // An empty field keeps the size it had.
            }

            // enforce minimal buffer size
            if (bufferSize < 1024) {
                // Values below 1024, including 0 and negatives, become 1024; no upper limit is
                // applied.
                bufferSize = 1024;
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
            
            fontSizeIndex = input.readInt();
            fontSize = input.readInt();
            fontFace = input.readInt();
            
            wrapLines = input.readBoolean();
            showNumbers = input.readBoolean();
            autoIndent = input.readBoolean();
            lineEnding = input.readInt();
            bufferSize = input.readInt();
            keepHistory = input.readBoolean();
            lockScreen = input.readBoolean();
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
            output.writeInt(fontSizeIndex);
            output.writeInt(fontSize);
            output.writeInt(fontFace);
            output.writeBoolean(wrapLines);
            output.writeBoolean(showNumbers);
            output.writeBoolean(autoIndent);
            output.writeInt(lineEnding);
            output.writeInt(bufferSize);
            output.writeBoolean(keepHistory);
            output.writeBoolean(lockScreen);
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
