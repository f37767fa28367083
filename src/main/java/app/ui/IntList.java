package app.ui;

/**
 * A growable list of ints.
 */
public final class IntList {
    private int[] values = new int[16];
    private int size;

    public final void add(int value) {
        if (size == values.length) {
            // The array starts at 16 and only doubles, so its length is never zero and size * 2
            // always adds room.
            int[] grown = new int[size * 2];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
        values[size++] = value;
    }

    public final int get(int index) {
        return values[index];
    }

    public final void set(int index, int value) {
        values[index] = value;
    }

    public final int size() {
        return size;
    }

    /**
     * Removes count values from index on; the later ones move down.
     */
    public final void remove(int index, int count) {
        // Needs index + count <= size; the tail from index + count moves down over the removed
        // range.
        System.arraycopy(values, index + count, values, index, size - index - count);
        size -= count;
    }
}
