/*
 * A full-screen list menu with a title box, a message box, a column of centred text rows and a
 * soft-key bar, all laid out once in the constructor from the screen size and font heights. Item
 * edits, setSelectedIndex and key presses update the selected index, the first visible row and a
 * scroll-thumb position. Each of them then notifies the ItemChangeListener with an event code and
 * calls repaintIfStatic. A background thread started by onShow and stopped by onHide scrolls a
 * selected row that is too wide, steps the BouncingLines backdrop and repaints. When the animation
 * speed setting is zero no thread runs, and each change repaints directly. Commands and their keys
 * go to the SoftKeyBar first.
 */
package app.ui2;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.ui.CursorNavigator;
import app.ui.IntList;
import app.ui.TextMeasurer;
import app.util.image.ImageUtil;

public class MenuScreen extends CursorNavigator implements ValueListener, Runnable
{

    /**
     * Horizontal scroll state of the selected row: the x of its text, the step per tick (-1, 0 or
     * +1), ticks still to wait at an end, and its pixel width. The edit and key methods write it
     * through updateSelection, and the animation thread advances it.
     */
    private int scrollOffset;
    private int scrollDir;
    private int pauseTicks;
    private int selectedTextWidth;
    private Vector items;
    private IntList itemTextX;
    /**
     * Title layout: [0..3] are the box x, y, width and height; [4] and [5] are the text x and y;
     * [6] is the widest text allowed; [7] is the font height. messageBounds follows the same
     * layout.
     */
    private int titleBounds[] = new int[8];
    private int messageBounds[] = new int[8];
    private int messageBottom;
    private int footerHeight;
    /**
     * [0..3] is the rectangle above the soft keys, [4] is the y of the scroll indicator line, and
     * [5] and [6] are the x and length of its thumb.
     */
    private int listBounds[] = new int[7];
    /**
     * firstVisible is the index of the top shown row. selected stays within 0..itemCount-1, or is
     * 0 when the list is empty.
     */
    private int firstVisible;
    private int selected;
    private int visibleRows;
    private int listTop;
    private int rowHeight;
    /**
     * Ticks to hold the scroll at each end. It stays 0 until run computes it from the scroll
     * interval.
     */
    private int pauseLimit;
    private SoftKeyBar commandBar;
    private Font titleFont;
    private Font bodyFont;
    private Font itemFont;
    private TextMeasurer titleMetrics;
    private TextMeasurer bodyMetrics;
    private TextMeasurer itemMetrics;
    private int width;
    private int height;
    private int itemCount;
    private ItemChangeListener listener;
    private BouncingLines marquee;
    private String title;
    private String message;
    private Thread animThread;
    /**
     * Set by onShow and cleared by onHide. The animation loop runs while it is true, and
     * repaintIfStatic repaints only while it is true.
     */
    private boolean animating;

    public MenuScreen()
    {
        setFullScreenEnabled(true);
        width = super.getScreenWidth();
        height = super.getScreenHeight();
        items = new Vector();
        itemTextX = new IntList();
        itemCount = 0;
        // The backdrop area is inset one pixel from each screen edge.
        marquee = new BouncingLines(1, 1, width - 2, height - 2);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Settings.largerListFont ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        titleMetrics = TextMeasurer.forFont(titleFont);
        bodyMetrics = TextMeasurer.forFont(bodyFont);
        itemMetrics = TextMeasurer.forFont(itemFont);
        titleBounds[0] = 0;
        titleBounds[1] = 0;
        titleBounds[2] = width;
        // Example with a 16-pixel title font: the box is 16 + 4 = 20 high, the text is drawn (20 -
        // 16) / 2 = 2 pixels down, and the text may be at most width - 16 wide.
        titleBounds[3] = titleFont.getHeight() + titleFont.getHeight() / 4;
        titleBounds[4] = bodyFont.getHeight() / 2;
        titleBounds[5] = titleBounds[1] + (titleBounds[3] - titleFont.getHeight()) / 2;
        titleBounds[6] = titleBounds[2] - titleFont.getHeight();
        titleBounds[7] = titleFont.getHeight();
        messageBounds[0] = 0;
        // Starts one pixel above the title box's bottom edge, so the two borders share a line.
        messageBounds[1] = titleBounds[1] + titleBounds[3] - 1;
        messageBounds[2] = width;
        messageBounds[3] = bodyFont.getHeight() + bodyFont.getHeight() / 4;
        messageBounds[4] = bodyFont.getHeight() / 2;
        messageBounds[5] = messageBounds[1] + (messageBounds[3] - bodyFont.getHeight()) / 2;
        messageBounds[6] = messageBounds[2] - bodyFont.getHeight();
        messageBounds[7] = bodyFont.getHeight();
        commandBar = new SoftKeyBar(getCanvas(), this, width, height, Settings.largerOtherFonts ? Font.SIZE_MEDIUM : Font.SIZE_SMALL, false, true, true, false, false);
        listBounds[2] = width;
        listBounds[3] = 7;
        listBounds[0] = 0;
        // The 7-pixel footer strip is placed so its last row lands on y = height minus the bar
        // height. The indicator line sits 3 pixels into the strip.
        listBounds[1] = height - commandBar.getBarHeight() - listBounds[3] + 1;
        listBounds[4] = listBounds[1] + 3;
        listBounds[5] = 0;
        listBounds[6] = width;
        messageBottom = messageBounds[1] + messageBounds[3];
        footerHeight = commandBar.getBarHeight() + listBounds[3] - 1;
        rowHeight = itemFont.getHeight() + 2;
        // Counts the rows that fit between the message box and the footer; listTop then centres
        // the leftover space. Example: height 208, messageBottom 39, footerHeight 26 and rowHeight
        // 14 give 143 / 14 = 10 rows and listTop 39 + (143 - 140) / 2 = 40.
        visibleRows = (height - messageBottom - footerHeight) / rowHeight;
        listTop = messageBottom + ((height - messageBottom) - footerHeight - rowHeight * visibleRows) / 2;
        firstVisible = 0;
        selected = 0;
        // Both setters run here, so title and message are never null when paint draws them.
        setTitle(null);
        setMessage(null, false);
    }

    public final void addCommand(Command cmd)
    {
        commandBar.addCommand(cmd);
    }

    public final void removeCommand(Command cmd)
    {
        commandBar.removeCommand(cmd);
    }

    public final void clearCommands()
    {
        commandBar.clearCommands();
    }

    public final void setCommandListener(CommandListener l)
    {
        commandBar.setCommandListener(l);
    }

    public final void setListener(ItemChangeListener l)
    {
        listener = l;
    }

    /**
     * Stores s, or an empty string for null, cut to fit within titleBounds[6]. One character at a
     * time is dropped, trailing blanks are trimmed and "..." is appended until the result fits.
     * Example: if "Settings menu" is too wide, "Settings men..." is tried next, then "Settings
     * me...", and so on.
     */
    public final void setTitle(String s)
    {
        if(s == null)
        {
            s = "";
        }
        int width;
        if((width = titleMetrics.stringWidth(s)) <= titleBounds[6])
        {
            title = s;
        } else
        {
            int i = s.length();
            do
            {
                title = (new StringBuffer()).append(s.substring(0, --i).trim()).append("...").toString();
            } while((width = titleMetrics.stringWidth(title)) > titleBounds[6]);
        }
        repaintIfStatic();
    }

    /**
     * Applies the same fitting rule as setTitle against messageBounds[6]; the refresh flag is not
     * read.
     */
    public final void setMessage(String s, boolean refresh)
    {
        if(s == null)
        {
            s = "";
        }
        int width;
        if((width = bodyMetrics.stringWidth(s)) <= messageBounds[6])
        {
            message = s;
        } else
        {
            int i = s.length();
            do
            {
                message = (new StringBuffer()).append(s.substring(0, --i).trim()).append("...").toString();
            } while((width = bodyMetrics.stringWidth(message)) > messageBounds[6]);
        }
        repaintIfStatic();
    }

    /**
     * Returns the left x that centres s in the screen width, or 1 when s is as wide as the screen
     * or wider. Example: width 176 and a 100-pixel string give 38; a 180-pixel string gives (176 -
     * 180) / 2 = -2, so 1 is returned.
     */
    private int centerOffset(String s)
    {
        int i;
        if((i = (width - itemMetrics.stringWidth(s)) / 2) > 0)
        {
            return i;
        } else
        {
            return 1;
        }
    }

    /**
     * Replaces item i and its cached x. If i is the selected row, its scroll state restarts. The
     * listener gets code 4.
     */
    public final void setItem(String s, int i)
    {
        items.setElementAt(s, i);
        itemTextX.set(i, centerOffset(s));
        if(i == selected)
        {
            updateSelection();
        }
        if(listener != null)
        {
            listener.itemChanged(this, 4);
        }
        repaintIfStatic();
    }

    /**
     * Appends an item, caches its centred x and recomputes the thumb. The first item added is
     * already the selection (index 0), so its scroll state is set up here. The listener gets code
     * 2.
     */
    public final void addItem(String s)
    {
        items.addElement(s);
        itemTextX.add(centerOffset(s));
        itemCount = items.size();
        // Thumb start and length scale the shown range onto the screen width. Example: width 176,
        // 20 items and rows 5..14 shown (10 rows) give a start of 176 * 5 / 20 = 44 and a length
        // of 176 * 10 / 20 = 88.
        listBounds[5] = width * firstVisible / itemCount;
        listBounds[6] = width * visibleRows / itemCount;
        if(itemCount == 1)
        {
            updateSelection();
        }
        if(listener != null)
        {
            listener.itemChanged(this, 2);
        }
        repaintIfStatic();
    }

    /**
     * Removes item i and pulls firstVisible and selected back inside the shorter list; both become
     * 0 when the list is empty. The listener gets code 3.
     */
    public final void removeItem(int i)
    {
        items.removeElementAt(i);
        itemTextX.remove(i, 1);
        itemCount = items.size();
        if(firstVisible > itemCount - 1)
        {
            firstVisible = itemCount - 1;
            if(firstVisible < 0)
            {
                firstVisible = 0;
            }
        }
        if(selected >= itemCount)
        {
            selected = itemCount - 1;
            if(selected < 0)
            {
                selected = 0;
            }
        }
        if(itemCount > 0)
        {
            listBounds[5] = width * firstVisible / itemCount;
            listBounds[6] = width * visibleRows / itemCount;
        } else
        {
            listBounds[5] = 0;
            listBounds[6] = width;
        }
        updateSelection();
        if(listener != null)
        {
            listener.itemChanged(this, 3);
        }
        repaintIfStatic();
    }

    /**
     * Empties the list and resets both indexes, the thumb and the scroll state. The listener gets
     * code 3, as with removeItem.
     */
    public final void clearItems()
    {
        items.removeAllElements();
        itemTextX.remove(0, itemTextX.size());
        itemCount = 0;
        firstVisible = 0;
        selected = 0;
        listBounds[5] = 0;
        listBounds[6] = width;
        updateSelection();
        if(listener != null)
        {
            listener.itemChanged(this, 3);
        }
        repaintIfStatic();
    }

    public final int getSelectedIndex()
    {
        return selected;
    }

    /**
     * Indexes outside 0..itemCount-1 are ignored and raise no event. Otherwise firstVisible moves
     * only as far as needed to show i. Example: with 8 rows and firstVisible 0, i = 12 moves
     * firstVisible to 5, so i becomes the bottom row. The listener gets code 1.
     */
    public final void setSelectedIndex(int i)
    {
        if(i >= 0 && i < itemCount)
        {
            selected = i;
            if(selected >= firstVisible + visibleRows)
            {
                do
                {
                    firstVisible++;
                } while(selected >= firstVisible + visibleRows);
            } else
            if(selected < firstVisible)
            {
                do
                {
                    firstVisible--;
                } while(selected < firstVisible);
            }
            if(itemCount > 0)
            {
                listBounds[5] = width * firstVisible / itemCount;
                listBounds[6] = width * visibleRows / itemCount;
            } else
            {
                listBounds[5] = 0;
                listBounds[6] = width;
            }
            updateSelection();
            if(listener != null)
            {
                listener.itemChanged(this, 1);
            }
            repaintIfStatic();
        }
    }

    // Resets the horizontal scrolling of the selected item; scrolls only when it is wider than the screen.
    private void updateSelection()
    {
        // Text restarts at x = 1 and waits pauseLimit ticks before moving. This runs after every
        // change to the selected index or to its text.
        scrollOffset = 1;
        pauseTicks = pauseLimit;
        if(items.size() > 0)
        {
            selectedTextWidth = itemMetrics.stringWidth((String)items.elementAt(selected));
        } else
        {
            selectedTextWidth = 0;
        }
        if(selectedTextWidth > width - 2)
        {
            // Starts leftward: the run loop moves the text left until its right end reaches width
            // - 1.
            scrollDir = -1;
        } else
        {
            scrollDir = 0;
        }
    }

    public final int getItemCount()
    {
        return itemCount;
    }

    public final void onShow()
    {
        // Waits for the previous thread to leave its loop, so two threads never step the same
        // scroll state. This returns only after onHide has set animating to false.
        if(animThread != null && animThread.isAlive())
        {
            try
            {
                animThread.join();
            }
            catch(Exception ignored) { }
        }
        animating = true;
        // The thread starts only when the speed setting is above zero. Otherwise repaintIfStatic
        // repaints on each change.
        if(Settings.animationSpeedFactor > 0.0F)
        {
            (animThread = new Thread(this, "ListMenu/Animation")).start();
        }
    }

    /**
     * Only clears the flag and does not wait. The thread leaves its loop at its next check, after
     * any sleep in progress.
     */
    public final void onHide()
    {
        animating = false;
    }

    public final void handleForwardedKey(int i)
    {
    }

    /**
     * The soft-key bar handles the key first. Otherwise, if there are items, the key's action
     * moves the selection. Down and up step one row and wrap at the ends. Right and left jump one
     * page (visibleRows) and wrap only from the last or first item. Example: with 20 items, 8
     * rows, selected 3 and firstVisible 0, right gives selected 11 and firstVisible 4. Any other
     * action returns with no event; each move reports code 0.
     */
    public final void keyPressed(int key)
    {
        if(commandBar.handleKeyPress(key))
        {
            repaintIfStatic();
        } else
        if(itemCount == 0)
        {
            return;
        } else
        {
            int action;
            if((action = mapKeyToAction(key)) == keyDown)
            {
                selected++;
                if(selected >= itemCount)
                {
                    selected = 0;
                    firstVisible = 0;
                } else
                if(selected >= firstVisible + visibleRows)
                {
                    firstVisible++;
                }
            } else
            if(action == keyUp)
            {
                selected--;
                if(selected < 0)
                {
                    selected = itemCount - 1;
                    // Wrapping to the last item shows the final page, clamped to 0 when the list
                    // is shorter than a page.
                    firstVisible = itemCount - visibleRows;
                    if(firstVisible < 0)
                    {
                        firstVisible = 0;
                    }
                } else
                if(selected < firstVisible)
                {
                    firstVisible--;
                }
            } else
            if(action == keyRight)
            {
                if(selected == itemCount - 1)
                {
                    selected = 0;
                    firstVisible = 0;
                } else
                {
                    selected += visibleRows;
                    if(selected > itemCount - 1)
                    {
                        selected = itemCount - 1;
                    }
                    while(selected >= firstVisible + visibleRows)
                    {
                        firstVisible++;
                    }
                }
            } else
            if(action == keyLeft)
            {
                if(selected == 0)
                {
                    selected = itemCount - 1;
                    firstVisible = itemCount - visibleRows;
                    if(firstVisible < 0)
                    {
                        firstVisible = 0;
                    }
                } else
                {
                    selected -= visibleRows;
                    if(selected < 0)
                    {
                        selected = 0;
                    }
                    while(selected < firstVisible)
                    {
                        firstVisible--;
                    }
                }
            } else
            {
                return;
            }
            if(itemCount > 0)
            {
                listBounds[5] = width * firstVisible / itemCount;
                listBounds[6] = width * visibleRows / itemCount;
            } else
            {
                listBounds[5] = 0;
                listBounds[6] = width;
            }
            updateSelection();
            if(listener != null)
            {
                listener.itemChanged(this, 0);
            }
            repaintIfStatic();
        }
    }

    /**
     * Only the soft-key bar reacts to key releases.
     */
    public final void keyReleased(int key)
    {
        if(commandBar.handleKeyRelease(key))
        {
            repaintIfStatic();
        }
    }

    // Without an animation thread nothing else repaints, so repaint directly.
    private void repaintIfStatic()
    {
        if(animating && Settings.animationSpeedFactor <= 0.0F)
        {
            repaint();
        }
    }

    /**
     * Paints back to front: the background gradient, the backdrop lines clipped to the list area,
     * the title and message boxes, the scroll indicator with a three-line thumb, the footer box,
     * the visible rows, and then the soft-key bar.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, width, height);
        SkinLoader.drawVerticalGradient(g, ThemeLoader.colors[7], ThemeLoader.colors[8], 0, 0, width, height, Settings.smoothGradients, Settings.translucentGradients);
        if(!Settings.useSimpleGraphics && Settings.animationSpeedFactor > 0.0F)
        {
            g.setClip(0, messageBottom, width, height - messageBottom - footerHeight);
            g.setColor(ThemeLoader.colors[3]);
            marquee.draw(g);
            g.setClip(0, 0, width, height);
        }
        g.setFont(titleFont);
        g.setColor(ThemeLoader.colors[0]);
        g.drawString(title, titleBounds[4], titleBounds[5], Graphics.TOP | Graphics.LEFT);
        g.setColor(ThemeLoader.colors[3]);
        g.drawRect(titleBounds[0], titleBounds[1], titleBounds[2] - 1, titleBounds[3] - 1);
        g.setFont(bodyFont);
        g.setColor(ThemeLoader.colors[0]);
        g.drawString(message, messageBounds[4], messageBounds[5], Graphics.TOP | Graphics.LEFT);
        g.setColor(ThemeLoader.colors[3]);
        g.drawRect(messageBounds[0], messageBounds[1], messageBounds[2] - 1, messageBounds[3] - 1);
        g.setColor(ThemeLoader.colors[3]);
        g.drawLine(listBounds[0], listBounds[4], listBounds[0] + listBounds[2], listBounds[4]);
        g.setColor(ThemeLoader.colors[0]);
        g.drawLine(listBounds[5], listBounds[4], listBounds[5] + listBounds[6], listBounds[4]);
        g.drawLine(listBounds[5] + 1, listBounds[4] - 1, listBounds[5] + listBounds[6] - 1, listBounds[4] - 1);
        g.drawLine(listBounds[5] + 1, listBounds[4] + 1, listBounds[5] + listBounds[6] - 1, listBounds[4] + 1);
        g.setColor(ThemeLoader.colors[3]);
        g.drawRect(listBounds[0], listBounds[1], listBounds[2] - 1, listBounds[3] - 1);
        g.setFont(itemFont);
        // Row text is clipped to x >= 1. The selected row widens the clip to the full screen for
        // its highlight and border, then restores it.
        g.setClip(1, 0, width - 1, height);
        int i = firstVisible;
        for(int j = 0; i < itemCount && i < firstVisible + visibleRows; j++)
        {
            String text = (String)items.elementAt(i);
            int x = itemTextX.get(i);
            int y = listTop + j * rowHeight;
            if(i == selected)
            {
                if(scrollDir != 0)
                {
                    // A scrolling selection is drawn at the animated offset instead of its centred
                    // x.
                    x = scrollOffset;
                }
                g.setClip(0, 0, width, height);
                SkinLoader.drawHorizontalGradient(g, ThemeLoader.colors[10], ThemeLoader.colors[11], 0, y - 1, width, rowHeight, Settings.smoothGradients, false);
                g.setColor(ThemeLoader.colors[9]);
                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(ThemeLoader.colors[3]);
                g.drawRect(0, y - 1, width - 1, rowHeight - 1);
                g.setClip(1, 0, width - 1, height);
            } else
            {
                // Outlined text is added only when the two background gradient colours match in
                // their low 24 bits, that is, when the background is one flat colour.
                if(!Settings.useSimpleGraphics && (ThemeLoader.colors[7] & 0xffffff) == (ThemeLoader.colors[8] & 0xffffff))
                {
                    g.setColor(ThemeLoader.colors[7]);
                    BouncingLines.drawOutlinedText(g, text, x, y);
                }
                g.setColor(ThemeLoader.colors[0]);
                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            }
            i++;
        }

        commandBar.paint(g);
    }

    /**
     * Animation loop for the thread started by onShow. It keeps two fixed-rate timers, one for the
     * selected row's scroll and one for the backdrop, and repaints only after a pass in which
     * something moved.
     */
    public void run()
    {
        try
        {
            long marqueeInterval = marquee.getDelay();
            // Scroll step in ms shrinks with speed and screen size. Example: speed 1.0 on a
            // 176x208 screen gives 8000 / 1 / 176 = 45 ms. A speed of 0 never reaches here because
            // onShow starts no thread then.
            long scrollInterval = (int)(8000F / Settings.animationSpeedFactor / Math.min(width, height));
            // Example: 45 ms steps give 600 / 45 = 13 ticks of pause, about 0.6 s at each end.
            pauseLimit = (int)(600L / scrollInterval);
            if(Settings.useSimpleGraphics)
            {
                // In simple graphics mode, paint skips the backdrop, but it still ticks at the
                // scroll rate.
                marqueeInterval = scrollInterval;
            }
            // Wake on a step shared by both timers, at least 10 ms.
            long sleepStep;
            if((sleepStep = ImageUtil.gcd((int)marqueeInterval, (int)scrollInterval)) < 10L)
            {
                sleepStep = 10L;
            }
            long lastScrollTick = System.currentTimeMillis();
            long lastMarqueeTick = System.currentTimeMillis();
            boolean dirty = false;
            while(animating)
            {
                long now;
                long sleepTime;
                // Each timer advances by whole intervals from its last tick, so ticks missed
                // during a long sleep or paint are replayed and the rate holds over time.
                for(now = System.currentTimeMillis(); now - lastScrollTick >= scrollInterval; lastScrollTick += scrollInterval)
                {
                    if(scrollDir != 0)
                    {
                        if(pauseTicks > 0)
                        {
                            pauseTicks--;
                        } else
                        {
                            scrollOffset += scrollDir;
                        }
                        // At the right end the offset is clamped to 1. At the left end it is
                        // clamped to (width - 1) - textWidth, so the text's right edge sits at
                        // width - 1. Each bounce reverses the direction and restarts the pause.
                        // Example: width 176 and a 200-pixel text scroll between 1 and -25.
                        if(scrollDir > 0)
                        {
                            if(scrollOffset > 1)
                            {
                                scrollOffset = 1;
                                scrollDir = -scrollDir;
                                pauseTicks = pauseLimit;
                            }
                        } else
                        if(scrollOffset < (width - 1) - selectedTextWidth)
                        {
                            scrollOffset = (width - 1) - selectedTextWidth;
                            scrollDir = -scrollDir;
                            pauseTicks = pauseLimit;
                        }
                        dirty = true;
                    }
                }

                while(now - lastMarqueeTick >= marqueeInterval)
                {
                    lastMarqueeTick += marqueeInterval;
                    marquee.update();
                    dirty = true;
                }
                // One repaint covers any number of ticks from both timers in this pass.
                if(dirty)
                {
                    repaint();
                    dirty = false;
                }
                // Sleeps until one sleep step after the older timer's last tick. There is no sleep
                // when that moment has already passed.
                if((sleepTime = sleepStep - (now - Math.min(lastScrollTick, lastMarqueeTick))) > 0L)
                {
                    Thread.sleep(sleepTime);
                }
            }
        }
        catch(InterruptedException ignored) { }
        // Cleared so a later onShow sees no live thread to wait for.
        animThread = null;
    }
}
