/*
 * Shows a cancellable progress alert for an Operation and runs the operation on its own worker
 * thread, which is started in the constructor. The handler's run method, on a second thread, waits
 * for that worker, shows the operation's output and clears the handler in Counter, so that a new
 * operation may start.
 */
package app.ui2;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import app.ui.Localizer;

public final class OperationHandler implements Runnable, CommandListener
{
  private BaseAlert progressAlert;
  private Operation operation;
  private Thread worker;

  public OperationHandler(Operation op)
  {
    operation = op;
    progressAlert = new BaseAlert(Localizer.getString(this, 64),
                          Localizer.getString(this, 63),
                          SkinLoader.getAlertIcon(AlertType.INFO), AlertType.INFO);
    progressAlert.setProgressVisible(true);
    op.attachTo(progressAlert);
    progressAlert.addCommand(new Command(Localizer.getString(this, 41), Command.CANCEL, 2));
    progressAlert.setCommandListener(this);
    MidletInfo.displayManager.show(progressAlert);
    worker = new Thread(op, "OperationHandler/Operation");
    worker.start();
  }

  public final void showProgress()
  {
    MidletInfo.displayManager.show(progressAlert);
  }

  public final void run()
  {
    // If the join is interrupted, the output is shown without waiting any further.
    if (worker.isAlive())
    {
      try
      {
        worker.join();
      }
      catch (InterruptedException ex)
      {
      }
    }
    MidletInfo.displayManager.show(new DelayedMessage(operation.getOutput()));
    Counter.stopOperation();
    // The buffer is emptied only if the operation's running flag is still set after the worker has
    // ended.
    if (operation.isRunning())
    {
      Counter.clearAll();
    }
  }

  public final void commandAction(Command c, Displayable s)
  {
    // Any command other than OK, including the Cancel command added in the constructor, cancels
    // the operation.
    if (c.getCommandType() == Command.OK)
    {
      WaitCanvas.showMessage(MidletInfo.browser, MidletInfo.selectedPath);
    }
    else
    {
      operation.cancel();
    }
  }
}
