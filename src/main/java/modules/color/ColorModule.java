package modules.color;

import app.archive.PathVisitor;
import app.archive.ProgressTracker;
import app.archive.StringCodec;
import app.archive.StyleArchive;
import app.fileio.FileConnectionApi;
import app.fileio.FileUtil;

import app.ui.Localizer;
import app.ui.ProgressListener;

import app.ui2.MidletInfo;
import app.ui2.Settings;
import app.ui2.ThemeLoader;
import app.ui2.WaitCanvas;

import java.io.DataInputStream;
import java.io.IOException;

/** 
 * This class process colors when they are selected in file manager. 
 */
public class ColorModule 
implements PathVisitor {
    
    /** 
     * Process color theme selection. 
     * 
     * @param path Theme selected in file manager. 
     */
    public final void visit(final String path) 
    throws IOException {
        
        // reset pending index
        Settings.styleIndex = -1;
        
        // get stream for reading the file 
        final FileConnectionApi connection =
                (FileConnectionApi) FileUtil.open("file:///" + path);
        // The archive branch below reuses this same connection, so it stays open after the
        // signature stream is closed.
        final DataInputStream input = connection.openDataInputStream();

        // check for file signature
        final byte[] signatureBytes = new byte[3];
        // readFully throws EOFException on files shorter than three bytes, so such files are never
        // treated as packages.
        try {
            input.readFully(signatureBytes);
        } catch (IOException e) {
            input.close();
            connection.close();
            throw e;
        }
        final String signature = StringCodec.decode(signatureBytes);

        // is color scheme file
        if (signature.equals("MCS") || signature.equals("Ths")) {
            // Reads from the stream already positioned past the three signature bytes.
            try {
                ThemeLoader.readColors(input);
            } finally {
                input.close();
                connection.close();
            }

            // show MIDlet screen
            if (MidletInfo.displayManager.currentScreen() != MidletInfo.browser) {
                MidletInfo.displayManager.show(MidletInfo.browser);
            }

            MidletInfo.browser.repaint();
        }

        // not color scheme file - process as package
        else {
            // no need to keep signature stream
            input.close();

            // show progress bar
            final ProgressListener callback =
                    ProgressTracker.getCallback();
            // Progress is reset before the archive is opened, because opening and applying may
            // take time.
            callback.setProgress(0);
            callback.setStatusText(Localizer.getString(getClass().getName(), 305));

            // open package
            final StyleArchive archive = new StyleArchive();
            // Opened with the flag set to false here, while ColorFileSource opens with true when
            // writing.
            archive.open(connection, false);
            
            // load archive colors; a package that cannot be read still releases its file
            final boolean handled;
            try {
                handled = ThemeLoader.applyTheme(archive);
            } catch (Exception e) {
                archive.close();
                throw e;
            }

            // update MIDlet screen colors
            if (handled) {
                MidletInfo.browser.refreshList();
                WaitCanvas.showMessage(MidletInfo.browser, MidletInfo.selectedPath);
            }

            // show MIDlet screen
            else {
                if (MidletInfo.displayManager.currentScreen() != MidletInfo.browser) {
                    MidletInfo.displayManager.show(MidletInfo.browser);
                }
                
                MidletInfo.browser.repaint();
            }

            // close archive
            archive.close();
        }
    }
}
