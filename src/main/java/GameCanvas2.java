/*
 * Runs the game's main canvas: one loop thread, paced to at least 40 ms per tick, reads key state,
 * advances whichever screen `state` selects (brand logos, splash, scrolling intro text, menus,
 * name entry or the CampaignScreen session) and then repaints. The same Runnable also serves a
 * second thread started for each highscore request, which knows its role because `running` is
 * already true. Menus are string arrays pushed onto a small stack, and each selection takes effect
 * midway through a three-phase colour fade. Assets come from a packed resource archive read in
 * sequence, and settings, scores and three save slots persist in one record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is expected: the constructor stores itself in the static `instance`, which
 * `readResource` uses to advance the loading spinner.
 */
public final class GameCanvas2 extends GameCanvas implements Runnable, CommandListener {
   /**
    * Image drawn in state 0. It steps through `brandImages`, then `defaultBrand`, then
    * `bitmapBrand`, and after that the splash is loaded.
    */
   private Sprite currentBrand;
   private Sprite defaultBrand;
   private Sprite bitmapBrand;
   private Sprite[] brandImages;
   private Sprite splashImage;
   private Sprite introImage;
   private Sprite menuLogoImage;
   /**
    * Wrapped lines of the scrolling intro text. `drawMenuItems` replaces each line with an empty
    * string once it has faded out at the top.
    */
   private String[] menuItems;
   /**
    * Y of the first intro line. It starts at 320, the screen bottom, and drops by `scrollSpeed`
    * each tick.
    */
   private int scrollY;
   public int scrollSpeed;
   private int itemSpacing;
   /**
    * Index of the intro line now fading in, or -1 when none is; only one line fades in at a time.
    */
   private int hoverIndex;
   /**
    * Index of the intro line fading out just under the image. `fadeOutLevel` is its colour,
    * stepped down by 0x181818 per paint.
    */
   private int fadeOutIndex;
   private int fadeInLevel;
   private int fadeOutLevel;
   /**
    * Set on chosen ticks in state 6 to flash the whole frame white.
    */
   private boolean showMarkerA;
   private boolean showMarkerB;
   /**
    * Tick counter in state 0. In state 6 it instead holds the `frameCount` value from the tick
    * that entered that state.
    */
   private int stateTimer;
   private int brandIndex;
   private int brandCount;
   public int titleY;
   /**
    * Active campaign, or null when no game is running; several menu, soft-key and paint checks
    * test for null.
    */
   private CampaignScreen session;
   /**
    * Cached contents of the three save slots. `slotTimes` holds -1 for an empty slot, and the stat
    * arrays hold what Battler.load and save produce.
    */
   public boolean[] slotUsed;
   public long[] slotTimes;
   public int[] slotLevels;
   private int[][] slotPlayerStats;
   private int[][] slotPartnerStats;
   /**
    * Slot of the game in play, or -1 when none is chosen.
    */
   public int selectedSlot;
   /**
    * Set when a used slot is picked from `loadSlotMenu`, so that `startGame` restores that slot;
    * `startGame` then clears it.
    */
   private boolean resumeSaved;
   /**
    * Shared state of the one open resource archive: its stream, file name and parsed index of
    * entry names, absolute offsets and sizes.
    */
   private static DataInputStream resStream;
   private static String currentResource;
   private static String[] resNames;
   private static int[] resOffsets;
   private static int[] resSizes;
   /**
    * After each read this holds the byte position reached in `resStream`. `readResource` compares
    * it with the next entry's offset to choose between skipping forward and reopening.
    */
   private static int resHeaderSize;
   /**
    * Local top ten, kept in descending order by the insertion in `updateNameEntry`; `playerNames`
    * runs parallel to it.
    */
   private int[] scores;
   private String[] playerNames;
   private static String lastName;
   private static String lastNameSubmitted;
   /**
    * Score carried from `rankForScore` into name entry and the upload request.
    */
   private static int lastScore;
   private boolean highscoreEnabled;
   /**
    * Set by the upload thread when `highscoreText` is ready. The loop thread polls it while
    * `submitting` is set.
    */
   private static boolean uploadDone;
   private static boolean uploadOk;
   private String highscoreUrl;
   private String gameCode;
   private String portalCode;
   private String highscoreText;
   /**
    * Request body built by `submitScore` and read by the upload thread. Bytes from `requestOffset`
    * on are XOR-masked before sending.
    */
   private ByteArrayOutputStream requestBuffer;
   private DataOutputStream requestStream;
   private int requestOffset;
   public Sprite[] borderImages;
   private Sprite[] arrowImages;
   private Sprite[] menuArrows;
   public Sprite selectionMarker;
   public Sprite selectionMarkerRed;
   private Sprite tooltipBase;
   private Sprite[] tooltips;
   /**
    * Menu now shown; `emptyMenu` here means a text page drawn from `wrappedLines`.
    */
   private String[] currentMenu;
   private String titleText;
   /**
    * Parent menus, their titles and their selected indices, indexed by `menuDepth`. Nesting is
    * limited to five levels by these arrays.
    */
   private String[][] menuStack;
   private String[] titleStack;
   private int menuIndex;
   /**
    * Colours of the two tones used for menu text, plus their per-tick steps during the selection
    * fade. At rest they hold 0x4890B0 and 0x90FCD8.
    */
   private int barColorA;
   private int barColorB;
   private int barStepA;
   private int barStepB;
   /**
    * True while a selection or back fade runs. Meanwhile navigation is ignored and a repeated
    * select only skips the fade.
    */
   private boolean entering;
   /**
    * True on wrapped confirmation pages, where up and down scroll the view instead of moving a
    * selection.
    */
   private boolean inSubMenu;
   /**
    * Fade phase: 0 brightens to white, 1 darkens to black and then acts, 2 brightens back to the
    * resting colours.
    */
   private int animPhase;
   /**
    * Text page state: the wrapped lines, the first visible line, the fade colour and how many
    * lines fit. It is used while `showingText` is set.
    */
   private String[] wrappedLines;
   private int lineScroll;
   private int fadeLevel;
   private int visibleLines;
   private boolean showingText;
   /**
    * Index of the edited letter in `nameChars`, kept within 0 to 4.
    */
   private int cursorPos;
   private char[] nameChars;
   private String[] mainMenu;
   private String[] optionsMenu;
   private String[] helpTopicsMenu;
   private String[] highscoreMenu;
   private String[] nameEntryMenu;
   private String[] submitMenu;
   private String[] newGameMenu;
   private String[] emptyMenu;
   private String[] loadSlotMenu;
   private String[] newSlotMenu;
   private String[] inGameMenu;
   private String[] quitConfirmMenu;
   private String[] leaveGameMenu;
   private String[] overwriteMenu;
   /**
    * Number of menus saved below `currentMenu`. It stays -1 until the first `setMenu(..., -2)`.
    */
   private int menuDepth;
   private int[] menuIndexStack;
   /**
    * First visible menu item and the number of visible items, which is at most four.
    */
   private int viewTop;
   private int visibleCount;
   /**
    * Y of the first menu item, and Y of the title box above it.
    */
   private int itemsY;
   private int listY;
   public int lineHeight;
   /**
    * Height of the in-game menu panel drawn over the running game.
    */
   private int panelHeight;
   private boolean inGameMenuOpen;
   /**
    * Set by the back key so that the fade ends in a pop instead of acting on the selection.
    */
   private boolean backPending;
   public boolean softKeyLeftVisible;
   public boolean softKeyRightVisible;
   private int leftSoftX;
   private int rightSoftX;
   private int softY;
   /**
    * Ticks a soft-key marker stays lit; paint draws the marker while the timer is above 1.
    */
   public int leftKeyTimer;
   private int rightKeyTimer;
   /**
    * Swaps the two soft keys and the side their icons are drawn on.
    */
   public boolean leftHanded;
   /**
    * Screen state: -1 before init, 0 brand logos, 2 splash, 3 menus and text pages, 4 game, 5 and
    * 6 intro text, 7 name entry.
    */
   public int state;
   public boolean pauseRequested;
   /**
    * Keeps the game loop going. Once it is true, any later start of this Runnable runs the upload
    * branch instead.
    */
   public boolean running;
   /**
    * Set while `paint` runs. It rejects nested paints, and the loop skips its update while it is
    * set.
    */
   private boolean painting;
   public boolean loading;
   private boolean submitting;
   private String pendingText;
   /**
    * Filled box, 0 to 4, of the busy-screen spinner.
    */
   private short spinnerFrame;
   /**
    * Shows the pause screen; any key clears it.
    */
   private boolean exitPending;
   public static boolean redrawRequested;
   /**
    * Ticks since start. Blinking effects test its bits, and state 6 measures time against it.
    */
   public static int frameCount;
   private static int tickCounter;
   private static Random random;
   private static GameCanvas2 instance;
   /**
    * Track wanted by the screen, or -1 for none. `lastMusicTrack` is the one last started, so that
    * a change restarts music.
    */
   public int musicTrack;
   private int lastMusicTrack;
   /**
    * `heldKeys` tracks keys currently down for the session. `pressedKeys` collects presses not yet
    * consumed by menu logic.
    */
   private static int heldKeys;
   private static int pressedKeys;
   private static Display display;
   private static MIDlet midlet;
   private Image introSplash;
   /**
    * True until `run` has shown the start-up splash for two seconds.
    */
   private static boolean splashShowing;
   /**
    * Progress, 0 to 5, through the six-key sequence checked on certain text pages.
    */
   private int comboStep;
   private boolean cheatKeysOn;

   /**
    * Sets field defaults, optionally loads the start-up splash, makes this canvas the current
    * display and starts the loop thread; `initGame` runs later on that thread.
    */
   public GameCanvas2(Main main) {
      this.state = -1;
      this.scrollSpeed = 1;
      this.itemSpacing = 2;
      this.fadeOutIndex = -1;
      this.fadeInLevel = -1;
      this.fadeOutLevel = -1;
      // Three save slots with eight ints of battler stats each.
      this.slotUsed = new boolean[]{false, false, false};
      this.slotTimes = new long[]{-1L, -1L, -1L};
      this.slotLevels = new int[3];
      this.slotPlayerStats = new int[3][8];
      this.slotPartnerStats = new int[3][8];
      this.selectedSlot = -1;
      this.scores = new int[10];
      this.playerNames = new String[10];
      this.menuStack = new String[5][0];
      this.titleStack = new String[5];
      this.menuIndex = -1;
      this.nameChars = new char[5];
      this.emptyMenu = new String[0];
      this.menuDepth = -1;
      this.menuIndexStack = new int[5];
      this.musicTrack = -1;
      this.lastMusicTrack = -1;
      this.introSplash = null;
      this.comboStep = 0;
      this.cheatKeysOn = false;

      // `splashShowing` starts true in the static block, so the first canvas loads this image.
      // `run` drops it after two seconds.
      if (splashShowing) {
         try {
            if (this.introSplash == null) {
               this.introSplash = Image.createImage("/cmcc.png");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      midlet = main;
      display = Display.getDisplay(main);
      // An `ms-skPos` application property of 1 switches on left-handed soft keys.
      String softKeyPos = midlet.getAppProperty("ms-skPos");
      if (softKeyPos != null) {
         this.leftHanded = softKeyPos.trim().equals("1");
      }

      // Switches the display only when this canvas is not already current.
      if (display.getCurrent() == null || !display.getCurrent().equals(this)) {
         display.setCurrent(this);
      }

      // `instance` is set before the thread starts, because `readResource` reaches the canvas
      // through it.
      instance = this;
      (new Thread(this)).start();
   }

   /**
    * Runs once on the loop thread before the first tick. It reads the application properties,
    * loads or seeds the record store, and loads the brand images, which sets `state` to 0.
    */
   private void initGame() {
      // Menu rows are six pixels taller than the small font baseline.
      this.lineHeight = smallFontBaseline + 6;
      this.showBusy();
      probeTracks();
      String property = midlet.getAppProperty("ms-highscoreUpload");
      if (property != null) {
         this.highscoreEnabled = property.trim().equals("1");
      }

      // Upload settings are read only when `ms-highscoreUpload` is 1. Otherwise `highscoreEnabled`
      // stays false and the highscore submenu is not offered.
      if (this.highscoreEnabled) {
         property = midlet.getAppProperty("ProvisionX-Highscore-Url");
         if (property != null) {
            this.highscoreUrl = property.trim();
         }

         property = midlet.getAppProperty("ProvisionX-Highscore-gameCode");
         if (property != null) {
            this.gameCode = property.trim();
         }

         property = midlet.getAppProperty("ProvisionX-Highscore-portalCode");
         if (property != null) {
            this.portalCode = property.trim();
         }
      }

      // `loadRecords` returns false for an empty store or a failed read. The table is then seeded
      // with ten "AAA" entries at 0 and written out together with the slot record.
      boolean prefs = this.loadRecords("MS_CHAOSENGINE");
      if (!prefs) {
         for(int i = 0; i < 10; ++i) {
            this.scores[i] = 0;
            this.playerNames[i] = "AAA";
         }

         this.saveRecords("MS_CHAOSENGINE", true);
      }

      this.loadBrandImages();
      this.hideBusy();
   }

   /**
    * `Random.nextInt` can be negative, so the result lies strictly between -pool and pool. For
    * example, nextInt -7 with pool 5 gives -2.
    */
   public static int randomBelow(int pool) {
      return random.nextInt() % pool;
   }

   /**
    * Returns 0 to 7; the parameter is ignored.
    */
   public static int randomEight(int unused) {
      return Math.abs(random.nextInt() % 8);
   }

   /**
    * Octagonal estimate of the length of (dx, dy) without a square root. It takes the longer side
    * plus half the shorter, then subtracts lo/8, lo/4 or 3·lo/8 depending on how close the sides
    * are. For dx 3, dy 4: hi 4, lo 3, approx 5 is below 6, so the result is 5 - 0 = 5. For 10 and
    * 10 it gives 15 - 1 = 14. Signs are not removed here.
    */
   public static int approxDistance(int dx, int dy) {
      int hi = Math.max(dx, dy);
      int lo = Math.min(dx, dy);
      int approx;
      if ((approx = hi + (lo >> 1)) < lo << 1) {
         return approx - (lo >> 3);
      } else if (approx < lo << 2) {
         return approx - (lo >> 2);
      } else {
         return approx - ((lo >> 2) + (lo >> 3));
      }
   }

   /**
    * Segments cross when each one's endpoints lie on opposite sides of, or on, the other's line.
    * That is, both orientation products are zero or negative.
    */
   private static boolean segmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
      int d1 = orientation(ax1, ay1, ax2, ay2, bx1, by1);
      int d2 = orientation(ax1, ay1, ax2, ay2, bx2, by2);
      int d3 = orientation(bx1, by1, bx2, by2, ax1, ay1);
      int d4 = orientation(bx1, by1, bx2, by2, ax2, ay2);
      if (d1 * d2 <= 0) {
         return d3 * d4 <= 0;
      } else {
         return false;
      }
   }

   /**
    * Sign of the cross product (q - p) × (r - p): 1 for one turn direction, -1 for the other. For
    * collinear points it gives -1 when r lies behind p, 1 when r lies beyond q, and 0 when r lies
    * on segment pq. So touching counts as crossing in `segmentsIntersect`.
    */
   private static int orientation(int px, int py, int qx, int qy, int rx, int ry) {
      int dx1 = qx - px;
      int dy1 = qy - py;
      int dx2 = rx - px;
      int dy2 = ry - py;
      if (dx1 * dy2 > dy1 * dx2) {
         return 1;
      } else if (dx1 * dy2 < dy1 * dx2) {
         return -1;
      } else {
         return dx1 * dx2 >= 0 && dy1 * dy2 >= 0 ? (dx1 * dx1 + dy1 * dy1 < dx2 * dx2 + dy2 * dy2 ? 1 : 0) : -1;
      }
   }

   /**
    * Tests the segment against only two rectangle edges. One is the vertical edge on the same side
    * of the centre as x1, the other the horizontal edge on the same side as y1. For a 20×10
    * rectangle at (0, 0) and a start at (30, 2), it checks the edge at x 20 and the edge at y 0.
    */
   public static boolean rectLineIntersect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
      int ax = x1;
      int ay = y1;
      int bx = x2;
      int by = y2;
      int v1x;
      int v1y;
      int v2x;
      int v2y;
      if (x1 > rx + (rw >> 1)) {
         v1x = rx + rw;
         v1y = ry;
         v2x = rx + rw;
         v2y = ry + rh;
      } else {
         v1x = rx;
         v1y = ry;
         v2x = rx;
         v2y = ry + rh;
      }

      if (segmentsIntersect(ax, ay, bx, by, v1x, v1y, v2x, v2y)) {
         return true;
      } else {
         if (y1 < ry + (rh >> 1)) {
            v1x = rx;
            v1y = ry;
            v2x = rx + rw;
            v2y = ry;
         } else {
            v1x = rx;
            v1y = ry + rh;
            v2x = rx + rw;
            v2y = ry + rh;
         }

         return segmentsIntersect(ax, ay, bx, by, v1x, v1y, v2x, v2y);
      }
   }

   /**
    * Finds which of the nine regions around the rectangle holds the centre. It then compares the
    * squared distance to the nearest corner, or the plain distance to the nearest edge, with the
    * radius. The tests are strict: for rectangle (0, 0, 10, 10), centre (13, 14) and radius 5, 9 +
    * 16 = 25 is not below 25, so it returns false. A centre inside the rectangle returns true.
    */
   public static boolean circleIntersectsRect(int left, int top, int right, int bottom, int cx, int cy, int radius) {
      int radiusSq = radius * radius;
      int rightDx = right - cx;
      int bottomDy = bottom - cy;
      int leftDx = left - cx;
      int topDy = top - cy;
      if (rightDx < 0) {
         if (bottomDy < 0) {
            if (rightDx * rightDx + bottomDy * bottomDy < radiusSq) {
               return true;
            } else {
               return false;
            }
         } else if (topDy > 0) {
            if (rightDx * rightDx + topDy * topDy < radiusSq) {
               return true;
            } else {
               return false;
            }
         } else if (Math.abs(rightDx) < radius) {
            return true;
         } else {
            return false;
         }
      } else if (leftDx > 0) {
         if (bottomDy < 0) {
            if (leftDx * leftDx + bottomDy * bottomDy < radiusSq) {
               return true;
            } else {
               return false;
            }
         } else if (topDy > 0) {
            if (leftDx * leftDx + topDy * topDy < radiusSq) {
               return true;
            } else {
               return false;
            }
         } else if (leftDx < radius) {
            return true;
         } else {
            return false;
         }
      } else if (bottomDy < 0) {
         if (Math.abs(bottomDy) < radius) {
            return true;
         } else {
            return false;
         }
      } else if (topDy > 0) {
         if (topDy < radius) {
            return true;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   /**
    * Called when the canvas is hidden: pauses music, drops key state and asks the loop to pause.
    * Clearing `painting` lets the next paint proceed.
    */
   public final void hideNotify() {
      this.painting = false;
      this.pauseRequested = true;
      pauseTrack();
      clearKeys();
   }

   public final void showNotify() {
      this.painting = false;
   }

   /**
    * Entry point for two kinds of thread. The first, started while `running` is false, shows the
    * splash, runs `initGame` and loops until `running` is cleared. Threads started by
    * `submitScore` find `running` true and only perform the highscore request.
    */
   public final void run() {
      // `paint` draws only the splash while `splashShowing` is set; the sleep keeps it up for two
      // seconds.
      if (splashShowing) {
         this.repaint();

         try {
            Thread.sleep(2000L);
         } catch (Exception e) {
         }

         splashShowing = false;
         this.introSplash = null;
      }

      if (this.running) {
         // started by submitScore: performs the highscore request
         try {
            // Only bytes from `requestOffset` onward are masked, each XORed with the key byte at
            // its index modulo the key length. The request type and the two codes stay unmasked.
            byte[] body = this.requestBuffer.toByteArray();
            String key = "HIGHSCORE_KEY_PLACEHOLDER";
            if (key.length() > 0) {
               byte[] keyBytes = key.getBytes();

               for(int i = this.requestOffset; i < body.length; ++i) {
                  body[i] = (byte)(body[i] ^ keyBytes[i % keyBytes.length]);
               }
            }

            this.requestBuffer.close();
            this.requestStream.close();
            // Moves the spinner once before the network call, which can block.
            instance.nextPage();
            // The connection opens in read-write mode 3 with timeouts enabled, and the body is
            // sent as a POST with an explicit length.
            HttpConnection connection;
            (connection = (HttpConnection)Connector.open(this.highscoreUrl, 3, true)).setRequestMethod("POST");
            connection.setRequestProperty("Content-Length", Integer.toString(body.length));
            connection.setRequestProperty("Connection", "close");
            OutputStream os;
            (os = connection.openOutputStream()).write(body);
            os.flush();
            os.close();
            DataInputStream dis = connection.openDataInputStream();
            // Only a 200 response is parsed. Any other code, a status other than 1, or an
            // exception leaves the failure text `strings[31]` as the result.
            if (connection.getResponseCode() == 200) {
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               int read;
               while ((read = dis.read()) != -1) {
                  baos.write(read);
               }

               byte[] response = baos.toByteArray();
               baos.close();
               dis.close();
               ByteArrayInputStream bais = new ByteArrayInputStream(response);
               DataInputStream reply = new DataInputStream(bais);
               // Reply layout read here: a skipped long, an int status (1 for success), the
               // player's rank (-1 for none), a skipped string, a count capped at ten, then that
               // many name and score string pairs.
               reply.readLong();
               if (reply.readInt() == 1) {
                  int rank = reply.readInt();
                  reply.readUTF();
                  int count = reply.readInt();
                  if (count > 10) {
                     count = 10;
                  }

                  this.highscoreText = "";
                  if (rank != -1) {
                     // A known rank adds a line with `strings[32]` and the rank, followed by a
                     // blank line.
                     this.highscoreText = this.highscoreText + Main.strings[32] + rank + "\n\n";
                  } else {
                     this.highscoreText = this.highscoreText + "";
                  }

                  for(int i = 0; i < count; ++i) {
                     this.highscoreText = this.highscoreText + (i + 1) + ". " + reply.readUTF() + " " + reply.readUTF() + "\n";
                  }

                  // An empty list shows `strings[27]` instead.
                  if (count <= 0) {
                     this.highscoreText = this.highscoreText + Main.strings[27];
                  }

                  // `uploadDone` is the only signal back to the loop thread. It is set on every
                  // exit from this request, success or failure.
                  uploadDone = true;
               } else {
                  this.highscoreText = Main.strings[31];
                  uploadDone = true;
               }
            } else {
               this.highscoreText = Main.strings[31];
               uploadDone = true;
            }

            if (connection != null) {
               connection.close();
            }
         } catch (Exception e) {
            this.highscoreText = Main.strings[31];
            uploadDone = true;
         }

         // The upload thread ends here and does not enter the game loop.
         return;
      }

      this.initGame();
      // From here on, any further start of this Runnable runs the upload branch.
      this.running = true;

      while(this.running) {
         // Start time of the tick, used at the end to pad each tick to 40 ms (about 25 ticks per
         // second).
         long start = System.currentTimeMillis();

         try {
            // Each `break tick` skips the rest of the update, but the repaint and sleep below
            // still run.
            tick: {
               // No update runs while a paint is in progress.
               if (!this.painting) {
                  // While a highscore request is out, the loop only turns the spinner each tick.
                  // Once `uploadDone` is set, it shows the reply text as a page and clears the
                  // busy overlay.
                  if (this.submitting) {
                     ++tickCounter;
                     if (0 == 0) {
                        this.nextPage();
                     }

                     if (!uploadDone) {
                        break tick;
                     }

                     this.showMessage(this.highscoreText);
                     this.pendingText = null;
                     this.submitting = false;
                     this.repaintNow();
                     clearKeys();
                  }

                  // On the pause screen the loop waits for any key. That key resumes play and
                  // restarts music only when the session is on screen 0.
                  if (this.exitPending) {
                     if (consumeFire()) {
                        this.exitPending = false;
                        this.repaintNow();
                        clearKeys();
                        if (this.session != null && this.session.screenId == 0) {
                           resumeTrack();
                        }

                        this.pauseRequested = false;
                     }
                  } else {
                     // Outside an upload, a pause request turns at once into the pause screen.
                     // During an upload it is dropped so the request can finish.
                     if (this.pauseRequested) {
                        if (!this.submitting) {
                           pauseTrack();
                           if (!this.submitting) {
                              this.requestExit();
                           }
                           break tick;
                        }

                        this.pauseRequested = false;
                     }

                     // One branch per screen state; states without work here, such as -1, fall to
                     // default.
                     switch(this.state) {
                     case 0:
                        // Each image stays for 40 ticks, about 1.6 s. With no numbered brand
                        // images the cycle starts at `defaultBrand`.
                        ++this.stateTimer;
                        if (this.stateTimer >= 40) {
                           if (this.currentBrand == this.bitmapBrand) {
                              if (this.brandImages != null) {
                                 this.releaseBrandImages();
                              }

                              // If the archive has no `splash.png`, the splash state is skipped
                              // and the intro text starts at once.
                              openResourceFile("/res_0.bin");
                              this.splashImage = loadImage("splash.png");
                              if (this.splashImage == null) {
                                 this.releaseBrandImages();
                                 this.beginMenuScroll();
                              } else {
                                 this.stateTimer = 0;
                                 this.musicTrack = 0;
                                 this.state = 2;
                                 // Closes the archive and discards its index; the next
                                 // `openResourceFile` call reads the index again.
                                 closeResourceFile(true);
                                 clearKeys();
                                 redrawRequested = true;
                              }
                           } else if (this.currentBrand == this.defaultBrand) {
                              this.currentBrand = this.bitmapBrand;
                           } else if (this.brandIndex < this.brandCount - 1) {
                              ++this.brandIndex;
                              this.currentBrand = this.brandImages[this.brandIndex];
                           } else {
                              this.currentBrand = this.defaultBrand;
                           }

                           this.stateTimer = 0;
                        }
                        break;
                     case 2:
                        // Any key leaves the splash.
                        if (consumeFire()) {
                           this.releaseBrandImages();
                           this.beginMenuScroll();
                        }
                        break;
                     case 3:
                        // On confirmation pages both soft-key markers are re-armed at 4 whenever
                        // they run out. With the decrement at the end of the tick, each shows for
                        // two ticks and hides for two, so they blink.
                        if (!this.entering && this.inSubMenu) {
                           if (this.leftKeyTimer <= 0) {
                              this.leftKeyTimer = 4;
                           }

                           if (this.rightKeyTimer <= 0) {
                              this.rightKeyTimer = 4;
                           }
                        }

                        // On the screen titled strings[5], or on the strings[12] page during a
                        // session, the key sequence 2048, 8, 16, 2048, 16, 1024 toggles
                        // CampaignScreen.level2Unlocked or cheatKeysOn respectively.
                        if (this.currentMenu == this.emptyMenu && (this.titleText.equals(Main.strings[5]) || this.session != null && this.titleText.equals(Main.strings[12]))) {
                           // Each step consumes only its own key, and `consumeKey` clears every
                           // pending press when it matches.
                           int previousStep = this.comboStep;
                           if (this.comboStep == 0 && consumeKey(2048)) {
                              ++this.comboStep;
                           } else if (this.comboStep == 1 && consumeKey(8)) {
                              ++this.comboStep;
                           } else if (this.comboStep == 2 && consumeKey(16)) {
                              ++this.comboStep;
                           } else if (this.comboStep == 3 && consumeKey(2048)) {
                              ++this.comboStep;
                           } else if (this.comboStep == 4 && consumeKey(16)) {
                              ++this.comboStep;
                           } else if (this.comboStep == 5 && consumeKey(1024)) {
                              this.comboStep = 0;
                              if (this.titleText.equals(Main.strings[5])) {
                                 CampaignScreen.level2Unlocked = !CampaignScreen.level2Unlocked;
                              } else {
                                 this.cheatKeysOn = !this.cheatKeysOn;
                              }

                              this.rightKeyTimer = 4;
                           }

                           // A different key pressed mid-sequence leaves `comboStep` unchanged and
                           // `pressedKeys` non-zero, because a failed `consumeKey` clears nothing.
                           // The sequence therefore restarts.
                           if (pressedKeys != 0 && previousStep > 0 && this.comboStep == previousStep) {
                              this.comboStep = 0;
                           }

                           // While cheatKeysOn is on, these keys raise battler kills by 1 or scores
                           // by 200. rightKeyTimer flashes the soft-key marker as feedback.
                           if (this.cheatKeysOn && this.session != null && this.titleText.equals(Main.strings[12])) {
                              if (consumeKey(512)) {
                                 ++this.session.playerBattler.victories;
                                 this.rightKeyTimer = 4;
                              }

                              if (consumeKey(2048)) {
                                 this.session.playerBattler.score += 200;
                                 this.rightKeyTimer = 4;
                              }

                              if (consumeKey(1024)) {
                                 ++this.session.partnerBattler.victories;
                                 this.rightKeyTimer = 4;
                              }

                              if (consumeKey(4096)) {
                                 this.session.partnerBattler.score += 200;
                                 this.rightKeyTimer = 4;
                              }
                           }
                        }

                        // Text pages have no select action, so the left soft-key icon is hidden.
                        if (this.showingText && this.softKeyLeftVisible) {
                           this.softKeyLeftVisible = false;
                        }

                        // Key bit 2 moves up. On a text page it scrolls one line, on a
                        // confirmation page it scrolls the view, and otherwise it moves the
                        // selection, pulling `viewTop` up when the selection leaves the top.
                        if (!this.entering && consumeKey(2)) {
                           if (this.showingText) {
                              if (this.lineScroll > 0) {
                                 --this.lineScroll;
                              }
                           } else if (this.inSubMenu) {
                              if (this.viewTop > 0) {
                                 --this.viewTop;
                              }
                           } else if (this.menuIndex > 0) {
                              --this.menuIndex;
                              if (this.menuIndex < this.viewTop) {
                                 --this.viewTop;
                              }
                           }
                        } else if (!this.entering && consumeKey(4)) {
                           // Key bit 4 moves down in the same three cases; a text page stops when
                           // its last line is visible.
                           if (this.showingText) {
                              if (this.lineScroll < this.wrappedLines.length - this.visibleLines) {
                                 ++this.lineScroll;
                              }
                           } else if (this.inSubMenu) {
                              // Four lines are visible on a confirmation page, so `viewTop` stops
                              // at length - 4.
                              if (this.viewTop < this.currentMenu.length - 4) {
                                 ++this.viewTop;
                              }
                           } else if (this.menuIndex < this.currentMenu.length - 1) {
                              ++this.menuIndex;
                              // With six items and four visible, moving from index 3 to 4 at
                              // `viewTop` 0 gives 4 - 0 >= 4, so `viewTop` becomes 1.
                              if (this.menuIndex - this.viewTop >= this.visibleCount) {
                                 ++this.viewTop;
                              }
                           }
                        } else if (!this.showingText && (consumeKey(64) || this.softKeyLeftVisible && consumeKey(128))) {
                           // Select, which is key bit 64 or the left soft key while its icon
                           // shows, starts the fade. Pressed again in phase 0 or 1, it zeroes both
                           // tones and jumps to phase 1, so the action runs later in this same
                           // tick.
                           if (!this.entering) {
                              this.entering = true;
                              this.barStepA = 1182471;
                              this.barStepB = 1245188;
                           } else if (this.animPhase < 2) {
                              this.barColorA = 0;
                              this.barColorB = 0;
                              this.barStepA = 1118481;
                              this.barStepB = 1118481;
                              this.animPhase = 1;
                           }
                        } else if (this.softKeyRightVisible && consumeKey(256)) {
                           // Back is accepted only below the root menu or over the in-game menu.
                           // `backPending` makes phase 1 call `handleSelect(null)`, which pops
                           // instead of acting on the selection.
                           if (!this.entering) {
                              if (!this.backPending && (this.menuDepth > 0 || this.inGameMenuOpen)) {
                                 this.backPending = true;
                                 this.entering = true;
                                 this.barStepA = 1182471;
                                 this.barStepB = 1245188;
                              }
                           } else if (this.animPhase < 2) {
                              this.barColorA = 0;
                              this.barColorB = 0;
                              this.barStepA = 1118481;
                              this.barStepB = 1118481;
                              this.animPhase = 1;
                           }

                           // All key state is dropped after a back press.
                           clearKeys();
                        }

                        // Three-phase fade, shared with `updateNameEntry`. Menu text brightens
                        // both tones to 0xFFFFFF, darkens them to 0 and runs the action, then
                        // brightens to the resting colours. Text pages move `fadeLevel` by
                        // 0x111111 per tick instead, which takes exactly 15 ticks between 0xFFFFFF
                        // and 0. Each `break` ends the switch, so one step runs per tick.
                        if (this.entering) {
                           if (this.animPhase == 0) {
                              if (this.showingText) {
                                 this.fadeLevel += 1118481;
                                 if (this.fadeLevel >= 16777215) {
                                    this.fadeLevel = 16777215;
                                 }

                                 if (this.fadeLevel == 16777215) {
                                    ++this.animPhase;
                                    this.fadeLevel = 0xFFFFFF;
                                 }
                                 break;
                              }

                              this.barColorA += this.barStepA;
                              if (this.barColorA >= 16777215) {
                                 this.barColorA = 16777215;
                              }

                              this.barColorB += this.barStepB;
                              if (this.barColorB >= 16777215) {
                                 this.barColorB = 16777215;
                              }

                              // Once both tones are white, darkening uses the even step 0x111111.
                              if (this.barColorA == 16777215 && this.barColorB == 16777215) {
                                 ++this.animPhase;
                                 this.barColorA = 0xFFFFFF;
                                 this.barColorB = 0xFFFFFF;
                                 this.barStepA = 1118481;
                                 this.barStepB = 1118481;
                              }
                              break;
                           }

                           if (this.animPhase == 1) {
                              if (this.showingText) {
                                 this.fadeLevel -= 1118481;
                                 if (this.fadeLevel <= 0) {
                                    this.fadeLevel = 0;
                                 }

                                 // Select is blocked on text pages, so this fade comes from back,
                                 // and `handleSelect(null)` pops to the previous menu.
                                 if (this.fadeLevel == 0) {
                                    this.handleSelect(null);
                                    this.showingText = false;
                                    this.barStepA = 1118481;
                                    this.barStepB = 1118481;
                                    ++this.animPhase;
                                 }
                                 break;
                              }

                              this.barColorA -= this.barStepA;
                              if (this.barColorA <= 0) {
                                 this.barColorA = 0;
                              }

                              this.barColorB -= this.barStepB;
                              if (this.barColorB <= 0) {
                                 this.barColorB = 0;
                              }

                              // The action runs at the darkest point, so the menu swap happens
                              // while the text is black.
                              if (this.barColorA == 0 && this.barColorB == 0) {
                                 if (!this.backPending) {
                                    this.handleSelect(this.currentMenu[this.menuIndex]);
                                 } else {
                                    this.handleSelect(null);
                                 }

                                 ++this.animPhase;
                              }
                              break;
                           }

                           // Phase 2 brightens each tone to its resting colour, 0x4890B0 and
                           // 0x90FCD8, clamping each one. It then ends the transition and drops
                           // keys pressed during it.
                           if (this.animPhase == 2) {
                              if (this.showingText) {
                                 this.fadeLevel += 1118481;
                                 if (this.fadeLevel >= 16777215) {
                                    this.fadeLevel = 16777215;
                                 }

                                 if (this.fadeLevel == 16777215) {
                                    this.animPhase = 0;
                                    this.entering = false;
                                    clearKeys();
                                 }
                                 break;
                              }

                              this.barColorA += this.barStepA;
                              if (this.barColorA >= 4755632) {
                                 this.barColorA = 4755632;
                              }

                              this.barColorB += this.barStepB;
                              if (this.barColorB >= 9501912) {
                                 this.barColorB = 9501912;
                              }

                              if (this.barColorA == 4755632 && this.barColorB == 9501912) {
                                 this.animPhase = 0;
                                 this.entering = false;
                                 clearKeys();
                              }
                           }
                        }
                        break;
                     case 4:
                        // The session reads the held-key mask rather than one-shot presses.
                        this.session.update(heldKeys);
                        break;
                     case 5:
                     case 6:
                        // The left soft key skips the intro straight to the main menu.
                        if (consumeKey(128)) {
                           this.showMainMenu(false);
                           this.introImage = null;
                           break;
                        }

                        // With `scrollSpeed` 1 the text moves one pixel per tick and passes every
                        // value, so the equality test below is met.
                        this.scrollY -= this.scrollSpeed;
                        // State 5 ends when the last line has risen to just below the intro image.
                        // `scrollY` then equals the image height minus one baseline minus all line
                        // pitches.
                        if (this.state == 5 && this.scrollY == this.introImage.height - smallFontBaseline - this.menuItems.length * (smallFontBaseline + this.itemSpacing)) {
                           this.state = 6;
                           this.stateTimer = frameCount;
                           break;
                        }

                        // `frameCount` is incremented after the tick that entered state 6, so the
                        // first check sees a difference of 1. Differences 2, 4, 5, 6, 7 and 8 set
                        // `showMarkerA` for a white frame, 1 and 3 stay dark, and 9 opens the main
                        // menu.
                        if (this.state == 6) {
                           this.showMarkerA = false;
                           this.showMarkerB = false;
                           if (frameCount - this.stateTimer <= 0) {
                              this.showMarkerA = true;
                              break;
                           }

                           if (frameCount - this.stateTimer == 2) {
                              this.showMarkerA = true;
                              break;
                           }

                           if (frameCount - this.stateTimer == 4) {
                              this.showMarkerA = true;
                              break;
                           }

                           if (frameCount - this.stateTimer == 5) {
                              this.showMarkerA = true;
                              break;
                           }

                           if (frameCount - this.stateTimer == 6) {
                              this.showMarkerA = true;
                              break;
                           }

                           if (frameCount - this.stateTimer == 7) {
                              this.showMarkerA = true;
                              break;
                           }

                           if (frameCount - this.stateTimer == 8) {
                              this.showMarkerA = true;
                              break;
                           }

                           if (frameCount - this.stateTimer >= 5) {
                              this.menuItems = null;
                              this.showMainMenu(false);
                              this.introImage = null;
                           }
                        }
                        break;
                     case 7:
                        this.updateNameEntry();
                        break;
                     default:
                        break;
                     }

                     // Timers count down once per tick; paint lights a marker while its timer is
                     // above 1.
                     if (this.leftKeyTimer > 0) {
                        --this.leftKeyTimer;
                     }

                     if (this.rightKeyTimer > 0) {
                        --this.rightKeyTimer;
                     }

                     // Starts a track when the wanted track changed or a looping track has
                     // stopped. Tracks 0 to 5 loop. Any other plays once, after which `musicTrack`
                     // and `lastMusicTrack` return to -1 so it is not replayed.
                     if (!this.pauseRequested && musicEnabled && (this.musicTrack > -1 && !isPlaying() || this.musicTrack != this.lastMusicTrack)) {
                        boolean loop;
                        if (this.musicTrack >= 0 && this.musicTrack <= 5) {
                           loop = true;
                        } else {
                           loop = false;
                        }

                        playTrack(this.musicTrack, loop);
                        if (!loop) {
                           this.musicTrack = -1;
                        }

                        this.lastMusicTrack = this.musicTrack;
                     } else if (!musicEnabled && isPlaying()) {
                        // With music switched off, a playing track is stopped.
                        stopTrack();
                     }

                     frameCount++;
                     // A pause that arrived during this tick is handled as at the start of a tick.
                     if (this.pauseRequested) {
                        if (this.submitting) {
                           this.pauseRequested = false;
                        } else {
                           pauseTrack();
                           if (!this.submitting) {
                              this.requestExit();
                           }
                        }
                     }
                  }
               }
            }

            // A tick slower than 40 ms is not padded.
            this.repaintNow();
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - start) < 40L) {
               Thread.sleep(40L - elapsed);
            }
         } catch (Exception e) {
         }

         if (redrawRequested) {
            redrawRequested = false;
         }
      }

      // Reached once `running` is false, which the quit confirmation sets.
      stopTrack();
      midlet.notifyDestroyed();
   }

   /**
    * Probes brand0.png, brand1.png and so on until one is missing, so the brand images must be
    * numbered without gaps; each probe reads the entry's bytes only to test that it exists. Ends
    * by entering state 0.
    */
   private void loadBrandImages() {
      openResourceFile("/res_0.bin");
      int count = 0;
      boolean searching = true;

      try {
         while(searching) {
            if (readResource("brand" + count + ".png") != null) {
               ++count;
            } else {
               searching = false;
            }
         }

         if (count > 0) {
            this.brandImages = new Sprite[count];

            for(int i = 0; i < count; ++i) {
               this.brandImages[i] = new Sprite("brand" + i + ".png");
            }

            this.brandIndex = 0;
            this.brandCount = count;
            this.currentBrand = this.brandImages[this.brandIndex];
         } else {
            this.brandIndex = -1;
         }
      } catch (Exception e) {
      }

      // These two are loaded whether or not numbered images exist, since the cycle passes through
      // both.
      this.bitmapBrand = new Sprite("bitmap.png");
      this.defaultBrand = new Sprite("glu.png");
      if (this.brandIndex == -1) {
         this.currentBrand = this.defaultBrand;
      }

      this.stateTimer = 0;
      this.state = 0;
      // cleanup false keeps the archive index, so later lookups in the same file skip re-parsing
      // it.
      closeResourceFile(false);
   }

   /**
    * Drops every reference to the brand logos. State 0 must not be painted afterwards, because
    * `currentBrand` becomes null.
    */
   private void releaseBrandImages() {
      if (this.brandImages != null) {
         for(int i = 0; i < this.brandImages.length; ++i) {
            this.brandImages[i] = null;
         }
      }

      this.brandImages = null;
      this.currentBrand = null;
      this.defaultBrand = null;
      this.bitmapBrand = null;
   }

   /**
    * Enters state 5: it wraps `strings[41]` to 216 pixels and starts the text at the screen
    * bottom. `showMainMenu` runs here to load menu assets and lay out the root menu ahead of time;
    * it sets `state` to 3, so `state` is set to 5 after it.
    */
   private void beginMenuScroll() {
      this.splashImage = null;
      this.showBusy();
      this.loadIntroImage();
      this.stateTimer = 0;
      this.menuItems = wrapText(Main.strings[41], 216, smallFont);
      this.fadeInLevel = 0;
      this.fadeOutLevel = 16777215;
      this.fadeOutIndex = -1;
      this.scrollY = 320;
      this.scrollSpeed = 1;
      this.setMenuItems(this.menuItems);
      this.showMainMenu(false);
      this.softKeyLeftVisible = false;
      this.state = 5;
      clearKeys();
      this.hideBusy();
   }

   /**
    * Falls back to `menuLogo.png` when the archive has no `introImg.png`.
    */
   public final void loadIntroImage() {
      openResourceFile("/res_0.bin");
      if (this.introImage == null) {
         this.introImage = loadImage("introImg.png");
      }

      if (this.introImage == null) {
         this.introImage = new Sprite("menuLogo.png");
      }

      closeResourceFile(false);
   }

   /**
    * Resets all scroll and fade bookkeeping, so calling it restarts the intro from the bottom.
    */
   public final void setMenuItems(String[] items) {
      this.menuItems = items;
      this.fadeInLevel = 0;
      this.fadeOutLevel = 16777215;
      this.fadeOutIndex = -1;
      this.hoverIndex = -1;
      this.scrollY = 320;
      this.scrollSpeed = 1;
   }

   /**
    * Draws line i at startY plus i line pitches, and only while it lies between one baseline above
    * bottomY and one baseline above the screen bottom. A line entering the lowest pitch starts
    * fading in, one line at a time. A line reaching the band just under bottomY starts fading out.
    * Steps are 0x181818 per paint, so a fade-in reaches 0xF0F0F0 in ten paints and clamps to
    * 0xFFFFFF on the eleventh, and a fade-out reaches zero on the eleventh.
    */
   public final void drawMenuItems(Graphics g, int startY, int bottomY) {
      g.setFont(smallFont);
      int baseY = startY;

      for(int i = 0; i < this.menuItems.length; ++i) {
         if (baseY + i * (smallFontBaseline + this.itemSpacing) > bottomY - smallFontBaseline && baseY + i * (smallFontBaseline + this.itemSpacing) <= 320 - smallFontBaseline) {
            if (baseY + i * (smallFontBaseline + this.itemSpacing) > 320 - (smallFontBaseline + this.itemSpacing) && baseY + i * (smallFontBaseline + this.itemSpacing) <= 320 && this.hoverIndex != i && this.hoverIndex == -1) {
               this.hoverIndex = i;
               this.fadeInLevel = 0;
            } else if (baseY + i * (smallFontBaseline + this.itemSpacing) > bottomY - smallFontBaseline && baseY + i * (smallFontBaseline + this.itemSpacing) <= bottomY + (smallFontBaseline >> 1) && this.fadeOutIndex != i) {
               this.fadeOutIndex = i;
               this.fadeOutLevel = 16777215;
            }

            if (i == this.hoverIndex) {
               this.fadeInLevel += 1579032;
               setGraphicsColor(g, this.fadeInLevel);
               if (this.fadeInLevel >= 16777215 || this.fadeInLevel < 0) {
                  setGraphicsColor(g, 16777215);
                  this.fadeInLevel = 16777215;
                  this.hoverIndex = -1;
               }
            } else if (i == this.fadeOutIndex) {
               this.fadeOutLevel -= 1579032;
               setGraphicsColor(g, this.fadeOutLevel);
               if (this.fadeOutLevel <= 0) {
                  setGraphicsColor(g, 0);
                  this.fadeOutLevel = 16777215;
                  // Blanking the string keeps the line from being drawn again as it scrolls on.
                  this.menuItems[i] = "";
               }
            } else {
               setGraphicsColor(g, 16777215);
            }

            g.drawString(this.menuItems[i], 120, baseY + i * (smallFontBaseline + this.itemSpacing), 17);
         }
      }

   }

   /**
    * Menu and name-entry screens clear to black and show the menu logo at the top centre; other
    * states draw the intro image there.
    */
   private void drawLogo(Graphics g) {
      if (this.state == 3 || this.state == 7) {
         setGraphicsColor(g, 0);
         g.fillRect(0, 0, 240, 320);
      }

      if (this.state != 3 && this.state != 7) {
         if (this.state != 3) {
            this.introImage.draw(g, 120 - (this.introImage.width >> 1), 0);
         }
      } else {
         this.menuLogoImage.draw(g, 120 - (this.menuLogoImage.width >> 1), 0);
      }

   }

   /**
    * Returns null when the archive has no entry of that name.
    */
   private static Sprite loadImage(String resourceName) {
      byte[] data;
      return (data = readResource(resourceName)) != null ? new Sprite(data) : null;
   }

   /**
    * With `createNew` false and a session present, it only returns to state 4. Otherwise it frees
    * menu art and builds a new CampaignScreen. When `resumeSaved` is set, it then overwrites the
    * level and both battlers from the slot cache at `selectedSlot`, which must then be a valid
    * slot.
    */
   private void startGame(boolean createNew) {
      if (this.session != null && !createNew) {
         this.state = 4;
         this.softKeyRightVisible = true;
      } else {
         this.showBusy();
         this.splashImage = null;
         this.arrowImages = null;
         this.menuLogoImage = null;
         this.stateTimer = 0;
         this.session = null;
         this.session = new CampaignScreen(this, this.resumeSaved);
         this.showBusy();
         if (this.resumeSaved) {
            this.showBusy();
            // Slot levels are kept as ints and narrowed to a byte for the session.
            this.session.levelIndex = (byte)this.slotLevels[this.selectedSlot];
            if (this.session.playerBattler != null) {
               Battler.unlink(this.session.playerBattler);
            }

            // The first cached stat goes to the Battler constructor before `restore` applies the
            // whole array.
            this.session.playerBattler = new Battler(this.slotPlayerStats[this.selectedSlot][0], null, null);
            this.session.playerBattler.restore(this.slotPlayerStats[this.selectedSlot]);
            if (this.session.partnerBattler != null) {
               Battler.unlink(this.session.partnerBattler);
            }

            this.session.partnerBattler = new Battler(this.slotPartnerStats[this.selectedSlot][0], null, null);
            this.session.partnerBattler.restore(this.slotPartnerStats[this.selectedSlot]);
            // Cleared so the next new game starts without restoring a slot.
            this.resumeSaved = false;
         }

         this.state = 4;
         this.hideBusy();
      }
   }

   /**
    * Drops the finished campaign. The callers choose the next state.
    */
   public final void endGame() {
      this.session = null;
   }

   private void drawGame(Graphics g) {
      this.session.render(g);
   }

   /**
    * Enters state 7 with the name editor. `nameEntryMenu` is built once, and its last row holds
    * the name being edited. `nameChars` starts from `lastName`, and the editor moves `cursorPos`
    * over 0 to 4, so that name needs at least five characters.
    */
   public final void startNameEntry() {
      this.loadMenuAssets();
      this.state = 7;
      if (this.nameEntryMenu == null) {
         this.nameEntryMenu = new String[3];
         this.nameEntryMenu[0] = Main.strings[28];
         this.nameEntryMenu[1] = "";
         this.nameEntryMenu[2] = lastName;
      }

      this.listY = this.menuLogoImage.height + 2;
      // Items start two border heights plus two line heights below the top of the title box.
      this.itemsY = this.listY + (this.borderImages[0].height + this.lineHeight << 1);
      this.setMenu(this.nameEntryMenu, -1);
      this.softKeyRightVisible = false;
      this.nameChars = lastName.toCharArray();
      this.cursorPos = 0;
      this.barStepA = 1182471;
      this.barStepB = 1245188;
      clearKeys();
   }

   /**
    * Per-tick handler for state 7. Up and down cycle the letter under the cursor, left and right
    * move the cursor, and select starts the same three-phase fade as menus. At the dark point it
    * inserts `lastScore` into the table, saves it, and shows the table, with the submit prompt on
    * top when uploads are enabled.
    */
   private void updateNameEntry() {
      String editingName = new String(this.nameChars);
      if (!this.entering && consumeKey(2)) {
         // Key bit 2 steps the letter down: Z to A, then 9 to 0, then space, then back to Z. For
         // example, 'A' minus one is '@', which falls between '9' and 'A' and so becomes '9'.
         if (this.nameChars[this.cursorPos] == ' ') {
            this.nameChars[this.cursorPos] = 'Z';
         } else {
            --this.nameChars[this.cursorPos];
         }

         if (this.nameChars[this.cursorPos] < 'A' && this.nameChars[this.cursorPos] > '9') {
            this.nameChars[this.cursorPos] = '9';
         }

         if (this.nameChars[this.cursorPos] < '0') {
            this.nameChars[this.cursorPos] = ' ';
         }
      } else if (!this.entering && consumeKey(4)) {
         // Key bit 4 steps up through the same cycle: space becomes '0', '9' plus one is ':' and
         // becomes 'A', and 'Z' plus one wraps to space.
         if (this.nameChars[this.cursorPos] == ' ') {
            this.nameChars[this.cursorPos] = '0';
         } else {
            ++this.nameChars[this.cursorPos];
         }

         if (this.nameChars[this.cursorPos] > 'Z') {
            this.nameChars[this.cursorPos] = ' ';
         }

         if (this.nameChars[this.cursorPos] > '9' && this.nameChars[this.cursorPos] < 'A') {
            this.nameChars[this.cursorPos] = 'A';
         }
      }

      if (!this.entering && consumeKey(8)) {
         if (this.cursorPos > 0) {
            --this.cursorPos;
         }
      } else if (!this.entering && consumeKey(16)) {
         // The cursor stops at 4, the last of five letters.
         if (this.cursorPos < 4) {
            ++this.cursorPos;
         }
      } else if (consumeKey(64) || this.softKeyLeftVisible && consumeKey(128)) {
         if (!this.entering) {
            this.entering = true;
            this.barStepA = 1182471;
            this.barStepB = 1245188;
         } else if (this.animPhase < 2) {
            this.barColorA = 0;
            this.barColorB = 0;
            this.barStepA = 1118481;
            this.barStepB = 1118481;
            this.animPhase = 1;
         }
      }

      // The name is copied into the last menu row only when this tick changed it.
      if (!editingName.equals(new String(this.nameChars))) {
         this.currentMenu[this.currentMenu.length - 1] = new String(this.nameChars);
      }

      if (this.entering) {
         if (this.animPhase == 0) {
            if (this.showingText) {
               this.fadeLevel += 1118481;
               if (this.fadeLevel >= 16777215) {
                  this.fadeLevel = 16777215;
               }

               if (this.fadeLevel == 16777215) {
                  ++this.animPhase;
                  this.fadeLevel = 0xFFFFFF;
               }

               return;
            }

            this.barColorA += this.barStepA;
            if (this.barColorA >= 16777215) {
               this.barColorA = 16777215;
            }

            this.barColorB += this.barStepB;
            if (this.barColorB >= 16777215) {
               this.barColorB = 16777215;
            }

            if (this.barColorA == 16777215 && this.barColorB == 16777215) {
               ++this.animPhase;
               this.barColorA = 0xFFFFFF;
               this.barColorB = 0xFFFFFF;
               this.barStepA = 1118481;
               this.barStepB = 1118481;
            }

            return;
         }

         if (this.animPhase == 1) {
            if (this.showingText) {
               this.fadeLevel -= 1118481;
               if (this.fadeLevel <= 0) {
                  this.fadeLevel = 0;
               }

               if (this.fadeLevel == 0) {
                  this.handleSelect(null);
                  this.showingText = false;
                  this.barStepA = 1118481;
                  this.barStepB = 1118481;
                  ++this.animPhase;
               }

               return;
            }

            this.barColorA -= this.barStepA;
            if (this.barColorA <= 0) {
               this.barColorA = 0;
            }

            this.barColorB -= this.barStepB;
            if (this.barColorB <= 0) {
               this.barColorB = 0;
            }

            if (this.barColorA == 0 && this.barColorB == 0) {
               this.showBusy();
               // Insertion keeps the table in descending order. The new score goes before the
               // first strictly smaller entry, so equal scores keep their earlier rank. Later
               // entries move down one and the last drops off. With 900, 500, 500, 0 and
               // `lastScore` 500, it lands at index 3. A score below every entry is not inserted.
               lastNameSubmitted = new String(this.nameChars);
               // insert the new score into the sorted table
               int i = 0;
               while(i < this.playerNames.length) {
                  if (lastScore <= this.scores[i]) {
                     ++i;
                     continue;
                  }

                  for(int j = this.playerNames.length - 2; j >= i; --j) {
                     this.playerNames[j + 1] = this.playerNames[j];
                     this.scores[j + 1] = this.scores[j];
                  }

                  this.scores[i] = lastScore;
                  this.playerNames[i] = lastName = lastNameSubmitted;
                  break;
               }

               // Only settings and scores are written; the stored slot record is left as it is.
               this.saveRecords("MS_CHAOSENGINE", false);
               // Rebuilds the stack from the root so the table page pops back to the main menu.
               this.showMainMenu(false);
               this.setMenu(this.mainMenu, -2);
               StringBuffer buffer = new StringBuffer();

               for(int j = 0; j < 10; ++j) {
                  buffer.append(j + 1 + ". " + this.playerNames[j] + ": " + this.scores[j] + "\n");
               }

               this.showMessage(buffer.toString());
               this.setMenu(this.emptyMenu, -1);
               this.titleText = Main.strings[24];
               // With uploads on, the wrapped `strings[26]` prompt is pushed above the table page;
               // selecting it submits the name and score.
               if (this.highscoreEnabled) {
                  if (this.submitMenu == null) {
                     this.submitMenu = wrapText(Main.strings[26], 238, smallFont);
                  }

                  this.setMenu(this.submitMenu, -1);
                  this.inSubMenu = true;
               } else {
                  this.showingText = true;
               }

               this.hideBusy();
               // `state` is now 3, so phase 2 is finished by the menu branch of `run`, which
               // shares these fields. `showMainMenu` kept the tones at 0 because `state` was still
               // 7 when it ran.
               ++this.animPhase;
            }

            return;
         }

         if (this.animPhase == 2) {
            if (this.showingText) {
               this.fadeLevel += 1118481;
               if (this.fadeLevel >= 16777215) {
                  this.fadeLevel = 16777215;
               }

               if (this.fadeLevel == 16777215) {
                  this.animPhase = 0;
                  this.entering = false;
                  clearKeys();
               }

               return;
            }

            this.barColorA += this.barStepA;
            if (this.barColorA >= 4755632) {
               this.barColorA = 4755632;
            }

            this.barColorB += this.barStepB;
            if (this.barColorB >= 9501912) {
               this.barColorB = 9501912;
            }

            if (this.barColorA == 4755632 && this.barColorB == 9501912) {
               this.animPhase = 0;
               this.entering = false;
               clearKeys();
            }
         }
      }

   }

   /**
    * Switches to state 3. It shows either the root menu or, with `fromGame`, the in-game menu in a
    * panel drawn over the running game. Menus are built on first use. The tone colours are reset
    * to their resting values except when coming from name entry, whose fade is still running.
    */
   public final void showMainMenu(boolean fromGame) {
      this.loadMenuAssets();
      this.leftSoftX = this.tooltipBase.width >> 1;
      this.rightSoftX = 240 - this.tooltipBase.width - (this.tooltipBase.width >> 1);
      this.softY = 320 - this.tooltipBase.height - 1;
      this.softKeyLeftVisible = true;
      this.stateTimer = 0;
      if (this.mainMenu == null) {
         this.mainMenu = new String[6];
         this.mainMenu[0] = Main.strings[1];
         this.mainMenu[1] = Main.strings[3];
         this.mainMenu[2] = Main.strings[4];
         this.optionsMenu = new String[2];
         this.optionsMenu[0] = Main.getString(17, new String[]{musicEnabled ? Main.strings[19] : Main.strings[20]});
         this.optionsMenu[1] = Main.getString(18, new String[]{sfxEnabled ? Main.strings[19] : Main.strings[20]});
         this.mainMenu[3] = Main.strings[2];
         this.mainMenu[4] = Main.strings[5];
         this.mainMenu[5] = Main.strings[6];
         this.titleText = Main.strings[0];
      }

      if (!fromGame) {
         // Keeps the current menu when the session is on screen 8.
         if (this.session == null || this.session.screenId != 8) {
            this.setMenu(this.mainMenu, -2);
         }

         this.listY = this.menuLogoImage.height + 2;
         this.itemsY = this.listY + (this.borderImages[0].height + this.lineHeight << 1);
         this.inGameMenuOpen = false;
         // Menu music is track 0, which loops.
         this.musicTrack = 0;
      } else {
         if (this.inGameMenu == null) {
            this.inGameMenu = new String[3];
            this.inGameMenu[0] = Main.strings[2];
            this.inGameMenu[1] = Main.strings[4];
            this.inGameMenu[2] = Main.strings[22];
         }

         this.setMenu(this.inGameMenu, -2);
         // Panel height covers four menu rows, two border images, two more rows and two scroll
         // arrows; the panel is centred on y 160.
         this.panelHeight = 4 * this.lineHeight + (this.borderImages[0].height << 1) + (this.lineHeight << 1) + (this.menuArrows[0].height << 1);
         this.listY = 160 - (this.panelHeight >> 1) + 2;
         this.itemsY = this.listY + (this.borderImages[0].height + this.lineHeight << 1);
         this.inGameMenuOpen = true;
         this.softKeyRightVisible = true;
         redrawRequested = true;
      }

      if (this.state != 7) {
         this.barColorA = 4755632;
         this.barColorB = 9501912;
         this.barStepA = 1182471;
         this.barStepB = 1245188;
      }

      this.state = 3;
      clearKeys();
   }

   /**
    * Loads each menu sprite only if it is not yet loaded. The two arrow sheets are split into left
    * and right halves; paint uses the first frame above or to the left and the second below or to
    * the right.
    */
   private void loadMenuAssets() {
      openResourceFile("/res_0.bin");
      if (this.menuArrows == null) {
         Sprite menuArrowsSheet = new Sprite("menuArrows.png");
         this.menuArrows = menuArrowsSheet.split(menuArrowsSheet.width >> 1, menuArrowsSheet.height);
      }

      if (this.menuLogoImage == null) {
         this.menuLogoImage = new Sprite("menuLogo.png");
      }

      if (this.arrowImages == null) {
         Sprite arrowImage = new Sprite("menuSelectionArrows.png");
         this.arrowImages = arrowImage.split(arrowImage.width >> 1, arrowImage.height);
      }

      if (this.selectionMarker == null) {
         this.selectionMarker = new Sprite("selecta.png");
         this.selectionMarkerRed = new Sprite("selectaRed.png");
         this.tooltipBase = new Sprite("tooltipBase.png");
         // `tooltips.png` is cut into 8×8 icons; paint uses the first two for the soft keys.
         this.tooltips = (new Sprite("tooltips.png")).split(8, 8);
      }

      closeResourceFile(false);
   }

   /**
    * Draws a bevelled panel from lines in five colours: a two-line shadow under the bottom edge,
    * lighter lines along the top, a filled body and darker sides.
    */
   public static void drawBox(Graphics g, int x, int y, int width, int height, boolean isSelected) {
      setGraphicsColor(g, 16384);
      g.drawLine(x, y + height, x + width - 1, y + height);
      g.drawLine(x + 1, y + height + 1, x + width - 2, y + height + 1);
      setGraphicsColor(g, 7618304);
      g.drawLine(x + 1, y, x + (width - 2), y);
      setGraphicsColor(g, 13470464);
      g.drawLine(x + 2, y, x + (width - 3), y);
      g.drawLine(x + 1, y + 1, x + (width - 2), y + 1);
      setGraphicsColor(g, 11628800);
      g.fillRect(x + 1, y + 2, width - 2, height - 3);
      g.drawLine(x + 2, y + 1, x + (width - 3), y + 1);
      setGraphicsColor(g, 0);
      g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
      g.drawLine(x + 1, y + height, x + width - 2, y + height);
      setGraphicsColor(g, 7618304);
      g.drawLine(x, y + 1, x, y + height - 2);
      g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
      g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
   }

   /**
    * Draws a white triangle pointing up (0), right (1), down (2) or left (3). It is built from
    * lines that shorten by two and shift one pixel per step. With size 6 and direction 0, four
    * rows of length 6, 4, 2 and 0 are drawn from y + 4 upwards, each one pixel further right.
    */
   public static void drawTriangle(Graphics g, int x, int y, int size, int direction) {
      int length = size;
      int rows = (size >> 1) + 1;
      int lineX = x;
      int lineTop = y;
      setGraphicsColor(g, 16777215);
      int i;
      if (direction == 0) {
         int lineY = lineTop + rows;

         for(i = 0; i < rows; ++i) {
            g.drawLine(lineX, lineY, lineX + length, lineY);
            --lineY;
            ++lineX;
            length -= 2;
            if (length < 0) {
               length = 1;
            }
         }
      } else if (direction == 1) {
         for(i = 0; i < size; ++i) {
            g.drawLine(lineX, lineTop, lineX, lineTop + length);
            ++lineTop;
            ++lineX;
            length -= 2;
            if (length < 0) {
               break;
            }
         }
      } else if (direction == 2) {
         for(i = 0; i < rows; ++i) {
            g.drawLine(lineX, lineTop, lineX + length, lineTop);
            ++lineTop;
            ++lineX;
            length -= 2;
            if (length < 0) {
               length = 1;
            }
         }
      } else if (direction == 3) {
         for(i = 0; i < size; ++i) {
            g.drawLine(lineX, lineTop, lineX, lineTop + length);
            ++lineTop;
            --lineX;
            length -= 2;
            if (length < 0) {
               return;
            }
         }
      }

   }

   /**
    * Changes `currentMenu` in one of three ways. Index -1 pushes: the current menu, selection and
    * title are saved at `menuDepth`, which then grows, and the new menu starts at item 0. Index -2
    * resets to the root at depth 0. Any other index pops: it restores the saved title and selects
    * that item, so the caller must decrement `menuDepth` first.
    */
   private void setMenu(String[] menu, int index) {
      if (index == -1) {
         this.menuIndexStack[this.menuDepth] = this.menuIndex;
         this.titleStack[this.menuDepth] = this.titleText;
         if (menu == this.nameEntryMenu) {
            this.titleText = Main.strings[28];
         } else if (menu == this.mainMenu) {
            this.titleText = Main.strings[0];
         } else if (menu == this.submitMenu) {
            this.titleText = Main.strings[30];
         } else if (menu == this.inGameMenu) {
            this.titleText = Main.strings[21];
         } else {
            // Other menus take as title the label selected to open them, so `currentMenu` must
            // still be the parent here.
            this.titleText = this.currentMenu[this.menuIndex];
         }

         this.menuStack[this.menuDepth++] = this.currentMenu;
         this.menuIndex = 0;
         this.softKeyRightVisible = true;
      } else if (index == -2) {
         this.menuDepth = 0;
         this.menuIndex = 0;
         this.softKeyRightVisible = false;
         this.inSubMenu = false;
         if (menu == this.inGameMenu) {
            this.titleText = Main.strings[21];
         } else {
            this.titleText = Main.strings[0];
         }

         this.titleStack[0] = this.titleText;
      } else {
         this.menuIndex = index;
         this.titleText = this.titleStack[this.menuDepth];
      }

      this.currentMenu = menu;
      if (this.currentMenu == this.mainMenu) {
         this.softKeyRightVisible = false;
      }

      this.visibleCount = Math.min(this.currentMenu.length, 4);
      // Scrolls so the selection is visible: with six items and index 5, `viewTop` becomes 5 + 1 -
      // 4 = 2.
      this.viewTop = this.menuIndex < this.visibleCount ? 0 : this.menuIndex + 1 - this.visibleCount;
   }

   /**
    * Acts on a confirmed choice at the darkest point of the fade. With `backPending`, it pops one
    * level, or resumes the game when the in-game menu is at its root. Otherwise it dispatches
    * first on which menu is showing (help topics, slot lists, confirmations, highscores) and then,
    * for the root, options and in-game menus, on the label text.
    */
   private void handleSelect(String selectedOption) {
      if (this.backPending) {
         if (this.session != null && this.inGameMenuOpen && this.menuDepth <= 0) {
            this.startGame(false);
            this.inGameMenuOpen = false;
         } else {
            --this.menuDepth;
            this.setMenu(this.menuStack[this.menuDepth], this.menuIndexStack[this.menuDepth]);
            // Popping back onto an `emptyMenu` entry means the parent was a text page, so text
            // mode is restored.
            if (this.currentMenu == this.emptyMenu) {
               this.showingText = true;
            } else {
               this.showingText = false;
            }

            if (this.showingText) {
               this.softKeyLeftVisible = false;
               this.softKeyRightVisible = true;
            } else {
               this.softKeyLeftVisible = true;
            }
         }

         this.backPending = false;
         this.inSubMenu = false;
         return;
      }

      if (this.currentMenu != this.mainMenu && this.currentMenu != this.optionsMenu && this.currentMenu != this.inGameMenu) {
         if (this.currentMenu == this.helpTopicsMenu) {
            // Help texts are consecutive strings from `strings[43]`; the first topic also appends
            // `strings[71]` to `strings[76]`.
            int i = 43 + this.menuIndex;
            StringBuffer buffer = new StringBuffer(Main.strings[i]);
            if (43 + this.menuIndex == 43) {
               for(int j = 0; j < 6; ++j) {
                  buffer.append(Main.strings[j + 71]);
               }
            }

            this.showMessage(buffer.toString());
            this.setMenu(this.emptyMenu, -1);
            this.showingText = true;
            return;
         }

         if (this.currentMenu == this.newGameMenu) {
            // Both slot lists show each slot's save time as DD/MM HH:MM:SS, or `strings[10]` for
            // an empty slot whose time is -1.
            if (selectedOption.equals(Main.strings[7])) {
               this.newSlotMenu = new String[3];
               Calendar calendar = Calendar.getInstance();
               StringBuffer buffer = new StringBuffer();
               if (this.slotTimes[0] != -1L) {
                  calendar.setTime(new Date(this.slotTimes[0]));
                  buffer.append(formatDateTime(calendar));
               } else {
                  buffer.append(Main.strings[10]);
               }

               this.newSlotMenu[0] = buffer.toString();
               // `delete(0, 100)` empties the buffer: StringBuffer clamps the end to its length,
               // and a formatted time is 14 characters.
               buffer.delete(0, 100);
               if (this.slotTimes[1] != -1L) {
                  calendar.setTime(new Date(this.slotTimes[1]));
                  buffer.append(formatDateTime(calendar));
               } else {
                  buffer.append(Main.strings[10]);
               }

               this.newSlotMenu[1] = buffer.toString();
               buffer.delete(0, 100);
               if (this.slotTimes[2] != -1L) {
                  calendar.setTime(new Date(this.slotTimes[2]));
                  buffer.append(formatDateTime(calendar));
               } else {
                  buffer.append(Main.strings[10]);
               }

               this.newSlotMenu[2] = buffer.toString();
               this.setMenu(this.newSlotMenu, -1);
               return;
            }

            if (selectedOption.equals(Main.strings[8])) {
               this.loadSlotMenu = new String[3];
               Calendar calendar = Calendar.getInstance();
               StringBuffer buffer = new StringBuffer();
               if (this.slotTimes[0] != -1L) {
                  calendar.setTime(new Date(this.slotTimes[0]));
                  buffer.append(formatDateTime(calendar));
               } else {
                  buffer.append(Main.strings[10]);
               }

               this.loadSlotMenu[0] = buffer.toString();
               buffer.delete(0, 100);
               if (this.slotTimes[1] != -1L) {
                  calendar.setTime(new Date(this.slotTimes[1]));
                  buffer.append(formatDateTime(calendar));
               } else {
                  buffer.append(Main.strings[10]);
               }

               this.loadSlotMenu[1] = buffer.toString();
               buffer.delete(0, 100);
               if (this.slotTimes[2] != -1L) {
                  calendar.setTime(new Date(this.slotTimes[2]));
                  buffer.append(formatDateTime(calendar));
               } else {
                  buffer.append(Main.strings[10]);
               }

               this.loadSlotMenu[2] = buffer.toString();
               this.setMenu(this.loadSlotMenu, -1);
               return;
            }

            return;
         }

         if (this.currentMenu == this.newSlotMenu) {
            // A used slot asks for overwrite confirmation first; an empty one starts a game at
            // once.
            if (this.slotUsed[this.menuIndex]) {
               if (this.overwriteMenu == null) {
                  this.overwriteMenu = wrapText(Main.strings[9], this.borderImages[0].width, smallFont);
               }

               this.setMenu(this.overwriteMenu, -1);
               this.inSubMenu = true;
               return;
            }

            this.showBusy();
            this.selectedSlot = this.menuIndex;
            this.startGame(true);
            this.introImage = null;
            return;
         }

         if (this.currentMenu == this.loadSlotMenu) {
            // Choosing an empty slot to load shows `strings[11]` instead.
            if (this.slotUsed[this.menuIndex]) {
               this.showBusy();
               this.introImage = null;
               this.resumeSaved = true;
               this.selectedSlot = this.menuIndex;
               this.startGame(true);
               return;
            }

            this.showMessage(Main.strings[11]);
            this.setMenu(this.emptyMenu, -1);
            this.showingText = true;
            return;
         }

         if (this.currentMenu == this.overwriteMenu) {
            this.showBusy();
            // Pops the confirmation page so that `menuIndex` is again the slot chosen in
            // `newSlotMenu` before it is recorded.
            this.setMenu(this.menuStack[--this.menuDepth], this.menuIndexStack[this.menuDepth]);
            this.backPending = false;
            this.inSubMenu = false;
            this.selectedSlot = this.menuIndex;
            this.startGame(true);
            this.introImage = null;
            return;
         }

         // Confirming quit clears `running`, which ends the loop and destroys the MIDlet.
         if (this.currentMenu == this.quitConfirmMenu) {
            this.running = false;
            return;
         }

         if (this.currentMenu == this.highscoreMenu) {
            if (selectedOption.equals(Main.strings[24])) {
               StringBuffer buffer = new StringBuffer();
               buffer.append(Main.strings[3] + "\n\n");

               for(int i = 0; i < 10; ++i) {
                  buffer.append(i + 1 + ". " + this.playerNames[i] + ": " + this.scores[i] + "\n");
               }

               this.showMessage(buffer.toString());
               this.setMenu(this.emptyMenu, -1);
               this.showingText = true;
               return;
            }

            if (selectedOption.equals(Main.strings[25])) {
               // Type 2 asks for the online top ten. The reply replaces the busy screen once
               // `uploadDone` is set.
               this.showSaving();
               this.submitScore(2, this.gameCode, this.portalCode, "", "");
               this.setMenu(this.emptyMenu, -1);
               this.showingText = true;
               return;
            }

            return;
         }

         if (this.currentMenu == this.submitMenu) {
            this.showSaving();
            // Submits the entered name with `lastScore`. It then rebuilds the stack as the root
            // plus a text page titled `strings[25]`, where the reply appears.
            lastNameSubmitted = lastName = new String(this.nameChars);
            this.submitScore(1, this.gameCode, this.portalCode, lastName, lastScore + "");
            this.setMenu(this.mainMenu, -2);
            this.setMenu(this.emptyMenu, -1);
            this.titleText = Main.strings[25];
            this.showingText = true;
            this.inSubMenu = false;
            return;
         }

         if (this.currentMenu == this.leaveGameMenu) {
            this.showBusy();
            // Leaving resets and drops the session and returns to the root menu with no slot
            // selected.
            this.session.reset();
            this.session = null;
            this.loadIntroImage();
            this.showMainMenu(false);
            this.inSubMenu = false;
            this.selectedSlot = -1;
            this.hideBusy();
         }

         return;
      }

      if (selectedOption.equals(Main.strings[1])) {
         if (this.newGameMenu == null) {
            this.newGameMenu = new String[2];
            this.newGameMenu[0] = Main.strings[7];
            this.newGameMenu[1] = Main.strings[8];
         }

         this.setMenu(this.newGameMenu, -1);
         return;
      }

      if (selectedOption.equals(Main.strings[6])) {
         if (this.quitConfirmMenu == null) {
            this.quitConfirmMenu = wrapText(Main.strings[16], 238, smallFont);
         }

         this.setMenu(this.quitConfirmMenu, -1);
         this.inSubMenu = true;
         return;
      }

      if (selectedOption.equals(Main.strings[22])) {
         if (this.leaveGameMenu == null) {
            this.leaveGameMenu = wrapText(Main.strings[16], this.borderImages[0].width, smallFont);
         }

         this.setMenu(this.leaveGameMenu, -1);
         this.inSubMenu = true;
         return;
      }

      if (selectedOption.equals(Main.strings[3])) {
         if (this.highscoreEnabled) {
            if (this.highscoreMenu == null) {
               this.highscoreMenu = new String[2];
               this.highscoreMenu[0] = Main.strings[24];
               this.highscoreMenu[1] = Main.strings[25];
            }

            this.setMenu(this.highscoreMenu, -1);
            return;
         }

         StringBuffer buffer = new StringBuffer();

         for(int i = 0; i < 10; ++i) {
            buffer.append(i + 1);
            buffer.append(" ");
            buffer.append(this.playerNames[i]);
            buffer.append(": ");
            buffer.append(this.scores[i]);
            buffer.append("\n");
         }

         this.showMessage(buffer.toString());
         this.setMenu(this.emptyMenu, -1);
         this.showingText = true;
         return;
      }

      if (selectedOption.equals(Main.strings[4])) {
         this.setMenu(this.optionsMenu, -1);
         return;
      }

      // Option rows are matched by prefix, using the label built with an empty value.
      if (selectedOption.startsWith(Main.getString(17, new String[]{""}))) {
         musicEnabled = !musicEnabled;
         saveSettings("MS_CHAOSENGINE");
         if (this.optionsMenu != null) {
            this.optionsMenu[0] = Main.getString(17, new String[]{musicEnabled ? Main.strings[19] : Main.strings[20]});
            return;
         }

         this.mainMenu[2] = Main.getString(17, new String[]{musicEnabled ? Main.strings[19] : Main.strings[20]});
         if (this.inGameMenu != null) {
            this.inGameMenu[1] = this.mainMenu[2];
         }

         return;
      }

      if (selectedOption.startsWith(Main.getString(79, new String[]{""}))) {
         musicEnabled = !musicEnabled;
         saveSettings("MS_CHAOSENGINE");
         if (this.optionsMenu != null) {
            this.optionsMenu[0] = Main.getString(79, new String[]{musicEnabled ? Main.strings[19] : Main.strings[20]});
         }

         return;
      }

      if (selectedOption.startsWith(Main.getString(18, new String[]{""}))) {
         sfxEnabled = !sfxEnabled;
         saveSettings("MS_CHAOSENGINE");
         if (this.optionsMenu != null) {
            this.optionsMenu[1] = Main.getString(18, new String[]{sfxEnabled ? Main.strings[19] : Main.strings[20]});
         } else {
            this.mainMenu[2] = Main.getString(18, new String[]{sfxEnabled ? Main.strings[19] : Main.strings[20]});
            if (this.inGameMenu != null) {
               this.inGameMenu[1] = this.mainMenu[2];
            }
         }

         // A one-second vibration confirms that effects are on.
         if (sfxEnabled) {
            vibrate(1000);
         }

         return;
      }

      if (selectedOption.equals(Main.strings[2])) {
         if (this.helpTopicsMenu == null) {
            this.helpTopicsMenu = new String[3];
            this.helpTopicsMenu[0] = Main.strings[12];
            this.helpTopicsMenu[1] = Main.strings[14];
            this.helpTopicsMenu[2] = Main.strings[15];
         }

         this.setMenu(this.helpTopicsMenu, -1);
         return;
      }

      if (selectedOption.equals(Main.strings[5])) {
         // The about text is built from `strings[39]` and the `MIDlet-Version` property.
         this.showMessage(Main.getString(39, new String[]{midlet.getAppProperty("MIDlet-Version")}));
         this.setMenu(this.emptyMenu, -1);
         this.showingText = true;
      }
   }

   /**
    * Wraps text to the screen width minus three tooltip widths and works out how many lines fit.
    * Inside the in-game panel that is the panel height minus the arrows, borders and two rows.
    * Otherwise it is the space from `itemsY` to the bottom minus one baseline and an arrow. The
    * count is capped at the number of lines, and scrolling restarts at the top.
    */
   private void showMessage(String text) {
      this.wrappedLines = wrapText(text, 240 - ((this.tooltipBase.width << 1) + this.tooltipBase.width), smallFont);
      if (this.inGameMenuOpen && this.panelHeight != 320) {
         this.visibleLines = (this.panelHeight - (this.menuArrows[0].height << 1) - (this.borderImages[0].height << 1) - (this.lineHeight << 1) - 2) / lineSpacing;
      } else {
         this.visibleLines = (320 - this.itemsY - smallFontBaseline - this.menuArrows[0].height - 2) / lineSpacing;
      }

      this.visibleLines = this.visibleLines > this.wrappedLines.length ? this.wrappedLines.length : this.visibleLines;
      this.lineScroll = 0;
   }

   /**
    * Builds DD/MM HH:MM:SS with zero padding from the day-of-month, month, 24-hour, minute and
    * second fields. Seven March at 9:05:30 gives 07/03 09:05:30.
    */
   private static String formatDateTime(Calendar cal) {
      StringBuffer result = new StringBuffer();
      int dateNum;
      if ((dateNum = cal.get(5)) < 10) {
         result.append(0);
      }

      result.append(dateNum);
      result.append('/');
      // Calendar months are zero-based
      if ((dateNum = cal.get(2) + 1) < 10) {
         result.append(0);
      }

      result.append(dateNum);
      result.append(' ');
      if ((dateNum = cal.get(11)) < 10) {
         result.append(0);
      }

      result.append(dateNum);
      result.append(':');
      if ((dateNum = cal.get(12)) < 10) {
         result.append(0);
      }

      result.append(dateNum);
      result.append(':');
      if ((dateNum = cal.get(13)) < 10) {
         result.append(0);
      }

      result.append(dateNum);
      return result.toString();
   }

   /**
    * Shows the `strings[34]` loading screen at once. The first call also loads the border images
    * every titled box needs and centres the title box vertically.
    */
   public final void showBusy() {
      this.pendingText = Main.strings[34];
      if (this.borderImages == null) {
         openResourceFile("/res_0.bin");
         Sprite menuBorderTiles = new Sprite("menuBorder.png");
         this.borderImages = menuBorderTiles.split(menuBorderTiles.width, menuBorderTiles.height >> 1);
         closeResourceFile(false);
         // `titleY` centres two border heights plus one row on y 160.
         this.titleY = 160 - ((this.borderImages[0].height << 1) + this.lineHeight >> 1);
      }

      this.loading = true;
      this.repaintNow();
      this.spinnerFrame = 0;
   }

   /**
    * Clears the busy screen and drops keys pressed while loading.
    */
   public final void hideBusy() {
      redrawRequested = true;
      this.pendingText = null;
      this.loading = false;
      this.repaintNow();
      clearKeys();
   }

   /**
    * Shows `strings[35]` and sets `submitting`. The loop then waits for the upload, and paint
    * shows the busy screen.
    */
   private void showSaving() {
      this.pendingText = Main.strings[35];
      this.submitting = true;
      this.repaintNow();
      this.spinnerFrame = 0;
   }

   /**
    * Five 8×8 boxes from x 98 in steps of 10 along the bottom; the box at `spinnerFrame` is
    * filled.
    */
   public final void drawPageDots(Graphics g) {
      int x = 98;

      for(int i = 0; i < 5; ++i) {
         setGraphicsColor(g, 10132122);
         g.drawRect(x, 308, 8, 8);
         setGraphicsColor(g, 13290186);
         if (i == this.spinnerFrame) {
            g.fillRect(x + 2, 310, 5, 5);
         }

         x += 10;
      }

   }

   /**
    * Moves the spinner one box, wrapping after five, and paints at once. `readResource` calls it
    * during loads so the screen shows progress.
    */
   public final void nextPage() {
      this.spinnerFrame = (short)((this.spinnerFrame + 1) % 5);
      this.repaintNow();
   }

   /**
    * Title box: top border image, then text centred in a row of `lineHeight`, then the bottom
    * border image below that row.
    */
   public final void drawTitledMenu(Graphics g, String text, int y) {
      this.borderImages[0].draw(g, 120 - (this.borderImages[0].width >> 1), y);
      drawShadowedText(g, text, 120, y + this.borderImages[0].height + (this.lineHeight >> 1) - (smallFontBaseline >> 1) - 1, this.lineHeight, 14192712, 16308368, 17);
      this.borderImages[1].draw(g, 120 - (this.borderImages[1].width >> 1), y + this.borderImages[0].height + this.lineHeight);
   }

   /**
    * Shows the pause screen; the loop then waits for any key.
    */
   private void requestExit() {
      this.exitPending = true;
      this.repaintNow();
   }

   /**
    * Paints synchronously so that a change shows before the next slow step.
    */
   private void repaintNow() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Draws in priority order: the start-up splash, the pause screen, the busy screen while loading
    * or submitting, or else the current state's screen plus the soft-key icons. The `painting`
    * flag rejects nested calls.
    */
   public final void paint(Graphics g) {
      if (splashShowing) {
         if (this.introSplash != null) {
            g.drawImage(this.introSplash, (240 - this.introSplash.getWidth()) / 2, (320 - this.introSplash.getHeight()) / 2, 20);
         }

         return;
      }

      if (this.painting) {
         return;
      }

      this.painting = true;
      g.setClip(0, 0, 240, 320);
      if (this.exitPending) {
         setGraphicsColor(g, 0);
         g.fillRect(0, 0, 240, 320);
         setGraphicsColor(g, 16777215);
         g.setFont(smallFont);
         g.drawString(Main.strings[40], 120, 160 - (smallFontBaseline >> 1), 17);
         this.painting = false;
         return;
      }

      if (!this.loading && !this.submitting) {
         switch(this.state) {
         case 0:
            setGraphicsColor(g, 0);
            g.fillRect(0, 0, 240, 320);
            this.currentBrand.draw(g, 120 - (this.currentBrand.width >> 1), 160 - (this.currentBrand.height >> 1));
            break;
         case 2:
            setGraphicsColor(g, 0);
            g.fillRect(0, 0, 240, 320);
            this.splashImage.draw(g, 120 - (this.splashImage.width >> 1), 160 - (this.splashImage.height >> 1));
            // The prompt blinks, since bit value 4 of `frameCount` flips every four ticks.
            if ((frameCount & 4) != 0) {
               drawOutlinedText(g, Main.strings[36], 120, 320 - (smallFontBaseline << 1), 17);
            }
            break;
         case 3:
         case 7: {
            g.setFont(smallFont);
            // Over a running game, the in-game menu sits on a black band of `panelHeight` plus six
            // pixels, centred on y 160.
            if (this.inGameMenuOpen && this.panelHeight != 320) {
               this.drawGame(g);
               setGraphicsColor(g, 0);
               g.fillRect(0, 160 - (this.panelHeight >> 1) - 3, 240, this.panelHeight + 6);
            } else if (this.state == 3 || this.state == 7) {
               this.drawLogo(g);
            }

            this.drawTitledMenu(g, this.titleText, this.listY);
            int drawY = this.listY + (this.borderImages[0].height << 1) + this.lineHeight;
            // The up arrow shows when items or lines are scrolled off the top; `drawY` then moves
            // to centre it in the row.
            if (!this.entering && (!this.showingText && this.viewTop > 0 || this.showingText && this.lineScroll > 0)) {
               drawY += (this.lineHeight >> 1) - (this.menuArrows[0].height >> 1);
               this.menuArrows[0].draw(g, 120 - (this.menuArrows[0].width >> 1), drawY);
            }

            // The down arrow shows when more remains below, after the visible rows; text lines use
            // `lineSpacing` and menu items `lineHeight` + 3.
            if (!this.entering && (!this.showingText && this.viewTop < this.currentMenu.length - this.visibleCount || this.showingText && this.lineScroll < this.wrappedLines.length - this.visibleLines)) {
               int step = this.showingText ? lineSpacing : this.lineHeight + 3;
               int halfLine = smallFontBaseline >> 1;
               int count = this.showingText ? this.visibleLines + 1 : this.visibleCount;
               this.menuArrows[1].draw(g, 120 - (this.menuArrows[0].width >> 1), drawY + 3 + count * step + halfLine);
            }

            if (!this.showingText) {
               int itemIndex = this.viewTop;

               for(int i = 0; i < this.visibleCount; ++i) {
                  int textWidth = smallFont.stringWidth(this.currentMenu[itemIndex]);
                  int iy = this.itemsY + i * this.lineHeight;
                  // In name entry the last row is drawn letter by letter, with triangles on either
                  // side of the row and above and below the cursor letter.
                  if (this.state == 7 && itemIndex == this.currentMenu.length - 1) {
                     int letterX = 70;
                     // Five letters share 100 pixels from x 70, so each slot is 20 wide. Each
                     // letter is centred in its slot, and the adjustment below moves `letterX` to
                     // the end of the slot, 20 pixels on.
                     int letterSlotWidth = 100 / this.nameChars.length;
                     if (!this.entering) {
                        drawTriangle(g, 63, iy + (smallFontBaseline >> 1) - 3, 6, 3);
                        drawTriangle(g, 175, iy + (smallFontBaseline >> 1) - 3, 6, 1);
                     }

                     for(int letter = 0; letter < this.nameChars.length; ++letter) {
                        if (!this.entering && letter == this.cursorPos) {
                           drawTriangle(g, letterX + (letterSlotWidth >> 1) - 3 - 1, iy - 5, 6, 0);
                           drawTriangle(g, letterX + (letterSlotWidth >> 1) - 3 - 1, iy + smallFontBaseline + 2, 6, 2);
                        }

                        int letterWidth = smallFont.stringWidth(this.nameChars[letter] + "");
                        int letterPadForCenter = letterSlotWidth - letterWidth >> 1;
                        int drawX = letterX + letterPadForCenter;
                        drawShadowedText(g, this.nameChars[letter] + "", drawX, iy, this.lineHeight, this.barColorA, this.barColorB, 20);
                        letterX = drawX + letterWidth;
                        letterX += letterPadForCenter + letterWidth < letterSlotWidth ? letterSlotWidth - (letterPadForCenter + letterWidth) : 0;
                     }
                  } else {
                     drawShadowedText(g, this.currentMenu[itemIndex], 120, iy, this.lineHeight, this.barColorA, this.barColorB, 17);
                  }

                  // Selection arrows flank the chosen item only when no fade runs, the menu has
                  // more than one item, and it is neither name entry nor a confirmation page.
                  if (itemIndex == this.menuIndex && !this.entering && this.currentMenu.length > 1 && this.state != 7 && !this.inSubMenu) {
                     this.arrowImages[0].draw(g, 120 - (textWidth >> 1) - 2 - this.arrowImages[0].width, iy + (smallFontBaseline >> 1) - (this.arrowImages[0].height >> 1) + 1);
                     this.arrowImages[1].draw(g, 120 + (textWidth >> 1) + 2, iy + (smallFontBaseline >> 1) - (this.arrowImages[1].height >> 1) + 1);
                  }

                  ++itemIndex;
               }
               break;
            }

            // Text page: lines are drawn in `fadeLevel`, one `lineSpacing` apart, starting under
            // the title box.
            g.setClip(0, 0, 240, 320);
            setGraphicsColor(g, this.fadeLevel);
            g.setFont(smallFont);
            int lineIndex = this.lineScroll;
            int ly = this.listY + (this.borderImages[0].height << 1) + this.lineHeight + 3;

            for(int i = 0; i < this.visibleLines; ++i) {
               ly += lineSpacing;
               g.drawString(this.wrappedLines[lineIndex], 120, ly, 17);
               ++lineIndex;
            }
            break;
         }
         case 4:
            this.drawGame(g);
            break;
         case 5:
         case 6:
            try {
               setGraphicsColor(g, 0);
               g.fillRect(0, 0, 240, 320);
               if (this.state == 5) {
                  this.drawMenuItems(g, this.scrollY, this.introImage.height);
                  if ((frameCount & 4) != 0) {
                     // Blinking triangle in the soft-key corner; `leftHanded` moves it to the
                     // right side.
                     drawTriangle(g, this.leftHanded ? 232 : 5, 306, 8, 1);
                  }
               }

               this.drawLogo(g);
               // `showMarkerA` turns the whole frame white during the state 6 flash.
               if (this.state == 6 && this.showMarkerA) {
                  setGraphicsColor(g, 16777215);
                  g.fillRect(0, 0, 240, 320);
               }
            } catch (Exception e) {
            }
            break;
         default:
            break;
         }

         // Soft-key icons show in menus and on session screens 7, 8, 11 and 12. In left-handed
         // mode each side shows the other key's visibility and timer.
         if ((!this.leftHanded && this.softKeyLeftVisible || this.leftHanded && this.softKeyRightVisible) && (this.session == null || this.inGameMenuOpen || this.session.screenId == 8 || this.session.screenId == 7 || this.session.screenId == 12 || this.session.screenId == 11)) {
            // Over the in-game panel, the icons sit on the panel's bottom edge rather than the
            // screen's.
            int baseY = this.inGameMenuOpen && this.panelHeight != 320 ? 160 + (this.panelHeight >> 1) - this.tooltipBase.height - 1 : this.softY;
            this.tooltipBase.draw(g, this.leftSoftX, baseY);
            this.tooltips[this.leftHanded ? 1 : 0].draw(g, this.leftSoftX + 6, baseY + 18);
            if (!this.leftHanded && this.leftKeyTimer > 1 || this.leftHanded && this.rightKeyTimer > 1) {
               this.selectionMarker.draw(g, this.leftSoftX + 6, baseY + 5);
            }
         }

         if ((!this.leftHanded && this.softKeyRightVisible || this.leftHanded && this.softKeyLeftVisible) && (this.session == null || this.inGameMenuOpen || this.session.screenId == 8 || this.session.screenId == 7 || this.session.screenId == 12 || this.session.screenId == 11)) {
            int baseY = this.inGameMenuOpen && this.panelHeight != 320 ? 160 + (this.panelHeight >> 1) - this.tooltipBase.height - 1 : this.softY;
            this.tooltipBase.draw(g, this.rightSoftX, baseY);
            this.tooltips[this.leftHanded ? 0 : 1].draw(g, this.rightSoftX + 6, baseY + 18);
            if (!this.leftHanded && this.rightKeyTimer > 1 || this.leftHanded && this.leftKeyTimer > 1) {
               this.selectionMarker.draw(g, this.rightSoftX + 6, baseY + 5);
            }
         }

         this.painting = false;
         return;
      }

      // Busy screen shown while loading or submitting.
      setGraphicsColor(g, 0);
      g.fillRect(0, 0, 240, 320);
      this.drawPageDots(g);
      setGraphicsColor(g, 16777215);
      this.drawTitledMenu(g, this.pendingText, this.titleY);
      this.painting = false;
   }

   /**
    * Two-tone text: the whole line in the shadow colour, then only its top quarter redrawn in
    * highlight. The clip is reset to full screen afterwards.
    */
   private static void drawShadowedText(Graphics g, String text, int x, int y, int lineHeight, int shadow, int highlight, int anchor) {
      g.setFont(smallFont);
      setGraphicsColor(g, shadow);
      g.setClip(0, y, 240, lineHeight);
      g.drawString(text, x, y, anchor);
      g.setClip(0, y, 240, lineHeight / 4);
      setGraphicsColor(g, highlight);
      g.drawString(text, x, y, anchor);
      g.setClip(0, 0, 240, 320);
   }

   public final void commandAction(Command command, Displayable displayable) {
   }

   /**
    * One-shot test: when the key's bit is pending, all pending presses are cleared, so one consume
    * acts on at most one key.
    */
   public static boolean consumeKey(int key) {
      if ((pressedKeys & key) != 0) {
         pressedKeys = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Consumes any pending press at all.
    */
   private static boolean consumeFire() {
      if (pressedKeys != 0) {
         pressedKeys = 0;
         return true;
      } else {
         return false;
      }
   }

   public static void clearKeys() {
      pressedKeys = 0;
      heldKeys = 0;
   }

   /**
    * Ignores a new key while two or more are already held. In left-handed mode the soft keys are
    * swapped, and the matching marker timer is set to 5 for visual feedback. Each press sets both
    * the held and the one-shot mask.
    */
   public final void keyPressed(int key) {
      int count = 0;

      // Counts held bits 0 to 16.
      for(int i = 0; i < 17; ++i) {
         if ((heldKeys & 1 << i) != 0) {
            ++count;
         }

         if (count >= 2) {
            return;
         }
      }

      if ((key = this.toGameKey(key)) == 128) {
         if (!this.leftHanded) {
            this.leftKeyTimer = 5;
         } else {
            key = 256;
            this.rightKeyTimer = 5;
         }
      } else if (key == 256) {
         if (this.leftHanded) {
            key = 128;
            this.leftKeyTimer = 5;
         } else {
            this.rightKeyTimer = 5;
         }
      }

      heldKeys |= key;
      pressedKeys |= key;
   }

   public final void keyReleased(int key) {
      // Release clears only the held bit; a pending press stays until it is consumed or cleared.
      heldKeys &= ~this.toGameKey(key);
   }

   /**
    * Touches in the bottom corners, within 20 px of a side and below y 280, become presses of raw
    * key codes -6 and -7.
    */
   public final void pointerPressed(int px, int py) {
      if (px < 20 && py > 280) {
         this.keyPressed(-6);
      } else if (px > 220 && py > 280) {
         this.keyPressed(-7);
      }

   }

   public final void pointerReleased(int px, int py) {
      if (px < 20 && py > 280) {
         this.keyReleased(-6);
      } else if (px > 220 && py > 280) {
         this.keyReleased(-7);
      }

   }

   /**
    * Draws a black copy one pixel right and down under a white copy, centred on x 120.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
      g.setFont(smallFont);
      setGraphicsColor(g, 0);
      g.drawString(text, 121, y + 1, anchor);
      setGraphicsColor(g, 16777215);
      g.drawString(text, 120, y, anchor);
   }

   /**
    * Keeps the low 24 bits as a signed value, since shifting left 8 and arithmetic-right 8
    * sign-extends bit 23, and returns 1 for zero or less. 5 gives 5; 0x800000 becomes -8388608 and
    * so 1; 0x1000005 becomes 5.
    */
   public static int clampPositive(int v) {
      int result;
      if ((result = v << 8 >> 8) <= 0) {
         result = 1;
      }

      return result;
   }

   /**
    * Builds the request body: an int type, the portal code, the game code, then name and value UTF
    * pairs. It hands the body to a new thread running this Runnable, which takes the upload branch
    * because `running` is already true. `requestOffset` marks where the masked part starts. Type 1
    * sends a player name and score, and type 2 asks for ten scores.
    */
   private void submitScore(int requestType, String gameCode, String portalCode, String playerName, String score) {
      try {
         this.requestBuffer = new ByteArrayOutputStream();
         this.requestStream = new DataOutputStream(this.requestBuffer);
         this.requestStream.writeInt(requestType);
         this.requestStream.writeUTF(portalCode);
         this.requestStream.writeUTF(gameCode);
         this.requestOffset = this.requestBuffer.size();
         switch(requestType) {
         case 1:
            this.requestStream.writeUTF("playerName");
            this.requestStream.writeUTF(playerName);
            this.requestStream.writeUTF("scoreGroup");
            this.requestStream.writeUTF("score");
            this.requestStream.writeUTF("score");
            this.requestStream.writeUTF(score);
            break;
         case 2:
            this.requestStream.writeUTF("ap-numReturnedScores");
            this.requestStream.writeUTF(String.valueOf(10));
            break;
         default:
            break;
         }

         // Reset before the thread starts, so the loop waits until this request sets it.
         uploadDone = false;
         (new Thread(this)).start();
         this.nextPage();
         if (requestType == 1) {
            // `uploadOk` records only that a type 1 request was started, not its reply.
            uploadOk = true;
         }
      } catch (Exception e) {
         if (requestType == 1) {
            uploadOk = false;
         }

      }

   }

   /**
    * Returns the first index whose score is strictly lower, or -1; only a score that ranks is kept
    * in `lastScore`. With 900, 500, 0, a score of 500 gets index 2.
    */
   public final int rankForScore(int score) {
      for(int i = 0; i < this.scores.length; ++i) {
         if (score > this.scores[i]) {
            lastScore = score;
            return i;
         }
      }

      return -1;
   }

   /**
    * Reads from the JAR through the MIDlet's class.
    */
   public static InputStream openResource(String path) {
      return midlet.getClass().getResourceAsStream(path);
   }

   /**
    * Opens an archive and reads its index: a short data offset, a short entry count, then for each
    * entry a UTF name, an int offset relative to the data and a short size. Offsets are stored
    * absolute by adding the data offset. Opening the file that is already current does nothing,
    * even if its stream was closed without cleanup.
    */
   public static void openResourceFile(String filename) {
      try {
         if (currentResource.equals(filename)) {
            return;
         }

         closeResourceFile(true);
         currentResource = filename;
         short dataOffset = (resStream = new DataInputStream(openResource(currentResource))).readShort();
         resNames = new String[resStream.readShort()];
         resOffsets = new int[resNames.length];
         resSizes = new int[resNames.length];

         for(int i = 0; i < resNames.length; ++i) {
            resNames[i] = resStream.readUTF();
            resOffsets[i] = resStream.readInt() + dataOffset;
            resSizes[i] = resStream.readShort();
         }

         // This position assumes the index ends exactly at the data offset.
         resHeaderSize = dataOffset;
      } catch (Exception e) {
      }
   }

   /**
    * Looks up an entry by exact name and reads its bytes. An entry ahead of the current position
    * is reached by skipping. One behind it, or any read on a closed stream, reopens the archive
    * and skips from its start. Returns null when the name is absent or a read fails.
    */
   public static byte[] readResource(String path) {
      if (instance.loading || instance.submitting) {
         instance.nextPage();
      }

      try {
         for(int i = 0; i < resNames.length; ++i) {
            if (path.equals(resNames[i])) {
               if (resStream != null && resHeaderSize <= resOffsets[i]) {
                  if (resHeaderSize <= resOffsets[i]) {
                     resStream.skip(resOffsets[i] - resHeaderSize);
                  }
               } else {
                  closeResourceFile(false);
                  resStream = new DataInputStream(openResource(currentResource));
                  resStream.skipBytes(resOffsets[i]);
               }

               byte[] data = new byte[resSizes[i]];
               resStream.readFully(data);
               // Position after this read, so entries read in archive order never reopen the file.
               resHeaderSize = resOffsets[i] + resSizes[i];
               return data;
            }
         }
      } catch (Exception e) {
      }

      return null;
   }

   /**
    * Cleanup true also forgets the file name and index. False closes only the stream and keeps the
    * index, so `readResource` can reopen the same archive on demand.
    */
   public static void closeResourceFile(boolean cleanup) {
      if (resStream != null) {
         if (cleanup) {
            currentResource = "";
            resNames = null;
            resOffsets = null;
            resSizes = null;
         }

         try {
            resStream.close();
            resStream = null;
         } catch (Exception e) {
         }

         System.gc();
      }

   }

   /**
    * Record 1 holds the two settings flags. Record 2 holds the upload flag, last score, both last
    * names and the ten table entries. Record 3 holds the slots: a long save time each, followed,
    * only when it is not -1, by an int level and the player and partner stats from Battler.load.
    * Returns true only when the store has records and every read succeeds.
    */
   private boolean loadRecords(String recordStoreName) {
      boolean result = false;

      try {
         RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
         if (rs.getNumRecords() > 0) {
            byte[] recordData = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
            DataInputStream dis = new DataInputStream(bais);
            setOption(0, dis.readBoolean());
            setOption(1, dis.readBoolean());
            dis.close();
            bais.close();
            if (rs.getNumRecords() > 1) {
               recordData = rs.getRecord(2);
               bais = new ByteArrayInputStream(recordData);
               dis = new DataInputStream(bais);
               uploadOk = dis.readBoolean();
               lastScore = dis.readInt();
               lastNameSubmitted = dis.readUTF();
               lastName = dis.readUTF();

               for(int i = 0; i < 10; ++i) {
                  this.scores[i] = dis.readInt();
                  this.playerNames[i] = dis.readUTF();
               }
            }

            if (rs.getNumRecords() > 2) {
               recordData = rs.getRecord(3);
               bais = new ByteArrayInputStream(recordData);
               dis = new DataInputStream(bais);

               for(int i = 0; i < this.slotTimes.length; ++i) {
                  this.slotTimes[i] = dis.readLong();
                  if (this.slotTimes[i] != -1L) {
                     this.slotLevels[i] = (byte)dis.readInt();
                     this.slotPlayerStats[i] = Battler.load(dis);
                     this.slotPartnerStats[i] = Battler.load(dis);
                     this.slotUsed[i] = true;
                  }
               }
            }

            dis.close();
            bais.close();
            result = true;
         }

         rs.closeRecordStore();
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Writes the same three-record layout, replacing records by id when present and appending
    * otherwise, so ids 1 to 3 keep their roles. The slot record is written only with
    * `saveGameData`. Returns false on any exception.
    */
   public final boolean saveRecords(String recordStoreName, boolean saveGameData) {
      long startTime = System.currentTimeMillis();

      try {
         RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
         ByteArrayOutputStream settingsBytes = new ByteArrayOutputStream();
         DataOutputStream settingsOut = new DataOutputStream(settingsBytes);
         settingsOut.writeBoolean(musicEnabled);
         settingsOut.writeBoolean(sfxEnabled);
         byte[] data = settingsBytes.toByteArray();
         settingsOut.close();
         settingsBytes.close();
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
         } else {
            rs.addRecord(data, 0, data.length);
         }

         ByteArrayOutputStream scoreBytes = new ByteArrayOutputStream();
         DataOutputStream scoreOut = new DataOutputStream(scoreBytes);
         scoreOut.writeBoolean(uploadOk);
         scoreOut.writeInt(lastScore);
         scoreOut.writeUTF(lastNameSubmitted);
         scoreOut.writeUTF(lastName);

         for(int i = 0; i < 10; ++i) {
            scoreOut.writeInt(this.scores[i]);
            scoreOut.writeUTF(this.playerNames[i]);
         }

         data = scoreBytes.toByteArray();
         scoreOut.close();
         scoreBytes.close();
         if (rs.getNumRecords() > 1) {
            rs.setRecord(2, data, 0, data.length);
         } else {
            rs.addRecord(data, 0, data.length);
         }

         if (saveGameData) {
            ByteArrayOutputStream slotBytes = new ByteArrayOutputStream();
            DataOutputStream slotOut = new DataOutputStream(slotBytes);

            for(int i = 0; i < this.slotTimes.length; ++i) {
               slotOut.writeLong(this.slotTimes[i]);
               if (this.slotUsed[i]) {
                  // The slot in play is written from the live session, whose stats also refresh
                  // the cache.
                  if (i == this.selectedSlot && this.session != null && saveGameData) {
                     slotOut.writeInt(this.session.levelIndex);
                     this.slotLevels[this.selectedSlot] = this.session.levelIndex;
                     this.slotPlayerStats[this.selectedSlot] = this.session.playerBattler.save(slotOut);
                     this.slotPartnerStats[this.selectedSlot] = this.session.partnerBattler.save(slotOut);
                  } else {
                     slotOut.writeInt(this.slotLevels[i]);

                     for(int j = 0; j < this.slotPlayerStats[i].length; ++j) {
                        slotOut.writeInt(this.slotPlayerStats[i][j]);
                     }

                     for(int j = 0; j < this.slotPartnerStats[i].length; ++j) {
                        slotOut.writeInt(this.slotPartnerStats[i][j]);
                     }
                  }
               }
            }

            data = slotBytes.toByteArray();
            slotOut.close();
            slotBytes.close();
            if (rs.getNumRecords() > 2) {
               rs.setRecord(3, data, 0, data.length);
            } else {
               rs.addRecord(data, 0, data.length);
            }
         }

         rs.closeRecordStore();
         long elapsed;
         if ((elapsed = System.currentTimeMillis() - startTime) < 0L) {
            Thread.sleep(0L - elapsed);
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Rewrites record 1 only, leaving scores and slots alone.
    */
   private static boolean saveSettings(String recordStoreName) {
      long startTime = System.currentTimeMillis();

      try {
         RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
         ByteArrayOutputStream settingsBytes = new ByteArrayOutputStream();
         DataOutputStream settingsOut = new DataOutputStream(settingsBytes);
         settingsOut.writeBoolean(musicEnabled);
         settingsOut.writeBoolean(sfxEnabled);
         byte[] data = settingsBytes.toByteArray();
         settingsOut.close();
         settingsBytes.close();
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
         } else {
            rs.addRecord(data, 0, data.length);
         }

         rs.closeRecordStore();
         long elapsed;
         if ((elapsed = System.currentTimeMillis() - startTime) < 0L) {
            Thread.sleep(0L - elapsed);
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Greedy wrapper. From each line start it adds one break unit at a time, a word with its
    * trailing space or a single wide character, until the trimmed text would exceed `lineWidth`,
    * and then keeps the previous fit. A first unit that is already too wide is cut to the longest
    * prefix that fits. A newline ends the line and is skipped.
    */
   protected static String[] wrapText(String text, int lineWidth, Font charset) {
      Vector result = new Vector();
      int start = 0;
      int len = text.length();
      String trimmedSubstring = null;

      while(true) {
         int end = start;
         int newlineIndex = text.indexOf('\n', start);

         while(true) {
            int prevEnd = end;
            String prevTrimmed = trimmedSubstring;
            end = findLineBreak(text, end);
            // A newline before the next break point ends the line there.
            if (newlineIndex > -1 && newlineIndex < end) {
               end = newlineIndex;
            }

            trimmedSubstring = text.substring(start, end).trim();
            if (charset.stringWidth(trimmedSubstring) > lineWidth) {
               // When even the first unit is too wide, shorter prefixes are tried; if none fits,
               // the whole unit stays on the line.
               if (prevEnd == start) {
                  for(int i = trimmedSubstring.length() - 1; i > 0; --i) {
                     String candidate = trimmedSubstring.substring(0, i);
                     if (charset.stringWidth(candidate) <= lineWidth) {
                        end = prevEnd + i;
                        trimmedSubstring = candidate;
                        break;
                     }
                  }
               } else {
                  end = prevEnd;
                  trimmedSubstring = prevTrimmed;
               }
            } else if (end == newlineIndex) {
               // Steps over the newline so that it does not start the next line.
               ++end;
            } else if (end < len) {
               // The line still fits and text remains, so the next unit is tried.
               continue;
            }

            result.addElement(trimmedSubstring);
            start = end;
            if (end >= len) {
               String[] lines = new String[result.size()];
               result.copyInto(lines);
               return lines;
            }
            break;
         }
      }
   }

   /**
    * Returns the end of the next break unit. That is one past a wide character at `start`;
    * otherwise just past the next space, or the text end, cut short at the first wide character
    * inside.
    */
   private static int findLineBreak(String text, int start) {
      if (isWideChar(text.charAt(start))) {
         return start + 1;
      }

      int nextSpace;
      while((nextSpace = text.indexOf(' ', start)) == 0) {
         ++start;
      }

      int end = nextSpace == -1 ? text.length() : nextSpace + 1;

      for(int i = start + 1; i < end; ++i) {
         if (isWideChar(text.charAt(i))) {
            return i;
         }
      }

      return end;
   }

   /**
    * Characters that may break anywhere: U+2E80 to U+ABFF, the CJK compatibility ideographs U+F900
    * to U+FAFF, and the fullwidth forms U+FF00 to U+FFDF.
    */
   private static boolean isWideChar(int ch) {
      return ch >= 11904 && ch < 44032 || ch >= '\uf900' && ch < '\ufb00' || ch >= '\uff00' && ch < '\uffe0';
   }

   static {
      // `lastName` starts as `strings[33]`, the name offered first in the editor. The splash flag
      // starts true, so the first canvas shows the splash.
      redrawRequested = false;
      random = new Random();
      currentResource = "";
      lastName = Main.strings[33];
      lastNameSubmitted = "";
      uploadOk = true;
      splashShowing = true;
   }
}
