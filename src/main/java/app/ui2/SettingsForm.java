package app.ui2;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import app.ui.CursorNavigator;
import app.ui.Localizer;

/**
 * Chooses the key layout and the language; both apply immediately and are saved.
 */
public final class SettingsForm extends Form implements CommandListener
{
  private ChoiceGroup keyMapGroup;
  private ChoiceGroup displayLanguageGroup;

  public SettingsForm()
  {
    super("");

    setTitle(Localizer.getString(this, 172));

    keyMapGroup = new ChoiceGroup(Localizer.getString(this, 171), Choice.EXCLUSIVE);

    // Exactly one entry ends up selected only if keyMapIndex is within the keyNames range.
    for (int index = 0; index < CursorNavigator.keyNames.length; index++)
    {
      keyMapGroup.append(CursorNavigator.keyNames[index], null);
      keyMapGroup.setSelectedIndex(index, index == Settings.keyMapIndex);
    }

    displayLanguageGroup = new ChoiceGroup(Localizer.getString(this, 151), Choice.EXCLUSIVE);

    for (int index = 0; index < Localizer.languageValues.length; index++)
    {
      displayLanguageGroup.append(Localizer.languageValues[index], null);
      // languageValues and languageKeys are parallel arrays: the label shown at an index maps to
      // the key at that index.
      displayLanguageGroup.setSelectedIndex(index, Settings.languageKey.equals(Localizer.languageKeys[index]));
    }

    append(displayLanguageGroup);
    append(keyMapGroup);

    addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));
    setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    BaseAlert alert;

    // Commands from the confirmation alert land here too and take the back path.
    if (displayable == this)
    {
      Settings.keyMapIndex = (byte)keyMapGroup.getSelectedIndex();
      Settings.languageKey = Localizer.languageKeys[displayLanguageGroup.getSelectedIndex()];

      Settings.sortOrder = 1;

      // The key map is applied before the default keys are bound, so they take its key codes.
      CursorNavigator.applyKeyMap(Settings.keyMapIndex, Settings.historyDepth);
      KeyMap.resetDefaults();

      alert = new BaseAlert(Localizer.getString(this, 69), Localizer.getString(this, 94), SkinLoader.getAlertIcon(AlertType.INFO), null);
      alert.setDelay(3000);
      alert.addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));
      alert.setCommandListener(this);

      MidletInfo.displayManager.show(alert);
    }
    else
      MidletInfo.loader.shutdown();
  }
}
