/*
 * Animates four lines inside a w by h area: two vertical lines at the x positions in coords[0] and
 * coords[2], and two horizontal lines at the y positions in coords[1] and coords[3]. Each update
 * call moves them one pixel in their own direction and bounces them off the edges, draw paints the
 * current state, and getDelay tells the caller how long to wait between frames. A static helper
 * draws text with an outline by painting it at the eight surrounding offsets.
 */
package app.ui2;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BouncingLines
{
  private int minX = 1;
  private int minY = 1;
  private int maxX;
  private int maxY;
  /**
   * Twelve slots: positions in 0 to 3, step signs (+1 or -1) for those positions in 4 to 7, and
   * pacing flags for those positions in 8 to 11.
   */
  private int[] coords;
  private long delay;

  /**
   * Since minX and minY are 1, maxX becomes w and maxY becomes h, and the starting positions fall
   * in 1..w and 1..h.
   */
  public BouncingLines(int width, int height, int w, int h)
  {
    this.maxX = 1 + w - minX;
    this.maxY = 1 + h - minY;
    this.coords = new int[12];
    // Smaller areas get longer pauses: for 240 by 320 the delay is 8000 / 240 = 33.
    this.delay = 8000 / Math.min(w, h);

    Random rnd = new Random();
    this.coords[0] = 1 + Math.abs(rnd.nextInt()) % w;
    this.coords[1] = 1 + Math.abs(rnd.nextInt()) % h;
    this.coords[2] = 1 + Math.abs(rnd.nextInt()) % w;
    this.coords[3] = 1 + Math.abs(rnd.nextInt()) % h;

    this.coords[4] = (rnd.nextInt() > 0) ? 1 : -1;
    this.coords[5] = (rnd.nextInt() > 0) ? 1 : -1;
    this.coords[6] = (rnd.nextInt() > 0) ? 1 : -1;
    this.coords[7] = (rnd.nextInt() > 0) ? 1 : -1;
    this.coords[8] = (rnd.nextInt() > 0) ? 1 : -1;
    this.coords[9] = (rnd.nextInt() > 0) ? 1 : -1;

    // Negating gives each second line the opposite pacing flag of its parallel partner, so of each
    // pair one line moves every tick and the other every other tick.
    this.coords[10] = -this.coords[8];
    this.coords[11] = -this.coords[9];

  }

  public final void draw(Graphics g)
  {
    g.drawLine(this.coords[0], this.minY, this.coords[0], this.maxY);
    g.drawLine(this.minX, this.coords[1], this.maxX, this.coords[1]);
    g.drawLine(this.coords[2], this.minY, this.coords[2], this.maxY);
    g.drawLine(this.minX, this.coords[3], this.maxX, this.coords[3]);
  }

  public final void update()
  {
    // A flag of -1 never changes, so that position moves on every tick; a flag of 1 moves and
    // becomes 0, and a flag of 0 skips the move and becomes 1, which halves the speed. Example:
    // flags 8 = 1 and 10 = -1 move coords[0] on ticks 1, 3, 5 and coords[2] on every tick.
    if (this.coords[8] == 0)
    {
      this.coords[8] = 1;
    }
    else
    {
      this.coords[0] += this.coords[4];
      if (this.coords[8] == 1)
      {
        this.coords[8] = 0;
      }
    }
    if (this.coords[9] == 0)
    {
      this.coords[9] = 1;
    }
    else
    {
      this.coords[1] += this.coords[5];
      if (this.coords[9] == 1)
      {
        this.coords[9] = 0;
      }
    }
    if (this.coords[10] == 0)
    {
      this.coords[10] = 1;
    }
    else
    {
      this.coords[2] += this.coords[6];
      if (this.coords[10] == 1)
      {
        this.coords[10] = 0;
      }
    }
    if (this.coords[11] == 0)
    {
      this.coords[11] = 1;
    }
    else
    {
      this.coords[3] += this.coords[7];
      if (this.coords[11] == 1)
      {
        this.coords[11] = 0;
      }
    }

    // After moving, a position past an edge is clamped back onto it and its step sign flips, so
    // with maxX 240 a line at 241 returns to 240 and then moves left.
    if (this.coords[0] < this.minX)
    {
      this.coords[0] = this.minX;
      this.coords[4] = -this.coords[4];
    }
    else if (this.coords[0] > this.maxX)
    {
      this.coords[0] = this.maxX;
      this.coords[4] = -this.coords[4];
    }
    if (this.coords[1] < this.minY)
    {
      this.coords[1] = this.minY;
      this.coords[5] = -this.coords[5];
    }
    else if (this.coords[1] > this.maxY)
    {
      this.coords[1] = this.maxY;
      this.coords[5] = -this.coords[5];
    }
    if (this.coords[2] < this.minX)
    {
      this.coords[2] = this.minX;
      this.coords[6] = -this.coords[6];
    }
    else if (this.coords[2] > this.maxX)
    {
      this.coords[2] = this.maxX;
      this.coords[6] = -this.coords[6];
    }
    if (this.coords[3] < this.minY)
    {
      this.coords[3] = this.minY;
      this.coords[7] = -this.coords[7];
    }
    else if (this.coords[3] > this.maxY)
    {
      this.coords[3] = this.maxY;
      this.coords[7] = -this.coords[7];
    }
  }

  public final long getDelay()
  {
    return this.delay;
  }

  /**
   * The string at (x, y) itself is not drawn here, only at the eight one-pixel neighbours, all
   * anchored top-left.
   */
  public static void drawOutlinedText (Graphics g, String s, int x, int y)
  {
    int o = Graphics.TOP | Graphics.LEFT;
    g.drawString(s, x, y - 1, o);
    g.drawString(s, x + 1, y - 1, o);
    g.drawString(s, x + 1, y, o);
    g.drawString(s, x + 1, y + 1, o);
    g.drawString(s, x, y + 1, o);
    g.drawString(s, x - 1, y + 1, o);
    g.drawString(s, x - 1, y, o);
    g.drawString(s, x - 1, y - 1, o);
  }

}
