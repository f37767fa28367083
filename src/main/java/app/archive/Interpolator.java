package app.archive;

/**
 * Resamples one colour plane to another size by bilinear interpolation.
 */
public final class Interpolator {
    /**
     * Returns a plane of dstRows by dstCols values; each one mixes the four source values around
     * the point where its centre falls.
     */
    public static float[][] interpolate(float[][] src, int srcRows, int srcCols, int dstRows, int dstCols) {
        // srcRows and srcCols must be at least 1. With 0, the clamped index becomes -1.
        float[][] dst = new float[dstRows][dstCols];
        for (int p = 0; p < dstRows; p++) {
            // Maps the centre of row p back into source rows, clamped at 0. With 2 source rows and
            // 4 destination rows, p = 0 gives -0.25, so 0, and p = 1 gives 0.25.
            float y = Math.max(0f, (p + 0.5f) * srcRows / dstRows - 0.5f);
            int y0 = Math.min((int) y, srcRows - 1);
            // The clamp makes the last rows repeat the edge: there p = 3 gives y0 = y1 = 1.
            int y1 = Math.min(y0 + 1, srcRows - 1);
            float fy = y - y0;
            for (int q = 0; q < dstCols; q++) {
                float x = Math.max(0f, (q + 0.5f) * srcCols / dstCols - 0.5f);
                int x0 = Math.min((int) x, srcCols - 1);
                int x1 = Math.min(x0 + 1, srcCols - 1);
                float fx = x - x0;
                float top = src[y0][x0] + (src[y0][x1] - src[y0][x0]) * fx;
                float bottom = src[y1][x0] + (src[y1][x1] - src[y1][x0]) * fx;
                dst[p][q] = top + (bottom - top) * fy;
            }
        }
        return dst;
    }
}
