import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.archive.ImageEncoder;

public class ImageEncoderTest {
    @Test
    public void encodedPngLoadsWithTheSamePixels() throws Exception {
        Phone.start();
        int w = 40, h = 30;
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            // The left half is opaque and the right half has alpha 0x80; red rises along x and
            // green along y (at most 234 and 232). Alpha and every channel must survive the PNG
            // round trip.
            argb[i] = (i % w < 20 ? 0xff000000 : 0x80000000) | (i % w * 6) << 16 | (i / w * 8) << 8 | 0x40;
        }
        Image image = Image.createRGBImage(argb, w, h, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageEncoder.encode(image, new DataOutputStream(out), null);
        byte[] png = out.toByteArray();

        Image back = Image.createImage(png, 0, png.length);
        assertEquals(w, back.getWidth());
        assertEquals(h, back.getHeight());
        int[] expected = new int[w * h];
        int[] actual = new int[w * h];
        image.getRGB(expected, 0, w, 0, 0, w, h);
        back.getRGB(actual, 0, w, 0, 0, w, h);
        assertArrayEquals(expected, actual);
    }
}
