/*
 * Writes an Image as a chunked, deflate-compressed byte stream: an 8-byte signature, a header
 * chunk with width and height, one compressed data chunk and an end chunk. Pixels are read one at
 * a time as RGBA bytes, each row is Paeth-filtered against the row above and compressed at level
 * 9, and the listener advances one step per row.
 */
package app.archive;

import app.ui.ProgressListener;
import app.zip.Crc32;
import app.zip.Deflater;
import app.zip.DeflaterOutput;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageEncoder {
    /**
     * Shared, and reset before each chunk.
     */
    private static Crc32 crc = new Crc32();

    public static void encode(Image img, DataOutputStream stream, ProgressListener listener) {
        try {
            ByteArrayOutputStream buf = null;
            DataOutputStream dataBuf = null;
            int w = img.getWidth();
            int h = img.getHeight();
            if (listener != null) {
                listener.setProgress(0);
                listener.setMaximum(h);
            }
            buf = new ByteArrayOutputStream();
            dataBuf = new DataOutputStream(buf);
            // The signature is written directly; each chunk is built in buf, starting with its
            // 4-byte type, then passed to writeChunk.
            stream.writeLong(-8552249625308161526L);
            dataBuf.writeInt(1229472850);
            dataBuf.writeInt(w);
            dataBuf.writeInt(h);
            dataBuf.writeByte(8);
            dataBuf.writeByte(6);
            dataBuf.writeByte(0);
            dataBuf.writeByte(0);
            dataBuf.writeByte(0);
            writeChunk(stream, buf.toByteArray());
            buf.reset();
            // Four bytes per pixel; slot 0 of each row array holds the filter byte, so pixel bytes
            // sit at 1..stride and slot 0 of curRgba stays 0.
            int stride = w << 2;
            int[] curRgba = new int[stride + 1];
            int[] prevRgba = new int[stride + 1];
            byte[] flat = new byte[stride + 1];
            int[] onePixel = new int[1];
            dataBuf.writeInt(0x49444154);
            DeflaterOutput idat = new DeflaterOutput(buf, new Deflater(9, false));
            for (int j = 0; j < h; j++) {
                int si = 0;
                for (int i = 0; i < w; i++) {
                    img.getRGB(onePixel, 0, 1, i, j, 1, 1);
                    ++si;
                    curRgba[si] = (onePixel[0] >> 16) & 255;
                    ++si;
                    curRgba[si] = (onePixel[0] >> 8) & 255;
                    ++si;
                    curRgba[si] = onePixel[0] & 255;
                    ++si;
                    curRgba[si] = onePixel[0] >>> 24;
                }
                // Every row starts with filter byte 4 and uses the Paeth predictor. The first
                // pixel has no left or upper-left neighbour, so those predict as 0; prevRgba
                // starts all zero for row 0.
                flat[0] = 4;
                flat[1] = (byte) (curRgba[1] - paethPredictor(0, prevRgba[1], 0));
                flat[2] = (byte) (curRgba[2] - paethPredictor(0, prevRgba[2], 0));
                flat[3] = (byte) (curRgba[3] - paethPredictor(0, prevRgba[3], 0));
                flat[4] = (byte) (curRgba[4] - paethPredictor(0, prevRgba[4], 0));
                for (si = 5; si < stride + 1; si++) {
                    flat[si] = (byte) (curRgba[si] - paethPredictor(curRgba[si
                            - 4], prevRgba[si], prevRgba[si - 4]));
                }
                idat.write(flat);
                // The current row becomes the previous one for the next row.
                System.arraycopy(curRgba, 0, prevRgba, 0, curRgba.length);
                if (listener != null) {
                    listener.addProgress(1);
                }
            }
            idat.finish();
            writeChunk(stream, buf.toByteArray());
            buf.reset();
            dataBuf.writeInt(0x49454E44);
            writeChunk(stream, buf.toByteArray());
            buf.close();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private static int paethPredictor(int a, int b, int c) {
        // Picks the neighbour closest to a+b-c, ties going to a then b: a=10, b=20, c=15 gives
        // p=15 and returns c.
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        return pa <= pb && pa <= pc ? a : (pb <= pc ? b : c);
    }

    private static void writeChunk(DataOutputStream stream, byte[] b) throws IOException {
        // The length excludes the 4 type bytes at the start of b while the CRC covers them: the
        // header chunk is 17 bytes, written with length 13.
        stream.writeInt(b.length - 4);
        stream.write(b);
        crc.reset();
        crc.updateCrc(b);
        stream.writeInt((int) crc.getValue());
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
