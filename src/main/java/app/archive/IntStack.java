/*
 * Int stack over an array that grows by 4096 slots when full and shrinks by 4096 once at least
 * 8192 slots lie unused above the top; clear drops all storage.
 */
package app.archive;

import java.util.EmptyStackException;

public final class IntStack {
    private int[] stack;
    private int top;

    public IntStack() {
        clear();
    }

    public final void push(int v) {
        // Growth happens when top == length - 1, so the first push after clear turns the empty
        // array into 4096 slots.
        if (top >= stack.length - 1) {
            try {
                int[] vector = new int[stack.length + 4096];
                System.arraycopy(stack, 0, vector, 0, stack.length);
                stack = vector;
            } catch (OutOfMemoryError e) {
                throw new AppException();
            }
        }
        stack[++top] = v;
    }

    public final int pop() {
        if (top < 0) {
            throw new EmptyStackException();
        }
        // For example, with length 12288 and top 4095, 4095 + 8192 = 12287 <= 12287, so the array
        // shrinks to 8192. A failed allocation keeps the larger array.
        if (top + 8192 <= stack.length - 1) {
            try {
                int[] vector = new int[stack.length - 4096];
                System.arraycopy(stack, 0, vector, 0, vector.length);
                stack = vector;
            } catch (OutOfMemoryError e) {
            }
        }
        return stack[top--];
    }

    public final void clear() {
        stack = new int[0];
        top = -1;
    }

    public final boolean isEmpty() {
        if (top < 0) {
            return true;
        }
        return false;
    }
}
