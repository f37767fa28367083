package app.archive;

import java.io.IOException;

/**
 * A processor for file paths.
 */
public interface PathProcessor {
    void process(String path) throws IOException;
}
