package app.archive;

import app.util.image.ImageUtil;
import app.ui.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Helper class to scale images in various ways.
 */
public final class Images {
    /**
     * The cache of the images.
     */
    private static Hashtable cache = new Hashtable();

    /**
     * Scales an image to the size specified.
     *
     * @param src          The source image.
     * @param width        The target width of the image in pixels or -1 not to change the width.
     * @param height       The target height of the image in pixels or -1 not to change the height.
     * @param highQuality  True for high-quality scaling.
     * @param translucency False if the image is completely opaque, true otherwise.
     * @return The scaled image, or the source image if scaling fails.
     */
    public static Image scale(Image src, int width, int height, boolean highQuality, boolean translucency) {
        if (src == null) return null;

        try {
            // When memory runs short, the image is processed in a grid of tileCount by tileCount
            // parts, and the grid grows until both buffers fit.
            int tileCount = 1; // Number of horizontal and vertical tiles of the source image
            int sourceWidth = src.getWidth(); // Size of the source tiles
            int sourceHeight = src.getHeight();

            // Determine target dimensions
            int targetWidth, targetHeight;
            if (width < 0) {
                if (height < 0) return src; // No resizing
                // The missing side keeps the aspect ratio. Example: a 200x100 source with height
                // 50 gives width 50*200/100 = 100.
                targetWidth = height * sourceWidth / sourceHeight;
            } else targetWidth = width;
            if (height < 0) {
                targetHeight = width * sourceHeight / sourceWidth;
            } else targetHeight = height;

            // Create the source and destination color buffers
            int[] input;
            int[] output;
            for (; ; ) {
                // Try to split up the image into tiles
                int inputWidth = sourceWidth / tileCount;
                int inputHeight = sourceHeight / tileCount;
                int outputWidth = targetWidth / tileCount;
                int outputHeight = targetHeight / tileCount;
                try {
                    input = new int[inputWidth * inputHeight];
                    output = new int[outputWidth * outputHeight];
                    break;
                } catch (OutOfMemoryError ignore) {
                    // Out of memory: try with more tiles
                    input = null;
                    output = null;
                    tileCount++;
                }
            }

            if (tileCount == 1) {
                // The image can be scaled in one piece
                src.getRGB(input, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

                if (highQuality) {
                    // Use high-quality linear filtering to scale the image
                    ImageUtil.scaleSmooth(input, output, sourceWidth, sourceHeight, targetWidth, targetHeight, translucency);
                } else {
                    // Use quick and somewhat less accurate filtering to scale the image
                    ImageUtil.downscale(input, output, sourceWidth, sourceHeight, targetWidth, targetHeight, translucency);
                }

                // Everything is resized: create the new image
                return Image.createRGBImage(output, targetWidth, targetHeight, translucency);
            } else {
                // Create an image for the destination and use a graphics object for drawing on it
                Image scaled = Image.createImage(targetWidth, targetHeight);
                Graphics g = scaled.getGraphics();

                // Get rectangles of the image for resizing
                for (int i = 0; i < tileCount; i++) {
                    for (int j = 0; j < tileCount; j++) {
                        // Get the source tile into an array
                        src.getRGB(input, 0, sourceWidth / tileCount, i * (sourceWidth / tileCount), j * (sourceHeight / tileCount), sourceWidth / tileCount, sourceHeight / tileCount);

                        // In tiled mode, smooth filtering is used only when a tile is enlarged,
                        // and tiles are always drawn opaque, so translucency is lost.
                        if (highQuality && (targetWidth / tileCount > sourceWidth / tileCount || targetHeight / tileCount > sourceHeight / tileCount)) {
                            // Use high-quality linear filtering to scale the image
                            ImageUtil.scaleSmooth(input, output, sourceWidth / tileCount, sourceHeight / tileCount, targetWidth / tileCount, targetHeight / tileCount, false);
                        } else {
                            // Use quick and somewhat less accurate filtering to scale the image
                            ImageUtil.downscale(input, output, sourceWidth / tileCount, sourceHeight / tileCount, targetWidth / tileCount, targetHeight / tileCount, false);
                        }

                        g.drawRGB(output, 0, targetWidth / tileCount, i * (targetWidth / tileCount), j * (targetHeight / tileCount), targetWidth / tileCount, targetHeight / tileCount, false);
                    }
                }

                return scaled;
            }
        } catch (Throwable t) {
            // Any failure, including running out of memory, returns the unscaled source.
            return src;
        }
    }

    /**
     * Loads an image or a subimage of an image. The source image is specified by a prefix (the path of the file to load),
     * the rest of the specification may contain the region of the subimage. The format of the call:
     * prefix + filename @ x, y, width, height[, transform]. Different sources
     * are cached in a hashtable, the subimages are generated when this method is called.
     *
     * @param prefix The prefix of the image.
     * @param v      The rest of the specification.
     * @return The image or the subimage loaded from the image.
     */
    public static Image load(String prefix, String v) {
        try {
            // Separate the specification. The prefix is the name of the image file, the specification
            // is 4 or 5 integer values separated by commas.
            int j = v.indexOf('@');
            if (j >= 0) {
                // Subimage specified, get the base image
                String file = prefix + v.substring(0, j).trim();
                // Base images are cached by full path, while subimages are created new on every
                // call.
                Image i = (Image) cache.get(file);
                if (i == null) {
                    // Load and save the new file
                    i = Image.createImage(file);
                    cache.put(file, i);
                }

                // Get the subimage size
                Vector d = WildcardMatcher.split(v.substring(j + 1), ',');
                String[] k = new String[d.size()];
                d.copyInto(k); // k now holds the integer values
                // Fewer than four values throw here; the exception is rethrown through
                // sneakyThrow.
                if (k.length >= 5) {
                    // The transform is specified
                    return Image.createImage(i, Integer.parseInt(k[0].trim()), Integer.parseInt(k[1].trim()), Integer.parseInt(k[2].trim()), Integer.parseInt(k[3].trim()), Integer.parseInt(k[4].trim()));
                } else {
                    return Image.createImage(i, Integer.parseInt(k[0].trim()), Integer.parseInt(k[1].trim()), Integer.parseInt(k[2].trim()), Integer.parseInt(k[3].trim()), Sprite.TRANS_NONE);
                }
            } else {
                String file = prefix + v.trim();
                Image i = (Image) cache.get(file);
                if (i == null) {
                    // Load and save the new file
                    i = Image.createImage(file);
                    cache.put(file, i);
                }
                return i;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Stores an image in the cache under the specified name.
     *
     * @param name The name of the image in the cache.
     * @param img  The image to add to the cache.
     */
    public static void put(String name, Image img) {
        cache.put(name, img);
    }

    /**
     * Removes the entries from the icon cache.
     */
    public static void clear() {
        cache.clear();
    }

    /**
     * Writes the specified image to a data output stream. For an image a true flag is written,
     * followed by the length and the encoded data. For null a false flag and two -1 values are written.
     *
     * @param out      The stream to write to.
     * @param image    The image to write, or null.
     * @param writable Not used.
     * @param callback The callback to report the encoding progress.
     * @throws IOException If writing fails.
     */
    public static void write(DataOutputStream out, Image image, boolean writable, ProgressListener callback) throws IOException {
        if (image != null) {
            out.writeBoolean(true);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            ImageEncoder.encode(image, o, callback);
            byte[] buffer = b.toByteArray();
            o.close();
            // The length is written before the data so the reader can size its buffer.
            out.writeInt(buffer.length);
            out.write(buffer);
        } else {
            out.writeBoolean(false);
            // The two -1 values match the width and height that read() expects after a false flag,
            // which makes it return null.
            out.writeInt(-1);
            out.writeInt(-1);
        }
    }

    /**
     * Reads an image from a data input stream, either as encoded image data or as RGB data
     * preceded by the width and height.
     *
     * @return The loaded image or null if no image was stored.
     */
    public static Image read(DataInputStream in) {
        try {
            boolean compressed = in.readBoolean();
            if (compressed) {
                int i = in.readInt();
                byte[] buffer = new byte[i];
                in.readFully(buffer);
                return Image.createImage(buffer, 0, i);
            } else {
                int width = in.readInt();
                int height = in.readInt();
                // A negative width or height, as written for a null image, means no image was
                // stored.
                if (width >= 0 && height >= 0) {
                    int[] data = new int[width * height];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = in.readInt();
                    }
                    return Image.createRGBImage(data, width, height, true);
                } else {
                    return null;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


}
