/*
 * Paints one localized message centred on a full-screen background in theme colours, and passes
 * every key press on to the owning ItemListScreen.
 */
package app.ui2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.archive.BaseScreen;
import app.ui.Localizer;

public final class MessageCanvas extends BaseScreen
{
  private int screenWidth;
  private int screenHeight;
  private Font font;
  private String message;
  private int textX;
  private int textY;
  private final ItemListScreen owner;

  public MessageCanvas (ItemListScreen owner)
  {
    this.owner = owner;
    this.screenWidth = getScreenWidth();
    this.screenHeight = getScreenHeight();
    this.font = Font.getDefaultFont();
    this.message = Localizer.getString(this, 319);
    // The position is computed once here: a 100-pixel message on a 240-pixel screen starts at x =
    // 70, and a message wider than the screen gets a negative x.
    this.textX = (this.screenWidth - this.font.stringWidth(this.message)) / 2;
    this.textY = (this.screenHeight - this.font.getHeight()) / 2;
  }

  public final void paint (Graphics ctx)
  {
    ctx.setColor(ThemeLoader.colors[7]);
    ctx.fillRect(0, 0, this.screenWidth, this.screenHeight);
    ctx.setColor(ThemeLoader.colors[0]);
    ctx.drawString(this.message, this.textX, this.textY, Graphics.LEFT | Graphics.TOP);
  }

  public final void keyPressed (int key)
  {
    // The raw key code goes to showIndex unchanged.
    this.owner.showIndex(key);
  }

}
