import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import app.archive.ActionListener;
import app.archive.AppHost;
import app.archive.Images;
import app.archive.ModuleRegistry;
import app.fileio.ConnectionProvider;
import app.fileio.DefaultFileProvider;
import app.ui.ColorUtil;
import app.ui.CursorNavigator;
import app.ui.Localizer;
import app.ui2.FileSelectCanvas;
import app.ui2.FileUtil;
import app.ui2.HistoryStore;
import app.ui2.ItemListScreen;
import app.ui2.MemoryMonitorScreen;
import app.ui2.MenuPanel;
import app.ui2.MidletInfo;
import app.ui2.PaletteCanvas;
import app.ui2.ProgressCanvas;
import app.ui2.PromptForm;
import app.ui2.Settings;
import app.ui2.SettingsForm;
import app.ui2.SkinLoader;
import app.ui2.TemplateLoader;
import app.ui2.WaitCanvas;

import mcp.MultiConnectionProvider;

/**
 * The file manager started behind the vendor check: a MIDlet that is the AppHost, as UniFM or
 * Browser (the hosts differ as those two do), builds MidletInfo; start() then runs what
 * MidletInfo.start() runs after the check, calling the program's own methods in the same order.
 * shutdown() does what MidletInfo.restart() does, with this start().
 */
public final class PhoneApp extends MIDlet implements AppHost {
    private final boolean browserHost;

    private final MidletInfo controller;

    private PhoneApp(boolean browserHost) {
        this.browserHost = browserHost;
        // Building MidletInfo with this host is what makes the program's statics refer to this
        // MIDlet.
        controller = new MidletInfo(this);
    }

    /** Starts the file manager as UniFM (false) or Browser (true) starts it, on the phone as it is. */
    public static PhoneApp launch(boolean browserHost) throws Exception {
        PhoneApp app = new PhoneApp(browserHost);
        // Set current before the dispatcher is swapped and before start, so the display and this
        // thread's context belong to this MIDlet.
        Phone.current(app);
        // Swapped in before start, so the first screen change already hides before it shows.
        Phone.hideFirst(app.getDisplay());
        app.start();
        Phone.settle(app.getDisplay());
        return app;
    }

    /**
     * A fresh phone with the file manager past its first run (language and keys chosen, licence
     * accepted), showing the browser at the roots.
     */
    public static PhoneApp browse(boolean browserHost) throws Exception {
        Phone.start();
        PhoneApp app = launch(browserHost);
        Display display = app.getDisplay();
        // Settings kept in static fields by an earlier test of the same class may skip these.
        if (display.getCurrent() instanceof SettingsForm) {
            // Confirms the settings form with string 40, then presses -6 for the next first-run
            // screen.
            Phone.fire(app, display.getCurrent(), Localizer.getString(null, 40));
            Phone.key(app, -6);
        }
        if (display.getCurrent() instanceof PromptForm) {
            Phone.fire(app, display.getCurrent(), Localizer.getString(null, 18));
        }
        // Fails the setup here, rather than letting every test fail later on the wrong screen.
        if (!Phone.waitFor(display, MidletInfo.browser)) {
            throw new AssertionError("the browser did not show");
        }
        return app;
    }

    public void start() {
        // The registry is static, so it is cleared first; a second start through shutdown() then
        // begins without the modules of the first.
        ModuleRegistry.clear();
        ProgressCanvas progress = new ProgressCanvas();
        progress.setMaxStep(35);
        progress.setStep(0);
        MidletInfo.displayManager.show(progress);
        progress.advance();
        // prepareEnvironment is private on MidletInfo, so it is reached by reflection, in the same
        // order MidletInfo.start() calls it.
        call("prepareEnvironment", progress);
        // With Settings.sortOrder at 2 or more, all loading is skipped and the bar is filled at
        // once before the start screen.
        if (Settings.sortOrder < 2) {
            SkinLoader.loadIcons(progress, Settings.useSimpleGraphics);
            progress.advance();
            Settings.loadFavorites();
            progress.advance();
            Settings.loadPaths();
            progress.advance();
            TemplateLoader.load();
            progress.advance();
            MidletInfo.keysScreen = new ItemListScreen();
            progress.advance();
            MidletInfo.waitScreen = new WaitCanvas();
            progress.advance();
            MidletInfo.menuPanel = new MenuPanel();
            progress.advance();
            FileUtil.loadMimeTypes();
            progress.advance();
            ModuleRegistry.loadModules(progress, Settings.useSimpleGraphics);
            progress.advance();
            ModuleRegistry.loadTypes();
            progress.advance();
            ModuleRegistry.loadGroups();
            progress.advance();
            ModuleRegistry.loadOptions();
            progress.advance();
            ModuleRegistry.startModules();
            progress.advance();
            MidletInfo.browser = new FileSelectCanvas();
            progress.advance();
            MidletInfo.fileList = new HistoryStore(MidletInfo.displayManager, 10);
            progress.advance();
            if (Settings.restoreWindows) {
                MidletInfo.fileList.load();
            }
            progress.advance();
            MidletInfo.memoryMonitor = new MemoryMonitorScreen();
            MidletInfo.memoryMonitor.setInterval(Settings.monitorIntervalMillis);
            MidletInfo.memoryMonitor.setGcThreshold(Settings.gcThresholdPercent);
            MidletInfo.memoryMonitor.markDirty(true);
            progress.advance();
            PaletteCanvas.loadPalette();
            progress.advance();
            PaletteCanvas.loadUnicodePalette();
            progress.advance();
            ActionListener context = getContext();
            // If the host gives no context (Browser, or AccelImpl failing), fallbackScreen gets a
            // NoOpListener made by reflection.
            setStatic("fallbackScreen", context != null ? context : make("app.ui2.NoOpListener"));
            progress.advance();
            MidletInfo.updateBacklight(false);
            progress.advance();
            Images.clear();
            CursorNavigator.offsetX = ColorUtil.parseInt(getAppProperty("Pointer-Translate-X"), 0);
            CursorNavigator.offsetY = ColorUtil.parseInt(getAppProperty("Pointer-Translate-Y"), 0);
            // The pointer cells are scaled by the default font's height. With a 12-pixel font and
            // Pointer-Cell-Width 1.5, stepX = (int) (12 * 1.5) = 18.
            float fh = Font.getDefaultFont().getHeight();
            CursorNavigator.stepX = (int) (fh * ColorUtil.parseFloat(getAppProperty("Pointer-Cell-Width"), 1.0f));
            CursorNavigator.stepY = (int) (fh * ColorUtil.parseFloat(getAppProperty("Pointer-Cell-Height"), 1.0f));
            CursorNavigator.bottomMargin = (int) (fh * ColorUtil.parseFloat(getAppProperty("Pointer-Soft-Height"), 1.0f));
        } else {
            progress.setStep(progress.getMaxStep());
        }
        MidletInfo.showStartScreen();
    }

    private static void call(String name, ProgressCanvas progress) {
        try {
            Method m = MidletInfo.class.getDeclaredMethod(name, new Class[] { ProgressCanvas.class });
            m.setAccessible(true);
            m.invoke(null, new Object[] { progress });
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The cause is rethrown, so the test sees the method's own failure rather than the
            // reflection wrapper.
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object make(String className) {
        try {
            java.lang.reflect.Constructor c = Class.forName(className).getDeclaredConstructor(new Class[0]);
            c.setAccessible(true);
            return c.newInstance(new Object[0]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void setStatic(String name, Object value) {
        try {
            Field f = MidletInfo.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void startApp() {
        start();
    }

    public void pauseApp() {
        MidletInfo.pauseApp();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        controller.exitApp(unconditional);
    }

    public void shutdown() {
        Settings.saveSettings();
        // Saves the settings and then starts again in the same MIDlet, so the next start reads
        // what was saved.
        start();
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public ActionListener getContext() {
        if (browserHost) {
            return null;
        }
        // Any Throwable while building AccelImpl, an Error included, leaves the host without a
        // context.
        try {
            return new AccelImpl();
        } catch (Throwable e) {
            return null;
        }
    }

    public ConnectionProvider getConnectionProvider() {
        if (browserHost) {
            return new DefaultFileProvider();
        }
        try {
            // Falls back to DefaultFileProvider whenever MultiConnectionProvider cannot be built.
            return new MultiConnectionProvider();
        } catch (Throwable e) {
            return new DefaultFileProvider();
        }
    }

    public boolean isRunning() {
        return browserHost;
    }
}
