/*
 * Keeps one full-screen canvas that collects error and stop reports as scrollable wrapped text and
 * brings itself forward when a report arrives. Each report is printed to standard output, appended
 * to the text and, once a Host is set, shown after remembering the screen it covered. While the
 * log is current, Host.show stores other screens as the return target instead of showing them;
 * Return goes back through a ValueHolder, and Exit, or Return with nothing to go back to, destroys
 * the app through AppHost.
 */
package app.archive;

import app.ui.TextMeasurer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public final class ErrorLog extends Canvas implements CommandListener {
    private static AppHost host;
    private static Host displayManager;
    private int scrollY;
    private int lineHeight;
    private int width;
    private int height;
    private static ErrorLog instance = new ErrorLog();
    private String lastText;
    private Font font;
    private String[] lines;
    private TextMeasurer textWrapper;
    private ValueHolder returnTarget;

    public static void setHost(AppHost m) {
        host = m;
    }

    public static void setDisplayManager(Host dm) {
        displayManager = dm;
    }

    public static ErrorLog getInstance() {
        return instance;
    }

    public static void logError(int code, Throwable t) {
        instance.log("ERROR", code, t);
    }

    public static void logStop(int code, Throwable t) {
        instance.log("STOP", code, t);
    }

    protected ErrorLog() {
        setFullScreenMode(true);
        // Size is read once here; wrapping and painting use these values from then on.
        width = getWidth();
        height = getHeight();
        scrollY = 0;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textWrapper = TextMeasurer.forFont(font);
        lineHeight = font.getHeight();
        setText("");
        returnTarget = new ValueHolder();
        addCommand(new Command("Return", Command.BACK, 1));
        addCommand(new Command("Exit", Command.EXIT, 2));
        setCommandListener(this);
    }

    private void log(String tag, int code, Throwable t) {
        // Builds "*** TAG: code (t)" with the code zero-padded to eight digits: code 42 under
        // ERROR gives "*** ERROR: 00000042 (...)".
        StringBuffer buf = new StringBuffer();
        buf.append(Integer.toString(code));
        while (buf.length() < 8) {
            buf.insert(0, '0');
        }
        buf.insert(0, ": ");
        buf.insert(0, tag);
        buf.insert(0, "*** ");
        buf.append(" (");
        buf.append(t);
        buf.append(")");
        System.out.println(buf.toString());
        if (t != null) {
            t.printStackTrace();
        }
        setText(new StringBuffer().append(lastText).append(buf.toString())
                .append("\n\n").toString());
        // When the wrapped text is taller than the screen, scroll so the last line sits at the
        // bottom: 25 lines of 16 px on a 320 px screen give scrollY -80.
        if (lineHeight * lines.length > height) {
            scrollY = height - lineHeight * lines.length;
        }
        if (displayManager != null) {
            ProgressTracker.restore();
            // Only an outside screen becomes the return target, so repeated reports still return
            // past the log.
            if (displayManager.currentScreen() != this) {
                returnTarget.value = displayManager.currentScreen();
            }
            displayManager.show(this);
        }
        return;
    }

    private void setText(String text) {
        lastText = text;
        lines = textWrapper.wrap(text, width);
        repaint();
        return;
    }

    public final void setReturnTarget(Object target) {
        // Ignores the log itself, so Return never leads back to it.
        if (target != instance) {
            returnTarget.value = target;
        }
    }

    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public final void keyPressed(int keyCode) {
        int action;
        // Key 0 jumps to the top; UP and DOWN move one line, LEFT and RIGHT one screen height;
        // other keys return without a repaint.
        if (keyCode == Canvas.KEY_NUM0) {
            scrollY = 0;
        } else {
            if ((action = getGameAction(keyCode)) == Canvas.UP) {
                scrollY += lineHeight;
            } else {
                if (action == Canvas.DOWN) {
                    scrollY -= lineHeight;
                } else {
                    if (action == Canvas.LEFT) {
                        scrollY += height;
                    } else {
                        if (action == Canvas.RIGHT) {
                            scrollY -= height;
                        } else {
                            return;
                        }
                    }
                }
            }
        }
        repaint();
    }

    public final void paint(Graphics g) {
        // Dark blue background with white text.
        g.setColor(128);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 0, scrollY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.BACK) {
            if (displayManager != null && returnTarget.value != null) {
                setText("");
                scrollY = 0;
                // Passing the holder, not its value, lets Host.show unwrap it before its ErrorLog
                // check, which would otherwise store the target again instead of showing it.
                displayManager.show(returnTarget);
            } else {
                if (host != null) {
                    destroyHost();
                }
            }
        } else {
            if (host != null) {
                destroyHost();
            }
        }
    }

    private static void destroyHost() {
        try {
            // A refusal to be destroyed is swallowed, leaving the app running.
            host.destroyApp(false);
            return;
        } catch (MIDletStateChangeException e) {
            return;
        }
    }
}
