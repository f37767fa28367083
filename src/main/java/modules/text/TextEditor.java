/*
 * A singleton MIDP canvas that shows a text document one screen page at a time and edits it. A
 * document is opened from an input stream, from a file path or as a new empty buffer. Each open
 * detects the charset, records where the text starts after any signature, and fills a page of
 * wrapped lines with their byte offsets. An edit encodes the new text and splices it over a byte
 * range as a new storage layer, which goes onto an undo stack that undo and redo walk. Saving
 * writes the top layer back to the file, or copies the text to a chosen path and encoding, then
 * reopens it. Keys and numbered menu commands drive scrolling, selection, search and replace-all,
 * and all of these need an open document.
 */
package modules.text;

import app.archive.ArchiveStream;
import app.archive.BaseScreen;
import app.archive.DisplayCanvas;
import app.archive.ErrorLog;
import app.archive.FileStorage;
import app.archive.ModuleRegistry;
import app.archive.SplicedStorage;
import app.archive.Storage;
import app.archive.StringCodec;
import app.fileio.FileConnectionApi;
import app.fileio.FileUtil;
import app.text.TextFilter;
import app.ui.CharEncoder;
import app.ui.ColorUtil;
import app.ui.CursorNavigator;
import app.ui.EncodingWriter;
import app.ui.IniReader;
import app.ui.IntList;
import app.ui.Localizer;
import app.ui.ByteReader;
import app.ui.TextMeasurer;
import app.ui2.BaseAlert;
import app.ui2.ChoiceMenu;
import app.ui2.MenuHandler;
import app.ui2.MidletInfo;
import app.ui2.PathListScreen;
import app.ui2.Settings;
import app.ui2.SkinLoader;
import app.ui2.TemplateLoader;
import app.ui2.ThemeLoader;
import app.ui2.WaitCanvas;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.IllegalModeException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Works as the canvas, the key menu handler and the command listener for every form, list and
 * alert it creates, so commandAction tells events apart by which displayable sent them.
 */
public class TextEditor extends CursorNavigator implements MenuHandler, CommandListener {
   /**
    * The storage that textStream reads: the unedited original at stack index 0, or a
    * SplicedStorage made by an edit.
    */
   private Storage source = null;
   /**
    * All positions in this class are byte offsets in this reader, not character counts.
    */
   private ByteReader textStream = null;
   /**
    * Decodes characters in the current encoding from textStream. Non-null means a document is
    * open, and both closeSource and setFullScreen test it for that.
    */
   private IniReader charReader = null;
   // undo history: the original storage followed by each edited version
   private Vector sourceStack = null;
   /**
    * Index in sourceStack of the version on screen. 0 means no unsaved edits and -1 means no
    * document.
    */
   private int stackIndex = -1;
   /**
    * Position the source was left at after charset detection, taken as the first byte of text.
    * Reads and searches never go below it.
    */
   private int contentStart;
   /**
    * Encoding index passed to the reader and the codecs. readLine treats values of 0 and up as one
    * byte per character. Negative values get other handling, such as the even-offset rule for -2
    * and -3 when saving.
    */
   private int encoding;
   /**
    * pageStart and pageEnd mirror lineOffsets[0] and lineOffsets[linesPerPage]: the first byte
    * shown and the first byte after the page.
    */
   private int pageStart;
   private int pageEnd;
   /**
    * Shown in the header and used as the key for the position saved in Settings favourites.
    */
   private String fileName = "";
   /**
    * Pixel width of the clock text; the title gets what is left after it and the icon.
    */
   private int titleTextWidth;
   private int titleWidth;
   private int titleX;
   private Image fileIcon;
   /**
    * Set by setFullScreen, and it sizes pageLines and lineOffsets.
    */
   private int linesPerPage;
   private int screenWidth;
   private int screenHeight;
   private Font font;
   private int lineHeight;
   private TextMeasurer charMetrics;
   /**
    * Decoded lines of the current page. An entry is null past the end of the text, and paint skips
    * null entries.
    */
   private String[] pageLines;
   /**
    * One entry longer than pageLines: entry i is where line i starts and the last entry is where
    * the next page starts.
    */
   private int[] lineOffsets;
   /**
    * Pixel width at which readLine stops taking characters.
    */
   private int maxLineWidth;
   private boolean fullScreen;
   private int headerHeight;
   private int footerHeight;
   /**
    * pageStart at the moment the mark key was pressed, or -1. The marked range runs from it to the
    * current pageEnd in either direction.
    */
   private int selectionAnchor;
   /**
    * Byte range shown in the edit box. Applying the edit replaces exactly this range.
    */
   private int selectionStart;
   private int selectionEnd;
   private TextBox editBox;
   private String editText;
   /**
    * Count of encoding conversions applied to the edit box text. When it is positive, applying
    * reverts the text once before encoding it.
    */
   private int recodeCount;
   private List editMenu;
   /**
    * True only for documents backed by a file path, and editing is allowed only then.
    */
   private boolean fromFile;
   /**
    * True for a new buffer from openNamed. Its saves always go through the save form to ask for a
    * path.
    */
   private boolean fromBytes;
   /**
    * When set, closeDocument calls WaitCanvas.showScreenAt for this document.
    */
   private boolean modified;
   /**
    * Set by the exit key. After a save finishes, the document is closed instead of shown again.
    */
   private boolean exitPending;
   private String filePath;
   private final Command confirmCommand = new Command(Localizer.getString(this, 18), Command.OK, 1);
   private final Command cancelCommand = new Command(Localizer.getString(this, 19), Command.BACK, 2);
   private final Command applyCommand = new Command(Localizer.getString(this, 40), Command.OK, 1);
   private final Command menuCommand = new Command(Localizer.getString(this, 2), Command.OK, 2);
   private final Command templateCommand;
   private final Command clearCommand;
   private final Command encodingCommand;
   private final Command undoRecodeCommand;
   private final Command replaceCommand;
   private final Command backCommand;
   private final Command listBackCommand;
   /**
    * Slot in MidletInfo.fileList that holds this editor, or -1 until saveState claims the current
    * one.
    */
   private int windowSlot;
   private int keyRepeatCount;
   /**
    * True between a key press and its release. Clearing it stops keyReleased from also firing a
    * short press.
    */
   private boolean keyActive;
   private PercentForm percentForm;
   private FontChooserForm fontForm;
   private EncodingPicker encodingForm;
   private EncodingForm saveForm;
   private SearchForm findForm;
   private ReplaceForm replaceForm;
   private BaseAlert exitAlert;
   private BaseAlert notFoundAlert;
   /**
    * Search settings outlive each dialog, so find-next reuses them and the find form is prefilled
    * from them.
    */
   private String searchText;
   private boolean searchIgnoreCase;
   private String replaceText;
   private boolean replacing;
   private ChoiceMenu keyHandler;
   private List templateList;
   private List encodingList;
   private static TextEditor instance;
   private int textAreaHeight;
   /**
    * Scroll bar thumb ends in pixels. markLow and markHigh are also reused by editSelection as a
    * byte range.
    */
   private int markTop;
   private int markBottom;
   private int markLow;
   private int markHigh;
   /**
    * Menu command ids in rows, handed to ChoiceMenu and dispatched to handleCommand. An id with no
    * case there only clears the menu item.
    */
   private static int[][] menuCommands = {{104, 20, 229, 227}, {230, 180, 231, 232}, {181, 233, 234, 169, 242, 243}, {235, 182, 183}};
   /**
    * Parallel to menuCommands. keyPressed rewrites some entries before each menu opening so they
    * follow the document state.
    */
   private static boolean[][] menuEnabled = {{false, false, true, true}, {false, false, false, false}, {false, true, true, true, true, true}, {false, true, false}};
   /**
    * Key codes for the menu rows. Entries with the high bit set are long-press codes of the form
    * keyRepeated builds.
    */
   public static int[][] keyCodeGroups = {{42, 1073741866, 1073741872}, {53, 1073741875, 1073741881}, {51, 57, 48, 1073741873, 1073741879}, {49, 55}};
   private static boolean[] keyRepeatFlags = {true, false, true, true, false, true, false, true, false, true, false, true};

   /**
    * Creates the editor on the first call and returns that same object on every later call.
    */
   public static TextEditor getInstance() {
      if(instance == null) {
         instance = new TextEditor();
      }

      return instance;
   }

   /**
    * Builds every form and alert once, so one editor serves all documents opened later.
    */
   public TextEditor() {
      this.searchText = "";
      this.searchIgnoreCase = true;
      this.replaceText = "";
      this.replacing = false;
      this.templateCommand = new Command(Localizer.getString(this, 239), Command.OK, 2);
      this.clearCommand = new Command(Localizer.getString(this, 21), Command.OK, 3);
      this.encodingCommand = new Command(Localizer.getString(this, 276), Command.OK, 4);
      this.undoRecodeCommand = new Command(Localizer.getString(this, 277), Command.OK, 5);
      this.replaceCommand = new Command(Localizer.getString(this, 335), Command.OK, 6);
      this.backCommand = new Command(Localizer.getString(this, 13), Command.BACK, 7);
      this.listBackCommand = new Command(Localizer.getString(this, 41), Command.CANCEL, 8);
      this.keyActive = false;
      this.modified = false;
      this.exitPending = false;
      this.setFullScreenEnabled(true);
      this.screenWidth = this.getScreenWidth();
      this.screenHeight = this.getScreenHeight();
      // applyFont also calls setFullScreen, which allocates the page arrays, so the screen size
      // must be read before this call. No document is open yet, so nothing is read.
      this.applyFont(Font.getFont(TextOptions.fontFace, TextOptions.fontStyle, TextOptions.fontSize));
      this.selectionAnchor = -1;
      this.source = null;
      this.textStream = null;
      this.charReader = null;
      this.percentForm = new PercentForm(this);
      this.fontForm = new FontChooserForm(this);
      this.encodingForm = new EncodingPicker(this);
      this.saveForm = new EncodingForm(this);
      this.findForm = new SearchForm(this);
      this.replaceForm = new ReplaceForm(this);
      // The exit alert's confirm saves and then closes, cancel closes without saving, and back
      // returns to the text (see commandAction).
      this.exitAlert = new BaseAlert(Localizer.getString(this, 15), Localizer.getString(this, 228), SkinLoader.getAlertIcon(AlertType.CONFIRMATION), AlertType.CONFIRMATION);
      this.exitAlert.setDelay(Alert.FOREVER);
      this.exitAlert.addCommand(this.confirmCommand);
      this.exitAlert.addCommand(this.cancelCommand);
      this.exitAlert.addCommand(this.backCommand);
      this.exitAlert.setCommandListener(this);
      // On confirm, findNext runs again over the text above the page.
      this.notFoundAlert = new BaseAlert(Localizer.getString(this, 181), Localizer.getString(this, 241), SkinLoader.getAlertIcon(AlertType.CONFIRMATION), AlertType.CONFIRMATION);
      this.notFoundAlert.setDelay(Alert.FOREVER);
      this.notFoundAlert.addCommand(this.confirmCommand);
      this.notFoundAlert.addCommand(this.cancelCommand);
      this.notFoundAlert.setCommandListener(this);
      // Maps key presses and long presses to the command ids in menuCommands and calls
      // handleCommand.
      this.keyHandler = new ChoiceMenu(menuCommands, keyCodeGroups, keyRepeatFlags);
      this.keyHandler.setListener(this);
      this.windowSlot = -1;
   }

   /**
    * Stores the font in TextOptions for later sessions and adds one pixel of line spacing: a font
    * 14 pixels high gives lineHeight 15. The title width leaves room for the icon, the clock text
    * and a 10-pixel margin. The layout is then rebuilt, and an open page is reread with the new
    * metrics.
    */
   private void applyFont(Font font) {
      TextOptions.fontFace = font.getFace();
      TextOptions.fontSize = font.getSize();
      TextOptions.fontStyle = font.getStyle();
      this.font = font;
      this.lineHeight = this.font.getHeight() + 1;
      this.charMetrics = TextMeasurer.forFont(this.font);
      this.titleTextWidth = this.charMetrics.stringWidth(ColorUtil.clockText());
      this.titleWidth = this.screenWidth - SkinLoader.iconScaledWidth - this.titleTextWidth - 10;
      this.setFullScreen(this.fullScreen);
   }

   /**
    * Lays out the text area and rebuilds the page arrays. Full screen on a 320-pixel screen with
    * lineHeight 15 gives 320 / 15 = 21 lines. With a header of 16 and the footer of 8 it gives
    * (320 - 16 - 8 - 2) / 15 = 19 lines.
    */
   private void setFullScreen(boolean fullScreen) {
      this.fullScreen = fullScreen;
      if(this.fullScreen) {
         this.footerHeight = 0;
         this.headerHeight = 0;
         this.linesPerPage = this.screenHeight / this.lineHeight;
         this.maxLineWidth = this.screenWidth - 4;
      } else {
         this.headerHeight = Math.max(SkinLoader.lineHeight + 4, this.lineHeight + 1);
         this.footerHeight = 8;
         this.linesPerPage = (this.screenHeight - this.headerHeight - this.footerHeight - 2) / this.lineHeight;
         this.maxLineWidth = this.screenWidth - 7;
      }

      this.textAreaHeight = this.screenHeight - this.headerHeight - this.footerHeight;
      // Fresh arrays drop the old page, so an open document must be reread below.
      this.pageLines = new String[this.linesPerPage];
      this.lineOffsets = new int[this.linesPerPage + 1];
      if(this.charReader != null) {
         try {
            // The reread starts at pageStart so the same first line stays on top with the new line
            // count.
            this.textStream.seek(this.pageStart);
            this.refreshLines(true);
         } catch (Exception e) {
            ErrorLog.logError(18, e);
         }
      }
      this.repaint();
   }

   /**
    * Claims the current file-list slot on the first call only. Each later document in this editor
    * reuses that slot and updates its path.
    */
   private void saveState() {
      if(this.windowSlot < 0) {
         this.windowSlot = MidletInfo.fileList.getCurrent();
      }

      MidletInfo.fileList.setScreen(this, this.windowSlot);
      MidletInfo.fileList.setPathFromString(this.windowSlot, this.filePath);
      MidletInfo.fileList.select(this.windowSlot);
   }

   /**
    * Opens a document from a stream, closing the previous one first so its position is stored.
    * Returns false and logs the error if reading or detection fails.
    */
   public final boolean openStream(InputStream stream, String path) {
      this.closeSource();
      this.fromFile = false;
      this.fromBytes = false;
      this.modified = false;
      this.selectionAnchor = -1;
      this.clearLines();
      if(path != null) {
         this.fileName = path;
      } else {
         this.fileName = "";
      }

      // the window takes the document's name, not the path of a file read before
      this.filePath = this.fileName;
      this.fileIcon = ModuleRegistry.getImage(this.fileName.substring(this.fileName.lastIndexOf(46) + 1));
      if(this.fileIcon == null) {
         this.fileIcon = ModuleRegistry.getImage("txt");
      }

      this.saveState();
      // Byte position stored for this name by an earlier closeSource, or whatever Settings returns
      // for an unknown name.
      int offset = Settings.getFavorite(this.fileName);

      try {
         this.source = new ArchiveStream(stream);
         // Detection moves the read position over whatever it consumed, and that position becomes
         // contentStart. reset then rewinds so the reader starts from byte 0.
         this.encoding = IniReader.detectCharset(this.source, Settings.textEncoding);
         this.contentStart = this.source.getPosition();
         this.source.reset();
         // A new undo stack holds only the unedited source, so stackIndex 0 means nothing to save.
         this.sourceStack = new Vector();
         this.sourceStack.addElement(this.source);
         this.stackIndex = 0;
         this.textStream = new ByteReader(this.source);
         this.charReader = new IniReader(this.textStream, this.encoding);
         // A stored position inside the signature, or a default of 0, is moved up to the first
         // text byte.
         if(offset < this.contentStart) {
            offset = this.contentStart;
         }

         this.textStream.seek(offset);
         this.refreshLines(true);
         this.repaint();
         return true;
      } catch (Exception e) {
         ErrorLog.logError(19, e);
         return false;
      }
   }

   /**
    * Opens a file read-only through a FileStorage. saveChanges later swaps in a read-write
    * connection when it needs one. On failure it returns false and clears fromFile so editing
    * stays off.
    */
   public final boolean openFile(String filePath) {
      this.closeSource();
      this.fromFile = true;
      this.fromBytes = false;
      this.modified = false;
      this.selectionAnchor = -1;
      this.clearLines();
      this.filePath = filePath;
      // Char 47 is '/', so the name is everything after the last slash.
      this.fileName = this.filePath.substring(this.filePath.lastIndexOf(47) + 1);
      this.fileIcon = ModuleRegistry.getImage(this.fileName.substring(this.fileName.lastIndexOf(46) + 1));
      if(this.fileIcon == null) {
         this.fileIcon = SkinLoader.getIcon(0);
      }

      // Registers the window before reading, so the slot exists even if opening fails.
      this.saveState();
      int offset = Settings.getFavorite(this.fileName);

      try {
         // Connector.READ makes this connection read-only; writing through it raises the
         // IllegalModeException that saveChanges catches.
         FileConnectionApi connection = (FileConnectionApi)FileUtil.open((new StringBuffer()).append("file:///").append(this.filePath).toString(), Connector.READ);
         this.source = new FileStorage(connection);
         this.encoding = IniReader.detectCharset(this.source, Settings.textEncoding);
         this.contentStart = this.source.getPosition();
         this.source.reset();
         this.sourceStack = new Vector();
         this.sourceStack.addElement(this.source);
         this.stackIndex = 0;
         this.textStream = new ByteReader(this.source);
         this.charReader = new IniReader(this.textStream, this.encoding);
         if(offset < this.contentStart) {
            offset = this.contentStart;
         }

         this.textStream.seek(offset);
         this.refreshLines(true);
         this.repaint();
         return true;
      } catch (Exception e) {
         ErrorLog.logError(116, e);
         this.fromFile = false;
         return false;
      }
   }

   /**
    * Starts a new document over an in-memory buffer and opens the edit box on it at once.
    * fromBytes and modified are set, so the first save asks for a path and closing lists the
    * document.
    */
   public final boolean openNamed(String filePath, String name, int mode) {
      this.closeSource();
      this.fromFile = true;
      this.fromBytes = true;
      this.modified = true;
      this.selectionAnchor = -1;
      this.clearLines();
      this.filePath = filePath;
      this.fileName = this.filePath.substring(this.filePath.lastIndexOf(47) + 1);
      this.fileIcon = ModuleRegistry.getImage(this.fileName.substring(this.fileName.lastIndexOf(46) + 1));
      if(this.fileIcon == null) {
         this.fileIcon = SkinLoader.getIcon(0);
      }

      this.saveState();

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         EncodingWriter writer = new EncodingWriter(buffer, -1);
         buffer.flush();
         // The source wraps the bytes the buffer holds at this point, before the writer is closed.
         this.source = new ArchiveStream(buffer.toByteArray());
         writer.close();
         // No detection is run here: the encoding is fixed at -1 and the text starts at byte 0.
         this.encoding = -1;
         this.contentStart = 0;
         this.sourceStack = new Vector();
         this.sourceStack.addElement(this.source);
         this.stackIndex = 0;
         this.textStream = new ByteReader(this.source);
         this.charReader = new IniReader(this.textStream, this.encoding);
         this.textStream.seek(this.contentStart);
         this.refreshLines(true);
         // With no selection this edits the whole first page, which covers the empty buffer.
         this.editSelection();
         return true;
      } catch (Exception e) {
         ErrorLog.logError(117, e);
         this.fromFile = false;
         return false;
      }
   }

   /**
    * Does nothing unless a document is open. It stores the page position for the next open of this
    * name before anything is cleared.
    */
   private void closeSource() {
      try {
         if(this.charReader != null) {
            Settings.putFavorite(this.fileName, this.pageStart);
            // Edited versions are SplicedStorage layers, so the file connection is taken from the
            // original at the bottom of the stack.
            this.source = (Storage)this.sourceStack.elementAt(0);
            FileConnectionApi connection = null;
            if(this.source instanceof FileStorage) {
               connection = ((FileStorage)this.source).getSource();
            }

            this.charReader.close();
            this.charReader = null;
            this.textStream = null;
            this.source = null;
            if(connection != null) {
               // The reader is closed before the connection it reads from.
               connection.close();
            }

            this.sourceStack = null;
            this.stackIndex = -1;
         }
         return;
      } catch (Exception e) {
         ErrorLog.logError(20, e);
         return;
      }
   }

   // Reads one display line forward, wrapping after a separator where possible.
   private String readLine(boolean flag) {
      StringBuffer buffer = new StringBuffer();
      int wordWidth = -1;
      int cutLength = 0;
      int lineLength = 0;

      String result;
      try {
         // Returns null at the end of the text, which leaves the rest of the page empty.
         if(this.textStream == null || this.textStream.available() <= 0) {
            return null;
         }

         // Keeps the signature bytes out of the displayed text.
         if(this.textStream.getPosition() < this.contentStart) {
            this.textStream.seek(this.contentStart);
         }

         try {
            do {
               char current;
               if((current = this.charReader.readChar()) == 10) {
                  if(TextOptions.showLineBreaks) {
                     buffer.append('\n');
                     lineLength += this.charMetrics.charWidth('\n');
                  }

                  // A newline ends the line on its own, so no word is cut.
                  flag = false;
                  break;
               }

               if(current == 13) {
                  if(TextOptions.showCarriageReturns) {
                     buffer.append('\r');
                     lineLength += this.charMetrics.charWidth('\r');
                  }
               } else if(current == 9) {
                  // The tab stays a single character in the buffer, so cut lengths still match
                  // stream positions. When tabs are expanded it is measured as four spaces and
                  // counted as a separator.
                  buffer.append('\t');
                  if(TextOptions.expandTabs) {
                     lineLength += this.charMetrics.stringWidth("    ");
                     current = ' ';
                  } else {
                     lineLength += this.charMetrics.charWidth(current);
                  }
               } else {
                  buffer.append(current);
                  lineLength += this.charMetrics.charWidth(current);
               }

               if(" *+-/;=|".indexOf(current) >= 0) {
                  wordWidth = 0;
               } else if(wordWidth >= 0) {
                  ++wordWidth;
               }
            } while(lineLength < this.maxLineWidth);
         } catch (Exception e) {
            // A read failure, such as the end of the data, ends the line as it stands without
            // cutting a word.
            flag = false;
         }

         result = buffer.toString();
         if(flag && wordWidth >= 0) {
            cutLength = wordWidth;
         } else if(lineLength > this.maxLineWidth) {
            // Without a usable separator, only the one character that overflowed the width is
            // pushed back.
            cutLength = 1;
         }

         if(cutLength > 0) {
            result = result.substring(0, result.length() - cutLength);
            if(this.encoding >= 0) {
               // With encoding of 0 or more, one character is one byte, so a seek back is enough.
               // Otherwise each character is unread through the decoder.
               this.textStream.seek(this.textStream.getPosition() - cutLength);
            } else {
               int i = 0;

               while(true) {
                  if(i >= cutLength) {
                     break;
                  }

                  this.charReader.readPrevious();
                  ++i;
               }
            }
         }
      } catch (IOException e) {
         ErrorLog.logError(21, e);
         return null;
      }

      // Tabs are expanded only after the cut, because the cut counts a tab as one character.
      if(TextOptions.expandTabs) {
         int pos;
         while((pos = result.indexOf(9)) >= 0) {
            result = (new StringBuffer()).append(result.substring(0, pos)).append("    ").append(result.substring(pos + 1)).toString();
         }
      }

      return result;
   }

   // Reads one display line backwards from the current position.
   private String readPreviousLine(boolean flag) {
      StringBuffer buffer = new StringBuffer();
      int wordWidth = -1;
      int cutLength = 0;
      int lineLength = 0;
      char lastChar = '\uffff';

      String result;
      try {
         if(this.textStream == null || this.textStream.getPosition() <= this.contentStart) {
            return null;
         }

         try {
            do {
               // Stops at the text start without cutting, so the first line is never trimmed.
               if(this.textStream.getPosition() <= this.contentStart) {
                  flag = false;
                  break;
               }

               if((lastChar = this.charReader.readPrevious()) == 10) {
                  // A newline met after some text belongs to the line above. It is added, then
                  // removed below by the lastChar check, and the stream steps forward over it.
                  if(buffer.length() > 0 || wordWidth >= 0) {
                     buffer.insert(0, '\n');
                     lineLength += this.charMetrics.charWidth('\n');
                     flag = false;
                     break;
                  }

                  // A newline met first is this line's own terminator, which is kept only when
                  // line breaks are shown.
                  if(TextOptions.showLineBreaks) {
                     buffer.insert(0, '\n');
                     lineLength += this.charMetrics.charWidth('\n');
                  }
               } else if(lastChar == 13) {
                  if(TextOptions.showCarriageReturns) {
                     buffer.insert(0, '\r');
                     lineLength += this.charMetrics.charWidth('\r');
                  }
               } else if(lastChar == 9) {
                  buffer.insert(0, '\t');
                  if(TextOptions.expandTabs) {
                     lineLength += this.charMetrics.stringWidth("    ");
                     lastChar = ' ';
                  } else {
                     lineLength += this.charMetrics.charWidth('\t');
                  }
               } else {
                  buffer.insert(0, lastChar);
                  lineLength += this.charMetrics.charWidth(lastChar);
               }

               if(" *+-/;=|".indexOf(lastChar) >= 0) {
                  wordWidth = 1;
               } else if(lastChar == 10) {
                  wordWidth = 0;
               } else if(wordWidth >= 0) {
                  ++wordWidth;
               }
            } while(lineLength < this.maxLineWidth);
         } catch (EOFException e) {
            flag = false;
         }

         result = buffer.toString();
         // The length test keeps a cut from removing the whole line.
         if(flag && wordWidth >= 0 && result.length() > wordWidth) {
            cutLength = wordWidth;
         } else if(lineLength > this.maxLineWidth || lastChar == 10 && result.length() > 0) {
            cutLength = 1;
         }

         if(cutLength > 0) {
            result = result.substring(cutLength);
            if(this.encoding >= 0) {
               // Cut characters lie at the front, so the stream moves forward past them, by bytes
               // or by decoding each one.
               this.textStream.seek(this.textStream.getPosition() + cutLength);
            } else {
               int i = 0;

               while(true) {
                  if(i >= cutLength) {
                     break;
                  }

                  this.charReader.readChar();
                  ++i;
               }
            }
         }
      } catch (Exception e) {
         ErrorLog.logError(22, e);
         return null;
      }

      if(TextOptions.expandTabs) {
         int pos;
         while((pos = result.indexOf(9)) >= 0) {
            result = (new StringBuffer()).append(result.substring(0, pos)).append("    ").append(result.substring(pos + 1)).toString();
         }
      }

      return result;
   }

   /**
    * Fills the page by reading forward from the current stream position. It records each line's
    * start offset and leaves the stream at pageEnd, where scrollForward and pageForward read next.
    */
   private void refreshLines(boolean flag) {
      try {
         int i = 0;

         while(true) {
            if(i >= this.linesPerPage) {
               this.lineOffsets[this.linesPerPage] = this.textStream.getPosition();
               this.pageStart = this.lineOffsets[0];
               this.pageEnd = this.lineOffsets[this.linesPerPage];
               break;
            }

            this.lineOffsets[i] = this.textStream.getPosition();
            this.pageLines[i] = this.readLine(true);
            ++i;
         }
      } catch (Exception e) {
         ErrorLog.logError(23, e);
         return;
      }
   }

   /**
    * lineOffsets has one extra slot, so the closing offset is cleared after the loop.
    */
   private void clearLines() {
      for(int i = 0; i < this.linesPerPage; ++i) {
         this.lineOffsets[i] = 0;
         this.pageLines[i] = null;
      }

      this.lineOffsets[this.linesPerPage] = 0;
   }

   /**
    * Moves every line down one slot and reads the line above pageStart into slot 0. The offset of
    * the dropped last line becomes the new page end.
    */
   private void scrollBackward(boolean flag) {
      try {
         if(this.pageStart > this.contentStart) {
            this.textStream.seek(this.pageStart);
            this.lineOffsets[this.linesPerPage] = this.lineOffsets[this.linesPerPage - 1];
            this.pageEnd = this.lineOffsets[this.linesPerPage];

            for(int i = this.linesPerPage - 1; i > 0; --i) {
               this.pageLines[i] = this.pageLines[i - 1];
               this.lineOffsets[i] = this.lineOffsets[i - 1];
            }

            this.pageLines[0] = this.readPreviousLine(true);
            this.lineOffsets[0] = this.textStream.getPosition();
            this.pageStart = this.lineOffsets[0];
            // Puts the stream back at pageEnd, which scrollForward needs because it reads from the
            // current position.
            this.textStream.seek(this.pageEnd);
         }
      } catch (Exception e) {
         ErrorLog.logError(24, e);
      }

      this.repaint();
   }

   /**
    * Does nothing at the end of the text. Otherwise it moves every line up one slot and reads one
    * new line at the bottom from the current position, which must be pageEnd. flag false leaves
    * the repaint to the caller, as the go-to-end loop does.
    */
   private void scrollForward(boolean flag) {
      if(this.pageEnd < this.textStream.length()) {
         this.pageStart = this.lineOffsets[1];

         for(int i = 0; i < this.linesPerPage - 1; ++i) {
            this.pageLines[i] = this.pageLines[i + 1];
            this.lineOffsets[i] = this.lineOffsets[i + 1];
         }

         this.lineOffsets[this.linesPerPage - 1] = this.lineOffsets[this.linesPerPage];
         this.pageLines[this.linesPerPage - 1] = this.readLine(true);
         this.lineOffsets[this.linesPerPage] = this.textStream.getPosition();
         this.pageEnd = this.lineOffsets[this.linesPerPage];
      }

      if(flag) {
         this.repaint();
      }
   }

   /**
    * Steps back one display line at a time for a full page from pageStart, then fills the page
    * forward from there.
    */
   private void pageBackward() {
      try {
         this.textStream.seek(this.pageStart);

         for(int i = 0; i < this.linesPerPage; ++i) {
            this.readPreviousLine(true);
         }

         this.refreshLines(true);
      } catch (Exception e) {
         ErrorLog.logError(26, e);
      }

      this.repaint();
   }

   /**
    * The stream already sits at pageEnd, so refilling from it shows the next page.
    */
   private void pageForward() {
      try {
         if(this.pageEnd < this.textStream.length()) {
            this.refreshLines(true);
         }
      } catch (Exception e) {
         ErrorLog.logError(27, e);
      }

      this.repaint();
   }

   /**
    * True while a version above the original is shown. After undoing back to index 0 it is false,
    * even with redo versions on the stack.
    */
   private boolean hasEdits() {
      return this.stackIndex > 0;
   }

   /**
    * Opens the edit box for file-backed documents only. With no mark it edits the visible page.
    * With a mark it edits the ordered range from the mark to pageEnd and clears the mark. For
    * example, a mark at 500 with pageEnd 300 becomes 300..500, and a mark equal to pageEnd only
    * clears the mark.
    */
   private void editSelection() {
      if(this.fromFile) {
         if(this.selectionAnchor < 0) {
            this.openEditor(this.pageStart, this.pageEnd);
         } else {
            this.markLow = this.selectionAnchor;
            this.markHigh = this.pageEnd;
            this.selectionAnchor = -1;
            // order the marked range (xor swap)
            if(this.markHigh < this.markLow) {
               this.markLow ^= this.markHigh;
               this.markHigh ^= this.markLow;
               this.markLow ^= this.markHigh;
            }

            if(this.markHigh > this.markLow) {
               this.openEditor(this.markLow, this.markHigh);
            } else {
               this.repaint();
            }
         }
      }
   }

   /**
    * Decodes the raw bytes of the range into the edit box and builds its command list, then shows
    * the box. If reading fails, editText becomes null and no box is shown.
    */
   private void openEditor(int start, int end) {
      this.selectionStart = start;
      this.selectionEnd = end;
      this.editText = "";

      try {
         this.textStream.seek(this.selectionStart);
         // The read can return fewer bytes than asked, and only the bytes read are decoded.
         byte[] bytes = new byte[this.selectionEnd - this.selectionStart];
         int read;
         if((read = this.textStream.read(bytes)) > 0) {
            this.editText = CharEncoder.decode(bytes, 0, read, this.encoding);
         }

      } catch (Exception e) {
         ErrorLog.logError(29, e);
         this.editText = null;
         return;
      }

      // The box leaves editReserve characters of room beyond the current text, and the device may
      // grant less.
      this.editBox = new TextBox(TextOptions.titleMode == 0?this.fileName:null, "", this.editText.length() + TextOptions.editReserve, TextField.ANY);
      int len = this.editBox.getMaxSize();
      if(this.editText.length() > len) {
         this.editText = this.editText.substring(0, len);
         // When the device limit truncates the text, selectionEnd is moved back to the encoded end
         // of the kept text, so bytes past it are not replaced by the edit.
         this.selectionEnd = this.selectionStart + CharEncoder.encodedLength(this.editText, this.encoding);
      }

      this.editBox.setString(this.editText);
      this.editBox.addCommand(this.applyCommand);
      this.editBox.addCommand(this.menuCommand);
      this.editBox.setCommandListener(this);
      if(TextOptions.titleMode == 1) {
         this.editBox.setTicker(new Ticker(this.fileName));
      }

      // Entry order here must match the index switch for editMenu in commandAction.
      this.editMenu = new List(this.menuCommand.getLabel(), List.IMPLICIT);
      this.editMenu.append(this.templateCommand.getLabel(), null);
      this.editMenu.append(this.clearCommand.getLabel(), null);
      this.editMenu.append(this.encodingCommand.getLabel(), null);
      this.editMenu.append(this.undoRecodeCommand.getLabel(), null);
      this.editMenu.append(this.replaceCommand.getLabel(), null);
      this.editMenu.addCommand(this.backCommand);
      this.editMenu.addCommand(this.listBackCommand);
      this.editMenu.setCommandListener(this);
      MidletInfo.displayManager.show(this.editBox);
   }

   /**
    * Layers a new SplicedStorage over the current version, with the bytes from start up to end
    * replaced by the encoded text, and makes it the current version. Any redo versions above the
    * current index are dropped. For example, with [orig, e1, e2, e3] at index 1 a new edit gets
    * index 2, setSize(3) drops e3 and the new layer replaces e2. The caller must reread the page.
    */
   private void replaceRange(String text, int start, int end) {
      try {
         SplicedStorage spliced = new SplicedStorage(this.source);
         byte[] bytes = CharEncoder.encode(text, this.encoding);
         spliced.replace(bytes, start, end);
         // At the top of the stack the new layer is appended. Otherwise it overwrites the next
         // slot and the stack is cut just above it.
         if(this.sourceStack.size() <= ++this.stackIndex) {
            this.sourceStack.addElement(spliced);
         } else {
            this.sourceStack.setSize(this.stackIndex + 1);
            this.sourceStack.setElementAt(spliced, this.stackIndex);
         }

         this.source = spliced;
         this.textStream.setSource(this.source);
         // The stream now reads the new version from the old page start.
         this.textStream.seek(this.pageStart);
      } catch (Exception e) {
         ErrorLog.logError(79, e);
         return;
      }
   }

   private boolean canGoBack() {
      return this.stackIndex > 0;
   }

   private boolean canGoForward() {
      return this.stackIndex < this.sourceStack.size() - 1;
   }

   /**
    * Proposes the file's own path, or for stream and new documents MidletInfo.returnPath followed
    * by the name. The current encoding and signature choice are filled in too.
    */
   private void showSaveForm() {
      if(this.fromFile) {
         this.saveForm.setText(this.filePath);
      } else {
         this.saveForm.setText((new StringBuffer()).append(MidletInfo.returnPath).append(this.fileName).toString());
      }

      this.saveForm.setEncodingIndex(this.encoding);
      this.saveForm.setWriteSignature(TextOptions.writeSignature);
      MidletInfo.displayManager.show(this.saveForm);
   }

   /**
    * Saving to the same path with a new encoding first saves edits in place, then converts the
    * file's bytes and reopens it. Any other path, or a new buffer, gets the whole current text
    * written out in the chosen encoding, and then that path is opened. Either way the editor then
    * returns to the text, or closes when an exit is pending.
    */
   private void reopenWithEncoding(String path, int newEncoding, boolean signature) {
      if(!this.fromBytes && path.equals(this.filePath)) {
         this.saveChanges();
         // a save that failed leaves its edits and its error log on screen
         if(this.hasEdits()) {
            return;
         }

         if(newEncoding != this.encoding) {
            Settings.textEncoding = newEncoding;

            try {
               // as below, the stored page offset loses the old signature
               if(this.pageStart >= this.contentStart) {
                  // closeSource stores pageStart as this name's position, so lowering it here
                  // makes the reopened file start near the same text without the old signature.
                  this.pageStart -= this.contentStart;
               }

               // closeSource closes the file's read-only connection: convert on a new read-write one
               this.closeSource();
               FileConnectionApi connection = (FileConnectionApi)FileUtil.open((new StringBuffer()).append("file:///").append(this.filePath).toString());
               // This compares (contentStart != 0) with signature. The file is converted in place
               // only when both encodings are 0 or above and the signature stays as it is, either
               // present or absent.
               if(this.encoding >= 0 && newEncoding >= 0 && this.contentStart != 0 == signature) {
                  CharEncoder.convert(connection, connection, this.encoding, newEncoding, signature);
                  connection.close();
               } else {
                  // convert into a temporary file, then give it the original name
                  String tempFile = FileUtil.makeTempName(this.filePath, false);
                  FileConnectionApi target = (FileConnectionApi)FileUtil.open((new StringBuffer()).append("file:///").append(tempFile).toString());
                  target.create();
                  CharEncoder.convert(connection, target, this.encoding, newEncoding, signature);
                  String originalName = connection.getName();
                  connection.delete();
                  connection.close();
                  target.rename(originalName);
                  target.close();
                  FileUtil.releaseTemp(tempFile);
               }

               this.openFile(this.filePath);
            } catch (Exception e) {
               ErrorLog.logError(66, e);
               return;
            }
         }
      } else {
         try {
            String directory;
            int slash;
            // Missing parent folders are created before the file.
            if((slash = path.lastIndexOf(47) + 1) > 0 && !app.ui2.FileUtil.pathExists(directory = path.substring(0, slash))) {
               app.ui2.FileUtil.mkdirs(directory);
            }

            FileConnectionApi connection;
            // An existing target is truncated to zero, so nothing of its old content is kept.
            if((connection = (FileConnectionApi)FileUtil.open((new StringBuffer()).append("file:///").append(path).toString())).exists()) {
               connection.truncate(0L);
            } else {
               connection.create();
            }

            OutputStream stream = connection.openOutputStream();
            EncodingWriter writer = new EncodingWriter(stream, newEncoding);
            TextOptions.writeSignature = signature;
            if(signature) {
               writer.writeBom();
            }

            // A negative encoding combined with a signature is not stored as the new default.
            if(newEncoding >= 0 || !signature) {
               Settings.textEncoding = newEncoding;
            }

            // The copy starts after the old signature and reads the current version, edits
            // included.
            this.textStream.seek(this.contentStart);

            while(this.charReader.available() > 0) {
               writer.writeChar(this.charReader.readChar());
            }

            stream.flush();
            writer.close();
            connection.close();
            if(this.pageStart >= this.contentStart) {
               this.pageStart -= this.contentStart;
            }

            // two-byte encodings need an even offset
            if((newEncoding == -2 || newEncoding == -3) && this.pageStart % 2 != 0) {
               --this.pageStart;
            }

            // openFile clears modified, so it is set again afterwards and closeDocument will list
            // the written file.
            this.openFile(path);
            this.modified = true;
         } catch (Exception e) {
            ErrorLog.logError(82, e);
            return;
         }
      }

      // For a new buffer this is where a pending exit ends, since the exit alert handler closes
      // only file documents.
      if(this.exitPending) {
         this.closeDocument();
      } else {
         MidletInfo.displayManager.show(this);
      }
   }

   /**
    * Does nothing without edits. A new buffer goes to the save form for a path. Otherwise the top
    * version is written through the file's connection and the file is reopened at the start of the
    * last edited range. If writing fails, the edits stay on the stack.
    */
   private void saveChanges() {
      if(this.stackIndex > 0) {
         if(this.fromBytes) {
            this.showSaveForm();
         } else {
            Settings.putFavorite(this.fileName, this.pageStart);

            try {
               // The connection belongs to the original storage at the bottom of the stack.
               this.source = (Storage)this.sourceStack.elementAt(0);
               FileConnectionApi connection;
               if(this.source instanceof FileStorage) {
                  connection = ((FileStorage)this.source).getSource();

                  try {
                     // Opening and closing an output stream tests whether the connection can be
                     // written.
                     connection.openOutputStream().close();
                  } catch (IllegalModeException e) {
                     // the connection is read-only: reopen it for writing
                     this.source.close();
                     connection.close();
                     connection = (FileConnectionApi)FileUtil.open((new StringBuffer()).append("file:///").append(this.filePath).toString());
                     ((FileStorage)this.source).setSource(connection);
                  }
               } else {
                  // For stream documents filePath equals the name, so that is the path opened
                  // here.
                  connection = (FileConnectionApi)FileUtil.open((new StringBuffer()).append("file:///").append(this.filePath).toString());
               }

               FileConnectionApi written = ColorUtil.writeSpliced(connection, (SplicedStorage)this.sourceStack.elementAt(this.stackIndex));
               written.close();
               // Captured before the reopen, so the page can be placed back at the start of the
               // edited range.
               int position = this.selectionStart;
               this.openFile(this.filePath);
               this.textStream.seek(position);
            } catch (Exception e) {
               // the error log stays on screen, and the edits stay unsaved in the editor
               ErrorLog.logError(30, e);
               return;
            }

            if(!this.exitPending) {
               MidletInfo.showAlert(Localizer.getString(this, 164), Localizer.getString(this, 80), AlertType.INFO, 1500, this);
            }

            // openFile already filled a page from the stored position, and this refill starts from
            // the edited range instead.
            this.refreshLines(true);
            this.repaint();
         }
      }
   }

   public final void paint(Graphics context) {
      SkinLoader.drawVerticalGradient(context, ThemeLoader.colors[7], ThemeLoader.colors[8], 0, 0, this.screenWidth, this.screenHeight, Settings.smoothGradients, Settings.translucentGradients);
      context.setColor(ThemeLoader.colors[0]);
      context.setFont(this.font);

      for(int i = 0; i < this.linesPerPage; ++i) {
         if(this.pageLines[i] != null) {
            context.drawString(this.pageLines[i], 2, this.headerHeight + 2 + i * this.lineHeight, Graphics.TOP | Graphics.LEFT);
         }
      }

      if(!this.fullScreen) {
         if(this.fileIcon != null) {
            context.drawImage(this.fileIcon, 2, (this.headerHeight - SkinLoader.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
         }

         this.titleX = Settings.statusInFooter?SkinLoader.iconScaledWidth + this.titleTextWidth + 8:SkinLoader.iconScaledWidth + 4;
         context.setColor(ThemeLoader.colors[0]);
         // The clip keeps a long name from running into the clock.
         context.setClip(this.titleX, 0, this.titleWidth, this.headerHeight);
         context.drawString(this.fileName, this.titleX, (this.headerHeight - this.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
         context.setColor(ThemeLoader.colors[1]);
         context.setClip(0, 0, this.screenWidth, this.screenHeight);
         if(Settings.statusInFooter) {
            context.drawString(ColorUtil.clockText(), SkinLoader.iconScaledWidth + 4, (this.headerHeight - this.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
         } else {
            context.drawString(ColorUtil.clockText(), this.screenWidth - 2, (this.headerHeight - this.lineHeight) / 2, Graphics.TOP | Graphics.RIGHT);
         }

         context.setColor(ThemeLoader.colors[4]);
         context.drawLine(0, this.headerHeight - 1, this.screenWidth, this.headerHeight - 1);
         context.drawLine(0, this.screenHeight - this.footerHeight, this.screenWidth, this.screenHeight - this.footerHeight);
         context.setColor(ThemeLoader.colors[0]);
         // Both diagonals draw a small cross in the bottom-right corner, and the three one-pixel
         // lines below draw dots at the bottom-left.
         context.drawLine(this.screenWidth - this.footerHeight + 2, this.screenHeight - this.footerHeight + 2, this.screenWidth - this.footerHeight + 6, this.screenHeight - this.footerHeight + 6);
         context.drawLine(this.screenWidth - this.footerHeight + 6, this.screenHeight - this.footerHeight + 2, this.screenWidth - this.footerHeight + 2, this.screenHeight - this.footerHeight + 6);
         context.drawLine(3, this.screenHeight - this.footerHeight / 2 - 1, 3, this.screenHeight - this.footerHeight / 2 - 1);
         context.drawLine(5, this.screenHeight - this.footerHeight / 2 - 1, 5, this.screenHeight - this.footerHeight / 2 - 1);
         context.drawLine(7, this.screenHeight - this.footerHeight / 2 - 1, 7, this.screenHeight - this.footerHeight / 2 - 1);
         context.setClip(this.screenWidth - 3, this.headerHeight, 3, this.screenHeight - this.headerHeight - this.footerHeight);
         context.setColor(ThemeLoader.colors[24]);
         context.drawLine(this.screenWidth - 2, this.headerHeight, this.screenWidth - 2, this.screenHeight - this.footerHeight);
         // With a mark, the thumb spans the marked range in colour 2. Otherwise it spans the
         // visible page in colour 25.
         if(this.selectionAnchor >= 0) {
            this.markLow = this.selectionAnchor;
            this.markHigh = this.pageEnd;
            if(this.markHigh < this.markLow) {
               this.markLow ^= this.markHigh;
               this.markHigh ^= this.markLow;
               this.markLow ^= this.markHigh;
            }

            try {
               // Thumb ends are byte offsets scaled to the text area. With a text area of 296,
               // pageStart 1000 and a length of 4000, the top is headerHeight + 74. An empty text
               // divides by zero, and the catch then fills the whole bar.
               this.markTop = this.headerHeight + this.textAreaHeight * this.markLow / this.textStream.length();
               this.markBottom = this.headerHeight + this.textAreaHeight * this.markHigh / this.textStream.length();
            } catch (Exception e) {
               this.markTop = this.headerHeight;
               this.markBottom = this.headerHeight + this.textAreaHeight;
            }

            if(this.markBottom > this.screenHeight - this.footerHeight) {
               this.markBottom = this.screenHeight - this.footerHeight;
            }

            context.setColor(ThemeLoader.colors[2]);
         } else {
            try {
               // Same scaling as for the marked range, using the visible page.
               this.markTop = this.headerHeight + this.textAreaHeight * this.pageStart / this.textStream.length();
               this.markBottom = this.headerHeight + this.textAreaHeight * this.pageEnd / this.textStream.length();
            } catch (Exception e) {
               this.markTop = this.headerHeight;
               this.markBottom = this.headerHeight + this.textAreaHeight;
            }

            if(this.markBottom > this.screenHeight - this.footerHeight) {
               this.markBottom = this.screenHeight - this.footerHeight;
            }

            context.setColor(ThemeLoader.colors[25]);
         }

         context.drawLine(this.screenWidth - 1, this.markTop, this.screenWidth - 1, this.markBottom);
         context.drawLine(this.screenWidth - 3, this.markTop, this.screenWidth - 3, this.markBottom);
         context.drawLine(this.screenWidth - 2, this.markTop - 1, this.screenWidth - 2, this.markBottom + 1);
      }
   }

   /**
    * Dispatches by the displayable that raised the command: the edit box and its menu, the forms,
    * the template and encoding lists, and the two alerts, which arrive wrapped in a DisplayCanvas.
    */
   public void commandAction(Command cmd, Displayable displayable) {
      if(displayable == this.editBox) {
         if(cmd == this.applyCommand) {
            if(this.editBox != null) {
               MidletInfo.displayManager.show(this);
               this.editText = this.editBox.getString();
               // Any pending conversion is undone once, so the stored bytes are encoded from the
               // reverted text.
               if(this.recodeCount > 0) {
                  this.editText = StringCodec.revert(this.editText);
               }

               // The box text replaces the original byte range as one new undo step.
               this.replaceRange(this.editText, this.selectionStart, this.selectionEnd);
               this.refreshLines(true);
               this.repaint();
            }
         } else if(cmd == this.backCommand) {
            if(this.editBox != null) {
               MidletInfo.displayManager.show(this);
               this.repaint();
               // With the box gone, late events from the template or encoding lists return early.
               this.editBox = null;
               this.editMenu = null;
            }
         } else if(cmd == this.menuCommand) {
            MidletInfo.displayManager.show(this.editMenu);
         } else if(cmd == this.clearCommand) {
            this.editBox.setString("");
         } else if(cmd == this.templateCommand) {
            this.templateList = new List(Localizer.getString(this, 239), List.IMPLICIT, TemplateLoader.paths, null);
            this.templateList.addCommand(this.backCommand);
            this.templateList.setCommandListener(this);
            MidletInfo.displayManager.show(this.templateList);
         } else if(cmd == this.encodingCommand) {
            this.encodingList = new List(Localizer.getString(this, 183), List.IMPLICIT, CharEncoder.encodingNames, null);
            this.encodingList.insert(0, "Unicode UTF-8", null);
            this.encodingList.setSelectedIndex(this.encoding >= 0?this.encoding + 1:0, true);
            this.encodingList.addCommand(this.backCommand);
            this.encodingList.setCommandListener(this);
            MidletInfo.displayManager.show(this.encodingList);
         } else if(cmd == this.undoRecodeCommand) {
            this.editText = StringCodec.revert(this.editBox.getString());
            this.editBox.setString(this.editText);
            if(this.recodeCount > 0) {
               --this.recodeCount;
            }
         } else if(cmd == this.replaceCommand) {
            MidletInfo.displayManager.show(this.replaceForm);
         }
      } else if(displayable == this.editMenu) {
         // The box is shown first, so a handler reached from the menu can still move on to another
         // screen.
         MidletInfo.displayManager.show(this.editBox);
         if(cmd == List.SELECT_COMMAND) {
            switch(this.editMenu.getSelectedIndex()) {
            case 0:
               // Each entry is re-sent as if its command came from the edit box.
               this.commandAction(this.templateCommand, this.editBox);
               break;
            case 1:
               this.commandAction(this.clearCommand, this.editBox);
               break;
            case 2:
               this.commandAction(this.encodingCommand, this.editBox);
               break;
            case 3:
               this.commandAction(this.undoRecodeCommand, this.editBox);
               break;
            case 4:
               this.commandAction(this.replaceCommand, this.editBox);
               break;
            case 5:
               this.commandAction(this.listBackCommand, this.editBox);
            }
         } else if(cmd == this.listBackCommand) {
            this.commandAction(this.backCommand, this.editBox);
         }
      } else if(displayable == this.percentForm) {
         if(cmd.getCommandType() == Command.OK) {
            try {
               int line;
               if((line = this.percentForm.getLine()) > 0) {
                  // Skips lines from the current stream position, which is pageEnd after the last
                  // page fill.
                  this.charReader.skipLines(line);
               } else {
                  int position;
                  // For example, 25 percent of 8000 bytes is position 2000, and a result inside
                  // the signature moves up to contentStart.
                  if((position = this.percentForm.getPercent() * this.textStream.length() / 100) < this.contentStart) {
                     position = this.contentStart;
                  }

                  this.textStream.seek(position);
               }

               this.refreshLines(true);
            } catch (Exception e) {
               ErrorLog.logError(33, e);
            }
         }

         MidletInfo.displayManager.show(this);
      } else if(displayable == this.fontForm) {
         if(cmd.getCommandType() == Command.OK) {
            this.applyFont(this.fontForm.getFont());
         }

         MidletInfo.displayManager.show(this);
      } else if(displayable == this.encodingForm) {
         if(cmd.getCommandType() == Command.OK) {
            int selected;
            // A negative encoding is not stored as the default while signatures are being written.
            if((selected = this.encodingForm.getEncoding()) >= 0 || !TextOptions.writeSignature) {
               Settings.textEncoding = selected;
            }

            try {
               this.encoding = selected;
               if(this.encoding < 0) {
                  this.source.seek(0);
                  // Only the position after detection is used, to find where the text starts; the
                  // returned charset is discarded.
                  IniReader.detectCharset(this.source, this.encoding);
                  this.contentStart = this.source.getPosition();
               } else {
                  this.contentStart = 0;
               }

               // A new reader over the same stream applies the new encoding, and setFullScreen
               // then rereads the page with it.
               this.charReader = new IniReader(this.textStream, this.encoding);
               this.setFullScreen(this.fullScreen);
            } catch (Exception e) {
               ErrorLog.logError(36, e);
            }
         }

         MidletInfo.displayManager.show(this);
      } else if(displayable == this.saveForm) {
         switch(cmd.getCommandType()) {
         case Command.BACK:
            MidletInfo.displayManager.show(this);
            break;
         case Command.OK:
            String path = this.saveForm.getText();
            int newEncoding = this.saveForm.getEncodingIndex();
            boolean signature = this.saveForm.isWriteSignature();
            this.reopenWithEncoding(path, newEncoding, signature);
         }
      } else if(displayable == this.findForm) {
         if(cmd.getCommandType() == Command.OK) {
            this.searchText = this.findForm.getSearchText();
            this.replaceText = this.findForm.getReplaceText();
            this.searchIgnoreCase = this.findForm.isIgnoreCase();
            // The command priority picks the action: 1 finds, 2 finds and replaces one match, 3
            // replaces all.
            switch(cmd.getPriority()) {
            case 1:
               MidletInfo.displayManager.show(this);
               this.replacing = false;
               this.findNext(false);
               break;
            case 2:
               MidletInfo.displayManager.show(this);
               this.replacing = true;
               this.findNext(false);
               break;
            case 3:
               this.replacing = true;
               // Unlike the other two, this leaves the canvas to be shown by replaceAll when it
               // finishes.
               this.replaceAll();
            }
         } else {
            MidletInfo.displayManager.show(this);
         }
      } else if(displayable == this.replaceForm) {
         if(cmd.getCommandType() == Command.OK) {
            int filterFlags = 0;
            // Options 0 and 1 set filter bits 1 and 2. Option 2 and a priority-1 command set the
            // apply bits.
            if(this.replaceForm.isOptionSelected(0)) {
               filterFlags = 1;
            }

            if(this.replaceForm.isOptionSelected(1)) {
               filterFlags |= 2;
            }

            TextFilter filter = new TextFilter(this.replaceForm.getPattern(), filterFlags);
            int applyFlags = 0;
            if(cmd.getPriority() == 1) {
               applyFlags = 1;
            }

            if(this.replaceForm.isOptionSelected(2)) {
               applyFlags |= 2;
            }

            this.editBox.setString(filter.apply(this.editBox.getString(), this.replaceForm.getReplacement(), applyFlags));
         }

         MidletInfo.displayManager.show(this.editBox);
      } else if(displayable == this.templateList) {
         if(this.editBox == null) {
            return;
         }

         if(cmd == List.SELECT_COMMAND) {
            try {
               // The template name for the selected row is loaded from /temp/ with a .tpl ending,
               // and its characters are appended to the box text.
               IniReader template = IniReader.open((new StringBuffer()).append("/temp/").append(TemplateLoader.names[this.templateList.getSelectedIndex()]).append(".tpl").toString());
               String text = "";

               while(template.available() > 0) {
                  text = (new StringBuffer()).append(text).append(template.readChar()).toString();
               }

               this.editBox.setString((new StringBuffer()).append(this.editBox.getString()).append(text).toString());
            } catch (Exception e) {
               ErrorLog.logError(90, e);
            }
         }

         MidletInfo.displayManager.show(this.editBox);
      } else if(displayable == this.encodingList) {
         if(this.editBox == null) {
            return;
         }

         if(cmd == List.SELECT_COMMAND) {
            // The first conversion starts from the text as it was decoded; later ones start from
            // the current box contents. recodeCount records how many conversions are pending.
            String original = this.recodeCount++ == 0?this.editText:this.editBox.getString();
            this.editText = StringCodec.convert(original, this.encodingList.getSelectedIndex() - 1);
            this.editBox.setString(this.editText);
         }

         MidletInfo.displayManager.show(this.editBox);
      } else if(displayable instanceof DisplayCanvas) {
         BaseScreen screen;
         if((screen = ((DisplayCanvas)displayable).getScreen()) == this.exitAlert) {
            if(cmd == this.confirmCommand) {
               this.saveChanges();
               // a save that failed leaves its edits, and the document stays open
               if(!this.fromBytes && !this.hasEdits()) {
                  // A new buffer is closed later by reopenWithEncoding, once the save form has
                  // written it.
                  this.closeDocument();
               }
            } else if(cmd == this.cancelCommand) {
               this.closeDocument();
            } else {
               MidletInfo.displayManager.show(this);
            }
         } else if(screen == this.notFoundAlert) {
            if(cmd == this.confirmCommand) {
               // Searches from the start of the text up to the current page.
               this.findNext(true);
            }

            MidletInfo.displayManager.show(this);
         }
      }

   }

   /**
    * Clears the menu item first, then runs the command for the id. Ids with no case do nothing
    * more.
    */
   public final void handleCommand(int commandId) {
      this.keyHandler.clearItem();
      switch(commandId) {
      case 20:
         if(this.hasEdits()) {
            this.saveChanges();
         }
         break;
      case 169:
         // For example, pageStart 1500 of 6000 bytes gives 25. An empty text gives 0 and no
         // division.
         this.percentForm.setPercent(this.textStream.length() > 0?this.pageStart * 100 / this.textStream.length():0);
         MidletInfo.displayManager.show(this.percentForm);
         break;
      case 180:
         if(this.fromFile) {
            this.editSelection();
         }
         break;
      case 182:
         this.fontForm.setFont(this.font);
         MidletInfo.displayManager.show(this.fontForm);
         break;
      case 183:
         this.encodingForm.setEncoding(this.encoding);
         MidletInfo.displayManager.show(this.encodingForm);
         break;
      case 229:
         this.showSaveForm();
         break;
      case 231:
         if(this.canGoBack()) {
            if(this.canGoBack()) {
               try {
                  // Undo moves one version down the stack, and the page is reread from the same
                  // start offset.
                  this.source = (Storage)this.sourceStack.elementAt(--this.stackIndex);
                  this.textStream.setSource(this.source);
                  this.textStream.seek(this.pageStart);
               } catch (Exception e) {
                  ErrorLog.logError(80, e);
               }

               this.refreshLines(true);
               this.repaint();
            }
         }
         break;
      case 232:
         if(this.canGoForward()) {
            if(this.canGoForward()) {
               try {
                  // Redo moves one version up, and only versions kept by replaceRange remain
                  // reachable.
                  this.source = (Storage)this.sourceStack.elementAt(++this.stackIndex);
                  this.textStream.setSource(this.source);
                  this.textStream.seek(this.pageStart);
               } catch (Exception e) {
                  ErrorLog.logError(81, e);
               }

               this.refreshLines(true);
               this.repaint();
            }
         }
         break;
      case 233:
         this.showFindForm();
         break;
      case 234:
         this.findNext(false);
         break;
      case 242:
         try {
            // Going to the top starts the page at the first text byte.
            this.textStream.seek(this.contentStart);
            this.refreshLines(true);
         } catch (Exception e) {
            ErrorLog.logError(91, e);
         }

         this.repaint();
         break;
      case 243:
         try {
            // Going to the end steps a page back from the end, then scrolls forward until pageEnd
            // reaches the end, so the last page is full and wrapped as forward reading wraps it.
            this.textStream.seek(this.textStream.length());

            for(int i = 0; i < this.linesPerPage; ++i) {
               this.readPreviousLine(false);
            }

            this.refreshLines(true);

            while(this.pageEnd < this.textStream.length()) {
               this.scrollForward(false);
            }
         } catch (Exception e) {
            ErrorLog.logError(92, e);
         }

         this.repaint();
         break;
      case 227:
         try {
            MidletInfo.displayManager.show(null);
         } catch (Exception e) {
         }
      }

   }

   public final void onHide() {
      // Clearing it stops a release that arrives after the screen returns from being taken as a
      // short press.
      this.keyActive = false;
      MidletInfo.updateBacklight(false);
   }

   public final void onShow() {
      MidletInfo.updateBacklight(true);
   }

   /**
    * Up or 2 and down or 8 page when verticalPaging is on and scroll one line otherwise. Left or 4
    * and right or 6 do the opposite. The other keys toggle the mark and full screen, open the
    * menu, exit, or show the path list.
    */
   public final void keyPressed(int keyCode) {
      this.keyActive = true;
      if(keyCode != this.keyUp && keyCode != Canvas.KEY_NUM2) {
         if(keyCode != this.keyDown && keyCode != Canvas.KEY_NUM8) {
            if(keyCode != this.keyRight && keyCode != Canvas.KEY_NUM6) {
               if(keyCode != this.keyLeft && keyCode != Canvas.KEY_NUM4) {
                  if(keyCode == this.extraKeyA) {
                     if(this.selectionAnchor < 0) {
                        // Marks the current page start. A second press clears the mark without
                        // editing.
                        this.selectionAnchor = this.pageStart;
                     } else {
                        this.selectionAnchor = -1;
                     }

                     this.repaint();
                  } else if(keyCode == Canvas.KEY_POUND) {
                     this.setFullScreen(!this.fullScreen);
                  } else if(keyCode == this.lowerLeftKey) {
                     // These slots line up with menuCommands: save needs edits, edit needs a file,
                     // and undo and redo need stack room.
                     menuEnabled[0][1] = this.hasEdits();
                     menuEnabled[1][1] = this.fromFile;
                     menuEnabled[1][2] = this.canGoBack();
                     menuEnabled[1][3] = this.canGoForward();
                     menuEnabled[3][2] = true;
                     this.keyHandler.setRowEnabled(menuEnabled);
                     this.keyHandler.setItem(this);
                  } else if(keyCode == this.lowerRightKey) {
                     this.exitPending = true;
                     // With unsaved edits, exit waits for the alert's choice. Otherwise the
                     // document closes at once.
                     if(this.hasEdits()) {
                        MidletInfo.displayManager.startAutoAdvance(this.exitAlert, this);
                     } else {
                        this.closeDocument();
                     }
                  } else if(keyCode == this.extraKeyB) {
                     MidletInfo.displayManager.show(new PathListScreen(this));
                  }
               } else if(TextOptions.verticalPaging) {
                  this.scrollBackward(true);
               } else {
                  this.pageBackward();
               }
            } else if(TextOptions.verticalPaging) {
               this.scrollForward(true);
            } else {
               this.pageForward();
            }
         } else if(TextOptions.verticalPaging) {
            this.pageForward();
         } else {
            this.scrollForward(true);
         }
      } else if(TextOptions.verticalPaging) {
         this.pageBackward();
      } else {
         this.scrollBackward(true);
      }

   }

   /**
    * Digit keys count repeats, and the third repeat sends the key code with the long-press bit
    * set. Clearing keyActive then keeps the release from also sending the short code. Other keys
    * repeat as presses of their mapped action.
    */
   public final void keyRepeated(int keyCode) {
      if(this.keyHandler.isDigitKey(keyCode)) {
         ++this.keyRepeatCount;
         // a key held for three repeats selects its long-press action
         if(this.keyRepeatCount == 3) {
            this.keyRepeatCount = 0;
            this.keyActive = false;
            this.keyHandler.selectValue(1073741824 | keyCode);
         }
      } else {
         this.keyPressed(this.mapKeyToAction(keyCode));
      }
   }

   public final void keyReleased(int keyCode) {
      if(this.keyActive) {
         // A dial key sends its short code on release only when it was not held into a long press.
         if(this.keyRepeatCount < 3 && this.isDialKey(keyCode)) {
            this.keyHandler.selectValue(keyCode);
         }

         this.keyRepeatCount = 0;
      }
   }

   /**
    * Closes the source, which stores the page position, and promotes the file list. Then it frees
    * the window slot and the pending exit for the next document.
    */
   private void closeDocument() {
      this.clearLines();
      this.closeSource();
      MidletInfo.fileList.promote();
      if(this.modified) {
         WaitCanvas.showScreenAt(this, this.windowSlot, this.fileName);
         this.modified = false;
      }

      this.windowSlot = -1;
      this.exitPending = false;
   }

   private void showFindForm() {
      this.findForm.setSearchText(this.searchText);
      this.findForm.setReplaceText(this.replaceText);
      this.findForm.setIgnoreCase(this.searchIgnoreCase);
      // A count of -1 resets the match count shown on the form.
      this.findForm.setCount(-1);
      MidletInfo.displayManager.show(this.findForm);
   }

   /**
    * With fromStart false the search runs forward from just past pageStart. With fromStart true it
    * covers contentStart up to pageStart, which is the wrap-around run offered by notFoundAlert.
    */
   private void findNext(boolean fromStart) {
      if(this.searchText.length() == 0) {
         this.showFindForm();
      } else {
         try {
            // Match length in bytes, used to step past a match and to size the replaced range.
            int matchLength = CharEncoder.encodedLength(this.searchText, this.encoding);
            int foundPos;
            if(fromStart) {
               foundPos = this.charReader.indexOfText(this.searchText, this.contentStart, this.pageStart, this.searchIgnoreCase);
            } else if((foundPos = this.charReader.indexOfText(this.searchText, this.pageStart + matchLength, -1, this.searchIgnoreCase)) < 0 && this.pageStart >= this.contentStart + matchLength) {
               MidletInfo.displayManager.startAutoAdvance(this.notFoundAlert, this);
               return;
            }

            // A result below contentStart means no match, and the page stays as it is.
            if(foundPos >= this.contentStart) {
               if(this.replacing) {
                  // The replacement is written before the jump, so the page is read from the new
                  // version.
                  this.replaceRange(this.replaceText, foundPos, foundPos + matchLength);
               }

               this.textStream.seek(foundPos);
               this.refreshLines(true);
               this.repaint();
            }
         } catch (Exception e) {
            ErrorLog.logError(88, e);
         }
      }

   }

   /**
    * Finds every match in the current version, then replaces them in batches, with each batch one
    * replaceRange and one undo step. A batch takes replacements plus the text between matches
    * while its encoded size stays within editReserve. When full, it is written and later match
    * offsets move by the size change. Finally the page is reread from pageStart.
    */
   private void replaceAll() {
      if(this.searchText.length() == 0) {
         this.showFindForm();
      } else {
         try {
            int startOffset = this.contentStart;
            int matchLen = CharEncoder.encodedLength(this.searchText, this.encoding);
            int repLen = CharEncoder.encodedLength(this.replaceText, this.encoding);
            int index = 0;
            IntList matches = new IntList();

            int found;
            // The search resumes at the end of each match, so overlapping matches are not found.
            while(startOffset + matchLen <= this.textStream.length() && (found = this.charReader.indexOfText(this.searchText, startOffset, -1, this.searchIgnoreCase)) >= this.contentStart) {
               matches.add(found);
               startOffset = found + matchLen;
               // Reports progress to the find form as matches are found.
               this.findForm.setCount(index++);
            }

            if(matches.size() > 0) {
               // neighbouring matches are merged into one edit while it fits the edit buffer
               StringBuffer buffer = new StringBuffer();
               int offset = 0;
               int firstMatch = -1;
               int matchIndex = 0;
               int shift = 0;

               while(true) {
                  // shift moves an offset found in the old version onto the version that earlier
                  // batches produced.
                  int matchPos = matches.get(matchIndex) + shift;
                  if(firstMatch < 0) {
                     firstMatch = matchPos;
                  }

                  buffer.append(this.replaceText);
                  offset += repLen;
                  ++matchIndex;
                  if(matchIndex >= matches.size()) {
                     this.replaceRange(buffer.toString(), firstMatch, matchPos + matchLen);
                     break;
                  }

                  int nextPos = matches.get(matchIndex) + shift;
                  // Tests whether the gap up to the next match plus one more replacement still
                  // fits. For example, with matchLen 3, repLen 5 and matches at 10 and 20: 5 + 20
                  // - 10 - 3 + 5 = 17, which is within a reserve of 100.
                  if(offset + nextPos - matchPos - matchLen + repLen <= TextOptions.editReserve) {
                     this.textStream.seek(matchPos + matchLen);

                     // Copies the characters between the two matches from the current version into
                     // the batch.
                     while(this.textStream.getPosition() < nextPos) {
                        buffer.append(this.charReader.readChar());
                     }

                     // offset tracks the batch's encoded size in bytes, the measure compared with
                     // editReserve.
                     offset += nextPos - matchPos - matchLen;
                  } else {
                     this.replaceRange(buffer.toString(), firstMatch, matchPos + matchLen);
                     // later matches move by what this edit added or removed
                     shift += offset - (matchPos + matchLen - firstMatch);
                     buffer.delete(0, buffer.length());
                     offset = 0;
                     firstMatch = -1;
                  }
               }
            }

            // The edits may have moved the text, so the page is reread from its old start offset.
            this.textStream.seek(this.pageStart);
            this.refreshLines(true);
            MidletInfo.displayManager.show(this);
         } catch (Exception e) {
            ErrorLog.logError(95, e);
         }
      }

   }
}
