/*
 * Implements every object on a battle map as a Battler whose type number selects its tables,
 * behaviour and drawing: types 0–19 hunt and shoot, 500–505 steer toward an aim point and fire
 * volleys, 20–69 are pickups, triggers and breakables, 96–99 are one-shot effects, and 100–122 are
 * shots. Every constructor call appends the new battler to one static doubly linked list from head
 * to tail, which findBlocking and findNearest scan, and battlers that end are queued in the static
 * corpses vector. Each tick, update dispatches by type: most of types 0–19 target and steer before
 * think, types 500–505 steer and then run moveStep, and shots share one movement and hit routine.
 * setState is the one place states change; it also picks the animation sequence and runs entry
 * actions such as firing. The static campaign must be set before any battler is built, and
 * positions are kept in 8-bit fixed point px, py, with pixel tileX, tileY and 32-pixel cells
 * derived from them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Battler {
    /**
     * Ends of the single list that holds every constructed battler. link appends at the tail, so a
     * walk from head visits battlers in creation order; findBlocking and findNearest both walk it
     * from head.
     */
    public static Battler head;
    public static Battler tail;
    /**
     * Neighbours in that list. unlink splices a battler out through these links and moves head or
     * tail when needed.
     */
    public Battler prev;
    public Battler next;
    /**
     * Must be set before any battler is built, because configure, applyType and setState read
     * frames, flags and the playerBattler and partnerBattler fields from it.
     */
    public static CampaignScreen campaign;
    /**
     * Sent as the argument of event 0 when this battler is a kind 5 pickup that a moving battler
     * touches. configure sets it and groupId to -1 after applyType, so any other value is assigned
     * after construction.
     */
    public int id;
    public int groupId;
    /**
     * True while the sprite's extent overlaps the view that starts at cameraX, cameraY and is 240
     * pixels wide and campaign.viewHeight tall. findBlocking only pairs battlers whose onScreen
     * flags are equal, so a battler outside the view does not collide with visible ones.
     */
    public boolean onScreen;
    /**
     * When set, the end of update stops deriving tileX, tileY, the cell and onScreen from px and
     * py. Static markers set it at creation, and state 10 sets it for types 500–505; moveStep
     * clears it again when the leaving effect has finished.
     */
    public boolean finished;
    public int type = -1;
    /**
     * Per-battler tallies. shots counts volleys fired on entering state 2, hits counts shots owned
     * by this battler that struck something, and victories counts kills by those shots or by
     * walking into kind 1 battlers.
     */
    public int shots = 0;
    public int hits = 0;
    public int victories = 0;
    /**
     * Global counters. loadCount rises for each battler of types 500–505 built or restored;
     * nestedCount rises for types 0–19 and falls when one ends or its spawn is cancelled;
     * creationCount tracks shots of types 44, 100–106 and 120–122; liveCount tracks pickups,
     * markers, breakables and effects.
     */
    public static int loadCount = 0;
    public static int nestedCount = 0;
    public static int creationCount = 0;
    public static int liveCount = 0;
    /**
     * Collision class used by findBlocking and the hit rules. applyType gives 0 to types 500–505,
     * 1 to types 0–19, 2 to types 44 and 100–106, 3 to types 120–122, 4 to effects 96–99 and type
     * 40, 5 to types 20–26, 29, 30, 35, 36 and 64–69, 6 to types 62 and 63, 7 to types 41 and 42,
     * and 8 to type 43.
     */
    public int kind = -1;
    /**
     * Current state, changed through setState so that curSeq and the entry actions follow. Values
     * in use: 0 uses the idle sequence, 1 and 5 the move sequence, 2 the attack sequence, 3 ends
     * the battler, 7 uses a special charge, 10, 11 and 12 are handled by moveStep for types
     * 500–505, 98 plays an effect and 99 is dead.
     */
    public int state = -1;
    /**
     * Set by setState(99), and for types 500–505 also on entering state 3; any other state change
     * clears it. paint draws nothing while it is set.
     */
    public boolean dead;
    /**
     * Set when a battler of types 500–505 enters state 3, or by restore when the saved lives count
     * is negative. State 12, tryClaim(true) and the restart in moveStep clear it.
     */
    public boolean removed;
    /**
     * findBlocking only reports battlers that have this set. Effects, types 30 and 40, and shots
     * of types 100–106 and 122 clear it, so they never stop or hit anything themselves.
     */
    private boolean blocking = true;
    public boolean changesLayer = true;
    public boolean wide;
    /**
     * Gates attacking: steer and the branch for types 17 and 18 only test the line of fire, and
     * switch to state 2, when this is set.
     */
    private boolean wantsAttack;
    /**
     * Sprite sheet. Directional types index it as dir * seqLen + sequence entry, so it holds one
     * row of seqLen frames per direction; the other types index it by sequence entry alone.
     */
    private Sprite[] frames;
    // positions in 8-bit fixed point
    public int px;
    public int py;
    /**
     * Position before the current movement step, restored when the step runs into a battler or
     * wall.
     */
    private int prevPx;
    private int prevPy;
    // positions in pixels
    public int tileX;
    public int tileY;
    // positions in 32-pixel map cells
    private int cellX;
    private int cellY;
    /**
     * Height level for collision. Kind 0 and kind 2 battlers only collide with battlers on the
     * same layer, and findNearest only picks candidates on this layer.
     */
    public int layer;
    /**
     * Size of the first sprite, or -1 when no frame set was given. halfW and halfH are half of it,
     * and because tileX, tileY is the sprite centre, the sprite's left edge is tileX - halfW.
     */
    private int frameW = -1;
    private int frameH = -1;
    public int halfW = -1;
    public int halfH = -1;
    /**
     * Fixed-point copies of the half size and the box, refreshed at the end of applyType and read
     * by checkSight's ray tests against px and py.
     */
    private int halfWFp = -1;
    private int halfHFp = -1;
    /**
     * Pixel position of the view's top-left corner, shared by all battlers for paint and the
     * onScreen tests.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Facing from 0 to 7, clockwise from up: 0 decreases py, 2 increases px, 4 increases py, 6
     * decreases px, and odd values are the diagonals between. Type 35 keeps -1, and partnerBattler
     * holds -1 after a re-aim until steering picks a direction.
     */
    public int dir;
    /**
     * Position in curSeq for most types, or directly in the sheet for effects; wrapped by
     * frameCount.
     */
    private int frameIdx;
    private int frameCount = 1;
    /**
     * Ticks between frame advances. waitDelay is the minimum tick gap between shots that setState
     * checks on entering state 2, and how long moveStep and think hold state 2 before idling.
     */
    private int animDelay = 4;
    private int waitDelay = 4;
    /**
     * Frames per direction row in the sheet. Zero makes paint ignore dir, so every facing shares
     * the same frames.
     */
    private int seqLen = 6;
    private byte[] idleSeq;
    private byte[] attackSeq;
    private byte[] moveSeq;
    /**
     * Frames given to the effect battler created when this one ends or its spawn is cancelled;
     * null means no effect is made.
     */
    private Sprite[] effectFrames;
    private byte[] curSeq;
    /**
     * GameCanvas2.frameCount at the last frame advance or timed action, while stateTick marks the
     * last state change or shot. Both are compared by subtraction with the global frame count, so
     * durations are counted in ticks; a type 35 spawner also uses animTick as its spawn timer.
     */
    private int animTick;
    private int stateTick;
    /**
     * pursuit and idleStart let partnerBattler leave 50 ticks after playerBattler has left, once
     * the battle is over.
     */
    private boolean pursuit;
    private int idleStart;
    /**
     * For shots, the battler that fired them: it gets the hit, score and kill credit, and the shot
     * ends when it is in state 3. For types 500–505, 19 and 35 it holds the effect battler that
     * moveStep, think or the spawner waits on.
     */
    public Battler target;
    /**
     * Collision box in pixels relative to the sprite's top-left corner; the box's left edge in
     * world pixels is tileX - halfW + boxX.
     */
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    private int boxXFp;
    private int boxYFp;
    private int boxWFp;
    private int boxHFp;
    /**
     * Step per tick in fixed point, so 1280 is 5 pixels. speedInt is the whole-pixel part used by
     * the tile probes in steering, and halfSpeed, derived once in configure, is the half step used
     * for look-ahead and knockback.
     */
    private int speedFp;
    private int halfSpeed;
    private int speedInt;
    /**
     * Vertical bob of type 122: swayStep is added to py and to swayAcc each tick and flips sign
     * when swayAcc reaches half of swayRange.
     */
    private int swayAcc;
    private int swayStep = 1;
    private int swayRange = 1;
    /**
     * lastTileX and lastTileY are the pixel position when travel was last counted. travelX and
     * travelY add up the pixels moved per axis, and a shot ends once either reaches maxTravel.
     */
    private int lastTileX = -1;
    private int lastTileY = -1;
    private int travelX = -1;
    private int travelY = -1;
    /**
     * Battler being chased or aimed at. goalX, goalY and goalDir hold its position and facing at
     * the last re-aim, so a later move or turn can trigger a new one.
     */
    public Battler goal;
    private int goalX = -1;
    private int goalY = -1;
    private int goalDir = -1;
    private boolean armed;
    private int armedAt;
    /**
     * Fixed-point point that steering moves toward, set by updateAim; -1 until the first aim.
     */
    public int aimX = -1;
    public int aimY = -1;
    /**
     * Tick of the last re-aim toward playerBattler; such re-aims happen at most once every 12
     * ticks unless the battle has ended.
     */
    private int lastRepath = -1;
    /**
     * Set per battler at construction, before the constructor body runs. Any change to
     * sightRange must also update sightRangeFp, which checkSight uses.
     */
    private int sightRange = GameCanvas2.clampPositive(80);
    private int sightRangeFp = sightRange << 8;
    /**
     * Event this battler sends through campaign.handleEvent when it ends or a counter meets its
     * limit. eventType is the event number, eventB if set or else eventA its value, and eventArgA
     * and eventArgB its extra arguments; events 1 to 4 also use eventArgA and eventArgB as
     * replacement tile values.
     */
    public int eventType = -1;
    public int eventArgA = -1;
    public int eventArgB = -1;
    public int eventA;
    public int eventB;
    /**
     * Spawner setup for type 35: spawnKind is the type it creates, maxSpawn the total or -1 for no
     * limit, spawnGap the ticks between spawns and spawned the count so far. Type 4 reuses
     * spawnGap to hand its thrown battler a frame delay.
     */
    public int spawnKind = -1;
    public int maxSpawn = -1;
    private int spawned = -1;
    public int spawnGap = -1;
    private boolean spawning;
    /**
     * Meaning depends on type: a type 35 spawner keeps its spawns in children, type 63 starts
     * losing hp, and a type 65 pickup grants a life instead of gold.
     */
    public boolean ownsSlots;
    /**
     * Owned battlers: a type 35 spawner's spawns, or the two trailing pieces of a type 101 shot.
     * Event 8 ends all of them along with the owner.
     */
    public Battler[] children;
    /**
     * Extra ticks a spawner of type 19 units waits after the last one is gone, counted up to 5.
     */
    private int spawnWait;
    public static int[][] spawnPoints;
    public static String[] spriteLabels;
    /**
     * Static tables shared by all battlers, indexed by type for types 0–19 and by type - 500 for
     * types 500–505. levelData[t][column][levelIdx] holds speed in column 1 and hp in column 4,
     * with the unit class in [5][0] and the frame delay in [6][0].
     */
    public static byte[][] boxBytes;
    public static int[][] stats;
    public static byte[][][] animSets;
    public static byte[][] moveSeqs;
    public static String[] spriteNames;
    public static byte[][] boxDefs;
    public static int[][][] levelData;
    /**
     * seqData[t] holds the idle and attack sequences of type 500 + t, moveData[t] its move
     * sequence and specialActions[t][0] its special action.
     */
    public static byte[][][] seqData;
    public static byte[][] moveData;
    public static byte[][] specialActions;
    /**
     * Uses of the special action left. It starts at 3, and pickups of type 67 add one up to 6.
     */
    public int charges = 3;
    public int specialAction = 3;
    public int specialIcon;
    public int hp;
    /**
     * Copy of hp taken for playerBattler and partnerBattler when a type 19 battler dies.
     */
    public int hpSaved;
    public int maxHp;
    public int gold = 0;
    public int score;
    /**
     * Extra lives. Entering state 3 takes one; below zero the battler stays removed, and
     * playerBattler then switches to screen 10.
     */
    public int lives = 2;
    /**
     * Row in levelData's per-level columns; applyLevel clamps it to the last row.
     */
    public int levelIdx;
    /**
     * Row of frameTable and flags for this battler's shots; shots of types 101 and 105 copy it
     * from the owner.
     */
    public int unitClass;
    /**
     * Type created when firing: 100 + unitClass for types 500–505 and 120 for most enemy types.
     */
    public int childType;
    private Sprite[] childFrames;
    /**
     * Column of frameTable, raised by type 69 pickups up to 3; shots copy it from the owner.
     */
    public int variant;
    public int damage;
    /**
     * Set for shots when flags[unitClass][0] is 1. Such a shot is not ended by the kind 1 or kind
     * 3 battlers it hits, damages each kind 1 battler at most once in a row, and leaves its effect
     * at each hit.
     */
    private boolean hasFlag;
    public Battler lastHit;
    /**
     * Shots per volley, from frameTable column 2.
     */
    public int pieces;
    /**
     * Pixels a shot may travel along either axis. Table ranges are in 32-pixel cells, so a range
     * of 3 gives 96.
     */
    public int maxTravel = 3;
    public static String baseName;
    /**
     * flags[unitClass][0] marks piercing shots. frameTable[unitClass][variant] holds damage, range
     * in cells, pieces per volley and the shot's frame index, in that order.
     */
    public static byte[][] flags;
    public static byte[][][] frameTable;
    /** The unit classes whose damage in frameTable has been multiplied for a preacher. */
    public static boolean[] preacherScaled;
    /**
     * Amounts a pickup grants: gold added to campaign.goldBudget for type 65, hp for type 66.
     */
    public int goldBonus;
    public int healAmount;
    /**
     * Counter used by events 14, 15, 20 and 21 and by type 42: 14 and 15 add or subtract their
     * argument, 20 resets it to startValue, 21 flips toggle, and meeting limit emits the event.
     */
    public short counter;
    public short limit;
    public short startValue;
    public short toggle;
    /**
     * Value type 41 passes along as its event argument when a shot hits it.
     */
    public int effectArg;
    /**
     * Set on kinds 6 and 7 when a shot hits them; types 41 and 42 act on it in update and clear
     * it.
     */
    private boolean attackReady;
    /**
     * Pixel start point for shots fired through the private constructor; -1 means start at the
     * owner. Volleys of types 500–505 also leave their last offset point in the firing battler's
     * own fields.
     */
    private int spawnX = -1;
    private int spawnY = -1;
    /**
     * For types 500–505 in state 11: false while the death effect plays, true once the restart has
     * been scheduled.
     */
    private boolean waitFlag = true;
    /**
     * Pixel offsets between the copies paint draws for type 105, pointing back against its
     * direction.
     */
    private int offsetDx = 0;
    private int offsetDy = 0;
    public Battler nextInPass;
    /**
     * Facing at the start of update; steering falls back to it when no rule picks a new direction.
     */
    private int savedDir = -1;
    /**
     * Battlers that have ended, appended by recordCorpse. Creating an effect of types 96–99 also
     * appends its owner, apart from the excepted owners in applyType.
     */
    public static Vector corpses = new Vector();
    /**
     * Set by the first removal event, so later removal events only queue the battler again,
     * without a second effect, event or liveCount change.
     */
    private boolean removalSent = false;

    /**
     * Builds and links a battler of the given type. owner supplies start position, layer, facing
     * and inherited stats for most types, and frameSet is replaced for types 0–19 and 500–505.
     */
    public Battler(int type, Sprite[] frameSet, Battler owner) {
        configure(type, frameSet, owner);
    }

    /**
     * Shot constructor used by volleys. spawnX and spawnY must be set before configure, because
     * applyType reads them as the pixel start point for shot types 100–105.
     */
    private Battler(int type, Sprite[] frameSet, Battler owner, int spawnX, int spawnY, int spawnLayer) {
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        configure(type, frameSet, owner);
    }

    /**
     * Shared setup for both constructors: choose frames, link into the list, apply the type's
     * tables, then derive the pixel position and onScreen.
     */
    private void configure(int typeId, Sprite[] frameSet, Battler owner) {
        // Runs while type is still -1, so it only marks the battler dead and hidden; the setState
        // that applyType calls later clears dead again, and a type whose case never calls setState
        // stays dead.
        setState(99);
        type = typeId;
        if (typeId >= 500 && typeId <= 505) {
            // Types 500–505 load their sheet from the resource file and cut it into frames of the
            // size in campaign.charFrameSizes; the file is opened and closed around the load.
            GameCanvas2.openResourceFile("/res_1.bin");
            frameSet = new Sprite(spriteNames[typeId - 500]).split(campaign.charFrameSizes[typeId - 500][0], campaign.charFrameSizes[typeId - 500][1]);
            GameCanvas2.closeResourceFile(true);
        } else if (typeId >= 0 && typeId <= 19) {
            // Types 0–19 always use the campaign's preloaded frames, whatever frameSet was passed.
            frameSet = campaign.levelFrames[typeId];
        }
        // With no frame set the size fields keep -1, which later box and draw math then uses as
        // is.
        if (frameSet != null) {
            frames = frameSet;
            frameW = frames[0].width;
            frameH = frames[0].height;
            halfW = frameW >> 1;
            halfH = frameH >> 1;
        }
        frameIdx = 0;
        // Linking before applyType puts this battler ahead of any battler applyType itself
        // creates, such as the explosion for a cancelled spawn or the trailing pieces of type 101.
        link(this);
        applyType(owner);
        // Derived after applyType because that is where speedFp is set; it is not refreshed when
        // the speed changes later, as in type 3's charge or applyLevel.
        halfSpeed = speedFp >> 1;
        id = -1;
        groupId = -1;
        // Pixel position from fixed point, then the same view test update uses. With cameraX 0, a
        // battler at tileX 250 with halfW 16 gives 250 - 16 = 234, which is at most 240, so it
        // counts as on screen.
        tileX = px >> 8;
        tileY = py >> 8;
        if (tileX + halfW >= cameraX && tileY + halfH >= cameraY && tileX - halfW <= cameraX + 240 && tileY - halfH <= cameraY + campaign.viewHeight) {
            onScreen = true;
            return;
        }
        onScreen = false;
    }

    /**
     * Writes eight ints in the order type, levelIdx, variant, hp, lives, score, gold, charges and
     * returns the same values; load and restore read that order back.
     */
    public final int[] save(DataOutputStream stream) throws IOException {
        int[] values = new int[8];
        stream.writeInt(values[0] = type);
        stream.writeInt(values[1] = levelIdx);
        stream.writeInt(values[2] = variant);
        stream.writeInt(values[3] = hp);
        stream.writeInt(values[4] = lives);
        stream.writeInt(values[5] = score);
        stream.writeInt(values[6] = gold);
        stream.writeInt(values[7] = charges);
        return values;
    }

    /**
     * Reads the eight ints written by save into an array in the same order, ready for restore.
     */
    public static int[] load(DataInputStream stream) throws IOException {
        int[] values;
        (values = new int[8])[0] = stream.readInt();
        values[1] = stream.readInt();
        values[2] = stream.readInt();
        values[3] = stream.readInt();
        values[4] = stream.readInt();
        values[5] = stream.readInt();
        values[6] = stream.readInt();
        values[7] = stream.readInt();
        return values;
    }

    /**
     * Valid only for types 500–505, since every table is indexed by type - 500. hp and maxHp
     * come from the level table first, then hp is overwritten by the saved value, so maxHp
     * keeps the level's full value.
     */
    public final void restore(int[] values) {
        type = values[0];
        levelIdx = values[1];
        maxHp = hp = levelData[type - 500][4][levelIdx];
        speedFp = levelData[type - 500][1][levelIdx];
        speedInt = speedFp >> 8;
        variant = values[2];
        damage = frameTable[unitClass][variant][0];
        maxTravel = frameTable[unitClass][variant][1] << 5;
        pieces = frameTable[unitClass][variant][2];
        hp = values[3];
        lives = values[4];
        score = values[5];
        gold = values[6];
        charges = values[7];
        boxX = boxDefs[type - 500][0];
        boxY = boxDefs[type - 500][1];
        boxW = boxDefs[type - 500][2];
        boxH = boxDefs[type - 500][3];
        // Fixed start point: 20480 and 30720 are 80 and 120 pixels.
        dir = 2;
        px = 20480;
        py = 30720;
        animDelay = levelData[type - 500][6][0];
        wantsAttack = true;
        unitClass = levelData[type - 500][5][0];
        childType = 100 + unitClass;
        specialAction = specialActions[type - 500][0];
        // specialAction 0–6 maps to specialIcon 1, 3, 4, 5, 7, 10 and 17; any other action leaves
        // specialIcon unchanged.
        switch (specialAction) {
            case 0:
                specialIcon = 1;
                break;
            case 1:
                specialIcon = 3;
                break;
            case 2:
                specialIcon = 4;
                break;
            case 3:
                specialIcon = 5;
                break;
            case 4:
                specialIcon = 7;
                break;
            case 5:
                specialIcon = 10;
                break;
            case 6:
                specialIcon = 17;
                break;
            default:
                break;
        }
        kind = 0;
        loadCount++;
        idleSeq = seqData[type - 500][0];
        attackSeq = seqData[type - 500][1];
        moveSeq = moveData[type - 500];
        // A saved negative lives count restores the battler as already gone: state 11, dead and
        // removed, with hp -1.
        if (lives < 0) {
            setState(11);
            removed = true;
            dead = true;
            onScreen = false;
            hp = -1;
            return;
        }
        // Any battler saved with lives left starts idle.
        setState(0);
    }

    /**
     * Sets speed, box, sequences, stats and kind for the type. Table columns for types 0–19:
     * stats[t][0] speed in fixed point, [2] hit points, [4] damage, [5]
     * range in 32-pixel cells, [6] animation delay, [7] delay between shots. boxBytes and boxDefs
     * give the collision box as x, y, width and height from the sprite's top-left corner.
     */
    private void applyType(Battler owner) {
        // Each case fills speed, box, sequences, stats and kind for one family of types. The enemy
        // cases start at the owner and end by checking for an overlapping battler before they
        // start moving.
        switch (type) {
            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 18:
                speedFp = stats[type][0];
                speedInt = speedFp >> 8;
                boxX = boxBytes[type][0];
                boxY = boxBytes[type][1];
                boxW = boxBytes[type][2];
                boxH = boxBytes[type][3];
                // Starts at the owner's point and layer; for units created by a type 35 spawner
                // that is the spawner's own spot.
                px = owner.px;
                py = owner.py;
                layer = owner.layer;
                idleSeq = animSets[type][0];
                attackSeq = animSets[type][1];
                moveSeq = moveSeqs[type];
                seqLen = moveSeq.length;
                // A negative owner facing, as a spawner has, gives a random direction.
                dir = owner.dir < 0 ? GameCanvas2.randomEight(8) : owner.dir;
                hp = stats[type][2];
                damage = stats[type][4];
                // Range in cells becomes pixels: 3 cells give 3 << 5 = 96.
                maxTravel = stats[type][5] << 5;
                // Type 18 sees exactly as far as it shoots.
                if (type == 18) {
                    sightRange = maxTravel;
                    sightRangeFp = sightRange << 8;
                }
                childType = 120;
                // Types 6 and 7 shoot with the third bad-guy frame set, type 10 with the second,
                // and the rest with the first.
                if (type != 6 && type != 7) {
                    if (type == 10) {
                        childFrames = campaign.badGuyFrames1;
                    } else {
                        childFrames = campaign.badGuyFrames0;
                    }
                } else {
                    childFrames = campaign.badGuyFrames2;
                }
                animDelay = stats[type][6];
                waitDelay = stats[type][7];
                kind = 1;
                wantsAttack = true;
                // Counted before the overlap check; a cancelled spawn subtracts it again.
                nestedCount++;
                score = 80;
                effectFrames = campaign.explosionFrames;
                // A spawn overlapping a blocking battler is cancelled at once: an explosion effect
                // is made at its place and the battler goes straight to state 99 without ever
                // moving.
                if (findHit() != null) {
                    new Battler(99, effectFrames, this);
                    nestedCount--;
                    setState(99);
                    break;
                }
                // Starts moving; setState(1) selects moveSeq.
                setState(1);
                break;
            case 1:
            case 11:
            case 12:
            case 13:
            case 16:
                speedFp = stats[type][0];
                speedInt = speedFp >> 8;
                boxX = boxBytes[type][0];
                boxY = boxBytes[type][1];
                boxW = boxBytes[type][2];
                boxH = boxBytes[type][3];
                score = 60;
                px = owner.px;
                py = owner.py;
                layer = owner.layer;
                idleSeq = animSets[type][0];
                attackSeq = animSets[type][1];
                moveSeq = moveSeqs[type];
                seqLen = moveSeqs[type].length;
                dir = owner.dir < 0 ? GameCanvas2.randomEight(8) : owner.dir;
                // A table hp of 0 or less becomes -1, which player shots treat as a battler they
                // cannot damage.
                hp = stats[type][2] > 0 ? stats[type][2] : -1;
                damage = stats[type][4];
                maxTravel = stats[type][5] << 5;
                animDelay = stats[type][6];
                waitDelay = stats[type][7];
                kind = 1;
                nestedCount++;
                effectFrames = campaign.specialIcons;
                if (findHit() != null) {
                    new Battler(99, effectFrames, this);
                    nestedCount--;
                    setState(99);
                    break;
                }
                setState(1);
                break;
            case 2:
            case 17:
                speedFp = stats[type][0];
                speedInt = speedFp >> 8;
                boxX = boxBytes[type][0];
                boxY = boxBytes[type][1];
                boxW = boxBytes[type][2];
                boxH = boxBytes[type][3];
                score = 70;
                px = owner.px;
                py = owner.py;
                layer = owner.layer;
                idleSeq = animSets[type][0];
                attackSeq = animSets[type][1];
                moveSeq = moveSeqs[type];
                // seqLen 0 makes paint draw curSeq frames without a direction row.
                seqLen = 0;
                dir = owner.dir < 0 ? GameCanvas2.randomEight(8) : owner.dir;
                hp = stats[type][2];
                damage = stats[type][4];
                maxTravel = stats[type][5] << 5;
                // Sight reaches as far as the shots.
                sightRange = maxTravel;
                sightRangeFp = sightRange << 8;
                childType = 120;
                if (type == 2) {
                    childFrames = campaign.badGuyFrames1;
                } else {
                    childFrames = campaign.badGuyFrames0;
                }
                animDelay = stats[type][6];
                waitDelay = stats[type][7];
                kind = 1;
                nestedCount++;
                effectFrames = campaign.explosionFrames;
                wantsAttack = true;
                if (findHit() != null) {
                    new Battler(99, effectFrames, this);
                    nestedCount--;
                    setState(99);
                    break;
                }
                setState(1);
                break;
            case 3:
                speedFp = stats[type][0];
                speedInt = speedFp >> 8;
                boxX = boxBytes[3][0];
                boxY = boxBytes[3][1];
                boxW = boxBytes[3][2];
                boxH = boxBytes[3][3];
                score = 80;
                px = owner.px;
                py = owner.py;
                layer = owner.layer;
                idleSeq = animSets[3][0];
                attackSeq = animSets[3][1];
                moveSeq = moveSeqs[3];
                // The sheet holds eight direction rows, so a row is an eighth of it: 48 frames
                // give rows of 6.
                seqLen = frames.length / 8;
                dir = owner.dir < 0 ? GameCanvas2.randomEight(8) : owner.dir;
                hp = stats[3][2];
                damage = stats[type][4];
                maxTravel = stats[type][5] << 5;
                animDelay = stats[type][6];
                waitDelay = stats[type][7];
                kind = 1;
                nestedCount++;
                effectFrames = campaign.explosionFrames;
                wantsAttack = true;
                if (findHit() != null) {
                    new Battler(99, effectFrames, this);
                    nestedCount--;
                    setState(99);
                    break;
                }
                setState(1);
                break;
            case 4: {
                speedFp = stats[type][0];
                speedInt = speedFp >> 8;
                boxX = boxBytes[4][0];
                boxY = boxBytes[4][1];
                boxW = boxBytes[4][2];
                boxH = boxBytes[4][3];
                score = 70;
                px = owner.px;
                py = owner.py;
                layer = owner.layer;
                idleSeq = animSets[4][0];
                attackSeq = animSets[4][1];
                moveSeq = moveSeqs[4];
                seqLen = 0;
                dir = owner.dir < 0 ? GameCanvas2.randomEight(8) : owner.dir;
                hp = stats[4][2];
                damage = stats[type][4];
                // Takes the owner's range rather than the table's.
                maxTravel = owner.maxTravel;
                animDelay = stats[type][6];
                waitDelay = stats[type][7];
                kind = 1;
                nestedCount++;
                effectFrames = campaign.explosionFrames;
                wantsAttack = true;
                if (findHit() != null) {
                    new Battler(99, effectFrames, this);
                    nestedCount--;
                    setState(99);
                    break;
                }
                setState(1);
                // Sway values for the battler this type throws, read by type 122 from its owner
                // when it is built. swayRange is set in pixels here and moved to fixed point
                // below.
                swayRange = GameCanvas2.clampPositive(64);
                // steps is how many ticks the flight lasts. The sway bounds and the pace of the
                // child type 122 (spawnGap becomes its animDelay) derive from it, so steps is kept
                // at least 1 for the divisions below. These lines run only when the spawn was not
                // cancelled.
                int steps = GameCanvas2.clampPositive((maxTravel + (dir == 4 ? swayRange >> 1 : dir == 0 ? -(swayRange >> 2) : 0)) / GameCanvas2.clampPositive(3));
                swayRange <<= 8;
                // The step spreads 64 pixels over the flight: with 42 steps, 64 / 42 is 1, so 256
                // in fixed point, made negative so the thrown battler rises first.
                swayStep = -GameCanvas2.clampPositive(64 / steps << 8);
                // Spreads the thrown battler's frames over the flight: with 42 steps and an
                // 8-frame attack sequence, 42 / 6 gives a frame delay of 7. The attack sequence
                // must be longer than 2 frames.
                spawnGap = steps / (attackSeq.length - 2);
                break;
            }
            case 14:
            case 15:
                speedFp = stats[type][0];
                speedInt = speedFp >> 8;
                boxX = boxBytes[type][0];
                boxY = boxBytes[type][1];
                boxW = boxBytes[type][2];
                boxH = boxBytes[type][3];
                score = 70;
                px = owner.px;
                py = owner.py;
                layer = owner.layer;
                idleSeq = animSets[type][0];
                attackSeq = animSets[type][1];
                moveSeq = moveSeqs[type];
                seqLen = moveSeqs[type].length;
                dir = owner.dir < 0 ? GameCanvas2.randomEight(8) : owner.dir;
                hp = stats[type][2];
                damage = stats[type][4];
                maxTravel = stats[type][5] << 5;
                childType = 120;
                // Types 14 and 15 shoot with a single ammo image.
                childFrames = new Sprite[]{campaign.ammoImages[16]};
                animDelay = stats[type][6];
                waitDelay = stats[type][7];
                kind = 1;
                nestedCount++;
                effectFrames = campaign.specialIcons;
                wantsAttack = true;
                if (findHit() != null) {
                    new Battler(99, effectFrames, this);
                    nestedCount--;
                    setState(99);
                    break;
                }
                setState(1);
                break;
            case 19:
                // Type 19 never moves; its attacks come from think.
                speedInt = 0;
                speedFp = 0;
                boxX = boxBytes[type][0];
                boxY = boxBytes[type][1];
                boxW = boxBytes[type][2];
                boxH = boxBytes[type][3];
                px = owner.px;
                py = owner.py;
                layer = owner.layer;
                idleSeq = animSets[type][0];
                attackSeq = animSets[type][1];
                moveSeq = moveSeqs[type];
                seqLen = 0;
                dir = owner.dir < 0 ? GameCanvas2.randomEight(8) : owner.dir;
                // Type 19 gets 20 times the table's hp (shifted by 2, then times 5), so 10
                // becomes 200. It starts idle, not moving.
                hp = (stats[type][2] << 2) * 5;
                damage = stats[type][4];
                maxTravel = stats[type][5] << 5;
                childType = 120;
                animDelay = stats[type][6];
                waitDelay = stats[type][7];
                kind = 1;
                wantsAttack = true;
                nestedCount++;
                // Worth ten times a type 0 enemy's 80.
                score = 800;
                effectFrames = campaign.explosionFrames;
                if (findHit() != null) {
                    new Battler(99, effectFrames, this);
                    nestedCount--;
                    setState(99);
                    break;
                }
                setState(0);
                break;
            // Pickups and triggers: no movement and a box centred at half the sprite size, so a 32
            // by 32 sprite gets a 16 by 16 box at offset 8, 8. px and py stay 0 until place puts
            // them on the map.
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 36:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
                speedInt = 0;
                speedFp = 0;
                boxX = halfW >> 1;
                boxY = halfH >> 1;
                boxW = halfW;
                boxH = halfH;
                dir = 0;
                seqLen = 0;
                score = 50;
                px = 0;
                py = 0;
                setState(0);
                damage = 0;
                hp = 0;
                kind = 5;
                liveCount++;
                break;
            // Invisible 16 by 16 trigger with no frames. finished keeps update from moving it, and
            // paint draws nothing.
            case 29:
                finished = true;
                frames = null;
                frameW = 16;
                frameH = 16;
                halfW = frameW >> 1;
                halfH = frameH >> 1;
                speedInt = 0;
                speedFp = 0;
                boxX = 0;
                boxY = 0;
                boxW = 16;
                boxH = 16;
                dir = 0;
                seqLen = 0;
                setState(0);
                damage = 0;
                hp = 0;
                kind = 5;
                liveCount++;
                break;
            // Invisible 32 by 32 zone that does not block and takes one hit point.
            case 30:
                finished = true;
                frames = null;
                frameW = GameCanvas2.clampPositive(32);
                frameH = GameCanvas2.clampPositive(32);
                halfW = frameW >> 1;
                halfH = frameH >> 1;
                speedInt = 0;
                speedFp = 0;
                boxX = 0;
                boxY = 0;
                boxW = 32;
                boxH = 32;
                dir = 0;
                seqLen = 0;
                px = 0;
                py = 0;
                setState(0);
                damage = 0;
                hp = 1;
                kind = 5;
                blocking = false;
                liveCount++;
                break;
            // Spawner. Its zero box means findBlocking never matches it, and dir -1 makes its
            // spawns face a random direction; finished keeps it fixed.
            case 35:
                finished = true;
                animTick = 0;
                spawned = 0;
                liveCount++;
                setState(0);
                kind = 5;
                boxX = 0;
                boxY = 0;
                boxW = 0;
                boxH = 0;
                dir = -1;
                break;
            // Non-blocking 16 by 16 marker, so findBlocking never reports it.
            case 40:
                finished = true;
                frames = null;
                frameW = GameCanvas2.clampPositive(16);
                frameH = GameCanvas2.clampPositive(16);
                halfW = frameW >> 1;
                halfH = frameH >> 1;
                speedInt = 0;
                speedFp = 0;
                boxX = 0;
                boxY = 0;
                boxW = GameCanvas2.clampPositive(16);
                boxH = GameCanvas2.clampPositive(16);
                dir = 0;
                seqLen = 0;
                setState(0);
                damage = 0;
                hp = 0;
                blocking = false;
                kind = 4;
                liveCount++;
                break;
            // Kind 7 targets: player shots stop on them and set attackReady, which update turns
            // into an event for type 41 or a counted hit for type 42.
            case 41:
            case 42:
                finished = true;
                frames = null;
                frameW = GameCanvas2.clampPositive(16);
                frameH = GameCanvas2.clampPositive(16);
                halfW = frameW >> 1;
                halfH = frameH >> 1;
                speedInt = 0;
                speedFp = 0;
                boxX = 0;
                boxY = 0;
                boxW = GameCanvas2.clampPositive(16);
                boxH = GameCanvas2.clampPositive(16);
                dir = 0;
                seqLen = 0;
                setState(0);
                damage = 0;
                hp = 0;
                kind = 7;
                liveCount++;
                break;
            // Kind 8 is not excluded from kind 0's collision rule, so it pushes battlers of types
            // 500–505 back to their previous spot, while no shot rule includes it.
            case 43:
                finished = true;
                frames = null;
                frameW = GameCanvas2.clampPositive(16);
                frameH = GameCanvas2.clampPositive(16);
                halfW = frameW >> 1;
                halfH = frameH >> 1;
                speedInt = 0;
                speedFp = 0;
                boxX = 0;
                boxY = 0;
                boxW = GameCanvas2.clampPositive(16);
                boxH = GameCanvas2.clampPositive(16);
                dir = 0;
                seqLen = 0;
                setState(0);
                damage = 0;
                hp = 0;
                kind = 8;
                liveCount++;
                break;
            // Shuttles in straight steps inside its owner's box, reversing at the edges, with the
            // owner's damage and range and kind 2.
            case 44:
                speedInt = GameCanvas2.clampPositive(12);
                speedFp = speedInt << 8;
                boxX = GameCanvas2.clampPositive(7);
                boxY = GameCanvas2.clampPositive(3);
                boxW = GameCanvas2.clampPositive(8);
                boxH = GameCanvas2.clampPositive(8);
                px = owner.px;
                py = owner.py;
                tileX = owner.tileX;
                tileY = owner.tileY;
                layer = owner.layer;
                dir = owner.dir;
                changesLayer = false;
                wide = true;
                damage = owner.damage;
                maxTravel = owner.maxTravel;
                // Plays every frame of its sheet in order.
                moveSeq = new byte[frames.length];
                for (byte frame = 0; frame < frames.length; frame++) {
                    moveSeq[frame] = frame;
                }
                animDelay = 2;
                setState(1);
                target = owner;
                blocking = true;
                kind = 2;
                creationCount++;
                effectFrames = campaign.specialIcons;
                break;
            case 62:
                speedInt = 0;
                speedFp = 0;
                // Box inset one pixel on every side of the sprite; one hit (hp 1) uses it up.
                boxX = 1;
                boxY = 1;
                boxW = frameW - 2;
                boxH = frameH - 2;
                score = 50;
                dir = 0;
                seqLen = 0;
                px = 0;
                py = 0;
                setState(0);
                damage = 0;
                hp = 1;
                kind = 6;
                liveCount++;
                break;
            // Box covers the lower three quarters of the sprite: a 32-pixel tall frame gives boxY
            // 8 and boxH 24. It takes three hits.
            case 63:
                speedInt = 0;
                speedFp = 0;
                boxX = 0;
                boxY = frameH / 4;
                boxW = frameW;
                boxH = frameH - frameH / 4;
                score = 50;
                dir = 0;
                seqLen = 0;
                px = 0;
                py = 0;
                setState(0);
                damage = 0;
                hp = 3;
                kind = 6;
                liveCount++;
                break;
            // Effects 96–98: no box, and state 98 plays the animation once. Creating one also
            // queues the owner in corpses unless the owner is one of those listed below.
            case 96:
            case 97:
            case 98:
                speedInt = 0;
                speedFp = 0;
                boxX = 0;
                boxY = 0;
                boxW = 0;
                boxH = 0;
                px = owner.px;
                py = owner.py;
                layer = owner.layer;
                seqLen = 0;
                setState(98);
                dir = 0;
                // The owner is queued in corpses unless it is playerBattler, partnerBattler, a type
                // 35 or a shot with hasFlag.
                if (owner != campaign.playerBattler && owner != campaign.partnerBattler && owner.type != 35 && !owner.hasFlag) {
                    recordCorpse(owner);
                }
                blocking = false;
                kind = 4;
                changesLayer = false;
                liveCount++;
                break;
            // Explosion effect; it queues its owner in corpses unless the owner is type 19 or a
            // spawner.
            case 99:
                speedInt = 0;
                speedFp = 0;
                boxX = 0;
                boxY = 0;
                boxW = 0;
                boxH = 0;
                px = owner.px;
                py = owner.py;
                layer = owner.layer;
                seqLen = 4;
                setState(98);
                dir = 0;
                if (owner.type != 19 && owner.type != 35) {
                    recordCorpse(owner);
                }
                blocking = false;
                kind = 4;
                changesLayer = false;
                liveCount++;
                break;
            // Shots of types 100 and 102–104. They start at spawnX, spawnY when a volley gave one,
            // else at the owner, with the owner's halfW or halfH added to px and py on the axes of
            // its facing, then take the owner's damage, range, variant and pieces.
            case 100:
            case 102:
            case 103:
            case 104:
                speedInt = GameCanvas2.clampPositive(10);
                speedFp = speedInt << 8;
                boxX = 0;
                boxY = 0;
                boxW = GameCanvas2.clampPositive(8);
                boxH = GameCanvas2.clampPositive(8);
                if (spawnX != -1) {
                    px = spawnX << 8;
                    py = spawnY << 8;
                } else {
                    px = owner.px;
                    py = owner.py;
                }
                if (owner.dir == 2) {
                    px += owner.halfW;
                } else if (owner.dir == 3) {
                    px += owner.halfW;
                    py += owner.halfH;
                } else if (owner.dir == 4) {
                    py += owner.halfH;
                } else if (owner.dir == 5) {
                    px -= owner.halfW;
                    py += owner.halfH;
                } else if (owner.dir == 6) {
                    px -= owner.halfW;
                } else if (owner.dir == 7) {
                    px -= owner.halfW;
                    py -= owner.halfH;
                } else if (owner.dir == 0) {
                    py -= owner.halfH;
                } else if (owner.dir == 1) {
                    px += owner.halfW;
                    py -= owner.halfH;
                }
                // Travel counting starts from zero at the start point.
                lastTileX = tileX = px >> 8;
                lastTileY = tileY = py >> 8;
                cellX = tileX / 32;
                cellY = tileY / 32;
                travelX = 0;
                travelY = 0;
                layer = owner.layer;
                dir = owner.dir;
                changesLayer = false;
                wide = true;
                damage = owner.damage;
                maxTravel = owner.maxTravel;
                variant = owner.variant;
                pieces = owner.pieces;
                hasFlag = flags[owner.unitClass][0] == 1;
                // A one-frame sequence whose frame comes from frameTable column 3.
                moveSeq = new byte[]{frameTable[owner.unitClass][variant][3]};
                seqLen = moveSeq.length;
                setState(1);
                // The owner gets the credit for hits and kills.
                target = owner;
                blocking = false;
                kind = 2;
                creationCount++;
                effectFrames = campaign.specialWeaponIcons;
                break;
            // Type 101 fired by another type is a head that builds two trailing pieces of type
            // 101. A piece, whose owner is type 101, draws frame 0 of the single frame it was
            // given and has no end effect and no children.
            case 101: {
                speedInt = GameCanvas2.clampPositive(7);
                speedFp = speedInt << 8;
                boxX = 0;
                boxY = 0;
                boxW = GameCanvas2.clampPositive(8);
                boxH = GameCanvas2.clampPositive(8);
                // 4096 fixed-point units are 16 pixels. The amount is added to the start
                // offset on each moving axis.
                int spread = GameCanvas2.clampPositive(4096);
                if (spawnX != -1) {
                    px = spawnX << 8;
                    py = spawnY << 8;
                } else {
                    px = owner.px;
                    py = owner.py;
                }
                if (owner.dir == 2) {
                    px += owner.halfW + spread;
                } else if (owner.dir == 3) {
                    px += owner.halfW + spread;
                    py += owner.halfH + spread;
                } else if (owner.dir == 4) {
                    py += owner.halfH + spread;
                } else if (owner.dir == 5) {
                    px -= owner.halfW + spread;
                    py += owner.halfH + spread;
                } else if (owner.dir == 6) {
                    px -= owner.halfW + spread;
                } else if (owner.dir == 7) {
                    px -= owner.halfW + spread;
                    py -= owner.halfH + spread;
                } else if (owner.dir == 0) {
                    py -= owner.halfH + spread;
                } else if (owner.dir == 1) {
                    px += owner.halfW + spread;
                    py -= owner.halfH + spread;
                }
                lastTileX = tileX = px >> 8;
                lastTileY = tileY = py >> 8;
                cellX = tileX / 32;
                cellY = tileY / 32;
                layer = owner.layer;
                dir = owner.dir;
                changesLayer = false;
                wide = true;
                unitClass = owner.unitClass;
                damage = owner.damage;
                maxTravel = owner.maxTravel;
                variant = owner.variant;
                pieces = owner.pieces;
                hasFlag = flags[owner.unitClass][0] == 1;
                target = owner;
                if (owner.type != type) {
                    moveSeq = new byte[]{frameTable[owner.unitClass][variant][3]};
                    effectFrames = campaign.specialWeaponIcons;
                    travelX = 0;
                    travelY = 0;
                } else {
                    moveSeq = new byte[]{0};
                    target = owner;
                    effectFrames = null;
                    travelX = 0;
                    travelY = 0;
                }
                seqLen = moveSeq.length;
                // a fresh shot brings two trailing pieces along
                if (owner.type != type) {
                    children = new Battler[2];
                    // Pieces use the two frames after the head's frame in the sheet.
                    children[0] = new Battler(101, new Sprite[]{frames[moveSeq[0] + 1]}, this);
                    children[1] = new Battler(101, new Sprite[]{frames[moveSeq[0] + 2]}, this);
                    // Pieces go 8 and 16 pixels behind the head, opposite its facing; for facing 2
                    // they sit to its left.
                    if (dir == 2) {
                        children[0].place(tileX - GameCanvas2.clampPositive(8), tileY, false, layer);
                        children[1].place(tileX - GameCanvas2.clampPositive(16), tileY, false, layer);
                    } else if (owner.dir == 3) {
                        children[0].place(tileX - GameCanvas2.clampPositive(8), tileY - GameCanvas2.clampPositive(8), false, layer);
                        children[1].place(tileX - GameCanvas2.clampPositive(16), tileY - GameCanvas2.clampPositive(16), false, layer);
                    } else if (owner.dir == 4) {
                        children[0].place(tileX, tileY - GameCanvas2.clampPositive(8), false, layer);
                        children[1].place(tileX, tileY - GameCanvas2.clampPositive(16), false, layer);
                    } else if (owner.dir == 5) {
                        children[0].place(tileX + GameCanvas2.clampPositive(8), tileY - GameCanvas2.clampPositive(8), false, layer);
                        children[1].place(tileX + GameCanvas2.clampPositive(16), tileY - GameCanvas2.clampPositive(16), false, layer);
                    } else if (owner.dir == 6) {
                        children[0].place(tileX + GameCanvas2.clampPositive(8), tileY, false, layer);
                        children[1].place(tileX + GameCanvas2.clampPositive(16), tileY, false, layer);
                    } else if (owner.dir == 7) {
                        children[0].place(tileX + GameCanvas2.clampPositive(8), tileY + GameCanvas2.clampPositive(8), false, layer);
                        children[1].place(tileX + GameCanvas2.clampPositive(16), tileY + GameCanvas2.clampPositive(16), false, layer);
                    } else if (owner.dir == 0) {
                        children[0].place(tileX, tileY + GameCanvas2.clampPositive(8), false, layer);
                        children[1].place(tileX, tileY + GameCanvas2.clampPositive(16), false, layer);
                    } else if (owner.dir == 1) {
                        children[0].place(tileX - GameCanvas2.clampPositive(8), tileY + GameCanvas2.clampPositive(8), false, layer);
                        children[1].place(tileX - GameCanvas2.clampPositive(16), tileY + GameCanvas2.clampPositive(16), false, layer);
                    }
                    // Travel of the pieces counts from where they were placed, not from the head's
                    // spawn point.
                    children[0].lastTileX = children[0].tileX;
                    children[0].lastTileY = children[0].tileY;
                    children[1].lastTileX = children[1].tileX;
                    children[1].lastTileY = children[1].tileY;
                }
                setState(1);
                blocking = false;
                kind = 2;
                creationCount++;
                break;
            }
            // Type 105 starts 2560, or 10 pixels, beyond the owner's half extents, and sets
            // offsetDx and offsetDy to 4 pixels against its direction, so paint's three trailing
            // copies sit 4, 8 and 12 pixels behind it.
            case 105:
                speedInt = GameCanvas2.clampPositive(10);
                speedFp = speedInt << 8;
                boxX = 0;
                boxY = 0;
                boxW = GameCanvas2.clampPositive(8);
                boxH = GameCanvas2.clampPositive(8);
                if (spawnX != -1) {
                    px = spawnX << 8;
                    py = spawnY << 8;
                } else {
                    px = owner.px;
                    py = owner.py;
                }
                if (owner.dir == 2) {
                    px += owner.halfW + 2560;
                    offsetDx = -4;
                } else if (owner.dir == 3) {
                    px += owner.halfW + 2560;
                    py += owner.halfH + 2560;
                    offsetDx = -4;
                    offsetDy = -4;
                } else if (owner.dir == 4) {
                    py += owner.halfH + 2560;
                    offsetDy = -4;
                } else if (owner.dir == 5) {
                    px -= owner.halfW + 2560;
                    py += owner.halfH + 2560;
                    offsetDx = 4;
                    offsetDy = -4;
                } else if (owner.dir == 6) {
                    px -= owner.halfW + 2560;
                    offsetDx = 4;
                } else if (owner.dir == 7) {
                    px -= owner.halfW + 2560;
                    py -= owner.halfH + 2560;
                    offsetDx = 4;
                    offsetDy = 4;
                } else if (owner.dir == 0) {
                    py -= owner.halfH + 2560;
                    offsetDy = 4;
                } else if (owner.dir == 1) {
                    px += owner.halfW + 2560;
                    py -= owner.halfH + 2560;
                    offsetDx = -4;
                    offsetDy = 4;
                }
                target = owner;
                lastTileX = tileX = px >> 8;
                lastTileY = tileY = py >> 8;
                cellX = tileX / 32;
                cellY = tileY / 32;
                layer = owner.layer;
                dir = owner.dir;
                changesLayer = false;
                wide = true;
                unitClass = owner.unitClass;
                damage = owner.damage;
                maxTravel = owner.maxTravel;
                variant = owner.variant;
                pieces = owner.pieces;
                hasFlag = flags[owner.unitClass][0] == 1;
                moveSeq = new byte[]{frameTable[owner.unitClass][variant][3]};
                effectFrames = campaign.specialWeaponIcons;
                travelX = 0;
                travelY = 0;
                seqLen = moveSeq.length;
                setState(1);
                blocking = false;
                kind = 2;
                creationCount++;
                break;
            // Type 106 starts at the owner's edge in its facing and animates through every frame
            // of its sheet at two ticks per frame.
            case 106:
                speedInt = GameCanvas2.clampPositive(10);
                speedFp = speedInt << 8;
                boxX = 0;
                boxY = 0;
                boxW = GameCanvas2.clampPositive(8);
                boxH = GameCanvas2.clampPositive(8);
                if (owner.dir == 2) {
                    px = owner.px + owner.halfW;
                    py = owner.py;
                } else if (owner.dir == 3) {
                    px = owner.px + owner.halfW;
                    py = owner.py + owner.halfH;
                } else if (owner.dir == 4) {
                    px = owner.px;
                    py = owner.py + owner.halfH;
                } else if (owner.dir == 5) {
                    px = owner.px - owner.halfW;
                    py = owner.py + owner.halfH;
                } else if (owner.dir == 6) {
                    px = owner.px - owner.halfW;
                    py = owner.py;
                } else if (owner.dir == 7) {
                    px = owner.px - owner.halfW;
                    py = owner.py - owner.halfH;
                } else if (owner.dir == 0) {
                    px = owner.px;
                    py = owner.py - owner.halfH;
                } else if (owner.dir == 1) {
                    px = owner.px + owner.halfW;
                    py = owner.py - owner.halfH;
                }
                lastTileX = tileX = px >> 8;
                lastTileY = tileY = py >> 8;
                cellX = tileX / 32;
                cellY = tileY / 32;
                travelX = 0;
                travelY = 0;
                layer = owner.layer;
                dir = owner.dir;
                changesLayer = false;
                wide = true;
                damage = owner.damage;
                maxTravel = owner.maxTravel;
                variant = owner.variant;
                hasFlag = flags[owner.unitClass][0] == 1;
                moveSeq = new byte[frames.length];
                for (int i = 0; i < moveSeq.length; i++) {
                    moveSeq[i] = (byte) i;
                }
                seqLen = moveSeq.length;
                animDelay = 2;
                setState(1);
                target = owner;
                blocking = false;
                kind = 2;
                creationCount++;
                effectFrames = campaign.specialIcons;
                break;
            // Enemy shots: type 120 moves 4 pixels a tick and type 121 3, starting at the owner's
            // point. As kind 3 they hit battlers of kinds 0, 2 and 6 on any layer.
            case 120:
            case 121:
                if (type == 120) {
                    speedInt = GameCanvas2.clampPositive(4);
                    speedFp = speedInt << 8;
                } else if (type == 121) {
                    speedInt = GameCanvas2.clampPositive(3);
                    speedFp = speedInt << 8;
                }
                boxX = GameCanvas2.clampPositive(7);
                boxY = GameCanvas2.clampPositive(3);
                boxW = GameCanvas2.clampPositive(8);
                boxH = GameCanvas2.clampPositive(8);
                px = owner.px;
                py = owner.py;
                lastTileX = tileX = px >> 8;
                lastTileY = tileY = py >> 8;
                cellX = tileX / 32;
                cellY = tileY / 32;
                travelX = 0;
                travelY = 0;
                layer = owner.layer;
                dir = owner.dir;
                changesLayer = false;
                wide = true;
                damage = owner.damage;
                maxTravel = owner.maxTravel;
                moveSeq = new byte[frames.length];
                for (byte frame = 0; frame < frames.length; frame++) {
                    moveSeq[frame] = frame;
                }
                animDelay = 2;
                setState(1);
                blocking = true;
                kind = 3;
                creationCount++;
                effectFrames = campaign.specialIcons;
                break;
            // Thrown battler made by type 4: 768 is 3 pixels a tick, it takes sway and frame delay
            // from its owner, and it starts half its box height above the owner, since boxH << 7
            // is half of boxH in fixed point.
            case 122:
                speedFp = GameCanvas2.clampPositive(768);
                speedInt = speedFp >> 8;
                swayRange = owner.swayRange;
                swayAcc = 0;
                swayStep = owner.swayStep;
                animDelay = owner.spawnGap;
                boxX = GameCanvas2.clampPositive(4);
                boxY = GameCanvas2.clampPositive(4);
                boxW = GameCanvas2.clampPositive(8);
                boxH = GameCanvas2.clampPositive(8);
                px = owner.px;
                py = owner.py - (boxH << 7);
                lastTileX = tileX = px >> 8;
                lastTileY = tileY = py >> 8;
                cellX = tileX / 32;
                cellY = tileY / 32;
                travelX = 0;
                travelY = 0;
                // One layer above the owner until it lands, when update drops it back one layer.
                layer = owner.layer + 1;
                dir = owner.dir;
                seqLen = 0;
                changesLayer = false;
                wide = true;
                damage = owner.damage;
                maxTravel = owner.maxTravel;
                // Its frames follow the owner's attack sequence.
                moveSeq = owner.attackSeq;
                setState(1);
                blocking = false;
                kind = 3;
                creationCount++;
                effectFrames = null;
                break;
            // A battler of these types built while playerBattler exists takes it as goal, so it
            // follows that battler.
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
                if (campaign.playerBattler != null) {
                    goal = campaign.playerBattler;
                }
                levelIdx = 0;
                score = 0;
                // Stats come from level 0 of its level table; applyLevel reloads them for later
                // levels.
                speedFp = levelData[type - 500][1][levelIdx];
                speedInt = speedFp >> 8;
                boxX = boxDefs[type - 500][0];
                boxY = boxDefs[type - 500][1];
                boxW = boxDefs[type - 500][2];
                boxH = boxDefs[type - 500][3];
                dir = 2;
                // Fixed start at pixel 80, 120 until placed.
                px = 20480;
                py = 30720;
                animDelay = levelData[type - 500][6][0];
                wantsAttack = true;
                unitClass = levelData[type - 500][5][0];
                // Shots are of type 100 + unit class, for example 101 for unit class 1.
                childType = 100 + unitClass;
                variant = 0;
                // frameTable is a shared static table changed in place. Every variant's damage in
                // this unit class is multiplied by 4, once for each table loaded.
                if (spriteNames[type - 500].startsWith("preacher") && !preacherScaled[unitClass]) {
                    preacherScaled[unitClass] = true;
                    for (int i = 0; i < frameTable[unitClass].length; i++) {
                        frameTable[unitClass][i][0] <<= 2;
                    }
                }
                damage = frameTable[unitClass][variant][0];
                maxTravel = frameTable[unitClass][variant][1] << 5;
                pieces = frameTable[unitClass][variant][2];
                specialAction = specialActions[type - 500][0];
                charges = 3;
                switch (specialAction) {
                    case 0:
                        specialIcon = 1;
                        break;
                    case 1:
                        specialIcon = 3;
                        break;
                    case 2:
                        specialIcon = 4;
                        break;
                    case 3:
                        specialIcon = 5;
                        break;
                    case 4:
                        specialIcon = 7;
                        break;
                    case 5:
                        specialIcon = 10;
                        break;
                    case 6:
                        specialIcon = 17;
                        break;
                    default:
                        break;
                }
                // hp starts full, equal to maxHp.
                maxHp = hp = levelData[type - 500][4][levelIdx];
                kind = 0;
                loadCount++;
                idleSeq = seqData[type - 500][0];
                attackSeq = seqData[type - 500][1];
                moveSeq = moveData[type - 500];
                // Each direction row of this sheet is two frames longer than moveSeq.
                seqLen = 2 + moveSeq.length;
                setState(0);
                break;
            default:
                break;
        }
        // Fixed-point copies taken after the switch so checkSight uses every type's final box and
        // size.
        halfWFp = halfW << 8;
        halfHFp = halfH << 8;
        boxXFp = boxX << 8;
        boxYFp = boxY << 8;
        boxWFp = boxW << 8;
        boxHFp = boxH << 8;
    }

    /**
     * Draws the current frame centred on tileX, tileY, shifted by the camera and by drawX, drawY.
     * Any exception, such as a frame index past the sheet, is caught and that draw is skipped.
     */
    public final void paint(Graphics g, int drawX, int drawY) {
        try {
            // Dead battlers are not drawn.
            if (dead) {
                return;
            }
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                case 18:
                case 62:
                case 96:
                case 97:
                case 100:
                case 102:
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                    // Directional types draw frame dir * seqLen + curSeq[frameIdx]: facing 2 with
                    // rows of 6 and sequence entry 3 gives frame 15. Nothing is drawn while curSeq
                    // is null.
                    if (curSeq != null) {
                        frames[dir * seqLen + curSeq[frameIdx]].draw(g, tileX - halfW - cameraX + drawX, tileY - halfH - cameraY + drawY);
                        return;
                    }
                    return;
                // Non-directional types drop to the single draw after the switch, which ignores
                // dir.
                case 11:
                case 16:
                case 17:
                case 19:
                case 44:
                case 101:
                case 103:
                case 104:
                case 106:
                case 107:
                case 120:
                case 121:
                case 122:
                    break;
                // Invisible triggers, zones, spawners and markers.
                case 29:
                case 30:
                case 35:
                case 40:
                case 41:
                case 42:
                case 43:
                    return;
                case 63:
                    // In state 5 type 63 draws its base frame and, on even frame indices only,
                    // three more frames stacked upward one frame height apart, so the stack
                    // blinks. Other states draw as a non-directional type.
                    if (state == 5) {
                        frames[curSeq[0]].draw(g, tileX - halfW - cameraX + drawX, tileY - halfH - cameraY + drawY);
                        if (frameIdx % 2 == 0) {
                            frames[9].draw(g, tileX - halfW - cameraX + drawX, tileY - halfH - cameraY + drawY - frameH + 16);
                            frames[8].draw(g, tileX - halfW - cameraX + drawX, tileY - halfH - cameraY + drawY - (frameH << 1) + 16);
                            frames[7].draw(g, tileX - halfW - cameraX + drawX, tileY - halfH - cameraY + drawY - (frameH << 1) - frameH + 16);
                            return;
                        }
                        return;
                    }
                    break;
                case 98:
                    // Effects draw their sheet frame directly with an 8-pixel offset, which
                    // centres a 16 by 16 frame.
                    frames[dir * seqLen + frameIdx].draw(g, tileX - 8 - cameraX + drawX, tileY - 8 - cameraY + drawY);
                    return;
                case 105:
                    // Four copies: the shot itself and trailing copies at one, two and three times
                    // offsetDx, offsetDy.
                    if (curSeq != null) {
                        frames[curSeq[frameIdx]].draw(g, tileX - halfW - cameraX + drawX, tileY - halfH - cameraY + drawY);
                        frames[curSeq[frameIdx]].draw(g, tileX + offsetDx - halfW - cameraX + drawX, tileY + offsetDy - halfH - cameraY + drawY);
                        frames[curSeq[frameIdx]].draw(g, tileX + (offsetDx << 1) - halfW - cameraX + drawX, tileY + (offsetDy << 1) - halfH - cameraY + drawY);
                        frames[curSeq[frameIdx]].draw(g, tileX + offsetDx * 3 - halfW - cameraX + drawX, tileY + offsetDy * 3 - halfH - cameraY + drawY);
                        return;
                    }
                    return;
                default:
                    // All other types, including effect 99 and pickups, draw by direction row and
                    // frame index without a sequence.
                    frames[dir * seqLen + frameIdx].draw(g, tileX - halfW - cameraX + drawX, tileY - halfH - cameraY + drawY);
                    return;
            }
            if (curSeq == null) {
                return;
            }
            frames[curSeq[frameIdx]].draw(g, tileX - halfW - cameraX + drawX, tileY - halfH - cameraY + drawY);
        } catch (Exception e) {
        }
    }

    /**
     * Advances one battler by one tick. Per-type logic runs inside the labelled blocks, then shots
     * share the movement and hit code, then the pixel position, cell and onScreen are refreshed.
     */
    public final void update() {
        // Dead battlers are skipped entirely.
        if (state == 99) {
            return;
        }
        savedDir = dir;
        // Start position, compared at the end to tell whether the battler moved this tick.
        int oldPx = px;
        int oldPy = py;
        // Exit paths: break updateBlock skips to the final refresh; break projectileBlock (types
        // 100, 102–104, 106) goes straight to the shot code; break linkedBlock (120, 121) first
        // ends the shot when input is locked; a plain break (101, 105, 122) also syncs with
        // children and owner pieces first.
        updateBlock: {
            projectileBlock: {
                linkedBlock: {
                    switch (type) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                            // While campaign.hitFlag is set, types 0–19 freeze: no targeting and
                            // no think.
                            if (!campaign.hitFlag) {
                                switch (type) {
                                    // These types keep their own cycle in think and do not chase.
                                    case 2:
                                    case 4:
                                    case 16:
                                        break;
                                    case 3:
                                        // Type 3 only retargets outside its attack and ending
                                        // states.
                                        if (state != 3 && state != 2) {
                                            if (goal == null) {
                                                goal = findNearest();
                                            } else if (!GameCanvas2.circleIntersectsRect(goal.tileX - goal.halfW + goal.boxX, goal.tileY - goal.halfH + goal.boxY, goal.tileX - goal.halfW + goal.boxX + goal.boxW, goal.tileY - goal.halfH + goal.boxY + goal.boxH, tileX, tileY, sightRange) || goal.dead || goal.state == 3) {
                                                // The goal is dropped when its box leaves the circle
                                                // of sightRange around this battler, or it is dead
                                                // or ending; findNearest picks a new one next tick.
                                                goal = null;
                                            }
                                            // Without a goal, type 3 moves after 8 ticks idle and
                                            // idles again once 32 ticks have passed since it
                                            // started moving.
                                            if (goal == null) {
                                                if (state == 0) {
                                                    if (GameCanvas2.frameCount - stateTick >= 8) {
                                                        setState(1);
                                                        stateTick = GameCanvas2.frameCount;
                                                    }
                                                    break;
                                                }
                                                if (state == 1 && GameCanvas2.frameCount - stateTick >= 32) {
                                                    setState(0);
                                                    stateTick = GameCanvas2.frameCount;
                                                }
                                                break;
                                            }
                                            // Record where the goal is, aim straight at it and
                                            // steer, which also decides whether to attack.
                                            goalX = goal.px;
                                            goalY = goal.py;
                                            goalDir = goal.dir;
                                            updateAim(false);
                                            steer();
                                        }
                                        break;
                                    case 7:
                                        if (state != 3) {
                                            if (goal == null) {
                                                goal = findNearest();
                                            } else if (!GameCanvas2.circleIntersectsRect(goal.tileX - goal.halfW + goal.boxX, goal.tileY - goal.halfH + goal.boxY, goal.tileX - goal.halfW + goal.boxX + goal.boxW, goal.tileY - goal.halfH + goal.boxY + goal.boxH, tileX, tileY, sightRange) || goal.dead || goal.state == 3) {
                                                goal = null;
                                            }
                                            if (goal == null) {
                                                setState(1);
                                                break;
                                            }
                                            goalX = goal.px;
                                            goalY = goal.py;
                                            goalDir = goal.dir;
                                            updateAim(false);
                                            steer();
                                        }
                                        break;
                                    case 17:
                                    case 18:
                                        // Types 17 and 18 switch only between idle and attack.
                                        // With a goal in a clear line of fire and wantsAttack set
                                        // they enter state 2, which fires in setState; otherwise
                                        // they idle. checkSight also turns them to face the goal.
                                        if (state != 3 && state != 2) {
                                            if (goal == null) {
                                                goal = findNearest();
                                            } else if (!GameCanvas2.circleIntersectsRect(goal.tileX - goal.halfW + goal.boxX, goal.tileY - goal.halfH + goal.boxY, goal.tileX - goal.halfW + goal.boxX + goal.boxW, goal.tileY - goal.halfH + goal.boxY + goal.boxH, tileX, tileY, sightRange) || goal.dead || goal.state == 3) {
                                                goal = null;
                                            }
                                            if (goal == null) {
                                                if (state != 0) {
                                                    setState(0);
                                                }
                                                break;
                                            }
                                            if (wantsAttack && checkSight() == 1) {
                                                if (state != 2) {
                                                    setState(2);
                                                }
                                            } else if (state != 0) {
                                                setState(0);
                                            }
                                            // Type 17 shows frame 1 for diagonal facings and frame
                                            // 0 for straight ones.
                                            if (type == 17) {
                                                if (dir % 2 != 0) {
                                                    frameIdx = 1;
                                                    break;
                                                }
                                                frameIdx = 0;
                                            }
                                        }
                                        break;
                                    case 19:
                                        // Type 19 always targets playerBattler and stays idle;
                                        // checkSight only turns it. Facings 5 to 7 show frame 0, 0
                                        // and 4 show frame 1, and 1 to 3 show frame 2.
                                        if (state != 3) {
                                            if (goal == null) {
                                                goal = campaign.playerBattler;
                                            }
                                            if (state != 0) {
                                                setState(0);
                                            }
                                            checkSight();
                                            if (dir != 0 && dir != 4) {
                                                if (dir != 7 && dir != 6 && dir != 5) {
                                                    frameIdx = 2;
                                                    break;
                                                }
                                                frameIdx = 0;
                                                break;
                                            }
                                            frameIdx = 1;
                                        }
                                        break;
                                    default:
                                        // Other enemy types, type 7 included with the same code,
                                        // chase the nearest target, or wander in state 1 with
                                        // none. Unlike type 3 they keep retargeting while
                                        // attacking.
                                        if (state != 3) {
                                            if (goal == null) {
                                                goal = findNearest();
                                            } else if (!GameCanvas2.circleIntersectsRect(goal.tileX - goal.halfW + goal.boxX, goal.tileY - goal.halfH + goal.boxY, goal.tileX - goal.halfW + goal.boxX + goal.boxW, goal.tileY - goal.halfH + goal.boxY + goal.boxH, tileX, tileY, sightRange) || goal.dead || goal.state == 3) {
                                                goal = null;
                                            }
                                            if (goal == null) {
                                                setState(1);
                                                break;
                                            }
                                            goalX = goal.px;
                                            goalY = goal.py;
                                            goalDir = goal.dir;
                                            updateAim(false);
                                            steer();
                                        }
                                        break;
                                }
                                // Type-specific timing and movement, run after targeting.
                                think();
                            }
                            break updateBlock;
                        case 35:
                            if (!campaign.hitFlag) {
                                // A spawn starts every spawnGap ticks while under maxSpawn, where
                                // -1 means no limit: an arrival effect of type 96 is created and
                                // awaited.
                                if (!spawning && GameCanvas2.frameCount - animTick >= spawnGap && (spawned < maxSpawn || maxSpawn == -1)) {
                                    target = new Battler(96, campaign.explosionFrames, this);
                                    animTick = GameCanvas2.frameCount;
                                    spawning = true;
                                }
                                // Once the effect is no longer playing, the unit is created at the
                                // spawner's point.
                                if (spawning && (target == null || target.state != 98)) {
                                    CampaignScreen.sessionId++;
                                    // Null frames are enough for types 0–19, which take their
                                    // frames from the campaign.
                                    Battler spawnedUnit = new Battler(spawnKind, null, this);
                                    int tries = 0;
                                    // nudge the new unit off blocked tiles, one pixel per try
                                    if (spawnedUnit.type != 18) {
                                        byte mask;
                                        while ((mask = campaign.getBattlerTileMask(spawnedUnit)) != 0 && tries < 100) {
                                            tries++;
                                            boolean shifted = false;
                                            if ((mask & 1) != 0) {
                                                if ((mask & 2) != 0) {
                                                    spawnedUnit.place(spawnedUnit.tileX, spawnedUnit.tileY + 1, false, layer);
                                                    shifted = true;
                                                }
                                                if ((mask & 4) != 0) {
                                                    spawnedUnit.place(spawnedUnit.tileX + 1, spawnedUnit.tileY, false, layer);
                                                    shifted = true;
                                                }
                                            }
                                            if (!shifted && (mask & 8) != 0) {
                                                if ((mask & 2) != 0) {
                                                    spawnedUnit.place(spawnedUnit.tileX - 1, spawnedUnit.tileY, false, layer);
                                                    shifted = true;
                                                }
                                                if ((mask & 4) != 0) {
                                                    spawnedUnit.place(spawnedUnit.tileX, spawnedUnit.tileY - 1, false, layer);
                                                    shifted = true;
                                                }
                                            }
                                            if (!shifted) {
                                                if ((mask & 1) != 0) {
                                                    if (tileX % 32 < tileY % 32) {
                                                        spawnedUnit.place(spawnedUnit.tileX, spawnedUnit.tileY + 1, false, layer);
                                                        continue;
                                                    }
                                                    spawnedUnit.place(spawnedUnit.tileX + 1, spawnedUnit.tileY, false, layer);
                                                    continue;
                                                }
                                                if ((mask & 2) != 0) {
                                                    if (tileX % 32 < tileY % 32) {
                                                        spawnedUnit.place(spawnedUnit.tileX - 1, spawnedUnit.tileY, false, layer);
                                                        continue;
                                                    }
                                                    spawnedUnit.place(spawnedUnit.tileX, spawnedUnit.tileY + 1, false, layer);
                                                    continue;
                                                }
                                                if ((mask & 4) != 0) {
                                                    if (tileX % 32 >= tileY % 32) {
                                                        spawnedUnit.place(spawnedUnit.tileX + 1, spawnedUnit.tileY, false, layer);
                                                        continue;
                                                    }
                                                } else {
                                                    if ((mask & 8) == 0) {
                                                        continue;
                                                    }
                                                    if (tileX % 32 < tileY % 32) {
                                                        spawnedUnit.place(spawnedUnit.tileX - 1, spawnedUnit.tileY, false, layer);
                                                        continue;
                                                    }
                                                }
                                                spawnedUnit.place(spawnedUnit.tileX, spawnedUnit.tileY - 1, false, layer);
                                            }
                                        }
                                    }
                                    // With ownsSlots the unit is kept at index spawned, so
                                    // children needs at least maxSpawn slots.
                                    if (ownsSlots) {
                                        children[spawned] = spawnedUnit;
                                    }
                                    spawned++;
                                    spawning = false;
                                }
                                boolean done = false;
                                // The spawner is done once it has made maxSpawn units and, if it
                                // keeps them, none of them is still alive; spawners of type 19
                                // wait 5 more ticks. Spawners with no limit are never done.
                                if (ownsSlots && spawned >= maxSpawn && maxSpawn != -1) {
                                    done = true;
                                    for (int i = 0; i < children.length; i++) {
                                        if (children[i] != null && children[i].state != 3 && !children[i].dead) {
                                            done = false;
                                            break;
                                        }
                                    }
                                    if (done && spawnKind == 19) {
                                        if (spawnWait < 5) {
                                            spawnWait++;
                                            done = false;
                                        } else {
                                            done = true;
                                        }
                                    }
                                } else if (maxSpawn != -1 && !ownsSlots && spawned >= maxSpawn) {
                                    done = true;
                                }
                                // When done, the spawner is counted out of liveCount, queued in
                                // corpses and sends its event.
                                if (done) {
                                    liveCount--;
                                    recordCorpse(this);
                                    emitEvent();
                                }
                            }
                            break updateBlock;
                        case 41:
                            // A shot hit on type 41 becomes event 15 when toggle is set and event
                            // 14 otherwise, with effectArg as the amount.
                            if (attackReady) {
                                campaign.handleEvent(toggle != 0 ? 15 : 14, effectArg, startValue, eventArgB);
                                attackReady = false;
                            }
                            break updateBlock;
                        case 42:
                            // Type 42 counts shot hits and, when limit is positive and reached,
                            // sends its event and removes itself.
                            if (attackReady) {
                                counter++;
                                attackReady = false;
                                if (limit > 0 && counter >= limit) {
                                    emitEvent();
                                    liveCount--;
                                    setState(99);
                                    recordCorpse(this);
                                }
                            }
                            break updateBlock;
                        case 44:
                            // Moves one full step in straight facings only; diagonal facings leave
                            // it still.
                            if (state == 1) {
                                oldPx = px;
                                oldPy = py;
                                if (GameCanvas2.frameCount - animTick >= animDelay) {
                                    frameIdx = (frameIdx + 1) % frameCount;
                                    animTick = GameCanvas2.frameCount;
                                }
                                switch (dir) {
                                    case 0:
                                        py -= speedFp;
                                        break;
                                    case 2:
                                        px += speedFp;
                                        break;
                                    case 4:
                                        py += speedFp;
                                        break;
                                    case 6:
                                        px -= speedFp;
                                        break;
                                    default:
                                        break;
                                }
                                int newX = px >> 8;
                                int newY = py >> 8;
                                // bounce back once it leaves the owner's box
                                if (campaign.getBattlerTileMask(this) != 0 || newX <= target.tileX - target.halfW + target.boxX
                                        || newX >= target.tileX - target.halfW + target.boxX + target.boxW || newY <= target.tileY - target.halfH + target.boxY
                                        || newY >= target.tileY - target.halfH + target.boxY + target.boxH) {
                                    // The step is undone and the facing reversed when it meets a
                                    // wall or the edge of the owner's box; facing 2 becomes 6.
                                    px = oldPx;
                                    py = oldPy;
                                    dir = (dir + 4) % 8;
                                }
                            }
                            break updateBlock;
                        case 62:
                            // Once its hp is gone, type 62 removes itself and clears the top four
                            // bits of the map cell under the middle of its box's bottom edge; a
                            // bottom centre at pixel 70, 100 is cell 2, 3.
                            if (state == 0 && hp <= 0) {
                                recordCorpse(this);
                                liveCount--;
                                emitEvent();
                                int baseX = tileX - halfW + boxX + (boxW >> 1);
                                int baseY = tileY - halfH + boxY + boxH;
                                int col = baseX / 32;
                                int row = baseY / 32;
                                // keep only the lower 12 bits of the map cell
                                campaign.mapGrid[col][row] = (short) (campaign.mapGrid[col][row] & 0xfff);
                            }
                            break updateBlock;
                        case 63:
                            // Type 63 sits at full hp in state 0 until event 22 sets ownsSlots.
                            if (state == 0) {
                                // Drains one hp every 3 ticks once ownsSlots is set by event 22.
                                // frameIdx 0–3 shows 3, 2, 1 and 0 hp left.
                                if (ownsSlots && GameCanvas2.frameCount - animTick >= 3) {
                                    hp--;
                                    animTick = GameCanvas2.frameCount;
                                    attackReady = false;
                                }
                                frameIdx = 3 - hp;
                                if (hp <= 0) {
                                    setState(5);
                                    animTick = GameCanvas2.frameCount;
                                    // nodeCount drops only once, on the tick the hp runs
                                    // out, because the state then moves to 5.
                                    campaign.nodeCount--;
                                }
                                break updateBlock;
                            }
                            // In state 5 the frame index rises one per tick to 12, then state 1
                            // starts, which sends the event from setState.
                            if (state == 5) {
                                if (GameCanvas2.frameCount - animTick >= 1) {
                                    frameIdx++;
                                    animTick = GameCanvas2.frameCount;
                                }
                                if (frameIdx >= 12) {
                                    setState(1);
                                    animTick = GameCanvas2.frameCount;
                                }
                                break updateBlock;
                            }
                            if (state == 1) {
                                // State 1 loops its four-entry sequence, one entry per tick.
                                frameIdx = (frameIdx + 1) % frameCount;
                            }
                            break updateBlock;
                        case 96:
                        case 97:
                        case 98:
                        case 99:
                            // Effects advance one frame each tick and end when the index wraps to
                            // 0, so an 8-frame effect of type 96 or 97 lasts 8 ticks and type 99
                            // with 10 frames lasts 10.
                            if (state == 98 && GameCanvas2.frameCount - animTick >= 1) {
                                frameIdx = (frameIdx + 1) % frameCount;
                                animTick = GameCanvas2.frameCount;
                                if (frameIdx == 0) {
                                    setState(99);
                                    recordCorpse(this);
                                    liveCount--;
                                } else if (!onScreen) {
                                    // Effects created hidden, as for state 12, show from their
                                    // second frame on.
                                    onScreen = true;
                                }
                            }
                            break updateBlock;
                        case 100:
                        case 102:
                        case 103:
                        case 104:
                        case 106:
                            break projectileBlock;
                        case 101:
                        case 105:
                            break;
                        case 120:
                        case 121:
                            break linkedBlock;
                        case 122:
                            // Frames advance every animDelay ticks, with animTick set one tick
                            // ahead so each gap is animDelay + 1. At the second-to-last frame the
                            // battler stops moving and swaying, switches to 2-tick frames and
                            // drops a layer; when the index wraps to 0 it ends.
                            if (state == 1) {
                                if (GameCanvas2.frameCount - animTick >= animDelay) {
                                    frameIdx = (frameIdx + 1) % frameCount;
                                    animTick = GameCanvas2.frameCount + 1;
                                    if (frameIdx == frameCount - 2) {
                                        speedInt = 0;
                                        speedFp = 0;
                                        swayStep = 0;
                                        animDelay = 2;
                                        layer--;
                                    }
                                }
                                if (frameIdx == 0) {
                                    setState(3);
                                }
                                // Vertical bob: with a step of -256 and a range of 16384, swayAcc
                                // reaches -8192 after 32 ticks, so the battler rises 32 pixels,
                                // then turns and sinks.
                                py += swayStep;
                                swayAcc += swayStep;
                                if (swayRange >> 1 <= Math.abs(swayAcc)) {
                                    swayStep = -swayStep;
                                }
                            }
                            break;
                        case 500:
                        case 501:
                        case 502:
                        case 503:
                        case 504:
                        case 505:
                            // playerBattler skips the steering below and only runs moveStep. Other
                            // battlers of these types steer while they have a goal and are not in
                            // states 3, 11 or 12, or in state 10 after the battle has ended.
                            if (this != campaign.playerBattler) {
                                if (goal != null && (!campaign.battleEnded || state != 10) && state != 12 && state != 3 && state != 11) {
                                    if (!campaign.battleEnded) {
                                        // Before the battle ends, a kind 1 goal is swapped for
                                        // playerBattler once it leaves the sight circle, dies or
                                        // is ending, and while following playerBattler the nearest
                                        // kind 1 battler is sought each tick. After the battle
                                        // ends the goal is always playerBattler.
                                        if (goal != campaign.playerBattler) {
                                            if (!GameCanvas2.circleIntersectsRect(goal.tileX - goal.halfW + goal.boxX, goal.tileY - goal.halfH + goal.boxY, goal.tileX - goal.halfW + goal.boxX + goal.boxW, goal.tileY - goal.halfH + goal.boxY + goal.boxH, tileX, tileY, sightRange) || goal.dead || goal.state == 3) {
                                                goal = campaign.playerBattler;
                                                updateAim(true);
                                            }
                                        } else {
                                            goal = findNearest();
                                            if (goal == null) {
                                                goal = campaign.playerBattler;
                                            }
                                        }
                                    } else {
                                        goal = campaign.playerBattler;
                                    }
                                    if (goal == campaign.playerBattler) {
                                        // After the battle ends, the aim at playerBattler is
                                        // refreshed every tick.
                                        if (campaign.battleEnded) {
                                            goalX = goal.px;
                                            goalY = goal.py;
                                            goalDir = goal.dir;
                                            updateAim(true);
                                        }
                                        // Otherwise the aim at playerBattler is refreshed when it
                                        // has moved more than 5120, or 20 pixels, by
                                        // approxDistance from the recorded spot or has turned, and
                                        // at least 12 ticks have passed since the last refresh.
                                        if ((GameCanvas2.approxDistance(Math.abs(goalX - goal.px), Math.abs(goalY - goal.py)) > 5120 || goalDir != goal.dir) && GameCanvas2.frameCount - lastRepath >= 12) {
                                            lastRepath = GameCanvas2.frameCount;
                                            goalX = goal.px;
                                            goalY = goal.py;
                                            goalDir = goal.dir;
                                            updateAim(true);
                                        }
                                    } else {
                                        goalX = goal.px;
                                        goalY = goal.py;
                                        goalDir = goal.dir;
                                        updateAim(false);
                                    }
                                    // With a kind 1 goal it attacks when the line of fire is clear
                                    // and otherwise closes in with state 5; following
                                    // playerBattler uses state 1.
                                    if (goal != campaign.playerBattler) {
                                        if (checkSight() == 1) {
                                            if (state != 2) {
                                                setState(2);
                                            }
                                        } else {
                                            setState(5);
                                        }
                                    } else {
                                        if (this == campaign.partnerBattler) {
                                            // armed records the tick at which partnerBattler left
                                            // the screen; coming back on screen clears it.
                                            if (!onScreen && !armed) {
                                                armed = true;
                                                armedAt = GameCanvas2.frameCount;
                                            } else if (onScreen && armed) {
                                                armed = false;
                                            }
                                            // off screen for too long: rejoin the player
                                            if (armed && GameCanvas2.frameCount - armedAt >= 45) {
                                                // Rejoin: aim, move to playerBattler's position on
                                                // the layer read from the map, and enter state 12,
                                                // whose arrival effect shows it again.
                                                updateAim(true);
                                                onScreen = false;
                                                place(campaign.playerBattler.tileX, campaign.playerBattler.tileY, false, -1);
                                                setState(12);
                                                armed = false;
                                                onScreen = true;
                                            }
                                        }
                                        setState(1);
                                    }
                                    int newDir = -1;
                                    // Same direction rule as steer. Horizontal moves come first
                                    // when the aim is more than one step away and both leading
                                    // corners one step ahead are free, turning diagonal when the
                                    // vertical gap also exceeds a step and that corner is free.
                                    // Reversing is only allowed when within a step on the other
                                    // axis. Within a step on both axes the battler idles; if
                                    // blocked straight ahead it turns to a free side.
                                    if (state == 5 || state == 1) {
                                        int dxAim = aimX - px;
                                        int dyAim = aimY - py;
                                        int left = (px >> 8) - halfW + boxX;
                                        int top = (py >> 8) - halfH + boxY;
                                        int tile = campaign.getTileValue(cellX, cellY);
                                        int speed = speedFp;
                                        // Tile probes use pixel coordinates of the box's top-left
                                        // plus speedInt, while aim gaps are compared in fixed
                                        // point with speedFp; with a 2-pixel step of 512, an aim
                                        // 400 units away already counts as reached.
                                        if (dxAim > speed && campaign.isTileFree(left + speedInt + boxW, top, tile)
                                                && campaign.isTileFree(left + speedInt + boxW, top + boxH, tile)
                                                && (dir != 6 || dyAim < speed && dyAim > -speed)) {
                                            if (dyAim > speed && campaign.isTileFree(left + speedInt + boxW, top + speedInt + boxH, tile)
                                                    && campaign.isTileFree(left + speedInt, top + speedInt + boxH, tile)) {
                                                newDir = 3;
                                            } else if (dyAim < -speed && campaign.isTileFree(left + speedInt + boxW, top - speedInt, tile)
                                                    && campaign.isTileFree(left + speedInt, top - speedInt, tile)) {
                                                newDir = 1;
                                            } else {
                                                newDir = 2;
                                            }
                                        } else if (dxAim < -speed && campaign.isTileFree(left - speedInt, top, tile)
                                                && campaign.isTileFree(left - speedInt, top + boxH, tile)
                                                && (dir != 2 || dyAim < speed && dyAim > -speed)) {
                                            if (dyAim > speed && campaign.isTileFree(left - speedInt, top + speedInt + boxH, tile)
                                                    && campaign.isTileFree(left - speedInt + boxW, top + speedInt + boxH, tile)) {
                                                newDir = 5;
                                            } else if (dyAim < -speed && campaign.isTileFree(left - speedInt, top - speedInt, tile)
                                                    && campaign.isTileFree(left - speedInt + boxW, top - speedInt, tile)) {
                                                newDir = 7;
                                            } else {
                                                newDir = 6;
                                            }
                                        } else if (dyAim > speed && campaign.isTileFree(left, top + speedInt + boxH, tile)
                                                && campaign.isTileFree(left + boxW, top + speedInt + boxH, tile)
                                                && (dir != 0 || dxAim < speed && dxAim > -speed)) {
                                            newDir = 4;
                                        } else if (dyAim < -speed && campaign.isTileFree(left, top - speedInt, tile)
                                                && campaign.isTileFree(left + boxW, top - speedInt, tile)
                                                && (dir != 4 || dxAim < speed && dxAim > -speed)) {
                                            newDir = 0;
                                        } else if (Math.abs(dyAim) <= speed && Math.abs(dxAim) <= speed) {
                                            setState(0);
                                        } else if ((dir != 6 || !campaign.isTileFree(left - speedInt, top, tile)
                                                || !campaign.isTileFree(left - speedInt, top + boxH, tile)) && (dir != 2
                                                || !campaign.isTileFree(left + speedInt + boxW, top, tile)
                                                || !campaign.isTileFree(left + speedInt + boxW, top + boxH, tile)) && (dir != 0
                                                || !campaign.isTileFree(left, top - speedInt, tile) || !campaign.isTileFree(left, top - speedInt, tile)) && (dir
                                                != 4 || !campaign.isTileFree(left, top + speedInt + boxH, tile)
                                                || !campaign.isTileFree(left, top + speedInt + boxH, tile))) {
                                            if (dir != 6 && dir != 2) {
                                                if (dir == 0 || dir == 4 || dir == 1 || dir == 7 || dir == 3 || dir == 5) {
                                                    if (campaign.isTileFree(left - speedInt, top, tile) && campaign.isTileFree(left - speedInt, top + boxH, tile)) {
                                                        newDir = 6;
                                                    } else {
                                                        newDir = 2;
                                                    }
                                                }
                                            } else if (campaign.isTileFree(left, top - speedInt, tile) && campaign.isTileFree(left + boxW, top - speedInt, tile)) {
                                                newDir = 0;
                                            } else {
                                                newDir = 4;
                                            }
                                        }
                                        // -1 means no rule applied, so the facing from the start
                                        // of the tick is kept.
                                        dir = newDir;
                                        if (dir < 0) {
                                            dir = savedDir;
                                        }
                                        // no diagonal moves across missing tiles
                                        if (tile == -1 || (dir == 5 || dir == 3) && campaign.getTileValue(left / 32, top / 32) == -1
                                                && campaign.getTileValue((left + boxW) / 32, top / 32) == -1 || (dir == 7 || dir == 1)
                                                && campaign.getTileValue(left / 32, (top + boxH) / 32) == -1
                                                && campaign.getTileValue((left + boxW) / 32, (top + boxH) / 32) == -1) {
                                            // When the current cell's value is -1, or both far
                                            // cells of a diagonal are -1, an upward diagonal
                                            // becomes 0 and a downward one 4.
                                            if (dir != 7 && dir != 1) {
                                                if (dir == 5 || dir == 3) {
                                                    dir = 4;
                                                }
                                            } else {
                                                dir = 0;
                                            }
                                        }
                                    }
                                    // After the battle, an idle battler, or partnerBattler 50
                                    // ticks after playerBattler has left, enters state 10 and
                                    // leaves.
                                    if (campaign.battleEnded && (state == 0 || pursuit && GameCanvas2.frameCount - idleStart >= 50)) {
                                        setState(10);
                                        pursuit = false;
                                        idleStart = 0;
                                    }
                                }
                            }
                            // Every battler of types 500–505, playerBattler included, then runs
                            // its state handling and movement.
                            moveStep();
                            break updateBlock;
                        default:
                            break updateBlock;
                    }
                    // A type 101 head that is ending ends its pieces, and each piece copies its
                    // head's state every tick.
                    if (state == 3 && children != null) {
                        for (int i = 0; i < children.length; i++) {
                            if (children[i] != null) {
                                children[i].setState(3);
                            }
                        }
                    } else if (target != null && target.type == type) {
                        setState(target.state);
                    }
                    // If any piece is gone, dead or ending, the head ends too.
                    if (state != 3 && children != null) {
                        for (int i = 0; i < children.length; i++) {
                            if (children[i] == null || children[i].state == 3 || children[i].dead) {
                                setState(3);
                                return;
                            }
                        }
                    }
                }
                // Locked input ends shots of types 101, 105 and 120–122.
                if (campaign.inputLocked) {
                    setState(3);
                }
            }
            // An ending shot leaves an effect of type 98 if it has effect frames, then is counted
            // out of creationCount, marked dead and queued in corpses.
            if (state == 3) {
                if (effectFrames != null) {
                    new Battler(98, effectFrames, this);
                }
                creationCount--;
                setState(99);
                recordCorpse(this);
            } else if (state == 1) {
                oldPx = px;
                oldPy = py;
                int aheadX = px;
                int aheadY = py;
                // Add the last tick's pixel movement per axis to the travel totals.
                if (lastTileX != tileX) {
                    travelX += Math.abs(lastTileX - tileX);
                    lastTileX = tileX;
                }
                if (lastTileY != tileY) {
                    travelY += Math.abs(lastTileY - tileY);
                    lastTileY = tileY;
                }
                // The shot ends when either total reaches maxTravel or its target is in state 3. A
                // shot moving 10 pixels a tick with range 96 counts 10 less than it has moved, so
                // it ends at the start of its eleventh tick, with a total of 100. Type 122 ends
                // through its animation instead.
                if (type != 122 && (travelX >= maxTravel || travelY >= maxTravel || target != null && target.state == 3)) {
                    setState(3);
                    return;
                }
                if (frameCount > 1 && GameCanvas2.frameCount - animTick >= animDelay) {
                    frameIdx = (frameIdx + 1) % frameCount;
                    animTick = GameCanvas2.frameCount;
                }
                // Type 104 drifts by randomBelow(5) pixels on both axes each tick before its step.
                if (type == 104) {
                    int dx = GameCanvas2.randomBelow(5) << 8;
                    px += dx;
                    int dy = GameCanvas2.randomBelow(5) << 8;
                    py += dy;
                }
                // Full step along the facing; the ahead point is the middle of the step, used by
                // the sweep test.
                switch (dir) {
                    case 0:
                        py -= speedFp;
                        aheadY -= halfSpeed;
                        break;
                    case 1:
                        px += speedFp;
                        aheadX += halfSpeed;
                        py -= speedFp;
                        aheadY -= halfSpeed;
                        break;
                    case 2:
                        px += speedFp;
                        aheadX += halfSpeed;
                        break;
                    case 3:
                        px += speedFp;
                        aheadX += halfSpeed;
                        py += speedFp;
                        aheadY += halfSpeed;
                        break;
                    case 4:
                        py += speedFp;
                        aheadY += halfSpeed;
                        break;
                    case 5:
                        px -= speedFp;
                        aheadX -= halfSpeed;
                        py += speedFp;
                        aheadY += halfSpeed;
                        break;
                    case 6:
                        px -= speedFp;
                        aheadX -= halfSpeed;
                        break;
                    case 7:
                        px -= speedFp;
                        aheadX -= halfSpeed;
                        py -= speedFp;
                        aheadY -= halfSpeed;
                        break;
                    default:
                        break;
                }
                Battler hit;
                // fast shots also test the half-way point so they cannot skip over targets
                if (speedFp >= 1280) {
                    hit = findBlocking(aheadX, aheadY, true);
                } else {
                    hit = findHit();
                }
                // Contact is resolved by this shot's kind; a wall alone ends kind 2 shots and kind
                // 3 movers.
                if (hit != null || campaign.getBattlerTileMask(this) != 0) {
                    if (kind == 2) {
                        if (hit != null) {
                            // A plain shot ends on any hit; a flagged one keeps going through kind
                            // 1 and kind 3 battlers.
                            if (!hasFlag) {
                                setState(3);
                            }
                            // Damage applies on first contact for plain shots, and once per
                            // battler for flagged ones through lastHit. hp -1 marks a battler
                            // that shots cannot damage. A kill credits the owner (target) with the
                            // victim's score and zeroes the victim's.
                            if (hit.kind == 1 && (hasFlag && lastHit != hit || !hasFlag)) {
                                if (hit.hp != -1) {
                                    if (hasFlag && effectFrames != null) {
                                        new Battler(98, effectFrames, this);
                                    }
                                    target.hits++;
                                    lastHit = hit;
                                    hit.hp -= damage;
                                    if (hit.hp <= 0) {
                                        hit.setState(3);
                                        target.score += hit.score;
                                        hit.score = 0;
                                        target.victories++;
                                    }
                                }
                                // Knockback: the victim is pushed by its own half step along the
                                // shot's direction, and the push is undone if it lands in a wall.
                                // Types 2, 4, 17, 18 and 19 are never pushed.
                                if (hit.type != 19 && hit.type != 2 && hit.type != 4 && hit.type != 17 && hit.type != 18) {
                                    int hitPx = hit.px;
                                    int hitPy = hit.py;
                                    switch (dir) {
                                        case 0:
                                            hit.py -= hit.halfSpeed;
                                            break;
                                        case 1:
                                            hit.px += hit.halfSpeed;
                                            hit.py -= hit.halfSpeed;
                                            break;
                                        case 2:
                                            hit.px += hit.halfSpeed;
                                            break;
                                        case 3:
                                            hit.px += hit.halfSpeed;
                                            hit.py += hit.halfSpeed;
                                            break;
                                        case 4:
                                            hit.py += hit.halfSpeed;
                                            break;
                                        case 5:
                                            hit.px -= hit.halfSpeed;
                                            hit.py += hit.halfSpeed;
                                            break;
                                        case 6:
                                            hit.px -= hit.halfSpeed;
                                            break;
                                        case 7:
                                            hit.px -= hit.halfSpeed;
                                            hit.py -= hit.halfSpeed;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (campaign.getBattlerTileMask(hit) != 0) {
                                        hit.px = hitPx;
                                        hit.py = hitPy;
                                    }
                                    hit.tileX = hit.px >> 8;
                                    hit.tileY = hit.py >> 8;
                                }
                            } else if (hit.kind == 6) {
                                // Kind 6 battlers lose one hp per hit while in state 0 and get
                                // attackReady set, and the owner takes their score when hp runs
                                // out. A flagged shot ends here together with its pieces.
                                if (hit.state == 0 && !attackReady) {
                                    target.hits++;
                                    hit.hp--;
                                    hit.attackReady = true;
                                    if (hit.hp <= 0) {
                                        target.score += hit.score;
                                        hit.score = 0;
                                    }
                                    if (hasFlag) {
                                        setState(3);
                                        if (children != null) {
                                            for (int i = 0; i < children.length; i++) {
                                                children[i].setState(3);
                                            }
                                        }
                                    }
                                }
                            } else if (hit.kind == 7) {
                                // Kind 7 triggers record the hit through attackReady, and the shot
                                // and its pieces end.
                                target.hits++;
                                hit.attackReady = true;
                                setState(3);
                                if (children != null) {
                                    for (int i = 0; i < children.length; i++) {
                                        children[i].setState(3);
                                    }
                                }
                            } else if (hit.kind == 3) {
                                // Player shots destroy the enemy shots they meet.
                                hit.setState(3);
                            }
                        } else {
                            // Wall contact only.
                            setState(3);
                        }
                    } else {
                        // Kind 3 movers end on any contact. A kind 0 victim loses damage from hp
                        // unless bonusFlag is set, and a non-flagged kind 2 shot is cancelled.
                        setState(3);
                        if (hit != null) {
                            if (hit.kind == 0) {
                                if (!campaign.bonusFlag) {
                                    hit.hp -= damage;
                                }
                                if (hit.hp <= 0) {
                                    hit.setState(3);
                                }
                            } else if (hit.kind == 2 && !hit.hasFlag) {
                                hit.setState(3);
                            }
                        }
                    }
                }
            }
        }
        // Refresh pixel position, cell and onScreen after a move; finished battlers keep their
        // stored values.
        if (!finished) {
            boolean moved = false;
            if (px != oldPx || py != oldPy) {
                tileX = px >> 8;
                tileY = py >> 8;
                cellX = tileX / 32;
                cellY = tileY / 32;
                if (tileX + halfW >= cameraX && tileY + halfH >= cameraY && tileX - halfW <= cameraX + 240 && tileY - halfH <= cameraY + campaign.viewHeight) {
                    onScreen = true;
                } else {
                    onScreen = false;
                }
                moved = true;
            }
            // Battlers that did not move still get onScreen refreshed, since the camera may have
            // moved, when they are pickups, breakables, idle or moving, or of types 18 and 19;
            // markers of types 29, 35, 40, 41 and 42 keep their flag.
            if (!moved && (kind == 5 || kind == 6 || state == 0 || state == 1 || type == 18 || type == 19) && type != 35 && type != 29
                    && type != 42 && type != 40 && type != 41) {
                if (tileX + halfW >= cameraX && tileY + halfH >= cameraY && tileX - halfW <= cameraX + 240 && tileY - halfH <= cameraY + campaign.viewHeight) {
                    onScreen = true;
                    return;
                }
                onScreen = false;
            }
        }
    }

    /**
     * State handling and movement for types 500–505, run at the end of their branch in update.
     */
    private void moveStep() {
        if (state != 0) {
            // Attacks end after waitDelay ticks; state 7 returns to idle on the next tick.
            if (state == 2) {
                if (GameCanvas2.frameCount - stateTick >= waitDelay) {
                    setState(0);
                    return;
                }
            } else {
                if (state == 7) {
                    setState(0);
                    return;
                }
                if (state == 1 || state == 5) {
                    // Moving: take the full step, resolve walls one axis at a time, then deal with
                    // battlers.
                    prevPx = px;
                    prevPy = py;
                    int nextX = px;
                    int nextY = py;
                    switch (dir) {
                        case 0:
                            nextY -= speedFp;
                            break;
                        case 1:
                            nextX += speedFp;
                            nextY -= speedFp;
                            break;
                        case 2:
                            nextX += speedFp;
                            break;
                        case 3:
                            nextX += speedFp;
                            nextY += speedFp;
                            break;
                        case 4:
                            nextY += speedFp;
                            break;
                        case 5:
                            nextX -= speedFp;
                            nextY += speedFp;
                            break;
                        case 6:
                            nextX -= speedFp;
                            break;
                        case 7:
                            nextX -= speedFp;
                            nextY -= speedFp;
                            break;
                        default:
                            break;
                    }
                    byte maskX = 0;
                    boolean slid = false;
                    // horizontal step; near a corner slide past it instead of stopping
                    px = nextX;
                    if (prevPx != px && (maskX = campaign.getBattlerTileMask(this)) != 0) {
                        if ((maskX & 1) != 0) {
                            // Corner sliding: moving left with the top-left corner blocked but the
                            // bottom-left free, and the box top at least 22 pixels into its cell,
                            // nudges the battler one pixel down so it slips past the corner. The
                            // other cases mirror this, and the 10-pixel tests check the box bottom
                            // near the cell top.
                            if (dir == 6 && (maskX & 4) == 0 && ((py >> 8) - halfH + boxY) % 32 >= 22) {
                                nextY += 256;
                                slid = true;
                            }
                            // Snap so the box's left edge sits on the left edge of cellX, the cell
                            // of the position before the step: cellX 3, halfW 16 and boxX 4 give
                            // px = 96 + 16 - 4 = 108 pixels.
                            px = (cellX << 5) + halfW - boxX << 8;
                        } else if ((maskX & 2) != 0) {
                            if (dir == 2 && (maskX & 8) == 0 && ((py >> 8) - halfH + boxY) % 32 >= 22) {
                                nextY += 256;
                                slid = true;
                            }
                            // Snap so the box's right edge is one pixel inside the cell's right
                            // edge: cellX 3, frameW 32, halfW 16, boxX 4 and boxW 24 give 128 - 16
                            // + 4 - 1 = 115, a box from 103 to 127.
                            px = (cellX + 1 << 5) - halfW + (frameW - (boxX + boxW)) - 1 << 8;
                        } else if ((maskX & 4) != 0) {
                            if (dir == 6 && (maskX & 1) == 0 && ((py >> 8) - halfH + boxY + boxH) % 32 <= 10) {
                                nextY -= 256;
                                slid = true;
                            }
                            px = (cellX << 5) + halfW - boxX << 8;
                        } else if ((maskX & 8) != 0) {
                            if (dir == 2 && (maskX & 2) == 0 && ((py >> 8) - halfH + boxY + boxH) % 32 <= 10) {
                                nextY -= 256;
                                slid = true;
                            }
                            px = (cellX + 1 << 5) - halfW + (frameW - (boxX + boxW)) - 1 << 8;
                        }
                    }
                    byte maskY = 0;
                    // vertical step
                    py = nextY;
                    // Vertical walls work like horizontal ones, sliding sideways a pixel near a
                    // corner and snapping py by cellY.
                    if (prevPy != py && (maskY = campaign.getBattlerTileMask(this)) != 0) {
                        if ((maskY & 1) != 0) {
                            if (dir == 0 && (maskY & 2) == 0 && ((px >> 8) - halfW + boxX) % 32 >= 22) {
                                px += 256;
                                slid = true;
                            }
                            py = (cellY << 5) + halfW - boxY << 8;
                        } else if ((maskY & 2) != 0) {
                            if (dir == 0 && (maskY & 1) == 0 && ((px >> 8) - halfW + boxX + boxW) % 32 <= 10) {
                                px -= 256;
                                slid = true;
                            }
                            py = (cellY << 5) + halfW - boxY << 8;
                        } else if ((maskY & 4) != 0) {
                            if (dir == 4 && (maskY & 8) == 0 && ((px >> 8) - halfW + boxX) % 32 >= 22) {
                                px += 256;
                                slid = true;
                            }
                            py = (cellY + 1 << 5) - halfW + (frameH - (boxY + boxH)) - 1 << 8;
                        } else if ((maskY & 8) != 0) {
                            if (dir == 4 && (maskY & 4) == 0 && ((px >> 8) - halfW + boxX + boxW) % 32 <= 10) {
                                px -= 256;
                                slid = true;
                            }
                            py = (cellY + 1 << 5) - halfW + (frameH - (boxY + boxH)) - 1 << 8;
                        }
                    }
                    boolean passThrough = false;
                    Battler other;
                    // partnerBattler ignores type 64.
                    if ((other = findBlocking(0, 0, false)) != null && (this != campaign.partnerBattler || other.type != 64)) {
                        // Kind 5 pickups fire event 0 with their id and move their score to
                        // this battler, then apply the effect for their type.
                        if (other.kind == 5) {
                            campaign.handleEvent(0, other.id, -1, -1);
                            score += other.score;
                            other.score = 0;
                            if (other.type == 65) {
                                if (other.ownsSlots) {
                                    lives++;
                                } else {
                                    campaign.goldBudget += other.goldBonus;
                                }
                            } else if (other.type == 66) {
                                hp += other.healAmount;
                                if (hp > maxHp) {
                                    hp = maxHp;
                                }
                            } else if (other.type == 36) {
                                // Type 36 stores x, y and layer as the route for
                                // placeBattlers, and recalls partnerBattler only when it is
                                // removed now and can be revived.
                                CampaignScreen.startPoint[0] = other.tileX;
                                CampaignScreen.startPoint[1] = other.tileY;
                                CampaignScreen.startPoint[2] = other.layer;
                                if (!campaign.partnerBattler.tryClaim(false) && campaign.partnerBattler.tryClaim(true)) {
                                    campaign.partnerBattler.onScreen = false;
                                    campaign.partnerBattler.place(CampaignScreen.startPoint[0], CampaignScreen.startPoint[1], false, CampaignScreen.startPoint[2]);
                                    campaign.partnerBattler.setState(12);
                                }
                            } else if (other.type == 69) {
                                if (variant < 3) {
                                    variant++;
                                    damage = frameTable[unitClass][variant][0];
                                    maxTravel = frameTable[unitClass][variant][1] << 5;
                                    pieces = frameTable[unitClass][variant][2];
                                }
                            } else if (other.type == 67) {
                                if (charges < 6) {
                                    charges++;
                                }
                            } else if (other.type >= 20 && other.type <= 26) {
                                campaign.handleBattleEvent(this, other.type);
                            } else if (other.eventType == 23) {
                                passThrough = true;
                            }
                        } else if (other.kind == 1) {
                            // Walking into a kind 1 battler destroys it at a cost of 5 hp. Type
                            // 19 blocks instead.
                            if (other.type != 19) {
                                other.setState(3);
                                victories++;
                                hp -= 5;
                                if (hp <= 0) {
                                    setState(3);
                                }
                            } else {
                                px = prevPx;
                                py = prevPy;
                            }
                        } else {
                            px = prevPx;
                            py = prevPy;
                        }
                    }
                    // When a battler was touched and an axis also met a wall, that axis returns to
                    // its previous value; pass-through pickups skip this.
                    if ((other != null || (maskX != 0 || maskY != 0) && !slid) && !passThrough) {
                        if (other != null && maskX != 0) {
                            px = prevPx;
                        }
                        if (other != null && maskY != 0) {
                            py = prevPy;
                        }
                    }
                    // Walk frames advance every 4 ticks.
                    if (GameCanvas2.frameCount - animTick >= 4) {
                        frameIdx = (frameIdx + 1) % frameCount;
                        animTick = GameCanvas2.frameCount;
                    }
                    return;
                }
                if (state == 10) {
                    // Waits until the effect made on entering state 10 has finished, then goes
                    // dead with finished cleared. When playerBattler leaves, partnerBattler's
                    // pursuit timer starts.
                    if (target == null || target.state != 98) {
                        if (this == campaign.playerBattler) {
                            campaign.partnerBattler.pursuit = true;
                            campaign.partnerBattler.idleStart = GameCanvas2.frameCount;
                        }
                        target = null;
                        setState(99);
                        finished = false;
                        return;
                    }
                } else {
                    // A battler of these types other than playerBattler stays in state 3 after
                    // dying, and this keeps its waitFlag cleared.
                    if (state == 3) {
                        waitFlag = false;
                        return;
                    }
                    // With lives below 0, playerBattler switches to screen 10. Otherwise there are
                    // two phases. While waitFlag is false it waits for its death effect, then
                    // schedules screen 5 after 32 ticks and sets waitFlag. With waitFlag set it
                    // refills hp, revives partnerBattler, restores the checkpoint and starts timed
                    // screen 3.
                    if (state == 11) {
                        if (this == campaign.playerBattler) {
                            if (lives < 0) {
                                campaign.setScreen(10);
                                return;
                            }
                            if (waitFlag) {
                                // Restart: full hp, partnerBattler revived if it can be, both
                                // placed at the saved start point, their effect battlers hidden,
                                // and timed screen 3 started.
                                hp = maxHp;
                                if (campaign.partnerBattler.tryClaim(true)) {
                                    campaign.partnerBattler.removed = false;
                                }
                                campaign.placeBattlers(CampaignScreen.startPoint);
                                campaign.playerBattler.target.onScreen = false;
                                campaign.partnerBattler.target.onScreen = false;
                                campaign.startTimedScreen(3, 0);
                            }
                            if (!waitFlag) {
                                // Wait phase: keep the death effect visible while it plays, then
                                // schedule screen 5 after 32 ticks and set waitFlag.
                                if (target != null && target.state == 98) {
                                    if (!target.onScreen) {
                                        target.onScreen = true;
                                    }
                                } else {
                                    campaign.scheduleScreen(5, 32);
                                    waitFlag = true;
                                }
                                onScreen = false;
                                return;
                            }
                        }
                    } else if (state == 12) {
                        // Rejoin finishes when the arrival effect stops playing: the battler
                        // shows, idles and follows playerBattler.
                        if (target == null || target.state != 98) {
                            onScreen = true;
                            setState(0);
                            goal = campaign.playerBattler;
                            target = null;
                            return;
                        }
                        if (!target.onScreen) {
                            target.onScreen = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clamps levelIdx to the last table entry, then resets hp to full and reloads speed.
     */
    public final void applyLevel() {
        if (levelIdx >= levelData[type - 500][4].length) {
            levelIdx = levelData[type - 500][4].length - 1;
        }
        maxHp = hp = levelData[type - 500][4][levelIdx];
        speedFp = levelData[type - 500][1][levelIdx];
        speedInt = speedFp >> 8;
    }

    /**
     * Per-type timing and movement for types 0–19, run after targeting. Locked input ends every
     * type but 19.
     */
    private void think() {
        if (campaign.inputLocked && type != 19) {
            setState(3);
        }
        switch (type) {
            // Type 2 stays put and cycles: idle at least 2 ticks, animate for 50 ticks in state 1,
            // then state 2 fires four diagonal shots from setState and lasts 4 ticks before
            // idling.
            case 2:
                if (state == 3) {
                    new Battler(99, effectFrames, this);
                    nestedCount--;
                    setState(99);
                    return;
                }
                if (state == 1) {
                    if (GameCanvas2.frameCount - animTick >= 4) {
                        frameIdx = (frameIdx + 1) % frameCount;
                        animTick = GameCanvas2.frameCount;
                    }
                    if (GameCanvas2.frameCount - stateTick >= 50) {
                        setState(2);
                        stateTick = GameCanvas2.frameCount;
                        return;
                    }
                    break;
                }
                if (state == 2) {
                    if (GameCanvas2.frameCount - stateTick >= 4) {
                        setState(0);
                        animTick = GameCanvas2.frameCount;
                        return;
                    }
                    break;
                }
                if (state == 0 && GameCanvas2.frameCount - animTick >= 2) {
                    setState(1);
                    animTick = GameCanvas2.frameCount;
                    return;
                }
                break;
            // Type 3 moves in states 1, 5 and 2; in state 2 setState has tripled its speed, so it
            // charges.
            case 3: {
                if (state != 0) {
                    if (state == 3) {
                        new Battler(99, effectFrames, this);
                        nestedCount--;
                        setState(99);
                        break;
                    }
                    if (state == 1 || state == 5 || state == 2) {
                        prevPx = px;
                        prevPy = py;
                        switch (dir) {
                            case 0:
                                py -= speedFp;
                                break;
                            case 1:
                                px += speedFp;
                                py -= speedFp;
                                break;
                            case 2:
                                px += speedFp;
                                break;
                            case 3:
                                px += speedFp;
                                py += speedFp;
                                break;
                            case 4:
                                py += speedFp;
                                break;
                            case 5:
                                px -= speedFp;
                                py += speedFp;
                                break;
                            case 6:
                                px -= speedFp;
                                break;
                            case 7:
                                px -= speedFp;
                                py -= speedFp;
                                break;
                            default:
                                break;
                        }
                        Battler other = null;
                        blockedCheck: {
                            if (campaign.getBattlerTileMask(this) == 0) {
                                if ((other = findBlocking(0, 0, false)) == null) {
                                    break blockedCheck;
                                }
                            }
                            // Running into kind 0 ends this battler and costs the other 5 hp
                            // unless bonusFlag is set.
                            if (other != null && other.kind == 0) {
                                setState(3);
                                if (!campaign.bonusFlag) {
                                    other.hp -= 5;
                                    if (other.hp <= 0) {
                                        setState(3);
                                    }
                                }
                            } else {
                                // Otherwise step back and idle, and with no goal pick a random
                                // facing different from the current one and, if a battler blocked,
                                // from its facing.
                                px = prevPx;
                                py = prevPy;
                                setState(0);
                                if (state != 2 && goal == null) {
                                    int newDir;
                                    for (newDir = GameCanvas2.randomEight(8); newDir == dir || other != null && newDir == other.dir; newDir = GameCanvas2.randomEight(8)) {
                                    }
                                    dir = newDir;
                                }
                            }
                        }
                        // Charge timing: frame 0 holds 2 ticks from the state change, frame 1
                        // holds 17, frame 2 holds 2, and after 3 ticks on frame 3 it idles.
                        if (state == 2) {
                            if (frameIdx == 0 && GameCanvas2.frameCount - stateTick >= 2) {
                                frameIdx = (frameIdx + 1) % frameCount;
                                animTick = GameCanvas2.frameCount;
                                break;
                            }
                            if (frameIdx == 1 && GameCanvas2.frameCount - animTick >= 17) {
                                frameIdx = (frameIdx + 1) % frameCount;
                                animTick = GameCanvas2.frameCount;
                                break;
                            }
                            if (frameIdx == 2 && GameCanvas2.frameCount - animTick >= 2) {
                                frameIdx = (frameIdx + 1) % frameCount;
                                animTick = GameCanvas2.frameCount;
                                break;
                            }
                            if (frameIdx == 3 && GameCanvas2.frameCount - animTick >= 3) {
                                setState(0);
                                animTick = GameCanvas2.frameCount;
                                break;
                            }
                        } else if (GameCanvas2.frameCount - animTick >= 2) {
                            frameIdx = (frameIdx + 1) % frameCount;
                            animTick = GameCanvas2.frameCount;
                        }
                    }
                }
                return;
            }
            // Type 4 stays put: idle for 20 ticks, animate at 2 ticks a frame, and on the last
            // frame enter state 2, which throws a type 122 battler from setState, then idle after
            // 4 ticks.
            case 4:
                if (state == 3) {
                    new Battler(99, effectFrames, this);
                    nestedCount--;
                    setState(99);
                    recordCorpse(this);
                    return;
                }
                if (state == 1) {
                    if (GameCanvas2.frameCount - animTick >= 2) {
                        frameIdx = (frameIdx + 1) % frameCount;
                        animTick = GameCanvas2.frameCount;
                    }
                    if (frameIdx == frameCount - 1) {
                        setState(2);
                        stateTick = GameCanvas2.frameCount;
                        return;
                    }
                    break;
                }
                if (state == 2) {
                    if (GameCanvas2.frameCount - stateTick >= 4) {
                        setState(0);
                        animTick = GameCanvas2.frameCount;
                        return;
                    }
                    break;
                }
                if (state == 0 && GameCanvas2.frameCount - animTick >= 20) {
                    setState(1);
                    animTick = GameCanvas2.frameCount;
                    return;
                }
                break;
            // Type 16 moves straight and reverses when blocked; touching kind 0 ends it without
            // harming the other battler.
            case 16: {
                if (state == 3) {
                    new Battler(99, effectFrames, this);
                    nestedCount--;
                    setState(99);
                    return;
                }
                if (state != 1 && state != 5) {
                    break;
                }
                prevPx = px;
                prevPy = py;
                switch (dir) {
                    case 0:
                        py -= speedFp;
                        break;
                    case 1:
                        px += speedFp;
                        py -= speedFp;
                        break;
                    case 2:
                        px += speedFp;
                        break;
                    case 3:
                        px += speedFp;
                        py += speedFp;
                        break;
                    case 4:
                        py += speedFp;
                        break;
                    case 5:
                        px -= speedFp;
                        py += speedFp;
                        break;
                    case 6:
                        px -= speedFp;
                        break;
                    case 7:
                        px -= speedFp;
                        py -= speedFp;
                        break;
                    default:
                        break;
                }
                Battler other = null;
                blockedCheck: {
                    if (campaign.getBattlerTileMask(this) == 0) {
                        if ((other = findBlocking(0, 0, false)) == null) {
                            break blockedCheck;
                        }
                    }
                    if (other != null && other.kind == 0) {
                        setState(3);
                    } else {
                        px = prevPx;
                        py = prevPy;
                        dir = (dir + 4) % 8;
                    }
                }
                if (GameCanvas2.frameCount - animTick >= animDelay) {
                    frameIdx = (frameIdx + 1) % frameCount;
                    animTick = GameCanvas2.frameCount;
                }
                return;
            }
            case 19: {
                if (state == 0) {
                    // periodic ring of shots in all eight directions
                    if (GameCanvas2.frameCount % 20 == 0) {
                        // applyType copies the owner's facing, so dir is set to each direction in
                        // turn and restored afterwards.
                        int keptDir = dir;
                        for (int i = 0; i < 8; i++) {
                            dir = i;
                            new Battler(childType, campaign.badGuyFrames3, this);
                        }
                        dir = keptDir;
                    } else if (goal != null && GameCanvas2.frameCount % 11 == 0) {
                        // Between rings, with a goal, one shot every 11th tick along its facing,
                        // and a shot with the fourth frame set whenever the tick is a multiple of
                        // 35 and at least 35 ticks have passed since the last.
                        new Battler(childType, campaign.badGuyFrames2, this);
                    }
                    if (goal != null && GameCanvas2.frameCount - stateTick >= 35 && GameCanvas2.frameCount % 35 == 0) {
                        new Battler(childType, campaign.badGuyFrames4, this);
                        stateTick = GameCanvas2.frameCount;
                        break;
                    }
                } else if (state == 3) {
                    // On death: an explosion at a random offset around the box, vibration if sound
                    // effects are on, bonusFlag and inputLocked set, and both battlers' shown hp
                    // frozen.
                    target = new Battler(99, effectFrames, this);
                    // Runs on every tick of state 3, so explosions keep appearing at random spots
                    // within the box plus twice the explosion's box until the end.
                    int offsetX = GameCanvas2.randomBelow(boxW + (target.boxW << 1));
                    int offsetY = GameCanvas2.randomBelow(boxH + (target.boxH << 1));
                    target.place(tileX + offsetX, tileY + offsetY, false, layer + 1);
                    if (GameCanvas.sfxEnabled) {
                        GameCanvas.vibrate(500);
                    }
                    campaign.bonusFlag = true;
                    campaign.inputLocked = true;
                    campaign.playerBattler.hpSaved = campaign.playerBattler.hp;
                    campaign.partnerBattler.hpSaved = campaign.partnerBattler.hp;
                    // setState(3) set animTick, so this finishes 20 ticks after dying.
                    if (GameCanvas2.frameCount - animTick >= 20) {
                        frameIdx = 0;
                        nestedCount--;
                        setState(99);
                        recordCorpse(this);
                        campaign.paused = true;
                        campaign.outroActive = true;
                    }
                }
                return;
            }
            default: {
                // Default enemy logic: leave state 2 after waitDelay, explode and die in state 3,
                // and move in states 1 and 5, turning to a random facing when blocked with no
                // goal.
                if (state != 0) {
                    if (state == 2) {
                        if (GameCanvas2.frameCount - stateTick >= waitDelay) {
                            setState(0);
                            return;
                        }
                        break;
                    }
                    if (state == 3) {
                        new Battler(99, effectFrames, this);
                        nestedCount--;
                        setState(99);
                        return;
                    }
                    if (state != 1 && state != 5) {
                        break;
                    }
                    prevPx = px;
                    prevPy = py;
                    switch (dir) {
                        case 0:
                            py -= speedFp;
                            break;
                        case 1:
                            px += speedFp;
                            py -= speedFp;
                            break;
                        case 2:
                            px += speedFp;
                            break;
                        case 3:
                            px += speedFp;
                            py += speedFp;
                            break;
                        case 4:
                            py += speedFp;
                            break;
                        case 5:
                            px -= speedFp;
                            py += speedFp;
                            break;
                        case 6:
                            px -= speedFp;
                            break;
                        case 7:
                            px -= speedFp;
                            py -= speedFp;
                            break;
                        default:
                            break;
                    }
                    Battler other = null;
                    blockedCheck: {
                        if (campaign.getBattlerTileMask(this) == 0) {
                            if ((other = findBlocking(0, 0, false)) == null) {
                                break blockedCheck;
                            }
                        }
                        if (other != null && other.kind == 0) {
                            setState(3);
                            if (!campaign.bonusFlag) {
                                other.hp -= 5;
                                if (other.hp <= 0) {
                                    setState(3);
                                }
                            }
                        } else {
                            px = prevPx;
                            py = prevPy;
                            if (goal == null) {
                                int newDir;
                                // Draws random facings until one differs from the current one and,
                                // if a battler blocked, from its facing.
                                for (newDir = GameCanvas2.randomEight(8); newDir == dir || other != null && newDir == other.dir; newDir = GameCanvas2.randomEight(8)) {
                                }
                                dir = newDir;
                            }
                        }
                    }
                    if (GameCanvas2.frameCount - animTick >= animDelay) {
                        frameIdx = (frameIdx + 1) % frameCount;
                        animTick = GameCanvas2.frameCount;
                    }
                }
                break;
            }
        }
    }

    /**
     * Chooses attack, chase or wander from the goal and the line of fire, then picks a facing
     * toward aimX, aimY by the same rule as the copy in update's branch for types 500–505.
     */
    private void steer() {
        if (goal != null) {
            if (wantsAttack) {
                if (checkSight() == 1) {
                    if (state != 2) {
                        setState(2);
                    }
                } else {
                    setState(5);
                }
            }
        } else {
            setState(1);
        }
        int newDir = -1;
        // Facing 2 with the aim three steps right and three steps down and both probes free gives
        // facing 3.
        if (state == 5 || state == 1) {
            int dxAim = aimX - px;
            int dyAim = aimY - py;
            int left = (px >> 8) - halfW + boxX;
            int top = (py >> 8) - halfH + boxY;
            int tile = campaign.getTileValue(cellX, cellY);
            int speed = speedFp;
            if (dxAim > speed && campaign.isTileFree(left + speedInt + boxW, top, tile) && campaign.isTileFree(left + speedInt + boxW, top + boxH, tile)
                    && (dir != 6 || dyAim < speed && dyAim > -speed)) {
                if (dyAim > speed && campaign.isTileFree(left + speedInt + boxW, top + speedInt + boxH, tile) && campaign.isTileFree(left + speedInt, top + speedInt + boxH, tile)) {
                    newDir = 3;
                } else if (dyAim < -speed && campaign.isTileFree(left + speedInt + boxW, top - speedInt, tile) && campaign.isTileFree(left + speedInt, top - speedInt, tile)) {
                    newDir = 1;
                } else {
                    newDir = 2;
                }
            } else if (dxAim < -speed && campaign.isTileFree(left - speedInt, top, tile) && campaign.isTileFree(left - speedInt, top + boxH, tile)
                    && (dir != 2 || dyAim < speed && dyAim > -speed)) {
                if (dyAim > speed && campaign.isTileFree(left - speedInt, top + speedInt + boxH, tile) && campaign.isTileFree(left - speedInt + boxW, top + speedInt + boxH, tile)) {
                    newDir = 5;
                } else if (dyAim < -speed && campaign.isTileFree(left - speedInt, top - speedInt, tile) && campaign.isTileFree(left - speedInt + boxW, top - speedInt, tile)) {
                    newDir = 7;
                } else {
                    newDir = 6;
                }
            } else if (dyAim > speed && campaign.isTileFree(left, top + speedInt + boxH, tile) && campaign.isTileFree(left + boxW, top + speedInt + boxH, tile)
                    && (dir != 0 || dxAim < speed && dxAim > -speed)) {
                newDir = 4;
            } else if (dyAim < -speed && campaign.isTileFree(left, top - speedInt, tile) && campaign.isTileFree(left + boxW, top - speedInt, tile)
                    && (dir != 4 || dxAim < speed && dxAim > -speed)) {
                newDir = 0;
            } else if (Math.abs(dyAim) <= speed && Math.abs(dxAim) <= speed) {
                setState(0);
            } else if ((dir != 6 || !campaign.isTileFree(left - speedInt, top, tile) || !campaign.isTileFree(left - speedInt, top + boxH, tile))
                    && (dir != 2 || !campaign.isTileFree(left + speedInt + boxW, top, tile) || !campaign.isTileFree(left + speedInt + boxW, top + boxH, tile))
                    && (dir != 0 || !campaign.isTileFree(left, top - speedInt, tile) || !campaign.isTileFree(left, top - speedInt, tile))
                    && (dir != 4 || !campaign.isTileFree(left, top + speedInt + boxH, tile) || !campaign.isTileFree(left, top + speedInt + boxH, tile))) {
                if (dir != 6 && dir != 2) {
                    if (dir == 0 || dir == 4 || dir == 1 || dir == 7 || dir == 3 || dir == 5) {
                        if (campaign.isTileFree(left - speedInt, top, tile) && campaign.isTileFree(left - speedInt, top + boxH, tile)) {
                            newDir = 6;
                        } else {
                            newDir = 2;
                        }
                    }
                } else if (campaign.isTileFree(left, top - speedInt, tile) && campaign.isTileFree(left + boxW, top - speedInt, tile)) {
                    newDir = 0;
                } else {
                    newDir = 4;
                }
            }
            dir = newDir;
            if (dir < 0) {
                dir = savedDir;
            }
            // Falls back to straight moves over missing cells: upward diagonals become 0, downward
            // ones 4.
            if (tile == -1 || (dir == 5 || dir == 3) && campaign.getTileValue(left / 32, top / 32) == -1 && campaign.getTileValue((left + boxW) / 32, top / 32) == -1
                    || (dir == 7 || dir == 1) && campaign.getTileValue(left / 32, (top + boxH) / 32) == -1
                    && campaign.getTileValue((left + boxW) / 32, (top + boxH) / 32) == -1) {
                if (dir == 7 || dir == 1) {
                    dir = 0;
                    return;
                }
                if (dir == 5 || dir == 3) {
                    dir = 4;
                }
            }
        }
    }

    /**
     * Sets aimX, aimY. With offsetFromGoal before the battle ends it aims at a free spot behind
     * the goal; otherwise, or when the layers differ, at the goal's own point.
     */
    private void updateAim(boolean offsetFromGoal) {
        int savedPx = px;
        int savedPy = py;
        int savedLayer = layer;
        int targetPx = goal.px;
        int targetPy = goal.py;
        int goalPx = targetPx;
        int goalPy = targetPy;
        int side = goal.dir;
        int oldAimX = aimX;
        int oldAimY = aimY;
        if (offsetFromGoal && !campaign.battleEnded) {
            if (offsetFromGoal && goal.layer != layer) {
                aimX = targetPx;
                aimY = targetPy;
                return;
            }
            // aim for the spot behind the goal, trying each side until one is free
            if (side != 1 && side != 2 && side != 3) {
                // Behind means relative to facing: a goal facing 1 to 3 puts the spot frameW + 5
                // pixels to its left and 5 to 7 to its right; facing 0, 1 or 7 puts it frameH + 5
                // below and 3 to 5 above. A goal facing 2 with a 32-pixel frame gives a spot 37
                // pixels to its left.
                if (side == 7 || side == 6 || side == 5) {
                    targetPx += goal.frameW + 5 << 8;
                }
            } else {
                targetPx -= goal.frameW + 5 << 8;
            }
            if (side != 1 && side != 0 && side != 7) {
                if (side == 5 || side == 4 || side == 3) {
                    targetPy -= goal.frameH + 5 << 8;
                }
            } else {
                targetPy += goal.frameH + 5 << 8;
            }
            // The spot is tested by moving this battler there and asking for its tile mask; px, py
            // and layer are restored afterwards.
            px = targetPx;
            py = targetPy;
            int firstSide = side;
            while (campaign.getBattlerTileMask(this) != 0) {
                targetPx = goalPx;
                targetPy = goalPy;
                // Each blocked spot tries the next facing; after all eight, the aim falls back to
                // the goal's own point.
                if ((side = (side + 1) % 8) == firstSide) {
                    break;
                }
                if (side != 1 && side != 2 && side != 3) {
                    if (side == 7 || side == 6 || side == 5) {
                        targetPx += goal.frameW + 5 << 8;
                    }
                } else {
                    targetPx -= goal.frameW + 5 << 8;
                }
                if (side != 1 && side != 0 && side != 7) {
                    if (side == 5 || side == 4 || side == 3) {
                        targetPy -= goal.frameH + 5 << 8;
                    }
                } else {
                    targetPy += goal.frameH + 5 << 8;
                }
                px = targetPx;
                py = targetPy;
            }
            px = savedPx;
            py = savedPy;
            layer = savedLayer;
            aimX = targetPx;
            aimY = targetPy;
            // partnerBattler sets dir to -1 when its aim changes and keeps the old facing in
            // savedDir, so steering can fall back to it.
            if (this == campaign.partnerBattler && (aimX != oldAimX || aimY != oldAimY)) {
                savedDir = dir;
                dir = -1;
            }
            return;
        }
        aimX = targetPx;
        aimY = targetPy;
    }

    /**
     * Returns the nearest candidate on the same layer whose box lies inside the sight circle, by
     * approxDistance between centres, or null. Kind 0 searches the list for live kind 1 battlers
     * that are not dying, skipping types 16 and 44. Every other kind considers only playerBattler
     * and then partnerBattler.
     */
    private Battler findNearest() {
        Battler nearest = null;
        int bestDistance = -1;
        if (kind != 0) {
            // Visits playerBattler, then partnerBattler, then stops.
            for (Battler candidate = campaign.playerBattler; candidate != null; candidate = campaign.partnerBattler) {
                if (!candidate.dead && candidate.layer == layer && GameCanvas2.circleIntersectsRect(candidate.tileX - candidate.halfW + candidate.boxX, candidate.tileY - candidate.halfH + candidate.boxY,
                        candidate.tileX - candidate.halfW + candidate.boxX + candidate.boxW, candidate.tileY - candidate.halfH + candidate.boxY + candidate.boxH, tileX, tileY, sightRange)) {
                    int distance = GameCanvas2.approxDistance(Math.abs(tileX - candidate.tileX), Math.abs(tileY - candidate.tileY));
                    if (nearest == null || distance < bestDistance) {
                        nearest = candidate;
                        bestDistance = distance;
                    }
                }
                if (candidate != campaign.playerBattler) {
                    break;
                }
            }
        } else {
            // Kind 0 scans the whole list in order; on equal distance the earlier battler is kept.
            for (Battler candidate = head; candidate != null; candidate = candidate.next) {
                if (!candidate.dead && candidate.kind == 1 && candidate.type != 16 && candidate.type != 44 && candidate.layer == layer && candidate.state != 3
                        && GameCanvas2.circleIntersectsRect(candidate.tileX - candidate.halfW + candidate.boxX, candidate.tileY - candidate.halfH + candidate.boxY, candidate.tileX - candidate.halfW + candidate.boxX + candidate.boxW,
                        candidate.tileY - candidate.halfH + candidate.boxY + candidate.boxH, tileX, tileY, sightRange)) {
                    int distance = GameCanvas2.approxDistance(Math.abs(tileX - candidate.tileX), Math.abs(tileY - candidate.tileY));
                    if (nearest == null || distance < bestDistance) {
                        nearest = candidate;
                        bestDistance = distance;
                    }
                }
            }
        }
        if (nearest != null) {
            return nearest;
        }
        return null;
    }

    // 1: goal in a clear line of fire, 2: line blocked, 0: not in line
    private int checkSight() {
        int result = 0;
        int sightDir = 0;
        if (goal.px < px) {
            // Rays run in fixed point from px, py; the test order is left, left diagonals, up,
            // right, right diagonals, down.
            if (GameCanvas2.rectLineIntersect(px, py, px - sightRangeFp, py, goal.px - goal.halfWFp + goal.boxXFp, goal.py - goal.halfHFp + goal.boxYFp, goal.boxWFp, goal.boxHFp)) {
                result = 1;
                sightDir = 6;
            }
            if (result != 1 && goal.py < py) {
                if (GameCanvas2.rectLineIntersect(px, py, px - sightRangeFp, py - sightRangeFp, goal.px - goal.halfWFp + goal.boxXFp, goal.py - goal.halfHFp + goal.boxYFp, goal.boxWFp, goal.boxHFp)) {
                    result = 1;
                    sightDir = 7;
                }
            } else if (result != 1 && goal.py > py
                    && GameCanvas2.rectLineIntersect(px, py, px - sightRangeFp, py + sightRangeFp, goal.px - goal.halfWFp + goal.boxXFp, goal.py - goal.halfHFp + goal.boxYFp, goal.boxWFp, goal.boxHFp)) {
                result = 1;
                sightDir = 5;
            }
        }
        if (result != 1 && goal.py < py
                && GameCanvas2.rectLineIntersect(px, py, px, py - sightRangeFp, goal.px - goal.halfWFp + goal.boxXFp, goal.py - goal.halfHFp + goal.boxYFp, goal.boxWFp, goal.boxHFp)) {
            result = 1;
            sightDir = 0;
        }
        if (result != 1 && goal.px > px) {
            if (GameCanvas2.rectLineIntersect(px, py, px + sightRangeFp, py, goal.px - goal.halfWFp + goal.boxXFp, goal.py - goal.halfHFp + goal.boxYFp, goal.boxWFp, goal.boxHFp)) {
                result = 1;
                sightDir = 2;
            }
            if (result != 1 && goal.py < py) {
                if (GameCanvas2.rectLineIntersect(px, py, px + sightRangeFp, py - sightRangeFp, goal.px - goal.halfWFp + goal.boxXFp, goal.py - goal.halfHFp + goal.boxYFp, goal.boxWFp, goal.boxHFp)) {
                    result = 1;
                    sightDir = 1;
                }
            } else if (result != 1 && goal.py > py
                    && GameCanvas2.rectLineIntersect(px, py, px + sightRangeFp, py + sightRangeFp, goal.px - goal.halfWFp + goal.boxXFp, goal.py - goal.halfHFp + goal.boxYFp, goal.boxWFp, goal.boxHFp)) {
                result = 1;
                sightDir = 3;
            }
        }
        if (result != 1 && goal.py > py
                && GameCanvas2.rectLineIntersect(px, py, px, py + sightRangeFp, goal.px - goal.halfWFp + goal.boxXFp, goal.py - goal.halfHFp + goal.boxYFp, goal.boxWFp, goal.boxHFp)) {
            result = 1;
            sightDir = 4;
        }
        if (result == 1) {
            // walk a 16x16 probe towards the goal and stop at the first wall
            int rayX = tileX;
            int rayY = tileY;
            int stepX = 0;
            int stepY = 0;
            // Allows distance + 8 one-pixel steps, so a goal 40 pixels away gets 48.
            int distance = GameCanvas2.approxDistance(goal.tileX > rayX ? goal.tileX - rayX : rayX - goal.tileX, goal.tileY > rayY ? goal.tileY - rayY : rayY - goal.tileY);
            switch (sightDir) {
                case 0:
                    stepY = -1;
                    break;
                case 1:
                    stepY = -1;
                    stepX = 1;
                    break;
                case 2:
                    stepX = 1;
                    break;
                case 3:
                    stepX = 1;
                    stepY = 1;
                    break;
                case 4:
                    stepY = 1;
                    break;
                case 5:
                    stepY = 1;
                    stepX = -1;
                    break;
                case 6:
                    stepX = -1;
                    break;
                case 7:
                    stepX = -1;
                    stepY = -1;
                    break;
                default:
                    break;
            }
            int goalLeft = goal.tileX - goal.halfW + goal.boxX;
            int goalTop = goal.tileY - goal.halfH + goal.boxY;
            int goalRight = goal.boxW + goalLeft;
            int goalBottom = goal.boxH + goalTop;
            for (int step = 0; step < distance + 8; step++) {
                rayX += stepX;
                rayY += stepY;
                // A blocked 16 by 16 probe on this layer means a wall lies in the way.
                if (campaign.getTileMask(rayX - 8, rayY - 8, 16, 16, true, layer) != 0) {
                    result = 2;
                    break;
                }
                int probeRight = rayX - 8 + 16;
                int probeBottom = rayY - 8 + 16;
                // Stops once the probe overlaps the goal's box, with edges that only touch not
                // counting.
                if ((goalRight < goalLeft || goalRight > rayX - 8) && (goalBottom < goalTop || goalBottom > rayY - 8) && (probeRight < rayX - 8 || probeRight > goalLeft)
                        && (probeBottom < rayY - 8 || probeBottom > goalTop)) {
                    break;
                }
            }
        }
        // Only a clear line turns the battler to face the goal.
        if (result == 1) {
            dir = sightDir;
        }
        return result;
    }

    /**
     * Single entry point for state changes. It returns at once when the state is unchanged, so
     * entry actions such as firing run once per change, and any exception is caught and ignored.
     */
    public final void setState(int newState) {
        if (newState == state) {
            return;
        }
        try {
            // playerBattler in state 10 accepts only state 99.
            if (this == campaign.playerBattler && state == 10 && newState != 99) {
                return;
            }
            state = newState;
            // State 99 marks the battler dead and hidden; moving to any other state revives and
            // shows it.
            if (state == 99) {
                dead = true;
                onScreen = false;
            } else if (dead) {
                dead = false;
                onScreen = true;
            }
            switch (type) {
                case 0:
                case 1:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 44:
                    // Entering state 2 fires one childType shot if waitDelay ticks have passed
                    // since the last.
                    if (state == 0) {
                        curSeq = idleSeq;
                    } else if (state == 2) {
                        if (GameCanvas2.frameCount - stateTick >= waitDelay) {
                            new Battler(childType, childFrames, this);
                            stateTick = animTick = GameCanvas2.frameCount;
                        }
                        curSeq = attackSeq;
                    } else if (state == 1) {
                        curSeq = moveSeq;
                    }
                    // States without a sequence of their own keep the previous curSeq.
                    frameCount = curSeq.length;
                    frameIdx = 0;
                    break;
                case 2:
                    // Type 2 fires four shots, at facings 7, 5, 1 and 3, by setting dir before
                    // each since applyType copies it, and ends facing 0.
                    if (state == 2) {
                        dir = 7;
                        new Battler(childType, childFrames, this);
                        dir = 5;
                        new Battler(childType, childFrames, this);
                        dir = 1;
                        new Battler(childType, childFrames, this);
                        dir = 3;
                        new Battler(childType, childFrames, this);
                        dir = 0;
                        curSeq = attackSeq;
                    } else if (state == 1) {
                        curSeq = moveSeq;
                    }
                    frameCount = curSeq.length;
                    frameIdx = 0;
                    break;
                case 3:
                    if (state == 0) {
                        curSeq = idleSeq;
                    } else if (state == 2) {
                        curSeq = attackSeq;
                        // Triple speed while charging: a table speed of 512 becomes 1536, 6 pixels
                        // a tick.
                        speedFp = (stats[3][0] << 1) + stats[3][0];
                        speedInt = speedFp >> 8;
                    } else if (state == 1 || state == 5) {
                        curSeq = moveSeq;
                        if (speedInt != stats[3][0]) {
                            speedFp = stats[3][0];
                            speedInt = speedFp >> 8;
                        }
                    }
                    frameCount = curSeq.length;
                    frameIdx = 0;
                    break;
                case 4:
                    // Entering state 2 throws a type 122 battler that uses this sheet and these
                    // sway values.
                    if (state != 2 && state != 0) {
                        if (state == 1) {
                            curSeq = moveSeq;
                        }
                    } else {
                        if (state == 2) {
                            new Battler(122, frames, this);
                            stateTick = animTick = GameCanvas2.frameCount;
                        }
                        curSeq = idleSeq;
                    }
                    frameCount = curSeq.length;
                    frameIdx = 0;
                    break;
                case 17:
                case 18:
                    // Types 17 and 18 fire a type 120 shot and a childType shot together; frameIdx
                    // is left as it was.
                    if (state != 0 && state != 1) {
                        if (state == 2) {
                            if (GameCanvas2.frameCount - stateTick >= waitDelay) {
                                new Battler(120, campaign.badGuyFrames0, this);
                                new Battler(childType, childFrames, this);
                                stateTick = GameCanvas2.frameCount;
                            }
                            curSeq = attackSeq;
                        }
                    } else {
                        curSeq = idleSeq;
                    }
                    frameCount = curSeq.length;
                    break;
                // Type 19 always reports three frames; entering state 3 starts the 20-tick timer
                // think uses.
                case 19:
                    if (state == 0) {
                        curSeq = idleSeq;
                    } else if (state == 1) {
                        curSeq = moveSeq;
                    } else if (state == 3) {
                        curSeq = moveSeq;
                        animTick = GameCanvas2.frameCount;
                    }
                    frameCount = 3;
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                    frameCount = 1;
                    frameIdx = 0;
                    break;
                case 30:
                    frameCount = 1;
                    frameIdx = 0;
                    break;
                case 62:
                    // Type 62 shows frame 0 while in state 0 and frame 1 otherwise.
                    if (state == 0) {
                        curSeq = new byte[]{0};
                    } else {
                        curSeq = new byte[]{1};
                    }
                    frameCount = curSeq.length;
                    frameIdx = 0;
                    break;
                case 63:
                    // Type 63 sends its event on entering state 1.
                    if (state == 0) {
                        curSeq = new byte[]{0, 1, 2};
                    } else if (state == 5) {
                        curSeq = new byte[]{3};
                    } else if (state == 1) {
                        curSeq = new byte[]{4, 5, 6, 5};
                        emitEvent();
                    }
                    frameCount = curSeq.length;
                    frameIdx = 0;
                    return;
                case 96:
                    // Type 96 plays sheet frames 10 to 17 forward and type 97 plays them backward.
                    curSeq = new byte[]{10, 11, 12, 13, 14, 15, 16, 17};
                    frameCount = curSeq.length;
                    frameIdx = 0;
                    break;
                case 97:
                    curSeq = new byte[]{17, 16, 15, 14, 13, 12, 11, 10};
                    frameCount = curSeq.length;
                    frameIdx = 0;
                    break;
                case 98:
                    frameCount = 8;
                    frameIdx = 0;
                    break;
                case 99:
                    frameCount = 10;
                    frameIdx = 0;
                    break;
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                    // Shots only set a sequence in state 1; ending passes state 3 on to any
                    // pieces.
                    if (state == 1) {
                        curSeq = moveSeq;
                        frameCount = curSeq.length;
                        frameIdx = 0;
                        break;
                    }
                    if (state == 3 && children != null) {
                        for (int i = 0; i < children.length; i++) {
                            if (children[i] != null) {
                                children[i].setState(3);
                            }
                        }
                        break;
                    }
                    return;
                case 120:
                case 121:
                    if (state == 1) {
                        curSeq = moveSeq;
                        frameCount = curSeq.length;
                        frameIdx = 0;
                        break;
                    }
                    return;
                case 122:
                    if (state == 1) {
                        curSeq = moveSeq;
                        frameCount = curSeq.length;
                        frameIdx = 0;
                        break;
                    }
                    return;
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                    if (state == 0) {
                        curSeq = idleSeq;
                    } else if (state == 2) {
                        curSeq = attackSeq;
                        // A volley is fired on entering state 2 once waitDelay ticks have passed.
                        if (GameCanvas2.frameCount - stateTick >= waitDelay) {
                            shots++;
                            int spreadWide = GameCanvas2.clampPositive(8);
                            int spreadNarrow = GameCanvas2.clampPositive(6);
                            // fire a volley of `pieces` shots spread across the facing direction
                            if (childType == 104) {
                                for (int i = 0; i < pieces; i++) {
                                    new Battler(childType, campaign.ammoImages, this);
                                }
                            } else if (pieces == 2) {
                                // Two shots side by side across the facing: for facing 2 or 6 at
                                // tileY - g and tileY + g, for 0 or 4 at tileX - g and tileX + g,
                                // and on diagonals g pixels off on both axes. g is the straight or
                                // diagonal gap, smaller for type 103.
                                int gapStraight = GameCanvas2.clampPositive(childType == 103 ? 3 : 8);
                                int gapDiagonal = GameCanvas2.clampPositive(childType == 103 ? 2 : 6);
                                if (dir != 2 && dir != 6) {
                                    if (dir != 0 && dir != 4) {
                                        if (dir != 7 && dir != 3) {
                                            if (dir == 1 || dir == 5) {
                                                spawnX = tileX + gapDiagonal;
                                                spawnY = tileY + gapDiagonal;
                                                new Battler(childType, campaign.ammoImages, this, spawnX, spawnY, layer);
                                                new Battler(childType, campaign.ammoImages, this, spawnX - (gapDiagonal << 1), spawnY - (gapDiagonal << 1), layer);
                                            }
                                        } else {
                                            spawnX = tileX + gapDiagonal;
                                            spawnY = tileY - gapDiagonal;
                                            new Battler(childType, campaign.ammoImages, this, spawnX, spawnY, layer);
                                            new Battler(childType, campaign.ammoImages, this, spawnX - (gapDiagonal << 1), spawnY + (gapDiagonal << 1), layer);
                                        }
                                    } else {
                                        spawnX = tileX - gapStraight;
                                        spawnY = tileY;
                                        new Battler(childType, campaign.ammoImages, this, spawnX, spawnY, layer);
                                        new Battler(childType, campaign.ammoImages, this, spawnX + (gapStraight << 1), spawnY, layer);
                                    }
                                } else {
                                    spawnX = tileX;
                                    spawnY = tileY - gapStraight;
                                    new Battler(childType, campaign.ammoImages, this, spawnX, spawnY, layer);
                                    new Battler(childType, campaign.ammoImages, this, spawnX, spawnY + (gapStraight << 1), layer);
                                }
                            } else if (pieces == 3) {
                                // Three shots: one at the centre and two at the wide gap on either
                                // side, or at the narrow gap on both axes for diagonals.
                                if (dir != 2 && dir != 6) {
                                    if (dir != 0 && dir != 4) {
                                        if (dir != 7 && dir != 3) {
                                            if (dir == 1 || dir == 5) {
                                                new Battler(childType, campaign.ammoImages, this, tileX, tileY, layer);
                                                spawnX = tileX + spreadNarrow;
                                                spawnY = tileY + spreadNarrow;
                                                new Battler(childType, campaign.ammoImages, this, spawnX, spawnY, layer);
                                                new Battler(childType, campaign.ammoImages, this, spawnX - (spreadNarrow << 1), spawnY - (spreadNarrow << 1), layer);
                                            }
                                        } else {
                                            new Battler(childType, campaign.ammoImages, this, tileX, tileY, layer);
                                            spawnX = tileX + spreadNarrow;
                                            spawnY = tileY - spreadNarrow;
                                            new Battler(childType, campaign.ammoImages, this, spawnX, spawnY, layer);
                                            new Battler(childType, campaign.ammoImages, this, spawnX - (spreadNarrow << 1), spawnY + (spreadNarrow << 1), layer);
                                        }
                                    } else {
                                        new Battler(childType, campaign.ammoImages, this, tileX, tileY, layer);
                                        spawnX = tileX - spreadWide;
                                        spawnY = tileY;
                                        new Battler(childType, campaign.ammoImages, this, spawnX, spawnY, layer);
                                        new Battler(childType, campaign.ammoImages, this, spawnX + (spreadWide << 1), spawnY, layer);
                                    }
                                } else {
                                    new Battler(childType, campaign.ammoImages, this, tileX, tileY, layer);
                                    spawnX = tileX;
                                    spawnY = tileY - spreadWide;
                                    new Battler(childType, campaign.ammoImages, this, spawnX, spawnY, layer);
                                    new Battler(childType, campaign.ammoImages, this, spawnX, spawnY + (spreadWide << 1), layer);
                                }
                            } else if (pieces == 4) {
                                // A line of shots across the facing, spaced by the narrow gap,
                                // plus one at the centre on some facings.
                                if (dir != 2 && dir != 6) {
                                    if (dir != 0 && dir != 4) {
                                        if (dir != 7 && dir != 3) {
                                            if (dir == 1 || dir == 5) {
                                                new Battler(childType, campaign.ammoImages, this, tileX, tileY, layer);
                                                spawnX = tileX + spreadNarrow;
                                                spawnY = tileY + spreadNarrow;
                                                new Battler(childType, campaign.ammoImages, this, spawnX, spawnY, layer);
                                                new Battler(childType, campaign.ammoImages, this, spawnX - spreadNarrow, spawnY - spreadNarrow, layer);
                                                new Battler(childType, campaign.ammoImages, this, spawnX - (spreadNarrow << 1), spawnY - (spreadNarrow << 1), layer);
                                                new Battler(childType, campaign.ammoImages, this, spawnX - ((spreadNarrow << 1) + spreadNarrow), spawnY - ((spreadNarrow << 1) + spreadNarrow),
                                                        layer);
                                            }
                                        } else {
                                            new Battler(childType, campaign.ammoImages, this, tileX, tileY, layer);
                                            spawnX = tileX + (spreadNarrow << 1);
                                            spawnY = tileY - (spreadNarrow << 1);
                                            new Battler(childType, campaign.ammoImages, this, spawnX, spawnY, layer);
                                            new Battler(childType, campaign.ammoImages, this, spawnX - spreadNarrow, spawnY + spreadNarrow, layer);
                                            new Battler(childType, campaign.ammoImages, this, spawnX - (spreadNarrow << 1), spawnY + (spreadNarrow << 1), layer);
                                            new Battler(childType, campaign.ammoImages, this, spawnX - ((spreadNarrow << 1) + spreadNarrow), spawnY + ((spreadNarrow << 1) + spreadNarrow), layer);
                                        }
                                    } else {
                                        new Battler(childType, campaign.ammoImages, this, tileX, tileY, layer);
                                        spawnX = tileX - (spreadNarrow << 1);
                                        spawnY = tileY;
                                        new Battler(childType, campaign.ammoImages, this, spawnX, spawnY, layer);
                                        new Battler(childType, campaign.ammoImages, this, spawnX + spreadNarrow, spawnY, layer);
                                        new Battler(childType, campaign.ammoImages, this, spawnX + (spreadNarrow << 1), spawnY, layer);
                                        new Battler(childType, campaign.ammoImages, this, spawnX + ((spreadNarrow << 1) + spreadNarrow), spawnY, layer);
                                    }
                                } else {
                                    spawnX = tileX;
                                    spawnY = tileY - (spreadNarrow << 1);
                                    new Battler(childType, campaign.ammoImages, this, spawnX, spawnY, layer);
                                    new Battler(childType, campaign.ammoImages, this, spawnX, spawnY + spreadNarrow, layer);
                                    new Battler(childType, campaign.ammoImages, this, spawnX, spawnY + (spreadNarrow << 1), layer);
                                    new Battler(childType, campaign.ammoImages, this, spawnX, spawnY + ((spreadNarrow << 1) + spreadNarrow), layer);
                                }
                            } else {
                                // Any other pieces count fires a single shot.
                                new Battler(childType, campaign.ammoImages, this);
                            }
                            // Both timers restart, so the next volley waits waitDelay ticks.
                            stateTick = animTick = GameCanvas2.frameCount;
                        }
                    } else if (state != 1 && state != 5) {
                        if (state == 7) {
                            // Using a charge again within 10 ticks of the last only returns to
                            // idle. Otherwise a charge, if one is left, calls handleBattleEvent
                            // with specialAction. With none left the battler stays in state 7 until
                            // moveStep returns it to idle.
                            if (GameCanvas2.frameCount - stateTick <= 10) {
                                setState(0);
                                return;
                            }
                            stateTick = GameCanvas2.frameCount;
                            if (charges > 0) {
                                campaign.playerActionFlag = campaign.handleBattleEvent(this, specialAction);
                                charges--;
                                setState(0);
                            }
                        } else if (state == 10) {
                            // Leaving: a type 97 effect plays, the battler hides, and finished
                            // stops position refreshes until moveStep ends it.
                            target = new Battler(97, campaign.explosionFrames, this);
                            onScreen = false;
                            finished = true;
                        } else {
                            if (state == 3) {
                                // One life is lost and the battler is removed and hidden.
                                // playerBattler goes on to state 11, and other battlers get their
                                // hp refilled.
                                target = new Battler(97, campaign.explosionFrames, this);
                                target.onScreen = true;
                                lives--;
                                removed = true;
                                if (this == campaign.playerBattler) {
                                    if (GameCanvas.sfxEnabled) {
                                        GameCanvas.vibrate(1500);
                                    }
                                    // Nested change to state 11 for playerBattler; the return
                                    // below skips the sequence setup.
                                    setState(11);
                                } else {
                                    // hp is refilled from the current level.
                                    hp = levelData[type - 500][4][levelIdx];
                                }
                                curSeq = null;
                                dead = true;
                                onScreen = false;
                                return;
                            }
                            if (state == 11) {
                                // Only a battler other than partnerBattler with lives left clears
                                // waitFlag, which starts the wait phase in moveStep.
                                if (this != campaign.partnerBattler && lives >= 0) {
                                    waitFlag = false;
                                }
                                return;
                            }
                            if (state == 12) {
                                // Rejoining: a hidden type 96 arrival effect is created, which its
                                // own update shows, while the battler stays hidden until moveStep
                                // sees the effect finish.
                                target = new Battler(96, campaign.explosionFrames, this);
                                target.onScreen = false;
                                onScreen = false;
                                curSeq = null;
                                removed = false;
                            }
                        }
                    } else {
                        curSeq = moveSeq;
                    }
                    // A null sequence, as in states 10 and 12, gives zero frames.
                    frameCount = curSeq != null ? curSeq.length : 0;
                    frameIdx = 0;
                    break;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the battler to a cell centre when inCells is set, or to a pixel point, updating fixed
     * point, pixel and cell fields together; cell 2, 3 becomes pixel 80, 112. A negative layer is
     * replaced by property 1 of the destination cell.
     */
    public final void place(int x, int y, boolean inCells, int layer) {
        if (inCells) {
            int centerX = (x << 5) + 16;
            int centerY = (y << 5) + 16;
            tileX = centerX;
            tileY = centerY;
            px = centerX << 8;
            py = centerY << 8;
            cellX = x;
            cellY = y;
            this.layer = layer;
        } else {
            tileX = x;
            tileY = y;
            px = x << 8;
            py = y << 8;
            cellX = tileX / 32;
            cellY = tileY / 32;
            this.layer = layer;
        }
        if (layer < 0) {
            this.layer = campaign.getTileProperty(cellX, cellY, 1);
        }
    }

    /**
     * Overlap test at the current position only. Passing 0, 0 as the ahead point turns the sweep
     * off, and a battler sitting exactly at px 0, py 0 then gets no hit.
     */
    private Battler findHit() {
        return findBlocking(0, 0, false);
    }

    /**
     * Returns the first battler in list order whose box overlaps this one's, or, with sweep set,
     * the box moved to aheadX, aheadY. Nothing is found when this box has zero size or this
     * battler sits at the ahead point.
     */
    private Battler findBlocking(int aheadX, int aheadY, boolean sweep) {
        int left = (px >> 8) - halfW + boxX;
        int top = (py >> 8) - halfH + boxY;
        int width = boxW;
        int height = boxH;
        if (width > 0 && height > 0 && (px != aheadX || py != aheadY)) {
            int aheadLeft = (aheadX >> 8) - halfW + boxX;
            int aheadTop = (aheadY >> 8) - halfH + boxY;
            int right = width + left;
            int bottom = height + top;
            int aheadRight = width + aheadLeft;
            int aheadBottom = height + aheadTop;
            // Kind 0 meets same-layer battlers other than kinds 0, 2 and 7; kinds 1 and 3 meet
            // kinds 0, 2 and 6 on any layer; kind 2 meets same-layer kinds 1, 3, 6 and 7. The
            // other battler must also block, be alive, match onScreen and have a box.
            for (Battler other = head; other != null; other = other.next) {
                int otherW = other.boxW;
                int otherH = other.boxH;
                // which kinds may collide with which
                if (other != this && other.blocking && !other.dead && onScreen == other.onScreen && otherW != 0 && otherH != 0 && (kind == 0
                        && other.layer == layer && other.kind != 2 && other.kind != 7 && other.kind != 0
                        || (kind == 1 || kind == 3) && (other.kind == 0 || other.kind == 2 || other.kind == 6)
                        || kind == 2 && other.layer == layer && (other.kind == 1 || other.kind == 3 || other.kind == 7 || other.kind == 6))) {
                    int otherLeft = other.tileX - other.halfW + other.boxX;
                    int otherTop = other.tileY - other.halfH + other.boxY;
                    int otherRight = otherW + otherLeft;
                    int otherBottom = otherH + otherTop;
                    // Strict comparisons, so edges that only touch do not overlap: a box from 10
                    // to 18 misses one that starts at 18.
                    if ((otherRight < otherLeft || otherRight > left) && (otherBottom < otherTop || otherBottom > top) && (right < left || right > otherLeft)
                            && (bottom < top || bottom > otherTop)) {
                        return other;
                    }
                    if (sweep && (otherRight < otherLeft || otherRight > aheadLeft) && (otherBottom < otherTop || otherBottom > aheadTop) && (aheadRight < aheadLeft || aheadRight > otherLeft)
                            && (aheadBottom < aheadTop || aheadBottom > otherTop)) {
                        return other;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Appends to the tail; the first battler becomes both head and tail.
     */
    public static void link(Battler battler) {
        if (head == null) {
            head = battler;
            tail = battler;
            battler.next = null;
            battler.prev = null;
            return;
        }
        tail.next = battler;
        battler.prev = tail;
        tail = battler;
        battler.next = null;
    }

    /**
     * Queues a battler in corpses; null is ignored, and a battler already queued is added again.
     */
    private static void recordCorpse(Battler battler) {
        if (battler == null) {
            return;
        }
        corpses.addElement(battler);
    }

    /**
     * Removes a battler from the list and moves head or tail as needed; types 500–505 also drop
     * their frame sets. A battler in the middle is spliced out only when both neighbours are set.
     */
    public static void unlink(Battler battler) {
        if (battler == null) {
            return;
        }
        if (battler.type >= 500 && battler.type <= 505) {
            battler.frames = null;
            battler.childFrames = null;
        }
        if (battler == head) {
            if ((head = battler.next) != null) {
                head.prev = null;
            } else {
                tail = null;
            }
            return;
        }
        if (battler == tail) {
            (tail = battler.prev).next = null;
            return;
        }
        if (battler.prev != null && battler.next != null) {
            battler.prev.next = battler.next;
            battler.next.prev = battler.prev;
        }
    }

    /**
     * Forgets the whole list by clearing head and tail, then requests garbage collection; the
     * links inside the battlers stay as they were.
     */
    public static void resetList() {
        head = null;
        tail = null;
        System.gc();
    }

    /**
     * True when partnerBattler exists, is not removed, and stands in this battler's cell or one of
     * the eight around it.
     */
    private boolean nearPlayer() {
        Battler companion;
        if ((companion = campaign.partnerBattler) == null) {
            return false;
        }
        if (companion.removed) {
            return false;
        }
        if (companion.cellX == cellX - 1 && companion.cellY == cellY - 1 || companion.cellX == cellX && companion.cellY == cellY - 1
                || companion.cellX == cellX + 1 && companion.cellY == cellY - 1 || companion.cellX == cellX - 1 && companion.cellY == cellY
                || companion.cellX == cellX && companion.cellY == cellY || companion.cellX == cellX + 1 && companion.cellY == cellY
                || companion.cellX == cellX - 1 && companion.cellY == cellY + 1 || companion.cellX == cellX && companion.cellY == cellY + 1
                || companion.cellX == cellX + 1 && companion.cellY == cellY + 1) {
            return true;
        }
        return false;
    }

    /**
     * Called after this battler's cell tile changed. When partnerBattler's box overlaps the cell,
     * touching included, it is sent back to playerBattler through state 12.
     */
    private void capture() {
        Battler companion = campaign.partnerBattler;
        int left = (companion.px >> 8) - companion.halfW + companion.boxX;
        int top = (companion.py >> 8) - companion.halfH + companion.boxY;
        int width = companion.boxW;
        int height = companion.boxH;
        int cellLeft = cellX << 5;
        int cellTop = cellY << 5;
        // a companion caught inside the changed cell is moved back to the player
        if (overlapsRange(left, left + width, cellLeft, cellLeft + 32) && overlapsRange(top, top + height, cellTop, cellTop + 32)) {
            companion.updateAim(true);
            // updateAim may set partnerBattler's dir to -1, so its facing is restored from
            // savedDir before placing.
            companion.dir = campaign.partnerBattler.savedDir;
            companion.onScreen = false;
            companion.place(campaign.playerBattler.tileX, campaign.playerBattler.tileY, false, -1);
            companion.setState(12);
        }
    }

    /**
     * Inclusive overlap of two ranges, so touching ends count: 10 to 20 and 20 to 30 overlap.
     */
    private static final boolean overlapsRange(int start1, int end1, int start2, int end2) {
        if (start1 >= start2 && start1 <= end2) {
            return true;
        }
        if (start2 >= start1 && start2 <= end1) {
            return true;
        }
        return false;
    }

    /**
     * Reacts to a campaign event. Events 0 and 18, and 22 for type 29, remove or restore the
     * battler; the others change its tile, counter, position or existence.
     */
    public final void onEvent(int event, int arg1, int arg2) {
        if (event != 0 && event != 18 && (type != 29 || event != 22)) {
            // Events 3 and 1 set the tile to eventArgA, and 4 and 2 set it to eventArgB. An
            // partnerBattler caught in the cell is recalled.
            if (event == 3 || event == 1) {
                campaign.setTile(cellX, cellY, (byte) eventArgA);
                if (nearPlayer()) {
                    capture();
                }
                emitEvent();
                return;
            }
            if (event == 4 || event == 2) {
                campaign.setTile(cellX, cellY, (byte) eventArgB);
                if (nearPlayer()) {
                    capture();
                }
                emitEvent();
                return;
            }
            // Adds or subtracts arg1 and emits only on an exact match with limit: a counter of 2
            // plus 3 meets a limit of 5. Dead battlers ignore both events.
            if (event == 14) {
                if (dead) {
                    return;
                }
                counter += arg1;
                if (counter == limit) {
                    emitEvent();
                    return;
                }
            } else if (event == 15) {
                if (dead) {
                    return;
                }
                counter -= arg1;
                if (counter == limit) {
                    emitEvent();
                    return;
                }
            } else {
                // Event 20 resets the counter and 21 flips toggle between 0 and 1.
                if (event == 20) {
                    counter = startValue;
                    return;
                }
                if (event == 21) {
                    toggle = toggle != 0 ? (short) 0 : (short) 1;
                    return;
                }
                // Event 8 ends the children and the battler, each counted out of liveCount and
                // queued, and kind 6 battlers clear the map cell bits under them as in update.
                if (event == 8) {
                    if (children != null) {
                        for (int i = 0; i < children.length; i++) {
                            liveCount--;
                            children[i].setState(99);
                            recordCorpse(children[i]);
                        }
                    }
                    if (kind == 6) {
                        int baseX = tileX - halfW + boxX + (boxW >> 1);
                        int baseY = tileY - halfH + boxY + boxH;
                        int col = baseX / 32;
                        int row = baseY / 32;
                        campaign.mapGrid[col][row] = (short) (campaign.mapGrid[col][row] & 0xfff);
                    }
                    liveCount--;
                    setState(99);
                    recordCorpse(this);
                    return;
                }
                if (event == 9) {
                    // Event 9 moves the battler to the centre of cell arg1, arg2 on that cell's
                    // layer.
                    place(arg1, arg2, true, campaign.getTileProperty(arg1, arg2, 1));
                    return;
                }
                if (event == 22 && type == 63) {
                    ownsSlots = true;
                }
            }
        } else {
            // A removal event on a dead battler brings it back to state 0.
            if (state == 99 || dead) {
                setState(0);
                return;
            }
            // The first removal plays a type 98 effect, whose creation queues this battler as
            // applyType describes, or queues it directly for types 29, 35 and 43; it also counts
            // the battler out of liveCount and sends its event. Later removals only queue it
            // again.
            if (!removalSent) {
                removalSent = true;
                if (type != 29 && type != 35 && type != 43) {
                    new Battler(98, campaign.specialWeaponIcons, this);
                } else {
                    recordCorpse(this);
                }
                liveCount--;
                emitEvent();
            } else {
                recordCorpse(this);
            }
            // Kind 6 clears the top four bits of the map cell under the bottom centre of its box.
            if (kind == 6) {
                int baseX = tileX - halfW + boxX + (boxW >> 1);
                int baseY = tileY - halfH + boxY + boxH;
                int col = baseX / 32;
                int row = baseY / 32;
                campaign.mapGrid[col][row] = (short) (campaign.mapGrid[col][row] & 0xfff);
            }
        }
    }

    /**
     * Sends eventType with eventB if set, else eventA, plus eventArgA and eventArgB; every branch
     * passes the same arguments. Nothing is sent when eventType is negative or both values are
     * negative.
     */
    private void emitEvent() {
        if ((eventA > -1 || eventB > -1) && eventType > -1) {
            int value = eventB > -1 ? eventB : eventA;
            switch (eventType) {
                case 0:
                case 3:
                case 4:
                    campaign.handleEvent(eventType, value, eventArgA, eventArgB);
                    return;
                case 18:
                    campaign.handleEvent(18, value, eventArgA, eventArgB);
                    return;
                default:
                    campaign.handleEvent(eventType, value, eventArgA, eventArgB);
                    break;
            }
        }
    }

    /**
     * tryClaim(false) only asks whether the battler is present. tryClaim(true) first revives
     * partnerBattler with full hp when it is removed and lives is at least 0. Returns true when
     * the battler is not removed afterwards.
     */
    public final boolean tryClaim(boolean claim) {
        if (claim && this == campaign.partnerBattler && removed && lives >= 0) {
            hp = maxHp;
            dead = false;
            removed = false;
        }
        if (!removed) {
            return true;
        }
        return false;
    }
}
