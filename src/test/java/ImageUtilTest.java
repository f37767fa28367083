import static org.junit.Assert.*;

import org.junit.Test;

import app.util.image.ImageUtil;

public class ImageUtilTest {
    @Test
    public void smoothScalingBlendsBetweenNeighbouringPixels() {
        // One row, black then white, stretched to eight pixels.
        int[] dst = new int[8];
        ImageUtil.scaleSmooth(new int[] { 0x000000, 0xffffff }, dst, 2, 1, 8, 1, false);
        assertEquals(0x000000, dst[0]);
        assertEquals(0xffffff, dst[7]);
        // Every pixel must be grey, with equal channels, and no darker than the one before it.
        for (int i = 1; i < 8; i++) {
            int blue = dst[i] & 0xff;
            assertTrue(blue >= (dst[i - 1] & 0xff));
            assertEquals(blue * 0x010101, dst[i]);
        }
        // A middle value strictly between black and white shows that pixels are blended, not just
        // copied.
        int middle = dst[3] & 0xff;
        assertTrue(middle > 0 && middle < 0xff);
    }
}
