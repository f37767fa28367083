import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.archive.ModuleRegistry;
import app.ui.Localizer;
import app.ui2.FileNameForm;
import app.ui2.MidletInfo;
import app.ui2.Settings;
import app.ui2.SettingsForm2;
import app.ui2.SkinLoader;
import app.ui2.ThemeLoader;

/**
 * Style packages (.ncs): one applied from the browser's "open with" menu by the colour module, the
 * current colours saved into one from "new file" (34) and "new archive" (111), and a built-in style
 * chosen in the settings.
 */
public class StylePackageTest {
    /**
     * Each package entry is a UTF name, an int length and the bytes. An empty name with length -1
     * ends the package.
     */
    private static void entry(DataOutputStream out, String name, byte[] data) throws IOException {
        out.writeUTF(name);
        out.writeInt(data.length);
        out.write(data);
    }

    private static int pixel(Image image) {
        int[] p = new int[1];
        // Pixel (4, 4) lies inside the 16x16 test image.
        image.getRGB(p, 0, 1, 4, 4, 1, 1);
        return p[0];
    }

    /** Opens the browser's entry with the colour module, chosen in the "open with" menu (279). */
    static void applyWithColorModule(PhoneApp app, String name) throws Exception {
        Jobs.select(app, name);
        Jobs.shift(app, '9');
        List menu = (List) Jobs.screen(app);
        for (int i = 0; i < menu.size(); i++) {
            // Picks the row labelled with string 9, the colour module. Command 27 then opens with
            // it.
            if (menu.getString(i).equals(Localizer.getString(null, 9))) {
                menu.setSelectedIndex(i, true);
            }
        }
        Phone.fire(app, menu, Localizer.getString(null, 27));
        Jobs.listed(app);
    }

    /** Makes a file from "new file" (hold '7') or "new archive" (hold '9') with the colour package. */
    private static void create(PhoneApp app, char key, String name) throws Exception {
        Jobs.hold(app, key);
        Form form = (Form) Jobs.await(app, FileNameForm.class);
        // The first type offered is string 12, the style package.
        assertEquals(Localizer.getString(null, 12), ((ChoiceGroup) form.get(1)).getString(0));
        assertTrue(((TextField) form.get(0)).getString().endsWith(".ncs"));
        ((TextField) form.get(0)).setString(name);
        Phone.fire(app, form, Localizer.getString(null, 40));
        Jobs.listed(app);
        // The new file is left selected.
        assertEquals(name, MidletInfo.selectedPath);
    }

    @Test
    public void aPackageOpenedWithTheColourModuleChangesColoursIconsAndModuleImages() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 256; i++) {
            // 256 pixels: i % 16 is the column and i / 16 the row, so the whole image is red.
            red.setRGB(i % 16, i / 16, 0xFFFF0000);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(Phone.file("C:/red.ncs")));
        entry(out, "scheme.ini", "[Colors]\nFore = FF112233\n".getBytes());
        entry(out, "img/red.png", png.toByteArray());
        // images.ini maps the skin image to the package file, icons.ini sets icon 1, and
        // modules.ini sets the text module's image, looked up as "txt".
        entry(out, "images.ini", "/img/red.png = img/red.png\n".getBytes());
        entry(out, "icons.ini", "1 = red.png\n".getBytes());
        entry(out, "modules.ini", "modules.text.TextModule = red.png\n".getBytes());
        out.writeUTF("");
        out.writeInt(-1);
        out.close();
        Jobs.open(app, "C:/");
        // Icon 1 is not red before the package is applied.
        assertNotEquals(0xFFFF0000, pixel(SkinLoader.getIcon(1)));

        applyWithColorModule(app, "red.ncs");
        assertEquals(0xFF112233, ThemeLoader.colors[0]);
        assertEquals(0xFFFF0000, pixel(SkinLoader.getIcon(1)));
        assertEquals(0xFFFF0000, pixel(ModuleRegistry.getImage("txt")));
        // the modules are registered again, their options with them
        assertEquals(4, ((List) Phone.field(MidletInfo.browser, "menuList")).size());
        Enumeration options = ModuleRegistry.getEnabledModules();
        assertEquals("modules.text.TextOptions", options.nextElement());
        // Applying a package clears the built-in style choice.
        assertEquals(-1, Settings.styleIndex);
    }

    @Test
    public void theCurrentColoursSavedIntoAPackageApplyAgain() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Jobs.open(app, "C:/");
        ThemeLoader.colors[0] = 0xFF445566;
        // Both files are made while colour 0 is the marked value.
        create(app, '7', "mine.ncs");
        create(app, '9', "other.ncs");
        // Colour 0 is changed, so only applying mine.ncs can bring the value back.
        ThemeLoader.colors[0] = 0xFF000000;
        applyWithColorModule(app, "mine.ncs");
        assertEquals(0xFF445566, ThemeLoader.colors[0]);
        // the new archive holds them too
        Jobs.select(app, "other.ncs");
        // -5 opens the selected archive as a folder.
        Phone.key(app, -5);
        Jobs.listed(app);
        assertEquals("C:/other.ncs/", MidletInfo.currentPath);
        // The new archive holds only the colour scheme.
        assertEquals(".. scheme.ini", Jobs.names());
    }

    @Test
    public void aBuiltInStyleChosenInTheSettingsAppliesAtTheNextStart() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        // colours of no style
        Settings.styleIndex = -1;
        ThemeLoader.colors[0] = 0xFF445566;
        // The settings form returns to the browser when closed.
        MidletInfo.menuPanel.returnTarget = MidletInfo.browser;
        // Command 38 opens the settings directly.
        MidletInfo.menuPanel.handler.handleCommand(38);
        Form form = (Form) Jobs.await(app, SettingsForm2.class);
        ChoiceGroup styles = null;
        for (int i = 0; i < form.size(); i++) {
            // The style group is found by its label, string 152, not by position.
            if (Localizer.getString(null, 152).equals(form.get(i).getLabel())) {
                styles = (ChoiceGroup) form.get(i);
            }
        }
        // the styles of /style/style.ini, then "none"
        assertEquals(2, styles.size());
        assertEquals("Standard", styles.getString(0));
        styles.setSelectedIndex(0, true);
        Phone.fire(app, form, Localizer.getString(null, 40));
        Jobs.listed(app);
        assertEquals(0, Settings.styleIndex);
        // Standard sets colour 0 to 0xFF000080.
        assertEquals(0xFF000080, ThemeLoader.colors[0]);

        // a colour changed since is covered by the style again at the next start
        ThemeLoader.colors[0] = 0xFF445566;
        app.destroyApp(true);
        app = PhoneApp.launch(false);
        assertTrue(Phone.waitFor(app.getDisplay(), MidletInfo.browser));
        assertEquals(0xFF000080, ThemeLoader.colors[0]);
    }
}
