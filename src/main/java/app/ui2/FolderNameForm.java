/*
 * Asks for a new folder name, prefilled with what ColorUtil.formatTimestamp returns for -1, and
 * creates that folder under MidletInfo.currentPath on OK. Invalid names and existing folders raise
 * a warning that returns to this form. A failed creation raises an error that returns to the
 * caller's screen, and success hands the new name to WaitCanvas for the browser.
 */
package app.ui2;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.ui.ColorUtil;
import app.ui.Localizer;

public final class FolderNameForm extends Form implements CommandListener
{

  private Object returnScreen;
  private TextField nameField;

  public FolderNameForm (Object returnScreen)
  {
    super("");
    this.setTitle(Localizer.getString(this, 60));
    this.returnScreen = returnScreen;
    this.nameField = new TextField(Localizer.getString(this, 50), ColorUtil.formatTimestamp(-1L), 256, TextField.ANY);
    this.append(this.nameField);
    this.addCommand(new Command(Localizer.getString(this, 41), Command.BACK, 1));
    this.addCommand(new Command(Localizer.getString(this, 40), Command.OK, 1));
    this.setCommandListener(this);
  }

  public final void commandAction (Command cmd, Displayable scr)
  {
    if (cmd.getCommandType() == Command.OK)
    {
      String name = this.nameField.getString();
      // An empty name ignores the OK press and leaves the form shown.
      if (name.length() == 0)
      {
        return;
      }
      if (!ColorUtil.isValidName(name))
      {
        String title = Localizer.getString(this, 22);
        String separator = " ";
        String chars = "\\/:*?\"<>|";
        // The capacity is exactly the result length: nine characters plus eight single-space
        // separators gives 17.
        StringBuffer sb = new StringBuffer(chars.length() + separator.length() * (chars.length() - 1));
        char[] cs = chars.toCharArray();
        sb.append(cs[0]);
        for (int i = 1; i < cs.length; i++)
        {
          sb.append(separator).append(cs[i]);
        }
        MidletInfo.showAlert(title, Localizer.getStringWithArg(this, 14, sb.toString()), AlertType.WARNING, 3000, this);
      }
      else
      {
        // The name is appended straight to currentPath, and the trailing slash marks the path as a
        // folder for both the existence check and mkdirs.
        String folder = MidletInfo.currentPath + name + "/";
        if (FileUtil.pathExists(folder))
        {
          MidletInfo.showAlert(Localizer.getString(this, 22), Localizer.getString(this, 51), AlertType.WARNING, 3000, this);
        }
        else if (!FileUtil.mkdirs(folder))
        {
          MidletInfo.showAlert(Localizer.getString(this, 22), Localizer.getString(this, 62), AlertType.ERROR, 3000, this.returnScreen);
        }
        else
        {
          WaitCanvas.showMessage(MidletInfo.browser, this.nameField.getString() + "/");
        }
      }
    }
    else
    {
      // Any command other than OK, such as Back, returns without creating anything.
      MidletInfo.displayManager.show(this.returnScreen);
    }
  }
}
