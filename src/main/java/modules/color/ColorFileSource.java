package modules.color;

import app.archive.ArchiveStream;
import app.archive.PathProcessor;
import app.archive.StyleArchive;
import app.fileio.FileConnectionApi;
import app.fileio.FileUtil;

import app.ui2.MidletInfo;
import app.ui2.ThemeLoader;
import app.ui2.WaitCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** 
 * This class stores the current color scheme into a package file. 
 */
public class ColorFileSource 
implements PathProcessor {
    
    /** 
     * Writes current colors into the package as scheme.ini. 
     * 
     * @param path Package file to update
     */
    public final void process(final String path) 
    throws IOException {

        final FileConnectionApi connection =
                (FileConnectionApi) FileUtil.open("file:///" + path);

        final StyleArchive archive = new StyleArchive();
        // The archive is opened with the flag set to true here, while ColorModule opens with false
        // when only reading.
        archive.open(connection, true);
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        ThemeLoader.saveColors(output);
        // Colors are fully serialized into memory before being added, so their length is known up
        // front.
        final byte[] colors = output.toByteArray();
        output.close();
        archive.addEntry(new ArchiveStream(colors), "scheme.ini", -1L, true, null);
        // Closing the archive comes before the message, so the message shows only after the
        // archive has been written.
        archive.close();
        
        // show message notifying about completion
        WaitCanvas.showMessage(MidletInfo.browser, path.substring(path.lastIndexOf('/') + 1));
    }
}
