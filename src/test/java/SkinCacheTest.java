import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.archive.Images;
import app.archive.ModuleRegistry;
import app.ui.ColorUtil;
import app.ui2.MidletInfo;
import app.ui2.SkinLoader;

/**
 * The skin (icons, layout, alert icons, wait animation, splash) and the module images, kept as PNG
 * in their record stores (4, 5, 8): later starts take them from there, and ResetRMS makes the next
 * start build them again from /img.
 */
public class SkinCacheTest {
    /**
     * Images are compared by their ARGB pixels, since each start builds new Image objects.
     */
    private static int[] pixels(Image image) {
        int[] p = new int[image.getWidth() * image.getHeight()];
        image.getRGB(p, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return p;
    }

    private static byte[] record(int store) throws Exception {
        // Opened without create, so a missing store throws. The whole cache is record 1.
        RecordStore rs = RecordStore.openRecordStore(ColorUtil.storageName(store), false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    private static Image[] images(DataInputStream in, int count) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            images[i] = Images.read(in);
        }
        return images;
    }

    @Test
    public void theSkinComesFromItsRecordStoresUntilResetRMSClearsThem() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        // Taken at the first start, when the skin is built from /img.
        int[] folder = pixels(SkinLoader.getIcon(1));
        int[] info = pixels(SkinLoader.getAlertIcon(AlertType.INFO));
        int[] wait = pixels(SkinLoader.waitAnimImage);
        int[] zip = pixels(ModuleRegistry.getImage("zip"));
        // /img/layout.ini gives the wait animation 4 frames
        assertEquals(SkinLoader.waitAnimImage.getWidth() / 4, SkinLoader.waitAnimWidth);

        // store 4: version 13, the screen size, 22 positions, then back, bottom bar, button, wait,
        // splash and the 4 alert icons
        DataInputStream layout = new DataInputStream(new ByteArrayInputStream(record(4)));
        assertEquals(13, layout.readInt());
        int width = layout.readInt();
        int height = layout.readInt();
        // 22 positions as ints, 4 bytes each: 88 bytes.
        layout.skipBytes(22 * 4);
        // The 9 images are back 0, bottom bar 1, button 2, wait 3, splash 4, and alert icons 5..8.
        Image[] nine = images(layout, 9);
        assertArrayEquals(wait, pixels(nine[3]));
        // The splash is scaled to the screen size stored in the record.
        assertEquals(width, nine[4].getWidth());
        assertEquals(height, nine[4].getHeight());
        assertArrayEquals(info, pixels(nine[5]));
        // Nothing follows the last alert icon.
        assertEquals(-1, layout.read());
        // store 8: the 32 icons, each a PNG made by ImageEncoder
        byte[] iconRecord = record(8);
        // The PNG signature starts at byte 5, after what Images.write puts before the first image.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOfRange(iconRecord, 5, 9));
        Image[] icons = images(new DataInputStream(new ByteArrayInputStream(iconRecord)), 32);
        assertArrayEquals(folder, pixels(icons[1]));
        // store 5: the module images by name
        DataInputStream modules = new DataInputStream(new ByteArrayInputStream(record(5)));
        // A count, then a name and an image for each module.
        int n = modules.readInt();
        boolean found = false;
        for (int i = 0; i < n; i++) {
            String name = modules.readUTF();
            Image image = Images.read(modules);
            if (name.equals("app.zip.ziparchive")) {
                assertArrayEquals(zip, pixels(image));
                found = true;
            }
        }
        assertTrue(found);

        // the next start shows what the store holds, not /img
        icons[1] = Image.createRGBImage(new int[] { 0xFFFF0000 }, 1, 1, true);
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        for (int i = 0; i < 32; i++) {
            Images.write(new DataOutputStream(changed), icons[i], true, null);
        }
        RecordStore rs = RecordStore.openRecordStore(ColorUtil.storageName(8), false);
        // The record is overwritten in place, with all 32 icons rewritten.
        rs.setRecord(1, changed.toByteArray(), 0, changed.size());
        rs.closeRecordStore();
        app.destroyApp(true);
        app = PhoneApp.launch(false);
        assertTrue(Phone.waitFor(app.getDisplay(), MidletInfo.browser));
        assertArrayEquals(new int[] { 0xFFFF0000 }, pixels(SkinLoader.getIcon(1)));
        // The other images are unchanged, so they were taken from their stores as written.
        assertArrayEquals(info, pixels(SkinLoader.getAlertIcon(AlertType.INFO)));
        assertArrayEquals(wait, pixels(SkinLoader.waitAnimImage));
        assertArrayEquals(zip, pixels(ModuleRegistry.getImage("zip")));

        // ResetRMS clears the three caches, and the next start builds them again
        app.destroyApp(true);
        ResetRMS reset = new ResetRMS();
        Phone.startApp(reset);
        Form form = (Form) Phone.field(reset, "form");
        ChoiceGroup stores = (ChoiceGroup) form.get(1);
        // Rows 4, 5 and 8 are ticked, matching the store numbers.
        stores.setSelectedIndex(4, true);
        stores.setSelectedIndex(5, true);
        stores.setSelectedIndex(8, true);
        Phone.fire(reset, form, "Clear");
        // The store list is used as the assertion message.
        String stored = java.util.Arrays.asList(RecordStore.listRecordStores()).toString();
        assertFalse(stored, stored.contains(ColorUtil.storageName(4)));
        assertFalse(stored, stored.contains(ColorUtil.storageName(5)));
        assertFalse(stored, stored.contains(ColorUtil.storageName(8)));
        app = PhoneApp.launch(false);
        assertTrue(Phone.waitFor(app.getDisplay(), MidletInfo.browser));
        assertArrayEquals(folder, pixels(SkinLoader.getIcon(1)));
        // The rebuilt store holds the /img folder icon again, not the red pixel.
        assertArrayEquals(folder, pixels(images(new DataInputStream(new ByteArrayInputStream(record(8))), 32)[1]));
        assertEquals(13, new DataInputStream(new ByteArrayInputStream(record(4))).readInt());
        // The rebuilt module store has as many entries as before.
        assertEquals(n, new DataInputStream(new ByteArrayInputStream(record(5))).readInt());
    }
}
