import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.ui.CharEncoder;
import app.ui.Localizer;
import app.ui2.HistoryStore;
import app.ui2.MidletInfo;

import modules.text.TextEditor;

public class TextEditorGoToTest {
    /** Opens the text, chooses "Go to" (169), fills the form and confirms it; gives pageStart. */
    private static int goTo(byte[] text, String percent, String line) throws Exception {
        TextEditor editor = TextEditor.getInstance();
        // The editor is driven directly, with no browser and no key presses.
        editor.openStream(new ByteArrayInputStream(text), "go.txt");
        editor.handleCommand(169);
        Form form = (Form) Phone.field(editor, "percentForm");
        ((TextField) form.get(0)).setString(percent);
        ((TextField) form.get(1)).setString(line);
        // commandAction gets the form's own command, as a press on it would send.
        editor.commandAction(Phone.command(form, Localizer.getString(form, 40)), form);
        return ((Integer) Phone.field(editor, "pageStart")).intValue();
    }

    @Test
    public void goesToThePercentOfTheLengthOrToTheLine() throws Exception {
        Phone.start();
        new UniFM();
        CharEncoder.init(false);
        MidletInfo.fileList = new HistoryStore(MidletInfo.displayManager, 10);
        // 20 lines of 10 bytes: "line 00..\n"
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            text.append("line ").append(i / 10).append(i % 10).append("..\n");
        }
        byte[] plain = text.toString().getBytes("UTF-8");
        // 200 bytes: 50% is byte 100 and 25% is byte 50, both line starts.
        assertEquals(100, goTo(plain, "50", ""));
        assertEquals(50, goTo(plain, "25", ""));
        // a line number wins over the percent; line 3 starts after two lines
        assertEquals(20, goTo(plain, "50", "3"));
        // the position is never before the end of the byte-order mark
        byte[] marked = new byte[plain.length + 3];
        marked[0] = (byte) 0xEF;
        marked[1] = (byte) 0xBB;
        marked[2] = (byte) 0xBF;
        System.arraycopy(plain, 0, marked, 3, plain.length);
        // 0% of 203 bytes is byte 0, inside the mark, so the position is raised to 3.
        assertEquals(3, goTo(marked, "0", ""));
    }
}
