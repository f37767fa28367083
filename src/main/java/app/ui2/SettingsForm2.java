/*
 * Shows every application preference as one form of choice groups and text fields, each set from a
 * static Settings field, plus a separate implicit List of enabled modules. On Save, commandAction
 * copies each control back into Settings using the same indices used to build it. It pushes some
 * values into live components (vibration, memory monitor, archive charset, style, language,
 * backlight), then persists everything with Settings.saveSettings. Afterwards it shows a message
 * over the browser, or ends the application if the one-time hint alert was shown. itemStateChanged
 * shows that hint when the language or larger-font choices change, and opens the color list when
 * the last style entry is picked. One listener serves both the form and the module list.
 */
package app.ui2;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import app.archive.Options;
import app.archive.DisplayCanvas;
import app.archive.ErrorLog;
import app.archive.ModuleRegistry;
import app.ui.CharEncoder;
import app.ui.ColorUtil;
import app.ui.Localizer;

public final class SettingsForm2
extends Form implements CommandListener, ItemStateListener{
	/**
	 * In every MULTIPLE group, entry i stands for one boolean in Settings. commandAction reads the
	 * same indices, so adding or reordering an entry means changing both places.
	 */
	private ChoiceGroup behaviorGroup;
	private ChoiceGroup sortModeGroup;
	private ChoiceGroup sortOptionsGroup;
	private ChoiceGroup styleGroup;
	private ChoiceGroup fullPathsGroup;
	private ChoiceGroup uiLanguageGroup;
	private ChoiceGroup displayOptionsGroup;
	private ChoiceGroup archiveEncodingGroup;
	/**
	 * DECIMAL field, parsed as a float on save.
	 */
	private TextField animationSpeedField;
	private TextField keyVibrationField;
	private TextField monitorIntervalField;
	private TextField gcThresholdField;
	private ChoiceGroup backlightGroup;
	private ChoiceGroup largerFontsGroup;
	
	private Object owner;
	/**
	 * Becomes true once the hint alert is shown. It also decides whether Save ends the
	 * application.
	 */
	private boolean alerted;
	/**
	 * Holds the module keys in the same order as the entries of moduleList, so a list index
	 * picks out its key.
	 */
	private Vector moduleKeys;  //String
    
	/**
	 * Separate screen with one entry per enabled module, opened by modulesCommand.
	 */
	private List moduleList;
	
	/**
	 * Shared by the form and moduleList.
	 */
	private Command backCommand;
	
	private Command saveCommand;
	private Command modulesCommand;

	public SettingsForm2(Object owner) {
		super("");
		this.setTitle(Localizer.getString(this, 38));
		// Each new form starts without the hint having been shown.
		this.alerted = false;
	    this.owner=owner;
	    // Twelve entries, indices 0 to 11. Each one is selected right after it is appended,
	    // because setSelectedIndex needs the entry to exist.
	    this.displayOptionsGroup = new ChoiceGroup(Localizer.getString(SettingsForm2.this, 55), ChoiceGroup.MULTIPLE);
	    this.displayOptionsGroup.append(Localizer.getString(SettingsForm2.this, 110), null);
        this.displayOptionsGroup.setSelectedIndex(0, Settings.useSimpleGraphics);
        
        this.displayOptionsGroup.append(Localizer.getString(SettingsForm2.this, 59), null);
        this.displayOptionsGroup.setSelectedIndex(1, Settings.alertSounds);
        
          this.displayOptionsGroup.append(Localizer.getString(SettingsForm2.this, 200), null);
          this.displayOptionsGroup.setSelectedIndex(2, Settings.hideWaitScreen);
          
          this.displayOptionsGroup.append(Localizer.getString(SettingsForm2.this, 221), null);
          this.displayOptionsGroup.setSelectedIndex(3, Settings.outlineCursor);
          
          this.displayOptionsGroup.append(Localizer.getString(SettingsForm2.this, 245), null);
          this.displayOptionsGroup.setSelectedIndex(4, Settings.numberKeysInMenu);
          
          this.displayOptionsGroup.append(Localizer.getString(SettingsForm2.this, 57), null);
          this.displayOptionsGroup.setSelectedIndex(5, Settings.softKeysSwapped);
          
          this.displayOptionsGroup.append(Localizer.getString(SettingsForm2.this, 260), null);
          this.displayOptionsGroup.setSelectedIndex(6, Settings.statusInFooter);
          
          this.displayOptionsGroup.append(Localizer.getString(SettingsForm2.this, 246), null);
          this.displayOptionsGroup.setSelectedIndex(7, Settings.useTouchMode);
          
          this.displayOptionsGroup.append(Localizer.getString(SettingsForm2.this, 256), null);
          this.displayOptionsGroup.setSelectedIndex(8, Settings.fullMenu);
          
          this.displayOptionsGroup.append(Localizer.getString(SettingsForm2.this, 306), null);
          this.displayOptionsGroup.setSelectedIndex(9, Settings.smoothGradients);
          
          this.displayOptionsGroup.append(Localizer.getString(SettingsForm2.this, 307), null);
          this.displayOptionsGroup.setSelectedIndex(10, Settings.translucentGradients);
          
          this.displayOptionsGroup.append(Localizer.getString(SettingsForm2.this, 332), null);
          this.displayOptionsGroup.setSelectedIndex(11, Settings.backAtDrivesExits);
          
          // Full paths group
          this.fullPathsGroup = new ChoiceGroup(Localizer.getString(SettingsForm2.this, 309), ChoiceGroup.MULTIPLE);
          // Two entries, read back as indices 0 and 1 on save.
          this.fullPathsGroup.append(Localizer.getString(SettingsForm2.this, 310), null);
          this.fullPathsGroup.setSelectedIndex(0, Settings.fullPathsInClipboard);
          
          this.fullPathsGroup.append(Localizer.getString(SettingsForm2.this, 311), null);
          this.fullPathsGroup.setSelectedIndex(1, Settings.fullPathsInFavorites);

        // Larger fonts group
          
          this.largerFontsGroup = new ChoiceGroup(Localizer.getString(this, 329), ChoiceGroup.MULTIPLE);
          
          // Two entries, the list font at 0 and the other fonts at 1. Changing either one triggers
          // the hint alert.
          this.largerFontsGroup.append(Localizer.getString(this, 330), null);
          this.largerFontsGroup.setSelectedIndex(0, Settings.largerListFont);
          
          this.largerFontsGroup.append(Localizer.getString(SettingsForm2.this, 331), null);
          this.largerFontsGroup.setSelectedIndex(1, Settings.largerOtherFonts);
          
          // Backlight group
          this.backlightGroup = new ChoiceGroup(Localizer.getString(SettingsForm2.this, 267), ChoiceGroup.EXCLUSIVE);
          // Three exclusive entries; the selected index is stored as backlightMode.
          this.backlightGroup.append(Localizer.getString(SettingsForm2.this, 273), null);
          this.backlightGroup.append(Localizer.getString(SettingsForm2.this, 274), null);
          this.backlightGroup.append(Localizer.getString(SettingsForm2.this, 275), null);
          // backlightMode is used directly as an index, so it must lie in 0..2 or setSelectedIndex
          // throws.
          this.backlightGroup.setSelectedIndex(Settings.backlightMode, true);
          
          // behavior group
          this.behaviorGroup = new ChoiceGroup(Localizer.getString(SettingsForm2.this, 56), ChoiceGroup.MULTIPLE);
          // Six entries, indices 0 to 5. Index 0 is showHidden, which also controls entry counts
          // in the file info form.
          this.behaviorGroup.append(Localizer.getString(SettingsForm2.this, 54), null);
          this.behaviorGroup.setSelectedIndex(0, Settings.showHidden);
            
            this.behaviorGroup.append(Localizer.getString(SettingsForm2.this, 153), null);
            this.behaviorGroup.setSelectedIndex(1, Settings.readAttributes);
            
              
              this.behaviorGroup.append(Localizer.getString(SettingsForm2.this, 154), null);
              this.behaviorGroup.setSelectedIndex(2, Settings.checkFolders);
              
              this.behaviorGroup.append(Localizer.getString(SettingsForm2.this, 91), null);
              this.behaviorGroup.setSelectedIndex(3, Settings.openUnknownAsText);
             
             this.behaviorGroup.append(Localizer.getString(SettingsForm2.this, 238), null);
             this.behaviorGroup.setSelectedIndex(4, Settings.restoreWindows);
            
            this.behaviorGroup.append(Localizer.getString(SettingsForm2.this, 328), null);
            this.behaviorGroup.setSelectedIndex(5, Settings.fastEncodingTables);
            
            
            // Sort by group
            this.sortModeGroup = new ChoiceGroup(Localizer.getString(SettingsForm2.this, 155), ChoiceGroup.EXCLUSIVE);
            // Five exclusive entries; the selected index becomes sortMode on save.
            this.sortModeGroup.append(Localizer.getString(SettingsForm2.this, 248), null);
            this.sortModeGroup.append(Localizer.getString(SettingsForm2.this, 249), null);
            this.sortModeGroup.append(Localizer.getString(SettingsForm2.this, 250), null);
            this.sortModeGroup.append(Localizer.getString(SettingsForm2.this, 251), null);
            this.sortModeGroup.append(Localizer.getString(SettingsForm2.this, 252), null);
            // sortMode must lie in 0..4, one per appended entry.
            this.sortModeGroup.setSelectedIndex(Settings.sortMode, true);
            
            // Sort options group
            this.sortOptionsGroup = new ChoiceGroup(Localizer.getString(SettingsForm2.this, 253), ChoiceGroup.MULTIPLE);
            // Two entries: descending order at 0, ignore case at 1.
            this.sortOptionsGroup.append(Localizer.getString(SettingsForm2.this, 254), null);
            this.sortOptionsGroup.setSelectedIndex(0, Settings.sortDescending);
            this.sortOptionsGroup.append(Localizer.getString(SettingsForm2.this, 247), null);
            this.sortOptionsGroup.setSelectedIndex(1, Settings.sortIgnoreCase);
           
            // Animation speed field
            this.animationSpeedField = new TextField(Localizer.getString(SettingsForm2.this, 304), Float.toString(Settings.animationSpeedFactor),20, TextField.DECIMAL);
            
            // This field shows keyVibrationMillis. With a limit of 3 NUMERIC characters it holds at
            // most 999.
            this.keyVibrationField = new TextField(Localizer.getString(SettingsForm2.this, 102), Integer.toString(Settings.keyVibrationMillis), 3, TextField.NUMERIC);

            // This field shows monitorIntervalMillis (at most 4 digits), and the next one shows gcThresholdPercent
            // (at most 3 digits). On save they are written back in the same pairing.
            this.monitorIntervalField = new TextField(Localizer.getString(SettingsForm2.this, 295), Integer.toString(Settings.monitorIntervalMillis), 4, TextField.NUMERIC);
            this.gcThresholdField = new TextField(Localizer.getString(SettingsForm2.this, 296), Integer.toString(Settings.gcThresholdPercent), 3, TextField.NUMERIC);
            // Style group; its last entry stands for "none" (-1)
            this.styleGroup = new ChoiceGroup(Localizer.getString(SettingsForm2.this, 152), ChoiceGroup.EXCLUSIVE);
            // Entry i is style i, so styleIndex works as the style index. The extra entry
            // appended after the loop stands for -1.
            for(int i = 0; i < ThemeLoader.styleNames.length; i++){
            	// One entry per style name, in array order.
            	this.styleGroup.append(ThemeLoader.styleNames[i], null);
            }
            this.styleGroup.append(Localizer.getString(SettingsForm2.this, 203), null);
            // A value of -1 selects the extra last entry. For example, with three style names the
            // styles are entries 0 to 2 and the "none" entry is 3.
            if(Settings.styleIndex == -1){
            	this.styleGroup.setSelectedIndex(this.styleGroup.size() - 1, true);
            } else{
            	this.styleGroup.setSelectedIndex(Settings.styleIndex, true);
            }
            
            // Language group
            this.uiLanguageGroup = new ChoiceGroup(Localizer.getString(SettingsForm2.this, 151), ChoiceGroup.EXCLUSIVE);
            // languageValues supplies the labels and languageKeys the matching keys at the same
            // index, so languageKeys must be at least as long as languageValues.
            for(int i = 0; i < Localizer.languageValues.length; i++){
                this.uiLanguageGroup.append(Localizer.languageValues[i], null);
                // Selects the entry whose key equals languageKey. If no key matches, the group keeps
                // its default selection.
                this.uiLanguageGroup.setSelectedIndex(i, Settings.languageKey.equals(Localizer.languageKeys[i]));
            }
            
            // Charset group; entry 0 is UTF-8, stored as -1
            this.archiveEncodingGroup = new ChoiceGroup(Localizer.getString(SettingsForm2.this, 236), ChoiceGroup.EXCLUSIVE);
            // The UTF-8 entry is always index 0, so every CharEncoder label moves up by one.
            this.archiveEncodingGroup.append("Unicode UTF-8", null);
            for(int i = 0; i < CharEncoder.encodingLabels.length; i++){
                this.archiveEncodingGroup.append(CharEncoder.encodingLabels[i], null);
            }
            if(Settings.archiveEncoding == -1){
                this.archiveEncodingGroup.setSelectedIndex(0, true);
            } else{
                // The group index is archiveEncoding + 1. For example, archiveEncoding 2 selects entry
                // 3.
                this.archiveEncodingGroup.setSelectedIndex(Settings.archiveEncoding + 1, true);
            }
            
            // Append UI language group
            this.append(this.uiLanguageGroup);
            
            // Append behavior group
            this.append(this.behaviorGroup);
            
            // Append sort by group
            this.append(this.sortModeGroup);
            
            // Append sort options group
            this.append(this.sortOptionsGroup);
            
            // Append display options
            this.append(this.displayOptionsGroup);
            
            // Append full paths group
            this.append(this.fullPathsGroup);
            
            // append larger fonts group
            this.append(this.largerFontsGroup);
            
            // Append backlight group
            this.append(this.backlightGroup);
            
            // Append style group
            this.append(this.styleGroup);
            
            // Append animation speed field
            this.append(this.animationSpeedField);
            
            // The vibration field comes right after the animation speed field.
            this.append(this.keyVibrationField);
            
            // Append charset group
            this.append(this.archiveEncodingGroup);
            
            // The monitor interval and GC threshold fields close the form.
            this.append(this.monitorIntervalField);
            this.append(this.gcThresholdField);
            
            // Add commands
            this.addCommand(this.saveCommand = new Command(Localizer.getString(SettingsForm2.this, 40),
            		Command.OK, 1));
          
 
            // Save and Modules are both OK commands. Priority 1 places Save ahead of Modules.
            this.addCommand(this.modulesCommand = new Command(Localizer.getString(SettingsForm2.this, 279),
            		Command.OK, 2));
            // backCommand is also added to moduleList, so commandAction uses the screen argument
            // to tell the two uses apart.
            this.addCommand(this.backCommand = new Command(Localizer.getString(SettingsForm2.this, 13), Command.BACK, 3));
            
            this.setCommandListener(SettingsForm2.this);
            // Lets itemStateChanged react to language, font and style changes before Save is
            // pressed.
            this.setItemStateListener(this);
            
            // Capacity 10 is only a starting size; the Vector grows when more modules are enabled.
            this.moduleKeys = new Vector(10);
            this.moduleList = new List(Localizer.getString(SettingsForm2.this, 279), List.IMPLICIT);

            // For each enabled module, the key goes into moduleKeys and its description into
            // moduleList at the same index.
            for(Enumeration e = ModuleRegistry.getEnabledModules(); e.hasMoreElements(); ){
            	String k = (String)e.nextElement();
            	this.moduleKeys.addElement(k);
            	this.moduleList.append(ModuleRegistry.getDescription(k), null);
             }
           
            // The list also gets its implicit SELECT_COMMAND; backCommand is its only added
            // command.
            this.moduleList.addCommand(backCommand);
            this.moduleList.setCommandListener(this);

	}
	public final void commandAction(Command command, Displayable screen) {
		// This listener serves both this form and moduleList.
		if(screen == this){
			// Each branch compares against the stored Command objects.
			if(command == this.saveCommand){
                // Save preferences
				
                Settings.useSimpleGraphics = this.displayOptionsGroup.isSelected(0);
                Settings.alertSounds = this.displayOptionsGroup.isSelected(1);
                Settings.hideWaitScreen = this.displayOptionsGroup.isSelected(2);
                Settings.outlineCursor = this.displayOptionsGroup.isSelected(3);
                Settings.numberKeysInMenu = this.displayOptionsGroup.isSelected(4);
                Settings.softKeysSwapped = this.displayOptionsGroup.isSelected(5);
                Settings.statusInFooter = this.displayOptionsGroup.isSelected(6);
                Settings.useTouchMode = this.displayOptionsGroup.isSelected(7);
                Settings.fullMenu = this.displayOptionsGroup.isSelected(8);
                Settings.smoothGradients = this.displayOptionsGroup.isSelected(9);
                Settings.translucentGradients = this.displayOptionsGroup.isSelected(10);
                Settings.backAtDrivesExits = this.displayOptionsGroup.isSelected(11);
                Settings.fullPathsInClipboard = this.fullPathsGroup.isSelected(0);
                Settings.fullPathsInFavorites = this.fullPathsGroup.isSelected(1);
                Settings.largerListFont = this.largerFontsGroup.isSelected(0);  
                Settings.largerOtherFonts = this.largerFontsGroup.isSelected(1);  
                // The exclusive group's index is stored unchanged, in the range 0 to 2.
                Settings.backlightMode = this.backlightGroup.getSelectedIndex();
                // An empty or unreadable number field keeps the value the setting had.
                DisplayCanvas.setVibrateMillis(Settings.keyVibrationMillis = ColorUtil.parseInt(this.keyVibrationField.getString(), Settings.keyVibrationMillis));
                Settings.animationSpeedFactor = ColorUtil.parseFloat(this.animationSpeedField.getString(), Settings.animationSpeedFactor);
                Settings.monitorIntervalMillis = ColorUtil.parseInt(this.monitorIntervalField.getString(), Settings.monitorIntervalMillis);
                Settings.gcThresholdPercent = ColorUtil.parseInt(this.gcThresholdField.getString(), Settings.gcThresholdPercent);
                // The running memory monitor receives the new interval and threshold at once, not
                // only after a restart.
                MidletInfo.memoryMonitor.setInterval(Settings.monitorIntervalMillis);
                MidletInfo.memoryMonitor.setGcThreshold(Settings.gcThresholdPercent);
                
                // This reverses the constructor's mapping: entry 0 becomes -1, and any other entry
                // loses one. For example, entry 3 becomes 2.
                if(this.archiveEncodingGroup.getSelectedIndex() == 0){
                    Settings.archiveEncoding = -1;
                } else{
                    Settings.archiveEncoding = this.archiveEncodingGroup.getSelectedIndex() - 1;
                }
                // The archive charset takes effect immediately for CharEncoder.
                CharEncoder.archiveCharset = Settings.archiveEncoding;

                Settings.showHidden = this.behaviorGroup.isSelected(0);
                Settings.readAttributes = this.behaviorGroup.isSelected(1);
                Settings.checkFolders = this.behaviorGroup.isSelected(2);
                Settings.openUnknownAsText = this.behaviorGroup.isSelected(3);
                Settings.restoreWindows = this.behaviorGroup.isSelected(4);
                Settings.fastEncodingTables = this.behaviorGroup.isSelected(5);
                // The index, 0 to 4, is stored directly as sortMode.
                Settings.sortMode = this.sortModeGroup.getSelectedIndex();
                Settings.sortDescending = this.sortOptionsGroup.isSelected(0);
                Settings.sortIgnoreCase = this.sortOptionsGroup.isSelected(1);
                
                // Style section
                Settings.styleIndex = this.styleGroup.getSelectedIndex();
                if(Settings.styleIndex == this.styleGroup.size() - 1){
                	Settings.styleIndex = -1;
                }else {
                	try {
                	if (ThemeLoader.loadStyle(Settings.styleIndex)) {
                		MidletInfo.browser.refreshList();
                	}
                	} catch (Exception e) {
                		ErrorLog.logError(49, e);
                	}
                }
                // Load the selected language
                try{
                    // languageKey is assigned only after setLanguage succeeds. If it fails,
                    // languageKey still holds the previous language, and the catch block restores
                    // that language.
                    Localizer.setLanguage(Localizer.languageKeys[this.uiLanguageGroup.getSelectedIndex()]);
                    
                    // Save as default language
                    Settings.languageKey = Localizer.languageCode;
               } catch(Exception ex){
            	   // After logging code 50, the previous language is loaded again. A failure there
            	   // is ignored so the rest of the save still runs.
            	   ErrorLog.logError(50, ex);
                   try{
                       Localizer.setLanguage(Settings.languageKey);
                   } catch(Exception ex2){
                   }
                }
                
                // Applies the backlightMode just stored.
                MidletInfo.updateBacklight(false);  
                
                // Save preferences
                Settings.saveSettings();
                
                // Without the hint, a message is shown over the browser with selectedPath. If a
                // language or larger-font change showed the hint, the application ends right after
                // saving.
                if(!this.alerted){
                WaitCanvas.showMessage(MidletInfo.browser, MidletInfo.selectedPath);
                }else{
                	MidletInfo.destroyApp();

                }
            } else if(command == this.modulesCommand){
            	// Opens the module list; the form keeps its unsaved control states.
            	MidletInfo.displayManager.show(this.moduleList);
            }  else if(command == this.backCommand){
            	// Returning without Save leaves every Settings field unchanged.
            	MidletInfo.displayManager.show(owner);
            	
            }
        } else if(screen == this.moduleList){
            // SELECT_COMMAND comes from picking a row. The row index selects the key in
            // moduleKeys, and the created module is cast to Options and shown with moduleList
            // passed in.
            if(command == List.SELECT_COMMAND){
                ((Options)ModuleRegistry.createModule((String)this.moduleKeys.elementAt(this.moduleList.getSelectedIndex()))).show(
                		this.moduleList);
             }else{
            	 // The only other command on the list is backCommand, which returns to this form.
            	 MidletInfo.displayManager.show(SettingsForm2.this);
             }
        }
    }
	/**
	 * Reacts to changes in single items while the form is open.
	 */
	public final void itemStateChanged(Item item) {
        if(item == this.uiLanguageGroup ||
        		item == this.largerFontsGroup){
            // Show the hint only once
            if(!this.alerted){
            	// The alert lasts 3000 ms and names this form as the screen to return to.
            	MidletInfo.showAlert(Localizer.getString(this, 69),
            			Localizer.getString(this, 94), AlertType.INFO, 3000, this);
                this.alerted = true;
            }
        }else if(item == this.styleGroup){
        	// Style group
        	if(this.styleGroup.getSelectedIndex() == this.styleGroup.size() - 1){
        		MidletInfo.showColorList(this);
        	}
        }
        
    }
}
