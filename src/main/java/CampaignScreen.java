/*
 * Runs the campaign mode as a set of numbered screens: character selection, level loading, the
 * playing field, the level summary, a shop and message screens. update advances the current screen
 * once per frame and render draws it. setScreen is the one place where screenId changes: it first
 * releases what the old screen loaded, then prepares the new one. game.desc is read once in the
 * constructor, then one map file per level, whose objects go into the shared Battler list; this
 * class reads and writes that list's head, its corpses queue and its static tables. During play
 * each frame updates every object, unlinks the queued ones and rebuilds a draw chain through
 * nextInPass, sorted by py, which drawMap follows; the public tile queries at the end combine
 * mapGrid with the per-world tileFlags table.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All campaign state lives in one instance. update and render do nothing unless phase is 1, which
 * the constructor sets.
 */
public final class CampaignScreen {

    public static boolean level2Unlocked = false;
    /**
     * Cleared to 0 by reset and again when screen 7 moves on to the next level.
     */
    public static int sessionId = 0;
    /**
     * Static, so reset nulls it; the constructor therefore assigns it only after calling reset.
     */
    private static GameCanvas2 engine;
    /**
     * Starts at -1; update and render return at once for any value other than 1.
     */
    private int phase = -1;
    /**
     * Starts at -1, so the first setScreen call finds no old screen to tear down and takes the
     * default branch.
     */
    public int screenId = -1;
    /**
     * Target screen used by screens 13 and 14; set by scheduleScreen and startTimedScreen together
     * with pendingDelay, the wait in frames.
     */
    private int pendingScreen = -1;
    private int pendingDelay;
    /**
     * Set when screen 10 opens. On screen 7 it makes the confirm key end the game instead of
     * loading the next level, and it selects headline 47 instead of 46.
     */
    private boolean waitingForInput;
    /**
     * Read on screen 7 with the same effect as waitingForInput: the confirm key then ends the
     * game.
     */
    public boolean paused;
    /**
     * While true, screen 7 scrolls the outro text and image instead of showing the score summary,
     * and setScreen(7) prepares the scroll instead of paying out gold.
     */
    public boolean outroActive;
    /**
     * While true, the play screen ignores the 0x2000 action key and the partner's special action.
     */
    public boolean inputLocked = false;
    /**
     * Caption for screens 0, 1, 3 and 10; set to null whenever one of those screens is left.
     */
    private String message = "";
    /**
     * Frame count at the latest screen switch; the timed screens 1, 3, 10 and 13 compare
     * GameCanvas2.frameCount against it.
     */
    private int stateTimestamp = -1;
    /**
     * Frames of the current world's tile sheet, cut 32 by 32 and picked through tileImageIndex.
     */
    private Sprite[] levelTiles;
    /**
     * Zero-based world of the current level, taken from worldOfLevel. It picks the row of
     * tileFlags and tileImageIndex, the tile sheet name, and music track 2 + worldType.
     */
    private byte worldType;
    /**
     * Zero-based; screens show levelIndex + 1. It indexes levelFiles, worldOfLevel and
     * tileIndexMap.
     */
    public byte levelIndex;
    /**
     * Column-major, mapGrid[x][y]. The low 12 bits index the world's tileFlags and tileImageIndex.
     * Bit 0x1000 marks a cell under a kind-6 object.
     */
    public short[][] mapGrid;
    /**
     * Per world, one flag byte per tile index. Bits 4 and 8 hold the depth read as property 1, bit
     * 2 is property 0, bits 0x10 and 0x20 give property 2, and bit 0x40 is property 3.
     */
    private byte[][] tileFlags;
    /**
     * For each world, maps a tile index to a column of its tile sheet. Indexes in all four rows
     * share one image.
     */
    private byte[][] tileImageIndex;
    /**
     * drawMap skips every tile whose image column equals this value. 0 hides column 0 in worlds 0
     * and 2. -1 matches no column, since tileImageIndex holds only values from 0 up, so world 1
     * draws every tile.
     */
    private int animState = -1;
    /**
     * Colour filled behind the tiles each frame; set per world at level start.
     */
    private int bgColor;
    /**
     * Number of levels in each world, as read from game.desc.
     */
    private byte[] levelCounts;
    /**
     * Per level, maps the value1 of a spawner object in the map file to the type index that the
     * spawner produces.
     */
    private byte[][] tileIndexMap;
    /**
     * Zero-based world index for each level.
     */
    private byte[] worldOfLevel;
    /**
     * Map file name per level. Its length is the level count that bounds levelIndex.
     */
    private String[] levelFiles;
    /**
     * Tile sheet resource name per world.
     */
    private String[] worldNames;
    /**
     * Map size in 32-pixel cells, taken from mapGrid after loading.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * Camera position in whole pixels, kept inside the map by updateCamera and smoothCamera.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Camera goal with 8 fraction bits, like object positions; it is shifted right by 8 before
     * being compared with scrollX and scrollY.
     */
    private int targetScrollX;
    private int targetScrollY;
    /**
     * True once the camera has reached its goal or an edge; screen 14 waits for it.
     */
    private boolean scrollSettled;
    /**
     * Highlighted slot on the selection screen (0 to 5) and highlighted row on the shop screen (0
     * to 3).
     */
    private int cursorIndex;
    /**
     * Number of character slots on the selection screen, drawn three to a row; vertical moves jump
     * by half of it.
     */
    private int slotCount;
    /**
     * True while characters are being picked. Once both picks are made it turns false, and the
     * next confirm starts the game.
     */
    private boolean leftPanelActive = true;
    /**
     * Recomputed on each shop frame from the highlighted row and the gold of selectedBattler.
     * false draws the red marker and blocks a purchase on the next frame.
     */
    private boolean canBuy = true;
    /**
     * Battler whose gold the shop spends and whose stats it draws; it starts as the player and
     * switches to the partner on Done.
     */
    private Battler selectedBattler;
    /**
     * Price of each selection slot; taken from goldBudget when the slot is picked and given back
     * when the pick is undone.
     */
    private int[] characterCosts = {2750, 3000, 3000, 2750, 2500, 2500};
    /**
     * Shop prices indexed by cursor: 0 heals, 1 raises charges, 2 adds a life.
     */
    private int[] gemCosts = {150, 325, 600};
    /**
     * Set when both players move up a tier between screen 7 and screen 12. It picks caption 52 and
     * message 56, and is cleared when screen 12 is left.
     */
    private boolean retryPending;
    /**
     * Decided when screen 12 is first entered: true when the two players hold at least 400 gold
     * together.
     */
    private boolean wonLevel;
    /**
     * Limits the partner revive on screen 12 to one per visit; cleared when screen 12 moves on.
     */
    private boolean hasRetried;
    /**
     * Wrapped text drawn by drawMessageScreen, built when screen 12 is entered.
     */
    private String[] messageLines;
    /**
     * Starting funds for both picks. Example: slots costing 3000 and 2750 leave 250, and starting
     * the game gives each player 125 of it.
     */
    public int goldBudget = 6000;
    /**
     * Sum of both players' scores, ranked when the game ends from screen 7.
     */
    private int totalScore;
    /**
     * Set on the play screens 5, 9 and 14 and cleared on 1, 3, 4 and 10. While set, the confirm
     * key opens the main menu and drawMap can show the triangle.
     */
    private boolean inBattle = false;
    /**
     * Selection slot of the player's character, or -1 while none is picked; entering screen 7 sets
     * both picks again from the battlers' types.
     */
    private int playerPick = -1;
    private int partnerPick = -1;
    /**
     * Type 500 plus the picked slot. The two player battlers are linked back into the list on each
     * level change, while all other objects are dropped.
     */
    public Battler playerBattler;
    public Battler partnerBattler;
    /**
     * Object that updateCamera centres on; the level load sets it to the player.
     */
    private Battler cameraTarget;
    /**
     * Frame width and height per character, as read from game.desc.
     */
    public byte[][] charFrameSizes;
    /**
     * Frame width and height per object type, used when the level load cuts that type's sheet.
     */
    private byte[][] typeFrameSizes;
    public Sprite[] explosionFrames;
    public Sprite[] ammoImages;
    public Sprite[] badGuyFrames0;
    public Sprite[] badGuyFrames1;
    public Sprite[] badGuyFrames2;
    public Sprite[] badGuyFrames3;
    public Sprite[] badGuyFrames4;
    private Sprite[] nodeFrames;
    private Sprite[] rockPoleFrames;
    public Sprite[] specialWeaponIcons;
    public Sprite[] specialIcons;
    /**
     * Frames per object type. An empty array means not loaded. The level load fills only the types
     * its spawners use, and moving on to the next level empties them all again.
     */
    public Sprite[][] levelFrames;
    private Sprite[] tokenFrames;
    private Sprite[] portraitFrames;
    private Sprite[] goldDigits;
    private Sprite[] bigGoldDigits;
    /**
     * Bottom status panel holding both portraits; built by loadGraphics and drawn at viewHeight.
     */
    private Sprite backgroundImage;
    /**
     * Top of the area below the screen border: the larger of the border height and the small font
     * baseline, plus 2.
     */
    private int hudOffset = 0;
    private Sprite[] screenBorder;
    private Sprite charHolder;
    private Sprite charHolderSmall;
    private Sprite[] iconFrames;
    private Sprite[] weaponFrames;
    private Sprite gridTile;
    private Sprite gaugeImage;
    private Sprite selectorSlot;
    private Sprite charSlot;
    private Sprite[] portraitsBig;
    /**
     * x, y and layer of the spawn point where the players were placed for the current level.
     */
    public static int[] startPoint;
    /**
     * Set by event 19, so a second event 19 in the same level does nothing; cleared by the level
     * load.
     */
    public boolean battleEnded;
    /**
     * Next number given to an eventType-19 object while a map is read.
     */
    private int spawnCounter;
    /**
     * Index into Battler.spawnPoints; the level load resets it to 0 before choosing the start
     * point.
     */
    private int spawnPointIndex;
    /**
     * Shake offset added to every tile and object drawn; it flips between 2 and -2 while a quake
     * lasts.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Cell x and y of the four sampled corners, shared by getTileMask and getBattlerTileMask;
     * every call overwrites them.
     */
    private int[] tileCellA = new int[2];
    private int[] tileCellB = new int[2];
    private int[] tileCellC = new int[2];
    private int[] tileCellD = new int[2];
    /**
     * Counted while the map is read and drawn in the bottom panel.
     */
    public int nodeCount;
    /**
     * Timed effects started by handleBattleEvent. All five end together once flagDuration frames
     * have passed since flagStartTime.
     */
    public boolean hitFlag;
    public boolean bonusFlag;
    private boolean quakeFlag;
    public boolean playerActionFlag;
    private boolean partnerActionFlag;
    private int flagStartTime;
    private int flagDuration;
    /**
     * Enables level stepping with keys 2048 and 512 on the selection screen, and the level label
     * drawn there.
     */
    public static boolean debugMode = false;
    /**
     * Height of the map area, 320 minus the bottom panel; set by loadGraphics.
     */
    public int viewHeight;
    private int cachedOffset;
    /**
     * Start of the draw chain linked through nextInPass, in ascending py after the sort in update.
     */
    private Battler firstInPass;
    /**
     * Height of the caption band in drawDialog; computed on first use and kept.
     */
    private int panelHeight = -1;
    /**
     * Vertical position of the scrolling outro text; it starts at 320 and drops by
     * engine.scrollSpeed each frame.
     */
    private int outroY = 0;
    private int textSpacing = 4;
    private String[] outroLines = null;
    private Sprite outroImage = null;
    /**
     * Widths of uiPanel and uiNodePanel; drawMap places the node count and the partner's panel
     * from them.
     */
    private int leftPanelWidth;
    private int rightPanelWidth;
    /**
     * false when portraitsBig.png cannot be read. portraitsBig then shares the small portrait
     * frames, and the small holder is drawn.
     */
    private boolean useBigPortraits = true;
    private boolean skipSpawn = false;

    /**
     * With newGame true, the two battlers are created with types 500 and 501, the bottom panel is
     * built, and screen 0 loads levelIndex at once. Otherwise the selection screen's images are
     * loaded from res_2.bin and screen 8 opens.
     */
    public CampaignScreen(GameCanvas2 canvas, boolean newGame) {
        // reset nulls engine and Battler.campaign, so it must run before both are set below.
        reset();
        engine = canvas;
        phase = 1;
        spawnPointIndex = 0;
        Battler.campaign = this;
        // loadGameDesc calls engine.nextPage, so engine has to be set first; every later screen
        // uses the tables it fills.
        loadGameDesc();
        if (newGame) {
            engine.showBusy();
            // loadGraphics reads the battlers' types to pick portraits, so both battlers must
            // exist before it runs.
            playerBattler = new Battler(500, null, null);
            partnerBattler = new Battler(501, null, null);
            loadGraphics();
            setScreen(0);
            return;
        }
        // Sprites created from a file name are read while the resource file is open; the file is
        // closed again after the group.
        GameCanvas2.openResourceFile("/res_2.bin");
        try {
            // Each image is loaded only while still null, so images kept from an earlier screen
            // are reused.
            if (bigGoldDigits == null) {
                bigGoldDigits = new Sprite("bigGoldFont.png").split(10, 13);
            }
            if (portraitFrames == null) {
                portraitFrames = new Sprite("portraits.png").split(16, 26);
            }
            if (portraitsBig == null) {
                byte data[];
                // When readResource gives null for the big portrait sheet, the small frames stand
                // in for it.
                if ((data = GameCanvas2.readResource("portraitsBig.png")) != null) {
                    portraitsBig = (new Sprite(data)).split(48, 48);
                } else {
                    portraitsBig = portraitFrames;
                    useBigPortraits = false;
                }
            }
            if (tokenFrames == null) {
                tokenFrames = new Sprite("tokens.png").split(16, 16);
            }
            if (screenBorder == null) {
                screenBorder = new Sprite("uiScreenBorder.png").split(16, 17);
                // Example: a border 17 pixels high with a baseline of 12 gives 19.
                hudOffset = GameCanvas.smallFontBaseline < screenBorder[0].height ? screenBorder[0].height + 2 : GameCanvas.smallFontBaseline + 2;
                charHolder = new Sprite("uiScreenCharHolder.png");
                charHolderSmall = new Sprite("uiScreenCharHolderSmall.png");
                charSlot = new Sprite("uiScreenCharSlot.png");
                iconFrames = new Sprite("uiScreenIcons.png").split(16, 20);
                gaugeImage = new Sprite("uiScreenGauge.png");
                gridTile = new Sprite("uiScreenGrid.png");
                selectorSlot = new Sprite("uiScreenSelectorSlot.png");
                weaponFrames = new Sprite("uiScreenWeapons.png").split(72, 24);
            }
        } catch (Exception e) {
        }
        GameCanvas2.closeResourceFile(true);
        // Six slots, drawn as two rows of three.
        slotCount = 6;
        engine.musicTrack = 1;
        // Screen 8 is the character selection.
        setScreen(8);
    }

    /**
     * Clears the static state and cuts every link between objects, so the old chain can be
     * collected before resetList.
     */
    public final void reset() {
        sessionId = 0;
        engine = null;
        startPoint = null;
        Battler.loadCount = 0;
        Battler.nestedCount = 0;
        Battler.creationCount = 0;
        Battler.liveCount = 0;
        playerBattler = null;
        partnerBattler = null;
        // following is read before next is cleared; clearing next first would end the walk after
        // one node.
        for (Battler battler = Battler.head; battler != null;) {
            Battler following = battler.next;
            battler.next = null;
            battler.prev = null;
            battler.target = null;
            battler.children = null;
            battler.goal = null;
            battler.lastHit = null;
            battler.nextInPass = null;
            battler = following;
        }
        Battler.campaign = null;
        Battler.resetList();
        // Asks the VM to collect the objects that are now unlinked.
        System.gc();
    }

    /**
     * Advances the current screen by one frame. heldKeys is a bit mask of held keys, used for
     * movement on the play screen; other input comes from GameCanvas2.consumeKey. After the
     * switch, the confirm key opens the main menu while inBattle is set.
     */
    public final void update(int heldKeys) {
        if (phase != 1) {
            return;
        }
        switch (screenId) {
        default:
            break;

        // Screen 0 loads levelIndex. It resets counters and flags, loads the world's tiles and the
        // shared sheets, reads the map and its objects, loads frames for the spawned types, places
        // both players and opens screen 1.
        case 0: {
            spawnPointIndex = 0;
            // Saves records only when the level now starting differs from the level saved in
            // the slot (slotLevels).
            if (engine.slotLevels[engine.selectedSlot] != levelIndex) {
                engine.saveRecords("MS_CHAOSENGINE", true);
            }
            // The Battler counters start again from 0 for each level.
            Battler.loadCount = 0;
            Battler.nestedCount = 0;
            Battler.creationCount = 0;
            Battler.liveCount = 0;
            hitFlag = false;
            bonusFlag = false;
            quakeFlag = false;
            partnerActionFlag = false;
            playerActionFlag = false;
            // Clears the old draw chain, so the chain no longer holds objects of the finished
            // level.
            for (Battler battler = firstInPass; battler != null;) {
                Battler nextInList = battler.nextInPass;
                battler.nextInPass = null;
                battler = nextInList;
            }

            firstInPass = null;
            skipSpawn = false;
            byte tileGroup = levelIndex;
            worldType = worldOfLevel[tileGroup];
            // A world number above 2 keeps the animState and bgColor of the previous level.
            if (worldType == 0) {
                animState = 0;
                bgColor = 7759184;
            } else if (worldType == 1) {
                animState = -1;
                bgColor = 7759184;
            } else if (worldType == 2) {
                animState = 0;
                bgColor = 4742996;
            }
            GameCanvas2.openResourceFile("/res_2.bin");
            levelTiles = new Sprite(worldNames[worldType]).split(32, 32);
            // These sheets are loaded only once and are kept across levels.
            if (ammoImages == null || explosionFrames == null) {
                ammoImages = (new Sprite(Battler.baseName)).split(8, 8);
                // The 16-pixel ammo sheet is cut into five groups of four frames: frames 0 to 3 go
                // to badGuyFrames0, 4 to 7 to badGuyFrames1, and so on up to 16 to 19.
                Sprite frames[] = (new Sprite("badGuyAmmo.png")).split(16, 16);
                badGuyFrames0 = new Sprite[4];
                badGuyFrames1 = new Sprite[4];
                badGuyFrames2 = new Sprite[4];
                badGuyFrames3 = new Sprite[4];
                badGuyFrames4 = new Sprite[4];
                System.arraycopy(frames, 0, badGuyFrames0, 0, 4);
                System.arraycopy(frames, 4, badGuyFrames1, 0, 4);
                System.arraycopy(frames, 8, badGuyFrames2, 0, 4);
                System.arraycopy(frames, 12, badGuyFrames3, 0, 4);
                System.arraycopy(frames, 16, badGuyFrames4, 0, 4);
                explosionFrames = (new Sprite("explosion.png")).split(32, 32);
            }
            if (nodeFrames == null || specialIcons == null) {
                nodeFrames = (new Sprite("node.png")).split(16, 48);
                rockPoleFrames = (new Sprite("rockPole.png")).split(16, 32);
                Sprite iconSheet[] = (new Sprite("specialWeapons.png")).split(16, 16);
                specialIcons = new Sprite[10];
                specialWeaponIcons = new Sprite[8];
                // The first ten 16-pixel frames become specialIcons and the next eight become
                // specialWeaponIcons.
                System.arraycopy(iconSheet, 0, specialIcons, 0, 10);
                System.arraycopy(iconSheet, 10, specialWeaponIcons, 0, 8);
            }
            if (tokenFrames == null) {
                tokenFrames = (new Sprite("tokens.png")).split(16, 16);
            }
            GameCanvas2.closeResourceFile(true);
            nodeCount = 0;
            try {
                // Map file layout: an int width, an int height, width times height shorts stored
                // column by column, an int count of 4-byte entries that are skipped, an int object
                // count, then one record per object.
                DataInputStream inStream = new DataInputStream(GameCanvas2.openResource(levelFiles[tileGroup]));
                int nCells = inStream.readInt();
                int nRows = inStream.readInt();
                // The first int is the column count, so mapGrid is indexed [x][y].
                mapGrid = new short[nCells][nRows];
                for (int j = 0; j < nCells; j++) {
                    for (int r = 0; r < nRows; r++) {
                        mapGrid[j][r] = inStream.readShort();
                    }
                }

                mapWidth = mapGrid.length;
                mapHeight = mapGrid[0].length;
                // Skips count times 4 bytes; a count of 3 skips 12 bytes.
                inStream.skip(inStream.readInt() << 2);
                int objectCount = inStream.readInt();
                // Spawn points are rebuilt from scratch for each map.
                Battler.spawnPoints = null;
                // Keyed by sprite label, so a type used by many spawners is queued only once.
                Hashtable uniqueTypes = new Hashtable();
                Battler battler = null;
                for (int i = 0; i < objectCount; i++) {
                    // Every 20 objects, the loading display moves on a page.
                    if (i % 20 == 0) {
                        engine.nextPage();
                    }
                    // Each record is a type byte and eleven shorts; some types read or skip four
                    // more bytes after them.
                    byte type = inStream.readByte();
                    short objectId = inStream.readShort();
                    short posX = (short) GameCanvas2.clampPositive(inStream.readShort());
                    short posY = (short) GameCanvas2.clampPositive(inStream.readShort());
                    short posLayer = inStream.readShort();
                    short linkGroup = inStream.readShort();
                    short eventA = inStream.readShort();
                    short eventB = inStream.readShort();
                    short eventType = inStream.readShort();
                    short active = inStream.readShort();
                    short value1 = inStream.readShort();
                    short value2 = inStream.readShort();
                    // The type byte picks the object to build. The shared block after the switch
                    // then applies id, layer, position, group and events.
                    switch (type) {
                    default:
                        break;

                    case 0:
                        battler = new Battler(64, new Sprite[]{
                            tokenFrames[6]
                        }, null);
                        break;

                    case 1:
                        battler = new Battler(30, null, null);
                        battler.eventArgA = value1;
                        battler.eventArgB = value2;
                        break;

                    case 2:
                    // Types 2 and 26 read two more shorts, enemyGroup and facing, before the
                    // shared block.
                    case 26: {
                        battler = new Battler(35, null, null);
                        short enemyGroup = inStream.readShort();
                        short facing = inStream.readShort();
                        battler.spawnKind = tileIndexMap[levelIndex][value1];
                        // Frames are queued only while the type has none; they are loaded after
                        // the whole file has been read.
                        if (levelFrames[battler.spawnKind] == null || levelFrames[battler.spawnKind].length < 1) {
                            uniqueTypes.put(Battler.spriteLabels[battler.spawnKind], new Integer(battler.spawnKind));
                        }
                        battler.maxSpawn = value2;
                        // Type index 4 stores enemyGroup, scaled by 32, in maxTravel. Other types
                        // keep it as spawnGap.
                        if (battler.spawnKind == 4) {
                            battler.maxTravel = enemyGroup << 5;
                        } else {
                            battler.spawnGap = enemyGroup;
                        }
                        // A facing outside 0 to 7 keeps the object's default direction.
                        if (facing > -1 && facing < 8) {
                            battler.dir = facing;
                        }
                        // Repeating spawners get a children array sized by maxSpawn.
                        if (type == 26) {
                            battler.ownsSlots = true;
                            battler.children = new Battler[battler.maxSpawn];
                        }
                        break;
                    }

                    case 3:
                        battler = new Battler(29, null, null);
                        // Boxes are centred on the position. Example: boxW 40 gives boxX -20.
                        battler.boxW = GameCanvas2.clampPositive(value1);
                        battler.boxH = GameCanvas2.clampPositive(value2);
                        battler.boxX = -(battler.boxW >> 1);
                        battler.boxY = -(battler.boxH >> 1);
                        // Boxes with eventType 14 or 15 get eventArgA 1; others keep its default.
                        if (eventType == 14 || eventType == 15) {
                            battler.eventArgA = 1;
                        }
                        break;

                    case 4:
                        // spawn point, appended to the list of start positions
                        battler = null;
                        // Records of type 4 create no object. Each one adds a row to
                        // Battler.spawnPoints in file order, so the first such record becomes
                        // spawn point 0.
                        if (Battler.spawnPoints == null) {
                            Battler.spawnPoints = (new int[][]{
                                {
                                    posX, posY, posLayer
                                }
                            });
                        } else {
                            // The array grows by one row per point: the old rows are copied into a
                            // new array one row longer.
                            int spawnPointGrid[][] = new int[Battler.spawnPoints.length + 1][3];
                            for (int p = 0; p < Battler.spawnPoints.length; p++) {
                                spawnPointGrid[p][0] = Battler.spawnPoints[p][0];
                                spawnPointGrid[p][1] = Battler.spawnPoints[p][1];
                                spawnPointGrid[p][2] = Battler.spawnPoints[p][2];
                            }

                            spawnPointGrid[spawnPointGrid.length - 1][0] = posX;
                            spawnPointGrid[spawnPointGrid.length - 1][1] = posY;
                            spawnPointGrid[spawnPointGrid.length - 1][2] = posLayer;
                            Battler.spawnPoints = spawnPointGrid;
                        }
                        break;

                    case 5:
                        battler = new Battler(65, new Sprite[]{
                            tokenFrames[15]
                        }, null);
                        // A negative value1 gives the default bonus of 1. Otherwise value1 is
                        // used, except that 5 becomes 10.
                        if (value1 > -1) {
                            battler.goldBonus = value1 == 5 ? 10 : value1;
                        } else {
                            battler.goldBonus = 1;
                        }
                        break;

                    case 6:
                        battler = new Battler(65, new Sprite[]{
                            tokenFrames[16]
                        }, null);
                        // Same pattern: the default is 3, and 15 becomes 50.
                        if (value1 > -1) {
                            battler.goldBonus = value1 == 15 ? 50 : value1;
                        } else {
                            battler.goldBonus = 3;
                        }
                        break;

                    case 7:
                        battler = new Battler(65, new Sprite[]{
                            tokenFrames[0]
                        }, null);
                        // Default 2; any value1 from 0 up is used as it is.
                        if (value1 > -1) {
                            battler.goldBonus = value1;
                        } else {
                            battler.goldBonus = 2;
                        }
                        break;

                    case 8:
                        battler = new Battler(65, new Sprite[]{
                            tokenFrames[18]
                        }, null);
                        // Default 6; any value1 from 0 up is used as it is.
                        if (value1 > -1) {
                            battler.goldBonus = value1;
                        } else {
                            battler.goldBonus = 6;
                        }
                        break;

                    case 9:
                        battler = new Battler(65, new Sprite[]{
                            tokenFrames[19]
                        }, null);
                        // This token gives no gold bonus and owns slots instead.
                        battler.goldBonus = 0;
                        battler.ownsSlots = true;
                        break;

                    case 10:
                        battler = new Battler(66, new Sprite[]{
                            tokenFrames[13]
                        }, null);
                        // Default heal 5. A value1 of 20 also becomes 5; other values from 0 up
                        // are used as they are. Example: value1 7 heals 7.
                        if (value1 > -1) {
                            battler.healAmount = value1 == 20 ? 5 : value1;
                        } else {
                            battler.healAmount = 5;
                        }
                        break;

                    case 11:
                        battler = new Battler(66, new Sprite[]{
                            tokenFrames[14]
                        }, null);
                        // Default heal 8; a value1 of 50 becomes 15.
                        if (value1 > -1) {
                            battler.healAmount = value1 == 50 ? 15 : value1;
                        } else {
                            battler.healAmount = 8;
                        }
                        break;

                    case 12:
                        battler = new Battler(36, new Sprite[]{
                            tokenFrames[2]
                        }, null);
                        break;

                    case 13:
                        battler = new Battler(64, new Sprite[]{
                            tokenFrames[8]
                        }, null);
                        break;

                    case 14:
                        battler = new Battler(67, new Sprite[]{
                            tokenFrames[11]
                        }, null);
                        break;

                    case 15:
                        battler = new Battler(20, new Sprite[]{
                            tokenFrames[1]
                        }, null);
                        break;

                    case 16:
                        battler = new Battler(21, new Sprite[]{
                            tokenFrames[3]
                        }, null);
                        break;

                    case 17:
                        battler = new Battler(22, new Sprite[]{
                            tokenFrames[4]
                        }, null);
                        break;

                    case 18:
                        battler = new Battler(23, new Sprite[]{
                            tokenFrames[5]
                        }, null);
                        break;

                    case 19:
                        battler = new Battler(24, new Sprite[]{
                            tokenFrames[7]
                        }, null);
                        break;

                    case 20:
                        battler = new Battler(68, new Sprite[]{
                            tokenFrames[9]
                        }, null);
                        break;

                    case 21:
                        battler = new Battler(25, new Sprite[]{
                            tokenFrames[10]
                        }, null);
                        break;

                    case 22:
                        battler = new Battler(69, new Sprite[]{
                            tokenFrames[12]
                        }, null);
                        break;

                    case 23:
                        battler = new Battler(26, new Sprite[]{
                            tokenFrames[17]
                        }, null);
                        break;

                    case 24:
                        battler = new Battler(63, nodeFrames, null);
                        // A value1 of 1 starts the node in state 1 and leaves it out of
                        // nodeCount. Any other value counts it, and the bottom panel shows that
                        // count.
                        if (value1 == 1) {
                            battler.setState(1);
                        } else {
                            nodeCount++;
                        }
                        break;

                    case 25:
                        // A rock pole with value1 of 0 or less starts in state 5. A value2 from 0
                        // up replaces its hp, and the four trailing bytes are skipped.
                        battler = new Battler(62, rockPoleFrames, null);
                        if (value1 <= 0) {
                            battler.setState(5);
                        }
                        if (value2 > -1) {
                            battler.hp = value2;
                        }
                        inStream.skip(4L);
                        break;

                    case 27:
                        // Counter and limit come from value1 and value2; four trailing bytes are
                        // skipped.
                        battler = new Battler(40, null, null);
                        battler.counter = value1;
                        battler.limit = value2;
                        inStream.skip(4L);
                        break;

                    case 28:
                        // This type's box comes from eventA and eventB, and its effectArg from
                        // eventType.
                        battler = new Battler(41, null, null);
                        battler.startValue = value1;
                        battler.boxW = GameCanvas2.clampPositive(eventA);
                        battler.boxH = GameCanvas2.clampPositive(eventB);
                        battler.boxX = -(battler.boxW >> 1);
                        battler.boxY = -(battler.boxH >> 1);
                        battler.effectArg = eventType;
                        // After the last two assignments, toggle holds value1 and startValue holds
                        // value2.
                        battler.toggle = value1;
                        battler.startValue = value2;
                        // eventA, eventB and eventType were used for this box. They are set to -1
                        // before the shared code below copies them into the battler.
                        eventA = -1;
                        eventB = -1;
                        eventType = -1;
                        inStream.skip(4L);
                        break;

                    case 29:
                        battler = new Battler(42, null, null);
                        battler.boxW = GameCanvas2.clampPositive(value1);
                        battler.boxH = GameCanvas2.clampPositive(value2);
                        battler.boxX = -(battler.boxW >> 1);
                        battler.boxY = -(battler.boxH >> 1);
                        // One extra short becomes the limit and two more bytes are skipped, four
                        // trailing bytes in all.
                        battler.limit = inStream.readShort();
                        inStream.skip(2L);
                        break;

                    case 30:
                        battler = new Battler(43, null, null);
                        // Layer and position are set before the children are created. The shared
                        // block below sets them again with the same values.
                        battler.layer = posLayer;
                        battler.place(posX + battler.halfW, posY + battler.halfH, false, posLayer);
                        battler.boxW = GameCanvas2.clampPositive(value1);
                        battler.boxH = GameCanvas2.clampPositive(value2);
                        battler.boxX = -(battler.boxW >> 1);
                        battler.boxY = -(battler.boxH >> 1);
                        inStream.skip(4L);
                        battler.children = new Battler[2];
                        battler.children[0] = new Battler(44, badGuyFrames3, battler);
                        // The two children face opposite ways along the longer side: a box at
                        // least as wide as it is tall gives 6 and 2, a taller box gives 0 and 4.
                        // Example: 64 by 32 gives 6 and 2.
                        battler.children[0].dir = battler.boxW >= battler.boxH ? 6 : 0;
                        battler.children[1] = new Battler(44, badGuyFrames3, battler);
                        battler.children[1].dir = battler.boxW >= battler.boxH ? 2 : 4;
                        break;

                    case 31:
                        // Same centred box as type 3, with eventArgA and eventArgB read from two
                        // extra shorts.
                        battler = new Battler(29, null, null);
                        battler.boxW = GameCanvas2.clampPositive(value1);
                        battler.boxH = GameCanvas2.clampPositive(value2);
                        battler.boxX = -(battler.boxW >> 1);
                        battler.boxY = -(battler.boxH >> 1);
                        battler.eventArgA = inStream.readShort();
                        battler.eventArgB = inStream.readShort();
                        break;
                    }
                    // Runs when battler is not null after the switch; type 4 sets it to null
                    // first, so nothing is applied for spawn points.
                    if (battler != null) {
                        // An active field of 0 puts the object in state 99 before its other fields
                        // are set.
                        if (active == 0) {
                            battler.setState(99);
                        }
                        battler.id = objectId;
                        battler.layer = posLayer;
                        // The file holds the top-left corner; adding halfW and halfH gives the
                        // point passed to place.
                        battler.place(posX + battler.halfW, posY + battler.halfH, false, posLayer);
                        battler.groupId = linkGroup;
                        battler.eventA = eventA;
                        battler.eventB = eventB;
                        battler.eventType = eventType;
                        // Each eventType-19 object gets the next spawnCounter value in eventArgB,
                        // numbered in file order.
                        if (eventType == 19) {
                            battler.eventArgB = spawnCounter++;
                        }
                        battler.onScreen = true;
                        // Kind-6 objects mark the cell under the bottom centre of their box.
                        // Example: a bottom centre at x 100, y 70 marks cell (3, 2).
                        if (battler.kind == 6) {
                            int x = battler.tileX - battler.halfW + battler.boxX + (battler.boxW >> 1);
                            int y = battler.tileY - battler.halfH + battler.boxY + battler.boxH;
                            int cellX = x / 32;
                            int cellY = y / 32;

                            // mark the tile under this object as blocked
                            mapGrid[cellX][cellY] |= 0x1000;
                        }
                    }
                }

                inStream.close();
                // Copies the queued labels into an array so they can be sorted.
                String typeList[] = new String[uniqueTypes.size()];
                Enumeration keys = uniqueTypes.keys();
                int count = 0;
                while (keys.hasMoreElements()) {
                    typeList[count++] = (String) keys.nextElement();
                }

                // Simple sort
                for (int i = 0; i < typeList.length - 1; i++) {
                    for (int j = 0; j < typeList.length - 1; j++) {
                        if (typeList[j].compareTo(typeList[j + 1]) > 0) { // see if they are out of order
                            String tempValue = typeList[j];
                            typeList[j] = typeList[j + 1];
                            typeList[j + 1] = tempValue;
                        }
                    }
                }
                // Object type sheets are read from res_1.bin.
                GameCanvas2.openResourceFile("/res_1.bin");
                for (int i = 0; i < typeList.length; i++) {
                    int idx = ((Integer) uniqueTypes.get(typeList[i])).intValue();
                    if (levelFrames[idx] == null || levelFrames[idx].length < 1) {
                        // Each sheet is cut with the frame size read for its type from game.desc.
                        levelFrames[idx] = (new Sprite(Battler.spriteLabels[idx])).split(typeFrameSizes[idx][0], typeFrameSizes[idx][1]);
                    }
                }

            } catch (Exception e) {
                // Read errors are printed, and the code below still runs with whatever has been
                // loaded.
                e.printStackTrace();
            }
            GameCanvas2.closeResourceFile(true);
            // spawnPointIndex was set to 0 at the start of this case, so the first spawn point in
            // the file is used.
            startPoint = Battler.spawnPoints[spawnPointIndex];
            // The player starts facing direction 2, not dead.
            playerBattler.dir = 2;
            playerBattler.dead = false;
            partnerBattler.finished = false;
            partnerBattler.tryClaim(true);
            // placeBattlers puts both players on the start point in state 12.
            placeBattlers(startPoint);
            spawnPointIndex = 0;
            // Cleared here because screen 7 splits goldBudget between the players. The selection
            // leftover was already paid out on screen 8 and is not paid again.
            goldBudget = 0;
            cameraTarget = playerBattler;
            // Track 2 + worldType, so each world has its own music.
            engine.musicTrack = 2 + worldType;
            engine.hideBusy();
            stateTimestamp = GameCanvas2.frameCount;
            battleEnded = false;
            // Jumps the camera straight to the player instead of panning.
            updateCamera(true);
            setScreen(1);
            break;
        }

        // Screen 1 shows the level title for just over 30 frames, then opens screen 3.
        case 1:
            GameCanvas2.redrawRequested = true;
            if (GameCanvas2.frameCount - stateTimestamp > 30) {
                setScreen(3);
                stateTimestamp = GameCanvas2.frameCount;
            }
            inBattle = false;
            break;

        // Screen 10 waits just over 20 frames, then opens the summary on screen 7.
        case 10:
            if (GameCanvas2.frameCount - stateTimestamp > 20) {
                setScreen(7);
            }
            inBattle = false;
            break;

        // Screen 3 pans the camera to the player and hides both players' targets. After just over
        // 25 frames it opens screen 4; leaving screen 3 shows the targets again.
        case 3:
            if (GameCanvas2.frameCount - stateTimestamp > 25) {
                setScreen(4);
            }
            if (playerBattler.target != null && playerBattler.target.onScreen) {
                playerBattler.target.onScreen = false;
            }
            if (partnerBattler.target != null && partnerBattler.target.onScreen) {
                partnerBattler.target.onScreen = false;
            }
            inBattle = false;
            updateCamera(false);
            // Smoothness 3 moves one eighth of the remaining distance per frame.
            smoothCamera(3);
            break;

        // Screen 4 lasts a single frame: it puts both players in state 12 and starts play on
        // screen 5.
        case 4:
            playerBattler.setState(12);
            if (partnerBattler.tryClaim(false)) {
                partnerBattler.setState(12);
            }
            setScreen(5);
            inBattle = false;
            break;

        case 9:
            // Both players are out once the player has reached state 99 and the partner is in state
            // 99 or 3, finished or removed. The summary screen follows.
            if (playerBattler.state == 99 && (partnerBattler.state == 99 || partnerBattler.state == 3 || partnerBattler.finished || partnerBattler.removed)) {
                engine.showBusy();
                setScreen(7);
                stateTimestamp = GameCanvas2.frameCount;
                engine.hideBusy();
                GameCanvas2.clearKeys();
                break;
            }
            // fall through: keep the level running until both players are out

        case 5:
            // Screen 5 is the play loop, which screen 9 also runs until both players are out.
            inBattle = true;
            // Player state 3 leaves the play loop for screen 6.
            if (playerBattler.state == 3) {
                setScreen(6);
            } else {
                // Movement and actions are read only while the player is neither finished nor dead
                // and is in neither state 10 nor state 12.
                if (!playerBattler.finished && !playerBattler.dead && playerBattler.state != 10 && playerBattler.state != 12) {
                    // Pairs of direction bits are tested before single bits, so holding two gives
                    // a diagonal. Bit 2 alone gives 0, 0x10 gives 2, 4 gives 4 and 8 gives 6; each
                    // pair of neighbouring bits gives the odd value between, as bits 2 and 0x10
                    // give 1.
                    if ((heldKeys & 0x400) != 0 || (heldKeys & 2) != 0 && (heldKeys & 0x10) != 0) {
                        playerBattler.dir = 1;
                        playerBattler.setState(1);
                    } else if ((heldKeys & 0x200) != 0 || (heldKeys & 2) != 0 && (heldKeys & 8) != 0) {
                        playerBattler.dir = 7;
                        playerBattler.setState(1);
                    } else if ((heldKeys & 0x1000) != 0 || (heldKeys & 4) != 0 && (heldKeys & 0x10) != 0) {
                        playerBattler.dir = 3;
                        playerBattler.setState(1);
                    } else if ((heldKeys & 0x800) != 0 || (heldKeys & 4) != 0 && (heldKeys & 8) != 0) {
                        playerBattler.dir = 5;
                        playerBattler.setState(1);
                    } else if ((heldKeys & 2) != 0) {
                        playerBattler.dir = 0;
                        playerBattler.setState(1);
                    } else if ((heldKeys & 4) != 0) {
                        playerBattler.dir = 4;
                        playerBattler.setState(1);
                    } else if ((heldKeys & 8) != 0) {
                        playerBattler.dir = 6;
                        playerBattler.setState(1);
                    } else if ((heldKeys & 0x10) != 0) {
                        playerBattler.dir = 2;
                        playerBattler.setState(1);
                    } else if ((heldKeys & 0x40) != 0) {
                        // State 2 is set only when the player is not already in it, so holding the
                        // key does not restart it.
                        if (playerBattler.state != 2) {
                            playerBattler.setState(2);
                        }
                    } else if (!inputLocked && (heldKeys & 0x2000) != 0) {
                        if (playerBattler.state != 7) {
                            playerBattler.setState(7);
                        }
                    } else if (heldKeys == 0) {
                        playerBattler.setState(0);
                    }
                }
                // Key 16384 is taken and ignored during play.
                GameCanvas2.consumeKey(16384);
                // The partner's special needs key 32768, no input lock, a partner that is not
                // finished and is in none of states 7, 11 and 3, and at least one charge.
                if (GameCanvas2.consumeKey(32768) && !inputLocked && partnerBattler.state != 7 && partnerBattler.state != 11 && partnerBattler.state != 3 && !partnerBattler.finished && partnerBattler.charges > 0) {
                    partnerActionFlag = handleBattleEvent(partnerBattler, partnerBattler.specialAction);
                    // Each triggered action costs the partner one charge. At 0, nothing fires.
                    partnerBattler.charges--;
                }
                // Each frame of a quake flips both offsets: 2 becomes -2, and any other value
                // becomes 2.
                if (quakeFlag) {
                    if (offsetX > 0) {
                        offsetX = -2;
                    } else {
                        offsetX = 2;
                    }
                    if (offsetY > 0) {
                        offsetY = -2;
                    } else {
                        offsetY = 2;
                    }
                }
                // During a bonus, both players' hp is reset each frame to the value saved when the
                // bonus began, so damage taken meanwhile does not last.
                if (bonusFlag) {
                    playerBattler.hp = playerBattler.hpSaved;
                    partnerBattler.hp = partnerBattler.hpSaved;
                }
                // All flags end together once flagDuration frames have passed since the latest
                // start. Example: a quake started at frame 100 ends on frame 125.
                if ((hitFlag || bonusFlag || quakeFlag || playerActionFlag || partnerActionFlag) && GameCanvas2.frameCount - flagStartTime >= flagDuration) {
                    if (bonusFlag) {
                        playerBattler.hp = playerBattler.hpSaved;
                        partnerBattler.hp = partnerBattler.hpSaved;
                    }
                    if (quakeFlag) {
                        offsetY = 0;
                        offsetX = 0;
                    }
                    hitFlag = false;
                    bonusFlag = false;
                    quakeFlag = false;
                    partnerActionFlag = false;
                    playerActionFlag = false;
                }
                // The queue is emptied before the walk, so only objects queued during this walk
                // are unlinked below.
                Battler.corpses.removeAllElements();
                for (Battler m = Battler.head; m != null; m = m.next) {
                    // An exception from one object is swallowed, so the others still update.
                    try {
                        m.update();
                        // A quake costs each active kind-1 object 20 hp per frame. This comes
                        // on top of the 10 hp taken when the quake started.
                        if (quakeFlag && m.onScreen && m.kind == 1) {
                            m.hp -= 20;
                            if (m.hp < 0) {
                                m.setState(3);
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Queued objects are unlinked only after the update walk. No node loses its
                // next while the walk still follows it.
                Enumeration corpseList = Battler.corpses.elements();
                while (corpseList.hasMoreElements()) {
                    Battler toRemove = (Battler) corpseList.nextElement();
                    // Removing the head or the tail moves that end of the list; a node in the
                    // middle is bridged over.
                    if (toRemove == Battler.head) {
                        Battler.head = toRemove.next;
                        Battler.head.prev = null;
                    } else if (toRemove == Battler.tail) {
                        Battler.tail = toRemove.prev;
                        Battler.tail.next = null;
                    } else if (toRemove.prev != null && toRemove.next != null) {
                        toRemove.prev.next = toRemove.next;
                        toRemove.next.prev = toRemove.prev;
                    }
                    // The removed node's own links are cleared in every case, so it holds no other
                    // object.
                    toRemove.next = null;
                    toRemove.prev = null;
                    toRemove.target = null;
                    toRemove.children = null;
                    toRemove.goal = null;
                    toRemove.lastHit = null;
                }

                Battler.corpses.removeAllElements();
                // After the updates, the camera goal is taken again; smoothness 1 moves half the
                // remaining distance per frame.
                updateCamera(false);
                smoothCamera(1);
                // frontList starts as the whole draw chain, so the first pass reads it from head.
                Battler frontList = Battler.head;
                Battler backList = null;
                // chain the visible objects for drawing
                Battler next;
                // Each object's nextInPass points at the next object that is onScreen, not dead
                // and not finished. The chain starts at head as it stands.
                for (Battler cursor = frontList; cursor != null; cursor = next) {
                    if ((next = cursor.next) != null) {
                        while ((next.finished || next.dead || !next.onScreen) && (next = next.next) != null) {
                        }
                    }
                    cursor.nextInPass = next;
                }

                // radix sort of the draw chain by py; type 122 always goes last
                for (int pass = 0; pass < 31; pass++) {
                    int bit = 1 << pass;
                    Battler head = frontList;
                    // When every item went to the back list in the last pass, the next pass starts
                    // from that list.
                    if (frontList == null) {
                        head = backList;
                    }
                    frontList = null;
                    backList = null;
                    Battler frontTail = null;
                    Battler backTail = null;
                    Battler nextItem;
                    for (Battler item = head; item != null; item = nextItem) {
                        nextItem = item.nextInPass;
                        item.nextInPass = null;
                        // An object with type 122 always goes to the back bucket. It therefore
                        // behaves like a key with every bit set and ends after everything else.
                        if ((item.py & bit) == 0 && item.type != 122) {
                            if (frontList == null) {
                                frontList = item;
                            } else {
                                frontTail.nextInPass = item;
                            }
                            frontTail = item;
                        } else {
                            if (backList == null) {
                                backList = item;
                            } else {
                                backTail.nextInPass = item;
                            }
                            backTail = item;
                        }
                        // After each item, the front tail is pointed at the back list, so front
                        // and back form one chain whenever the pass ends.
                        if (frontTail != null) {
                            frontTail.nextInPass = backList;
                        }
                    }
                }
                // With no front list, the whole sorted chain is the back list.
                firstInPass = frontList;
                if (firstInPass == null) {
                    firstInPass = backList;
                }
            }
            break;

        // Screen 7 runs either the outro scroll or the level summary.
        case 7:
            if (outroActive) {
                outroY -= engine.scrollSpeed;
                // The outro ends on key 128, or when outroY lands exactly on the end position
                // worked out from the image height and the number of lines. It then drops the
                // outro data and goes back to music track 1.
                if (GameCanvas2.consumeKey(128) || outroY == 106 - (outroImage.height >> 1) + outroImage.height - GameCanvas.smallFontBaseline - outroLines.length * (GameCanvas.smallFontBaseline + textSpacing)) {
                    outroActive = false;
                    outroImage = null;
                    outroLines = null;
                    engine.softKeyLeftVisible = true;
                    engine.softKeyRightVisible = false;
                    engine.musicTrack = 1;
                }
                break;
            }
            // leftKeyTimer is set back to 4 whenever it has run down.
            if (engine.leftKeyTimer <= 0) {
                engine.leftKeyTimer = 4;
            }
            if (GameCanvas2.consumeKey(128)) {
                // After screen 10, or while paused, confirm ends the game: the combined score is
                // ranked, and the player either enters a name or returns to the main menu.
                if (waitingForInput || paused) {
                    engine.showBusy();
                    totalScore = playerBattler.score + partnerBattler.score;
                    engine.endGame();
                    if (engine.rankForScore(totalScore) >= 0) {
                        engine.startNameEntry();
                    } else {
                        engine.showMainMenu(false);
                    }
                    engine.hideBusy();
                    break;
                }
                engine.showBusy();
                // Moving on to the next level keeps only the two players in the object list and
                // clears their shot and hit counts.
                Battler.resetList();
                Battler.link(playerBattler);
                Battler.link(partnerBattler);
                partnerBattler.tryClaim(true);
                sessionId = 0;
                playerBattler.shots = 0;
                playerBattler.hits = 0;
                partnerBattler.shots = 0;
                partnerBattler.hits = 0;
                // Each type's frames are replaced by an empty array, so the next load reloads what
                // the new map needs.
                int typeCount = levelFrames.length;
                levelFrames = null;
                levelFrames = new Sprite[typeCount][0];
                levelIndex++;
                // Past the last level, the index stays on the last level.
                if (levelIndex >= levelFiles.length) {
                    levelIndex = (byte) (levelFiles.length - 1);
                }
                levelTiles = null;
                // On every third level, while the player's levelIdx is below the last index of
                // stat list 4, both players move up a tier and screen 12 follows.
                if (levelIndex % 3 == 0 && playerBattler.levelIdx < Battler.levelData[playerBattler.type - 500][4].length - 1) {
                    playerBattler.levelIdx++;
                    playerBattler.applyLevel();
                    partnerBattler.levelIdx++;
                    partnerBattler.applyLevel();
                    retryPending = true;
                    setScreen(12);
                } else if (partnerBattler.lives >= 0) {
                    if (levelIndex % 2 == 0) {
                        setScreen(11);
                    } else {
                        setScreen(0);
                    }
                } else {
                    setScreen(12);
                }
            }
            break;

        // Screen 8 picks the player's character and then the partner's, both paid from goldBudget.
        case 8:
            GameCanvas2.redrawRequested = true;
            if (!leftPanelActive && engine.leftKeyTimer <= 0) {
                engine.leftKeyTimer = 4;
            }
            if (debugMode && GameCanvas2.consumeKey(2048)) {
                if (levelIndex > 0) {
                    levelIndex--;
                }
            } else if (debugMode && GameCanvas2.consumeKey(512)) {
                if (levelIndex < levelFiles.length - 1) {
                    levelIndex++;
                }
            }
            // Left moves the cursor down one slot and steps over the player's pick. Example: with
            // slot 2 picked, left from 3 lands on 2 and moves on to 1. When the pick is slot 0,
            // the cursor goes to 1 instead.
            if (leftPanelActive && GameCanvas2.consumeKey(8)) {
                if (cursorIndex > 0) {
                    cursorIndex--;
                }
                if (playerPick == cursorIndex) {
                    if (cursorIndex == 0) {
                        cursorIndex = 1;
                    } else {
                        cursorIndex--;
                    }
                }
            } else if (leftPanelActive && GameCanvas2.consumeKey(16)) {
                // Right steps over the player's pick the same way; landing on the pick at slot 5
                // moves the cursor back to 4.
                if (cursorIndex < slotCount - 1) {
                    cursorIndex++;
                }
                if (playerPick == cursorIndex) {
                    if (cursorIndex == 5) {
                        cursorIndex = 4;
                    } else {
                        cursorIndex++;
                    }
                }
            } else if (leftPanelActive && (GameCanvas2.consumeKey(2) || GameCanvas2.consumeKey(4))) {
                // Up and down jump by half the slots, between the two rows: slot 1 goes to 4 and
                // slot 4 to 1. The move is not made when it would land on the player's pick.
                if (playerPick != (cursorIndex + (slotCount >> 1)) % slotCount) {
                    cursorIndex = (cursorIndex + (slotCount >> 1)) % slotCount;
                }
            }
            if (GameCanvas2.consumeKey(64) || GameCanvas2.consumeKey(128)) {
                if (leftPanelActive) {
                    // The first confirm makes the player's pick and moves the cursor to 0, or to 1
                    // when slot 0 was taken.
                    if (playerPick < 0) {
                        playerPick = cursorIndex;
                        goldBudget -= characterCosts[cursorIndex];
                        if (cursorIndex != 0) {
                            cursorIndex = 0;
                        } else {
                            cursorIndex = 1;
                        }
                    } else if (partnerPick < 0) {
                        // The second pick is the partner's character. After it, the right panel
                        // becomes active.
                        partnerPick = cursorIndex;
                        goldBudget -= characterCosts[cursorIndex];
                        leftPanelActive = false;
                        cursorIndex = 0;
                    }
                } else {
                    // Confirm on the right panel starts the game: the selection images are
                    // dropped, the battlers are built from the picks and the leftover budget is
                    // split.
                    engine.showBusy();
                    unloadAllImages();
                    // Type ids are 500 plus the slot, which matches the type - 500 used to index
                    // portraits and stats.
                    playerBattler = new Battler(500 + playerPick, null, null);
                    partnerBattler = new Battler(500 + partnerPick, null, null);
                    // Each player gets half, and an odd budget loses one unit to the shift.
                    // Example: 750 gives 375 each.
                    playerBattler.gold = goldBudget >> 1;
                    partnerBattler.gold = goldBudget >> 1;
                    loadGraphics();
                    // The save slot is marked used with the current time, and the records are
                    // saved.
                    engine.slotUsed[engine.selectedSlot] = true;
                    engine.slotTimes[engine.selectedSlot] = System.currentTimeMillis();
                    engine.saveRecords("MS_CHAOSENGINE", true);
                    setScreen(0);
                }
            } else if (GameCanvas2.consumeKey(256)) {
                if (leftPanelActive && playerPick < 0) {
                    engine.showBusy();
                    unloadAllImages();
                    engine.endGame();
                    engine.showMainMenu(false);
                    engine.hideBusy();
                } else if (!leftPanelActive && partnerPick >= 0) {
                    goldBudget += characterCosts[partnerPick];
                    partnerPick = -1;
                    if (playerPick != 0) {
                        cursorIndex = 0;
                    } else {
                        cursorIndex = 1;
                    }
                    leftPanelActive = true;
                } else if (leftPanelActive && playerPick >= 0) {
                    goldBudget += characterCosts[playerPick];
                    playerPick = -1;
                    cursorIndex = 0;
                }
            }
            break;

        // Screen 11 is the shop; keys 2 and 4 move the cursor over rows 0 to 3.
        case 11: {
            if (GameCanvas2.consumeKey(2)) {
                if (cursorIndex > 0) {
                    cursorIndex--;
                }
            } else if (GameCanvas2.consumeKey(4)) {
                if (cursorIndex < 3) {
                    cursorIndex++;
                }
            } else if ((GameCanvas2.consumeKey(64) || GameCanvas2.consumeKey(128)) && canBuy) {
                switch (cursorIndex) {
                default:
                    break;

                case 0:
                    // Heal adds 15 hp, capped at maxHp, and is refused at full health. Example: 40
                    // of 50 goes to 50 and still costs 150.
                    if (selectedBattler.gold >= gemCosts[cursorIndex] && selectedBattler.hp < selectedBattler.maxHp) {
                        selectedBattler.hp += 15;
                        if (selectedBattler.hp > selectedBattler.maxHp) {
                            selectedBattler.hp = selectedBattler.maxHp;
                        }
                        selectedBattler.gold -= gemCosts[cursorIndex];
                    }
                    break;

                case 1:
                    // charges stops at 6, matching the six pips that are drawn.
                    if (selectedBattler.gold >= gemCosts[cursorIndex] && selectedBattler.charges < 6) {
                        selectedBattler.charges++;
                        selectedBattler.gold -= gemCosts[cursorIndex];
                    }
                    break;

                // Lives have no upper bound here.
                case 2:
                    if (selectedBattler.gold >= gemCosts[cursorIndex]) {
                        selectedBattler.lives++;
                        selectedBattler.gold -= gemCosts[cursorIndex];
                    }
                    break;

                case 3:
                    // Done on the player switches the shop to the partner, if the partner still has
                    // lives. Done on the partner, or when the partner has no lives left, starts the
                    // level.
                    if (selectedBattler == playerBattler && partnerBattler.lives >= 0) {
                        selectedBattler = partnerBattler;
                        cursorIndex = 0;
                        // The checks run one after another and the prices rise, so any gold below
                        // 600 leaves the cursor on 3. Example: 400 gold passes the first two
                        // checks and fails the third.
                        if (selectedBattler.gold < gemCosts[0]) {
                            cursorIndex = 1;
                        }
                        if (selectedBattler.gold < gemCosts[1]) {
                            cursorIndex = 2;
                        }
                        if (selectedBattler.gold < gemCosts[2]) {
                            cursorIndex = 3;
                        }
                    } else {
                        engine.showBusy();
                        loadGraphics();
                        setScreen(0);
                    }
                    break;
                }
            }
            // Row 3 is always allowed. Any other row is blocked while its price exceeds the
            // shopper's gold.
            if (cursorIndex != 3 && selectedBattler.gold < gemCosts[cursorIndex]) {
                canBuy = false;
            } else {
                canBuy = true;
            }
            break;
        }

        // Screen 12 shows a message. On confirm it may revive the partner before moving on.
        case 12: {
            if (GameCanvas2.consumeKey(64) || GameCanvas2.consumeKey(128)) {
                engine.showBusy();
                // needRetry makes screen 12 open again so the revive message is shown.
                boolean needRetry = false;
                // A won level with the partner out of lives revives the partner once. The 400 gold
                // cost is taken from the partner first and the rest from the player.
                if (!retryPending && !hasRetried && wonLevel && partnerBattler.lives < 0) {
                    partnerBattler.lives++;
                    // wonLevel was set from combined gold of at least 400, which covers this
                    // charge. Example: partner 150 and player 300 leave the partner at 0 and the
                    // player at 50.
                    if (partnerBattler.gold >= 400) {
                        partnerBattler.gold -= 400;
                    } else {
                        playerBattler.gold -= 400 - partnerBattler.gold;
                        partnerBattler.gold = 0;
                    }
                    hasRetried = true;
                    needRetry = true;
                    partnerBattler.setState(0);
                    partnerBattler.hp = partnerBattler.maxHp;
                    partnerBattler.removed = false;
                }
                // Screen 12 is entered again to show the revive message. It is also re-entered for
                // the tier-up message while the partner is still out of lives.
                if (retryPending && partnerBattler.lives < 0 || needRetry) {
                    setScreen(12);
                    break;
                }
                // As on screen 7, an even levelIndex opens the shop and an odd one loads the
                // level.
                if (levelIndex % 2 == 0) {
                    setScreen(11);
                } else {
                    setScreen(0);
                }
                // hasRetried is cleared only when screen 12 moves on, so at most one revive
                // happens per visit.
                hasRetried = false;
            }
            break;
        }

        // Screen 13 waits more than pendingDelay frames, then opens pendingScreen.
        case 13:
            if (GameCanvas2.frameCount - stateTimestamp > pendingDelay) {
                setScreen(pendingScreen);
                pendingDelay = 0;
            }
            break;

        // Screen 14 pans the camera while the map stays drawn; once the camera settles, it hands
        // over to screen 13.
        case 14:
            if (playerBattler.target != null && playerBattler.target.onScreen) {
                playerBattler.target.onScreen = false;
            }
            if (partnerBattler.target != null && partnerBattler.target.onScreen) {
                partnerBattler.target.onScreen = false;
            }
            inBattle = true;
            updateCamera(false);
            smoothCamera(3);
            if (scrollSettled) {
                scheduleScreen(pendingScreen, pendingDelay);
            }
            break;
        }
        // During play, the confirm key opens the main menu while the left soft key is shown.
        if (inBattle && engine.softKeyLeftVisible && GameCanvas2.consumeKey(128)) {
            engine.showMainMenu(true);
        }
    }

    /**
     * Draws the current screen. Any exception is caught, so a missing image ends that frame's
     * drawing without an error.
     */
    public final void render(Graphics g) {
        try {
            if (phase != 1) {
                return;
            }
            switch (screenId) {
            case 0:
                // The screen is treated as 240 by 320 pixels throughout.
                GameCanvas.setGraphicsColor(g, 0);
                g.fillRect(0, 0, 240, 320);
                engine.drawTitledMenu(g, message, engine.titleY);
                engine.drawPageDots(g);
                break;

            case 1:
            case 3:
            case 10:
                drawMap(g);
                // Centres the caption box in the map area: half of viewHeight minus half of two
                // border heights plus the line height. Example: viewHeight 280, borders 16 high
                // and lineHeight 20 give 140 - 26 = 114.
                int uiTop = (viewHeight >> 1) - ((engine.borderImages[0].height << 1) + engine.lineHeight >> 1);
                engine.drawTitledMenu(g, message, uiTop);
                break;

            case 4:
            case 5:
            case 9:
            case 13:
            case 14:
                drawMap(g);
                break;

            case 7:
                drawOutro(g);
                break;

            // Selection screen: a caption with goldBudget, the portrait and stat gauges, the
            // weapon and token box, then the price and the six slots.
            case 8: {
                int cursor = cursorIndex;
                drawDialog(g, Main.strings[48], true, Main.strings[cursor + 57], goldBudget);
                int charAreaY = hudOffset;
                int portraitY = charAreaY + (panelHeight + 3);
                drawCharacterPanel(g, portraitY, cursorIndex, false, true);
                int gridY = portraitY + (charHolder.height + 3);
                // The boxes start at x 46 and are 148 wide, so they end at 194; several x
                // positions below are measured back from 194.
                GameCanvas2.drawBox(g, 46, gridY, 148, (gridTile.height << 1) + 6, true);
                // iconFrames[4] labels the charges row, as it does in the shop.
                iconFrames[4].draw(g, 49, gridY + 2);
                weaponFrames[cursorIndex].draw(g, (194 - (gridTile.width << 1)) - 5 - weaponFrames[cursorIndex].width - 5, gridY + 2);
                // Six empty charge pips, 9 pixels apart.
                for (int i = 0; i < 6; i++) {
                    int ax = (194 - (gridTile.width << 1)) - 5 - weaponFrames[cursorIndex].width - 5 + i * 9, ay = gridY + 2 + iconFrames[5].height + 2 + (iconFrames[5].height >> 1) - 4;
                    GameCanvas.setGraphicsColor(g, 13470464);
                    g.fillRect(ax, ay, 6 + 1, 7 + 1);
                    GameCanvas.setGraphicsColor(g, 7618304);
                    g.fillRect(ax, ay, 6, 7);
                }

                // gridTile is drawn four times, two by two; the top-right cell holds the token.
                gridTile.draw(g, (194 - gridTile.width) - 3, gridY + 2);
                // token of the character's first item
                Sprite token = null;
                // Token for the highlighted character's first specialActions entry. Values outside
                // 0 to 6 draw no token.
                switch (Battler.specialActions[cursorIndex][0]) {
                case 0:
                    token = tokenFrames[1];
                    break;
                case 1:
                    token = tokenFrames[3];
                    break;
                case 2:
                    token = tokenFrames[4];
                    break;
                case 3:
                    token = tokenFrames[5];
                    break;
                case 4:
                    token = tokenFrames[7];
                    break;
                case 5:
                    token = tokenFrames[10];
                    break;
                case 6:
                    token = tokenFrames[17];
                    break;
                default:
                    break;
                }
                if (token != null) {
                    token.draw(g, 194 - gridTile.width - 3 + (gridTile.width >> 1) - (token.width >> 1),
                            gridY + 2 + (gridTile.height >> 1) - (token.height >> 1));
                }
                gridTile.draw(g, (194 - (gridTile.width << 1)) - 5, gridY + 2);
                gridTile.draw(g, (194 - gridTile.width) - 3, (gridY + 2) + gridTile.height + 2);
                gridTile.draw(g, (194 - (gridTile.width << 1)) - 5, (gridY + 2) + gridTile.height + 2);
                int slotsHeight = charSlot.height * 3 + 6;
                int slotsY = gridY + ((gridTile.height << 1) + 6 + 3);
                GameCanvas2.drawBox(g, 46, slotsY, 148, slotsHeight, true);
                // Centres the price icon and four digits on x 120. Example: a 16-pixel icon and
                // 10-pixel digits give 120 - 28 = 92.
                int priceX = 120 - (iconFrames[6].width + 4 * bigGoldDigits[0].width >> 1);
                iconFrames[6].draw(g, priceX, slotsY + 1);
                GameCanvas.setGraphicsColor(g, 0);
                g.fillRect(priceX + iconFrames[7].width + 3, slotsY + 2, 4 * bigGoldDigits[0].width + 2, bigGoldDigits[0].height + 2);
                drawNumber(g, characterCosts[cursorIndex], priceX + iconFrames[7].width + 3 + 1, slotsY + 3, 4, true);
                int selectorOffsetX = (selectorSlot.width >> 1) + 3;
                int selectorOffsetY = (selectorSlot.height >> 1) + 2;
                int rowY = charSlot.height - 2;
                // Centres three slots, with their selectors, inside the 148-pixel box.
                int startX = 148 - (selectorSlot.width - selectorOffsetX + charSlot.width) * 3 >> 1;
                for (int i = 0; i < slotCount; i++) {
                    int slotX = startX + 46 + i % 3 * (selectorOffsetX + charSlot.width);
                    charSlot.draw(g, slotX, slotsY + rowY);
                    selectorSlot.draw(g, slotX - selectorOffsetX, slotsY + rowY - selectorOffsetY);
                    // Slots already picked are drawn without a portrait.
                    if (playerPick != i && partnerPick != i) {
                        portraitFrames[i].draw(g, slotX + (charSlot.width >> 1) - (portraitFrames[i].width >> 1),
                                slotsY + rowY + (charSlot.height >> 1) - (portraitFrames[i].height >> 1));
                    }
                    if (leftPanelActive && i == cursorIndex) {
                        engine.selectionMarker.draw(g, slotX - selectorOffsetX + 4, slotsY + rowY - selectorOffsetY + 5);
                    }
                    // After the third slot, rowY moves to the second row. Example: slots 30 pixels
                    // high give rowY 28 and then 58.
                    if (i == 2) {
                        rowY = (rowY << 1) + 2;
                    }
                }
                if (debugMode) {
                    GameCanvas2.drawOutlinedText(g, new StringBuffer().append("Level: ").append(levelIndex + 1).toString(), 120, 318, 65);
                }
                break;
            }

            case 11:
                drawUpgradeScreen(g);
                break;

            case 12:
                drawMessageScreen(g);
                return;

            default:
                return;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Draws the visible tiles, then the objects in draw-chain order, then the bottom panel with
     * both players' stats and the node count.
     */
    private void drawMap(Graphics g) {
        // One extra cell is drawn on each side, clamped to the map. Example: scrollX 100 gives
        // columns 2 to 10.
        int startCol = scrollX / 32 - 1;
        int startRow = scrollY / 32 - 1;
        int endCol = (Math.abs(scrollX) + 240) / 32 + 1;
        int endRow = (Math.abs(scrollY) + viewHeight) / 32 + 1;
        if (endCol > mapWidth) {
            endCol = mapWidth;
        }
        if (endRow > mapHeight) {
            endRow = mapHeight;
        }
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        GameCanvas.setGraphicsColor(g, bgColor);
        g.fillRect(0, 0, 240, viewHeight);
        for (int i = startCol; i < endCol; i++) {
            for (int j = startRow; j < endRow; j++) {
                // The low 12 bits are the tile index; the 0x1000 mark does not change the image.
                int tileIdx = mapGrid[i][j] & 0xfff;
                if (tileIdx >= 0 && tileImageIndex[worldType][tileIdx] != animState) {
                    // Cell i starts at i * 32 pixels, shifted by the camera and the shake offsets.
                    levelTiles[tileImageIndex[worldType][tileIdx]].draw(g, (i << 5) - scrollX + offsetX, (j << 5) - scrollY + offsetY);
                }
            }

        }

        // Objects are drawn in draw-chain order, which the update sorted by py.
        for (Battler vis = firstInPass; vis != null; vis = vis.nextInPass) {
            vis.paint(g, offsetX, offsetY);
        }

        int panelTop = viewHeight;
        // The prebuilt panel sits just below the map area.
        backgroundImage.draw(g, 0, panelTop);
        drawBattlerPanel(g, playerBattler, 0, panelTop, playerActionFlag);
        // The partner panel starts after the left panel and the node panel, matching the image
        // built in loadGraphics.
        drawBattlerPanel(g, partnerBattler, 0 + leftPanelWidth + rightPanelWidth, panelTop, partnerActionFlag);
        // Two digits placed just after the left panel.
        drawNumber(g, nodeCount, 12 + leftPanelWidth, panelTop + 6, 2, false);
        // During play, when the engine is in state 4, a triangle marks the soft key on the side
        // chosen by leftHanded.
        if (inBattle && engine.state == 4) {
            GameCanvas2.drawTriangle(g, engine.leftHanded ? 226 : 4, viewHeight - 4 - 4, 7, 2);
        }
    }

    /**
     * Draws one player's score, lives, special icon, health bar and charge pips at baseX, baseY.
     */
    private void drawBattlerPanel(Graphics g, Battler battler, int baseX, int baseY, boolean showExtra) {
        // Draw Score
        drawNumber(g, battler.score, baseX + 43, baseY + 6, 5, false);
        // Draw Lives
        drawNumber(g, battler.lives > 0 ? battler.lives : 0L, baseX + 20, baseY + 6, 2, false);
        // Draw token icon (flashes while the effect is active)
        if (!showExtra || (showExtra && (GameCanvas2.frameCount & 0x4) != 0)) {
            tokenFrames[battler.specialIcon].draw(g, baseX + 82, baseY + 4);
        }
        // Draw HP bar, for player and partner
        if (battler == playerBattler || (battler == partnerBattler && battler.state != 3)) {
            int unitY = 19 + baseY;
            int unitX = 24 + baseX;
            // A removed battler shows no bar.
            if (!battler.removed) {
                // The bar has three 16-pixel parts, each covering a third of maxHp. width is 48 *
                // 256 / maxHp, so value * width >> 8 gives pixels. Example: maxHp 30 and hp 25
                // fill the first two parts and 5 * 409 >> 8 = 7 pixels of the third.
                int third = battler.maxHp / 3;
                GameCanvas.setGraphicsColor(g, 33280);
                // During a bonus, the first part shows the saved hp.
                int v = bonusFlag ? battler.hpSaved : battler.hp;
                int width = 12288 / battler.maxHp;
                if (v >= third) {
                    g.fillRect(unitX, unitY, 16, 5);
                } else if (v > 0) {
                    g.fillRect(unitX, unitY, v * width >> 8, 5);
                }
                GameCanvas.setGraphicsColor(g, 16755200);
                int value2 = battler.hp - third;
                if (value2 >= third) {
                    g.fillRect(unitX + 16, unitY, 16, 5);
                } else if (value2 > 0) {
                    g.fillRect(unitX + 16, unitY, value2 * width >> 8, 5);
                }
                GameCanvas.setGraphicsColor(g, 16719360);
                int value3 = value2 - third;
                if (value3 >= third) {
                    g.fillRect(unitX + 32, unitY, 16, 5);
                } else if (value3 > 0) {
                    g.fillRect(unitX + 32, unitY, value3 * width >> 8, 5);
                }
            }
        }

        // draw the stat level pips
        for (int i = 0; i < battler.charges; i++) {
            // Pips stack upward 3 pixels apart, one per charge.
            int a = i * 3;
            GameCanvas.setGraphicsColor(g, 14192712);
            g.fillRect(101 + baseX, 19 + baseY - a, 4, 2);
            GameCanvas.setGraphicsColor(g, 16308368);
            g.fillRect(101 + baseX, 19 + baseY - a + 1, 4, 2);
        }
    }

    /**
     * Draws the portrait holder and portrait, four stat gauges beside it and, when
     * drawSelectionBoxes is set, two small boxes holding the current picks.
     */
    private void drawCharacterPanel(Graphics g, int currentY, int currentIndex, boolean showStats, boolean drawSelectionBoxes) {
        // draw the big OR smaller portrait holder
        if (useBigPortraits) {
            GameCanvas2.drawBox(g, 46 + charHolder.width / 4, currentY, 148 - charHolder.width / 4, charHolder.height, true);
            charHolder.draw(g, 46 + charHolder.width / 4 - (charHolder.width >> 1), currentY);
        } else {
            GameCanvas2.drawBox(g, 46, currentY, 148, charHolderSmall.height << 1, true);
            charHolderSmall.draw(g, 83 - (charHolderSmall.width >> 1), currentY + charHolderSmall.height - (charHolderSmall.height >> 1));
        }
        // On the selection screen the portrait is drawn only while the left panel is active.
        if (!showStats) {
            if (leftPanelActive) {
                if (useBigPortraits) {
                    int x = 46 + charHolder.width / 4 - (portraitsBig[currentIndex].width >> 1);
                    int y = currentY + (charHolder.height >> 1) - (portraitsBig[currentIndex].width >> 1) + 2;
                    portraitsBig[currentIndex].draw(g, x, y);
                } else {
                    int x = 83 - (portraitsBig[currentIndex].width >> 1);
                    int y = currentY + charHolderSmall.height - (portraitsBig[currentIndex].height >> 1);
                    portraitsBig[currentIndex].draw(g, x, y);
                }
            }
        } else {
            if (useBigPortraits) {
                portraitsBig[currentIndex].draw(g, 46 + charHolder.width / 4 - (portraitsBig[currentIndex].width >> 1), currentY + (charHolder.height >> 1) - (portraitsBig[currentIndex].width >> 1) + 2);
            } else {
                portraitsBig[currentIndex].draw(g, 83 - (portraitsBig[currentIndex].width >> 1), currentY + charHolderSmall.height - (portraitsBig[currentIndex].height >> 1) + 2);
            }
        }
        // startY keeps the top for the pick boxes, while currentY moves down one row per stat.
        int startY = currentY;
        int barX = (iconFrames[0].width >> 1) + 1 + 7;
        int barY = (iconFrames[0].height >> 1) - (gaugeImage.height >> 1) + 2;
        for (int i = 0; i < 4; i++) {
            // draw the stat icon
            iconFrames[i].draw(g, 120 - (iconFrames[0].width >> 1), currentY);
            // draw the gauge
            gaugeImage.draw(g, 120 + (iconFrames[0].width >> 1) + 1, currentY + (iconFrames[0].height >> 1) - (gaugeImage.height >> 1));
            // Each gauge first gets a full-width background in three bands, then a bar in the same
            // bands on top.
            GameCanvas.setGraphicsColor(g, 5548749);
            g.fillRect(barX + 120, currentY + barY, 48, 10);
            GameCanvas.setGraphicsColor(g, 35003);
            g.fillRect(barX + 120, (currentY + barY) + 3, 48, 4);
            GameCanvas.setGraphicsColor(g, 21670);
            g.fillRect(barX + 120, (currentY + barY) + 6, 48, 3);
            // now we draw the stat
            int maxValue;
            int value;
            // Gauges 0 to 3 read stat lists 2, 4, 1 and 3; list 1 is stored with 8 fraction bits
            // and is shifted back. Each bar shows the list's first entry against its last over 48
            // pixels. Example: 3 of 6 gives 3 * 2048 >> 8 = 24 pixels.
            if (i == 0) {
                maxValue = Battler.levelData[currentIndex][2][Battler.levelData[currentIndex][2].length - 1];
                value = Battler.levelData[currentIndex][2][0];
            } else if (i == 1) {
                maxValue = Battler.levelData[currentIndex][4][Battler.levelData[currentIndex][4].length - 1];
                value = Battler.levelData[currentIndex][4][0];
            } else if (i == 2) {
                maxValue = Battler.levelData[currentIndex][1][Battler.levelData[currentIndex][1].length - 1] >> 8;
                value = Battler.levelData[currentIndex][1][0] >> 8;
            } else {
                maxValue = Battler.levelData[currentIndex][3][Battler.levelData[currentIndex][3].length - 1];
                value = Battler.levelData[currentIndex][3][0];
            }
            int barWidth = value * (12288 / maxValue) >> 8;
            GameCanvas.setGraphicsColor(g, 12568576);
            g.fillRect(barX + 120, currentY + barY, barWidth, 10);
            GameCanvas.setGraphicsColor(g, 47872);
            g.fillRect(barX + 120, (currentY + barY) + 3, barWidth, 4);
            GameCanvas.setGraphicsColor(g, 1673250);
            g.fillRect(barX + 120, (currentY + barY) + 6, barWidth, 3);
            currentY += iconFrames[0].height; // go to next row
        }
        // Two small holders on the right, one above the other, show the player's and the partner's
        // picks.
        if (drawSelectionBoxes) { // draw selection boxes
            charHolderSmall.draw(g, 197, startY);
            if (playerPick >= 0) {
                portraitFrames[playerPick].draw(g, 197 + (charHolderSmall.width >> 1) - (portraitFrames[0].width >> 1), startY + (charHolderSmall.height >> 1) - (portraitFrames[0].height >> 1));
            }
            charHolderSmall.draw(g, 197, startY + charHolderSmall.height - 1);
            if (partnerPick >= 0) {
                portraitFrames[partnerPick].draw(g, 197 + (charHolderSmall.width >> 1) - (portraitFrames[0].width >> 1), startY + charHolderSmall.height - 1 + (charHolderSmall.height >> 1) - (portraitFrames[0].height >> 1));
            }
        }
    }

    /**
     * Shop screen for selectedBattler: gold in the caption, the stat gauges, then rows for heal,
     * charges, lives and done.
     */
    private void drawUpgradeScreen(Graphics g) {
        // Get the character information beforehand
        int charIndex = selectedBattler.type - 500;
        // The caption shows the shopper's gold and the label for its character.
        drawDialog(g, Main.strings[49], true, Main.strings[charIndex + 57], selectedBattler.gold);
        int charAreaY = hudOffset;
        int portraitY = charAreaY + (panelHeight + 3);
        drawCharacterPanel(g, portraitY, charIndex, true, false);

        int buyY = portraitY + (charHolder.height + 3);
        GameCanvas2.drawBox(g, 46, buyY, 148, (charSlot.height * 3) + 9, true);
        // draw header section (price label and how much it costs)
        int x = 120 - (iconFrames[6].width + 4 * bigGoldDigits[0].width >> 1);
        iconFrames[6].draw(g, x, buyY + 1);
        GameCanvas.setGraphicsColor(g, 0);
        g.fillRect(x + iconFrames[7].width + 3, buyY + 2, 4 * bigGoldDigits[0].width + 2, bigGoldDigits[0].height + 2);
        // Row 3, Done, has no price.
        if (cursorIndex < 3) {
            drawNumber(g, gemCosts[cursorIndex], x + iconFrames[7].width + 3 + 1, buyY + 3, 4, true);
        }
        // health row
        int startY = buyY + (2 + bigGoldDigits[0].height + 2 + 2);
        // Row width: icon, gauge and selector plus 3, centred on x 120.
        int w = iconFrames[1].width + gaugeImage.width + selectorSlot.width + 3;
        int startX = 120 - (w >> 1);
        selectorSlot.draw(g, startX, startY + 1);
        if (0 == cursorIndex) {
            (canBuy ? engine.selectionMarker : engine.selectionMarkerRed).draw(g, startX + 4, startY + 1 + 5);
        }
        int iconStartX = startX + (selectorSlot.width + 1);
        iconFrames[1].draw(g, iconStartX, startY + 1);
        gaugeImage.draw(g, (iconStartX + iconFrames[0].width) + 1, startY + (iconFrames[0].height >> 1) - (gaugeImage.height >> 1));
        GameCanvas.setGraphicsColor(g, 5548749);
        g.fillRect(((iconStartX + iconFrames[0].width) + 1) + 7, (startY + (iconFrames[0].height >> 1) - (gaugeImage.height >> 1)) + 1 + 2, 48, 10);
        GameCanvas.setGraphicsColor(g, 35003);
        g.fillRect(((iconStartX + iconFrames[0].width) + 1) + 7, ((startY + (iconFrames[0].height >> 1) - (gaugeImage.height >> 1)) + 2) + 3, 48, 4);
        GameCanvas.setGraphicsColor(g, 21670);
        g.fillRect(((iconStartX + iconFrames[0].width) + 1 + 1) + 7, ((startY + (iconFrames[0].height >> 1) - (gaugeImage.height >> 1)) + 2) + 6, 48, 3);
        // Same scale as the panel bar: hp * (48 * 256 / maxHp) >> 8 pixels out of 48.
        int unitWidth = 12288 / selectedBattler.maxHp;
        int h = selectedBattler.hp;
        GameCanvas.setGraphicsColor(g, 12568576);
        g.fillRect(((iconStartX + iconFrames[0].width) + 1) + 7, (startY + (iconFrames[0].height >> 1) - (gaugeImage.height >> 1)) + 2, h * unitWidth >> 8, 10);
        GameCanvas.setGraphicsColor(g, 47872);
        g.fillRect(((iconStartX + iconFrames[0].width) + 1) + 7, ((startY + (iconFrames[0].height >> 1) - (gaugeImage.height >> 1)) + 2) + 3, h * unitWidth >> 8, 4);
        GameCanvas.setGraphicsColor(g, 1673250);
        g.fillRect(((iconStartX + iconFrames[0].width) + 1) + 7, ((startY + (iconFrames[0].height >> 1) - (gaugeImage.height >> 1)) + 2) + 6, h * unitWidth >> 8, 3);

        // stat level row
        startY += ((iconFrames[0].height >> 1) - (gaugeImage.height >> 1) + gaugeImage.height + 2);
        startX = 120 - (w >> 1);
        selectorSlot.draw(g, startX, startY + 1);
        if (1 == cursorIndex) {
            (canBuy ? engine.selectionMarker : engine.selectionMarkerRed).draw(g, startX + 4, startY + 1 + 5);
        }
        int gemStartX = startX + (selectorSlot.width + 1);
        iconFrames[4].draw(g, gemStartX, startY + 1);
        gemStartX += (gaugeImage.width - 45) >> 1;
        // Six pips; as many as the shopper has charges are lit.
        for (int i = 0; i < 6; i++) {
            int ax = gemStartX + iconFrames[0].width + i * 9, ay = startY + (iconFrames[5].height >> 1) - 4;
            // Pips below charges use the bright colours; the rest use the dark ones.
            GameCanvas.setGraphicsColor(g, (i < selectedBattler.charges) ? 16308368 : 13470464);
            g.fillRect(ax, ay, 6 + 1, 7 + 1);
            GameCanvas.setGraphicsColor(g, (i < selectedBattler.charges) ? 14192712 : 7618304);
            g.fillRect(ax, ay, 6, 7);
        }

        // lives row
        startY += ((iconFrames[0].height >> 1) - (gaugeImage.height >> 1) + gaugeImage.height + 2);
        startX = 120 - (w >> 1);
        selectorSlot.draw(g, startX, startY + 1);
        if (2 == cursorIndex) {
            (canBuy ? engine.selectionMarker : engine.selectionMarkerRed).draw(g, startX + 4, startY + 1 + 5);
        }
        int missStartX = startX + (selectorSlot.width + 1);
        iconFrames[12].draw(g, missStartX, startY + 1);
        missStartX += (gaugeImage.width - 45) >> 1;
        GameCanvas.setGraphicsColor(g, 0);
        g.fillRect(missStartX + iconFrames[7].width + 3, startY + 1, 2 * bigGoldDigits[0].width + 2, bigGoldDigits[0].height + 2);
        // Lives are drawn with two large digits.
        drawNumber(g, selectedBattler.lives, missStartX + iconFrames[7].width + 3 + 1, (startY + 1) + 1, 2, true);

        startY += ((iconFrames[0].height >> 1) - (gaugeImage.height >> 1) + gaugeImage.height + 2);

        // A two-tone rule separates the buy rows from Done.
        startY += 2;
        GameCanvas.setGraphicsColor(g, 7618304);
        g.drawLine(49, startY, 191, startY);
        startY += 1;
        GameCanvas.setGraphicsColor(g, 13470464);
        g.drawLine(49, startY, 191, startY);
        startY += 2;
        // done row
        startX = 120 - (w >> 1);
        selectorSlot.draw(g, startX, startY + 1);
        if (3 == cursorIndex) {
            engine.selectionMarker.draw(g, startX + 4, startY + 1 + 5);
        }
        iconFrames[11].draw(g, startX + (selectorSlot.width + 1), startY + 1);
    }

    private void drawMessageScreen(Graphics g) {
        // Caption 52 after a tier-up; otherwise 50 for a won level and 51 for any other.
        int messageIndex = retryPending ? 52 : wonLevel ? 50 : 51;
        String caption = Main.strings[messageIndex];
        drawDialog(g, caption, false, null, -1);
        int charAreaY = hudOffset;
        int lineHeight = GameCanvas.smallFontBaseline + 2;
        // Box height is one line for each message line plus one more, plus 6, cut to fit below
        // hudOffset. Example: 3 lines of 14 pixels give 62.
        int totalHeight = (messageLines.length + 1) * lineHeight + 6;
        if (charAreaY + 4 + totalHeight >= 320) {
            totalHeight = 320 - charAreaY - 4;
        }
        GameCanvas2.drawBox(g, 10, 160 - (totalHeight >> 1), 220, totalHeight, true);
        GameCanvas.setGraphicsColor(g, 16777215);
        g.setFont(GameCanvas.smallFont);
        // The lines are centred vertically on y 160.
        int drawY = 160 - (messageLines.length * lineHeight >> 1);
        for (int i = 0; i < messageLines.length; i++) {
            GameCanvas2.drawOutlinedText(g, messageLines[i], 240 >> 1, drawY, 0x1 | 0x10);
            drawY += lineHeight;
        }
    }

    /**
     * Fills the screen and draws the two border corners and the centred headline. With darkCaption
     * it also draws a band holding the gold amount on the left and smallLabel at x 180.
     */
    private void drawDialog(Graphics g, String headline, boolean darkCaption, String smallLabel, int number) {
        // draw the (almost) black background
        GameCanvas.setGraphicsColor(g, 3888640);
        g.fillRect(0, 0, 240, 320);
        // Now draw the parts
        screenBorder[0].draw(g, 0, 0);
        screenBorder[1].draw(g, 240 - screenBorder[1].width, 0);
        int top;
        int startY = top = GameCanvas.smallFontBaseline < screenBorder[0].height ? screenBorder[0].height + 2 : GameCanvas.smallFontBaseline + 2; // padding
        if (darkCaption) {
            // panelHeight is the larger of the font baseline and a big digit's height plus 2, plus
            // 4; it is worked out only once.
            if (panelHeight < 0) {
                panelHeight = (GameCanvas.smallFontBaseline < bigGoldDigits[0].height + 2 ? bigGoldDigits[0].height + 2 : GameCanvas.smallFontBaseline + 2) + 4;
            }
            GameCanvas2.drawBox(g, -2, startY, 244, panelHeight, true);
            int labelY = startY + ((panelHeight >> 1) - (GameCanvas.smallFontBaseline >> 1));
            GameCanvas.setGraphicsColor(g, 0);
            g.setFont(GameCanvas.smallFont);
            g.drawString(smallLabel, 180, labelY, 0x1 | 0x10);
            // gold amount on the left half of the caption
            int midY = top + (panelHeight >> 1);
            // Centres the gold icon and four digits on x 60.
            int startX = 60 - (iconFrames[7].width + 4 * bigGoldDigits[0].width >> 1);
            iconFrames[6].draw(g, startX, midY - (iconFrames[7].height >> 1));
            GameCanvas.setGraphicsColor(g, 0); // Black
            g.fillRect(startX + iconFrames[7].width + 3, midY - (bigGoldDigits[0].height >> 1) - 1, 4 * bigGoldDigits[0].width + 2, bigGoldDigits[0].height + 2);
            drawNumber(g, number, startX + iconFrames[7].width + 3 + 1, midY - (bigGoldDigits[0].height >> 1), 4, true);
        }
        GameCanvas2.drawOutlinedText(g, headline, (240 >> 1), GameCanvas.smallFontBaseline + 1, 0x1 | 0x40);
    }

    /**
     * Draws the outro scroll, or else the summary table. The table has six rows for shots, hits,
     * hit rate, victories, gold and score, each with a combined column and the player's and
     * partner's values, and the combined score at the bottom.
     */
    private void drawOutro(Graphics g) {
        if (outroActive) {
            GameCanvas.setGraphicsColor(g, 0);
            g.fillRect(0, 0, 240, 320);
            // The image is centred near y 106, and the scrolling lines are drawn below it.
            int startY = 106 - (outroImage.height >> 1);
            engine.drawMenuItems(g, outroY, startY + outroImage.height);
            // The triangle blinks, four frames on and four off.
            if ((GameCanvas2.frameCount & 0x4) != 0) {
                GameCanvas2.drawTriangle(g, engine.leftHanded ? 232 : 5, 306, 8, 1);
            }
            outroImage.draw(g, 120 - (outroImage.width >> 1), startY);
            return;
        }
        int dialogIndex = !waitingForInput ? 46 : 47;
        String headline = Main.strings[dialogIndex];
        drawDialog(g, headline, false, null, -1);
        int width = iconFrames[0].width + 3 + (bigGoldDigits[0].width * 5 + 2) + 2 * (3 + bigGoldDigits[0].width * 5 + 2) + 4;
        int x0 = 120 - (width >> 1);
        int x1 = 120 + (width >> 1);
        // Portraits sit at the right of the box, the player's first.
        int slotX = x1 - 10 - (charSlot.width << 1) - 5;
        int maxHeight = 200 - hudOffset > 320 ? 318 : 200;
        // Scores above five digits make the box 2 pixels taller.
        if (partnerBattler.score > 99999 || playerBattler.score > 99999) {
            maxHeight += 2;
        }
        // Centres the box in the space below hudOffset.
        int cursorY = hudOffset + (320 - hudOffset - maxHeight >> 1);
        GameCanvas2.drawBox(g, x0, cursorY, width, maxHeight, true);
        charSlot.draw(g, slotX + charSlot.width + 5, cursorY + 15);
        portraitFrames[partnerPick].draw(g, slotX + charSlot.width + 5 + (charSlot.width - portraitFrames[partnerPick].width >> 1), cursorY + 15 + (charSlot.height - portraitFrames[partnerPick].height >> 1));
        charSlot.draw(g, slotX, cursorY + 15);
        portraitFrames[playerPick].draw(g, slotX + (charSlot.width - portraitFrames[partnerPick].width >> 1), cursorY + 15 + (charSlot.height - portraitFrames[partnerPick].height >> 1));
        cursorY += charSlot.height + 15 + 2;
        try {
            GameCanvas.setGraphicsColor(g, 0);
            long p1 = 0L;
            long p2 = 0L;
            long score = 0L;

            int row = 0;
            int extendedScore = 0;
            int d = 5;
            for (int i = 0; i < 6; i++) {
                int c0 = x0 + 3;
                switch (i) {
                case 0:
                    p1 = playerBattler.shots;
                    p2 = partnerBattler.shots;
                    row = 9;
                    break;
                case 1:
                    p1 = playerBattler.hits;
                    p2 = partnerBattler.hits;
                    row = 10;
                    break;
                case 2: // hit percentage
                    // Whole percent of shots that hit; no shots gives 0. Example: 30 hits out of
                    // 120 shots gives 25.
                    p1 = playerBattler.shots <= 0 ? 0L : playerBattler.hits * 100 / playerBattler.shots;
                    p2 = partnerBattler.shots <= 0 ? 0L : partnerBattler.hits * 100 / partnerBattler.shots;
                    row = 8;
                    break;
                case 3:
                    p1 = playerBattler.victories;
                    p2 = partnerBattler.victories;
                    row = 5;
                    break;
                case 4:
                    p1 = playerBattler.gold;
                    p2 = partnerBattler.gold;
                    row = 6;
                    break;
                case 5:
                    p1 = playerBattler.score;
                    p2 = partnerBattler.score;
                    row = 7;
                    cursorY += 2;
                    GameCanvas.setGraphicsColor(g, 7618304);
                    g.drawLine(x0 + 3, cursorY, x1 - 3, cursorY);
                    cursorY += 1;
                    GameCanvas.setGraphicsColor(g, 13470464);
                    g.drawLine(x0 + 3, cursorY, x1 - 3, cursorY);
                    cursorY += 5;
                    GameCanvas.setGraphicsColor(g, 0);
                    // Scores over 99999 widen the columns to 6 digits, or 7 when the partner's
                    // passes 999999. They also move the partner's value onto its own line.
                    extendedScore = p2 <= 99999L && p1 <= 99999L ? 0 : 1;
                    break;
                default:
                    break;
                }
                // The icon is centred on its row, or on both lines of the score row when the
                // scores are wide.
                iconFrames[row].draw(g, c0, cursorY + ((extendedScore != 0 ? bigGoldDigits[0].height : bigGoldDigits[0].height >> 1) + 1) - (iconFrames[row].height >> 1));
                c0 += iconFrames[0].width + 2;

                // The combined column is drawn only for shots, hits and victories. score still
                // holds the last row's sum, which the footer prints as the total.
                score = row == 8 ? 0L : p1 + p2;
                if (row != 8 && i != 4 && row != 7) {
                    g.fillRect(c0, cursorY, bigGoldDigits[0].width * 5 + 2, bigGoldDigits[0].height + 2);
                    drawNumber(g, score, c0 + 1, cursorY + 1, 5, true);
                }
                c0 += bigGoldDigits[0].width * 5 + 4;
                if (extendedScore != 0) {
                    d = 6;
                    if (p2 > 999999L) {
                        d++;
                    }
                }
                // Rows before the score use 5 digits; extendedScore is set only on the score row.
                g.fillRect(c0, cursorY, bigGoldDigits[0].width * d + 2, bigGoldDigits[0].height + 2);
                drawNumber(g, p1, c0 + 1, cursorY + 1, d, true);
                c0 += bigGoldDigits[0].width * d + 4;
                if (extendedScore != 0) {
                    // large scores: second value goes on its own line
                    cursorY += bigGoldDigits[0].height + 2 + 2;
                    c0 -= 4;
                    c0 -= bigGoldDigits[0].width;
                    d = 6;
                    if (p2 > 999999L) {
                        d++;
                    }
                }
                // A wider number grows to the left: the box moves back one digit width for each
                // digit over 5.
                g.fillRect(c0 - (d - 5) * bigGoldDigits[0].width, cursorY, bigGoldDigits[0].width * d + 2, bigGoldDigits[0].height + 2);
                drawNumber(g, p2, c0 + 1 - (d - 5) * bigGoldDigits[0].width, cursorY + 1, d, true);
                cursorY += bigGoldDigits[0].height + 2 + 2;
            }
            cursorY += 2;
            GameCanvas.setGraphicsColor(g, 7618304);
            g.drawLine(x0 + 3, cursorY, x1 - 3, cursorY);
            cursorY += 1;
            GameCanvas.setGraphicsColor(g, 13470464);
            g.drawLine(x0 + 3, cursorY, x1 - 3, cursorY);
            cursorY += 5;
            GameCanvas.setGraphicsColor(g, 0);
            g.fillRect(120 - (bigGoldDigits[0].width * 7 + 2 >> 1), cursorY, bigGoldDigits[0].width * 7 + 2, bigGoldDigits[0].height + 2);
            // After the loop, score holds both scores added together, drawn with 7 digits.
            drawNumber(g, score, 120 - (bigGoldDigits[0].width * 7 + 2 >> 1) + 1, cursorY + 1, 7, true);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Draws number right-aligned in count digit slots starting at x, working backwards from the
     * rightmost slot. When the number has more digits than count, its first count digits are
     * drawn: 123456 with count 5 shows 12345.
     */
    private void drawNumber(Graphics g, long number, int x, int y, int count, boolean bigFont) {
        int i, d;
        // Negative numbers are shown as a run of nines, cut to count digits.
        if (number < 0L) {
            number = 99999999L;
        }
        Sprite font[] = bigFont ? bigGoldDigits : goldDigits;
        char digits[] = Long.toString(number).toCharArray();
        for (i = x + font[0].width * (count - 1), d = Math.min(digits.length - 1, count - 1); d > -1; d--) {
            // The character '0' is 48, so subtracting 48 gives the digit's frame.
            int n = digits[d] - 48;
            font[n].draw(g, i, y);
            // Moves left by each digit's own width.
            i -= font[n].width;
        }
    }

    /**
     * Builds the bottom status panel image. Needs playerBattler and partnerBattler, because their
     * type - 500 picks the portraits.
     */
    private void loadGraphics() {
        GameCanvas2.openResourceFile("/res_2.bin");
        if (goldDigits == null) {
            // Small 5 by 6 digits, used in the bottom panel.
            goldDigits = new Sprite("goldFont.png").split(5, 6);
        }

        if (portraitFrames == null) {
            portraitFrames = new Sprite("portraits.png").split(16, 26);
        }

        Sprite nodePanel = new Sprite("uiNodePanel.png");

        Sprite panel = new Sprite("uiPanel.png");

        GameCanvas2.closeResourceFile(true);
        leftPanelWidth = panel.width;
        rightPanelWidth = nodePanel.width;
        // The map area is the screen less the panel.
        viewHeight = 320 - panel.height;
        cachedOffset = 0;
        // pre-render the bottom status panel with both portraits
        Image panelImage = Image.createImage((panel.width << 1) + nodePanel.width, nodePanel.height);
        Graphics panelGraphics = panelImage.getGraphics();
        panel.draw(panelGraphics, 0, 0);
        portraitFrames[playerBattler.type - 500].draw(panelGraphics, 1, 0);
        nodePanel.draw(panelGraphics, panel.width, 0);
        panel.draw(panelGraphics, panel.width + nodePanel.width, 0);
        portraitFrames[partnerBattler.type - 500].draw(panelGraphics, panel.width + nodePanel.width + 1, 0);
        backgroundImage = new Sprite(panelImage);
        // portraitFrames is dropped once drawn into the panel; the screens that need it load it
        // again.
        portraitFrames = null;
    }

    /**
     * Drops the summary screen's images; the selection-only images are left as they are.
     */
    private void unloadBattleImages() {
        bigGoldDigits = null;
        portraitsBig = null;
        screenBorder = null;
        charSlot = null;
        iconFrames = null;
    }

    /**
     * Drops every selection-screen image; screen 8 calls it before starting the game or returning
     * to the menu.
     */
    private void unloadAllImages() {
        bigGoldDigits = null;
        portraitsBig = null;
        screenBorder = null;
        charHolder = null;
        charHolderSmall = null;
        charSlot = null;
        iconFrames = null;
        gaugeImage = null;
        gridTile = null;
        selectorSlot = null;
        weaponFrames = null;
    }

    /**
     * Reads game.desc: world and level counts, each world with its tile flags and levels, then the
     * object type table, the character table and the route table. An exception is printed and
     * leaves the rest unread.
     */
    private void loadGameDesc() {
        try {
            DataInputStream diStream = new DataInputStream(GameCanvas2.openResource("game.desc"));
            byte worldCount = diStream.readByte();
            byte levelCount = diStream.readByte();
            levelCounts = new byte[worldCount];
            worldNames = new String[worldCount];
            tileIndexMap = new byte[levelCount][0];
            worldOfLevel = new byte[levelCount];
            levelFiles = new String[levelCount];
            tileFlags = new byte[worldCount][0];
            tileImageIndex = new byte[worldCount][0];
            engine.nextPage();
            for (int w = 0; w < worldCount; w++) {
                byte worldId = diStream.readByte();
                byte levelsInWorld = diStream.readByte();
                // World and level ids in the file start at 1; the arrays are indexed by id - 1.
                worldNames[worldId - 1] = diStream.readUTF();
                // h is the number of tile columns per row; each world has four rows of h tiles.
                byte h = diStream.readByte();
                engine.nextPage();
                int tileCount = h << 2;
                tileImageIndex[worldId - 1] = new byte[tileCount];
                for (int i = 0; i < tileCount; i++) {
                    // Tile i shows column i % h, so all four rows share the same images.
                    tileImageIndex[worldId - 1][i] = (byte) (i % h);
                }
                // the tile set row gives the depth bits (4 and 8)
                tileFlags[worldId - 1] = new byte[tileCount];
                // Row r gets depth r through bits 4 and 8: row 1 sets 4, row 2 sets 8, and row 3
                // sets both. Example: with h 5, tile 17 is row 3, column 2, depth 3.
                for (int i = 0; i < tileFlags[worldId - 1].length; i++) {
                    tileFlags[worldId - 1][i] = 0;
                    if (i / h == 1) {
                        tileFlags[worldId - 1][i] |= 4;
                    }
                    if (i / h == 2) {
                        tileFlags[worldId - 1][i] |= 8;
                    } else if (i / h == 3) {
                        tileFlags[worldId - 1][i] |= 4;
                        tileFlags[worldId - 1][i] |= 8;
                    }
                }

                // Each listed column sets bit 2 in all four rows.
                byte property0Count = diStream.readByte();
                for (int i = 0; i < property0Count; i++) {
                    byte column = diStream.readByte();
                    tileFlags[worldId - 1][column] |= 2;
                    tileFlags[worldId - 1][column + h] |= 2;
                    tileFlags[worldId - 1][column + (h << 1)] |= 2;
                    tileFlags[worldId - 1][column + h * 3] |= 2;
                }

                // Columns with bit 0x10 give property 2 the value 1.
                byte property2Count = diStream.readByte();
                for (int i = 0; i < property2Count; i++) {
                    byte column = diStream.readByte();
                    tileFlags[worldId - 1][column] |= 0x10;
                    tileFlags[worldId - 1][column + h] |= 0x10;
                    tileFlags[worldId - 1][column + (h << 1)] |= 0x10;
                    tileFlags[worldId - 1][column + h * 3] |= 0x10;
                }

                // Columns with bit 0x40 set property 3.
                byte property3Count = diStream.readByte();
                for (int i = 0; i < property3Count; i++) {
                    byte column = diStream.readByte();
                    tileFlags[worldId - 1][column] |= 0x40;
                    tileFlags[worldId - 1][column + h] |= 0x40;
                    tileFlags[worldId - 1][column + (h << 1)] |= 0x40;
                    tileFlags[worldId - 1][column + h * 3] |= 0x40;
                }

                levelCounts[worldId - 1] = levelsInWorld;
                for (int n = levelsInWorld; n > 0; n--) {
                    byte levelId = diStream.readByte();
                    String levelFile = diStream.readUTF();
                    byte mapCount = diStream.readByte();
                    worldOfLevel[levelId - 1] = (byte) (worldId - 1);
                    levelFiles[levelId - 1] = levelFile;
                    // Each pair read below is a spawner value and its type; a value must be below
                    // mapCount.
                    tileIndexMap[levelId - 1] = new byte[mapCount];
                    for (int j = 0; j < mapCount; j++) {
                        byte k = diStream.readByte();
                        byte dk = diStream.readByte();
                        tileIndexMap[levelId - 1][k] = dk;
                    }
                }
            }
            // The type tables are sized by this count and filled through each record's own id, so
            // every id must be below the count.
            byte typeCount = diStream.readByte();
            Battler.spriteLabels = new String[typeCount];
            Battler.boxBytes = new byte[typeCount][4];
            Battler.stats = new int[typeCount][8];
            Battler.animSets = new byte[typeCount][2][0];
            Battler.moveSeqs = new byte[typeCount][0];
            levelFrames = new Sprite[typeCount][0];
            typeFrameSizes = new byte[typeCount][2];
            // Each type record holds a label, idle, attack and move sequences, two stat bytes,
            // four box bytes, six stats and a frame size.
            for (int j = 0; j < typeCount; j++) {
                byte typeId = diStream.readByte();
                Battler.spriteLabels[typeId] = diStream.readUTF();
                byte idleLength = diStream.readByte();
                Battler.animSets[typeId][0] = new byte[idleLength];
                for (int k = 0; k < idleLength; k++) {
                    Battler.animSets[typeId][0][k] = diStream.readByte();
                }

                byte attackLength = diStream.readByte();
                Battler.animSets[typeId][1] = new byte[attackLength];
                for (int k = 0; k < attackLength; k++) {
                    Battler.animSets[typeId][1][k] = diStream.readByte();
                }

                byte moveLength = diStream.readByte();
                Battler.moveSeqs[typeId] = new byte[moveLength];
                for (int k = 0; k < moveLength; k++) {
                    Battler.moveSeqs[typeId][k] = diStream.readByte();
                }

                Battler.stats[typeId][6] = diStream.readByte();
                Battler.stats[typeId][7] = diStream.readByte();
                Battler.boxBytes[typeId][0] = (byte) GameCanvas2.clampPositive(diStream.readByte());
                Battler.boxBytes[typeId][1] = (byte) GameCanvas2.clampPositive(diStream.readByte());
                Battler.boxBytes[typeId][2] = (byte) GameCanvas2.clampPositive(diStream.readByte());
                Battler.boxBytes[typeId][3] = (byte) GameCanvas2.clampPositive(diStream.readByte());
                // Stat 0 is the byte divided by 10, shifted left by 8. Example: 35 gives 3 << 8 =
                // 768 going into clampPositive.
                Battler.stats[typeId][0] = GameCanvas2.clampPositive(diStream.readByte() / 10 << 8);
                Battler.stats[typeId][1] = diStream.readByte();
                Battler.stats[typeId][2] = diStream.readByte();
                Battler.stats[typeId][3] = diStream.readByte();
                Battler.stats[typeId][4] = diStream.readByte();
                Battler.stats[typeId][5] = diStream.readByte();
                typeFrameSizes[typeId][0] = (byte) GameCanvas2.clampPositive(diStream.readByte());
                typeFrameSizes[typeId][1] = (byte) GameCanvas2.clampPositive(diStream.readByte());
            }

            engine.nextPage();
            byte charCount = diStream.readByte();
            Battler.spriteNames = new String[charCount];
            Battler.boxDefs = new byte[charCount][4];
            Battler.levelData = new int[charCount][7][0];
            Battler.seqData = new byte[charCount][2][0];
            Battler.moveData = new byte[charCount][0];
            Battler.specialActions = new byte[charCount][0];
            charFrameSizes = new byte[charCount][2];
            // Each character record has the same shape, plus a tier byte, five stat lists and a
            // list of special actions.
            for (int l = 0; l < charCount; l++) {
                byte charId = diStream.readByte();
                Battler.spriteNames[charId] = diStream.readUTF();
                byte tier = diStream.readByte();
                byte idleLength = diStream.readByte();
                Battler.seqData[charId][0] = new byte[idleLength];
                for (int k = 0; k < idleLength; k++) {
                    Battler.seqData[charId][0][k] = diStream.readByte();
                }

                byte attackLength = diStream.readByte();
                Battler.seqData[charId][1] = new byte[attackLength];
                for (int k = 0; k < attackLength; k++) {
                    Battler.seqData[charId][1][k] = diStream.readByte();
                }

                byte moveLength = diStream.readByte();
                Battler.moveData[charId] = new byte[moveLength];
                for (int k = 0; k < moveLength; k++) {
                    Battler.moveData[charId][k] = diStream.readByte();
                }

                // Stat list 6 is a single byte read before boxDefs. List 5, set below, holds
                // tier.
                Battler.levelData[charId][6] = (new int[]{
                    diStream.readByte()
                });
                Battler.boxDefs[charId][0] = (byte) GameCanvas2.clampPositive(diStream.readByte());
                Battler.boxDefs[charId][1] = (byte) GameCanvas2.clampPositive(diStream.readByte());
                Battler.boxDefs[charId][2] = (byte) GameCanvas2.clampPositive(diStream.readByte());
                Battler.boxDefs[charId][3] = (byte) GameCanvas2.clampPositive(diStream.readByte());
                // Lists 0 to 4 each carry their own length; list 1 values get 8 fraction bits.
                for (int list = 0; list < 5; list++) {
                    byte listLength = diStream.readByte();
                    Battler.levelData[charId][list] = new int[listLength];
                    for (int k = 0; k < listLength; k++) {
                        int value = diStream.readByte();
                        if (list == 1) {
                            value = GameCanvas2.clampPositive(value << 8);
                        }
                        Battler.levelData[charId][list][k] = value;
                    }

                }

                Battler.levelData[charId][5] = (new int[]{
                    tier
                });
                byte actionCount = diStream.readByte();
                Battler.specialActions[charId] = new byte[actionCount];
                for (int k = 0; k < actionCount; k++) {
                    Battler.specialActions[charId][k] = diStream.readByte();
                }

                charFrameSizes[charId][0] = (byte) GameCanvas2.clampPositive(diStream.readByte());
                charFrameSizes[charId][1] = (byte) GameCanvas2.clampPositive(diStream.readByte());
            }

            engine.nextPage();
            // Sheet name that the level load cuts into 8-pixel ammoImages.
            Battler.baseName = diStream.readUTF();
            byte routeCount = diStream.readByte();
            Battler.flags = new byte[routeCount][2];
            Battler.frameTable = new byte[routeCount][0][0];
            Battler.preacherScaled = new boolean[routeCount];
            // Each route lists steps of four bytes; handleBattleEvent reads step 3 for its bursts.
            for (int m = 0; m < routeCount; m++) {
                byte routeId = diStream.readByte();
                Battler.flags[routeId][0] = diStream.readByte();
                Battler.flags[routeId][1] = diStream.readByte(); // number of steps
                // The step array is sized by the step count and indexed by each step's own id.
                Battler.frameTable[routeId] = new byte[Battler.flags[routeId][1]][4];
                for (int s = 0; s < Battler.flags[routeId][1]; s++) {
                    byte stepId = diStream.readByte();
                    Battler.frameTable[routeId][stepId][0] = diStream.readByte(); // damage
                    Battler.frameTable[routeId][stepId][1] = diStream.readByte(); // maxTravel
                    Battler.frameTable[routeId][stepId][2] = diStream.readByte(); // pieces
                    Battler.frameTable[routeId][stepId][3] = diStream.readByte();
                }

            }

            diStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCamera(boolean instantJump) {
        // Positions carry 8 fraction bits. Subtracting 240 << 7, which is 120 pixels shifted by 8,
        // centres the target horizontally; the vertical axis uses half of viewHeight. Example:
        // px of 500 << 8 gives a target scroll of 380.
        targetScrollX = cameraTarget.px - (240 << 7);
        targetScrollY = cameraTarget.py - (viewHeight << 7);
        // An instant jump also clamps to the map and passes the camera position to Battler.
        // Otherwise smoothCamera moves towards the goal on later calls.
        if (instantJump) {
            scrollX = targetScrollX >> 8;
            scrollY = targetScrollY >> 8;
            // 32 * mapWidth - 240 is the last position at which the map still fills the screen.
            if (scrollX > 32 * mapWidth - 240) {
                scrollX = 32 * mapWidth - 240;
            }
            if (scrollX < 0) {
                scrollX = 0;
            }
            if (scrollY > 32 * mapHeight - viewHeight) {
                scrollY = 32 * mapHeight - viewHeight;
            }
            if (scrollY < 0) {
                scrollY = 0;
            }
            Battler.cameraX = scrollX;
            Battler.cameraY = scrollY;
            scrollSettled = true;
        } else {
            scrollSettled = false;
        }
    }

    /**
     * Moves the camera by 1 / 2^smoothness of the remaining distance per call. It settles when the
     * goal or an edge is reached, or when the step rounds to 0. Example: 80 pixels left with
     * smoothness 3 moves 10.
     */
    private void smoothCamera(int smoothness) {
        if (!scrollSettled) {
            int endX = targetScrollX >> 8;
            int endY = targetScrollY >> 8;
            // Set when a clamp stops the camera at a map edge, which counts as done on that axis.
            boolean atLeftEdge = false;
            boolean atTopEdge = false;
            if (scrollX != endX || scrollY != endY) {
                // The shift rounds towards minus infinity. A short positive gap gives a step of 0
                // and can settle short, while a negative gap always moves at least 1. Example: 7
                // >> 3 is 0, but -7 >> 3 is -1.
                int mx = endX - scrollX >> smoothness;
                int my = endY - scrollY >> smoothness;
                scrollX += mx;
                scrollY += my;
                if (scrollX > 32 * mapWidth - 240) {
                    scrollX = 32 * mapWidth - 240;
                    atLeftEdge = true;
                }
                if (scrollX < 0) {
                    scrollX = 0;
                    atLeftEdge = true;
                }
                if (scrollY > 32 * mapHeight - viewHeight) {
                    scrollY = 32 * mapHeight - viewHeight;
                    atTopEdge = true;
                }
                if (scrollY < 0) {
                    scrollY = 0;
                    atTopEdge = true;
                }
                Battler.cameraX = scrollX;
                Battler.cameraY = scrollY;
                // Both axes must be done, each by reaching its goal, hitting an edge or taking a
                // step of 0.
                if ((scrollX == endX || atLeftEdge || mx == 0) && (scrollY == endY || atTopEdge || my == 0)) {
                    scrollSettled = true;
                }
            } else {
                scrollSettled = true;
            }
        }
    }

    /**
     * Returns the depth of a cell, or -1 when property 2 is non-zero.
     */
    public final int getTileValue(int cx, int cy) {
        int tile = getTileProperty(cx, cy, 1);
        if (getTileProperty(cx, cy, 2) != 0) {
            tile = -1;
        }
        return tile;
    }

    /**
     * Turns pixels into a cell, then returns true when the cell has property 0 and tileType is -1,
     * or the cell's value is -1, or the value equals tileType.
     */
    public final boolean isTileFree(int fx, int fy, int tileType) {
        int cx = fx / 32;
        int cy = fy / 32;
        int c = getTileValue(cx, cy);
        boolean flag = false;
        if (getTileProperty(cx, cy, 0) != 0 && (tileType == -1 || c == -1 || c == tileType)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Samples four points 16 pixels apart from fx, fy: A at the point, B to its right, C below and
     * D below right. Bits 1, 2, 4 and 8 are set for each point whose cell has neither property 0
     * nor property 3 and a depth of at least dist. Example: fx 20, fy 10 puts A and C in column 0
     * and B and D in column 1.
     */
    public final byte getTileMask(int fx, int fy, int w, int h, boolean s, int dist) {
        byte collisionMask = 0;
        tileCellA[0] = fx / 32;
        tileCellA[1] = fy / 32;
        fx += 16;
        tileCellB[0] = fx / 32;
        tileCellB[1] = fy / 32;
        fx -= 16;
        fy += 16;
        tileCellC[0] = fx / 32;
        tileCellC[1] = fy / 32;
        fx += 16;
        tileCellD[0] = fx / 32;
        tileCellD[1] = fy / 32;
        if (getTileProperty(tileCellA[0], tileCellA[1], 0) == 0 && //
                getTileProperty(tileCellA[0], tileCellA[1], 3) == 0 && //
                getTileProperty(tileCellA[0], tileCellA[1], 1) >= dist) {
            collisionMask = 0x1;
        }
        if (getTileProperty(tileCellB[0], tileCellB[1], 0) == 0 && //
                getTileProperty(tileCellB[0], tileCellB[1], 3) == 0 && //
                getTileProperty(tileCellB[0], tileCellB[1], 1) >= dist) {
            collisionMask |= 0x2;
        }
        if (getTileProperty(tileCellC[0], tileCellC[1], 0) == 0 && //
                getTileProperty(tileCellC[0], tileCellC[1], 3) == 0 && //
                getTileProperty(tileCellC[0], tileCellC[1], 1) >= dist) {
            collisionMask |= 0x4;
        }
        if (getTileProperty(tileCellD[0], tileCellD[1], 0) == 0 && //
                getTileProperty(tileCellD[0], tileCellD[1], 3) == 0 && //
                getTileProperty(tileCellD[0], tileCellD[1], 1) >= dist) {
            collisionMask |= 0x8;
        }
        return collisionMask;
    }

    /**
     * Tests the four corners of the object's box in pixels, from px and py with their 8 fraction
     * bits, as bits 1, 2, 4 and 8 for top-left, top-right, bottom-left and bottom-right. When no
     * corner is flagged, it then handles layer changes.
     */
    public final byte getBattlerTileMask(Battler battler) {
        int ax = (battler.px >> 8) - battler.halfW + battler.boxX;
        int ay = (battler.py >> 8) - battler.halfH + battler.boxY;
        byte tileMask = 0;
        tileCellA[0] = ax / 32;
        tileCellA[1] = ay / 32;
        ax += battler.boxW;
        tileCellB[0] = ax / 32;
        tileCellB[1] = ay / 32;
        ax -= battler.boxW;
        ay += battler.boxH;
        tileCellC[0] = ax / 32;
        tileCellC[1] = ay / 32;
        ax += battler.boxW;
        tileCellD[0] = ax / 32;
        tileCellD[1] = ay / 32;
        // Objects that are not wide test only property 0. Wide objects also need property 3 clear
        // and a depth at least equal to their layer.
        if (!battler.wide) {
            if (getTileProperty(tileCellA[0], tileCellA[1], 0) == 0) {
                tileMask = 0x1;
            }
            if (getTileProperty(tileCellB[0], tileCellB[1], 0) == 0) {
                tileMask |= 0x2;
            }
            if (getTileProperty(tileCellC[0], tileCellC[1], 0) == 0) {
                tileMask |= 0x4;
            }
            if (getTileProperty(tileCellD[0], tileCellD[1], 0) == 0) {
                tileMask |= 0x8;
            }
        } else {
            if (getTileProperty(tileCellA[0], tileCellA[1], 0) == 0 && //
                    getTileProperty(tileCellA[0], tileCellA[1], 3) == 0 && //
                    getTileProperty(tileCellA[0], tileCellA[1], 1) >= battler.layer) {
                tileMask = 0x1;
            }
            if (getTileProperty(tileCellB[0], tileCellB[1], 0) == 0 && //
                    getTileProperty(tileCellB[0], tileCellB[1], 3) == 0 && //
                    getTileProperty(tileCellB[0], tileCellB[1], 1) >= battler.layer) {
                tileMask |= 0x2;
            }
            if (getTileProperty(tileCellC[0], tileCellC[1], 0) == 0 && //
                    getTileProperty(tileCellC[0], tileCellC[1], 3) == 0 && //
                    getTileProperty(tileCellC[0], tileCellC[1], 1) >= battler.layer) {
                tileMask |= 0x4;
            }
            if (getTileProperty(tileCellD[0], tileCellD[1], 0) == 0 && //
                    getTileProperty(tileCellD[0], tileCellD[1], 3) == 0 && //
                    getTileProperty(tileCellD[0], tileCellD[1], 1) >= battler.layer) {
                tileMask |= 0x8;
            }
        }
        // With no corner flagged, depth changes are checked next. For facing 0, a change at top
        // corner B or A is accepted only when the cell below it (D or C) has property 2; layer
        // then takes the new depth, otherwise that bit is set.
        if (tileMask == 0) {
            if (battler.dir == 0 && battler.changesLayer) {
                if (getTileProperty(tileCellB[0], tileCellB[1], 1) != battler.layer) {
                    if (getTileProperty(tileCellD[0], tileCellD[1], 2) != 0) {
                        battler.layer = getTileProperty(tileCellB[0], tileCellB[1], 1);
                    } else {
                        tileMask |= 0x2;
                    }
                } else if (getTileProperty(tileCellA[0], tileCellA[1], 1) != battler.layer) {
                    if (getTileProperty(tileCellC[0], tileCellC[1], 2) != 0) {
                        battler.layer = getTileProperty(tileCellA[0], tileCellA[1], 1);
                    } else {
                        tileMask |= 0x1;
                    }
                }
            } else if (battler.dir == 4 && battler.changesLayer) {
                // For facing 4, the bottom corners D and C check their own property 2. The layer
                // changes only while the matching top corner's depth also differs from layer.
                if (getTileProperty(tileCellD[0], tileCellD[1], 1) != battler.layer) {
                    if (getTileProperty(tileCellD[0], tileCellD[1], 2) != 0) {
                        if (getTileProperty(tileCellB[0], tileCellB[1], 1) != battler.layer) {
                            battler.layer = getTileProperty(tileCellD[0], tileCellD[1], 1);
                        }
                    } else {
                        tileMask |= 0x8;
                    }
                } else if (getTileProperty(tileCellC[0], tileCellC[1], 1) != battler.layer) {
                    if (getTileProperty(tileCellC[0], tileCellC[1], 2) != 0) {
                        if (getTileProperty(tileCellA[0], tileCellA[1], 1) != battler.layer) {
                            battler.layer = getTileProperty(tileCellC[0], tileCellC[1], 1);
                        }
                    } else {
                        tileMask |= 0x4;
                    }
                }
            } else if (battler.wide) {
                // Wide objects flag only corners deeper than their layer.
                if (getTileProperty(tileCellB[0], tileCellB[1], 1) > battler.layer) {
                    tileMask |= 0x2;
                }
                if (getTileProperty(tileCellA[0], tileCellA[1], 1) > battler.layer) {
                    tileMask |= 0x1;
                }
                if (getTileProperty(tileCellD[0], tileCellD[1], 1) > battler.layer) {
                    tileMask |= 0x8;
                }
                if (getTileProperty(tileCellC[0], tileCellC[1], 1) > battler.layer) {
                    tileMask |= 0x4;
                }
            } else {
                // Any other object flags every corner whose depth differs from its layer.
                if (getTileProperty(tileCellA[0], tileCellA[1], 1) != battler.layer) {
                    tileMask |= 0x1;
                }
                if (getTileProperty(tileCellB[0], tileCellB[1], 1) != battler.layer) {
                    tileMask |= 0x2;
                }
                if (getTileProperty(tileCellC[0], tileCellC[1], 1) != battler.layer) {
                    tileMask |= 0x4;
                }
                if (getTileProperty(tileCellD[0], tileCellD[1], 1) != battler.layer) {
                    tileMask |= 0x8;
                }
            }
        }
        return tileMask;
    }

    /**
     * Replaces the tile index but keeps the 0x1000 mark, so a cell under a kind-6 object stays
     * marked.
     */
    public final void setTile(int cx, int cy, byte tile) {
        boolean isBlocked = false;
        if ((mapGrid[cx][cy] & 0x1000) != 0) {
            isBlocked = true;
        }
        mapGrid[cx][cy] = (short) tile;
        if (isBlocked) {
            mapGrid[cx][cy] = (short) (mapGrid[cx][cy] | 0x1000);
        }
    }

    /**
     * Cells outside the map give 0 for every property. Property 0 is bit 2; property 1 is the
     * depth, 0 to 3; property 2 is 1, -1 or 0 from bits 0x10 and 0x20; property 3 is bit 0x40. A
     * cell marked 0x1000 reads as not free and as having property 3.
     */
    public final int getTileProperty(int cx, int cy, int index) {
        int tile = 0;
        if (cx >= 0 && cy >= 0 && cx <= mapWidth - 1 && cy <= mapHeight - 1) {
            byte tileFlag = tileFlags[worldType][mapGrid[cx][cy] & 0xfff];
            switch (index) {
            case 0: { // tile is free
                tile = tileFlag & 0x2;
                if ((mapGrid[cx][cy] & 0x1000) != 0) {
                    tile = 0;
                }
                break;
            }
            case 1: { // depth
                // Example: flags with both 8 and 4 give depth 3, and only 4 gives 1.
                tile = (((tileFlag & 8) != 0 ? 1 : 0) << 1) + ((tileFlag & 4) != 0 ? 1 : 0);
                break;
            }
            case 2: {
                tile = (tileFlag & 0x10) > 0 ? 1 : (tileFlag & 0x20) > 0 ? -1 : 0;
                break;
            }
            case 3: {
                tile = tileFlag & 0x40;
                if ((mapGrid[cx][cy] & 0x1000) != 0) {
                    tile = 0x40;
                }
                break;
            }
            default:
                break;
            }
            return tile;
        }
        return 0;
    }

    /**
     * Routes an event. 18 goes to a group, 19 ends the level once, 23 moves both players, 24
     * changes the music, and any other type goes to objects whose id or group matches sourceId.
     * Always returns 0.
     */
    public final int handleEvent(int eventType, int sourceId, int param1, int param2) {
        switch (eventType) {
        case 18: // notify every object of the group
            for (Battler battler = Battler.head; battler != null; battler = battler.next) {
                if (battler.groupId == sourceId) {
                    battler.onEvent(eventType, param1, param2);
                }
            }
            break;
        case 19: {
            // Event 19 hides the player and opens screen 9, where play continues until both
            // players are out.
            if (!battleEnded) {
                spawnPointIndex = param2;
                playerBattler.setState(10);
                playerBattler.onScreen = false;
                playerBattler.dead = true;
                setScreen(9);
                battleEnded = true;
            }
            break;
        }
        case 23: {
            // Moves both players to param1, param2 and pans there. The partner follows only when
            // tryClaim(false) allows it.
            playerBattler.setState(12);
            playerBattler.onScreen = true;
            playerBattler.place(param1, param2, true, getTileProperty(param1, param2, 1));
            playerBattler.setState(12);
            if (partnerBattler.tryClaim(false)) {
                playerBattler.setState(12);
                partnerBattler.onScreen = true;
                partnerBattler.place(param1, param2, true, getTileProperty(param1, param2, 1));
                partnerBattler.setState(12);
            }
            // Screen 14 then pans to the new place before screen 3 opens.
            startTimedScreen(3, 0);
            break;
        }
        case 24:
            engine.musicTrack = 5;
            break;
        default:
            for (Battler battler = Battler.head; battler != null; battler = battler.next) {
                if (battler.id == sourceId || battler.groupId == sourceId) {
                    battler.onEvent(eventType, param1, param2);
                }
            }
            break;
        }
        return 0;
    }

    /**
     * First undoes what the old screenId set up, then prepares the new screen. Every switch
     * restamps stateTimestamp.
     */
    public final void setScreen(int screen) {
        switch (screenId) {
        // Leaving screen 3 shows both targets again and clears the keys, then falls through to
        // clear the message, as for screens 0, 1 and 10.
        case 3: {
            if (playerBattler.target != null && !playerBattler.target.onScreen) {
                playerBattler.target.onScreen = true;
            }
            if (partnerBattler.target != null && !partnerBattler.target.onScreen) {
                partnerBattler.target.onScreen = true;
            }
            GameCanvas2.clearKeys();
        }
        // fall through
        case 0:
        case 1:
        case 10: {
            message = null;
            break;
        }
        // Leaving the summary drops its images, unless screen 12, which uses them too, comes next.
        case 7:
            engine.showBusy();
            engine.softKeyLeftVisible = false;
            if (screen != 12) {
                unloadBattleImages();
            }
            break;

        case 8: {
            engine.softKeyLeftVisible = false;
            engine.softKeyRightVisible = false;
            break;
        }
        // Leaving the shop drops its images.
        case 11: {
            engine.softKeyLeftVisible = false;
            bigGoldDigits = null;
            portraitsBig = null;
            screenBorder = null;
            charHolder = null;
            iconFrames = null;
            gaugeImage = null;
            selectorSlot = null;
            portraitFrames = null;
            charSlot = null;
            break;
        }
        case 12: {
            retryPending = false;
            engine.softKeyLeftVisible = false;
            if (screen != 12) {
                unloadBattleImages();
            }
            break;
        }
        default:
            break;
        }

        screenId = screen;
        switch (screen) {
        case 0:
            message = Main.strings[34];
            break;

        case 1:
            // The message gets the level number counted from 1.
            message = Main.getString(69, new String[]{new StringBuffer().append("").append(levelIndex + 1).toString()});
            break;

        case 3:
            message = Main.strings[70];
            break;

        case 5:
        case 9:
            engine.softKeyLeftVisible = true;
            break;

        // Entering the summary sets the picks again from the types and loads the summary images.
        // The outro branch sets up the scroll instead of paying out gold.
        case 7: {
            playerPick = playerBattler.type - 500;
            partnerPick = partnerBattler.type - 500;
            GameCanvas2.openResourceFile("/res_2.bin");
            try {
                if (bigGoldDigits == null) {
                    bigGoldDigits = new Sprite("bigGoldFont.png").split(10, 13);
                }
                portraitFrames = new Sprite("portraits.png").split(16, 26);
                screenBorder = new Sprite("uiScreenBorder.png").split(16, 17);
                hudOffset = GameCanvas.smallFontBaseline < screenBorder[0].height ? screenBorder[0].height + 2 : GameCanvas.smallFontBaseline + 2;
                charSlot = new Sprite("uiScreenCharSlot.png");
                iconFrames = new Sprite("uiScreenIcons.png").split(16, 20);
            } catch (Exception e) {
                e.printStackTrace();
            }
            GameCanvas2.closeResourceFile(true);
            if (outroActive) {
                GameCanvas2.openResourceFile("/res_2.bin");
                outroImage = new Sprite("outro1.png");
                GameCanvas2.closeResourceFile(true);
                outroLines = GameCanvas2.wrapText(Main.strings[42], 216, GameCanvas.smallFont);
                engine.softKeyLeftVisible = false;
                engine.softKeyRightVisible = false;
                outroY = 320;
                engine.setMenuItems(outroLines);
                break;
            }
            engine.softKeyLeftVisible = true;
            engine.softKeyRightVisible = false;
            engine.musicTrack = 1;
            // the unspent budget is shared between both players
            playerBattler.gold += goldBudget >> 1;
            partnerBattler.gold += goldBudget >> 1;
            // An odd budget gives its extra unit to the player. Example: 5 gives 2 to each player
            // and 1 more to the player.
            if (goldBudget % 2 != 0) {
                playerBattler.gold++;
            }
            goldBudget = 0;
            break;
        }

        case 10:
            waitingForInput = true;
            message = Main.strings[47];
            break;

        // Entering the shop loads any missing images and starts with the player as the shopper.
        case 11: {
            GameCanvas2.openResourceFile("/res_2.bin");
            try {
                if (bigGoldDigits == null) {
                    bigGoldDigits = new Sprite("bigGoldFont.png").split(10, 13);
                }
                if (portraitsBig == null) {
                    byte data[];
                    if ((data = GameCanvas2.readResource("portraitsBig.png")) != null) {
                        portraitsBig = new Sprite(data).split(48, 48);
                    } else {
                        if (portraitFrames == null) {
                            byte smallData[] = GameCanvas2.readResource("portraits.png");
                            portraitFrames = new Sprite(smallData).split(16, 26);
                        }
                        portraitsBig = portraitFrames;
                        useBigPortraits = false;
                    }
                }
                if (screenBorder == null || charHolder == null) {
                    screenBorder = new Sprite("uiScreenBorder.png").split(16, 17);
                    hudOffset = GameCanvas.smallFontBaseline < screenBorder[0].height ? screenBorder[0].height + 2 : GameCanvas.smallFontBaseline + 2;
                    charHolder = new Sprite("uiScreenCharHolder.png");
                    if (!useBigPortraits) {
                        charHolderSmall = new Sprite("uiScreenCharHolderSmall.png");
                    }
                    charSlot = new Sprite("uiScreenCharSlot.png");
                    iconFrames = new Sprite("uiScreenIcons.png").split(16, 20);
                    gaugeImage = new Sprite("uiScreenGauge.png");
                    selectorSlot = new Sprite("uiScreenSelectorSlot.png");
                }
            } catch (Exception e) {
            }
            GameCanvas2.closeResourceFile(true);
            engine.musicTrack = 1;
            selectedBattler = playerBattler;
            engine.softKeyLeftVisible = true;
            cursorIndex = 0;
            // Same chain as on Done: any gold below 600 leaves the cursor on 3.
            if (selectedBattler.gold < gemCosts[0]) {
                cursorIndex = 1;
            }
            if (selectedBattler.gold < gemCosts[1]) {
                cursorIndex = 2;
            }
            if (selectedBattler.gold < gemCosts[2]) {
                cursorIndex = 3;
            }
            break;
        }

        case 12: {
            engine.softKeyLeftVisible = true;
            int partnerIndex = partnerBattler.type - 500;
            // On first entry the message is 53 or 54, chosen by wonLevel. After a revive it is 55,
            // and after a tier-up it is 56.
            if (!retryPending && !hasRetried) {
                wonLevel = playerBattler.gold + partnerBattler.gold >= 400;
                messageLines = GameCanvas2.wrapText(Main.getString(wonLevel ? 53 : 54, new String[]{Main.strings[partnerIndex + 63]}), 208, GameCanvas.smallFont);
            } else {
                if (hasRetried) {
                    messageLines = GameCanvas2.wrapText(Main.getString(55, new String[]{Main.strings[partnerIndex + 63]}), 208, GameCanvas.smallFont);
                } else {
                    messageLines = GameCanvas2.wrapText(Main.strings[56], 214, GameCanvas.smallFont);
                    hasRetried = false;
                }
            }
            break;
        }
        default:
            break;
        }
        stateTimestamp = GameCanvas2.frameCount;
        // The busy display is hidden here when the engine is in state 4 and still loading.
        if (engine.state == 4 && engine.loading) {
            engine.hideBusy();
        }
    }

    /**
     * Switches to the waiting screen 13, which moves to the given screen after delay frames.
     */
    public final void scheduleScreen(int screen, int delay) {
        setScreen(13);
        // Set after setScreen(13) returns; setScreen does not read them.
        pendingScreen = screen;
        pendingDelay = delay;
        stateTimestamp = GameCanvas2.frameCount;
    }

    /**
     * Opens screen 14 with screen 3 as its target and no delay, so screen 3 follows once the
     * camera pan settles.
     */
    public final void startTimedScreen(int screen, int delay) {
        setScreen(14);
        pendingScreen = 3;
        pendingDelay = 0;
        stateTimestamp = GameCanvas2.frameCount;
    }

    /**
     * point holds x, y and layer, as stored for each spawn point.
     */
    public final void placeBattlers(int[] point) {
        playerBattler.place(point[0], point[1], false, point[2]);
        playerBattler.setState(12);
        // The partner is placed only when tryClaim(false) returns true.
        if (partnerBattler.tryClaim(false)) {
            partnerBattler.place(point[0], point[1], false, point[2]);
            partnerBattler.setState(12);
        }
    }

    /**
     * Runs the effect for action. Returns true for quake, bonus, hit and refill; update stores
     * that result in partnerActionFlag, which flashes the partner's icon.
     */
    public final boolean handleBattleEvent(Battler b, int action) {
        boolean redraw = false;
        // Actions below 20 are moved up by 20, so 0 to 6 name the same effects as 20 to 26.
        // Example: 4 becomes 24, a quake.
        if (action < 20) {
            action += 20;
        }
        switch (action) {
        case 20:
        case 24:
            // A quake lasts 25 frames and at once takes 10 hp from each active kind-1 object.
            quakeFlag = true;
            flagStartTime = GameCanvas2.frameCount;
            redraw = true;
            flagDuration = 25;
            if (GameCanvas.sfxEnabled) {
                GameCanvas.vibrate(2000);
            }
            for (Battler other = Battler.head; other != null; other = other.next) {
                if (other.onScreen && other.kind == 1) {
                    other.hp -= 10;
                    if (other.hp <= 0) {
                        other.setState(3);
                    }
                }
            }
            break;
        case 21: { // fires in all 8 directions
            // The burst uses step 3 of the battler's route for damage and range; variant,
            // direction and both values are put back afterwards.
            int prevFrame = b.variant;
            int prevFacing = b.dir;
            b.variant = 3;
            b.damage = Battler.frameTable[b.unitClass][b.variant][0];
            b.maxTravel = Battler.frameTable[b.unitClass][b.variant][1] << 5;
            if (GameCanvas.sfxEnabled) {
                GameCanvas.vibrate(700);
            }
            for (int i = 0; i < 8; i++) {
                b.dir = i;
                // Each new object is created while dir holds one of the eight directions.
                new Battler(106, badGuyFrames4, b);
            }
            b.dir = prevFacing;
            b.variant = prevFrame;
            b.damage = Battler.frameTable[b.unitClass][b.variant][0];
            b.maxTravel = Battler.frameTable[b.unitClass][b.variant][1] << 5;
            break;
        }
        case 22:
            bonusFlag = true;
            // Saves both players' hp; update puts it back every frame for 50 frames.
            playerBattler.hpSaved = playerBattler.hp;
            partnerBattler.hpSaved = partnerBattler.hp;
            flagStartTime = GameCanvas2.frameCount;
            redraw = true;
            flagDuration = 50;
            break;
        case 23:
            hitFlag = true;
            flagStartTime = GameCanvas2.frameCount;
            redraw = true;
            flagDuration = 50;
            break;
        case 25: { // spawns child objects in all 8 directions
            int prevFrame = b.variant;
            int prevFacing = b.dir;
            b.variant = 3;
            b.damage = Battler.frameTable[b.unitClass][b.variant][0];
            b.maxTravel = Battler.frameTable[b.unitClass][b.variant][1] << 5;
            // This burst also uses the step's piece count, and it creates objects of the battler's
            // childType.
            b.pieces = Battler.frameTable[b.unitClass][b.variant][2];
            if (GameCanvas.sfxEnabled) {
                GameCanvas.vibrate(700);
            }
            for (int i = 0; i < 8; i++) {
                b.dir = i;
                new Battler(b.childType, ammoImages, b);
            }
            b.dir = prevFacing;
            b.variant = prevFrame;
            b.damage = Battler.frameTable[b.unitClass][b.variant][0];
            b.maxTravel = Battler.frameTable[b.unitClass][b.variant][1] << 5;
            b.pieces = Battler.frameTable[b.unitClass][b.variant][2];
            break;
        }
        case 26: // refill health
            // Both players go to full hp at once, with no timer.
            playerBattler.hp = playerBattler.maxHp;
            partnerBattler.hp = partnerBattler.maxHp;
            redraw = true;
            break;
        default:
            break;
        }
        return redraw;
    }
}
