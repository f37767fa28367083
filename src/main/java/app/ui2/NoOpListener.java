package app.ui2;

import app.archive.ActionListener;

/**
 * Listener that does nothing.
 */
final class NoOpListener implements ActionListener {
}
