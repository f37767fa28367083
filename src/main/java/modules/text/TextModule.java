package modules.text;

import app.archive.PathVisitor;

/** 
 * This class opens text editor when text file is selected for opening. 
 */
public class TextModule 
implements PathVisitor {

    /** 
     * Open file in text editor. 
     * 
     * @param path File to open in editor. 
     */
    public final void visit(final String path) {
        // Delegates to the shared editor instance, so opening a file replaces what that instance
        // edits.
        TextEditor.getInstance().openFile(path);
    }
}
