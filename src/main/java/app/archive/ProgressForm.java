/*
 * Shows progress as a non-interactive gauge whose label reads as a percentage or as 'value / max',
 * with a status line below it. Every change to progress or maximum relabels the gauge, and a
 * cancel flag is kept for callers to set and poll.
 */
package app.archive;

import app.ui.ProgressListener;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class ProgressForm extends Form implements ProgressListener {
    private Gauge progress;
    private StringItem label;
    private boolean percentMode;
    private boolean cancelled;

    public ProgressForm() {
        super("Please, wait...");
        this.percentMode = true;
        // Starts at value 0 of maximum 1, so the first label reads 0%.
        this.progress = new Gauge("0%", false, 1, 0);
        this.progress.setLayout(Item.LAYOUT_EXPAND);
        this.label = new StringItem(null, "");
        this.label.setLayout(Item.LAYOUT_EXPAND);
        super.append(progress);
        super.append(label);
    }

    /**
     * Uses integer percent, so value 3 of maximum 8 gives 300 / 8 = 37%.
     */
    private void updateLabel() {
        if (percentMode) {
            progress.setLabel(Integer.toString(progress.getValue() * 100 / progress.getMaxValue()) + "%");
        } else {
            progress.setLabel(Integer.toString(progress.getValue()) + " / " + Integer.toString(progress.getMaxValue()));
        }
    }

    @Override
    public final void setMaximum(int maximum) {
        progress.setMaxValue(maximum);
        updateLabel();
    }

    @Override
    public final void setProgress(int position) {
        progress.setValue(position);
        updateLabel();
    }

    @Override
    public final void incrementMaximum(int step) {
        progress.setMaxValue(progress.getMaxValue() + 1);
        updateLabel();
    }

    @Override
    public final void addProgress(int step) {
        // The step is added to the current value, and the gauge keeps the result within its
        // maximum.
        progress.setValue(progress.getValue() + step);
        updateLabel();
    }

    @Override
    public final void setStatusText(String text) {
        label.setText(text);
    }

    public final int getMaximum() {
        return progress.getMaxValue();
    }

    public final String getStatusText() {
        return label.getText();
    }

    @Override
    public final void setPercentMode(boolean percent) {
        // Only stores the mode; the label changes on the next progress or maximum update.
        percentMode = percent;
    }

    @Override
    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }
}
