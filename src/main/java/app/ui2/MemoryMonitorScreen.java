/*
 * Draws a full-screen chart of heap use over time plus text readouts of used and total memory,
 * with a soft-key bar for refresh, garbage collection, exit and back. sampleMemory reads the
 * Runtime figures and may force a collection above a percentage threshold. It then shifts both
 * history arrays one slot left, puts the newest sample at the right end, and tracks the largest
 * value to scale the chart. It runs from a background thread every interval milliseconds, from
 * onShow and from the refresh command, and is synchronized so these callers do not interleave.
 * Labels and repaints happen only while the screen is shown, and markDirty lets history keep
 * collecting while it is hidden.
 */
package app.ui2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.ColorUtil;
import app.ui.CursorNavigator;
import app.ui.Localizer;
import app.ui.TextMeasurer;

public final class MemoryMonitorScreen extends CursorNavigator
        implements ValueListener, Runnable, CommandListener {

    private Object returnTarget;

    private Font headingFont;
    private Font readoutFont;

    private TextMeasurer metrics;

    private int lineHeight;
    private int readoutLineHeight;

    private int titleX;
    private int titleY;

    private int titleWidth;
    private int chartTop;

    private Image chartImage;
    private Graphics chartGraphics;

    private int chartX;
    private int chartY;
    private int chartWidth;
    private int chartHeight;

    private long[] usedHistory;
    private long[] totalHistory;
    private long maxValue;

    private String usedText;
    /**
     * Layout of each readout box: [0] x, [1] y, [2] width, [3] height, [4] and [5] caption
     * position, [6] and [7] value position. [6] is filled by sampleMemory once the value's width
     * is known.
     */
    private int[] usedLabelPos;
    private String totalText;
    private int[] totalLabelPos;

    private int screenWidth;
    private int screenHeight;

    private long interval;
    private int gcThreshold;

    private boolean monitoring;
    private boolean dirty;

    private long usedMemory;
    private long totalMemory;

    private Thread updateThread;

    private SoftKeyBar commandBar;

    private Command refreshCommand;
    private Command gcCommand;
    private Command exitCommand;
    private Command backCommand;

    public MemoryMonitorScreen() {
        this.setFullScreenEnabled(true);

        this.usedLabelPos = new int[8];
        this.totalLabelPos = new int[8];
        this.screenWidth = getScreenWidth();
        this.screenHeight = getScreenHeight();
        this.headingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        this.readoutFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Settings.largerOtherFonts ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        this.metrics = TextMeasurer.forFont(readoutFont);

        this.lineHeight = headingFont.getHeight();
        this.readoutLineHeight = readoutFont.getHeight();

        this.titleWidth = headingFont.stringWidth(Localizer.getString(this, 290))
                + lineHeight;
        // The title band is 1.5 heading lines tall with the title centered in it: with lineHeight
        // 16 the band ends at 24 and the title sits at y 4.
        this.chartTop = 3 * lineHeight / 2;
        this.titleX = lineHeight / 2;
        this.titleY = (chartTop - lineHeight) / 2;

        this.commandBar = new SoftKeyBar( getCanvas(), this,
                screenWidth, screenHeight,
                Settings.largerOtherFonts ? Font.SIZE_MEDIUM : Font.SIZE_SMALL,
                true, true, true, false, false);

        // This leaves half a heading line of margin on each side, and chartX below centres the
        // chart within it.
        this.chartWidth  = screenWidth - lineHeight;
        // Reserves the gaps above and below the chart, two label boxes of 1.5 readoutLineHeight each,
        // and the command bar. The result must be positive, because Image.createImage rejects a
        // zero or negative height.
        this.chartHeight = screenHeight - chartTop - commandBar.getBarHeight()
                - 2 * lineHeight - 3 * readoutLineHeight;

        this.chartX =  (screenWidth - chartWidth) / 2;
        this.chartY = chartTop + lineHeight;

        this.chartImage = Image.createImage(chartWidth, chartHeight);
        this.chartGraphics = chartImage.getGraphics();
        this.chartGraphics.setColor(ThemeLoader.colors[7]);
        this.chartGraphics.fillRect(0, 0, chartWidth, chartHeight);

        // There is one history slot per pixel column, so the chart scrolls left one column per
        // sample.
        this.usedHistory  = new long[chartWidth];
        this.totalHistory = new long[chartWidth];

        this.usedText = ColorUtil.formatBytes(0L);
        this.totalText = ColorUtil.formatBytes(0L);

        usedLabelPos[0] = chartX;
        // The used box starts on the chart's last row, and the total box starts on the used box's
        // last row, so neighbouring frames share a border line.
        usedLabelPos[1] = chartY + chartHeight - 1;
        usedLabelPos[2] = chartWidth;
        usedLabelPos[3] = 3 * readoutLineHeight / 2;
        usedLabelPos[4] = usedLabelPos[0] + readoutLineHeight / 2;
        // Centres the caption vertically. With readoutLineHeight 12, the box is 18 tall and the offset
        // is 3.
        usedLabelPos[5] = usedLabelPos[1] + (usedLabelPos[3] - readoutLineHeight) / 2;
        usedLabelPos[7] = usedLabelPos[5];

        totalLabelPos[0] = usedLabelPos[0];
        totalLabelPos[1] = usedLabelPos[1] + usedLabelPos[3] - 1;
        totalLabelPos[2] = usedLabelPos[2];
        totalLabelPos[3] = usedLabelPos[3];
        totalLabelPos[4] = usedLabelPos[4];
        totalLabelPos[5] = totalLabelPos[1] + (totalLabelPos[3] - readoutLineHeight) / 2;
        totalLabelPos[7] = totalLabelPos[5];

        this.refreshCommand = new Command(Localizer.getString(this, 291),
                Command.ITEM, 1);
        this.gcCommand      = new Command(Localizer.getString(this, 21),
                Command.OK, 2);
        this.exitCommand     = new Command(Localizer.getString(this, 292),
                Command.OK, 3);
        this.backCommand    = new Command(Localizer.getString(this, 13),
                Command.BACK, 5);

        addBarCommand(refreshCommand);
        addBarCommand(gcCommand);
        addBarCommand(exitCommand);
        addBarCommand(backCommand);
        commandBar.setCommandListener(this);
    }

    private synchronized void sampleMemory() {
        // Used memory is the total heap minus the free heap.
        totalMemory = Runtime.getRuntime().totalMemory();
        usedMemory  = totalMemory - Runtime.getRuntime().freeMemory();

        // Forces a collection when use exceeds gcThreshold percent of total: with 1,000,000 total
        // and threshold 80, any use above 800,000 triggers it. The threshold starts at 0, so until
        // setGcThreshold is called, any nonzero use triggers it.
        if (usedMemory > totalMemory * gcThreshold / 100L) {
            System.gc();
            totalMemory = Runtime.getRuntime().totalMemory();
            usedMemory  = totalMemory - Runtime.getRuntime().freeMemory();
        }

        // History advances only while the screen is visible or marked dirty; otherwise the sample
        // just refreshes usedMemory and totalMemory.
        if (monitoring || dirty) {
            // Starting at 1 keeps the division in paint off zero while the history is all
            // zeros.
            maxValue = 1;

            // Shifting and finding the maximum share one pass, so the oldest value in slot 0 drops
            // out before it can be counted.
            for (int i = 1; i < chartWidth; ++i) {
                usedHistory[i - 1]  = usedHistory[i];
                totalHistory[i - 1] = totalHistory[i];

                if (usedHistory[i] > maxValue) {
                    maxValue = usedHistory[i];
                }
                if (totalHistory[i] > maxValue) {
                    maxValue = totalHistory[i];
                }
            }
            usedHistory[chartWidth - 1]  = usedMemory;
            totalHistory[chartWidth - 1] = totalMemory;

            if (usedMemory > maxValue) {
                maxValue = usedMemory;
            }
            if (totalMemory > maxValue) {
                maxValue = totalMemory;
            }

            // While the screen is hidden, the texts and their positions stay as they were and
            // nothing is repainted.
            if (monitoring) {
                usedText  = ColorUtil.formatBytes(usedMemory);
                totalText = ColorUtil.formatBytes(totalMemory);

                // Right-aligns the value with half a readoutLineHeight of padding.
                usedLabelPos[6] = usedLabelPos[0] + usedLabelPos[2]
                        - readoutLineHeight / 2 - metrics.stringWidth(usedText);
                totalLabelPos[6] = totalLabelPos[0] + totalLabelPos[2]
                        - readoutLineHeight / 2 - metrics.stringWidth(totalText);

                repaint();
            }
        }
    }

    public final void paint(Graphics canvas) {

        SkinLoader.drawVerticalGradient( canvas, ThemeLoader.colors[7], ThemeLoader.colors[8],
                0, 0, screenWidth, screenHeight,
                Settings.smoothGradients, false);

        canvas.setColor(ThemeLoader.colors[0]);
        canvas.setFont(headingFont);
        canvas.drawString(Localizer.getString(this, 290),
                titleX, titleY, Graphics.LEFT | Graphics.TOP);

        canvas.setColor(ThemeLoader.colors[3]);
        canvas.drawLine(0, chartTop, titleWidth, chartTop);

        Graphics g = canvas;
        // Chart coordinates are relative to the chart's corner until the matching translate back.
        g.translate(chartX, chartY);
        g.setColor(ThemeLoader.colors[0]);

        // Only used memory is drawn; the total history only widens maxValue. A value v maps to row
        // chartHeight - v*(chartHeight-1)/maxValue - 1, so with chartHeight 100 and maxValue 2000,
        // 1000 lands on row 50 and 2000 on row 0, the top.
        for (int i = 1; i < chartWidth; ++i) {
            g.drawLine(i - 1, chartHeight
                            - (int) (usedHistory[i - 1] * (chartHeight - 1) / maxValue) - 1,
                    i, chartHeight
                            - (int) (usedHistory[i] * (chartHeight - 1) / maxValue) - 1);
        }
        g.setColor(ThemeLoader.colors[3]);
        g.drawRect(0, 0, chartWidth - 1, chartHeight - 1);
        g.translate(-chartX, -chartY);

        canvas.drawRect(chartX, chartY, chartWidth - 1, chartHeight - 1);
        canvas.drawRect(usedLabelPos[0],  usedLabelPos[1],  usedLabelPos[2] - 1,
                usedLabelPos[3] - 1);
        canvas.drawRect(totalLabelPos[0], totalLabelPos[1], totalLabelPos[2] - 1,
                totalLabelPos[3] - 1);

        canvas.setColor(ThemeLoader.colors[0]);
        canvas.setFont(readoutFont);
        canvas.drawString(Localizer.getString(this, 293),
                usedLabelPos[4], usedLabelPos[5], Graphics.LEFT | Graphics.TOP);
        canvas.drawString(Localizer.getString(this, 294),
                totalLabelPos[4], totalLabelPos[5], Graphics.LEFT | Graphics.TOP);

        canvas.drawString(usedText,  usedLabelPos[6], usedLabelPos[7],
                Graphics.LEFT | Graphics.TOP);
        canvas.drawString(totalText, totalLabelPos[6], totalLabelPos[7],
                Graphics.LEFT | Graphics.TOP);

        commandBar.paint(canvas);
    }

    public final void setInterval(long interval) {
        this.interval = interval;

        // Any running updater is interrupted, which ends its run loop. A new one starts only for a
        // positive interval, so 0 or less stops the updates.
        if (updateThread != null && updateThread.isAlive() ) {
            updateThread.interrupt();
        }
        if (interval > 0) {
            updateThread = new Thread(this, "MemoryMonitor/Update");
            updateThread.start();
        }
    }

    public final void setGcThreshold(int value) {
        // Clamps the threshold to 0..100: -5 becomes 0 and 150 becomes 100.
        if (value < 0) {
            this.gcThreshold = 0;
            return;
        }
        if (value <= 100) {
            this.gcThreshold = value;
        } else {
            this.gcThreshold = 100;
        }
    }

    public final void markDirty(boolean dirty) {
        // When true, history keeps collecting even while the screen is hidden.
        this.dirty = dirty;
    }

    public final void setReturnTarget(Object target) {
        this.returnTarget = target;
        MidletInfo.displayManager.show(this);
    }

    public final void onShow() {
        // Sampling at once fills the labels without waiting for the updater's next tick.
        monitoring = true;
        sampleMemory();
    }

    public final void onHide() {
        monitoring = false;
    }

    public final void run() {
        while (true) {
            try {
                sampleMemory();
                // An interrupt during the sleep, or one already pending when the sleep starts,
                // ends the thread.
                Thread.sleep(interval);
            } catch (InterruptedException ex) {
                break;
            }
        }
    }

    public final void commandAction(Command cmd, Displayable dspl) {
        if (cmd == refreshCommand) {
            sampleMemory();
        } else if (cmd == gcCommand) {
            // This only collects; the readouts change at the next sample.
            System.gc();
        } else if (cmd == exitCommand) {
            ColorUtil.exitApplication(-1, -1);
        } else if (cmd == backCommand) {
            MidletInfo.displayManager.show(returnTarget);
        }
    }

    private void addBarCommand(Command cmd) {
        commandBar.addCommand(cmd);
    }

    public final void handleForwardedKey(int keyCode) {
        // The star key acts like the back command.
        if (keyCode == Canvas.KEY_STAR) {
            MidletInfo.displayManager.show(returnTarget);
        }
    }

    public final void keyPressed(int keyCode) {
        // Keys go to the soft-key bar, and the screen repaints only when the bar reports that it
        // handled one.
        if (commandBar.handleKeyPress(keyCode)) {
            repaint();
        }
    }

    public final void keyReleased(int keyCode) {
        if (commandBar.handleKeyRelease(keyCode)) {
            repaint();
        }
    }
}
