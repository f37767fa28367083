import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.TreeSet;

import org.junit.Test;

import app.ui2.MidletInfo;
import app.ui2.Settings;

/**
 * Favourites: add (35, held '0'), open the list (1, shift '0'), open one, remove (11 in "fav:/"),
 * and the list kept over an exit.
 */
public class FavouritesTest {
    /**
     * The stored favourite paths, sorted.
     */
    private static String favourites() {
        TreeSet paths = new TreeSet();
        for (Enumeration en = Settings.getPaths(); en.hasMoreElements();) {
            paths.add(en.nextElement());
        }
        return String.join(" ", paths);
    }

    @Test
    public void addOpenAndRemoveFavourites() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Phone.file("C:/docs").mkdirs();
        // a folder, and a root
        Jobs.open(app, "C:/");
        Jobs.select(app, "docs/");
        Jobs.hold(app, '0');
        // The empty path lists the roots, so E:/ can be added as a favourite.
        Jobs.open(app, "");
        Jobs.select(app, "E:/");
        Jobs.hold(app, '0');
        assertEquals("C:/docs/ E:/", favourites());

        Jobs.shift(app, '0');
        Jobs.listed(app);
        assertEquals("fav:/", MidletInfo.currentPath);
        // A folder is listed by its own name and a root in full.
        assertEquals(".. E:/ docs/", Jobs.names());
        Jobs.select(app, "E:/");
        Phone.key(app, -5);
        Jobs.listed(app);
        assertEquals("E:/", MidletInfo.currentPath);

        Jobs.shift(app, '0');
        Jobs.listed(app);
        Jobs.select(app, "docs/");
        // Delete in fav:/ removes the favourite only, without asking first.
        Jobs.shift(app, '4');
        Jobs.listed(app);
        assertEquals(".. E:/", Jobs.names());
        assertEquals("E:/", favourites());
    }

    @Test
    public void favouritesAreKeptOverAnExit() throws Exception {
        PhoneApp app = PhoneApp.browse(false);
        Phone.file("C:/docs").mkdirs();
        Jobs.open(app, "C:/");
        Jobs.select(app, "docs/");
        Jobs.hold(app, '0');
        // Exiting keeps the list, and each relaunch reads it back.
        app.destroyApp(true);

        app = PhoneApp.launch(false);
        Jobs.listed(app);
        Jobs.shift(app, '0');
        Jobs.listed(app);
        assertEquals(".. docs/", Jobs.names());
        Jobs.select(app, "docs/");
        Jobs.shift(app, '4');
        Jobs.listed(app);
        app.destroyApp(true);

        app = PhoneApp.launch(false);
        // The removal was kept as well.
        assertEquals("", favourites());
    }
}
