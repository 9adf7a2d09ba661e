/*
 * Holds the game's level state in static fields and runs per-frame drawing, level restarts and
 * checkpoint saves. buildRenderList culls actors against the camera, inserts the survivors into
 * visibleEntities in drawing order and renders them. updateParticles draws weather, bubbles and
 * screen flashes over the 240x268 screen. resetState clears input, camera and per-level counters;
 * restartLevel calls it, resets players and objects, and when saveData holds a positive checkpoint
 * reads back what saveProgress wrote. saveData is one shared byte array whose first 24 bytes form
 * the header stored by writeSaveHeader, so every reader and writer must agree on each fixed
 * offset.
 */
import java.util.Vector;

public final class GameEngine extends GameUtil {

    /**
     * Index 39 supplies the particle and bubble frames drawn by updateParticles.
     */
    public static Sprite[] sprites;
    public static int[][] tileMap;
    public static boolean fastMode = false;
    private static boolean bonusMode = false;
    public static int difficulty = 0;
    private static int saveSlot = 1;
    // Start direction pairs per level: y value first, then x value.
    private static int[] startDirections = { -1, 0, -1, 0, 0, 1, 0, 1, 0, 1, -1, 0, 0, 1, 0, 1, -1, 0, -1, 0, -1, 0, 0, 1, 0, 1 };
    private static int pendingAction;
    private static int[] markerList;
    private static int[][] pathNodes;
    private static int scrollOffset;
    private static int[] markerTimes;
    static int pendingEvent;
    static int hoverIndex2;
    static int lastIndex2;
    public static int currentEntry;
    public static int choice;
    private static int activeItem;
    public static int checkpointIndex;
    private static int armedSlot;
    public static boolean exitRequested;
    private static GameObject selectedObject;
    private static int bounceX;
    private static int bounceY;
    private static boolean cutscenePlaying;
    public static int levelIndex;
    public static int levelPhase;
    private static int messageTimer;
    private static boolean exiting;
    private static boolean doorOpen;
    private static int fadeAlpha;
    private static int dialogState;
    private static int animTick;
    public static int bonusTimer;
    private static boolean dirty;
    /**
     * Both queues are emptied when a checkpoint is restored, so pending events never outlive a
     * restart.
     */
    public static Vector eventQueue;
    public static Vector effectQueue;
    static boolean playerDead;
    static int deathTimer;
    private static int cursorX;
    private static int cursorY;
    public static int scrollX;
    public static int targetScrollX;
    public static int scrollY;
    public static int targetScrollY;
    public static boolean needsRedraw;
    public static int cameraX;
    public static int cameraY;
    public static int shakeOffset;
    public static GameObject focusObject;
    public static GameObject controlledObject;
    private static GameObject hoverObject;
    /**
     * resetState replaces this with a new four-int array; buildRenderList passes it to
     * GameObject.inRect as the rectangle tested for type 39 objects.
     */
    public static int[] collisionFlags;
    public static GameObject lockedObject;
    private static boolean hudHidden;
    private static short[][] questTable;
    public static int activeQuest;
    private static int savedLives;
    private static int savedTime;
    public static int score;
    public static int lives;
    public static int coins;
    public static int time;
    private static int retryCount;
    private static int comboCount;
    private static int comboTimer;
    private static int hitCount;
    private static int shakeX;
    private static int shakeY;
    private static boolean levelComplete;
    private static boolean bossActive;
    /**
     * Its length, not that of entityStates, sets how many entities restartLevel passes to
     * updateEntity.
     */
    private static short[] entitySpawnData;
    /**
     * One byte per entity; the checkpoint body stores them one after another from offset 34, and
     * restoring always clears bit 2 of each byte.
     */
    private static byte[] entityStates;
    public static int killCount;
    /**
     * Only the first objectCount slots are live; loops that call removeObject decrement their
     * index so the same slot is examined again.
     */
    private static GameObject[] actors;
    private static int objectCount;
    public static Player mainActor;
    public static PlayerAdv hero3;
    public static AiVehicle tank;
    public static boolean playerLocked;
    public static boolean cameraFrozen;
    /**
     * Rebuilt on every frame in three sections: flag 0x1000 objects first, then depth-sorted
     * objects up to sortedCount, then flag 0x800 objects in ascending y.
     */
    public static Vector visibleEntities;
    /**
     * The five particle arrays hold 15 entries each and are filled once, when particlesInit is
     * still false.
     */
    private static short[] particleX;
    private static short[] particleY;
    private static byte[] particleFrame;
    private static byte[] particleSpeed;
    private static byte[] particleSway;
    private static boolean particlesInit;
    /**
     * Five bubble slots; a bubbleFrame of 0 marks a slot as free.
     */
    private static short[] bubbleX;
    private static short[] bubbleY;
    private static short[] bubbleAge;
    private static byte[] bubbleFrame;
    private static boolean flashActive;
    private static boolean flashDouble;
    private static int flashStep;
    /**
     * Patterns for the flash, indexed by flashStep; only entries 0 and 1 are used.
     */
    private static int[] flashFrames;
    private static int windTimer;
    static boolean particlesEnabled;
    static boolean windReversed;
    /**
     * A value of 0 stops windTimer from ever flipping windReversed.
     */
    static int windPeriod;
    private static int tileWidth;
    private static int tileHeight;
    public static boolean gridReady;
    private static boolean pathReady;
    private static int gridWidth;
    private static int gridHeight;
    private static int gridSize;
    private static int[] pathCost;
    private static int[] pathVisited;
    /**
     * Allocated at 20504 bytes by createSaveData: a 24-byte header followed by the checkpoint body
     * written by saveProgress.
     */
    private static byte[] saveData;
    private static boolean soundEnabled;
    private boolean loaded = false;
    private boolean started = false;

    // Collects the visible objects, sorts them into drawing order and draws them.
    private static void buildRenderList() {
        // Cleared first so the list holds only objects accepted on this frame.
        visibleEntities.removeAllElements();
        int frontCount = 0;
        int sortedCount = 0;
        for (int i = 0; i < objectCount; i++) {
            GameObject e = actors[i];
            // Either bit of 0x8000008 hides the object, whatever its type.
            if ((((Actor) e).flags & 0x8000008) != 0) {
                continue;
            }
            visibility: {
                // Types 1, 23, -1, 24, 33, 56 and 34, and type 20 in state 35, skip culling
                // entirely. Types 49, 94, 44, 67 and 96 also pass. Any other object is dropped
                // when it has no sprite, is hidden, or is off screen: its box is not visible, the
                // camera is not frozen, its outer box is not visible or it lacks flag 0x8000, and
                // it is not a type 39 whose raised point lies inside collisionFlags.
                if (e.type != 1 && e.type != 23 && e.type != -1 && e.type != 24 && e.type != 33 && e.type != 56 && e.type != 34) {
                    if (e.type == 20) {
                        if (((Actor) e).state == 35) {
                            break visibility;
                        }
                    }
                    if (e.type != 49 && e.type != 94 && e.type != 44 && e.type != 67 && e.type != 96
                            && (((Actor) e).sprite == null
                            || (((Actor) e).flags & 0x8000008) != 0
                            || !isVisible(e.getBox()) && !cameraFrozen
                            && ((((Actor) e).flags & 0x8000) == 0 || !isVisible(e.getOuterBox()))
                            && (e.type != 39
                            || !GameObject.inRect(e.x,
                            e.y - e.height - GameUtil.toFixed(e.params[7]),
                            collisionFlags)))) {
                        continue;
                    }
                }
            }
            // With the camera frozen, anything whose y lies outside the 268-pixel band starting at
            // cameraY is skipped, even types that passed the block above.
            if (cameraFrozen && (GameUtil.fromFixed(e.y) > cameraY + 268 || GameUtil.fromFixed(e.y) < cameraY)) {
                continue;
            }
            positionSprite(e);
            // Types 35 and 57 are pushed down by 40 and 25 while being sorted, so they compare
            // from a lower base; the shift is undone after insertion and must stay paired with it.
            if (e.type == 35) {
                e.y += GameUtil.toFixed(40);
            } else if (e.type == 57) {
                e.y += GameUtil.toFixed(25);
            }
            int yPos = e.y;
            // Flag 0x4000 objects are drawn at once, before the list is rendered, so every listed
            // object appears on top of them.
            if ((((Actor) e).flags & 0x4000) != 0) {
                e.render();
            } else if ((((Actor) e).flags & 0x800) != 0) {
                int size;
                // Scans from sortedCount for the first later-section object with a larger y;
                // because of >=, an equal y goes after existing ones, so y values 10 and 30 plus a
                // new 30 give 10, 30, 30.
                for (size = sortedCount; size < visibleEntities.size() && yPos >= ((GameObject) visibleEntities.elementAt(size)).y;
                     size++) {
                }
                visibleEntities.insertElementAt(e, size);
            } else if ((((Actor) e).flags & 0x1000) == 0) {
                int index;
                // Walks the middle section for the first object that e must be drawn before,
                // shifting that object by the same type offset during the comparison so both sides
                // use the same base.
                for (index = frontCount; index < sortedCount; index++) {
                    GameObject temp = (GameObject) visibleEntities.elementAt(index);
                    if (temp.type == 35) {
                        temp.y += GameUtil.toFixed(40);
                    } else if (temp.type == 57) {
                        temp.y += GameUtil.toFixed(25);
                    }
                    boolean result = isDrawnBefore(e, temp);
                    if (temp.type == 35) {
                        temp.y -= GameUtil.toFixed(40);
                    } else if (temp.type == 57) {
                        temp.y -= GameUtil.toFixed(25);
                    }
                    if (result) {
                        break;
                    }
                }
                visibleEntities.insertElementAt(e, index);
                sortedCount += 1;
            } else {
                int start = 0;
                // Flag 0x1000 objects are ordered among themselves in the front section; both
                // counters grow so the later sections shift right.
                while (start < frontCount && !isDrawnBefore(e, (GameObject) visibleEntities.elementAt(start))) {
                    start += 1;
                }
                visibleEntities.insertElementAt(e, start);
                frontCount += 1;
                sortedCount += 1;
            }
            if (e.type == 35) {
                e.y -= GameUtil.toFixed(40);
            } else if (e.type == 57) {
                e.y -= GameUtil.toFixed(25);
            }
        }
        for (int i = 0; i < visibleEntities.size(); i++) {
            // An exception from one object's render is swallowed so the remaining objects still
            // draw.
            try {
                ((GameObject) visibleEntities.elementAt(i)).render();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Draws the weather overlay: 15 particles drift down and sideways with the wind, then bubbles
     * appear while the camera is frozen, then an occasional flash fills the screen, and finally
     * the wind may reverse.
     */
    private static void updateParticles() {
        if (!particlesEnabled) {
            return;
        }
        if (!particlesInit) {
            for (int i = 0; i < 15; i++) {
                // x starts 8 pixels apart (i << 3, so 0 to 112); y is a random percentage of 268.
                particleX[i] = (short) (i << 3);
                particleY[i] = (short) (GameUtil.random(0, 100) * 268 / 100);
                particleSpeed[i] = (byte) (10 + GameUtil.random(0, 1));
                particleSway[i] = (byte) (3 + GameUtil.random(0, 3));
                particleFrame[i] = (byte) GameUtil.random(0, 3);
            }
            particlesInit = true;
        }
        for (int i = 0; i < 15; ++i) {
            particleY[i] += particleSpeed[i];
            if (windReversed) {
                particleX[i] += particleSway[i];
            } else {
                particleX[i] -= particleSway[i];
            }
            // Positions wrap into 0..268 vertically and 0..240 horizontally, so a particle at y
            // 270 moves to 2.
            while (particleY[i] < 0) {
                particleY[i] += 268;
            }
            while (particleY[i] > 268) {
                particleY[i] -= 268;
            }
            while (particleX[i] > 240) {
                particleX[i] -= 240;
            }
            while (particleX[i] < 0) {
                particleX[i] += 240;
            }
            sprites[39].drawFrame(GameUtil.graphics, 1 + particleFrame[i], 0, particleX[i],
                    particleY[i], windReversed ? 0 : 1);
        }
        if (cameraFrozen) {
            // A bubble spawns only when random(0, 10) returns 5, and only into the first free
            // slot.
            int r = GameUtil.random(0, 10);
            if (r == 5) {
                for (int i = 0; i < 5; ++i) {
                    if (bubbleFrame[i] == 0) {
                        bubbleX[i] = (short) GameUtil.random(40, 200);
                        bubbleY[i] = (short) GameUtil.random(140, 228);
                        bubbleAge[i] = 0;
                        bubbleFrame[i] = (byte) (4 + GameUtil.random(0, 4));
                        break;
                    }
                }
            }
            for (int i = 0; i < 5; ++i) {
                if (bubbleFrame[i] == 0) {
                    continue;
                }
                // Each animation frame lasts 40 units of bubbleAge: an age of 85 shows frame 2.
                // Once the age passes the last frame of bubbleFrame's animation, the slot is
                // freed.
                int frame = bubbleAge[i] / 40;
                sprites[39].drawFrame(GameUtil.graphics, bubbleFrame[i],
                        frame, bubbleX[i], bubbleY[i],
                        windReversed ? 0 : 1);
                bubbleAge[i] += GameUtil.frameTime;
                int n = bubbleAge[i] / 40;
                if (n >= sprites[39].frameCount(bubbleFrame[i])) {
                    bubbleFrame[i] = 0;
                }
            }
        }
        int r = GameUtil.random(0, 500);
        // A flash starts only when random(0, 500) returns 40 and none is running. In the
        // flashDouble case it fills flashFrames[0] once and ends; otherwise calls 0 and 1 fill
        // frames 0 and 1, and the third call ends it.
        if (r == 40 && !flashActive) {
            flashActive = true;
            flashStep = 0;
            flashDouble = GameUtil.random(0, 3) == 0;
        }
        if (flashActive) {
            int i = flashStep++;
            if (flashDouble) {
                fillPatternRect(flashFrames[0], 0, 0, 240, 268);
                flashActive = false;
            } else if (i <= 1) {
                fillPatternRect(flashFrames[i], 0, 0, 240, 268);
            } else {
                flashActive = false;
            }
        }
        // windTimer adds up frame time and, on reaching windPeriod, restarts at 0 and flips the
        // wind direction.
        if (windPeriod != 0 && (windTimer += GameUtil.frameTime) >= windPeriod) {
            windTimer = 0;
            windReversed = !windReversed;
        }
        if (!cameraFrozen) {
            // While the camera is not frozen, controlledObject must be set, because it emits every
            // frame at angle 0 or 180 to match the wind.
            controlledObject.emit(null, 108, 512, 0,
                    windReversed ? 0 : 180);
        }
    }

    public static void initGrid(int i1, int i2, int i3, int i4, int j1, int k1,
                                boolean flag) {
        // Fixes a 64x64 grid, so gridSize is 4096 entries, and zeroes both path arrays.
        tileWidth = 32;
        tileHeight = 32;
        gridWidth = 64;
        gridHeight = 64;
        gridSize = gridWidth * gridHeight;
        gridReady = true;
        pathReady = true;
        pathCost = new int[gridSize];
        pathVisited = new int[gridSize];
        for (int i = 0; i < gridSize; i++) {
            pathCost[i] = 0;
            pathVisited[i] = 0;
        }
        // Block a 5x5 area at the start tile.
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                // Rows and columns 32 to 36 get a cost of -32; the first cell is (32 + 0) * 64 +
                // 32 = 2080.
                pathCost[(tileHeight + j) * gridWidth + (tileWidth + i)] = -32;
            }
        }
    }

    private static void resetState(boolean keepScroll) {
        // Player movement, target and held item are reset only when screenMode is not 4 and a main
        // actor exists.
        if (GameUtil.screenMode != 4 && mainActor != null) {
            Player.entryX = 0;
            Player.entryY = -1;
            Player.moveX = 0;
            Player.moveY = 0;
            Player.locked = false;
            mainActor.target = null;
            mainActor.heldItem = null;
            playerLocked = false;
        }
        Input.keys = 0;
        Input.locked = false;
        if (tank != null) {
            tank.speed = 0;
            tank.timer = 0;
            tank.engaged = false;
        }
        AiVehicle.alerted = false;
        AiVehicle.chasing = false;
        AiVehicle.alertCount = 0;
        GameObject.frozen = false;
        selectedObject = null;
        fastMode = false;
        resetEffects();
        messageTimer = 0;
        exiting = false;
        fadeAlpha = 0;
        hoverObject = null;
        controlledObject = null;
        focusObject = null;
        resetCamera();
        lockedObject = null;
        collisionFlags = new int[4];
        cameraY = 0;
        cameraX = 0;
        cursorY = 0;
        cursorX = 0;
        scrollX = 0;
        scrollY = 0;
        shakeOffset = 0;
        scrollOffset = 0;
        playerDead = false;
        comboTimer = 0;
        levelComplete = false;
        shakeX = 0;
        shakeY = 0;
        comboTimer = 0;
        hitCount = 0;
        comboCount = 0;
        deathTimer = 0;
        // When keepScroll is true the scroll target is zeroed. Otherwise it aims so spawn entry 0
        // (columns 2 and 3, scaled by 20) lands at the bottom-right of the screen, and state 100
        // is entered: a column-2 value of 30 gives 600 - 240 = 360.
        if (keepScroll) {
            targetScrollX = 0;
            targetScrollY = 0;
        } else {
            targetScrollX = Actor.spawnTable[0][2] * 20 - 240;
            targetScrollY = Actor.spawnTable[0][3] * 20 - 268;
            changeState(100);
        }
        particlesEnabled = false;
        if (mainActor != null) {
            mainActor.busy = false;
        }
        bossActive = false;
        killCount = 0;
        animTick = 0;
        checkpointIndex = -1;
        choice = -1;
        activeItem = -1;
        exitRequested = false;
        dirty = false;
        bonusTimer = 0;
        dialogState = 0;
        activeQuest = -1;
        bounceX = 0;
        bounceY = 0;
        pendingEvent = 0;
        hoverIndex2 = -1;
        lastIndex2 = -1;
        pendingAction = 0;
        pathNodes = null;
        // Called last, once every camera and scroll field holds its reset value.
        refreshView();
    }

    // Restarts the current level, restoring the last checkpoint when one was saved.
    private static void restartLevel(boolean fromCheckpoint) {
        // Levels other than 1 and 3 zero score, coins, lives and time, except level 0 in phase 1.
        // Levels 1 and 3 zero the others but park time in savedTime, so it survives the resets
        // below.
        if (levelIndex != 1 && levelIndex != 3) {
            if (levelIndex != 0 || levelPhase != 1) {
                score = 0;
                coins = 0;
                lives = 0;
                time = 0;
            }
        } else {
            score = 0;
            coins = 0;
            lives = 0;
            savedTime = time;
        }
        // Calls advanceTracks until it stops returning a positive count.
        while (advanceTracks() > 0) {
        }
        resetState(false);
        resetPlayers();
        resetTriggers();
        if (levelIndex == 1 || levelIndex == 3) {
            time = savedTime;
        }
        for (int i = 0; i < objectCount; i++) {
            if (actors[i] != null) {
                actors[i].restart();
            }
        }
        // The checkpoint path runs only when asked for and the short at offset 3 is positive;
        // otherwise the level restarts from its start.
        if (fromCheckpoint && GameUtil.readShort(saveData, 3) > 0) {
            retryCount++;
            if (GameUtil.readShort(saveData, 3) > 0) {
                int offset = 24;
                short controlledId = GameUtil.readShort(saveData, 14);
                short mainCompanionId = GameUtil.readShort(saveData, 20);
                short heroCompanionId = GameUtil.readShort(saveData, 22);
                for (int i = 0; i < entitySpawnData.length; i++) {
                    // Every entity first loses bit 2 and is updated before the saved states are
                    // read.
                    entityStates[i] &= ~2;
                    updateEntity(i);
                }
                resetState(false);
                eventQueue.removeAllElements();
                effectQueue.removeAllElements();
                lives = savedLives;
                // Reads the fixed body layout: score at 24, coins at 26, quest at 28, its table
                // value at 29, then bytes 30 to 33. The offset counter follows along, so it is 34
                // when the entity states begin.
                score = GameUtil.readShort(saveData, 24);
                offset += 2;
                coins = GameUtil.readShort(saveData, 26);
                offset += 2;
                activeQuest = GameUtil.readByte(saveData, 28);
                offset++;
                if (activeQuest >= 0) {
                    setTableValue(activeQuest, 3, GameUtil.readByte(saveData, 29));
                }
                offset++;
                checkpointIndex = GameUtil.readByte(saveData, 30);
                offset++;
                choice = GameUtil.readByte(saveData, 31);
                offset++;
                activeItem = GameUtil.readByte(saveData, 32);
                offset++;
                armedSlot = GameUtil.readByte(saveData, 33);
                offset++;
                for (int i = 0; i < entityStates.length; i++) {
                    entityStates[i] = saveData[offset++];
                    entityStates[i] &= ~2;
                }
                // Objects with bit 31 set are removed before the per-object data is read, so the
                // object list matches the one that was saved.
                for (int i = 0; i < objectCount; i++) {
                    if ((((Actor) actors[i]).flags & 0x80000000) != 0) {
                        removeObject(actors[i]);
                        i--;
                    }
                }
                focusObject = null;
                // The focus id is read now, but focusObject stays null while objects load and
                // refresh, and is assigned afterwards with status 111.
                GameObject savedFocus = findObject(GameUtil.readShort(saveData, offset));
                offset += 2;
                scrollX = GameUtil.readShort(saveData, offset);
                offset += 2;
                targetScrollX = GameUtil.readShort(saveData, offset);
                offset += 2;
                scrollY = GameUtil.readShort(saveData, offset);
                offset += 2;
                targetScrollY = GameUtil.readShort(saveData, offset);
                offset += 2;
                for (int i = 0; i < objectCount; i++) {
                    // Each object reads its own record and returns the next offset, so actors must
                    // be in the same order as when saved.
                    offset = actors[i].load(saveData, offset);
                    actors[i].afterLoad();
                }
                (controlledObject = findObject(controlledId)).setMode(0);
                if (mainActor != null) {
                    mainActor.companion = findObject(mainCompanionId);
                }
                if (hero3 != null) {
                    ((Player) hero3).companion = findObject(heroCompanionId);
                }
                refreshObjects();
                focusObject = savedFocus;
                if (savedFocus != null) {
                    focusObject.status = 111;
                }
                needsRedraw = true;
                shakeOffset = 0;
                refreshObjects();
            }
            loadSaveHeader();
        } else {
            if (fromCheckpoint) {
                retryCount++;
                lives = savedLives;
            }
            loadSaveHeader();
            // startDirections holds one pair per level, y first: for levelIndex 2, entries 4 and 5
            // give entryY and entryX.
            Player.entryX = startDirections[(levelIndex << 1) + 1];
            Player.entryY = startDirections[levelIndex << 1];
            score = 0;
            coins = 0;
            // Records the result with checkpoint 0, which only updates the best-result header
            // bytes.
            saveProgress(0);
        }
        rebuildScene();
        needsRedraw = true;
        enterPhase(8);
    }

    public static void purgeObjects() {
        for (int i = 0; i < objectCount; i++) {
            GameObject e;
            // An object is removed only when bit 31 is set and bit 30 is clear; other Creatures,
            // except type 1, get flag 0x10 and are deactivated.
            if ((((Actor) (e = actors[i])).flags & 0xc0000000) == Integer.MIN_VALUE) {
                removeObject(e);
                i--;
            } else if (e instanceof Creature && e.type != 1) {
                ((Actor) e).flags |= 0x10;
                ((Creature) e).setActive(false);
            }
        }
    }

    private static void createSaveData() {
        // Byte 19 (entryY) starts at -1 to match Player.entryY, and the slot byte is set before
        // the header is stored.
        GameUtil.writeByte(saveData = new byte[20504], 19, (byte) -1);
        GameUtil.writeByte(saveData, 11, (byte) saveSlot);
        Player.entryX = 0;
        Player.entryY = -1;
        writeSaveHeader();
    }

    // Stores the first 24 bytes of the save data (the header).
    private static void writeSaveHeader() {
        byte[] header = new byte[24];
        System.arraycopy(saveData, 0, header, 0, header.length);
        // Only the header reaches the record, so the checkpoint body after byte 24 lives only in
        // memory.
        GameUtil.saveRecord("/natm_level.sav", header);
    }

    /**
     * Header bytes 3 to 11 are written on every call. A positive checkpoint also fills 12 to 23
     * (focus, controlled id, its health as a Player, entry direction, companion ids) and the whole
     * body. Zero only updates the best results.
     */
    public static void saveProgress(int checkpoint) {
        GameUtil.writeShort(saveData, 3, (short) checkpoint);
        GameUtil.writeByte(saveData, 5, (byte) levelIndex);
        GameUtil.writeByte(saveData, 8, (byte) (soundEnabled ? 1 : 0));
        GameUtil.writeByte(saveData, 9, (byte) (bonusMode ? 1 : 0));
        GameUtil.writeByte(saveData, 10, (byte) difficulty);
        GameUtil.writeByte(saveData, 11, (byte) saveSlot);
        if (checkpoint > 0) {
            // A missing focus object is stored as -1 here but as 0 in the body written below.
            GameUtil.writeShort(saveData, 12, (short) (focusObject == null ? -1 : focusObject.id));
            GameUtil.writeShort(saveData, 14, (short) (controlledObject == null ? -1 : controlledObject.id));
            GameUtil.writeShort(saveData, 16, (short) ((Player) controlledObject).health);
            GameUtil.writeByte(saveData, 18, (byte) Player.entryX);
            GameUtil.writeByte(saveData, 19, (byte) Player.entryY);
            int mainCompanionId = -1;
            int heroCompanionId = -1;
            if (mainActor != null && mainActor.companion != null) {
                mainCompanionId = mainActor.companion.id;
            }
            if (hero3 != null && ((Player) hero3).companion != null) {
                heroCompanionId = ((Player) hero3).companion.id;
            }
            GameUtil.writeShort(saveData, 20, (short) mainCompanionId);
            GameUtil.writeShort(saveData, 22, (short) heroCompanionId);
        }
        if (checkpoint > 0) {
            int offset = 24;
            // lives is kept in savedLives, not in the byte array, and restartLevel hands it back.
            savedLives = lives;
            GameUtil.writeShort(saveData, 24, (short) score);
            offset += 2;
            GameUtil.writeShort(saveData, 26, (short) coins);
            offset += 2;
            GameUtil.writeByte(saveData, 28, (byte) activeQuest);
            offset++;
            if (activeQuest >= 0) {
                GameUtil.writeByte(saveData, 29, (byte) questTable[activeQuest][3]);
            }
            offset++;
            GameUtil.writeByte(saveData, 30, (byte) checkpointIndex);
            offset++;
            GameUtil.writeByte(saveData, 31, (byte) choice);
            offset++;
            GameUtil.writeByte(saveData, 32, (byte) activeItem);
            offset++;
            GameUtil.writeByte(saveData, 33, (byte) armedSlot);
            offset++;
            for (int i = 0; i < entityStates.length; i++) {
                saveData[offset++] = entityStates[i];
            }
            GameUtil.writeShort(saveData, offset, focusObject == null ? (short) 0 : (short) focusObject.id);
            offset += 2;
            GameUtil.writeShort(saveData, offset, (short) scrollX);
            offset += 2;
            GameUtil.writeShort(saveData, offset, (short) targetScrollX);
            offset += 2;
            GameUtil.writeShort(saveData, offset, (short) scrollY);
            offset += 2;
            GameUtil.writeShort(saveData, offset, (short) targetScrollY);
            offset += 2;
            for (int i = 0; i < objectCount; i++) {
                // Objects append their records in actors order; restartLevel reads them back in
                // the same order.
                offset = actors[i].save(saveData, offset);
            }
        } else {
            // Best results are kept in byte 7 (bonus mode, difficulty 1) and byte 6 (otherwise).
            if (bonusMode && difficulty == 1 && levelScore(levelIndex) > GameUtil.readByte(saveData, 7)) {
                GameUtil.writeByte(saveData, 7, (byte) levelScore(levelIndex));
                writeSaveHeader();
                return;
            }
            if ((!bonusMode || difficulty == 0) && levelScore(levelIndex) > GameUtil.readByte(saveData, 6)) {
                GameUtil.writeByte(saveData, 6, (byte) levelScore(levelIndex));
                writeSaveHeader();
                return;
            }
            // Reached only when neither best result improved; then offset 3 is set to the
            // checkpoint value.
            GameUtil.writeShort(saveData, 3, (short) checkpoint);
        }
    }

    private static void loadSaveHeader() {
        // Reads back only header fields: entry direction from 18 and 19, sound, bonus mode,
        // difficulty and slot from 8 to 11.
        Player.entryX = GameUtil.readByte(saveData, 18);
        Player.entryY = GameUtil.readByte(saveData, 19);
        soundEnabled = GameUtil.readByte(saveData, 8) != 0;
        bonusMode = GameUtil.readByte(saveData, 9) != 0;
        difficulty = GameUtil.readByte(saveData, 10);
        saveSlot = GameUtil.readByte(saveData, 11);
        // Special player state is restored only on a non-special level whose saved entryY is 3,
        // and only when a main actor exists.
        if (!isSpecialLevel() && Player.entryY == 3 && mainActor != null) {
            Player.restoreSpecialState();
        }
    }
}
