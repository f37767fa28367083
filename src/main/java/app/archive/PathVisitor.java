package app.archive;

import java.io.IOException;

/**
 * A visitor for file paths.
 */
public interface PathVisitor {
    /**
     * Called once for each path being visited.
     */
    void visit(String path) throws IOException;
}
