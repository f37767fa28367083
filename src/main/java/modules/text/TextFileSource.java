package modules.text;

import app.archive.PathProcessor;

/** 
 * This class starts a new text file in the text editor. 
 */
public class TextFileSource 
implements PathProcessor {
    
    /** 
     * Opens the editor on an empty text under the new name; saving writes the file. 
     * 
     * @param path New file to edit
     */
    public final void process(final String path) {
        // Nothing is written to path here; the file exists only once the editor saves it.
        TextEditor.getInstance().openNamed(path, null, 0);
    }
}
