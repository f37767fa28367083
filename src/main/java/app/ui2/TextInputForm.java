package app.ui2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.ui.Localizer;

/**
 * Asks for a password and queues a FileCopyTask, which enciphers the collected files in place.
 */
public final class TextInputForm extends Form implements CommandListener
{
  private TextField passwordField;
  private Object returnScreen;

  public TextInputForm(Object returnScreen)
  {
    super("");

    setTitle(Localizer.getString(this, 186));
    this.returnScreen = returnScreen;

    // With nothing collected, the currently open file becomes the only entry.
    if (Counter.size() == 0)
      Counter.addEntry(new StringBuffer().append(MidletInfo.currentPath).append(MidletInfo.selectedPath).toString(), false);

    passwordField = new TextField(Localizer.getString(this, 187), "", 1024, TextField.ANY);
    append(passwordField);

    append(Localizer.getString(this, 188));

    addCommand(new Command(Localizer.getString(this, 41), Command.BACK, 1));
    addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));

    setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable display)
  {
    // The previous screen returns first; Back discards the pending work with Counter.clearAll.
    MidletInfo.displayManager.show(returnScreen);

    if (command.getCommandType() == Command.OK)
      Counter.startOperation(new FileCopyTask(passwordField.getString()));
    else
      Counter.clearAll();
  }
}
