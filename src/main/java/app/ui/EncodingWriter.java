/*
 * Writes characters to a byte stream in an encoding chosen by an integer: -1 is UTF-8, -2 UTF-16
 * big endian, -3 UTF-16 little endian, and values from 0 up go through CharEncoder. writeBom, if
 * used, must come before the first character, and close closes the underlying stream.
 */
package app.ui;

import java.io.IOException;
import java.io.OutputStream;

public final class EncodingWriter {
    OutputStream stream;
    private int encoding;

    public EncodingWriter(OutputStream stream, int encoding) {
        this.encoding = encoding;
        this.stream = stream;
    }

    /**
     * Non-negative encodings get no byte order mark.
     */
    public final void writeBom() throws IOException {
        if (encoding == -1) {
            // UTF-8
            stream.write(0xef);
            stream.write(0xbb);
            stream.write(0xbf);
        } else if (encoding == -2) {
            // UTF-16 big endian
            stream.write(0xfe);
            stream.write(0xff);
        } else if (encoding == -3) {
            // UTF-16 little endian
            stream.write(0xff);
            stream.write(0xfe);
        }
    }

    public final void writeChar(char ch) throws IOException {
        if (encoding >= 0) {
            stream.write(CharEncoder.encodeChar(ch, encoding));
        } else if (encoding == -1) {
            // UTF-8 with one to three bytes per char. For example, 'é' (0xE9) becomes 0xC3 0xA9,
            // since 0xE9 >> 6 is 3 and 0xE9 & 0x3F is 0x29.
            if (ch <= 0x00007f) {
                stream.write((byte) ch);
            } else if (ch <= 0x0007ff) {
                stream.write(0xc0 | (byte) ((ch >> 6) & 0x1f));
                stream.write(0x80 | (byte) (ch & 0x3f));
            } else {
                stream.write(0xe0 | (byte) ((ch >> 12) & 0x0f));
                stream.write(0x80 | (byte) ((ch >> 6) & 0x3f));
                stream.write(0x80 | (byte) (ch & 0x3f));
            }
        } else if (encoding == -2) {
            // High byte first, so 'A' is written as 0x00 0x41; the little-endian branch below
            // writes the same two bytes in the opposite order.
            stream.write((byte) (ch >>> 8));
            stream.write((byte) (ch & 0xff));
        } else if (encoding == -3) {
            stream.write((byte) (ch & 0xff));
            stream.write((byte) (ch >>> 8));
        }
    }

    public final void writeString(String text) throws IOException {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            writeChar(chars[i]);
        }
    }

    public final void close() throws IOException {
        stream.close();
    }
}
