package app.ui2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import app.ui.Localizer;

/**
 * Shows the license text; accepting sets mode 0 and opens the main screen, exiting sets mode 1 and
 * exits, so the license is asked again on the next start.
 */
public final class PromptForm extends Form implements CommandListener
{
  public PromptForm()
  {
    super("");

    setTitle(Localizer.getString(this, 77));
    append(Localizer.readLicense());

    addCommand(new Command(Localizer.getString(this, 19), Command.EXIT, 1));
    addCommand(new Command(Localizer.getString(this, 18), Command.OK, 1));

    setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command.getCommandType() == Command.OK)
    {
      Settings.sortOrder = 0;
      MidletInfo.showStartScreen();
    }
    else if (command.getCommandType() == Command.EXIT)
    {
      Settings.sortOrder = 1;
      MidletInfo.destroyApp();
    }
  }
}
