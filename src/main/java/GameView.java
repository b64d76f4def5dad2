/*
 * Full-screen canvas that runs the whole game. Its own thread repaints about every 80 ms, and each
 * paint steps a state machine in updateState through splash and loading, menus, play, pause,
 * results, game over, name entry and confirmation screens. During play, updateWorld streams scene
 * actors in and out, updates them, sorts them by ground line and renders them over a ring-buffered
 * tile map, then draws the HUD, letterbox bars and a three-slot message queue. Keys reach the game
 * as bit masks that keyPressed and keyReleased collect and updateKeys latches once per frame, and
 * nearly all state is static and shared with Actor, Players and Chaser.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameView extends FullCanvas
   implements Runnable, PlayerListener
{
   /**
    * While false, updateWorld only updates actors of type 10 (and the script actor), the camera
    * stops following and letterbox bars close in; messages of kind 10 and above, cutscenes and
    * dying clear it.
    */
   public static boolean worldActive = true;
   /**
    * Level index; 9 is handled apart from the rest: it cannot be paused, has no HUD or checkpoint,
    * and leaves for the score table when its script ends or a key is pressed.
    */
   public static byte level;
   /**
    * General counter whose meaning depends on state: wipe width, game-over reveal step, help page,
    * name-entry blink phase, or frames spent in level 9.
    */
   public static int stateTimer;
   public static byte[] sceneData;
   /**
    * 0 means no bars; 1 to 5 close the cutscene bars and push the HUD down, and while the player
    * dies it keeps climbing to 40 before game over.
    */
   public static int letterboxStep;
   /**
    * Holds letterboxStep while the pause menu is shown, because the pause screen zeroes it so the
    * HUD draws unshifted.
    */
   public static int savedLetterboxStep;
   /**
    * Actor running the current script; while it is set, messages are only drawn when messageDirty
    * is set and a skip press can end its route.
    */
   public static Actor scriptActor;
   /**
    * Per-level script byte arrays read after the scene data in loadLevel and dropped by
    * resetLevel.
    */
   public static byte[][] scripts;
   public static int scriptCount;
   /**
    * Frames of shake left; updateWorld offsets the camera by an alternating amount and restores it
    * after drawing.
    */
   public static int cameraShakeX;
   public static int cameraShakeY;
   /**
    * Owning MIDlet; used for the app property lookup and for destroyApp when the loop ends.
    */
   public static BIA midlet;
   /**
    * Cleared by the exit state or a confirmed exit, which ends the run loop.
    */
   private static boolean running = true;
   public static int frameCounter;
   public static long lastFrameTime; // used to restrict to 12 frames per second
   public static Graphics graphics;
   public static DirectGraphics directGraphics;
   /**
    * Current screen id handled by the switch in updateState.
    */
   public static byte state;
   /**
    * State of the previous paint, compared to detect a change and force a redraw.
    */
   public static byte lastState;
   /**
    * Screen to return to from options, help, about or a cancelled confirmation.
    */
   private static byte returnState;
   /**
    * State entered when the confirmation screen is accepted.
    */
   private static byte confirmState;
   /**
    * Y of the about text; moved in 120 px pages, the height of its clip area.
    */
   private static int aboutTextY = 41;
   static byte mainMenuItem;
   static byte pauseMenuItem;
   static byte gameOverItem;
   static byte optionsItem;
   static boolean soundEnabled = true;
   static boolean hintsEnabled = true;
   static boolean gameOver;
   static boolean playerDying;
   /**
    * True on frames where the state changed or a key was pressed; static screens skip drawing when
    * it is false.
    */
   static boolean needsRedraw;
   /**
    * Game overs since the level began; from the second one the game over screen offers easy mode.
    */
   public static byte retryCount;
   public static boolean easyMode;
   public static boolean blinkNewScore = false;
   /**
    * Main-menu position that is skipped on level 0 or 9, where the menu has six entries instead of
    * seven.
    */
   private static int hiddenMenuItem = 1;
   private static String loadingText;
   public static Image monternetLogo = null;
   public static Image kongzhongLogo = null;
   /**
    * Low byte counts down frames showing the cheat label; bit 8 is toggled by cheat 0.
    */
   public static int cheatNotice = 0;
   private static boolean cheatInput;
   /**
    * Toggled per cheat code; cheats 1 and 2 clear their own flag after acting once.
    */
   private static boolean[] cheatsActive = {false, false, false, false};
   /**
    * Each row is three key bits from keyToBit; the first row is key codes 49, 42, 49, and the
    * others use 51, 55 or 57 around 42.
    */
   private int[][] cheatCodes = {{256, 262144, 256}, {1024, 262144, 1024}, {16384, 262144, 16384}, {65536, 262144, 65536}};
   private int cheatCodeCount = cheatCodes.length;
   /**
    * Row of cheatCodes being matched, or -1 before the first key after the start key.
    */
   private static int cheatIndex = -1;
   /**
    * Position in the chosen row that the next press must match.
    */
   private static int cheatStep = 0;
   /**
    * While set, updateWorld opens the black wipe a little each frame.
    */
   private static boolean openingWipe;
   /**
    * Palette index per level for the tile image built into slot 26.
    */
   public static final int[] levelPalettes = {0, 0, 1, 1, 3, 1, 2, 3, 4, 2};
   public static int stepCounter;
   private static String dialogText;
   private static int menuAnimDir;
   private static Image okImage = null;
   static byte selectedLevel;
   /**
    * Number shown after the level caption on the start and results screens, indexed by level 0 to
    * 8.
    */
   private static final byte[] levelRanks = {1, 1, 1, 1, 2, 2, 2, 3, 3};
   private static int bonusStep;
   private static boolean rankUp;
   /**
    * Frame data of anim 31, reused as the main font's glyph table: four bytes per glyph, the width
    * at offset 2.
    */
   private static byte[] charWidths;
   /**
    * Same layout from anim 32, for the numeric font covering '+' to '>'.
    */
   private static byte[] charWidthsAlt;
   /**
    * Maps characters 191 to 255 to main-font glyph indices; 30 is added before use.
    */
   private static final byte[] accentMap = {64, 65, 66, 67, 2, 68, 2, 2, 69, 70, 71, 72, 73, 74, 75, 76, 77, 5, 78, 79, 80, 81, 16, 82, 57, 16, 83, 84, 85, 86, 26, 17, 52, 65, 66, 67, 34, 68, 34, 34, 69, 70, 71, 72, 73, 74, 75, 76, 77, 37, 78, 79, 80, 81, 48, 82, -16, 48, 83, 84, 85, 86, 58, 49, 58};
   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Color for system-font text; -1 gives white because setColor ignores the top byte.
    */
   public static int textColor = -1;
   /**
    * 0 shows the intro page; 1 to 10 scroll through the about text.
    */
   public static int aboutPage = 0;
   private static int eraseParagraphY;
   private static boolean eraseParagraph;
   /**
    * 3 clears and redraws the whole HUD strip; updateHud takes 2 off when it clears the strip and
    * then, at 1, redraws the weapon panel.
    */
   public static int hudRedraw;
   /**
    * Health last drawn; -1 forces the health bar to redraw.
    */
   private static int lastHealth;
   /**
    * Weapon last drawn; resetGame sets -1 so the next HUD update treats the weapon as changed.
    */
   private static byte weaponType;
   /**
    * Frames spent with no clips and no rounds, up to the 40 that trigger a refill.
    */
   private static int ammoRefillTimer;
   /**
    * Packed ammo for the HUD: low 9 bits are rounds, the bits above hold the clip count plus one.
    */
   public static int ammoDisplay;
   public static int lastAmmoDisplay;
   /**
    * Frames of hit flash; during level loading the same field briefly holds the progress bar's y.
    */
   public static int hitFlash;
   public static int lastGrenades;
   public static int lastScore;
   /**
    * Frames left of the ammo blink; odd pairs of frames blank the ammo digits.
    */
   public static int ammoBlink;
   /**
    * Shared actor used for combo pop-ups, the level-clear animation and the rank badge effects.
    */
   public static Actor overlayActor;
   public static int borderColor;
   /**
    * Frames of border flash; odd values draw the border in borderColor.
    */
   public static int borderFlash;
   /**
    * Number of sound slots read from the sound pack.
    */
   private static int soundCount = 10;
   private static Player[] players;
   /**
    * Index of the song whose player was last loaded, or -1 after it stopped or failed.
    */
   private static int currentPlayer;
   /**
    * Index of the song last started, used by stopSound and resumeSound.
    */
   private static int playingSong;
   /**
    * Set by hideNotify when music was playing, so showNotify restarts it.
    */
   private static boolean resumePlaying;
   /**
    * Copies of each song's MIDI bytes, used to rebuild a player after stopSound closes it.
    */
   private static byte[][] songData = new byte[9][];
   /**
    * First sceneActorCount slots belong to the scene records in sceneData and are filled lazily;
    * the 30 slots after them hold actors created at run time.
    */
   public static Actor[] entities;
   /**
    * Number of actors placed in drawList this frame.
    */
   public static short visibleCount;
   /**
    * Stops triggers and some messages from advancing while the world is frozen or the app is
    * hidden.
    */
   public static boolean paused;
   public static boolean lightningActive;
   /**
    * Start index in drawList of each type band, set while updateWorld fills the list.
    */
   public static short[] layerStarts = new short[7];
   /**
    * Type thresholds that split scene actors into layers; band 6 starts where the run-time actors
    * begin.
    */
   public static final byte[] layerThresholds = {0, 1, 2, 3, 4, 16, 127};
   /**
    * Two x,y screen positions where anim 24 frame 1 is drawn on levels below 7.
    */
   public static int[] markerPositions;
   /**
    * 88x160 off-screen image created for level 9; text calls with flag bit 0x100000 draw into it.
    */
   private static Image overlayImage;
   private static Graphics overlayGraphics;
   /**
    * Bitmap fonts; 0 is the main font and 1 the numeric font, built in loading step 12.
    */
   public static PixelSprite[] fonts = new PixelSprite[6];
   /**
    * Image slots filled by buildImage in loadLevel, indexed by slot number 2 to 5.
    */
   public static final byte[] tileImageSlots = {0, 0, 26, 27, 28, 29};
   /**
    * End-offset table of the pack opened last, kept until closeResource.
    */
   static byte[] indexTable;
   /**
    * Byte length of the entry opened last, or of an entry computed from indexTable.
    */
   static int chunkLength;
   /**
    * Eight raw packs read in loading steps 1 to 8; each is dropped once parsed.
    */
   static byte[][] resources;
   static ByteArrayInputStream currentStream;
   /**
    * Paths for image slots beyond those named in extraTexts; slot 31 takes the first one, which
    * becomes logoImage.
    */
   public static String[] imagePaths = {"/splash.png", "/bmap0.png", "/bmap1.png", "/bmap2.png", "/ending.png"};
   /**
    * Scratch space for readStreamShort.
    */
   static byte[] shortBuffer = new byte[4];
   public static String playerName;
   /**
    * First 132 strings of the string pack, indexed directly by number.
    */
   public static String[] texts;
   /**
    * Strings after the first 132, used as image paths for the low image slots.
    */
   public static String[] extraTexts;
   public static Anim[] anims;
   /**
    * Image slot n holds image id n + 132, the numbering used by loadImage and the map header.
    */
   public static Image[] images = new Image[36];
   public static Image logoImage;
   public static Image resultImage;
   /**
    * Palette-swappable PNG pieces from pack 0, assembled by buildImage.
    */
   public static byte[][] imageBlobs;
   /**
    * First map column held in the tile ring buffer; the results screen reuses it as the badge x.
    */
   private static int tileCol;
   private static int tileRow;
   /**
    * Last column and row held in the tile buffer.
    */
   private static int tileColEnd;
   private static int tileRowEnd;
   /**
    * Forces scrollMap to redraw the whole tile buffer on its next call.
    */
   public static boolean mapDirty;
   /**
    * Atlas used for cells without flag bit 5; tileAtlasAlt for cells with it.
    */
   public static Image tileAtlas;
   public static Image tileAtlasAlt;
   /**
    * Tiles per atlas row, used to find a tile's position from its index.
    */
   public static int atlasCols;
   /**
    * Two bytes per cell: a flag byte (bit 7 flips horizontally, bit 6 vertically, bit 5 picks the
    * alternate atlas, low 5 bits the terrain type) then the tile index.
    */
   public static byte[] mapData;
   public static int tilesetImageId;
   public static int tilesetAltImageId;
   public static int mapCols;
   public static int mapRows;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   /**
    * Map size in 8.8 fixed point, the format of actor and camera positions.
    */
   public static int mapLimitX;
   public static int mapLimitY;
   /**
    * 192x176 ring buffer holding 12x11 tiles around the camera.
    */
   private static Image tileBuffer;
   private static Graphics tileBufferGraphics;
   private static DirectGraphics tileBufferDirect;
   /**
    * 16x16 scratch image that receives one tile cut out of the atlas before it is copied with a
    * transform.
    */
   private static Image tileImage = Image.createImage(16, 16);
   private static Graphics tileGraphics = tileImage.getGraphics();
   /**
    * Actors to update and draw this frame, rebuilt and cleared by updateWorld; its top end briefly
    * holds players marked onTop.
    */
   static Actor[] drawList;
   public static int sceneActorCount;
   /**
    * Byte offset of each scene actor record in sceneData.
    */
   public static int[] actorOffsets;
   private static boolean[] switchFlags;
   /**
    * Frame counter for the results and final screens.
    */
   static int screenTimer;
   /**
    * Messages waiting in the three-slot ring that starts at messageHead.
    */
   public static byte activeMessageCount;
   /**
    * Frames the head message has been shown; it is dropped at 80, or at 10 when another waits.
    */
   public static byte messageTimer;
   protected static byte messageHead;
   protected static String[] messageQueue = new String[3];
   protected static byte[] messageKinds = new byte[3];
   /**
    * Text of the active kind-17 message, which stays until a key in focusMessageKeys is pressed.
    */
   public static String focusMessage;
   public static int focusMessageKeys;
   /**
    * Set when the message strip must be cleared and redrawn on the next call.
    */
   private static boolean messageDirty;
   /**
    * Anim and frame shown beside a kind-16 message, parsed from its first five characters.
    */
   private static int messageAnim;
   private static int messageFrame;
   private static String messageText;
   /**
    * Holds textColor while a caller draws in another color.
    */
   public static int savedTextColor;
   /**
    * Keys down now, built by updateKeys from presses and releases.
    */
   public static int heldKeys;
   /**
    * Keys pressed since the previous frame.
    */
   public static int pressedKeys;
   public static int releasedKeys;
   /**
    * Key code minus 50, so key '2' gives 0; indexes keyChars during name entry.
    */
   public static int lastKeyIndex = -1;
   /**
    * Filled from the key callbacks and moved into pressedKeys and releasedKeys once per frame.
    */
   public static int pendingPressed;
   public static int pendingReleased;
   static RecordStore recordStore = null;
   public static byte playerScoreSlot;
   /**
    * Seven rows of 10 bytes (a big-endian 4-byte score and six name characters) plus byte 70, the
    * row of the latest entry, where 7 means none.
    */
   static byte[] scoreRecord = new byte[71];
   /**
    * Level, rank, big-endian 4-byte score and six name characters.
    */
   static byte[] levelRecord = new byte[12];
   /**
    * Checkpoint: 4-byte score, target index, weapon type, and rank with ammo flags in bits 6 and
    * 5.
    */
   static byte[] stateRecord = new byte[7];
   /**
    * Copy of sceneData taken at the checkpoint, restored when the level is retried.
    */
   static byte[] entitiesBackup;
   /**
    * Name being typed; '\0' marks unused positions.
    */
   private static char[] nameChars = new char[6];
   private static char[] nameDisplay = new char[6];
   /**
    * Position in nameChars being edited, from 0 to 5.
    */
   private static int nameCursor;
   private static long timerStart = 0L;
   public static int lastNameKey = 0;
   private static boolean nameEdited = false;
   /**
    * First letter of each multi-tap key from '2' to '9'; '[' follows 'Z' so the last key can wrap.
    */
   private static final char[] keyChars = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};

   /**
    * Showing the canvas and starting its thread begins the frame loop at once.
    */
   public GameView(BIA app)
   {
      midlet = app;
      Display.getDisplay(midlet).setCurrent(this);
      new Thread(this).start();
   }

   /**
    * Each pass records the start time, repaints and waits in serviceRepaints until paint has run,
    * then yields until 80 ms have passed; when running is cleared the loop ends and the MIDlet is
    * destroyed.
    */
   public final void run()
   {
      while (running) {
         lastFrameTime = System.currentTimeMillis();
         Thread.yield();
         repaint();
         serviceRepaints();
         do
            Thread.yield();
         while (System.currentTimeMillis() < lastFrameTime + 80L);
      }

      midlet.destroyApp(true);
      midlet = null;
   }

   /**
    * One game frame: state logic and drawing first, then the key latch for the next frame.
    */
   public final void paint(Graphics g)
   {
      if (lastState != state || pressedKeys != 0) {
         lastState = state;
         needsRedraw = true;
      }
      graphics = g;
      directGraphics = DirectUtils.getDirectGraphics(graphics);
      updateState();
      // A moved menu cursor keeps needsRedraw set one more frame, so the cursor drawn offset by
      // menuAnimDir is redrawn at rest on the next frame.
      if (menuAnimDir != 0)
         menuAnimDir = 0;
      else
         needsRedraw = false;
      // A pressed or held key in the focus message's mask dismisses it and resumes the world; that
      // frame skips updateKeys, so pressedKeys keeps its value for one more frame and new presses
      // stay pending.
      if (4 == state && 0 != ((pressedKeys | heldKeys) & focusMessageKeys)) {
         focusMessageKeys = 0;
         focusMessage = null;
         messageTimer = 80;
         paused = false;
         worldActive = true;
      } else {
         updateKeys();
      }
      frameCounter++;
   }

   /**
    * Resets the clip to exactly the rectangle; nearly every draw call goes through it first.
    */
   public static void setClipRect(Graphics g, int x, int y, int width, int height)
   {
      g.setClip(x, y, width, height);
      g.clipRect(x, y, width, height);
   }

   /**
    * One switch case per screen, each drawing and reading pressedKeys; screens move on by
    * assigning state, and the next paint sees the change and redraws.
    */
   private void updateState()
   {
      switch (state)
      {
      case 0:
         // Three images are loaded once; if that throws, the frame returns with stepCounter
         // unchanged and the load is tried again next frame.
         if (logoImage == null) {
            try {
               logoImage = Image.createImage("/gameloft.png");
               monternetLogo = Image.createImage("/monternet.png");
               kongzhongLogo = Image.createImage("/kongzhong.png");
            } catch (Exception e) {
               return;
            }
         }
         if (stepCounter == 0) {
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(monternetLogo, 88, 104, 3);
            timerStart = System.currentTimeMillis();
            stepCounter++;
            break;
         }
         // Each splash step waits on timerStart; the second image shows after 1 s and the title
         // after 3 s more.
         if (stepCounter == 1 && System.currentTimeMillis() - timerStart > 1000L) {
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(kongzhongLogo, 88, 104, 3);
            timerStart = System.currentTimeMillis();
            stepCounter++;
            break;
         }
         if (stepCounter == 2 && System.currentTimeMillis() - timerStart > 3000L) {
            clearScreen();
            setClipRect(graphics, 21, 88, 133, 32);
            graphics.drawImage(logoImage, 21, 47, 20);
            stepCounter++;
            break;
         }
         if (stepCounter >= 3 && stepCounter < 53) {
            // load one resource step per frame and draw the progress bar
            loadStep(stepCounter - 3);
            graphics.setColor(0xffffff);
            graphics.setColor(16089642);
            graphics.fillRect(62, 198, stepCounter - 1, 2);
            graphics.drawString("", 88, 195, 33);
            stepCounter++;
            break;
         }
         // Loading is done: the splash images are released and state 1 starts its timer from step
         // 1.
         if (stepCounter == 53) {
            state = 1;
            monternetLogo = null;
            kongzhongLogo = null;
            stepCounter = 1;
            timerStart = System.currentTimeMillis();
         }
         break;

      case 1:
         // A key press redraws the current step without advancing it; only the timeout draws and
         // moves to the next step.
         if (stepCounter == 1 && (System.currentTimeMillis() - timerStart > 1500L || needsRedraw)) {
            clearScreen();
            fonts[0].setPalette(0);
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawString("\u5176\u5b83\u540c\u540d\u7248\u672c\u5728", 88, 84, 33);
            graphics.drawString("PC  XBOX \u548c PLAYSTATION 2", 88, 109, 33);
            graphics.drawString("\u7b49\u673a\u578b\u4e0a\u63a8\u51fa", 88, 134, 33);
            if (!needsRedraw) {
               stepCounter++;
               timerStart = System.currentTimeMillis();
            }
            break;
         }
         if (stepCounter == 2 && (System.currentTimeMillis() - timerStart > 2000L || needsRedraw)) {
            clearScreen();
            setClipRect(graphics, 17, 43, 41, 41);
            graphics.drawImage(logoImage, 17, 43, 20);
            setClipRect(graphics, 58, 59, 102, 11);
            graphics.drawImage(logoImage, 16, 59, 20);
            setClipRect(graphics, 0, 0, 176, 208);
            fonts[0].setPalette(0);
            drawFontText(texts[27], 0, 99, 176, 512);
            setClipRect(graphics, 37, 124, 102, 28);
            graphics.drawImage(logoImage, -4, 113, 20);
            if (!needsRedraw) {
               stepCounter++;
               timerStart = System.currentTimeMillis();
            }
            break;
         }
         if (stepCounter == 3 && System.currentTimeMillis() - timerStart > 2000L) {
            logoImage = null;
            state = 2;
            stepCounter = 0;
         }
         break;

      case 2:
         // && binds tighter than ||, so step 0 always draws, and step 1 draws again only on a
         // redraw.
         if (stepCounter == 0 || stepCounter == 1 && needsRedraw) {
            clearScreen();
            graphics.setClip(0, 0, 176, 208);
            drawSystemText(texts[26], 10, 9, 176, 512);
            if (!needsRedraw) {
               stepCounter++;
               timerStart = System.currentTimeMillis();
            }
         } else if (stepCounter == 1 && System.currentTimeMillis() - timerStart > 2000L) {
            clearScreen();
            graphics.setFont(smallFont);
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0xffffff);
            graphics.drawString("Acme\u4ee5\u53caAcme\u5546\u6807", 88, 84, 33);
            graphics.drawString("", 88, 104, 33);
            graphics.drawString("\u4ee5\u53ca\u5176\u4ed6\u56fd\u5bb6\u7684", 88, 124, 33);
            graphics.drawString("", 88, 144, 33);
            timerStart = System.currentTimeMillis();
            stepCounter++;
         } else if (stepCounter == 2 && System.currentTimeMillis() - timerStart > 2000L) {
            stepCounter++;
         } else if (stepCounter == 3 || stepCounter > 2 && needsRedraw) {
            fonts[0].setPalette(0);
            clearScreen();
            drawSystemText(texts[58], 5, 75, 176, 512);
            if (!needsRedraw)
               stepCounter++;
         } else if (stepCounter == 4) {
            if (logoImage == null) {
               try {
                  logoImage = images[31];
               } catch (Exception e) {
                  return;
               }
            }
            stepCounter++;
         }
         // Separate from the chain above so the frame that reaches step 5 draws the soft keys at
         // once.
         if (stepCounter == 5) {
            drawSoftKeys(48, 49, null);
            if ((pressedKeys & 0x100000) == 0 && (pressedKeys & 0x200000) == 0)
               break;
            // Either soft key answers; bit 0x200000 (key codes -6 and 22) turns sound on, bit
            // 0x100000 (-7 and 21) turns it off.
            soundEnabled = (pressedKeys & 0x200000) != 0;
            stepCounter = 0;
            state = 19;
            loadScoreRecord(false);
            // Restores a saved name and level if no name is typed yet, which decides whether the
            // menu shows its hidden entry.
            loadLevelRecord(false, true);
            loadingText = texts[131];
         }
         break;

      case 3:
         if (okImage == null) {
            try {
               okImage = Image.createImage("/ok.png");
            } catch (Exception e) {}
         }
         if (logoImage == null) {
            try {
               logoImage = images[31];
            } catch (Exception e) {
               return;
            }
         }
         // Called every frame; playSound returns at once while this song is already playing.
         playSound(3);
         if (!needsRedraw)
            break;
         returnState = 3;
         // Six entries on levels 0 and 9, where hiddenMenuItem is skipped.
         mainMenuItem = cycleMenu(level != 0 && level != 9 ? (byte) 7 : (byte) 6, mainMenuItem);
         drawMainMenu();
         // 0x201010 is the right soft key, key '5' and the fire codes, the select keys used by
         // every menu.
         if ((pressedKeys & 0x201010) != 0) {
            stopSound(true);
            playSound(5);
            byte[] menuStates = {16, 18, 7, 5, 8, 6, 9};
            // With the hidden entry skipped, items at or past hiddenMenuItem map one further
            // along; on level 0 item 1 gives menuStates[2], state 7.
            state = level != 0 && level != 9 || mainMenuItem < hiddenMenuItem ? menuStates[mainMenuItem] : menuStates[mainMenuItem + 1];
            if (state == 16) {
               // New name entry starts with three letters filled and the cursor on the fourth
               // position.
               nameChars = new char[6];
               nameChars[0] = 'A';
               nameChars[1] = 'A';
               nameChars[2] = 'A';
               nameCursor = 3;
               break;
            }
            if (state == 18) {
               loadLevelRecord(false, true);
               break;
            }
            if (state == 8) {
               loadScoreRecord(false);
               break;
            }
            if (state == 6) {
               // Negative frame count and reset scroll start the about screen from its intro page.
               frameCounter = -6;
               aboutTextY = 41;
               aboutPage = 0;
               break;
            }
            if (state == 7) {
               stateTimer = 0;
               break;
            }
            if (state == 9) {
               returnState = 3;
               confirmState = state;
               state = 21;
            }
         }
         break;

      case 4:
         // The right soft key pauses play except on level 9.
         if ((pressedKeys & 0x200000) != 0 && level != 9) {
            stopSound(true);
            playSound(5);
            state = 11;
            pauseMenuItem = 0;
            // Applied on entering and again on leaving pause, so the stored frame moves by the
            // pause length: 100 at frame 500 becomes 400, then at frame 530 becomes 130.
            Actor.lastComboFrame = frameCounter - Actor.lastComboFrame;
         }
         updateWorld();
         // Set by updateWorld when the death sequence ends or is skipped.
         if (gameOver) {
            letterboxStep = 0;
            state = 10;
            stateTimer = 0;
            gameOverItem = 0;
            playSound(0);
         }
         if (level < 9)
            anims[29].drawFrame(5, 5, 200, false, false);
         break;

      case 5:
         if (!needsRedraw)
            break;
         optionsItem = cycleMenu((byte) 2, optionsItem);
         if ((pressedKeys & 0x201010) != 0) {
            stopSound(true);
            // Item 0 toggles sound, item 1 hints; turning sound off also stops the current song.
            if (optionsItem == 0) {
               soundEnabled = !soundEnabled;
               if (!soundEnabled) {
                  stopSound(true);
                  stopSound(true);
               }
            } else {
               hintsEnabled = !hintsEnabled;
            }
            playSound(5);
         } else if ((pressedKeys & 0x100000) != 0) {
            state = returnState;
            hudRedraw = 3;
         }
         drawOptions();
         break;

      case 6:
      {
         clearScreen();
         // The erase flags are reset before each frame's text is drawn.
         eraseParagraphY = 0;
         eraseParagraph = false;
         setClipRect(graphics, 0, 40, 176, 120);
         fonts[0].setPalette(0);
         int bottom = 0;
         if (aboutPage != 0)
            bottom = drawSystemText(texts[28], 5, aboutTextY, 176, 512) >> 16;
         if (aboutPage == 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
            drawSystemText(texts[32], 9, 30, 176, 256);
            drawSoftKeys(50, 53, texts[39]);
         }
         if (eraseParagraph) {
            graphics.setColor(0);
            graphics.fillRect(0, eraseParagraphY, 176, 28);
         }
         if (aboutPage != 0)
            drawSoftKeys(50, bottom <= 161 ? -1 : 53, texts[39]);
         fonts[0].setPalette(0);
         if (aboutPage > 0)
            anims[33].drawFrame(4, 88, 165, false, true);
         if (aboutPage < 10)
            anims[33].drawFrame(4, 88, 168, false, false);
         if ((pressedKeys & 0x100000) != 0) {
            state = returnState;
            aboutPage = 0;
            break;
         }
         // Forward is the right soft key, key '8' or down (0x8002); back is key '2' or up (0x201).
         if ((pressedKeys & 0x200000) == 0 && (pressedKeys & 0x8002) == 0) {
            if ((pressedKeys & 0x201) != 0) {
               // Going back scrolls down a page unless this returns to the intro page, which needs
               // no scroll.
               if (aboutPage > 0)
                  aboutPage--;
               if (aboutPage != 0)
                  aboutTextY += 120;
            }
            break;
         }
         // Forward scrolls only when text remains below; the page count still rises up to 10.
         if (aboutPage != 0 && bottom > 161)
            aboutTextY -= 120;
         if (aboutPage < 10)
            aboutPage++;
         break;
      }

      case 7:
         if (!needsRedraw)
            break;
         // stateTimer is the page of texts 29 to 31; forward and back keys match the about screen.
         if (((pressedKeys & 0x200000) != 0 || (pressedKeys & 0x8002) != 0) && stateTimer < 2)
            stateTimer++;
         if ((pressedKeys & 0x201) != 0 && stateTimer > 0)
            stateTimer--;
         clearScreen();
         setClipRect(graphics, 9, 29, 176, 208);
         drawSoftKeys(50, stateTimer == 2 ? -1 : 53, texts[36]);
         fonts[0].setPalette(0);
         drawSystemText(texts[29 + stateTimer], 9, 30, 176, 256);
         fonts[0].setPalette(0);
         if (stateTimer > 0)
            anims[33].drawFrame(4, 88, 180, false, true);
         if (stateTimer < 2)
            anims[33].drawFrame(4, 88, 183, false, false);
         if ((pressedKeys & 0x100000) != 0) {
            state = returnState;
            hudRedraw = 3;
            stateTimer = 0;
         }
         break;

      case 8:
      {
         // While the newest score blinks this screen redraws every frame.
         if (!needsRedraw && !blinkNewScore)
            break;
         String ranks = "";
         String names = "";
         String scores = "";
         fonts[0].setPalette(0);
         clearScreen();
         drawSoftKeys(50, -1, texts[107]);
         for (int i = 0; i < 7; i++) {
            // Rebuilds the big-endian 4-byte score of row i; the masks stop sign extension of each
            // byte.
            int score = scoreRecord[i * 10] << 24 & 0xff000000 | scoreRecord[i * 10 + 1] << 16 & 0xff0000
                  | scoreRecord[i * 10 + 2] << 8 & 0xff00 | scoreRecord[i * 10 + 3] & 0xff;
            // the newest entry blinks
            if (!blinkNewScore || i != playerScoreSlot || (System.currentTimeMillis() & 0x3ffL) < 512L) {
               for (int j = 4; j < 10; j++)
                  names += (char) scoreRecord[i * 10 + j];
               scores += String.valueOf(score);
               ranks += "" + String.valueOf(i + 1) + "";
            }
            // '^' ends each row, so the three columns are drawn as seven-line blocks side by side.
            names += "^";
            scores += "^";
            ranks += "^";
         }
         fonts[0].setPalette(0);
         drawSystemText(ranks, 13, 51, 176, 256);
         drawFontText(names, 62, 55, 176, 256);
         drawFontText(scores, 133, 55, 176, 256);
         fonts[0].setPalette(2);
         if ((pressedKeys & 0x100000) != 0) {
            blinkNewScore = false;
            stateTimer = 0;
            state = 19;
            resetLevel(true);
            hudRedraw = 3;
         }
         break;
      }

      case 9:
         running = false;
         break;

      case 10:
         // Once the menu is showing (timer 80), only frames with a key press or state change
         // redraw.
         if (!needsRedraw && stateTimer == 80)
            break;
         gameOver = false;
         returnState = 10;
         if (stateTimer == 80)
            gameOverItem = cycleMenu((byte) 3, gameOverItem);
         if ((pressedKeys & 0x201010) != 0) {
            // Before stateTimer 40, select only plays the click; it acts from 40.
            if (stateTimer >= 40)
               stopSound(true);
            playSound(5);
            if (stateTimer > 40) {
               // Timer 50 is the easy-mode offer; accepting it sets easyMode and restarts.
               if (stateTimer == 50)
                  easyMode = true;
               dialogText = null;
               // Item 0, or accepting easy mode, retries from the checkpoint; items 1 and 2 ask
               // before restarting the level or leaving to the menu.
               if (gameOverItem != 0 && stateTimer != 50) {
                  if (gameOverItem == 1) {
                     returnState = state;
                     confirmState = 18;
                     state = 21;
                     stateTimer = 0;
                  } else if (gameOverItem == 2) {
                     returnState = state;
                     confirmState = 19;
                     state = 21;
                  } else {
                     returnState = state;
                     confirmState = 9;
                     state = 21;
                  }
               } else {
                  resetGame();
               }
            } else if (stateTimer == 40) {
               needsRedraw = true;
               // First game over goes straight to the menu; from the second, unless easy mode is
               // on, the offer at 50 appears (retryCount 1 gives 80, 2 gives 50).
               stateTimer = !easyMode && ++retryCount > 1 ? 50 : 80;
            }
         } else if ((pressedKeys & 0x100000) != 0 && stateTimer == 50) {
            stateTimer = 80;
         }
         if (state == 10)
            drawGameOver();
         break;

      case 11:
         if (!needsRedraw)
            break;
         returnState = 11;
         if (letterboxStep != 0) {
            // Zeroing the bars while paused lets the pause screen draw the HUD unshifted.
            savedLetterboxStep = letterboxStep;
            letterboxStep = 0;
         }
         ammoBlink = 0;
         drawPauseMenu();
         pauseMenuItem = cycleMenu((byte) 6, pauseMenuItem);
         Actor.player.flashTime = frameCounter - Actor.randomRange(0, 15);
         if ((pressedKeys & 0x100000) != 0) {
            stopSound(true);
            messageDirty = true;
            state = 4;
            hudRedraw = 3;
            Actor.lastComboFrame = frameCounter - Actor.lastComboFrame;
            playSound(5);
            break;
         }
         if ((pressedKeys & 0x201010) != 0) {
            stopSound(true);
            stopSound(true);
            // Items map to play, options, help, restart level, main menu and exit; the last three
            // go through the confirmation screen.
            byte[] pauseStates = {4, 5, 7, 18, 19, 9};
            state = pauseStates[pauseMenuItem];
            if (18 != state && 9 != state && 19 != state) {
               if (state == 7)
                  stateTimer = 0;
            } else {
               returnState = 11;
               confirmState = state;
               state = 21;
            }
            if (pauseMenuItem == 0) {
               // Returning to play clears keys so the select press does not also act in the game.
               pressedKeys = 0;
               heldKeys = 0;
               messageDirty = true;
               hudRedraw = 3;
               Actor.lastComboFrame = frameCounter - Actor.lastComboFrame;
            }
            // The bars closed before pausing come back when a menu item is chosen.
            letterboxStep = savedLetterboxStep;
            savedLetterboxStep = 0;
            playSound(5);
         }
         break;

      case 12:
         // The tip text draws on the first two steps and on redraws; the bar below updates every
         // step.
         if (needsRedraw || stepCounter <= 1) {
            clearScreen();
            fonts[0].setPalette(0);
            drawSystemText(dialogText, 4, 30, 176, 256);
            needsRedraw = false;
         }
         if (stepCounter > 0) {
            setClipRect(graphics, 0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 100, 176, 208);
            // Maps steps 0 to 66 onto y 103 to 177; step 33 gives 33*74/66+103 = 140 and 50%.
            hitFlash = stepCounter * 74 / 66 + 103;
            anims[33].drawFrame(0, 88, hitFlash - 2, false, false);
            setClipRect(graphics, 0, 0, 176, 208);
            fonts[0].setPalette(4);
            drawSystemText(loadingText, 44, hitFlash, 176, 256);
            drawSystemText(stepCounter * 100 / 66 + "%", 10, hitFlash, 131, 768);
            hitFlash = 0;
         }
         loadLevel();
         // loadLevel sets stepCounter to -2 on its last step, so the increment leaves -1 when play
         // starts.
         stepCounter++;
         break;

      case 13:
         // On entry the clear animation is placed at pixel (88, 80) in 8.8 fixed point and the
         // world is frozen.
         if (stateTimer == 0 && overlayActor.action != 12) {
            overlayActor.posX = 22528;
            overlayActor.posY = 20480;
            overlayActor.setMode(12, 1);
            worldActive = false;
            paused = true;
         }
         // When the tile buffer must be rebuilt, for example after the app was hidden, the world
         // is drawn again under the animation.
         if (mapDirty)
            updateWorld();
         if (overlayActor.animEnded) {
            if (stateTimer > 91) {
               state = 14;
               needsRedraw = false;
               hudRedraw = 3;
               letterboxStep = 0;
               stateTimer = 0;
            }
            // Wipe widens 3 px per frame; past 91, three frames after the 88 px that covers the
            // screen, results begin.
            wipeTransition(true);
         } else {
            updateWorld();
            playSound(2);
         }
         overlayActor.render(0, 0);
         overlayActor.advanceFrame();
         break;

      case 14:
         drawLevelResults();
         break;

      case 15:
         if (!needsRedraw)
            break;
         // The left soft key returns to the menu; select starts the chosen level with a
         // placeholder name and a slot of 7, so no score row is marked.
         if ((pressedKeys & 0x100000) != 0) {
            state = 19;
         } else if ((pressedKeys & 0x201010) != 0) {
            stopSound(true);
            playSound(5);
            nameChars[0] = 'A';
            nameChars[2] = 'a';
            nameChars[1] = 'a';
            playerName = String.valueOf(nameChars);
            blinkNewScore = false;
            playerScoreSlot = 7;
            level = selectedLevel;
            state = 18;
            loadScoreRecord(false);
         }
         selectedLevel = cycleMenu((byte) 9, selectedLevel);
         drawLevelMenu();
         break;

      case 16:
         drawNameEntry();
         break;

      case 18:
         // Level 9 starts loading at once; other levels wait for select or the left soft key.
         if (level != 9 && (pressedKeys & 0x201010) == 0) {
            if ((pressedKeys & 0x100000) != 0) {
               returnState = 18;
               confirmState = 19;
               state = 21;
               resultImage = null;
               break;
            }
            drawStartScreen();
            break;
         }
         stopSound(true);
         playSound(5);
         state = 12;
         needsRedraw = true;
         resultImage = null;
         resetLevel(true);
         break;

      case 19:
         // Full reset, then the main menu.
         resetLevel(true);
         state = 3;
         break;

      case 20:
         // The final animation plays for 20 frames, placed at pixel (88, 20); its text appears
         // once the animation has ended.
         if (screenTimer < 20 || needsRedraw) {
            if (14 != overlayActor.action) {
               overlayActor.setMode(14, 1);
               overlayActor.posX = 22528;
               overlayActor.posY = 5120;
            }
            clearScreen();
            if (overlayActor.animEnded) {
               fonts[0].setPalette(0);
               drawSystemText(texts[129], 0, 89, 176, 512);
               graphics.setClip(0, 0, 176, 208);
            }
            overlayActor.render(0, 0);
            screenTimer++;
         }
         if (screenTimer >= 20) {
            drawSoftKeys(-1, 53, null);
            // level was raised to 9 before this screen, so state 18 loads that sequence at once.
            if ((pressedKeys & 0x201010) != 0)
               state = 18;
         }
         break;

      case 21:
      {
         fonts[0].setPalette(0);
         clearScreen();
         int question;
         // Question text depends on where a yes would lead: menu, exit or level restart.
         if (19 == confirmState)
            question = 120;
         else if (9 == confirmState)
            question = 119;
         else
            question = 121;
         drawSystemText(texts[question], 0, 75, 176, 512);
         drawSoftKeys(48, 49, null);
         fonts[0].setPalette(0);
         if ((pressedKeys & 0x100000) != 0) {
            // Cancelling back to game over must show its menu again, which needs timer 80.
            if (returnState == 10)
               stateTimer = 80;
            state = returnState;
            break;
         }
         if ((pressedKeys & 0x200000) != 0) {
            state = confirmState;
            if (state == 9)
               running = false;
         }
         break;
      }

      default:
         break;
      }
      // Cheat input is checked after every state's logic, so it works on any screen.
      updateCheats();
   }

   /**
    * Key 35 (bit 0x80000) on the menu or in play starts a cheat; the first next key picks the row
    * whose first key it matches, and each later press must match that row's next key, with any
    * mismatch or unmatched key ending input. '#', '1', '*', '1' toggles cheat 0.
    */
   private void updateCheats()
   {
      if ((pressedKeys & 0x80000) != 0) {
         if (state == 3 || state == 4) {
            cheatInput = true;
            cheatStep = 0;
            cheatIndex = -1;
         }
      } else if (cheatInput && pressedKeys != 0) {
         if (cheatIndex == -1) {
            int i;
            for (i = 0; i < cheatCodeCount; i++) {
               if ((pressedKeys & cheatCodes[i][0]) != 0) {
                  cheatIndex = i;
                  break;
               }
            }
            if (i == cheatCodeCount) {
               cheatInput = false;
               return;
            }
         }
         // The press that picked the row is checked against step 0 on the same frame, so it counts
         // as the first key.
         if ((pressedKeys & cheatCodes[cheatIndex][cheatStep]) != 0) {
            if (cheatStep == cheatCodes[cheatIndex].length - 1) {
               cheatInput = false;
               // Row 3 is not a toggle: on the main menu it opens level select, elsewhere it does
               // nothing.
               if (3 == cheatIndex && 3 == state) {
                  state = 15;
                  return;
               }
               if (3 == cheatIndex)
                  return;
               cheatsActive[cheatIndex] = !cheatsActive[cheatIndex];
               if (cheatIndex == 0)
                  cheatNotice ^= 0x100;
               // Shows the cheat label for 10 frames while keeping bit 8.
               cheatNotice = cheatNotice & 0x100 | 0x0a;
            } else {
               cheatStep++;
            }
         } else {
            cheatInput = false;
         }
      }
      // Active cheats act on every frame of play.
      if (state == 4) {
         for (int i = 0; i < cheatCodeCount; i++) {
            if (cheatsActive[i])
               applyCheat(i);
         }
      }
      if ((cheatNotice & 0xff) > 0) {
         cheatNotice--;
         setClipRect(graphics, 0, 0, 176, 208);
         fonts[0].setPalette(5);
         drawSystemText("Cheat", 0, 18, 176, 256);
      }
   }

   /**
    * Cheat 0 refills health, rounds, clips, grenades and both special weapons every frame; cheats
    * 1 and 2 act once and turn themselves off.
    */
   private static void applyCheat(int cheat)
   {
      switch (cheat)
      {
      case 0:
         Actor.player.health = Actor.player.maxHealth;
         Actor.player.fallDistance = 30;
         Actor.player.baseSpeed = Actor.maxClips;
         Actor.player.bonus = Actor.maxGrenades;
         Actor.bazookaAmmo = Actor.maxBazookaAmmo;
         Actor.machineGunAmmo = Actor.maxMachineGunAmmo;
         if (Actor.playerTank != null) {
            Actor.playerTank.health = Actor.playerTank.maxHealth;
            Actor.maxClips = 5;
            return;
         }
         break;
      case 1:
         Actor.awardBonus();
         // cheat is 1 here, so this clears the flag that was set.
         cheatsActive[1] = !cheatsActive[cheat];
         return;
      case 2:
         cheatsActive[2] = !cheatsActive[cheat];
         // Sets the score to the threshold of the current rank, times 800; the index is capped at
         // the table's last entry.
         Actor.score = Players.rankThresholds[Players.rank < Players.rankThresholds.length ? Players.rank : Players.rankThresholds.length - 1] * 800;
         break;
      default:
         break;
      }
   }

   /**
    * A full reset also releases the player and tank and zeroes score, combo and ammo; a partial
    * one keeps the player's entity and the score.
    */
   private static void resetLevel(boolean full)
   {
      screenTimer = 0;
      for (int i = 0; i < scriptCount; i++)
         scripts[i] = null;
      scripts = null;
      scriptCount = 0;
      worldActive = true;
      if (scriptActor != null) {
         scriptActor.release();
         scriptActor = null;
      }
      if (full && Actor.player != null) {
         Actor.player.release();
         Actor.player = null;
      }
      if (Actor.cameraActor != null) {
         Actor.cameraActor.release();
         Actor.cameraActor = null;
      }
      if (Actor.scratch != null) {
         Actor.scratch.release();
         Actor.scratch = null;
      }
      if (full && Actor.playerTank != null) {
         Actor.playerTank.release();
         Actor.playerTank = null;
      }
      if (entities != null) {
         for (int i = 0; i < entities.length; i++) {
            // With full false this reads Actor.player.slot, so a partial reset needs the player to
            // exist when entities are set.
            if (entities[i] != null && (full || i != Actor.player.slot))
               entities[i].release();
            drawList[i] = null;
         }
         entities = null;
      }
      drawList = null;
      actorOffsets = null;
      playerDying = false;
      sceneData = null;
      entitiesBackup = null;
      overlayImage = null;
      overlayGraphics = null;
      if (full) {
         Actor.score = 0;
         Actor.parScore = 0;
         Actor.comboCount = 0;
         Actor.comboBonus = 0;
         Actor.bazookaAmmo = 0;
         Actor.machineGunAmmo = 0;
      }
      Actor.lockTarget = null;
      lightningActive = false;
      paused = false;
      Players.specialMode = false;
      stateTimer = 0;
      Actor.alarm = false;
      easyMode = false;
      retryCount = 0;
      Actor.targetIndex = -1;
      Chaser.gatherCount = 0;
      hitFlash = 0;
      markerPositions = null;
   }

   private static void clearScreen()
   {
      setClipRect(graphics, 0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
   }

   /**
    * Four black bars close in from the edges: stateTimer px from the sides and stateTimer*208/176
    * px from top and bottom, so 88 covers the screen.
    */
   private static void wipeTransition(boolean closing)
   {
      graphics.setColor(0);
      setClipRect(graphics, 0, 0, 176, 208);
      graphics.fillRect(0, 0, stateTimer, 208);
      graphics.fillRect(176 - stateTimer, 0, 176, 208);
      graphics.fillRect(stateTimer, 0, 176 - stateTimer, stateTimer * 208 / 176);
      graphics.fillRect(stateTimer, 208 - stateTimer * 208 / 176, 176 - stateTimer, 208);
      // Closing adds 3 px per frame; opening removes 3 and, past 0, ends the wipe and forces a
      // full HUD redraw.
      if (closing) {
         stateTimer += 3;
         return;
      }
      stateTimer -= 3;
      if (stateTimer < 0) {
         stateTimer = 0;
         hudRedraw = 3;
         openingWipe = false;
      }
   }

   /**
    * Spreads level loading over stepCounter values, one piece per frame; values not named here do
    * nothing and only advance the bar.
    */
   private static void loadLevel()
   {
      if (stepCounter == 0) {
         // Step 0 picks a random tip from texts 65 onward and clears the previous level.
         dialogText = texts[65 + Actor.randomRange(0, 6)];
         resetLevel(true);
         return;
      }
      if (stepCounter == 2) {
         try {
            // Map entry is 5 for level 9, else level for levels up to 2 and level - 1 above, so
            // levels 2 and 3 use entry 2.
            DataInputStream stream = openResource(2, level == 9 ? 5 : level <= 2 ? level : level - 1);
            tilesetImageId = stream.readUnsignedShort();
            tilesetAltImageId = stream.readUnsignedShort();
            mapCols = stream.readUnsignedShort();
            mapRows = stream.readUnsignedShort();
            // Tiles are 16 px, and positions use 8 fractional bits.
            mapPixelWidth = mapCols << 4;
            mapPixelHeight = mapRows << 4;
            mapLimitX = mapPixelWidth << 8;
            mapLimitY = mapPixelHeight << 8;
            // Four header shorts take 8 bytes; the rest of the entry is cell data.
            mapData = new byte[chunkLength - 8];
            stream.readFully(mapData);
            closeResource(stream);
            return;
         } catch (Exception e) {
            return;
         }
      }
      if (stepCounter == 4 && level == 9) {
         overlayImage = Image.createImage(88, 160);
         overlayGraphics = overlayImage.getGraphics();
         setClipRect(overlayGraphics, 0, 0, 88, 160);
         stateTimer = 0;
         return;
      }
      if (stepCounter >= 6 && stepCounter < 60) {
         // Steps 13, 26, 39 and 52 build slots 2, 3, 4 and 5.
         int slot = stepCounter / 13 + 1;
         if (stepCounter % 13 == 0) {
            if (slot == 2) {
               // Slot 2 uses blob 0 with the level's palette.
               buildImage(tileImageSlots[slot], levelPalettes[level], 0);
               return;
            }
            // Slot 3 uses palette 0 below level 2, slots 4 and 5 use palette 0 except on level 0,
            // and the blob is slot - 2.
            buildImage(tileImageSlots[slot], slot == 3 && level < 2 || slot != 3 && level != 0 ? 0 : 1, slot - 2);
            return;
         }
      } else {
         if (stepCounter == 60) {
            // Header ids are image ids, so 132 is subtracted to get the slot.
            tileAtlas = images[tilesetImageId - 132];
            tileAtlasAlt = images[tilesetAltImageId - 132];
            atlasCols = tileAtlas.getWidth() / 16;
            return;
         }
         if (stepCounter == 62) {
            try {
               DataInputStream stream = openResource(4, level);
               sceneData = new byte[chunkLength];
               readBytes(stream, sceneData, 0, chunkLength);
               // The stream is at the end of this level's entry; the skip moves it to the end
               // offset at table index 9, where the script count and length-prefixed scripts
               // follow.
               stream.skip(readShort(indexTable, 18) - readShort(indexTable, level * 2));
               scriptCount = stream.readShort();
               initSceneActors();
               if (level < 9)
                  overlayActor = new Actor(30, 0);
               scripts = new byte[scriptCount][];
               for (int i = 0; i < scriptCount; i++) {
                  short size = stream.readShort();
                  scripts[i] = new byte[size];
                  readBytes(stream, scripts[i], 0, size);
               }
               closeResource(stream);
               return;
            } catch (Exception e) {
               return;
            }
         }
         if (stepCounter == 66) {
            // Loads the stored score and rank, then checkpoints them and the scene so a retry
            // restores this point.
            loadLevelRecord(false, false);
            saveState(true);
            backupEntities(true);
            Actor.updateCameraFocus(true);
            stepCounter = -2;
            if (level == 9) {
               stateTimer = 0;
            } else {
               // Play starts behind a fully closed wipe that opens over about 30 frames; level 9
               // starts without it.
               stateTimer = 88;
               openingWipe = true;
            }
            if (playerName == null)
               playerName = texts[102];
            Players.rankUp();
            state = 4;
            dialogText = null;
            handleMessage(2, null, 0);
         }
      }
   }

   /**
    * Moves item by one on the previous or next key and wraps into 0 to itemCount-1; -1 + 7 = 6 in
    * a seven-item menu. The main menu uses left, right, '4' and '6'; the others use up, down, '2'
    * and '8'.
    */
   private static byte cycleMenu(byte itemCount, byte item)
   {
      if ((pressedKeys & (state == 3 ? 2052 : 513)) != 0) {
         item--;
         menuAnimDir = -1;
      } else if ((pressedKeys & (state == 3 ? 8200 : 32770)) != 0) {
         item++;
         menuAnimDir = 1;
      }
      return (byte) ((item + itemCount) % itemCount);
   }

   /**
    * Draws the main menu as a carousel: the current entry centred, its neighbours beside it, with
    * arrows around the centre.
    */
   private static void drawMainMenu()
   {
      clearScreen();
      graphics.drawImage(logoImage, 0, 0, 20);
      anims[33].drawFrame(0, 88, 182, false, false);
      setClipRect(graphics, 0, 0, 176, 208);
      fonts[0].setPalette(4);
      int previous = mainMenuItem - 1;
      int current = mainMenuItem;
      int next = mainMenuItem + 1;
      if (level == 0 || level == 9) {
         // On levels 0 and 9 indexes at or past the hidden entry move one along, so the menu never
         // shows it.
         if (hiddenMenuItem <= previous)
            previous++;
         if (hiddenMenuItem <= current)
            current++;
         if (hiddenMenuItem <= next)
            next++;
      }
      previous = (previous + 7) % 7;
      current %= 7;
      next %= 7;
      textColor = 0;
      // The low half of the result is the right edge, x + width; the text starts at 2, so left =
      // (176 - (2 + w)) / 2, and w = 40 gives 67.
      int left = 176 - (drawSystemText(texts[34 + current], 2, 184, 176, 512) & 0xffff) >> 1;
      int right = 176 - left;
      drawSystemText(texts[34 + next], right + 8, 184, 88 + left - 8, 256);
      // Right-aligned in a box ending at left - 8, so the previous entry ends just before the
      // current one.
      drawSystemText(texts[34 + previous], -88, 184, 88 + left - 8, 768);
      textColor = -1;
      anims[33].drawFrame(2, left - 4, 182, false, false);
      anims[33].drawFrame(2, right + 4, 182, false, false);
      graphics.setClip(0, 0, 176, 208);
      graphics.drawImage(okImage, 1, 208, 36);
   }

   private static void drawLevelMenu()
   {
      clearScreen();
      fonts[0].setPalette(0);
      for (int i = 0; i < 9; i++)
         drawSystemText(texts[43] + "  " + (i + 1), 58, 53 + i * 17, 176, 256);
      int cursorY = selectedLevel * 17 + 53;
      anims[33].drawFrame(3, 48, cursorY, false, false);
      drawSoftKeys(50, 51, texts[35]);
   }

   private static void drawPauseMenu()
   {
      // The HUD strip is filled with the current color before updateHud redraws it fully.
      graphics.fillRect(0, 178, 176, 30);
      hudRedraw = 3;
      updateHud();
      setClipRect(graphics, 0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 178);
      fonts[0].setPalette(0);
      for (int i = 0; i < 6; i++)
         drawSystemText(texts[78 + i], 60, 53 + i * 17, 176, 256);
      // menuAnimDir shifts the cursor one pixel for one frame after a move.
      anims[33].drawFrame(3, 50, pauseMenuItem * 17 + 56 + menuAnimDir, false, false);
      anims[33].drawFrame(1, 88, 178, false, false);
      drawSoftKeys(50, 51, null);
      fonts[0].setPalette(0);
      drawSystemText(texts[103], 0, 8, 120, 768);
      // Rank 4 and above has no next threshold, so its line is left out.
      if (Players.rank < 4)
         drawSystemText(texts[54], 0, 24, 120, 768);
      fonts[0].setPalette(0);
      drawFontText(String.valueOf(Actor.score), 0, 11, 168, 768);
      if (Players.rank < 4)
         drawFontText(String.valueOf(Players.rankThresholds[Players.rank] * 800), 0, 27, 168, 768);
      anims[33].drawFrame(1, 88, 22, false, false);
   }

   /**
    * The first call clears the level but keeps the player for the pose and sets up the bonus
    * count; later calls count the round bonus into the score, slide in the rank badge and wait for
    * select.
    */
   private static void drawLevelResults()
   {
      if (null == resultImage) {
         resetLevel(false);
         try {
            resultImage = Image.createImage("/ok.png");
            if (images[25] == null)
               loadImage(157);
         } catch (Exception e) {}
         screenTimer = 0;
         rankUp = false;
         // The player is posed at pixel (23, 86); the overlay is parked off screen until a
         // rank-up.
         Actor.player.setMode(61, 2);
         Actor.player.posX = 5888;
         Actor.player.posY = 22227;
         Actor.player.idle = false;
         overlayActor.posX = 128000;
         overlayActor.posY = 128000;
         // tileCol is reused here as the x position of the sliding rank badge
         tileCol = 23;
         // The bonus drains in about 15 steps but at least 15 points a step; 600 gives 40 a step.
         bonusStep = Actor.roundScore / 15;
         if (bonusStep < 15)
            bonusStep = 15;
         clearScreen();
      }
      // Until the count and the badge are done, label 52 is shown; after that, label 53.
      if (0 == Actor.roundScore && (!rankUp || 23 == tileCol) && screenTimer >= 90) {
         setClipRect(graphics, 0, 40, 176, 208);
         graphics.setColor(0);
         graphics.fillRect(0, 161, 176, 16);
         drawSoftKeys(-1, 53, texts[44] + "  " + levelRanks[level]);
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 161, 176, 16);
         drawSoftKeys(-1, 52, texts[44] + "  " + levelRanks[level]);
      }
      if ((pressedKeys & 0x201010) != 0) {
         // Select before frame 60 adds the whole remaining bonus at once and jumps to the final
         // display.
         if (screenTimer < 60) {
            Actor.score += Actor.roundScore;
            Actor.roundScore = 0;
            screenTimer = 90;
         } else if (0 == Actor.roundScore && (!rankUp || 23 == tileCol)) {
            resultImage = null;
            // After level 8 the final screen follows; clearing the name's first character lets a
            // later resume load the saved name.
            if (level == 8) {
               nameChars[0] = '\0';
               state = 20;
            } else {
               state = 18;
            }
            screenTimer = 0;
            level++;
            rankUp = false;
            return;
         }
      }
      // In the first 24 frames, or on a redraw, the panel is cleared; on levels 0 and 2 the timer
      // is also set to 36 here, which starts the score display.
      if (screenTimer < 24 || needsRedraw) {
         setClipRect(graphics, 0, 40, 176, 208);
         graphics.setColor(0);
         graphics.fillRect(0, 40, 176, 121);
         if ((screenTimer < 15 || 0 == level || 2 == level) && (0 == level || 2 == level))
            screenTimer = 36;
      }
      setClipRect(graphics, 0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 15);
      graphics.fillRect(0, 32, 176, 7);
      graphics.fillRect(0, 47, 49, 68);
      graphics.fillRect(99, 52, 176, 12);
      graphics.fillRect(99, 67, 176, 12);
      Actor.player.render(0, 0);
      // Badge frame depends on rank; it slides left 6 px per frame and stops at x 23, so from 48
      // it settles in 5 frames.
      anims[13].drawFrame(8 + Players.rank, tileCol, 72, false, false);
      tileCol -= 6;
      if (tileCol < 23)
         tileCol = 23;
      setClipRect(graphics, 0, 0, 176, 208);
      fonts[0].setPalette(0);
      // Labels and divider lines are drawn once at frame 36, and again on redraws or while the
      // badge moves.
      if (screenTimer == 36 || needsRedraw && screenTimer > 36 || rankUp) {
         if (23 == tileCol)
            rankUp = false;
         graphics.fillRect(49, 52, 76, 24);
         drawSystemText(texts[103], 49, 52, 176, 256);
         drawSystemText(texts[104], 49, 67, 176, 256);
         drawSystemText(texts[105], 49, 101, 176, 256);
         graphics.setClip(0, 0, 176, 208);
         graphics.setColor(13069);
         graphics.drawLine(49, 66, 171, 66);
         graphics.drawLine(49, 81, 171, 81);
         graphics.drawLine(49, 115, 171, 115);
      }
      if (screenTimer >= 36 || needsRedraw && screenTimer > 90) {
         drawFontText(String.valueOf(Actor.score)
               + (Players.rank >= 4 ? "" : "/" + String.valueOf(Players.rankThresholds[Players.rank] * 800)), 99, 55, 176, 256);
         drawFontText(String.valueOf(Actor.roundScore), 99, 70, 176, 256);
         // Between frames 36 and 90 the bonus is shown; from 60 it moves into the score one step
         // per frame, and the final step is cut to what is left.
         if (screenTimer >= 36 && screenTimer < 90) {
            // count the level bonus into the score
            if (Actor.roundScore < bonusStep)
               bonusStep = Actor.roundScore;
            if (0 < bonusStep) {
               if (screenTimer >= 60) {
                  Actor.roundScore -= bonusStep;
                  Actor.score += bonusStep;
               }
            } else {
               screenTimer = 90;
            }
            // Crossing the next threshold restarts the badge slide from x 48 and plays the rank-up
            // poses.
            if (Players.rank < 4 && Actor.score >= Players.rankThresholds[Players.rank] * 800) {
               rankUp = true;
               tileCol = 48;
               Actor.player.setMode(61, 1);
               overlayActor.setMode(13, 1);
               overlayActor.posX = 88;
               overlayActor.posY = 44032;
            }
         }
      }
      if (screenTimer == 90 || needsRedraw && screenTimer > 90) {
         // The grade is one character of the numeric font (style bit 0x1000 in 4352).
         drawFontText(String.valueOf((char) (Actor.getRank() + 58)), 152, 91, 176, 4352);
         drawSystemText(texts[96 + Actor.getRank()], 99, 101, 176, 256);
      }
      // The new rank takes effect once, when the display reaches frame 90.
      if (rankUp && 90 == screenTimer)
         Players.rankUp();
      if (screenTimer % 4 == 0)
         overlayActor.render(0, 0);
      if (Actor.player.animEnded)
         Actor.player.setMode(61, 2);
      needsRedraw = false;
      // The cap keeps the counter from overflowing while the screen waits.
      if (++screenTimer > 983040)
         screenTimer = 983040;
      updateHud();
   }

   /**
    * Reveals the game-over text in stages while stateTimer climbs to 40, then shows the easy-mode
    * offer (50) or the three-item menu (80).
    */
   private static void drawGameOver()
   {
      clearScreen();
      if (stateTimer == 0)
         dialogText = texts[72 + Actor.randomRange(0, 5)];
      if (stateTimer != 50) {
         if (Actor.player.health > 0) {
            drawSystemText(texts[86], 4, 76, 176, 512);
         } else {
            if (stateTimer >= 10) {
               String levelText;
               // The level caption holds '^'-separated parts; the part after the first '^' is
               // shown.
               int start = (levelText = texts[87 + level]).indexOf("^") + 1;
               drawSystemText(levelText.substring(start, levelText.indexOf("^", start)), 3, 61, 176, 512);
            }
            if (stateTimer >= 20) {
               // texts[59] holds two characters per rank, so rank r uses characters 2r and 2r+1.
               drawSystemText(texts[59].substring(Players.rank * 2, Players.rank * 2 + 2) + "", -5, 76, 176, 512);
               fonts[0].setPalette(0);
               drawFontText(playerName, 25, 79, 176, 512);
            }
            if (stateTimer >= 30)
               drawSystemText(texts[85], 1, 92, 176, 512);
         }
      }
      if (stateTimer == 80) {
         fonts[0].setPalette(0);
         drawSystemText(texts[84], 50, 116, 176, 256);
         for (int i = 1; i < 3; i++)
            drawSystemText(texts[80 + i], 50, 116 + i * 17, 176, 256);
         int cursorY = gameOverItem * 17 + 116;
         anims[33].drawFrame(3, 40, cursorY + 3, false, false);
      } else if (stateTimer == 50) {
         fonts[0].setPalette(0);
         drawSystemText(texts[108], 0, 92, 176, 512);
      } else if (stateTimer == 40) {
         fonts[0].setPalette(0);
         drawSystemText(dialogText, 4, 106, 176, 256);
      }
      int rightLabel = -1;
      int leftLabel = -1;
      if (stateTimer < 40) {
         stateTimer++;
      } else if (stateTimer == 50) {
         rightLabel = 48;
         leftLabel = 49;
      } else {
         leftLabel = 51;
      }
      drawSoftKeys(rightLabel, leftLabel, texts[57]);
   }

   private static void drawOptions()
   {
      clearScreen();
      fonts[0].setPalette(0);
      textColor = -1;
      int textY = 91;
      for (int i = 0; i < 2; i++) {
         drawSystemText(texts[41 + i], 40, textY, 96, 256);
         drawSystemText(texts[i == 0 && soundEnabled || i == 1 && hintsEnabled ? 46 : 47], 40, textY, 96, 768);
         textY += 17;
      }
      anims[33].drawFrame(3, 30, optionsItem * 17 + 94, false, false);
      drawSoftKeys(50, 56, texts[37]);
   }

   /**
    * Draws the title bar and soft-key labels from anim 33; -1 leaves a label out and a null title
    * skips the bar. The help and about screens place the title at the top, and the help and final
    * screens place the labels 20 px lower.
    */
   private static void drawSoftKeys(int rightLabel, int leftLabel, String title)
   {
      // Anim 33's image is image id 132, loaded and attached on first use.
      if (anims[33].image == null) {
         loadImage(132);
         anims[33].attachImage();
      }
      if (title != null) {
         if (state != 7 && state != 6)
            anims[33].drawFrame(0, 88, 15, false, false);
         else
            anims[33].drawFrame(0, 88, 0, false, false);
         setClipRect(graphics, 0, 0, 176, 208);
         fonts[0].setPalette(4);
         if (state != 7 && state != 6) {
            // Titles are drawn in black by swapping textColor for the call.
            savedTextColor = textColor;
            textColor = 0;
            drawSystemText(title, 3, 17, 176, 512);
            textColor = savedTextColor;
         } else {
            savedTextColor = textColor;
            textColor = 0;
            drawSystemText(title, 3, 2, 176, 512);
            textColor = savedTextColor;
         }
      }
      if (leftLabel != -1 || rightLabel != -1) {
         if (state != 7 && state != 20) {
            fonts[0].setPalette(2);
            anims[33].drawFrame(1, 88, 178, false, false);
            if (leftLabel != -1) {
               setClipRect(graphics, 0, 0, 176, 208);
               drawSystemText(texts[leftLabel], 5, 163, 171, 256);
            }
            if (rightLabel != -1) {
               setClipRect(graphics, 0, 0, 176, 208);
               drawSystemText(texts[rightLabel], 2, 163, 172, 768);
            }
         } else {
            fonts[0].setPalette(2);
            anims[33].drawFrame(1, 88, 198, false, false);
            if (leftLabel != -1) {
               setClipRect(graphics, 0, 0, 176, 208);
               drawSystemText(texts[leftLabel], 5, 183, 171, 256);
            }
            if (rightLabel != -1) {
               setClipRect(graphics, 0, 0, 176, 208);
               drawSystemText(texts[rightLabel], 0, 183, 172, 768);
            }
         }
      }
   }

   /**
    * While no result image is held, this resets the level fully and starts song 1 every frame;
    * playSound returns at once while it is playing.
    */
   private static void drawStartScreen()
   {
      if (needsRedraw)
         clearScreen();
      if (resultImage == null) {
         logoImage = null;
         resetLevel(true);
         playSound(1);
      }
      if (needsRedraw) {
         fonts[0].setPalette(0);
         drawSystemText(texts[87 + level], 0, 59, 176, 512);
         drawSoftKeys(50, 51, texts[44] + "  " + levelRanks[level]);
      }
   }

   // draws text with the bitmap fonts; '^' starts a new line. Returns (y << 16) | right edge
   private static int drawFontText(String text, int x, int y, int width, int flags)
   {
      if (text == null)
         return y;
      int length = text.length();
      int lineStart = 0;
      int lineEnd = 0;
      int breaks = 0;
      // Bottom edge used by the paragraph tracking: 161 on the about screen, 160 elsewhere.
      int bottom = state == 6 ? 161 : 160;
      int pendingErase = 0;
      Graphics g = graphics;
      if ((flags & 0x100000) == 1048576)
         g = overlayGraphics;
      directGraphics = DirectUtils.getDirectGraphics(g);
      int style = flags & 0xf000;
      int align = flags & 0xf00;
      int widest = 0;
      // Each pass measures one line, drawing it only if it lies between y -14 and 222, then moves
      // down 14 px.
      while (lineStart < length) {
         int lineWidth = 0;
         int breakPos = lineEnd + 1;
         int breakWidth = 0;
         while (lineEnd < length) {
            char ch;
            if ((ch = text.charAt(lineEnd)) == '^') {
               lineEnd++;
               break;
            }
            byte charWidth;
            if (style == 0) {
               if (ch >= '!' && ch <= '~')
                  charWidth = charWidths[(ch - 33 << 2) + 2];
               else if (ch >= '\u00bf' && ch <= '\u00ff')
                  charWidth = charWidths[(accentMap[ch - 191] + 30 << 2) + 2];
               else
                  charWidth = 2;
            } else if (ch >= '+' && ch <= '>') {
               charWidth = charWidthsAlt[(ch - 43 << 2) + 2];
            } else {
               charWidth = 2;
            }
            // A space or period seen while the line still fits becomes the break point; the width
            // before a space leaves out its 2 px.
            if ((lineWidth += charWidth) <= width) {
               if (ch == ' ') {
                  breakPos = lineEnd;
                  breakWidth = lineWidth - 2;
               } else if (ch == '.') {
                  breakPos = lineEnd;
                  breakWidth = lineWidth;
               }
               // One pixel of spacing follows each glyph.
               lineWidth++;
               lineEnd++;
               continue;
            }
            // On overflow the line ends after the last break point, and its width becomes the
            // width up to that break.
            lineEnd = breakPos;
            if (breakPos > 0)
               lineEnd++;
            if (breakWidth > 0)
               lineWidth = breakWidth;
            break;
         }
         if (y >= -14 && y <= 222) {
            int drawX = x;
            if (align == 768)
               drawX += width - lineWidth;
            else if (align == 512)
               drawX += (width - lineWidth) / 2;
            for (int i = lineStart; i < lineEnd; i++) {
               int ch;
               if ((ch = text.charAt(i)) == 94) {
                  breaks++;
                  break;
               }
               // After a blank line, if the next paragraph starts above the bottom but its next
               // line would pass it, eraseParagraph is set.
               if (breaks == 1) {
                  if (pendingErase != 0 && !eraseParagraph && y + 14 > bottom)
                     eraseParagraph = true;
                  pendingErase = 0;
               }
               if (breaks > 1 && y + 14 <= bottom)
                  pendingErase = 1;
               breaks = 0;
               if (style == 0) {
                  if (ch < 128) {
                     if (ch < 33 || ch > 126) {
                        // Characters with no glyph leave a 3 px gap.
                        drawX += 3;
                        continue;
                     }
                     ch -= 33;
                  } else if (ch == 161) {
                     // Character 161 uses glyph 117.
                     ch = 117;
                  } else {
                     if (ch < 191 || ch > 255) {
                        drawX += 3;
                        continue;
                     }
                     ch = accentMap[ch - 191] + 30;
                  }
               } else {
                  if (ch < 43 || ch > 62) {
                     drawX += 3;
                     continue;
                  }
                  ch -= 43;
               }
               int glyph = ch << 2;
               // Lines above y 0 are not drawn, and their glyphs do not advance x.
               if (y >= 0) {
                  if (style == 0) {
                     if (drawX >= 0)
                        fonts[0].draw(glyph >> 2, drawX, y, g);
                     drawX += charWidths[glyph + 2] + 1;
                  } else {
                     if (drawX >= 0)
                        fonts[1].draw(glyph >> 2, drawX, y, g);
                     drawX += charWidthsAlt[glyph + 2] + 1;
                  }
               }
            }
         }
         lineStart = lineEnd;
         y += 14;
         // A blank line records the y where the next paragraph starts, if that is still above the
         // bottom.
         if (breaks > 1 && y <= bottom)
            eraseParagraphY = y;
         widest = widest < lineWidth ? lineWidth : widest;
      }
      return y << 16 | x + widest;
   }

   // draws text with the system font; '^' starts a new line. Returns (y << 16) | right edge
   private static int drawSystemText(String text, int x, int y, int width, int align)
   {
      if (text == null)
         return y;
      int length = text.length();
      int lineStart = 0;
      int lineEnd = 0;
      Graphics g = graphics;
      if ((align & 0x100000) == 1048576)
         g = overlayGraphics;
      int widest = 0;
      while (lineStart < length) {
         int lineWidth = 0;
         for (; lineEnd < length; lineEnd++) {
            if (text.charAt(lineEnd) == '^') {
               lineEnd++;
               break;
            }
            if ((lineWidth += smallFont.charWidth(text.charAt(lineEnd))) > width)
               break;
            lineWidth++;
         }
         if (y >= -14 && y <= 222) {
            int drawX = x;
            if (align == 768)
               drawX += width - lineWidth;
            else if (align == 512)
               drawX += (width - lineWidth) / 2;
            char ch;
            for (int i = lineStart; i < lineEnd && (ch = text.charAt(i)) != '^'; i++) {
               if (ch == ' ') {
                  drawX += smallFont.charWidth(ch);
               } else {
                  g.setFont(smallFont);
                  g.setColor(textColor);
                  // Digits and '-' are drawn one pixel lower than other characters.
                  if (ch != '0' && ch != '1' && ch != '2' && ch != '3' && ch != '4'
                        && ch != '5' && ch != '6' && ch != '7' && ch != '8' && ch != '9'
                        && ch != '-')
                     g.drawChar(ch, drawX, y, 0);
                  else
                     g.drawChar(ch, drawX, y + 1, 0);
                  drawX += smallFont.charWidth(ch);
               }
            }
         }
         lineStart = lineEnd;
         y += 14;
         widest = widest < lineWidth ? lineWidth : widest;
      }
      return y << 16 | x + widest;
   }

   /**
    * Redraws only the HUD parts whose values changed since the last call; skipped on level 9 and
    * once the bars reach step 5.
    */
   private static void updateHud()
   {
      if (level != 9 && letterboxStep < 5) {
         int offset = 0;
         if (letterboxStep > 0) {
            hudRedraw = 3;
            // The HUD moves down 7.5 px per bar step, so at step 4 it has slid its full 30 px.
            offset = letterboxStep * 30 / 4;
         }
         setClipRect(graphics, 0, 0, 176, 208);
         graphics.setColor(0);
         if (hudRedraw >= 2) {
            hudRedraw -= 2;
            graphics.fillRect(0, 178, 176, 30);
            lastHealth = -1;
            fonts[0].setPalette(2);
            graphics.setColor(0);
         }
         if (hitFlash > 0) {
            lastHealth = -1;
            hitFlash--;
         }
         // With a tank, the bar shows the tank's health instead of the player's.
         int health = Actor.playerTank == null ? Actor.player.health : Actor.playerTank.health;
         if (lastHealth != health) {
            drawHealthBar(36, 183);
            lastHealth = health;
            anims[29].drawFrame(hitFlash > 0 ? 4 : 3, 3, 169 + offset, false, false);
            setClipRect(graphics, 0, 0, 176, 208);
            graphics.setColor(0);
         }
         if (weaponType != Actor.weaponType) {
            hudRedraw = 1;
            weaponType = Actor.weaponType;
            // A weapon change also replaces the actor linked to the player: type 16 for weapon 1,
            // 17 for weapon 2, none otherwise.
            if (weaponType == 1)
               Actor.player.linkedActor = new Actor(16, 0);
            else if (weaponType == 2)
               Actor.player.linkedActor = new Actor(17, 0);
            else
               Actor.player.linkedActor = null;
         }
         if (hudRedraw == 1) {
            hudRedraw = 0;
            lastAmmoDisplay = -1;
            lastGrenades = -1;
            lastScore = -1;
            if (Actor.playerTank == null) {
               graphics.fillRect(80, 178, 100, 30);
               anims[29].drawFrame(weaponType + 0, 80, 178 + offset, false, false);
               setClipRect(graphics, 0, 0, 176, 208);
               graphics.setColor(0);
            }
         }
         if (lastScore != Actor.score) {
            // Score is checked against the next threshold here as well, so a rank-up during play
            // is noticed on the frame the score changes.
            if (Players.rank < 4 && Actor.score >= Players.rankThresholds[Players.rank] * 800) {
               Players.rank++;
               playSound(4);
               Players.rankUp();
            }
            lastScore = Actor.score;
            drawHudText(texts[103], 90, 196 + offset - 2, 50, 770);
            graphics.setColor(0);
            drawHudText(Integer.toString(lastScore), 129, 196 + offset + 3, 176, 256);
            graphics.fillRect(0, 196 + offset, 57, 15);
            fonts[0].setPalette(0);
            // The two-character rank abbreviation for the current rank and the player's name.
            drawSystemText(texts[59].substring(Players.rank * 2, Players.rank * 2 + 2) + "", 21,
                  196 + offset - 2, 176, 256);
            drawFontText(playerName, 51, 196 + offset + 1, 176, 256);
            graphics.setColor(0);
         }
         if (Actor.playerTank != null) {
            // With a tank, the panel shows one icon per clip, 5 px apart.
            if (lastAmmoDisplay != Actor.maxClips) {
               lastAmmoDisplay = Actor.maxClips;
               graphics.fillRect(80, 178, 104, 14);
               for (int i = 0; i < lastAmmoDisplay; i++)
                  anims[29].drawFrame(6, 80 + 5 * i, 178 + offset, false, false);
            }
         } else {
            // With no clips and no rounds, the default weapon gets 6 rounds after 40 frames.
            if (Actor.player.baseSpeed == 0 && Actor.player.fallDistance <= 0) {
               ammoRefillTimer++;
               if (ammoRefillTimer >= 40) {
                  ammoRefillTimer = 0;
                  Actor.player.fallDistance = 6;
               }
            }
            // ammo of the default weapon packs the clip count above bit 9
            int[] ammoByWeapon = {Actor.player.fallDistance + (Actor.player.baseSpeed + 1 << 9), Actor.bazookaAmmo, Actor.machineGunAmmo};
            // For 12 rounds and 2 clips the value is 12 + 3*512 = 1548, which shows as 12/2; the
            // other weapons have no clip part, so no '/' appears.
            ammoDisplay = ammoByWeapon[weaponType & 0xff];
            if (lastGrenades != Actor.player.bonus) {
               if (Actor.player.bonus < 0)
                  Actor.player.bonus = 0;
               lastGrenades = Actor.player.bonus;
               // Palette 1 marks zero, palette 5 (with left alignment) any other count.
               drawHudText(Integer.toString(lastGrenades), 156, 184 + offset, 29, lastGrenades == 0 ? 1 : 261);
            }
            if (ammoDisplay != lastAmmoDisplay) {
               int clips = ammoDisplay >> 9;
               drawHudText(Integer.toString(ammoDisplay & 0x1ff)
                     + (clips == 0 ? "" : "/" + Integer.toString(clips - 1)),
                     111, 184 + offset, 29, ((ammoDisplay & 0x1ff) == 0 ? 1 : 5) + 0 + 256);
               lastAmmoDisplay = ammoDisplay;
               // An empty special weapon calls seekStep on the player.
               if ((ammoDisplay & 0x1ff) == 0 && weaponType != 0)
                  Actor.player.seekStep();
            }
            // While the player is in action 61 with stunTimer below 25, the weapon panel is
            // blanked every other pair of frames.
            if (Actor.player.action == 61 && Actor.player.stunTimer < 25 && Actor.player.stunTimer % 4 >= 2)
               graphics.fillRect(78, 178 + offset, 100, 14 - offset);
            if (ammoBlink > 0) {
               if (ammoBlink % 4 >= 2) {
                  graphics.fillRect(111, 184 + offset, 29, 12);
                  lastAmmoDisplay = -1;
               }
               ammoBlink--;
            }
         }
         // Each new combo count above 1 plays pop-up mode count/2 - 1 at pixel (148, 40); 16 is
         // capped at 15, and reaching it from 15 plays mode 10 instead.
         if (Actor.comboCount > 1 && Actor.comboBonus != Actor.comboCount) {
            overlayActor.posX = 37888;
            overlayActor.posY = 10240;
            if (Actor.comboBonus == 15 && Actor.comboCount == 16) {
               overlayActor.setMode(10, 1);
               Actor.comboCount = 15;
            } else {
               overlayActor.setMode(0 + Actor.comboCount / 2 - 1, 1);
               Actor.comboBonus = Actor.comboCount;
               if (Actor.comboCount == 16) {
                  Actor.comboCount = 15;
                  Actor.comboBonus = 15;
               }
            }
         }
         if (!overlayActor.animEnded) {
            overlayActor.render(0, 0);
            // When a pop-up ends and the count is 4, 10, 16 and so on, a follow-up mode 8 +
            // count/6 plays.
            if (overlayActor.animEnded && Actor.comboCount > 0 && overlayActor.action < 8 && Actor.comboCount % 6 == 4)
               overlayActor.setMode(8 + Actor.comboCount / 6, 1);
         }
         graphics.setColor(2190162);
         // The separator line is clipped to one pixel of height so it cannot overwrite the rows
         // around it.
         setClipRect(graphics, 0, 192 + offset, 173, 1);
         graphics.drawLine(0, 192 + offset, 173, 192 + offset);
         if (borderFlash > 0) {
            // The border around the play area shows on odd frames of the flash.
            if (borderFlash % 2 == 1) {
               graphics.setColor(borderColor);
               setClipRect(graphics, 0, 0, 176, 208);
               graphics.drawRect(0, 18, 175, 159);
            }
            borderFlash--;
         }
      }
   }

   private static void drawHudText(String text, int x, int y, int width, int flags)
   {
      // A 9 px box is cleared first so shorter text leaves no old digits; the low byte of flags is
      // the palette and bit 0x1000 picks the numeric font.
      graphics.fillRect(x, y - 1, width, 9);
      if ((flags & 0x1000) != 0)
         fonts[1].setPalette(flags & 0xff);
      else
         fonts[0].setPalette(flags & 0xff);
      // Only the score label object itself (reference equality) uses the system font.
      if (text == texts[103]) {
         drawSystemText(text, x, y, width, flags);
         return;
      }
      drawFontText(text, x, y, width, flags);
   }

   private static void drawHealthBar(int x, int y)
   {
      // The bar moves with the HUD as the letterbox closes.
      int offset = letterboxStep * 30 / 4;
      int maxWidth;
      int health;
      if (Actor.playerTank != null) {
         maxWidth = 40;
         // Tank health is scaled to 40 px per 100 points, with at least 1 px while any remains.
         if ((health = Actor.playerTank.health * 40 / 100) == 0 && Actor.playerTank.health != 0)
            health = 1;
      } else {
         maxWidth = Actor.player.maxHealth;
         health = Actor.player.health;
      }
      // A new hit also starts a red border flash of the same length.
      if (hitFlash > 0 && borderFlash == 0) {
         borderFlash = hitFlash;
         borderColor = 16724497;
      }
      graphics.setColor(1781280);
      setClipRect(graphics, x, y + offset, maxWidth, 4);
      graphics.fillRect(x, y + offset, maxWidth, 4);
      if (health > 0) {
         int color;
         // Red at a quarter of the bar or less, yellow at half or less, green above.
         if (health <= maxWidth >> 2)
            color = 16724497;
         else if (health <= maxWidth >> 1)
            color = 16777010;
         else
            color = 5755904;
         graphics.setColor(color);
         // Cells are 3 px wide every 4 px; 10 health draws 3 cells.
         int cells = health / 4 + (health % 4 == 0 ? 0 : 1);
         for (int i = 0; i < cells; i++) {
            graphics.fillRect(x, y + offset, 3, 4);
            x += 4;
         }
      }
   }

   /**
    * End of media or an error stops and closes the song; a stop only clears currentPlayer. Either
    * way, the next playSound loads the player again.
    */
   public final void playerUpdate(Player player, String event, Object data)
   {
      try {
         if (!event.equals("endOfMedia") && !event.equals("error")) {
            if (event.equals("stopped"))
               currentPlayer = -1;
         } else {
            stopSound(true);
            currentPlayer = -1;
         }
      } catch (Exception e) {
         currentPlayer = -1;
      }
   }

   /**
    * The first call reads every song from pack 3, where each end offset minus the previous one
    * gives a song's length, and realizes a MIDI player for each; later calls only rebuild one
    * player from songData when its slot is empty or closed.
    */
   private static void loadSound(int index)
   {
      try {
         currentPlayer = index;
         if (players != null) {
            if (players[index] != null && players[index].getState() != Player.CLOSED)
               return;
            ByteArrayInputStream stream = new ByteArrayInputStream(songData[index]);
            players[index] = Manager.createPlayer(stream, "audio/midi");
            players[index].realize();
            return;
         }
         DataInputStream stream = openResource(3, 0);
         if (players == null)
            players = new Player[soundCount];
         int offset = 0;
         chunkLength = 0;
         for (int i = 0; i < soundCount; i++) {
            offset += chunkLength;
            chunkLength = readShort(indexTable, i * 2) - offset;
            byte[] data = new byte[chunkLength];
            readBytes(stream, data, 0, chunkLength);
            songData[i] = new byte[chunkLength];
            System.arraycopy(data, 0, songData[i], 0, chunkLength);
            ByteArrayInputStream songStream = new ByteArrayInputStream(data);
            players[i] = Manager.createPlayer(songStream, "audio/midi");
            players[i].realize();
         }
         closeResource(stream);
      } catch (Exception e) {
         return;
      }
   }

   public static void playSound(int song)
   {
      if (soundEnabled && song >= 0) {
         // Asking for the song that is already playing does nothing, so screens can call this
         // every frame.
         if (song == playingSong && playingSong > -1 && playingSong < soundCount && players[playingSong].getState() == Player.STARTED)
            return;
         // Another song first stops the current one and makes sure the new player exists.
         if (song != currentPlayer) {
            stopSound(true);
            loadSound(song);
         }
         try {
            players[song].addPlayerListener(BIA.listener);
            players[song].setLoopCount(1);
            players[song].start();
            playingSong = song;
         } catch (Exception e) {
            stopSound(true);
         }
      }
   }

   /**
    * Stops and rewinds the current song and waits until it is back in PREFETCHED; with close set,
    * songs 0 to 4 are also closed and their slots emptied, while songs 5 and up stay realized.
    */
   private static void stopSound(boolean close)
   {
      try {
         if (playingSong >= 0 && playingSong < soundCount) {
            if (players[playingSong] == null)
               return;
            players[playingSong].removePlayerListener(BIA.listener);
            players[playingSong].stop();
            players[playingSong].setMediaTime(0L);
            // These loops block the caller until the player reports the state.
            while (players[playingSong].getState() != Player.PREFETCHED)
               Thread.yield();
            if (playingSong < 5 && close) {
               players[playingSong].close();
               while (players[playingSong].getState() != Player.CLOSED)
                  Thread.yield();
               players[playingSong] = null;
               playingSong = -1;
            }
         }
      } catch (Exception e) {
         return;
      }
   }

   private static void resumeSound()
   {
      if (playingSong < 0 && !soundEnabled)
         return;
      if (players == null)
         return;
      try {
         if (players[playingSong] != null)
            players[playingSong].start();
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Position comes from the scene record while the actor is not spawned, else from the actor in
    * pixels; record bytes 9 to 12 are signed bounds, doubled, tested against the 176x160 view with
    * a 48 px margin.
    */
   public static boolean isInView(int index)
   {
      int offset = actorOffsets[index];
      int x;
      int y;
      if (entities[index] == null) {
         x = readShort(sceneData, offset + 5);
         y = readShort(sceneData, offset + 7);
      } else {
         x = entities[index].posX >> 8;
         y = entities[index].posY >> 8;
      }
      return x + (sceneData[offset + 9] << 1) <= (Actor.cameraX >> 8) + 176 + 48
            && y + (sceneData[offset + 10] << 1) <= (Actor.cameraY >> 8) + 160 + 48
            && x + (sceneData[offset + 11] << 1) >= (Actor.cameraX >> 8) - 48
            && y + (sceneData[offset + 12] << 1) >= (Actor.cameraY >> 8) - 48;
   }

   /**
    * One frame of play. It first streams scene actors and builds the draw list, then updates them,
    * moves and shakes the camera, and draws the map, shadows, actors in ground-line order,
    * markers, lightning, HUD, wipe and letterbox. Last come messages, the level 9 exit check and
    * the camera restore.
    */
   private void updateWorld()
   {
      int layer = 1;
      int onTopCount = 0;
      visibleCount = 0;
      for (int i = 0; i < entities.length; i++) {
         Actor actor = entities[i];
         if (i < sceneActorCount) {
            if (actor == null) {
               byte flags;
               // Scene flag bit 8 allows spawning; bit 4 spawns the actor even when it is out of
               // view.
               if (((flags = sceneData[actorOffsets[i] + 3]) & 8) != 0 && ((flags & 4) != 0 || isInView(i)))
                  actor = getActor(i);
            } else if (!actor.alive || !actor.active && !isInView(i)) {
               // Leaving actors save their state back before release, so they come back as they
               // left.
               actor.saveState();
               actor.release();
               actor = null;
            }
         } else if (actor != null && !actor.alive) {
            actor.release();
            actor = null;
         }
         if (i == sceneActorCount) {
            // After the last scene actor, onTop players are moved from the top end of the list,
            // and the remaining layer starts are set to the current count.
            for (int j = 1; j <= onTopCount; j++)
               drawList[visibleCount++] = drawList[sceneActorCount + 30 - j];
            while (layer < layerThresholds.length)
               layerStarts[layer++] = visibleCount;
         }
         if (actor != null) {
            if (i < sceneActorCount) {
               // Scene actors are expected in type order in sceneData; each threshold passed marks
               // a new layer start.
               for (int j = layer; j < layerThresholds.length - 1 && actor.type >= layerThresholds[j]; j++) {
                  layerStarts[j] = visibleCount;
                  layer = j + 1;
               }
               if (actor.type == 1 && actor.onTop) {
                  onTopCount++;
                  drawList[sceneActorCount + 30 - onTopCount] = actor;
                  continue;
               }
            }
            drawList[visibleCount++] = actor;
         }
      }
      Actor.alerted = false;
      if (!worldActive && scriptActor != null)
         scriptActor.update();
      for (int i = 0; i < visibleCount; i++) {
         Actor actor;
         if ((actor = drawList[i]).stunTimer > 0)
            actor.stunTimer--;
         // With the world frozen, only type 10 actors update; a type 12 actor at step 1 shakes the
         // screen instead, and the rest only check triggers unless paused.
         if (worldActive && actor.canSee || actor.type == 10) {
            actor.update();
         } else if (actor.type == 12 && actor.step == 1 && !paused) {
            cameraShakeY = 4;
            playSound(8);
         } else if (!paused) {
            drawList[i].checkTrigger();
         }
      }
      if (worldActive)
         Actor.updateCameraFocus(false);
      boolean showTargetPointer = false;
      // The target pointer shows in alternating 4-frame spans while the target is out of view and
      // findAt finds nothing in view.
      if ((frameCounter & 4) == 0 && Actor.targetIndex != -1 && !entities[Actor.targetIndex].busy
            && (entities[Actor.targetIndex].posX > Actor.cameraMaxX || entities[Actor.targetIndex].posY > Actor.cameraMaxY
               || entities[Actor.targetIndex].posX < Actor.cameraX || entities[Actor.targetIndex].posY < Actor.cameraY)
            && Actor.player.findAt(Actor.cameraX - Actor.player.posX, Actor.cameraY - Actor.player.posY,
               Actor.cameraMaxX - Actor.player.posX, Actor.cameraMaxY - Actor.player.posY) == null
            && worldActive && level < 9)
         showTargetPointer = true;
      int savedCameraY = Actor.cameraY;
      int savedCameraX = Actor.cameraX;
      if (cameraShakeY > 0) {
         // Offset is (2n-1) px with alternating sign: n = 4, 3, 2, 1 gives -7, 5, -3, 1; the clamp
         // keeps the 160 px tall view inside the map.
         Actor.cameraY += ((cameraShakeY << 1) - 1) * (((cameraShakeY & 1) << 1) - 1) << 8;
         Actor.cameraY = Actor.clamp(Actor.cameraY, 0, mapLimitY - 40960);
      }
      if (cameraShakeX > 0) {
         Actor.cameraX += ((cameraShakeX << 1) - 1) * (((cameraShakeX & 1) << 1) - 1) << 8;
         Actor.cameraX = Actor.clamp(Actor.cameraX, 0, mapLimitX - 45056);
      }
      scrollMap(Actor.cameraX >> 8, Actor.cameraY >> 8);
      // The player's shadow is drawn first so actors cover it.
      if (Actor.playerTank == null && level < 9 && (scriptActor == null || scriptActor.action != 1))
         anims[10].drawFrame(2 + frameCounter % 3, Actor.player.posX - Actor.cameraX >> 8, Actor.player.posY - Actor.cameraY + 4608 >> 8, false, false);
      // Run-time actors of type 9 also get a shadow.
      for (int i = layerStarts[6]; i < visibleCount; i++) {
         if (drawList[i].type == 9)
            anims[10].drawFrame(0, drawList[i].posX - Actor.cameraX >> 8, drawList[i].posY + drawList[i].heightOffset - Actor.cameraY + 4608 >> 8, false, false);
      }
      // Sorting on posY + heightOffset draws lower actors over higher ones.
      sortDrawList(0, visibleCount - 1);
      // sortDrawList uses scratch as its swap slot, so it is cleared afterwards.
      Actor.scratch = null;
      for (int i = 0; i < visibleCount; i++) {
         if (!drawList[i].idle && (worldActive || drawList[i].type != 0 && drawList[i].type != 13))
            drawList[i].render(Actor.cameraX, Actor.cameraY);
         else if (drawList[i] == Actor.player && hitFlash % 2 == 1)
            drawList[i].advanceFrame();
         drawList[i] = null;
      }
      if (scriptActor == Actor.player && scriptActor.attached != null)
         scriptActor.attached.render(Actor.cameraX, Actor.cameraY);
      if (markerPositions != null && level < 7) {
         anims[24].drawFrame(1, markerPositions[0], markerPositions[1], false, false);
         anims[24].drawFrame(1, markerPositions[2], markerPositions[3], false, false);
      }
      if (showTargetPointer)
         Actor.drawTargetPointer();
      // On frames where randomRange(0, 3) is nonzero, a random bolt is drawn in the play area with
      // a spark at its lower end.
      if (lightningActive && Actor.randomRange(0, 3) != 0) {
         setClipRect(graphics, 0, 18, 176, 160);
         graphics.setColor(Actor.randomRange(0, 2) == 0 ? 14914373 : 14656585);
         int x1 = Actor.randomRange(0, 176);
         int x2 = x1 + Actor.randomRange(-3, 4);
         int y1 = Actor.randomRange(18, 178);
         int y2 = Actor.randomRange(18, 178);
         int sparkY = y2 >= y1 ? y2 : y1;
         int sparkX = sparkY == y2 ? x2 : x1;
         graphics.drawLine(x1, y1, x2, y2);
         anims[11].drawFrame(Actor.randomRange(4, 7), sparkX, sparkY, false, false);
         if (!worldActive)
            Actor.player.flashTime = frameCounter;
      }
      updateHud();
      if (openingWipe)
         wipeTransition(false);
      // Dying freezes the world; the select keys (0x1010) skip to game over. Otherwise the bars
      // close to step 5, hold until deathTimer reaches 20, then keep growing until step 40 passes.
      if (playerDying) {
         worldActive = false;
         paused = true;
         if (Actor.playerTank != null)
            Actor.playerTank.advanceFrame();
         else
            Actor.player.advanceFrame();
         if ((pressedKeys & 0x1010) != 0)
            gameOver = true;
         if (letterboxStep == 5 && Actor.player.deathTimer < 20) {
            Actor.player.deathTimer++;
         } else {
            letterboxStep++;
            if (letterboxStep > 40)
               gameOver = true;
         }
      } else if (worldActive) {
         // With the world running the bars open one step per frame.
         if (letterboxStep > 0) {
            letterboxStep--;
            hudRedraw = 3;
         }
      } else if (scriptActor != null && scriptActor.action == 1) {
         if (++letterboxStep > 5)
            letterboxStep = 5;
         // During a cutscene a select press ends the script route when skipping is allowed and the
         // script's byte 4 is not 9.
         if ((pressedKeys & 0x1010) != 0 && scriptActor != null && Actor.skipDelay == 0 && 9 != scriptActor.data[4]) {
            scriptActor.routeDone = true;
            heldKeys = 0;
         }
      }
      if (letterboxStep > 0) {
         // letterbox bars
         int topHeight = letterboxStep * 18 / 5;
         int bottomHeight = letterboxStep * 30 / 5;
         int playerY = (Actor.player.posY >> 8) - (Actor.cameraY >> 8) + 18;
         setClipRect(graphics, 0, 0, 176, 208);
         graphics.setColor(0);
         if (letterboxStep > 3) {
            graphics.fillRect(0, 0, 176, topHeight);
            graphics.fillRect(0, 208 - bottomHeight, 176, bottomHeight);
         }
         if (letterboxStep == 5 && scriptActor != null && Actor.skipDelay == 0 && 9 != scriptActor.data[4] || level == 9) {
            fonts[0].setPalette(5);
            drawSystemText(texts[130], 0, 190, 176, 512);
         }
         // When the bars reach the dying player he is drawn again over them, so he stays visible.
         if (playerDying && (topHeight >= playerY - 28 || bottomHeight >= 178 - playerY)) {
            if (null != Actor.playerTank)
               Actor.playerTank.render(Actor.cameraX, Actor.cameraY);
            else
               Actor.player.render(Actor.cameraX, Actor.cameraY);
         }
      }
      if (scriptActor == null || messageDirty)
         drawMessages();
      // Level 9 clears the HUD strip once, plays song 3, and goes to the blinking score table on a
      // select press or when the script ends.
      if (level == 9) {
         if (stateTimer == 0) {
            setClipRect(graphics, 0, 178, 176, 30);
            graphics.setColor(0);
            graphics.fillRect(0, 178, 176, 30);
         }
         playSound(3);
         stateTimer++;
         if ((pressedKeys & 0x1010) != 0 || scriptActor == null) {
            if ((pressedKeys & 0x1010) != 0)
               playSound(5);
            state = 8;
            blinkNewScore = true;
            stateTimer = 0;
         }
      }
      // Restoring the camera keeps shake out of the game's own camera position.
      if (cameraShakeY > 0) {
         cameraShakeY--;
         Actor.cameraY = savedCameraY;
      }
      if (cameraShakeX > 0) {
         cameraShakeX--;
         Actor.cameraX = savedCameraX;
      }
   }

   private static void initFont(int index)
   {
      fonts[index] = new PixelSprite();
      fonts[index].load(index);
   }

   /**
    * Big-endian unsigned 16 bits: bytes 0x01 0x2C give 300.
    */
   static int readShort(byte[] data, int offset)
   {
      return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
   }

   /**
    * Stores the low 16 bits big-endian; 32-bit scores are written as value >> 16 then value, and
    * read back as (high << 16) + low.
    */
   private static void writeShort(byte[] data, int offset, int value)
   {
      data[offset + 1] = (byte) (value & 0xff);
      data[offset] = (byte) (value >> 8 & 0xff);
   }

   /**
    * Opens pack index as a stream. Packs 2 to 4 start with an entry count and a table of end
    * offsets; the stream is moved to the requested entry and chunkLength set to its size. With
    * ends 100 and 250, entry 1 starts at 100 with 150 bytes. Other packs are returned at their
    * start.
    */
   static DataInputStream openResource(int index, int entry) throws Exception
   {
      if (index >= 8)
         return null;
      currentStream = new ByteArrayInputStream(resources[index]);
      DataInputStream stream = new DataInputStream(currentStream);
      if (index >= 2 && index <= 4) {
         // these packs start with a table of end offsets
         chunkLength = readStreamShort(stream);
         indexTable = new byte[chunkLength * 2];
         readBytes(stream, indexTable, 0, chunkLength * 2);
         int start = 0;
         if (entry > 0)
            start = readShort(indexTable, (entry - 1) * 2);
         chunkLength = readShort(indexTable, entry * 2) - start;
         stream.skip(start);
      }
      return stream;
   }

   static void closeResource(DataInputStream stream) throws Exception
   {
      stream.close();
      // Only one resource stream is open at a time; the index table is dropped with it.
      if (currentStream != null) {
         currentStream.close();
         currentStream = null;
      }
      indexTable = null;
   }

   /**
    * Counts bytes by reading one at a time until a read returns other than 1; the failed last read
    * is taken off, so a 3-byte file counts 4 and returns 3.
    */
   private static int getResourceSize(String path) throws Exception
   {
      int size = 0;
      int read = 1;
      byte[] buffer = new byte[1];
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      while (read == 1) {
         read = stream.read(buffer);
         size++;
      }
      size--;
      stream.close();
      return size;
   }

   private void loadStep(int step)
   {
      try {
         if (step >= 1 && step <= 50) {
            loadResource(step);
            return;
         }
         switch (step) {
         case 51:
            loadSound(-1);
            resources[3] = null;
            break;
         default:
            break;
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Steps 1 to 8 read the raw packs; 9 creates the tile buffer; 10 to 13 parse strings, anims,
    * fonts and image blobs, each freeing its pack; 14 to 49 load image slots 0 to 35.
    */
   private void loadResource(int step) throws Exception
   {
      String[] paths = {"/picn.bin", "/anim.bin", "/pf.bin", "/sound.bin", "/scene.bin", "/string.bin", "/fontmain.gli",
            "/fontnum.gli"};
      if (step == 1)
         resources = new byte[8][];
      if (step >= 1 && step < 9) {
         int index = step - 1;
         int size = getResourceSize(paths[index]);
         DataInputStream stream = new DataInputStream(paths[index].getClass().getResourceAsStream(paths[index]));
         resources[index] = new byte[size];
         for (int i = 0; i < size; i++)
            resources[index][i] = stream.readByte();
         stream.close();
         return;
      }
      switch (step) {
      case 9:
         tileBuffer = Image.createImage(192, 176);
         tileBufferGraphics = tileBuffer.getGraphics();
         tileBufferDirect = DirectUtils.getDirectGraphics(tileBufferGraphics);
         break;
      case 10:
         loadStrings();
         resources[5] = null;
         break;
      case 11:
         loadAnims();
         resources[1] = null;
         break;
      case 12:
         initFont(0);
         resources[6] = null;
         initFont(1);
         resources[7] = null;
         break;
      case 13:
         loadImageBlobs();
         resources[0] = null;
         break;
      case 50:
         extraTexts = null;
         imagePaths = null;
         break;
      default:
         break;
      }
      if (step >= 14 && step < 50) {
         int index;
         String path;
         // Slots 0 to 30 take their path from extraTexts, which always has 31 entries; slots 31 to
         // 35 take imagePaths 0 to 4.
         if ((index = step - 1 - 8 - 5) > extraTexts.length - 1)
            path = imagePaths[index - extraTexts.length];
         else
            path = extraTexts[index];
         images[index] = Image.createImage(path);
      }
   }

   /**
    * Copies length bytes one by one; returns length, or -1 if the stream throws.
    */
   static int readBytes(InputStream stream, byte[] buffer, int offset, int length)
   {
      try {
         for (int i = 0; i < length; i++)
            buffer[offset + i] = (byte) stream.read();
         return length;
      } catch (Exception e) {
         return -1;
      }
   }

   static int readStreamShort(InputStream stream)
   {
      try {
         for (int i = 0; i < 2; i++)
            shortBuffer[i] = (byte) stream.read();
         return readShort(shortBuffer, 0);
      } catch (Exception e) {
         return -1;
      }
   }

   private static void loadStrings()
   {
      try {
         DataInputStream stream;
         // The first short is the total number of strings; the first 132 go to texts, the rest to
         // extraTexts.
         int count = (stream = openResource(5, 0)).readUnsignedShort();
         if (texts != null)
            texts = null;
         if (extraTexts != null)
            extraTexts = null;
         texts = new String[132];
         extraTexts = new String[31];
         int textCount = 132 < count ? 132 : count;
         for (int i = 0; i < textCount; i++)
            texts[i] = stream.readUTF();
         int extraCount = count - 132;
         for (int i = 0; i < extraCount; i++)
            extraTexts[i] = stream.readUTF();
         closeResource(stream);
         // the about text holds a '|' where the version goes
         int marker = texts[28].indexOf("|");
         // Replaces the '|' with the MIDlet-Version property; without a '|', substring throws, and
         // the catch keeps the strings loaded so far.
         texts[28] = texts[28].substring(0, marker) + midlet.getAppProperty("MIDlet-Version")
               + texts[28].substring(marker + 1);
      } catch (Exception e) {
         return;
      }
   }

   private static void loadAnims()
   {
      try {
         DataInputStream stream;
         // The first short is the anim count; each Anim reads its own record from the stream.
         int count = (stream = openResource(1, 0)).readUnsignedShort();
         if (anims == null)
            anims = new Anim[count];
         for (int i = 0; i < count; i++) {
            if (anims[i] == null) {
               anims[i] = new Anim();
               anims[i].load(stream);
            }
         }
         closeResource(stream);
         charWidths = anims[31].frameData;
         charWidthsAlt = anims[32].frameData;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Lazily loads an image by id, using slot id - 132 and its path from extraTexts; a failed load
    * leaves the slot null.
    */
   private static Image loadImage(int id)
   {
      try {
         id -= 132;
         if (images[id] == null)
            images[id] = Image.createImage(extraTexts[id]);
      } catch (Exception e) {}
      return images[id];
   }

   private static void loadImageBlobs() throws Exception
   {
      try {
         DataInputStream stream = openResource(0, 0);
         byte[] header = new byte[4];
         readBytes(stream, header, 0, 4);
         int count;
         // A little-endian count, then that many little-endian offsets; blob i spans offset i to
         // i+1, so offsets 0, 500 and 900 give blobs of 500 and 400 bytes.
         byte[] offsets = new byte[(count = readInt(header, 0, 4)) * 4];
         readBytes(stream, offsets, 0, count * 4);
         imageBlobs = new byte[count - 1][];
         for (int i = 0; i < count - 1; i++) {
            int size = readInt(offsets, 4 * (i + 1), 4) - readInt(offsets, 4 * i, 4);
            imageBlobs[i] = new byte[size];
            readBytes(stream, imageBlobs[i], 0, size);
         }
         closeResource(stream);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // little endian
   private static int readInt(byte[] data, int offset, int length)
   {
      // Little-endian; adding 256 undoes the sign of negative bytes, so 0x10 0x27 gives 10000.
      int value = 0;
      for (int i = length - 1; i >= 0; i--) {
         value = (value << 8) + data[i + offset];
         if (data[i + offset] < 0)
            value += 256;
      }
      return value;
   }

   /**
    * Little-endian 16 bits; values of 32768 and above come out negative.
    */
   private static short makeShort(byte low, byte high)
   {
      return (short) (low & 0xff | (high & 0xff) << 8);
   }

   // assembles a PNG from its header, the chosen palette and its body
   private static void buildImage(int slot, int palette, int blob)
   {
      if (palette < 0)
         return;
      byte[] data;
      short headerSize = makeShort((data = imageBlobs[blob])[0], data[1]);
      short bodySize = makeShort(data[2], data[3]);
      short paletteSize = makeShort(data[4], data[5]);
      byte[] png = new byte[headerSize + bodySize + paletteSize];
      System.arraycopy(data, 6, png, 0, headerSize);
      System.arraycopy(data, 6 + headerSize, png, headerSize + paletteSize, bodySize);
      System.arraycopy(data, 6 + headerSize + bodySize + 2 + palette * paletteSize, png, headerSize, paletteSize);
      try {
         images[slot] = Image.createImage(png, 0, headerSize + paletteSize + bodySize);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Keeps the ring buffer holding the 12x11 tiles around the camera and copies it to the play
    * area at y 18. A jump of more than 12 columns or 11 rows, or mapDirty, redraws everything;
    * otherwise only the newly exposed columns and rows are drawn.
    */
   private static void scrollMap(int x, int y)
   {
      int col = x / 16;
      int colEnd = col + 11;
      int row = y / 16;
      int rowEnd = row + 10;
      if (mapDirty || (tileCol > col ? tileCol - col : col - tileCol) > 12 || (tileRow > row ? tileRow - row : row - tileRow) > 11) {
         mapDirty = false;
         tileCol = col;
         tileRow = row;
         tileColEnd = colEnd;
         tileRowEnd = rowEnd;
         drawTiles(col, row, colEnd, rowEnd);
      }
      if (tileCol != col) {
         int from;
         int to;
         if (tileCol < col) {
            // Moving right draws from one past the old last column to the new last one; moving
            // left draws from the new first column up to the old one.
            from = tileColEnd + 1;
            to = colEnd;
         } else {
            from = col;
            to = tileCol - 1;
         }
         drawTiles(from, row, to, rowEnd);
         tileCol = col;
         tileColEnd = colEnd;
      }
      if (tileRow != row) {
         int from;
         int to;
         if (tileRow < row) {
            from = tileRowEnd + 1;
            to = rowEnd;
         } else {
            from = row;
            to = tileRow - 1;
         }
         drawTiles(col, from, colEnd, to);
         tileRow = row;
         tileRowEnd = rowEnd;
      }
      // the tile buffer wraps around, so the view may need up to four pieces
      int srcX = x % 192;
      int srcY = y % 176;
      int wrapX = (x + 176) % 192;
      int wrapY = (y + 160) % 176;
      // wrapX greater than srcX means no horizontal wrap; x = 100 gives srcX 100 and wrapX 84, so
      // a 92 px piece from 100 goes to x 0 and an 84 px piece from 0 goes to x 92.
      if (wrapX > srcX) {
         if (wrapY > srcY) {
            blitTileBuffer(srcX, srcY, 176, 160, 0, 18);
            return;
         }
         blitTileBuffer(srcX, srcY, 176, 160 - wrapY, 0, 18);
         blitTileBuffer(srcX, 0, 176, wrapY, 0, 178 - wrapY);
         return;
      }
      if (wrapY > srcY) {
         blitTileBuffer(srcX, srcY, 176 - wrapX, 160, 0, 18);
         blitTileBuffer(0, srcY, wrapX, 160, 176 - wrapX, 18);
         return;
      }
      blitTileBuffer(srcX, srcY, 176 - wrapX, 160 - wrapY, 0, 18);
      blitTileBuffer(srcX, 0, 176 - wrapX, wrapY, 0, 178 - wrapY);
      blitTileBuffer(0, srcY, wrapX, 160 - wrapY, 176 - wrapX, 18);
      blitTileBuffer(0, 0, wrapX, wrapY, 176 - wrapX, 178 - wrapY);
   }

   // renders map tiles into the 192x176 ring buffer
   private static void drawTiles(int col1, int row1, int col2, int row2)
   {
      // Buffer positions wrap at 192 and 176, so tiles always land in their ring slot.
      int bufY = row1 * 16 % 176;
      for (int row = row1; row <= row2; row++) {
         int bufX = col1 * 16 % 192;
         for (int col = col1; col <= col2; col++) {
            int cell;
            // Cells outside the map draw nothing and leave the buffer slot as it was.
            if ((cell = col >= 0 && col < mapCols && row >= 0 && row < mapRows ? row * mapCols + col << 1 : -1) >= 0) {
               int tile;
               // Atlas position comes from the tile index: 37 with 10 tiles per row gives x 112, y
               // 48.
               int srcY = (tile = mapData[cell + 1] & 0xff) / atlasCols * 16;
               int srcX = tile % atlasCols * 16;
               int flipX = mapData[cell] & 0x80;
               int flipY = mapData[cell] & 0x40;
               boolean primary = (mapData[cell] & 0x20) == 0;
               int transform = 0;
               // Both flips together are drawn as a 180 degree rotation, which has the same
               // result.
               if (flipX != 0) {
                  if (flipY != 0)
                     transform = DirectGraphics.ROTATE_180;
                  else
                     transform = DirectGraphics.FLIP_HORIZONTAL;
               } else if (flipY != 0) {
                  transform = DirectGraphics.FLIP_VERTICAL;
               }
               setClipRect(tileBufferGraphics, bufX, bufY, 16, 16);
               tileBufferGraphics.clipRect(bufX, bufY, 16, 16);
               if (transform == 0) {
                  // Drawing the atlas shifted into the 16x16 image cuts out one tile, which is
                  // then copied into the buffer.
                  tileGraphics.drawImage(primary ? tileAtlas : tileAtlasAlt, -srcX, -srcY, 20);
                  tileBufferGraphics.drawImage(tileImage, bufX, bufY, 20);
               } else {
                  tileGraphics.drawImage(primary ? tileAtlas : tileAtlasAlt, -srcX, -srcY, 20);
                  tileBufferDirect.drawImage(tileImage, bufX, bufY, 20, transform);
               }
            }
            bufX += 16;
            if (bufX >= 192)
               bufX -= 192;
         }
         bufY += 16;
         if (bufY >= 176)
            bufY -= 176;
      }
   }

   /**
    * Draws the whole buffer shifted so (srcX, srcY) lands on (destX, destY), clipped to the piece
    * and never below y 178, where the HUD starts.
    */
   private static void blitTileBuffer(int srcX, int srcY, int width, int height, int destX, int destY)
   {
      setClipRect(graphics, destX, destY, width, destY + height <= 178 ? height : 178 - destY);
      graphics.drawImage(tileBuffer, destX - srcX, destY - srcY, 20);
   }

   /**
    * Terrain type from the low 5 bits of the cell's flag byte, or -1 outside the map.
    */
   public static int getTileType(int col, int row)
   {
      if (col >= 0 && col < mapCols && row >= 0 && row < mapRows)
         return mapData[row * mapCols + col << 1] & 0x1f;
      return -1;
   }

   /**
    * Takes pixel coordinates. Types 0 to 2 are passable, with allowSpecial also 5 and 7; outside
    * the map nothing is.
    */
   public static boolean isPassable(int x, int y, boolean allowSpecial)
   {
      if (x >= 0 && x < mapPixelWidth && y >= 0 && y < mapPixelHeight) {
         int type = mapData[(y >> 4) * mapCols + (x >> 4) << 1] & 0x1f;
         if (allowSpecial)
            return type < 3 || type == 5 || type == 7;
         return type < 3;
      }
      return false;
   }

   // quicksort by the actors' ground line
   private void sortDrawList(int low, int high)
   {
      if (low >= high)
         return;
      int i = low - 1;
      int j = high;
      int pivot = drawList[high].posY + drawList[high].heightOffset;
      while (true) {
         if (drawList[++i].posY + drawList[i].heightOffset >= pivot) {
            while (drawList[--j].posY + drawList[j].heightOffset > pivot && i < j) {}
            if (i >= j) {
               Actor.scratch = drawList[i];
               drawList[i] = drawList[high];
               drawList[high] = Actor.scratch;
               if (low + 1 >= high)
                  return;
               if (low < i - 1)
                  sortDrawList(low, i - 1);
               if (i + 1 < high)
                  sortDrawList(i + 1, high);
               return;
            }
            Actor.scratch = drawList[i];
            drawList[i] = drawList[j];
            drawList[j] = Actor.scratch;
         }
      }
   }

   /**
    * sceneData begins with the actor count, then one record per actor, each led by its length
    * byte. The player (type 1 with data byte 14 zero) and the camera actor (type 0) are created at
    * once; the rest spawn later in updateWorld.
    */
   private static void initSceneActors()
   {
      sceneActorCount = readShort(sceneData, 0);
      entities = new Actor[sceneActorCount + 30];
      drawList = new Actor[sceneActorCount + 30];
      actorOffsets = new int[sceneActorCount];
      int offset = 2;
      for (int i = 0; i < sceneActorCount; i++) {
         byte type = sceneData[offset + 1];
         actorOffsets[i] = offset;
         if (type == 1 && sceneData[offset + 13 + 1] == 0) {
            Actor.player = (Players) getActor(i);
         } else if (type == 0) {
            Actor.cameraActor = getActor(i);
            // The camera actor is forced active so it is never streamed out.
            Actor.cameraActor.active = true;
         } else if (switchFlags != null && type == 14 && sceneData[offset + 2] == 1) {
            switchFlags[sceneData[offset + 13 + 3]] = true;
         }
         offset += 1 + sceneData[offset];
      }
   }

   /**
    * Returns the live actor for a scene slot, creating it on first use: Chaser for types 2 to 4,
    * Players for type 1, Actor otherwise, with its state loaded from the slot's scene record.
    */
   public static Actor getActor(int index)
   {
      if (entities[index] != null)
         return entities[index];
      byte type;
      if ((type = sceneData[actorOffsets[index] + 1]) != 2 && type != 3 && type != 4) {
         if (type == 1)
            entities[index] = new Players();
         else
            entities[index] = new Actor();
      } else {
         entities[index] = new Chaser();
      }
      entities[index].slot = index;
      entities[index].loadState(index);
      return entities[index];
   }

   // 0 queues a message, 1 drops the oldest one, 2 clears the queue
   public static boolean handleMessage(int action, String text, int kind)
   {
      boolean handled;
      switch (action) {
      case 0:
         // With hints off, kinds below 20 are dropped and reported as not handled.
         if (!hintsEnabled && 20 > kind)
            return false;
         if (3 != activeMessageCount && null != text) {
            // A text that is the same String object as the last queued one is not queued again but
            // still counts as handled; with head 2 and two queued, the new slot is (2+2)%3 = 1 and
            // the last one (2+2+2)%3 = 0.
            if (messageQueue[(messageHead + activeMessageCount + 3 - 1) % 3] != text) {
               messageQueue[(messageHead + activeMessageCount) % 3] = text;
               messageKinds[(messageHead + activeMessageCount) % 3] = (byte) kind;
               activeMessageCount++;
            }
            handled = true;
            break;
         }
         handled = false;
         break;
      case 1:
         if (0 == activeMessageCount) {
            handled = false;
            break;
         }
         messageQueue[messageHead] = null;
         messageHead = (byte) ((messageHead + 1) % 3);
         activeMessageCount--;
         handled = true;
         break;
      case 2:
         for (int i = 0; i < 3; i++)
            messageQueue[i] = null;
         messageTimer = 0;
         activeMessageCount = 0;
         messageHead = 0;
         focusMessage = null;
         focusMessageKeys = 0;
         messageDirty = true;
         handled = true;
         break;
      default:
         handled = false;
         break;
      }
      return handled;
   }

   /**
    * Shows the head of the queue. Kinds below 15 appear in the top strip (from 10 up they freeze
    * the world); 15 and up appear in a centred box with a prompt, 16 with a portrait and 17 until
    * a key in its mask is pressed.
    */
   private static void drawMessages()
   {
      if (messageDirty) {
         setClipRect(graphics, 0, 0, 176, 18);
         int color = graphics.getColor();
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 18);
         graphics.setColor(color);
      }
      if (activeMessageCount > 0 && scriptActor == null) {
         // A select press on a kind 10 or higher message without a key mask dismisses it at once.
         if (0 == focusMessageKeys && (pressedKeys & 0x1010) != 0 && messageKinds[messageHead] >= 10) {
            heldKeys = 0;
            pressedKeys = 0;
            messageTimer = 80;
         }
         // A message is dropped after 80 frames, or after 10 when another is waiting, and the
         // world runs again.
         if (10 <= messageTimer && activeMessageCount > 1 || 80 <= messageTimer) {
            handleMessage(1, null, 0);
            setClipRect(graphics, 0, 0, 176, 18);
            int color = graphics.getColor();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 18);
            graphics.setColor(color);
            messageTimer = 0;
            paused = false;
            worldActive = true;
         }
         if (activeMessageCount > 0) {
            if (messageKinds[messageHead] >= 10 && messageTimer == 0) {
               worldActive = false;
               paused = true;
            }
            int align = 512;
            int height = 18;
            // A kind 5 message longer than 40 characters gets a second line in a 32 px strip.
            if (5 == messageKinds[messageHead] && messageQueue[messageHead] != null
                  && messageQueue[messageHead].length() > 40) {
               height += 14;
               messageDirty = true;
            }
            int indent = 0;
            int promptY = 120 - PixelSprite.frameHeight - (PixelSprite.frameHeight >> 1);
            if (15 > messageKinds[messageHead] && (0 == messageTimer || messageDirty)) {
               if (5 > messageKinds[messageHead])
                  fonts[0].setPalette(1);
               else if (10 > messageKinds[messageHead])
                  fonts[0].setPalette(0);
               else
                  fonts[0].setPalette(3);
               setClipRect(graphics, 0, 0, 176, height);
               int color = graphics.getColor();
               graphics.setColor(0);
               graphics.fillRect(0, 0, 176, height);
               graphics.setColor(color);
               messageText = messageQueue[messageHead];
               savedTextColor = textColor;
               textColor = 2350143;
               drawSystemText(messageText, 5, 2, 176, 512);
               textColor = savedTextColor;
               messageTimer++;
            } else if (15 <= messageKinds[messageHead] && 0 == messageTimer) {
               if (16 == messageKinds[messageHead]) {
                  // portrait message: anim id, frame, then text
                  messageAnim = Integer.parseInt(messageQueue[messageHead].substring(0, 2));
                  messageFrame = Integer.parseInt(messageQueue[messageHead].substring(2, 5));
                  messageText = messageQueue[messageHead].substring(5);
               } else if (17 == messageKinds[messageHead]) {
                  // hex key mask that dismisses the message, then text
                  focusMessageKeys = Integer.parseInt(messageQueue[messageHead].substring(0, 8), 16);
                  focusMessage = messageQueue[messageHead];
                  messageText = focusMessage.substring(8);
               } else {
                  messageText = messageQueue[messageHead];
               }
               messageTimer++;
            } else if (15 > messageKinds[messageHead]) {
               messageTimer++;
            }
            if (15 <= messageKinds[messageHead]) {
               int boxHeight = 32;
               int boxY;
               int textY;
               if (17 == messageKinds[messageHead]) {
                  boxY = 0;
                  savedTextColor = textColor;
                  textColor = 2350143;
                  // Measured by drawing it from y -32, where lines above y -14 are skipped; the
                  // returned end y gives textY for a box at the top.
                  textY = 0 + (-drawSystemText(messageText, 5, -32, 176, 512) >> 16 >> 1);
                  textColor = savedTextColor;
               } else {
                  if (16 == messageKinds[messageHead]) {
                     indent = 32;
                     align = 256;
                  }
                  // A 1x1 clip lets the call measure the text and prompt without visible drawing;
                  // h = 42 centres the text at (208-42)/2 = 83, with the prompt at 83 + 42 - 14 =
                  // 111.
                  setClipRect(graphics, 0, 0, 1, 1);
                  savedTextColor = textColor;
                  textColor = 2350143;
                  int textHeight = drawSystemText(messageText + "^" + texts[118], indent + 5, 0, 176, align) >> 16;
                  textColor = savedTextColor;
                  boxY = (textY = 208 - textHeight >> 1) - 2;
                  boxHeight = textHeight + 4;
                  promptY = textY + textHeight - 14;
               }
               fonts[0].setPalette(5);
               setClipRect(graphics, 0, boxY, 176, boxHeight);
               int color = graphics.getColor();
               graphics.setColor(0);
               graphics.fillRect(0, boxY, 176, boxHeight);
               graphics.setColor(color);
               if (16 == messageKinds[messageHead]) {
                  anims[messageAnim].drawFrame(messageFrame, 16, textY + 16, false, false);
                  setClipRect(graphics, 0, boxY, 176, boxHeight);
               }
               savedTextColor = textColor;
               textColor = 2350143;
               drawSystemText(messageText, indent + 5, textY, 176, align);
               textColor = savedTextColor;
               if (15 <= messageKinds[messageHead] && 17 != messageKinds[messageHead])
                  savedTextColor = textColor;
               textColor = 2350143;
               drawSystemText(texts[118], indent + 5, promptY, 176, align);
               textColor = savedTextColor;
            }
         }
      }
      messageDirty = false;
   }

   /**
    * Turns a key code into one bit of the key masks; unknown codes give 0. The MIDP number keys 48
    * to 57 and '*' and '#' get their own bits, 1, 2, 5, 6 and 8 (the MIDP game-action values)
    * share the direction and fire bits with -1 to -5, and -6, -7, 21 and 22 map to the two
    * soft-key bits.
    */
   private static int keyToBit(int keyCode)
   {
      switch (keyCode) {
      case -7:
         return 1048576;
      case -6:
         return 2097152;
      case -5:
         return 16;
      case -4:
         return 8;
      case -3:
         return 4;
      case -2:
         return 2;
      case -1:
         return 1;
      case 1:
         return 1;
      case 2:
         return 4;
      case 5:
         return 8;
      case 6:
         return 2;
      case 8:
         return 16;
      case 10:
         return 32;
      case 20:
         return 16;
      case 21:
         return 1048576;
      case 22:
         return 2097152;
      case 35:
         return 524288;
      case 42:
         return 262144;
      case 48:
         return 131072;
      case 49:
         return 256;
      case 50:
         return 512;
      case 51:
         return 1024;
      case 52:
         return 2048;
      case 53:
         return 4096;
      case 54:
         return 8192;
      case 55:
         return 16384;
      case 56:
         return 32768;
      case 57:
         return 65536;
      default:
         return 0;
      }
   }

   protected final void keyPressed(int keyCode)
   {
      // Keys are ignored once gameOver is set until the game-over screen clears it.
      lastKeyIndex = keyCode - 50;
      if (!gameOver)
         pendingPressed |= keyToBit(keyCode);
   }

   protected final void keyReleased(int keyCode)
   {
      lastKeyIndex = keyCode - 50;
      if (!gameOver)
         pendingReleased |= keyToBit(keyCode);
   }

   /**
    * Called once per frame, so every screen sees the same masks for a whole frame; a key pressed
    * and released within one frame is in pressedKeys but not left in heldKeys.
    */
   private static void updateKeys()
   {
      pressedKeys = pendingPressed;
      releasedKeys = pendingReleased;
      heldKeys |= pressedKeys;
      heldKeys &= ~releasedKeys;
      pendingPressed = 0;
      pendingReleased = 0;
   }

   /**
    * Pauses and stops the music without closing it, remembering whether it was playing.
    */
   protected final void hideNotify()
   {
      paused = true;
      if (players != null && playingSong > -1 && playingSong < soundCount && players[playingSong] != null)
         resumePlaying = players[playingSong].getState() == Player.STARTED;
      stopSound(false);
   }

   protected final void showNotify()
   {
      // With a script running the world is not paused; otherwise it stays paused while a kind 10
      // or higher message is showing.
      if (scriptActor != null)
         paused = false;
      else
         paused = activeMessageCount != 0 && messageKinds[messageHead] >= 10;
      // Keys are cleared and every screen part is redrawn, because the display content may be
      // lost.
      releasedKeys = 0;
      pressedKeys = 0;
      heldKeys = 0;
      pendingReleased = 0;
      pendingPressed = 0;
      needsRedraw = true;
      messageDirty = true;
      hudRedraw = 3;
      // Play returns into the pause menu; the level-clear animation gets a full map redraw.
      if (state == 4) {
         state = 11;
         pauseMenuItem = 0;
         Actor.lastComboFrame = frameCounter - Actor.lastComboFrame;
      } else if (13 == state) {
         mapDirty = true;
      }
      if (resumePlaying) {
         resumeSound();
         resumePlaying = false;
      }
   }

   /**
    * Opens the score record, creating a default table on first use. With save, the current score
    * is inserted; otherwise the table and the latest slot are read into scoreRecord.
    */
   static void loadScoreRecord(boolean save)
   {
      try {
         recordStore = RecordStore.openRecordStore("/score.sav", true);
         if (recordStore.getNumRecords() < 1) {
            char[] name = new char[6];
            while (recordStore.addRecord(null, 0, 0) < 1) {}
            for (int i = 0; i < 7; i++) {
               // Default scores fall in 2000-point bands below 20000, one per row, with names from
               // texts 122 to 128.
               int score = Actor.randomRange(20000 - (i + 1) * 2000, 20000 - i * 2000);
               writeShort(scoreRecord, i * 10, score >> 16);
               writeShort(scoreRecord, i * 10 + 2, score);
               texts[122 + i].getChars(0, texts[122 + i].length(), name, 0);
               for (int j = 0; j < 6; j++) {
                  scoreRecord[i * 10 + 4 + j] = (byte) name[j];
                  name[j] = '\0';
               }
            }
            // 7 marks that no row is the player's.
            scoreRecord[70] = 7;
            recordStore.setRecord(1, scoreRecord, 0, scoreRecord.length);
         }
         if (save) {
            byte last;
            // Only rows up to the player's row are checked; with no row (7) the bottom row 6 is
            // the one dropped.
            if ((last = playerScoreSlot) >= 7)
               last = 6;
            for (int i = 0; i <= last; i++) {
               int score = scoreRecord[i * 10] << 24 & 0xff000000 | scoreRecord[i * 10 + 1] << 16 & 0xff0000
                     | scoreRecord[i * 10 + 2] << 8 & 0xff00 | scoreRecord[i * 10 + 3] & 0xff;
               // A score equal to a row's score also takes its place.
               if (Actor.score >= score) {
                  if (i < last) {
                     int size;
                     // Rows i to last-1 move down one through a temporary copy; 7 rows, beating
                     // row 4, copies rows 4 and 5 to 5 and 6 and drops the old row 6.
                     byte[] shifted = new byte[size = 10 * (last - i)];
                     System.arraycopy(scoreRecord, i * 10, shifted, 0, size);
                     System.arraycopy(shifted, 0, scoreRecord, (i + 1) * 10, size);
                  }
                  writeShort(scoreRecord, i * 10, Actor.score >> 16);
                  writeShort(scoreRecord, i * 10 + 2, Actor.score);
                  for (int j = 4; j < 10; j++)
                     scoreRecord[i * 10 + j] = (byte) nameChars[j - 4];
                  playerScoreSlot = (byte) i;
                  scoreRecord[70] = playerScoreSlot;
                  break;
               }
            }
            recordStore.setRecord(1, scoreRecord, 0, scoreRecord.length);
         } else {
            try {
               if (recordStore.getNumRecords() > 0) {
                  recordStore.getRecord(1, scoreRecord, 0);
                  playerScoreSlot = scoreRecord[70];
               }
            } catch (Exception e) {}
         }
         recordStore.closeRecordStore();
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Saves or loads the level record. resumeOnly restores only the name and level when no name is
    * typed; otherwise a new game zeroes rank and score, and any other start restores rank, score,
    * and a name if none is set.
    */
   static void loadLevelRecord(boolean save, boolean resumeOnly)
   {
      try {
         recordStore = RecordStore.openRecordStore("/level.sav", true);
         if (recordStore.getNumRecords() < 1) {
            while (recordStore.addRecord(null, 0, 0) < 1) {}
         }
         if (save) {
            levelRecord[0] = level;
            levelRecord[1] = Players.rank;
            writeShort(levelRecord, 2, Actor.score >> 16);
            writeShort(levelRecord, 4, Actor.score);
            for (int i = 0; i < 6; i++)
               levelRecord[6 + i] = (byte) nameChars[i];
            recordStore.setRecord(1, levelRecord, 0, levelRecord.length);
         } else {
            try {
               if (recordStore.getNumRecords() > 0)
                  recordStore.getRecord(1, levelRecord, 0);
            } catch (Exception e) {}
            if (resumeOnly) {
               // A name already typed takes priority over the saved one.
               if (nameChars[0] != '\0') {
                  recordStore.closeRecordStore();
                  return;
               }
               for (int i = 0; i < 6; i++)
                  nameChars[i] = (char) levelRecord[6 + i];
               if (nameChars[0] == '\0') {
                  recordStore.closeRecordStore();
                  return;
               }
               level = levelRecord[0];
            } else {
               // Item 0 is the new-game entry, so starting at level 0 from it begins with no
               // score.
               if (mainMenuItem == 0 && level == 0) {
                  Players.rank = 0;
                  Actor.score = 0;
               } else {
                  Players.rank = levelRecord[1];
                  Actor.scoreBase = Actor.score = (readShort(levelRecord, 2) << 16) + readShort(levelRecord, 4);
                  if (playerName == null) {
                     for (int i = 0; i < 6; i++)
                        nameChars[i] = (char) levelRecord[6 + i];
                     if (nameChars[0] == '\0')
                        playerName = texts[102];
                     else
                        playerName = String.valueOf(nameChars);
                  }
               }
               // -1 is the ammo value saveState records as a cleared flag bit.
               Actor.bazookaAmmo = -1;
               Actor.machineGunAmmo = -1;
            }
         }
         recordStore.closeRecordStore();
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Writes or restores the in-level checkpoint in stateRecord; level 9 has none.
    */
   static void saveState(boolean store)
   {
      if (level == 9)
         return;
      if (store) {
         writeShort(stateRecord, 0, Actor.score >> 16);
         writeShort(stateRecord, 2, Actor.score);
         stateRecord[4] = (byte) Actor.targetIndex;
         stateRecord[5] = Actor.weaponType;
         stateRecord[6] = Players.rank;
         // Rank takes the low 5 bits; bits 6 and 5 record whether each special weapon's ammo is 0
         // or more.
         if (Actor.bazookaAmmo >= 0)
            stateRecord[6] |= 0x40;
         if (Actor.machineGunAmmo >= 0)
            stateRecord[6] |= 0x20;
      } else {
         Players.rank = (byte) (stateRecord[6] & 0x1f);
         Players.rankUp();
         // Restored special weapons come back full; the default weapon gets 30 rounds.
         Actor.bazookaAmmo = (stateRecord[6] & 0x40) == 0 ? -1 : Actor.maxBazookaAmmo;
         Actor.machineGunAmmo = (stateRecord[6] & 0x20) == 0 ? -1 : Actor.maxMachineGunAmmo;
         Actor.player.fallDistance = 30;
         Actor.score = (readShort(stateRecord, 0) << 16) + readShort(stateRecord, 2);
         if (stateRecord[4] == -1) {
            Actor.targetIndex = -1;
         } else {
            // Target index is read unsigned, so 0 to 255 are valid, and that actor is made active
            // again.
            Actor.targetIndex = stateRecord[4] & 0xff;
            getActor(Actor.targetIndex).active = true;
         }
         Actor.weaponType = stateRecord[5];
      }
   }

   /**
    * backup saves every live scene actor back, then copies sceneData; restore releases them,
    * forgets the player and camera, and copies the data back.
    */
   static void backupEntities(boolean backup)
   {
      if (backup) {
         for (int i = 0; i < sceneActorCount; i++) {
            if (entities[i] != null)
               entities[i].saveState();
         }
         if (entitiesBackup == null)
            entitiesBackup = new byte[sceneData.length];
         System.arraycopy(sceneData, 0, entitiesBackup, 0, sceneData.length);
         return;
      }
      for (int i = 0; i < sceneActorCount; i++) {
         if (entities[i] != null)
            entities[i].release();
      }
      Actor.player = null;
      Actor.cameraActor = null;
      System.arraycopy(entitiesBackup, 0, sceneData, 0, sceneData.length);
   }

   /**
    * Retries from the checkpoint. Order matters: the scene data must be restored before
    * initSceneActors rebuilds the player and camera from it, and saveState(false) must follow,
    * since it writes to the new player and may activate the target actor.
    */
   private static void resetGame()
   {
      Actor.lockTarget = null;
      Actor.scratch = null;
      Actor.playerTank = null;
      scriptActor = null;
      backupEntities(false);
      initSceneActors();
      saveState(false);
      Actor.comboCount = 0;
      Actor.comboBonus = 0;
      borderFlash = 0;
      hudRedraw = 3;
      worldActive = true;
      paused = false;
      stateTimer = 88;
      openingWipe = true;
      playerDying = false;
      lightningActive = false;
      screenTimer = 0;
      Players.specialMode = false;
      // -1 makes the next HUD update treat the weapon as changed and rebuild the panel and linked
      // actor.
      weaponType = -1;
      hitFlash = 0;
      Chaser.gatherCount = 0;
      markerPositions = null;
      handleMessage(2, null, 0);
      heldKeys = 0;
      Actor.updateCameraFocus(true);
      state = 4;
   }

   /**
    * Name entry screen: shows the name with the first letter upper case and the rest lower case, a
    * blinking cursor on an empty position, and handles keys.
    */
   private void drawNameEntry()
   {
      clearScreen();
      drawSoftKeys(50, '\0' != nameChars[0] ? 51 : -1, texts[45]);
      graphics.setColor(5325117);
      setClipRect(graphics, 0, 85, 176, 208);
      graphics.fillRect(60, 85, 54, 15);
      for (int i = 0; i < 6; i++) {
         nameDisplay[i] = nameChars[i];
         // Letters after the first are displayed 32 code points higher, the lower-case form.
         if (nameChars[i] != '\0') {
            if (i > 0 && nameChars[i] >= 'A' && nameChars[i] <= 'Z')
               nameDisplay[i] += 32;
         } else if (i == nameCursor && stateTimer % 12 >= 6) {
            nameDisplay[i] = '_';
         }
      }
      stateTimer++;
      fonts[0].setPalette(0);
      if (nameDisplay[nameCursor] == '_')
         drawFontText(String.valueOf(nameDisplay), 1, 87, 176, 512);
      else
         drawFontText(String.valueOf(nameDisplay), 0, 87, 176, 512);
      drawSystemText(texts[106], 0, 146, 176, 512);
      if (pressedKeys != 0) {
         // Right moves on only from a filled position, and never past the sixth.
         if ((pressedKeys & 8) != 0) {
            if (nameChars[nameCursor] != '\0') {
               nameCursor++;
               if (nameCursor > 5)
                  nameCursor = 5;
               else
                  lastNameKey = 0;
               nameEdited = false;
            }
         } else if ((pressedKeys & 0x40000) != 0) {
            lastNameKey = 0;
            if (nameChars[nameCursor] == '\0' && nameCursor > 0)
               nameCursor--;
            nameChars[nameCursor] = '\0';
            nameEdited = true;
            if (nameCursor < 0)
               nameCursor = 0;
         } else if ((pressedKeys & 0x200000) != 0) {
            playSound(5);
            // Confirming needs at least one character; the name becomes the player name and a new
            // game starts at level 0, saved to the level record.
            if (nameChars[0] != '\0') {
               nameCursor = 0;
               for (int i = 0; i < 6; i++) {
                  if (nameChars[i] != '\0' && i > 0 && nameChars[i] >= 'A' && nameChars[i] <= 'Z')
                     nameChars[i] += 32;
               }
               playerName = String.valueOf(nameChars);
               level = 0;
               state = 18;
               Players.rank = 0;
               Actor.score = 0;
               Actor.roundScore = 0;
               Actor.scoreBase = 0;
               loadLevelRecord(true, false);
               lastNameKey = 0;
            }
         } else if ((pressedKeys & 0x100000) != 0) {
            nameChars = new char[6];
            state = 19;
            nameCursor = 0;
            lastNameKey = 0;
         } else if ((pressedKeys & 0x1fe00) != 0) {
            cycleNameChar(6);
         }
         timerStart = System.currentTimeMillis();
         return;
      }
      // after a second without input the cursor moves on
      long now;
      if ((now = System.currentTimeMillis()) - timerStart > 1000L) {
         if (nameCursor < 5 && nameChars[nameCursor] != '\0' && nameEdited) {
            nameEdited = false;
            nameCursor++;
            lastNameKey = 0;
         }
         timerStart = now;
      }
   }

   // multi-tap text entry on the number keys
   private static void cycleNameChar(int maxLength)
   {
      nameEdited = true;
      // At the last position a new key changes nothing.
      if ((pressedKeys & lastNameKey) == 0 && lastNameKey != 0) {
         if (nameCursor < maxLength - 1) {
            nameCursor++;
            nameChars[nameCursor] = keyChars[lastKeyIndex];
            lastNameKey = pressedKeys;
         }
         return;
      }
      // Starting fresh on a position not already at this key's first letter sets it one below, so
      // the increment lands on the first letter.
      if (lastNameKey == 0 && keyChars[lastKeyIndex] != nameChars[nameCursor])
         nameChars[nameCursor] = (char) (keyChars[lastKeyIndex] - 1);
      nameChars[nameCursor]++;
      // Reaching the next key's first letter wraps back to this key's first.
      if (nameChars[nameCursor] == keyChars[lastKeyIndex + 1])
         nameChars[nameCursor] = keyChars[lastKeyIndex];
      lastNameKey = pressedKeys;
   }
}
