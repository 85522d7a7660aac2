/*
 * Runs an arcade-style game as a MIDlet: the outer class creates a full-screen canvas on the first
 * start and gives it its own thread, while the pause, resume and exit callbacks only set canvas
 * flags or save settings. The canvas's run method picks a language, then loads ROM images into the
 * GameLogic memory array along with images and MIDI sounds. It shows splash screens and then loops
 * forever, stepping GameLogic frames at a fixed tick. Rendering reads that shared memory array:
 * tile and color bytes are drawn into an off-screen buffer, and sprite bytes are drawn over it in
 * paint. Key and command handlers run on the UI thread and mostly set flags or key bits that the
 * loop reads later, and a 9-byte record keeps the sound setting, high score, a counter and the
 * language across runs.
 */
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet lifecycle wrapper; all game work happens in the inner GameCanvas and in the thread that
 * startApp starts for it.
 */
public class MsPacman extends MIDlet {

   /**
    * Null until the first startApp; whether it is set tells startApp if this is a first start or a
    * resume.
    */
   private GameCanvas canvas;

   /**
    * Starts the canvas, from scratch or resume
    * Defined in MIDlet.
    */
   public void startApp() {

      // The first call builds the canvas and its thread. Later calls only flag a pause, so a game
      // in progress comes back paused, and the game thread applies that pause on its next loop.
      if (canvas == null) {

         final Display display = Display.getDisplay(this);

         canvas = new GameCanvas();

         display.setCurrent(canvas);
         // The canvas draws its own soft-key bar through drawStatusBar, because commands never
         // reach the platform.
         canvas.setFullScreenMode(true);

         // start the game processing thread
         new Thread(canvas).start();
      } else {
         // Pause a running game on resume
         if (canvas.inGame) canvas.pauseRequested = true;
      }
   }


   /**
    * Called when MIDlet is paused, it pauses the game.
    * Defined in MIDlet.
    */
   protected void pauseApp() {
      // Goes through setPaused, so the command set and sound suspension follow the pause.
      canvas.setPaused(true);
   }


   /**
    * Saves the record.
    * Defined in MIDlet.
    */
   protected void destroyApp(boolean unconditional) {
      // Persists saveData, which holds the sound flag, the high score and the language index.
      if (canvas != null) canvas.saveRecord();
   }



   // -------------------------------------------------------------------------
   // INNER CLASSES
   // -------------------------------------------------------------------------


   /**
    * Main game canvas.
    */
   public final class GameCanvas extends Canvas implements Runnable {

      /**
       * Local direction bits for keysDown and keyMask. Each is a distinct power of two, so
       * keysDown can hold several at once while keyMask holds one.
       */
      private static final int KEY_UP = 2;
      private static final int KEY_LEFT = 4;
      private static final int KEY_RIGHT = 32;
      private static final int KEY_DOWN = 64;

      private final MsPacman main = MsPacman.this; // Outer class instance
      private GameLogic logic;

      protected Localization strings; // Translations
      protected byte[] pauseChars; // Pause text converted to tile codes
      protected byte[] titleChars; // High score title converted to tile codes
      /**
       * Copied from tile 3 of the 10-tile high score field written in initGame. The score readers
       * and restoreScore act only once the byte at 0x43D1 equals it.
       */
      protected byte titleMarker; // Checked in memory before reading the scores

      public final int framesPerTick = 2;

      public final int rowCount = 64;
      public final int shiftCount = 4;
      public final int columnCount = 32;

      /** Record data: marker, sound setting, high score, coin count and language */
      private byte[] saveData = new byte[9];

      /**
       * 0 when the full 288-pixel tile height fits above the status bar, 1 for a 266-pixel view
       * and 2 for 258. It is chosen in initGame and steers every tile and actor mapping.
       */
      public int layoutMode = 0;


      /**
       * Sized to the visible part of the 224-pixel-wide tile area. Tiles are drawn into it only
       * when dirty, so it keeps earlier tiles between frames.
       */
      private Image backBuffer; // To double buffer the screen


      /**
       * Fill colors, indexed by half of the low color nibble
       */
      private final int[] palette = { 0xFF0000, 0xFFBDDE, 0x00FFDE, 0xFFBD42,
                                      0xFFFF00, 0x000000, 0x000000, 0xFFFFFF
      };


      /** Sprite offsets, indexed by the actor color */
      private final int[] shadeTable = new int[] { 0x00, 0x00, 0x00, 0x80, 0x00, 0xA0, 0x00, 0xC0,
                                                   0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                                   0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00,
                                                   0x00, 0xE0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
      };


      /**
       * Four display slots for the splash loop. initGame fills three and points slot 3 at slot 1,
       * so the cycle shows splash1, splash3, splash2, splash3.
       */
      Image splashImages[] = new Image[4];
      int splashIndex = 0;

      /**
       * Drives the loading bar as a fraction of 30. It is set to -1 for the splash, and paint
       * shows splash images while it is negative and the title has not been reached.
       */
      private int loadProgress = 0;

      private final Image[] sprites = new Image[7];
      /**
       * Load order: indexes 0 and 1 are the 8-pixel glyph sheets for drawGlyph8, 2 and 3 the
       * 16-pixel sprite sheets for drawSprite16, 4 and 5 are drawn whole, and 6 is the sound-on
       * icon.
       */
      private final String[] imageNames = new String[] { "bg1", "bg2", "sp1", "sp2", "namco", "title", "sndon" };

      private int hudTop; // Height above the status bar
      private int offsetX; // X offset for centering the game screen
      private int offsetY; // Y offset for centering the game screen
      private int clipX; // X offset for clipping the game screen
      private int clipY; // Y offset for clipping the game screen
      private int speedFactor; // Frames per tick, from NAMCO-DPF
      private int frameMs; // Frame time in ms, from NAMCO-MSF

      /**
       * Clip rectangle set before each actor is drawn, in tile-area coordinates. viewY depends on
       * layoutMode.
       */
      private int viewX; // Actor clip area
      private int viewWidth;
      private int viewY;
      private int viewHeight;

      /**
       * Bounds in tile-area pixels that drawMapCell trims its background fills against. clipBottom
       * follows the chosen tile height.
       */
      private int clipLeft; // Tile clip area
      private int clipRight;
      private int clipTop;
      private int clipBottom;

      /** Sound player */
      private SoundPlayer soundPlayer;

      // State variables
      public boolean pauseRequested = false; // Pauses the game on the next loop
      public boolean inGame = false; // True while a game is played
      private boolean gameStarted = false; // True once the title screen was reached
      private boolean paused = false; // True if game is paused

      /**
       * The last wall-clock reading used to count down timeRemaining. When it is 0 one subtraction
       * is skipped, so time spent in a prompt or menu is not taken off the title countdown.
       */
      private long timerStamp;
      /**
       * While above 0, paint shows the title screen, frames are not stepped, and FIRE starts a
       * game.
       */
      private long timeRemaining = 0; // Title screen timer

      private boolean menuRequested = false; // Opens the menu
      private int state = 0; // 0 game, 1 menu, 2 info, 3 language, 4 restart prompt, 5 exit prompt
      private boolean gameWasRunning; // Game was running when the menu was opened
      private int menuIndex = 0; // current menu item
      private boolean quitRequested = false; // Opens the exit prompt
      private int savedState; // State to return to from the exit prompt
      private boolean pendingCheck = false;

      private String[] languageNames; // Language names listing
      /**
       * Set to 3000 and lowered by frameMs * speedFactor each loop. While it is above 0, frames
       * stop and paint blinks the new high score text.
       */
      private int highScoreMs = 0; // Time the high score message is shown
      private int selectedPage; // Page shown in the info screen
      private int scrollPos; // Info screen scroll position
      /**
       * scrollPos is in pixels from the top of the page. scrollVelocity is in pixels per second
       * and is applied in paint once per 100 ms repaint.
       */
      private int scrollVelocity = 0;
      /**
       * The byte at 0x4E00 as of the previous paintGame. drawActor also hides actors when it was
       * 2, so they stay hidden for one paint after that byte changes.
       */
      private int lastStatus = 0;

      Font font;
      Font smallFont;
      boolean useSmallFont = false;

      /**
       * Indexed by the numbers setCommands takes: 1 exit, 2 pause, 3 resume, 4 back, 5 menu. Slot
       * 0 stays null and stands for no command.
       */
      private Command[] commands = new Command[6];
      /**
       * The commands currently in commandList, kept so setCommands can remove exactly these before
       * adding the next pair.
       */
      private Command primaryCommand = null;
      private Command secondaryCommand = null;



      private int keysDown; // Keys currently down
      /**
       * Only the most recent direction press counts: getKeyMask reports it only while its bit is
       * still in keysDown.
       */
      private int keyMask = 0; // Last pressed key
      private int pauseCounter = 0;
      private int idleCounter = 0;
      private int holdCounter = 0;
      private int fadeTimer = 0;
      /**
       * Set by startLevel. While it is set, storeHighScore returns early; restoreScore clears it
       * once memory shows the title marker.
       */
      private boolean needsRestore = false; // Saved scores must be copied into memory
      /**
       * Set by FIRE from readScore just before startLevel. restoreScore writes it as BCD at 0x4E80
       * and as digit tiles at 0x43F7, then zeroes it.
       */
      private int pendingScore = 0; // Last score, copied back into memory on a new game

      private int statusBarHeight; // Height of bottom status bar
      private Font currentFont;



      /**  Commands */
      private Vector commandList = new Vector(5, 1);




      /**
       * Initializes the fonts
       */
      public GameCanvas() {

         this.font = Font.getDefaultFont();
         this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         this.currentFont = smallFont;

         // One pixel is added to the font height because drawStatusBar draws labels at y + 1.
         statusBarHeight = currentFont.getHeight() + 1;

         // Checks if the copyright text is wider than the screen
         useSmallFont = font.stringWidth("\u00A91980-2006 Example Games") > getWidth() ||
                        font.stringWidth("") > getWidth();
      }




      /**
       * Command actions
       */
      public void onCommand(Command command, Displayable displayable) {
         // keyPressed calls this with the first or last element of commandList. Exit quits at once
         // before the title has been reached; afterwards it only raises quitRequested, so the game
         // thread opens the yes/no exit prompt.
         if (command == commands[1]) {
            if (!gameStarted)
               main.notifyDestroyed();
            else {
               quitRequested = true;
            }
         } else if (command == commands[2]) {
            // The pause itself is applied by the game thread at the top of its next loop.
            pauseRequested = true;
         } else if (command == commands[3]) {
            setPaused(false);
         } else if (command == commands[5]) {
            // The game thread records whether a game was running, pauses and opens the menu.
            menuRequested = true;
         } else if (command == commands[4]) {
            // Back from the menu returns to state 0 through setPaused(gameWasRunning), so an
            // interrupted game stays paused and a title or demo resumes. From any other state it
            // goes to the menu.
            if (state == 1) {
               setPaused(gameWasRunning);
               state = 0;
               updateCommands();
               repaint();
            } else {
               state = 1;
               repaint();
            }
         }
      }




      /**
       * Pauses the game when the canvas is hidden
       */
      protected void hideNotify() {
         // Pauses whenever the platform reports the canvas hidden; nothing here unpauses it again.
         setPaused(true);
      }



      /**
       * Key pressed handler
       */
      public void keyPressed(int keyCode) {

         // Key codes -6 and -7 fire the first and last entries of commandList, which setCommands
         // orders as primary and then secondary. -7 needs at least two entries, so it never fires
         // the primary. On an empty list firstElement throws and the key falls through to the
         // normal handling.
         try {
            if (keyCode == -6) {
               onCommand((Command)commandList.firstElement(), null);
               return;
            } else if (commandList.size() > 1 && keyCode == -7) {
               onCommand((Command)commandList.lastElement(), null);
               return;
            }
         } catch (NoSuchElementException e) {}


         switch (keyCode) {

            // Star toggles the sound flag between 0 (on) and 1 (off) and saves it at once. It
            // repaints only on the title or pause screen; during play the loop repaints anyway.
            case KEY_STAR:
               // Toggles the sound
               if (gameStarted && state == 0) {
                  saveData[1] ^= 1;
                  soundPlayer.setSoundsEnabled(saveData[1] == 0, null);
                  saveRecord();
                  if (timeRemaining > 0 || paused) repaint();
               }
               return;
         }


         // From here on, keys are read as game actions, with the number keys 2, 4, 6 and 8 as
         // direction fallbacks.
         int keyAction = getGameAction(keyCode);

         // During play a direction sets keyMask to the newest press and adds its bit to keysDown.
         // Every other key, FIRE included, is ignored while playing.
         if (state == 0 && inGame && !paused) {
            int keyBit = 0;

            if (keyAction == LEFT || keyCode == KEY_NUM4) keyBit = KEY_LEFT;
            if (keyAction == RIGHT || keyCode == KEY_NUM6) keyBit = KEY_RIGHT;
            if (keyAction == UP || keyCode == KEY_NUM2) keyBit = KEY_UP;
            if (keyAction == DOWN || keyCode == KEY_NUM8) keyBit = KEY_DOWN;

            if (keyBit != 0) {
               keyMask = keyBit;
               keysDown |= keyBit;
            }

            return;
         } else if (state == 2) {
            if (keyAction == UP || keyCode == KEY_NUM2) {
               if (scrollPos > 0) scrollVelocity = -(smallFont.getHeight() * 6);
            } else if ((keyAction == DOWN || keyCode == KEY_NUM8) &&
                       scrollPos < (strings.pageLines[selectedPage].length + 1) * smallFont.getHeight() - hudTop) {
               scrollVelocity = smallFont.getHeight() * 6;
            }

            return;
         }

         switch (keyAction) {
            case UP:
               switch (state) {
                  case 1:
                     // Seven menu rows, 0 to 6, wrap around: up from 0 gives (0 - 1 + 7) % 7 = 6,
                     // the exit row.
                     if (menuIndex == 5) {
                        menuIndex = 4;
                     } else {
                        menuIndex = (menuIndex - 1 + 7) % 7;
                     }

                     repaint();
                     break;

                  case 3:
                     // The language list wraps too: up from 0 goes to the last name.
                     menuIndex = menuIndex == 0 ? languageNames.length - 1 : menuIndex - 1;
                     repaint();
                     break;

                  case 4:
                  case 5:
                     // Prompts have two rows, yes 0 and no 1, so XOR with 1 toggles between them.
                     menuIndex ^= 1;
                     repaint();
                     break;
               }

               break;

            case DOWN:
               switch (state) {
                  case 1:
                     if (menuIndex == 4) {
                        menuIndex = 5;
                     } else {
                        // Down from 6 gives 7 % 7 = 0, wrapping to the first page.
                        menuIndex = (menuIndex + 1) % 7;
                     }

                     repaint();
                     break;

                  case 3:
                     menuIndex = (menuIndex + 1) % languageNames.length;
                     repaint();
                     break;

                  case 4:
                  case 5:
                     menuIndex ^= 1;
                     repaint();
                     break;
               }

               break;

            case FIRE:
               switch (state) {

                  case 0: // Game or title screen
                     // On the title screen, FIRE starts a game through resetGame. When the title
                     // is gone and no game is running, it keeps the last score in pendingScore,
                     // sets the reset flag that brings the title back and restarts the level.
                     if (timeRemaining > 0) {
                        resetGame(); // New game
                        setPaused(false);
                     } else if (!inGame) {
                        GameLogic.resetRequested = true;
                        pendingScore = readScore();
                        startLevel(); // Restart level
                     }

                     break;

                  case 1: // In menu screen
                     // Rows 0-4 open the matching info page at its top. Row 5 starts a new game
                     // when none is running, or asks for confirmation first. Row 6 opens the exit
                     // prompt through the game thread.
                     if (menuIndex >= 0 && menuIndex <= 4) {
                        state = 2;
                        selectedPage = menuIndex;
                        scrollVelocity = 0;
                        scrollPos = 0;
                        repaint();
                     } else if (menuIndex == 5) {
                        if (!inGame) {
                           state = 0;
                           resetGame();
                           setPaused(false);
                        } else {
                           menuIndex = 0;
                           state = 4;
                           updateCommands();
                           repaint();
                        }
                     } else if (menuIndex == 6) {
                        quitRequested = true;
                     }

                     break;

                  case 3: // In language select screen
                     // Ends the language screen; run polls state and continues once it is no
                     // longer 3.
                     state = 0;
                     break;

                  case 4: // Restart prompt
                     // Yes restarts the current level and resumes play. No returns to the menu
                     // with its first row selected.
                     if (menuIndex == 0) {
                        startLevel(); // Restart level
                        setPaused(false);
                        state = 0;
                     } else {
                        menuIndex = 0;
                        state = 1;
                        updateCommands();
                        repaint();
                     }

                     break;

                  case 5: // Exit prompt
                     // Yes ends the MIDlet. No returns to the state saved when the prompt opened
                     // and sets paused directly only when that state is 0.
                     if (menuIndex == 0) {
                        main.notifyDestroyed();
                     } else {
                        menuIndex = 0;
                        state = savedState;

                        if (state == 0) {
                           paused = false;
                        }

                        updateCommands();
                        repaint();
                     }

                     break;
               }

               break;

         }
      }



      /**
       * Key released handler
       */
      public void keyReleased(int keyCode) {

            // Mirrors keyPressed, but keyMask keeps the last press, so after that key is released
            // getKeyMask reports no direction until a new one is pressed.
            int keyAction = getGameAction(keyCode);

            if (state == 0 && inGame && !paused) {
               int keyBit = 0;

               if (keyAction == LEFT || keyCode == KEY_NUM4) keyBit = KEY_LEFT;
               if (keyAction == RIGHT || keyCode == KEY_NUM6) keyBit = KEY_RIGHT;
               if (keyAction == UP || keyCode == KEY_NUM2) keyBit = KEY_UP;
               if (keyAction == DOWN || keyCode == KEY_NUM8) keyBit = KEY_DOWN;

               if (keyBit != 0) keysDown &= ~keyBit;

            }

            // Releasing the key that drives the current scroll direction stops it; releasing the
            // other one does not.
            if (state == 2) {
               if (keyAction == UP || keyCode == KEY_NUM2) {
                  if (scrollVelocity < 0) scrollVelocity = 0;
               } else if (keyAction == DOWN || keyCode == KEY_NUM8) {
                  if (scrollVelocity > 0) scrollVelocity = 0;
               }
            }
      }




      /**
       * Loads the rom, texts, images and sounds and sets up the viewport
       */
      private void initGame() {
         // GameLogic is built first because the ROM bytes below are read straight into its memory
         // array. The commands need strings, which run sets before calling initGame.
         logic = new GameLogic(this);


         // Initialize commands
         commands[1] = new Command(strings.exitLabel, Command.SCREEN, 10);
         commands[2] = new Command(strings.pauseLabel, Command.SCREEN, 10);
         commands[3] = new Command(strings.resumeLabel, Command.SCREEN, 10);
         commands[5] = new Command(strings.menuLabel, Command.SCREEN, 10);
         commands[4] = new Command(strings.backLabel, Command.SCREEN, 10);

         // gameStarted is still false, so this shows only the exit command during loading.
         updateCommands();
         // Each loadProgress step advances the loading bar by 1/30 of its width.
         loadProgress++;
         repaint();


         // Read rom
         try {
            InputStream is = getClass().getResourceAsStream("/rom0.bin");
            // read may return fewer bytes than asked, so the loop keeps reading until 0x4000 bytes
            // are in or the stream ends. rom0 fills memory 0x0000-0x3FFF, and rom1 below fills
            // 0x8000-0x9FFF the same way.
            for (int n = 0, r; n < 0x4000 && (r = is.read(logic.memory, n, 0x4000 - n)) > 0; n += r);
            is.close();

            is = getClass().getResourceAsStream("/rom1.bin");
            for (int n = 0, r; n < 0x2000 && (r = is.read(logic.memory, 0x8000 + n, 0x2000 - n)) > 0; n += r);
            is.close();

         } catch (Exception e) {
         }


         // Wraps the info pages to the screen width in smallFont, the font paint uses for state 2.
         strings.wrapAllLines(smallFont, getWidth()); // Initialize info screen
         loadProgress++;
         repaint();

         titleChars = new byte[strings.highScoreTitle.length()];

         // Converts the high score title to tile codes
         for (int i = titleChars.length - 1; i >= 0; i--) {
            // Characters become tile codes after uppercasing: space maps to 64, capital E-acute to
            // 0x1E, and any other character to its own code cut to a byte.
            char chr = Character.toUpperCase(strings.highScoreTitle.charAt(i));
            if (chr == ' ') titleChars[i] = 64;
            else if (chr == '\u00C9') titleChars[i] = 0x1E;
            else titleChars[i] = (byte)chr;
         }

         // Converts the pause text to tile codes
         pauseChars = new byte[strings.pauseText.length()];

         for (int i = pauseChars.length - 1; i >= 0; i--) {
            char chr = Character.toUpperCase(strings.pauseText.charAt(i));

            // The pause text uses the same mapping without the E-acute case.
            if (chr == ' ') pauseChars[i] = 64;
            else pauseChars[i] = (byte)chr;
         }


         // Writes the high score title centered into 10 tiles of memory
         int start = (10 - titleChars.length + 1) >> 1;

         // start centers the title in 10 tiles, rounding the left margin up. A 6-letter title
         // gives (10 - 6 + 1) >> 1 = 2, so tiles 2-7 hold the letters and the others get 64.
         for (int i = 9; i >= 0; i--) {
            if (i >= start && i < start + titleChars.length)
               logic.memory[0x3715 + i] = titleChars[i - start];
            else
               logic.memory[0x3715 + i] = 64;
         }

         // The letter that lands in tile 3 becomes titleMarker; in the 6-letter example that is
         // titleChars[1].
         titleMarker = titleChars[3 - start];


         // Initializing graphics and sound
         try {
            // Images load in imageNames order. An exception stops the remaining loads along with
            // their bar steps.
            for (int i = 0; i < 7; i++) {
               sprites[i] = Image.createImage("/" + imageNames[i] + ".png");
               loadProgress++;
               repaint();
            }

         } catch (Exception ex) { }


         // Initialize sounds
         soundPlayer = new SoundPlayer();

         // All four tables are indexed by sound number 0-16. Sounds 0-9 play once (loop count 1)
         // and 10-16 loop (loop count 0).
         int[] loopCounts = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };

         // Per-sound priorities handed to SoundPlayer with the loop counts; each index is a sound
         // number and a soundPaths slot.
         int[] priorities = { 0x03, 0x02, 0x03, 0x04, 0x04, 0x04, 0x04, 0x04, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01 };

         int[] playerTypes = new int[17];
         // Sounds 10-16, the looping set, get player type 1 and the rest get 0 before the two
         // overrides below.
         for (int i = 0; i < priorities.length; ++i) {
            if ((i >= 10 && i <= 14) || i == 15 || i == 16) playerTypes[i] = 1;
            else playerTypes[i] = 0;
         }
         // Sound 8 gets player type 2, and sound 9 gets 3 only when the player reports 4 players.
         playerTypes[8] = 2;
         if (soundPlayer.getPlayerCount() == 4) playerTypes[9] = 3;

         final String soundFiles = "s0.mid,s1.mid,s10.mid,s11.mid,s12.mid,s13.mid,s14.mid,s15.mid,s16.mid,s2.mid,s3.mid,s4.mid,s5.mid,s6.mid,s7.mid,s8.mid,s9.mid";
         int lastpos;
         String soundPaths[] = new String[17];

         lastpos = 0;

         // Files are stored by the number in their name
         if (soundFiles.length() > 0) {
            // Walks the comma list. The last name has no trailing comma and is handled by the else
            // branch, which ends the loop.
            do {
               int pos;

               if ((pos = soundFiles.indexOf(',', lastpos)) >= 0) {
                  String name = soundFiles.substring(lastpos, pos);
                  // The digit after 's' is the slot, and a second digit before '.' makes it two
                  // digits: "s12.mid" gives 1, then 10 * 1 + 2 = 12, while "s3.mid" stops at '.'
                  // and stays 3.
                  byte slot = (byte)(name.charAt(1) - '0');
                  if (name.charAt(2) != '.') slot = (byte)(10 * slot + (name.charAt(2) - '0'));
                  soundPaths[slot] = "/" + name;
                  lastpos = ++pos;
               } else {
                  String name = soundFiles.substring(lastpos);
                  byte slot = (byte)(name.charAt(1) - '0');
                  if (name.charAt(2) != '.') slot = (byte)(10 * slot + (name.charAt(2) - '0'));
                  soundPaths[slot] = "/" + name;
                  break;
               }
            } while (lastpos < soundFiles.length());
         }


         // The tables are handed over first; the sounds themselves are then prepared one per
         // initNextSound call.
         try { soundPlayer.initSoundSettings(soundPaths, playerTypes, priorities, loopCounts, null); } catch (Exception e) { }


         // Repeats until initNextSound returns 0. A positive return is added to loadProgress, and
         // an exception only ends that pass.
         while (true) {
            try {
               int ret = soundPlayer.initNextSound();
               if (ret == 0) break;
               loadProgress += ret;
               repaint();
            } catch (Exception e) {
            }
         }

         // Applies the stored sound flag from loadRecord, which ran before initGame.
         soundPlayer.setSoundsEnabled(saveData[1] == 0, null);
         // -------------------------------------------------------------------------



         System.gc();


         // Initialize viewport
         int tilesHeight = 288;

         // Available height for tiles
         int availableHeight = getHeight() - statusBarHeight;
         // The full height above the status bar; the info screen also uses it as its page height.
         hudTop = availableHeight;

         // Picks the tallest tile height that fits. A 305-pixel space fits 288 and gives layout 0,
         // 285 gives layout 1 at 266, and 265 gives layout 2 at 258.
         if (tilesHeight <= availableHeight) layoutMode = 0;
         else if (266 <= availableHeight) {
            tilesHeight = 266;
            layoutMode = 1;
         } else {
            tilesHeight = 258;
            layoutMode = 2;
         }

         int tilesWidth = 224;
         int availableWidth = getWidth();
         // Negative on screens narrower than 224: a 176-pixel screen gives (176 - 224) / 2 = -24.
         offsetX = (availableWidth - tilesWidth) / 2;
         // The back buffer is only as large as the visible part of the tile area.
         int backBufferWidth = availableWidth < tilesWidth ? availableWidth : tilesWidth;

         offsetY = (availableHeight - tilesHeight) / 2;

         backBuffer = Image.createImage(backBufferWidth,
                                        availableHeight > tilesHeight ? tilesHeight : availableHeight);



         // How much of the tile area is cut off on the left and top. With offsetX -24, clipX is
         // 24: paintGame blits the buffer at offsetX + clipX = 0, and drawBackdrop shifts its
         // drawing left by 24, so buffer column 0 holds tile-area column 24.
         clipX = offsetX < 0 ? -offsetX : 0;
         clipY = offsetY < 0 ? -offsetY : 0;

         // Background fills are trimmed to an area 224 pixels wide and tilesHeight tall.
         clipLeft = 0;
         clipRight = 223;
         clipTop = 0;
         clipBottom = tilesHeight - 1;

         viewX = 0;
         viewWidth = 224;
         viewHeight = 248;

         if (layoutMode == 0) viewY = 24;
         else if (layoutMode == 1) viewY = 18;
         else if (layoutMode == 2) viewY = 10;

         // Request a redraw of all tiles
         for (int i = logic.dirtyTiles.length - 1; i >= 0; i--)
            logic.dirtyTiles[i] = true;


         // Load splash images
         String fileName[] = { "/splash1.png", "/splash3.png", "/splash2.png" };

         try {
            for (int i = 0; i < fileName.length; i++) {
               splashImages[i] = Image.createImage(fileName[i]);
               loadProgress++;
               repaint();
            }

            // Slot 3 reuses image 1, so the 4-step splash loop needs only three files.
            splashImages[3] = splashImages[1];

         } catch (Exception ex) { }

         System.gc();

         // Forces the bar to full, whatever number of steps was counted.
         loadProgress = 30;
      }



      /**
       * Builds the input byte from the last pressed key, if still down.
       *
       * @return Input byte with the pressed direction bit cleared
       */
      public int getKeyMask() {
         // Returns an active-low byte with one direction bit cleared, only while the last pressed
         // direction is still held. Example: hold LEFT, press UP, release UP; keysDown is 4 and
         // keyMask 2, and 4 & 2 = 0 gives 0xFF although LEFT is still down. With LEFT and UP both
         // held and UP newest, 6 & 2 = 2 gives 0xFE.
         switch (keysDown & keyMask) {
            case KEY_UP:
               return 0xFE;

            case KEY_LEFT:
               return 0xFD;

            case KEY_RIGHT:
               return 0xFB;

            case KEY_DOWN:
               return 0xF7;

            default:
               return 0xFF;
         }
      }



      /**
       * Called on unpause: keyReleased ignores keys while paused, so bits held before the pause
       * would otherwise stay set.
       */
      public void clearKeys() {
         keysDown = 0;
         keyMask = 0;
      }


      /**
       * Redraws the top tiles and the frame shown while paused
       *
       * @param g Graphics
       */
      private void drawFrame(Graphics g) {

         // Redraws tiles 0-63 (rows 0 and 1) with topRows set; layouts 1 and 2 move columns
         // 4-17 of those rows under the maze.
         for (int i = 0x3F; i >= 0; i--)
            logic.dirtyTiles[i] = true;

         // Tiles 0x00-0x3F are the first two 32-tile rows. With topRows set, layouts 1 and 2 draw
         // their columns 4-17 at screen rows 31-32 in layout 1 and 30-31 in layout 2.
         drawMapCell(g, 0x3F, 0x403F, 0x443F, true);

         // Frame color
         if (logic.memory[0x464D] == 0x16) {
            // The outline color follows the byte at 0x464D, with one RGB per listed value and a
            // default otherwise; the layout 2 pause box in paint uses the same table.
            g.setColor(71, 184, 222);
         } else if (logic.memory[0x464D] == 0x14) {
            g.setColor(222, 151, 71);
         } else if (logic.memory[0x464D] == 0x07) {
            g.setColor(0x00, 0x00, 0xFF);
         } else if (logic.memory[0x464D] == 0x18) {
            g.setColor(0xFE, 0xBD, 0xFE);
         } else {
            g.setColor(0xFF, 0xBD, 0x94);
         }

         // The box sits at the same place in layouts 0 and 1 and 8 pixels higher in layout 2;
         // paintGame never calls this in layout 0.
         if (layoutMode == 1 || layoutMode == 0) {
            g.drawRect(112, 250, 111, 15);
         } else if (layoutMode == 2) {
            g.drawRect(112, 242, 111, 15);
         }
      }



      /**
       * Draws a 16x16 sprite from the sprite sheets 2 and 3.
       *
       * @param g Graphics
       * @param tileNumber Sprite number to draw
       * @param posX X position for drawn sprite
       * @param posY Y position for drawn sprite
       */
      private void drawSprite16(Graphics g, int tileNumber, int posX, int posY) {
         // Codes below 0x40 come from sheet 2, and codes from 0x40 up come from sheet 3 after
         // subtracting 0x40, with 8 sprites of 16 pixels per row. Example: 0x5C becomes 0x1C = 28,
         // read at x = (28 % 8) * 16 = 64 and y = (28 / 8) * 16 = 48 on sheet 3.
         int spriteOffset = 2;

         if (tileNumber >= 0x40) {
            tileNumber -= 0x40;
            spriteOffset = 3;
         }

         int cx = (tileNumber % 8) * 0x10;
         int cy = ((tileNumber / 8) & 0x1F) * 0x10;

         g.drawRegion(sprites[spriteOffset], cx, cy, 0x10, 0x10, Sprite.TRANS_NONE, posX, posY, Graphics.LEFT | Graphics.TOP);

      }




      /**
       * Draw text glyph (0x8 x 0x8)
       */
      private void drawGlyph8(Graphics g, int tileNumber, int posX, int posY) {

         // Codes from 0x90 up come from sheet 1 after subtracting 0x90, lower codes from sheet 0,
         // with 16 glyphs of 8 pixels per row. Example: 0xD5 becomes 0x45 = 69, read at x = 5 * 8
         // = 40 and y = 4 * 8 = 32 on sheet 1.
         int spriteOffset = 0;

         if (tileNumber >= 0x90) {
            tileNumber -= 0x90;
            spriteOffset = 1;
         }

         int cx = (tileNumber % 0x10) * 0x08;
         int cy = ((tileNumber / 0x10) & 0x1F) * 0x08;

         g.drawRegion(sprites[spriteOffset], cx, cy, 0x08, 0x08, Sprite.TRANS_NONE,
                      posX, posY, Graphics.LEFT | Graphics.TOP);

      }



      /**
       * Draws the dirty tiles, from the given index down to 0
       *
       * @param g2d Graphics
       * @param offset Index of the first tile to draw
       * @param mapPtrBase Tile pointer of the first tile
       * @param colorPtrBase Color pointer of the first tile
       * @param topRows True when drawing the top tiles
       */
      private void drawMapCell(Graphics g2d,
                               int offset,
                               int mapPtrBase,
                               int colorPtrBase,
                               boolean topRows) {

         // Walks tile indexes from offset down to 0 with both memory pointers stepping down with
         // it. drawBackdrop passes 1023, 0x43FF and 0x47FF, which pairs index j with tile byte
         // 0x4000 + j and color byte 0x4400 + j. Only dirty tiles are drawn, and each is unmarked
         // before anything else.
         for (int j = offset; j >= 0; j--, mapPtrBase--, colorPtrBase--) {

            if (!logic.dirtyTiles[j]) continue;
            logic.dirtyTiles[j] = false;
            int posX = j % 32; // 00-1F col
            int posY = j / 32; // row
            // The color keeps its low 5 bits, and tile keeps the original code for the special
            // case further down.
            int i = logic.memory[mapPtrBase] & 0xFF;
            int color = logic.memory[colorPtrBase] & 0x1F;
            int tile = i;

            // Code remapping: from 0x80 up, codes drop by 0x20 and 0x60-0x7F collapse to 0x1F;
            // then from 0xA0 up they drop by 0x10 and 0x90-0x9F collapse to 0x1F. Example: 0xC5
            // becomes 0xA5, then 0x95.
            if (i >= 0x80) i -= 0x20;
            else if (i >= 0x60) i = 0x1F;

            if (i >= 0xA0) i -= 0x10;
            else if (i >= 0x90) i = 0x1F;

            // Codes 0x10-0x15 move up to 0x94-0x99, on the second glyph sheet.
            if (i >= 0x10 && i < 0x16) {
               i += 0x84;
            }

            // Glyphs of the second sheet come in a set per color
            if (i >= 0x90) {
               // Each listed color shifts second-sheet codes by a multiple of 64, so 0x95 in color
               // 0x16 becomes 0xD5; other colors keep the base set.
               if (color == 0x16) {
                  i += 64;
               } else if (color == 0x14) {
                  i += 128;
               } else if (color == 0x07) {
                  i += 192;
               } else if (color == 0x18) {
                  i += 256;
               } else if (color == 0x1F) {
                  i += 320;
               }
            }



            int screenX;
            int screenY;

            // Maps the tile index to a screen cell in 8-pixel units. Cells with no place in the
            // current layout are skipped by continue, already unmarked but never drawn.
            switch (layoutMode) {
               case 0:
                  // Layout 0 sends memory rows 0-1 to screen rows 34-35 and rows 30-31 to screen
                  // rows 0-1. The rest is transposed, memory row to screen column and memory
                  // column to screen row: posY 5 and posX 10 give screenX 3 and screenY 12 before
                  // mirroring.
                  if (posY < 2) {
                     if ((posX >= 22 && posX < 28) || (posX >= 4 && posX < 18)) {
                        screenX = posX >= 22 ? posX - 1 : posX - 3;
                        screenY = posY + 34;
                        break;
                     }
                     continue;
                  }

                  if (posY >= 30) {
                     if (posX >= 8 && posX < 30) {
                        screenX = posX - 2;
                        screenY = posY - 30;
                        break;
                     }
                     continue;
                  }

                  if (posX == 0) continue;

                  screenX = posY - 2;
                  screenY = posX + 2;
                  break;

               // Layout 2: with topRows, columns 4-17 go to rows 30-31. Of memory rows 0-1 it
               // keeps only row 0's even columns 22-26, at cells 4, 2 and 0, and the transposed
               // body gets no vertical shift.
               case 2:
                  if (topRows) {
                     if (posX >= 4 && posX < 18) {
                        screenX = posX - 4;
                        screenY = posY + 30;
                        break;
                     }
                     continue;
                  }

                  if (posY < 2) {
                     if (posY != 1 && posX >= 22 && posX < 28 && posX % 2 != 1) {
                        screenX = (27 - posX) ^ 1;
                        screenY = posY;

                        // A cell holding code 0x20 is not drawn as a glyph; sprite 15 is drawn at
                        // x = (posX + 1) * 8 - 4, y = -8 instead (posX 22 gives x 180), and the
                        // loop moves on.
                        if (i != 0x20) break;

                        drawSprite16(g2d, 15, (posX + 1) * 8 - 4, -8);
                     }
                     continue;
                  }

                  // Layout 2 puts the bottom memory rows on screen row 0: row 31 columns 23-29 at
                  // cells 12-18 and row 30 columns 24-29 at cells 22-27, before mirroring.
                  if (posY >= 30) {
                     if (posY == 31) {
                        if (posX < 23 || posX >= 30) continue;
                        screenX = posX - 11;
                     } else {
                        if (posX < 24 || posX >= 30) continue;
                        screenX = posX - 2;
                     }
                     screenY = 0;
                     break;
                  }

                  if (posX == 0) continue;

                  screenX = posY - 2;
                  screenY = posX;
                  break;

               // Layout 1 matches layout 0 for the bottom rows. It takes memory rows 0-1 columns
               // 22-27 at the top, with neighbouring columns swapped by ^ 1 (posX 22 gives 5 ^ 1 =
               // 4), and shifts the transposed body down one cell instead of two.
               default:
                  if (topRows) {
                     if (posX >= 4 && posX < 18) {
                        screenX = posX - 4;
                        screenY = posY + 31;
                        break;
                     }
                     continue;
                  }

                  if (posY < 2) {
                     if (posX >= 22 && posX < 28) {
                        screenX = (27 - posX) ^ 1;
                        screenY = posY;
                        break;
                     }
                     continue;
                  }

                  if (posY >= 30) {
                     if (posX >= 8 && posX < 30) {
                        screenX = posX - 2;
                        screenY = posY - 30;
                        break;
                     }
                     continue;
                  }

                  if (posX == 0) continue;

                  screenX = posY - 2;
                  screenY = posX + 1;
                  break;
            }


            // Mirrored tiles
            screenX = 27 - screenX;

            // Layouts 1 and 2 push cells 2 pixels down: layout 2 every row except row 0, layout 1
            // every row from 2 on.
            int vbase;

            if (layoutMode == 2)
               vbase = (screenY == 0 ? 0 : 2);
            else if (layoutMode == 1)
               vbase = (screenY >= 2 ? 2 : 0);
            else vbase = 0;

            try {
               // Pixel position within the tile area; the translation by -clipX and -clipY set in
               // run maps it into the back buffer.
               int x = screenX << 3;
               int y = (screenY << 3) + vbase;

               int dx = 0;
               int dy = 0;
               int dw = 8;
               int dh = 8;
               int over;

               // dx, dy, dw and dh trim the background fill to the clip bounds. Example in layout
               // 2, where clipBottom is 257: y = 256 gives over = 256 + 7 - 257 = 6, so dh = 2 and
               // only the top two pixel rows are filled.
               if ((over = clipLeft - x) > 0) { dw -= over; dx += over; }

               if ((over = x + 8 - 1 - clipRight) > 0) dw -= over;

               if ((over = clipTop - y) > 0) { dh -= over; dy += over; }

               if ((over = y + 8 - 1 - clipBottom) > 0) dh -= over;


               if (dw <= 0 || dh <= 0) return;


               // Code 0x14 with color 0 is drawn as 0x1F instead.
               if (tile == 0x14 && color == 0x00) i = 0x1F;

               // Codes 0x30-0x5F get a solid background in the palette color first: color 0x09
               // gives index 9 / 2 = 4, which is 0xFFFF00.
               if (i >= 0x30 && i < 0x60) {
                  g2d.setColor(palette[(color & 0x0F) / 2]);
                  g2d.fillRect(x + dx, y + dy, dw, dh);
               }


               // Codes still in 0x10-0x1F after remapping are filled only when their tile pointer
               // is at 0x43BB or above; below that they are drawn as 0x1F.
               if (i >= 0x10 && i < 0x20) {
                  if (mapPtrBase >= 0x43BB) {
                     g2d.setColor(palette[(color & 0x0F) / 2]);
                     g2d.fillRect(x + dx, y + dy, dw, dh);
                  } else {
                     i = 0x1F;
                  }
               }


               // drawRegion throws for a region outside its image; the exception is swallowed so
               // the remaining tiles still draw.
               try {
                  drawGlyph8(g2d, i, x, y);
               } catch (Exception e) { }
            } catch (Exception e) { }
         }
      }





      /**
       * Draw a 16x16 actor
       *
       * @param g2d Graphics
       * @param x X position of the actor
       * @param y Y position of the actor
       * @param spriteNumber Actor number to draw
       * @param color Actor color, 0 if hidden
       * @param flip Actor flip bits
       */
      private void drawActor(Graphics g2d, int x, int y, int spriteNumber, int color, int flip) {
         // Hidden when color is 0, or when the byte at 0x4E00 is 2 now or was at the last
         // paintGame.
         if (color == 0 || logic.memory[0x4E00] == 2 || lastStatus == 2) return;

         // Some codes remap to fixed sprites, and others pick a separate image whenever any flip
         // bit is set. Example: 0x19 with a flip becomes 0x38, and codes 0x38-0x3E fold onto
         // 0x34-0x37 by their low two bits, so 0x3A gives 0x36.
         if (spriteNumber == 0x1E)
            spriteNumber = 0x5C;
         else if (spriteNumber == 0x1F)
            spriteNumber = 0x5D;
         else if (spriteNumber == 0x3F)
            spriteNumber = 0x36;
         else if ((spriteNumber & 0xF8) == 0x38)
            spriteNumber = 0x34 + (spriteNumber & 0x3);
         else if (spriteNumber >= 0x19 && spriteNumber < 0x1C) {

            if (flip != 0) spriteNumber += 0x1F;
         }

         else if (spriteNumber >= 0x2D && spriteNumber < 0x30) {

            if (flip != 0) spriteNumber += 0xE;
         }

         else if (spriteNumber == 0x31) {

            if (flip != 0) spriteNumber = 0x3E; // Flip
         }

         else if (spriteNumber == 0x33) {

            if (flip != 0) spriteNumber = 0x3F; // Flip
         }

         else if (spriteNumber == 0x37) {

            if (flip != 0) spriteNumber = 0x35; // Flip
         }


         else if (spriteNumber >= 0x1C && spriteNumber < 0x28) {

            // Shifts body codes by a quarter of the shadeTable entry for the actor color. Color 3
            // adds 0x20 and color 0x19 adds 0x38. Colors past 31 overflow the table, and drawActors
            // swallows the exception.
            spriteNumber += shadeTable[color] >> 2;

            // Results from 0x58 up fold into 0x58-0x5B using bits 1-2: 0x27 + 0x38 = 0x5F gives
            // 0x58 + ((0x5F >> 1) & 3) = 0x5B.
            if (spriteNumber >= 0x58) spriteNumber = 0x58 + ((spriteNumber >> 1) & 0x03);

            // Codes landing in 0x40-0x4F with flip 2 swap to the partner four codes away: 0x1C in
            // color 5 gives 0x1C + 0x28 = 0x44, then 0x40.
            if ((spriteNumber & 0xF0) == 0x40 && flip == 2) spriteNumber ^= 0x4;
         }


         // The clip uses the translation set by paintGame, so actors are cut to the view band of
         // the current layout.
         g2d.setClip(viewX, viewY, viewWidth, viewHeight);

         try {
            drawSprite16(g2d, spriteNumber, x, y);
         } catch (Exception e) { }
      }



      /**
       * Reads seven actor slots from the top down: (y, x) byte pairs descending from 0x506F and
       * (color, code) pairs descending from 0x4FFF. The code's upper six bits select the sprite
       * and its low two bits are the flip bits.
       */
      private void drawActors(Graphics g2d) {
         int cp = 0x506F;
         int dp = 0x4FFF;


         for (int i = 7; i > 0; i--) {
            // Stored bytes are inverted: a y byte of 0x80 gives 272 - 128 - 8 = 136, and an x byte
            // of 0x80 gives 239 - 128 = 111.
            int y = 272 - (logic.memory[cp--] & 0xFF) - 0x8;
            int x = 239 - (logic.memory[cp--] & 0xFF);
            // The two slots read last, i 2 and 1, sit one pixel further left.
            if (i <= 2) x -= 1;


            int color = logic.memory[dp--] & 0xFF;
            int code = logic.memory[dp--] & 0xFF;

            int tileX;

            // x * 8 always divides evenly by 8, so tileX equals x; tileX and tileY are pixel
            // coordinates.
            if ((x * 8) / 8 * 8 != (x * 8)) tileX = (x * 8) / 8 + 1;
            else tileX = (x * 8) / 8;

            int tileY = (y * 8) / 8;

            // Layout 0 moves actors 8 pixels down, layout 1 2 pixels down and layout 2 6 pixels
            // up, so the example y of 136 becomes 144 in layout 0.
            if (layoutMode == 0) tileY += 8;
            else if (layoutMode == 2) tileY -= 6;
            else tileY += 2;

            try {
               drawActor(g2d, tileX, tileY, code >> 2, color, code & 3);
            } catch (Exception ex) { }
         }
      }








      /**
       * Draws the screen
       *
       * @param g2d Graphics
       */
      public void paintGame(Graphics g2d) {

         // Clears the whole canvas, then works in tile-area coordinates at offsetX, offsetY. The
         // back buffer goes in at clipX, clipY, so its first column lands on the first visible
         // one; actors and overlays follow on top.
         translateTo(g2d, 0, 0);
         g2d.setClip(0, 0, getWidth(), getHeight());
         g2d.setColor(0x000000);
         g2d.fillRect(0, 0, getWidth(), getHeight());


         translateTo(g2d, offsetX, offsetY);

         g2d.drawImage(backBuffer, clipX, clipY, Graphics.LEFT | Graphics.TOP); // double buffering

         drawActors(g2d);


         // In layouts 1 and 2, the top tile rows and the frame box are redrawn over the actors on
         // the game screen while the byte at 0x4252 holds 'R' or the game is paused.
         if (layoutMode != 0 && (logic.memory[0x4252] == 'R' || paused) && state == 0)
            drawFrame(g2d);


         // Draw sound on icon
         if (saveData[1] == 0) {

            // The actor clip is still set, so it is widened before the icon is drawn at the tile
            // area's top left.
            g2d.setClip(0, 0, getWidth(), getHeight());

            g2d.drawImage(sprites[6], 0, 0, Graphics.LEFT | Graphics.TOP);

         }

         // When the byte at 0x425B is 0x16, image 4 is drawn where the title screen draws it,
         // inside a centered 240 x 240 frame.
         if (logic.memory[0x425B] == 0x16) {

            translateTo(g2d, ((getWidth() - 240) / 2), ((getHeight() - 240) / 2));

            g2d.drawImage(sprites[4], 62, 180, Graphics.LEFT | Graphics.TOP);

         }


         // Saved for drawActor's hide check on the next paint.
         lastStatus = logic.memory[0x4E00];
      }



      /**
       * True only when the byte at 0x4E14 is nonzero and either the byte at 0x4E00 is 3 or the
       * byte at 0x4E03 is at least 2. The loop watches this change to mark the start and end of a
       * game.
       */
      private boolean isGameRunning() {
         int gmode = logic.memory[0x4E00] & 0xFF;
         int lives = logic.memory[0x4E03] & 0xFF;

         if (gmode == 3 || lives >= 2) {
            if (logic.memory[0x4E14] != 0) return true;
         }

         return false;
      }




      /**
       * Called before each frame while a game is running. It first releases the sounds GameLogic
       * flagged, then starts those it triggered, clearing each flag it handles.
       */
      private void updateSounds() {
         int i;

         // If any looping sound, 10-16, is flagged to start, pending releases for all looping
         // sounds are dropped before the release pass.
         for (i = 10; i < 17; ++i) {
            if (logic.soundTriggers[i]) break;
         }
         if (i < 17) for (i = 10; i < 17; ++i) logic.soundReleases[i] = false;


         try {
            for (i = 0; i < 17; ++i) {
               if (logic.soundReleases[i]) {
                  soundPlayer.releaseSound(i);
                  logic.soundReleases[i] = false;
               }
            }
            for (i = 0; i < 17; ++i) {
               if (logic.soundTriggers[i]) {
                  soundPlayer.updatePlayback(i, true);
                  logic.soundTriggers[i] = false;

                  switch (i) {
                     // Starting sound 2 also clears bit 3 of the byte at 0x4EBC.
                     case 2: logic.memory[0x4EBC] &= ~0x08;
                        break;
                  }
               }
            }
         } catch (Exception e) { }
      }













      /**
       * Main game loop.
       */
      public void run() {


         // The whole game runs on this thread. The key and command handlers run on the UI thread
         // and mostly set flags read here.
         Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

         // speedFactor is the number of frames per loop, the property plus one: 0 gives 1 frame,
         // and 1 gives 2 frames with frameSkip set to 2.
         speedFactor = Integer.parseInt(main.getAppProperty("NAMCO-DPF")) + 1;
         if (speedFactor < 1) speedFactor = 1;
         GameLogic.frameSkip = 1;
         if (speedFactor > 1) GameLogic.frameSkip = 2;
         // Each loop lasts frameMs * speedFactor ms, so 16 ms and a factor of 2 give 32 ms per
         // pass with two frames in each.
         frameMs = Integer.parseInt(main.getAppProperty("NAMCO-MSF"));
         if (frameMs < 1) frameMs = 1;

         String languageID = null;

         languageID = main.getAppProperty("NAMCO-RUNTIME-LOCALIZE");

         if (languageID != null && (languageID.charAt(0) == 'Y')) {
            languageID = System.getProperty("microedition.locale");
         } else {
            languageID = null;
         }

         // The device locale is used only when runtime localization is set to a value starting
         // with 'Y'. A locale whose two-letter prefix is not in the available list falls back to
         // the default language property.
         if (languageID == null ||
             main.getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(languageID.substring(0, 2)) == -1) {
            languageID = main.getAppProperty("NAMCO-DEFAULT-LANGUAGE");
         }

         // A blank default counts as unset and leads to the language menu below.
         if (languageID != null && languageID.trim().length() <= 0) languageID = null;

         // Runs before the language menu because saveData[8] gives the preselected entry.
         loadRecord(); // Loads high scores and settings from record store

         // Check if language menu is required
         if (languageID == null) {
            String langs = main.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");

            if (langs != null && langs.length() > 0) {
               // The available list is read as two-letter codes, each followed by one separator:
               // "en,fr,de" has length 8, so (8 + 1) / 3 = 3 entries at offsets 0, 3 and 6.
               String[] languageIds = new String[(langs.length() + 1) / 3];
               languageNames = new String[languageIds.length];

               for (int i = 0; i < languageIds.length; i++) {

                  languageIds[i] = langs.substring(3 * i, 3 * i + 2);
                  languageNames[i] = Localization.languageName(languageIds[i]);
               }

               // A stored index past the end of the list falls back to the first language.
               menuIndex = saveData[8];

               if (menuIndex >= languageIds.length)
                  menuIndex = 0;

               state = 3;

               // Waits for keyPressed to move state off 3, while paint draws the list.
               while (state == 3) { // Displays the menu until user selects an option
                  repaint();

                  try {
                     Thread.sleep(100);
                  } catch (Exception e) {
                  }
               }

               // The chosen index is saved so the next start preselects it.
               languageID = languageIds[menuIndex];
               saveData[8] = (byte)menuIndex; // Language settings
               saveRecord();
               menuIndex = 0;
            } else {
               languageID = "en";
            }
         }

         // Strings must exist before initGame, which builds the commands and tile text from them.
         strings = new Localization(languageID);

         repaint();

         // startLevel needs the soundPlayer and logic that initGame creates.
         initGame(); // Load up rom, tables and assign graphics
         startLevel(); // Start a new game

         long nextTicks = System.currentTimeMillis() + frameMs * speedFactor;


         // Clears the back buffer
         Graphics g = backBuffer.getGraphics();
         // The back buffer starts black; after this, only dirty tiles are drawn into it.
         g.setColor(0);
         g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

         // -1 switches paint from the loading bar to the splash images.
         loadProgress = -1;
         long splashTicks = System.currentTimeMillis();

         // Splash timer
         while (System.currentTimeMillis() - splashTicks < 3000) {
            // Advances one splash slot every 100 ms for 3 s, cycling through all four slots.
            splashIndex = (splashIndex + 1) % 4;
            repaint();

            try {
               Thread.sleep(100);
            } catch (Exception ex) {
            }
         }

         // Splash images are dropped so they can be collected.
         for (int i = 0; i < 4; i++) splashImages[i] = null;

         System.gc();




         // Each pass applies the flags set by the UI thread, skips work while paused, runs frames
         // or counts down the title and high score timers, then sleeps until the next tick.
         while (true) {


            // Pause requested
            if (pauseRequested) {
               // Applied here so the pause falls between frames.
               pauseRequested = false;
               setPaused(true);
               repaint();

            }

            // Exit prompt requested
            if (quitRequested) {
               // Zeroing timerStamp keeps the time spent in the prompt off the title countdown.
               timerStamp = 0;

               paused = true;
               menuIndex = 0;

               // savedState is only taken when the prompt is not already open, so a second request
               // cannot make the prompt return to itself.
               if (state != 5) savedState = state;

               state = 5;
               quitRequested = false;

               updateCommands();
               repaint();
            }

            // Menu requested from command
            if (menuRequested) {
               timerStamp = 0;
               menuRequested = false;

               // Kept so Back from the menu can restore the game's pause state.
               gameWasRunning = inGame;

               setPaused(true);

               menuIndex = 0;
               state = 1;

               updateCommands();
               repaint();
            }


            if (pendingCheck) {
               pendingCheck = false;
               if (state == 1) {

               }
            }


            // If game paused, doesn't process it
            if (paused) {
               // While paused, the info screen is repainted every 100 ms so its scrolling moves;
               // other paused screens repaint only after key input.
               if (state == 2) {
                  try {
                     Thread.sleep(100);
                  } catch (Exception e) {
                  }

                  repaint();
               } else {
                  Thread.yield();
               }
               continue;
            }

            // While the high score message shows, frames stop and only the blink repaints, for
            // 3000 ms of loop time.
            if (highScoreMs > 0) {
               highScoreMs -= frameMs * speedFactor;
               repaint();
               serviceRepaints();
            } else {

               if (timeRemaining <= 0) {

                  // While demoMode is set and no game is in progress, batches repeat back to back
                  // without waiting for the tick.
                  do {

                     // Up to speedFactor frames per pass, stopping early once a high score message
                     // starts.
                     for (int i = 0; i < speedFactor && highScoreMs <= 0; i++) {
                        // Tracks the start and end of a game by watching isGameRunning change.
                        // At the end it may start the 3 s high score message and then saves the
                        // score.
                        if (inGame) {
                           if (!isGameRunning()) {
                              inGame = false;
                              updateCommands();

                              // High score?
                              if (isNewHighScore()) highScoreMs = 3000;

                              logic.demoMode = false;
                              storeHighScore();
                           }
                        } else {
                           if (isGameRunning()) {
                              inGame = true;
                              updateCommands();
                           }


                        }

                        if (highScoreMs > 0) break;

                        // Copies the saved scores into memory
                        if (needsRestore) restoreScore();

                        // Sounds are only serviced between a game's start and end as seen by
                        // isGameRunning.
                        if (isGameRunning()) {
                           updateSounds();
                        }

                        logic.runFrame(); // Executes game frame
                        logic.runCommandLoop();
                     }

                  } while (logic.demoMode && !inGame);


                  // A requested reset with no game and no high score message opens the 10-second
                  // title screen. It clears the buffer and marks every tile dirty so the next
                  // backdrop draw starts over.
                  if (logic.resetRequested && !inGame && highScoreMs <= 0) {
                     gameStarted = true;
                     updateCommands();
                     logic.resetRequested = false;

                     timeRemaining = 10 * 1000; // Title screen for 10 seconds
                     timerStamp = System.currentTimeMillis();

                     g.setColor(0);
                     g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

                     for (int i = logic.dirtyTiles.length - 1; i >= 0; i--)
                        logic.dirtyTiles[i] = true;



                     repaint();
                  } else {
                     // Otherwise only dirty tiles are redrawn into the back buffer, shifted by the
                     // clip offsets, and the frame is painted at once through serviceRepaints.
                     if (highScoreMs <= 0) {

                        // Draws the tiles into the back buffer
                        translateTo(g, -clipX, -clipY);
                        drawBackdrop(g);

                        repaint(); // Request refresh
                        serviceRepaints(); // Process repaint
                     }
                  }

               } else {
                  // Counts the title timer down by real elapsed time; FIRE or reaching 0 ends it.
                  if (timerStamp != 0)
                     timeRemaining -= System.currentTimeMillis() - timerStamp;

                  timerStamp = System.currentTimeMillis();

                  repaint();
               }

            }

            // Sleeps only for the part of the tick not already used; a slow pass starts the next
            // one at once.
            if (System.currentTimeMillis() < nextTicks) {
               try {
                  Thread.sleep(nextTicks - System.currentTimeMillis());
               } catch (Exception ex) {
               }

            }

            // The deadline is taken from now, not from the last deadline, so lost time is not made
            // up.
            nextTicks = System.currentTimeMillis() + frameMs * speedFactor;

            System.gc();
         }
      }


      /**
       * Draws every dirty tile, pairing index j with tile byte 0x4000 + j and color byte 0x4400 +
       * j.
       */
      private void drawBackdrop(Graphics g) {
         drawMapCell(g, 1023, 0x43FF, 0x47FF, false);
      }




      /**
       * Returns 0 until memory shows the title marker. Otherwise it decodes the three BCD bytes at
       * 0x4E88, most significant last: 0x50, 0x23, 0x01 give 1, then 123, then 12350.
       */
      private int readHighScore() {
         int value = 0;

         if (logic.memory[0x43D1] == titleMarker) {
            for (int k = 2; k >= 0; k--) {
               value = value * 100 + (10 * ((logic.memory[0x4E88 + k] >> 4) & 0xF) +
                                      ((logic.memory[0x4E88 + k]) & 0xF));
            }

         }

         return value;
      }



      /**
       * The same decoding as readHighScore, for the three score bytes at 0x4E80.
       */
      private int readScore() {
         int value = 0;

         if (logic.memory[0x43D1] == titleMarker) {
            for (int k = 2; k >= 0; k--) {
               value = value * 100 + (10 * ((logic.memory[0x4E80 + k] >> 4) & 0xF) +
                                      ((logic.memory[0x4E80 + k]) & 0xF));
            }

         }

         return value;
      }



      private void storeHighScore() {
         // Saved scores are not yet in memory
         if (needsRestore) return;



         int value = 0;

         // Reads the saved high score as a little-endian int from saveData[2..5]: bytes 0x3E,
         // 0x30, 0, 0 give 0x303E = 12350.
         for (int i = 3; i >= 0; i--)
            value = (value << 8) + (saveData[2 + i] & 0xFF);

         // Nothing is written unless memory holds a strictly higher score.
         if (value >= readHighScore()) return;


         value = readHighScore();

         for (int i = 0; i < 4; i++) {
            saveData[2 + i] = (byte)(value & 0xFF);
            value >>= 8;
         }


         // With a new high score it also stores the byte at 0x4E13 plus one as a two-byte
         // little-endian value in saveData[6..7].
         value = (logic.memory[0x4E13] & 0xFF) + 1;

         for (int i = 0; i < 2; i++) {
            saveData[6 + i] = (byte)(value & 0xFF);
            value >>= 8;
         }

         // Written to the record store right away, not only on exit.
         saveRecord();
      }




      /**
       * Called every frame while needsRestore is set, but it acts only once memory shows the title
       * marker, which also clears the flag.
       */
      private void restoreScore() {
         if (logic.memory[0x43D1] == titleMarker) {
            needsRestore = false;

            int value = 0;

            for (int i = 3; i >= 0; i--)
               value = (value << 8) + (saveData[2 + i] & 0xFF);

            // needsRestore is already cleared, so a saved score of 0 is never written.
            if (value == 0) return;

            int temp = value;

            // Writes the saved score back as BCD, least significant pair first: 12350 gives 0x50,
            // 0x23, 0x01.
            for (int i = 0; i < 3; i++) {
               logic.memory[0x4E88 + i] = (byte)((temp % 10) + (((temp / 10) % 10) * 0x10));

               temp /= 100;
            }


            temp = value;

            // Then as six digit tiles from 0x43ED upward, least significant first, with 64 once
            // the remaining value is 0: 12350 gives 0, 5, 3, 2, 1, 64.
            for (int i = 0; i < 6; i++) {
               logic.memory[0x43ED + i] = (byte)(temp != 0 ? temp % 10 : 64);
               temp /= 10;
            }


            // Copies the pending score if any
            if (pendingScore > 0) {

               value = pendingScore;

               for (int i = 0; i < 3; i++) {
                  logic.memory[0x4E80 + i] = (byte)((value % 10) + (((value / 10) % 10) * 0x10));

                  value /= 100;
               }


               temp = pendingScore;

               // pendingScore gets the same six-tile treatment at 0x43F7 and is used only once.
               for (int i = 0; i < 6; i++) {
                  logic.memory[0x43F7 + i] = (byte)(temp != 0 ? temp % 10 : 64);
                  temp /= 10;
               }

               pendingScore = 0;
            }
         }
      }



      /**
       * Compares memory's high score with the saved little-endian value; a tie is not a new high
       * score.
       */
      private boolean isNewHighScore() {
         int value = 0;

         for (int i = 3; i >= 0; i--)
            value = (value << 8) + (saveData[2 + i] & 0xFF);

         if (readHighScore() > value) return true;


         return false;
      }














      /**
       * Set the paused flag.
       * If the flag is changed to false, clears the keys.
       *
       * @param pause true if pause the canvas
       */
      public void setPaused(boolean pause) {
         // Returns on no change, so repeated requests neither suspend sound twice nor rebuild the
         // commands.
         if (paused == pause) return; // The pause wasn't changed

         paused = pause;

         if (paused) repaint();
         else clearKeys();


         // Sound is suspended or resumed only on the game screen during a game; menus opened
         // outside a game leave it alone.
         if (state == 0 && inGame) {
            if (pause) soundPlayer.suspend();
            else soundPlayer.resume();
         }

         updateCommands();
      }




      /**
       * Does nothing while demoMode is already set, so pressing FIRE repeatedly on the title
       * resets once. Otherwise it sets dipSwitchUpdateRequested and demoMode and ends the title
       * timer, which lets the loop run frames again.
       */
      private void resetGame() {

         if (!logic.demoMode) {

            logic.dipSwitchUpdateRequested = true;
            logic.demoMode = true;
            logic.resetRequested = false;

            timeRemaining = 0;
            fadeTimer = 0;
         }
      }



      /**
       * Stops all sounds, resets GameLogic and sets needsRestore, so the saved high score is
       * copied back once its memory field is ready.
       */
      private void startLevel() {
         soundPlayer.releaseAll();

         logic.resetPhase();
         logic.initGame();

         needsRestore = true;
      }



      /**
       * Chooses the soft-key pair from gameStarted, state, inGame and paused: exit before the
       * title, exit and menu on the title or demo, resume or pause plus menu during a game, none
       * on the prompts and back elsewhere.
       */
      private void updateCommands() {

         if (!gameStarted) {
            setCommands(1, 0);
         } else if (state == 0) {
            if (!inGame) {
               setCommands(1, 5);
            } else if (paused) {
               setCommands(3, 5);
            } else {
               setCommands(2, 5);
            }

         } else if (state == 5 || state == 4) {
            setCommands(0, 0);
         } else {
            setCommands(4, 0);
         }
      }



      /**
       * Removes the previous pair first, so commandList holds the primary and then the secondary.
       * 0 leaves a side empty, because commands[0] is never assigned.
       */
      private void setCommands(int key1, int key2) {
         removeCommand(primaryCommand);
         removeCommand(secondaryCommand);
         primaryCommand = secondaryCommand = null;

         if (key1 > 0) {
            addCommand(commands[key1]);
            primaryCommand = commands[key1];
         }

         if (key2 > 0) {
            addCommand(commands[key2]);
            secondaryCommand = commands[key2];
         }
      }





      /**
       * These replace Displayable's command methods, so commands go only into commandList and
       * never to the platform; drawStatusBar shows them and keyPressed fires them.
       */
      public void addCommand(Command cmd) {
         commandList.addElement(cmd);
      }



      public void removeCommand(Command cmd) {
         commandList.removeElement(cmd);
      }





      /**
       * Paints the statusBar
       */
      private void drawStatusBar(Graphics g) {
         // Draws a grey bar of statusBarHeight at the canvas bottom, with the first command's
         // label at the left and, when there are two, the last one's at the right. paint calls it
         // last, after resetting the translation.
         int numCommands;
         int y;
         int h = getHeight();
         int w = getWidth();


         g.setClip(0, 0, w, h);
         g.setFont(currentFont);

         y = h - statusBarHeight;

         g.setColor(0x888888);
         g.fillRect(0, y, w, statusBarHeight);

         if ((numCommands = commandList.size()) > 0) {
            int textY = y + 1;
            g.setColor(0);
            g.drawString(((Command)commandList.firstElement()).getLabel(), 1, textY, Graphics.LEFT | Graphics.TOP);

            if (numCommands > 1) {

               g.drawString(((Command)commandList.lastElement()).getLabel(), w - 1, textY, Graphics.RIGHT | Graphics.TOP);
            }
         }

         // Restores the default font that the rest of paint expects.
         g.setFont(font);
      }





      /**
       * Update the record
       */
      protected void saveRecord() {

         // Always writes record 1 of store "MP". If that record does not exist yet, setRecord
         // throws InvalidRecordIDException and the data is added instead, which gives id 1 in a
         // new store.
         RecordStore rs = null;
         try {
            rs = RecordStore.openRecordStore("MP", true);

            try {
               rs.setRecord(1, saveData, 0, saveData.length);
            } catch (InvalidRecordIDException e) {
               rs.addRecord(saveData, 0, saveData.length);
            }
         } catch (Exception ex) {
         } finally {
            // rs is still null when opening failed; the resulting exception is ignored.
            try { rs.closeRecordStore(); } catch (Exception ex) { }
         }
      }




      /**
       * Load the record and the sound option
       */
      private void loadRecord() {
         // Replaces saveData with record 1 when the store has any record. If the marker is not 'M'
         // it resets bytes 0-7, keeping the language byte, and writes the result back.
         RecordStore rs = null;
         try {
            rs = RecordStore.openRecordStore("MP", true);
            boolean n = true;

            if (rs.getNumRecords() > 0) {
               // The stored bytes replace the whole array, along with its length.
               saveData = rs.getRecord(1);
               n = false;
            }

            if (saveData[0] != 'M') {
               saveData[0] = (byte)'M';

               // on/off
               saveData[1] = 0x0;

               // score
               saveData[2] = 0;
               saveData[3] = 0;
               saveData[4] = 0;
               saveData[5] = 0;

               // coin
               saveData[6] = 0;
               saveData[7] = 0;

               if (n) rs.addRecord(saveData, 0, saveData.length);
               else rs.setRecord(1, saveData, 0, saveData.length);
            }
         } catch (RecordStoreException ex) {
         } finally {
            try { rs.closeRecordStore(); } catch (Exception ex) { }
         }
      }





      /**
       * Overrides paint
       */
      public void paint(Graphics g) {

         // State 3 draws only the language list and returns early, so no status bar is drawn
         // there.
         if (state == 3) {

            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            translateTo(g, ((getWidth() - 240) / 2), ((getHeight() - 240) / 2));
            // Centers the list in a 240-pixel frame: three names give (240 - 60) / 2 = 90 for the
            // first row.
            int py = (240 - languageNames.length * 20) / 2;

            for (int i = 0; i < languageNames.length; i++) {
               drawMenuItem(g, i, languageNames[i], 80, py);
               py += 20;
            }


            return;
         }


         // Before the title is reached, paint draws nothing until strings exist, then the loading
         // bar, then the splash once loadProgress is -1.
         if (!gameStarted) {

            if (strings == null) {
               return;
            }

            if (loadProgress < 0) {

               // A slot whose image failed to load is skipped for that frame.
               if (splashImages[splashIndex] == null) return;

               translateTo(g, 0, 0);
               g.setColor(0x000000);
               g.fillRect(0, 0, getWidth(), getHeight());

               int px = (getWidth() - splashImages[splashIndex].getWidth()) / 2;
               int py = (getHeight() - splashImages[splashIndex].getHeight()) / 2;

               g.setColor(0xFFFFFF);
               // A white band 19 pixels high, 82 pixels below the splash image's top edge, across
               // the full width.
               g.fillRect(0, py + 82, getWidth(), 19);

               g.drawImage(splashImages[splashIndex], px, py, Graphics.LEFT | Graphics.TOP);
            } else {
               g.setColor(0x000000);
               g.fillRect(0, 0, getWidth(), getHeight());

               // Translate to screen
               translateTo(g, ((getWidth() - 240) / 2), ((getHeight() - 240) / 2));

               g.setColor(0x202020);
               g.fillRect(30, 110, 180, 20);

               g.setColor(0xFFFFFF);
               g.drawRect(30, 110, 180, 20);
               // The bar width is loadProgress / 30 of 180 pixels, so 15 steps fill 90.
               g.fillRect(30, 110, (loadProgress * 180) / 30, 20);
               g.drawString(strings.appName, 120, 90, Graphics.HCENTER | Graphics.BOTTOM);
            }

         } else {
            // Static screens (title, pause, menu, info and prompts) are drawn here; otherwise the
            // live game is.
            if (paused || (timeRemaining > 0)) {
               switch (state) {
                  case 0:
                     if (timeRemaining > 0) { // Title screen

                        int fh = font.getHeight();
                        g.setColor(0x000000);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        g.setColor(0xFFFFFF);


                        int cx = 120;
                        translateTo(g, ((getWidth() - 240) / 2), ((getHeight() - 240) / 2));
                        g.drawImage(sprites[5], cx, 0x10, Graphics.HCENTER | Graphics.TOP);
                        // The same little-endian high score that storeHighScore keeps in
                        // saveData[2..5].
                        int score = ((saveData[5] & 0xFF) << 24) | ((saveData[4] & 0xFF) << 16) | ((saveData[3] & 0xFF) << 8) | (saveData[2] & 0xFF);

                        g.drawString(strings.highScoreTitle + " " + score, cx, 0x7a, Graphics.HCENTER | Graphics.BOTTOM);




                        if (saveData[1] == 0) {
                           int tempX = font.stringWidth(strings.soundOnText);
                           // Centers the sound-on text and icon as one group, with a 2-pixel gap
                           // between them.
                           int x = 120 - (tempX + 2 + sprites[6].getWidth()) / 2;
                           g.drawString(strings.soundOnText, x, 0x7a + fh, Graphics.BOTTOM | Graphics.LEFT);
                           g.drawImage(sprites[6], x + tempX + 2, 0x7a + fh - (fh + sprites[6].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                        } else {

                           g.drawString(strings.soundOffText, cx, 0x7a + fh, Graphics.BOTTOM | Graphics.HCENTER);
                        }


                        g.drawImage(sprites[4], 62, 180, Graphics.LEFT | Graphics.TOP);
                        Font f = useSmallFont ? smallFont : font;
                        g.setFont(f);
                        g.drawString("\u00A91980-2006 Example Games", cx, 196 + f.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                        g.drawString("", cx, 196 + f.getHeight() + f.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

                        if (f != font) g.setFont(font);


                        // Blinks in a 1500 ms cycle and shows for the first 1000: at timeRemaining
                        // 7300, elapsed is 2700 and 2700 % 1500 = 1200, so the text is hidden.
                        if ((10000 - timeRemaining) % 1500 < 1000) {
                           // START message
                           g.setColor(255, 0, 0);
                           g.drawString(strings.pressStartText, cx, fh + 0x97, Graphics.BOTTOM | Graphics.HCENTER);
                        }


                     } else if (paused) {

                        // The paused game is redrawn first, then the pause label goes over it.
                        paintGame(g);


                        // Draw the pause label
                        translateTo(g, offsetX, offsetY);

                        switch (layoutMode) {
                           case 2:
                              // Layout 2 draws a black box outlined in the frame color, holding
                              // the pause text, the high score title and eight tiles; the other
                              // layouts draw only the pause text.
                              int posY = 110;
                              g.setColor(0x000000);
                              g.fillRect(64, posY, 96, 48);

                              switch (logic.memory[0x464D]) {
                                 case 22:
                                    g.setColor(71, 184, 222);
                                    break;
                                 case 20:
                                    g.setColor(222, 151, 71);
                                    break;
                                 case 7:
                                    g.setColor(0x00, 0x00, 0xFF);
                                    break;
                                 case 24:
                                    g.setColor(0xFE, 0xBD, 0xFE);
                                    break;
                                 default:
                                    g.setColor(0xFF, 0xBD, 0x94);
                                    break;
                              }

                              g.drawRect(64, posY, 96, 48);


                              // Draw the pause text
                              g.setColor(0xFFFFFF);

                              posY += 8;

                              // Text is centered on x 112, the middle of the 224-pixel area: 5
                              // letters start at 112 - 20 = 92, and each cell gets a white square
                              // behind its glyph.
                              int posX = 112 - (pauseChars.length * 8) / 2;

                              for (int i = 0; i < pauseChars.length; i++) {
                                 g.fillRect(posX, posY, 8, 8);
                                 drawGlyph8(g, pauseChars[i], posX, posY);

                                 posX += 8;
                              }


                              posY += 8 * 2;
                              // Draw the high score title
                              posX = 112 - (titleChars.length * 8) / 2;

                              for (int i = 0; i < titleChars.length; i++) {
                                 g.fillRect(posX, posY, 8, 8);
                                 drawGlyph8(g, titleChars[i], posX, posY);

                                 posX += 8;
                              }


                              posY += 8;
                              posX = 72;

                              for (int i = 0; i < 8; i++) {

                                 // Reads eight tiles downward from 0x43F4 and draws them left to
                                 // right.
                                 drawGlyph8(g, logic.memory[0x43F4 - i], posX, posY);
                                 posX += 8;
                              }

                              break;

                           default:
                              posX = 112 - (pauseChars.length * 8) / 2;
                              // Layout 0 puts the label at y 160 and layout 1 at y 154.
                              posY = layoutMode == 0 ? 0xA0 : (256 - 102);

                              g.setColor(0xFFFFFF);

                              for (int i = 0; i < pauseChars.length; i++) {
                                 g.fillRect(posX, posY, 8, 8);
                                 drawGlyph8(g, pauseChars[i], posX, posY);

                                 posX += 8;
                              }

                              break;
                        }


                     }
                     break;

                  case 1:
                     g.setColor(0x000000);
                     g.fillRect(0, 0, getWidth(), getHeight());
                     g.setColor(0xFFFFFF);
                     translateTo(g, ((getWidth() - 240) / 2), ((getHeight() - 240) / 2));
                     g.drawString(strings.menuTitle, 90, 32, Graphics.LEFT | Graphics.BOTTOM);

                     g.setFont(smallFont);
                     // Rows 0-4 are 20 pixels apart from y 74; rows 5 and 6 follow after an extra
                     // 20-pixel gap, at 194 and 214.
                     int py = 74;
                     drawMenuItem(g, 0, strings.pageItem0, 58, py);
                     drawMenuItem(g, 1, strings.pageItem1, 58, py += 20);
                     drawMenuItem(g, 2, strings.pageItem2, 58, py += 20);
                     drawMenuItem(g, 3, strings.pageItem3, 58, py += 20);
                     drawMenuItem(g, 4, strings.pageItem4, 58, py += 20);

                     // Row 5 reads as new game or restart depending on whether a game is running,
                     // which matches what FIRE does on it.
                     if (!inGame) {
                        drawMenuItem(g, 5, strings.newGameItem, 58, py += 20 + 20);
                        drawMenuItem(g, 6, strings.exitItem, 58, py += 20);
                     } else {
                        drawMenuItem(g, 5, strings.restartItem, 58, py += 20 + 20);
                        drawMenuItem(g, 6, strings.exitItem, 58, py += 20);
                     }

                     g.setFont(font);
                     break;

                  case 2:
                     g.setFont(smallFont);
                     g.setColor(0x000000);
                     g.fillRect(0, 0, getWidth(), hudTop);
                     g.setColor(0xFFFFFF);

                     if (scrollVelocity != 0) {
                        // Each repaint, every 100 ms, moves by a tenth of the velocity: with a
                        // 12-pixel font, 72 pixels per second moves 7 pixels. The position is
                        // clamped to 0 and to the page length plus one line, minus the visible
                        // height.
                        scrollPos += scrollVelocity * 100 / 1000;

                        if (scrollPos <= 0) {
                           scrollVelocity = 0;
                           scrollPos = 0;
                        } else if (scrollPos >= (strings.pageLines[selectedPage].length + 1) * smallFont.getHeight() - hudTop) {
                           scrollVelocity = 0;
                           scrollPos = (strings.pageLines[selectedPage].length + 1) * smallFont.getHeight() - hudTop;
                        }
                     }

                     int line = scrollPos / smallFont.getHeight();
                     int offset = scrollPos % smallFont.getHeight();

                     // Draws hudTop / lineHeight + 1 lines to cover a partial one, stopping at the
                     // page's last line. Baselines start one and a half lines down, less the
                     // offset.
                     for (int i = 0; i <= hudTop / smallFont.getHeight(); i++) {
                        String text = strings.pageLines[selectedPage][line + i];

                        // Lines starting with %C% are centered
                        if (text.indexOf("%C%") == 0) {
                           g.drawString(text.substring("%C%".length()),
                                        getWidth() >> 1,
                                        smallFont.getHeight() + (smallFont.getHeight() >> 1) - offset + i * smallFont.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                        } else {
                           g.drawString(text,
                                        1,
                                        smallFont.getHeight() + (smallFont.getHeight() >> 1) - offset + i * smallFont.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        }

                        if (line + i >= strings.pageLines[selectedPage].length - 1) break;
                     }


                     g.setFont(font);

                     break;

                  case 4:

                  case 5:
                     g.setColor(0x000000);
                     g.fillRect(0, 0, getWidth(), getHeight());
                     g.setColor(0xFFFFFF);

                     String[] lines = state == 4 ? strings.restartPromptLines : strings.exitPromptLines;
                     translateTo(g, ((getWidth() - 240) / 2), ((getHeight() - 240) / 2));
                     py = 100;

                     // Lines are laid out bottom-up from y 100, so the last nonempty line sits at
                     // 100 and each earlier one 20 pixels higher; empty or null lines take no
                     // space.
                     for (int i = lines.length - 1; i >= 0; i--) {
                        String text = lines[i];

                        if (text == null || text.length() <= 0) continue;

                        g.drawString(text, 120, py, Graphics.HCENTER | Graphics.BOTTOM);
                        py -= 20;
                     }

                     g.setFont(smallFont);
                     // Yes is item 0 and No item 1, matching the FIRE handling for states 4 and 5.
                     drawMenuItem(g, 0, strings.yesLabel, 90, 140);
                     drawMenuItem(g, 1, strings.noLabel, 90, 160);
                     g.setFont(font);



                     break;
               }
            } else {
               paintGame(g);

               // Blinking high score message
               if (highScoreMs > 0) {
                  // Blinks every 200 ms: visible while highScoreMs % 400 is below 200.
                  if ((highScoreMs % 400) < 200) {
                     translateTo(g, ((getWidth() - 240) / 2), ((getHeight() - 240) / 2));
                     g.setColor(0xFFFF00);
                     g.drawString(strings.newHighScoreText, 120, 0x78 - font.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                  }
               }
            }


         }

         // Clears any translation so the status bar is drawn in canvas coordinates.
         g.translate(-g.getTranslateX(), -g.getTranslateY());

         // Draw keys
         drawStatusBar(g);
      }



      /**
       * Translate the graphics to rect pos
       *
       * @param g graphics
       * @param x the x pos
       * @param y the y pos
       */
      private void translateTo(Graphics g, int x, int y) {
         // translate is relative, so the current offset is subtracted to reach an absolute
         // position.
         g.translate(x - g.getTranslateX(), y - g.getTranslateY());
      }



      /**
       * Draws the item equal to menuIndex in green and the rest in white. The menu, language list
       * and prompts all use it and share menuIndex.
       */
      private void drawMenuItem(Graphics g, int item, String text, int x, int y) {
         // Selected item is green
         g.setColor(menuIndex == item ? 0xFF00 : 0xFFFFFF);
         g.drawString(text, x, y, Graphics.LEFT | Graphics.BOTTOM);
      }


   }
 }
