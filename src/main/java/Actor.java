/**
 * Holds the state and per-frame behaviour of the game's entities, where the numeric type selects
 * player, enemies, mounted guns, pickups, shots, grenades, blasts, markers or script triggers. A
 * level record in GameView.sceneData is read by loadState, given type defaults by initMode and
 * written back by saveState. Each frame, update applies velocity and dispatches on type, render
 * draws and steps the animation, and setMode picks a direction-specific action before applyMode
 * resets the frame and hitboxes. Positions are fixed point with 256 units per pixel, map tiles are
 * 16 px, and the view is 176 by 160 px. Static fields carry state shared by all actors: the
 * player, cameraActor, the tank, the camera rectangle, ammunition, score, and the scratch
 * reference that many methods borrow as a temporary.
 */
public class Actor
{
    /**
     * initMode for type 1 reads this from data[1]: bit 0x10 becomes routeBlocked, and only the low
     * four bits remain, with variant 0 treated as the player's.
     */
    public int variant;        // additional attributes depending on the type of actor
    public Anim sprite;
    public int type;
    public int action;
    public int frame;
    /**
     * Index of the current (frame, duration) pair in sprite.sequences[action]. applyMode resets it
     * to 0, or to the last pair when flag bit 4 is given.
     */
    public int step;           //"intermediary frame" used in some animations
    /**
     * Ticks already shown of the current step. The value -1 freezes the animation, because
     * advanceFrame only counts from 0 upward. applyMode sets -1 when flag bit 2 is given, and
     * setMode always reapplies a frozen actor.
     */
    public int frameTick;
    public int frameDuration;  //number of frames for drawing the current step of the animation
    /**
     * When set, advanceFrame holds the last step of the sequence instead of wrapping to step 0.
     */
    public boolean looping;
    public boolean animEnded;  //true if animation just ended in current update
    public boolean flipX;
    public boolean flipY;
    public boolean active;
    public boolean alive;
    /**
     * Per-record bytes copied from the level record at offset 13. Their meaning depends on type,
     * and saveState copies them back.
     */
    public byte[] data;
    /**
     * Damage threshold used by takeHit: smaller hits are ignored and it is subtracted from larger
     * ones. The value 250, given to pickups, exceeds every damage value passed in this class.
     */
    public int armor;
    public int maxHealth;
    public int health;
    /**
     * Reused per type. Shots keep tracer endpoints in startX, startY, endX and endY, and grenades
     * keep parabola constants in them. A route trigger keeps its current record offset in startX
     * and its tick count in startY. updateScript action 4 writes a position into another actor's
     * startX and startY.
     */
    int startX;
    int startY;
    long endX;
    long endY;
    /**
     * Index in GameView.entities, or -1 when not registered. release clears that entry, and
     * saveState uses it as the level record index.
     */
    int slot;
    /**
     * Position in fixed point, 256 units per pixel, so posX >> 8 is the pixel and posX >> 12 the
     * 16 px tile column.
     */
    int posX;
    int posY;
    /**
     * Vertical offset in fixed point. Grenades subtract it from posY each update while baseY keeps
     * the ground y, and spawnChild uses it to lift shots above their start point.
     */
    int heightOffset;
    /**
     * Wanted direction: 0 up, 2 right, 4 down, 6 left, odd values diagonal, or -1. setMode copies
     * it into direction, which selects the drawn variant.
     */
    byte facing;
    byte direction;
    /**
     * Distance covered per update in fixed point; moveToward scales velocity to it.
     */
    int speed;
    /**
     * Displacement added by update at the start of the next frame. Except for types 1 and 2,
     * update zeroes it after use, so it acts for one frame only.
     */
    int velocityX;
    int velocityY;
    /**
     * Position at load time. Grenades reset it to their launch point and measure flight progress
     * from it.
     */
    int homeX;
    int homeY;
    /**
     * Point the actor moves toward; for shots it is the impact point. resolveMovement shifts it
     * when the actor slides along a wall.
     */
    public int targetX;
    public int targetY;
    /**
     * Per-type value: a gun's resting facing index, which limits its turn; a grenade's ground y;
     * and a value resolveMovement writes when x is blocked.
     */
    public int baseY;
    public int lastTargetY;
    int aimX;
    int aimY;
    /**
     * General per-type counter, used for turn pacing, expiry timers, airstrike steps, gun fire
     * cycles and message delays.
     */
    int counter;
    /**
     * For the player, a count that a type 5 action 15 pickup raises up to maxGrenades. The cursor
     * queues event 10 only while it is positive.
     */
    public int bonus;
    /**
     * Ammunition limits and counts shared by all actors. Pickups raise them, and the cursor checks
     * them before queuing fire events.
     */
    public static int maxGrenades;
    public static int bazookaAmmo;
    public static int maxBazookaAmmo;
    public static int machineGunAmmo;
    public static int maxMachineGunAmmo;
    /**
     * Either 0, 1 or 2. Bazooka pickups set 1 and machine gun pickups set 2, and updateCursor
     * chooses the fire event from it.
     */
    public static byte weaponType;
    /**
     * Per-type value. For a grenade it is the travel over tiles of kind 4 or more. For the player
     * it starts at 30 and is refilled to 30. For a type 2 variant 2 actor it is an entity index
     * that saveState marks dead.
     */
    public int fallDistance;
    /**
     * For the player, a count that a type 5 action 14 pickup raises up to maxClips; awardBonus
     * pays 40 points per unit. Script triggers of action 0 use it as their remaining round count.
     */
    public int baseSpeed;
    public static int maxClips;
    /**
     * Per-type flag. On a route trigger (data[4] bit 1) it hands the view to the route and sets
     * skipDelay. On cameraActor it blocks fire events while the player stands at an unmanned gun.
     */
    public boolean captured;
    /**
     * Idle actors are not drawn, take no damage and are skipped by findTarget. Pickups and route
     * steps also use it as a wait state.
     */
    public boolean idle;
    /**
     * Side of the actor: 1 for the player's side, 2 for scripted, type 6 and type 15 actors, and
     * -1 for neutral pickups and type 8. Shots inherit it, so findTarget skips allies.
     */
    int team;
    public static Players player;
    /**
     * Actor whose position updateCameraFocus averages with the player's. mountGun places it at the
     * gun's aim point.
     */
    public static Actor cameraActor;
    /**
     * Shared temporary. Many methods set it and set it back to null, and spawnChild, findAt,
     * findTarget and alertNearby all overwrite it, so a caller must not hold a value in it across
     * such calls.
     */
    public static Actor scratch;
    /**
     * Fragment shot (type 10) created for actions 8 and 9. Later spawnChild calls with those
     * actions reuse it until updateShot clears it.
     */
    public Actor partner;
    public int[] fragments;
    /**
     * Offset of the latest fragment record that spawnChild filled, or -1. Later fragments are kept
     * within 35 px of its target.
     */
    public int lastFragment = -1;
    /**
     * Set while the player drives the tank. updateCursor, pickups and triggers then use the tank
     * instead of the player.
     */
    public static Chaser playerTank;
    /**
     * Per-type link: a shot's or blast's shooter, a gun's user, a route trigger's escorted actor,
     * or the actor a marker follows.
     */
    public Actor target;
    /**
     * Actor this one currently aims at or uses, such as the enemy under a shot or the gun the
     * player is mounted on.
     */
    public Actor interactTarget;
    /**
     * Secondary actor tied to this one; a type 3 steers its direction and pose. release frees it
     * first.
     */
    public Actor linkedActor;
    /**
     * On route triggers, restart the route when it ends. On other actors, saveState stores it as
     * flag 0x10.
     */
    public boolean routeBlocked;
    /**
     * Cleared while a route moves the actor. findTarget finds nothing for an actor without it,
     * findAt skips such actors, and their shots fly straight ahead.
     */
    public boolean canSee = true;
    /**
     * When set, the next tank push sets the tank's speed to 0 and clears this flag.
     */
    public static boolean tankHalted;
    /**
     * Set by resolveMovement when either axis was blocked in the last update.
     */
    public boolean pathBlocked;
    public static Actor lockTarget;
    public boolean busy;
    public boolean onTop;
    public Actor attached;

    /**
     * Four (x, y) pairs for directions 0 to 3, each 60 px long (10861 is 15360 times 0.7071).
     * Directions 4 to 7 reuse the pair of direction % 4, negated. Example: direction 6 uses
     * (15360, 0) negated, which is 60 px left.
     */
    public static final short[] followOffsets = {0, -15360, 10861, -10861, 15360, 0, 10861, 10861};
    /**
     * One (x, y) pair for each of the eight tank directions, indexed by direction * 2. 17196 is
     * 24320 times 0.7071.
     */
    public static final int[] leaderOffsets = {0, -24320, 17196, -17196, 24320, -3840, 17196, 17196, 0, 24320, -17196, 17196,
            -24320, -3840, -17196, -17196};
    /**
     * Height curve sampled over 17 ticks, rising to 20000 at index 8 and falling back to 0.
     * updateShot doubles each value and reads only indices 0 to 15.
     */
    private static final short[] jumpArc = {0, 4687, 8750, 12187, 15000, 17187, 18750, 19687, 20000, 19687, 18750, 17187,
            15000, 12187, 8750, 4687, 0};
    /**
     * Sixteen (x, y) pixel pairs indexed by a gun's facingIndex. updateGun sends the player to
     * this spot when mounting.
     */
    public static final byte[] tailOffsets = new byte[]{0, 28,
            -8, 24,
            -6, 20,
            -8, 16,
            -12, 12,
            -8, 8,
            -6, 4,
            -4, 2,
            0, 0,
            4, 2,
            6, 4,
            8, 8,
            12, 12,
            8, 16,
            6, 20,
            8, 24};
    /**
     * Sixteen (x, y) pairs on a 40 px circle, one per gun facing. mountGun places cameraActor at
     * the pair for the resting facing.
     */
    public static final short[] gunOffsets = {0, -10240, 3918, -9460, 7240, -7240, 9460, -3918, 10240, 0, 9460, 3918, 7240,
            7240, 3918, 9460, 0, 10240, -3918, 9460, -7240, 7240, -9460, 3918, -10240, 0, -9460, -3918, -7240, -7240,
            -3918, -9460};

    /**
     * Gun facing among 16 directions: 0 up, then clockwise with 4 right, 8 down and 12 left.
     * facingDir is the wanted value from lookAt, and setMode copies it here.
     */
    int facingIndex;
    int facingDir;
    /**
     * Reason a route trigger is paused: 1 waits for the escort to near the player, 2 waits for
     * enemies around the escort to clear, and 3 waits after a step actor's action was changed
     * elsewhere.
     */
    public int moveMode;
    /**
     * Route script of a trigger, made of 8-byte records whose layout is described at
     * moveAlongPath.
     */
    private byte[] routeData;
    /**
     * One flag per route record, set once that record has finished.
     */
    private boolean[] routeVisited;
    public boolean routeDone;
    /**
     * Action the route last gave this actor. A different current action pauses the route in
     * moveMode 3.
     */
    private int scriptedAction;
    /**
     * True while a route waits in moveMode 1; action 17 markers show only then.
     */
    private static boolean awaitingTarget;
    /**
     * Set to 20 when a captured route starts and counted down each route update.
     */
    public static int skipDelay;

    /**
     * Action for a type 3's linked actor during a route step, indexed by the step action / 5.
     */
    private static final byte[] adjustTable = new byte[]{-1, 0, 0, 10};

    /**
     * When set, paused route triggers resume and escorts hurry. Crossing a line trigger on level 7
     * sets it.
     */
    static boolean alarm;
    /**
     * Generator state for randomRange, shared by all callers.
     */
    private static long rngState;
    /**
     * Aim pulls that scatterAim may still make, counting from 3 down to 0.
     */
    protected byte aimPullsLeft = 3;

    /**
     * One row per spawnChild action 0 to 10: pixel (x, y) muzzle offsets, one pair per facing
     * slot, with the action the shot receives as the last entry. Row 5 has four pairs, row 6
     * sixteen for gun facings, row 7 one, and the others eight.
     */
    private static final byte[][] shotOffsets = {{5, -28, 12, -19, 13, -12, 6, -7, -6, -7, -6, -7, -13, -12, -12, -19, 3},
            {3, -31, 14, -19, 15, -15, 12, -10, -2, -4, -12, -10, -15, -15, -14, -19, 3},
            {6, -30, 21, -23, 26, -12, 15, 7, -8, 16, -15, 7, -26, -12, -21, -23, 3},
            {6, -34, 24, -22, 22, -16, 6, -1, -5, -1, -6, -1, -22, -16, -24, -22, 13},
            {6, -37, 22, -30, 20, -15, 15, -6, -5, -5, -15, -6, -20, -15, -22, -30, 15},
            {-1, 23, -21, 4, 0, -16, 21, 4, 15},
            {0, -30, 10, -27, 20, -20, 28, -15, 32, -2, 28, 13, 20, 19, 11, 26, 0, 29, -11, 26, -20, 19, -28, 13, -32,
            -2, -28, -15, -20, -20, -10, -27, 3}, {0, 5, 3},
            {5, -30, 11, -17, 16, -13, 13, -2, -6, -2, -13, -2, -16, -13, -11, -17, 14},
            {6, -25, 16, -27, 25, -16, 14, -8, -5, -5, -14, -8, -25, -16, -16, -27, 14},
            {0, -39, 21, -33, 37, -18, 25, 10, 0, 23, -25, 10, -37, -18, -21, -33, 25}};
    /**
     * Pixel (x, y) offsets at which a grenade leaves the thrower, for directions 0 to 4;
     * directions 5 to 7 mirror x.
     */
    private static final byte[] throwOffsets = {6, -33, 9, -24, 7, -21, 4, -23, -11, -28};

    /**
     * Main box as left, top, right, bottom in pixels relative to the position, taken from the
     * current frame. It stays null until a frame with boxes is applied.
     */
    short[] hitbox;
    /**
     * Second box from the frame, scaled up. Blasts damage through it, and touchesAlt tests it.
     */
    short[] hitboxAlt;

    /**
     * Small box as left, top, right, bottom in pixels. resolveMovement probes its corners, and
     * canReach uses it as a reach box.
     */
    public static final short[] hitOffsets = new short[]{-6, -6, 6, 2};

    /**
     * Boxes for type 21 by direction class: 0 vertical, 1 diagonal, 2 horizontal.
     */
    protected static final short[][] hitboxTable = new short[][]{{-28, -30, 28, 28},
            {-36, -32, 36, 32},
            {-32, -24, 32, 20}
    };

    /**
     * The view as a pixel box: left, top, right, bottom. drawTargetPointer reads its edges at
     * (quarter + 1) % 4. Up gives y 0, right gives x 176, down gives y 160, left gives x 0.
     */
    public static final short[] screenBox = {0, 0, 176, 160};
    /**
     * Entity index the edge pointer aims at. Crossing a line trigger sets it, or sets -1 for none.
     */
    public static int targetIndex;

    /**
     * For each direction % 4, two pixel (x, y) offsets for the outer tracer lines, negated for
     * directions 4 to 7.
     */
    private static final byte[] tracerOffsets = new byte[]{-1, 0, 1, 0,
            -1, 0, 0, 1,
            0, -1, 0, 1,
            0, -1, -1, 0
    };

    /**
     * Two entries per type: the last action of its five-way range and the last action of its
     * three-way range; -1 means none.
     */
    public static final byte[] animRanges = {-1, -1, 49, 58, 49, 49, 14, 20, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 44, 58, 44, 58, 29, 49, -1, -1, -1, -1, 9, 15, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * View rectangle in fixed point: cameraX, cameraY at the top left and cameraMaxX, cameraMaxY
     * at the bottom right, 176 by 160 px apart.
     */
    public static int cameraX, cameraY, cameraMaxX, cameraMaxY;
    /**
     * Camera limits left, top, right, bottom, set by line triggers; a zero entry means no limit.
     */
    public static int[] cameraBounds;
    /**
     * (x, y) steps per direction for shots that fly straight. The target is the position minus the
     * step shifted left by 13, which gives 64 px along straight directions and 32 px per axis on
     * diagonals.
     */
    static final byte[] dirSteps = {0, 2, -1, 1, -2, 0, -1, -1, 0, -2, 1, -1, 2, 0, 1, 1};
    /**
     * takeHit ignores hits while this is positive; each hit sets it to 24 for type 1 and to 3 for
     * type 2.
     */
    public byte stunTimer;
    /**
     * Points by kill kind: type 2, type 2 variant 1, type 3, type 4 and type 8.
     */
    private static final byte[] killScores = {30, 70, 100, 100, 50};
    /**
     * score is the running total. parScore and scoreBase feed getRank, roundScore holds the last
     * bonus, and comboCount, comboBonus and lastComboFrame track kill chains.
     */
    public static int score, parScore, roundScore, scoreBase, comboCount, comboBonus, lastComboFrame;
    /**
     * Percent of the points gained that is paid as bonus, indexed by getRank.
     */
    private static final byte[] rankPercents = {80, 60, 40, 20, 0};
    /**
     * Stored as flag bit 0x40 in the record. alertNearby sets it on enemies, it marks a paused
     * route on route triggers, and on line triggers it flips which camera side they limit.
     */
    boolean attacking;
    /**
     * Set by alertNearby, which does nothing while it stays set.
     */
    public static boolean alerted = false;

    /**
     * Bare actor for spawnChild, which fills in type, sprite and action itself.
     */
    public Actor()
    {
        slot = -1;
        alive = true;
    }

    /**
     * Builds an actor of the given type with its animation image loaded. Direction -1 lets later
     * code derive a direction from the action.
     */
    public Actor(int typeIn, int actionIn)
    {
        slot = -1;
        direction = -1;
        alive = true;
        type = typeIn;
        sprite = GameView.anims[type];
        sprite.ensureImage();
        action = actionIn;
    }

    /**
     * Frees this actor, after first releasing the chain of linked actors. References are dropped
     * and the entity slot emptied, so spawnChild can reuse it.
     */
    public final void release()
    {
        if (linkedActor != null)
            linkedActor.release();
        linkedActor = null;
        data = null;
        hitbox = null;
        hitboxAlt = null;
        interactTarget = null;
        target = null;
        routeData = null;
        routeVisited = null;
        if (slot >= 0)
        {
            if (GameView.entities != null) GameView.entities[slot] = null;
        }
    }

    /**
     * Reads record index from sceneData. Byte 1 is type, 2 action, 3 flags, 4 data length, 5 to 8
     * pixel x and y, and data starts at byte 13. Flag bits are 1 flipX, 2 flipY, 4 active, 8
     * alive, 0x40 attacking, and for type 5 with 0x20, bit 0x10 is idle. Home, direction, facing
     * and health are reset before initMode applies the type defaults.
     */
    public final void loadState(int index)
    {
        byte[] levelData = GameView.sceneData;
        int entityOffset = GameView.actorOffsets[index];
        type = levelData[1 + entityOffset];
        sprite = GameView.anims[type];
        sprite.ensureImage();
        // The action is read unsigned, so values up to 255 survive the byte.
        action = 0xff & levelData[2 + entityOffset];
        byte flags = levelData[entityOffset + 3];
        flipX = (flags & 1) != 0;
        flipY = (flags & 2) != 0;
        active = (flags & 4) != 0;
        alive = (flags & 8) != 0;     //if false, the actor is dead
        attacking = (flags & 0x40) != 0;
        if (type == 5 && 0 != (flags & 32))
            idle = 0 != (flags & 16);

        //get x and y coords
        int pixelX = GameView.readShort(levelData, 5 + entityOffset);
        // Pixel coordinates become fixed point.
        posX = pixelX << 8;
        int pixelY = GameView.readShort(levelData, 7 + entityOffset);
        posY = pixelY << 8;

        //get associated data
        byte dataLength;
        dataLength = levelData[entityOffset + 4];
        // Data stays null when the length byte is zero, or negative as bytes above 127 read in
        // Java.
        if ((dataLength) > 0)
        {
            data = new byte[dataLength];
            System.arraycopy(levelData, 13 + entityOffset, data, 0, dataLength);
        }
        homeX = posX;
        homeY = posY;
        direction = -1;
        facing = -1;
        health = -1;
        initMode();
    }

    /**
     * Writes this actor back into its level record at slot so a reload restores it. Flag bits 0x10
     * to 0x80 carry over from the stored record and the low four bits are rebuilt from the fields;
     * bits are only added, except that a type 5 can lose 0x10.
     */
    public final void saveState()
    {
        byte savedAction = 0x0;
        boolean restoreAction = false;
        byte[] levelData = GameView.sceneData;
        int entityOffset = GameView.actorOffsets[slot];
        int flags = levelData[entityOffset + 3] & 0xf0;
        // Type 3, and type 2 with flag 0x20, keep a remaining count in data[2]. A dead or
        // zero-health one uses up one count and stores a restart action instead of its current
        // one: 5 for type 2, or its stored action for type 3.
        if (type == 3 || type == 2 && 0 != (flags & 0x20))
        {
            if (alive && health != 0)
            {
                if (this.type == 3)
                    this.routeBlocked = true;
            }
            else
            {
                if (this.type == 2)
                {
                    savedAction = 5;
                }
                else
                {
                    savedAction = levelData[entityOffset + 2];
                    this.routeBlocked = false;
                }
                restoreAction = true;
                data[2]--;
                attacking = false;
            }
            // The alive bit stays set while counts remain. A type 2 also needs data[6] to be -1,
            // or to name a record whose alive bit is set.
            if (data[2] > 0 && (type != 2 || data[6] == -1 || 0 != (GameView.sceneData[GameView.actorOffsets[0xff & data[6]] + 3] & 8)))
            {
                flags |= 8;
            }
        }
        // Health goes into data[0], except for types 2, 3 and 5 with flag 0x20. Types 3 and 15
        // store tenths, matching type 15's * 10 in initMode. Zero health clears alive, except for
        // a type 3 in action 21, type 4, and type 15 in an action above 0.
        if (health >= 0 && (type != 2 && type != 3 && type != 5 || 0 == (flags & 0x20)))
        {
            if (health == 0 && (type != 3 || action != 21) && type != 4 && (type != 15 || action <= 0))
                alive = false;
            data[0] = (type != 3 && type != 15) ? (byte) health : (byte) (health / 10);
        }
        // A type 2 variant 2 with a nonzero fallDistance marks that entity dead and forgets it.
        if (this.type == 2 && this.variant == 2 && this.fallDistance > 0)
        {
            GameView.entities[this.fallDistance].alive = false;
            this.fallDistance = 0;
        }

        //save position
        levelData[entityOffset + 5] = (byte) (posX >> 0x10);
        levelData[entityOffset + 6] = (byte) (posX >> 8);
        levelData[entityOffset + 7] = (byte) (posY >> 0x10);
        levelData[entityOffset + 8] = (byte) (posY >> 8);
        //save associated data
        if (this.data != null)
        {
            System.arraycopy(this.data, 0, levelData, 0xd + entityOffset, this.data.length);
        }
        // A counted type 2 caught in a death action 45 to 49 is stored at action 5 while counts
        // remain.
        if (2 == this.type && 45 <= this.action && 49 >= this.action && 0 != (flags & 0x20) && this.data[2] > 0)
        {
            levelData[entityOffset + 2] = 5;
        }
        else if (restoreAction)
        {
            levelData[entityOffset + 2] = savedAction;
        }
        else
        {
            levelData[entityOffset + 2] = (byte) this.action;
        }
        if (this.flipX)
        {
            flags |= 1;
        }
        if (this.flipY)
        {
            flags |= 2;
        }
        if (this.active)
        {
            flags |= 4;
        }
        if (this.alive)
        {
            flags |= 8;
        }
        if (this.attacking)
        {
            flags |= 0x40;
        }
        // Bit 0x10 is set from routeBlocked, or from idle on a counted pickup; otherwise a type 5
        // loses it.
        if (this.routeBlocked || (this.type == 5 && 0 != (flags & 0x20) && this.idle))
        {
            flags |= 0x10;
        }
        else if (this.type == 5 && 0 != (flags & 0x10))
        {
            flags &= 0xffffffef;
        }
        levelData[entityOffset + 3] = (byte) flags;
    }

    /**
     * Applies type defaults after loadState, then calls setMode with a forcing flag and derives
     * direction from the action when none is set. Blocking actors finally mark the map tiles under
     * their hitbox.
     */
    public void initMode()
    {
        if (type == 0)          // aim cursor
        {
            targetX = posX;
            targetY = posY;
            heightOffset = 2559744;
            if (4 == GameView.level || 6 == GameView.level)
            {
                this.speed = 6144;
            }
        }
        else if (this.type == 1)
        {
            if (this.variant == 0)
                Players.pendingSpawn = 0;
            // Type 1 reads health from data[0] unsigned and its variant from data[1]. Bit 0x10 of
            // data[1] makes it routeBlocked and unable to see, and only the player keeps canSee.
            team = 1;
            this.speed = 1024;
            targetX = posX;
            this.targetY = posY;
            variant = data[1];
            this.routeBlocked = (this.variant & 0x10) > 0;
            this.canSee = !this.routeBlocked;
            this.variant &= 0xf;
            health = 0xff & data[0];
            // baseSpeed starts at the shared maxClips value.
            this.baseSpeed = maxClips;
            if (variant == 0)        //player
            {
                bonus = Actor.maxGrenades;
                Actor.weaponType = 0;
            }
            else
            {
                canSee = false;
            }
            maxHealth = 40;
            fallDistance = 30;
        }
        else if (this.type == 7)        //gun
        {
            // A gun's action is base * 9 plus a facing of 0 to 8, and flipX mirrors the facing to
            // 16 - facing. Example: action 12, flipped, gives base 9, facingIndex 13 and direction
            // 6.
            facingIndex = action % 9;
            if (flipX) facingIndex = 16 - facingIndex;
            facingDir = facingIndex;
            direction = (byte) (facingIndex / 2);
            action = action / 9 * 9;
            // baseY keeps this resting facing: aimGun limits turning relative to it and releaseGun
            // restores it.
            baseY = facingIndex;
            heightOffset = 3072;
        }
        else if (this.type == 5)        // pickup
        {
            health = data[0];
            team = -1;
            // Only actions 18 and 20 keep their health. Other pickups get -1, which takeHit treats
            // as already dead.
            if (action != 18 && action != 20) health = -1;
        }
        else if (type == 8)
        {
            health = data[0];
            team = -1;
            armor = 20;
            // applyMode is called directly and the method returns, so type 8 skips the direction
            // and tile steps below.
            applyMode(0, 6);
            return;
        }
        else if (type == 15)
        {
            // Type 15 health is stored in tenths, hence the * 10.
            health = (0xff & data[0]) * 10;
            team = 2;
            armor = 6;
            armor = 0;
        }
        else if (type == 14)         //script
        {
            team = 2;
            idle = true;
            if (this.action == 1)
            {
                active = true;
                byte flags = this.data[4];
                this.captured = (flags & 1) != 0;
                this.routeBlocked = (flags & 2) != 0;
                byte routeIndex = data[3];
                this.routeData = GameView.scripts[routeIndex];
                byte interactIndex = data[0];
                this.attacking = interactIndex != -1;
                if (this.attacking)
                {
                    this.interactTarget = GameView.getActor(interactIndex);
                    this.interactTarget.active = true;
                }
                byte linkIndex;
                if ((linkIndex = data[5]) != -1)
                {
                    GameView.getActor(linkIndex).active = true;
                    this.target = GameView.entities[linkIndex];
                }
                // One visited flag per 8-byte record.
                this.routeVisited = new boolean[this.routeData.length / 8];
            }
            else if (this.action == 0)
            {
                // Action 0 waits with counter -1 until the player touches it.
                counter = -1;
            }
        }
        else if (type == 6)
        {
            health = data[0];
            armor = 20;
            team = 2;
            if (action == 2 || action == 5) heightOffset = -51200;
        }
        else if (type == 13 && this.data[0] != -1)
        {
            // A type 13 marker follows the actor named by data[0].
            this.target = GameView.entities[0xff & this.data[0]];
        }
        // Flag 0x40 is not one of the bits applyMode reads, but because it is nonzero, setMode
        // applies the action even when it is unchanged.
        setMode(action, 0x40);
        // With no direction given, one is read from the action. In the five-way range it is action
        // % 5. In the three-way range it is (action - first - 1) % 3 * 2, so 0, 2 or 4. flipX
        // mirrors it to 8 - value. Example: type 1 action 52 gives (52 - 50) % 3 * 2 = 4.
        if (direction == -1 && action <= animRanges[type * 2 + 1])
        {
            byte directionIndex;
            if (action <= animRanges[type * 2]) directionIndex = (byte) (action % 5);
            else directionIndex = (byte) ((action - animRanges[type * 2] - 1) % 3 * 2);
            facing = direction = flipX ? (byte) (8 - directionIndex) : directionIndex;
        }
        // Tiles under blocking objects get kind 5 or 7: type 4 before action 1, pickups 18 and 20
        // that are not idle, and type 6 in actions 0 and 3.
        if (this.type == 4 && this.action < 1 || this.type == 5 && (this.action == 18 || this.action == 20) && !this.idle || type == 6 && (action == 0 || action == 3))
            updateTiles(true);
        // Armor 250 shields the other pickups, and idle ones, from every damage value used in this
        // class.
        if (this.type == 5 && (this.action != 18 && this.action != 20 || this.idle)) this.armor = 250;
    }

    /**
     * Runs once per frame. Velocity is applied first, so a value set last frame moves the actor
     * before its type logic runs; types with no case below get only this movement step.
     */
    public void update()
    {
        //update position
        if (velocityX != 0 || velocityY != 0)
        {
            posX += velocityX;
            posY += velocityY;
            // Types 1 and 2 resolve wall collisions, which may leave a sliding velocity for the
            // next frame. All other types drop velocity after one use.
            if (type == 2 || type == 1) resolveMovement();
            else velocityX = velocityY = 0;
        }
        if (type == 0)        // aim cursor
        {
            updateCursor();
            return;
        }
        else if (this.type == 10)
        {
            updateShot();
            return;
        }
        else if (this.type == 11)
        {
            // Type 11 lives only until its animation ends.
            if (this.animEnded) this.alive = false;
        }
        else if (this.type == 12)
        {
            updateBlast();
            return;
        }
        else if (this.type == 9)
        {
            updateGrenade();
            return;
        }
        else if (this.type == 13)
        {
            updateMarker();
            return;
        }
        else if (this.type == 14)        //script
        {
            updateScript();
            return;
        }
        else if (this.type == 8)
        {
            // Reach grows from 60 px to 95 px while the player is in the tank.
            int threshold = playerTank == null ? 15360 : 24320;
            // The mode shows whether the player is within reach. Contact with any actor in layers
            // 1 to 3 detonates it, with a type 3 checked through its linked actor.
            setMode(distance(player.posX, player.posY) <= threshold ? 1 : 0, 0);
            for (int i = GameView.layerStarts[1]; i < GameView.layerStarts[4]; i++)
            {
                scratch = GameView.drawList[i];
                if (canReach(scratch.type == 3 ? scratch.linkedActor : scratch))
                {
                    spawnChild(12, 0, -2);
                    alive = false;
                    health = 0;
                    break;
                }
            }
            scratch = null;
        }
        else if (this.type == 15)
        {
            updateProjectile();
            return;
        }
        else if (this.type == 7)        //gun
        {
            updateGun();
            return;
        }
        else if (this.type == 5)        // pickup
        {
            updatePickup();
            return;
        }
        else if (this.type == 6)
        {
            // Type 6 actions 1 and 4 move on to 2 and 5 when their animation ends, and free the
            // tiles they marked.
            if ((this.action == 1 || this.action == 4) && this.animEnded)
            {
                setMode(this.action + 1, 0);
                updateTiles(false);
            }
            else if (this.action == 2 || this.action == 5)
            {
                heightOffset = -51200;
            }
        }
    }

    /**
     * Undoes the part of this frame's move that enters a wall and turns it into a slide. For each
     * moving axis, two corners of the hitOffsets box on the leading side are probed. A blocked x
     * move is undone and a slide of one speed step on y is set, and the reverse for y. The slide
     * becomes velocity, applied next update, and the walk target moves with it.
     */
    private void resolveMovement()
    {
        int slideX = 0;
        int slideY = 0;
        int dirX = (this.velocityX > 0) ? 1 : ((this.velocityX == 0) ? 0 : -1);
        int dirY = (this.velocityY > 0) ? 1 : ((this.velocityY == 0) ? 0 : -1);
        // sideX picks the leading x edge of hitOffsets (-6 or 6 px), and sideY the leading y edge
        // (-6 or 2 px).
        int sideX = 1 + dirX;
        int sideY = 2 + dirY;
        this.pathBlocked = false;
        boolean passX1 = GameView.isPassable((this.posX >> 8) + hitOffsets[sideX], (this.posY >> 8) + hitOffsets[2 - dirX], false);
        boolean passX2 = GameView.isPassable((this.posX >> 8) + hitOffsets[sideX], (this.posY >> 8) + hitOffsets[2 + dirX], false);
        // A straight x move stops if either corner is blocked. A diagonal one stops only if the
        // corner on the side away from its y motion is blocked, for example the top corner when
        // moving down and right.
        if (dirX != 0 && (!passX1 && !passX2 && 0 == dirY || !passX1 && dirY * dirX >= 0 || !passX2 && dirY * dirX
                <= 0))
        {
            this.pathBlocked = true;
            this.posX -= this.velocityX;
            this.baseY = this.posX;
            this.targetX = this.posX;
            // The slide heads toward the second corner when it is free. Otherwise, on even
            // directions only, it heads the other way.
            if (passX2)
            {
                slideY = dirX * this.speed;
                this.targetY += slideY;
            }
            else if (this.direction % 2 == 0)
            {
                slideY = -dirX * this.speed;
                this.targetY += slideY;
            }
        }
        boolean passY1 = GameView.isPassable((this.posX >> 8) + hitOffsets[1 + dirY], (this.posY >> 8) + hitOffsets[sideY], false);
        boolean passY2 = GameView.isPassable((this.posX >> 8) + hitOffsets[1 - dirY], (this.posY >> 8) + hitOffsets[sideY], false);
        // Same rule for y, with the two corners at the left and right ends of the leading y edge.
        if (dirY != 0 && (!passY1 && !passY2 && 0 == dirX || !passY1 && dirX * dirY >= 0 || !passY2 && dirX * dirY
                <= 0))
        {
            this.pathBlocked = true;
            this.posY -= this.velocityY;
            this.lastTargetY = this.posY;
            this.targetY = this.posY;
            if (passY2)
            {
                slideX = -dirY * this.speed;
                this.targetX += slideX;
            }
            else if (this.direction % 2 == 0)
            {
                slideX = dirY * this.speed;
                this.targetX += slideX;
            }
        }
        this.velocityX = slideX;
        this.velocityY = slideY;
    }

    /**
     * Sets interactTarget to the first actor in the draw list, from layer 1 for most actors or
     * layer 2 for cameraActor and team 1, that is not idle, has health, is on another team and is
     * not this actor's target. Most actors test whether their target point lies in its hitbox,
     * while cameraActor and type 10 action 14 test hitbox overlap. Nothing is found when canSee is
     * false.
     */
    private void findTarget()
    {
        interactTarget = null;
        for (int i = GameView.layerStarts[this != cameraActor && this.team != 1 ? 1 : 2]; i < GameView.layerStarts[5]; i++)
        {
            scratch = GameView.drawList[i];
            if (this.canSee && !scratch.idle && scratch.team != this.team && scratch.health > 0 && scratch != this.target
                    && (this != cameraActor && (this.type != 10 || this.action != 14)
                    ? scratch.containsPoint(targetX, targetY)    // check enemy
                    : touches(scratch)))
            {
                this.interactTarget = scratch;
                return;
            }
        }
    }

    /**
     * Per-frame control of the aim cursor (type 0). With a mounted gun it is steered by keys. With
     * the tank it sits at the tank's aim. Otherwise it trails the player and turns input into
     * moves and pending events.
     */
    private void updateCursor()
    {
        // Action 1 runs its animation and then spawns a blast, ignoring input.
        if (this.action == 1)
        {
            if (this.animEnded)
            {
                this.alive = false;
                spawnChild(12, 0, -2);
            }
            return;
        }

        // Held and newly pressed keys both count. Each bit group maps to one of the eight
        // directions and the first match wins, so the diagonals are tested before the straight
        // directions.
        int keys = GameView.heldKeys | GameView.pressedKeys;
        int dir = -1;
        if ((keys & 0x100) != 0)
        {
            dir = 7;
        }
        else if ((keys & 0x400) != 0)
        {
            dir = 1;
        }
        else if ((keys & 0x4000) != 0)
        {
            dir = 5;
        }
        else if ((keys & 0x10000) != 0)
        {
            dir = 3;
        }
        else if ((keys & 0x804) != 0)
        {
            dir = 6;
        }
        else if ((keys & 0x2008) != 0)
        {
            dir = 2;
        }
        else if ((keys & 0x201) != 0)
        {
            dir = 0;
        }
        else if ((keys & 0x8002) != 0)
        {
            dir = 4;
        }
        this.idle = false;
        // With the player on a manned gun, the cursor is steered directly, speeding up by 2 px per
        // update to at most 16 px.
        if (player.interactTarget != null && player.interactTarget.type == 7 && null
                != player.interactTarget.target)
        {
            if (dir >= 0)
            {
                this.speed += 512;
                if (this.speed > 0x1000)
                {
                    this.speed = 0x1000;
                }
                // Diagonal steps use 0.7071 of speed. The table holds directions 0 to 3 as (x, y)
                // pairs.
                int diagonal = 7071 * this.speed / 10000;
                int[] coords = new int[]{0, -this.speed, diagonal, -diagonal, this.speed, 0, diagonal,
                        diagonal};

                // (1 - dir / 4 * 2) is 1 for directions 0 to 3 and -1 for 4 to 7, which mirror
                // them. Example: dir 5 uses pair 1, (d, -d), negated to (-d, d), which is down and
                // left.
                targetX += (1 - dir / 4 * 2) * coords[dir % 4 * 2];
                targetY += (1 - dir / 4 * 2) * coords[dir % 4 * 2 + 1];

                // clamp keeps the cursor from 6 to 170 px across the view and from 4 to 156 px
                // down.
                targetX = clamp(targetX, cameraX + 1536, 0xa400);
                targetY = clamp(targetY, cameraY + 1024, 0x9800);

                moveToward(targetX, targetY);
            }
            else
            {
                if (this.speed >= 1024)
                {
                    this.speed -= 512;
                }
            }
            // Updates interactTarget from the cursor's new position.
            findTarget();
        }
        else if (playerTank != null)
        {
            // In the tank, the cursor sits about 95 px ahead along the tank's direction.
            posX = playerTank.posX + leaderOffsets[playerTank.direction * 2];
            posY = playerTank.posY + leaderOffsets[playerTank.direction * 2 + 1];
            // Directions 3 and 5 are ignored. 1 and 7 turn the tank; the even directions push it
            // one 768 step through resolveMovement.
            if (dir >= 0 && dir != 5 && dir != 3)
            {
                if (dir != 1 && dir != 7)
                {
                    if (tankHalted)
                    {
                        playerTank.speed = 0;
                        tankHalted = false;
                    }
                    else
                    {
                        playerTank.speed = 768;
                        int savedVelocityX = playerTank.velocityX;
                        int savedVelocityY = playerTank.velocityY;
                        // The tank's velocity is saved and restored, so this push does not alter
                        // its normal movement.
                        playerTank.velocityX = playerTank.velocityY = 0;
                        if (2 != dir && 6 != dir)
                        {
                            // Example: dir 0 gives -768 (up) and dir 4 gives +768 (down).
                            playerTank.velocityY = (dir / 2 - 1) * 768;
                        }
                        else
                        {
                            // Example: dir 2 gives +768 (right) and dir 6 gives -768 (left).
                            playerTank.velocityX = (2 - dir / 2) * 768;
                        }
                        playerTank.targetX += playerTank.velocityX;
                        playerTank.targetY += playerTank.velocityY;
                        ((Actor) playerTank).resolveMovement();
                        playerTank.velocityX = savedVelocityX;
                        playerTank.velocityY = savedVelocityY;
                    }
                    this.counter = 0;
                }
                else
                {
                    this.counter++;
                    // Turns on held frames 1, 6, 11 and so on, so a held key rotates the tank
                    // once every five frames.
                    if (this.counter % 5 == 1)
                    {
                        // Adding 1 turns clockwise, and adding 7 turns one step counterclockwise
                        // modulo 8.
                        playerTank.facing = (byte) ((playerTank.facing + dir) % 8);
                    }
                }
            }
            else
            {
                this.counter = 0;
            }
            // Every fourth frame, the player's aim is refreshed from the tank's direction and
            // copied to the tank. An aim at a type 2, at a pickup in action 20, or at a non-idle
            // pickup in action 18 queues event 1.
            if (GameView.frameCounter % 4 == 0)
            {
                player.direction = playerTank.direction;
                player.updateAim(true);
                playerTank.interactTarget = player.interactTarget;
                playerTank.aimX = player.aimX;
                playerTank.aimY = player.aimY;
                if (playerTank.interactTarget != null && (playerTank.interactTarget.type == 2 || playerTank.interactTarget.type == 5 && (playerTank.interactTarget.action
                        == 0x12 && !playerTank.interactTarget.idle || playerTank.interactTarget.action == 0x14)))
                {
                    Players.pendingEvent = 1;
                }
            }
            if (playerTank.interactTarget != null)
            {
                // While the tank has a target, the cursor shows its aim point within the same view
                // margins.
                posX = clamp(playerTank.aimX, cameraX + 1536, 0xa400);
                posY = clamp(playerTank.aimY, cameraY + 1024, 0x9800);
            }
            // Fire keys held once stateTimer is 0 queue event 8 instead.
            if ((GameView.heldKeys & 0x1010) != 0 && GameView.stateTimer == 0)
            {
                Players.pendingEvent = 8;
                return;
            }
        }
        else
        {        // no tank
            this.idle = true;
            // Without the tank, the cursor leads the player by 60 px along its direction.
            posX = player.posX + (1 - player.direction / 4 * 2) * followOffsets[player.direction % 4 * 2];
            posY = player.posY + (1 - player.direction / 4 * 2) * followOffsets[player.direction % 4 * 2 + 1];
            if (dir >= 0 && !player.captured)
            {
                this.counter++;
                player.facing = (byte) dir;
                int turn;
                // turn is how many eighths the pressed direction lies clockwise of the current
                // one. 0 means straight ahead: the walk target moves 1/15 of the lead, 4 px on
                // straight directions, and stays within the view's width.
                if ((turn = (dir + 8 - player.direction) % 8) == 0)
                {
                    player.targetX = clamp(player.targetX + (posX - player.posX) / 15, cameraX, 45056);
                    player.targetY = clamp(player.targetY + (posY - player.posY) / 15, cameraY, 40960);
                    if (!player.captured)
                    {
                        Players.pendingEvent = 2;
                    }
                }
                else
                {
                    // Otherwise, odd held frames turn the facing one step toward the key, or a
                    // half turn when it is opposite, and step that way; even frames step along the
                    // old direction. Example: direction 0 with key 2 gives turn 2, so facing
                    // becomes 1.
                    byte stepDir;
                    if (this.counter % 2 == 1)
                    {
                        player.facing = (byte) ((player.direction + 8 + (turn == 4 ? 4 : (turn < 4 ? 1 : -1))) % 8);
                        stepDir = player.facing;
                    }
                    else
                    {
                        stepDir = player.direction;
                    }
                    player.targetX += (1 - stepDir / 4 * 2) * followOffsets[stepDir % 4 * 2] / 15;
                    player.targetY += (1 - stepDir / 4 * 2) * followOffsets[stepDir % 4 * 2 + 1] / 15;
                }
            }
            else
            {
                this.counter = 0;
            }
            // The walk target stays 18 to 160 px below the view's top.
            player.targetY = clamp(player.targetY, cameraY + 4608, 36352);
            // With weaponType 0, a held fire key queues event 1 while fallDistance or baseSpeed is
            // positive. The bazooka and machine gun need a fresh press and ammunition, and queue
            // event 3.
            if ((keys & 0x1010) != 0 && !this.captured && 0 == weaponType && (player.fallDistance > 0 || player.baseSpeed > 0))
            {
                Players.pendingEvent = 1;
                return;
            }
            if ((GameView.pressedKeys & 0x1010) != 0 && !this.captured && (1 == weaponType
                    && Actor.bazookaAmmo > 0 || 2 == weaponType && Actor.machineGunAmmo > 0))
            {
                Players.pendingEvent = 3;
                return;
            }
            // A fresh press of key bit 0x20000 with a positive bonus queues event 10.
            if ((GameView.pressedKeys & 0x20000) != 0 && player.bonus > 0)
            {
                Players.pendingEvent = 10;
                return;
            }
        }
    }

    /**
     * Logic for a type 10 shot, chosen by action. Actions 25 and up fly to a point and explode, 23
     * and 24 wait and then hurt the player on contact, 15 to 22 fly straight or along jumpArc, 14
     * is a fragment cloud, and 13 lasts one animation. The rest are instant hits whose tracer
     * spans the middle third of the path and whose damage lands at step 0.
     */
    private void updateShot()
    {
        int lowestIndex = 0;

        if (action >= 25)
        {
            if (posX == targetX && posY == targetY)
            {
                this.alive = false;
                spawnChild(12, 0, -2);
                return;
            }
            moveToward(targetX, targetY);
            return;
        }
        else if (action == 13)
        {
            this.alive = !this.animEnded;
            return;
        }
        else if (action >= 23)
        {
            this.counter++;

            // Action 24 counts up to data[0] and then becomes 23. Action 23 hits a touching player
            // for a full maxHealth and returns to 24 with the counter reset when its animation
            // ends.
            if (action == 23)
            {
                if (player.touchesAlt(this))
                {
                    player.takeHit(this, player.maxHealth);
                }
                if (this.animEnded)
                {
                    this.counter = 0;
                    setMode(24, 0);
                    return;
                }
            }
            else if (counter >= data[0])
            {
                setMode(23, 1);
            }
            return;
        }
        else if (this.action >= 15)
        {
            boolean moving;
            // Variant 1 follows the arc for 16 updates, indices 0 to 15 of jumpArc; others fly
            // until they reach the target.
            if (this.variant == 1)
            {
                moving = counter < 16;
            }
            else
            {
                moving = !(this.posX == this.targetX && this.posY == this.targetY);
            }
            if (moving)
            {
                // At each step 0 a type 10 action 11 child is spawned, which spawnChild turns into
                // action 13.
                if (this.step == 0) spawnChild(10, 11, 6);
                if (this.variant == 1)
                {
                    // Adding the previous height back gives the ground position. The ground then
                    // moves toward the target, and posY becomes ground plus velocityY minus the
                    // new, doubled height. Example: at counter 8 the height is 40000, about 156 px
                    // up.
                    int savedY = posY;
                    this.posY += heightOffset;
                    int raisedY = this.posY;
                    this.heightOffset = jumpArc[this.counter] << 1;
                    moveToward(targetX, targetY);
                    this.posY = savedY;
                    int nextY = raisedY + (this.velocityY - this.heightOffset);
                    // The drawn frame follows the arc: facing toward the next point picks action
                    // 15 plus direction.
                    lookAt(this.posX + this.velocityX, nextY, true);
                    setMode(15 + this.direction, 0);
                    this.posX += this.velocityX;
                    this.posY = nextY;
                    this.counter++;
                }
                else
                {
                    moveToward(targetX, targetY);
                    this.posX += this.velocityX;
                    this.posY += this.velocityY;
                }
                // Velocity is cleared after the manual move, so update's generic step does not
                // move the shot again next frame. Clearing animEnded keeps the shot alive while it
                // is still flying.
                this.velocityY = this.velocityX = 0;
                this.animEnded = false;
            }
            if (this.animEnded)
            {
                this.alive = false;
                spawnChild(12, 0, -2);
            }
            return;
        }
        else if (this.action == 14)
        {
            // fragments is eight records of five ints: x, y, target x, target y and step, where
            // -1 marks a free record. render adds 2 to step each frame and frees the record once
            // it reaches 7.
            int lowestY = 0;
            // animEnded stays true only when every record is free.
            this.animEnded = true;
            for (int p = 0; p < 40; p += 5)
            {
                if (this.fragments[p + 4] != -1)
                {
                    this.animEnded = false;
                    if (this.fragments[p + 4] < 7)
                    {
                        this.posX = this.fragments[p];
                        this.posY = this.fragments[p + 1];
                        this.targetX = this.fragments[p + 2];
                        this.targetY = this.fragments[p + 3];
                        this.speed = 2304;
                        moveToward(this.targetX, this.targetY);
                        // Records at steps 0 and 1 hold still; later ones move two speed steps, 18
                        // px, per update.
                        if (this.fragments[p + 4] != 0 && this.fragments[p + 4] != 1)
                        {
                            this.fragments[p] += this.velocityX + this.velocityX;
                            this.fragments[p + 1] += this.velocityY + this.velocityY;
                        }
                    }
                }
                // Tracks the record with the greatest y; posY is set to it after damage.
                if (this.fragments[p + 1] > lowestY)
                {
                    lowestY = this.fragments[p + 1];
                    lowestIndex = p;
                }
            }
            if (this.animEnded)
            {
                this.alive = false;
                // Clearing the shooter's partner lets the next action 8 or 9 build a new cloud.
                this.target.partner = null;
                return;
            }
            int picked;
            do
            {
                // At least one record is live here, because animEnded stayed false, so the draw
                // ends.
                picked = randomRange(0, 7);
            }
            while (this.fragments[picked * 5 + 4] == -1);
            this.posX = this.fragments[picked * 5];
            this.posY = this.fragments[picked * 5 + 1];
            this.step = this.fragments[picked * 5 + 4];
        }
        else if (step == 0)
        {
            // The tracer ends lie one third of the way in from each end of the path. Example: posX
            // 0 and targetX 3000 give 1000 and 2000.
            startX = (targetX - posX) / 3 + posX;
            startY = (targetY - posY) / 3 + posY;
            endX = (posX - targetX) / 3 + targetX;
            endY = (posY - targetY) / 3 + targetY;
        }

        if (animEnded)
        {
            alive = false;
            return;
        }

        // Tracer shots hit once, at step 0; the fragment cloud hits every update.
        if (action == 14 || step == 0)
        {
            findTarget();
            if (interactTarget != null && (interactTarget.type <= 3 || interactTarget.type == 5))
            {
                // Damage is 4 normally. A fragment cloud deals 5, or 8 against type 1, and against
                // type 3 deals 12 with a chance of 1 in 37, else 0. A gun's shot deals 8, or 0
                // half the time against type 3.
                int damage = 4;
                if (action == 14)
                {
                    damage = 5;
                    if (interactTarget.type == 1)
                    {
                        damage = 8;
                    }
                    else if (interactTarget.type == 3)
                    {
                        damage = randomRange(0, 36) == 0 ? 12 : 0;
                    }
                }
                else if (this.target.type == 7)
                {
                    damage = interactTarget.type == 3 && randomRange(0, 1) == 0 ? 0 : 8;
                }
                interactTarget.takeHit(this, damage);
            }
            if (this.action == 14)
            {
                this.posY = this.fragments[lowestIndex + 1];
                return;
            }
            // A miss, or a hit on a type 3, spawns a type 11 actor at the shot's target point.
            if (interactTarget == null || interactTarget.type == 3)
            {
                spawnChild(11, 1, 0);
            }
        }
    }

    /**
     * Pickup life cycle by action. Actions 0 to 8 play once and become 9 to 17, the collectible
     * forms. Actions 18 and 20 are standing objects. 19 and 21 free their tiles at step 1 and end
     * with their animation. 22 returns a dispenser to 18. Collecting needs contact through
     * canReach, with the tank or on foot.
     */
    private void updatePickup()
    {
        if (this.action <= 8)
        {
            if (this.animEnded)
            {
                setMode(this.action + 9, 0);
                return;
            }
        }
        else if (this.action < 18)
        {
            // With the tank, only actions 9 to 11 are taken: 10 refills the tank and resets its
            // linked actor, and 11 sets maxClips to 5 and bazookaAmmo to 0. Each of them vanishes
            // when taken.
            if (playerTank != null && this.action < 12 && canReach(playerTank.linkedActor))
            {
                switch (this.action)
                {
                    case 10:
                        playerTank.health = playerTank.maxHealth;
                        playerTank.linkedActor.setMode(0, 0);
                        break;
                    case 11:
                        Actor.maxClips = 5;
                        Actor.bazookaAmmo = 0;
                        break;
                    default:
                        break;
                }
                this.alive = false;
            }
            else if (playerTank == null && this.action < 18 && canReach(player))
            {
                // On foot, 12 restores full health, 13 adds 4 capped at maxHealth, and 16 and 17
                // also blink the ammunition display.
                switch (this.action)
                {
                    case 12:
                        player.health = player.maxHealth;
                        break;
                    case 13:
                        player.health += 4;
                        if (player.health > player.maxHealth)
                        {
                            player.health = player.maxHealth;
                        }
                        break;
                    case 16:
                    case 17:
                        GameView.ammoBlink = 25;
                        break;
                    default:
                        break;
                }
                if (this.action > 13)
                {
                    // Triples of current value, cap, and units per data[2]. Example: action 17
                    // with data[2] = 3 adds 30 shots, limited to maxMachineGunAmmo.
                    int[] properties = new int[]{player.baseSpeed, Actor.maxClips, 1,
                            player.bonus, Actor.maxGrenades, 1, Actor.bazookaAmmo,
                            Actor.maxBazookaAmmo, 1, Actor.machineGunAmmo, Actor.maxMachineGunAmmo, 10};
                    // if action == 14, props == player.baseSpeed, Actor.maxClips, 1
                    // if action == 15, props == player.bonus, Actor.maxGrenades, 1
                    // if action == 16, props == Actor.bazookaAmmo, Actor.maxBazookaAmmo, 1
                    // if action == 17, props == Actor.machineGunAmmo, Actor.maxMachineGunAmmo, 10
                    int base = (this.action - 14) * 3;
                    int current = properties[base];
                    // A negative count counts as 0 before adding.
                    if (current < 0) current = 0;
                    int value = current + (this.data[2] & 0xff) * properties[base + 2];
                    // The value is clipped at the cap; for clips (base 0) reaching the cap also
                    // refills fallDistance to 30.
                    if (value > properties[base + 1])
                    {
                        value = properties[base + 1];
                        if (base == 0)
                        {
                            player.fallDistance = 30;
                        }
                    }
                    // Bazooka and machine gun pickups also switch the weapon.
                    if (base == 0)
                    {
                        player.baseSpeed = value;
                    }
                    else if (base == 3)
                    {
                        player.bonus = value;
                    }
                    else if (base == 6)
                    {
                        Actor.bazookaAmmo = value;
                        Actor.weaponType = 1;
                    }
                    else
                    {
                        Actor.machineGunAmmo = value;
                        Actor.weaponType = 2;
                    }
                    GameView.hudRedraw = 1;
                }
                this.alive = false;
            }
            // A collected item shows text 109 followed by the text for its action, 110 for action
            // 10 up to 117 for action 17. With data[3] == 1 it is kept instead, as an idle
            // dispenser at action 18 with health 2.
            if (!this.alive)
            {
                GameView.handleMessage(0x0, GameView.texts[109] + " " + GameView.texts[110 + (this.action - 10)], 5);
                if (1 == data[3])
                {
                    this.alive = true;
                    setMode(18, 1);
                    this.health = 2;
                    this.idle = true;
                }
            }
            // Uncollected items last 200 updates; a dispenser then returns to action 18 instead of
            // vanishing.
            if (++this.counter > 200)
            {
                if (1 == this.data[3])
                {
                    setMode(18, 1);
                    this.health = 2;
                    this.idle = true;
                    return;
                }
                this.alive = false;
                return;
            }
        }
        else if (this.action == 19)
        {
            if (1 == this.step)
            {
                updateTiles(false);
                return;
            }
            if (this.animEnded)
            {
                // data[1] from 9 to 17 names the item inside. The pickup becomes action data[1] -
                // 9, its first stage, with at least one unit and armor 250.
                if (this.data[1] < 18 && this.data[1] > 8)
                {
                    this.health = -1;
                    setMode(this.data[1] - 9, 1);
                    if (this.data[2] <= 0)
                    {
                        this.data[2] = 1;
                    }
                    this.armor = 250;
                    this.counter = 0;
                    return;
                }
                this.alive = false;
                return;
            }
        }
        else if (18 == this.action && 1 == this.data[3])
        {
            // A dispenser that is not idle drops its armor to 0.
            if (!this.idle)
            {
                this.armor = 0;
                return;
            }
            boolean used;
            // An idle dispenser rebuilds once the player lacks what it gives: for 14 maxClips at 0
            // or below, for 15 player.bonus at 0 or below, for 16 a weapon other than 1, for 17
            // other than 2. The player must not be touching it.
            switch (this.data[1])
            {
                case 14:
                    used = 0 >= Actor.maxClips && !touches(player);
                    break;
                case 15:
                    used = 0 >= player.bonus && !touches(player);
                    break;
                case 16:
                    used = 1 != weaponType && !touches(player);
                    break;
                case 17:
                    used = 2 != weaponType && !touches(player);
                    break;
                default:
                    used = false;
                    break;
            }
            if (used)
            {
                // Rebuilding marks its tiles again and plays action 22.
                updateTiles(true);
                setMode(22, 1);
                this.idle = false;
                return;
            }
        }
        else if (this.action == 21)
        {
            if (1 == this.step)
            {
                updateTiles(false);
                return;
            }
            if (this.animEnded)
            {
                this.alive = false;
                return;
            }
        }
        else if (22 == this.action && this.animEnded)
        {
            this.health = 2;
            setMode(18, 1);
        }
    }

    /**
     * Limits value to [min, min + range]; a negative range spans [min + range, min]. Example:
     * clamp(5, 10, -8) gives 5, inside [2, 10], and clamp(15, 10, -8) gives 10.
     */
    public static int clamp(int value, int min, int range)
    {
        if (range < 0)
        {
            min += range;
            range = -range;
        }

        if (value < min)
        {
            value = min;
        }
        else if (value > min + range)
        {
            value = min + range;
        }

        return value;
    }

    /**
     * Type 15 logic. Action 0 is inert. Actions 4 and up hit each actor in layers 1 and 2 that
     * they reach, every update, for 8 on type 1 and 200 on others. Actions 1 to 3 move to action +
     * 3 once health is gone.
     */
    private void updateProjectile()
    {
        if (action == 0) return;
        if (this.action >= 4)
        {
            for (int i = GameView.layerStarts[1]; i < GameView.layerStarts[3]; i++)
            {
                scratch = GameView.drawList[i];
                if (canReach(scratch))
                {
                    scratch.takeHit(this, scratch.type == 1 ? 8 : 200);
                }
            }
            scratch = null;
            return;
        }
        if (health <= 0)
        {
            this.setMode(this.action + 3, 0);
            return;
        }
    }

    /**
     * Gun logic. Actions 9 to 17 are the firing set: at step 0 the gun alerts enemies, spreads its
     * aim and spawns a row 6 shot, while the user holds a firing pose, 30 for the player and 25
     * for others. Outside them, a user still in a firing pose is frozen at that pose's base
     * action.
     */
    private void updateGun()
    {
        if (action >= 9 && action <= 17)
        {
            if (0 == step)
            {
                player.alertNearby();
                if (target == player)
                {
                    // Aim spread is 2048 (8 px) for the player's shots and 4096 (16 px) for an
                    // enemy gunner's.
                    scatterAim(2048);
                    spawnChild(10, 6, 6);
                }
                else if (interactTarget != null)
                {
                    scatterAim(4096);
                    spawnChild(10, 6, interactTarget.isAttackable() ? 4 : 6);
                }
            }
            target.setMode(target == player ? 30 : 25, 0);
        }
        else
        {
            int baseAction;
            if (target != null && (baseAction = target.action / 5 * 5) == (target == player ? 30 : 25))
            {
                target.setMode(baseAction, 2);
            }
        }
        // Unmanned and without the tank: while the player touches the gun, a key press sends it to
        // the gun's user spot; otherwise a hint message shows. Walking away clears captured and
        // shortens that message's time.
        if (playerTank == null && target == null)
        {
            if (touches(player))
            {
                if ((GameView.pressedKeys & 0x1010) != 0)
                {
                    player.interactTarget = this;
                    player.lookAt(posX, posY, true);
                    player.targetX = posX + (tailOffsets[facingIndex * 2] << 8);
                    player.targetY = posY + (tailOffsets[facingIndex * 2 + 1] << 8);
                    return;
                }
                if (!cameraActor.captured)
                {
                    cameraActor.captured = true;
                }
                GameView.handleMessage(0, GameView.texts[5], 5);
                return;
            }
            cameraActor.captured = false;
            if (GameView.activeMessageCount != 0 && GameView.texts[5] == GameView.messageQueue[GameView.messageHead])
            {
                GameView.messageTimer = 80;
                return;
            }
        }
        else if (player.interactTarget == this)
        {
            GameView.handleMessage(0, GameView.texts[3], 5);
        }
    }

    /**
     * Turns the gun toward the user's aim and decides whether to fire. It returns -1 when not
     * firing, 0 when the player fires, or the enemy's cycle counter, which wraps from 29 to 0. A
     * facing more than three steps (67.5 degrees) from the resting baseY is out of range and
     * reverts to the current facing.
     */
    public final int aimGun()
    {
        int fire = 0;
        int aimAtX;
        int aimAtY;
        if (target == player)
        {
            // The player's gun follows cameraActor's target point.
            aimAtX = cameraActor.targetX;
            aimAtY = cameraActor.targetY;
        }
        else
        {
            aimAtX = interactTarget.posX;
            // Aims 20 px above a target's position, except at the player while in the tank.
            aimAtY = interactTarget == player && playerTank != null ? interactTarget.posY : interactTarget.posY - 5120;
        }
        lookAt(aimAtX, aimAtY, true);
        int dist = distance(aimAtX, aimAtY);
        if (target == player)
        {
            // outside the allowed turning range or too close
            if ((facingDir - baseY + 16) % 16 < 13 && (facingDir - baseY + 16) % 16 > 3 || dist < 8192)
            {
                // When out of range or nearer than 32 px, the cursor is pulled back to its own
                // position and the gun keeps its facing.
                aimAtX = cameraActor.targetX = cameraActor.posX;
                aimAtY = cameraActor.targetY = cameraActor.posY;
                cameraActor.velocityY = 0;
                cameraActor.velocityX = 0;
                facing = direction;
                facingDir = facingIndex;
            }
            // The player's gun fires whenever the point is at least 32 px away.
            fire = dist >= 8192 ? 1 : 0;
        }
        else
        {
            if ((facingDir - baseY + 16) % 16 < 13 && (facingDir - baseY + 16) % 16 > 3)
            {
                aimAtX = aimX;
                aimAtY = aimY;
                facing = direction;
                facingDir = facingIndex;
            }
            else
            {
                fire = 1;
            }
            if (++counter == 30)
            {
                counter = 0;
            }
        }
        if (fire != 0)
        {
            // Firing starts action 9, to which setMode adds the facing. This needs the first 21
            // counts of the cycle, a distance of 32 px or more, and for an enemy gunner its own
            // position on screen; otherwise the gun rests at action 0.
            if (counter <= 20 && action != 9 && dist >= 8192 && (target == player || target.isOnScreen()))
            {
                setMode(9, 0);
            }
            else
            {
                setMode(0, 0);
            }
            aimX = aimAtX;
            aimY = aimAtY;
            if (target == player)
            {
                return 0;
            }
            return counter;
        }
        setMode(0, 0);
        return -1;
    }

    /**
     * Detaches the user. The gun returns to its resting facing unless the player is dying, and a
     * living user returns to action 0. The player also gets its walk target reset and pending key
     * presses dropped; an enemy user loses its variant and gunSlot.
     */
    public final void releaseGun()
    {
        if (!GameView.playerDying)
        {
            facingIndex = facingDir = baseY;
        }
        setMode(0, 0);
        if (target != null)
        {
            target.interactTarget = null;
            if (target.health > 0)
            {
                target.setMode(target == player ? 0 : 0, 0);
            }
            if (target == player)
            {
                target.captured = false;
                target.targetX = target.posX;
                target.targetY = target.posY;
                GameView.pressedKeys = 0;
            }
            else
            {
                target.variant = 0;
                ((Chaser) target).gunSlot = -1;
            }
            target = null;
        }
    }

    /**
     * Attaches user. The user faces the gun's direction. The player takes pose 30, and cameraActor
     * is placed, stopped, 40 px from the gun along its resting facing and 18 px higher; an enemy
     * takes pose 25. The gun's team becomes the user's type.
     */
    public final void mountGun(Actor user)
    {
        user.facing = direction;
        user.interactTarget = this;
        if (user == player)
        {
            GameView.pressedKeys = 0;
            user.setMode(30, 0);
            cameraActor.targetX = cameraActor.posX = posX + gunOffsets[baseY * 2];
            cameraActor.targetY = cameraActor.posY = posY + gunOffsets[baseY * 2 + 1] - 4608;
            cameraActor.velocityY = 0;
            cameraActor.velocityX = 0;
            if (GameView.activeMessageCount != 0 && GameView.texts[5] == GameView.messageQueue[GameView.messageHead])
            {
                GameView.messageTimer = 80;
            }
        }
        else
        {
            user.setMode(25, 0);
        }
        team = user.type;
        this.target = user;
        setMode(0, 0);
    }

    /**
     * Type 13 marker logic, by action. Below 11 it hovers 1 px right of and 30 px above target
     * until the target dies, or until its animation has ended and counter runs out. 11 awards the
     * round bonus on contact, 12 to 16 live while a condition holds, and 17 and up follow target
     * with visibility rules.
     */
    private void updateMarker()
    {
        heightOffset = 256000;
        if (action < 11)
        {
            if (target != null && target.health > 0 && (!animEnded || --counter > 0))
            {
                posX = target.posX + 256;
                posY = target.posY - 7680;
                return;
            }
            alive = false;
            return;
        }
        if (action == 11)
        {
            if (touches(playerTank == null ? player : playerTank.linkedActor))
            {
                awardBonus();
                return;
            }
        }
        else
        {
            if (action == 12)
            {
                // Action 12 lasts until the player uses the actor named by data[0].
                alive = player.interactTarget != GameView.entities[data[0] & 0xff];
                return;
            }
            if (action == 13)
            {
                alive = !touches(player);
                return;
            }
            if (action < 17)
            {
                // Actions 14 to 16 last while record data[0] is alive with health.
                alive = isRecordAlive((byte) 0, true);
                return;
            }
            if (target == null || target.health <= 0 || target.action == 59)
            {
                alive = false;
                return;
            }
            active = true;
            posX = target.posX + 256;
            posY = target.posY - 7680;
            // Action 17 shows only while a route waits for its escort. Later actions show for 40
            // updates after the target's health changes.
            if (action == 17)
            {
                idle = !awaitingTarget;
            }
            else
            {
                if (health != target.health)
                {
                    counter = 40;
                    health = target.health;
                }
                idle = --counter <= 0;
            }
            // A non-idle actor named by data[1] hides the marker and ends the countdown;
            // interactTarget is only borrowed for this test.
            if (data[1] != -1 && (interactTarget = GameView.entities[data[1] & 0xff]) != null && !interactTarget.idle)
            {
                idle = true;
                counter = 0;
            }
            interactTarget = null;
        }
    }

    /**
     * Moves a grenade along the ground, with baseY as the ground y, and lifts it by a parabola of
     * its distance d from the launch point. With the constants from spawnChild the height starts
     * at -startX and reaches 0 at the flight distance D. Example: D 25600 and startX -8448 give
     * 12736, about 50 px up, at d 12800.
     */
    private void updateGrenade()
    {
        // While step is 0, the grenade waits.
        if (this.step == 0) return;

        this.posY = this.baseY;
        moveToward(targetX, targetY);
        this.posX += this.velocityX;
        this.baseY = this.posY += this.velocityY;
        long dist = distance(this.homeX, this.homeY);
        // parabolic flight height
        this.heightOffset = (int)
                (-(this.endX * dist * dist - this.endY * dist + this.startX * this.endY)
                        / this.endY);
        this.posY -= this.heightOffset;
        this.velocityY = this.velocityX = 0;
        // Over tiles of kind 4 or more, the grenade is drawn at the fixed offset 0xc800 and counts
        // distance; 12288 (48 px) of such travel makes it explode early.
        if (GameView.getTileType(this.posX >> 12, this.posY >> 12) >= 4)
        {
            this.heightOffset = 0xc800;
            this.fallDistance += this.speed;
        }
        else
        {
            this.fallDistance = 0;
        }
        // It explodes on arrival once its animation has ended, or at once for the player's team.
        if ((this.baseY == this.targetY && this.posX == this.targetX && (this.animEnded || this.team
                == 1)) || this.fallDistance >= 12288)
        {
            scratch = spawnChild(12, 0, -2);
            // The blast inherits the 0xc800 offset when the grenade ended over such tiles.
            if (this.fallDistance >= 12288 || 0xc800 == this.heightOffset)
                scratch.heightOffset = 0xc800;
            scratch = null;
            this.alive = false;
        }
    }

    /**
     * Type 12 blast. Step 1 shakes the camera and alerts enemies. While step is 2, each actor in
     * layers 1 to 4 whose hitbox meets the blast's alternate box is damaged, skipping its own team
     * unless the team is -1; team 0 blasts deal none. The blast ends with its animation.
     */
    private void updateBlast()
    {
        int damage;
        if (this.animEnded)
        {
            this.alive = false;
            return;
        }
        if (this.step == 1)
        {
            GameView.cameraShakeY = 4;
            this.alertNearby();
            return;
        }
        if (this.step == 2 && this.team != 0)
        {
            for (int i = GameView.layerStarts[1]; i < GameView.layerStarts[5]; i++)
            {
                scratch = GameView.drawList[i];
                // Idle pickups and rebuilding dispensers are skipped.
                if (scratch.type == 5 && (scratch.idle || scratch.action == 0x16)) continue;
                if (scratch.touchesAlt(this) && scratch.health > 0 && (scratch.team != this.team || this.team == -1))
                {
                    // Damage is 100 by default. On the player's side, type 1 takes 8, or 12 when
                    // the cause (target) is a type 3; other actors there take 15, or 25 from a
                    // type 3. Elsewhere, a type 0 cause deals 200 and a grenade 40.
                    damage = 100;
                    if (scratch.team == 1)
                    {
                        if (scratch.type == 1)
                        {
                            if (this.target.type == 8)
                            {
                                damage = 8;
                            }
                            else if (this.target.type == 3)
                            {
                                damage = 12;
                            }
                            else
                            {
                                damage = 8;
                            }
                        }
                        else if (this.target.type == 8)
                        {
                            damage = 15;
                        }
                        else if (this.target.type == 3)
                        {
                            damage = 25;
                        }
                        else
                        {
                            damage = 15;
                        }
                    }
                    else if (this.target.type == 0)
                    {
                        damage = 200;
                    }
                    else if (this.target.type == 9)
                    {
                        damage = 40;
                    }
                    scratch.takeHit(this, damage);
                }
            }
            scratch = null;
            return;
        }
    }

    /**
     * Runs a route trigger. The route waits until interactTarget enters the trigger's hitbox, and
     * reaching it with captured set hands the view to this trigger. Each update then runs the
     * current record with its linked records and advances the tick. When done, all remaining
     * records are finished at once and the trigger is removed.
     */
    private void updateRoute()
    {
        // The player inside the trigger sets lightning from data[2].
        if (this.touches(player))
            GameView.lightningActive = data[2] == 1;
        if (interactTarget != null && this.touches(interactTarget))
        {
            this.attacking = false;
            alarm = false;
            // The reached actor stays active only if it is the player, or the tank while driven.
            interactTarget.active = interactTarget == (playerTank == null ? player : playerTank);
            interactTarget = null;
            if (this.captured)
            {
                GameView.letterboxStep = 0;
                GameView.scriptActor = this;
                GameView.worldActive = false;
                Actor.skipDelay = 20;
            }
        }
        if (interactTarget != null)
        {
            return;
        }

        if (GameView.level == 3 && weaponType != 0)
        {
            player.seekStep();
            weaponType = 0;
        }
        if (captured && Actor.skipDelay > 0)
        {
            Actor.skipDelay--;
        }

        // Runs the record at startX plus the following records whose byte 1 is -1, which run with
        // it. The loop stops early when one ends or restarts the route.
        for (int i = startX; i < routeData.length && (i == startX || i > startX && routeData[i + 1] == -1) && !moveAlongPath(i, false); i += 8)
            ;
        // The tick counter only advances while the route is not paused.
        if (!this.attacking)
        {
            startY++;
            moveMode = 0;
        }
        if (this.routeDone && !GameView.playerDying)
        {
            GameView.paused = false;
            alarm = false;
            // Finishing runs every unvisited record with finish set, so the actors reach their end
            // states.
            for (int i = startX; i < this.routeData.length; i += 8)
                moveAlongPath(i, true);
            if (captured)
            {
                GameView.scriptActor = null;
                Actor.skipDelay = 0;
                // data[4] bit 4 awards the round bonus, except on level 9; otherwise the world
                // resumes and the camera snaps to the player.
                if ((data[4] & 4) != 0)
                {
                    if (GameView.level != 9)
                        awardBonus();
                }
                else
                {
                    GameView.worldActive = true;
                    updateCameraFocus(true);
                }
            }
            this.target = null;
            this.active = false;
            this.alive = false;
            return;
        }
    }

    /**
     * Record bytes: 0 kind (0 camera pan, 1 move an entity, 4 like 1 without moving), 1 group
     * link, 2 end tick or -1 to walk until arrival, 3 entity index, 4 action, 5-6 target tile, 7
     * action to replay. finish runs the record to its end at once. Returns true only when the route
     * finishes or restarts.
     */
    private boolean moveAlongPath(int record, boolean finish)
    {
        // Finished records are skipped.
        if (routeVisited[record / 8]) return false;

        boolean stepDone = false;
        boolean moves = true;
        boolean hurry = false;
        Actor stepActor = null;

        byte kind = routeData[record + 0];
        // Kind 4 is handled as kind 1 but never moves the actor.
        if (kind == 4)
        {
            kind = 1;
            moves = false;
        }
        byte endTick = routeData[record + 2];
        byte stepAction = routeData[record + 4];
        // Tile coordinates become fixed point (16 px tiles).
        int tx = routeData[record + 5] << 12;
        int ty = routeData[record + 6] << 12;

        if (kind == 1)
        {
            // The step actor is woken and hidden from targeting while scripted; a dead type 2 is
            // kept idle.
            stepActor = GameView.getActor(routeData[record + 3]);
            stepActor.canSee = false;
            stepActor.active = true;
            stepActor.alive = true;
            if (stepActor.type == 2 && stepActor.health <= 0)
            {
                stepActor.idle = true;
            }
            if (stepActor.type == 24 && !this.animEnded && !finish)
            {
                this.animEnded = true;
            }
        }

        // Distance from the escorted actor to the player decides waits and hurrying.
        int targetToPlayer = this.target != null ? this.target.distance(player.posX, player.posY) : 0;
        if (this.attacking && !finish)
        {
            scratch = null;
            // On a paused route the first record checks whether to resume. Mode 1 resumes when the
            // escort is within 100 px of the player or the alarm is up. Mode 2 resumes when the
            // escort is beyond 100 px or no enemy stands in the findAt box around it.
            if (record == startX && (moveMode == 1 && (targetToPlayer < 25600 || alarm) || moveMode == 2 && (targetToPlayer > 25600 || (scratch
                    = this.target.findAt(-33792, -30720, 33792, 30720)) == null)))
            {
                attacking = false;
            }
            if (kind == 1)
            {
                // A dead escort ends the route.
                if (stepActor.health <= 0 && stepActor == this.target)
                {
                    this.routeDone = true;
                    return true;
                }
                // While paused, each finished animation of the step actor replays byte 7's action.
                // A type 1 at action 59 ends the route. A type 1 facing a found enemy turns to it,
                // and variant 4 hits a type 2 for 100 on a 3 in 101 chance or under alarm.
                if (stepActor.animEnded)
                {
                    if (moveMode == 3)
                    {
                        attacking = false;
                    }
                    else
                    {
                        if (stepActor.type == 1 && stepActor.action == 0x3b)
                        {
                            stepActor.alive = false;
                            attacking = false;
                            this.routeDone = true;
                            return true;
                        }
                        if (stepActor.type == 1 && scratch != null)
                        {
                            stepActor.lookAt(scratch.posX, scratch.posY, true);
                            if (stepActor.variant == 4 && scratch.type == 2 && (randomRange(0, 100) < 3 || alarm))
                            {
                                scratch.takeHit(this, 100);
                            }
                        }
                        stepActor.setMode(this.routeData[record + 7], 1);
                    }
                }
                // On resuming, the step actor returns to the record's action.
                if (!attacking)
                {
                    stepActor.setMode(stepAction, 0);
                    stepActor.scriptedAction = stepActor.action;
                }
            }
        }
        else
        {
            // Before an uncaptured move step runs, the route checks whether to pause. Mode 3
            // starts when the actor's action was changed outside the route after the first tick.
            // Mode 1 starts when the escort is 100 px or more from the player and nothing calls
            // for hurry. Mode 2 starts when an enemy is inside the box around an escort closer
            // than 100 px.
            if (!this.captured && kind == 1 && !finish)
            {
                awaitingTarget = false;
                if (stepActor.action != stepActor.scriptedAction && startY != 0)
                {
                    this.moveMode = 3;
                    this.attacking = true;
                    return false;
                }
                if (this.target != null)
                {
                    // Hurry when the alarm is up, or when the escort is at least 60 px from the
                    // player and some later move record is no nearer the escort than the player,
                    // or no farther from the player than the escort is.
                    if (alarm)
                    {
                        hurry = true;
                    }
                    else if (targetToPlayer >= 15360)
                    {
                        for (int next = record; next < this.routeData.length && !hurry; next += 8)
                        {
                            if (this.routeData[next + 0] == 1)
                            {
                                int nextX = this.routeData[next + 5] << 12;
                                int nextY = this.routeData[next + 6] << 12;
                                int targetToNext = this.target.distance(nextX, nextY);
                                int playerToNext = player.distance(nextX, nextY);
                                if (targetToNext >= playerToNext || playerToNext <= targetToPlayer)
                                {
                                    hurry = true;
                                }
                            }
                        }
                        if (targetToPlayer >= 25600 && !hurry)
                        {
                            this.moveMode = 1;
                            this.attacking = true;
                            awaitingTarget = true;
                            return false;
                        }
                    }
                    else
                    {
                        hurry = false;
                    }
                    if (targetToPlayer < 25600 && this.target.findAt(-33792, -30720, 33792, 30720) != null)
                    {
                        this.moveMode = 2;
                        this.attacking = true;
                        return false;
                    }
                }
            }

            switch (kind)
            {
                case 0:
                    // With finish set, the camera jumps straight to the point.
                    if (finish)
                    {
                        cameraX = tx;
                        cameraY = ty;
                        break;
                    }
                    // Pans so the camera lands exactly on tick endTick, covering 1 / (ticks left)
                    // of the gap each update. Example: 4096 away with 4 ticks left moves 1024.
                    if (endTick > startY)
                    {
                        cameraX += (tx - cameraX) / (endTick - startY);
                        cameraY += (ty - cameraY) / (endTick - startY);
                        break;
                    }
                    stepDone = true;
                    break;
                case 1:
                {
                    // A move step is done at its end tick, on arrival when it walks with -1, or
                    // when the actor is idle.
                    if (endTick >= 0 && endTick <= startY || endTick == -1 && stepActor.posX == tx && stepActor.posY
                            == ty || stepActor.idle)
                    {
                        stepDone = true;
                        break;
                    }
                    int rangeIndex = stepActor.type * 2;
                    // Actions in the three-way range face one of four directions; all others face
                    // one of eight.
                    stepActor.lookAt(tx, ty, stepAction <= animRanges[rangeIndex] || stepAction > animRanges[rangeIndex + 1]);
                    stepActor.setMode(stepAction, 0);
                    // A type 3 steers its linked actor with it.
                    if (stepActor.type == 3 && stepActor.linkedActor != null)
                    {
                        stepActor.linkedActor.facing = stepActor.facing;
                        stepActor.linkedActor.setMode(adjustTable[stepAction / 5], 0);
                    }
                    stepActor.scriptedAction = stepActor.action;
                    if (moves)
                    {
                        // A timed step sets the velocity that arrives exactly at the end tick;
                        // example: 2048 away with 4 ticks left gives 512. An untimed step walks at
                        // 2 px per update, or for type 1 at 6 px when hurrying and 2.5 px
                        // otherwise.
                        if (endTick > startY)
                        {
                            stepActor.velocityX = (tx - stepActor.posX) / (endTick - startY);
                            stepActor.velocityY = (ty - stepActor.posY) / (endTick - startY);
                        }
                        else if (endTick == -1)
                        {
                            stepActor.speed = 512;
                            if (stepActor.type == 1)
                            {
                                if (hurry)
                                {
                                    stepActor.speed = 1536;
                                }
                                else
                                {
                                    stepActor.speed = 640;
                                }
                            }
                            stepActor.moveToward(tx, ty);
                        }
                        // The move is applied here and velocity cleared below, so update does not
                        // move the actor a second time.
                        if (finish)
                        {
                            stepActor.posX = tx;
                            stepActor.posY = ty;
                        }
                        else
                        {
                            stepActor.posX += stepActor.velocityX;
                            stepActor.posY += stepActor.velocityY;
                        }
                        if (stepActor.type == 3 && stepActor.linkedActor != null)
                        {
                            stepActor.linkedActor.posX = stepActor.posX;
                            stepActor.linkedActor.posY = stepActor.posY;
                        }
                    }
                    stepActor.targetX = stepActor.posX;
                    stepActor.targetY = stepActor.posY;
                    stepActor.velocityY = 0;
                    stepActor.velocityX = 0;
                    break;
                }
                default:
                    break;
            }
            if (stepDone || finish)
            {
                this.routeVisited[record / 8] = true;
                // startX moves past every visited record.
                while (startX < this.routeData.length && this.routeVisited[startX / 8])
                {
                    startX += 8;
                }
                if (kind == 1)
                {
                    stepActor.canSee = true;
                    // Afterwards the actor can be targeted again. It stays active only if it is
                    // the escort, the player, a type 3 or a type 2 with a variant. Type 2 resumes
                    // at speed 682, a type 6 finishing action 1 or 4 opens and frees its tiles,
                    // and a non-player type 1 stops seeing and is removed if it is at action 59.
                    stepActor.active = stepActor == this.target || stepActor == player || stepActor.type == 3 || stepActor.type == 2 && stepActor.variant != 0;
                    if (stepActor.type != 12 && !stepActor.idle)
                    {
                        if (stepActor.type == 2)
                        {
                            stepActor.speed = 682;
                        }
                        else if (stepActor.type == 6)
                        {
                            if (stepActor.action != 1 && stepActor.action != 4)
                            {
                                if (stepActor.action == 2 || stepActor.action == 5)
                                {
                                    stepActor.heightOffset = -51200;
                                }
                            }
                            else
                            {
                                stepActor.health = 0;
                                stepActor.updateTiles(false);
                                stepActor.setMode(stepActor.action + 1, 0);
                            }
                        }
                        else if (stepActor.type == 1)
                        {
                            stepActor.canSee = stepActor == player;
                            stepActor.speed = 1024;
                            if (!stepActor.canSee && stepActor.action == 59)
                            {
                                stepActor.alive = false;
                            }
                        }
                    }
                    else
                    {
                        // Type 12 actors and idle actors are removed when their step ends.
                        stepActor.alive = false;
                    }
                }
                // Past the last record, a routeBlocked trigger resets and goes inactive for
                // another run; otherwise the route is done.
                if (startX >= this.routeData.length)
                {
                    if (this.routeBlocked)
                    {
                        startX = 0;
                        startY = 0;
                        this.routeVisited = new boolean[this.routeData.length / 8];
                        this.active = false;
                    }
                    else
                    {
                        this.routeDone = true;
                    }
                    return true;
                }
                // A next record with link byte 0 starts its own tick count.
                if (this.routeData[startX + 1] == 0) startY = 0;
            }
        }
        return false;
    }

    /**
     * Returns the first living, visible actor of type 4 or lower whose hitbox overlaps a box given
     * in fixed point relative to this actor. Type 3 variant 3 is skipped. The scan stops at the
     * first type above 4, which relies on drawList being ordered by type from layerStarts[2] on.
     */
    public final Actor findAt(int left, int top, int right, int bottom)
    {
        // The box is turned into pixels relative to this actor.
        short[] box = new short[]{(short) (left >> 8), (short) (top >> 8), (short) (right >> 8), (short) (bottom >> 8)};
        for (int i = GameView.layerStarts[2]; i < GameView.layerStarts[5]; i++)
        {
            scratch = GameView.drawList[i];
            if (scratch.type > 4) break;
            if (scratch.health > 0 && (scratch.type != 3 || scratch.variant != 3) && scratch.intersects(posX, posY, box) && scratch.canSee)
            {
                return GameView.drawList[i];
            }
            scratch = null;
        }
        return null;
    }

    /**
     * Type 14 trigger logic by action. 5 sets records alive on contact or after a watched record
     * dies, 3 shows a message, 4 sends an actor toward this spot, 1 runs a route, 6 to 9 are
     * one-way lines that also limit the camera, 2 is a checkpoint, and 0 waits for contact and
     * then runs airstrike rounds.
     */
    private void updateScript()
    {
        if (action == 5)
        {
            // With data[2] 0, contact with the player or tank sets records data[0] and data[5]
            // alive. Otherwise, once record data[0] is not alive, record data[5] is set alive a
            // few updates later.
            if (data[2] == 0)
            {
                if (touches(playerTank == null ? player : playerTank))
                {
                    alive = false;
                    setRecordAlive((byte) 0);
                    setRecordAlive((byte) 5);
                    return;
                }
            }
            else if (!isRecordAlive((byte) 0, false))
            {
                if (counter > 5)
                {
                    setRecordAlive((byte) 5);
                    alive = false;
                    return;
                }
                counter++;
                return;
            }
        }
        else if (action == 3)
        {        // message
            boolean show = false;
            // With data[0] set, the message shows when that actor touches the trigger while
            // letterboxStep is 0. Without it, the message shows about ten updates after record
            // data[5] stops being alive.
            if (data[0] != -1)
            {
                show = touches(GameView.entities[data[0] & 0xff]) && GameView.letterboxStep == 0;
                // if not done the task => remove the message
                if (data[5] != -1 && !isRecordAlive((byte) 5, true))
                {
                    alive = false;
                    show = false;
                }
            }
            else if (!isRecordAlive((byte) 5, false))
            {
                show = counter++ > 10;
            }
            if (show)
            {
                // Messages with data[4] of 20 or more show even with hints off, and data[4] is
                // passed on to handleMessage.
                if ((GameView.hintsEnabled || data[4] >= 20) && data[1] != -1)
                {
                    GameView.handleMessage(0, GameView.texts[data[1] & 0xff], data[4]);
                }
                alive = false;
                return;
            }
        }
        else if (action == 4)
        {
            // Action 4 writes this trigger's position into startX, startY of the actor named by
            // data[5], and sets its speed to (data[4] & 0x7f) * 64 + 256; data[4] 4 gives 512. If
            // that actor dies, target's record gets its alive bit.
            if (data[5] < 0) return;

            Actor actor = GameView.entities[data[5] & 0xff];
            if (actor == null) return;

            if (actor.health <= 0)
            {
                if (target != null)
                {
                    GameView.sceneData[GameView.actorOffsets[target.slot] + 3] |= 8;
                    alive = false;
                }
                return;
            }

            actor.startX = posX;
            actor.startY = posY;
            actor.speed = (data[4] & 0x7f) * 64 + 256;

            // When the actor is inside this hitbox, target and data[5] pass to the trigger named
            // by data[0], and data[2] 1 sets playerDying.
            if (containsPoint(actor.posX, actor.posY))
            {
                if (target == null) target = this;
                alive = false;
                if (data[0] != -1)
                {
                    setRecordAlive((byte) 0);
                    scratch = GameView.getActor(data[0]);
                    scratch.target = this.target;
                    scratch.data[5] = this.data[5];
                }
                if (data[2] == 1)
                {
                    GameView.playerDying = true;
                    return;
                }
            }
        }
        else if (action == 1)
        {
            updateRoute();
            return;
        }
        else if (action >= 6)
        {
            // Here captured means record data[5] is alive; it keeps the line closed in both
            // directions.
            captured = data[5] != -1 && isRecordAlive((byte) 5, false);

            // While worldActive is set, line actions 6 to 9 set camera limits. updateCameraFocus
            // applies them and then clears them, so they are set again every frame.
            if (GameView.worldActive && (captured || action == 6 && player.posY <= posY || action == 7 && player.posX >= posX || action == 8 && player.posY >= posY || action == 9 && player.posX <= posX))
            {
                int side;
                // Horizontal lines (6, 8) bound camera y when the line lies within the view's x
                // range. The side chosen depends on whether the line is above the player, and
                // attacking flips it. Vertical lines (7, 9) bound x in the same way.
                if ((action == 6 || action == 8) && cameraX < posX && cameraMaxX > posX)
                {
                    if (cameraBounds == null) cameraBounds = new int[4];
                    if (posY <= player.posY && (action != 6 || !attacking) && (action != 8 || this.attacking))
                        side = 1;
                    else
                        side = 3;
                    cameraBounds[side] = posY;
                }
                else if ((action == 7 || action == 9) && cameraY < posY && cameraMaxY > posY)
                {
                    if (cameraBounds == null) cameraBounds = new int[4];
                    if (posX <= player.posX && (action != 9 || !attacking) && (action != 7 || attacking))
                        side = 0;
                    else
                        side = 2;
                    cameraBounds[side] = posX;
                }
            }
            scratch = playerTank == null ? player : playerTank;
            // Touching the player or tank, a line stops motion across it in its closed direction,
            // and crossing the other way triggers it unless captured. Action 9 stops rightward
            // crossing, 7 leftward, 6 downward and 8 upward.
            if (touches(scratch))
            {
                boolean crossed = false;
                int reversed;
                if (this.action != 6 && this.action != 8)
                {
                    reversed = action == 7 ? 1 : 0;
                    if (((reversed ^ (scratch.posX <= posX ? 1 : 0)) != 0) && ((reversed ^ (scratch.posX
                            + scratch.velocityX > posX ? 1 : 0)) != 0))
                    {
                        scratch.velocityX = 0;
                    }
                    else if ((reversed ^ (scratch.posX > posX ? 1 : 0)) != 0 && ((reversed ^ (scratch.posX
                            + scratch.velocityX <= posX ? 1 : 0)) != 0))
                    {
                        if (captured)
                        {
                            scratch.velocityX = 0;
                        }
                        else
                        {
                            crossed = true;
                        }
                    }
                }
                else
                {
                    reversed = this.action == 8 ? 1 : 0;
                    if (((reversed ^ (scratch.posY <= posY ? 1 : 0)) != 0) && ((reversed ^ (scratch.posY
                            + scratch.velocityY > posY ? 1 : 0)) != 0))
                    {
                        scratch.velocityY = 0;
                    }
                    else if ((reversed ^ (scratch.posY > posY ? 1 : 0)) != 0 && ((reversed ^ (scratch.posY
                            + scratch.velocityY <= posY ? 1 : 0)) != 0))
                    {
                        if (captured)
                        {
                            scratch.velocityY = 0;
                        }
                        else
                        {
                            crossed = true;
                        }
                    }
                }
                // A stopped axis also pins the walk target.
                if (scratch.velocityY == 0) scratch.targetY = scratch.posY;
                if (scratch.velocityX == 0) scratch.targetX = scratch.posX;
                if (crossed)
                {
                    // Crossing disarms the line, raises the alarm on level 7, and sets targetIndex
                    // to the actor named by data[0], activating it, or to -1.
                    if (GameView.level == 7) alarm = true;
                    this.attacking = true;
                    this.active = false;
                    if (this.data[0] == -1)
                    {
                        Actor.targetIndex = -1;
                    }
                    else
                    {
                        Actor.targetIndex = 0xff & this.data[0];
                        scratch = GameView.getActor(Actor.targetIndex);
                        scratch.active = true;
                    }
                }
                scratch = null;
                return;
            }
        }
        else if (action == 2)
        {
            // Checkpoint: on contact it resets retries, saves the state and entities, and shows
            // text 33.
            if (touches(playerTank == null ? player : playerTank))
            {
                alive = false;
                GameView.retryCount = 0;
                GameView.saveState(true);
                GameView.backupEntities(true);
                GameView.handleMessage(0, GameView.texts[33], 5);
                return;
            }
        }
        else if (this.counter < 0)
        {
            // Action 0 waits with counter -1 until the player touches it, then takes its round
            // count from data[4].
            if (touches(player))
            {
                this.active = true;
                baseSpeed = this.data[4];
                counter = 0;
                return;
            }
        }
        else
        {
            // Airstrike. Two marker points fall 6 px per update until both pass y 190. At counter
            // 0 they are placed, and at 10 the border flashes and the actor named by data[0] gets
            // a type 13 marker. From 20 to 60, every 10 updates, a type 0 action 1 strike lands
            // within 40 px of the player.
            if (GameView.markerPositions != null)
            {
                if (GameView.markerPositions[1] >= 190 && GameView.markerPositions[3] >= 190)
                {
                    GameView.markerPositions = null;
                }
                else
                {
                    GameView.markerPositions[1] += 6;
                    GameView.markerPositions[3] += 6;
                }
            }
            if (counter == 0)
            {
                if (GameView.markerPositions == null) GameView.markerPositions = new int[4];
                GameView.markerPositions[0] = randomRange(0, 88);
                GameView.markerPositions[1] = -14 + randomRange(0, 30);
                GameView.markerPositions[2] = randomRange(88, 176);
                GameView.markerPositions[3] = -14 + randomRange(0, 30);
            }
            else if (counter == 10)
            {
                GameView.borderColor = 16776960;
                GameView.borderFlash = 8;
                if (this.data[0] != -1)
                {
                    scratch = GameView.getActor(0xff & this.data[0]);
                    scratch.spawnChild(13, 3, 1);
                }
            }
            else if (counter % 10 == 0 && counter < 61)
            {
                scratch = spawnChild(0, 1, 0);
                scratch.posX = player.posX + randomRange(-10240, 10240);
                scratch.posY = player.posY + randomRange(-10240, 10240);
            }
            else if (counter == 95)
            {
                // At 95 another round starts from 20 while baseSpeed counts down, so data[4] 2
                // gives three rounds; counter 0 and 10 occur only in the first.
                alive = baseSpeed-- > 0;
                counter = 19;
            }
            scratch = null;
            counter++;
        }
    }

    /**
     * Sets the alive bit (8) in the level record named by data[dataIndex]; -1 means none.
     */
    private void setRecordAlive(byte dataIndex)
    {
        if (this.data[dataIndex] != -1)
        {
            GameView.sceneData[GameView.actorOffsets[this.data[dataIndex] & 0xff] + 3] |= 8;
        }
    }

    /**
     * True when the record named by data[dataIndex] has its alive bit set. With checkHealth, a
     * loaded actor for it must also still have health. -1 gives false.
     */
    private boolean isRecordAlive(byte dataIndex, boolean checkHealth)
    {
        if (this.data[dataIndex] == -1)
        {
            return false;
        }
        else
        {
            int index = this.data[dataIndex] & 0xff;
            boolean flagged = (GameView.sceneData[GameView.actorOffsets[index] + 3] & 8) != 0;
            boolean stillAlive = true;
            if (GameView.entities[index] != null && GameView.entities[index].health <= 0)
            {
                stillAlive = false;
            }
            return flagged && (!checkHealth || stillAlive);
        }
    }

    /**
     * Returns a pseudo-random value from min to max inclusive, or min when max < min, from a
     * linear congruential step modulo 14348907. Example: randomRange(0, 7) yields 0 to 7, and
     * randomRange(0, 100) < 3 holds for 3 of 101 values.
     */
    public static int randomRange(int min, int max)
    {
        ++max;
        if (max <= min)
        {
            return min;
        }
        rngState = (rngState * 59050L + 177148L) % 14348907L;
        return (int) rngState % (max - min) + min;
    }

    /**
     * Adds aim error. A type 2 non-variant-2 enemy at least 16 px from its aim point first pulls
     * the aim toward itself by a half, then a third, then a sixth of the gap as aimPullsLeft runs
     * 3, 2, 1, with a fixed 2048 spread. After that the spread widens by half of any distance
     * beyond three quarters of attackRange, or shrinks to the distance when that is smaller.
     */
    public final void scatterAim(int spread)
    {
        if (this.team != 1 && 2 == this.type && 2 != this.variant)
        {
            int dist;
            if ((dist = distance(this.aimX, this.aimY)) >= 4096 && this.aimPullsLeft > 0)
            {
                int offsetX = this.posX - this.aimX;
                int offsetY = this.posY - this.aimY;
                int stepX = offsetX * this.aimPullsLeft / 3 >> 1;
                int stepY = offsetY * this.aimPullsLeft / 3 >> 1;
                this.aimX += stepX;
                this.aimY += stepY;
                --this.aimPullsLeft;
                spread = 2048;
            }
            else
            {
                int chaserSpeed = ((Chaser) this).attackRange;
                // The threshold is three quarters of attackRange. Example: attackRange 16384 gives
                // 12288, so at dist 20480 the spread grows by 4096.
                int threshold = (chaserSpeed >> 1) + (chaserSpeed >> 2);
                spread = dist >= threshold ? spread + (dist - threshold >> 1) : (spread > dist ? dist :
                        spread);
            }
        }

        // Each axis is offset by up to spread either way.
        this.aimX += randomRange(-spread, spread);
        this.aimY += randomRange(-spread, spread);
    }

    /**
     * Creates a child of the given type and action near this actor and puts it in the first free
     * slot from sceneActorCount to sceneActorCount + 29. team doubles as a parameter: tile
     * threshold for type 10, child team for type 12 (-2 keeps this team), countdown for 13, and
     * data[2] for 5. When a slot is taken, the entity is returned and the shared scratch is
     * cleared.
     */
    public final Actor spawnChild(int type, int action, int team)
    {
        int register = 1;

        // Fragment actions 8 and 9 reuse the partner cloud, which is already registered, so no new
        // slot is taken.
        if (partner != null && (action == 8 || action == 9))
        {
            register = 0;
            scratch = partner;
        }
        else
        {
            scratch = new Actor();
            scratch.type = type;
            scratch.sprite = GameView.anims[type];
            scratch.sprite.ensureImage();
            scratch.action = action;
            scratch.direction = this.direction;
            scratch.team = this.team;

            if (type == 10 && (action == 8 || action == 9))
            {
                // Eight free fragment records of five ints, used by updateShot and render.
                scratch.fragments = new int[8 * 5];

                for (int p = 0; p < 40; p += 5)
                {
                    scratch.fragments[p + 4] = -1;
                }

                this.partner = scratch;
            }
        }

        int loopFlag = 1;
        if (type == 10)
        {
            scratch.speed = 5120;
            // Player-side shots shake the camera: by 1 for the player's action 0, and by 2 on half
            // of actions 2 and 6. The shake is along x when the player faces right or left, along
            // y otherwise.
            if (this.team == 1)
            {
                if (action == 0 && this == player)
                {
                    if (player.direction != 6 && player.direction != 2)
                    {
                        GameView.cameraShakeY = 0x1;
                    }
                    else
                    {
                        GameView.cameraShakeX = 0x1;
                    }
                }
                else if ((action == 2 || action == 6) && randomRange(0, 100) < 50)
                {
                    if (player.direction != 6 && player.direction != 2)
                    {
                        GameView.cameraShakeY = 0x2;
                    }
                    else
                    {
                        GameView.cameraShakeX = 0x2;
                    }
                }
            }

            // A shooter without a direction derives it from its five-way action, mirrored by
            // flipX, and a gun also writes a nine-way index into the child's facingIndex.
            if (direction == -1)
            {
                if (flipX)
                {
                    this.direction = (byte) (8 - this.action + this.action / 5 * 5);
                }
                else
                {
                    this.direction = (byte) (this.action - this.action / 5 * 5);
                }
                if (this.type == 7)
                {
                    if (flipX)
                    {
                        scratch.facingIndex = (byte) (16 - this.action + this.action / 9 * 9);
                    }
                    else
                    {
                        scratch.facingIndex = (byte) (this.action - this.action / 9 * 9);
                    }
                }
            }
            scratch.direction = this.direction;
            // Offset slot: a gun's 16-way facing, slot 0 for type 4, else the direction.
            int facingSlot = this.type == 7 ? this.facingIndex : this.type == 4 ? 0 : direction;

            scratch.posX = posX + randomRange(-256, 256);
            scratch.posY = posY + randomRange(-256, 256);
            // Actions 0 to 10 start at the muzzle point from shotOffsets[action] and take the
            // row's last value as their real action, and action 3 becomes 3 or 8 at random. Higher
            // actions become 13.
            if (action < 11)
            {
                // A type 3 firing action 5 uses its linked actor's direction halved, since row 5
                // holds four pairs.
                int offsetSlot = this.type == 3 && action == 5 ? this.linkedActor.direction / 2 : facingSlot;
                scratch.posX += shotOffsets[action][offsetSlot * 2] << 8;
                scratch.heightOffset = -(shotOffsets[action][offsetSlot * 2 + 1] << 8);
                scratch.posY -= scratch.heightOffset;
                if (this.type == 4)
                {
                    // Type 4 fires from 20 px left or right at random.
                    scratch.posX += (randomRange(0, 100) > 50 ? 20 : -20) << 8;
                    scratch.heightOffset = 2304;
                }
                else if (action == 10)
                {
                    // Action 10 is aimed and already moving at 40 px per update.
                    scratch.targetX = scratch.aimX = aimX;
                    scratch.targetY = scratch.aimY = aimY;
                    scratch.speed = 10240;
                    scratch.moveToward(aimX, aimY);
                }
                else if (action == 2)
                {
                    scratch.heightOffset += 2304;
                }

                action = shotOffsets[action][shotOffsets[action].length - 1];
                if (action == 3)
                {
                    action += randomRange(0, 99) / 50 * 5;
                }
            }
            else
            {
                action = 13;
                scratch.heightOffset += 5120;
            }

            scratch.heightOffset += 5120;
            scratch.interactTarget = this.interactTarget;
            // For actions 3 and 8 with a target, team becomes the ray's blocking kind. It is 4
            // against an attackable type 1 or a type 2 in actions 30 to 34, which are also aimed
            // 10 px lower; 4 against a pickup unless the tank fires; and 6 otherwise.
            if (this.interactTarget != null && (action == 3 || action == 8))
            {
                if (this.interactTarget.type == 1 && this.interactTarget.isAttackable()
                        || this.interactTarget.type == 2 && this.interactTarget.action >= 30 && this.interactTarget.action
                        <= 34)
                {
                    team = 4;
                    aimY += 2560;
                    scratch.heightOffset -= 2560;
                }
                else if (this.interactTarget.type == 5 && this != playerTank)
                {
                    team = 4;
                }
                else
                {
                    team = 6;
                }
            }

            if (this.type == 4)
            {
                // Type 4 uses kind 6 against a target that is not attackable, and 4 otherwise.
                team = this.interactTarget != null && !this.interactTarget.isAttackable() ? 6 : 4;
            }
            else if (action != 3 && action != 8)
            {
                if (action == 14)
                {
                    // Action 14 pushes the aim point 63 px further along the line from the
                    // shooter.
                    int aimDist;
                    if ((aimDist = scratch.distance(aimX, aimY)) > 0)
                    {
                        aimX += (aimX - posX) * 0x3f00 / aimDist;
                        aimY += (aimY - posY) * 0x3f00 / aimDist;
                    }
                }
                else if (action == 15)
                {
                    // Action 15 becomes a lobbed shot, 15 to 22 by direction, at 10 px per update
                    // and not held at its end; player shots use kind 5, others kind 6.
                    action += direction;
                    scratch.speed = 2560;
                    loopFlag = 0;
                    scratch.heightOffset += 5120;
                    if (this.type == 1)
                    {
                        team = 5;
                    }
                    else
                    {
                        team = 6;
                    }
                }
                else if (action == 25)
                {
                    // Action 25, like the 3 and 8 shots below, adds the direction in five-way
                    // form, mirroring directions 5 to 7 with flipX.
                    if (direction <= 4)
                    {
                        action += direction;
                    }
                    else
                    {
                        action += 8 - direction;
                        scratch.flipX = true;
                        scratch.direction = scratch.facing = -1;
                    }
                }
            }
            else if (direction <= 4)
            {
                action += direction;
            }
            else
            {
                action += 8 - direction;
                scratch.flipX = true;
                scratch.direction = scratch.facing = -1;
            }
            scratch.action = action;
            // The ray cuts the aim at the first tile of the blocking kind; type 3 lobbed shots
            // skip it.
            if (this.type != 3 || scratch.action < 15)
            {
                scratch.castRay(aimX, aimY, team, true);
            }
            // stop the shot at the nearest actor on its way
            if (this.type == 7 || action >= 15 && action <= 22 && this.team == 1)
            {
                int nearest = 1000000;
                int hitX = 0;
                int hitY = 0;
                // For each live candidate whose hitbox meets the box spanned by the shot and its
                // aim, the entry point on the near x or y edge is found from cross products. The
                // nearest entry, by squared pixel distance, replaces the aim.
                for (int e = GameView.layerStarts[this.team == 1 ? 2 : 1]; e < GameView.layerStarts[5]; e++)
                {
                    Actor other;
                    if ((other = GameView.drawList[e]).health > 0 && (other.type != 5 || !other.idle && other.action != 22))
                    {
                        short[] ray = new short[4];
                        // sideX and sideY pick the hitbox edges facing the shot. ray is a pixel
                        // box from the shot to its aim, with only its far sides set.
                        int sideX = scratch.posX < scratch.aimX ? 0 : 2;
                        int sideY = scratch.posY < scratch.aimY ? 1 : 3;
                        ray[2 - sideX] = (short) (scratch.aimX - scratch.posX >> 8);
                        ray[4 - sideY] = (short) (scratch.aimY - scratch.posY >> 8);
                        if (other.intersects(scratch.posX, scratch.posY, ray))
                        {
                            int edgeX = (other.posX - scratch.posX >> 8) + other.hitbox[sideX];
                            int edgeY = (other.posY - scratch.posY >> 8) + other.hitbox[sideY];
                            int crossX = edgeX * ray[4 - sideY];
                            int crossY = edgeY * ray[2 - sideX];
                            // A vertical or horizontal ray enters along one axis only. Otherwise
                            // the cross products tell whether it enters through the near x edge or
                            // the near y edge, and a ray passing outside both is skipped.
                            if (ray[4 - sideY] == 0)
                            {
                                edgeY = 0;
                            }
                            else if (ray[2 - sideX] == 0)
                            {
                                edgeX = 0;
                            }
                            else if ((crossX - crossY) * (crossY - (edgeX + other.hitbox[2 - sideX] - other.hitbox[sideX]) * ray[4 - sideY]) >= 0)
                            {
                                edgeX = crossY / ray[4 - sideY];
                            }
                            else
                            {
                                if ((crossX - crossY) * ((edgeY + other.hitbox[4 - sideY] - other.hitbox[sideY]) * ray[2 - sideX] - crossX) < 0)
                                {
                                    continue;
                                }
                                edgeY = crossX / ray[2 - sideX];
                            }
                            if (edgeX * edgeX + edgeY * edgeY < nearest)
                            {
                                nearest = edgeX * edgeX + edgeY * edgeY;
                                // The hit point goes back to fixed point, nudged 1 px along the
                                // shot's direction.
                                hitX = (edgeX + 1 - sideX << 8) + scratch.posX;
                                hitY = (edgeY + 2 - sideY << 8) + scratch.posY;
                            }
                        }
                    }
                }
                if (nearest < 1000000)
                {
                    scratch.aimX = hitX;
                    scratch.aimY = hitY;
                }
            }
            // A shot whose shooter cannot be seen, or fired with worldActive off, flies straight
            // ahead along dirSteps (64 px on a straight direction) instead of to its aim.
            scratch.canSee = canSee && GameView.worldActive;
            if (scratch.canSee)
            {
                scratch.targetX = scratch.aimX;
                scratch.targetY = scratch.aimY;
            }
            else
            {
                scratch.targetX = scratch.posX - (dirSteps[direction * 2] << 13);
                scratch.targetY = scratch.posY - (dirSteps[direction * 2 + 1] << 13);
            }
            // The shooter is stored so findTarget never picks it.
            scratch.target = this;
            if (this.type == 3 && scratch.action >= 15 && scratch.action <= 22)
            {
                // A type 3's lobbed shot lands within 5 px of the player. Its speed is a sixteenth
                // of the distance, so the flight takes 16 updates, matching jumpArc.
                scratch.targetX = player.posX + randomRange(-1280, 1280);
                scratch.targetY = player.posY + randomRange(-1280, 1280);
                action = 15;
                scratch.variant = 1;
                scratch.speed = scratch.distance(scratch.targetX, scratch.targetY) >> 4;
            }
        }
        else if (type == 11)
        {
            // Type 11 appears at this actor's target point.
            scratch.posX = this.targetX;
            scratch.posY = this.targetY;
        }
        else if (type == 0)
        {
            // A type 0 child is held at its last frame only for a type 2 firing action 3.
            if (action == 3 && this.type == 2)
            {
                loopFlag = 1;
            }
            else
            {
                loopFlag = 0;
            }
            scratch.posX = this.posX;
            scratch.posY = this.posY;
        }
        else if (type == 9)
        {
            int throwSlot;
            // Grenades start at throwOffsets for directions 0 to 4, mirrored in x for 5 to 7,
            // lifted by the pair's height.
            if (this.direction < 5)
            {
                throwSlot = this.direction;
                scratch.posX = this.posX + (throwOffsets[throwSlot << 1] << 8);
            }
            else
            {
                throwSlot = 8 - this.direction;
                scratch.posX = this.posX - (throwOffsets[throwSlot << 1] << 8);
            }
            scratch.heightOffset = throwOffsets[(throwSlot << 1) + 1] << 8;
            scratch.posY = this.posY;
            scratch.homeX = scratch.posX;
            scratch.homeY = scratch.baseY = posY;
            scratch.targetX = this.aimX;
            scratch.targetY = this.aimY;
            // A type 2 throwing within 32 px aims 32 px further along each axis its direction
            // points.
            if (2 == this.type && distance(this.aimX, this.aimY) <= 8192)
            {
                int dx = 0;
                int dy = 0;
                if (1 != this.direction && 2 != this.direction && 3 != this.direction)
                {
                    if (5 == this.direction || 6 == this.direction || 7 == this.direction)
                    {
                        dx--;
                    }
                }
                else
                {
                    dx++;
                }

                if (3 != this.direction && 4 != this.direction && 5 != this.direction)
                {
                    if (7 == this.direction || 0 == this.direction || 1 == this.direction)
                    {
                        dy--;
                    }
                }
                else
                {
                    dy++;
                }

                scratch.targetX += dx * 8192;
                scratch.targetY += dy * 8192;
            }

            int distX;
            if ((distX = scratch.targetX - scratch.posX) < 0) distX = -distX;
            int distY;
            if ((distY = scratch.targetY - posY) < 0) distY = -distY;
            // Speed is a twelfth of the x plus y distance, so the flight takes at most about 12
            // updates.
            scratch.speed = (distX + distY) / 12;
            // Parabola constants for updateGrenade: startX is the start height, startY the flight
            // distance D, endX is D - startX, and endY is D squared.
            scratch.startX = scratch.heightOffset;
            scratch.startY = scratch.distance(scratch.targetX, scratch.targetY);
            scratch.endX = scratch.startY - scratch.startX;
            scratch.endY = scratch.startY * scratch.startY;
            // The grenade starts at its lifted height, and heightOffset is negated to fit
            // updateGrenade's formula.
            scratch.posY += scratch.heightOffset;
            scratch.heightOffset *= -1;
            scratch.interactTarget = interactTarget;
        }
        else if (type == 12)
        {
            // A blast plays sound 8 and appears at a type 3's aim, at a shot's target point, or at
            // this actor's position. target records the cause for updateBlast's damage.
            GameView.playSound(8);
            if (team != -2)
            {
                scratch.team = team;
            }
            if (this.type == 3)
            {
                scratch.posX = this.aimX;
                scratch.posY = this.aimY;
            }
            else if (this.type == 10)
            {
                scratch.posX = this.targetX;
                scratch.posY = this.targetY;
            }
            else
            {
                scratch.posX = this.posX;
                scratch.posY = this.posY;
            }
            scratch.target = this;
        }
        else if (type == 13)
        {
            loopFlag = 1;
            scratch.target = this;
            // The marker's countdown comes from the team argument.
            scratch.counter = team;
        }
        else if (type == 5)
        {
            scratch.posX = this.posX;
            scratch.posY = this.posY;
            // A dropped pickup's data[2] is its unit count.
            scratch.data = new byte[]{0, 0, (byte) team, 0};
        }
        else if (scratch.type == 24)
        {
            scratch.canSee = false;
        }

        // Flag 0x40 forces the mode even when unchanged, and loopFlag holds the last frame.
        scratch.setMode(action, loopFlag | 0x40);
        if (type == 10 && action == 14)
        {
            // Each new fragment's target is kept within 35 px on each axis of the previous
            // fragment's target, so the cloud grows as a chain.
            if (scratch.lastFragment != -1)
            {
                int driftX = scratch.targetX - scratch.fragments[scratch.lastFragment + 2];
                int driftY = scratch.targetY - scratch.fragments[scratch.lastFragment + 3];
                if (driftX >= 8960 || driftX <= -8960)
                {
                    if (driftX > 0)
                    {
                        scratch.targetX = scratch.fragments[scratch.lastFragment + 2]
                                + 8960;
                    }
                    else
                    {
                        scratch.targetX = scratch.fragments[scratch.lastFragment + 2]
                                - 8960;
                    }
                }
                if (driftY >= 8960 || driftY <= -8960)
                {
                    if (driftY > 0)
                    {
                        scratch.targetY = scratch.fragments[scratch.lastFragment + 3]
                                + 8960;
                    }
                    else
                    {
                        scratch.targetY = scratch.fragments[scratch.lastFragment + 3]
                                - 8960;
                    }
                }
            }
            // A fragment goes into the first free even record. The record after it gets the same
            // fragment one speed step ahead, at the next step.
            for (int p = 0; p < 40; p += 10)
            {
                if (scratch.fragments[p + 4] == -1)
                {
                    scratch.fragments[p] = scratch.posX;
                    scratch.fragments[p + 1] = scratch.posY;
                    scratch.fragments[p + 2] = scratch.targetX;
                    scratch.fragments[p + 3] = scratch.targetY;
                    scratch.fragments[p + 4] = scratch.step;
                    scratch.speed = 2304;
                    scratch.moveToward(scratch.targetX, scratch.targetY);
                    scratch.fragments[p + 5] = scratch.posX + scratch.velocityX;
                    scratch.fragments[p + 6] = scratch.posY + scratch.velocityY;
                    scratch.fragments[p + 7] = scratch.targetX;
                    scratch.fragments[p + 8] = scratch.targetY;
                    scratch.fragments[p + 9] = scratch.step + 1;
                    scratch.lastFragment = p;
                    break;
                }
            }
        }
        int s;
        // Free slots are sought only in the 30 entries after sceneActorCount. A child that gets a
        // slot owns it until release.
        for (s = GameView.sceneActorCount; register != 0 && s < GameView.sceneActorCount + 30; s++)
        {
            if (GameView.entities[s] == null)
            {
                scratch.slot = s;
                GameView.entities[s] = scratch;
                break;
            }
        }
        if (register != 0 && s < GameView.entities.length)
        {
            scratch = null;
            return GameView.entities[s];
        }
        return scratch;
    }

    /**
     * Moves the camera toward the midpoint of the player, raised 18 px, and cameraActor, placing
     * that midpoint at the view's centre. Line triggers may have left cameraBounds; nonzero
     * entries are limits, applied once and then cleared. snap jumps there and marks the map for
     * redraw, otherwise cameraStep eases toward it. The result is kept within the map and
     * cameraMaxX, cameraMaxY are updated.
     */
    public static void updateCameraFocus(boolean snap)
    {
        int focusX = player.posX + cameraActor.posX - 45056 >> 1;
        int focusY = player.posY - 4608 + cameraActor.posY - 40960 >> 1;
        if (GameView.worldActive && cameraBounds != null)
        {
            if (cameraBounds[0] > 0 && focusX < cameraBounds[0])
            {
                focusX = cameraBounds[0];
            }

            if (cameraBounds[1] > 0 && focusY < cameraBounds[1])
            {
                focusY = cameraBounds[1];
            }

            if (cameraBounds[2] > 0 && focusX + 45056 > cameraBounds[2])
            {
                focusX = cameraBounds[2] - 45056;
            }

            if (cameraBounds[3] > 0 && focusY + 40960 > cameraBounds[3])
            {
                focusY = cameraBounds[3] - 40960;
            }
            cameraBounds = null;
        }

        if (snap)
        {
            cameraX = focusX;
            cameraY = focusY;
            GameView.mapDirty = true;
        }
        else
        {
            cameraX += cameraStep(focusX - cameraX);
            cameraY += cameraStep(focusY - cameraY);
        }

        cameraX = clamp(cameraX, 0, GameView.mapLimitX - 45056);
        cameraY = clamp(cameraY, 0, GameView.mapLimitY - 40960);
        cameraMaxX = cameraX + 45056;
        cameraMaxY = cameraY + 40960;
    }

    /**
     * Returns a whole-pixel camera step with the sign of delta: 5 px from 20 px away, a quarter
     * plus 1 px from 5 px, 1 px from 1 px, and 0 below 1 px. Example: 3000 gives 750 + 256 = 1006,
     * rounded down to 768, which is 3 px.
     */
    private static int cameraStep(int delta)
    {
        int sign;
        if (delta > 0)
        {
            sign = 1;
        }
        else if (delta == 0)
        {
            sign = 0;
        }
        else
        {
            sign = -1;
        }

        delta *= sign;
        if (delta >= 5120)
        {
            delta = 1280;
        }
        else if (delta >= 1280)
        {
            delta = delta / 4 + 256;
        }
        else if (delta > 256)
        {
            delta = 256;
        }

        delta = delta >> 8 << 8;
        return delta * sign;
    }

    // draws the pointer towards the current target at the screen edge
    public static void drawTargetPointer()
    {
        byte savedFacing = player.facing;
        int tx = GameView.entities[targetIndex].posX;
        int ty = GameView.entities[targetIndex].posY;

        // A four-way lookAt, halved to 0 to 3, picks the view edge the target lies toward.
        player.lookAt(tx, ty, false);
        player.facing >>= 1;
        int edge = screenBox[(player.facing + 1) % 4] << 8;

        long diffX = tx - player.posX;
        long diffY = ty - player.posY;
        long drawX, drawY;

        // For the top or bottom edge, x is where the line from the player to the target meets that
        // edge, in view coordinates and kept within the view; for the side edges, y is found the
        // same way.
        if (player.facing % 2 == 0)
        {
            drawX = clamp(diffY == 0L ? player.posX : (int) (player.posX - cameraX + diffX * (cameraY + edge - player.posY) / diffY), 0, 45056);
            drawY = edge;
        }
        else
        {
            drawY = clamp(diffX == 0L ? player.posY : (int) (player.posY - cameraY + diffY * (cameraX + edge - player.posX) / diffX), 0, 40960);
            drawX = edge;
        }
        // An eight-way lookAt then picks the arrow frame, the view's 18 px top offset is added,
        // and facing is restored afterwards.
        player.lookAt(tx, ty, true);
        GameView.anims[13].drawFrame(0 + player.facing, (int) (drawX >> 8), (int) (drawY >> 8) + 18, false, false);
        player.facing = savedFacing;
    }

    /**
     * For types 1 and 2 in action group 10 to 14, spawns a shot every fifth frame while the
     * animation is at step 1.
     */
    public final void checkTrigger()
    {
        if (this.step == 1 && (this.type == 1 && this.action / 5 == 2
                || this.type == 2 && this.action / 5 == 2) && GameView.frameCounter % 5 == 0)
            spawnChild(10, 0, 6);
    }

    /**
     * Draws a w by h bar at the actor's view position minus (x, y), only when its top lies between
     * 18 and 176 px. The filled part is health * (w - 2) / maxHealth. Example: health 20 of 40
     * with w 22 fills 10 px.
     */
    public final void drawHealthBar(int w, int h, int x, int y)
    {
        int barX = (posX - cameraX >> 8) - x;
        int barY = (posY - cameraY >> 8) - y;
        if (barY > 18 && barY < 176)
        {
            GameView.setClipRect(GameView.graphics, barX, barY, w, h);
            GameView.graphics.setColor(2381568);
            GameView.graphics.fillRect(barX, barY, w, h);
            GameView.graphics.setColor(0);
            GameView.graphics.drawRect(barX, barY, w, h);
            GameView.graphics.setColor(5755904);
            GameView.graphics.fillRect(barX + 1, barY + 1, health * (w - 2) / maxHealth, h - 2);
        }
    }

    /**
     * Draws the actor relative to (x, y) with an 18 px top offset, then advances its animation
     * unless paused. A fragment cloud instead draws each live record and ages it by 2 steps per
     * frame. Tracer shots 3 to 12 draw their lines at step 1.
     */
    public void render(int x, int y)
    {
        if (idle) return;

        if (this.type == 10 && this.action == 14)
        {
            for (int i = 0; i < 40; i += 5)
            {
                if (this.fragments[i + 4] != -1)
                {
                    this.posX = this.fragments[i];
                    this.posY = this.fragments[i + 1];
                    this.step = this.fragments[i + 4];
                    this.frame = 0xff & this.sprite.sequences[this.action][this.step * 2];
                    this.sprite.drawFrame(this.frame, (this.posX - x >> 8), (this.posY - y >> 8) + 18, false,
                            false);
                    this.fragments[i + 4] += 2;
                    if (this.fragments[i + 4] >= 7)
                    {
                        this.fragments[i + 4] = -1;
                    }
                }
            }
        }
        else
        {
            sprite.drawFrame(frame, (posX >> 8) - (x >> 8), (posY >> 8) - (y >> 8) + 18, flipX, flipY);
            if (!GameView.paused)
            {
                advanceFrame();
            }
        }

        if (this.type != 10 || this.action < 3 || this.action > 12 || GameView.paused || 1
                != this.step)
            return;

        // Three parallel lines are drawn. The middle one is in the team colour. The outer two,
        // drawn only for the player's shots, lie 1 px to each side across the player's direction.
        for (int i = 0; i < 3; i++)
        {
            int px1 = 0;
            int py1 = 0;
            if (i == 1)
            {
                GameView.graphics.setColor(team == 1 ? 16777215 : 16721960);
            }
            else
            {
                if (target != player)
                {
                    continue;
                }
                px1 = tracerOffsets[(player.direction % 4) * 4 + i];
                py1 = tracerOffsets[(player.direction % 4) * 4 + i + 1];
                if (player.direction >= 4)
                {
                    px1 = -px1;
                    py1 = -py1;
                }
                GameView.graphics.setColor(13675623);
            }
            GameView.setClipRect(GameView.graphics, 0, 18, 176, 160);
            GameView.graphics.drawLine((this.startX - cameraX >> 8) + px1, (this.startY - cameraY >> 8) + py1 + 18, (int) (this.endX - cameraX >> 8) + px1, (int) (this.endY - cameraY >> 8) + py1 + 18);
        }
    }

    /**
     * Picks the directional form of an action and applies it. Some actors are locked: type 2 from
     * action 45, type 1 at action 59, and either while on sprite 15 for any positive action.
     * facing becomes direction first, and negative actions do nothing.
     */
    public final void setMode(int newAction, int flag)
    {
        if (type == 2 && (action >= 0x2d || sprite == GameView.anims[15] && newAction > 0) ||
                type == 1 && (action == 0x3b || sprite == GameView.anims[15] && newAction > 0))
        {
            return;
        }
        if (newAction >= 0)
        {
            if (this.facing >= 0)
            {
                this.direction = facing;
            }
            if (type != 2 && type != 1 || sprite != GameView.anims[0xf])
            {
                // Guns add their facing index 0 to 8, and mirror 9 to 15 with flipX. Example:
                // facingIndex 12 adds 4 and flips.
                if (type == 7)
                {
                    if (this.facingDir >= 0)
                    {
                        this.facingIndex = this.facingDir;
                    }

                    if (this.facingIndex >= 0 && this.facingIndex < 16)
                    {
                        this.flipY = false;
                        this.flipX = false;
                        if (this.facingIndex > 8)
                        {
                            newAction += 16 - this.facingIndex;
                            this.flipX = true;
                        }
                        else
                        {
                            newAction += this.facingIndex;
                        }
                    }
                }
                else if (this.direction >= 0 && this.direction < 8)
                {
                    this.flipY = false;
                    this.flipX = false;
                    // In the five-way range, the action's group of five takes direction 0 to 4,
                    // and directions 5 to 7 are mirrored. Example: action 10 with direction 6
                    // becomes 12, flipped.
                    if (newAction <= animRanges[type * 2])
                    {
                        int base = newAction / 5 * 5;
                        if (this.direction > 4)
                        {
                            newAction = base + (8 - this.direction);
                            this.flipX = true;
                        }
                        else
                        {
                            newAction = base + this.direction;
                        }
                    }
                    else if (newAction <= animRanges[type * 2 + 1])
                    {
                        // In the three-way range the action snaps to the start of its group of
                        // three and adds direction >> 1, while directions 5 to 7 take the middle
                        // entry flipped. Example for type 1: action 52 with direction 2 becomes
                        // 51.
                        newAction = animRanges[type * 2] + (newAction
                                - animRanges[type * 2] - 1) / 3 * 3 + 1;
                        if (this.direction > 4)
                        {
                            ++newAction;
                            this.flipX = true;
                        }
                        else
                        {
                            newAction += this.direction >> 1;
                        }
                    }
                }
            }

            // The action is applied only on a change, a nonzero flag or a frozen animation, so
            // repeated calls do not restart it.
            if (newAction != action || flag != 0 || frameTick == -1)
                applyMode(newAction, flag);
        }
    }

    /**
     * Starts newAction. Flag bit 1 holds the last step instead of wrapping, bit 2 freezes on the
     * first shown step, and bit 4 starts at the last step. animEnded is reset, the step's frame
     * and duration are loaded and the hitboxes refreshed.
     */
    private void applyMode(int newAction, int flag)
    {
        this.frameTick = (flag & 2) != 0 ? -1 : 0;
        this.looping = (flag & 1) != 0;
        this.animEnded = false;
        this.action = newAction;
        this.step = 0;
        if ((flag & 4) != 0)
        {
            this.step = sprite.sequences[this.action].length / 2 - 1;
        }

        this.frame = 0xff & this.sprite.sequences[this.action][this.step * 2];
        this.frameDuration = this.sprite.sequences[this.action][this.step * 2 + 1];
        updateHitboxes();
    }

    /**
     * Counts ticks of the current step and moves to the next step after frameDuration of them.
     * Past the last step, looping holds the last step and non-looping wraps to 0, and either way
     * animEnded is raised. It only drops at the next step change, so a held animation keeps
     * reporting its end.
     */
    public final void advanceFrame()
    {
        if (this.sprite == null || this.sprite.sequences == null)
        {
            return;
        }

        if (this.frameTick >= 0 && this.frame != -1)
        {
            this.frameTick++;
            if (this.frameTick < this.frameDuration)
            {
                return;
            }

            this.animEnded = false;
            this.step++;
            if (this.step >= this.sprite.sequences[this.action].length / 2)
            {
                if (this.looping)
                {
                    this.step--;
                }
                else
                {
                    this.step = 0;
                }
                this.animEnded = true;
            }

            this.frame = 0xff & this.sprite.sequences[this.action][this.step * 2];
            this.frameDuration = this.sprite.sequences[this.action][this.step * 2 + 1];
            this.frameTick = 0;
            updateHitboxes();
        }
    }

    // recomputes both hitboxes from the current frame
    private void updateHitboxes()
    {
        // frameBoxes holds eight values per frame, the main box and then the alternate one, each
        // as left, top, right, bottom. The alternate box is doubled, or quadrupled for type 2
        // variant 1. flipX mirrors a box by swapping and negating left and right. Example: left -4
        // and right 10 become -10 and 4.
        if (frame < 0 || sprite.frameBoxes == null)
            return;
        if (hitbox == null)
            hitbox = new short[4];
        if (hitboxAlt == null)
            hitboxAlt = new short[4];
        int shift = 1;
        if (type == 2 && variant == 1)
            shift = 2;
        hitbox[1] = sprite.frameBoxes[(frame << 3) + 1];
        hitbox[3] = sprite.frameBoxes[(frame << 3) + 3];
        hitboxAlt[1] = (short) (sprite.frameBoxes[(frame << 3) + 1 + 4] << shift);
        hitboxAlt[3] = (short) (sprite.frameBoxes[(frame << 3) + 3 + 4] << shift);
        if (flipX)
        {
            hitbox[0] = (short) -sprite.frameBoxes[(frame << 3) + 2];
            hitbox[2] = (short) -sprite.frameBoxes[(frame << 3) + 0];
            hitboxAlt[0] = (short) (-sprite.frameBoxes[(frame << 3) + 2 + 4] << shift);
            hitboxAlt[2] = (short) (-sprite.frameBoxes[(frame << 3) + 0 + 4] << shift);
        }
        else
        {
            hitbox[0] = sprite.frameBoxes[(frame << 3) + 0];
            hitbox[2] = sprite.frameBoxes[(frame << 3) + 2];
            hitboxAlt[0] = (short) (sprite.frameBoxes[(frame << 3) + 0 + 4] << shift);
            hitboxAlt[2] = (short) (sprite.frameBoxes[(frame << 3) + 2 + 4] << shift);
        }
    }

    /**
     * Approximate Euclidean distance: the larger axis plus the smaller one squared, times 110/256,
     * over the larger, using long arithmetic. Example: 768 and 1024 give 1024 + 247 = 1271,
     * against 1280 exact.
     */
    public final int distance(int x, int y)
    {
        int diffX = x - posX;
        int diffY = y - posY;
        if (diffX < 0) diffX = -diffX;
        if (diffY < 0) diffY = -diffY;
        if (diffY >= diffX)
        {
            if (diffY == 0) return 0;
            return diffY + (int) ((long) diffX * diffX * 110 / diffY >> 8);
        }
        if (diffX == 0) return 0;
        return diffX + (int) ((long) diffY * diffY * 110 / diffX >> 8);
    }

    /**
     * Sets facing toward (x, y); guns also get facingDir. ratioX is 128 * dy / dx and ratioY is
     * 128 * dx / dy. With eightWay there are 8 directions split at 309 (128 * tan 67.5 degrees);
     * without it, 4 directions split at 128. A point equal to the position leaves facing
     * unchanged.
     */
    public final void lookAt(int x, int y, boolean eightWay)
    {
        int diffX = x - posX;
        int diffY = y - posY;
        int ratioX = diffX == 0 ? 0 : (diffY << 7) / diffX;
        int ratioY = diffY == 0 ? 0 : (diffX << 7) / diffY;

        if (diffX == 0 && diffY == 0)
        {
            return;
        }
        if (type == 7)
        {
            // 16 facing directions for guns
            if (diffX != 0 && ratioX <= 643 && ratioX >= -643)
            {
                if (diffY != 0 && ratioY <= 643 && ratioY >= -643)
                {
                    if (ratioX > 191)
                    {
                        // The 643 and 191 splits lie near 128 * tan 78.75 and 128 * tan 56.25
                        // degrees, giving 16 sectors of 22.5 degrees.
                        facingDir = diffX > 0 ? 7 : 15;
                    }
                    else if (ratioX < -191)
                    {
                        facingDir = diffX > 0 ? 1 : 9;
                    }
                    else if (ratioY > 191)
                    {
                        facingDir = diffY > 0 ? 5 : 13;
                    }
                    else if (ratioY < -191)
                    {
                        facingDir = diffY > 0 ? 11 : 3;
                    }
                    else
                    {
                        facingDir = diffX > 0 ? (diffY > 0 ? 6 : 2) : (diffY > 0 ? 10 : 14);
                    }
                }
                else
                {
                    facingDir = diffX > 0 ? 4 : 12;
                }
            }
            else
            {
                facingDir = diffY > 0 ? 8 : 0;
            }
            // keep the current facing when the angle lies close to a sector border
            if (diffX > 0 && (ratioX > 602 && ratioX < 691 && (facingIndex == 7 || facingIndex == 8)
                    || ratioX > 186 && ratioX < 197 && (facingIndex == 6 || facingIndex == 7)
                    || ratioY > 186 && ratioY < 197 && (facingIndex == 5 || facingIndex == 6)
                    || ratioY > 602 && ratioY < 691 && (facingIndex == 4 || facingIndex == 5)
                    || ratioY < -602 && ratioY > -691 && (facingIndex == 3 || facingIndex == 4)
                    || ratioY < -186 && ratioY > -197 && (facingIndex == 2 || facingIndex == 3)
                    || ratioX < -186 && ratioX > -197 && (facingIndex == 1 || facingIndex == 2)
                    || ratioX < -602 && ratioX > -691 && (facingIndex == 0 || facingIndex == 1))
                    || diffX < 0 && (ratioX > 602 && ratioX < 691 && (facingIndex == 15 || facingIndex == 0)
                    || ratioX > 186 && ratioX < 197 && (facingIndex == 14 || facingIndex == 15)
                    || ratioY > 186 && ratioY < 197 && (facingIndex == 13 || facingIndex == 14)
                    || ratioY > 602 && ratioY < 691 && (facingIndex == 12 || facingIndex == 13)
                    || ratioY < -602 && ratioY > -691 && (facingIndex == 11 || facingIndex == 12)
                    || ratioY < -186 && ratioY > -197 && (facingIndex == 10 || facingIndex == 11)
                    || ratioX < -186 && ratioX > -197 && (facingIndex == 9 || facingIndex == 10)
                    || ratioX < -602 && ratioX > -691 && (facingIndex == 8 || facingIndex == 9)))
            {
                facingDir = facingIndex;
            }
        }
        if (eightWay)    // one of 8 directions
        {
            if (diffX != 0 && ratioX <= 309 && ratioX >= -309)
            {
                if (diffY != 0 && ratioY <= 309 && ratioY >= -309)
                {
                    if (diffX > 0)
                    {
                        this.facing = diffY > 0 ? (byte) 3 : (byte) 1;
                        return;
                    }
                    this.facing = diffY > 0 ? (byte) 5 : (byte) 7;
                    return;
                }
                this.facing = diffX > 0 ? (byte) 2 : (byte) 6;
                return;
            }
            this.facing = diffY > 0 ? (byte) 4 : (byte) 0;
            return;
        }
        // one of 4 directions
        if (diffX != 0 && ratioX <= 128 && ratioX >= -128)
        {
            this.facing = diffX > 0 ? (byte) 2 : (byte) 6;
            return;
        }
        this.facing = diffY > 0 ? (byte) 4 : (byte) 0;
    }

    /**
     * On even counter values, pulls facing to one step from direction, toward where it pointed; a
     * reversal keeps the half turn. counter advances on every call.
     */
    public final void turn()
    {
        int diff;
        if ((diff = (this.facing + 8 - this.direction) % 8) != 0 && this.counter % 2 == 0)
        {
            facing = (byte) ((this.direction + 8 + (diff == 4 ? 4 : (diff < 4 ? 1 : -1))) % 8);
        }
        counter++;
    }

    /**
     * Sets velocity toward (x, y) at speed, and returns true when the rest fits in one step, in
     * which case velocity is exactly the gap. Example: speed 512 with the point 2048 to the right
     * gives velocityX 512 and false. Actors other than the player also face the point, offset by
     * their old velocity.
     */
    public final boolean moveToward(int x, int y)
    {
        int diffY = y - posY;
        int diffX = x - posX;
        int dist = this.distance(x, y);
        boolean arrived = false;
        if (dist == 0)
        {
            velocityY = 0;
            velocityX = 0;
            return true;
        }
        if (player != this)
        {
            lookAt(x - this.velocityX, y - this.velocityY, true);
        }

        if (dist <= speed)
        {
            velocityX = diffX;
            velocityY = diffY;
            arrived = true;
        }
        else
        {
            velocityX = diffX * speed / dist;
            velocityY = diffY * speed / dist;
        }

        return arrived;
    }

    /**
     * Walks 4 px (1024) steps from this actor toward (x, y), or from (x, y) back toward it when
     * moving is false. It stops at the first map tile whose kind is at least blockKind, except that
     * for 4 and 5 a tile within the last 8 steps (32 px) does not stop it. aimX/aimY become the
     * stop point, or (x, y) when nothing blocks. At distance 0 the aim is left unchanged.
     */
    public final boolean castRay(int x, int y, int blockKind, boolean moving)
    {
        int px = moving ? posX : x;
        int py = moving ? posY : y;
        int dist = distance(x, y);
        if (0 == dist)
        {
            return false;
        }
        int deltaX = (moving ? x - posX : posX - x) * 1024 / dist;
        int deltaY = (moving ? y - posY : posY - y) * 1024 / dist;
        // Only whole 4 px steps are tested, so the final part shorter than a step is never
        // checked.
        int len = dist / 1024;
        for (int i = 0; i < len; i++)
        {
            px += deltaX;
            py += deltaY;

            if (GameView.getTileType(px >> 12, py >> 12) >= blockKind &&
                    (blockKind != 4 && blockKind != 5 || len - i >= 8))
            {
                aimX = px;
                aimY = py;
                return true;
            }
        }
        aimX = x;
        aimY = y;
        return false;
    }

    /**
     * Contact test. Type 21 uses its hitboxTable box for its direction class against types 1 and
     * 2, and against a type 3 with a linked actor overlaps its box with the other's. Other actors
     * test the small hitOffsets box at a type 1 or 2's position, and everything else uses touches.
     */
    public final boolean canReach(Actor other)
    {
        if (other == null)
        {
            return false;
        }

        if (other.type == 2 || other.type == 1)
        {
            if (type == 21)
            {
                // Directions 1, 3, 5 and 7 use box 1, directions 0 and 4 box 0, and 2 and 6 box 2.
                int dir = (direction == 3 || direction == 7) ? 1 : (direction % 4);
                return other.intersects(posX, posY, hitboxTable[dir]);
            }
            else
            {
                return intersects(other.posX, other.posY, hitOffsets);
            }
        }
        else if (other.type == 3 && type == 21 && other.linkedActor != null)
        {
            int dirA, dirB;
            dirA = (direction == 3 || direction == 7) ? 1 : (direction % 4);
            dirB = (other.linkedActor.direction == 3 || other.linkedActor.direction
                    == 7) ? 1 : (other.linkedActor.direction % 4);
            short[] boxA = hitboxTable[dirA];
            short[] boxB = hitboxTable[dirB];
            int ownX = posX >> 8;
            int ownY = posY >> 8;
            int otherX = other.posX >> 8;
            int otherY = other.posY >> 8;
            int left = boxA[0] + ownX;
            int top = boxA[1] + ownY;
            int right = boxA[2] + ownX;
            int bottom = boxA[3] + ownY;
            if (left < boxB[0] + otherX) left = boxB[0] + otherX;
            if (top < boxB[1] + otherY) top = boxB[1] + otherY;
            if (right > boxB[2] + otherX) right = boxB[2] + otherX;
            if (bottom > boxB[3] + otherY) bottom = boxB[3] + otherY;
            return left <= right && top <= bottom;
        }
        else
        {
            return touches(other);
        }
    }

    /**
     * True when this hitbox meets other's alternate box; a null actor or missing box gives false.
     */
    public final boolean touchesAlt(Actor other)
    {
        if (other == null)
        {
            return false;
        }
        return intersects(other.posX, other.posY, other.hitboxAlt);
    }

    public final boolean touches(Actor other)
    {
        // Same test against other's main hitbox.
        return other == null ? false : this.intersects(other.posX, other.posY, other.hitbox);
    }

    /**
     * Boxes are in pixels relative to each position, and touching edges count. A box whose left
     * equals its right counts as empty. Example: this box -6..6 and another box -4..4 located 10
     * px to the right overlap, because 10 - 4 <= 6.
     */
    public final boolean intersects(int otherX, int otherY, short[] otherBox)
    {
        if (otherBox == null || this.hitbox == null)
        {
            return false;
        }
        else if (otherBox[0] == otherBox[2])
        {
            return false;
        }
        else
        {
            int offsetX = otherX - this.posX >> 8;
            int offsetY = otherY - this.posY >> 8;
            return offsetX + otherBox[0] <= this.hitbox[2] && offsetY + otherBox[1] <= this.hitbox[3] && offsetX
                    + otherBox[2] >= this.hitbox[0] && offsetY + otherBox[3] >= this.hitbox[1];
        }
    }

    private boolean containsPoint(int x, int y)
    {
        // Inclusive test of a point against this hitbox, in pixels.
        int offsetX = x - posX >> 8;
        int offsetY = y - posY >> 8;
        return hitbox != null && offsetX <= hitbox[2] && offsetY <= hitbox[3] && offsetX >= hitbox[0] && offsetY
                >= hitbox[1];
    }

    public final boolean isOnScreen()
    {
        // True only when the whole hitbox lies inside the camera rectangle; hitbox must exist.
        return posX + (hitbox[0] << 8) >= cameraX && posX + (hitbox[2] << 8) <= cameraMaxX
                && posY + (hitbox[1] << 8) >= cameraY && posY + (hitbox[3] << 8) <= cameraMaxY;
    }

    public final boolean isAttackable()
    {
        // True for actions 40 to 55, for 60 and up, and for the 25 to 29 group from step 4 on.
        boolean result = true;
        if (this.action >= 40 && this.action <= 55 || this.action / 5 * 5 == 25 && this.step >= 4 || this.action >= 60)
        {
            return result;
        }
        else
        {
            result = false;
            return result;
        }
    }

    /**
     * Raises the shared alert once: always for the player, type 3 and type 12, otherwise with a
     * chance of 21 in 101. Each actor in layers 2 and 3 that is in view, not attacking and not in
     * actions 5 to 9 becomes attacking and faces the threat: this interactTarget, or for variant 1
     * that target's own target if any, else this actor.
     */
    public final void alertNearby()
    {
        if (!alerted && (this == player || 3 == this.type || 12 == this.type || randomRange(0, 100)
                <= 20))
        {
            alerted = true;
            for (int i = GameView.layerStarts[2]; i < GameView.layerStarts[4]; i++)
            {
                scratch = GameView.drawList[i];
                if (!scratch.attacking && (scratch.action < 5 || scratch.action > 9) && GameView.isInView(scratch.slot))
                {
                    scratch.attacking = true;
                    int lookX, lookY;
                    if (this.variant != 1 && this.interactTarget != null)
                    {
                        lookX = this.interactTarget.posX;
                        lookY = this.interactTarget.posY;
                    }
                    else if (this.interactTarget != null && this.interactTarget.interactTarget != null)
                    {
                        lookX = this.interactTarget.interactTarget.posX;
                        lookY = this.interactTarget.interactTarget.posY;
                    }
                    else
                    {
                        lookX = this.posX;
                        lookY = this.posY;
                    }

                    scratch.lookAt(lookX, lookY, true);
                    // A non-type-2 actor below action 18 with variant 0 or 1 switches to action 10
                    // and stays attacking only when already facing the threat; type 2 resets to
                    // action 0.
                    if (scratch.type != 2)
                    {
                        if (scratch.action < 18 && scratch.variant <= 1)
                        {
                            scratch.counter = 1;
                            scratch.turn();
                            scratch.setMode(10, 0);
                            scratch.attacking = scratch.direction == scratch.facing;
                        }
                    }
                    else
                    {
                        scratch.setMode(0, 0);
                    }
                }
                scratch = null;
            }
            return;
        }
    }

    /**
     * Hits smaller than armor are ignored, and armor is subtracted from larger ones.
     * Idle, stunned or dead actors take nothing. Example: damage 25 against armor 20 costs 5
     * health.
     */
    public final void takeHit(Actor source, int damage)
    {
        if (!idle && stunTimer <= 0 && damage >= armor && health > 0)
        {
            int loss = damage - armor;
            int hurtAction = this.action;
            int deathAction = this.action;
            switch (type)
            {
                case 1:
                    // Type 1 takes no loss with cheat bit 0x100 and half on tiles of kind 1.
                    if ((GameView.cheatNotice & 0x100) != 0)
                    {
                        loss = 0;
                    }
                    else if ((GameView.mapData[(posY >> 12) * GameView.mapCols + (posX >> 12) << 1] & 0x1f) == 1)
                    {
                        loss /= 2;
                    }
                    // A type 1 already in a hurt pose, 20 to 24 or 35 to 39, takes nothing. From
                    // group 0 it reels with 20, from 45 to 49 with 50, and from a blast with 35
                    // after turning toward it; other actions take damage with no pose change. It
                    // is stunned for 24 and dies with action 59.
                    if (this.action / 5 * 5 != 20 && (this.action < 35 || this.action > 39))
                    {
                        if (this.action / 5 * 5 != 0 && (this.action < 45 || this.action > 49))
                        {
                            hurtAction = -1;
                        }
                        else if (source.type == 12)
                        {
                            lookAt(source.posX, source.posY, false);
                            direction = facing;
                            hurtAction = 35;
                        }
                        else if (this.action / 5 * 5 == 0)
                        {
                            hurtAction = 20;
                        }
                        else
                        {
                            hurtAction = 50;
                        }
                        stunTimer = 24;
                        deathAction = 59;
                        // Hits on the player clear the combo and set hitFlash.
                        if (this == player)
                        {
                            comboCount = 0;
                            comboBonus = 0;
                            GameView.hitFlash = 8;
                        }
                        break;
                    }
                    return;
                case 2:
                    stunTimer = 3;
                    hurtAction = 15;
                    deathAction = 45;
                    break;
                case 3:
                    hurtAction = this.action;
                    // Type 3 variant 3 is handled like the player: the combo is cleared, the cheat
                    // bit protects it, and its death action is 0.
                    if (variant == 3)
                    {
                        comboCount = 0;
                        comboBonus = 0;
                        GameView.hitFlash = 8;
                        if ((GameView.cheatNotice & 0x100) != 0)
                        {
                            loss = 0;
                        }
                        deathAction = 0;
                        break;
                    }
                    deathAction = 22;
                    break;
                default:
                    break;
            }
            // Easy mode doubles the loss for every type except type 1 and type 3 variant 3.
            if (GameView.easyMode && (type != 3 || variant != 3) && type != 1)
            {
                loss <<= 1;
            }
            health -= loss;
            if (health <= 0)
            {
                health = 0;
                velocityY = 0;
                velocityX = 0;
                if (type == 1)
                {
                    // Fragment clouds, action 23 shots and type 15 kill a type 1 with sprite 15 at
                    // action 0, which setMode then keeps locked.
                    if (source.type == 10 && (source.action == 14 || source.action == 23) || source.type == 15)
                    {
                        deathAction = 0;
                        sprite = GameView.anims[15];
                        sprite.ensureImage();
                    }
                    GameView.playerDying = true;
                }
                else if (type == 2)
                {
                    // A type 2 scores unless killed by type 0 or 15. Variant 4 explodes.
                    // Fragments, blasts caused by pickups and type 15 switch it to sprite 15 and
                    // free its linked actor.
                    if (variant == 1)
                    {
                        if (0 != source.type && 15 != source.type)
                        {
                            addKillScore(1);
                        }
                    }
                    else if (0 != source.type && 15 != source.type)
                    {
                        addKillScore(0);
                    }
                    if (variant == 4)
                    {
                        spawnChild(12, 0, -1);
                    }
                    else if (source.type == 10 && source.action == 14 || source.type == 12 && source.target.type == 5 || source.type == 15)
                    {
                        deathAction = 0;
                        if (linkedActor != null)
                        {
                            linkedActor.release();
                        }
                        linkedActor = null;
                        sprite = GameView.anims[15];
                        sprite.ensureImage();
                    }
                    lookAt(source.posX, source.posY, true);
                }
                else if (type == 3)
                {
                    if (variant != 3 && 0 != source.type && 15 != source.type)
                    {
                        addKillScore(2);
                    }
                    // A type 3 dies facing its linked actor's direction.
                    direction = linkedActor.direction;
                }
                else if (type == 5)
                {
                    // A pickup moves on to action + 1, and one in action 20 also explodes.
                    deathAction = this.action + 1;
                    if (this.action == 20)
                    {
                        spawnChild(12, 0, -1);
                    }
                }
                else if (type == 8)
                {
                    deathAction = 0;
                    if (0 != source.type && 15 != source.type)
                    {
                        addKillScore(4);
                    }
                    alive = false;
                    scratch = spawnChild(12, 0, -2);
                    scratch.attacking = true;
                    scratch = null;
                }
                else if (type == 4)
                {
                    if (this.action == 0)
                    {
                        deathAction = 1;
                        updateTiles(false);
                        if (0 != source.type && 15 != source.type)
                        {
                            addKillScore(3);
                        }
                        GameView.lightningActive = false;
                    }
                    else if (this.action == 2)
                    {
                        deathAction = 3;
                    }
                }
                else if (type == 6)
                {
                    if (this.action == 0)
                    {
                        deathAction = 1;
                    }
                    else if (this.action == 3)
                    {
                        deathAction = 4;
                    }
                }
                else if (type == 15)
                {
                    deathAction = this.action;
                }
                // A type 3 variant 3, at death action 0, plays it without holding and idles its
                // linked actor.
                if (3 == type && 0 == deathAction)
                {
                    setMode(deathAction, 0);
                    linkedActor.idle = true;
                    return;
                }
                // Other deaths hold their last frame.
                setMode(deathAction, 1);
                return;
            }
            // A surviving type 3 that is not variant 3, or that is variant 3 below half health,
            // sets its linked actor to action 5.
            if (type != 1 && type != 2)
            {
                if (type == 3 && (variant != 3 || health < maxHealth / 2))
                {
                    linkedActor.setMode(5, 0);
                }
                return;
            }
            if (type == 1 && (source.type == 10 && source.action == 14 || source.type == 15))
            {
                // A type 1 hit by a fragment cloud or type 15 gets a type 13 action 2 marker.
                spawnChild(13, 2, 0);
            }
            setMode(hurtAction, 0);
            velocityY = 0;
            velocityX = 0;
            return;
        }
    }

    /**
     * Adds kill points by kind, and grows parScore by twice the base points. Except for kind 4,
     * kills within 40 frames of the last one build a combo multiplier of 1, 2, 4, 6 and so on up
     * to 16. Example: a third quick type 2 kill gives 30 * 4 = 120. Passing rankThresholds[rank] *
     * 800 raises the rank, up to 4.
     */
    private static void addKillScore(int kind)
    {
        int points = killScores[kind];
        parScore += 2 * points;
        if (kind != 4)
        {
            if (GameView.frameCounter > 40 + lastComboFrame)
            {
                comboCount = 0;
                comboBonus = 0;
            }
            lastComboFrame = GameView.frameCounter;
            comboCount++;
            if (comboCount > 2)
            {
                comboCount++;
            }
            if (comboCount > 16)
            {
                comboCount = 16;
            }
            points *= comboCount;
        }
        score += points;
        if (Players.rank < 4 && score >= Players.rankThresholds[Players.rank] * 800)
        {
            Players.rank++;
            GameView.playSound(4);
            Players.rankUp();
        }
    }

    /**
     * Computes the round bonus: a rank-based share of the points gained since scoreBase, plus 10
     * per health, 40 per baseSpeed and 30 per bonus. loadLevelRecord and loadScoreRecord run with
     * score, level and rank temporarily advanced, and all three are restored before switching to
     * state 13.
     */
    public static void awardBonus()
    {
        roundScore = (score - scoreBase) * rankPercents[getRank()] / 100;
        roundScore += player.health * 10;
        roundScore += player.baseSpeed * 40;
        roundScore += player.bonus * 30;
        int savedScore = score;
        byte savedRank = Players.rank;
        score += roundScore;
        GameView.level++;
        if (Players.rank < 4 && score >= Players.rankThresholds[Players.rank] * 800)
        {
            Players.rank++;
        }
        GameView.loadLevelRecord(true, false);
        if (GameView.level == 1)
        {
            GameView.playerScoreSlot = 7;
        }
        GameView.loadScoreRecord(true);
        Players.rank = savedRank;
        GameView.level--;
        score = savedScore;
        GameView.state = 13;
        GameView.stateTimer = 0;
    }

    /**
     * Rank from points gained against parScore: 4 up to par, 3 up to 1.5 times, 2 up to twice, 1
     * up to three times, 0 beyond. Example: par 1000 and a gain of 2500 give 1, worth 60 percent
     * in awardBonus.
     */
    public static byte getRank()
    {
        int gained;
        if ((gained = score - scoreBase) <= parScore)
        {
            return 4;
        }
        if (gained <= parScore * 150 / 100)
        {
            return 3;
        }
        if (gained <= parScore * 2)
        {
            return 2;
        }
        if (gained <= parScore * 3)
        {
            return 1;
        }
        return 0;
    }

    /**
     * Sets or clears a blocking mark on the map tiles under the hitbox, clipped to the map; hitbox
     * must exist. The kind sits in the low five bits of a tile's first byte, and the top three
     * bits are kept. Marking turns kinds below 3 into 7 for a type 6 in actions 0 and 3, or into 5
     * otherwise. Unmarking turns 5 or 7 back into 2.
     */
    private void updateTiles(boolean mark)
    {
        int centerX = posX >> 8;
        int centerY = posY >> 8;
        int left = centerX + hitbox[0];
        int top = centerY + hitbox[1];
        int right = centerX + hitbox[2];
        int bottom = centerY + hitbox[3];
        int maxX = GameView.mapPixelWidth;
        int maxY = GameView.mapPixelHeight;
        if (left < 0) left = 0;
        if (top < 0) top = 0;
        if (right > maxX) right = maxX;
        if (bottom > maxY) bottom = maxY;

        // convert pix->tile resolution
        int tileLeft = left >> 4;
        // Pixels become 16 px tile indices, and both edges are inclusive.
        int tileTop = top >> 4;
        int tileRight = right >> 4;
        int tileBottom = bottom >> 4;
        byte[] map = GameView.mapData;
        for (int row = tileTop; row <= tileBottom; row++)
        {
            for (int col = tileLeft; col <= tileRight; col++)
            {
                int cell;
                // two bytes per tile
                if ((cell = row * GameView.mapCols + col << 1) >= 0 && cell < map.length)
                {
                    if (mark)
                    {    // mark the tiles under the hitbox
                        if ((map[cell] & 0x1f) < 3)
                        {
                            map[cell] &= 0xe0;
                            if (this.type == 6 && (this.action == 0 || this.action == 3))
                            {
                                map[cell] |= 7;
                            }
                            else
                            {
                                map[cell] |= 5;
                            }
                        }
                    }
                    else if ((map[cell] & 0x1f) == 5 || (map[cell] & 0x1f) == 7)
                    {    // unmark tile
                        map[cell] &= 0xe0;
                        map[cell] |= 2;
                    }
                }
            }
        }
    }
}
