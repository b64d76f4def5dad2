/*
 * Runs the whole game on one full-screen canvas: a background thread repaints in a loop, and each
 * paint calls stepState, a switch on gameState that draws the current screen and picks the next
 * state from the keys pressed this frame. Key events set heldKeys (the last key pressed this
 * frame, cleared after the frame) and inputMask (keys still down). Levels load over many frames in
 * state 12, pulling entries from packed resource files through openResource and readBlock and
 * strings from one UTF-8 byte table. During play, updateSprites spawns, updates, sorts and draws
 * sprites over a wrapping tile-map buffer, then draws the HUD and status bar. Almost all state is
 * static and shared between these methods, so the order in which the loading steps run matters.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every member is static, so the single instance mostly serves as the canvas that receives
 * paint and key callbacks and as the Runnable for the frame thread.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    public static final int VISIBLE_HEIGHT = 128;
    public static final int VISIBLE_WIDTH = 128;

    /**
     * The buffer is one tile wider than the screen. drawMap caches 17 columns (start..start+16),
     * so partly visible tiles at both edges fit: 17 * 8 = 136.
     */
    private static final int MAP_MARGIN = 8;
    private static final int MAP_BUFFER_WIDTH = VISIBLE_WIDTH + MAP_MARGIN;
    /**
     * 13 rows of 8 px (start..start+12 in drawMap), enough to cover the 93 px play area between
     * the 14 px top bar and the HUD, with a spare row.
     */
    private static final int MAP_BUFFER_HEIGHT = 104;

    /**
     * 107. The map and sprites are clipped above this line, and the HUD fills the 21 px below it.
     */
    private static final int HUD_START_Y = VISIBLE_HEIGHT - 21;

    public static BIA midlet;
    /**
     * When false, world sprites get no updateShared step and types 0 and 11 are not drawn. The
     * modal status box and the end-of-life sequence clear it; the end of a message and
     * releaseResources set it again.
     */
    public static boolean worldActive = true;
    private static boolean running = true;
    public static long tickTime;
    public static Graphics gfx;
    public static DirectGraphics directGraphics;
    /**
     * Drives stepState. The cases handle 0 logo, 1 sound prompt, 3 main menu, 4 play, 6 text
     * pages, 7 to 10 confirmations and game over, 11 pause, 12 loading, 13 fade, 14 results, 16
     * name entry, 17/18/20/21 prompts and messages.
     */
    public static int gameState;
    public static int lastGameState;
    /**
     * Remembers where a dialog came from, so confirm screens 7 and 8 can go back to the pause
     * menu, level intro or game-over screen instead of a default.
     */
    public static int returnState;
    public static byte saveSlot;

    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    /**
     * Set by updateSprites when the end-of-life bar sequence finishes; case 4 turns it into
     * message 63. While it is true, keyPressed ignores keys.
     */
    public static boolean playerDead;
    /**
     * While true, updateSprites runs the bar sequence that grows cameraShift and finally sets
     * playerDead.
     */
    public static boolean scrolling;
    public static boolean stateChanged;

    public static int messageTextId;
    public static int nameIndex;
    public static boolean showNameHint = true;
    static Image splashImage = null;
    /**
     * Depth in pixels of the four black fade bars. A positive value makes updateSprites shrink it
     * each frame; state 13 grows it.
     */
    public static short fadeDepth;
    /**
     * Progress of the staged load in state 12. It rises by 4 each frame and is shown as a
     * percentage, so the load takes about 26 frames.
     */
    public static int loadStep;
    public static int fontState;
    public static Font font = Font.getFont(0, 0, 8);

    /**
     * Health value the bar was last drawn for; -1 forces drawHealthBar on the next drawHud.
     */
    private static int healthCache;
    private static int shownItem = -1;
    /**
     * Pairs for the HUD numbers: even index = current value, odd index = value last drawn.
     */
    public static int[] hudValues = new int[8];
    public static int shakeTicks;
    /**
     * Bits 1 and 2 (value 3) force the HUD base and item area to be redrawn; several screens set
     * it after covering the HUD.
     */
    public static int redrawFlags;
    /**
     * Current HUD slide step; drawHud moves it toward its target and shifts the HUD down hudSlide
     * * 21 / 4 px.
     */
    public static int hudSlide;
    public static int flashTicks;

    private static int lastSoundId = -1;
    public static Sound sound;

    /**
     * One slot per level record, followed by 15 slots for sprites made at run time (see
     * createLevelSprites).
     */
    public static Sprite[] sprites;
    public static short spriteCount;
    public static boolean paused;
    public static boolean playerHit;

    /**
     * Index in drawList where level sprites whose type reaches layerThresholds[k] begin, rebuilt
     * each frame by updateSprites. Index 0 is never written, so layer 0 starts at 0.
     */
    public static short[] layerStarts = new short[7];
    public static final byte[] layerThresholds = {0, 1, 2, 3, 4, 13, 19};
    public static Sprite playerOverlay;

    public static int frameCounter;

    static final int[] stateImages = {122, 129, 128, 120, 127, 122, 118, 126, 126, 125, 125, 118, 124, 123, 122, 121, 120, 118};

    public static String playerName;
    public static byte[] levelData;
    public static byte currentLevel;

    private static Image mapBuffer;
    private static Graphics mapGfx;
    private static DirectGraphics mapDirectGfx;

    public static byte[] tileData;
    public static int tilesetImageId;
    public static int tilesetAltImageId;
    public static int mapWidth;
    public static int mapHeight;
    public static Image tileAtlas;
    public static Image tileAtlasAlt;
    public static int tileAtlasWidth;
    public static int tileAtlasHeight;
    public static int tileAtlasAltWidth;
    public static int tileAtlasAltHeight;
    public static int atlasCols;
    /**
     * Indexed by image id minus 118; loadImage stores there and tileAtlas, sprite images and the
     * menu picture (id 133, index 15) are read from there.
     */
    public static Image[] images = new Image[17];
    public static boolean[] scriptNeeded;

    public static final int[] imageIds = {129, 128, 120, 125, 127, 122, 126, 118, 121, 123};
    public static int textColor;
    public static int lastTextColor;
    public static int lastBlockSize;

    private static int lastMapStartX;
    private static int lastMapStartY;
    private static int lastMapEndX;
    private static int lastMapEndY;
    public static boolean forceRedraw;

    public static int atlasWidth;
    public static int atlasHeight;

    static Sprite[] drawList;
    public static int levelSpriteCount;
    public static int[] spriteDataOffsets;
    /**
     * Extra margin in pixels per sprite type, read by isOnScreen with the type byte of the level
     * record as index.
     */
    public static final byte[] viewMargins = {8, 26, 27, 33, 61, 16, 8, -1, -1, -1, 70, 19, 20, 67, 13, 49};

    public static int statusTextId;
    /**
     * Frame count of the current status message. drawStatusBar ends the message when it reaches
     * 28, and paint jumps it to 28 to dismiss a modal box.
     */
    public static int messageTimer;
    public static int statusBarWidth;
    /**
     * How drawStatusBar shows the message: 1 blinking text in the top bar, 2 or 3 a modal box that
     * freezes the world, 4 or more a speech bubble this many pixels above the sprite
     * lastMessageSprite.
     */
    public static int statusMode;
    /**
     * Key bits that dismiss the current message in the game state; paint compares them with
     * heldKeys.
     */
    public static int pressedKeys;
    public static String message;
    public static int lastMessageSprite = -1;
    public static Image statusImage;
    public static Graphics statusGfx;
    /**
     * Bits of keys currently held down, from keyToMask; keyReleased clears them, and the name
     * entry uses them for auto-repeat.
     */
    public static int inputMask;
    /**
     * Bit of the last key pressed since the previous frame. paint clears it after stepState, so a
     * press acts for one frame only.
     */
    public static int heldKeys;
    public static long lastKeyTime;
    public static boolean hidden;

    static RecordStore saveStore = null;
    /**
     * Save record: byte 0 level, bytes 1..4 score in little-endian order, bytes 5..10 name
     * characters.
     */
    static byte[] saveBuffer = new byte[11];

    /**
     * Name being entered; nameChars[0] == 0 means no name yet, which makes state 16 start with
     * "AAA" and makes menu item 17 go straight to name entry.
     */
    private static char[] nameChars = new char[6];
    private static int nameCursor;
    public static int nameBlinkTimer;
    /**
     * Shared by the bottom and top black bars and the HUD slide; updateSprites raises and lowers
     * it, and drawHud uses it as the slide target.
     */
    public static int cameraShift;
    public static Sprite playerTarget;

    public static byte[][] scripts;
    public static int scriptCount;

    /**
     * Menu table. menus[1 + id] points to a record: length, text id base, then one item byte per
     * entry at +3. Menu 0 starts at 5: six items 17, 66, -127, 65, -126, 7. Bit 0x40 opens the
     * submenu in the low nibble, bit 0x80 opens text pages, any other value is a game state or
     * level.
     */
    static byte[] menus = {4, 5, 14, 19, 25, 6, 47, 46, 17, 66, -127, 65, -126, 7, 2, 53, 49, 0, 0, 3, 55, 55, 0, 1, 2, 6, 68, 68, 4, 65, -127, 21, 8, 7};
    static byte menuId = -1;
    static byte menuLength;
    static int menuTextBase;
    static byte menuIndex = -1;
    static byte previousSelectedMenuItem;
    static byte previousMenuId = -1;

    static byte pageMode = -1;
    static int pageReturnState;

    /**
     * Values below 128 are x positions on line y 88; values of 128 or more are x + 128 on line y
     * 103.
     */
    public static final int[] borderDots = {5, 23, 50, 94, 105, 114, 137, 139, 187, 240};

    public static byte pageIndex;
    public static byte lastPage;
    static int pageTextBase;
    static int pageTitleId;

    /**
     * Sprite definitions loaded once by loadSprites and indexed by sprite slot: image id, tile
     * rectangles, frames and data blocks. All frames share spriteTileData and all blocks share
     * spritePalettes.
     */
    public static int[] spriteImageIds;
    public static byte[][] spriteImageData;
    static short tileDataPos;
    static short paletteIndex;
    public static Image[] spriteImages;
    public static int[] spriteWidths;
    public static int[] spriteHeights;
    public static short[][] spriteTileOffsets;
    public static byte[] spriteTileData;
    public static short[][] spritePaletteOffsets;
    public static byte[] spritePalettes;

    /**
     * midlet is stored before the thread starts because run and the loading code read it.
     */
    public GameScreen(BIA app) {
        midlet = app;
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * In states 4 and 0 the loop waits until 80 ms have passed since the tick began, about 12
     * frames per second. Other states repaint as fast as serviceRepaints returns. State 9 clears
     * running, which ends the loop and destroys the MIDlet.
     */
    public final void run() {
        while (running) {
            tickTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            do
                Thread.yield();
            while ((gameState == 4 || gameState == 0) && System.currentTimeMillis() < tickTime + 80L);
        }
        midlet.destroyApp(true);
        midlet = null;
    }

    /**
     * Each frame: mark whether the state changed or a key came in, run one stateChanged-aware
     * step, then either dismiss a message or drop the key so it acts once.
     */
    protected final void paint(Graphics g) {
        if (hidden)
            return;

        gfx = g;
        directGraphics = DirectUtils.getDirectGraphics(g);

        // A key press also counts as a change, so screens that redraw only on stateChanged (states
        // 10 and 18) redraw when the user presses something.
        if (lastGameState != gameState || heldKeys != 0) {
            lastGameState = gameState;
            stateChanged = true;
        }

        stepState();
        stateChanged = false;

        // A matching key in play dismisses the message by jumping messageTimer to the 28-frame
        // limit drawStatusBar checks. heldKeys is then left set for this frame.
        if ((heldKeys & pressedKeys) != 0 && gameState == 4) {
            pressedKeys = 0;
            message = null;
            messageTimer = 28;
        } else
            clearKeys();

        collectGarbage();
        frameCounter++;
    }

    /**
     * Yields and asks for a collection; it is called after each large allocation or release to
     * keep the heap low on small devices.
     */
    public static final void collectGarbage() {
        Thread.yield();
        System.gc();
    }

    // Per-frame state machine
    private final void stepState() {
        switch (gameState) {
            // ================= LOGO =================
            case 0:
                // Frames 0 to 2 load the string table and draw the splash image centered (anchor 3
                // = HCENTER | VCENTER).
                if (frameCounter < 3) {
                    loadStrings();

                    try {
                        // Load the logo
                        splashImage = Image.createImage("/s.png");

                        gfx.setClip(0, 0, VISIBLE_WIDTH, VISIBLE_HEIGHT);

                        // Draw the logo at the center
                        gfx.drawImage(splashImage, VISIBLE_WIDTH >> 1, VISIBLE_HEIGHT >> 1, 3);

                    } catch (IOException ex) {
                        System.out.println("erro");
                    }
                }
                if (frameCounter == 3) {
                    // Sprite definitions must exist before any drawSprite call, such as the HUD or
                    // menu arrows.
                    loadSprites();

                    loadImage(118);

                    splashImage = null;
                    // Id 134 goes to images[16]; it replaces the splash image dropped just above.
                    loadImage(134);

                    drawBackground();

                    gfx.drawImage(images[16], VISIBLE_WIDTH >> 1, VISIBLE_HEIGHT >> 1, 3);
                }

                if (frameCounter == 30) {
                    drawBackground();
                    drawTextId(113, 68, 18, 512);

                    // currentLevel is still 0 and saveSlot 0 here, so loadSave only reads the
                    // record and zeroes the score; the name is not read. The saved level then
                    // becomes currentLevel, which the main menu uses to offer item 1.
                    loadSave(false);
                    currentLevel = saveBuffer[0];
                }

                if (frameCounter >= 60) {
                    drawBackground();
                    drawTextId(114, 68, 18, 512);
                }

                if (frameCounter > 70) {
                    gameState = 1;
                    nameBlinkTimer = 0;
                    images[16] = null;
                    return;
                }
                break;

            // ================ SOUND PROMPT ================
            case 1: {
                drawBackground();
                drawTextId(66, VISIBLE_WIDTH >> 1, 50, 512);
                drawSoftKeys(58, 59);

                // Bit 0x100000 answers no and bit 0x200000 answers yes.
                if ((heldKeys & 0x100000) != 0) {
                    soundEnabled = false;
                    gameState = 3;
                    return;
                }

                if ((heldKeys & 0x200000) != 0) {
                    soundEnabled = true;
                    gameState = 3;
                    return;
                }
                break;
            }

            // ================== MAIN MENU ==================
            case 3:
                // playSound does nothing when the same sound is still playing, so calling it each
                // frame keeps the menu tune going without restarting it.
                updateMenu(0);
                drawMenu();
                if (gameState == 3)
                    playSound(7);

                if (gameState != 3) {
                    textColor = 0;
                    playSound(-1);
                    return;
                }
                break;

            // ================== GAME =================
            case 4:
                // Bit 0x200000 opens the pause menu, but not while the player target is still
                // running or while the opening fade is visible.
                if ((heldKeys & 0x200000) != 0 && (playerTarget == null || playerTarget.finished) && fadeDepth <= 0)
                    gameState = 11;

                updateSprites();

                if (playerDead) {
                    playerDead = false;

                    cameraShift = 0;

                    messageTextId = 63;
                    gameState = 20;

                    if (messageTextId == 63)
                        playSound(5);

                    nameBlinkTimer = 0;
                    return;
                }
                break;

            // ===== TEXT PAGES =====
            case 6:
                drawTextPage();
                // updateTextPages may change gameState, so drawing happens first with the old
                // page.
                updateTextPages();
                return;

            // ===== CONFIRM QUIT =====
            case 7: {
                drawBackground();
                drawTextId(97, VISIBLE_WIDTH >> 1, 50, 512);
                drawSoftKeys(58, 59);

                if ((heldKeys & 0x200000) != 0) {
                    gameState = 9;
                    return;
                }

                if ((heldKeys & 0x100000) != 0) {
                    // returnState 11 means the quit prompt was opened from the pause menu (menu
                    // item 7 stores the state it was chosen from).
                    if (returnState == 11) {
                        gameState = 11;
                        returnState = 0;
                        return;
                    }
                    gameState = 3;
                    menuId = 0;
                    return;
                }
                break;
            }

            // ===== CONFIRM EXIT =====
            case 8: {
                drawBackground();
                drawTextId(96, VISIBLE_WIDTH >> 1, 50, 512);
                drawSoftKeys(58, 59);

                // Yes ends the level, releases its memory and returns to the main menu.
                if ((heldKeys & 0x200000) != 0) {
                    releaseResources();
                    gameState = 3;
                    return;
                }

                if ((heldKeys & 0x100000) != 0) {
                    if (returnState == 18) {
                        gameState = 18;
                        returnState = 0;
                        return;
                    }

                    if (returnState == 10) {
                        gameState = 10;
                        return;
                    }

                    gameState = 11;
                    menuId = 3;
                    return;
                }
                break;
            }

            // ==== EXIT GAME ====
            case 9:
                running = false;
                break;

            // ===== GAME OVER =====
            case 10:
                // The screen is redrawn only on entry, on a key, or while nameBlinkTimer is not
                // 80.
                if (!stateChanged && nameBlinkTimer == 80)
                    return;

                mapDirectGfx = null;
                drawMessage(63, playerName + " " + getString(92) + getString(currentLevel <= 2 ? 94 : 93));
                drawSoftKeys(71, 72);

                // 0x201010 groups bit 0x200000, bit 0x1000 and bit 16; here they open the exit
                // prompt with returnState 10 so that "no" comes back to this screen.
                if ((heldKeys & 0x201010) != 0) {
                    returnState = 10;
                    gameState = 8;
                }

                // Bit 0x100000 retries: resources go and the level intro (state 18) starts the
                // same level again.
                if ((heldKeys & 0x100000) != 0) {
                    releaseResources();
                    gameState = 18;
                    return;
                }
                break;

            // ================== PAUSE MENU ==================
            case 11:
                updateMenu(3);
                drawPauseMenu();
                // The pause screen covers the HUD, so the next play frame must redraw it.
                redrawFlags |= 3;
                return;

            // ===== LOADING LEVEL =====
            case 12: {
                // Loading screen
                if (currentLevel != 3) {
                    // Levels other than 3 show their title (74 + level) and description (83 +
                    // level) under the percentage.
                    drawMessage(74 + currentLevel, getString(83 + currentLevel));
                } else
                    drawBackground();

                drawText(getString(99) + loadStep + "%", 127, 115, 768);

                // Only steps 0, 4, 8, 12, 84, 88 and 100 do work; in between, frames only advance
                // the percentage.
                if (loadStep == 0) {
                    // Clear memory before loading begins
                    releaseResources();
                } else if (loadStep == 4) {
                    // Level data
                    loadLevel();

                    // Sized from scriptCount, which loadLevel has just read.
                    scriptNeeded = new boolean[scriptCount];

                    // First pass over the level records. Each record is a length byte (not
                    // counting itself) and its data, so a record holds at most 127 bytes. Type-12
                    // records with parameter 2 mark which of loadScripts' blocks are needed;
                    // scriptNeeded is sized from loadLevel's scriptCount.
                    levelSpriteCount = readShort(levelData, 0);

                    int offset = 2;
                    for (int objIndex = 0; objIndex < levelSpriteCount; objIndex++) {
                        byte type;
                        if ((type = levelData[offset + 1]) == 12 && levelData[offset + 2] == 2) {
                            scriptNeeded[levelData[offset + 9 + 3]] = true;
                        }
                        offset += 1 + levelData[offset];
                    }

                    levelData = null;
                    collectGarbage();

                } else if (loadStep == 8) {
                    // Tile map
                    loadTiles();
                    collectGarbage();

                } else if (loadStep == 12) {
                    // Loads the fixed image list; loadImage itself skips images a given level does
                    // not use.
                    for (int imgId = 0; imgId < imageIds.length; imgId++)
                        loadImage(imageIds[imgId]);

                    collectGarbage();
                } else if (loadStep == 84) {
                    // Tile sheets
                    loadImage(tilesetImageId);
                    loadImage(tilesetAltImageId);

                    // loadImage keeps each image at its id minus 118.
                    tileAtlas = images[tilesetImageId - 118];
                    tileAtlasAlt = images[tilesetAltImageId - 118];

                    tileAtlasWidth = tileAtlas.getWidth();
                    tileAtlasHeight = tileAtlas.getHeight();

                    tileAtlasAltWidth = tileAtlasAlt.getWidth();
                    tileAtlasAltHeight = tileAtlasAlt.getHeight();

                    // Both sheets are indexed with this column count in drawTiles.
                    atlasCols = tileAtlas.getWidth() / 8;

                    // Step 4 dropped levelData after its scan; createLevelSprites, isOnScreen and
                    // updateSprites need it again for the whole level.
                    loadLevel();
                    collectGarbage();

                } else if (loadStep == 88) {
                    createLevelSprites();
                    collectGarbage();

                    // Needs scriptNeeded from step 4.
                    loadScripts();
                    collectGarbage();

                    scriptNeeded = null;

                } else if (loadStep == 100) {
                    loadSave(false);

                    // The map buffer is created last, after everything else is loaded, and freed
                    // again in state 20 and releaseResources.
                    mapBuffer = Image.createImage(MAP_BUFFER_WIDTH, MAP_BUFFER_HEIGHT);
                    mapGfx = mapBuffer.getGraphics();
                    mapDirectGfx = DirectUtils.getDirectGraphics(mapGfx);
                    Sprite.updateShared(true);

                    // becomes 2 after the increment below
                    loadStep = -2;
                    // Starts the opening fade. updateSprites calls animateFade(false), which
                    // removes 3 px per frame, so 64 px clear after 22 frames.
                    fadeDepth = 64;

                    if (playerName == null)
                        playerName = getString(104);

                    Sprite.player.start();
                    gameState = 4;
                    returnState = 4;
                }

                loadStep += 4;
                collectGarbage();
                return;
            }

            // ===== LEVEL END FADE =====
            case 13:
                if (textColor != 1)
                    textColor = 1;

                // Grows by 3 px per frame while fadeDepth is 70 or less. From 0 it passes 69 and
                // then stops at 72, the first value of 70 or more.
                animateFade(true);
                if (fadeDepth >= 70) {
                    messageTextId = 64;
                    gameState = 20;
                    fadeDepth = 0;
                    return;
                }
                break;

            // ===== LEVEL RESULTS =====
            case 14: {
                String name = getString(87);
                // nameIndex above 0 swaps the first line for text 86; the line of text 87 +
                // nameIndex then blinks in color nameIndex for 4 of every 8 frames.
                if (showNameHint) {
                    if (nameIndex > 0)
                        name = getString(86) + "^";
                    drawMessage(64, name + "^^" + getString(45) + "^" + Sprite.levelScore);
                } else
                    fillRect(0, 35, VISIBLE_WIDTH, VISIBLE_HEIGHT, 0);

                if (nameIndex > 0 && frameCounter % 8 < 4) {
                    textColor = nameIndex;
                    name = "^" + getString(87 + nameIndex);
                    drawText(name, VISIBLE_WIDTH >> 1, 45, 512);
                    textColor = 0;
                }

                drawSoftKeys(-1, 61);

                // Any confirm bit releases the level. After the level at index 2 the game ends
                // with message 65; otherwise the next level's intro follows.
                if ((heldKeys & 0x201010) != 0) {
                    releaseResources();
                    if (currentLevel >= 2) {
                        currentLevel = 0;
                        messageTextId = 65;
                        gameState = 20;
                        drawBackground();
                        return;
                    }

                    currentLevel++;
                    if (currentLevel == 3) {
                        gameState = 12;
                        loadStep = 0;
                        return;
                    }
                    gameState = 18;
                    return;
                }
                break;
            }

            // ===== NAME ENTRY =====
            case 16:
                // A fresh name starts as three 'A's with the cursor on the third, the maximum
                // position drawNameEntry allows.
                if (nameChars[0] == 0) {
                    nameChars[0] = 'A';
                    nameChars[1] = 'A';
                    nameChars[2] = 'A';
                    nameCursor = 2;
                }
                drawNameEntry();
                return;

            // ===== NEW GAME CONFIRM =====
            case 17: {
                drawBackground();
                drawTextId(98, VISIBLE_WIDTH >> 1, 50, 512);
                drawSoftKeys(58, 59);

                if ((heldKeys & 0x200000) != 0) {
                    // A new game drops the stored name so that name entry starts again from "AAA".
                    nameChars = new char[6];
                    gameState = 16;
                    return;
                }

                if ((heldKeys & 0x100000) != 0) {
                    gameState = 3;
                    return;
                }
                break;
            }

            // ===== LEVEL INTRO =====
            case 18:
                // Drawn only on entry or on a key, see paint.
                if (!stateChanged)
                    return;

                drawMessage(74 + currentLevel, getString(83 + currentLevel));
                drawSoftKeys(60, 61);

                if ((heldKeys & 0x201010) != 0) {
                    gameState = 12;
                    loadStep = 0;
                    return;
                }

                if ((heldKeys & 0x100000) != 0) {
                    gameState = 8;
                    returnState = 18;
                    return;
                }
                break;

            // ===== MESSAGE SCREEN =====
            case 20: {
                textColor = 4;

                // Message 65 is drawn 9 px higher than the others.
                int y = (messageTextId == 65) ? 13 : 4;

                drawTextId(messageTextId, VISIBLE_WIDTH >> 1, (VISIBLE_HEIGHT >> 1) - y, 512);

                textColor = 0;

                // The map buffer is not needed on the message screen, so its memory is freed here;
                // loadStep 100 creates it again.
                mapBuffer = null;
                mapGfx = null;
                collectGarbage();

                drawSoftKeys(-1, 61);

                // The message id decides where to go next: 64 goes to results, 63 to game over, 65
                // to the main menu.
                if ((heldKeys & 0x201010) != 0) {
                    if (messageTextId == 64) {
                        gameState = 14;
                        showNameHint = true;
                        return;
                    }

                    if (messageTextId == 63) {
                        gameState = 10;
                        return;
                    }

                    if (messageTextId == 65) {
                        gameState = 3;
                        selectMenu(0);
                        return;
                    }
                }
                break;
            }

            // ===== CONFIRM DIALOG =====
            case 21: {
                drawBackground();
                drawTextId(116, VISIBLE_WIDTH >> 1, 50, 512);
                drawSoftKeys(58, 59);

                // Yes restarts the current level through its intro and drops the menu picture; no
                // returns to the pause menu.
                if ((heldKeys & 0x200000) != 0) {
                    gameState = 18;
                    menuId = -1;
                    previousMenuId = -1;
                    images[15] = null;
                    return;
                }

                if ((heldKeys & 0x100000) != 0) {
                    gameState = 11;
                    menuId = 3;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Releases everything a level owns, in this order: scripts, the special sprites, each level
     * and run-time sprite and its drawList entry, images, tile sheets and map buffer. It then
     * resets the per-level counters. It is safe to call when nothing is loaded, because each array
     * and sprite is checked for null first.
     */
    public static final void releaseResources() {
        messageTimer = 0;
        if (scripts != null) {
            for (int i = 0; i < scriptCount; i++)
                scripts[i] = null;
        }

        scripts = null;
        scriptCount = 0;
        worldActive = true;
        if (playerTarget != null) {
            playerTarget.release();
            playerTarget = null;
        }
        if (Sprite.player != null) {
            Sprite.player.release();
            Sprite.player = null;
        }
        if (Sprite.altPlayer != null) {
            Sprite.altPlayer.release();
            Sprite.altPlayer = null;
        }
        if (Sprite.swapTemp != null) {
            Sprite.swapTemp.release();
            Sprite.swapTemp = null;
        }
        if (Sprite.altSprite != null) {
            Sprite.altSprite.release();
            Sprite.altSprite = null;
        }
        if (playerOverlay != null) {
            playerOverlay.release();
            playerOverlay = null;
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }

                // drawList has the same length as sprites (both are made in createLevelSprites),
                // so the same index is valid.
                drawList[i] = null;
            }
            sprites = null;
        }
        drawList = null;
        spriteDataOffsets = null;
        scrolling = false;
        levelData = null;
        if (images != null) {
            for (int i = 0; i < images.length; i++)
                images[i] = null;
        }
        if (spriteImages != null) {
            for (int i = 0; i < spriteImages.length; i++) {
                // Sprite slots 17 and 18 keep their images; slot 18 draws the HUD, title bars and
                // menu arrows, which are also used outside levels.
                if (i != 17 && i != 18)
                    spriteImages[i] = null;
            }
        }
        tileAtlas = null;
        tileAtlasAlt = null;
        tileData = null;
        mapBuffer = null;
        mapGfx = null;
        mapDirectGfx = null;
        Sprite.levelScore = 0;
        Sprite.levelCounter = 0;
        Sprite.ammoA = 0;
        Sprite.ammoB = 0;
        paused = false;
        Sprite.altMode = false;
        Sprite.levelState = 0;
        collectGarbage();
    }

    public static final void drawBackground() {
        fillRect(0, 0, VISIBLE_WIDTH, VISIBLE_HEIGHT, 0);
    }

    /**
     * Four black bars, fadeDepth px deep, close in (expanding) or open up. Heights are
     * scaled by 128/128, so all bars are equally deep. At 30 they cover x 0..29, x 98..127 and 30
     * px at top and bottom.
     */
    private static final void animateFade(boolean isExpanding) {
        // Left bar
        fillRect(0, 0, fadeDepth, VISIBLE_HEIGHT, 0);
        // Right bar
        fillRect(VISIBLE_WIDTH - fadeDepth, 0, VISIBLE_WIDTH, VISIBLE_HEIGHT, 0);
        // Top bar
        fillRect(fadeDepth, 0, VISIBLE_WIDTH - fadeDepth, fadeDepth * VISIBLE_HEIGHT / VISIBLE_WIDTH, 0);
        // Bottom bar
        fillRect(fadeDepth, VISIBLE_HEIGHT - fadeDepth * VISIBLE_HEIGHT / VISIBLE_WIDTH, VISIBLE_WIDTH - fadeDepth, VISIBLE_HEIGHT, 0);

        // When expanding, the bars keep growing until they pass 70 px.
        if (isExpanding) {
            if (fadeDepth <= 70)
                fadeDepth += 3;

            return;
        }

        // When shrinking, reaching 0 restarts frameCounter and forces a HUD redraw, because the
        // bars have painted over it.
        fadeDepth -= 3;
        if (fadeDepth <= 0) {
            fadeDepth = 0;
            frameCounter = 0;
            redrawFlags = 3;
        }
    }

    /**
     * The first id is drawn right-aligned, ending at x 123; the second is drawn left-aligned from
     * x 5, both on the bottom line (y 115). -1 skips a side.
     */
    private static final void drawSoftKeys(int leftTextId, int rightTextId) {
        if (leftTextId != -1) {
            drawTextId(leftTextId, 123, 115, 768);
        }

        if (rightTextId != -1) {
            drawTextId(rightTextId, 5, 115, 256);
        }
    }

    public static final int drawTextId(int textId, int x, int y, int align) {
        return drawText(getString(textId), x, y, align);
    }

    // '^' breaks lines; returns the widest line width in the low 16 bits and the final y in the high bits
    public static final int drawText(String text, int x, int y, int align) {
        // lastTextColor remembers the last non-zero color used.
        if (textColor != 0 && textColor != lastTextColor)
            lastTextColor = textColor;

        if (text == null)
            return y;

        int stringLength = text.length();
        int lineStart = 0;
        int scanPos = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        int maxLineWidth = 0;
        // Bit 0x20000 in align draws into the speech-bubble image instead of the screen;
        // renderStatusText passes 131584 = 0x20000 | 512 (centered).
        Graphics gfx = (align & 0x20000) == 131072 ? statusGfx : GameScreen.gfx;

        int alignMode = align & 0xffff;

        while (lineStart < stringLength) {
            char c;
            // measure line width
            while (scanPos < stringLength
                    && (c = text.charAt(scanPos++)) != '^') {
                // Measuring counts 1 px of spacing per character, which the center and right
                // alignment use.
                lineWidth += font.charWidth(c) + 1;
            }

            int drawX = x;

            if (alignMode == 768) { // right
                drawX -= lineWidth;
            } else if (alignMode == 512) { // center
                // Centering example: a 41 px line at x 64 starts at 64 - (21 - 1) = 44.
                drawX -= (lineWidth + 1) / 2 - 1;
            }

            // render loop
            for (int i = lineStart; i < scanPos; i++) {
                if ((c = text.charAt(i)) == '^')
                    break;

                int yTop = 0;
                int yBottom = 999;

                if (fontState == 1) {
                    yTop = 29;
                    yBottom = 113;
                }

                if (drawX >= 0 && y >= yTop && y <= yBottom)
                    gfx.setFont(font);

                if (textColor == 0)
                    gfx.setColor(16777215);

                if (textColor == 5)
                    gfx.setColor(0);

                if (textColor == 4)
                    gfx.setColor(65280);

                // '~' is drawn as a 'c' inside a circle
                if (c == '~') {
                    gfx.drawChar('c', drawX + 2, y - 1, 0);
                    gfx.drawArc(drawX - 1, y, 10, 10, 0, 360);
                    drawX += 12;
                } else {
                    gfx.drawChar(c, drawX, y, 0);
                    drawX += font.charWidth(c);
                }
            }

            // scanPos has already stepped past the '^', so the next line starts after it.
            lineStart = scanPos;
            // The result packs the widest line into the low 16 bits and the y below the last line
            // into the high bits. One 40 px line at y 90 returns 40 + (103 << 16). Callers mask
            // with 0xffff for the width.
            maxLineWidth = (maxLineWidth > lineWidth) ? maxLineWidth : lineWidth;

            lineHeight = 0;
            // Each line is 13 px tall.
            lineHeight += 13;
            lineWidth = 0;
            y += lineHeight;
        }
        return maxLineWidth + (y << 16);
    }

    /**
     * Draws the bottom HUD. It redraws the base only when redrawFlags asks, the health bar only
     * when health changed, and the item or hit area each frame. drawHud also steps the slide
     * toward targetSlide and runs the red damage flash.
     */
    public static final void drawHud(int targetSlide) {
        // While shaking, healthCache is reset each frame so the health bar is redrawn and its
        // flash can start.
        if (shakeTicks > 0) {
            healthCache = -1;
            shakeTicks--;
        }

        // In the game state hudSlide eases one step per frame; elsewhere it jumps straight to
        // the target.
        if (hudSlide != targetSlide) {
            if (gameState == 4) {
                hudSlide += ((hudSlide > targetSlide) ? -1 : 1);
            } else
                hudSlide = targetSlide;

            redrawFlags = 3;
        }

        int hudOffset;
        // Offsets per step: 1 gives 5 px, 2 gives 10, 3 gives 15, 4 gives 21. Negative slides
        // clamp to 0.
        if ((hudOffset = hudSlide * 21 / 4) < 0)
            hudOffset = 0;

        // At 4 the offset is 21 px, the full HUD height, so nothing is drawn. hudSlide 2 moves
        // the HUD down 10 px.
        if (hudSlide >= 4)
            return;

        // HUD base
        if ((redrawFlags & 3) != 0) {
            fillRect(0, 107, 128, 21, 0);
            // Base icons come from sprite slot 18, frames 3 and 5; the label is text 105.
            drawSprite(18, 3, 24 >> 1, 122, false, gfx, true);

            gfx.setClip(0, 107, 128, 22);
            drawText(getString(105), 12, 108, 256);
            drawSprite(18, 5, 4 >> 1, 122, false, gfx, true);
            healthCache = -1;
        }

        // In altMode the bar follows altSprite, otherwise the player.
        if (healthCache != (Sprite.altMode ? Sprite.altSprite.health : Sprite.player.health)) {
            drawHealthBar();
            healthCache = (Sprite.altMode ? Sprite.altSprite.health : Sprite.player.health);
        }

        if (Sprite.altMode) {
            // In altMode one pip is drawn per hit, 5 px apart from x 62, and only after a full
            // redraw request. A changed hitCount sets that request for the next frame.
            if (redrawFlags == 3) {
                redrawFlags = 0;
                hudValues[0] = Sprite.hitCount;

                fillRect(66, 107, 56, 21, 0);
                for (int i = 0; i < hudValues[0]; i++)
                    drawSprite(18, 7, (62 + (5 * i)), (113 + hudOffset), false, gfx, true);
            }

            if (hudValues[0] != Sprite.hitCount)
                redrawFlags = 3;

        } else {
            if (shownItem != Sprite.selectedItem)
                shownItem = Sprite.selectedItem;

            fillRect(52, 107 + hudOffset, 66, 21, 0);
            drawSprite(18, shownItem, (VISIBLE_WIDTH >> 1) + -12, 113 + hudOffset, false, gfx, true);

            int selected = shownItem;
            // odd entries hold the last drawn value; -1 forces a redraw
            hudValues[3] = -1;
            hudValues[5] = -1;
            hudValues[7] = -1;
            hudValues[2] = Sprite.ammoA;
            hudValues[4] = Sprite.ammoB;
            hudValues[6] = Sprite.player.lives;

            // Only two of the four entries are drawn: the selected item (index 0 to 2) at x 84 and
            // the lives (index 3) at x 110. Item 0 shows two small circles instead of a number.
            for (int iteration = 0; iteration < 4; iteration++) {
                if ((hudValues[iteration * 2] != hudValues[iteration * 2 + 1]
                        || iteration == 0) && (iteration == selected || iteration == 3)) {
                    int valueX = (iteration < 3 ? 84 : 110);

                    gfx.setClip(0, 107, VISIBLE_WIDTH, 22);

                    if (iteration == 0) {
                        gfx.setColor(16777215);
                        gfx.drawArc(valueX - 5, (112 + hudOffset) + 3, 4, 4, 0, 360);
                        gfx.drawArc(valueX - 1, (112 + hudOffset) + 3, 4, 4, 0, 360);
                    } else
                        drawText("" + hudValues[iteration * 2], valueX, 112 + hudOffset, 512);

                    hudValues[iteration * 2 + 1] = hudValues[iteration * 2];
                }
            }

            redrawFlags = 0;
        }

        // Odd counts draw a red frame (0xFF3311) around the play area, so the frame blinks for
        // flashTicks frames.
        if (flashTicks > 0) {
            // Flash every other frame
            if (flashTicks % 2 == 1) {
                gfx.setColor(16724497);
                gfx.setClip(0, 0, VISIBLE_WIDTH, VISIBLE_HEIGHT);
                gfx.drawRect(0, 14, 127, 92);
            }
            flashTicks--;
        }
    }

    /**
     * Draws the dark background bar (barCeiling px wide) at y 123 from x 19, then one 3x4 block
     * per 4 health points at a 4 px pitch. Each block gets a red, yellow or green color by segment
     * count.
     */
    private static final void drawHealthBar() {
        int barX = 19;
        int barCeiling;
        int currentHealth;
        int lowLimit;
        int midLimit;

        // Health bar length
        if (Sprite.altMode) {
            barCeiling = 40;
            // altSprite health 0..90 is scaled to 0..40, the width of the alt bar; 45 health gives
            // 20.
            currentHealth = Sprite.altSprite.health * 40 / 90;
            lowLimit = 2;
            midLimit = 5;
        } else {
            barCeiling = Sprite.player.maxHealth;
            currentHealth = Sprite.player.health;
            lowLimit = 1;
            midLimit = 3;
        }

        // A shake starts a flash of the same length unless one is already running.
        if (shakeTicks > 0 && flashTicks == 0)
            flashTicks = shakeTicks;

        fillRect(19, 123, barCeiling, 4, 1781280);

        if (currentHealth > 0) {
            // Rounds up: health 10 gives (10 + 3) >> 2 = 3 segments. Normal mode then colors it
            // yellow, since 3 is above lowLimit 1 and at midLimit 3.
            int segments = (currentHealth + 3) >> 2;
            int color;

            if (segments <= lowLimit)
                color = 16724497;
            else if (segments > lowLimit && segments <= midLimit)
                color = 16777010;
            else
                color = 5755904;

            // Health bar segments
            for (int i = 0; i < segments; i++) {
                fillRect(barX, 123, 3, 4, color);
                barX += 4;
            }
        }
    }

    /**
     * Plays entry soundId of the sound pack (file name from text 106). -1 stops playback. Nothing
     * happens with sound off or under 2000 bytes of free memory.
     */
    public static final void playSound(int soundId) {
        if (soundEnabled && Runtime.getRuntime().freeMemory() >= 2000L) {
            // Stop the current sound
            if (soundId == -1) {
                if (sound != null)
                    sound.stop();
                return;
            }

            try {
                openResource(getString(106), soundId);
                byte[] soundData = new byte[resourceSize];
                resourceStream.readFully(soundData);
                closeResource();

                if (sound == null) {
                    sound = new Sound(soundData, 1);
                } else {
                    // getState() 0 is Sound.SOUND_PLAYING: the same id keeps playing, a different
                    // one is stopped before init.
                    if (sound.getState() == 0) {
                        if (soundId == lastSoundId)
                            return; // same sound already playing

                        sound.stop();
                    }

                    sound.init(soundData, 1);
                }

                sound.play(1);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Recorded after a failure as well, so the id is kept even if loading failed.
            lastSoundId = soundId;
            collectGarbage();
        }
    }

    /**
     * Positions are 8.8 fixed point, so >> 8 gives pixels. Sprites not yet spawned use the pixel
     * position stored at +5 and +7 of their level record.
     */
    public static final boolean isOnScreen(int spriteIdx) {
        int spriteX;
        int spriteY;

        // Sprite position, from level data if not spawned yet
        if (sprites[spriteIdx] == null) {
            spriteX = readShort(levelData, spriteDataOffsets[spriteIdx] + 5);
            spriteY = readShort(levelData, spriteDataOffsets[spriteIdx] + 7);
        } else {
            spriteX = sprites[spriteIdx].posX >> 8;
            spriteY = sprites[spriteIdx].posY >> 8;
        }

        byte margin = viewMargins[levelData[spriteDataOffsets[spriteIdx] + 1]];

        // Position relative to the screen center
        int dx = spriteX - ((Sprite.cameraX >> 8) + 64);
        // The play area is 128 x 93 px, so its center is 64 and 46 px from the camera corner.
        int dy = spriteY - ((Sprite.cameraY >> 8) + 46);

        // Example with the camera at 0,0 and margin 8: x 130 gives dx 66, and 66 - 8 = 58 ≤ 64, so
        // on screen; x 140 gives 76 - 8 = 68, so off screen.
        return dx - margin <= 64 && dy - margin <= 46 && dx + margin >= -64 && dy + margin >= -46;
    }

    /**
     * The clip is left narrowed to the rectangle and only the color is restored, which is why
     * callers set a new clip before drawing anything else.
     */
    public static final void fillRect(int x, int y, int w, int h, int color) {
        int lastColor = gfx.getColor();
        gfx.setClip(x, y, w, h);
        gfx.setColor(color);
        gfx.fillRect(x, y, w, h);
        gfx.setColor(lastColor);
    }

    /**
     * One play frame: rebuild the draw list, update each sprite, apply the shake, draw the map,
     * sort by depth, draw in three passes, then the HUD, status bar, fade and black bars. Camera
     * shake is undone at the end.
     */
    public static final void updateSprites() {
        // drawList is rebuilt every frame: level sprites in slot order, then deferred ones, then
        // run-time ones from slot levelSpriteCount on. layerStarts[k] marks where level sprites of
        // type layerThresholds[k] or higher begin. This relies on the level data listing sprites by
        // ascending type.
        int layerIndex = 1;
        int deferredCount = 0;
        spriteCount = 0;

        for (int slotAt = 0; slotAt < sprites.length; slotAt++) {
            Sprite sprite = sprites[slotAt];

            if (slotAt < levelSpriteCount) {
                if (sprite == null) {
                    // Spawn flagged sprites, either always or once they are on screen
                    if ((levelData[spriteDataOffsets[slotAt] + 3] & 8) != 0
                            && ((levelData[spriteDataOffsets[slotAt] + 3] & 4) != 0
                            || isOnScreen(slotAt))) {
                        sprite = getSprite(slotAt);
                    }
                } else if (!sprite.active || !playerHit && !sprite.alwaysActive && !isOnScreen(slotAt)) {
                    if (sprite.type == 2 && !sprite.active && sprite.respawns && sprite.respawnCount > 0L) {
                        sprite.respawnCount--;
                        sprite.posX = -10000; // hide
                        sprite.posY = -10000; // hide
                        sprite.enabled = false;
                    } else {
                        sprite.enabled = true;
                        sprite.onRemove();
                        sprite.release(); // free sprite slot
                        sprite = null;
                    }
                }
            } else if (sprite != null && !sprite.active) {
                sprite.release();
                sprite = null;
            }

            // Deferred sprites follow the level sprites
            if (slotAt == levelSpriteCount) {
                // Deferred type-1 sprites were stored from the back of drawList, from index
                // levelSpriteCount + 14 downward. They are copied in deferral order right after
                // the level sprites. With levelSpriteCount 20 and two deferred, entries 34 and 33
                // move forward in that order.
                for (int j = 1; j <= deferredCount; j++) {
                    drawList[spriteCount++] = drawList[levelSpriteCount + 15 - j];
                }

                // Layers no level sprite reached start at the end of the level section, so they
                // are empty.
                while (layerIndex < layerThresholds.length) {
                    layerStarts[layerIndex++] = spriteCount;
                }
            }

            if (sprite != null) {
                if (slotAt < levelSpriteCount) {
                    // Each time a type reaches the next threshold, that layer starts at
                    // spriteCount. Types 0, 1, 3 in order give layerStarts[1] = 1 and
                    // layerStarts[2] = layerStarts[3] = 2.
                    for (int k = layerIndex; k < layerThresholds.length - 1 && sprite.type >= layerThresholds[k]; k++) {
                        layerStarts[k] = spriteCount;
                        layerIndex = k + 1;
                    }

                    if (sprite.type == 1 && sprite.deferred) {
                        deferredCount++;
                        drawList[levelSpriteCount + 15 - deferredCount] = sprite;
                        continue;
                    }
                }

                drawList[spriteCount++] = sprite;
            }
        }

        if (!worldActive && playerTarget != null) {
            playerTarget.updateIdle();
        }

        for (int i = 0; i < spriteCount; i++) {
            // Cooldowns tick only for sprites before layerStarts[4], those of types below 4.
            if (i < layerStarts[4] && drawList[i].cooldown > 0) {
                drawList[i].cooldown--;
            }

            // Per-sprite step: updateIdle when the world is active and the sprite enabled, or for
            // a disabled type 8. A type 10 in state 1 only sets a 4-frame shake. Others get update
            // unless paused.
            if (worldActive && drawList[i].enabled || !drawList[i].enabled && drawList[i].type == 8) {
                drawList[i].updateIdle();
            } else if (drawList[i].type == 10 && drawList[i].state == 1) {
                Sprite.shakeTimer = 4;
            } else if (!paused)
                drawList[i].update();
        }

        if (worldActive)
            Sprite.updateShared(false);

        // Camera shake; the camera is restored at the end of the frame
        int savedCameraY = Sprite.cameraY;
        if (Sprite.shakeTimer > 0) {
            // Offsets per shakeTimer with integer division: 4 gives -2 px, 3 gives +1, 2 gives -1,
            // 1 gives 0, so the view jitters and settles.
            Sprite.cameraY += (((Sprite.shakeTimer * 2) - 1) * ((Sprite.shakeTimer % 2 * 2) - 1) / 3) << 8;
            if (Sprite.cameraY < 0)
                Sprite.cameraY = 0;
            else if (Sprite.cameraY + 23808 > mapHeight << 11)
                Sprite.cameraY = (mapHeight << 11) - 23808;
        }

        drawMap(gfx, Sprite.cameraX >> 8, Sprite.cameraY >> 8);

        // Sort by depth
        sortSprites(0, spriteCount - 1);
        // swapTemp is only a swap slot for sortSprites; clearing it keeps no extra reference to a
        // sprite.
        Sprite.swapTemp = null;

        for (int i = 0; i < spriteCount; i++) {
            // Type 11 sprites with animation 3..10 are drawn right after the map and removed from
            // the list, so they appear under all other sprites.
            if (drawList[i].type == 11
                    && drawList[i].animation >= 3
                    && drawList[i].animation <= 10) {
                drawList[i].draw(Sprite.cameraX >> 8, Sprite.cameraY >> 8);

                drawList[i] = null;
            }
        }

        // The overlay follows the player and draws below the main pass; it is made on first use
        // and keeps its animation in step with player.overlayAnimation.
        if (!Sprite.altMode && Sprite.player.health > 0) {
            if (playerOverlay == null)
                playerOverlay = new Sprite(8);

            if (playerOverlay.animation != Sprite.player.overlayAnimation) {
                playerOverlay.setAnimation(Sprite.player.overlayAnimation, (byte) 0);
            }

            playerOverlay.posX = Sprite.player.posX;
            playerOverlay.posY = Sprite.player.posY;
            playerOverlay.draw(Sprite.cameraX >> 8, Sprite.cameraY >> 8);
        }

        for (int i = 0; i < spriteCount; i++) {
            // The player is hidden in altMode and altPlayer outside it; a frozen world also hides
            // types 0 and 11. Each entry is nulled after drawing so drawList holds no sprite
            // between frames.
            if (drawList[i] != null && (drawList[i] != Sprite.player || !Sprite.altMode)
                    && (drawList[i] != Sprite.altPlayer || Sprite.altMode)
                    && (worldActive || drawList[i].type != 0 && drawList[i].type != 11)) {
                drawList[i].draw(Sprite.cameraX >> 8, Sprite.cameraY >> 8);
            }
            drawList[i] = null;
        }

        // cameraShift doubles as the HUD slide. drawHud eases hudSlide toward it one step per
        // frame and moves the HUD down by hudSlide * 21 / 4 px.
        drawHud(cameraShift);
        drawStatusBar();

        if (fadeDepth > 0) {
            animateFade(false);
        }

        if (scrolling) {
            if (lastTextColor != 1) {
                textColor = 1;
                lastTextColor = textColor;
            }

            if (Sprite.player.health <= 0) {
                Sprite.player.enabled = false;
                Sprite.altPlayer.enabled = false;
            } else
                worldActive = false;

            // Bars grow one step per frame to 5, wait there while player.deathTimer counts to 40,
            // then keep growing. Past 21 playerDead is set, and case 4 shows message 63.
            if (cameraShift < 5)
                cameraShift++;
            else if (cameraShift == 5) {
                if (Sprite.player.deathTimer >= 40)
                    cameraShift++;
                else
                    Sprite.player.deathTimer++;
            } else {
                cameraShift++;
                if (cameraShift > 21)
                    playerDead = true;
            }
        } else if (!worldActive && (messageTimer < 1 || statusMode != 3)) {
            // With the world frozen by something other than a modal mode-3 message, a target in
            // animation 2 brings the bars to 5. Bit 0x1010 then finishes the target; in level 3
            // that ends the game with message 65.
            if (playerTarget != null && playerTarget.animation == 2) {
                if (++cameraShift > 5)
                    cameraShift = 5;

                if ((heldKeys & 0x1010) != 0 && playerTarget != null && Sprite.actionLock == 0) {
                    playerTarget.finished = true;
                    if (currentLevel == 3) {
                        messageTextId = 65;
                        gameState = 20;
                        drawBackground();
                        playSound(-1);
                    }
                }
            }
        } else if (cameraShift > 0) {
            cameraShift--;
        }

        if (cameraShift > 0) {
            if (cameraShift > 3) {
                // Above 3, the top bar is cameraShift * 2 px and the bottom bar starts cameraShift
                // * 4 px above the bottom. At 5 that is 10 px at the top and from y 108 down.
                fillRect(0, 0, VISIBLE_WIDTH, cameraShift * 10 / 5, 0);
                fillRect(0, VISIBLE_HEIGHT - (cameraShift * 20 / 5), VISIBLE_WIDTH, cameraShift * 28 / 5, 0);
            }

            if (cameraShift == 5 && playerTarget != null && fadeDepth <= 0) {
                textColor = 4;
                drawTextId(62, VISIBLE_WIDTH >> 1, 112, 512);
                textColor = 0;
            }

            // A dead player in a stopped world is drawn again on top of the bars.
            if ((!worldActive || !Sprite.player.enabled)
                    && playerTarget == null
                    && cameraShift >= 5
                    && !Sprite.altMode
                    && Sprite.player.health <= 0) {
                Sprite.player.draw(Sprite.cameraX >> 8, Sprite.cameraY >> 8);
            }
        }

        if (currentLevel == 3) {
            // Re-requested every 10 frames; playSound ignores the call while the same sound is
            // still playing.
            if (frameCounter % 10 == 0)
                playSound(7);
            if (playerTarget == null || playerTarget.finished)
                drawBackground();
        }

        if (Sprite.shakeTimer > 0) {
            Sprite.shakeTimer--;
            Sprite.cameraY = savedCameraY;
        }
    }

    /**
     * Big-endian unsigned 16-bit read: bytes 0x01, 0x2C give 300.
     */
    static final int readShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    // Little-endian 32-bit write
    static final void writeInt(byte[] buffer, int offset, int value) {
        int i = 3;

        while (true) {
            if (i < 0)
                return;

            // Byte i goes to offset + i, so the lowest byte comes first; loadSave reads it back in
            // the same order.
            buffer[i + offset] = (byte) (value >> i * 8 & 255);
            --i;
        }
    }

    /**
     * Holds the entry count while the table is read, then the size of the opened entry.
     */
    public static int resourceSize;
    public static DataInputStream resourceStream;
    public static byte[] stringBytes;

    /**
     * Offset table of the open resource; kept until closeResource so loadLevel can read other
     * entries' offsets.
     */
    public static byte[] resourceBuffer;

    // Opens a packed resource and positions the stream at entry "id"
    static final void openResource(String path, int id) throws Exception {
        // Pack layout: a count, then that many big-endian shorts, each the end offset of an entry
        // within the data after the table. Entry id runs from the end of id - 1 (0 for the first)
        // to its own end: ends 10 and 25 make entry 1 start at 10 with size 15.
        resourceStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        resourceSize = resourceStream.readUnsignedShort();
        resourceBuffer = new byte[resourceSize * 2];
        resourceStream.readFully(resourceBuffer); // offset table

        int offset = 0;
        if (id > 0)
            offset = readShort(resourceBuffer, (id - 1) * 2);

        resourceSize = readShort(resourceBuffer, id * 2) - offset;
        resourceStream.skip(offset);
    }

    static final void closeResource() throws Exception {
        resourceStream.close();
        resourceStream = null;
        resourceBuffer = null;
    }

    public static short[] stringOffsets;
    public static short[] stringLengths;

    /**
     * Reads every UTF-8 string of string.bin with readUTF and packs them end to end into
     * stringBytes, with offsets and byte lengths per id. A failure stops loading at that string
     * without notice.
     */
    static final void loadStrings() {
        try {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream("/string.bin"));
            int numStrings = in.readUnsignedShort();
            stringOffsets = new short[numStrings];
            stringLengths = new short[numStrings];

            // Buffer size is fixed from the string count; a table larger than this raises in
            // arraycopy and the catch ends loading.
            stringBytes = new byte[4798 - numStrings * 2 + 10];

            short offset = 0;
            for (int i = 0; i < numStrings; i++) {
                stringOffsets[i] = offset;

                currentString = in.readUTF();

                // String 29 gets the MIDlet version inserted at '|'
                int separator;
                // Text before '|' plus the MIDlet-Version property plus text after it; a '|' at
                // index 0 is left alone.
                if (i == 29 && (separator = currentString.indexOf("|")) > 0)
                    currentString = currentString.substring(0, separator) + midlet.getAppProperty("MIDlet-Version") + currentString.substring(separator + 1);

                byte[] currentStringBytes = currentString.getBytes("UTF-8");

                stringLengths[i] = (short) currentStringBytes.length;

                System.arraycopy(currentStringBytes, 0, stringBytes, offset, stringLengths[i]);

                offset += stringLengths[i];
            }

            in.close();
        } catch (Exception e) {
        }

        collectGarbage();
    }

    static String currentString;

    /**
     * Decodes one string from the packed table; returns null for a bad id or before loadStrings,
     * and drawText skips null.
     */
    static final String getString(int id) {
        try {
            return new String(stringBytes, stringOffsets[id], stringLengths[id], "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads entry currentLevel of the level pack (file name text 107) into levelData, then reads
     * the block count at the start of entry 3 into scriptCount without loading the blocks.
     */
    public static final void loadLevel() {
        try {
            openResource(getString(107), currentLevel);
            levelData = new byte[resourceSize];
            resourceStream.readFully(levelData);
            // resourceBuffer at 4 is the end of entry 2. Skipping from the end of the current
            // level's entry lands on entry 3, whose leading short is the block count
            // loadScripts also reads. This lands correctly for levels 0..2.
            resourceStream.skip(readShort(resourceBuffer, 4) - readShort(resourceBuffer, currentLevel * 2));
            scriptCount = resourceStream.readShort();
            closeResource();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Level 6 shares tile entry 5. The entry holds four shorts (sheet ids and map size), then one
     * tile byte and one collision byte per cell. The collision bytes are repacked four to a byte
     * behind the tile bytes.
     */
    public static final void loadTiles() {
        try {
            openResource(getString(109), currentLevel == 6 ? 5 : currentLevel);
            tilesetImageId = resourceStream.readUnsignedShort();
            tilesetAltImageId = resourceStream.readUnsignedShort();

            mapWidth = resourceStream.readUnsignedShort();
            mapHeight = resourceStream.readUnsignedShort();
            tileData = new byte[resourceSize - 8];
            resourceStream.readFully(tileData);

            int cellCount = mapWidth * mapHeight;
            // Four spare zero bytes let the last packing group read past the final cell.
            byte[] levelMapPoints = new byte[cellCount * 2 + 4];

            System.arraycopy(tileData, 0, levelMapPoints, 0, cellCount * 2);

            // A 20 x 12 map has 240 cells: 240 tile bytes plus 240 / 4 + 1 = 61 collision bytes,
            // 301 in all.
            tileData = new byte[cellCount + (cellCount / 4) + 1];

            // tile indexes, one byte per tile
            System.arraycopy(levelMapPoints, 0, tileData, 0, cellCount);

            // collision values packed as 2 bits per tile
            for (int i = 0; i < (cellCount / 4) + 1; i++)
                tileData[cellCount + i] = (byte) (levelMapPoints[cellCount + i * 4] | levelMapPoints[cellCount + i * 4 + 1] << 2 | levelMapPoints[cellCount + i * 4 + 2] << 4 | levelMapPoints[cellCount + i * 4 + 3] << 6);
            closeResource();
        } catch (Exception ex) {
        }
    }

    /**
     * Loads image imgId from the image pack (text 110) into images[imgId - 118]. Blocks skip id
     * 124, so ids from 125 use block id - 119: 133 is block 14, stored at images[15]. Returns null
     * without loading for images the current level does not use.
     */
    private static final Image loadImage(int imgId) {
        try {
            if (imgId == 124)
                return null;

            int blockId = imgId - 118;
            if (imgId >= 125)
                blockId--;

            if (imgId == 129 && (currentLevel == 3 || currentLevel == 5))
                return null;
            if (imgId == 120 && (currentLevel == 0 || currentLevel == 1))
                return null;
            if (imgId == 121 && currentLevel != 0)
                return null;
            if (imgId == 127 && currentLevel >= 2)
                return null;

            // Ids 130 and 132 are stored in three parts and reassembled into one PNG before
            // decoding.
            if (imgId != 132 && imgId != 130) {
                imgId -= 118;
                byte[] data = readBlock(getString(110), blockId, null, 0);
                images[imgId] = null;
                images[imgId] = Image.createImage(data, 0, lastBlockSize);
            } else {
                // Image assembled from three chunks; the third chunk has two variants
                int variant = (currentLevel == 0) ? 1 : 0;
                imgId -= 118;

                byte[] imgBuffer = readBlock(getString(110), blockId, null, 0);
                // Three little-endian lengths head the block; then the first part, the second
                // part, two bytes, and two copies of the third part.
                int firstLength = readLittleEndian(imgBuffer, 0, 2);
                int secondLength = readLittleEndian(imgBuffer, 2, 2);
                int thirdLength = readLittleEndian(imgBuffer, 4, 2);

                byte[] png = new byte[firstLength + secondLength + thirdLength];

                System.arraycopy(imgBuffer, 6, png, 0, firstLength);
                // The output order is first, third, second. With lengths 100, 50, 20 the third
                // part fills bytes 100..119 and the second 120..169. Level 0 takes the second copy
                // of the third part, at source 6 + 150 + 2 + 20.
                System.arraycopy(imgBuffer, 6 + firstLength, png, firstLength + thirdLength, secondLength);
                System.arraycopy(imgBuffer, 6 + firstLength + secondLength + 2 + variant * thirdLength, png, firstLength, thirdLength);

                images[imgId] = Image.createImage(png, 0, firstLength + thirdLength + secondLength);
            }
        } catch (Exception ex) {
        }

        collectGarbage();

        return images[imgId];
    }

    /**
     * Unsigned little-endian read of length bytes: 0x34, 0x12 with length 2 gives 0x1234.
     */
    static final int readLittleEndian(byte[] data, int offset, int length) {
        int value = 0;

        for (int i = length - 1; i >= 0; --i) {
            value <<= 8;

            value += data[i + offset];

            // Treat the byte as unsigned
            if (data[i + offset] < 0)
                value += 256;
        }

        return value;
    }

    // Reads block "blockId" of a packed file; lastBlockSize receives the block size
    static final byte[] readBlock(String fileName, int blockId, byte[] buffer, int offset) {
        try {
            byte[] header = new byte[4];

            InputStream resourceStream = fileName.getClass().getResourceAsStream(fileName);
            resourceStream.read(header);

            int subBlockCount = readLittleEndian(header, 0, 4);
            // subBlockCount becomes the table length in bytes from here on.
            byte[] subBlockPointers = new byte[subBlockCount *= 4];

            resourceStream.read(subBlockPointers, 0, subBlockCount);

            int blockOffset = readLittleEndian(subBlockPointers, 4 * blockId, 4);
            resourceStream.skip(blockOffset);

            int blockSize;
            // lastBlockSize is set before reading, so it holds the size even when the read fails.
            lastBlockSize = blockSize = readLittleEndian(subBlockPointers, 4 * (blockId + 1), 4) - blockOffset;

            if (buffer == null)
                buffer = new byte[blockSize];

            // InputStream.read may return fewer bytes than asked for, so it reads until blockSize
            // or the end. Anything short of blockSize makes the method return null.
            int bytesRead = 0;
            int n;
            while (bytesRead < blockSize && (n = resourceStream.read(buffer, offset + bytesRead, blockSize - bytesRead)) > 0)
                bytesRead += n;
            resourceStream.close();

            if (bytesRead == blockSize) {
                return buffer;
            }
            collectGarbage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    // The map buffer is a wrapping 136x104 tile cache; only new rows and columns are redrawn
    static final void drawMap(Graphics g, int offsetX, int offsetY) {
        int mapStartX = offsetX / 8;
        int mapEndX = mapStartX + 16;

        int mapStartY = offsetY / 8;
        int mapEndY = mapStartY + 12;

        // A jump of more than 17 columns or 11 rows leaves nothing reusable in the cache, so the
        // whole visible range is redrawn.
        if (forceRedraw
                || (lastMapStartX > mapStartX ? lastMapStartX - mapStartX : mapStartX - lastMapStartX) > 17
                || (lastMapStartY > mapStartY ? lastMapStartY - mapStartY : mapStartY - lastMapStartY) > 11) {
            forceRedraw = false;
            lastMapStartX = mapStartX;
            lastMapStartY = mapStartY;
            lastMapEndX = mapEndX;
            lastMapEndY = mapEndY;
            drawTiles(mapStartX, mapStartY, mapEndX, mapEndY);
        }

        // Update horizontally
        if (lastMapStartX != mapStartX) {
            int fromX;
            int toX;
            // Moving right adds the columns after the old end; moving left adds those before the
            // old start. These use the new row range, and the vertical pass below uses the new
            // column range, so together they cover the new area.
            if (lastMapStartX < mapStartX) {
                fromX = lastMapEndX + 1;
                toX = mapEndX;
            } else {
                fromX = mapStartX;
                toX = lastMapStartX - 1;
            }

            drawTiles(fromX, mapStartY, toX, mapEndY);
            lastMapStartX = mapStartX;
            lastMapEndX = mapEndX;
        }

        // Update vertically
        if (lastMapStartY != mapStartY) {
            int fromY;
            int toY;
            if (lastMapStartY < mapStartY) {
                fromY = lastMapEndY + 1;
                toY = mapEndY;
            } else {
                fromY = mapStartY;
                toY = lastMapStartY - 1;
            }

            drawTiles(mapStartX, fromY, mapEndX, toY);
            lastMapStartY = mapStartY;
            lastMapEndY = mapEndY;
        }

        // The buffer wraps, so the screen is pieced from up to four rectangles. offsetX 200 gives
        // sourceX 64 and wrapX 56: buffer x 64..135 go to screen x 0..71 and x 0..55 to screen x
        // 72..127.
        int sourceX = offsetX % MAP_BUFFER_WIDTH;
        int sourceY = offsetY % MAP_BUFFER_HEIGHT;
        int wrapX = (offsetX + VISIBLE_WIDTH) % MAP_BUFFER_WIDTH;
        int sourceEndX = VISIBLE_WIDTH - wrapX;

        // Draw the four screen segments
        drawMapPart(g, sourceX, sourceY, sourceEndX, MAP_BUFFER_HEIGHT, 0, 14);         // Top-left
        drawMapPart(g, 0, sourceY, wrapX, MAP_BUFFER_HEIGHT, sourceEndX, 14);           // Top-right
        // The lower parts start where the top rows end: buffer row 0 lands at 118 - sourceY. With
        // offsetY 30, rows 30..103 fill y 14..87 and rows 0..18 fill y 88..106.
        drawMapPart(g, sourceX, 0, sourceEndX, sourceY, 0, 118 - sourceY);             // Bottom-left
        drawMapPart(g, 0, 0, wrapX, sourceY, sourceEndX, 118 - sourceY);               // Bottom-right
    }

    /**
     * Row-major index, or -1 outside the map; drawTiles leaves those buffer cells as they are.
     */
    private static final int tileIndex(int x, int y) {
        return (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) ? -1 : (y * mapWidth + x);
    }

    private static final void drawTiles(int startX, int startY, int endX, int endY) {
        // Cache positions wrap with the same modulo drawMap reads with, so tile (x, y) always
        // lands at x * 8 % 136, y * 8 % 104.
        int yPos = startY * 8 % 104;

        for (int tileY = startY; tileY <= endY; tileY++) {
            int xPos = startX * 8 % 136;

            for (int tileX = startX; tileX <= endX; tileX++) {
                int tileIdx = tileIndex(tileX, tileY);

                if (tileIdx >= 0) {
                    // Tile index and its offset in the tile sheet
                    int index = tileData[tileIdx] & 31;
                    // Tile byte: bits 0-4 pick one of 32 tiles, bit 5 picks the sheet (clear means
                    // tileAtlas), bit 6 mirrors horizontally, bit 7 vertically. Sheet rows are
                    // atlasCols (tileAtlas width / 8) tiles wide for either sheet.
                    int offsetY = (index / atlasCols) * 8;
                    int offsetX = (index % atlasCols) * 8;

                    // Flip flags
                    int flipX = tileData[tileIdx] & 64;
                    int flipY = tileData[tileIdx] & 128;

                    // Which of the two tile sheets to use
                    int primary = (tileData[tileIdx] & 32) == 0 ? 1 : 0;

                    atlasWidth = (primary != 0 ? tileAtlasWidth : tileAtlasAltWidth);
                    atlasHeight = (primary != 0 ? tileAtlasHeight : tileAtlasAltHeight);

                    int transform = 0;
                    if (flipX != 0) {
                        if (flipY != 0) {
                            // Horizontal and vertical flip
                            transform = 180;
                            // DirectGraphics flips the whole sheet (8192 horizontal, 16384
                            // vertical, 180 both), so the source rectangle is mirrored: a 64 px
                            // sheet and tile x 16 give x 40.
                            offsetX = atlasWidth - (offsetX + 8);
                            offsetY = atlasHeight - (offsetY + 8);
                        } else {
                            // Horizontal flip
                            transform = 8192;
                            offsetX = atlasWidth - (offsetX + 8);
                        }
                    } else if (flipY != 0) {
                        // Vertical flip
                        transform = 16384;
                        offsetY = atlasHeight - (offsetY + 8);
                    }

                    mapGfx.setClip(xPos, yPos, 8, 8);
                    mapDirectGfx.drawImage(primary != 0 ? tileAtlas : tileAtlasAlt, xPos - offsetX, yPos - offsetY, Graphics.LEFT | Graphics.TOP, transform);
                }

                xPos += 8;
                if (xPos >= MAP_BUFFER_WIDTH) {
                    xPos -= MAP_BUFFER_WIDTH;
                }
            }

            yPos += 8;
            if (yPos >= MAP_BUFFER_HEIGHT) {
                yPos -= MAP_BUFFER_HEIGHT;
            }
        }
    }

    /**
     * Copies a rectangle of the map buffer to the screen; the clip height is cut so nothing is
     * drawn at or below y 107.
     */
    private static final void drawMapPart(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // Clip above the HUD
        g.setClip(destX, destY, width, destY + height <= HUD_START_Y ? height : HUD_START_Y - destY);

        g.drawImage(mapBuffer, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Returns the 2-bit collision value of a tile, or -1 off the map. Cell 10 lives in byte
     * cellCount + 2, shifted right by 4.
     */
    public static final int getTileType(int tileX, int tileY) {
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight)
            return -1;

        int mapValue = (tileY * mapWidth + tileX);

        // collision data follows the tile indexes
        mapValue = tileData[(mapWidth * mapHeight) + mapValue / 4] >> mapValue % 4 * 2;
        return mapValue & 3;
    }

    /**
     * Takes pixel coordinates. Off the map is never blocked. With isTop, values 0 and 3 block;
     * otherwise only 0 does.
     */
    public static final boolean isBlocked(int x, int y, boolean isTop) {
        int tileType;
        if ((tileType = getTileType(x >> 3, y >> 3)) == -1)
            return false;

        if (isTop) {
            if (tileType < 1 || tileType == 3)
                return true;
            return false;
        }

        if (tileType < 1)
            return true;
        return false;
    }

    // Quicksort of the draw queue by depth (posY + depthOffset)
    public static final void sortSprites(int low, int high) {
        if (low >= high)
            return;

        int left = low - 1;
        int right = high;
        int pivot = drawList[high].posY + drawList[high].depthOffset;

        while (true) {
            if (drawList[++left].posY + drawList[left].depthOffset < pivot)
                continue;

            while (drawList[--right].posY + drawList[right].depthOffset > pivot && left < right) {
            }

            // When the scans meet, the pivot moves to its final place at left and the two sides
            // are sorted recursively; ranges of one entry stop early.
            if (left >= right) {
                Sprite.swapTemp = drawList[left];
                drawList[left] = drawList[high];
                drawList[high] = Sprite.swapTemp;

                if (low + 1 >= high)
                    return;
                if (low < left - 1)
                    sortSprites(low, left - 1);
                if (left + 1 < high)
                    sortSprites(left + 1, high);
                return;
            }

            Sprite.swapTemp = drawList[left];
            drawList[left] = drawList[right];
            drawList[right] = Sprite.swapTemp;
        }
    }

    /**
     * Records start at offset 2. Each has a length byte, a type byte at +1, flags at +3, a
     * position at +5 and +7, and parameters from +9. The offset of each record is stored, and the
     * two player sprites are created now: type 1 with a first parameter of 0, and type 0.
     */
    public static final void createLevelSprites() {
        levelSpriteCount = readShort(levelData, 0);
        // The 15 slots after the level sprites hold sprites created at run time. drawList must
        // match sprites in length.
        sprites = new Sprite[levelSpriteCount + 15];
        drawList = new Sprite[levelSpriteCount + 15];
        spriteDataOffsets = new int[levelSpriteCount];

        int offset = 2;
        for (int i = 0; i < levelSpriteCount; i++) {
            int slot = i;
            byte type = levelData[offset + 1];
            spriteDataOffsets[slot] = offset;

            if (type == 1 && levelData[offset + 9 + 1] == 0) {
                Sprite.player = getSprite(slot);
            } else if (type == 0) {
                Sprite.altPlayer = getSprite(slot);
            }
            offset += 1 + levelData[offset];
        }
    }

    /**
     * Creates and initializes the sprite of a slot on first use; later calls return the same
     * object.
     */
    public static final Sprite getSprite(int slot) {
        if (sprites[slot] != null)
            return sprites[slot];

        sprites[slot] = new Sprite();
        sprites[slot].slot = slot;
        sprites[slot].init(slot);
        return sprites[slot];
    }

    /**
     * Clears the 14 px top bar each frame, then draws the current message in the form statusMode
     * selects and counts messageTimer up to 28.
     */
    public static final void drawStatusBar() {
        fillRect(0, 0, 128, 14, 0);

        if (messageTimer > 0) {
            if (statusMode == 1) {
                textColor = 4;
                // Blinks for 4 of every 8 frames and stays hidden during the end-of-life sequence.
                if (frameCounter % 8 < 4 && !scrolling)
                    drawTextId(statusTextId, 64, 1, 512);
                textColor = 0;
            } else if (statusMode >= 4) {
                // Speech bubble above a sprite
                int spriteX = 0;
                int spriteY = 0;
                if (lastMessageSprite >= 0 && sprites[lastMessageSprite] != null) {
                    spriteX = sprites[lastMessageSprite].posX >> 8;
                    spriteY = (sprites[lastMessageSprite].posY >> 8) - statusMode;
                }

                int pointerX = spriteX - (Sprite.cameraX >> 8);
                // The bubble is centered on the sprite and then kept on screen: a sprite at screen
                // x 10 with a 40 px text gives 10 - 20 - 1 = -11, clamped to 0.
                int boxX = spriteX - (Sprite.cameraX >> 8) - statusBarWidth / 2 - 1;
                int boxY = spriteY - (Sprite.cameraY >> 8) - 15 - 1;

                if (boxX < 0)
                    boxX = 0;
                if (128 - boxX < statusBarWidth)
                    boxX = 128 - statusBarWidth;

                int boxWidth = statusBarWidth + 4;
                int boxHeight = 17;
                // The height shrinks so the box and pointer stay above the HUD at y 107.
                if (17 + boxY + 4 > 107)
                    boxHeight = 107 - boxY - 4;

                gfx.setClip(boxX + 1, boxY < 14 ? 14 : boxY, boxWidth - 2, boxY < 14 ? boxHeight - (14 - boxY) : boxHeight);
                // The text was drawn centered at x 49 in the 95 px image, so this offset shows
                // just the middle statusBarWidth pixels.
                gfx.drawImage(statusImage, boxX + 1 - ((95 - statusBarWidth) / 2 + 2), boxY + 1, 20);

                gfx.setClip(boxX, boxY < 14 ? 14 : boxY, boxWidth, boxHeight + 4);
                gfx.setColor(0);
                gfx.drawLine(boxX, boxY + 1, boxX, boxY + boxHeight - 1);
                gfx.drawLine(boxX + boxWidth - 1, boxY + 1, boxX + boxWidth - 1, boxY + boxHeight - 1);
                gfx.drawLine(boxX + 1, boxY, boxX + boxWidth - 2, boxY);
                gfx.drawLine(boxX + 1, boxY + boxHeight, boxX + boxWidth - 2, boxY + boxHeight);
                gfx.fillRect(pointerX - 1, boxY + boxHeight + 1, 3, 4);

                gfx.setColor(7261191);
                gfx.drawLine(boxX + 1, boxY + boxHeight - 1, boxX + boxWidth - 2, boxY + boxHeight - 1);
                gfx.drawLine(pointerX, boxY + boxHeight, pointerX, boxY + boxHeight + 2);
                gfx.drawLine(boxX + boxWidth - 2, boxY + 1, boxX + boxWidth - 2, boxY + boxHeight - 1);
            } else if (statusMode == 2 || statusMode == 3) {
                // Centered message box; the world is frozen while it shows
                textColor = 4;
                worldActive = false;
                paused = true;
                fillRect(0, 46, 128, 43, 0);

                if (message != null) {
                    int lineBreaks = 0;
                    int length = message.length();
                    for (int i = 0; i < length; i++) {
                        if (message.charAt(i) == '^')
                            lineBreaks++;
                    }

                    // Text is moved up as lines are added, so one, two or more lines stay centered
                    // in the box.
                    if (lineBreaks == 0)
                        drawText(message, 64, 53, 512);
                    else if (lineBreaks == 1)
                        drawText(message, 64, 52, 512);
                    else
                        drawText(message, 64, 49, 512);
                }
                textColor = 0;
            }

            // Modal modes do not count down; they end only when paint jumps messageTimer to 28 on
            // a matching key.
            if (statusMode != 2 && statusMode != 3)
                messageTimer++;

            // At 28 frames the message ends, the HUD is redrawn and the world runs again.
            if (messageTimer >= 28) {
                messageTimer = 0;
                redrawFlags = 3;
                worldActive = true;
                paused = false;
            }
        } else {
            lastMessageSprite = -1;
        }
    }

    // Renders text statusTextId into the speech bubble image
    public static final void renderStatusText() {
        if (statusImage == null || statusGfx == null) {
            statusImage = Image.createImage(95, 15);
            statusGfx = statusImage.getGraphics();
        }

        statusGfx.setColor(5143325);
        statusGfx.setClip(0, 0, 95, 15);
        statusGfx.fillRect(0, 0, 95, 15);
        statusBarWidth = (drawTextId(statusTextId, 49, 2, 131584) & 0xffff) + 2;
    }

    /**
     * Several codes share a bit, so -5, 8 and 20 all act as bit 16. Digits '1'..'9' (ASCII 49..57)
     * map to 256 << (digit - 1), with '0', '*' and '#' above them. Unknown codes give 0.
     */
    private static final int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 0x100000;
            case -6:
                return 0x200000;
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
                return 0x100000;
            case 22:
                return 0x200000;
            case 35: // '#'
                return 524288;
            case 42: // '*'
                return 262144;
            case 48: // '0'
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

    protected final void keyPressed(int keyCode) {
        if (!playerDead) {
            // heldKeys is replaced rather than combined, so only the last key of a frame is seen.
            heldKeys = keyToMask(keyCode);
            inputMask |= heldKeys;
            lastKeyTime = System.currentTimeMillis();
        }
    }

    protected final void keyReleased(int keyCode) {
        // Only inputMask is cleared; heldKeys keeps its value until the frame ends.
        inputMask &= ~keyToMask(keyCode);
    }

    private static final void clearKeys() {
        if (heldKeys != 0) {
            heldKeys = 0;
        }
    }

    /**
     * Reads entry 3 of the level pack: a count, then blocks each led by a length short. Only
     * blocks marked in scriptNeeded are kept, so loading step 4 must run first.
     */
    public static final void loadScripts() {
        try {
            openResource(getString(107), 3);
            scriptCount = resourceStream.readShort();
            scripts = new byte[scriptCount][];
            for (int i = 0; i < scriptCount; i++) {
                short scriptLength = resourceStream.readShort();

                // Only blocks flagged in scriptNeeded are kept; the rest are skipped. scriptNeeded
                // needs at least scriptCount entries.
                if (scriptNeeded[i]) {
                    scripts[i] = new byte[scriptLength];
                    resourceStream.readFully(scripts[i], 0, scriptLength);
                } else
                    resourceStream.skip(scriptLength);
            }
            closeResource();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops input and sound while hidden; paint draws nothing until showNotify.
     */
    protected final void hideNotify() {
        paused = true;
        hidden = true;
        heldKeys = 0;
        inputMask = 0;
        stateChanged = true;

        if (soundEnabled)
            playSound(-1);
    }

    protected final void showNotify() {
        hidden = false;
        paused = false;
        heldKeys = 0;
        inputMask = 0;
        stateChanged = true;
        redrawFlags |= 3;
        // Coming back during play opens the pause menu instead of resuming at once.
        if (gameState == 4) {
            fillRect(0, 0, 128, 128, 0);
            gameState = 11;
        }
    }

    // Record layout: level, score (4 bytes), name (6 bytes)
    static final void loadSave(boolean write) {
        try {
            if (currentLevel == 3)
                return;

            saveStore = RecordStore.openRecordStore("level", true);
            if (saveStore.getNumRecords() < 1)
                while (saveStore.addRecord(null, 0, 0) < 1) {
                }

            if (write) {
                if (currentLevel == -1)
                    Sprite.totalScore = 0;

                int savedScore = Sprite.totalScore;
                // The level after the current one is stored, wrapping to 0 with a zero score after
                // index 2; both values are restored after writing. Name entry passes -1, which
                // stores level 0 with score 0.
                int savedLevel = currentLevel++;
                if (currentLevel == 3) {
                    currentLevel = 0;
                    Sprite.totalScore = 0;
                }

                saveBuffer[0] = currentLevel;

                writeInt(saveBuffer, 1, Sprite.totalScore);

                for (int i = 0; i < 6; i++)
                    saveBuffer[i + 5] = (byte) nameChars[i];

                saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);

                currentLevel = (byte) savedLevel;
                Sprite.totalScore = savedScore;
            } else {
                try {
                    if (saveStore.getNumRecords() > 0)
                        saveStore.getRecord(1, saveBuffer, 0);
                } catch (Exception ex) {
                }

                // A fresh game (saveSlot 0, level 0) starts with score 0 and does not read the
                // name.
                if (saveSlot == 0 && currentLevel == 0)
                    Sprite.totalScore = 0;
                else {
                    if (saveSlot == 0)
                        Sprite.totalScore = (saveBuffer[1] & 255)
                                | (saveBuffer[2] & 255) << 8
                                | (saveBuffer[3] & 255) << 16
                                | (saveBuffer[4] & 255) << 24;

                    if (playerName == null) {
                        char c;
                        // saved name, letters only
                        for (int i = 0; i < 6; i++)
                            if ((c = (char) saveBuffer[i + 5]) >= 'A' && c <= 'Z')
                                nameChars[i] = c;

                        if (nameChars[0] == 0)
                            playerName = getString(104);
                        else
                            playerName = String.valueOf(nameChars);
                    }
                }

                Sprite.ammoA = -1;
                Sprite.ammoB = -1;
            }

            saveStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the name screen and handles one key per frame: accept, back, shorten, lengthen, or
     * change the letter at the cursor. The name has up to three letters, positions 0 to 2.
     */
    private static final void drawNameEntry() {
        drawBackground();
        fillRect(38 - 2, 32 - 2, 51 + 4, 10 + 4, 5325117);
        gfx.setClip(0, 0, VISIBLE_WIDTH, VISIBLE_HEIGHT);
        drawSoftKeys(60, 61);
        drawTextId(102, VISIBLE_WIDTH >> 1, 8, 512);
        drawTextId(103, VISIBLE_WIDTH >> 1, 82, 512);
        nameBlinkTimer++;

        // The letter under the cursor blinks
        int nameWidth = drawText(String.valueOf(nameChars, 0, nameCursor + ((nameBlinkTimer % 12) / 6)), 51, 31, 256) & 0xffff;
        if (nameCursor == 0)
            nameWidth++;
        if ((nameBlinkTimer % 12) / 6 > 0) {
            // arrows above and below the current letter
            drawSprite(18, 9, 51 + nameWidth - 10, 24, false, gfx, true);
            drawSprite(18, 5, 51 + nameWidth - 10, 44, false, gfx, true);
        }

        // Accepting saves level 0 with the new name and score 0, then goes to the level intro of
        // level 0.
        if ((heldKeys & 0x200000) != 0) {
            gameState = 18;
            playerName = String.valueOf(nameChars, 0, nameCursor + 1);
            currentLevel = -1;
            loadSave(true);
            currentLevel = 0;
        } else if ((heldKeys & 0x100000) != 0) {
            gameState = 3;
            nameChars = new char[6];
        } else if ((heldKeys & 0x804) != 0) {
            // remove a letter
            if (nameCursor > 0) {
                nameChars[nameCursor] = 0;
                nameCursor--;
                // Setting the timer to 6 makes the changed letter visible at once.
                nameBlinkTimer = 6;
            }
        } else if ((heldKeys & 0x2008) != 0) {
            // add a letter
            if (nameCursor < 2) {
                nameCursor++;
                nameChars[nameCursor] = 'A';
                nameBlinkTimer = 6;
            }
        } else {
            // held keys repeat after 500 ms
            if ((heldKeys & 0x201) != 0 || ((inputMask & 0x201) != 0
                    && System.currentTimeMillis() - lastKeyTime > 500L)) {
                nameChars[nameCursor]--;
                nameBlinkTimer = 6;
            } else if ((heldKeys & 0x8002) != 0 || ((inputMask & 0x8002) != 0
                    && System.currentTimeMillis() - lastKeyTime > 500L)) {
                nameChars[nameCursor]++;
                nameBlinkTimer = 6;
            }
        }

        // wrap to A..Z
        nameChars[nameCursor] = (char) ((nameChars[nameCursor] - 65 + 26) % 26 + 65);
    }

    /**
     * Menu 1 starts at menus[2] = 14: two items with text base 53, so labels 53 and 54 are the
     * sound and vibration toggles.
     */
    static final void selectMenu(int id) {
        menuId = (byte) id;
        menuLength = menus[menus[1 + menuId]];
        menuTextBase = menus[menus[1 + menuId] + 1] & 0xff;
        menuIndex = 0;
    }

    static final void updateMenu(int menu) {
        if (menuId == -1)
            selectMenu(menu);

        // Menu 0 and submenus opened from it move with left and right; other menus move up and
        // down. Up adds length - 1, one step back after the modulo.
        if (menuId != 0 && previousMenuId != 0) {
            // vertical menu
            if ((heldKeys & 0x201) != 0) // up
                menuIndex += menuLength - 1;
            else if ((heldKeys & 0x8002) != 0) // down
                menuIndex++;
        } else if ((heldKeys & 0x804) != 0) { // left
            menuIndex--;
            // item 1 of the main menu is skipped while there is no progress
            if (menuId == 0 && menuIndex == 1 && currentLevel <= 0)
                menuIndex--;
            if (menuIndex < 0 && menuId == 2)
                menuIndex += menuLength - 1;
            else if (menuIndex < 0 && menuId == 0)
                menuIndex += menuLength;
        } else if ((heldKeys & 0x2008) != 0) { // right
            menuIndex++;
            if (currentLevel <= 0 && menuId == 0 && menuIndex == 1)
                menuIndex++;
        }

        // Adding the length before the modulo turns -1 into the last item: with six items, -1 + 6
        // = 5. Menu 2 cycles over one item fewer than its length.
        menuIndex += menuId == 2 ? menuLength - 1 : menuLength;
        if (menuId == 2)
            menuIndex %= menuLength - 1;
        else if (menuId == 0)
            menuIndex %= menuLength;
        else
            menuIndex %= menuLength;

        // Back key
        if ((heldKeys & 0x100000) != 0) {
            if (previousMenuId >= 0) {
                selectMenu(previousMenuId);
                previousMenuId = -1;
                menuIndex = previousSelectedMenuItem;
            }
            return;
        }

        // 0x201010 is the confirm group, as in the other screens.
        if ((heldKeys & 0x201010) == 0)
            return;

        byte item = menus[menus[1 + menuId] + 3 + menuIndex];

        // Submenu
        if ((item & 0x40) > 0) {
            previousMenuId = menuId;
            previousSelectedMenuItem = menuIndex;
            selectMenu(item & 0xf);
            // Choosing submenu 2 starts the level intro straight away instead of showing it.
            if ((item & 0xf) == 2) {
                gameState = 18;
                menuId = -1;
                previousMenuId = -1;
                images[15] = null;
            }
            return;
        }

        // Text pages
        if ((item & ~0x7f) != 0) {
            playSound(-1);
            openTextPages((byte) (item & 0xf));
            return;
        }

        // Sound toggle
        if (menuTextBase + menuIndex == 53) {
            if (soundEnabled)
                playSound(-1);
            soundEnabled = !soundEnabled;
            return;
        }

        // Vibration toggle
        if (menuTextBase + menuIndex == 54) {
            vibrationEnabled = !vibrationEnabled;
            return;
        }

        // Level select
        if (menuId == 2) {
            currentLevel = item;
            gameState = 18;
            menuId = -1;
            previousMenuId = -1;
            images[15] = null;
            return;
        }

        // Item 7 opens the quit prompt, which returns to the state stored here.
        if (item == 7)
            returnState = gameState;

        gameState = item;
        // Keys are cleared when play starts so the confirming press is not taken as a game input,
        // and the HUD is redrawn.
        if (gameState == 4) {
            inputMask = 0;
            clearKeys();
            redrawFlags = 3;
        } else if (gameState == 17 && nameChars[0] == 0) {
            gameState = 16;
        }

        // menuId -1 makes updateMenu select the menu again next time, and the menu picture is
        // dropped to free memory.
        menuId = -1;
        previousMenuId = -1;
        images[15] = null;
    }

    static final String getMenuLabel(int item) {
        int textId;
        String text = getString(textId = menuTextBase + item);

        // Menu 2 labels are its base text plus the item number from 1.
        if (menuId == 2)
            text = getString(menuTextBase) + (menuIndex + 1);

        if (textId == 53)
            text += (soundEnabled ? getString(56) : getString(57));
        else if (textId == 54)
            text += (vibrationEnabled ? getString(56) : getString(57));

        return text;
    }

    static final void drawMenu() {
        if (currentLevel == 3) {
            currentLevel = 0;
        }

        if (menuId == -1)
            return;

        // The menu picture (id 133) is freed when leaving the menu and reloaded here on return.
        if (images[15] == null)
            loadImage(133);

        textColor = 5;

        fillRect(0, 0, 128, 128, 16777215);
        gfx.setClip(0, 0, VISIBLE_WIDTH, VISIBLE_HEIGHT);

        gfx.drawImage(images[15], 64, 52, Graphics.HCENTER | Graphics.VCENTER);

        if (menuId == 1)
            drawSoftKeys(60, 117);
        else
            drawSoftKeys(previousMenuId >= 0 ? 60 : -1, 61);

        textColor = 0;

        fillRect(0, 88, 128, 16, 0);
        gfx.setClip(0, 0, VISIBLE_WIDTH, VISIBLE_HEIGHT);
        gfx.setColor(16777215);

        // Single white dots on the two border lines
        for (int i = 0; i < borderDots.length; i++) {
            int x = borderDots[i] >= 128 ? borderDots[i] - 128 : borderDots[i];
            int y = borderDots[i] >= 128 ? 103 : 88;
            gfx.drawLine(x, y, x, y);
        }

        // Arrows sit beside the label: a 40 px label puts them at x 35 and x 90.
        int labelWidth = drawText(getMenuLabel(menuIndex), VISIBLE_WIDTH >> 1, 90, 512) & 0xffff;

        // Arrows at both sides of the label
        drawSprite(18, 6, ((VISIBLE_WIDTH - labelWidth) / 2) - 5 - 4, 93, false, gfx, true);
        drawSprite(18, 4, ((VISIBLE_WIDTH + labelWidth) / 2) + 6, 93, false, gfx, true);
    }

    static final void drawPauseMenu() {
        if (menuId == -1)
            return;

        drawBackground();

        gfx.setColor(16711680);

        drawSprite(18, 8, 64, 15, false, gfx, true);

        // Cursor
        drawSprite(18, 4, 39, 32 + menuIndex * 14, false, gfx, true);

        textColor = 5;

        gfx.setClip(0, 0, VISIBLE_WIDTH, VISIBLE_HEIGHT);

        drawTextId(((previousMenuId >= 0) ? 49 : 67), 64, 7, 512);

        textColor = 0;

        // Menu items
        for (int i = 0; i < menuLength; i++) {
            drawText(getMenuLabel(i), 50, 30 + i * 14, 256);
        }

        if (menuId == 1) {
            drawSoftKeys(60, 117);
            return;
        }
        drawSoftKeys(previousMenuId >= 0 ? 60 : -1, 61);
    }

    /**
     * Black screen with a title bar (sprite slot 18, frame 8), a title text and the message from y
     * 45, centered at x 64.
     */
    static final void drawMessage(int titleId, String message) {
        drawBackground();
        drawSprite(18, 8, 64, 25 + 2, false, gfx, true);
        textColor = 5;
        gfx.setClip(0, 0, VISIBLE_WIDTH, VISIBLE_HEIGHT);
        drawTextId(titleId, 64, 24 - 5, 512);
        textColor = 0;
        drawText(message, 64, 45, 512);
    }

    /**
     * Saves the state to return to. Mode 2 shows pages 26..38 under title 51; any other mode shows
     * pages 39..44 under title 49.
     */
    static final void openTextPages(byte next) {
        pageReturnState = gameState;
        gameState = 6;

        pageIndex = 0;
        pageMode = next;

        pageTextBase = 39;
        lastPage = 5;
        pageTitleId = 49;
        if (pageMode == 2) {
            pageTextBase = 26;
            lastPage = 12;
            pageTitleId = 51;
        }
    }

    /**
     * Bit 0x100000 returns to the saved state; a press of exactly 0x200000 turns to the next page,
     * up to lastPage.
     */
    static final void updateTextPages() {
        if ((heldKeys & 0x100000) != 0) {
            gameState = pageReturnState;
            if (pageIndex == 0)
                gameState = pageReturnState;
            else
                pageIndex--;
        } else if (heldKeys == 0x200000) {
            if (pageIndex < lastPage)
                pageIndex++;
        }
    }

    static final void drawTextPage() {
        drawBackground();
        drawSprite(18, 8, 64, 11, false, gfx, true);
        textColor = 5;
        gfx.setClip(0, 0, VISIBLE_WIDTH, 20);
        drawTextId(pageTitleId == 50 ? 50 : pageTitleId, VISIBLE_WIDTH >> 1, 3, 512);
        textColor = 0;
        gfx.setClip(0, VISIBLE_HEIGHT - 15, VISIBLE_WIDTH, 15);
        // The right soft key (text 101) shows only in modes 1 and 2 while a further page exists.
        drawSoftKeys(60, (pageMode != 1 && pageMode != 2) || pageIndex >= lastPage ? -1 : 101);

        gfx.setClip(0, 20, VISIBLE_WIDTH, VISIBLE_HEIGHT - 20 - 15);
        if (pageMode == 2) {
            drawTextId(pageTextBase + pageIndex, 69, 23, 512);
            return;
        }
        drawTextId(pageTextBase + pageIndex, 4, 23, 256);
    }

    /**
     * Record per sprite: image id short; rectangle count short (4 bytes each: x, y, w, h); a short
     * whose value >> 1 is the frame count (10 gives 5); per frame a tile count and 3 bytes per
     * tile; then a byte count of blocks, each a length byte and its data. Frames and blocks are
     * appended to the shared arrays at tileDataPos and paletteIndex.
     */
    public static final void loadSpriteDef(int slotIdx, DataInputStream file) throws Exception {
        spriteImageIds[slotIdx] = file.readShort();

        // Tile rectangles, 4 bytes each
        int tileDataLength;
        if ((tileDataLength = file.readShort() * 4) > 0) {
            spriteImageData[slotIdx] = new byte[tileDataLength];
            file.readFully(spriteImageData[slotIdx]);
        }

        // Frames: a tile count followed by 3 bytes per tile
        short groupValue = file.readShort();
        int groupCount;
        if ((groupCount = groupValue >> 1) > 0) {
            spriteTileOffsets[slotIdx] = new short[groupCount];
        }

        for (int id = 0; id < groupCount; id++) {
            spriteTileOffsets[slotIdx][id] = tileDataPos;
            byte tileCount = file.readByte();
            spriteTileData[tileDataPos++] = tileCount;

            if (tileCount > 0) {
                file.readFully(spriteTileData, tileDataPos, tileCount * 3);
                tileDataPos += tileCount * 3;
            }
        }

        // Per-frame data blocks, each prefixed by its length
        int frameCount;
        if ((frameCount = file.readUnsignedByte()) > 0) {
            spritePaletteOffsets[slotIdx] = new short[frameCount];
            for (int i = 0; i < frameCount; i++) {
                byte frameLength = file.readByte();
                spritePaletteOffsets[slotIdx][i] = paletteIndex;
                spritePalettes[paletteIndex++] = frameLength;
                file.readFully(spritePalettes, paletteIndex, frameLength);
                paletteIndex += frameLength;
            }
        }
    }

    /**
     * Byte groupBinaryPos of data block groupIndex; the + 1 skips the block's length byte.
     */
    public static final byte getFrameData(int slotIdx, int groupIndex, int groupBinaryPos) {
        return spritePalettes[spritePaletteOffsets[slotIdx][groupIndex] + 1 + groupBinaryPos];
    }

    /**
     * Takes the sprite's image from images by image id and caches its size for the clipping in
     * drawSprite.
     */
    public static final void loadSpriteImage(int slotIdx) {
        if (spriteImages[slotIdx] == null)
            spriteImages[slotIdx] = images[spriteImageIds[slotIdx] - 118];

        if (spriteImages == null)
            return;

        spriteWidths[slotIdx] = spriteImages[slotIdx].getWidth();
        spriteHeights[slotIdx] = spriteImages[slotIdx].getHeight();
    }

    /**
     * Draws each tile of one frame. Per tile, byte 1 holds flag 1 in bit 0 and an x offset + 64 in
     * bits 1..7; byte 2 holds flag 2 and a y offset + 64. Byte 0 picks the rectangle. Frames below
     * 0 draw nothing, and sprites whose image is not loaded are skipped.
     */
    public static final void drawSprite(int slotIdx, int frame, int screenX, int screenY, boolean flipX, Graphics g, boolean isStatusBar) {
        if (frame < 0) {
            return;
        }

        if (spriteImages[slotIdx] == null || spriteWidths[slotIdx] == 0
                || spriteWidths[slotIdx] == 0) {
            if (spriteImageIds[slotIdx] - 118 < 0 || images[spriteImageIds[slotIdx] - 118] == null) {
                return;
            }
            loadSpriteImage(slotIdx);
        }

        short frameOffset = spriteTileOffsets[slotIdx][frame];
        short firstTile = (short) (frameOffset + 1);
        byte tileCount = spriteTileData[frameOffset];
        for (int tileIndex = firstTile; tileIndex < firstTile + tileCount * 3; tileIndex += 3) {
            int rectOffset = spriteTileData[tileIndex] << 2;
            int tileFlipFlag = 0;
            if ((spriteTileData[tileIndex + 1] & 1) != 0) {
                tileFlipFlag = 1;
            }
            if ((spriteTileData[tileIndex + 2] & 1) != 0) {
                tileFlipFlag |= 2;
            }

            int tileX = spriteImageData[slotIdx][rectOffset] & 0xFF;
            int tileY = spriteImageData[slotIdx][rectOffset + 1] & 0xFF;
            int tileWidth = spriteImageData[slotIdx][rectOffset + 2] & 0xFF;
            int tileHeight = spriteImageData[slotIdx][rectOffset + 3] & 0xFF;

            int tileOffsetX = screenX;
            int tileOffsetY = screenY;

            // Rectangles reaching past the image edge are cut to it.
            if (tileX + tileWidth > spriteWidths[slotIdx]) {
                tileWidth = spriteWidths[slotIdx] - tileX;
            }

            if (tileY + tileHeight > spriteHeights[slotIdx]) {
                tileHeight = spriteHeights[slotIdx] - tileY;
            }

            // don't draw empty tiles
            if (tileWidth <= 0 || tileHeight <= 0) {
                continue;
            }

            if (flipX) {
                // Offset byte 134 gives (134 >> 1 & 127) - 64 = +3 px; flipX mirrors that offset
                // and toggles the horizontal flag.
                tileOffsetX -= (spriteTileData[tileIndex + 1] >> 1 & 127) - 64;
                tileFlipFlag ^= 0x02;
            } else {
                tileOffsetX += (spriteTileData[tileIndex + 1] >> 1 & 127) - 64;
            }

            tileOffsetY += (spriteTileData[tileIndex + 2] >> 1 & 127) - 64;

            // A flipped tile is anchored at its far edge, so it moves back by its own size.
            if ((tileFlipFlag & 0x02) != 0) {
                tileOffsetX -= tileWidth;
            }
            if ((tileFlipFlag & 0x01) != 0) {
                tileOffsetY -= tileHeight;
            }

            int transform;
            switch (tileFlipFlag) {
                case 0x01:
                    transform = 16384; // vertical flip
                    // The whole image is transformed, so the source rectangle is mirrored inside
                    // it the same way as in drawTiles.
                    tileY = spriteHeights[slotIdx] - (tileY + tileHeight);
                    break;
                case 0x02:
                    transform = 8192; // horizontal flip
                    tileX = spriteWidths[slotIdx] - (tileX + tileWidth);
                    break;
                case 0x03:
                    transform = 180; // both
                    tileX = spriteWidths[slotIdx] - (tileX + tileWidth);
                    tileY = spriteHeights[slotIdx] - (tileY + tileHeight);
                    break;
                default:
                    transform = 0;
                    break;
            }

            // Outside the play area (status bar drawing is not limited)
            if (!(tileOffsetY + tileHeight >= 14 && tileOffsetY < HUD_START_Y
                    && tileOffsetX + tileWidth >= 0 && tileOffsetX < VISIBLE_WIDTH) && !isStatusBar) {
                continue;
            }

            int displayY = tileOffsetY, displayHeight = tileHeight;
            if (!isStatusBar) {
                // Clip to the play area between the top bar and the HUD
                if (tileOffsetY < 14) {
                    displayY = 14;
                    displayHeight = tileHeight - 14 + tileOffsetY;
                } else if (tileOffsetY + tileHeight > HUD_START_Y) {
                    displayHeight = HUD_START_Y - tileOffsetY;
                }
            }
            g.setClip(tileOffsetX, displayY, tileWidth, displayHeight);

            // Only the screen context can flip; drawing into statusGfx ignores transform.
            if (g == gfx) {
                directGraphics.drawImage(spriteImages[slotIdx], tileOffsetX - tileX, tileOffsetY - tileY, Graphics.LEFT | Graphics.TOP, transform);
            } else {
                statusGfx.drawImage(spriteImages[slotIdx], tileOffsetX - tileX, tileOffsetY - tileY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Reads the sprite pack (file name text 108): a count, then one definition per sprite through
     * loadSpriteDef. Frame tables share a 6400-byte array and data blocks a 1600-byte array. Any
     * failure stops loading without notice.
     */
    public static final void loadSprites() {
        try {
            DataInputStream resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(getString(108)));

            int spritesCount = resourceStream.readUnsignedShort();
            spriteImageIds = new int[spritesCount];
            spriteImages = new Image[spritesCount];
            spriteImageData = new byte[spritesCount][];
            spriteWidths = new int[spritesCount];
            spriteHeights = new int[spritesCount];
            spriteTileOffsets = new short[spritesCount][];
            spritePaletteOffsets = new short[spritesCount][];

            spriteTileData = new byte[6400];
            spritePalettes = new byte[1600];
            tileDataPos = 0;
            paletteIndex = 0;

            for (int i = 0; i < spritesCount; i++) {
                loadSpriteDef(i, resourceStream);
            }

            resourceStream.close();
        } catch (Exception ex) {
        }
    }
}
