import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.ui.ColorUtil;

/**
 * Each test starts the phone afresh, makes its own stores, then drives ResetRMS through its form
 * commands.
 */
public class ResetRMSTest {
    private static void create(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // One record, so the store is really in use when Clear deletes it.
        rs.addRecord(new byte[] { 1 }, 0, 1);
        rs.closeRecordStore();
    }

    private static boolean exists(String name) {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite owns no store, so null counts as "not
        // found".
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void clearDeletesTheTickedStoresOnly() throws Exception {
        Phone.start();
        create(ColorUtil.storageName(0));
        create(ColorUtil.storageName(8));
        ResetRMS midlet = new ResetRMS();
        Phone.startApp(midlet);
        Display display = Display.getDisplay(midlet);
        Phone.settle(display);
        Form form = (Form) display.getCurrent();
        ChoiceGroup stores = (ChoiceGroup) form.get(1);
        // One row per store index 0..8, the row index being the store number.
        assertEquals(9, stores.size());
        // Only row 8 is ticked, so store 0 must survive the Clear.
        stores.setSelectedIndex(8, true);
        Phone.fire(midlet, form, "Clear");
        assertFalse(exists(ColorUtil.storageName(8)));
        assertTrue(exists(ColorUtil.storageName(0)));
    }

    @Test
    public void clearAllDeletesEveryStore() throws Exception {
        Phone.start();
        create(ColorUtil.storageName(0));
        create("other");
        ResetRMS midlet = new ResetRMS();
        Phone.startApp(midlet);
        Phone.fire(midlet, (Form) Phone.field(midlet, "form"), "Clear all");
        assertFalse(exists(ColorUtil.storageName(0)));
        assertFalse(exists("other"));
        // Again, with no record store left: nothing to delete and no error on the form.
        midlet = new ResetRMS();
        Phone.startApp(midlet);
        Form form = (Form) Phone.field(midlet, "form");
        Phone.fire(midlet, form, "Clear all");
        // The form keeps just its two items, so no error line was appended.
        assertEquals(2, form.size());
    }
}
