/*
 * Empty BaseScreen: the constructor ignores its canvas and paint draws nothing.
 */
package app.archive;

import javax.microedition.lcdui.Graphics;

final class DefaultScreen extends BaseScreen
{
    DefaultScreen(DisplayCanvas source) { }

    public final void paint(Graphics gc) { }
}
