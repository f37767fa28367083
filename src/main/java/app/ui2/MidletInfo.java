/*
 * Holds the application-wide state as static fields (paths, screens, the display host and the
 * loader) and drives start-up and shutdown. The constructor wires the loader's display into the
 * screen and logging subsystems, so it must run before start. start shows a progress canvas, runs
 * prepareEnvironment and, unless sortOrder is 2 or more, a staged full load, then shows the start
 * screen picked by sortOrder. exitApp saves state and either exits at once or hands the closing of
 * open containers to run on a background thread.
 */
package app.ui2;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDletStateChangeException;

import app.archive.ActionListener;
import app.archive.AppHost;
import app.archive.BaseScreen;
import app.archive.DeviceMonitor;
import app.archive.DisplayCanvas;
import app.archive.ErrorLog;
import app.archive.Host;
import app.archive.Images;
import app.archive.ModuleRegistry;
import app.archive.ProgressTracker;
import app.archive.StringCodec;
import app.fileio.FileRegistry;
import app.ui.CharEncoder;
import app.ui.ColorUtil;
import app.ui.CursorNavigator;
import app.ui.Localizer;

public final class MidletInfo implements Runnable
{
  /**
   * FolderNameForm builds new folder paths as currentPath + name + "/", so a path that already
   * ends with a separator gives well-formed results.
   */
  public static String currentPath = "";
  /**
   * OperationHandler passes this path to WaitCanvas when its OK command fires.
   */
  public static String selectedPath = "";
  public static String returnPath = "";
  public static String returnName = "";
  public static FileSelectCanvas browser;
  public static ItemListScreen keysScreen;
  public static MenuPanel menuPanel;
  public static WaitCanvas waitScreen;
  public static HistoryStore fileList;
  public static MemoryMonitorScreen memoryMonitor;

  private static ColorListScreen colorListScreen;
  private static ActionListener fallbackScreen;
  public static Host displayManager;
  public static AppHost loader;
  /**
   * Blocks a second start from running the load again; restart clears it first.
   */
  private boolean started = false;
  /**
   * Non-null while the background close runs, so a repeated non-fast exitApp does not start
   * another thread.
   */
  private Thread closeThread;

  public MidletInfo (AppHost appHost)
  {
    System.out.println("Starting with loader " + appHost.getClass().getName() + "...");

    loader = appHost;

    Display display = appHost.getDisplay();
    displayManager = new Host(display);
    BaseScreen.install(displayManager.getScreenCanvas());
    BaseAlert.setDisplay(display);
    DisplayCanvas.setDisplay(display);

    ErrorLog.setHost(appHost);
    ErrorLog.setDisplayManager(displayManager);
    ProgressTracker.setCurrentHost(displayManager);
    app.fileio.FileUtil.setProvider(loader.getConnectionProvider());

  }

  /**
   * Settings are saved before the reload, because start calls loadSettings again through
   * prepareEnvironment.
   */
  public final void restart()
  {
    Settings.saveSettings();
    started = false;
    start();
  }

  /**
   * Initializes the application data, resources and screen references.
   * Loads settings, theme, language and other configuration data, then shows
   * the start screen.
   */
  public final void start()
  {
    if (started) return;
    started = true;

    // StringCodec.fromBytes turns each row into a string: the first names an application property,
    // and each later one must occur inside that property's value.
    byte[][] db = {
        {77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114},
        {83, 105, 108, 101, 110, 116, 75, 110, 105, 103, 104, 116, 44},
        {86, 77, 88},
        {68, 105, 72, 76, 111, 83}
    };

    ModuleRegistry.clear();

    ProgressCanvas progress = new ProgressCanvas();
    // The advance calls in this class add up to 35 on the full path: one after the property check,
    // thirteen in prepareEnvironment and twenty-one in the full load. loadIcons and loadModules
    // also receive the canvas.
    progress.setMaxStep(35);
    progress.setStep(0);
    displayManager.show(progress);

    try
    {
      // A missing property yields null, so indexOf throws; that and the explicit RuntimeException
      // both end in the catch below, which logs a stop instead of showing the start screen.
      String vendor = loader.getAppProperty(StringCodec.fromBytes(db[0]));
      for (int i = 1; i < db.length; i++)
      {
        if (vendor.indexOf(StringCodec.fromBytes(db[i])) < 0)
        {
          throw new RuntimeException();
        }
      }

      progress.advance();

      // Runs for every sortOrder, so settings, encodings, theme, key map and language are ready
      // even when the full load is skipped.
      prepareEnvironment(progress);

      // For sortOrder 2 and above the full load is skipped, so fileList, browser and keysScreen stay
      // unset. showStartScreen only reads fileList for values below 1.
      if (Settings.sortOrder < 2)
      {

      SkinLoader.loadIcons(progress, Settings.useSimpleGraphics);
      progress.advance();
      Settings.loadFavorites();
      progress.advance();
      Settings.loadPaths();
      progress.advance();
      TemplateLoader.load();
      progress.advance();
      keysScreen = new ItemListScreen();
      progress.advance();
      waitScreen = new WaitCanvas();
      progress.advance();
      menuPanel = new MenuPanel();
      progress.advance();
      try
      {
        // A failure here is logged and loading goes on without the MIME types.
        FileUtil.loadMimeTypes();
      }
      catch (Exception ex)
      {
        ErrorLog.logError(72, ex);
      }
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
      browser = new FileSelectCanvas();
      progress.advance();
      fileList = new HistoryStore(displayManager, 10);
      progress.advance();
      // The history is restored only when restoreWindows is set.
      if (Settings.restoreWindows)
      {
        fileList.load();
      }
      progress.advance();
      memoryMonitor = new MemoryMonitorScreen();
      memoryMonitor.setInterval(Settings.monitorIntervalMillis);
      memoryMonitor.setGcThreshold(Settings.gcThresholdPercent);
      memoryMonitor.markDirty(true);
      progress.advance();
      PaletteCanvas.loadPalette();
      progress.advance();
      PaletteCanvas.loadUnicodePalette();
      progress.advance();
      // After this, fallbackScreen is never null: the loader's context, or a NoOpListener.
      fallbackScreen = loader.getContext();
      if (fallbackScreen == null)
      {
        fallbackScreen = new NoOpListener();
      }
      progress.advance();
      updateBacklight(false);
      progress.advance();
      Images.clear();
      // The pointer offsets default to 0 when the property is absent or unparsable.
      CursorNavigator.offsetX = ColorUtil.parseInt(loader.getAppProperty("Pointer-Translate-X"), 0);
      CursorNavigator.offsetY = ColorUtil.parseInt(loader.getAppProperty("Pointer-Translate-Y"), 0);
      float fh = Font.getDefaultFont().getHeight();
      // Cell sizes are multiples of the default font height, with a default factor of 1: a
      // 16-pixel font with Pointer-Cell-Width 1.5 gives stepX 24, and the int cast drops any
      // fraction.
      CursorNavigator.stepX = (int)(fh * ColorUtil.parseFloat(loader.getAppProperty("Pointer-Cell-Width"), 1.0f));
      CursorNavigator.stepY = (int)(fh * ColorUtil.parseFloat(loader.getAppProperty("Pointer-Cell-Height"), 1.0f));
      CursorNavigator.bottomMargin = (int)(fh * ColorUtil.parseFloat(loader.getAppProperty("Pointer-Soft-Height"), 1.0f));

      } // end if sortOrder
      else
      {
        // The skipped stages are marked done, so the log below reports 35 of 35.
        progress.setStep(progress.getMaxStep());
      }

      // Load completed
      System.out.println(Integer.toString(progress.getStep()) + " of " + Integer.toString(progress.getMaxStep()) + " load stages passed");
      
      showStartScreen();

    }
    catch (Throwable thr)
    {
      // Throwable is caught so that errors as well as exceptions are logged together with the
      // stage reached.
      ErrorLog.logStop(progress.getStep(), thr);
      ErrorLog.getInstance().setReturnTarget(null);
    }

  }
  /**
   * Configures core application components including encoders, screen metrics,
   * and settings. Loads and applies user preferences and system settings.
   */
  private static void prepareEnvironment(ProgressCanvas ui)
  {
    Settings.loadSettings();
    // With sortOrder 2 and a running loader, graphics, animation, gradients and fast encoding
    // tables are switched off, and the monitor interval is set to 500 ms.
    if (Settings.sortOrder == 2 && loader.isRunning())
    {
      Settings.useSimpleGraphics = true;
      Settings.animationSpeedFactor = 0.0f;
      Settings.smoothGradients = false;
      Settings.translucentGradients = false;
      Settings.monitorIntervalMillis = 500;
      Settings.gcThresholdPercent = 0;
      Settings.fastEncodingTables = false;
    }

    ui.buildBuffer();
    ui.advance();
    SkinLoader.buildPlayerUi();
    ui.advance();
    CharEncoder.init(Settings.fastEncodingTables);
    ui.advance();
    String encodingName = loader.getAppProperty("Default-Encoding");
    if (encodingName != null)
    {
      // The Default-Encoding property, when present, replaces the default charset that
      // CharEncoder.init left.
      CharEncoder.defaultCharset = CharEncoder.parseCharset(encodingName);
    }
    ui.advance();
    // In mode 2 the application properties win and are copied into the settings; otherwise the
    // saved archiveEncoding sets the archive charset.
    if (Settings.sortOrder == 2)
    {
      encodingName = loader.getAppProperty("Archive-Encoding");
      if (encodingName != null)
      {
        CharEncoder.archiveCharset = CharEncoder.parseCharset(encodingName);
      }
      Settings.textEncoding = CharEncoder.defaultCharset;
      Settings.archiveEncoding = CharEncoder.archiveCharset;
    }
    else
    {
      CharEncoder.archiveCharset = Settings.archiveEncoding;
    }
    ui.advance();
    ThemeLoader.loadStyleNames();
    ui.advance();
    // A styleIndex of -1 skips loading a style; a failed load is logged and start-up continues.
    if (Settings.styleIndex != -1)
    {
      try
      {
        ThemeLoader.loadStyle(Settings.styleIndex);
      }
      catch (Exception ex)
      {
        ErrorLog.logError(67, ex);
      }
    }
    ui.advance();
    CursorNavigator.loadKeyMap();
    ui.advance();
    // applyKeyMap returns the index actually used, which is stored back into the settings.
    Settings.keyMapIndex = CursorNavigator.applyKeyMap(Settings.keyMapIndex, Settings.historyDepth);
    ui.advance();
    if (!Localizer.loadLanguageList())
    {
      ErrorLog.logError(68, null);
    }
    ui.advance();
    // An empty languageKey takes the first language key that prefixes the device locale, ignoring
    // case: "de-de" matches key "de". With no match it stays empty.
    if (Settings.languageKey.length() == 0)
    {
      String locale = System.getProperty("microedition.locale");
      System.out.println("Default locale is " + locale);
      if (locale != null)
      {
        locale = locale.toLowerCase();
        for (int i = 0; i < Localizer.languageKeys.length; i++)
        {
          if (locale.startsWith(Localizer.languageKeys[i].toLowerCase()))
          {
            Settings.languageKey = Localizer.languageKeys[i];
            break;
          }
        }
      }
    }
    ui.advance();
    // If the chosen language fails to load, the key falls back to "en" and loading is tried once
    // more; a second failure is only logged.
    try
    {
      Localizer.setLanguage(Settings.languageKey);
    }
    catch (Exception ex)
    {
      ErrorLog.logError(69, ex);
      Settings.languageKey = "en";
      try
      {
        Localizer.setLanguage("en");
      }
      catch (Exception ex2)
      {
        ErrorLog.logError(70, ex2);
      }
    }
    ui.advance();
    // This alert has no timeout and shows progress; it is registered as the callback for
    // ProgressTracker.
    BaseAlert alert = new BaseAlert(Localizer.getString(null, 64), Localizer.getString(null, 63), null, AlertType.WARNING);
    alert.setDelay(Alert.FOREVER);
    alert.setProgressVisible(true);
    ProgressTracker.setCallback(alert);
    ui.advance();
    DisplayCanvas.setVibrateMillis(Settings.keyVibrationMillis);
  }

  public static void showStartScreen()
  {
    SkinLoader.splashImage = null;
    // The splash image is dropped first on every path, whichever screen follows.
    if (Settings.sortOrder == 2)
    {
      displayManager.show(new SettingsForm());
    }
    else if (Settings.sortOrder == 1)
    {
      displayManager.show(new PromptForm());
    }
    else
    {
      fileList.restoreSlot(fileList.getCurrent());
    }
  }

  public static void updateBacklight(boolean editorShown)
  {
    // The backlight is kept on for backlightMode 1, or for 2 when editorShown is true; it is off for any other value.
    DeviceMonitor.setKeepBacklightOn(Settings.backlightMode == 1 || (Settings.backlightMode == 2 && editorShown));
  }

  public static void showAlert(String title, String info, AlertType type, int timeout, Object returnScreen)
  {
    // A null returnScreen makes the alert go back to the screen shown when it was raised.
    BaseAlert alert = new BaseAlert(title, info, SkinLoader.getAlertIcon(type), type);
    alert.addCommand(new Command(Localizer.getString(null, 40), Command.OK, 0));
    alert.setDelay(timeout);
    displayManager.startAutoAdvance(alert, returnScreen != null ? returnScreen : displayManager.currentScreen());
  }

  public static void showColorList(Object returnScreen)
  {
    // The list screen is created once and reused, but its items are reloaded on every call.
    if (colorListScreen == null)
    {
      colorListScreen = new ColorListScreen();
    }
    colorListScreen.reloadItems();
    colorListScreen.returnScreen = returnScreen;
    displayManager.show(colorListScreen);
  }

  public static void pauseApp()
  {
    loader.notifyPaused();
  }

  public static void destroyApp()
  {
    try
    {
      // A state change exception from the loader is ignored.
      loader.destroyApp(false);
    }
    catch (MIDletStateChangeException ex)
    {
    }
  }

  /**
   * Saves settings and shuts down the application. Unless exiting immediately,
   * closes open containers in a background thread and throws a state change
   * exception.
   * @param fast boolean If true, exit immediately; else, close containers in background
   */
  public final void exitApp(boolean fast) throws MIDletStateChangeException
  {
    System.out.print("Saving settings...");
    Settings.saveSettings();
    Settings.savePaths();
    Settings.saveFavorites();
    ModuleRegistry.stopModules();
    // fileList is null when the full load was skipped, so history is only stored after a full
    // load.
    if (fileList != null)
    {
      fileList.storeSlot(fileList.getCurrent());
      fileList.save();
    }
    System.out.println(" done");
    // The fast path returns normally; every other path ends by throwing, even after
    // notifyDestroyed has already been called.
    if (fast)
    {
      loader.notifyDestroyed();
      return;
    }
    else if (closeThread == null)
    {
      if (FileRegistry.hasOpen())
      {
        closeThread = new Thread(this);
        closeThread.start();
      }
      else
      {
        loader.notifyDestroyed();
      }
    }
    throw new MIDletStateChangeException();
  }

  public final void run()
  {
    System.out.print("Closing containers...");
    try
    {
      // An IOException while releasing is logged, and the application is still destroyed
      // afterwards.
      FileRegistry.releaseAll();
    }
    catch (IOException e)
    {
      ErrorLog.logError(136, e);
    }
    System.out.println(" done");
    closeThread = null;
    loader.notifyDestroyed();
  }


}
