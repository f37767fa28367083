/*
 * Random subclass whose next() is a four-word xorshift generator. mark and reset let the sequence
 * be replayed from a saved point, and nextInt and the other Random methods draw from it.
 */
package app.archive;

import java.util.Random;

public final class XorShiftRandom extends Random {
    // MASKS[n] keeps the lowest n bits
    private static int[] MASKS;

    static {
        MASKS = new int[33];
        MASKS[32] = -1;
        for (int i = 31; i >= 0; i--) {
            MASKS[i] = MASKS[i + 1] >>> 1;
        }
    }

    private int state0;
    private int state1;
    private int state2;
    private int state3;
    private int backup0;
    private int backup1;
    private int backup2;
    private int backup3;
    private int temp;

    public XorShiftRandom() {
    }

    public XorShiftRandom(long seed) {
        super(seed);
    }

    protected final int next(int bits) {
        // Returns the low bits of the new last word; for example, next(8) masks with MASKS[8] =
        // 255.
        temp = state0 ^ (state0 << 11);
        state0 = state1;
        state1 = state2;
        state2 = state3;
        state3 = (state3 ^ (state3 >>> 19)) ^ (temp ^ (temp >>> 8));
        return state3 & MASKS[bits];
    }

    public final void setSeed(long seed) {
        // Only the low 32 bits of seed matter, so seeds 1 and 1 + 2^32 give the same sequence. The
        // three other words are fixed constants. mark lets reset return to the start.
        state0 = (int) seed;
        state1 = 362436069;
        state2 = 521288629;
        state3 = 88675123;
        mark();
    }

    public final void mark() {
        backup0 = state0;
        backup1 = state1;
        backup2 = state2;
        backup3 = state3;
    }

    public final void reset() {
        state0 = backup0;
        state1 = backup1;
        state2 = backup2;
        state3 = backup3;
    }
}
