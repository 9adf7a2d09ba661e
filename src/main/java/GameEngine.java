/*
 * Holds the game's shared state as static fields and supplies the drawing helpers that read it: a
 * sprite scaler, a map-tile drawer, soft-key label drawing and letterbox bars. renderScaled takes
 * a frame from frameCache/frameMeta or from renderToPixels and stages it in Sprite.pixelBuffer.
 * It then resamples that frame into decodeBuffer, mirroring it if asked, and reports the result
 * size through the shared imageSize array. drawTile turns world coordinates into a 20-pixel cell
 * and draws it relative to cameraX/cameraY. The label and letterbox routines draw through
 * GameUtil.graphics and use cursor, blinkTimer, animTick and GameUtil.frameCount, so those
 * must be set before they run.
 */
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.IOException;
/**
 * Extends GameUtil, whose static graphics, state, frameCount, screenWidth and screenHeight
 * are read by the helpers below.
 */
public final class GameEngine extends GameUtil {
   /**
    * Indexed by the sprite id in command column 1 of DRAWIMAGE rows, and by the fixed ids 17, 19
    * and 20 in drawScreen.
    * Indexed by resource number: initSprite(i) fills slot i from resource i, and the tutorial
    * draws slots 3, 19 and 20.
    * Shared sprite sheets, picked by fixed index; this file uses entries 19, 20, 31 and 42.
    * Index 39 supplies the particle and bubble frames drawn by updateParticles.
    * Allocated with 51 slots in state 0 once loading finishes there; loading step 12 of state 1
    * nulls every slot before refilling a chosen subset by index.
    */
   public static Sprite[] sprites;
   private static short[] lookupTable;
   /**
    * Read from pack "/8" in loading step 3, together with lookupTable, guiData, pathTable and
    * guiText.
    */
   public static short[][][] cellData;
   /**
    * guiData[gui][row][column]: one table per GUI, where each row is a command whose column 0 is
    * the opcode drawScript switches on. Values are shorts, so setCommandValue truncates anything
    * it stores.
    */
   private static short[][][] guiData;
   /** The road flyers' paths (pack "/8" entry 3): rows of X, Z pairs in pixels. */
   public static int[][] pathTable;
   /**
    * Indexed as guiText[pendingValue][roundIndex] in state 11 to get the digit sequence for the
    * current round; each byte is a digit from 1 to 9 that picks a cell of the 3 by 3 pad.
    */
   private static byte[][][] guiText;
   /**
    * Divisor that getTileByIndex uses to split a linear cell index into a column and a row.
    */
   public static int cellsPerRow;
   private static int frameCounter;
   public static int mapEndX;
   public static int itemCount;
   public static int nextStage = -1;
   public static boolean fastMode = false;
   /**
    * Together with save slot 6 it decides whether the main menu on screen 3 offers a fourth row
    * to taps.
    */
   private static boolean hardMode = false;
   public static int difficulty = 0;
   /**
    * Passed to GameUtil.loadStrings for string table 0 in state 0 and table 1 in loading step 7.
    */
   private static String langPath = "/EN";
   /**
    * Handed to Input.open as saveSlot - 1 in state 19, so the default 1 gives index 0.
    */
   private static int saveSlot = 1;
   /**
    * The even entry for a level is copied to Player.currentWeapon and the odd one to
    * Player.ownedWeapons in stage 75, so 26 entries cover levels 0 to 12.
    */
   // Start weapons per level: Player.currentWeapon first, then Player.ownedWeapons.
   private static int[] levelWeapons = new int[]{-1, 0, -1, 0, 0, 1, 0, 1, 0, 1, -1, 0, 0, 1, 0, 1, -1, 0, -1, 0, -1, 0, 0, 1, 0, 1};
   /**
    * Index of the next digit the player must enter in state 11; -1 marks a wrong press until
    * phase 3 resets it to 0.
    */
   private static int sequenceStep;
   public static int pendingValue;
   /**
    * Current round of the state 11 sequence game; it is shown to the player as roundIndex + 1.
    */
   private static int roundIndex;
   /**
    * Only tested against 6: on screen 11 a press anywhere confirms only in that sub-state.
    * Sub-step of state 11, from 0 to 6: intro, showing the sequence, prompt, input, failure,
    * success and game over.
    */
   private static int phase;
   /**
    * Milliseconds left for input in state 11; set to 10000 when the sequence display ends and
    * reduced by GameUtil.frameDelta on each frame of phase 3.
    */
   private static int timeLeft;
   private static int lives;
   /**
    * Frames spent in the current phase of state 11; each phase resets it to 0 when it moves on.
    */
   private static int frameTimer;
   /**
    * Sub-step of the scrolling segment pattern, derived from scrollOffset modulo 8; 0 marks a
    * completed step.
    */
   private static int scrollStep = 0;
   public static int scrollOffset = 0;
   /**
    * Toggles between 0 and 1 each time scrollStep wraps, and chooses which alternate segment
    * pairs get edge lines.
    */
   private static int edgeParity = 0;
   /**
    * Per segment, the number of rows its marker moves across one full scroll cycle of 8
    * sub-steps.
    */
   private static int[] segmentSteps = new int[]{2, 8, 18, 32, 50, 72, 98};
   /**
    * Each entry is the running sum of segmentSteps up to that point, for example 0, 0+2=2, 2+8=10,
    * 10+18=28, so entry n is the total of the first n segment steps.
    * Per segment, the base row index in frames before the scroll advance is added.
    */
   private static int[] segmentBaseRows = new int[]{0, 2, 10, 28, 60, 110, 182, 280};
   /**
    * One entry per segment: [0] row index into frames, [1] horizontal shift of that row, [2] bend
    * offset of that row, all refreshed every compact frame.
    */
   private static int[][] cachedLayout;
   /**
    * Vertical shake offset added to every drawn row and edge line.
    * Vertical offset added to close-up screen positions.
    */
   private static int shakeOffsetY = 0;
   /**
    * Allocated in stage 73 with 87 × 79 = 6873 entries, one 87-pixel source row for each of the
    * 79 frames, and released again at the end of that stage.
    */
   private static int[] sheetPixels;
   private static Image spriteSheet;
   /**
    * One image per drawn row; the row loop indexes it from 0 to 78, so it needs at least 79
    * entries.
    */
   private static Image[] frames;
   private static int maxHealth = 150;
   private static int frameIndex = 0;
   /**
    * Horizontal offset of roadVehicle.posX from 51200; each row shifts in proportion to it and to
    * its row index.
    * In the close-up layout this value is scaled by depth/79 and subtracted from the screen X.
    */
   private static int roadOffsetX = 0;
   /**
    * Strength of the row bend; 0 means no bend, and it is cleared once bendEndY has passed
    * below the view.
    * Multiplier for the close-up X shift between the scroll bounds: shift = roadBend * span *
    * span >> 7.
    */
   static int roadBend = 0;
   static int bendStartY = -1;
   static int bendEndY = -1;
   /**
    * Row index where the bend begins, or -1 for no bend; bottomLimit is the row where it reaches
    * full size.
    * Highest close-up scroll boundary. WARNING: May be -1 (unbounded).
    */
   private static int hiBound = -1;
   /** Lowest close-up scroll boundary. WARNING: May be -1 (unbounded). */
   private static int bottomLimit = -1;
   /**
    * Cached pixel arrays indexed [category][entry]; renderScaled copies one whole entry into
    * Sprite.pixelBuffer, so that buffer must be at least as long as every cached entry.
    */
   private static int[][][] frameCache;
   /**
    * Per-entry info matching frameCache: index 0 is the RGB value compared against each pixel,
    * index 1 the source width and index 2 the source height that renderScaled reads.
    */
   private static int[][][] frameMeta;
   /**
    * Output of renderScaled, row-major with the scaled width as stride; it must hold width*height
    * ints, which renderScaled keeps below 15000.
    * Pixel data read back after renderScaled, with imageSize holding its width and height.
    */
   static int[] decodeBuffer;
   /**
    * Shared result array returned by renderScaled; every call overwrites it, so a caller must read
    * both sizes before the next call.
    */
   static int[] imageSize = new int[2];
   /**
    * Reassigned by renderScaled to point at a frameMeta row or at renderToPixels' result, not
    * filled element by element.
    */
   private static int[] currentSpriteInfo = new int[3];
   public static int currentLayer = -1;
   /** Layer to switch to once the current one is done, or -1 if none. */
   private static int previousTrack = -1;
   private static int queuedTrack = -1;
   private static int lastStickyCell = -1;
   private static int loadedFlag = 0;
   private static int gameSpeed = 1;
   private static int arcStartAngle = 0;
   private static int animTimer;
   /**
    * Created on first use at twice the size of the dialog frame and reused afterwards; each
    * frame's arcs are painted over whatever the image already holds.
    */
   static Image spinnerImage = null;
   private static int targetX;
   private static int targetY;
   private static boolean busy;
   public static int activeItem = -1;
   /**
    * During mode 13, a slot of 0 or more becomes the next choice, so one confirm leads straight
    * into another.
    */
   private static int armedSlot = -1;
   public static int choice = -1;
   /**
    * Argument for mode 13 when a choice is pending; 0 opens mode 13 with argument 2 and applies
    * the hover.
    */
   private static int bonusTimer = -1;
   public static boolean exitRequested = false;
   /**
    * Created or reset by initListWidget, then stepped and drawn by drawScreen on screen 13 in
    * dialogState 2 when choice differs from activeItem.
    */
   private static GameObject checkpointEntity;
   /**
    * Entries come in pairs, a string starting with a slash followed by a short label string, so an
    * even index and the next odd index belong together.
    */
   private static String[] levelPaths = new String[]{"/11", "1-1", "/12", "1-2", "/13", "2-1", "/14", "2-2", "/15", "3", "/16", "4", "/17", "5", "/18", "6", "/19", "7", "/20", "8", "/21", "9", "/22", "10", "/23", "11"};
   private static byte[] levelData;
   public static Sprite[] fonts = new Sprite[2];
   private static Sprite loadingSprite;
   private static Sprite titleBanner;
   private static Sprite backgroundSprite;
   /**
    * Holds three values per index; initSprite reads the third value of the group for
    * currentIndex2, at offset currentIndex2*3+2, and compares it with -1.
    * Three ints per index; element currentIndex2 * 3 + 2 decides whether layer 3 is drawn first.
    * Read in triples per currentIndex2; a third entry of -1 leaves the layer 3 offset untouched.
    * Indexed as currentIndex2 * 3 + k, where k = 0, 1, 2 fills levelAnimations slots 1, 2, 3 in
    * stages 4 to 6.
    */
   private static int[] levelTileSets = new int[]{0, 1, -1, 4, 5, 6, 4, 5, 6, 0, 1, -1, 11, 12, 6, 11, 12, 6, 7, 8, 9, 7, 8, 9, -1, -1, 10, 2, 3, -1, -1, -1, 10, 2, 3, -1, 2, 3, -1};
   /**
    * One Sprite per map layer; drawTile indexes it directly by layer, so layer must be 0 to 3.
    */
   private static Sprite[] levelAnimations = new Sprite[4];
   /**
    * One row per menu, selected by menuIndex, holding entry ids. Each id is both the localized
    * string drawn for the row and the key that handleMenuInput switches on. decodeLine may
    * rebuild a row with a different length.
    */
   private static byte[][] lineTables = new byte[][]{{29, 38, 39, 43, 40, 41}, {31, 30, 39, 43, 42, 41}, {29, 32, 38, 39, 43, 40, 41}};
   /**
    * Absolute index into the current list; the highlighted visible row is selectedIndex minus
    * scroll.
    * Row of the entry that opcode 26 frames, counted in lines of fonts[0].
    * Position of the focused entry in the current row of lineTables; the tutorial reuses it as
    * its page number, 0 to 3.
    * Menu row in mode 11. It wraps within 0..cueIndex-1.
    */
   private static int selectedIndex;
   /**
    * Index of the first visible row in the three-row scrolling lists; it moves in steps of three
    * and is clamped to the list end.
    * Index of the first visible entry; moveCursor keeps selectedIndex inside the window that starts
    * here.
    */
   private static int scroll;
   /**
    * Delay counter for actions. A key press sets it to 6, handleMenuInput lowers it once per
    * frame while it is positive, and the pending action runs on the frame it reaches 0. The value
    * -1 parks it, because it is only decremented while positive, so nothing fires until the next
    * press.
    * Countdown started by key 18; while above 0 the bottom button flickers on odd ticks.
    * Confirm countdown: a press sets it to 6, it drops by one per frame, and the chosen action
    * runs on a frame where it is exactly 0; while it is positive the chosen label or button
    * blinks on alternate frames.
    */
   private static int blinkTimer = -1;
   private static boolean isActive = false;
   public static int currentIndex2;
   private static int entryIndex;
   public static int chapterNumber;
   private static int menuIndex = 0;
   /**
    * Cyclic list of entry ids for the background items; renderMenu moves currentIndex on once the
    * current and previous entries both have negative spawn data.
    */
   private static int[] menuTrackIds = new int[]{2, 7, 10};
   private static int currentIndex = 0;
   private static int lastIndex = -1;
   /**
    * Set when the cursor moves back (scrollUpPressed) or forward (scrollDownPressed); drawMenuItems then draws
    * the highlight frame on the matching scroll arrow.
    */
   private static boolean scrollUpPressed = false;
   private static boolean scrollDownPressed = false;
   /**
    * Set when the press lands on the row that is already highlighted.
    */
   private static boolean itemPressed = false;
   /**
    * Localized string id of the message that drawDialog shows, chosen when the dialog is opened.
    */
   private static int nextAction;
   /**
    * Selected option index; drawSoftKeys blinks the left label when it is 0 and the right
    * label when it equals confirmIndex.
    * Focused dialog button: 0 carries out the pending entry and confirmIndex cancels. Outside the
    * dialog, key 5 sets it to 0 and the back path sets it to confirmIndex.
    * Compared against confirmIndex when the delay ends: equal means the key 19 path was taken,
    * anything else the commit path.
    */
   private static int cursor;
   /**
    * When set, drawSoftKeys moves the blink to the left label whatever the cursor is.
    * True while the confirmation dialog is open; renderMenu then draws drawDialog instead of the
    * list, and handleMenuInput takes its first branch.
    */
   private static boolean dialogVisible;
   private static int difficultyLevel = 0;
   private static int confirmIndex = 1;
   private static int focusCount = 2;
   /**
    * Y position of the first credits line in state 6; it falls by one per frame so the text
    * scrolls up, and wraps back near the bottom once all lines have passed.
    */
   private static int scrollY = 228;
   private static boolean confirmed = false;
   /**
    * Number of leading characters opcode 12 shows while playMode is 6, so raising it each frame
    * reveals the text gradually.
    * Number of characters of the current text page revealed so far by updateTextChoice.
    */
   private static int charLimit = 0;
   private static boolean exiting = false;
   private static int panelLayers = 3;
   private static int barMask = 1;
   private static int edgeMask = 2;
   private static int bannerLayer = 4;
   /**
    * Horizontal scroll offset of the item name in drawPanel, recomputed from frameCount every
    * draw.
    */
   private static int optionIndex = 0;
   private static Sprite iconSprite;
   private static Sprite textSprite;
   private static Image overlayImage;
   private static Image panelImage;
   private static Image frameImage;
   /**
    * State the tutorial returns to; the value 2 also makes the tutorial collect an item and draw
    * actors.
    * The screen that was current before the last changeState, used by renderMenuScreen to pick
    * its layout and its return target.
    */
   private static int defaultState;
   private static int returnMenu;
   private static int backMenu;
   private static boolean menuVisible;
   private static boolean menuLocked;
   /**
    * Last state passed to Actor.play, or -1 after any stopAll; playSound uses it to avoid
    * cutting off a track in 0 to 9.
    */
   private static int currentMusic = -1;
   private static int menuX;
   private static int menuY;
   private static int menuWidth;
   private static int menuHeight;
   private static int menuOffset;
   private static int menuTimer;
   /**
    * Letterbox bar height: the top bar is animTick pixels tall and the bottom bar half that, and
    * the prompt text needs at least 62.
    * Radius of the circle on screens 18 and 19. On screen 13, any positive value shows the panel,
    * and the value also drives the icon frames and the prompt delay.
    */
   private static int animTick;
   public static int screenMode;
   /**
    * Set by setMode(24 or 25) with argument 0 and cleared by the other arguments. While set,
    * later setMode calls keep animTick, and key 6 may advance queued tracks.
    */
   private static boolean dirty;
   private static int stateIdle = 0;
   private static int pendingParam = 1;
   private static int stateNone = 0;
   /**
    * dialogState values that mode 25 compares against to choose its stage.
    */
   private static int battlePhase = 1;
   private static int waitPhase = 2;
   private static int resultPhase = 3;
   public static Vector messageQueue = new Vector(20);
   public static Vector eventQueue = new Vector(10);
   private static int[][] levelMatrix;
   private static int portalCount;
   static boolean playerDead;
   static int exitState;
   /**
    * Shake offsets. Each update flips their sign and lowers a positive one by 1 until both reach
    * 0.
    */
   private static int bounceX;
   private static int bounceY;
   public static int minXBound;
   public static int maxXBound;
   public static int minYBound;
   public static int maxYBound;
   /** Variable for whether the camera looks at the object right away. */
   public static boolean levelReady;
   /**
    * Camera position in world pixels; drawTile subtracts it to get screen positions.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Goal of the camera's top-left corner, written by updateCameraTarget.
    */
   public static int targetX2;
   public static int targetY2;
   private static int frameTick;
   private static int frameLimit;
   public static int timeScale;
   private static int spawnTimer;
   private static int spawnLimit;
   public static GameObject leftButton;
   /** Currently active sprite. */
   public static GameObject activeTarget;
   /** Previous active sprite. */
   private static GameObject pendingEntity;
   public static int[] scoreTable = new int[4];
   private static int livesLeft;
   public static GameObject carriedEntity;
   public static GameObject focusedTarget;
   private static int chargeTime;
   /**
    * Set when the camera stops moving; only then does the focus hold start draining lockTimer.
    */
   private static boolean bossAwake;
   public static boolean showWarning;
   public static boolean flipHorizontal;
   /**
    * While zoomTimer is 0 or more, zoomLevel replaces both camera step caps.
    */
   private static int zoomLevel;
   private static int zoomTimer;
   public static int bulletCount;
   public static int bulletLimit;
   public static int bulletSpeed;
   public static boolean touchActive;
   public static GameObject draggedSprite;
   /**
    * Nonzero while a shake runs; its sign flips on each update.
    */
   private static int shakeActive;
   private static int shakeTimer;
   /**
    * Only column 3 of row checkpointIndex is read here; it is put into message 88 in place of
    * "$$$".
    * Rows used when column 0 is 0: [1] is a frame of sprites[20], and [3] and [2] are shown as
    * "[3] / [2]".
    */
   private static short[][] cueTable = new short[][]{new short[]{0, 6, 3, 0}};
   public static int lastEnemy = -1;
   public static int killCount = 0;
   public static int missCount = 0;
   private static int[] colorPalette = new int[]{9568256, 15728640, 15372946, 16727357, 15728640, 9568256};
   private static int savedCoins;
   private static int savedCoinsBackup;
   public static int itemsTaken;
   public static int itemsDropped;
   public static int enemiesBeaten;
   public static int enemyCount;
   private static int saveCount;
   private static int tallyScore;
   private static int sceneState;
   private static int bonusRise;
   private static long startTime;
   private static int elapsedSeconds;
   private static int bestTime;
   private static boolean timerRunning;
   private static Vector fireworks = new Vector(3);
   private static int fireworkCount;
   private static Vector debris = new Vector(10);
   private static int debrisCount;
   private static boolean soundMuted;
   private static boolean musicMuted;
   /**
    * One byte array per track per cinematic, holding the track's header and events as read from
    * the source, plus two trailing bytes for the saved read position.
    */
   private static byte[][][] tracks;
   private static short[] trackStarts;
   private static short[] trackEnds;
   /**
    * A negative value at an entry's index lets beginLayerScript be called for that entry in renderMenu
    * and drawTutorial.
    * Per-cinematic frame counter: -1 means not running, otherwise the frame advanceTracks will
    * process next.
    * Its length, not that of entityStates, sets how many entities restartLevel passes to
    * finishLayerScript.
    */
   private static short[] entitySpawnData;
   /**
    * The bit with value 4 blocks collection in drawTutorial and is cleared when the tutorial
    * exits in state 2.
    * Per-cinematic state bits; bit 0x2 keeps a cinematic out of the active count and makes it
    * reset when it finishes.
    * One byte per entity; the checkpoint body stores them one after another from offset 34, and
    * restoring always clears bit 2 of each byte.
    */
   private static byte[] entityStates;
   public static GameObject activeActor;
   private static int delayTicks;
   /**
    * Number of camera tracks processed in the latest advanceTracks call.
    */
   private static int frameAdvances;
   public static int queuedCount;
   /**
    * Holds three entries per loading entry; drawProgressFrame reads offset +2 for the intro
    * animation row and +1 for the looping row.
    */
   private static final int[] progressRows = new int[]{2, 14, 0, 2, 15, 1, 2, 17, 3, 2, 18, 4, 1, 19, 5, 1, 20, 6, 4, 21, 7, 4, 22, 8, 4, 23, 9, 3, 24, 10, 3, 25, 11, 3, 26, 12, 3, 27, 13};
   private static int progressAccumulator = 0;
   private static int progressIndex = 0;
   private static int[] progressColors = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
   private static int[] progressColorsAlt = new int[]{15488768, 16746240, 16760953, -19877, 16746240, 16736768};
   private static long seedValue;
   /**
    * Every object created in this level, indexed by creation order. actorCount is the next free
    * slot, and ids are idOffset plus the slot.
    * Only the first actorCount slots are live; loops that call removeActor decrement their
    * index so the same slot is examined again.
    */
   private static GameObject[] actors;
   private static int actorCount;
   /**
    * Equals last id − actorCount + 1, so with ids 5, 6, 8, 9 it is 6; for distinct ascending ids
    * an id k can sit no lower than index k − idOffset.
    */
   private static int idOffset;
   public static Player mainActor;
   public static Unit bossActor;
   public static PlayerSprite secondHero;
   public static PlayerVehicle roadVehicle;
   public static AiVehicle car;
   public static boolean showHint;
   public static boolean cameraFrozen;
   /**
    * Created by setActiveTarget when state is 8. It is revealed and dropped on the first key
    * code from 1 to 16.
    */
   private static GameObject hintSprite;
   /**
    * Chooses whether a speech bubble hangs below its anchor point (true) or rises above it with a
    * tail underneath (false).
    * Close-up layout. Positions are projected by depth, shake no longer flips, and layers 0 to 2
    * stop following the camera.
    */
   public static boolean compactLayout;
   private static int[][] levelTable = new int[][]{{0, 1}, {2, 3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}};
   public static Vector buttonList = new Vector(10);
   private static int buttonCursor = 0;
   private static int buttonScroll = 0;
   private static int buttonAreaTop = 240;
   private static int buttonAreaBottom = 268;
   private static int rowHeight = 40;
   private static int rowOffset;
   private static int buttonHeight = 60;
   /**
    * Eight entries of [packed direction, random extra length], filled again each frame the burst
    * is shown.
    */
   private static int[][] lineTargets = new int[8][2];
   private static int animationStep = 0;
   /**
    * Parallel arrays of 15 particle slots; one index refers to the same particle in every particle
    * array.
    * The five particle arrays hold 15 entries each and are filled once, when particlesInit is
    * still false.
    */
   private static short[] particleX = new short[15];
   private static short[] particleY = new short[15];
   private static byte[] particleFrame = new byte[15];
   private static byte[] particleSpeed = new byte[15];
   private static byte[] particleSway = new byte[15];
   private static boolean particlesInit = false;
   /**
    * Parallel arrays of 5 bubble slots, indexed together like the particle arrays.
    * Five bubble slots; a bubbleFrame of 0 marks a slot as free.
    */
   private static short[] bubbleX = new short[5];
   private static short[] bubbleY = new short[5];
   private static short[] bubbleAge = new short[5];
   private static byte[] bubbleFrame = new byte[5];
   private static boolean flashActive = false;
   private static boolean flashDouble = false;
   private static int flashTimer;
   /**
    * Patterns for the flash, indexed by flashStep; only entries 0 and 1 are used.
    */
   private static int[] flashFrames = new int[]{-1996488705, -1426063361};
   private static int hashIndex = 0;
   static boolean particlesEnabled = false;
   static boolean windReversed = false;
   static int keyState = 0;
   private static int fallTimer;
   private static int fallSpeed;
   public static boolean gridReady;
   private static boolean won;
   private static int nextPieceX;
   private static int nextPieceY;
   private static int dropColumn;
   private static int[] pathCost;
   private static int[] pathVisited;
   /**
    * Save bytes: 6 and 7 hold progress, 8 hasOverlay, 9 hardMode, 10 difficulty.
    * Allocated at 20504 bytes by createSaveData: a 24-byte header followed by the checkpoint body
    * written by saveProgress.
    * Save buffer of a fixed 20504 bytes, filled from the stored record or by createSaveData in
    * state 0.
    */
   private static byte[] saveData = null;
   private static boolean saveLoaded = false;
   private static int[] stepCounts = new int[]{18, 16, 22};
   private static int bonusCount;
   private static int bonusCountdown;
   private static int bonusLimit;
   private static int bonusStep;
   public static boolean godMode;
   private static int comboIndex = 0;
   private static int[] comboKeys = new int[]{6, 6, 6, 6};
   /**
    * cueData is a flat array in which entry j starts at j * cueStride and begins with a string
    * key; cueIndex is how many entries opcode 26 lists.
    * Number of selectable cursor rows.
    */
   private static int cueIndex = 0;
   private static int gridY = 0;
   private static int gridStep = 1;
   private static int gridStepAlt = 2;
   /** Cue ids per cursor entry, negative for none. */
   private static int[] cueData = new int[2 * 5];
   public static final int[] goldPalette;
   /** Stores level's left X among other scrolls. */
   public static int minX = -1000;
   /** Stores level's top Y among other scrolls. */
   public static int minY = -1000;
   /** Stores level's right X among other scrolls. */
   public static int maxX = -1000;
   /** Stores level's bottom Y among other scrolls. */
   public static int maxY = -1000;
   private static int leftLimit = -1000;
   private static int rightLimit = -1000;
   private static int topLimit = -1000;
   private static int panelWidth = 60;
   private static int panelHeight = 20;
   private static int panelPadding = 10;
   /**
    * Written by drawSoftKeys as the measured left label width plus 10 pixels.
    */
   private static int leftSoftKeyWidth = 50;
   /**
    * Written by drawSoftKeys as the measured right label width plus 10 pixels.
    */
   private static int rightSoftKeyWidth = 50;
   private static int iconWidth = 52;
   private static int iconHeight = 127;
   private static int buttonWidthWide = 190;
   private static int buttonWidthNarrow = 177;
   private static int labelWidth = 40;
   private static int labelHeight = 35;
   private static int titleY = 89;
   private static int lineSpacing = 50;
   private static int spriteX = 56;
   private static int spriteBaseY = 126;
   private static int option1Y = 110;
   private static int bottomBtnY = 155;
   private static int leftBtnX = 81;
   private static int option2X = 81;
   private static int itemX = 56;
   private static int arrowX = 56 + 40;
   private static int arrowUpY = 74;
   private static int itemBaseY = 74 + 30;
   private static int arrowDownY = 227;
   private static int rowBaseY = 28;
   private static int bottomButtonY = 70;
   private static boolean hudVisible = false;
   private static int pageBtnX = arrowX;
   private static int pageUpY = arrowUpY;
   private static int pageDownY = arrowDownY;
   private static int listBaseY = itemBaseY;
   private static int optionX = itemX;
   private static int footerX = 180;
   private static int footerY = 22;
   private static int cursorXPos = pageBtnX - 40;
   private static int firstRowY = 165;
   private static int markerX = 56;
   private static int markerY = 228;
   private static int dragActive;
   /**
    * Key code of the keypad rectangle that contains the tap in state 11, or 0 when the tap hits
    * none.
    */
   private static int pressedKey;
   private static int centerX2;
   private static int centerY;
   private static int targetHeightOffset;
   private static int animFrame;
   private static int lineCount;
   private static Sprite hudSprite;
   private static GameObject hitSprite;
   private static GameObject nearSprite;
   private boolean pageLoaded = false;
   private boolean pageReady = false;
   /**
    * Last position at which the overlay drew the pointer; set to -1000 after pointerReleased is
    * sent for an edge position.
    */
   private static int overlayX = -1000;
   private static int overlayY = -1000;

   /**
    * Hands the MIDlet and Display to GameUtil; all other state here is static and shared by every
    * instance.
    */
   public GameEngine(MIDlet dlet, Display display) {
      super(dlet, display);
   }

   /**
    * Fills decodeBuffer with the chosen frame scaled by the fixed-point factor scale and mirrored
    * by flags. It returns imageSize holding {width, height}, or null when either size rounds to
    * zero or the area reaches 15000 pixels.
    */
   static int[] renderScaled(int kind, Sprite sprite, int frame, int variant, int x, int y, int flags, int scale) {
      // Five kinds read a pre-cached frame. 62 uses category 6 by frame, 25 category 2 by variant,
      // 94 category 7 for frame 57 and otherwise category 3 by variant, and 24 category 5 entry 0.
      // 93 uses category 4 by frame - 36. Any other kind is rendered on the spot through
      // renderToPixels.
      if (kind == 62) {
         currentSpriteInfo = frameMeta[6][frame];
         System.arraycopy(frameCache[6][frame], 0, Sprite.pixelBuffer, 0, frameCache[6][frame].length);
      } else if (kind == 25) {
         currentSpriteInfo = frameMeta[2][variant];
         System.arraycopy(frameCache[2][variant], 0, Sprite.pixelBuffer, 0, frameCache[2][variant].length);
      } else if (kind == 94) {
         if (frame == 57) {
            currentSpriteInfo = frameMeta[7][variant];
            System.arraycopy(frameCache[7][variant], 0, Sprite.pixelBuffer, 0, frameCache[7][variant].length);
         } else {
            currentSpriteInfo = frameMeta[3][variant];
            System.arraycopy(frameCache[3][variant], 0, Sprite.pixelBuffer, 0, frameCache[3][variant].length);
         }
      } else if (kind == 24) {
         currentSpriteInfo = frameMeta[5][0];
         System.arraycopy(frameCache[5][0], 0, Sprite.pixelBuffer, 0, frameCache[5][0].length);
      } else if (kind == 93) {
         // Frame 36 maps to entry 0 here, so kind 93 needs frame of at least 36.
         currentSpriteInfo = frameMeta[4][frame - 36];
         System.arraycopy(frameCache[4][frame - 36], 0, Sprite.pixelBuffer, 0, frameCache[4][frame - 36].length);
      } else {
         currentSpriteInfo = renderToPixels(kind, sprite, frame, variant);
      }

      // The scaled sizes are the source sizes multiplied by the fixed-point scale and converted
      // back to whole pixels, so fractions are dropped.
      int width = GameUtil.toPixel(currentSpriteInfo[1] * scale);
      int height = GameUtil.toPixel(currentSpriteInfo[2] * scale);
      // Kind 94 never shrinks below 2x2, so it never takes the zero-size null return and the step
      // divisions below never divide by zero.
      if (kind == 94) {
         if (width < 2) {
            width = 2;
         }

         if (height < 2) {
            height = 2;
         }
      }

      // imageSize is written before the size checks, so it holds the computed sizes even when null
      // is returned.
      imageSize[0] = width;
      imageSize[1] = height;
      if (width != 0 && height != 0) {
         int startX;
         int stepX;
         // Flag bit 1 mirrors horizontally by starting at the last column and writing leftward;
         // bit 2 flips vertically in the same way for rows.
         if ((flags & 1) == 0) {
            startX = 0;
            stepX = 1;
         } else {
            startX = width - 1;
            stepX = -1;
         }

         int startY;
         int stepY;
         if ((flags & 2) == 0) {
            startY = 0;
            stepY = 1;
         } else {
            startY = height - 1;
            stepY = -1;
         }

         // Too-large results return null before any pixel is written, leaving decodeBuffer
         // unchanged.
         if (width * height >= 15000) {
            return null;
         }

         // source steps are fixed-point, one per target pixel
         int sourceStepX = GameUtil.toFixed(currentSpriteInfo[1]) / width;
         // Sampling starts at the source origin for both axes.
         int sourceStartX = sourceStepX * 0;
         int sourceStepY = GameUtil.toFixed(currentSpriteInfo[2]) / height;
         int sourceY = sourceStepY * 0;
         // target starts at the corner picked by the flags, and rowStep moves one whole row down,
         // or up when flipped vertically.
         int target = startX + startY * width;
         int rowStep = stepY * width;

         for (int row = 0; row < height; row++) {
            int sourceRow = GameUtil.toPixel(sourceY);
            int sourceX = sourceStartX;
            int sourceOffset = sourceRow * currentSpriteInfo[1];
            // The row start is remembered so the next row begins at the correct edge, however the
            // column loop moved target.
            int rowStart = target;
            // Source rows outside the frame height are skipped, so those decodeBuffer entries keep
            // whatever they held before.
            if (sourceRow >= 0 && sourceRow < currentSpriteInfo[2]) {
               // Kind 24 keeps only the low 8 bits of each source value; all other kinds copy the
               // whole pixel.
               if (kind == 24) {
                  for (int column = 0; column < width; column++) {
                     int sourceColumn;
                     // Sample columns are clamped to 0 .. width-1 of the source, so rounding at
                     // the edges cannot read outside the row.
                     if ((sourceColumn = GameUtil.toPixel(sourceX)) < 0) {
                        sourceColumn = 0;
                     }

                     if (sourceColumn >= currentSpriteInfo[1]) {
                        sourceColumn = currentSpriteInfo[1] - 1;
                     }

                     // the source byte becomes the alpha of a fixed colour
                     decodeBuffer[target] = (Sprite.pixelBuffer[sourceColumn + sourceOffset] & 0xff) << 24 | 0xfffd65;
                     target += stepX;
                     sourceX += sourceStepX;
                  }
               } else {
                  for (int column = 0; column < width; column++) {
                     int sourceColumn;
                     if ((sourceColumn = GameUtil.toPixel(sourceX)) < 0) {
                        sourceColumn = 0;
                     }

                     if (sourceColumn >= currentSpriteInfo[1]) {
                        sourceColumn = currentSpriteInfo[1] - 1;
                     }

                     // Only the low 24 bits are compared with the key RGB in currentSpriteInfo[0],
                     // so the source alpha does not affect the match.
                     decodeBuffer[target] = Sprite.pixelBuffer[sourceColumn + sourceOffset];
                     // the key colour is replaced by magenta
                     if ((decodeBuffer[target] & 0xffffff) == currentSpriteInfo[0]) {
                        decodeBuffer[target] = 16711935;
                     }

                     target += stepX;
                     sourceX += sourceStepX;
                  }
               }
            }

            // Moves to the next output row from the saved row start, then advances the fixed-point
            // source row by one step.
            target = rowStart + rowStep;
            sourceY += sourceStepY;
         }

         return imageSize;
      }

      return null;
   }

   /**
    * Looks up the cell at world pixel (x, y) in 20-pixel cells, for example x=45, y=30 gives cell
    * (2, 1). Value 255 marks an empty cell, and nothing is drawn for it. The draw position is x, y
    * itself and is not snapped to the cell corner.
    */
   public static void drawTile(Graphics graphics, int layer, int x, int y) {
      int tile;
      int empty;
      if ((empty = (tile = TileMap.getTile(layer, x / 20, y / 20)) == 255 ? 1 : 0) == 0) {
         int tileFlags = TileMap.getTileFlags(layer, x / 20, y / 20) & 0xff;
         // Draw mode 0 lets the Sprite apply the cell's transform flags itself at the unshifted
         // position.
         if (levelAnimations[layer].getDrawMode() == 0) {
            levelAnimations[layer].drawFrameTransformed(graphics, tile, x - cameraX, y - cameraY, tileFlags);
            return;
         }

         int drawX = x;
         int drawY = y;
         // In the other draw mode, flag bits 1 and 2 move the anchor one cell right and down, so a
         // mirrored tile is placed from the opposite edge of its cell.
         if ((tileFlags & 1) != 0) {
            drawX += 20;
         }

         if ((tileFlags & 2) != 0) {
            drawY += 20;
         }

         levelAnimations[layer].drawFrame(graphics, tile, drawX - cameraX, drawY - cameraY, tileFlags);
      }
   }

   /**
    * Draws soft-key labels on the bottom bar. The right label is always drawn if present; the left
    * label only in GameUtil.state 12 or 15. Each label gets a textSprite backing sized to its
    * measured width. A label blinks, drawn on even ticks only, while blinkTimer is positive and it
    * is the highlighted one. Example: cursor equal to confirmIndex with dialogVisible false and
    * blinkTimer 5 keeps the left label steady and blinks the right one.
    */
   private static void drawSoftKeys(String rightText, String leftText) {
      int selected = cursor;
      fonts[0].setPalette(0);
      if (leftText != null && leftText != "" && (GameUtil.state == 12 || GameUtil.state == 15)) {
         fonts[0].layoutText(leftText, (String)null);
         textSprite.drawFrame(GameUtil.graphics, 3, Sprite.getTextWidth(), 263, 0);
         // layoutText must run first, because getTextWidth reports the width of the text just laid
         // out.
         leftSoftKeyWidth = Sprite.getTextWidth() + 10;
         // The left label is drawn steadily only when dialogVisible is false and cursor is not 0;
         // otherwise it follows the blink.
         if (!dialogVisible && selected != 0 || blinkTimer <= 0 || GameUtil.frameCount % 2 == 0) {
            fonts[0].drawText(GameUtil.graphics, leftText, 3, 248, 20);
         }
      }

      if (rightText != null && rightText != "") {
         fonts[0].layoutText(rightText, (String)null);
         // The right backing is placed at 240 minus the measured width, so its right edge lines up
         // at x=240.
         textSprite.drawFrame(GameUtil.graphics, 3, 240 - Sprite.getTextWidth(), 263, 1);
         rightSoftKeyWidth = Sprite.getTextWidth() + 10;
         // The right label is drawn steadily when dialogVisible is set or cursor is not confirmIndex;
         // otherwise it follows the blink.
         if (dialogVisible || selected != confirmIndex || blinkTimer <= 0 || GameUtil.frameCount % 2 == 0) {
            fonts[0].drawText(GameUtil.graphics, rightText, GameUtil.screenWidth - 3, 248, 24);
         }
      }
   }

   /**
    * Draws black bars across the top and bottom of the screen. Example: animTick 62 gives a
    * 62-pixel top bar and a 31-pixel bottom bar.
    */
   private static void drawLetterbox() {
      GameUtil.graphics.setColor(0);
      GameUtil.fillRect(0, 0, GameUtil.screenWidth, animTick);
      GameUtil.fillRect(0, GameUtil.screenHeight - (animTick >> 1), GameUtil.screenWidth, animTick >> 1);
      // The localized prompt appears only once the bars have reached full height, something is
      // queued and dirty is set.
      if (queuedCount > 0 && dirty && animTick >= 62) {
         fonts[0].setPalette(0);
         fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 326), 120, 253, 3);
      }

   }

   static {
      int[] shadowColors = new int[]{1780805, 2965337};
      int[] greenShades = new int[]{41472, 63488, 4783944, 6029147, 33617920, 41472};
      int[] orangeShades = new int[]{15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
      int[] redShades = new int[]{15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
      int[] flameShades = new int[]{16714752, 16736768, 16755968, 16777215, 16755968, 16736768, 16714752};
      // goldPalette is final with no initializer at its declaration, so this static block must
      // assign it exactly once before the class is used; its five values mirror around the middle
      // entry.
      goldPalette = new int[]{16714752, 16755968, 16777215, 16755968, 16714752};
   }
/*
 * Draws the game's interface from GUI command tables and renders a few special screens. drawScript
 * walks the rows of one table in guiData, with the opcode in column 0 and arguments in later
 * columns, and paints text, sprites, rectangles and speech bubbles onto GameUtil.graphics. drawScreen
 * picks an effect by playMode: a closing circle, a rotating masked spinner, or a message panel
 * chosen by dialogState. Both read shared static state that other code sets, such as
 * cameraX/cameraY, animTick, choice and the cue fields. The remaining helpers prepare sprite
 * pixels and read tiles from TileMap.layers[0], whose cells are 20 pixels square.
 */





    private static int animDropY;








    /**
     * Set when the back action opens the dialog from menus 0 or 2; while it is set, confirming the
     * dialog ends the level whatever entry is focused.
     */
    private static boolean endLevelOnConfirm;


    /**
     * On screen 13 it selects which message is built. On screens 18 and 19 a positive value is the
     * key of the actor the circle centres on.
     * Second argument of setMode; what it means depends on playMode.
     */
    private static int dialogState;


    /** Active screen mode. 0 runs the normal game step. */
    public static int playMode;



    public static int checkpointIndex;

    private static int activeActorIndex;


    private static int cueStride = 2;

    /**
     * Executes the rows in order, and every case advances i by exactly one, so unknown opcodes are
     * skipped. Opcode 19 recurses into another table on the same Graphics. Because every
     * translation is summed into tx/ty and undone before returning, a subscript's offsets stack on
     * the caller's while it runs, but the caller's origin is unchanged afterwards.
     */
    private static void drawScript(int gui) {
        int tx = 0, ty = 0;
        int i = 0;
        int color;
        for (; i < guiData[gui].length; ) {
            switch (getCommandValue(gui, i, 0)) {
            // The offset is applied immediately so that later rows, including subscripts, draw
            // relative to it, and it is recorded so it can be undone at the end.
            case 17: // TRANSLATE
                int arg1 = getCommandValue(gui, i, 1);
                int arg2 = getCommandValue(gui, i, 2);
                GameUtil.graphics.translate(arg1, arg2);
                tx += getCommandValue(gui, i, 1);
                ty += getCommandValue(gui, i, 2);
                i++;
                break;

            case 19: // SUBSCRIPT
                drawScript(getCommandValue(gui, i, 1));
                i++;
                break;

            case 6: // DRAWTEXTWITHFONT
                int textId = getCommandValue(gui, i, 1);
                // A negative string id in column 1 hides the row, which lets setCommandValue
                // switch a text entry off without removing it.
                if (textId < 0) {
                    i++;
                    break;
                }

                // Column 2 and column 1 are passed as the first and second arguments of
                // getLocalizedString. Column 6 picks the font, column 7 its palette, columns 3 and
                // 4 give the position and column 5 is passed as the last argument of drawString.
                String text = getLocalizedString(getCommandValue(gui, i, 2),
                        getCommandValue(gui, i, 1));
                fonts[getCommandValue(gui, i, 6)].setPalette(getCommandValue(gui,
                        i,
                        7));
                fonts[getCommandValue(gui, i, 6)].drawText(GameUtil.graphics,
                        text,
                        getCommandValue(gui, i, 3),
                        getCommandValue(gui, i, 4),
                        getCommandValue(gui, i, 5));
                i++;
                break;

            case 4: // DRAWFILLRECT
                fillRect(getCommandValue(gui, i, 1),
                        getCommandValue(gui, i, 2),
                        getCommandValue(gui, i, 3),
                        getCommandValue(gui, i, 4));
                i++;
                break;

            case 7: // DRAWIMAGE
                int spriteId = getCommandValue(gui, i, 1);
                int anim = getCommandValue(gui, i, 2);
                int frame = getCommandValue(gui, i, 3);
                int x = getCommandValue(gui, i, 4);
                int y = getCommandValue(gui, i, 5);
                int drawFlags = getCommandValue(gui, i, 6);
                // Any negative sprite, animation or frame id makes the row a no-op, in the same
                // way a negative string id does for text rows.
                if (spriteId < 0 || anim < 0 || frame < 0) {
                    i++;
                    break;
                }

                sprites[spriteId].drawFrame(GameUtil.graphics,
                        anim,
                        frame,
                        x,
                        y,
                        drawFlags,
                        0,
                        0);
                i++;
                break;

            // Wrapped text: column 8 is the wrap width, and column 11 multiplies the camera
            // offset. With 0 the text stays fixed on screen; with 1 it moves with the world, so a
            // point at x 300 with cameraX 100 draws at 200.
            case 12:
                String message = getLocalizedString(getCommandValue(gui, i, 2),
                        getCommandValue(gui, i, 1));
                message = fonts[getCommandValue(gui, i, 6)]
                        .wrapText(message, getCommandValue(gui, i, 8));
                fonts[getCommandValue(gui, i, 6)].setPalette(getCommandValue(gui,
                        i,
                        7));

                // measureText must run before drawTextPart, because it fills Sprite.textInfo,
                // which drawTextPart reads for the truncated string. Columns 9 and 10 are passed
                // through only on this path.
                if (playMode == 6) {
                    // only the first charLimit characters are shown
                    message = message.substring(0, charLimit);
                    fonts[getCommandValue(gui, i, 6)]
                            .measureText(message, getCommandValue(gui, i, 8));

                    // Called once for each frame drawn while the text is being revealed.
                    removeReleasedKeys();

                    fonts[getCommandValue(gui, i, 6)].drawTextPart(GameUtil.graphics,
                            message,
                            Sprite.textInfo,
                            getCommandValue(gui, i, 3)
                                    - getCommandValue(gui, i, 11) * cameraX,
                            getCommandValue(gui, i, 4)
                                    - getCommandValue(gui, i, 11) * cameraY,
                            getCommandValue(gui, i, 9),
                            getCommandValue(gui, i, 10),
                            getCommandValue(gui, i, 5));
                } else
                    fonts[getCommandValue(gui, i, 6)]
                            .drawText(GameUtil.graphics,
                                    message,
                                    getCommandValue(gui, i, 3)
                                            - getCommandValue(gui, i, 11)
                                            * cameraX,
                                    getCommandValue(gui, i, 4)
                                            - getCommandValue(gui, i, 11)
                                            * cameraY,
                                    getCommandValue(gui, i, 5));
                i++;
                break;

            case 1: // DRAWSETCOLOR
                color = getCommandValue(gui, i, 1);
                GameUtil.graphics.setColor(color);
                i++;
                break;

            // Opcode 9 does the same thing as opcode 1: it sets the current colour from column 1.
            case 9:
                color = getCommandValue(gui, i, 1);
                GameUtil.graphics.setColor(color);
                i++;
                break;

            // Draws each cue entry on its own line of fonts[0], with the text placed at columns 1
            // and 2, then outlines the row at selectedIndex with a box 80 pixels wide that starts 2
            // pixels left of the text. Example: with line height 16, selectedIndex 2 and column 2 at 40,
            // the box is at y 72 and is 15 high.
            case 26: // list of entries with a frame around the selected one
                for (int j = 0; j < cueIndex; j++) {
                    String entryText = lookupString(cueData[j * cueStride]);
                    fonts[0].drawText(GameUtil.graphics,
                            entryText,
                            getCommandValue(gui, i, 1),
                            getCommandValue(gui, i, 2) + j
                                    * fonts[0].getLineHeight(), getCommandValue(gui, i, 3));
                }
                int boxX = getCommandValue(gui, i, 1) - 2;
                int boxY = getCommandValue(gui, i, 2) + selectedIndex * fonts[0].getLineHeight();
                int boxHeight = fonts[0].getLineHeight() - 1;
                GameUtil.graphics.drawRect(boxX, boxY, 80, boxHeight);

                i++;
                break;

            // The number of lines is the smaller of column 6 and the line count measured at a
            // 120-pixel wrap width. A single line makes the bubble its measured width (wrapped[2])
            // plus 4; several lines use column 5 plus 6. The width is never below 30, so a
            // 20-pixel word gives 24, which is raised to 30. The bubble is centred on column 3 in
            // screen coordinates.
            case 41: // speech bubble with a tail
                GameUtil.graphics.setColor(0xffffff);

                // Find no of lines, limited to the row's maximum
                int lines = getCommandValue(gui, i, 6);
                short[] wrapped = fonts[1]
                        .measureText(
                                getLocalizedString(
                                getCommandValue(gui, i, 2),
                                getCommandValue(gui, i, 1)), 120);
                if (wrapped[0] < lines) {
                    lines = wrapped[0];
                }

                // find width
                int bubbleWidth;
                int bubbleX;
                if (wrapped[0] == 1) {
                    bubbleWidth = wrapped[2] + 2 * 2;
                } else {
                    bubbleWidth = getCommandValue(gui, i, 5) + 2 * 2 + 2;
                }
                if (bubbleWidth < 30) {
                    bubbleWidth = 30;
                }

                bubbleX = getCommandValue(gui, i, 3) - cameraX - bubbleWidth / 2 - 1;

                int bubbleY;
                // In compact mode the top sits 2 pixels above the anchor, so the bubble hangs
                // downward. Otherwise the top is raised by the bubble's text height, so the
                // bubble's bottom edge stays near the anchor.
                if (compactLayout) {
                    bubbleY = getCommandValue(gui, i, 4) - cameraY - 2;
                } else {
                    bubbleY = getCommandValue(gui, i, 4) - cameraY - lines
                            * (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) - 2;
                }

                // The height is the number of lines times (line height + line spacing), plus 8
                // pixels of padding; the corners are rounded with a radius of 4.
                GameUtil.graphics.fillRoundRect(
                        bubbleX,
                        bubbleY,

                        bubbleWidth,
                        lines * (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) + 8,
                        4,
                        4);

                // tail follows the active actor, kept inside the bubble
                int tailX = getCommandValue(gui, i, 3) - cameraX - 5;
                if (activeActor != null) {
                    if (activeActor.screenX >= bubbleX + bubbleWidth - 8) {
                        tailX = bubbleX + bubbleWidth - 8;
                    } else if (activeActor.screenX <= bubbleX + 8) {
                        tailX = bubbleX + 8;
                    } else {
                        tailX = activeActor.screenX;
                    }
                }

                int coordA;
                int coordB;
                int coordC;
                // In compact mode two corners share one point, so the triangle collapses to a thin
                // sliver above the top edge. Otherwise the tail hangs 6 pixels below the anchor,
                // and confirmed flips which side its wide edge extends to (±8 and ±2 pixels from
                // tailX).
                if (compactLayout) {

                    coordA = getCommandValue(gui, i, 4) - cameraY - 2;
                    coordB = getCommandValue(gui, i, 4) - cameraY - 2;
                    coordC = getCommandValue(gui, i, 4) - cameraY - 6 - 2;
                    GameUtil.graphics.fillTriangle(tailX + 8,
                            coordA,
                            tailX + 2,
                            coordB,
                            tailX,
                            coordC);
                } else {
                    int sideOffset = confirmed ? -8 : 8;
                    coordA = tailX + sideOffset;
                    coordB = getCommandValue(gui, i, 4) - cameraY + 6;
                    coordC = confirmed ? -2 : 2;
                    coordC = tailX + coordC;
                    int baseY = getCommandValue(gui, i, 4) - cameraY + 6;

                    int tipY = getCommandValue(gui, i, 4) - cameraY + 6 + 6;

                    GameUtil.graphics.fillTriangle(coordA, coordB, coordC, baseY,
                            tailX, tipY);
                }
                i++;
                break;

            // Fixed-size white balloon: column 1 equal to 0 gives a box with a small pointer on
            // its left edge; any other value gives a wider box with no pointer.
            case 42: // DRAWBALLOON
                GameUtil.graphics.setColor(0xffffff);
                if (getCommandValue(gui, i, 1) == 0) {
                    GameUtil.graphics.fillRoundRect(50, 5, 185, 59, 9, 9);
                    GameUtil.graphics.fillTriangle(50, 26, 50, 20, 40, 23);
                } else {
                    GameUtil.graphics.fillRoundRect(5, 4, 230, 59, 9, 9);
                }
                i++;
                break;

            default:
                i++;
                break;
            }
        }
        // Removes the summed offset, including any that a subscript undid itself, leaving
        // GameUtil.graphics as the caller had it.
        if (tx != 0 || ty != 0) {
            // restore graphics
            GameUtil.graphics.translate(-tx, -ty);
        }
    }

    public static int passThrough(int value) {
        return value;
    }

    /**
     * Clearing activeActor also makes the speech-bubble tail fall back to its anchor position.
     */
    public static void removeCurrentLayer() {
        currentLayer = -1;

        if (activeActor != null) {
            activeActor = null;
            activeActorIndex = -1;
        }
    }

    /**
     * A negative gui id reads as 0, so every column of a row that refers to no table reads as
     * zero.
     */
    private static short getCommandValue(int gui, int row, int column) {
        if (gui < 0) {
            return 0;
        }

        try {
            if (row >= guiData[gui].length) {
                throw new Exception("Exception : out of GUI range. GUI - "
                        + gui);
            }
        } catch (Exception e) {
        }
        return guiData[gui][row][column];
    }

    /**
     * A negative gui id is ignored. The value is narrowed to a short, so anything outside
     * -32768..32767 wraps when it is stored.
     */
    public static void setCommandValue(int gui, int row, int column, int value) {
        if (gui < 0) {
            return;
        }

        try {
            if (row >= guiData[gui].length) {
                throw new Exception("Exception : out of GUI range. GUI - "
                        + gui);
            }
        } catch (Exception e) {
        }

        guiData[gui][row][column] = (short) value;
    }

    /**
     * Sets both target coordinates together with the busy flag.
     */
    public static void setTarget(int dx, int dy) {
        targetX = dx;
        targetY = dy;
        busy = true;
    }

    /**
     * Builds the entity once and later only resets it and moves it back to y 64 in fixed point. It
     * then gives it animation 178 and a target of 94; drawScreen overwrites that target each frame
     * unless it has become -1. Must run before screen 13 reaches dialogState 2.
     */
    private static void initListWidget() {
        if (checkpointEntity == null) {
            checkpointEntity = spawnActor(6, 4, 0, toFixed(64), 0);
        } else {
            checkpointEntity.setState(0);
            checkpointEntity.setPosition(0, toFixed(64), 0);
        }
        checkpointEntity.setAnimation(178);
        checkpointEntity.targetY = toFixed(94);
    }

    /**
     * Draws the overlay for the current playMode, covering only screens 18/19, 21 and 13; any
     * other id draws nothing.
     */
    private static void drawScreen() {
        // Closing-circle effect. The centre is the actor keyed by dialogState, using the camera's
        // cached screen position or another actor's world position shifted right by 8 and minus
        // the camera, or (120, 134) when dialogState is not positive.
        if (playMode == 18 || playMode == 19) {

            int dx;
            int dy;
            if (dialogState > 0) {
                GameObject actor = findActorByKey(dialogState);
                if (actor == roadVehicle) {
                    dx = actor.screenX;
                    dy = actor.screenY;
                } else {
                    dx = (actor.posX >> 8) - cameraX;
                    dy = (actor.posY >> 8) - cameraY;
                }
            } else {
                dx = 120;
                dy = 134;
            }

            Graphics gfx = GameUtil.graphics;
            int radius = animTick;
            int centerY = dy;
            int centerX = dx;
            Graphics graphics = gfx;
            radius = Math.max(radius, 0);
            // Example: with anim 100, rotation is 100*150>>8 = 58, and the ring loops run up to
            // 100*277>>8 = 108, so the black band is about 8 pixels thick just outside radius
            // anim.
            int rotation = (radius * 150) >> 8;
            graphics.setColor(0xFF000000);
            for (int i = radius; i < (radius * 277 >> 8); i++) {
                graphics.drawArc(centerX - i,
                        centerY - i,
                        i * 2,
                        i * 2, 0, 360);
            }

            // The second and third passes repeat the rings shifted one pixel left and right, which
            // fills the pixel gaps that single-pixel arcs leave between neighbouring radii.
            for (int i = radius; i <= (radius * 277 >> 8); i++) {
                graphics.drawArc(centerX - i - 1,
                        centerY - i,
                        i * 2,
                        i * 2, 0, 360);
            }

            for (int i = radius; i <= (radius * 277 >> 8); i++) {
                graphics.drawArc(centerX - i + 1,
                     centerY - i,
                     i * 2,
                     i * 2, 0, 360);
            }

            // Each triangle blackens one corner of the square with half-side anim, with legs
            // rotation pixels long, covering most of the gap between the ring and the rectangles
            // drawn next.
            graphics.fillTriangle(centerX + radius - rotation, centerY - radius,
                    centerX + radius, centerY - radius, centerX + radius,
                    centerY - radius + rotation);
            graphics.fillTriangle(centerX + radius - rotation, centerY + radius,
                    centerX + radius, centerY + radius, centerX + radius, centerY
                            + radius - rotation);
            graphics.fillTriangle(centerX - radius + rotation, centerY + radius,
                    centerX - radius, centerY + radius, centerX - radius, centerY
                            + radius - rotation);
            graphics.fillTriangle(centerX - radius + rotation, centerY - radius,
                    centerX - radius, centerY - radius, centerX - radius, centerY
                            - radius + rotation);

            // Fill the area around the circle
            if (centerY - radius > 0) {
                fillRect(0, 0, 240, centerY - radius);
            }

            if (centerX - radius > 0) {
                fillRect(0, 0, centerX - radius, 268);
            }

            if (240 - centerX + radius > 0) {
                fillRect(centerX + radius, 0,
                        240 - centerX + radius, 268);
            }

            if (268 - centerY + radius > 0) {
                fillRect(0, centerY + radius, 240,
                        268 - centerY + radius);
            }
            return;
        }

        // Rotating spinner masked by the dialog frame. It must use sprites[17]'s frame image,
        // whose alpha gives the mask's shape.
        if (playMode == 21) {
            Image dialogImg = sprites[17].images[0][3];
            int dw = dialogImg.getWidth();
            int dh = dialogImg.getHeight();
            int irw = dw << 1;
            int irh = dh << 1;

            if (spinnerImage == null) {
                spinnerImage = Image.createImage(irw, irh);
            }

            // Twelve 10-degree wedges spaced 30 degrees apart; changing arcStartAngle rotates the
            // whole pattern.
            Graphics radarGfx = spinnerImage.getGraphics();
            radarGfx.setColor(0xffffff);
            radarGfx.fillRect(0, 0, irw, irh);
            radarGfx.setColor(0xfffa69);
            for (int i = 0; i < 12; i++) {
                radarGfx.fillArc(0, 0, irw, irh, arcStartAngle + i * 30, 10);
            }

            // 1.copy radar image to the buffer
            // 2.apply the dialog image's alpha to all four mirrored quarters
            // 3.clear pure white pixels
            // 4.paint the buffer to the display

            int[] storeRadarImg = new int[irw * irh];
            spinnerImage.getRGB(storeRadarImg, 0, irw, 0, 0, irw,
                    irh);

            int[] dialogBufferNormal = new int[dw * dh];
            dialogImg.getRGB(dialogBufferNormal, 0, dw, 0, 0,
                    dw, dh);

            // The dialog image covers one quarter of the spinner. Each of its pixel's alpha is
            // applied to the matching spinner pixel and to the pixel's mirrors across both centre
            // lines, giving a four-way symmetric mask. Example: with irw 40, column 0 mirrors to
            // column 39. Any pixel whose colour is pure white is then made fully transparent.
            for (int i = 0; i < dh; i++) {
                for (int j = 0; j < dw; j++) {

                    int alpha = dialogBufferNormal[i * dw + j] & 0xff000000;
                    int color = storeRadarImg[i * irw + j] & 0xffffff;
                    storeRadarImg[i * irw + j] = color | alpha;

                    int ir = i;
                    int jr = (irw - j - 1);
                    int ic = (irh - i - 1);
                    int jc = j;

                    int rgb1 = storeRadarImg[ir * irw + jr] & 0xffffff;
                    storeRadarImg[ir * irw + jr] = rgb1 | alpha;

                    int rgb2 = storeRadarImg[ic * irw + jc] & 0xffffff;
                    storeRadarImg[ic * irw + jc] = rgb2 | alpha;

                    int rgb3 = storeRadarImg[ic * irw + jr] & 0xffffff;
                    storeRadarImg[ic * irw + jr] = rgb3 | alpha;

                    if ((storeRadarImg[i * irw + j] & 0xffffff) == 0xFFFFFF)
                        storeRadarImg[i * irw + j] = 0;
                    if ((storeRadarImg[ir * irw + jr] & 0xffffff) == 0xFFFFFF)
                        storeRadarImg[ir * irw + jr] = 0;
                    if ((storeRadarImg[ic * irw + jc] & 0xffffff) == 0xFFFFFF)
                        storeRadarImg[ic * irw + jc] = 0;
                    if ((storeRadarImg[ic * irw + jr] & 0xffffff) == 0xFFFFFF)
                        storeRadarImg[ic * irw + jr] = 0;

                }
            }

            // The top-left is dw pixels left of the main actor's screenX, which centres the
            // double-width image on the actor, and it is drawn 68 pixels higher than the actor's
            // screenY.
            drawRGB(GameUtil.graphics, storeRadarImg,
                        0,
                        irw,
                        mainActor.screenX - dw,
                        mainActor.screenY - dh - 68,
                        irw, irh, true);
            return;
        }

        if (playMode == 13) {
            String largeMessage = "";
            String smallMessage = "";
            String title = "";

            // Builds a title and message for each dialogState, replacing "$$$" in templates. In
            // state 0, choice is 0, -1 or -2 (see the -choice tests below), so 74 - choice picks
            // index 74, 75 or 76.
            switch (dialogState) {
            case 0:
                title = getLocalizedString(1, 102);
                smallMessage = replaceAll(getLocalizedString(1, 87),
                        "$$$",
                        getLocalizedString(1, 74 - choice));
                largeMessage = smallMessage + "\n\n\n"
                        + getLocalizedString(1, 323 - choice);

                break;
            case 1:
                title = getLocalizedString(1, 106);

                largeMessage = getLocalizedString(1, 88);
                largeMessage = replaceAll(largeMessage,
                        "$$$",
                        "" + cueTable[checkpointIndex][3]);

                break;
            case 2:

                if (choice == activeItem) {
                    title = getLocalizedString(1, 101);
                } else {
                    title = getLocalizedString(1, 100);
                }

                largeMessage = getLocalizedString(2, choice);

                break;

            case 3:

                title = getLocalizedString(1, 106);
                smallMessage = getLocalizedString(1, 87);
                largeMessage = replaceAll(smallMessage,
                        "$$$",
                        getLocalizedString(1, 77));

                break;

            case 4:
                title = getLocalizedString(1, 102);
                largeMessage = getLocalizedString(1, 73);

                break;

            case 5:

                title = getLocalizedString(1, 102);
                largeMessage = getLocalizedString(2, choice);
                break;
            }

            // In state 2 the text moves 10 pixels right to make room for the icon drawn to its
            // left.
            int textShiftX;
            if (dialogState == 2) {
                textShiftX = 10;
            } else {
                textShiftX = 0;
            }

            // wrapText fills Sprite.textInfo, and textInfo[0] - 1 is the number of lines beyond
            // the first. Example: three lines give extraLines 2, a panel top of (188-40)>>1 = 74,
            // a height of 100, and a title at y 94.
            if (animTick > 0) {

                largeMessage = fonts[1].wrapText(largeMessage,
                        180);

                int extraLines = Sprite.textInfo[0] - 1;
                drawPanel(0, 188 - extraLines * 20 >> 1, 240,
                        80 + (extraLines - 1) * 20, panelLayers,
                        255);

                fonts[0].setPalette(0);
                fonts[0].drawText(GameUtil.graphics,
                        title,
                        120,
                        114 - (extraLines * 20 >> 1), 3);

                fonts[1].setPalette(0);
                fonts[1].drawText(GameUtil.graphics,
                        largeMessage,
                        textShiftX + 120,
                        134,
                        3);

                // An icon is shown in state 2. When choice equals activeItem, animation 30 starts
                // 5 ticks after animTick, advances every 2 ticks and holds its last frame;
                // otherwise frame 0 of animation 29 is shown.
                if (dialogState == 2) {
                    int iconTicks = animTick - 5;
                    Sprite sprite;
                    int anim;
                    int frame;
                    if (choice == activeItem && iconTicks >= 0) {
                        sprite = sprites[19];
                        anim = 30;
                        // play once and hold the last frame
                        frame = (iconTicks >> 1) < sprites[19].getFrameCount(30)
                                ? (iconTicks >> 1) : sprites[19].getFrameCount(30) - 1;
                    } else {
                        sprite = sprites[19];
                        anim = 29;
                        frame = 0;
                    }
                    sprite.drawFrame(GameUtil.graphics,
                            anim,
                            frame,
                            textShiftX + 120 - (Sprite.textInfo[2] >> 1) - 20,
                            139 - extraLines
                                    * (fonts[1].getLineHeight() + fonts[1].getLineSpacing() >> 1),
                            0);

                    // The burst is spawned only on the tick where animTick equals 5, which is when
                    // the icon animation starts.
                    if (choice == activeItem && iconTicks == 0) {
                        spawnBurst(10,
                                toFixed(120 - (Sprite.textInfo[2] >> 1) - 20),
                                toFixed(139 - extraLines
                                        * (fonts[1].getLineHeight() >> 1)), 0, 0);
                    }

                    drawDialogPanel();

                    // The entity's target follows the panel top as the line count changes, unless
                    // the target has been set to -1. Its screen position is derived from its
                    // fixed-point position, using y minus z for height, before it is drawn.
                    if (choice != activeItem) {
                        if (checkpointEntity.targetY != -1) {
                            checkpointEntity.targetY = toFixed(188 - extraLines * 20 >> 1);
                        }

                        checkpointEntity.update();
                        checkpointEntity.updateAnimation();
                        checkpointEntity.applyMotion();

                        checkpointEntity.screenX =
                                toPixel(checkpointEntity.posX);
                        checkpointEntity.screenY =
                                toPixel(checkpointEntity.posY
                                        - checkpointEntity.height);
                        checkpointEntity.flags |= 8;

                        checkpointEntity.renderOverlay();
                    }
                } else if (dialogState == 0) {

                    // Wrapping smallMessage again refills Sprite.textInfo, so the icon below is
                    // placed under smallMessage's lines rather than largeMessage's. extraLines
                    // still refers to largeMessage.
                    fonts[1].wrapText(smallMessage, 180);
                    // The icon animation is chosen by -choice (0, 1 or 2). The frame advances
                    // every 4 ticks and loops through the animation.
                    if (-choice == 0) {
                        sprites[20].drawFrame(GameUtil.graphics, 14,
                                (animTick >> 2) % sprites[20].getFrameCount(14),
                                120,
                                114 - ((extraLines - 1) * fonts[1].getLineHeight() >> 1)
                                        + Sprite.textInfo[0] * fonts[1].getLineHeight() + 23,
                                0);
                    } else if (-choice == 1) {
                        sprites[20].drawFrame(GameUtil.graphics, 8,
                                (animTick >> 2) % sprites[20].getFrameCount(8),
                                120,
                                114 - ((extraLines - 1) * fonts[1].getLineHeight() >> 1)
                                        + Sprite.textInfo[0] * fonts[1].getLineHeight() + 23,
                                0);
                    } else if (-choice == 2) {
                        sprites[20].drawFrame(GameUtil.graphics, 12,
                                (animTick >> 2) % sprites[20].getFrameCount(12),
                                120,
                                114 - ((extraLines - 1) * fonts[1].getLineHeight() >> 1)
                                        + Sprite.textInfo[0] * fonts[1].getLineHeight() + 23,
                                0);
                    }

                }

                // blinking prompt
                if (animTick > 10 && GameUtil.frameCount % 10 > 5) {
                    // Shown only after 10 ticks, and only while frameCount % 10 is between 6 and 9,
                    // so it is visible for 4 of every 10 ticks.
                    fonts[1].drawText(GameUtil.graphics,
                            getLocalizedString(1, 327),
                            screenWidth >> 1,
                            154 + (extraLines * 20 >> 1), 17);
                }
            }
        }
    }

    /**
     * The display's version of c. MicroEmulator shows 24-bit colour, and its Graphics has no
     * getDisplayColor (it prints an error and gives -1), so c itself.
     */
    private static int displayColor(Graphics g, int c) {
        return c;
    }

    /**
     * Renders a module (mask 24) or an animation frame onto a magenta image sized to its bounds,
     * shifted so the bounds' top-left lands at (0,0). It then copies the pixels into
     * Sprite.pixelBuffer. Returns the display's version of magenta, the width and the height, so
     * callers can tell background pixels apart. Example: bounds of -5,-10,15,10 give a 20x20 image
     * with the sprite drawn at (5,10).
     */
    private static int[] renderToPixels(int mask, Sprite sprite, int anim,
            int frame) {
        if (mask == 24) {
            sprite.getModuleBounds(GameObject.tempBounds, frame, 0, 0, 0);
        } else {
            sprite.getFrameBounds(GameObject.tempBounds, anim, frame, 0, 0, 0);
        }

        int width = GameObject.tempBounds[2] - GameObject.tempBounds[0];
        int height = GameObject.tempBounds[3] - GameObject.tempBounds[1];
        if (width <= 0) {
            width = 1;
        }

        if (height <= 1) {
            height = 1;
        }

        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        int color = displayColor(g, 0xFF00FF) & 0xffffff;
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, width, height);

        if (mask == 24) {
            sprite.drawFrame(g, frame, -GameObject.tempBounds[0], -GameObject.tempBounds[1], 0);
        } else {
            sprite.drawFrame(g, anim, frame, -GameObject.tempBounds[0], -GameObject.tempBounds[1], 0);
        }

        // Source and target strides are both width here, so copyRowsShifted only reads the pixels
        // and returns.
        copyRowsShifted(image, Sprite.pixelBuffer,
                0,
                width,
                0,
                0,
                width,
                height);

        int results[] = new int[3];
        results[0] = color;
        results[1] = width;
        results[2] = height;
        return results;
    }

    /**
     * Replaces the RGB of every pixel in one frame that is neither magenta nor fully transparent
     * with color, keeping each pixel's own alpha byte.
     */
    private static void tintFrames(int spriteId, int frameIndex, int color) {

        for (int j = 0; j < sprites[spriteId].paletteColors[frameIndex].length; j++) {

            // skip the magenta key color and fully transparent pixels
            if ((sprites[spriteId].paletteColors[frameIndex][j] & 0x00ffffff) != 0xff00ff
                    && (sprites[spriteId].paletteColors[frameIndex][j] >> 24) != 0) {

                sprites[spriteId].paletteColors[frameIndex][j] =
                        (sprites[spriteId].paletteColors[frameIndex][j] & 0xff000000)
                                | (color);
            }
        }
    }

    // reads the image and spreads its rows from stride nw to stride w
    private static void copyRowsShifted(Image img, int[] pixels, int x, int w, int bx, int by, int nw, int nh) {
        // getRGB packs the rows at stride nw. If w is larger, row j is then moved to offset j*w,
        // processing rows from the last to the first. Example: with nw 3 and w 5, row 2 moves from
        // index 6 to index 10 and row 0 stays put. pixels must hold at least w*nh entries.
        img.getRGB(pixels, 0, nw, 0, 0, nw, nh);
        int shift = (w - nw) * nh;
        if (shift == 0) {
            return;
        }

        for (int j = nh - 1; j >= 0; j--) {
            shift -= w - nw;
            int rowStart = j * nw;
            for (int column = 0; column < nw; column++) {
                int target = rowStart + shift + column;
                pixels[target] = pixels[rowStart + column];
                pixels[rowStart + column] = 0; // clear the old pixel bytes
            }
        }
    }

    /**
     * Takes pixel coordinates and divides by 20 to find the cell, so (45, 10) reads cell (2, 0).
     * Outside the map it returns 24; inside it returns the low 5 bits of the tile.
     */
    public static byte getTileAt(int x, int y) {
        if (x < 0 || x >= TileMap.layers[0][2] * 20 || y < 0
                || y >= TileMap.layers[0][3] * 20) {
            return (byte) (24 & 0x1f);
        } else {
            return (byte) (((byte) TileMap.getTile(0, x / 20, y / 20))
                    & 0x1f);
        }
    }

    /**
     * Converts a linear index to a cell and then to pixels for the bounds check. Example: with
     * cellsPerRow 12, cell 27 is column 3, row 2, at pixel (60, 40). Outside the map it returns 0;
     * inside it keeps only bits 0x60 of the tile.
     */
    public static byte getTileByIndex(int cell) {
        int tx = (cell % cellsPerRow) * 20;
        int ty = (cell / cellsPerRow) * 20;

        if (tx < 0 || tx >= TileMap.layers[0][2] * 20 || ty < 0
                || ty >= TileMap.layers[0][3] * 20) {
            return (byte) (0 & 0x1f);
        } else {
            return (byte) (((byte) TileMap.getTile(0, tx / 20, ty / 20))
                    & 0x60);
        }
    }

/*
 * Runs the game's menu screens. It loads and configures sprites, draws a scrolling list of
 * localized entries over a title banner and animated background actors, and turns key presses into
 * menu actions, confirmation dialogs and state changes. renderMenu is the per-frame entry point:
 * it draws the list through drawMenuItems, then either moves the focus with moveCursor or draws
 * drawDialog when a confirmation is open, and finally passes input to handleMenuInput. These
 * methods share static state: the entry rows in lineTables, the focused row selectedIndex and its
 * scroll, the dialog button cursor, and blinkTimer, which holds back every action until a short
 * flash has played. drawTutorial is a separate paged help screen that leaves through changeState.
 */
    private static byte[][][] textTables;
    private static int[] layoutValues;
    static int markerIndex;
    public static int stageNumber;
    private static boolean introShown;
    private static Image newBadge;
    public static int selectedOption;
    private static boolean inputLocked;
    public static int queueSize;
    private static boolean layoutReady;
    private static Sprite focusSprite;
    /**
     * Instance flags for the pointer overlay: pointerShown makes the overlay draw the cursor frame
     * at overlayX, overlayY, and releaseAnimPending plays animation 0 there one frame at a time.
     */
    private boolean releaseAnimPending = false;

    private boolean pointerShown = false;

    /**
     * Creates sprite id from resource id and builds region 0, then applies per-index colours, frames
     * and extra regions before dropping the raw data. Sprites 13, 17 and 22 read flags,
     * currentIndex2, state or compactLayout, so those must be set before this call.
     */
    private static void initSprite(int id) {
        sprites[id] = new Sprite();
        sprites[id].load(GameUtil.readPackData(id), 0);
        sprites[id].cacheImages(0, 0, -1, -1);
        // These three get frames set up with 1 and 51, plus region 1 on top of region 0.
        if (id == 0 || id == 30 || id == 21) {
            sprites[id].whitenPalette(1, 51);
            sprites[id].cacheImages(1, 0, -1, -1);
        } else if (id == 50) {
            // Sprite 50 sets cells 1 to 3 and an offset before building regions 1 to 3, and then
            // empties the queue.
            sprites[50].copyPalette(1, 0);
            sprites[50].copyPalette(2, 0);
            sprites[50].copyPalette(3, 0);
            sprites[50].freeImages(0, -1);
            sprites[id].cacheImages(1, 0, -1, -1);
            sprites[id].cacheImages(2, 0, -1, -1);
            sprites[id].cacheImages(3, 0, -1, -1);
            clearFireworks();
        } else if (id == 32 || id == 14) {
            // no extra setup for these sprites
        } else if (id == 44) {
            sprites[id].setColor(0, 16777215);
            sprites[id].cacheImages(0, 0, -1, -1);
        } else if (id == 49) {
            sprites[id].cacheImages(1, 0, -1, -1);
        } else if (id == 48) {
            sprites[id].setColor(0, 16777215);
            sprites[id].cacheImages(0, 0, -1, -1);
        } else if (id == 1) {
            sprites[id].setColor(1, 65280);
            sprites[id].setColor(2, 3355443);
            sprites[id].cacheImages(1, 0, -1, -1);
            sprites[id].cacheImages(2, 0, -1, -1);
            sprites[id].freeImages(0, -1);
        } else if (id == 13) {
            // Region 1 is built only when the third flag for currentIndex2 is not -1; otherwise
            // the sprite keeps just region 0.
            if (levelTileSets[(currentIndex2 * 3) + 2] != -1) {
                sprites[id].setPalette(1);
                sprites[id].cacheImages(1, 0, -1, -1);
            }
        } else if (id != 5) {
            if (id == 35) {
                sprites[id].setColor(0, 16777215);
                sprites[id].cacheImages(0, 0, -1, -1);
            } else if (id == 17) {
                // In state 1 the colour is always set; in other modes a compact layout leaves
                // colour 0 and region 0 as built above.
                if (GameUtil.state == 1) {
                    sprites[id].setColor(0, 16777215);
                    sprites[id].cacheImages(0, 0, -1, -1);
                } else if (!compactLayout) {
                    sprites[id].setColor(0, 16776549);
                    sprites[id].cacheImages(0, 0, -1, -1);
                }
            } else if (id == 22) {
                if (compactLayout) {
                    sprites[id].setColor(0, 16757537);
                } else {
                    sprites[id].setColor(0, 1687786);
                }
                sprites[id].cacheImages(0, 0, -1, -1);
            } else if (id == 34) {
                sprites[34].setColor(0, 8684676);
                sprites[id].cacheImages(0, 0, -1, -1);
            } else if (id == 26 || id == 27) {
                // Every frame of sprites 26 and 27 gets a region, not only the first.
                for (int frame = 0; frame < sprites[id].paletteCount; frame++) {
                    sprites[id].cacheImages(frame, 0, -1, -1);
                }
            } else if (id == 39) {
                sprites[id].setColor(0, 16777215);
                sprites[id].cacheImages(0, 0, -1, -1);
            }
        }
        releaseSprite(sprites[id]);
        // sprites 1, 17 and 50 are left unfinished here
        if (((1L << id) & 0x4000000020002L) == 0L) {
            sprites[id].finish();
        }
    }

    /**
     * Drops the sprite's frame, palette and tile arrays. Sprite.cache is a static field, so the
     * shared cache is cleared for every sprite, not only this one.
     */
    private static void releaseSprite(Sprite sprite) {
        sprite.frameData = null;
        sprite.paletteData = null;
        sprite.tileMap = null;
        Sprite.cache = null;
    }

    /**
     * Reads three consecutive resources: first, first+1 and, unless noFlags is true, first+2 (null otherwise). It
     * passes them to TileMap.loadLayer with layer, the target sprite and mode, and resource first+1 is
     * passed before resource first.
     */
    private static void buildSprite(int first, int layer, Sprite sprite, int mode, boolean noFlags) {
        byte[] header = GameUtil.readPackData(first);
        byte[] cells = GameUtil.readPackData(first + 1);
        byte[] cellFlags = null;
        if (!noFlags) {
            cellFlags = GameUtil.readPackData(first + 2);
        }
        TileMap.loadLayer(layer, cells, header, cellFlags, sprite, mode, 16, 0, 0);
    }

    /**
     * Decodes a resource's bytes into an Image and requests a garbage collection before returning
     * it.
     */
    private static Image loadImage(int resource) {
        byte[] data = GameUtil.readPackData(resource);
        Image image = Image.createImage(data, 0, data.length);
        System.gc();
        return image;
    }

    /**
     * Builds the banner only once; later calls do nothing while titleBanner is set. The resource
     * is read between openPack("/4") and closePack, and state 2 builds region 1 instead of
     * region 0.
     */
    private static void loadTitle() {
        if (titleBanner == null) {
            titleBanner = new Sprite();
            GameUtil.openPack("/4");
            titleBanner.load(GameUtil.readPackData(1), 0);
            if (GameUtil.state == 2) {
                titleBanner.cacheImages(1, 0, -1, -1);
            } else {
                titleBanner.cacheImages(0, 0, -1, -1);
            }
            GameUtil.closePack();
        }
    }

    /**
     * Releases backgroundSprite and clears the reference, so a second call does nothing;
     * titleBanner is not touched.
     */
    private static void releaseTitle() {
        if (backgroundSprite != null) {
            backgroundSprite.release();
            backgroundSprite = null;
        }
    }

    // Replaces each 38 entry by 36, 37 or 38 depending on the input choice, or drops it
    private static void decodeLine(int menu) {
        // With input enabled and a choice other than -1, every entry is kept, so the new row has
        // the same length. Otherwise the row is one slot shorter, which leaves room for exactly
        // one dropped 38 entry.
        byte[] row = (Input.isEnabled() && Input.getChoice() != -1) ? new byte[lineTables[menu].length] : new byte[lineTables[menu].length - 1];
        int kept = 0;
        for (int j = 0; j < lineTables[menu].length; j++) {
            if (lineTables[menu][j] == 38) {
                // Choice 0 writes 36, choice 1 writes 37 and choice 2 keeps 38. Choice -1 hits
                // continue, which skips the kept++ so that slot is reused.
                if (Input.isEnabled()) {
                    switch (Input.getChoice()) {
                        case -1:
                            continue;
                        case 0:
                            row[kept] = 36;
                            break;
                        case 1:
                            row[kept] = 37;
                            break;
                        case 2:
                            row[kept] = lineTables[menu][j];
                            break;
                    }
                } else {
                    // With input disabled, this decrement cancels the kept++ below, so the entry is
                    // dropped. Example: row {30, 38, 42} becomes {30, 42}.
                    kept--;
                }
            } else {
                row[kept] = lineTables[menu][j];
            }
            kept++;
        }
        lineTables[menu] = row;
    }

    /**
     * Draws up to maxRows entries of row menu starting at scroll, centred on x textX from y topY with 40 pixels
     * between rows, then the scroll arrows and the footer message. Example: topY 127 puts rows at
     * 127, 167 and 207, with each row's backing frame 19 pixels higher.
     */
    private static void drawMenuItems(int menu, int textX, int topY, int maxRows) {
        int drawn = 0;
        lineCount = lineTables[menu].length;
        for (int row = 0; row < Math.min(lineTables[menu].length, maxRows); row++) {
            String label = getLocalizedString(1, lineTables[menu][row + scroll]);
            // In menus 0 and 2, while input is enabled, entries 36, 37 and 38 use font style 1
            // wrapped to 120 pixels; every other entry resets to style 0.
            if ((menu == 0 || menu == 2) && Input.isEnabled() && (lineTables[menu][row + scroll] == 36 || lineTables[menu][row + scroll] == 38 || lineTables[menu][row + scroll] == 37)) {
                fonts[0].setPalette(1);
                label = fonts[0].wrapText(label, 120);
            } else {
                fonts[0].setPalette(0);
                fonts[0].reset();
            }
            // Frame 5 backs every row; the focused row adds frame 4, or frame 6 one pixel lower
            // while itemPressed is set.
            focusSprite.drawFrame(GameUtil.graphics, 5, itemX, ((drawn * 40) + topY) - 19, 0);
            if (selectedIndex == row + scroll) {
                if (!itemPressed) {
                    focusSprite.drawFrame(GameUtil.graphics, 4, itemX, ((drawn * 40) + topY) - 19, 0);
                } else {
                    focusSprite.drawFrame(GameUtil.graphics, 6, itemX, ((drawn * 40) + topY) - 18, 0);
                }
            }
            // The text is hidden only on odd frames while a blink runs on the focused row, outside
            // the dialog, with the cursor not on confirmIndex. This makes the chosen entry flash.
            if ((!dialogVisible && confirmIndex != cursor && selectedIndex == row + scroll && blinkTimer > 0 && GameUtil.frameCount % 2 != 0) ? false : true) {
                fonts[0].drawText(GameUtil.graphics, label, textX, (drawn * 40) + topY, 3);
            }
            // The badge is loaded lazily and only in state 2. A failed load is printed and
            // newBadge stays null, so the next row tries again.
            if (GameUtil.state == 2 && newBadge == null) {
                try {
                    newBadge = Image.createImage("/new.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (lineTables[menu][row + scroll] == 38 || lineTables[menu][row + scroll] == 36 || lineTables[menu][row + scroll] == 37) {
                short widest = 0;
                // Finds the largest second value among the pairs that follow the count in
                // Sprite.textInfo, and places the badge half that value plus 10 pixels right of
                // the entry's x. Example: a widest value of 80 puts it at textX + 50.
                for (int line = 0; line < Sprite.textInfo[0]; line++) {
                    if (Sprite.textInfo[1 + (line << 1) + 1] > widest) {
                        widest = Sprite.textInfo[1 + (line << 1) + 1];
                    }
                }
                Input.drawMark(GameUtil.graphics, newBadge, textX + (widest >> 1) + 10, (drawn * 40) + topY, 6);
            }
            drawn++;
        }
        GameUtil.graphics.setColor(16777215);
        // Menu 1 gets no arrows. The up arrow shows while entries lie above the window. The down
        // arrow assumes a fixed window of 3, so with 5 entries it shows for scroll 0 and 1.
        if (menu != 1) {
            if (scroll > 0) {
                focusSprite.drawFrame(GameUtil.graphics, 0, arrowX, arrowUpY, 0, 0, 0);
                if (scrollUpPressed) {
                    focusSprite.drawFrame(GameUtil.graphics, 1, arrowX, arrowUpY, 0, 0, 0);
                }
            }
            if (scroll < lineCount - 3) {
                focusSprite.drawFrame(GameUtil.graphics, 2, arrowX, arrowDownY, 0, 0, 0);
                if (scrollDownPressed) {
                    focusSprite.drawFrame(GameUtil.graphics, 3, arrowX, arrowDownY, 0, 0, 0);
                }
            }
        }
        // Menu 1 shows localized string 1 as the message; other menus clear it.
        drawSoftKeys(menu == 1 ? getLocalizedString(1, 1) : "", "");
    }

    /**
     * Runs once per frame after drawing. Key 5, and key 19 in state 14, only start a blink and
     * choose cursor 0 or confirmIndex; the action runs on the later frame where blinkTimer reaches
     * 0. Example: after a press sets 6, the next five calls do nothing and the sixth lowers it to
     * 0 and acts.
     */
    private static void handleMenuInput(int menu) {
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        // Dialog branch: a press only restarts the blink, and the choice is acted on once the
        // blink runs out.
        if (dialogVisible) {
            if (GameUtil.isKeyPressed(5)) {
                if (blinkTimer > 0) {
                    return;
                }
                blinkTimer = 6;
                return;
            } else if (blinkTimer != 0) {
                return;
            } else {
                // Cancelling closes the dialog and parks blinkTimer at -1. In state 2, the list
                // returns to menu 0 when save bytes 6 and 7 are both zero and godMode is off;
                // otherwise it returns to menu 2 with the second entry focused.
                if (cursor == confirmIndex) {
                    setFocusState(false, confirmIndex);
                    endLevelOnConfirm = false;
                    GameUtil.frameCount = 0;
                    nextAction = 0;
                    blinkTimer = -1;
                    GameUtil.clearInput();
                    if (GameUtil.state == 2) {
                        if (GameUtil.readByte(saveData, 6) == 0 && GameUtil.readByte(saveData, 7) == 0 && !godMode) {
                            menuIndex = 0;
                            selectedIndex = 0;
                            return;
                        } else {
                            menuIndex = 2;
                            selectedIndex = 1;
                            return;
                        }
                    } else {
                        selectedIndex = 0;
                        return;
                    }
                } else if (cursor == 0) {
                    setFocusState(false, confirmIndex);
                    GameUtil.clearInput();
                    if (lineTables[menu][selectedIndex] == 41 || endLevelOnConfirm) {
                        GameUtil.exitApp();
                        return;
                    } else if (lineTables[menu][selectedIndex] != 30) {
                        if (lineTables[menu][selectedIndex] == 42) {
                            // Calls advanceTracks until it returns 0 or less, then resets input
                            // and moves to state 1.
                            do {
                            } while (advanceTracks() > 0);
                            clearInput();
                            changeState(1);
                            return;
                        } else if (lineTables[menu][selectedIndex] == 29) {
                            // Hard mode writes a new save at once: the focused index goes to save
                            // byte 10 and the hard flag to byte 9, the file is written, and state
                            // 24 follows with returnMenu 13. Otherwise a new save is created and
                            // state 13 follows, with no write here.
                            if (hardMode) {
                                returnMenu = 13;
                                createSaveData();
                                difficulty = selectedIndex;
                                GameUtil.writeByte(saveData, 10, (byte) difficulty);
                                GameUtil.writeByte(saveData, 9, (byte) (hardMode ? 1 : 0));
                                writeSaveHeader();
                                setLevel(0);
                                chapterNumber = 0;
                                entryIndex = 0;
                                changeState(24);
                                return;
                            }
                            setLevel(0);
                            chapterNumber = 0;
                            entryIndex = 0;
                            createSaveData();
                            changeState(13);
                            return;
                        } else {
                            return;
                        }
                    } else if (currentIndex2 != 1 && currentIndex2 != 3) {
                        if (currentIndex2 != 0 || chapterNumber != 1) {
                            restartLevel(false);
                            return;
                        }
                        chapterNumber = 0;
                        currentIndex2 = levelIndex = 0;
                        setLevel(levelTable[entryIndex][0]);
                        clearInput();
                        changeState(9);
                        return;
                    } else {
                        setLevel(levelTable[entryIndex][0]);
                        clearInput();
                        changeState(9);
                        return;
                    }
                } else {
                    return;
                }
            }
        } else if (GameUtil.state == 14 && GameUtil.isKeyPressed(19)) {
            cursor = confirmIndex;
            if (blinkTimer <= 0) {
                blinkTimer = 6;
            }
        }
        // Key 5 picks the focused entry. Starting a fresh blink returns at once, and a press
        // during a running blink only sets the cursor.
        if (GameUtil.isKeyPressed(5)) {
            cursor = 0;
            if (blinkTimer <= 0) {
                blinkTimer = 6;
                return;
            }
        } else if (blinkTimer != 0) {
        } else {
            // Back: menu 1 returns to backMenu; menus 0 and 2 open the dialog with message 26 and
            // set endLevelOnConfirm, so confirming there ends the level.
            if (cursor == confirmIndex) {
                if (menu == 1) {
                    changeState(backMenu);
                }
                if (menu == 0 || menu == 2) {
                    nextAction = 26;
                    setFocusState(true, confirmIndex);
                    endLevelOnConfirm = true;
                }
            } else {
                // Each entry id maps to an action. Several only open the dialog, with a message id
                // in nextAction, and leave the work to the dialog branch above; the rest change
                // state directly.
                switch (lineTables[menu][selectedIndex]) {
                    case 29:
                        // Entry 29 asks first when save byte 6 or 7 is positive; with an empty
                        // save it starts directly, going through state 24 in hard mode.
                        if (GameUtil.readByte(saveData, 6) > 0 || GameUtil.readByte(saveData, 7) > 0) {
                            setFocusState(true, confirmIndex);
                            nextAction = 51;
                            break;
                        } else if (hardMode) {
                            returnMenu = 13;
                            changeState(24);
                            break;
                        } else {
                            setLevel(0);
                            chapterNumber = 0;
                            entryIndex = 0;
                            changeState(13);
                            break;
                        }
                    case 30:
                        nextAction = 263;
                        setFocusState(true, confirmIndex);
                        break;
                    case 31:
                        changeState(backMenu);
                        break;
                    case 32:
                        if (hardMode) {
                            selectedIndex = 0;
                            returnMenu = 16;
                            changeState(24);
                            break;
                        } else {
                            menuIndex = 3;
                            changeState(16);
                            break;
                        }
                    // Entries 36 to 38 share one action: they pass string 22 and the zero-based
                    // save slot to Input before state 17.
                    case 36:
                    case 37:
                    case 38:
                        Input.setText(getLocalizedString(1, 22), saveSlot - 1);
                        changeState(17);
                        break;
                    case 39:
                        selectedIndex = 0;
                        changeState(3);
                        break;
                    case 40:
                        changeState(6);
                        break;
                    case 41:
                        nextAction = 26;
                        setFocusState(true, confirmIndex);
                        break;
                    case 42:
                        nextAction = 264;
                        setFocusState(true, confirmIndex);
                        break;
                    case 43:
                        selectedIndex = 0;
                        changeState(5);
                        break;
                }
            }
            // Input is cleared only after an action has run, not on frames that are still waiting
            // on the blink.
            GameUtil.clearInput();
        }
    }

    /**
     * Per-frame menu. It toggles godMode when advanceCombo reports a finished combo, draws the
     * scene and list unless the dialog is open, moves the cursor only when no blink is running,
     * and always ends by handling input.
     */
    private static void renderMenu() {
        // The assignment sits inside the condition, so godMode flips only when advanceCombo
        // returns true; switching it on jumps to menu 2 with entry 1 focused.
        if (advanceCombo() && (godMode = !godMode)) {
            menuIndex = 2;
            selectedIndex = 1;
        }
        if (!dialogVisible) {
            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            if (titleBanner == null) {
                loadTitle();
            }
            titleBanner.setPalette(1);
            titleBanner.drawFrame(GameUtil.graphics, 0, 120, 134, 0);
            titleBanner.drawFrame(GameUtil.graphics, 1, 120, 134, 0);
            // Background items advance in a cycle. When the current entry and the one before it
            // both have negative spawn data, the current one is collected and the index moves on;
            // the lookup wraps, so index 0 checks the last entry. Example: length 4 and
            // currentIndex 0 compares with index 3.
            // A previous entry with no track counts as stopped.
            int trackIndex = findTrackIndex(menuTrackIds[currentIndex]);
            int previousTrackIndex = findTrackIndex(menuTrackIds[((currentIndex - 1) + menuTrackIds.length) % menuTrackIds.length]);
            if (trackIndex >= 0 && entitySpawnData[trackIndex] < 0 && (previousTrackIndex < 0 || entitySpawnData[previousTrackIndex] < 0)) {
                beginLayerScript(trackIndex);
                currentIndex = (currentIndex + 1) % menuTrackIds.length;
            }
            advanceTracks();
            // Actors are placed in screen space from their world position minus the camera, 50
            // pixels higher; actors without a handler are positioned but not rendered.
            for (int i = 0; i < actorCount; i++) {
                actors[i].screenX = GameUtil.toPixel(actors[i].posX) - cameraX;
                actors[i].screenY = (GameUtil.toPixel(actors[i].posY - actors[i].height) - cameraY) - 50;
                if (actors[i].sprite != null) {
                    actors[i].renderOverlay();
                }
            }
            if (godMode) {
                fonts[1].setPalette(0);
                fonts[1].drawText(GameUtil.graphics, "is GOD MODULE!", GameUtil.screenWidth - 3, 20, 9);
            }
            fonts[0].setPalette(0);
            drawMenuItems(menuIndex, GameUtil.screenWidth >> 1, 127, 3);
            fonts[0].setPalette(0);
        }
        if (dialogVisible) {
            drawDialog();
        } else if (blinkTimer <= 0) {
            // No wrap here, and the window size matches the 3 rows drawn above.
            moveCursor(lineTables[menuIndex].length, Math.min(lineTables[menuIndex].length, 3), false);
        }
        handleMenuInput(menuIndex);
    }

    /**
     * Moves selectedIndex through count entries on keys 1 and 2, wrapping when wrap is true and clamping at the
     * ends otherwise, then slides scroll so selectedIndex stays inside the visibleRows-row window. Nothing
     * happens for an empty list.
     */
    private static void moveCursor(int count, int visibleRows, boolean wrap) {
        if (count <= 0) {
            return;
        }
        if (GameUtil.isKeyPressed(1)) {
            if (wrap) {
                // Adding count-1 modulo count steps back one with wrap and never yields a negative
                // remainder. Example: count 4 and cursor 0 gives 3.
                selectedIndex = (selectedIndex + (count - 1)) % count;
            } else if (selectedIndex > 0) {
                selectedIndex--;
            }
            // Menu 3 also reduces the cursor modulo count, which changes it only if it was at or past
            // count.
            if (menuIndex == 3) {
                selectedIndex %= count;
            }
            scrollUpPressed = true;
        } else if (GameUtil.isKeyPressed(2)) {
            if (wrap) {
                selectedIndex = ++selectedIndex % count;
            } else if (selectedIndex < count - 1) {
                selectedIndex++;
            }
            if (menuIndex == 3) {
                selectedIndex %= count;
            }
            scrollDownPressed = true;
        }
        // Example: visibleRows 3, scroll 1, cursor moved to 4. Since 1 <= 4-3, the window moves to scroll 2
        // and shows entries 2 to 4.
        if (visibleRows > 0) {
            if (scroll > selectedIndex) {
                scroll = selectedIndex;
            }
            if (scroll <= selectedIndex - visibleRows) {
                scroll = (selectedIndex - visibleRows) + 1;
            }
        }
    }

    /**
     * Points the dialog cursor at i, opens or closes the dialog, and parks blinkTimer at -1, so no
     * action fires until a new key press.
     */
    private static void setFocusState(boolean open, int button) {
        cursor = button;
        dialogVisible = open;
        blinkTimer = -1;
    }

    /**
     * Draws the confirmation box with message nextAction wrapped to 220 pixels and two buttons;
     * the chosen button uses frame 23 and the other frame 24. Each label flashes like a menu row
     * while its button is chosen and a blink runs. Keys 1 and 2 cycle cursor over focusCount
     * positions, but only when no blink runs.
     */
    private static void drawDialog() {
        GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        GameUtil.graphics.setColor(0);
        GameUtil.fillRect(0, 0, 240, 268);
        drawPanel(0, 70, 240, 126, panelLayers, 255);
        fonts[0].setPalette(0);
        String message = getLocalizedString(1, nextAction);
        short[] lineInfo = fonts[0].measureText(message, 220);
        fonts[0].drawTextPart(GameUtil.graphics, message, lineInfo, GameUtil.screenWidth >> 1, 95, 0, lineInfo[0], 3);
        focusSprite.drawFrame(GameUtil.graphics, cursor == 0 ? 23 : 24, leftBtnX, option1Y, 0);
        focusSprite.drawFrame(GameUtil.graphics, cursor == confirmIndex ? 23 : 24, option2X, bottomBtnY, 0);
        if (cursor != 0 || blinkTimer <= 0 || GameUtil.frameCount % 2 == 0) {
            fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 3), GameUtil.screenWidth >> 1, 120, 17);
        }
        if (cursor != confirmIndex || blinkTimer <= 0 || GameUtil.frameCount % 2 == 0) {
            fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 4), GameUtil.screenWidth >> 1, 165, 17);
        }
        if (blinkTimer <= 0 && (GameUtil.isKeyPressed(1) || GameUtil.isKeyPressed(2))) {
            cursor = (cursor + 1) % focusCount;
        }
    }

    /**
     * Shows one of four help pages chosen by selectedIndex, turned with keys 3 and 4 with wrap. When
     * defaultState is 2 it also runs item collection and draws actors. The screen changes to
     * defaultState once isTimerDone is true with the cursor on confirmIndex.
     */
    private static void drawTutorial() {
        GameUtil.graphics.setColor(0);
        GameUtil.fillRect(0, 0, 240, 268);
        drawPanel(0, 0, 240, 185, panelLayers, 255);
        fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 43), 120, 25, 33);
        int trackIndex = 0;
        fonts[1].setPalette(0);
        switch (selectedIndex) {
            case 0:
                // Animation frames are frameCount halved, or quartered on page 1, modulo the
                // frame count of the sequence, so they loop at half or quarter speed.
                sprites[19].drawFrame(GameUtil.graphics, 56, (GameUtil.frameCount >> 1) % sprites[19].getFrameCount(56), 120, 114, 0);
                fonts[1].drawText(GameUtil.graphics, fonts[1].wrapText(getLocalizedString(1, 311), 160), 120, 215, 3);
                break;
            case 1:
                sprites[19].drawFrame(GameUtil.graphics, 11, (GameUtil.frameCount >> 2) % sprites[19].getFrameCount(11), 35, 55, 0);
                fonts[1].drawText(GameUtil.graphics, fonts[1].wrapText(getLocalizedString(1, 312), 160), 50, 50, 6);
                sprites[19].drawFrame(GameUtil.graphics, 16, (GameUtil.frameCount >> 2) % sprites[19].getFrameCount(16), 35, 105, 0);
                fonts[1].drawText(GameUtil.graphics, fonts[1].wrapText(getLocalizedString(1, 313), 160), 50, 100, 6);
                sprites[19].drawFrame(GameUtil.graphics, 27, (GameUtil.frameCount >> 2) % sprites[19].getFrameCount(27), 35, 157, 0);
                fonts[1].drawText(GameUtil.graphics, fonts[1].wrapText(getLocalizedString(1, 314), 160), 50, 152, 6);
                break;
            case 2:
                fonts[1].drawText(GameUtil.graphics, fonts[1].wrapText(getLocalizedString(1, 67), 160), 70, 42, 20);
                fonts[1].drawText(GameUtil.graphics, fonts[1].wrapText(getLocalizedString(1, 316), 160), 70, 105, 20);
                sprites[19].drawFrame(GameUtil.graphics, 1, (GameUtil.frameCount >> 1) % sprites[19].getFrameCount(1), 35, 57, 0);
                sprites[19].drawFrame(GameUtil.graphics, 6, (GameUtil.frameCount >> 1) % sprites[19].getFrameCount(6), 35, 125, 1);
                break;
            case 3:
                sprites[20].drawFrame(GameUtil.graphics, 2, (GameUtil.frameCount >> 1) % sprites[20].getFrameCount(2), 35, 55, 0);
                fonts[1].drawText(GameUtil.graphics, fonts[1].wrapText(getLocalizedString(1, 69), 160), 65, 35, 20);
                sprites[20].drawFrame(GameUtil.graphics, 0, (GameUtil.frameCount >> 1) % sprites[20].getFrameCount(0), 35, 100, 0);
                fonts[1].drawText(GameUtil.graphics, fonts[1].wrapText(getLocalizedString(1, 70), 160), 65, 80, 20);
                sprites[3].drawFrame(GameUtil.graphics, 0, (GameUtil.frameCount >> 1) % sprites[3].getFrameCount(0), 35, 150, 0);
                fonts[1].drawText(GameUtil.graphics, fonts[1].wrapText(getLocalizedString(1, 71), 160), 65, 130, 20);
                break;
        }
        fonts[0].drawText(GameUtil.graphics, new StringBuffer().append("< ").append(selectedIndex + 1).append(" / ").append(4).append(" >").toString(), 120, 263, 33);
        // Only in state 2: entry id 23 is collected when its spawn data is negative and its bit 4
        // is clear. The found index is kept in trackIndex so bit 4 can be cleared on exit.
        if (defaultState == 2) {
            int found = findTrackIndex(23);
            if (found >= 0 && entitySpawnData[found] < 0 && (entityStates[found] & 4) == 0) {
                beginLayerScript(found);
            }
            advanceTracks();
            for (int i = 0; i < actorCount; i++) {
                actors[i].screenX = GameUtil.toPixel(actors[i].posX) - cameraX;
                actors[i].screenY = (GameUtil.toPixel(actors[i].posY - actors[i].height) - cameraY) - 32;
                actors[i].renderOverlay();
            }
            trackIndex = found;
        }
        drawSoftKeys(getLocalizedString(1, 1), "");
        if (isTimerDone() && cursor == confirmIndex) {
            if (defaultState == 2 && trackIndex >= 0) {
                entityStates[trackIndex] &= ~4;
            }
            changeState(defaultState);
        }
        // (selectedIndex + 3) % 4 steps back one page with wrap, so page 0 goes to page 3.
        if (blinkTimer <= 0) {
            if (GameUtil.isKeyPressed(3)) {
                selectedIndex = (selectedIndex + 3) % 4;
            } else if (GameUtil.isKeyPressed(4)) {
                selectedIndex = ++selectedIndex % 4;
            }
        }
        // The footer animation uses frame sequence 1 at animFrame modulo its length.
        focusSprite.drawFrame(GameUtil.graphics, 1, animFrame % focusSprite.getFrameCount(1), footerX, footerY, 0, 0, 0);
    }

/*
 * Static screen logic for the menus, the option and settings screens, the actor speech HUD, paged
 * text reveal, panel drawing, asset teardown, screen transitions and music requests. Screens talk
 * through shared statics: a key press sets cursor and starts blinkTimer, the screen counts it down
 * each frame, and when it reaches zero acts on cursor, usually through changeState. changeState
 * records the screen being left in defaultState and sets blinkTimer to -1, which means idle, so a
 * countdown never carries over into the next screen. Progress and settings go into saveData with
 * writeByte and are persisted by a following writeSaveHeader call.
 */
    private static byte[][][] byteTable;
    private static int rowsScroll;
    private static int scrollZ;
    private static int scrollLimit;
    private static int scrollCount;
    private static int[] intTable;
    private static byte[] byteBlob;
    private static boolean menuBusy;
    private static boolean bubbleFlipped;
    /**
     * Gates music requests for states 0 to 9; soundEnabled gates states 10 and above.
     */
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    private static boolean needsRedraw;
    private static boolean textPending;
    public static int score;
    /**
     * -1 keeps the actor HUD up indefinitely; otherwise it grows by frameDelta per drawActorHud
     * call and the focus resets at 3000.
     */
    private static int bubbleTimer;
    private static boolean hasOverlay;

    private static void updateHelp() {
        // Countdown runs before the key checks, so a delay set to 6 fires on the sixth following
        // frame.
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        titleBanner.drawFrame(GameUtil.graphics, 0, 120, 134, 0);
        titleBanner.drawFrame(GameUtil.graphics, 1, 120, 134, 0);

        // Two entries, 45 pixels apart starting at y 165; the highlight module is 6 when
        // itemPressed and 4 otherwise.
        for (int i = 0; i < 2; i++) {
            hudSprite.drawFrame(GameUtil.graphics, 5, cursorXPos, firstRowY + i * 40 - 17, 0);
            if (selectedIndex == i) {
                if (itemPressed) {
                    hudSprite.drawFrame(GameUtil.graphics, 6, cursorXPos, firstRowY + 1 + i * 40 - 17, 0);
                } else {
                    hudSprite.drawFrame(GameUtil.graphics, 4, cursorXPos, firstRowY + i * 40 - 17, 0);
                }
            }
            String text = getLocalizedString(1, i + 267);
            Sprite sprite = fonts[0];
            sprite.setPalette(0);
            // the chosen entry blinks while the confirm delay runs
            if (cursor != confirmIndex && selectedIndex == i && blinkTimer > 0 && GameUtil.frameCount % 2 != 0) {
                continue;
            }
            fonts[0].drawText(GameUtil.graphics, text, 120, i * 45 + 165, 3);
            if (i == 0) {
                sprites[4].drawFrame(GameUtil.graphics, 0, 0, 120 - (Sprite.getTextWidth() >> 1) + 2, i * 45 + 165 - 3, 0);
            } else {
                sprites[9].drawFrame(GameUtil.graphics, 1, 0, 120 + (Sprite.getTextWidth() >> 1) - 15, i * 45 + 165 - 10, 1);
            }
            fonts[0].drawText(GameUtil.graphics, text, 120, i * 45 + 165, 3);
        }
        drawSoftKeys(getLocalizedString(1, 1), getLocalizedString(1, 0));
        // Key 19 marks the confirmIndex path; an already running countdown is not restarted.
        if (GameUtil.isKeyPressed(19)) {
            cursor = confirmIndex;
            if (blinkTimer <= 0) {
                blinkTimer = 6;
            }
            return;
        }
        if (GameUtil.isKeyPressed(5)) {
            cursor = 0;
            if (blinkTimer <= 0) {
                blinkTimer = 6;
            }
            return;
        }
        // The countdown reaching 0 resolves the choice: the confirmIndex path returns to state 2
        // without saving, any other path commits.
        if (blinkTimer == 0) {
            if (cursor == confirmIndex) {
                changeState(2);
            } else {
                // The highlighted entry becomes the difficulty, and both difficulty and hardMode
                // are saved before leaving.
                difficulty = selectedIndex;
                GameUtil.writeByte(saveData, 10, (byte) difficulty);
                GameUtil.writeByte(saveData, 9, (byte) (hardMode ? 1 : 0));
                writeSaveHeader();
                // Returns to state 13 when returnMenu says so; otherwise enters state 16 with
                // menuIndex 3.
                if (returnMenu == 13) {
                    changeState(13);
                } else {
                    menuIndex = 3;
                    changeState(16);
                }
            }
        } else if (blinkTimer <= 0) {
            // Cursor movement is only read while no countdown is pending (blinkTimer -1), so the
            // choice cannot change during the blink.
            moveCursor(2, 0, true);
        }
    }

    private static void drawActorHud() {
        if (activeActor != null) {
            // The bubble height is the actor's bounds height in screen units plus 12; for
            // mainActor of kind 134 or 135 the same amount is added back, cancelling the offset.
            positionSprite(activeActor);
            int addedBack = 0;
            activeActor.computeBounds();
            int hudHeight = GameUtil.toPixel(GameObject.tempBounds[3] - GameObject.tempBounds[1]) + 12;
            if (activeActor == mainActor && (mainActor.state == 134 || mainActor.state == 135)) {
                addedBack = hudHeight;
            } else if (activeActor == car) {
                hudHeight -= 12;
            }
            // Persistent text (-1) never advances toward the 3000 timeout checked below.
            if (bubbleTimer != -1) {
                bubbleTimer += GameUtil.frameDelta;
            }
            // The anchor is 5 world units past the actor's posX; half the bubble width is taken
            // from slot 5 of GUI 1 row 0, which showActorInfo sets to 120.
            int anchorX = activeActor.posX + GameUtil.toFixed(5);
            bubbleFlipped = false;
            // Clamping only applies when the actor is the camera target: with cameraX 0 and width
            // 120, an anchor at screen 50 gives 50 - 60 = -10, under 10, so it moves to world(0 +
            // 60 + 10) plus 5 units.
            if (activeTarget == activeActor && GameUtil.toPixel(anchorX) - cameraX - (getCommandValue(1, 0, 5) >> 1) < 10) {
                anchorX = GameUtil.toFixed(cameraX + (getCommandValue(1, 0, 5) >> 1) + 10) + GameUtil.toFixed(5);
            } else if (activeTarget == activeActor && GameUtil.toPixel(anchorX) - cameraX + (getCommandValue(1, 0, 5) >> 1) > 230) {
                // Past the right margin the bubble is pulled back so its right edge sits at 230
                // and bubbleFlipped records that it flipped side.
                bubbleFlipped = true;
                anchorX = GameUtil.toFixed(cameraX + 240 - (getCommandValue(1, 0, 5) >> 1) - 10) - GameUtil.toFixed(5);
            }
            // Both rows of the current layer get the same position so the text and its frame stay
            // aligned.
            setCommandValue(currentLayer, 1, 3, GameUtil.toPixel(anchorX));
            setCommandValue(currentLayer, 0, 3, GameUtil.toPixel(anchorX));
            // The compact layout places the bubble from posY with shakeOffsetY and a fixed
            // size of 17; the normal one sits above the actor's left edge with size 33.
            if (compactLayout) {
                setCommandValue(currentLayer, 1, 4, GameUtil.toPixel(activeActor.posY) - activeActor.projectedHeight + 25 + shakeOffsetY);
                setCommandValue(currentLayer, 0, 4, GameUtil.toPixel(activeActor.posY) - activeActor.projectedHeight + 25 + shakeOffsetY);
                setCommandValue(currentLayer, 1, 5, 17);
            } else {
                setCommandValue(currentLayer, 1, 4, GameUtil.toPixel(activeActor.posY - activeActor.height) - hudHeight + addedBack);
                setCommandValue(currentLayer, 0, 4, GameUtil.toPixel(activeActor.posY - activeActor.height) - hudHeight + addedBack);
                setCommandValue(currentLayer, 1, 5, 33);
            }
            if (bubbleTimer >= 3000) {
                removeCurrentLayer();
            }
        }
    }

    /**
     * Reveals the current text page of a GUI line a few characters at a time and pages through it;
     * returns 1 only when the last page is dismissed, otherwise 0.
     */
    private static int updateTextChoice(int gui) {
        int line = 0;
        short textId = 0;
        short textSet = 0;
        short format = 0;
        // GUI 2 and 8 read their text from row 3 and GUI 1 from row 1; any other id falls back to
        // row 0 with text id 0 and group 0.
        if (gui == 2) {
            line = 3;
            textId = getCommandValue(2, 3, 1);
            textSet = getCommandValue(2, 3, 2);
        } else if (gui == 8) {
            line = 3;
            textId = getCommandValue(8, 3, 1);
            textSet = getCommandValue(8, 3, 2);
        } else if (gui == 1) {
            line = 1;
            textId = getCommandValue(1, 1, 1);
            textSet = getCommandValue(1, 1, 2);
        }
        String msg = getLocalizedString(textSet, textId);
        msg = fonts[getCommandValue(gui, line, 6)].wrapText(msg, getCommandValue(gui, line, 8));
        Sprite font = fonts[getCommandValue(gui, line, 6)];
        short width = getCommandValue(gui, line, 8);
        format = getCommandValue(gui, line, 10);
        short fontIndex = getCommandValue(gui, line, 6);
        // measureText output is read as lineInfo[0] = total line count and lineInfo[1 + 2k] = character end
        // offset of line k.
        short[] lineInfo = font.measureText(msg, width);
        removeReleasedKeys();
        setCommandValue(gui, line, 1, textId);
        // Slot 9 holds the first line of the current page and slot 10 the lines per page: with 5
        // lines, firstLine 3 and 4 per page, only 2 lines are shown.
        short firstLine = getCommandValue(gui, line, 9);
        int remaining = lineInfo[0] - firstLine;
        short pageLines = getCommandValue(gui, line, 10);
        int shown = Math.min(remaining, pageLines);
        int pageEnd = lineInfo[1 + (firstLine << 1)];
        // Because + binds tighter than <<, the index is 1 + 2 * (firstLine + i); the loop stops early at
        // a zero offset so pageEnd is the end of the last real line on the page.
        for (int i = 0; i < shown && lineInfo[1 + (firstLine + i << 1)] != 0; i++) {
            pageEnd = lineInfo[1 + (firstLine + i << 1)];
        }
        // One character is revealed every second frame until the page end or the string end.
        if (charLimit < msg.length() && charLimit < pageEnd) {
            if (GameUtil.frameCount % 2 == 0) {
                charLimit++;
            }
        }
        // Once the page is fully shown, charLimit is clamped and exiting marks that the page is
        // waiting for input.
        if (charLimit >= pageEnd) {
            exiting = true;
            charLimit = pageEnd;
        }
        if (charLimit >= msg.length()) {
            exiting = true;
            charLimit = msg.length();
        }
        // Holding key 5 while text is still revealing skips 6 characters per frame, capped at
        // length - 1 so the clamp above completes the page.
        if (GameUtil.isKeyDown(5)) {
            if (charLimit >= pageEnd || charLimit >= msg.length()) {
                if (GameUtil.isKeyPressed(5)) {
                    // With 5 lines, firstLine 3 and 2 shown, 3 + 2 >= 5 means the last page: state
                    // resets for the next message and 1 is returned.
                    if (firstLine + shown >= lineInfo[0]) {
                        setCommandValue(gui, line, 9, 0);
                        charLimit = 0;
                        exiting = false;
                        return 1;
                    }
                    if (gui >= 0) {
                        try {
                            if (line >= guiData[gui][line].length) {
                                throw new Exception(new StringBuffer().append("Exception : out of GUI range. GUI - ")
                                        .append(gui).toString());
                            }
                        } catch (Exception e) {
                            // range errors are ignored here
                        }
                        // Otherwise the page start moves forward by the lines just shown and
                        // reveal continues from charLimit.
                        guiData[gui][line][9] += (short) shown;
                    }
                }
            } else {
                charLimit += 6;
                if (charLimit >= msg.length() - 1) {
                    charLimit = msg.length() - 1;
                }
            }
        }
        return 0;
    }

    /**
     * Draws up to three layers chosen by bits of layers: a gradient (barMask),
     * side edges with caps (edgeMask) and a black item banner (bannerLayer); y is the top y and
     * height the height.
     */
    private static void drawPanel(int x, int y, int width, int height, int layers, int alpha) {
        int h;
        // The gradient is drawn as height / 2 strips of 2 pixels from the bottom up, with alpha in
        // the top byte and the colour channels scaling with i / h; for h = 10 and i = 5 the
        // channels are 1, 15 and 3.
        if ((layers & barMask) != 0 && GameUtil.state != 13) {
            h = height >> 1;
            for (int i = 0; i < h; i++) {
                if (GameUtil.state == 13) {
                    fillPatternRect(alpha << 24 |
                            (i * 104 / h) << 16 |
                            (i * 60 / h) << 8 |
                            ((i << 1) / h), 0, y + height - ((i + 1) << 1), 240, 2);
                } else {
                    fillPatternRect(alpha << 24 |
                            (i * 3 / h) << 16 |
                            (i * 31 / h) << 8 |
                            (i * 6 / h), 0, y + height - ((i + 1) << 1), 240, 2);
                }
            }
        }
        // Edge tiles are 20 pixels tall, repeated height / 20 times at x 0 and mirrored at x 240,
        // then capped at top and bottom.
        if ((layers & edgeMask) != 0) {
            h = height / 20;
            for (int i = 0; i < h; i++) {
                sprites[42].drawFrame(GameUtil.graphics, 21, 0, y + i * 20, 0);
                sprites[42].drawFrame(GameUtil.graphics, 21, 240, y + i * 20, 1);
            }
            sprites[42].drawFrame(GameUtil.graphics, 20, 0, y, 0);
            sprites[42].drawFrame(GameUtil.graphics, 19, 0, y + height, 0);
        }
        if ((layers & bannerLayer) != 0) {
            GameUtil.graphics.setColor(0);
            GameUtil.fillRect(0, y, 240, height);
            String text = getLocalizedString(2, activeItem);
            fonts[1].setPalette(0);
            // The item name in group 2 is drawn at 240 - optionIndex, so it scrolls leftward as
            // optionIndex grows.
            fonts[1].drawText(GameUtil.graphics, text, 240 - optionIndex, y + (height >> 1) - 2, 6);
            // The icon beside the name is frame 30 for the item on sale and frame 29 otherwise.
            if (choice == activeItem) {
                sprites[19].drawFrame(GameUtil.graphics, 30, 0, 240 - optionIndex - 20, y + (height >> 1) + 3, 0);
            } else {
                sprites[19].drawFrame(GameUtil.graphics, 29, 0, 240 - optionIndex - 20, y + (height >> 1) + 3, 0);
            }
            // Updated after drawing, so each frame shows the previous offset; the period is
            // getTextWidth + 240 frames, letting the text pass fully off screen before wrapping.
            optionIndex = GameUtil.frameCount % (Sprite.getTextWidth() + 240);
            h = height / 20;
            for (int i = 0; i < h; i++) {
                sprites[42].drawFrame(GameUtil.graphics, 21, 0, y + i * 20, 0);
                sprites[42].drawFrame(GameUtil.graphics, 21, 240, y + i * 20, 1);
            }
            sprites[42].drawFrame(GameUtil.graphics, 19, 0, y + height, 0);
        }
    }

    /**
     * Attaches a text bubble to the actor found by actorKey and immediately places it with
     * drawActorHud.
     */
    static void showActorInfo(int actorKey, int textId, int style, boolean persistent, int textGroup) {
        activeActor = findActorByKey(actorKey);
        // Persistent bubbles use -1 so they are never timed out; others start their timeout count
        // at 0.
        if (persistent) {
            bubbleTimer = -1;
        } else {
            bubbleTimer = 0;
        }
        String text = getLocalizedString(textGroup, textId);
        // Wrapping at 120 pixels gives the line count stored in slot 6 of row 0; slot 5 gets the
        // same 120 that drawActorHud uses as the bubble width.
        short[] layout = fonts[1].measureText(text, 120);
        int layer = 1;
        // Layer 1 is always used; rows 0 and 1 both get the text id in slot 1 and the group in
        // slot 2.
        currentLayer = layer;
        setCommandValue(1, 1, 1, textId);
        setCommandValue(currentLayer, 1, 2, textGroup);
        setCommandValue(currentLayer, 0, 1, textId);
        setCommandValue(currentLayer, 0, 2, textGroup);
        // Styles 0, 1 and 2 all set slot 7 of row 1 to 1; any other style leaves it unchanged.
        if (style == 0) {
            setCommandValue(currentLayer, 1, 7, 1);
        } else if (style == 1) {
            setCommandValue(currentLayer, 1, 7, 1);
        } else if (style == 2) {
            setCommandValue(currentLayer, 1, 7, 1);
        }
        setCommandValue(currentLayer, 0, 6, layout[0]);
        setCommandValue(currentLayer, 0, 5, 120);
        drawActorHud();
    }

    /**
     * Settings menu with toggles for music, sound and overlay, whose layout depends on the screen
     * it was entered from.
     */
    private static void renderMenuScreen() {
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        int gui;
        int optionCount;
        int toggleRow;
        // From state 2 or 27 GUI 4 is used with the banner; a fourth option appears once save byte
        // 6 shows progress or hardMode is set, and row 3 slot 0 is set to 6 or -1 to match.
        if (defaultState == 2 || defaultState == 27) {
            titleBanner.drawFrame(GameUtil.graphics, 0, 120, 134, 0);
            gui = 4;
            toggleRow = 4;
            if (GameUtil.readByte(saveData, 6) > 0 ||
                    hardMode) {
                optionCount = 4;
                setCommandValue(4, 3, 0, 6);
            } else {
                optionCount = 3;
                setCommandValue(4, 3, 0, -1);
            }
        } else {
            // From any other screen GUI 5 is drawn over a black fill with three options.
            GameUtil.graphics.setColor(0);
            GameUtil.fillRect(0, 0, 240, 268);
            gui = 5;
            optionCount = 3;
            toggleRow = 3;
        }

        // While the confirmation dialog is up (dialogVisible), the menu itself is not drawn.
        if (!dialogVisible) {
            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            if (defaultState == 2) {
                for (int i = 0; i < guiData[gui].length; i++) {
                    setCommandValue(gui, i, 7, 0);
                }
            }
            for (int i = 0; i < optionCount; i++) {
                hudSprite.drawFrame(GameUtil.graphics, 5, cursorXPos, rowBaseY + i * 40, 0);
            }
            if (itemPressed) {
                hudSprite.drawFrame(GameUtil.graphics, 6, cursorXPos, getCommandValue(gui, selectedIndex, 4) - 13 + 1, 0);
            } else {
                hudSprite.drawFrame(GameUtil.graphics, 4, cursorXPos, getCommandValue(gui, selectedIndex, 4) - 13, 0);
            }
            // Each toggle row shows text 10 when on and 11 when off.
            setCommandValue(gui, toggleRow, 1, musicEnabled ? 10 : 11);
            setCommandValue(gui, toggleRow + 1, 1, soundEnabled ? 10 : 11);
            setCommandValue(gui, toggleRow + 2, 1, hasOverlay ? 10 : 11);
            drawScript(gui);
            drawSoftKeys(getLocalizedString(1, 1), getLocalizedString(1, 304));
        }

        if (dialogVisible) {
            drawDialog();
            // In the dialog, key 5 starts the countdown; when it ends, cursor 0 wipes the save and
            // resets mode, difficulty and overlay before the focus state is cleared.
            if (GameUtil.isKeyPressed(5)) {
                if (blinkTimer <= 0) {
                    blinkTimer = 6;
                }
                return;
            }
            if (blinkTimer == 0) {
                if (cursor == 0) {
                    createSaveData();
                    hardMode = false;
                    difficulty = 0;
                    hasOverlay = false;
                    selectedIndex = 0;
                }
                setFocusState(false, confirmIndex);
            }
            return;
        }
        if (GameUtil.isKeyPressed(5)) {
            switch (selectedIndex) {
                case 0:
                    // Turning music on plays state 10, which playSound only allows when
                    // soundEnabled is true, so soundEnabled is forced on for the call and then restored.
                    musicEnabled = !musicEnabled;
                    if (musicEnabled) {
                        if (soundEnabled) {
                            playSound(0, 10, 1, 100, 7);
                        } else {
                            soundEnabled = true;
                            playSound(0, 10, 1, 100, 7);
                            soundEnabled = false;
                        }
                    } else {
                        Actor.stopAll();
                        currentMusic = -1;
                    }
                    break;
                case 1:
                    // Turning sound on plays state 10; turning it off stops slot 0 only if state
                    // 10 is what is playing.
                    soundEnabled = !soundEnabled;
                    if (soundEnabled) {
                        playSound(0, 10, 1, 100, 7);
                    } else if (Actor.playingSound(0) == 10) {
                        Actor.stop(0);
                    }
                    break;
                case 2:
                    // The overlay toggle is the only setting written to the save file right away.
                    hasOverlay = !hasOverlay;
                    GameUtil.writeByte(saveData, 8, (byte) (hasOverlay ? 1 : 0));
                    writeSaveHeader();
                    break;
            }
        }
        if (GameUtil.isKeyPressed(5)) {
            // The fourth option only exists in the four-option layout; it stores action 305 and
            // opens the confirmation focus.
            if (selectedIndex == 3) {
                nextAction = 305;
                setFocusState(true, confirmIndex);
            }
        }
        moveCursor(optionCount, 0, true);
        // Key 19 starts the countdown that leaves the menu.
        if (GameUtil.isKeyPressed(19)) {
            cursor = confirmIndex;
            if (blinkTimer <= 0) {
                blinkTimer = 6;
            }
            return;
        }
        // On leaving, state 27 sends the player to state 2; any other previous screen is returned
        // to directly.
        if (blinkTimer == 0) {
            if (defaultState == 27) {
                changeState(2);
                return;
            }
            changeState(defaultState);
        }
    }

    /**
     * Shared confirm delay for other screens: key 19 selects confirmIndex, key 18 selects 0, and
     * keys are only read while no countdown is running.
     */
    private static boolean isTimerDone() {
        if (blinkTimer > 0) {
            blinkTimer--;
        } else if (GameUtil.isKeyPressed(19)) {
            cursor = confirmIndex;
            blinkTimer = 6;
        } else if (GameUtil.isKeyPressed(18)) {
            cursor = 0;
            blinkTimer = 6;
        }
        // True on the frame the countdown reaches 0; the idle value -1 returns false.
        if (blinkTimer == 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops level data, tracks and actors, clears animation slots 1 to 3 (slot 0 is kept) and the
     * first 51 sprites, then requests a collection so the memory is free before the next load.
     */
    private static void releaseAssets() {
        byteBlob = null;
        levelBytes = null;
        frameCache = null;
        frameMeta = null;
        frames = null;
        resetState(true);
        releaseActors();
        tracks = null;
        trackStarts = null;
        entitySpawnData = null;
        trackEnds = null;
        entityStates = null;
        levelAnimations[1] = null;
        levelAnimations[2] = null;
        levelAnimations[3] = null;
        TileMap.clearLayer(0, true);
        TileMap.clearLayer(1, true);
        TileMap.clearLayer(2, true);
        TileMap.clearLayer(3, true);
        for (int i = 0; i < 51; i++) {
            sprites[i] = null;
        }
        System.gc();
    }

    /**
     * Releases every actor and clears the named actor references so none point at a released
     * actor.
     */
    private static void releaseActors() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].releaseLinks();
                actors[i] = null;
            }
        }
        actorCount = 0;
        mainActor = null;
        secondHero = null;
        roadVehicle = null;
        bossActor = null;
        car = null;
    }

    /**
     * Enters a screen: runs setup for the target, then cleanup keyed on the screen being left, and
     * only then updates GameUtil.state.
     */
    public static void changeState(int state) {
        switch (state) {
            // Progress in either save slot, or godMode, preselects the second main menu entry;
            // arriving from screen 18 marks the save as loaded.
            case 2:
                selectedIndex = 0;
                currentIndex = 0;
                lastIndex = -1;
                scroll = 0;
                compactLayout = false;
                if (GameUtil.readByte(saveData, 6) != 0 ||
                        GameUtil.readByte(saveData, 7) != 0 || godMode) {
                    menuIndex = 2;
                    selectedIndex = 1;
                } else {
                    menuIndex = 0;
                }
                switch (GameUtil.state) {
                    case 18:
                        saveLoaded = true;
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                menuIndex = -1;
                selectedIndex = 0;
                break;

            case 13:
            case 5:
                // Coming from screen 2 or 24, tracks are advanced until advanceTracks returns 0 or
                // less.
                if (GameUtil.state == 2 || GameUtil.state == 24) {
                    // advance until no tracks remain
                    while (advanceTracks() > 0) {

                    }
                }
                currentIndex = 0;
                lastIndex = -1;
                break;

            case 8:
                // From screens 9, 7 or 14 the title is released and the entry music restarts; from
                // 11 sprite 17 is tinted.
                if (GameUtil.state == 9 || GameUtil.state == 7
                        || GameUtil.state == 14) {
                    releaseTitle();
                    playEntrySound();
                } else if (GameUtil.state == 11) {
                    tintFrames(17, 0, 16776549);
                    sprites[17].cacheImages(0, 0, -1, -1);
                }
                break;
            case 11:
                // The background sprite is loaded from resource "/4" only once and kept across
                // later entries.
                if (backgroundSprite == null) {
                    backgroundSprite = new Sprite();

                    GameUtil.openPack("/4");

                    backgroundSprite.load(GameUtil.readPackData(3), 0);
                    backgroundSprite.cacheImages(0, 0, -1, -1);
                    GameUtil.closePack();
                }
                if (GameUtil.state == 8) {
                    phase = 0;
                    roundIndex = 0;
                    guessLives = 3;
                    sequenceStep = 0;
                    frameTimer = 0;
                    tintFrames(17, 0, 2858477);
                    sprites[17].cacheImages(0, 0, -1, -1);
                } else if (GameUtil.state == 14) {
                    playEntrySound();
                }

                break;
            case 9:
            case 7:
                // A level left during a dialog (pause, the code) leaves mode 6, whose text limit the
                // loading screen's title would be cut to.
                setMode((byte) 0, 0);
                newBadge = null;
                fonts[0].freeImages(1, -1);
                releaseTitle();
                Actor.stopAll();
                currentMusic = -1;
                break;
            case 16:
                // The selection starts at the progress byte for the current mode: byte 7 for hard
                // mode at difficulty 1, byte 6 otherwise, and 0 in godMode.
                if (godMode) {
                    selectedIndex = 0;
                } else if (hardMode && difficulty == 1) {
                    selectedIndex = GameUtil.readByte(saveData, 7);
                } else {
                    selectedIndex = GameUtil.readByte(saveData, 6);
                }

                // Keeps the cursor in a 3-row window: selectedIndex = 5 gives scroll 3, so rows 3 to 5
                // are shown with the cursor on the last row.
                scroll = 0;
                if (scroll > selectedIndex) {
                    scroll = selectedIndex;
                }
                if (scroll <= selectedIndex - 3) {
                    scroll = selectedIndex - 3 + 1;
                }
                break;
            case 24:
                selectedIndex = 0;
                break;
            case 27:
                selectedIndex = 0;
                break;
            case 14:
                optionIndex = 0;
                selectedIndex = 0;
                // The pause list shows all six rows; a scroll left by the level list would index past them.
                scroll = 0;
                menuIndex = 1;
                Actor.stopAll();
                currentMusic = -1;
                break;
            case 6:
                scrollY = 228;
                if (GameUtil.state != 2) {
                    Actor.stopAll();
                    currentMusic = -1;
                    playSound(0, 2, 1, 100, 0);

                }
                break;
            case 23:
                selectedIndex = confirmIndex;
                break;

            case 1:
            case 17:
                Actor.stopAll();
                currentMusic = -1;
                compactLayout = false;
                break;
            case 15:
                Actor.stopAll();
                currentMusic = -1;
                playSound(0, 5, 1, 100, 0);
                // Progress is only ever raised: the row of nextMenuCode is stored in byte 7 for
                // hard mode at difficulty 1, otherwise in byte 6, and only when larger than the
                // saved value.
                if (nextMenuCode() <= 12) {
                    if (hardMode && difficulty == 1 && menuRowOf(nextMenuCode()) > GameUtil.readByte(saveData, 7)) {
                        GameUtil.writeByte(saveData, 7, (byte) menuRowOf(nextMenuCode()));
                        writeSaveHeader();
                    } else if ((!hardMode || difficulty == 0) && menuRowOf(nextMenuCode()) > GameUtil.readByte(saveData, 6)) {
                        GameUtil.writeByte(saveData, 6, (byte) menuRowOf(nextMenuCode()));
                        writeSaveHeader();
                    }
                }

                sceneState = 0;
                // Both best counts become at least the current run's values and never less than 1.
                if (itemsDropped < itemsTaken) {
                    itemsDropped = itemsTaken;
                }
                if (itemsDropped == 0) {
                    itemsDropped = 1;
                }
                if (enemyCount < enemiesBeaten) {
                    enemyCount = enemiesBeaten;
                }
                if (enemyCount == 0) {
                    enemyCount = 1;
                }

                break;
            case 12:
                Actor.stopAll();
                currentMusic = -1;
                playSound(0, 4, 1, 100, 0);
                break;
            default:
                break;
        }
        // This switch still sees the screen being left, since GameUtil.state is only updated below.
        switch (GameUtil.state) {
            case 15:
                resetStats(true);
                break;
            case 12:
                // Going from 12 to 8 restarts the entry music for the current entryIndex.
                if (state == 8) {
                    Actor.stopAll();
                    currentMusic = -1;
                    playEntrySound();
                }
                break;
            case 11:
                // Screens 11 and 8 are remembered in backMenu as return targets.
                backMenu = GameUtil.state;
                if (sprites[50] != null) {
                    sprites[50].freeImages(1, -1);
                    sprites[50].freeImages(2, -1);
                    sprites[50].freeImages(3, -1);
                }
                break;
            case 8:

                backMenu = GameUtil.state;
                break;

            default:

                break;
        }

        // The countdown is set to -1, not 0, so the new screen does not act on a pending
        // confirmation in its first frame.
        GameUtil.frameCount = 0;
        blinkTimer = -1;
        defaultState = GameUtil.state;
        GameUtil.state = state;

        GameUtil.onScreenChanged();
    }

    /**
     * Plays a music state on Actor slot 0 and records it in currentMusic.
     */
    public static void playSound(int ch, int state, int loops, int volume, int repeats) {
        try {
            // While a state from 0 to 9 is playing, new requests are dropped; every stopAll caller
            // resets currentMusic to -1 to release this guard.
            if (Actor.isBusy(0) && currentMusic >= 0 && currentMusic <= 9) {
                return;
            }
        } catch (Exception e) {
            // A failure querying the player stops all playback and clears the recorded state.
            e.printStackTrace();
            Actor.stopAll();
            currentMusic = -1;
        }
        // States up to 9 need musicEnabled and states 10 and above need soundEnabled; for state 10 the
        // call returns whenever soundEnabled is false.
        if ((!musicEnabled || state > 9) && (!soundEnabled || state < 10)) {
            return;
        }
        // Some states override the repeat count: 11 and -1 use 4, 13 uses 16 and 10 uses 15.
        if (state == 11 || state == -1) {
            repeats = 4;
        } else if (state == 13) {
            repeats = 16;
        } else if (state == 10) {
            repeats = 15;
        }
        Actor.play(0, state, 1, 100, repeats);
        currentMusic = state;
    }

    /**
     * Picks the entry music from entryIndex in pairs (0-1 → 7, 2-3 → 9, 4-5 → 8, 6 and 8 → 6, 7, 9
     * and 10 → 3); other values play nothing, and playSound's gating still applies.
     */
    private static void playEntrySound() {
        switch (entryIndex) {
            case 9:
            case 7:
            case 10:
                playSound(0, 3, 1, 100, 0);
                break;
            case 6:
            case 8:
                playSound(0, 6, 1, 100, 0);
                break;
            case 4:
            case 5:
                playSound(0, 8, 1, 100, 0);
                break;
            case 2:
            case 3:
                playSound(0, 9, 1, 100, 0);
                break;
            case 0:
            case 1:
                playSound(0, 7, 1, 100, 0);
                break;
        }
    }
/*
 * Runs one frame of the play screen and sets up a stage start. updateAndRender first handles a
 * combo check and the god-mode keys, then refreshes the HUD. It then draws in one of two ways.
 * With compactLayout it builds the view one scan line at a time from the frames images, adding
 * segment edge lines, a shake offset, a line burst and the vehicle HUD. Otherwise it draws actor
 * layers, counters, a fade and an on-screen touch pad. Static fields such as cachedLayout,
 * scrollStep, blinkTimer and buttonWidth carry state from one frame to the next, and startStage
 * only stores a start position and requests state 4.
 */














    private static int[] rowTable;











    /**
     * Set only by setMode(17): the X is the target's pixel X, and the Y is cameraY plus three
     * quarters of GameUtil.screenHeight.
     */
    private static int animDropX;


    /**
     * Mode 17 moves animOffset by animSpeed each frame, animTimer counts frames and arcStartAngle drops
     * by 2.
     */
    private static int animOffset;

    private static int animSpeed;


    public static int stageIndex;

    /**
     * While this is non-null with a nonzero state, its advance() runs in place of
     * updateCameraTarget.
     */
    private static GameObject focusObject;




    private static boolean overlayShown;



    private static Image backgroundImage;

    public static boolean cheatFly;

    private static int pendingPosX;

    private static int pendingPosY;

    private static int pendingFacing;

    private static int fadeAlpha;















    public static int hitCount;



    public static int pickupCount;




    private static int canvasW;

    private static int canvasH;

    private static int lineOriginX;

    private static int lineOriginY;

    private static int lineSpread;



    /**
     * pointerX and pointerY hold -1000 when there is no pointer position, and the overlay after
     * the switch tests for that pair.
     */
    private static int pointerX;

    private static int pointerY;

    /**
     * Half extents of the dead zone around the anchor, used to split the screen into eight
     * direction zones.
     */
    private static int hitHalfHeight;

    private static int hitHalfWidth;

    /**
     * Skew that shifts the side zones' edges up by 3 times its value and down by 4 times its
     * value.
     */
    private static int hitSkew;

    /**
     * Width of the bottom button's hit box, reset to 30 at the end of every drawn frame.
     */
    private static int buttonWidth;





    private static int anchorX;

    private static int anchorY;







    /**
     * activeTarget is dereferenced without a null check after the god-mode block, so it must be
     * set before each call.
     */
    private static void updateAndRender()
    {
        // A completed combo requests state 15 and makes sure itemsDropped is at least 1 for that
        // state.
        if (advanceCombo())
        {
            changeState(15);
            if (itemsDropped <= 0)
            {
                itemsDropped = 1;
            }
        }
        if (godMode)
        {
            // Key 17 flips cheatFly and sets the weapon fields to fixed values; key 7 refills
            // the target's health to its maximum.
            if (GameUtil.isKeyPressed(17))
            {
                cheatFly = !cheatFly;
                Player.ownedWeapons = 15;
                Player.currentWeapon = 0;
            }
            if (GameUtil.isKeyPressed(7) && activeTarget != null)
            {
                ((Unit) activeTarget).health = ((Unit) activeTarget).maxHealth;
            }
        }
        drawActorHud();
        // The whole frame is skipped only while activeTarget's state is 22 or 142 and playMode is
        // 0.
        if (activeTarget.state != 22 && activeTarget.state != 142 || playMode != 0)
        {
            // Any exception thrown while drawing is printed, and the key-18 and state handling
            // below still runs for that frame.
            try
            {
                if (compactLayout)
                {
                    if (shakeActive != 0)
                    {
                        // Adding on even ticks and subtracting on odd ticks makes shakeOffsetY
                        // swing between 0 and bounceY; it is zeroed once shakeTimer runs out.
                        if (GameUtil.frameCount % 2 == 0)
                        {
                            shakeOffsetY = shakeOffsetY + bounceY;
                        }
                        else
                        {
                            shakeOffsetY = shakeOffsetY - bounceY;
                        }
                        if (shakeTimer <= 0)
                        {
                            shakeActive = 0;
                            shakeOffsetY = 0;
                        }
                    }
                    boolean warp = false;
                    // The line burst below is drawn only in screen mode 8 when the absolute
                    // scrollSpeed is at least 2048.
                    if (GameUtil.state == 8 && Math.abs(PlayerVehicle.scrollSpeed) >= Math.abs(-2048))
                    {
                        warp = true;
                    }

                    GameUtil.graphics.setColor(0);
                    GameUtil.fillRect(0, 0, 240, 268);
                    if (levelTileSets[currentIndex2 * 3 + 2] != -1)
                    {
                        TileMap.drawLayer(GameUtil.graphics, 0, 0, 3);
                    }
                    // Allocated once, sized from segmentSteps, and then reused on every frame.
                    if (cachedLayout == null)
                    {
                        cachedLayout = new int[segmentSteps.length - 1][3];
                    }
                    if (GameUtil.state == 8 && roadVehicle.height > 0)
                    {
                        // Example: with scrollSpeed -40 each frame, scrollOffset grows by 40.
                        // scrollStep rises through 1..7, and when it returns to 0 the offset is
                        // cleared and edgeParity flips. A negative pixel value leaves
                        // scrollStep between -7 and -1, because Java's % keeps the sign.
                        scrollOffset = scrollOffset - PlayerVehicle.scrollSpeed;
                        scrollStep = GameUtil.toPixel(scrollOffset / 4);
                        scrollStep %= 8;
                        if (scrollStep == 0)
                        {
                            scrollOffset = 0;
                            edgeParity = 1 - edgeParity;
                        }
                    }
                    for (int seg = 0; seg < segmentSteps.length - 1; seg++)
                    {
                        // Example: base 10, step 16 and scrollStep 4 give row 10 + 64 / 8 = 18;
                        // only the upper end is clamped.
                        int markerRow = segmentBaseRows[seg] + (segmentSteps[seg] * scrollStep) / 8;
                        if (markerRow > frames.length - 1)
                        {
                            markerRow = frames.length - 1;
                        }
                        cachedLayout[seg][0] = markerRow;
                    }

                    GameUtil.setClip(0, 0, 240, 268);
                    buildRenderList();
                    int lineY = 268;
                    int bend = 0;
                    int rowPos = 0x14c;
                    int row = 0;
                    // Computed before the row loop, which multiplies it into every row's shift.
                    roadOffsetX = roadVehicle.posX - 51200;
                    hiBound = -1;
                    bottomLimit = -1;
                    if (roadBend != 0)
                    {
                        // hiBound is 78 while the bend start is at or below the bottom of the
                        // view, and -1 while it is above the top. Between the two it is scaled
                        // from the start's distance to the view bottom.
                        if (bendStartY >= cameraY + lineY)
                        {
                            hiBound = 78;
                        }
                        else if (bendStartY <= cameraY)
                        {
                            hiBound = -1;
                        }
                        else
                        {
                            hiBound = 78 - GameUtil.toPixel((cameraY + 268 - bendStartY) * 75);
                        }
                        // Once bendEndY is past the bottom edge the bend is over, so both bounds
                        // and the strength are cleared.
                        if (bendEndY > cameraY + lineY)
                        {
                            hiBound = -1;
                            bottomLimit = -1;
                            roadBend = 0;
                        }
                        else if (bendEndY > cameraY)
                        {
                            bottomLimit = 78 - GameUtil.toPixel((cameraY + 268 - bendEndY) * 75);
                        }
                        else
                        {
                            bottomLimit = 0;
                        }
                    }
                    // One image row per screen line, from the bottom of the view up to the horizon
                    while (lineY > 189)
                    {
                        row = rowPos - 20 >> 2;
                        // Example: with 79 frames and roadOffsetX 7900, row 78 shifts by 7800
                        // units and row 0 not at all.
                        int shift = (row * roadOffsetX) / frames.length;
                        if (hiBound == -1 || bottomLimit == -1)
                        {
                            bend = 0;
                        }
                        else if (row >= bottomLimit)
                        {
                            // Rows at or above hiBound keep bend at 0, because bend is reset at the
                            // end of each pass.
                            if (row < hiBound)
                            {
                                // Example: roadBend 2, hiBound 78 and row 62 give 2 * 16 * 16
                                // >> 7 = 4 pixels; the bend grows with the square of the distance
                                // from hiBound.
                                bend = (roadBend * (hiBound - row) * (hiBound - row)) >> 7;
                            }
                        }
                        else
                        {
                            // Rows below bottomLimit all take the full bend for the whole span, so
                            // the curve flattens out past that row.
                            bend = (roadBend * (hiBound - bottomLimit) * (hiBound - bottomLimit)) >> 7;
                        }
                        // Stores the shift and bend of each segment whose marker sits on this row,
                        // for the edge lines drawn after the loop.
                        for (int seg = 0; seg < cachedLayout.length; seg++)
                        {
                            if (cachedLayout[seg][0] == row)
                            {
                                cachedLayout[seg][1] = shift;
                                cachedLayout[seg][2] = bend;
                            }
                        }

                        // Entry 4 also takes the last row's values, so segmentSteps needs at least
                        // six entries.
                        if (row == frames.length - 1)
                        {
                            cachedLayout[4][1] = shift;
                            cachedLayout[4][2] = bend;
                        }
                        int rowWidth = frames[row].getWidth();
                        int doubleWidth = rowWidth << 1;
                        // Anchor 20 is TOP | LEFT, so this image ends exactly at x = 120 minus the
                        // shift plus the bend.
                        GameUtil.graphics.drawImage(frames[row], 0x78 - (doubleWidth >> 1) - GameUtil.toPixel(shift) + bend, lineY + shakeOffsetY, 20);
                        // Draws a one-pixel-high region of the same width from the centre line
                        // with transform 2, forming the right half of the row.
                        GameUtil.drawRegion(frames[row], 0, 0, doubleWidth >> 1, 1, 2, 0x78 - GameUtil.toPixel(shift) + bend, lineY + shakeOffsetY, 20);
                        lineY--;
                        rowPos = rowPos - 4;
                        bend = 0;
                    }

                    GameUtil.graphics.setColor(0x999999);
                    // With edgeParity 0 segments 0, 2, 4... are drawn; with 1 the start moves
                    // to 1 and segments 1, 3, 5... are drawn, so the pattern swaps each scroll
                    // cycle.
                    for (int i = edgeParity; i < cachedLayout.length - 1; i++)
                    {
                        if ((edgeParity + i) % 2 != 0)
                        {
                            continue;
                        }
                        int seg = i;
                        // Each edge sits a third of the row image's width left or right of centre,
                        // moved by the row's shift and bend.
                        int x0 = 0x78 - frames[cachedLayout[seg][0]].getWidth() / 3 - GameUtil.toPixel(cachedLayout[seg][1]) + cachedLayout[seg][2];
                        int x1 = 0x78 - frames[cachedLayout[seg + 1][0]].getWidth() / 3 - GameUtil.toPixel(cachedLayout[seg + 1][1]) + cachedLayout[seg + 1][2];
                        // The y position follows the marker's row index, offset by the shake; a
                        // zero-height step is skipped.
                        int y0 = 0x10c + shakeOffsetY - 79 + cachedLayout[seg][0];
                        int y1 = 0x10c + shakeOffsetY - 79 + cachedLayout[seg + 1][0];
                        if (y0 == y1)
                        {
                            continue;
                        }
                        GameUtil.drawLine(x0, y0, x1, y1);
                        GameUtil.drawLine(x0 - 1, y0, x1 - 1, y1);
                        // Segments past index 1 get an extra line for a thicker edge.
                        if (seg > 1)
                        {
                            GameUtil.drawLine(x0, y0, x1 + 1, y1);
                        }
                        x0 = 0x78 + frames[cachedLayout[seg][0]].getWidth() / 3 - GameUtil.toPixel(cachedLayout[seg][1]) + cachedLayout[seg][2];
                        x1 = 0x78 + frames[cachedLayout[seg + 1][0]].getWidth() / 3 - GameUtil.toPixel(cachedLayout[seg + 1][1]) + cachedLayout[seg + 1][2];
                        GameUtil.drawLine(x0, y0, x1, y1);
                        GameUtil.drawLine(x0 - 1, y0, x1 - 1, y1);
                        if (seg > 1)
                        {
                            GameUtil.drawLine(x0, y0, x1 + 1, y1);
                        }
                    }

                    // As on foot, a pop-up steps every frame, so 5 closes it (the road's exit leads to the tally).
                    resetLevelTimers();
                    if (warp)
                    {
                        for (int i = 0; i < 8; i++)
                        {
                            lineTargets[i][0] = GameUtil.randomRange(0, GameUtil.randomMax);
                            lineTargets[i][1] = GameUtil.randomRange(0, 50);
                        }

                        lineOriginX = activeTarget.screenX;
                        lineOriginY = activeTarget.screenY;
                        GameUtil.graphics.clipRect(1, 1, GameUtil.screenWidth - 2, GameUtil.screenHeight - 2);
                        // Each line runs outward from the target's origin, from 20 units to
                        // (lineSpread + random 0..50) / 10 units along its direction.
                        for (int i = 0; i < 8; i++)
                        {
                            int dirX = GameUtil.unpackX(lineTargets[i][0]) << 4;
                            int dirY = GameUtil.unpackY(lineTargets[i][0]) << 4;
                            int reach = (lineSpread + lineTargets[i][1]) / 10;
                            GameUtil.graphics.setColor(0xffffff);
                            GameUtil.graphics.drawLine(lineOriginX + GameUtil.toPixel(dirX * 20), lineOriginY + GameUtil.toPixel(dirY * 20), lineOriginX + GameUtil.toPixel(dirX * reach), lineOriginY + GameUtil.toPixel(dirY * reach));
                        }

                    }
                    positionSprite(roadVehicle);
                    // A drag outside the bottom button moves the vehicle marker; sightY is
                    // clamped to 80..155, so overlayY = 200 gives 155.
                    if (!isPointInRect(overlayX, overlayY, 0, bottomButtonY, buttonWidth, 30))
                    {
                        PlayerVehicle.sightX = overlayX;
                        PlayerVehicle.sightY = overlayY;
                        if (overlayY > 155)
                        {
                            PlayerVehicle.sightY = 0x9b;
                        }
                        else if (overlayY < 80)
                        {
                            PlayerVehicle.sightY = 0x50;
                        }
                    }
                    // Both masks are set before findLockOnTarget, which reads them.
                    GameObject.targetMask = 0x4000000000000000L;
                    GameObject.targetMask2 = 0L;
                    GameObject.findLockOnTarget();
                    if (roadVehicle.posY >= 0x12c00)
                    {
                        // Frame 12 is used while a tow target exists and frame 11 otherwise; below
                        // posY 0x12c00 the marker is not drawn and nitroOn is cleared.
                        sprites[31].drawFrame(GameUtil.graphics, PlayerVehicle.towTarget != null ? 12 : 11, 0, PlayerVehicle.sightX, PlayerVehicle.sightY, 0);
                    }
                    else
                    {
                        PlayerVehicle.nitroOn = false;
                    }
                    if (PlayerVehicle.towTarget != null)
                    {
                        PlayerVehicle.towTarget.handleEvent(PlayerVehicle.towTarget, 0, 0, 0, 10);
                        playSound(0, 20, 1, 100, 7);
                    }
                    roadVehicle.renderOverlay();
                    sprites[42].drawFrame(GameUtil.graphics, 25, 0xaa, 5, 0);
                    fonts[0].drawNumber(GameUtil.graphics, enemiesBeaten, 2, 220, 21, 3);
                    if (PlayerVehicle.score > 0)
                    {
                        // score drains by twice the frame delta, so scale = 0x300 - score grows as it
                        // drains and drives the frame built below.
                        PlayerVehicle.score = PlayerVehicle.score - (GameUtil.frameDelta << 1);
                        int scale = 0x300 - PlayerVehicle.score;
                        renderScaled(-1, sprites[42], 4, 0, 0, 0, 0, scale);
                        // Image.createRGBImage rejects a zero width or height, so an empty result
                        // is skipped.
                        if (imageSize[0] != 0 && imageSize[1] != 0)
                        {
                            Image image = Image.createRGBImage(decodeBuffer, imageSize[0], imageSize[1], true);
                            // Anchor 3 is HCENTER | VCENTER, centring the image on (220, 18).
                            GameUtil.graphics.drawImage(image, 220, 18, 3);
                        }
                    }
                    System.gc();
                    if (dirty)
                    {
                        drawLetterbox();
                    }
                    if (currentLayer != -1)
                    {
                        // The clip is reset to the full view before the script layer, because
                        // earlier drawing may have narrowed it.
                        GameUtil.setClip(0, 0, 240, 268);
                        drawScript(currentLayer);
                    }
                    updateParticles();
                    drawScreen();
                    GameUtil.graphics.setColor(0xffffff);
                    if (playMode != 13)
                    {
                        // Pointer over the button shows cell 41. Otherwise cell 25 is shown, but
                        // it is hidden on odd ticks while blinkTimer runs, which makes it flicker.
                        if (isPointInRect(pointerX, pointerY, 0, bottomButtonY, buttonWidth, 30))
                        {
                            hudSprite.drawFrame(GameUtil.graphics, 41, 0, bottomButtonY, 0);
                        }
                        else if (blinkTimer <= 0 || GameUtil.frameCount % 2 == 0)
                        {
                            hudSprite.drawFrame(GameUtil.graphics, 25, 0, bottomButtonY, 0);
                        }
                    }
                    buttonWidth = 30;
                }
                else
                {
                    // Layer 3 is drawn before layers 1 and 2, and only when the flags entry for
                    // the current index is not -1.
                    if (levelTileSets[currentIndex2 * 3 + 2] != -1)
                    {
                        TileMap.drawLayer(GameUtil.graphics, 0, 0, 3);
                    }
                    if (playMode == 17)
                    {
                        // MIDP setColor ignores the top byte, so this draws in white.
                        GameUtil.graphics.setColor(0x7fffffff);
                        int sectorCount = 12;
                        // Twelve sectors spaced 30 degrees apart, 360 in total, from an ellipse
                        // four screens wide centred on the item's screen position. Each sector
                        // spans -animOffset degrees, and a left turn moves its start by animOffset
                        // - 15.
                        for (int i = 0; i < sectorCount; i++)
                        {
                            int arcX = animDropX - cameraX - (GameUtil.screenWidth << 1);
                            int arcY = animDropY - cameraY - (GameUtil.screenHeight << 1);
                            int arcWidth = GameUtil.screenWidth << 2;
                            int arcHeight = GameUtil.screenHeight << 2;
                            int startAngle = arcStartAngle + i * 30;
                            int turnShift = animSpeed == -1 ? animOffset - 15 : 0;
                            int arcAngle = -animOffset;
                            GameUtil.graphics.fillArc(arcX, arcY, arcWidth, arcHeight, startAngle + turnShift, arcAngle);
                        }

                    }
                    TileMap.drawLayer(GameUtil.graphics, 0, 0, 1);
                    TileMap.drawLayer(GameUtil.graphics, 0, 0, 2);
                    if (hitSprite != null && mainActor.state != 151)
                    {
                        int hitScreenX = GameUtil.toPixel(hitSprite.posX) - cameraX;
                        int hitScreenY = GameUtil.toPixel(hitSprite.posY) - cameraY;
                        // The frame index cycles with the global tick through that animation's
                        // frame count.
                        sprites[19].drawFrame(GameUtil.graphics, 4, GameUtil.frameCount % sprites[19].getFrameCount(4), hitScreenX, hitScreenY, 0, 0, 0);
                    }
                    resetLevelTimers();
                    if (draggedSprite != null)
                    {
                        positionSprite(draggedSprite);
                        draggedSprite.renderOverlay();
                    }
                    if (carriedEntity != null)
                    {
                        carriedEntity.tick();
                        carriedEntity.renderOverlay();
                    }
                    buildRenderList();
                    // The counter is drawn only for a valid checkpoint whose cue row has 0 in
                    // column 0.
                    if (checkpointIndex >= 0 && cueTable[checkpointIndex][0] == 0)
                    {
                        sprites[20].drawFrame(GameUtil.graphics, cueTable[checkpointIndex][1], 0, 0xb4, 12, 0);
                        fonts[0].setPalette(0);
                        fonts[0].drawText(GameUtil.graphics, cueTable[checkpointIndex][3] + " / " + cueTable[checkpointIndex][2], 200, 4, 0);
                    }
                    if (dirty)
                    {
                        drawLetterbox();
                    }
                    if (currentLayer != -1)
                    {
                        GameUtil.setClip(0, 0, 240, 268);
                        drawScript(currentLayer);
                    }
                    if (fadeAlpha > 0 && GameUtil.state != 10)
                    {
                        // fadeAlpha is placed in the top byte as the alpha; for example, 128 gives
                        // 0x80000000.
                        fillPatternRect(fadeAlpha << 24, 0, 0, 240, 268);
                    }
                    updateParticles();
                    drawScreen();
                    GameUtil.graphics.setColor(0xffffff);
                    // The bottom button and pad are hidden on screen 13 and in screen mode 11.
                    if (playMode != 13 && GameUtil.state != 11)
                    {
                        if (isPointInRect(pointerX, pointerY, 0, bottomButtonY, buttonWidth, 30))
                        {
                            hudSprite.drawFrame(GameUtil.graphics, 41, 0, bottomButtonY, 0);
                        }
                        else if (blinkTimer <= 0 || GameUtil.frameCount % 2 == 0)
                        {
                            hudSprite.drawFrame(GameUtil.graphics, 25, 0, bottomButtonY, 0);
                        }
                        buttonWidth = 30;
                        // The pad and the extra button at (175, 203) are drawn only in screen mode
                        // 8 while no save load is pending.
                        if (!dirty && GameUtil.state == 8)
                        {
                            if (isPointInRect(pointerX, pointerY, 0xaf, 0xcb, 60, 60))
                            {
                                hudSprite.drawFrame(GameUtil.graphics, 30, 0xaf, 0xcb, 0);
                            }
                            else
                            {
                                hudSprite.drawFrame(GameUtil.graphics, 31, 0xaf, 0xcb, 0);
                            }
                            if (GameUtil.state != 11 && hasOverlay)
                            {
                                hudSprite.drawFrame(GameUtil.graphics, 32, markerX, markerY, 0);
                            }
                            // Highlight the direction of the touch pad that the pointer is in
                            if (isPointInRect(pointerX, pointerY, markerX - 60, markerY - 60, 110, 110))
                            {
                                // Regions are tested in order and the first match wins. They cover
                                // the upper-left, lower-right, left band, right band, lower-left,
                                // lower-centre, upper-centre and upper-right, drawing cells 33,
                                // 40, 36, 37, 38, 39, 34 and 35 in turn. The gap between anchorY -
                                // hitHalfHeight and anchorY + hitSkew in the centre column matches none,
                                // so no direction is lit there.
                                if (isPointInRect(pointerX, pointerY, 0, 0, anchorX - hitHalfWidth, anchorY - hitHalfHeight - 3 * hitSkew))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawFrame(GameUtil.graphics, 33, markerX, markerY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, anchorX + hitHalfWidth, anchorY + 4 * hitSkew, 240 - anchorX - hitHalfWidth, 268 - hitHalfHeight))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawFrame(GameUtil.graphics, 40, markerX, markerY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, 0, anchorY - hitHalfHeight - 3 * hitSkew, anchorX - hitHalfWidth, hitHalfHeight + 7 * hitSkew))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawFrame(GameUtil.graphics, 36, markerX, markerY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, anchorX + hitHalfWidth, anchorY - hitHalfHeight - 3 * hitSkew, 240 - anchorX - hitHalfWidth, hitHalfHeight + 7 * hitSkew))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawFrame(GameUtil.graphics, 37, markerX, markerY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, 0, anchorY + 4 * hitSkew, anchorX - hitHalfWidth, 268 - anchorY))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawFrame(GameUtil.graphics, 38, markerX, markerY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, anchorX - hitHalfWidth, anchorY + hitSkew, 2 * hitHalfWidth, 268 - hitHalfHeight))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawFrame(GameUtil.graphics, 39, markerX, markerY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, anchorX - hitHalfWidth, 0, 2 * hitHalfWidth, anchorY - hitHalfHeight))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawFrame(GameUtil.graphics, 34, markerX, markerY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, anchorX + hitHalfWidth, 0, 240 - anchorX - hitHalfWidth, anchorY - hitHalfHeight - 3 * hitSkew))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawFrame(GameUtil.graphics, 35, markerX, markerY, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception exception)
            {
                // The exception is printed so drawing faults show up without ending the frame.
                System.out.println("EXECPTIONNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNN");
                exception.printStackTrace();
            }
            // Key 18 starts a six-frame countdown unless one is already running or playMode is 13.
            // Once blinkTimer is 0 without that press, state 14 is requested and the god-mode
            // label for this frame is skipped.
            if (GameUtil.isKeyPressed(18) && playMode != 13)
            {
                if (blinkTimer <= 0)
                {
                    blinkTimer = 6;
                }
            }
            else if (blinkTimer == 0)
            {
                changeState(14);
                return;
            }
            if (blinkTimer > 0)
            {
                blinkTimer--;
            }
            if (godMode)
            {
                // Drawn last so the label sits on top of everything else in the frame.
                fonts[1].setPalette(0);
                fonts[1].drawText(GameUtil.graphics, "is GOD MODULE!", GameUtil.screenWidth - 3, GameUtil.screenHeight - 20, 9);
            }
            return;
        }
    }

    /**
     * Resets the mode, optionally switches level, stores the start position and facing, then
     * requests state 4.
     */
    public static void startStage(int level, int posX, int posY, int facing)
    {
        setMode((byte) 0, 0);
        // Passing -1 as level leaves chapterNumber and the level unchanged, and only the position,
        // facing and state are set.
        if (level != -1)
        {
            // Screen mode 2 records chapter -1; any other mode records currentIndex2 as the
            // chapter.
            if (GameUtil.state == 2)
            {
                chapterNumber = -1;
            }
            else
            {
                chapterNumber = currentIndex2;
            }
            setLevel(level);
        }
        // Stored in static fields instead of applied here; the state change that follows comes
        // after them.
        pendingPosX = posX;
        pendingPosY = posY;
        pendingFacing = facing;
        changeState(4);
    }
/*
 * Holds the game's shared static state and runs one frame of play. resetLevelTimers picks its work
 * by playMode, which setMode sets together with dialogState and animTick; that work covers fades,
 * a cursor menu, a confirm step, a timed slide and a camera-focus sequence. Afterwards it steps
 * the objects, culls them against portals, refreshes the player sprites, advances tracks and
 * finally moves the camera. spawnActor registers every new object in actors, and cullSprites
 * activates or hides objects as portals change. updateCamera asks updateCameraTarget for a goal,
 * eases cameraX and cameraY toward it with a capped per-axis spring, adds shake and clamps the
 * result to minX..maxX and minY..maxY.
 */

	////////////////////
	// obj_manage_act //
	////////////////////

    /// Sprite array for game.
    public static Sprite[] spr;

    public static int[][] pieceTile;

    public static int selectedPage;

	/** Selection shown while fading in, or -1 if none. */
	public static int lastSelection = -1;
	
	/** Game pause status flag. */
	public static boolean paused = false;





	
    
    
	
	
	
	
	
	
	
	
	
	
	
	private static int pulseTimer;
	
	
	
    /**
     * GameObjects that are stepped, refreshed and rendered each frame. cullSprites removes them,
     * and removes them from effects, once their flags fail the 0x10000 test.
     */
    public static Vector activeObjects;
    public static Vector effects;
    static {
        activeObjects = new Vector();
        effects = new Vector();
    }
    /**
     * Each row is a rectangle tested by GameObject.containsPoint; slot 4 holds 0x10000 if the
     * portal was active on the last pass, otherwise 0.
     */
    private static int[][] portals;
	
    
	
    
    
    
    /**
     * Per-frame camera velocity. It is 0 on both axes only once the camera has settled, and
     * several stages wait for that.
     */
    private static int springX;
    private static int springY;
    /**
     * 1 freezes the camera; any other value follows the target, and 2 falls back to 0 once the
     * camera rests on mainActor.
     */
    public static int cameraMode;
    private static int maxStepX;
    private static int maxStepY;
	
    
	
	
	/**
	 * Receives the camera rectangle in fixed point: left, top, right at X+239 and bottom at Y+267.
	 * resetState replaces this with a new four-int array; buildRenderList passes it to
	 * GameObject.containsPoint as the rectangle tested for type 39 objects.
	 */
	public static int[] cameraBounds = new int[4];
	/**
	 * Counted down only while the camera is settled; on reaching 0 the camera goes back to
	 * mainActor.
	 */
	private static int returnDelay;
    
	
	/**
	 * Starts at 600. Mode 25 drains it by frameDelta, and updateCamera drains it by 30 per call
	 * once bossAwake is set.
	 */
	private static int lockTimer;
	
	/**
	 * Both flags are cleared at the start of each frame, so they act for the frame in which they
	 * are set again; updateCameraTarget reads them.
	 */
	public static boolean boostOn;
    
	public static int touchX;
    public static int touchY;
    public static int touchTime;
    


    private static boolean levelComplete;
    private static boolean wasHeld;
	
    




	/** Per-frame update of the active screen mode, the objects and the camera. */
	private static void resetLevelTimers()
	{
		// These are cleared before anything runs so that only code running this frame can set them
		// again.
		showWarning = false;
		boostOn = false;
		GameObject.itemCount = false;
	
		// clearKey keeps one press of key 6 from advancing again on the next frame.
		if(queuedCount > 0 && GameUtil.isKeyPressed(6) && dirty) {
			endStage();
			GameUtil.clearKey(6);
		}
		
		// Modes that set stepObjects step the actors and return. Modes 11 and 13, and mode 6 while
		// its track is unfinished, return at once. Any other outcome falls through to the normal
		// frame below.
		if (playMode != 0) {
			boolean stepObjects = false;
			switch (playMode) {
				case 4:
					pulseTimer = 0;
					// Fade in by 30 a frame: from 0 it passes 285 on the tenth frame, at 300.
					if ((animTick += 30) > 285)
					{
                        // A nonzero argument hands over to the mode 5 fade out at full strength; a
                        // positive one also updates the actor with that key once.
                        if(dialogState != 0)
						{
							fadeAlpha = 254;
							setMode((byte)5, dialogState);
							animTick = 255;
							if(dialogState > 0)
							{
								findActorByKey(dialogState).update();
								stepObjects = true;
							}
							break;
						}
						setMode((byte)0, 0);
						break;
					}
					fadeAlpha = Math.min(animTick, 255);
					stepObjects = true;
					break;
					
				case 5:
					stepObjects = true;
					// While a selection is shown, the screen holds opaque until animTick passes
					// 271, which takes 17 frames from 255.
					if (lastSelection >= 0)
					{
						fadeAlpha = 255;
						if (++animTick > 271)
						{
                            lastSelection = -1;
							animTick = 255;
						}
						break;
					}
					// Fade out by 30 a frame: from 255 it reaches -15 on the ninth step and
					// returns to mode 0.
					if ((animTick -= 30) < 0)
					{
						stepObjects = false;
				        fadeAlpha = 0;
						setMode((byte)0, 0);
						break;
					}
					fadeAlpha = animTick;
					break;
					
				case 6:
					if (!dirty)
						dirty = true;
						
					if (animTick < 62)
						animTick += 6;
					// Waits for updateTextChoice to report non-zero for the current layer.
					if (updateTextChoice(currentLayer) != 0)
					{
						// A queued layer takes over at once; otherwise mode 24 runs unless input
						// is held or tracks are queued.
						if (previousTrack != -1)
						{
							currentLayer = previousTrack;
							previousTrack = -1;
							setMode((byte)0, 0);
						}
						else
						{
							if(wasHeld || queuedCount > 0)
								setMode((byte)0, 0);
							else
								setMode((byte)24, pendingParam);
							
							removeCurrentLayer();
						}
						levelComplete = false;
						stepObjects = true;
						break;
					}
					// Until the track is done, nothing else runs this frame, including the camera.
					return;
					
				case 11:
					// Move the cursor, or pick the entry under it.
					if (GameUtil.isKeyPressed(1))
					{
						--selectedIndex;
					}
					else if (GameUtil.isKeyPressed(2))
					{
						++selectedIndex;
					}
					else if (GameUtil.isKeyPressed(5))
					{
						removeCurrentLayer();
						setMode((byte)0, 0);
						// A negative cue closes the menu without selecting anything.
						if(cueData[selectedIndex * cueStride + cueKeyColumn] >= 0)
							activateSlot(cueData[selectedIndex * cueStride + cueKeyColumn]);
					}
					// Wrap the cursor around.
					if (selectedIndex < 0)
						selectedIndex = cueIndex - 1;
					if (selectedIndex >= cueIndex)
						selectedIndex = 0;
						
					return;
				
				case 13:
					// Confirmation is accepted only after 10 frames and only on key 5.
					if(++animTick > 10 && GameUtil.pressedKey() == 5)
					{
						if(checkpointEntity != null)
							checkpointEntity.setVisible(false);
						
						// With argument 2, confirming the item that is already active clears it;
						// any other item becomes active.
						if(dialogState == 2)
						{
							if(activeItem == choice)
							{
								clearDrag();
								choice = -1;
								activeItem = -1;
							}
							else
								activeItem = choice;
						}
						choice = -1;
						
						if(armedSlot >= 0)
						{
							choice = armedSlot;
							armedSlot = -1;
							animTick = 0;
							initListWidget();
						}
						else
							setMode((byte)0, -1);
							
						GameUtil.clearInput();
						// Input is cleared before the exit so the key press does not carry into
						// state 15.
						if(exitRequested)
						{
							prepareExit(1);
							changeState(15);
							return;
						}
					}
					return;
					
				case 17:
					++animTick;
					++animTimer;
                    animOffset += animSpeed;
                    arcStartAngle -= 2;
					// animOffset climbs 1 a frame to 15 and stops there. When animTimer reaches 60
					// the speed becomes -1, and at 0 the mode ends.
					if (animOffset >= 15)
					{
                        animSpeed = 0;
					}
					else if (animOffset <= 0)
					{
						setMode((byte)0, 0);
					}
					
					if (animTimer >= 60)
						animSpeed = -1;
					break;
					
				case 18:
					// setMode(18) starts animTick at 120; it falls by 5 a frame to -40 after 32
					// steps, and the next frame returns to mode 0.
					if (animTick > -40)
						animTick -= 5;
					else
					{
						setMode((byte)0, 0);
					}
					break;
					
				case 21:
					++animTick;
					animOffset += animSpeed;
                    arcStartAngle--;
					break;
			
				case 24:
					// Argument 0 grows animTick by 6 until it is at least 62. An argument equal to
					// pendingParam shrinks it to 0 or below. Either case, or any other argument,
					// then returns to mode 0.
					if (dialogState == 0 && animTick < 62)
					{
						animTick += 6;
						break;
					}
					if (dialogState == pendingParam && animTick > 0)
					{
						animTick -= 6;
						break;
					}
					setMode((byte)0, 0);
					break;
					
				case 25:
					// Approach stage: the counter grows, then once the spring is at rest the stage
					// moves to battlePhase.
					if (dialogState == 0)
					{
						if (animTick < 62)
							animTick += 6;
						else if (springX == 0 && springY == 0)
							dialogState = battlePhase;
						updateCamera();
					}
					else if (dialogState == battlePhase)
					{
						if (focusedTarget != null)
						{
							// States 101 and 102 become animations 103 and 104; the wait stage
							// then runs for 600 units of frameDelta.
							if (focusedTarget.state == 101)
								focusedTarget.setState(103);
							else if (focusedTarget.state == 102)
								focusedTarget.setState(104);
							refreshSprite(focusedTarget);
							if (focusedTarget.state == 102 || focusedTarget.state == 101)
							{
								dialogState = waitPhase;
								lockTimer = 600;
							}
						}
					}
					else if (dialogState == waitPhase)
					{
						if ((lockTimer -= GameUtil.frameDelta) <= 0)
						{
							// After the wait the camera turns back to activeTarget, and once it
							// settles mode 24 takes over.
							focusedTarget = activeTarget;
							dialogState = resultPhase;
						}
					}
					else if (dialogState == resultPhase)
					{
						updateCamera();
						if (springX == 0 && springY == 0)
						{
							focusedTarget = null;
							setMode((byte)24, pendingParam);
						}
					}
					stepObjects = true;
					break;
					
				default:
					break;
			}
			
			if (stepObjects)
			{
				for(int i = 0; i < actorCount; ++i)
				{
	                GameObject spr;
					// Steps actors with either flag bit set. In mode 25 only type 67 is stepped.
					if (((spr = actors[i]).flags & 0x40010000) != 0 && (playMode != 25 || spr.type == 67))
						spr.step();
					// An object that ended in this step has left the list (or one before it has), so
					// the next object now stands at i and i steps back to reach it.
					if (actors[i] != spr)
						--i;
				}
				return;
			}
		}
		else if (choice >= 0 && queuedCount <= 0)
		{
			if (bonusTimer == 0)
			{
				setMode((byte)13, 2);
				initListWidget();
			}
			else
				setMode((byte)13, bonusTimer);
		}
			
		// The pressedKey() != -1 test is already implied by the range 1 to 16 that follows.
		if(hintSprite != null && GameUtil.pressedKey() != -1 && GameUtil.pressedKey() >= 1 && GameUtil.pressedKey() <= 16)
		{
			// Show sprite when first seen
			hintSprite.setVisible(true);
			hintSprite = null;
		}
		
		for(int i = 0; i < activeObjects.size(); ++i)
		{
			GameObject spr;
			(spr = (GameObject)activeObjects.elementAt(i)).step();
			// updated is cleared after stepping, so the refresh pass below handles only entries
			// nothing marked again in between.
			spr.updated = false;
		}
        
        // Culling runs before the refresh passes so that removed objects are not refreshed.
        cullSprites();

		// Whichever player is the camera target is refreshed first.
		if(activeTarget == secondHero)
		{
			refreshPlayerSprite(secondHero);
			refreshPlayerSprite(mainActor);
		}
		else
		{
			refreshPlayerSprite(mainActor);
			refreshPlayerSprite(secondHero);
		}
		
		// The camera actor is refreshed only when its flags under the 0x40010000 mask equal
		// exactly 0x10000.
		if(car != null && (car.flags & 0x40010000) == 0x10000)
		{
			if(car.attachment != null)
				refreshSprite(car.attachment);
			refreshSprite(car);
			
			if(!car.paused && !car.invulnerable)
				car.drawOrder = 0;
		}
		
		showHint = false;
		// The hero switch ('*' and its HUD hint) stays on while the level has its second hero.
		if (secondHero != null)
			showHint = true;
		for(int i = 0; i < activeObjects.size(); ++i)
		{
			GameObject spr;
			if (((spr = (GameObject)activeObjects.elementAt(i)).flags & 0x40010000) == 0x10000 && !spr.updated)
				refreshSprite(spr);
		}
        
        for(int i = 0; i < activeObjects.size(); ++i)
        {
            GameObject spr;
            (spr = (GameObject)activeObjects.elementAt(i)).renderOverlay();
        }
        
		drawHud();
		
		// Tracks do not advance in HUD states 9 and 14, and queuedCount then keeps its last value.
		if(GameUtil.state != 9 && GameUtil.state != 14) {
			queuedCount = advanceTracks();
		}
		
		// The camera moves after every sprite is refreshed, so it follows this frame's positions.
		updateCamera();
        
        if(carriedEntity != null)
            carriedEntity.updateAnimation();
        
        if(draggedSprite != null)
            draggedSprite.processPending();
	}

    /// This sets a new routine for the game to run in the timed console logic.
    public static void setMode(byte mode, int arg)
    {
        playMode = mode;
        dialogState = arg;
        // Mode 18 counts down from 120 in resetLevelTimers.
        if (mode == 18)
        {
            animTick = 120;
            return;
        }
        if(mode == 24 || mode == 25)
        {
            animTick = 0;
            // Argument 0 marks dirty and keeps the pending input. Any other argument clears input
            // and dirty.
            if(arg == 0)
            {
                dirty = true;
                return;
            }
            GameUtil.clearInput();
            dirty = false;
            return;
        }
        // Mode 6 resets charLimit but keeps animTick.
        if (mode == 6)
        {
            charLimit = 0;
            return;
        }
        else if(mode == 17)
        {
            // Starts the mode 17 slide at the target's pixel X with the counters at rest and speed
            // 1.
            animDropX = GameUtil.toPixel(activeTarget.posX);
            animDropY = (cameraY + ((GameUtil.screenHeight >> 2) * 3));
            animOffset = 0;
            arcStartAngle = 0;
            animSpeed = 1;
            animTimer = 0;
            return;
        }
        // When dirty is set, animTick carries over into the new mode instead of restarting at 0.
        if (!dirty)
            animTick = 0;
    }
    
    /**
     * Leaves the dragged sprite as it is; any other sprite gets applyMotion, resolve, processPending
     * and update, in that order.
     */
    private static void refreshSprite(GameObject spr)
    {
        if (draggedSprite == spr)
			return;
		
		spr.applyMotion();
		spr.resolve();
		spr.processPending();
		spr.update();
    }
    
    /**
     * Acts only when the flags under 0x40010000 equal 0x10000. A grabbed object not yet processed
     * and an attached object of type 56 or 33 are refreshed before the player.
     */
    private static void refreshPlayerSprite(Player spr)
    {
        if (spr == null || (spr.flags & 0x40010000) != 0x10000)
            return;
        
        if(spr.grabbed != null && !spr.grabbed.updated)
            refreshSprite(spr.grabbed);

        if(spr.attachment != null && (spr.attachment.type == 56 || spr.attachment.type == 33))
            refreshSprite(spr.attachment);
        
        refreshSprite(spr);
        
        if(!spr.paused && !spr.invulnerable)
            spr.drawOrder = 0;
    }
	
	/** Activates sprites inside newly entered portals, hides those in left ones, and drops finished objects. */
	static void cullSprites()
	{
			// Portal slot 4 remembers the last state, so the work below runs only on the frame a
			// portal turns on or off.
			GameObject spr;
		for (int i = 0; i < portalCount; ++i)
		{
            if(intersectsView(portals[i]))
            {
                if (portals[i][4] == 0)
                {
                    portals[i][4] = 0x10000;
                    for(int itemSlot = 0; itemSlot < actorCount; ++itemSlot)
                    {
                        // On entering, actors with none of the 0x8030080 bits set that lie inside
                        // the rectangle are activated.
                        if (((spr = actors[itemSlot]).flags & 0x8030080) == 0)
                        {
                            if (GameObject.containsPoint(spr.posX, spr.posY, portals[i]))
                                spr.activate();
                        }
                    }
                }
            }
            else
            {
                if (portals[i][4] != 0)
                {
                    portals[i][4] = 0;
                    for (int itemSlot = 0; itemSlot < activeObjects.size(); ++itemSlot)
                    {
                        // On leaving, objects with none of the 0x8000080 bits set that lie
                        // inside are hidden.
                        if (((spr = (GameObject)activeObjects.elementAt(itemSlot)).flags & 0x8000080) != 0)
                            continue;

                        if (GameObject.containsPoint(spr.posX, spr.posY, portals[i]))
                            spr.setVisible(false);
                    }
                }
            }
		}
		
		for (int i = 0; i < activeObjects.size(); ++i)
		{
			if (((spr = (GameObject)activeObjects.elementAt(i)).flags & 0x8030000) != 0x10000)
			{
                effects.removeElement(spr);
				// Stepping i back keeps the element that moves into this index from being skipped.
				activeObjects.removeElementAt(i--);
			}
		}
	}
	
	/** Computes a sprite's screen position. */
	private static void positionSprite(GameObject obj)
	{
		int x;
		int y;
		
		if(compactLayout)
		{
			// Close-up view: scale position and size by depth.
			int bend = 0;
			int projected = 0;
			int shiftedX = 0;
			
			// Depth grows with the cube of the pixel distance below cameraY: a distance of 268
			// gives 268*268*268*75/268/268 = 20100 before toPixel.
			obj.depth = GameUtil.toPixel((GameUtil.toPixel(obj.posY) - cameraY) * ((GameUtil.toPixel(obj.posY) - cameraY)) * (GameUtil.toPixel(obj.posY) - cameraY) * 75 / 268 / 268);
			
			// Either bound at -1 turns the shift off. Below bottomLimit the full span is used, so
			// roadBend 2 with a span of 16 shifts by 2*256>>7 = 4.
			if (hiBound != -1 && bottomLimit != -1)
			{
				if (obj.depth < bottomLimit)
					bend = roadBend * (hiBound - bottomLimit) * (hiBound - bottomLimit) >> 7;
				else if (obj.depth < hiBound)
					bend = roadBend * (hiBound - obj.depth) * (hiBound - obj.depth) >> 7;
			}
			projected = GameUtil.toFixed(obj.depth) / 79 * 312 + GameUtil.toFixed(20);
			projected = GameUtil.toPixel((GameUtil.toPixel(obj.posX) - 200) * projected/312 + 20);
			obj.projectedHeight = GameUtil.toFixed(obj.depth) / 79 * 260 + GameUtil.toFixed(40);
			obj.projectedHeight = GameUtil.toPixel(GameUtil.toPixel(obj.height) * obj.projectedHeight/300);
			// Screen X is the projected X plus 120, minus the depth-scaled roadOffsetX, plus the
			// bound shift.
			shiftedX = projected + 120 - GameUtil.toPixel(obj.depth * roadOffsetX/79) + bend;
			// Screen Y is the depth lifted by the scaled height, plus 189 and shakeOffsetY.
			projected = obj.depth - obj.projectedHeight + 189 + shakeOffsetY;

			x = shiftedX;
			y = projected;

			obj.screenX = x;
			obj.screenY = y;
			return;
		}

		// The hint sprite sits on the active target.
		if(obj == hintSprite && obj.anim == 19)
		{
			x = activeTarget.screenX;
			y = activeTarget.screenY;
			obj.screenX = x;
			obj.screenY = y;
			// The hint shares the target's screen spot and takes a height one below the target's,
			// in the height field positionSprite later subtracts.
			hintSprite.height = activeTarget.height - 1;
			return;
		}
		
		// In the normal layout the screen spot is the world pixel position lifted by the height,
		// minus the camera.
		x = GameUtil.toPixel(obj.posX);
		y = (GameUtil.toPixel(obj.posY - obj.height));
		
		// Scroll to offset.
		x -= cameraX;
		y -= cameraY;
		
	    obj.screenX = x;
	    obj.screenY = y;
	}
	
	/** Sets the camera target; null returns to the previous one. */
	static void setActiveTarget(GameObject targetSpr, boolean immediate, int orientationType)
	{
		// null restores the previous target and falls back to mainActor if there is none.
		if (targetSpr == null)
		{
			activeTarget = pendingEntity;
			levelReady = immediate;
			// A backup value to prevent null sprites.
			if (activeTarget == null)
				activeTarget = mainActor;
			returnDelay = 0;
		}
		else if(targetSpr != activeTarget)
		{
			pendingEntity = activeTarget;
			activeTarget = targetSpr;
			levelReady = immediate;
			returnDelay = 0;
		}
		
		// In HUD state 8 one hint sprite is made at the target. Bit 8 is cleared from its flags,
		// and the target's tileLevel is set to the tile under it.
		if(GameUtil.state == 8 && !isFinalState() && hintSprite == null)
		{
			hintSprite = spawnActor(26, 19, activeTarget.posX, activeTarget.posY, activeTarget.height);
			hintSprite.setAnimation(19, -1);
			hintSprite.flags &= ~8;
			activeTarget.tileLevel = getTileAt(GameUtil.toPixel(activeTarget.posX), GameUtil.toPixel(activeTarget.posY));
		}
	}
	
	public static void spawnBurst(int startX, int startY, int endX, int endY, int height)
	{
        GameObject item;
        // Makes three objects at the end point, each with animation 124 and a random angle; each
        // one adds to itemsDropped.
        for(int i = 0; i < 3; ++i)
		{
			(item = spawnActor(27, 20, endX, endY, height)).setState(124);
            item.setAnimation(0, -1);
			item.verticalSpeed = 0;
			item.speed = 2560;
			item.baseSpeed = 256;
			item.angle = GameUtil.randomRange(0, 360);
			++itemsDropped;
		}
	}
	
	public static GameObject spawnItem(int source, int x, int y, int value)
	{
		GameObject object = null;
		object = spawnActor(16, 11, x, y, 0);
        // Picks frame 0 or frame 14 at random. Each call adds one to enemyCount.
        object.setAnimation(GameUtil.randomRange(0, 2) == 0 ? 0 : 14, -1);
		object.params[10] = 0;
		object.setState(1);
		++enemyCount;
		return object;
	}
	
	public static GameObject spawnActor(int kind, int spriteID, int x, int y)
	{
		return spawnActor(kind, spriteID, x, y, 0);
	}
	
	/** Spawn sprite. */
	public static GameObject spawnActor(int kind, int spriteID, int x, int y, int z)
	{
		GameObject spr;
		
		// Kinds 13, 32 and 43 get a Unit. Kind 16 also gets 12 params with the last set to -1,
		// which must exist before initialize runs.
		switch (kind)
		{
			case 13:
			case 32:
			case 43:
				spr = new Unit();
				break;
			case 16:
				(spr = new Unit()).params = new short[12];
				spr.params[11] = -1;
				break;
				
			default:
				spr = new GameObject();
				break;
		}
        // The object is registered before its init calls, so its id and slot are already valid
        // while they run.
        spr.id = idOffset + actorCount;
		actors[actorCount++] = spr;
		spr.type = kind;
        if (spriteID != -1)
			spr.sprite = GameEngine.sprites[spriteID];
		
		spr.flags |= 0x80000080;
		
		spr.posX = x;
		spr.posY = y;
		spr.height = z;
		spr.startX = x;
		spr.startY = y;
		spr.startZ = z;
		spr.initialize();
		spr.init();
        spr.activate();
		spr.setState(0);
		
		return spr;
	}
	
	/** Releases the dragged sprite and resets the touch state. */
	public static void clearDrag()
	{
		if (draggedSprite != null)
		{
			// Animation -2 is applied to the released sprite before the reference is dropped.
			draggedSprite.setState(-2);
			draggedSprite = null;
		}
		touchX = 0;
		touchY = 0;
		touchTime = 0;
		touchActive = false;
	}
	
	public static void startZoom(int x, int y)
	{
		// While zoomTimer counts down from 1500 in frameDelta units, the camera moves at most 1
		// pixel per axis per update.
		zoomLevel = 1;
		zoomTimer = 1500;
	}
	
	/** Focuses the camera on a sprite for a while, unless paused. */
	static void focusSprite(GameObject targetSpr, int keepFocus)
	{
		if(paused)
			return;

		focusedTarget = targetSpr;
		lockTimer = 600;
		bossAwake = false;
		// Mode 25 with argument 0 starts the focus sequence with the hold counter at 600.
		setMode((byte)25, 0);
	}
	
	/** Clear current camera focus sprite. */
	private static void clearFocus()
	{
		focusedTarget = null;
		lockTimer = 0;
        bossAwake = false;
	}
	
	static void updateCamera()
	{
        if (paused)
			return;

        switch(cameraMode)
        {
            default:
                // Default step caps: 11, or 26 in mode 25. updateCameraTarget may replace them.
                if (playMode != 25)
                {
                    maxStepX = 11;
                    maxStepY = 11;
                }
                else
                {
                    maxStepX = 26;
                    maxStepY= 26;
                }
                
                if(focusObject == null || focusObject.state == 0)
                    updateCameraTarget();
                else
                {
                    // A focus object out of state 0 holds the camera on itself.
                    targetX2 = GameUtil.toPixel(focusObject.posX);
                    targetY2 = GameUtil.toPixel(focusObject.posY - focusObject.height) + 10;
                }
                
                if (levelReady)
                {
                    // Jump straight to the target.
                    cameraX = targetX2;
                    cameraY = targetY2;
                    levelReady = false;
                    springX = 0;
                    springY = 0;
                }
                else
                {
                    if (activeTarget == mainActor && cameraMode == 2 && cameraX == targetX2 && cameraY == targetY2)
                    {
                        cameraMode = 0;
                    }
                    
                    int desiredX = targetX2 - cameraX;
                    int desiredY = targetY2 - cameraY;
                    
                    // Within twice the cap, the cap drops to half the distance so the camera eases
                    // in. With a cap of 11, a distance of 10 is covered in steps of 3, 3, 2, 1 and
                    // 1, after which the spring clamps to 0.
                    if (Math.abs(desiredX) <= (maxStepX << 1))
                    {
                        if (Math.abs(desiredX) > 1)
                            maxStepX = Math.abs(desiredX) / 2;
                        else
                            maxStepX = Math.abs(desiredX);
                    }
                    
                    // The spring gains 3 a frame toward the target, so speed builds up before the
                    // cap limits it.
                    springX += (desiredX > 0 ? 3 : -3);
                    
                    springX = clamp(springX, -maxStepX, maxStepX);
                    
                    if (Math.abs(desiredY) <= (maxStepY << 1))
                    {
                        if (Math.abs(desiredY) > 1)
                            maxStepY = Math.abs(desiredY) / 2;
                        else
                            maxStepY = Math.abs(desiredY);
                    }
                    
                    springY += (desiredY > 0 ? 3 : -3);
                    
                    springY = clamp(springY, -maxStepY, maxStepY);
                    
                    cameraX += springX;
                    cameraY += springY;
                }
            
                // Once settled, the focus hold lasts 600/30 = 20 calls, then focus clears.
                if (focusedTarget != null && bossAwake && lockTimer > 0)
                {
                    if((lockTimer -= 30) <= 0)
                        clearFocus();
                }
                else if (springX == 0 && springY == 0)
                    bossAwake = true;
                
                // The return to mainActor counts down only while the camera is settled and the
                // target has no focus.
                if (returnDelay > 0 && springX == 0 && springY == 0)
                {
                    if (!(activeTarget instanceof GameObject) || activeTarget.baseSpeed == 0)
                    {
                        if(--returnDelay == 0)
                            setActiveTarget(mainActor, true, 0);
                    }
                }
                break;
            
            // Camera is at current focus point without moving.
            case 1:
                break;
        }
        
        if (shakeActive != 0 && !compactLayout)
        {
            // Flipping and shrinking gives offsets of -3, 2, -2, 1, -1 and then 0 for a start of
            // 3; the shake stops when both reach 0.
            shakeActive = -shakeActive;
            bounceY = -bounceY;
            bounceX = -bounceX;
            
            if (bounceY > 0)
                --bounceY;
            if (bounceX > 0)
                --bounceX;
            
            if (bounceY == 0 && bounceX == 0)
                shakeActive = 0;
        }
        shakeTimer -= GameUtil.frameDelta;
        
        cameraX += bounceX;
        cameraY += bounceY;
        
        // Keep the camera within the stage.
        cameraX = clamp(cameraX, minX, maxX);
        cameraY = clamp(cameraY, minY, maxY);
        
		cameraBounds[0] = GameUtil.toFixed(cameraX);
		cameraBounds[1] = GameUtil.toFixed(cameraY);
		cameraBounds[2] = GameUtil.toFixed(cameraX + 239);
		cameraBounds[3] = GameUtil.toFixed(cameraY + 267);
		
		// Layer 3 gets a fixed vertical offset: 112 minus shakeOffsetY in close-up, 60 for
		// indices 4 and 5, otherwise 0.
		if (levelTileSets[currentIndex2 * 3 + 2] != -1)
		{
			if (compactLayout)
				TileMap.setLayerOffset(3, 0, 112 - shakeOffsetY);
			else if (currentIndex2 == 4 || currentIndex2 == 5)
				TileMap.setLayerOffset(3, 0, 60);
			else
				TileMap.setLayerOffset(3, 0, 0);
		}
			
		// In close-up, layers 0 to 2 keep their last offsets.
		if (!compactLayout)
		{
			TileMap.setLayerOffset(1, cameraX, cameraY);
			TileMap.setLayerOffset(2, cameraX, cameraY);
			TileMap.setLayerOffset(0, cameraX, cameraY);
		}
		
		zoomTimer -= GameUtil.frameDelta;
	}
	
	
	static void updateCameraTarget()
	{
        if (focusedTarget != null)
		{
			targetX2 = GameUtil.toPixel(focusedTarget.posX);
			// Base this on center of sprite.
			targetY2 = GameUtil.toPixel(focusedTarget.posY - focusedTarget.height) + 10;
		}
		else if (activeTarget == mainActor)
		{
            // Following mainActor draws new random step caps on every call.
            maxStepX = ((GameUtil.toPixel(GameObject.toDelta(1792)) << 1));
            maxStepY = ((GameUtil.toPixel(GameObject.toDelta(1792)) << 1));
            targetX2 = GameUtil.toPixel(mainActor.aheadX(GameUtil.toFixed(20)));
            targetY2 = GameUtil.toPixel(mainActor.aheadY(GameUtil.toFixed(20))) + 10 - (GameUtil.toPixel(mainActor.height));
			// A warning raises the view by 40, and a boost shifts it 20 toward angles 0, 90, 180
			// and 270.
			if (showWarning)
				targetY2 -= 40;
			if (boostOn)
			{
				if(mainActor.angle == 180)
					targetX2 -= 20;
				else if(mainActor.angle == 0)
					targetX2 -= -20;
				if(mainActor.angle == 270)
					targetY2 -= 20;
				else if(mainActor.angle == 90)
					targetY2 -= -20;
			}
		}
		else if (activeTarget == secondHero)
		{
            // States 101 and 102 use aheadX(0) with a cap of 11. Otherwise facing 0 or 180 uses 40
            // and other angles use 20, both with a cap of 22.
            if(activeTarget.state == 101 || activeTarget.state == 102)
            {
                targetX2 = GameUtil.toPixel(activeTarget.aheadX(0));
                targetY2 = GameUtil.toPixel(activeTarget.aheadY(0)) + 10 - (GameUtil.toPixel(activeTarget.height));
                maxStepX = 11;
                maxStepY = 11;
            }
            else if(secondHero.angle == 180 || secondHero.angle == 0)
            {
                targetX2 = GameUtil.toPixel(activeTarget.aheadX(GameUtil.toFixed(40)));
                targetY2 = GameUtil.toPixel(activeTarget.aheadY(GameUtil.toFixed(40))) + 10 - (GameUtil.toPixel(activeTarget.height));
                maxStepX = 22;
                maxStepY = 22;
            }
            else
            {
                targetX2 = GameUtil.toPixel(activeTarget.aheadX(GameUtil.toFixed(20)));
                targetY2 = GameUtil.toPixel(activeTarget.aheadY(GameUtil.toFixed(20))) + 10 - (GameUtil.toPixel(activeTarget.height));
                maxStepX = 22;
                maxStepY = 22;
            }
		}
		else if(activeTarget == roadVehicle)
		{
			targetX2 = GameUtil.toPixel(activeTarget.posX);
			// The view sits 120 pixels above this target's position.
			targetY2 = GameUtil.toPixel(activeTarget.posY) - 120;
			maxStepX = 22;
			maxStepY = 22;
		}
		else
		{
			targetX2 = GameUtil.toPixel(activeTarget.posX);
			// Base this on center of sprite.
			targetY2 = GameUtil.toPixel(activeTarget.posY - activeTarget.height) + 10;
            maxStepX = 22;
            maxStepY = 22;
		}
		
		// While the zoom timer runs, the zoom level sets the step.
		if (zoomTimer >= 0)
		{
			maxStepX = zoomLevel;
			maxStepY = zoomLevel;
		}
		
		// Subtracting half of the 240 by 268 view that cameraBounds spans puts the goal point at
		// the center of the screen.
		targetX2 = targetX2 - 120;
		targetY2 = targetY2 - 134;
		
		// The goal is clamped as well, so the spring never chases a point the camera cannot reach.
		targetX2 = clamp(targetX2, minX, maxX);
		targetY2 = clamp(targetY2, minY, maxY);
	}
/*
 * Holds shared static game state, draws the in-game HUD and the end-of-stage score tally, and runs
 * layer scripts that switch keyed actors on and off. drawHud chooses frames from whichever actor
 * is activeTarget, draws a two-palette health gauge, then either a nitro bar or a boss bar, a rank
 * counter and a one-frame gauge. drawScoreScreen is called once per frame and steps sceneState
 * from 0 to 5; it counts each result up in tallyShown, shows the bonus from rewardFor and adds it
 * to tallyScore. While it runs, updateFireworks and updateDebris animate rising objects that burst
 * into debris. activateSlot starts a layer with beginLayerScript and finishLayerScript undoes it,
 * and both record the layer's progress in entitySpawnData and entityStates.
 */
	private static short[] pieceShapeShorts;
	private static byte[][][] mapLayers;
	public static int rank;
	private static int tallyShown;
	private static int comboCount;
	private static boolean bonusShown;
	/**
	 * A shake starts only when none is active and the previous timer has run out, so calls made
	 * during a shake are ignored. Both bounce axes get the same amplitude.
	 */
	static void startShake(int bounce, int timer) {
		if(shakeActive==0 && shakeTimer<=0) {
			shakeActive = 1;
			bounceY = (bounceX = bounce);
			shakeTimer = timer;
		}
	}
	/**
	 * Tests a four-int box against the rectangle held in cameraBounds. In compact layout the
	 * first and third bounds of that rectangle are pushed out by GameUtil.toFixed(120) in opposite
	 * directions, which widens the test area.
	 */
	public static boolean intersectsView(int[] box) {
		if(compactLayout) return GameUtil.intersects(box[0], box[1], box[2], box[3], cameraBounds[0]-GameUtil.toFixed(120), cameraBounds[1], cameraBounds[2]+GameUtil.toFixed(120), cameraBounds[3]);
		return GameUtil.intersects(box[0], box[1], box[2], box[3], cameraBounds[0], cameraBounds[1], cameraBounds[2], cameraBounds[3]);
	}
	public static short getCueEntry(int row, int col) {
		return cueTable[row][col];
	}
	public static void setCueEntry(int row, int index, int value) {
		cueTable[row][index] = (short)value;
	}
	/**
	 * When currentLayer is 2 or 8 only the gauge, icon and hint block is skipped; the nitro or boss
	 * bar, the rank counter and the busy gauge are still drawn.
	 */
	private static void drawHud() {
		if(currentLayer==2||currentLayer==8) {
		} else {
			int weaponFrame = 0;
			int bodyFrame = 0;
			int iconFrame = -1;
			// Frames depend on which actor is activeTarget. Only mainActor gets a weapon icon, and
			// only for weapons 0 to 2; any other weapon leaves iconFrame at -1, so no icon is
			// drawn.
			if(activeTarget==mainActor) {
				weaponFrame = 3;
				bodyFrame = 0;
				switch(Player.currentWeapon) {
				case 0:
					iconFrame = 0;
					break;
				case 1:
					iconFrame = 18;
					break;
				case 2:
					iconFrame = 23;
					break;
				}
			} else if(activeTarget==secondHero) {
				weaponFrame = 11;
				bodyFrame = 2;
			} else if(activeTarget==car) {
				weaponFrame = 3;
				bodyFrame = 0;
			} else if(activeTarget==roadVehicle) {
				weaponFrame = 15;
				bodyFrame = 3;
			}
			// activeTarget must be a Player with a nonzero maxHealth. For example, a 40-pixel
			// frame with health 25 of 100 gives a fill of 10 pixels.
			int maxHp = ((Player) activeTarget).maxHealth;
			int hp = ((Player) activeTarget).health;
			int fullHeight = sprites[1].getFrameHeight(bodyFrame);
			int fillHeight = fullHeight*hp/maxHp;
			// The current clip is saved here so it can be restored after the two clipped gauge
			// draws below.
			int clipX = GameUtil.graphics.getClipX();
			int clipY = GameUtil.graphics.getClipY();
			int clipWidth = GameUtil.graphics.getClipWidth();
			int clipHeight = GameUtil.graphics.getClipHeight();
			// While the cooldown runs, the frame alternates with the next one, two frames on and
			// two frames off, because of frameCount%4<2.
			if(((Unit)activeTarget).cooldown>0 && GameUtil.frameCount%4<2) ++weaponFrame;
			sprites[42].drawFrame(GameUtil.graphics, weaponFrame, 0, 0, 0);
			// The gauge is not drawn when empty, and at health 30 or less it is hidden on half of
			// each four-frame cycle so it blinks.
			if(fillHeight==0l) {
			} else if(((Unit)activeTarget).health<=30 && GameUtil.frameCount%4<2) {
			} else {
				// health gauge: empty part in one palette, filled part in another
				sprites[1].setPalette(2);
				// The top band, of height fullHeight-fillHeight, is drawn in palette 2 as the
				// empty part, and the band below it in palette 1. With fullHeight 40 and fill 10,
				// the first clip covers rows 0 to 29 and the second rows 30 to 39.
				GameUtil.setClip(clipX, 0, clipWidth, fullHeight-fillHeight);
				sprites[1].drawFrame(GameUtil.graphics, bodyFrame, 0, 0, 0);
				sprites[1].setPalette(1);
				GameUtil.setClip(clipX, fullHeight-fillHeight, clipWidth, fillHeight);
				GameObject child;
				// The filled part blinks only when the linked actor has type 26 and is in state
				// 27; in every other case it is drawn steadily.
				if(activeTarget.linked==null) sprites[1].drawFrame(GameUtil.graphics, bodyFrame, 0, 0, 0);
				else if(activeTarget.linked.type!=26) sprites[1].drawFrame(GameUtil.graphics, bodyFrame, 0, 0, 0);
				else if((child=activeTarget.linked).state!=27) sprites[1].drawFrame(GameUtil.graphics, bodyFrame, 0, 0, 0);
				else if(GameUtil.frameCount%4<2) sprites[1].drawFrame(GameUtil.graphics, bodyFrame, 0, 0, 0);
				GameUtil.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			if(iconFrame==-1) {
			} else {
				sprites[42].drawFrame(GameUtil.graphics, iconFrame, 0, 0, 0);
			}
			// The hint uses the same blink rule as the gauge and is hidden while secondHero is in
			// state 101 or 102. Its x position comes from the offset of the chosen weapon
			// frame.
			if(!showHint) {
			} else if(activeTarget==secondHero && (secondHero.state==101||secondHero.state==102)) {
			} else {
				GameObject child;
				if(activeTarget.linked==null) {
					sprites[19].drawFrame(GameUtil.graphics, 117, sprites[42].getFrameRight(weaponFrame), 5, 0);
					sprites[19].drawFrame(GameUtil.graphics, activeTarget==mainActor?119:118, sprites[42].getFrameRight(weaponFrame), 5, 0);
				} else if(activeTarget.linked.type!=26) {
					sprites[19].drawFrame(GameUtil.graphics, 117, sprites[42].getFrameRight(weaponFrame), 5, 0);
					sprites[19].drawFrame(GameUtil.graphics, activeTarget==mainActor?119:118, sprites[42].getFrameRight(weaponFrame), 5, 0);
				} else if((child=activeTarget.linked).state!=27) {
					sprites[19].drawFrame(GameUtil.graphics, 117, sprites[42].getFrameRight(weaponFrame), 5, 0);
					sprites[19].drawFrame(GameUtil.graphics, activeTarget==mainActor?119:118, sprites[42].getFrameRight(weaponFrame), 5, 0);
				} else if(GameUtil.frameCount%4<2) {
					sprites[19].drawFrame(GameUtil.graphics, 117, sprites[42].getFrameRight(weaponFrame), 5, 0);
					sprites[19].drawFrame(GameUtil.graphics, activeTarget==mainActor?119:118, sprites[42].getFrameRight(weaponFrame), 5, 0);
				}
			}
		}
		// With car present and weapon 3, the nitro panel is drawn. Otherwise a boss bar is
		// drawn, but only while bossActor is alive.
		if(car!=null && Player.currentWeapon==3) {
			sprites[42].drawFrame(GameUtil.graphics, 17, 130, 2, 0);
			fonts[1].setPalette(0);
			// String 79 is shown once nitro reaches 100, and string 78 below that.
			if(car.nitroLevel>=100) fonts[1].drawText(GameUtil.graphics, getLocalizedString(1, 79), 135, 58, 36, true);
			else fonts[1].drawText(GameUtil.graphics, getLocalizedString(1, 78), 135, 58, 36, true);
			// The bar is drawn whenever nitro is below 100. At full, it is drawn only while
			// boostTotal is under 8000, flickering on 5 of every 10 frames.
			if(car.nitroLevel<100||(car.boostTotal<8000&&GameUtil.frameCount%10<5)) {
				// bar colour shifts between red and green with the level
				if(car.nitroLevel<50) {
					// Below 50, red rises with green held at full: level 25 gives red 127, so the
					// colour is 0x7fff00. Above 50, green falls with red at full: level 75 gives
					// 0xff7f00. The bar width equals the level, so it fills the 100-pixel outline.
					int barColor = 255*car.nitroLevel/50 << 16 | 0xff00;
					GameUtil.graphics.setColor(barColor);
				} else {
					int barColor = 255*(100-car.nitroLevel)/50 << 8 | 0xff0000;
					GameUtil.graphics.setColor(barColor);
				}
				GameUtil.fillRect(130, 30, car.nitroLevel, 10);
				GameUtil.graphics.setColor(0xffffff);
				// The clip is reset to the full 240x268 area so the outline is not cut by an
				// earlier clip.
				GameUtil.setClip(0, 0, 240, 268);
				GameUtil.graphics.drawRect(130, 30, 100, 10);
				// Once boostTotal reaches 8000, a red fill covers the bar on even frames.
				if(car.boostTotal>=8000&&GameUtil.frameCount%2==0) {
					GameUtil.graphics.setColor(0xff0000);
					GameUtil.fillRect(131, 31, car.nitroLevel, 9);
				}
			}
		} else if(bossActor==null||bossActor.health<=0) {
		} else {
			sprites[42].drawFrame(GameUtil.graphics, 24, 56, 20, 0);
			GameUtil.graphics.setColor(0xffbf00);
			GameUtil.graphics.drawRect(56, 28, 181, 7);
			if(bossActor.health>0) {
				// One horizontal line is drawn per colorPalette entry, starting at row 29, with
				// length health*181/maxHealth. Health 50 of 200 gives 45 pixels.
				for(int i=0; i<colorPalette.length; ++i) {
					int color = colorPalette[i];
					GameUtil.graphics.setColor(color);
					GameUtil.drawLine(56, (i+29), 56+(bossActor.health*181/bossActor.maxHealth), (i+29));
				}
			}
		}
		if(compactLayout) {
		} else if(rank>0) {
			// rank counts down by frameDelta each frame, so the counter shows for a limited time.
			// It sits at y 20 when checkpointIndex is negative and at y 40 otherwise.
			rank -= GameUtil.frameDelta;
			sprites[20].drawFrame(GameUtil.graphics, 0, 0, 200, checkpointIndex<0?20:40, 0);
			fonts[0].drawNumber(GameUtil.graphics, itemsTaken, 3, 220, checkpointIndex<0?21:41, 3);
		}
		Graphics gfx = GameUtil.graphics;
		if(busy) {
			// The fill height is 29*targetY/targetX, so targetX must be nonzero. The fill is
			// bottom-aligned in the 30-pixel frame at y 80, and busy is cleared so the gauge shows
			// only on frames where it was set again.
			int barHeight = 29*targetY/targetX;
			gfx.setColor(0);
			gfx.drawRect(5, 80, 6, 30);
			gfx.setColor(0xff0000);
			GameUtil.fillRect(6, (80-barHeight+30), 5, barHeight);
			busy = false;
		}
	}
	/**
	 * The colours run opposite to the nitro bar. Below 50, green rises with red at full: percent
	 * 25 gives 0xff7f00. From 50 up, red falls with green at full: percent 75 gives 0x7fff00.
	 */
	public static final void updateHealthHud(int percent) {
		int color;
		if(percent<50) {
			color = 255*percent/50 << 8 | 0xff0000;
		} else {
			color = 255*(100-percent)/50 << 16 | 0xff00;
		}
		tintFrames(1, 1, color);
		sprites[1].cacheImages(1, 0, -1, -1);
	}
	/**
	 * Codes 1 and 3 grade a percentage into bands: exactly 100 gives 1000, 90 to 99 gives 600, 60
	 * to 89 gives 300, 30 to 59 gives 100, and anything lower gives 0. For example, 45 of 50 is
	 * 90% and earns 600. itemsDropped and enemyCount must be nonzero.
	 */
	private static int rewardFor(int code) {
		switch(code) {
		case 0:
			return itemsTaken*10;
		case 1: {
			int percent;
			if((percent=itemsTaken*100/itemsDropped)==100) return 1000;
			else if(percent>=90&&percent<100) return 600;
			else if(percent>=60&&percent<90) return 300;
			else if(percent>=30&&percent<60) return 100;
			return 0;
		}
		case 2:
			return 100*enemiesBeaten;
		case 3: {
			int percent;
			if((percent=enemiesBeaten*100/enemyCount)==100) return 1000;
			else if(percent>=90&&percent<100) return 600;
			else if(percent>=60&&percent<90) return 300;
			else if(percent>=30&&percent<60) return 100;
			return 0;
		}
		// Fewer saves earn more: 0 saves give 1000, 1 gives 800, 2 gives 500, 3 gives 100, and 4
		// or more give 0.
		case 4:
			if(saveCount>3) return 0;
			else if(saveCount>2) return 100;
			else if(saveCount>1) return 500;
			else if(saveCount>0) return 800;
			return 1000;
		default:
			return 0;
		}
	}
	/**
	 * Inserts a single comma before the last three digits, so 12345 becomes "12,345". Only one
	 * comma is ever added, so 1234567 becomes "1234,567".
	 */
	private static String formatNumber(int value) {
		if(value<1000) return "" + value;
		String valueString = String.valueOf(value);
		return (value/1000) + "," + valueString.substring(valueString.length()-3);
	}
	private static void drawScoreScreen() {
		GameUtil.graphics.setColor(0);
		GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 49), 120, 30, 33);
		drawPanel(0, 40, 240, 160, panelLayers, 255);
		drawScript(6);
		// each result line counts up, then its reward is shown and added
		if(sceneState==0) {
			if(tallyShown<itemsTaken) {
				if((tallyShown+=4)>itemsTaken) tallyShown = itemsTaken;
				if(GameUtil.pressedKey()!=-1) tallyShown = itemsTaken;
			} else if(!bonusShown) {
				bonusShown = true;
				startTime = GameUtil.currentTime;
			}
			// In compact layout the first two lines show "N/A" instead of counts.
			fonts[0].drawText(GameUtil.graphics, compactLayout?"N/A":(formatNumber(tallyShown)+"/"+formatNumber(itemsDropped)), 210, 50, 24);
		} else if(sceneState>0) fonts[0].drawText(GameUtil.graphics, compactLayout?"N/A":(formatNumber(itemsTaken)+"/"+formatNumber(itemsDropped)), 210, 50, 24);
		if(sceneState==1) {
			if(tallyShown<itemsTaken*100/itemsDropped) {
				if((tallyShown+=4)>itemsTaken*100/itemsDropped) tallyShown = itemsTaken*100/itemsDropped;
				if(GameUtil.pressedKey()!=-1) tallyShown = itemsTaken*100/itemsDropped;
			} else if(!bonusShown) {
				bonusShown = true;
				startTime = GameUtil.currentTime;
			}
			fonts[0].drawText(GameUtil.graphics, compactLayout?"N/A":(tallyShown+"%"), 210, 70, 24);
		} else if(sceneState>1) fonts[0].drawText(GameUtil.graphics, compactLayout?"N/A":(itemsTaken*100/itemsDropped+"%"), 210, 70, 24);
		if(sceneState==2) {
			if(tallyShown<enemiesBeaten) {
				if((tallyShown+=4)>enemiesBeaten) tallyShown = enemiesBeaten;
				if(GameUtil.pressedKey()!=-1) tallyShown = enemiesBeaten;
			} else if(!bonusShown) {
				bonusShown = true;
				startTime = GameUtil.currentTime;
			}
			fonts[0].drawText(GameUtil.graphics, tallyShown+"/"+enemyCount, 210, 90, 24);
		} else if(sceneState>2) fonts[0].drawText(GameUtil.graphics, enemiesBeaten+"/"+enemyCount, 210, 90, 24);
		if(sceneState==3) {
			if(tallyShown<enemiesBeaten*100/enemyCount) {
				if((tallyShown+=4)>enemiesBeaten*100/enemyCount) tallyShown = enemiesBeaten*100/enemyCount;
				if(GameUtil.pressedKey()!=-1) tallyShown = enemiesBeaten*100/enemyCount;
			} else if(!bonusShown) {
				bonusShown = true;
				startTime = GameUtil.currentTime;
			}
			fonts[0].drawText(GameUtil.graphics, tallyShown+"%", 210, 110, 24);
		} else if(sceneState>3) fonts[0].drawText(GameUtil.graphics, (enemiesBeaten*100/enemyCount)+"%", 210, 110, 24);
		if(sceneState==4) {
			if(tallyShown<saveCount) {
				if((tallyShown+=4)>saveCount) tallyShown = saveCount;
				if(GameUtil.pressedKey()!=-1) tallyShown = saveCount;
			} else if(!bonusShown) {
				bonusShown = true;
				startTime = GameUtil.currentTime;
			}
			fonts[0].drawText(GameUtil.graphics, "" + tallyShown, 210, 130, 24);
		} else if(sceneState>4) fonts[0].drawText(GameUtil.graphics, "" + saveCount, 210, 130, 24);
		// comboCount is the displayed total and climbs by 16 per frame until it reaches
		// tallyScore.
		if(comboCount<tallyScore) {
			fonts[0].drawText(GameUtil.graphics, formatNumber(comboCount+=16), 210, 150, 24);
		} else {
			fonts[0].drawText(GameUtil.graphics, formatNumber(tallyScore), 210, 150, 24);
			if(sceneState>=5) {
				sprites[47].drawFrame(GameUtil.graphics, 5, 0, 165, 165, 0);
				Sprite sprite = sprites[47];
				Graphics gfx = GameUtil.graphics;
				int earned = tallyScore;
				int index = 0;
				int frameOffset = 0;
				int total;
				// total is the highest possible score: the per-effect and per-enemiesBeaten rewards plus
				// one 1000 for each fully scored bonus line. Compact layout counts two such 1000s
				// instead of three.
				if(compactLayout) total = itemsTaken*10+enemiesBeaten*100+1000+1000;
				else total = itemsTaken*10+enemiesBeaten*100+1000+1000+1000;
				// grade frame from the share of the highest possible total
				int frame;
				// A perfect score gives frame 0. Otherwise the frame is 4-(earned*4/total): 3000 of
				// 5000 gives frame 2.
				if(total==earned) frame = 0;
				else frame = 4-(earned*4/total);
				sprite.drawFrame(gfx, frame, 0, 180, 182, 0);
			}
		}
		// sceneState is capped at 5, where the tally stops.
		if(sceneState>=5) sceneState = 5;
		else if(bonusShown) {
			// bonusRise drops by one each frame, so the bonus text drifts up one pixel per
			// frame.
			fonts[0].drawText(GameUtil.graphics, "+ " + formatNumber(rewardFor(sceneState)), 215, 50+(sceneState*20)+bonusRise, 17);
			--bonusRise;
			// After one second or a key press, the bonus is added to tallyScore, the tally moves
			// to the next line and the per-line counters restart.
			if(GameUtil.currentTime-startTime>1000 || GameUtil.pressedKey()!=-1) {
				tallyScore += rewardFor(sceneState);
				++sceneState;
				bonusRise = (tallyShown = 0);
				startTime = GameUtil.currentTime;
				bonusShown = false;
				if(GameUtil.pressedKey()!=-1) comboCount = tallyScore;
			}
		}
		// Keeps the background animation going with at most 3 rising objects, each bursting into
		// debris of a count taken from randomRange(15, 20).
		updateFireworks(3, GameUtil.randomRange(15, 20));
		if(sceneState==5) {
			// The dialog appears only after the displayed total has finished counting. A menu code
			// above 12 selects a different dialog, and confirming it only drains the tracks.
			if(comboCount>=tallyScore) {
				int menuCode;
				if((menuCode=nextMenuCode())>12) drawSoftKeys("", getLocalizedString(1, 32));
				else drawSoftKeys(getLocalizedString(1, 42), getLocalizedString(1, 50));
				if(isTimerDone()) {
					if(cursor==confirmIndex) {
						while(advanceTracks()>0);
						if(menuCode>12) {
						} else {
							clearDrag();
							setLevel(menuCode);
							changeState(1);
						}
					} else if(cursor==0) {
						if(menuCode>12) changeState(28);
						else {
							setLevel(menuCode);
							++entryIndex;
							clearDrag();
							changeState(9);
						}
					}
				}
			} else if(GameUtil.pressedKey()!=-1) comboCount = tallyScore;
		}
	}
	private static void resetStats(boolean all) {
		itemsTaken = 0;
		enemiesBeaten = 0;
		saveCount = 0;
		tallyScore = 0;
		// Passing true also clears the two totals, itemsDropped and enemyCount, that the percentages
		// divide by.
		if(all) itemsDropped = (enemyCount = 0);
	}
	private static void clearFireworks() {
		debris.removeAllElements();
		debrisCount = 0;
		fireworks.removeAllElements();
		fireworkCount = 0;
	}
	/**
	 * Each piece gets a random speed from 384 to 768, a random angle, lifetime and frame. The
	 * pieces are tracked through debris and debrisCount, which updateDebris walks each frame.
	 */
	private static void spawnDebris(int count, int x, int y, int z, int tint) {
		GameObject actor;
		for(int i=0; i<count; ++i) {
			(actor = spawnActor(100, 50, x, y, z)).verticalSpeed = tint;
			actor.speed = GameUtil.randomRange(384, 768);
			actor.angle = GameUtil.randomRange(0, 360);
			actor.counter = GameUtil.randomRange(1, 4);
			actor.setAnimation(GameUtil.randomRange(0, 3), -1);
			debris.addElement(actor);
			++debrisCount;
		}
	}
	/**
	 * compactLayout is forced off for the length of this call and then restored, so the overlays
	 * draw in the normal layout.
	 */
	private static void updateFireworks(int maxFireworks, int burstSize) {
		boolean previousCompact = compactLayout;
		compactLayout = false;
		GameObject actor;
		// A new object is spawned only on every tenth frame, and only while fewer than maxFireworks
		// are alive.
		if(GameUtil.frameCount%10==0 && fireworkCount<maxFireworks) {
			(actor = spawnActor(99, 8, 30720, 68608, 5120)).verticalSpeed = 5120;
			actor.speed = GameUtil.randomRange(256, 1536);
			actor.angle = 180+GameUtil.randomRange(0, 2)*180;
			actor.setAnimation(68, -1);
			actor.counter = GameUtil.toFixed(GameUtil.randomRange(67, 201));
			fireworks.addElement(actor);
			++fireworkCount;
		}
		for(int i=0; i<fireworkCount; ++i) {
			(actor = (GameObject)fireworks.elementAt(i)).applyMotion();
			actor.update();
			if(actor.height>=actor.counter) {
				// expired: remove it and burst into debris at its position
				actor.setState(-2);
				fireworks.removeElement(actor);
				activeObjects.removeElement(actor);
				// Removing an element shifts later ones down, so i steps back to revisit the same
				// slot and the count stays equal to the vector size.
				--i;
				--fireworkCount;
				// Debris bursts from the object's last position, using its age as the height.
				spawnDebris(burstSize, actor.posX, actor.posY, actor.height, 2560);
			} else {
				actor.screenX = GameUtil.toPixel(actor.posX);
				actor.screenY = GameUtil.toPixel(actor.posY-actor.height);
				actor.renderOverlay();
			}
		}
		updateDebris();
		compactLayout = previousCompact;
	}
	private static void updateDebris() {
		GameObject actor;
		for(int i=0; i<debrisCount; ++i) {
			(actor = (GameObject)debris.elementAt(i)).applyMotion();
			actor.update();
			actor.advance();
			// A piece is removed once its elapsed reaches 1000.
			if(actor.elapsed<1000) {
				actor.screenX = GameUtil.toPixel(actor.posX);
				actor.screenY = GameUtil.toPixel(actor.posY-actor.height);
				actor.renderOverlay();
			} else {
				actor.setState(-2);
				debris.removeElement(actor);
				activeObjects.removeElement(actor);
				--i;
				--debrisCount;
			}
		}
	}
	/**
	 * Linear search that returns the first track whose start matches cell, or -1 when none does.
	 */
	private static int findTrackIndex(int cell) {
		for(int i=0; i<trackStarts.length; ++i) if(trackStarts[i]==cell) return i;
		return -1;
	}
	/**
	 * A found actor whose flags sign bit is clear is switched directly. Otherwise bit value 2 of
	 * the matching track's state is cleared. Keys of 0 or less do nothing and return null.
	 */
	public static GameObject setActorActive(int key, boolean active) {
		if(key>0) {
			GameObject actor;
			int trackIndex;
			if((actor=findActorByKey(key))!=null && (actor.flags&-2147483648)==0) {
				actor.setEnabled(active);
				return actor;
			}
			if((trackIndex=findTrackIndex(key))>=0) entityStates[trackIndex] &= -3;
		}
		return null;
	}
	/**
	 * Returns early unless the layer is running, meaning entitySpawnData is not negative. It then
	 * marks the layer finished with -2, sets bit value 4 and clears bit value 1. A dead player
	 * also clears bit value 2.
	 */
	private static void finishLayerScript(int layer) {
		int index;
		if(entitySpawnData[layer]<0) return;
		wasHeld = false; 
		if(mainActor!=null && mainActor.health<=0) entityStates[layer] &= -3;
		byte[][] commands = tracks[layer];
		entitySpawnData[layer] = -2;
		entityStates[layer] |= 4;
		entityStates[layer] &= -2;
		// When activeTarget carries the bit 30 script flag, both of its cached tiles are refreshed
		// from its current cell.
		if(activeTarget!=null && (activeTarget.flags&1073741824)!=0) {
			activeTarget.tileLevel = (activeTarget.tileType = GameEngine.getTileAt(GameUtil.toPixel(activeTarget.posX), GameUtil.toPixel(activeTarget.posY)));
		}
		for(index=0; index<commands.length; ++index) {
			byte[] command = commands[index];
			switch(command[0]) {
			case 1:
				// timeScale goes back to 2 only when frameAdvances is at most 1.
				if(frameAdvances<=1) timeScale = 2;
				break;
			case 2: {
				int key;
				GameObject target = GameEngine.findActorByKey((key=GameUtil.readShort(command, 2)));
				target.flags &= -1073741825;
				target.handleEvent(target, 25, 0, 0, 0);
				break;
			}
			case 3: {
				int key = GameUtil.readShort(command, 2);
				int newSpawnCode;
				GameObject target;
				// This runs only while the layer's bit value 2 is clear. If the target has an
				// attachment, the key stored in the command is replaced with a lookup value, so a
				// later run addresses that actor instead.
				if((entityStates[layer]&2)==0 && (target=GameEngine.findActorByKey(key))!=null) {
					if(target.attachment!=null) {
						newSpawnCode = GameEngine.getLookupValue(target.type, 0);
						GameUtil.writeShort(command, 2, (short)newSpawnCode);
					}
					target.setEnabled(true);
				}
				break;
			}
			}
		}
	}
	/**
	 * Does nothing while the player is dead. Otherwise it removes a type-98 shadow from mainActor
	 * and marks the layer as running with spawn data 0 and bit value 1. Each command is read as an
	 * opcode in byte 0 and a key in the short at offset 2.
	 */
	private static void beginLayerScript(int layer) {
		int index;
		if(mainActor!=null && mainActor.health<=0) return;
		if(mainActor!=null && mainActor.shadow!=null && mainActor.shadow.type==98) {
			mainActor.shadow.setState(-2);
			mainActor.shadow = null;
		}
		byte[][] commands = tracks[layer];
		entitySpawnData[layer] = 0;
		entityStates[layer] |= 1;
		wasHeld = true;
		for(index=0; index<commands.length; ++index) {
			byte[] command = commands[index];
			GameObject target = null;
			int status = 4;
			switch(command[0]) {
			case 1:
				timeScale = 1;
				break;
			case 2:
				target = findActorByKey(GameUtil.readShort(command, 2));
				target.flags |= 1073741824;
				target.handleEvent(null, 28, 0, 0, 0);
				status = 6;
				break;
			case 3:
				if((entityStates[layer]&2)==0) GameUtil.writeShort(command, 2, (short)target.id);
				status = 6;
				break;
			default:
				break;
			}
			// the last two bytes of each command hold its status
			GameUtil.writeShort(command, command.length-2, (short)status);
		}
		// The car, when the script holds it, has its boost turned off.
		if(car!=null && (car.flags&1073741824)!=0) car.boostOn = false;
	}
	/**
	 * Works like setActorActive but calls activate. When no usable actor is found, it starts the
	 * track's layer script, but only if that layer is not already running (entitySpawnData
	 * negative, which includes the -2 left by finishLayerScript).
	 */
	public static GameObject activateSlot(int key) {
		GameObject actor;
		int trackIndex;
		if(key>0) {
			if((actor=findActorByKey(key))!=null && (actor.flags&-2147483648)==0) {
				actor.activate();
				return actor;
			}
			if((trackIndex=findTrackIndex(key))>=0 && entitySpawnData[trackIndex]<0) beginLayerScript(trackIndex);
		}
		return null;
	}
	public static void endStage() {
		while(queuedCount>0 && GameUtil.state==8) queuedCount = advanceTracks();
		setMode((byte)0, -1);
		removeCurrentLayer();
		wasHeld = false; 
		setMode((byte)24, pendingParam);
	}
/**
 * Parses a binary block of cinematics into per-cinematic event tracks, then steps every running
 * cinematic once per call, easing the camera or a keyed actor toward its next keyframe and
 * applying flag, animation, despawn and script commands on the exact frame they are scheduled.
 * Cinematic state lives in parallel static arrays indexed by cinematic: the copied tracks, the
 * start and end frames, a frame counter (-1 while not running) and state bits. loadCinematics must
 * run before advanceTracks, because it sizes all of those arrays. The rest draws a loading screen:
 * a timed intro animation, a looping animation, a label script, border lines and a percentage bar.
 */
	public static int checkpointFrame;
	/**
	 * Each type-3 track sets one bit here when loaded; bits are only ever added, never cleared
	 * here.
	 * Bit n below 51 makes stage 12 + n load sprite set n, and attachSprite sets the bit of every
	 * sprite index a level object uses; for example 16384 is bit 14, which gates the recolouring
	 * of sprite set 14.
	 */
	private static long neededSpriteSets;  // feature flags indicating which optional/heavy assets are needed
	/**
	 * cueData is read at selectedIndex * cueStride + cueKeyColumn.
	 */
	private static int cueKeyColumn = 1;

	/**
	 * Only walks each event's parameters to measure the track, then copies the whole track, header
	 * included, so that advanceTracks can read the type at byte 0 and the actor key at bytes 2 and
	 * 3.
	 */
	private static void loadCinematics(byte[] data) {
		new StringBuffer().append("data.length = ").append(data.length);

		int pos = 0;
		short cinematicCount;
		// The count is a signed byte, so a value above 127 gives a negative array size and the
		// allocation throws.
		tracks = new byte[cinematicCount = (short)data[pos++]][][];
		trackStarts = new short[cinematicCount];
		trackEnds = new short[cinematicCount];
		new StringBuffer().append("number_of_cinematics = ").append(cinematicCount);
		for (int cinematicIndex = 0; cinematicIndex < cinematicCount; cinematicIndex++) {
			short maxLength = 0;
			// Each cinematic header is a start short, a track-count byte and two bytes that are
			// skipped.
			short cinematicStart = GameUtil.readShort(data, pos);
			pos += 2;
			trackStarts[cinematicIndex] = cinematicStart;
			byte trackCount = data[pos++];
			pos++;
			pos++;
			tracks[cinematicIndex] = new byte[trackCount][];
			new StringBuffer().append("number_of_tracks = ").append(trackCount);
			for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
				int trackBegin = pos;
				byte trackType = data[pos++];
				pos++;
				// Each track header is a type byte and a skipped byte; type 2 carries two more
				// bytes and type 3 carries a bit index, both of which count as header bytes that
				// get copied.
				switch (trackType) {
				case 2:
					pos += 2;
					break;
				case 3:
					short bit = GameUtil.readShort(data, pos);
					pos += 2;
					// Java masks a long shift count to its low six bits, so a bit index of 64 sets
					// bit 0.
					neededSpriteSets |= 1L << bit;
					break;
				}
				short eventCount = GameUtil.readShort(data, pos);
				pos += 2;
				for (int eventIndex = 0; eventIndex < eventCount; eventIndex++) {
					short frame = GameUtil.readShort(data, pos);
					pos += 2;
					// The highest event frame across all tracks of a cinematic becomes its end
					// frame.
					if (frame > maxLength) maxLength = frame;
					byte paramCount = data[pos++];
					for (int paramIndex = 0; paramIndex < paramCount; paramIndex++) {
						int opcode = data[pos++] & 0xFF;
						// Only the size of each parameter is needed here to find the end of the track.
						switch (opcode) {
						case 23:
						case 24:
						case 43:
						case 44:
							pos += 4;
							break;
						case 32:
						case 103:
							pos += 2;
							break;
						case 22:
						case 42:
							pos++;
							break;
						case 11:
						case 12:
						case 21:
						case 31:
						case 41:
							pos += 4;
							break;
						// The cases fall through on purpose so that sizes add up: 36 skips 2+2+4 =
						// 8 bytes, 35, 39 and 101 skip 6, and 34 and 38 skip 4, matching the
						// shorts advanceTracks reads; opcode 102 and any opcode not listed carry
						// no payload.
						case 36:
							pos += 2;
						case 35:
						case 39:
						case 101:
							pos += 2;
						case 34:
						case 38:
							pos += 4;
						}
					}
				}
				// The length covers the header and all events of this track, from its type byte to
				// its last parameter.
				int trackLength = pos - trackBegin;
				// Two spare bytes at the end hold the read position of the next event.
				tracks[cinematicIndex][trackIndex] = new byte[trackLength + 2];
				System.arraycopy(data, trackBegin, tracks[cinematicIndex][trackIndex], 0, trackLength);
			}
			trackEnds[cinematicIndex] = maxLength;
		}
		// Every cinematic starts stopped with a counter of -1 and cleared state bits.
		entitySpawnData = new short[cinematicCount];
		for (int cinematicIndex = 0; cinematicIndex < entitySpawnData.length; cinematicIndex++) {
			entitySpawnData[cinematicIndex] = -1;
		}
		entityStates = new byte[cinematicCount];
	}

	/**
	 * Despite its name, the outer index walks cinematics and the inner loop walks that cinematic's
	 * tracks; the return value counts running cinematics that lack state bit 0x2.
	 */
	private static int advanceTracks() {
		int activeCount = 0;
		frameAdvances = 0;
		for (int cinematicIndex = 0; cinematicIndex < trackStarts.length; cinematicIndex++) {
			if (entitySpawnData[cinematicIndex] >= 0) {
				if ((entityStates[cinematicIndex] & 0x2) == 0) activeCount++;
				boolean ready = true;
				byte[][] cinematicTracks = tracks[cinematicIndex];
				// Post-increment: this call processes frame step while the stored counter already
				// points to the next frame.
				short step = entitySpawnData[cinematicIndex]++;
				for (int trackIndex = 0; trackIndex < cinematicTracks.length; trackIndex++) {
					byte[] track = cinematicTracks[trackIndex];
					GameObject target = null;
					switch (track[0]) {
					case 2:
					case 3:
						short key = GameUtil.readShort(track, 2);
						target = findActorByKey(key);
						// If no actor matches the key, the rest of this track is skipped for this
						// frame, so it cannot mark the cinematic as unfinished.
						if (target == null) continue;
						target.flags |= 0x40000000;
						if (step == 0) target.flags &= -9;
						if ((target.flags & 0x10000) == 0) target.activate();
					}

					// The last two bytes of the track hold the position of the next event to read.
					int pos = GameUtil.readShort(track, track.length - 2);
					int end = track.length - 2;
					boolean moved = false;
					int targetX = 0;
					int targetY = 0;
					short lastStep = -1;
					while (pos < end) {
						short stepAt = GameUtil.readShort(track, pos);
						// Any event later than the current frame means the cinematic is not
						// finished; an event due exactly next frame, for example stepAt 5 while
						// step is 4, saves its offset so the next call resumes there.
						if (step < stepAt) {
							ready = false;
							if (step + 1 == stepAt) {
								GameUtil.writeShort(track, track.length - 2, (short)pos);
							}
						}
						pos += 2;
						byte count = track[pos++];
						moved = false;
						for (int paramIndex = 0; paramIndex < count; paramIndex++) {
							short arg2;
							int opcode = track[pos++] & 0xFF;
							int mask;
							switch (opcode) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								short arg1 = GameUtil.readShort(track, pos);
								pos += 2;
								arg2 = GameUtil.readShort(track, pos);
								pos += 2;
								// Only the first keyframe at or after the current frame counts,
								// because the scan stops once a position event has been seen.
								if (stepAt >= step) {
									moved = true;
									targetX = arg1;
									targetY = arg2;
									// Opcode 12 shifts its coordinates by 120 and 134 before use;
									// the other position opcodes use them as given.
									if (opcode == 12) {
										targetX -= 120;
										targetY -= 134;
									}
									lastStep = stepAt;
								}
								break;
							case 22:
							case 42:
								int animation = track[pos++] & 0xFF;
								if ((stepAt == step) && (animation != target.anim)) target.setAnimation(animation, -1);
								break;
							case 23:
							case 43:
								mask = GameUtil.readInt(track, pos);
								pos += 4;
								if (stepAt == step) {
									// Bit 0x800000 is swapped for bit 0x8 before the mask is
									// applied: 0x800001 becomes 0x000009, since -8388609 is the
									// mask with only 0x800000 cleared.
									if ((mask & 0x800000) != 0)
										mask = mask & -8388609 | 0x8;
									target.flags |= mask;
								}
								break;
							case 24:
							case 44:
								mask = GameUtil.readInt(track, pos);
								pos += 4;
								if (stepAt == step) {
									if ((mask & 0x800000) != 0)
										mask = mask & -8388609 | 0x8;
									target.flags &= (mask ^ 0xFFFFFFFF);
								}
								break;
							case 32:
								pos += 2;
								break;
							case 34:
								arg1 = GameUtil.readShort(track, pos);
								pos += 2;
								arg2 = GameUtil.readShort(track, pos);
								pos += 2;
								if (stepAt == step) {
									// arg1 is an actor key; arg2 0 despawns that actor and 1
									// disables it, and other values do nothing.
									switch (arg2) {
									case 0:
										target = findActorByKey(arg1);
										if (target != null) target.setState(-2);
										break;
									case 1:
										target = findActorByKey(arg1);
										if (target != null) target.setEnabled(false);
									}
								}
								break;
							case 35:
								arg1 = GameUtil.readShort(track, pos);
								pos += 2;
								arg2 = GameUtil.readShort(track, pos);
								pos += 2;
								short arg3 = GameUtil.readShort(track, pos);
								pos += 2;
								if (stepAt == step) {
									switch (arg2) {
									case 6:
										if (arg1 == 0) removeCurrentLayer();
										else showActorInfo(arg1, arg3, 0, true, 2);
									}
								}
								break;
							case 36:
								arg1 = GameUtil.readShort(track, pos);
								pos += 2;
								arg2 = GameUtil.readShort(track, pos);
								pos += 2;
								arg3 = GameUtil.readShort(track, pos);
								pos += 2;
								short arg4 = GameUtil.readShort(track, pos);
								pos += 2;
								if (stepAt == step) {
									switch (arg2) {
									case 6:
										if (arg1 == 0) removeCurrentLayer();
										else showActorInfo(arg1, arg3, arg4, true, 2);
									}
								}
								break;
							case 38:
								arg1 = GameUtil.readShort(track, pos);
								pos += 2;
								arg2 = GameUtil.readShort(track, pos);
								pos += 2;
								if (stepAt == step) {
									// A negative command id is treated as its absolute value, so
									// -13 acts like 13.
									if (arg1 < 0) {
										arg1 = (short) -arg1;
									}
									switch (arg1) {
									case 1:
										setMode((byte)6, arg2);
										mainActor.handleEvent(null, 26, 0, 0, 0);
										// Inside this switch, continue moves on to the event's
										// next parameter and skips the weapon reset below; only
										// command 18 breaks out and reaches it.
										continue;
									case 8:
										cueIndex = 0;
										selectedIndex = 0;
										continue;
									case 10:
										setMode((byte)24, arg2);
										continue;
									case 13:
										if (arg2 == 0) {
											cameraFrozen = false;
											setActiveTarget(mainActor, false, 0);
											car.setAnimation(1, -1);
											car.baseSpeed = 0;
											mainActor.flags &= -9;
											// The car stops; the hero rode in it (AiVehicle, state 250) and gets off there.
											car.speed = 0;
											companion = car.linkedTo = null;
											companionSpawned = false;
											mainActor.setState(0);
										} else {
											cameraFrozen = true;
											setActiveTarget(car, false, 0);
											car.setAnimation(2, -1);
											mainActor.flags |= 0x8;
											// The hero handed over stops and is the companion the car takes along once in reach.
											companion = mainActor;
											mainActor.resetMotion();
										}
										continue;
									case 18:
										break;
									case 19:
										if (arg2 == 0) {
											if (activeTarget == mainActor) {
												showHint = true;
												mainActor.activateCompanion();
											}
										} else if (arg2 == 1 && 
												activeTarget == secondHero) {
											mainActor.forceTransition();
										}
										continue;
									default:
										continue;
									}
									// Reached only for command 18: an argument of -1 clears the
									// owned weapons and the current weapon.
									if (arg2 == -1) {
										Player.ownedWeapons = 0;
										Player.currentWeapon = -1;
									} else {
										Player.addWeapon(arg2);
									}
								}
								break;
							case 39:
								arg1 = GameUtil.readShort(track, pos);
								pos += 2;
								arg2 = GameUtil.readShort(track, pos);
								pos += 2;
								arg3 = GameUtil.readShort(track, pos);
								pos += 2;
								if (stepAt == step) {
									switch (arg1) {
									case 9:
										// Writes one cue row, with arg2 in column 0 and arg3 in
										// column cueKeyColumn, at row cueIndex with a stride of
										// cueStride.
										cueData[cueIndex * cueStride] = arg2;
										cueData[cueIndex * cueStride + cueKeyColumn] = arg3;
										cueIndex++;
										continue;
									case 1:
										int scriptLayer;
										// Values above 92 configure layer 2 and the rest configure
										// layer 8, with the same command values in both branches.
										if (arg2 > 92) {
											scriptLayer = 2;
											currentLayer = 2;
											setCommandValue(2, 2, 1, arg2);
											setCommandValue(currentLayer, 2, 2, 1);
											setCommandValue(currentLayer, 3, 1, arg3);
											setCommandValue(currentLayer, 3, 2, 2);
											setCommandValue(currentLayer, 3, 7, 1);
											setCommandValue(currentLayer, 3, 9, 0);
										} else {
											scriptLayer = 8;
											currentLayer = 8;
											setCommandValue(8, 2, 1, arg2);
											setCommandValue(currentLayer, 2, 2, 1);
											setCommandValue(currentLayer, 3, 1, arg3);
											setCommandValue(currentLayer, 3, 2, 2);
											setCommandValue(currentLayer, 3, 7, 1);
											setCommandValue(currentLayer, 3, 9, 0);
											// In this branch arg2 is at most 92, so it always
											// writes arg2 - 90; for example 91 gives 1.
											if (arg2 > 92) setCommandValue(currentLayer, 4, 2, -1); 
											else setCommandValue(currentLayer, 4, 2, arg2 + 0 - 90);
										}
										setMode((byte)6, cinematicIndex);
										if (activeTarget != null) activeTarget.handleEvent(null, 26, 0, 0, 0);
										continue;
									case 11:
										startShake(arg2, arg3);
										continue;
									case 12:
										setMode((byte)17, arg2);
										continue;
									case 14:
										// With a nonzero arg2 the timer always takes arg3; only
										// when arg3 is 0 is a choice made: arg2 -1 keeps the
										// active item, an existing active item is kept while arg2
										// is armed, and otherwise arg2 becomes the choice.
										if (arg2 != 0) {
											bonusTimer = arg3;
											if (arg3 == 0) {
												if (arg2 == -1) {
													choice = activeItem;
													continue;
												} 
												if (activeItem >= 0) {
													choice = activeItem;
													armedSlot = arg2;
													continue;
												} 
												choice = arg2;
											}
										}
										continue;
									case 15:
										pendingValue = arg3;
										setMode((byte)24, pendingParam);
										changeState(11);
										continue;
									case 16:
										// The level's exit: the pop-up of the cinematic leads to the tally (mode 13).
										exitRequested = true;
										continue;
									case 18:
										// A door inside the chapter: the level, x, y and facing of the track's
										// object (fields 6 to 9), loaded without the tally; x, y 0 keep the
										// level's own start.
										startStage(target.params[6], target.params[7], target.params[8], target.params[9]);
										continue;
									case 17:
										// The previous carried sprite is destroyed first, so at
										// most one exists at a time.
										if (carriedEntity != null) {
											carriedEntity.setState(-2);
											carriedEntity = null;
										}
										carriedEntity = spawnActor(68, 19, 0, 0);
										carriedEntity.setPosition(arg2, arg3); 
										continue;
									default:
										continue;
									}
								}
								break;
							case 101:
								arg1 = GameUtil.readShort(track, pos);
								pos += 2;
								arg2 = GameUtil.readShort(track, pos);
								pos += 2;
								arg3 = GameUtil.readShort(track, pos);
								pos += 2;
								if (stepAt == step) {
									if (arg1 < 0) {
										removeCurrentLayer();
									} else {
										if (activeActor != null) activeActor = null;
										// The first value returned by measureText at a width of 120
										// is passed to the script as command value 6 of row 0.
										short lineCount = fonts[1].measureText(getLocalizedString(2, arg1), 120)[0];
										int scriptLayer = 1;
										currentLayer = 1;
										setCommandValue(1, 1, 1, arg1);
										setCommandValue(currentLayer, 1, 2, 2);
										setCommandValue(currentLayer, 1, 3, arg2);
										setCommandValue(currentLayer, 1, 4, arg3);
										setCommandValue(currentLayer, 0, 1, arg1);
										setCommandValue(currentLayer, 0, 2, 2);
										setCommandValue(currentLayer, 0, 3, arg2);
										setCommandValue(currentLayer, 0, 4, arg3);
										setCommandValue(currentLayer, 0, 6, lineCount);
										setCommandValue(currentLayer, 0, 5, 120);
										if (compactLayout) {
											setCommandValue(currentLayer, 1, 5, 17);
										} else {
											setCommandValue(currentLayer, 1, 5, 33);
										}
									}
								}
								break;
							case 102:
								if (stepAt == step) {
									previousTrack = 0;
								}
								break;
							case 103:
								arg1 = GameUtil.readShort(track, pos);
								pos += 2;
								// Unlike the other commands, this one fires for any frame at or
								// after its own, so it runs again each time the scan passes it.
								if (step >= stepAt) {
									checkpointIndex = arg1;
									checkpointFrame = GameUtil.frameCount;
									int index = checkpointIndex;
									if (cueTable[index][0] == 0) {
										setCueEntry(checkpointIndex, 3, 0);
									}
									if (step == stepAt) {
										saveProgress(checkpointIndex + 1);
									}
								}
								break;
							}
						}

						// A position event ends the scan of this track; if its keyframe is the
						// current frame and more events follow, the cinematic is not finished, and
						// an event due next frame saves its offset.
						if (moved) {
							if (step == stepAt) {
								if (pos < end) {
									ready = false;
									if (step + 1 == GameUtil.readShort(track, pos)) {
										GameUtil.writeShort(track, track.length - 2, (short)pos);
									}
								}
							}
							break;
						}
					}

					// Type 1 tracks drive the camera; typed tracks with a found actor move that
					// actor instead.
					if (track[0] == 1) {
						frameAdvances++;
						cameraMode = 1;
						if (lastStep >= 0) {
							// Eases by dividing the remaining distance by the frames left: cameraX
							// 0, target 100, lastStep 4, step 0 gives 20 per frame, and it reaches
							// 100 exactly at frame 4.
							int dx = (targetX - cameraX) / (lastStep - step + 1);
							int dy = (targetY - cameraY) / (lastStep - step + 1);
							cameraX += dx;
							cameraY += dy;
						}
					} else if (target != null && lastStep >= 0) {
						// Actor positions use eight fractional bits, so the keyframe is shifted
						// into that form before the same easing is applied.
						int shiftX = targetX << 8;
						int shiftY = targetY << 8;
						target.posX = (target.posX + (shiftX - target.posX) / (lastStep - step + 1));
						target.posY = (target.posY + (shiftY - target.posY) / (lastStep - step + 1));
						target.syncPosition();
					}
				}
				// ready stays true only when no event lies beyond the current frame, meaning every
				// track has run out.
				if (ready) {
					finishLayerScript(cinematicIndex);
					if ((entityStates[cinematicIndex] & 0x2) != 0) resetTrack(cinematicIndex);
				}
			}
		}
		return activeCount;
	}

	/**
	 * Drawing is split by frameCount: below 75 it shows an intro animation and the percentage bar,
	 * and from 75 on it loops a second animation and blinks a prompt.
	 */
	private static void drawProgressFrame(boolean force, int index) {
		GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		loadingSprite.drawFrame(GameUtil.graphics, 0, 0, 37, 0, 0, 0);
		int row;
		// The intro frame grows with time: a row of 11 frames gives lastFrame 10, so at tick 30 it
		// shows frame 30*10/75 = 4.
		if (GameUtil.frameCount < 75) {
			row = progressRows[currentIndex2 * 3 + 2];
			if (currentIndex2 == 0 && chapterNumber == 1) row = 2;
			if (row >= 0) {
				int lastFrame = loadingSprite.getFrameCount(row) - 1;
				int progressFrame = GameUtil.frameCount * lastFrame / 75;
				int frame = Math.min(lastFrame, progressFrame);
				loadingSprite.drawFrame(GameUtil.graphics, row, frame, 0, 37, 0);
			}
		}
		if (GameUtil.frameCount >= 75) {
			row = progressRows[currentIndex2 * 3 + 1];
			if (currentIndex2 == 0 && chapterNumber == 1) row = 16;
			progressAccumulator += GameUtil.frameDelta;
			// Each frame lasts 100 times its stored duration in frameDelta units; a large delta
			// can advance several frames in one call, wrapping back to 0 after the last.
			for (int max = 100 * loadingSprite.getFrameDuration(row, progressIndex); progressAccumulator >= max; max = 100 * loadingSprite.getFrameDuration(row, progressIndex)) {
				progressAccumulator -= max;
				if (progressIndex < loadingSprite.getFrameCount(row) - 1) progressIndex++;
				else progressIndex = 0;
			}
			loadingSprite.drawFrame(GameUtil.graphics, row, progressIndex, 0, 37, 0);
		}
		setCommandValue(7, 3, 1, 107 + currentIndex2);
		int lineCount = fonts[1].measureText(getLocalizedString(1, 107 + currentIndex2), 220)[0];
		// The shift applies to the whole difference, so with a line step of 20 and a first split
		// value of 2 the y is 123 + ((120 - 40) >> 1) = 163.
		setCommandValue(7, 3, 4, 123 + (120 - (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) * lineCount >> 1));
		drawScript(7);
		// Each border is two lines in two colours, just inside y 37 and y 133.
		drawColorLine(0xF0D858, 0, 37, 240, 37);
		drawColorLine(0xD08818, 0, 38, 240, 38);
		drawColorLine(0xF0D858, 0, 133, 240, 133);
		drawColorLine(0xD08818, 0, 132, 240, 132);
		String label = getLocalizedString(1, 281 + entryIndex);
		String wrappedLabel = fonts[0].wrapText(label, 240);
		fonts[0].drawText(GameUtil.graphics, wrappedLabel, 120, 19, 3);
		fonts[0].setPalette(0);
		// After the bar finishes, the prompt shows for 5 ticks out of every 10.
		if (GameUtil.frameCount <= 75) drawProgressBar(GameUtil.frameCount, 75);
		else if (GameUtil.frameCount % 10 < 5) fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 322), GameUtil.screenWidth >> 1, 230, 17);
	}

	/**
	 * Draws a 120-pixel bar framed at x 60 to 180 and y 240 to 249, with the percentage below it.
	 */
	private static void drawProgressBar(int value, int max) {
		// For example, value 30 of max 75 fills 48 pixels and prints 30*100/75 = 40%; a max of 0
		// would throw on division.
		int barWidth = value * 120 / max;
		int[] emptyColors = progressColors;
		int[] fillColors = progressColorsAlt;
		int[] colors = emptyColors;
		int filled = barWidth;
		int barX = 60;
		GameUtil.graphics.setColor(0);
		GameUtil.fillRect(barX, 241, 121, 9);
		GameUtil.graphics.setColor(0x95750D);
		GameUtil.drawLine(barX, 240, barX + 120, 240);
		GameUtil.drawLine(barX - 1, 241, barX - 1, 248);
		GameUtil.drawLine(barX + 120 + 1, 241, barX + 120 + 1, 248);
		GameUtil.drawLine(barX, 240 + 9, barX + 120, 240 + 9);
		drawColorBars(barX + 1, 241 + 1, 120 - 2, colors);
		// The filled part is redrawn over the empty colours and is skipped for widths of 2 or
		// less.
		if (filled > 2) drawColorBars(barX + 1, 241 + 1, filled - 2, fillColors);
		if (fonts[0] != null) fonts[0].drawText(GameUtil.graphics, "" + (value * 100 / max) + "%", 120, 255, 17);
	}

	/**
	 * Draws one horizontal line per colour entry, one row lower each time, so the array length
	 * sets the stripe height.
	 */
	private static void drawColorBars(int x, int y, int width, int[] colors) {
		for (int i = 0; i < colors.length; i++) {
			int color = colors[i];
			GameUtil.graphics.setColor(color);
			GameUtil.drawLine(x, y + i, x + width, y + i);
		}
	}
/*
 * Drives level loading as a series of numbered stages and keeps the sorted list of active actors
 * for the running level. handleCommand is called with rising stage numbers. Those stages open
 * resource packs, load per-level animation strips, read raw level bytes, parse them into objects
 * via loadLevel, load only the sprite sets flagged in neededSpriteSets, pre-render frame caches, and
 * finally bind sprites and restore the player. The actor list is kept in ascending id order so
 * findActorByKey can binary-search it, and removeActor and sortActors keep that order and idOffset
 * current. The menu helpers look up cells of levelTable, and isDrawnBefore orders objects for
 * drawing by y and depth.
 */



    private static byte[] levelBytes;  // raw level data bytes

    // Load raw level data and instantiate GameObjects
    private static void loadLevel() {
        // Picks a base feature mask per layout before the objects of the level add their own bits
        // in attachSprite.
        if (compactLayout) {
            neededSpriteSets = 1271593789161754L;
        } else {
            neededSpriteSets = 1289198864302363L;
        }

        // Level data must hold at most 650 stored actors and 30 type-4 objects, since these fixed
        // arrays are filled without growing.
        actors = new GameObject[650];
        actorCount = 0;
        portals = new int[30][];
        portalCount = 0;
        currentArea = null;
        // The objects of the last level (and the tally's debris) stop being stepped with it.
        activeObjects.removeAllElements();
        effects.removeAllElements();
        int pos = 0;

        // Each record is one count byte followed by that many 16-bit little-endian values.
        while (pos < levelBytes.length) {
            byte count = levelBytes[pos++];
            short[] fields = new short[count];

            for (int k = 0; k < count; ++k) {
                // The low byte is masked to unsigned and the high byte stays signed, so values are
                // signed 16-bit; bytes 0x34, 0x12 give 4660 and bytes 0xFF, 0xFF give 255 − 256 =
                // −1.
                fields[k] = (short) ((levelBytes[pos++] & 255) + (levelBytes[pos++] << 8));
            }

            // Field 0 is the type and field 1 the id; fields 2 and 3 are the pixel position, field
            // 4 holds flag bits, and fields 5 and 6 are optional extras.
            short type = fields[0];
            short id = fields[1];
            GameObject actor;
            switch (type) {
                case 1:
                    actor = mainActor = new Player();
                    // Health is reset to a full 100 on every level load.
                    mainActor.maxHealth = mainActor.health = 100;
                    if (GameUtil.state != 1) {
                        setActiveTarget(actor, true, 0);
                    }
                    break;
                case 13:
                case 16:
                case 32:
                case 43:
                case 53:
                case 60:
                case 62:
                case 69:
                    // These unit types add to enemyCount unless this is level 0 of chapter 1 or bit
                    // 32 is set in the flag field.
                    if (currentIndex2 != 0 || chapterNumber != 1) {
                        if ((fields[4] & 32) == 0) {
                            ++enemyCount;
                        }
                    }
                    actor = new Unit();
                    break;
                case 29:
                    actor = secondHero = new PlayerSprite();
                    break;
                case 46:
                    actor = car = new AiVehicle();
                    break;
                case 47:
                    actor = roadVehicle = new PlayerVehicle();
                    break;
                case 63:
                    if (currentIndex2 != 0 || chapterNumber != 1) {
                        if ((fields[4] & 32) == 0) {
                            ++enemyCount;
                        }
                    }
                    // Counted like the other unit types, and it also sets bit 48, which makes
                    // stage 60 load sprite set 48.
                    Unit unit = bossActor = new Unit();
                    unit.counter = -1;
                    neededSpriteSets |= 281474976710656L;
                    actor = unit;
                    neededSpriteSets |= 281474976710656L;
                    break;
                default:
                    actor = new GameObject();
            }

            actor.type = type;
            actor.id = id;
            actor.params = fields;
            // A plain object with an area kind (4 to 6) in field 7 is the level's area, which
            // Player.clampToArea keeps the characters and the car in.
            if (type == 2 && count > 11 && fields[7] >= 4 && fields[7] <= 6) {
                currentArea = actor;
            }
            // Stored positions are in pixels and are converted to the fixed-point form used at run
            // time.
            actor.posX = GameUtil.toFixed(actor.params[2]);
            actor.posY = GameUtil.toFixed(actor.params[3]);
            actor.flags |= actor.params[4] & '\uffff';
            // Must run before stages 12 to 62, because it records in neededSpriteSets which sprite sets
            // this level needs.
            attachSprite(type, actor);
            if (actor.params.length > 5 && actor.sprite != null) {
                actor.setAnimation(actor.params[5], -1);
            }

            if (GameUtil.state != 1) {
                // Records the tile under the object's pixel position; this is skipped when
                // state is 1.
                actor.tileLevel = getTileAt(GameUtil.toPixel(actor.posX), GameUtil.toPixel(actor.posY));
            }

            // Type-4 objects become rectangles [x, y, x + w, y + h] in fixed point, with w and h
            // taken from fields 5 and 6, and never join the actor list; type-7 objects are dropped
            // entirely.
            if (actor.type == 4) {
                portals[portalCount] = new int[5];
                portals[portalCount][0] = actor.posX;
                portals[portalCount][1] = actor.posY;
                portals[portalCount][2] = actor.posX + GameUtil.toFixed(actor.params[5]);
                portals[portalCount][3] = actor.posY + GameUtil.toFixed(actor.params[6]);
                ++portalCount;
            } else if (actor.type != 7) {
                actors[actorCount++] = actor;
            }
        }

        // Puts actors in id order and sets idOffset, which findActorByKey depends on.
        sortActors(0);
        new StringBuffer().append("actor count:").append(actorCount);
    }

    // Binary-search the active actor list by id, returns null if not found
    public static GameObject findActorByKey(int key) {
        // Ids of zero or below are never looked up.
        if (key <= 0) {
            return null;
        }
        // Here min holds the upper index and max the lower index. The upper bound is the key
        // capped at the last index, and the lower bound is key − idOffset − 1. Example: ids 5, 6,
        // 8, 9 with idOffset 6 and key 8 give upper 3 and lower 1; index 3 holds 9, the midpoint 2
        // holds 8, and that actor is returned.
        int min = Math.min(actorCount - 1, key);
        int max = Math.max(0, key - idOffset - 1);
        int pos = min;

        while (max <= min) {
            int item;
            if ((item = actors[pos].id) > key) {
                min = pos;
            } else {
                if (item >= key) {
                    return actors[pos];
                }
                max = pos;
            }

            // The search stops with null once the midpoint no longer moves, meaning the window has
            // closed without a match.
            int next = (max + min) / 2;
            if (pos == next) {
                break;
            }

            pos = next;
        }
        return null;
    }

    // Remove an actor and swap-pop it from the active list
    public static void removeActor(GameObject go) {
        // Scans downward from the top of the list and returns without change if go is not found
        // above index 0.
        int i = actorCount;

        do {
            if (--i <= 0) {
                return;
            }
        } while (actors[i] != go);

        --actorCount;
        // Fills the hole with the last entry, which breaks id order from position i on.
        actors[i] = actors[actorCount];
        actors[actorCount] = null;
        // Entries before i − 1 stay in order, so only the tail needs sorting again; this also
        // recomputes idOffset.
        sortActors(i - 1);
    }

    // Simple exchange sort by id, also recalculates the id offset for findActorByKey
    private static void sortActors(int startIndex) {
        // Each pass swaps any later smaller id into slot i, so slot i ends up with the smallest
        // remaining id; startIndex lets callers skip a prefix that is already ordered.
        for (int i = startIndex; i < actorCount - 1; ++i) {
            for (int j = i; j < actorCount; ++j) {
                if (actors[i].id > actors[j].id) {
                    GameObject temp = actors[i];
                    actors[i] = actors[j];
                    actors[j] = temp;
                }
            }
        }

        // Needs at least one actor, since it reads the last entry.
        idOffset = actors[actorCount - 1].id - actorCount + 1;
    }

    // Set the current level; levels 8 and 10 use the compact layout
    private static void setLevel(int value) {
        currentIndex2 = levelIndex = value;
        if (value != 8 && value != 10) {
            compactLayout = false;
        } else {
            compactLayout = true;
        }
        scriptedMode = compactLayout;

    }

    // Run one step of level loading; returns true once all steps are done
    private static boolean handleCommand(int stage) {
        int sub;
        // Stage order matters: stage 9 must supply levelBytes before stage 10 parses them, and
        // stage 10 must set the sprite bits before stages 12 to 62 read them.
        if (stage == 1) {
            if (GameUtil.state == 9) {
                setFocusFlag(true);
            }
        } else if (stage == 2) {
            // The string table index is 2 plus the level index.
            GameUtil.loadStrings(langPath, 1, 2 + currentIndex2);
        } else if (stage >= 3 && stage < 8) {
            // Stages 3 to 7 map to sub 0 to 4. Sub 0 opens pack "/9", subs 1 to 3 load an
            // animation slot unless its flags entry is −1, sub 3 always closes the pack, and every
            // one of these stages ends with a garbage collection.
            if ((sub = stage - 3) == 0) {
                GameUtil.openPack("/9");
            } else if (sub == 1 && levelTileSets[currentIndex2 * 3] != -1) {
                levelAnimations[1] = new Sprite();
                levelAnimations[1].load(GameUtil.readPackData(levelTileSets[currentIndex2 * 3]), 0);
                levelAnimations[1].cacheImages(0, 0, -1, -1);
                releaseSprite(levelAnimations[1]);
                levelAnimations[1].reset();
            } else if (sub == 2 && levelTileSets[currentIndex2 * 3 + 1] != -1) {
                levelAnimations[2] = new Sprite();
                levelAnimations[2].load(GameUtil.readPackData(levelTileSets[currentIndex2 * 3 + 1]), 0);
                levelAnimations[2].cacheImages(0, 0, -1, -1);
                releaseSprite(levelAnimations[2]);
                levelAnimations[2].reset();
            } else if (sub == 3) {
                if (levelTileSets[currentIndex2 * 3 + 2] != -1) {
                    levelAnimations[3] = new Sprite();
                    levelAnimations[3].load(GameUtil.readPackData(levelTileSets[currentIndex2 * 3 + 2]), 0);
                    levelAnimations[3].cacheImages(0, 0, -1, -1);
                    releaseSprite(levelAnimations[3]);
                    levelAnimations[3].reset();
                }

                GameUtil.closePack();
            }

            System.gc();
        } else if (stage >= 8 && stage < 9) {
            // Only the even slot of levelPaths for this level is read here.
            GameUtil.openPack(levelPaths[currentIndex2 << 1]);
            // Compact levels build only from slot 3, levels without a third animation build from
            // slots 1 and 2, and all other levels use all three slots.
            if (compactLayout) {
                buildSprite(4, 3, levelAnimations[3], 3, false);
                buildSprite(2, 0, levelAnimations[3], -1, true);
            } else if (levelTileSets[currentIndex2 * 3 + 2] == -1) {
                buildSprite(4, 1, levelAnimations[1], 1, false);
                buildSprite(2, 0, levelAnimations[1], 1, true);
                buildSprite(7, 2, levelAnimations[2], 1, false);
            } else {
                buildSprite(10, 3, levelAnimations[3], 3, false);
                buildSprite(4, 1, levelAnimations[1], -1, false);
                buildSprite(2, 0, levelAnimations[1], -1, true);
                buildSprite(7, 2, levelAnimations[2], -1, false);
            }

            GameUtil.closePack();
            cellsPerRow = TileMap.layers[0][2];
            frameCounter = TileMap.layers[0][3];
            mapEndX = TileMap.layers[0][4];
            itemCount = TileMap.layers[0][5];
        } else if (stage == 9) {
            GameUtil.openPack(levelPaths[currentIndex2 << 1]);
            // Entry 0 holds the object records and entry 1 the cinematic data; the pack is closed
            // before either is parsed.
            byte[] levelData = GameUtil.readPackData(0);
            byte[] cinematicData = GameUtil.readPackData(1);
            GameUtil.closePack();
            levelBytes = levelData;
            loadCinematics(cinematicData);
        } else if (stage == 11) {
            GameUtil.openPack("/6");
        } else if (stage < 72 && stage > 11) {
            // Stages 12 to 62 map to sprite sets 0 to 50 and load a set only when its bit is set;
            // for example, stage 20 loads set 8 if bit 8 is on. Set 21 is skipped on level 0, and
            // stages 63 to 71 do nothing.
            if ((sub = stage - 12) < 51 && (neededSpriteSets & 1L << sub) != 0L) {
                if (sub != 21 || currentIndex2 != 0) {
                    initSprite(sub);
                }
            }
        } else if (stage == 72) {
            // Closes pack "/6", which stage 11 opened.
            GameUtil.closePack();
            if (!compactLayout) {
                int frameId = 0;
                if ((neededSpriteSets & 16384L) != 0L) {
                    for (frameId = 44; frameId <= 46; ++frameId) {
                        int color = 4033476;
                        int imageIndex = frameId;
                        byte spriteId = 14;
                        Image image;
                        int width = (image = sprites[spriteId].images[0][imageIndex]).getWidth();
                        int height = image.getHeight();
                        int[] pixels = new int[width * height];
                        image.getRGB(pixels, 0, width, 0, 0, width, height);

                        int y;
                        for (y = 0; y < height; ++y) {
                            for (int x = 0; x < width; ++x) {
                                // blue channel becomes alpha over a fixed color
                                pixels[y * width + x] = (pixels[y * width + x] & 255) << 24 | color;
                            }
                        }

                        // The recoloured frame replaces the original in sprite set 14, now with
                        // alpha, for frames 44 to 46.
                        sprites[14].images[0][imageIndex] = Image.createRGBImage(pixels, width, height, true);
                    }
                }
            }
        } else if (stage == 73) {
            // Non-compact levels stop here, so the scaled rows and frame caches below are built
            // only on compact levels.
            if (!compactLayout) {
                return false;
            }

            GameUtil.openPack("/7");
            spriteSheet = loadImage(0);
            frames = new Image[79];
            GameUtil.closePack();
            sheetPixels = new int[6873];
            decodeBuffer = new int[15000];
            if (spriteSheet != null) {
                copyRowsShifted(spriteSheet, sheetPixels, 0, 87, 0, 0, 87, 79);
                spriteSheet = null;
                System.gc();
                int frame = 0;
                frameIndex = 0;

                // scale one 87-pixel source row per frame to half of 'width', blending neighbouring pixels
                for (int width = 20; width <= 332; width += 4) {
                    // The source row equals the frame number, and the inner row loop runs exactly
                    // once.
                    int srcRow = (width - 20) / 4 % 79;
                    int[] out = Sprite.pixelBuffer;
                    // The step is in 8.8 fixed point: 44544 is 174 × 256, so width / 2 outputs
                    // advance 87 × 256, one whole source row; for width 20 the step is 2227, about
                    // 8.7 source pixels per output pixel.
                    int step = 44544 / width;
                    for (int row = 0; row < 1; row++) {
                        int rowIndex = srcRow + row;
                        while (rowIndex >= 79) {
                            rowIndex -= 79;
                        }
                        int srcPos = rowIndex * 87 << 8;
                        int outStart = row * width >> 1;
                        for (int col = 0; col < width >> 1; col++) {
                            int color = sheetPixels[srcPos >> 8];
                            // The last pixel of a source row is not blended, so no neighbour is
                            // taken from the following row.
                            if (((srcPos >> 8) + 1) % 87 != 0) {
                                int nextColor = sheetPixels[(srcPos >> 8) + 1];
                                int frac = srcPos & 0xff;
                                int blended;
                                if (frac <= 0) {
                                    blended = color;
                                } else if (frac >= 256) {
                                    blended = nextColor;
                                } else {
                                    // Blends red, green and blue separately with weight frac / 256
                                    // and forces alpha opaque; for example, black next to 0xFF red
                                    // at frac 128 gives red 127.
                                    int argb = -16777216;
                                    for (int mask = 16711680; mask > 0; mask >>= 8) {
                                        argb |= (nextColor & mask) * frac + (color & mask) * (256 - frac) >> 8 & mask;
                                    }
                                    blended = argb;
                                }
                                color = blended;
                            }
                            out[outStart + col] = color;
                            srcPos += step;
                        }
                    }
                    // Sprite.pixelBuffer is shared, so each row is turned into its own image
                    // before the next width overwrites it.
                    frames[frame++] = Image.createRGBImage(Sprite.pixelBuffer, width >> 1, 1, false);
                }
            }

            // Each renderToPixels call leaves its pixels in Sprite.pixelBuffer and returns
            // metadata whose entries 1 and 2 multiply to the pixel count, so the pixels are copied
            // out before the next render.
            frameCache = new int[8][][];
            frameMeta = new int[8][][];
            // Bit 43 gates the cache built from sprite set 43, just as bit 18 gates set 18 below.
            if ((neededSpriteSets & 8796093022208L) != 0L) {
                int count = sprites[43].animRows.length;
                frameCache[6] = new int[count][];
                frameMeta[6] = new int[count][];

                for (int k = 0; k < count; ++k) {
                    frameMeta[6][k] = renderToPixels(62, sprites[43], k, 0);
                    frameCache[6][k] = new int[frameMeta[6][k][1] * frameMeta[6][k][2]];
                    System.arraycopy(Sprite.pixelBuffer, 0, frameCache[6][k], 0, frameCache[6][k].length);
                }

                sprites[43].reset();
                sprites[43].freeImages(0, -1);
            }

            // Slot 5 from set 17 and slots 3, 7 and 4 from set 8 are always built, whatever the
            // feature bits.
            frameCache[5] = new int[1][];
            frameMeta[5] = new int[1][];
            frameMeta[5][0] = renderToPixels(24, sprites[17], 0, 6);
            frameCache[5][0] = new int[frameMeta[5][0][1] * frameMeta[5][0][2]];
            System.arraycopy(Sprite.pixelBuffer, 0, frameCache[5][0], 0, frameCache[5][0].length);
            if ((neededSpriteSets & 262144L) != 0L) {
                int count = sprites[18].getFrameCount(9);
                frameCache[2] = new int[count][];
                frameMeta[2] = new int[count][];

                for (int k = 0; k < count; ++k) {
                    frameMeta[2][k] = renderToPixels(25, sprites[18], 9, k);
                    frameCache[2][k] = new int[frameMeta[2][k][1] * frameMeta[2][k][2]];
                    System.arraycopy(Sprite.pixelBuffer, 0, frameCache[2][k], 0, frameCache[2][k].length);
                }

                sprites[18].reset();
                sprites[18].freeImages(0, -1);
            }

            int count = sprites[8].getFrameCount(42);
            frameCache[3] = new int[count][];
            frameMeta[3] = new int[count][];

            for (int k = 0; k < count; ++k) {
                frameMeta[3][k] = renderToPixels(94, sprites[8], 42, k);
                frameCache[3][k] = new int[frameMeta[3][k][1] * frameMeta[3][k][2]];
                System.arraycopy(Sprite.pixelBuffer, 0, frameCache[3][k], 0, frameCache[3][k].length);
            }

            count = sprites[8].getFrameCount(57);
            frameCache[7] = new int[count][];
            frameMeta[7] = new int[count][];

            for (int k = 0; k < count; ++k) {
                frameMeta[7][k] = renderToPixels(94, sprites[8], 57, k);
                frameCache[7][k] = new int[frameMeta[7][k][1] * frameMeta[7][k][2]];
                System.arraycopy(Sprite.pixelBuffer, 0, frameCache[7][k], 0, frameCache[7][k].length);
            }

            frameCache[4] = new int[6][];
            frameMeta[4] = new int[6][];

            for (int k = 0; k < 6; ++k) {
                frameMeta[4][k] = renderToPixels(93, sprites[8], k + 36, 0);
                frameCache[4][k] = new int[frameMeta[4][k][1] * frameMeta[4][k][2]];
                System.arraycopy(Sprite.pixelBuffer, 0, frameCache[4][k], 0, frameCache[4][k].length);
            }

            sprites[8].reset();
            System.gc();
            PlayerVehicle.sightY = 155;
            sheetPixels = null;
            System.gc();
        } else if (stage == 10) {
            loadLevel();
        } else if (stage == 74) {
            // Stage 74 rebinds every actor to its now-loaded sprite set and refreshes it, since at
            // parse time the sets were not yet loaded.
            for (int k = 0; k < actorCount; ++k) {
                if (getLookupValue(actors[k].type, 0) >= 0) {
                    actors[k].sprite = sprites[getLookupValue(actors[k].type, 0)];
                }

                attachSprite(actors[k].type, actors[k]);
                if (actors[k].params.length > 5 && actors[k].sprite != null) {
                    actors[k].setAnimation(actors[k].params[5], -1);
                }

                actors[k].renderOverlay();
            }
            for (int k = 0; k < actorCount; ++k) {
                actors[k].init();
            }

            minX = 0;
            // Camera limits are the map size in 20-pixel cells minus a fixed view size; 50 columns
            // give maxX = 1000 − 240 = 760.
            maxX = TileMap.layers[0][2] * 20 - GameUtil.screenWidth;
            minY = 0;
            maxY = TileMap.layers[0][3] * 20 - GameUtil.screenHeight;
            // A stored position is applied only when both coordinates are positive and is then
            // cleared so it is not applied again; a facing below 0 leaves the facing as it is.
            if (pendingPosX > 0 && pendingPosY > 0) {
                mainActor.setPosition(GameUtil.toFixed(pendingPosX), GameUtil.toFixed(pendingPosY), 0);
                pendingPosX = 0;
                pendingPosY = 0;
                if (pendingFacing >= 0) {
                    mainActor.angle = pendingFacing;
                    mainActor.setState(0);
                }
            }
        } else {
            if (stage == 75) {
                loadSaveHeader();
                if (chapterNumber != 1) {
                    // Chapter 1 keeps the weapons the player already has, and other chapters take
                    // them from the table for this level.
                    Player.ownedWeapons = levelWeapons[(currentIndex2 << 1) + 1];
                    Player.currentWeapon = levelWeapons[currentIndex2 << 1];
                }

                // With state 9 the focus flag set in stage 1 is cleared, progress is saved
                // and the coin burst count is kept as savedCoins.
                if (GameUtil.state == 9) {
                    setFocusFlag(false);
                    saveProgress(0);
                    savedCoins = itemsDropped;
                }

                updateCamera();
                resetLevelTimers();
                levelReady = true;

                if (godMode) {
                }
            } else if (stage > 75) {
                // Only stages past 75 report completion; every other stage, including stage 73 on
                // non-compact levels, returns false.
                return true;
            }

        }
        return false;
    }

    // Return the value at a running cell index over levelTable
    private static int menuValueAt(int targetIndex) {
        // Cells are counted row by row, so rows {3, 4} and {5} give value 5 at index 2; an index
        // past the end returns 0, the same as a stored 0.
        int idx = 0;  // running index across all cells
        for (int row = 0; row < levelTable.length; ++row) {
            for (int col = 0; col < levelTable[row].length; ++col) {
                if (idx == targetIndex) {
                    return levelTable[row][col];
                }
                ++idx;
            }
        }
        return 0;
    }

    // Return the number of rows before the row holding 'value'
    private static int menuIndexOf(int value) {
        // Returns the same result as menuRowOf; a missing value returns 0, which cannot be told
        // apart from the first row.
        int idx = 0;  // counts rows, not cells
        for (int row = 0; row < levelTable.length; ++row) {
            for (int col = 0; col < levelTable[row].length; ++col) {
                if (levelTable[row][col] == value) {
                    return idx;
                }
            }
            ++idx;
        }
        return 0;
    }

    // Return the column of the first cell equal to 'value'
    private static int menuColumnOf(int value) {
        // Returns 0 when the value is absent, the same as a match in column 0.
        for (int row = 0; row < levelTable.length; ++row) {
            for (int col = 0; col < levelTable[row].length; ++col) {
                if (levelTable[row][col] == value) {
                    return col;
                }
            }
        }
        return 0;
    }

    // Return the first value of the row after entryIndex
    private static int nextMenuCode() {
        // Requires entryIndex + 1 to be a valid row of levelTable.
        return levelTable[entryIndex + 1][0];
    }

    // Return the row index of the first cell equal to 'value'
    private static int menuRowOf(int value) {
        for (int row = 0; row < levelTable.length; ++row) {
            for (int col = 0; col < levelTable[row].length; ++col) {
                if (levelTable[row][col] == value) {
                    return row;
                }
            }
        }
        return 0;
    }

    // Assign the sprite for an object's type and mark its sprite sets as needed
    private static void attachSprite(int type, GameObject actor) {
        actor.sprite = null;
        // The player type always gets sprite set 0 and sets no feature bit for it.
        if (1 == type) {
            actor.sprite = sprites[0];
        }

        int sprIndex = getLookupValue(actor.type, 0);
        if (actor.sprite == null && sprIndex >= 0) {
            actor.sprite = sprites[sprIndex];
            neededSpriteSets |= 1L << sprIndex;
            // Sets 25 and 12 also need set 35 (bit 35), and set 37 also needs set 36 (bit 36), so
            // stages 47 and 48 load them.
            if (sprIndex == 25 || sprIndex == 12) {
                neededSpriteSets |= 34359738368L;
            }
            if (sprIndex == 37) {
                neededSpriteSets |= 68719476736L;
            }
        }
    }

    // True if 'a' should be drawn before 'b'
    private static boolean isDrawnBefore(GameObject a, GameObject b) {
        // For a type-3 and type-1 pair that overlap at different depths, the smaller depth is
        // drawn first; all other pairs are ordered by y, with ties broken by depth, and fully
        // equal pairs return false.
        if (a.type == 3 && b.type == 1 || b.type == 3 && a.type == 1) {
            if (a.depth == b.depth || !a.intersects(b.bounds)) {
                if (a.posY < b.posY) {
                    return true;
                }

                if (a.posY == b.posY && a.depth < b.depth) {
                    return true;
                }
            } else if (a.depth < b.depth) {
                return true;
            }
        } else {
            if (a.posY < b.posY) {
                return true;
            }

            if (a.posY == b.posY && a.depth < b.depth) {
                return true;
            }
        }

        return false;
    }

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

    public static int[][] tileMap;
    private static int[] markerList;
    private static int[][] pathNodes;
    private static int[] markerTimes;
    public static int currentEntry;
    private static GameObject selectedObject;
    public static int levelIndex;
    private static int messageTimer;
    /**
     * Both queues are emptied when a checkpoint is restored, so pending events never outlive a
     * restart.
     */
    public static Vector effectQueue;
    static {
        effectQueue = new Vector();
    }
    static int deathTimer;
    private static int cursorX;
    private static int cursorY;
    public static int scrollX;
    public static int targetScrollX;
    public static int targetScrollY;
    public static int shakeOffset;
    private static GameObject hoverObject;
    public static GameObject lockedObject;
    private static boolean hudHidden;
    public static int activeQuest;
    private static int savedLives;
    private static int savedTime;
    public static int coins;
    public static int time;
    private static int retryCount;
    private static int comboTimer;
    private static int shakeX;
    private static int shakeY;
    private static boolean bossActive;
    public static boolean playerLocked;
    /**
     * Rebuilt on every frame in three sections: flag 0x1000 objects first, then depth-sorted
     * objects up to sortedCount, then flag 0x800 objects in ascending y.
     */
    public static Vector visibleEntities;
    static {
        visibleEntities = new Vector();
    }
    private static int flashStep;
    private static int windTimer;
    /**
     * A value of 0 stops windTimer from ever flipping windReversed.
     */
    static int windPeriod;
    private static int tileWidth;
    private static int tileHeight;
    private static boolean pathReady;
    private static int gridWidth;
    private static int gridHeight;
    private static int gridSize;
    private boolean loaded = false;
    private boolean started = false;

    // Collects the visible objects, sorts them into drawing order and draws them.
    private static void buildRenderList() {
        // Cleared first so the list holds only objects accepted on this frame.
        visibleEntities.removeAllElements();
        int frontCount = 0;
        int sortedCount = 0;
        for (int i = 0; i < actorCount; i++) {
            GameObject e = actors[i];
            // Either bit of 0x8000008 hides the object, whatever its type.
            if ((e.flags & 0x8000008) != 0) {
                continue;
            }
            visibility: {
                // Types 1, 23, -1, 24, 33, 56 and 34, and type 20 in state 35, skip culling
                // entirely. Types 49, 94, 44, 67 and 96 also pass. Any other object is dropped
                // when it has no sprite, is hidden, or is off screen: its box is not visible, the
                // camera is not frozen, its outer box is not visible or it lacks flag 0x8000, and
                // it is not a type 39 whose raised point lies inside cameraBounds.
                if (e.type != 1 && e.type != 23 && e.type != -1 && e.type != 24 && e.type != 33 && e.type != 56 && e.type != 34) {
                    if (e.type == 20) {
                        if (e.state == 35) {
                            break visibility;
                        }
                    }
                    if (e.type != 49 && e.type != 94 && e.type != 44 && e.type != 67 && e.type != 96
                            && (e.sprite == null
                            || (e.flags & 0x8000008) != 0
                            || !intersectsView(e.computeBounds()) && !cameraFrozen
                            && ((e.flags & 0x8000) == 0 || !intersectsView(e.getOuterBox()))
                            && (e.type != 39
                            || !GameObject.containsPoint(e.posX,
                            e.posY - e.height - GameUtil.toFixed(e.params[7]),
                            cameraBounds)))) {
                        continue;
                    }
                }
            }
            // With the camera frozen, anything whose y lies outside the 268-pixel band starting at
            // cameraY is skipped, even types that passed the block above.
            if (cameraFrozen && (GameUtil.toPixel(e.posY) > cameraY + GameUtil.screenHeight || GameUtil.toPixel(e.posY) < cameraY)) {
                continue;
            }
            positionSprite(e);
            // Types 35 and 57 are pushed down by 40 and 25 while being sorted, so they compare
            // from a lower base; the shift is undone after insertion and must stay paired with it.
            if (e.type == 35) {
                e.posY += GameUtil.toFixed(40);
            } else if (e.type == 57) {
                e.posY += GameUtil.toFixed(25);
            }
            int yPos = e.posY;
            // Flag 0x4000 objects are drawn at once, before the list is rendered, so every listed
            // object appears on top of them.
            if ((e.flags & 0x4000) != 0) {
                e.renderOverlay();
            } else if ((e.flags & 0x800) != 0) {
                int insertAt;
                // Scans from sortedCount for the first later-section object with a larger y;
                // because of >=, an equal y goes after existing ones, so y values 10 and 30 plus a
                // new 30 give 10, 30, 30.
                for (insertAt = sortedCount; insertAt < visibleEntities.size() && yPos >= ((GameObject) visibleEntities.elementAt(insertAt)).posY;
                     insertAt++) {
                }
                visibleEntities.insertElementAt(e, insertAt);
            } else if ((e.flags & 0x1000) == 0) {
                int index;
                // Walks the middle section for the first object that e must be drawn before,
                // shifting that object by the same type offset during the comparison so both sides
                // use the same base.
                for (index = frontCount; index < sortedCount; index++) {
                    GameObject other = (GameObject) visibleEntities.elementAt(index);
                    if (other.type == 35) {
                        other.posY += GameUtil.toFixed(40);
                    } else if (other.type == 57) {
                        other.posY += GameUtil.toFixed(25);
                    }
                    boolean drawnBefore = isDrawnBefore(e, other);
                    if (other.type == 35) {
                        other.posY -= GameUtil.toFixed(40);
                    } else if (other.type == 57) {
                        other.posY -= GameUtil.toFixed(25);
                    }
                    if (drawnBefore) {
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
                e.posY -= GameUtil.toFixed(40);
            } else if (e.type == 57) {
                e.posY -= GameUtil.toFixed(25);
            }
        }
        for (int i = 0; i < visibleEntities.size(); i++) {
            // An exception from one object's render is swallowed so the remaining objects still
            // draw.
            try {
                ((GameObject) visibleEntities.elementAt(i)).renderOverlay();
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
                particleY[i] = (short) (GameUtil.randomRange(0, 100) * 268 / 100);
                particleSpeed[i] = (byte) (10 + GameUtil.randomRange(0, 1));
                particleSway[i] = (byte) (3 + GameUtil.randomRange(0, 3));
                particleFrame[i] = (byte) GameUtil.randomRange(0, 3);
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
            int r = GameUtil.randomRange(0, 10);
            if (r == 5) {
                for (int i = 0; i < 5; ++i) {
                    if (bubbleFrame[i] == 0) {
                        bubbleX[i] = (short) GameUtil.randomRange(40, 200);
                        bubbleY[i] = (short) GameUtil.randomRange(140, 228);
                        bubbleAge[i] = 0;
                        bubbleFrame[i] = (byte) (4 + GameUtil.randomRange(0, 4));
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
                bubbleAge[i] += GameUtil.frameDelta;
                int nextFrame = bubbleAge[i] / 40;
                if (nextFrame >= sprites[39].getFrameCount(bubbleFrame[i])) {
                    bubbleFrame[i] = 0;
                }
            }
        }
        int r = GameUtil.randomRange(0, 500);
        // A flash starts only when random(0, 500) returns 40 and none is running. In the
        // flashDouble case it fills flashFrames[0] once and ends; otherwise calls 0 and 1 fill
        // frames 0 and 1, and the third call ends it.
        if (r == 40 && !flashActive) {
            flashActive = true;
            flashStep = 0;
            flashDouble = GameUtil.randomRange(0, 3) == 0;
        }
        if (flashActive) {
            int step = flashStep++;
            if (flashDouble) {
                fillPatternRect(flashFrames[0], 0, 0, 240, 268);
                flashActive = false;
            } else if (step <= 1) {
                fillPatternRect(flashFrames[step], 0, 0, 240, 268);
            } else {
                flashActive = false;
            }
        }
        // windTimer adds up frame time and, on reaching windPeriod, restarts at 0 and flips the
        // wind direction.
        if (windPeriod != 0 && (windTimer += GameUtil.frameDelta) >= windPeriod) {
            windTimer = 0;
            windReversed = !windReversed;
        }
        if (!cameraFrozen) {
            // While the camera is not frozen, activeTarget must be set, because it emits every
            // frame at angle 0 or 180 to match the wind.
            activeTarget.handleEvent(null, 108, 512, 0,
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
        // Player movement, target and held item are reset only when state is not 4 and a main
        // actor exists.
        if (GameUtil.state != 4 && mainActor != null) {
            Player.ownedWeapons = 0;
            Player.currentWeapon = -1;
            Player.chargeLevel = 0;
            Player.dropHeight = 0;
            Player.lockedOn = false;
            mainActor.target = null;
            mainActor.grabbed = null;
            playerLocked = false;
        }
        GameUtil.keys = 0;
        GameUtil.locked = false;
        if (car != null) {
            car.speed = 0;
            car.timer = 0;
            car.boostOn = false;
        }
        AiVehicle.bonusReady = false;
        AiVehicle.finished = false;
        companion = null;
        companionSpawned = false;
        AiVehicle.sideMoveTimer = 0;
        GameObject.frozen = false;
        selectedObject = null;
        fastMode = false;
        clearFireworks();
        messageTimer = 0;
        exiting = false;
        fadeAlpha = 0;
        hoverObject = null;
        activeTarget = null;
        focusObject = null;
        resetCamera();
        lockedObject = null;
        cameraBounds = new int[4];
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
            targetScrollX = TileMap.layers[0][2] * 20 - GameUtil.screenWidth;
            targetScrollY = TileMap.layers[0][3] * 20 - GameUtil.screenHeight;
            changeState(100);
        }
        particlesEnabled = false;
        if (mainActor != null) {
            mainActor.inSplash = false;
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
        roadBend = 0;
        bendStartY = -1;
        bendEndY = -1;
        edgeParity = 0;
        pathNodes = null;
        // Called last, once every camera and scroll field holds its reset value.
        refreshView();
    }

    // Restarts the current level, restoring the last checkpoint when one was saved.
    private static void restartLevel(boolean fromCheckpoint) {
        // Each retry counts as a save used in the tally (retryCount under the tally's name).
        if (fromCheckpoint) saveCount++;
        // Levels other than 1 and 3 zero score, coins, lives and time, except level 0 in phase 1.
        // Levels 1 and 3 zero the others but park time in savedTime, so it survives the resets
        // below.
        if (levelIndex != 1 && levelIndex != 3) {
            if (levelIndex != 0 || chapterNumber != 1) {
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
        for (int i = 0; i < actorCount; i++) {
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
                    finishLayerScript(i);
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
                    setCueEntry(activeQuest, 3, GameUtil.readByte(saveData, 29));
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
                for (int i = 0; i < actorCount; i++) {
                    if ((actors[i].flags & 0x80000000) != 0) {
                        removeActor(actors[i]);
                        i--;
                    }
                }
                focusObject = null;
                // The focus id is read now, but focusObject stays null while objects load and
                // refresh, and is assigned afterwards with status 111.
                GameObject savedFocus = findActorByKey(GameUtil.readShort(saveData, offset));
                offset += 2;
                scrollX = GameUtil.readShort(saveData, offset);
                offset += 2;
                targetScrollX = GameUtil.readShort(saveData, offset);
                offset += 2;
                scrollY = GameUtil.readShort(saveData, offset);
                offset += 2;
                targetScrollY = GameUtil.readShort(saveData, offset);
                offset += 2;
                for (int i = 0; i < actorCount; i++) {
                    // Each object reads its own record and returns the next offset, so actors must
                    // be in the same order as when saved.
                    offset = actors[i].load(saveData, offset);
                    actors[i].afterLoad();
                }
                (activeTarget = findActorByKey(controlledId)).setState(0);
                if (mainActor != null) {
                    mainActor.companion = findActorByKey(mainCompanionId);
                }
                if (secondHero != null) {
                    secondHero.companion = findActorByKey(heroCompanionId);
                }
                cullSprites();
                focusObject = savedFocus;
                if (savedFocus != null) {
                    focusObject.state = 111;
                }
                needsRedraw = true;
                shakeOffset = 0;
                cullSprites();
            }
            loadSaveHeader();
        } else {
            if (fromCheckpoint) {
                retryCount++;
                lives = savedLives;
            }
            loadSaveHeader();
            // levelWeapons holds one pair per level, currentWeapon first: for levelIndex 2, entries 4 and 5
            // give currentWeapon and ownedWeapons.
            Player.ownedWeapons = levelWeapons[(levelIndex << 1) + 1];
            Player.currentWeapon = levelWeapons[levelIndex << 1];
            score = 0;
            coins = 0;
            // Records the result with checkpoint 0, which only updates the best-result header
            // bytes.
            saveProgress(0);
        }
        rebuildScene();
        needsRedraw = true;
        changeState(8);
    }

    public static void purgeObjects() {
        for (int i = 0; i < actorCount; i++) {
            GameObject e;
            // An object is removed only when bit 31 is set and bit 30 is clear; other Creatures,
            // except type 1, get flag 0x10 and are deactivated.
            if (((e = actors[i]).flags & 0xc0000000) == Integer.MIN_VALUE) {
                removeActor(e);
                i--;
            } else if (e instanceof Unit && e.type != 1) {
                e.flags |= 0x10;
                ((Unit) e).setActive(false);
            }
        }
    }

    private static void createSaveData() {
        // Byte 19 (currentWeapon) starts at -1 to match Player.currentWeapon, and the slot byte is set before
        // the header is stored.
        GameUtil.writeByte(saveData = new byte[20504], 19, (byte) -1);
        GameUtil.writeByte(saveData, 11, (byte) saveSlot);
        Player.ownedWeapons = 0;
        Player.currentWeapon = -1;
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
     * (focus, controlled id, its health as a Player, weapons, companion ids) and the whole
     * body. Zero only updates the best results.
     */
    public static void saveProgress(int checkpoint) {
        GameUtil.writeShort(saveData, 3, (short) checkpoint);
        GameUtil.writeByte(saveData, 5, (byte) levelIndex);
        GameUtil.writeByte(saveData, 8, (byte) (hasOverlay ? 1 : 0));
        GameUtil.writeByte(saveData, 9, (byte) (hardMode ? 1 : 0));
        GameUtil.writeByte(saveData, 10, (byte) difficulty);
        GameUtil.writeByte(saveData, 11, (byte) saveSlot);
        if (checkpoint > 0) {
            // A missing focus object is stored as -1 here but as 0 in the body written below.
            GameUtil.writeShort(saveData, 12, (short) (focusObject == null ? -1 : focusObject.id));
            GameUtil.writeShort(saveData, 14, (short) (activeTarget == null ? -1 : activeTarget.id));
            GameUtil.writeShort(saveData, 16, (short) (activeTarget == null ? 0 : ((Player) activeTarget).health));
            GameUtil.writeByte(saveData, 18, (byte) Player.ownedWeapons);
            GameUtil.writeByte(saveData, 19, (byte) Player.currentWeapon);
            int mainCompanionId = -1;
            int heroCompanionId = -1;
            if (mainActor != null && mainActor.companion != null) {
                mainCompanionId = mainActor.companion.id;
            }
            if (secondHero != null && secondHero.companion != null) {
                heroCompanionId = secondHero.companion.id;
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
                GameUtil.writeByte(saveData, 29, (byte) cueTable[activeQuest][3]);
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
            for (int i = 0; i < actorCount; i++) {
                // Objects append their records in actors order; restartLevel reads them back in
                // the same order.
                offset = actors[i].save(saveData, offset);
            }
        } else {
            // Best results are kept in byte 7 (bonus mode, difficulty 1) and byte 6 (otherwise).
            if (hardMode && difficulty == 1 && menuRowOf(levelIndex) > GameUtil.readByte(saveData, 7)) {
                GameUtil.writeByte(saveData, 7, (byte) menuRowOf(levelIndex));
                writeSaveHeader();
                return;
            }
            if ((!hardMode || difficulty == 0) && menuRowOf(levelIndex) > GameUtil.readByte(saveData, 6)) {
                GameUtil.writeByte(saveData, 6, (byte) menuRowOf(levelIndex));
                writeSaveHeader();
                return;
            }
            // Reached only when neither best result improved; then offset 3 is set to the
            // checkpoint value.
            GameUtil.writeShort(saveData, 3, (short) checkpoint);
        }
    }

    private static void loadSaveHeader() {
        // Reads back only header fields: weapons from 18 and 19, overlay, hard mode,
        // difficulty and slot from 8 to 11.
        Player.ownedWeapons = GameUtil.readByte(saveData, 18);
        Player.currentWeapon = GameUtil.readByte(saveData, 19);
        hasOverlay = GameUtil.readByte(saveData, 8) != 0;
        hardMode = GameUtil.readByte(saveData, 9) != 0;
        difficulty = GameUtil.readByte(saveData, 10);
        saveSlot = GameUtil.readByte(saveData, 11);
        // Special player state is restored only on a non-special level whose saved currentWeapon is 3,
        // and only when a main actor exists.
        if (!isFinalState() && Player.currentWeapon == 3 && mainActor != null) {
            Player.cycleWeapon();
        }
    }
/*
 * Runs the game's screens as a state machine keyed on GameUtil.state: each call to renderScreen
 * draws one frame of the current screen, reads that screen's input and moves on through
 * changeState. Startup is spread over many frames. State 0 times the splash images by frameCount,
 * then loads fonts, strings, save data and the HUD sprite. State 1 loads the packed tables,
 * actors, sprites and level one step per frame behind a progress bar. The menu, credits, retry,
 * digit-sequence and text-entry screens share static cursors and timers such as cursor, selectedIndex,
 * blinkTimer, phase and frameTimer. After the switch, a pointer overlay and handleInput run for
 * states above 0, and Actor.update runs on every frame.
 */
    private static Sprite splashSprite;
    private static Sprite introSprite;
    private static Image bgImage;
    private static Image logoImage;
    /**
     * Tap position tested by the keypad of state 11; it is set to -1000 at the end of every frame,
     * so one tap is seen by only one frame.
     */
    private static int releaseX;
    private static int releaseY;
    private static int dragX;
    private static int dragY;
    
    
    /**
     * Called once per frame. It draws and updates the screen that GameUtil.state selects, then
     * runs the shared pointer overlay and input step. Screens move on only through changeState, so
     * one call never draws two states.
     */
    public final void renderScreen() {
        switch (GameUtil.state) {
            case 1: {
                // Loading screen: the whole screen is cleared to black on every frame and the
                // progress bar shows frameCount out of 16, where step 16 is the one that leaves
                // the state.
                GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                GameUtil.graphics.setColor(0);
                GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                drawProgressBar(GameUtil.frameCount, 16);
                // Each frameCount value performs at most one loading step, so the bar is redrawn
                // between heavy steps; the steps that only break give a frame with nothing but the
                // bar.
                switch (GameUtil.frameCount) {
                    case 2: {
                        break;
                    }
                    case 3: {
                        // The five objects of pack "/8" are read by index and cast to the array
                        // shapes the rest of the engine indexes, and the pack is closed before any
                        // later step opens another.
                        GameUtil.openPack("/8");
                        lookupTable = (short[]) GameUtil.readPackObject(2);
                        cellData = (short[][][]) GameUtil.readPackObject(0);
                        guiData = (short[][][]) GameUtil.readPackObject(1);
                        pathTable = (int[][]) GameUtil.readPackObject(3);
                        guiText = (byte[][][]) GameUtil.readPackObject(4);
                        GameUtil.closePack();
                        break;
                    }
                    case 4: {
                        break;
                    }
                    case 5: {
                        break;
                    }
                    case 6: {
                        break;
                    }
                    case 7: {
                        GameUtil.loadStrings(langPath, 1);
                        break;
                    }
                    case 8: {
                        break;
                    }
                    case 9: {
                        break;
                    }
                    case 10: {
                        // The 17 actor definitions from "/3" are loaded only when saveLoaded is
                        // false; any exception is printed and loading carries on with the next
                        // step.
                        if (!saveLoaded) {
                            try {
                                Actor.allocate(17);
                                for (int i = 0; i < 17; ++i) {
                                    Actor.load("/3", i);
                                }
                            }
                            catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                        break;
                    }
                    case 11: {
                        // Sets the actor viewport to the 240 by 268 area that every screen in this
                        // method fills.
                        TileMap.setViewport(240, 268, 20, 20);
                        break;
                    }
                    case 12: {
                        // Pack "/6" is opened in step 12 and closed only in step 14, so steps 12,
                        // 13 and 14 must run in this order on consecutive frames while the pack
                        // stays open.
                        for (int i = 0; i < 51; ++i) {
                            GameEngine.sprites[i] = null;
                        }
                        GameUtil.openPack("/6");
                        initSprite(0);
                        initSprite(21);
                        initSprite(9);
                        break;
                    }
                    case 13: {
                        initSprite(4);
                        initSprite(18);
                        initSprite(2);
                        initSprite(11);
                        initSprite(17);
                        break;
                    }
                    case 14: {
                        initSprite(19);
                        initSprite(20);
                        initSprite(3);
                        initSprite(42);
                        GameUtil.closePack();
                        break;
                    }
                    case 15: {
                        GameUtil.openPack("/9");
                        // Slot 3 of levelAnimations is built from entry 6 of pack "/9" and its
                        // images are cached before releaseSprite is called on it and buildSprite
                        // later uses it.
                        GameEngine.levelAnimations[3] = new Sprite();
                        GameEngine.levelAnimations[3].load(GameUtil.readPackData(6), 0);
                        GameEngine.levelAnimations[3].cacheImages(0, 0, -1, -1);
                        releaseSprite(GameEngine.levelAnimations[3]);
                        GameUtil.closePack();
                        GameUtil.openPack("/10");
                        // levelBytes and the cinematics data come from pack "/10", and buildSprite
                        // uses levelAnimations[3] before the pack is closed; only after that do
                        // loadLevel, Actor.setup and the init of the first actorCount actors run.
                        GameEngine.levelBytes = GameUtil.readPackData(0);
                        GameEngine.loadCinematics(GameUtil.readPackData(1));
                        GameEngine.buildSprite(2, 3, GameEngine.levelAnimations[3], 3, false);
                        GameUtil.closePack();
                        loadLevel();
                        TileMap.setLayerOffset(3, 0, 0);
                        for (int i = 0; i < actorCount; ++i) {
                            GameEngine.actors[i].init();
                        }
                        break;
                    }
                    default: {
                        // The default branch covers frames 0 and 1 and every frame from 16 on.
                        // Before 16 it only requests garbage collection; at 16 it drops the
                        // splash, background and logo images and leaves, to menu state 2 with a
                        // transition when a save was loaded, otherwise to title state 18.
                        if (GameUtil.frameCount >= 16) {
                            GameEngine.splashSprite = null;
                            GameEngine.bgImage = null;
                            GameEngine.logoImage = null;
                            if (saveLoaded) {
                                changeState(2);
                                playSound(0, 0, 1, 100, 0);
                                break;
                            }
                            changeState(18);
                            break;
                        }
                        System.gc();
                        break;
                    }
                }
                break;
            }
            case 0: {
                // Splash sequence timed by frameCount times 40: up to 3000 the splash sprite, up
                // to 6000 bgImage, up to 9000 the logo with two strings, then one-time loading.
                // For example, frame 80 gives 3200, so bgImage is shown.
                GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                fillRectColor(16777215, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                try {
                    // Splash images, fonts and strings load only on frame 1; the null test keeps
                    // the splash sprite and the two images from loading again if frame 1 comes
                    // round again.
                    if (GameUtil.frameCount == 1) {
                        if (GameEngine.splashSprite == null) {
                            GameEngine.splashSprite = new Sprite();
                            GameUtil.openPack("/4");
                            GameEngine.splashSprite.load(GameUtil.readPackData(0), 0);
                            GameEngine.splashSprite.cacheImages(0, 0, -1, -1);
                            GameUtil.closePack();
                            GameUtil.openPack("/7");
                            GameEngine.bgImage = loadImage(1);
                            GameEngine.logoImage = loadImage(2);
                            GameUtil.closePack();
                        }
                        GameUtil.openPack("/2");
                        GameEngine.fonts[0] = new Sprite();
                        GameEngine.fonts[0].load(GameUtil.readPackData(1), 0);
                        GameEngine.fonts[1] = new Sprite();
                        GameEngine.fonts[1].load(GameUtil.readPackData(2), 0);
                        final short[] charMap;
                        // Both fonts share the one character map from entry 0 of pack "/2";
                        // fonts[1] then gets a spacing of 8, and each font caches images with a
                        // first argument of 0 and then 1.
                        GameEngine.fonts[0].setCharMap(charMap = (short[]) GameUtil.readPackObject(0));
                        GameEngine.fonts[1].setCharMap(charMap);
                        final Sprite sprite = GameEngine.fonts[1];
                        sprite.spacing = 8;
                        for (int i = 0; i < 2; ++i) {
                            GameEngine.fonts[0].cacheImages(i, 0, -1, -1);
                        }
                        for (int i = 0; i < 2; ++i) {
                            GameEngine.fonts[1].cacheImages(i, 0, -1, -1);
                        }
                        GameUtil.closePack();
                        GameUtil.loadStrings(langPath, 0);
                    }
                }
                catch (Exception err) {
                    err.printStackTrace();
                }
                // Runs from frame 226 on, since 226 * 40 = 9040 is the first product above 9000.
                // It creates the 51 sprite slots, sets up Input, loads or creates the save and
                // then moves to state 23, so this block runs on only one frame.
                if (GameUtil.frameCount * 40 > 9000) {
                    fillRectColor(0, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    sprites = new Sprite[51];
                    GameEngine.introSprite = new Sprite();
                    GameUtil.openPack("/4");
                    GameEngine.introSprite.load(GameUtil.readPackData(4), 0);
                    GameEngine.introSprite.cacheImages(0, 0, -1, -1);
                    textSprite = GameEngine.introSprite;
                    GameUtil.closePack();
                    GameUtil.setResourcePath("/0");
                    try {
                        GameUtil.loadPackEntries("/1", 0, 1);
                    }
                    catch (Exception err) {
                        err.printStackTrace();
                    }
                    Input.init(GloftNATM.midlet, GloftNATM.engine, GameUtil.screenWidth, GameUtil.screenHeight);
                    decodeLine(0);
                    decodeLine(2);
                    final byte[] record;
                    // With no stored record a new save is made. Otherwise the record is copied
                    // into a fixed 20504-byte buffer: a shorter record leaves the rest of the
                    // buffer zero, and a longer one makes System.arraycopy throw.
                    if ((record = GameUtil.loadRecord("/natm_level.sav")) == null) {
                        createSaveData();
                    }
                    else {
                        saveData = new byte[20504];
                        System.arraycopy(record, 0, saveData, 0, record.length);
                    }
                    loadSaveHeader();
                    changeState(23);
                    GameUtil.openPack("/5");
                    GameEngine.hudSprite = focusSprite = highlightSprite = new Sprite();
                    GameEngine.hudSprite.load(GameUtil.readPackData(0), 0);
                    GameEngine.hudSprite.cacheImages(0, 0, -1, -1);
                    // Recolor the opaque pixels of frames 20..30 with a translucent tint
                    for (int i = 20; i < 31; ++i) {
                        final int frame = i;
                        final int tint = 0x88000000;
                        final Sprite sprite = GameEngine.hudSprite;
                        final Image image;
                        final int width = (image = sprite.images[0][frame]).getWidth();
                        final int height = image.getHeight();
                        final int[] pixels = new int[width * height];
                        image.getRGB(pixels, 0, width, 0, 0, width, height);
                        for (int j = 0; j < height; ++j) {
                            for (int k = 0; k < width; ++k) {
                                if ((pixels[j * width + k] & 0xFF000000 ) != 0x0) {
                                    pixels[j * width + k] = ((pixels[j * width + k] & 0xFFFFFF) | tint);
                                }
                            }
                        }
                        sprite.images[0][frame] = Image.createRGBImage(pixels, width, height, true);
                    }
                    GameUtil.closePack();
                }
                else if (GameUtil.frameCount * 40 > 6000) {
                    // From frame 151 to frame 225 the logo is drawn a quarter of the way down the
                    // screen, with strings 8 and 9 of table 0 wrapped to 220 pixels below it.
                    fillRectColor(0, 0, 0, 240, 268);
                    GameUtil.graphics.drawImage(GameEngine.logoImage, GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 2, 3);
                    GameEngine.fonts[1].setPalette(0);
                    GameEngine.fonts[1].drawText(GameUtil.graphics, GameEngine.fonts[1].wrapText(getLocalizedString(0, 8), 220), 120, 200, 3);
                    GameEngine.fonts[1].drawText(GameUtil.graphics, GameEngine.fonts[1].wrapText(getLocalizedString(0, 9), 220), 120, 240, 3);
                }
                else if (GameUtil.frameCount * 40 > 3000) {
                    GameUtil.graphics.drawImage(GameEngine.bgImage, GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 3);
                }
                else if (GameUtil.frameCount * 40 <= 3000) {
                    GameEngine.splashSprite.drawFrame(GameUtil.graphics, 0, GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 1, 0);
                }
                break;
            }
            case 3: {
                renderMenuScreen();
                break;
            }
            case 4: {
                // Resets progress and goes straight to state 7 without drawing anything.
                releaseAssets();
                changeState(7);
                break;
            }
            case 5: {
                drawTutorial();
                break;
            }
            case 25: {
                // Message screen: string 266 is wrapped to 220 pixels on a panel 80 pixels high,
                // and the prompt shows for 5 of every 10 frames. Key 5 resets progress and opens
                // the credits in state 6.
                fillRectColor(0, 0, 0, 240, 268);
                drawPanel(0, 94, 240, 80, panelLayers, 255);
                final String message = getLocalizedString(1, 266);
                final String wrapped = GameEngine.fonts[0].wrapText(message, 220);
                GameEngine.fonts[0].setPalette(0);
                GameEngine.fonts[0].drawText(GameUtil.graphics, wrapped, 120, 134, 3);
                updateFireworks(3, GameUtil.randomRange(15, 20));
                drawSoftKeys("", getLocalizedString(1, 0));
                if (GameUtil.frameCount % 10 < 5) {
                    GameEngine.fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 322), GameUtil.screenWidth >> 1, 220, 17);
                }
                if (GameUtil.isKeyPressed(5)) {
                    releaseAssets();
                    changeState(6);
                    break;
                }
                break;
            }
            case 28: {
                fillRectColor(0, 0, 0, 240, 268);
                drawPanel(0, 94, 240, 80, panelLayers, 255);
                final String message = getLocalizedString(1, 302);
                final String wrapped = GameEngine.fonts[0].wrapText(message, 220);
                GameEngine.fonts[0].setPalette(0);
                GameEngine.fonts[0].drawText(GameUtil.graphics, wrapped, 120, 134, 3);
                updateFireworks(3, GameUtil.randomRange(15, 20));
                drawSoftKeys("", getLocalizedString(1, 0));
                if (GameUtil.frameCount % 10 < 5) {
                    GameEngine.fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 322), GameUtil.screenWidth >> 1, 220, 17);
                }
                if (GameUtil.isKeyPressed(5)) {
                    // On the first press hardMode is set before saveProgress(0) and writeSaveHeader
                    // run, and then the message of state 25 is shown. If hardMode was already set,
                    // the press resets progress and goes to the credits.
                    if (!hardMode) {
                        hardMode = true;
                        saveProgress(0);
                        writeSaveHeader();
                        changeState(25);
                        break;
                    }
                    releaseAssets();
                    changeState(6);
                    break;
                }
                break;
            }
            case 6: {
                GameUtil.graphics.setColor(0);
                GameUtil.fillRect(0, 0, 240, 268);
                GameUtil.setClip(0, 30, GameUtil.screenWidth, GameUtil.screenHeight - 60);
                // Credits: entries 120 to 257 of string table 1 are laid out from scrollY downward
                // and laying out stops once y passes 268; the clip keeps the text inside the strip
                // between the 30-pixel bands at the top and bottom.
                int lineY = GameEngine.scrollY;
                int headingCount = 0;
                int bodyCount = 0;
                for (int i = 0; i <= 137 && lineY <= 268; ++i) {
                    final String line;
                    // Entries containing "%B" are headings drawn in fonts[0] without their first
                    // two characters; headingCount counts headings and bodyCount counts body lines so the total
                    // height can be worked out below.
                    if ((line = getLocalizedString(1, 120 + i)).indexOf("%B") != -1) {
                        // Lines at or above y 0 are not drawn, but y still moves on so that the
                        // lines below keep their places.
                        if (lineY > 0) {
                            GameEngine.fonts[0].setPalette(0);
                            final String heading = line.substring(2);
                            GameEngine.fonts[0].drawText(GameUtil.graphics, heading, 120, lineY, 3);
                        }
                        lineY += GameEngine.fonts[0].getLineHeight() + GameEngine.fonts[0].getLineSpacing();
                        ++headingCount;
                    }
                    else if (120 + i == 123) {
                        if (lineY > 0) {
                            GameEngine.fonts[0].setPalette(0);
                            String version;
                            if ((version = GloftNATM.midlet.getAppProperty("MIDlet-Version")) == null) {
                                version = "0.0.0";
                            }
                            final String versionLine = new StringBuffer().append(line.substring(0, line.indexOf("%V"))).append(version).toString();
                            GameEngine.fonts[1].drawText(GameUtil.graphics, versionLine, 120, lineY, 3);
                        }
                        lineY += GameEngine.fonts[1].getLineHeight() + GameEngine.fonts[1].getLineSpacing();
                        ++bodyCount;
                    }
                    else {
                        if (lineY > 0) {
                            GameEngine.fonts[1].setPalette(0);
                            GameEngine.fonts[1].drawText(GameUtil.graphics, line, 120, lineY, 3);
                        }
                        lineY += GameEngine.fonts[1].getLineHeight() + GameEngine.fonts[1].getLineSpacing();
                        ++bodyCount;
                    }
                }
                GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                // The credits get a different header when they were reached from states 28 or 25.
                if (GameEngine.defaultState == 28 || GameEngine.defaultState == 25) {
                    drawSoftKeys(getLocalizedString(1, 5), "");
                }
                else {
                    drawSoftKeys(getLocalizedString(1, 1), "");
                }
                // When the timer is done with the cursor on confirmIndex, credits reached from
                // states 28 or 25 go to text entry in state 19 if Input is available, otherwise
                // they reset progress and reload in state 1; all other credits go back to menu
                // state 2.
                if (isTimerDone() && cursor == GameEngine.confirmIndex) {
                    if (GameEngine.defaultState == 28 || GameEngine.defaultState == 25) {
                        if (Input.isAvailable()) {
                            changeState(19);
                        }
                        else {
                            releaseAssets();
                            changeState(1);
                        }
                    }
                    else {
                        changeState(2);
                    }
                }
                // Key 2 scrolls up by 3 per frame. Key 1 moves back down by 2, but only while
                // scrollY is under 160 (240 * 2 / 3). With no key the text drifts up by 1.
                if (GameUtil.isKeyDown(2)) {
                    scrollY -= 3;
                }
                else if (GameUtil.isKeyDown(1)) {
                    if (scrollY < 240 * 2 / 3) {
                        scrollY += 2;
                    }
                }
                else {
                    --scrollY;
                }
                // Wraps once the last line has gone 40 pixels above the top. For example, if the
                // lines added up to 1400 pixels, scrollY would restart at 228 when it fell below
                // -1360.
                if (scrollY < -(headingCount * (GameEngine.fonts[0].getLineHeight() + GameEngine.fonts[0].getLineSpacing()) + bodyCount * (GameEngine.fonts[1].getLineHeight() + GameEngine.fonts[1].getLineSpacing())) + 40) {
                    scrollY = 240 - 10 - 2;
                }
                break;
            }
            case 9:
            case 7: {
                // The title banner is freed here so it does not stay loaded next to the loading
                // sprite, which is loaded once from entry 2 of pack "/4".
                if (GameEngine.titleBanner != null) {
                    GameEngine.titleBanner.release();
                    GameEngine.titleBanner = null;
                }
                if (GameEngine.loadingSprite == null) {
                    GameEngine.loadingSprite = new Sprite();
                    GameUtil.openPack("/4");
                    GameEngine.loadingSprite.load(GameUtil.readPackData(2), 0);
                    GameEngine.loadingSprite.cacheImages(0, 0, -1, -1);
                    GameUtil.closePack();
                }
                drawProgressFrame(true, 75);
                // The screen moves on only when handleCommand accepts this frame and key 5 is
                // held; the loading sprite is then freed and the keys are reset, so the same press
                // is not read again by state 8.
                if (handleCommand(GameUtil.frameCount)) {
                    if (GameUtil.isKeyDown(5)) {
                        if (GameEngine.loadingSprite != null) {
                            GameEngine.loadingSprite.release();
                            GameEngine.loadingSprite = null;
                        }
                        changeState(8);
                        GameUtil.clearInput();
                    }
                }
                System.gc();
                break;
            }
            case 8: {
                updateAndRender();
                break;
            }
            case 23: {
                GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                GameUtil.graphics.setColor(0);
                GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                // Two-choice screen with rows 50 pixels apart: frame 5 marks the row that is not
                // chosen, and frame 6 or 4 (depending on itemPressed) marks the chosen one.
                GameEngine.hudSprite.drawFrame(GameUtil.graphics, 5, GameEngine.spriteX, GameEngine.spriteBaseY + ((GameEngine.selectedIndex + 1) % 2) * 50, 0);
                if (GameEngine.itemPressed) {
                    GameEngine.hudSprite.drawFrame(GameUtil.graphics, 6, GameEngine.spriteX, GameEngine.spriteBaseY + GameEngine.selectedIndex * 50, 0);
                }
                else {
                    GameEngine.hudSprite.drawFrame(GameUtil.graphics, 4, GameEngine.spriteX, GameEngine.spriteBaseY + GameEngine.selectedIndex * 50, 0);
                }
                GameEngine.fonts[0].drawText(GameUtil.graphics, getLocalizedString(0, 3), GameUtil.screenWidth >> 1, GameEngine.titleY, 3);
                // While blinkTimer is positive, the label of the chosen row shows only on even
                // frames, which makes the confirmed choice blink.
                if (GameEngine.selectedIndex != 0 || GameEngine.blinkTimer <= 0 || GameUtil.frameCount % 2 == 0) {
                    GameEngine.fonts[0].drawText(GameUtil.graphics, getLocalizedString(0, 4), GameUtil.screenWidth >> 1, GameEngine.titleY + GameEngine.lineSpacing, 17);
                }
                if (GameEngine.selectedIndex != GameEngine.confirmIndex || GameEngine.blinkTimer <= 0 || GameUtil.frameCount % 2 == 0) {
                    GameEngine.fonts[0].drawText(GameUtil.graphics, getLocalizedString(0, 5), GameUtil.screenWidth >> 1, GameEngine.titleY + 2 * GameEngine.lineSpacing, 17);
                }
                // Keys 1 and 2 both step selectedIndex forward modulo focusCount, but only while no
                // confirm is under way.
                if (GameEngine.blinkTimer <= 0 && (GameUtil.isKeyPressed(1) || GameUtil.isKeyPressed(2))) {
                    GameEngine.selectedIndex = (GameEngine.selectedIndex + 1) % GameEngine.focusCount;
                }
                if (GameEngine.blinkTimer > 0) {
                    --GameEngine.blinkTimer;
                }
                // A press of key 5 starts the 6-frame blink only if none is running. The choice is
                // then applied on any frame where blinkTimer is exactly 0 and key 5 is not
                // pressed; a negative value keeps the screen waiting.
                if (GameUtil.isKeyPressed(5)) {
                    GameEngine.cursor = 0;
                    if (GameEngine.blinkTimer <= 0) {
                        GameEngine.blinkTimer = 6;
                        break;
                    }
                    break;
                }
                else if (GameEngine.blinkTimer == 0) {
                    // Row 0 sets both musicEnabled and soundEnabled and any other row clears both, and
                    // then loading state 1 starts.
                    if (GameEngine.selectedIndex == 0) {
                        GameEngine.musicEnabled = true;
                        GameEngine.soundEnabled = true;
                    }
                    else {
                        GameEngine.musicEnabled = false;
                        GameEngine.soundEnabled = false;
                    }
                    changeState(1);
                    break;
                }
                break;
            }
            case 12: {
                GameUtil.graphics.setColor(0);
                GameUtil.fillRect(0, 0, 240, 268);
                final String text = getLocalizedString(1, 12);
                String wrapped = GameEngine.fonts[0].wrapText(text, 200);
                // The picture is chosen by comparing activeTarget with the four actor fields by
                // identity; if it matches none, no picture is drawn above the text.
                if (GameEngine.activeTarget == GameEngine.mainActor) {
                    GameEngine.sprites[0].setPalette(0);
                    GameEngine.sprites[0].drawFrame(GameUtil.graphics, 57, 0, 120, 134, 17);
                }
                else if (GameEngine.activeTarget == GameEngine.secondHero) {
                    final String heroText = getLocalizedString(1, 269);
                    wrapped = GameEngine.fonts[0].wrapText(heroText, 200);
                    // For secondHero, animation 43 plays as blinkTimer counts from 6 down to 0: the
                    // frame is (6 - blinkTimer) * frames / 6, so 12 frames with blinkTimer 3 gives
                    // frame 6. Otherwise the still frame of animation 42 is shown.
                    if (GameEngine.blinkTimer >= 0 && GameEngine.cursor == 0) {
                        GameEngine.sprites[21].drawFrame(GameUtil.graphics, 43, (6 - GameEngine.blinkTimer) * GameEngine.sprites[21].getFrameCount(43) / 6, 120, 134, 17);
                    }
                    else {
                        GameEngine.sprites[21].drawFrame(GameUtil.graphics, 42, 0, 120, 134, 17);
                    }
                }
                else if (GameEngine.activeTarget == GameEngine.car) {
                    GameEngine.sprites[30].drawFrame(GameUtil.graphics, 12, 0, 120, 134, 17);
                }
                else if (GameEngine.activeTarget == GameEngine.roadVehicle) {
                    GameEngine.sprites[31].drawFrame(GameUtil.graphics, 4, 0, 120, 134, 17);
                }
                GameEngine.fonts[0].setLineSpacing(3);
                GameEngine.fonts[0].drawText(GameUtil.graphics, wrapped, 120, 67, 3);
                drawSoftKeys(getLocalizedString(1, 13), getLocalizedString(1, 30));
                // Once the timer is done, the confirmIndex choice resets progress and reloads
                // through state 1, and choice 0 retries the level through restartLevel(true); other
                // choices do nothing.
                if (isTimerDone()) {
                    if (GameEngine.cursor == GameEngine.confirmIndex) {
                        releaseAssets();
                        changeState(1);
                        break;
                    }
                    if (GameEngine.cursor == 0) {
                        restartLevel(true);
                        break;
                    }
                    break;
                }
                break;
            }
            case 24: {
                updateHelp();
                break;
            }
            case 13: {
                drawTextBox();
                break;
            }
            case 15: {
                drawScoreScreen();
                break;
            }
            case 16: {
                updateOptionMenu();
                break;
            }
            case 14: {
                // When advanceCombo reports true the shop opens, with itemsDropped raised to at
                // least 1.
                if (advanceCombo()) {
                    changeState(15);
                    if (itemsDropped <= 0) {
                        itemsDropped = 1;
                    }
                }
                if (!dialogVisible) {
                    GameUtil.graphics.setColor(0);
                    GameUtil.fillRect(0, 0, 240, 268);
                    // A non-negative activeItem draws a 25-pixel top panel and moves the effect
                    // counter down by the same 25 pixels; compactLayout hides the counter.
                    if (GameEngine.activeItem >= 0) {
                        drawPanel(0, 0, 240, 25, bannerLayer, 255);
                    }
                    if (!compactLayout) {
                        GameEngine.sprites[20].drawFrame(GameUtil.graphics, 0, 0, 200, 20 + ((GameEngine.activeItem >= 0) ? 25 : 0), 0);
                        GameEngine.fonts[0].drawNumber(GameUtil.graphics, itemsTaken, 3, 220, 21 + ((GameEngine.activeItem >= 0) ? 25 : 0), 3);
                    }
                    GameEngine.fonts[0].setPalette(0);
                    drawMenuItems(1, GameUtil.screenWidth >> 1, 45, 6);
                    GameEngine.fonts[0].setPalette(0);
                }
                // While dialogVisible is set a dialog replaces the list, and the cursor does not move.
                if (dialogVisible) {
                    drawDialog();
                }
                handleMenuInput(1);
                if (!dialogVisible && GameEngine.blinkTimer <= 0) {
                    // The cursor runs over all entries of lineTables[1], with at most 6 of them
                    // visible at once.
                    moveCursor(GameEngine.lineTables[1].length, Math.min(GameEngine.lineTables[1].length, 6), true);
                    break;
                }
                break;
            }
            case 17: {
                int region = 0;
                // Maps the region code to the value given to Input.update; codes 5, 11 and 18
                // share one value, and codes not listed leave it at 0.
                switch (GameUtil.getRegionCode()) {
                    case 1: {
                        region = 21;
                        break;
                    }
                    case 2: {
                        region = 32;
                        break;
                    }
                    case 3: {
                        region = 23;
                        break;
                    }
                    case 4: {
                        region = 24;
                        break;
                    }
                    case 5:
                    case 11:
                    case 18: {
                        region = 25;
                        break;
                    }
                    case 19: {
                        region = 26;
                        break;
                    }
                }
                // Input.update returns true when entry is finished, and the game then reloads
                // through state 1; the entry UI is painted on every frame, including that last
                // one.
                final boolean finished = Input.update(region);
                Input.paint(GameUtil.graphics);
                if (finished) {
                    changeState(1);
                }
                break;
            }
            case 19: {
                fillRectColor(0, 0, 0, 240, 268);
                GameEngine.fonts[0].setPalette(0);
                final String text = getLocalizedString(1, 293);
                final String wrapped = GameEngine.fonts[0].wrapText(text, 240);
                GameEngine.fonts[0].drawText(GameUtil.graphics, wrapped, 120, 134, 3);
                drawSoftKeys("", getLocalizedString(1, 0));
                if (GameUtil.frameCount % 10 < 5) {
                    GameEngine.fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 322), GameUtil.screenWidth >> 1, 220, 17);
                }
                // On confirm with choice 0, text entry opens with string 22 as its title and
                // saveSlot - 1, and the game moves to state 17.
                if (isTimerDone()) {
                    if (cursor == 0) {
                        Input.open(getLocalizedString(1, 22), saveSlot - 1);
                        changeState(17);
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                renderMenu();
                break;
            }
            case 11: {
                // Digit-sequence game. frameTimer counts frames within the current phase, and the
                // background is offset by selectedIndex on both axes, which phase 4 uses to shake it.
                ++frameTimer;
                GameUtil.graphics.setColor(0);
                GameUtil.fillRect(0, 0, 240, 268);
                GameEngine.backgroundSprite.drawFrame(GameUtil.graphics, 1, 120 + GameEngine.selectedIndex, 156 + GameEngine.selectedIndex, 0);
                final String roundLabel = new StringBuffer().append(getLocalizedString(1, 299)).append(" ").append(GameEngine.roundIndex + 1).toString();
                GameEngine.fonts[0].drawText(GameUtil.graphics, roundLabel, 120, 70, 33);
                // Each digit d from 1 to 9 maps to pad cell d - 1, drawn at x 82 + 40 * (cell % 3)
                // and y 106 + 36 * (cell / 3); digit 5 gives cell 4, which is drawn at (122, 142).
                final byte[] sequence = GameEngine.guiText[GameEngine.pendingValue][GameEngine.roundIndex];
                switch (GameEngine.phase) {
                    case 0: {
                        // The intro message stays for 11 frames; on the frame when frameTimer
                        // passes 10 the phase advances without drawing it.
                        if (frameTimer > 10) {
                            ++GameEngine.phase;
                            frameTimer = 0;
                            break;
                        }
                        drawPanel(0, 104, 240, 60, GameEngine.panelLayers, 255);
                        GameEngine.fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 294), 120, 134, 3);
                        break;
                    }
                    case 1: {
                        // Each digit is shown for 15 frames: frameTimer / 15 picks the digit, so
                        // frameTimer 37 shows digit index 2. A 4-digit sequence ends after 60
                        // frames and starts the 10000 ms input timer.
                        if (frameTimer >= sequence.length * 15) {
                            ++GameEngine.phase;
                            GameEngine.timeLeft = 10000;
                            frameTimer = 0;
                            break;
                        }
                        final int digitIndex = frameTimer / 15;
                        final int cell = sequence[digitIndex] - 1;
                        GameEngine.sprites[17].drawFrame(GameUtil.graphics, 9, 82 + cell % 3 * 40, 106 + (cell / 3) * 36, 0);
                        GameEngine.fonts[0].drawText(GameUtil.graphics, new StringBuffer().append("").append(sequence[digitIndex]).toString(), 82 + cell % 3 * 40, 106 + (cell / 3) * 36, 3);
                        break;
                    }
                    case 2: {
                        // This prompt is still drawn on the frame when the phase advances, so it
                        // shows for 22 frames.
                        if (frameTimer > 20) {
                            ++GameEngine.phase;
                            frameTimer = 0;
                        }
                        drawPanel(0, 104, 240, 60, GameEngine.panelLayers, 255);
                        GameEngine.fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 295), 120, 134, 3);
                        break;
                    }
                    case 3: {
                        GameEngine.fonts[0].setPalette(0);
                        // The time is shown as seconds and tenths: 7350 ms shows as "7.3". It is
                        // then reduced by the frame time and kept at 0 or more.
                        GameEngine.fonts[0].drawText(GameUtil.graphics, new StringBuffer().append("").append(GameEngine.timeLeft / 1000).append(".").append(GameEngine.timeLeft / 100 % 10).toString(), 120, 88, 33);
                        if ((GameEngine.timeLeft -= GameUtil.frameDelta) < 0) {
                            GameEngine.timeLeft = 0;
                        }
                        if (GameEngine.sequenceStep < sequence.length) {
                            byte expectedKey = -1;
                            byte digit;
                            // Key code of the on-screen button that shows the expected digit
                            switch (digit = sequence[GameEngine.sequenceStep]) {
                                case 3:
                                case 7:
                                case 9:
                                case 0:
                                case 1: {
                                    expectedKey = (byte) (digit + 6);
                                    break;
                                }
                                case 8: {
                                    expectedKey = 2;
                                    break;
                                }
                                case 6: {
                                    expectedKey = 4;
                                    break;
                                }
                                case 4: {
                                    expectedKey = 3;
                                    break;
                                }
                                case 5: {
                                    expectedKey = 5;
                                    break;
                                }
                                case 2: {
                                    expectedKey = 1;
                                    break;
                                }
                            }
                            // Nine 38 by 35 rectangles in rows at y 89, 126 and 165 that do not
                            // overlap; a tap outside them leaves pressedKey at 0. Digit 5 expects
                            // key 5, whose rectangle at (103, 126) contains cell 4 at (122, 142),
                            // and digit 1 expects key 7 at (62, 89), which contains cell 0 at (82,
                            // 106).
                            GameEngine.pressedKey = 0;
                            if (isPointInRect(GameEngine.releaseX, GameEngine.releaseY, 62, 89, 38, 35)) {
                                GameEngine.pressedKey = 7;
                            }
                            if (isPointInRect(GameEngine.releaseX, GameEngine.releaseY, 103, 89, 38, 35)) {
                                GameEngine.pressedKey = 1;
                            }
                            if (isPointInRect(GameEngine.releaseX, GameEngine.releaseY, 145, 89, 38, 35)) {
                                GameEngine.pressedKey = 9;
                            }
                            if (isPointInRect(GameEngine.releaseX, GameEngine.releaseY, 62, 126, 38, 35)) {
                                GameEngine.pressedKey = 3;
                            }
                            if (isPointInRect(GameEngine.releaseX, GameEngine.releaseY, 103, 126, 38, 35)) {
                                GameEngine.pressedKey = 5;
                            }
                            if (isPointInRect(GameEngine.releaseX, GameEngine.releaseY, 144, 126, 38, 35)) {
                                GameEngine.pressedKey = 4;
                            }
                            if (isPointInRect(GameEngine.releaseX, GameEngine.releaseY, 62, 165, 38, 35)) {
                                GameEngine.pressedKey = 13;
                            }
                            if (isPointInRect(GameEngine.releaseX, GameEngine.releaseY, 103, 165, 38, 35)) {
                                GameEngine.pressedKey = 2;
                            }
                            if (isPointInRect(GameEngine.releaseX, GameEngine.releaseY, 144, 165, 38, 35)) {
                                GameEngine.pressedKey = 15;
                            }
                            // A correct tap moves to the next digit and restarts frameTimer and
                            // GameUtil.frameCount; any other tap inside a rectangle sets
                            // sequenceStep to -1, and a tap outside them changes nothing.
                            if (GameEngine.pressedKey == expectedKey) {
                                frameTimer = 0;
                                ++GameEngine.sequenceStep;
                                GameUtil.frameCount = 0;
                            }
                            else if (GameEngine.pressedKey != 0) {
                                GameEngine.sequenceStep = -1;
                            }
                        }
                        // After the last digit, and once its 8-frame highlight is over, phase goes
                        // up by two to success phase 5, skipping failure phase 4.
                        if (GameEngine.sequenceStep == sequence.length && frameTimer > 8) {
                            GameEngine.sequenceStep = 0;
                            ++GameEngine.phase;
                            ++GameEngine.phase;
                            frameTimer = 0;
                            break;
                        }
                        // For 8 frames after a correct tap the digit just entered stays
                        // highlighted in its cell.
                        if (GameEngine.sequenceStep > 0 && frameTimer <= 8) {
                            final int digitIndex = GameEngine.sequenceStep - 1;
                            final int cell = sequence[digitIndex] - 1;
                            GameEngine.sprites[17].drawFrame(GameUtil.graphics, 9, 82 + cell % 3 * 40, 106 + (cell / 3) * 36, 0);
                            GameEngine.fonts[0].drawText(GameUtil.graphics, new StringBuffer().append("").append(sequence[digitIndex]).toString(), 82 + cell % 3 * 40, 106 + (cell / 3) * 36, 3);
                            break;
                        }
                        // A wrong tap or running out of time leads to failure phase 4, with the
                        // sequence index reset.
                        if (GameEngine.sequenceStep == -1 || GameEngine.timeLeft <= 0) {
                            GameEngine.sequenceStep = 0;
                            frameTimer = 0;
                            ++GameEngine.phase;
                        }
                        break;
                    }
                    case 4: {
                        // For the first 5 frames selectedIndex swings between 1 and -1 to shake the
                        // background; after that it is 0 and the failure message is shown.
                        if (frameTimer < 5) {
                            GameEngine.selectedIndex = ((frameTimer % 2 == 0) ? 1 : -1);
                        }
                        else {
                            GameEngine.selectedIndex = 0;
                            drawPanel(0, 104, 240, 60, GameEngine.panelLayers, 255);
                            GameEngine.fonts[0].setPalette(0);
                            GameEngine.fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 296), 120, 134, 3);
                        }
                        // After 50 frames a life is lost. If lives falls below 0 (for example from
                        // 0 to -1), roundIndex goes back to 0, lives to 3 and phase up by two to
                        // game-over phase 6; otherwise the same round is replayed from phase 0.
                        if (frameTimer > 50) {
                            frameTimer = 0;
                            if (--GameEngine.guessLives < 0) {
                                GameEngine.roundIndex = 0;
                                ++GameEngine.phase;
                                GameEngine.guessLives = 3;
                                ++GameEngine.phase;
                                break;
                            }
                            GameEngine.phase = 0;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        drawPanel(0, 104, 240, 60, GameEngine.panelLayers, 255);
                        GameEngine.fonts[0].setPalette(0);
                        GameEngine.fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 297), 120, 134, 3);
                        // The size passed to updateFireworks depends on whether roundIndex has
                        // reached the length of the current sequence.
                        if (GameEngine.roundIndex >= sequence.length) {
                            updateFireworks(3, GameUtil.randomRange(10, 30));
                        }
                        else {
                            updateFireworks(1, GameUtil.randomRange(10, 30) >> 1);
                        }
                        // After 50 frames roundIndex goes up; play goes on from phase 0 while it
                        // stays below the length of the current round's sequence, and otherwise
                        // the game moves to state 8.
                        if (frameTimer > 50) {
                            frameTimer = 0;
                            if (++GameEngine.roundIndex < sequence.length) {
                                GameEngine.phase = 0;
                                break;
                            }
                            changeState(8);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        drawPanel(0, 104, 240, 60, GameEngine.panelLayers, 255);
                        GameEngine.fonts[0].setPalette(0);
                        final String wrapped = GameEngine.fonts[0].wrapText(getLocalizedString(1, 303), 220);
                        GameEngine.fonts[0].drawText(GameUtil.graphics, wrapped, 120, 134, 3);
                        if (frameTimer % 15 > 7) {
                            GameEngine.fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 322), GameUtil.screenWidth >> 1, 230, 17);
                        }
                        // Key 5 restarts from phase 0 with the round and lives that phase 4
                        // already reset.
                        if (GameUtil.isKeyPressed(5)) {
                            GameEngine.phase = 0;
                            break;
                        }
                        break;
                    }
                }
                GameEngine.fonts[0].setPalette(0);
                GameEngine.fonts[0].drawText(GameUtil.graphics, new StringBuffer().append(getLocalizedString(1, 298)).append(guessLives).toString(), 160, 25 + 5, 40);
                GameUtil.graphics.setColor(16777215);
                // The bottom button shows frame 41 while the pointer is over it; otherwise frame
                // 25 blinks during a confirm countdown. buttonWidth is set to 30 only after this
                // test.
                if (isPointInRect(GameEngine.pointerX, GameEngine.pointerY, 0, GameEngine.bottomButtonY, GameEngine.buttonWidth, 30)) {
                    GameEngine.hudSprite.drawFrame(GameUtil.graphics, 41, 0, GameEngine.bottomButtonY, 0);
                }
                else if (GameEngine.blinkTimer <= 0 || GameUtil.frameCount % 2 == 0) {
                    GameEngine.hudSprite.drawFrame(GameUtil.graphics, 25, 0, GameEngine.bottomButtonY, 0);
                }
                GameEngine.buttonWidth = 30;
                // Key 18 starts the 6-frame countdown; state 14 opens on any frame where
                // blinkTimer is exactly 0 and key 18 is not pressed.
                if (GameUtil.isKeyPressed(18)) {
                    if (GameEngine.blinkTimer <= 0) {
                        GameEngine.blinkTimer = 6;
                    }
                }
                else if (GameEngine.blinkTimer == 0) {
                    changeState(14);
                }
                if (GameEngine.blinkTimer > 0) {
                    --GameEngine.blinkTimer;
                    break;
                }
                break;
            }
            case 18: {
                GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                // The title banner is loaded once, and its frames 0 and 1 are drawn centred on
                // every frame.
                if (GameEngine.titleBanner == null) {
                    loadTitle();
                }
                GameEngine.titleBanner.drawFrame(GameUtil.graphics, 0, 120, 134, 0);
                GameEngine.titleBanner.drawFrame(GameUtil.graphics, 1, 120, 134, 0);
                GameEngine.fonts[0].setPalette(0);
                // The prompt shows while frameCount % 15 is 8 to 14, which is 7 of every 15
                // frames.
                if (GameUtil.frameCount % 15 > 7) {
                    GameEngine.fonts[0].drawText(GameUtil.graphics, getLocalizedString(1, 322), GameUtil.screenWidth >> 1, 230, 17);
                }
                // Key 5 restarts the banner animation, caches its images with a first argument of
                // 1 and opens menu state 2.
                if (GameUtil.isKeyDown(5)) {
                    GameEngine.titleBanner.freeImages(0, -1);
                    GameEngine.titleBanner.cacheImages(1, 0, -1, -1);
                    changeState(2);
                }
                // The fade-in transition starts only on frame 1 of this state.
                if (GameUtil.frameCount != 1) {
                    break;
                }
                playSound(0, 0, 1, 100, 0);
                break;
            }
        }
        // The pointer overlay runs for every state above 0 except loading states 1 and 9, and only
        // once hudSprite has been loaded in state 0; handleInput runs for every state above 0.
        if (GameUtil.state > 0) {
            if (GameUtil.state != 1 && GameUtil.state != 9 && GameEngine.hudSprite != null) {
                // A pointer position other than the (-1000, -1000) pair turns on the cursor frame
                // at that position; positive dragX and dragY then take its place.
                final boolean hasPointer = (GameEngine.pointerX == -1000 && GameEngine.pointerY == -1000) ? false : true;
                if (hasPointer) {
                    this.pointerShown = true;
                    overlayX = GameEngine.pointerX;
                    overlayY = GameEngine.pointerY;
                }
                if (dragX > 0 && dragY > 0) {
                    overlayX = GameEngine.dragX;
                    overlayY = GameEngine.dragY;
                }
                if (this.pointerShown) {
                    GameEngine.hudSprite.drawFrame(GameUtil.graphics, 0, 0, overlayX, overlayY, 0, 0, 0);
                }
                // Plays animation 0 at the stored position one frame per animFrame, and turns
                // releaseAnimPending off and animFrame back to 0 once the last frame has been drawn.
                if (this.releaseAnimPending && animFrame <= GameEngine.hudSprite.getFrameCount(0) - 1) {
                    this.pointerShown = false;
                    GameEngine.hudSprite.drawFrame(GameUtil.graphics, 0, GameEngine.animFrame % GameEngine.hudSprite.getFrameCount(0), GameEngine.overlayX, GameEngine.overlayY, 0, 0, 0);
                    if (GameEngine.animFrame == GameEngine.hudSprite.getFrameCount(0) - 1) {
                        this.releaseAnimPending = false;
                        GameEngine.animFrame = 0;
                    }
                }
                // A position on the right or bottom edge (x at least 239 or y at least 267) is
                // sent to pointerReleased, and the stored position is cleared to -1000.
                if (overlayX >= 239 || overlayY >= 267) {
                    this.pointerReleased(overlayX, overlayY);
                    GameEngine.overlayX = -1000;
                    GameEngine.overlayY = -1000;
                }
            }
            handleInput();
        }
        // The tap position is cleared on every frame so a tap counts only once, for example for
        // one keypad press in state 11; Actor.update runs in every state, including 0.
        GameEngine.releaseY = -1000;
        GameEngine.releaseX = -1000;
        Actor.update();
    }
/**
 * Runs a story text screen and a paged level-selection menu. It also tracks key taps and a key
 * combo, handles touch input, and supplies colour-fill, geometry and string-lookup helpers. All
 * screen state is held in static fields that both screens read and write: cursor, currentIndex,
 * currentIndex2, blinkTimer and confirmIndex. Both screens end the same way once a choice is
 * confirmed: they set the chosen level fields, call resetState and then call changeState(9). The
 * pointer callbacks only record coordinates, using -1000 to mean no active touch, and leave
 * drawing code to react to those fields on later frames.
 */
   public static short shortTables[][][];
   public static int intTables[][];
   private static byte byteTables[][][];
   private static int viewWidth;
   public static int auxValue;
   private static int intList[];
   private static boolean stateFlag;
   public static int counterValue;
   private static boolean optionFlag;
   private static int itemList[];
   private static boolean pendingFlag;
   public static int extraValue;
   private static int textReveal;
   private static int tapCount;
   private static int tapTimer;
   private static int lastTapKey;
   /**
    * Y where the current drag began; a drag only moves a highlight once it has travelled more
    * than 5 or 7 pixels from here.
    */
   private static int dragStartY;

   /**
    * Each call redraws the current step's text and reveals two more characters of it. It places
    * every actor relative to the camera, and moves to the next step when key 5 is held after the
    * text has been shown.
    */
   private static void drawTextBox() {
      graphics.setColor(0);
      GameUtil.fillRect(0, 0, 240, 268);
      TileMap.drawLayer(graphics, 0, 0, 3);
      drawPanel(0, 0, 240, 206, panelLayers, 119);
      int track;
      // The step's entity is unlocked only once, the first time a step is seen: a negative spawn
      // value marks it locked, and lastIndex is set to currentIndex further down. Unlocking sets
      // textReveal to 0 so the new text types out from the start.
      if ((track = findTrackIndex(stepCounts[currentIndex])) >= 0 && entitySpawnData[track] < 0 && lastIndex != currentIndex) {
         beginLayerScript(track);
         textReveal = 0;
      }
      fonts[0].setLineSpacing(6);
      String text = getLocalizedString(1, 58 + currentIndex);
      String wrapped = fonts[0].wrapText(text, 180);
      short[] layout = Sprite.textInfo;
      fonts[0].setPalette(0);
      // Shift binds looser than subtraction, so this is (221 - lines * lineStep) >> 1. For
      // example, with 3 lines and a combined height of 20, scrollY is (221 - 60) >> 1 = 80.
      scrollY = 221 - layout[0] * (fonts[0].getLineHeight() + fonts[0].getLineSpacing()) >> 1;

      // textReveal is capped at the text length so substring stays in range. The value 255 set
      // below therefore shows a whole page at once.
      if (textReveal > wrapped.length()) {
         textReveal = wrapped.length();
      }

      String visible = wrapped.substring(0, textReveal);
      textReveal += 2;
      fonts[0].drawText(graphics, visible, 30, scrollY, 20);
      advanceTracks();

      for (int i = 0; i < actorCount; i++) {
         GameObject actor = actors[i];
         // World coordinates are turned into pixels and offset by the camera. The y position also
         // subtracts the actor's elevation and lifts the actor a further 30 pixels.
         int x = GameUtil.toPixel(actors[i].posX) - cameraX;
         int y = GameUtil.toPixel(actors[i].posY - actors[i].height) - cameraY - 30;
         actor.screenX = x;
         actor.screenY = y;
         actors[i].renderOverlay();
      }

      if (track < 0 || (entityStates[track] & 4) != 0) {
         lastIndex = currentIndex;

         if (visible.length() == wrapped.length()) {
            // frame % 18 is 10 to 17 for eight of every eighteen frames, which makes the prompt
            // blink.
            if (frameCount % 18 > 9) {
               fonts[0].drawText(graphics, getLocalizedString(1, 320), GameUtil.screenWidth >> 1,
                  GameUtil.screenHeight - 50, 17);
            }

            if (isKeyPressed(5)) {
               // Stepping past the last entry sets cursor to confirmIndex, which the check at the
               // end of the method takes as the signal to leave this screen.
               if (++currentIndex >= stepCounts.length) {
                  cursor = confirmIndex;
               }

               textReveal = 255;
            }
         }
      }

      drawSoftKeys(getLocalizedString(1, 5), "");
      fonts[0].endText();

      // The screen ends on a timer or after the last step, but only while cursor equals
      // confirmIndex. It clears chapterNumber and currentIndex2 before going to state 9.
      if ((isTimerDone() || currentIndex >= stepCounts.length) && cursor == confirmIndex) {
         chapterNumber = 0;
         currentIndex2 = levelIndex = 0;
         resetState();
         changeState(9);
      }
   }

   /**
    * A press and a release of the same key each add one to tapCount and set tapTimer to 1. Any
    * other key resets the count to 0. tapTimer is reduced by frameDelta on every call, and once it
    * reaches 0 or less the count is cleared.
    */
   public static void updateKeyRepeat() {
      int key;
      if ((key = GameUtil.pressedKey()) != -1) {
         // A press of a different key while a count is running only resets the count; that new key
         // is not counted as a first tap.
         if (key != lastTapKey && tapCount != 0) {
            tapCount = 0;
            lastTapKey = -1;
         } else {
            tapCount++;
            tapTimer = 1;
            lastTapKey = key;
         }
      }

      if ((key = GameUtil.releasedKey()) != -1) {
         if (key == lastTapKey) {
            tapCount++;
            tapTimer = 1;
            lastTapKey = key;
         } else {
            tapCount = 0;
            lastTapKey = -1;
         }
      }

      if ((tapTimer -= GameUtil.frameDelta) <= 0) {
         tapCount = 0;
         lastTapKey = -1;
      }
   }

   public static void decrementTapTimer() {
      tapTimer -= GameUtil.frameDelta;
   }

   public static boolean isKeyDoubleTapped(int i) {
      // Because a press and its release each count, one complete press and release of key i
      // already brings tapCount to 2.
      if (tapCount >= 2 && lastTapKey == i) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Steps through comboKeys one entry per matching call. A call matches when the expected key is
    * held and state is 2 or 14; any other key press restarts the sequence. For a four-key combo,
    * the fourth match returns true once and sets the index back to 0 so the combo can be entered
    * again.
    */
   private static boolean advanceCombo() {
      if (isKeyPressed(comboKeys[comboIndex]) && (GameUtil.state == 2 || GameUtil.state == 14)) {
         if (++comboIndex == comboKeys.length) {
            comboIndex = 0;
            return true;
         }
      } else if (GameUtil.pressedKey() != -1) {
         comboIndex = 0;
      }

      return false;
   }

   private static void updateOptionMenu() {
      if (blinkTimer > 0) {
         blinkTimer--;
      }

      int optionCount;

      // God mode lists 13 entries. Otherwise the count is one more than a value read from guiText:
      // slot 7 in hard mode at difficulty 1, and slot 6 in every other case.
      if (godMode) {
         optionCount = 13;
      } else if (hardMode && difficulty == 1) {
         optionCount = GameUtil.readByte(saveData, 7) + 1;
      } else {
         optionCount = GameUtil.readByte(saveData, 6) + 1;
      }

      titleBanner.drawFrame(graphics, 0, 120, 134, 0);
      titleBanner.drawFrame(graphics, 1, 120, 134, 0);

      // At most three rows from scroll onward are drawn, 40 pixels apart. For example, with scroll
      // at 2, row i = 1 shows entry 3 at y 165 and is numbered "4.".
      for (int i = 0; i < 3 && i + scroll < optionCount; i++) {
         hudSprite.drawFrame(graphics, 5, optionX, 127 + i * 40 - 20, 0);

         if (selectedIndex == i + scroll) {
            if (itemPressed) {
               hudSprite.drawFrame(graphics, 6, optionX, 128 + i * 40 - 20, 0);
            } else {
               hudSprite.drawFrame(graphics, 4, optionX, 127 + i * 40 - 20, 0);
            }
         }

         String label;

         if (godMode) {
            label = getLocalizedString(1, 270 + menuIndexOf(i + scroll));

            // Level rows with two values get a "-column" suffix, so entries that share a level can
            // be told apart.
            if (levelTable[menuIndexOf(i + scroll)].length == 2) {
               label = new StringBuffer().append(label).append("-").append(menuColumnOf(i + scroll)).toString();
            }
         } else {
            label = getLocalizedString(1, i + 270 + scroll);
         }

         fonts[0].setPalette(0);
         fonts[0].setLineSpacing(-2);

         // the selected entry blinks while the selection timer runs
         if (cursor == confirmIndex || selectedIndex != i + scroll || blinkTimer <= 0 || frameCount % 2 == 0) {
            String capitalized = new StringBuffer().append(label.substring(0, 1).toUpperCase()).append(label.substring(1)).toString();
            String wrapped = fonts[0].wrapText(capitalized, 112);
            fonts[0].drawText(graphics, wrapped, 75, i * 40 + 125, 6);

            if (godMode) {
               fonts[0].drawText(graphics, new StringBuffer().append(menuIndexOf(i + scroll) + 1).append(".").toString(), 65,
                  i * 40 + 125, 3);
            } else {
               fonts[0].drawText(graphics, new StringBuffer().append(i + scroll + 1).append(".").toString(), 65, i * 40 + 125, 3);
            }
         }

         fonts[0].endText();
      }

      drawSoftKeys(getLocalizedString(1, 1), getLocalizedString(1, 0));

      // The up arrow appears only when scroll is above 0. The down arrow appears only while more
      // than three entries lie from scroll onward.
      if (scroll > 0) {
         hudSprite.drawFrame(graphics, 0, pageBtnX, pageUpY, 0, 0, 0);

         if (scrollUpPressed) {
            hudSprite.drawFrame(graphics, 1, pageBtnX, pageUpY + 1, 0, 0, 0);
         }
      }

      if (scroll < optionCount - 3) {
         hudSprite.drawFrame(graphics, 2, pageBtnX, pageDownY, 0, 0, 0);

         if (scrollDownPressed) {
            hudSprite.drawFrame(graphics, 3, pageBtnX, pageDownY + 1, 0, 0, 0);
         }
      }

      // Key 19 marks "back" and key 5 marks "select". The six-frame blink is restarted only if it
      // has run out, so holding a key does not stretch it.
      if (isKeyPressed(19)) {
         cursor = confirmIndex;

         if (blinkTimer <= 0) {
            blinkTimer = 6;
         }
      } else if (isKeyPressed(5)) {
         cursor = 0;

         if (blinkTimer <= 0) {
            blinkTimer = 6;
         }
      } else if (blinkTimer == 0) {
         if (cursor == confirmIndex) {
            changeState(defaultState);
         } else {
            if (godMode) {
               // God mode maps the menu position through menuValueAt. Otherwise the level is the
               // first value of the levelTable row at selectedIndex.
               setLevel(menuValueAt(selectedIndex));
               chapterNumber = currentIndex2;
            } else {
               setLevel(levelTable[selectedIndex][0]);
               chapterNumber = currentIndex2;
            }

            entryIndex = menuRowOf(currentIndex2);
            resetState();
            changeState(9);
         }
      } else if (blinkTimer <= 0) {
         moveCursor(optionCount, 3, false);
      }
   }

   public static int cellWidthAt(int i) {
      return cellAt(i)[0];
   }

   public static int cellHeightAt(int i) {
      return cellAt(i)[1];
   }

   public static int cellDepthAt(int i) {
      return cellAt(i)[2];
   }

   // drops every pair whose second value is 0 and shrinks the count in slot 0
   private static void removeReleasedKeys() {
      // textInfo[0] holds a pair count n, with the pairs stored at indices 1 to 2n. The loop
      // starts at the last pair, 2n - 1, and works backwards, so moving later pairs down never
      // skips a pair that has not been checked yet. For n = 3 it starts at index 5.
      for (int i = 1 + (Sprite.textInfo[0] - 1 << 1); i > 0; i -= 2) {
         if (Sprite.textInfo[i + 1] == 0) {
            for (int k = i; k <= 1 + (Sprite.textInfo[0] - 1 << 1); k += 2) {
               // Each pair is copied from two slots further up, so the array needs two spare slots
               // after the last pair.
               Sprite.textInfo[k] = Sprite.textInfo[k + 2];
               Sprite.textInfo[k + 1] = Sprite.textInfo[k + 3];
            }

            Sprite.textInfo[0]--;
         }
      }
   }

   public static boolean isFinalState() {
      if (currentIndex2 == 5) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Set 2 reads index + 330 while that is below stringCount, and otherwise falls back to the
    * plain index; any other set uses the plain index. A null entry becomes "". For example, set 2
    * with index 5 reads entry 335.
    */
   private static String getLocalizedString(int set, int index) {
      if (set == 2) {
         if (index + 330 >= GameUtil.stringCount) {
            if (GameUtil.lookupString(index) == null) {
               return "";
            }
            return GameUtil.lookupString(index);
         }
         if (GameUtil.lookupString(index + 330) == null) {
            return "";
         }
         return GameUtil.lookupString(index + 330);
      }
      if (GameUtil.lookupString(index) == null) {
         return "";
      }
      return GameUtil.lookupString(index);
   }

   public static void fillCircle(int color, int x, int y, int diameter) {
      // Colours whose alpha byte is neither 0 nor 0xff are passed through as they are. Fully
      // opaque colours and colours with zero alpha are forced to opaque. The circle is centred on
      // (x, y).
      if ((color & 0xff000000) != 0xff000000 && (color & 0xff000000) != 0) {
         graphics.setColor(color);
         graphics.fillArc(x - (diameter >> 1), y - (diameter >> 1), diameter, diameter, 0, 360);
      } else {
         graphics.setColor(color | 0xff000000);
         graphics.fillArc(x - (diameter >> 1), y - (diameter >> 1), diameter, diameter, 0, 360);
      }
   }

   public static void fillRectColor(int color, int x, int y, int width, int height) {
      if ((color & 0xff000000) == 0xff000000 || (color & 0xff000000) == 0) {
         color |= 0xff000000;
      }

      graphics.setColor(color);
      GameUtil.fillRect(x, y, width, height);
   }

   private static void fillPatternRect(int color, int x, int y, int width, int height) {
      if (width <= 0 || height <= 0) {
         return;
      }

      // Part-transparent colours are drawn from an ARGB pixel buffer through drawRGB, and all
      // other colours are drawn as an opaque fill.
      if ((color & 0xff000000) != 0xff000000 && (color & 0xff000000) != 0) {
         if ((color & 0xff000000) != 0) {
            int buffer[] = new int[width * height];

            buffer[0] = color;
            int filled = 1;

            // fill the buffer by doubling the already copied part
            while (filled < buffer.length) {
               int step = filled;
               if (filled + step > buffer.length) {
                  step = buffer.length - filled;
               }

               System.arraycopy(buffer, 0, buffer, filled, step);
               filled += step;
            }

            GameUtil.drawRGB(graphics, buffer, 0, width, x, y, width, height, true);
         }
      } else {
         graphics.setColor(color | 0xff000000);
         GameUtil.fillRect(x, y, width, height);
      }
   }

   /**
    * Each array holds {x1, y1, x2, y2}. Per axis, if one span lies inside the other, the result is
    * the middle of the inner span; otherwise it is the middle of the overlap. For example, x spans
    * 0..10 and 6..20 give (10 + 6) >> 1 = 8.
    */
   public static int[] intersectionCenter(int[] rectA, int rectB[]) {
      int[] center = new int[2];

      if (rectA[0] >= rectB[0] && rectA[2] <= rectB[2]) {
         center[0] = rectA[0] + rectA[2] >> 1;
      } else if (rectB[0] >= rectA[0] && rectB[2] <= rectA[2]) {
         center[0] = rectB[0] + rectB[2] >> 1;
      } else if (rectA[0] + rectA[2] < rectB[0] + rectB[2]) {
         center[0] = rectA[2] + rectB[0] >> 1;
      } else {
         center[0] = rectB[2] + rectA[0] >> 1;
      }

      if (rectA[1] >= rectB[1] && rectA[3] <= rectB[3]) {
         center[1] = rectA[1] + rectA[3] >> 1;
      } else if (rectB[1] >= rectA[1] && rectB[3] <= rectA[3]) {
         center[1] = rectB[1] + rectB[3] >> 1;
      } else if (rectA[1] + rectA[3] < rectB[1] + rectB[3]) {
         center[1] = rectA[3] + rectB[1] >> 1;
      } else {
         center[1] = rectB[3] + rectA[1] >> 1;
      }

      return center;
   }

   public static int clamp(int inputNumber, int rangeFirstNumber, int rangeSecondNumber) {
      int max;
      int min;
      // The value is raised to the first bound and then lowered to the second, so clamp(15, 0, 10)
      // gives 10. If the first bound is larger than the second, the second bound wins.
      return min = Math.min(max = Math.max(inputNumber, rangeFirstNumber), rangeSecondNumber);
   }

   /**
    * Tiles are 20 pixels square. Columns are limited by cellsPerRow and rows by viewWidth. With
    * cellsPerRow 12, the point (45, 30) is column 2, row 1, which is tile 14.
    */
   public static int tileIndexAt(int screenX, int screenY) {
      if (screenX >= 0 && screenY >= 0) {
         int col = screenX / 20;
         int row = screenY / 20;
         if (col < cellsPerRow && row < viewWidth) {
            return row * cellsPerRow + col;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   public static int getLookupValue(int a, int b) {
      if (b == 1 && (a >= 80 || a < 0)) {
         return 0;
      }

      if (b == 0 && a == 85) {
         return 8;
      } else {
         // The table holds two shorts for each a, so a = 3 with b = 1 reads slot 7.
         return lookupTable[(a << 1) + b];
      }
   }

   /**
    * First removes every match, recording where each one was taken out, with -1 marking the end.
    * Then it inserts the replacement at each recorded place, moving later places forward by the
    * replacement length times the number already inserted. For example, "a-b-c" with "-" and "+"
    * records 1 and 2 and gives "a+b+c". With no match the original string is returned.
    */
   private static String replaceAll(String targetString, String findString, String replaceString) {
      StringBuffer buffer = new StringBuffer(targetString);
      int replaceLength = findString.length();
      int index[] = new int[15];
      int replaceCount = 0;

      while ((index[replaceCount++] = buffer.toString().indexOf(findString)) != -1) {
         for (int i = 0; i < replaceLength; i++) {
            buffer.deleteCharAt(index[replaceCount - 1]);
         }
      }

      int slot = 0;

      while (index[slot] != -1) {
         buffer.insert(index[slot++], replaceString);

         if (index[slot] != -1) {
            index[slot] += replaceString.length() * slot;
         }
      }

      if (index[0] != -1) {
         return buffer.toString();
      } else {
         return targetString;
      }
   }

   public final void handleBackKey() {

        // drop any pending pointer state
        pointerReleased(-1000, -1000);

        // Key 8 returns to the menu from screen 13 and goes to state 14 from any other screen. Key
        // 23 moves selectedIndex to confirmIndex, but only once the blink has run out.
        if (GameUtil.state == 8) {
            if (playMode == 13) {
                endStage();
            } else {
                changeState(14);
            }
        } else if (GameUtil.state == 23 && blinkTimer <= 0) {
            selectedIndex = confirmIndex;
        }

        if (dialogVisible && blinkTimer <= 0) {
            cursor = confirmIndex;
        } else if (GameUtil.state == 17) {
            // Key 17 releases input capture here, while handleMenuKey turns it back on for the
            // same key. The superclass handler always runs afterwards.
            Input.setCapture(false);
        }

        super.handleBackKey();
   }

    public final void handleMenuKey() {

        if (GameUtil.state == 17) {
            Input.setCapture(true);
        }

        super.handleMenuKey();
    }

    private static boolean isPointInRect(int px, int py, int rx, int ry, int rw, int rh) {
      int bottomEdge = ry + rh;
      int rightEdge = rx + rw;
      int topEdge = ry;
      int leftEdge = rx;
      int pointY = py;
      // The comparisons are strict, so a point on the border counts as outside. A rectangle at
      // (10, 20) of size 30 by 40 accepts x from 11 to 39 and y from 21 to 59.
      if (px > leftEdge && pointY > topEdge && px < rightEdge && pointY < bottomEdge) {
         return true;
      } else {
         return false;
      }
   }

   protected final void pointerPressed(int x, int y) {

      //save pointer
      pointerX = x;
      pointerY = y;

      // Input is told about the touch only when Flags.enabled is set.
      if(Flags.enabled)
          Input.pressAt(x, y);

      //set pointer active state
      pointerShown = true;
      //init pointer delta
      overlayX = pointerX;
      overlayY = pointerY;

      // The last hit is cleared, so a hit is only ever set by a release.
      releaseY = -1000;
      releaseX = -1000;

      dragStartY = y;
      dragActive = 0;

   }

   protected final void pointerDragged(int x, int y) {

      if(Flags.enabled)
          Input.dragAt(x, y);

      //save pointer
      dragX = x;
      dragY = y;

   }

   protected final void pointerReleased(int x, int y) {

      if(Flags.enabled)
          Input.releaseAt(x, y);

      // -1000 marks "no active touch" for the press and drag fields. The release point becomes the
      // new hit, and the pressed highlights are cleared.
      pointerX = -1000;
      pointerY = -1000;
      dragX = -1000;
      dragY = -1000;

      releaseX = x;
      releaseY = y;

      releaseAnimPending = true;
      animFrame = 0;

      dragActive = 0;

      overlayX = x;
      overlayY = y;

      // clear the pressed highlights
      scrollDownPressed = false;
      scrollUpPressed = false;
      itemPressed = false;

   }

/*
 * Turns touch input into the keypad codes the rest of the game already handles, so one key path
 * serves touch and keys alike. handleInput reads the press, drag and release points kept in static
 * fields. It picks the rectangles to test from GameUtil.state and the layout fields, then either
 * calls keyPressed with a keypad code or changes menu selection and scroll state directly. During
 * play it lays out eight direction zones around the controlled character, a marker, or the
 * vehicle, and tests objects the character could use or reach. toScreenRect maps fixed-point
 * object bounds into the same screen space as the touch points.
 */
/**
 * All state is static, so the touch points, layout values and selection persist across frames and
 * are shared with the code that draws the menus and moves the characters.
 */
    /**
     * When 1, the level list length comes from save slot 7 instead of slot 6.
     */
    public static int gameMode = 0;
    private static String languagePath = "/EN";
    private static int[] valueTable;
    private static Image[] images;
    /**
     * When true, the action button at the lower right sends no key, and the left soft-key stays at
     * the bottom even while a marker is shown.
     */
    private static boolean actionLocked;
    public static GameObject followTarget;
    /**
     * Latest press point; -1000 in pressX is read as no press this frame.
     */
    private static int pressX;
    private static int pressY;
    private static int menuRight = cursorXPos + 124;
    private static int secondOptionY = spriteBaseY + lineSpacing;
    /**
     * Top of the left soft-key's touch rectangle on screen 8; 55 when a marker is shown, otherwise
     * 246.
     */
    private static int leftSoftKeyY = 246;
    /**
     * Counts frames ending with no press; the exit call runs on the frame it reaches exactly 2.
     */
    private static int noTouchFrames;
    /**
     * Height of the anchor object above the ground in pixels, taken from its 8-bit fixed-point
     * height.
     */
    private static int anchorLift;
    /**
     * The HUD sprite (set with hudSprite in state 0); handleTouch plays its animation 1 as the highlight.
     */
    private static Sprite highlightSprite;
    private static int[] objectRect;
    private static GameObject pickedObject;
    private static GameObject nearbyObject;

    // Translates the latest press, drag and release points into key presses
    // for the current screen.
    private void handleTouch() {
        // Dialog buttons are 75 by 25. A release on a button confirms with key 53. A vertical drag
        // of more than 5 pixels onto the other button only moves the highlight. It then leaves
        // this block, so the soft-keys are not tested on that frame, but the per-screen switch
        // still runs.
        softKeys: {
            if (dialogVisible) {
                // Both release tests can pass on one frame only if the buttons overlap, and then
                // the second button's choice wins because it is set last.
                if (isPointInRect(releaseX, releaseY, leftBtnX, option1Y, 75, 25)) {
                    cursor = 0;
                    keyPressed(53);
                }
                if (isPointInRect(releaseX, releaseY, option2X, bottomBtnY, 75, 25)) {
                    cursor = confirmIndex;
                    keyPressed(53);
                } else if (isPointInRect(dragX, dragY, leftBtnX, option1Y, 75, 25)
                        && Math.abs(dragY - dragStartY) > 5) {
                    if (cursor != 0) {
                        cursor = 0;
                        break softKeys;
                    }
                } else if (isPointInRect(dragX, dragY, option2X, bottomBtnY, 75, 25)
                        && Math.abs(dragY - dragStartY) > 5 && cursor != confirmIndex) {
                    cursor = confirmIndex;
                    break softKeys;
                }
            }
            // The left soft-key sends -6 from a 30-pixel strip at y 238 on every screen except
            // those listed, which either have no left soft-key or place it elsewhere.
            if (GameUtil.state != 3 && GameUtil.state != 28 && GameUtil.state != 25 && GameUtil.state != 8
                    && GameUtil.state != 24 && GameUtil.state != 9 && GameUtil.state != 16 && GameUtil.state != 2
                    && GameUtil.state != 14
                    && isPointInRect(releaseX, releaseY, 0, 238, leftSoftKeyWidth, 30)) {
                keyPressed(-6);
            }
            // The right soft-key is the same strip aligned to the right edge at x 240 -
            // rightSoftKeyWidth, and sends -7.
            if (GameUtil.state != 9 && GameUtil.state != 28 && GameUtil.state != 25 && GameUtil.state != 11
                    && isPointInRect(releaseX, releaseY, 240 - rightSoftKeyWidth, 238, rightSoftKeyWidth, 30)) {
                keyPressed(-7);
            }
            // Screen 8 has its own left soft-key position, which moves between the top and the
            // bottom of the screen.
            if (GameUtil.state == 8 && isPointInRect(releaseX, releaseY, 0, leftSoftKeyY, leftSoftKeyWidth, 30)) {
                keyPressed(-6);
            }
        }
        switch (GameUtil.state) {
            case 2:
                // Screen 2 maps 50-pixel corner squares to keys 48, 49 and 55 on press rather than
                // on release.
                if (isPointInRect(pressX, pressY, 0, 0, 50, 50)) {
                    keyPressed(48);
                }
                if (isPointInRect(pressX, pressY, 190, 0, 50, 50)) {
                    keyPressed(49);
                }
                if (isPointInRect(pressX, pressY, 0, 218, 50, 50)) {
                    keyPressed(55);
                }
                if (!dialogVisible) {
                    // Paging moves both the offset and the selection by three, and the last page
                    // is clamped so three rows stay full. With lineCount 8 and offset 0, one
                    // release gives offset 3; the next, since 3 + 6 is not below 8, gives offset
                    // and selection 5. Paging up from 5 gives 2, then 0.
                    if (isPointInRect(releaseX, releaseY, arrowX, arrowDownY, 47, 26)
                            && scroll < lineCount - 3) {
                        if (scroll + 3 + 3 < lineCount) {
                            scroll += 3;
                            selectedIndex += 3;
                        } else {
                            scroll = lineCount - 3;
                            selectedIndex = lineCount - 3;
                        }
                    }
                    if (isPointInRect(releaseX, releaseY, arrowX, arrowUpY, 47, 26) && scroll > 0) {
                        if (scroll - 3 > 0) {
                            scroll -= 3;
                            selectedIndex -= 3;
                        } else {
                            scroll = 0;
                            selectedIndex = 0;
                        }
                    }
                    // These flags are only set here, on the press, so the scroll buttons can show
                    // as held while the finger is down.
                    if (isPointInRect(pressX, pressY, arrowX, arrowUpY, 47, 26)) {
                        scrollUpPressed = true;
                    }
                    if (isPointInRect(pressX, pressY, arrowX, arrowDownY, 47, 26)) {
                        scrollDownPressed = true;
                    }
                    // Visible rows are 38 pixels tall; row i spans the open range between rows[i]
                    // and rows[i + 1].
                    int[] rows = {107, 145, 183, 221};
                    // A drag moves the highlight only to a row next to the current one and returns
                    // at once, so a long drag moves one row per frame.
                    if (dragX > cursorXPos && dragX < menuRight
                            && (dragY - dragStartY > 7 || dragY - dragStartY < -7)) {
                        for (int i = 0; i < 3; i++) {
                            if (dragY > rows[i] && dragY < rows[i + 1]
                                    && (selectedIndex - scroll == i + 1
                                        || selectedIndex - scroll == i - 1)) {
                                selectedIndex = i + scroll;
                                return;
                            }
                        }
                    } else if (releaseX > cursorXPos && releaseX < menuRight) {
                        for (int i = 0; i < 3; i++) {
                            if (releaseY > rows[i] && releaseY < rows[i + 1]) {
                                selectedIndex = i + scroll;
                                keyPressed(53);
                                return;
                            }
                        }
                    } else if (dragX > cursorXPos && dragX < menuRight
                            && (dragY - dragStartY > 7 || dragY - dragStartY < -7)) {
                        for (int i = 0; i < 3; i++) {
                            if (dragY > rows[i] && dragY < rows[i + 1]
                                    && (selectedIndex - scroll == i + 1
                                        || selectedIndex - scroll == i - 1)) {
                                selectedIndex = i + scroll;
                                return;
                            }
                        }
                    }
                    // The pressed-item test uses the highlighted row's position, 38 pixels per row
                    // below itemBaseY, with a 35-pixel height.
                    if (isPointInRect(pressX, pressY, itemX, itemBaseY + (selectedIndex - scroll) * 38, 135, 35)) {
                        itemPressed = true;
                    }
                }
                break;
            case 3:
                if (!dialogVisible) {
                    // Five bounds give four rows of rowHeight each, starting at rowBaseY.
                    int[] rows = {rowBaseY, rowBaseY + rowHeight, rowBaseY + 2 * rowHeight, rowBaseY + 3 * rowHeight,
                            rowBaseY + 4 * rowHeight};
                    if (releaseX > cursorXPos && releaseX < menuRight) {
                        int count;
                        // The fourth row counts for taps when save slot 6 is positive or the bonus
                        // slot is unlocked; the drag branch below checks the same.
                        if (readByte(saveData, 6) <= 0 && !hardMode) {
                            count = 3;
                        } else {
                            count = 4;
                        }
                        for (int i = 0; i < count; i++) {
                            if (releaseY > rows[i] && releaseY < rows[i + 1]) {
                                // With defaultState 14 the fourth row is not selectable, yet the
                                // tap still returns, so no pressed-item test follows.
                                if (defaultState != 14 || i < 3) {
                                    selectedIndex = i;
                                    keyPressed(53);
                                }
                                return;
                            }
                        }
                    } else if (dragX > cursorXPos && dragX < menuRight
                            && (dragY - dragStartY > 7 || dragY - dragStartY < -7)) {
                        int count;
                        if (readByte(saveData, 6) > 0 || hardMode) {
                            count = 4;
                        } else {
                            count = 3;
                        }
                        for (int i = 0; i < count; i++) {
                            if (dragY > rows[i] && dragY < rows[i + 1] && selectedIndex != i) {
                                if (defaultState != 14 || i < 3) {
                                    selectedIndex = i;
                                }
                                return;
                            }
                        }
                    }
                    if (isPointInRect(pressX, pressY, cursorXPos, rowBaseY + selectedIndex * rowHeight, 124, 38)) {
                        itemPressed = true;
                    }
                }
                break;
            case 5:
                // Screen 5 takes any release above the soft-key strip, y below 238, as key 54.
                if (isPointInRect(releaseX, releaseY, 0, 0, 240, 238)) {
                    keyPressed(54);
                }
                break;
            case 6:
                // On screen 6 a press anywhere except the right soft-key area sends 56, and it
                // repeats every frame the press is held.
                if (isPointInRect(pressX, pressY, 0, 0, 240, 268)
                        && !isPointInRect(pressX, pressY, 240 - rightSoftKeyWidth, 243, rightSoftKeyWidth, 25)) {
                    keyPressed(56);
                }
                break;
            case 7:
            case 9:
                if (isPointInRect(releaseX, releaseY, 0, 0, 240, 268)) {
                    keyPressed(53);
                }
                break;
            case 8:
                // playMode 6 takes a release along the bottom as key 48 and any other press above
                // y 228 as key 53. It also draws the highlight sprite at a fixed spot.
                if (playMode == 6) {
                    if (isPointInRect(releaseX, releaseY, 50, 218, 240 - leftSoftKeyWidth, 50)) {
                        keyPressed(48);
                    } else if (isPointInRect(pressX, pressY, 0, 0, 240, 228)) {
                        keyPressed(53);
                    }
                    highlightSprite.drawFrame(GameUtil.graphics, 1, animFrame % highlightSprite.getFrameCount(1), 220, 55, 0, 0, 0);
                    break;
                }
                if (playMode == 13) {
                    if (isPointInRect(releaseX, releaseY, 0, 0, 240, 268)) {
                        keyPressed(53);
                    }
                    break;
                }
                // With pending items, a release along the bottom strip sends 48, which is checked
                // before the movement zones.
                if (queuedCount > 0 && isPointInRect(releaseX, releaseY, 40, 228, 268, 40)) {
                    keyPressed(48);
                    break;
                }
                if (isPointInRect(pressX, pressY, 28, 27, 23, 28)) {
                    keyPressed(48);
                    break;
                }
                // A release on either top-left HUD rectangle skips movement and sends key 42
                // below. A press in the wider top-left area is swallowed with no key at all.
                if (!isPointInRect(releaseX, releaseY, 0, 2, 25, 55)
                        && !isPointInRect(releaseX, releaseY, 27, 2, 40, 27)) {
                    if (!isPointInRect(pressX, pressY, 0, 0, 70, 57)) {
                        // Screen point the direction zones are laid out around.
                        if (followTarget != null) {
                            // The anchor is taken from the followed object first, then the
                            // vehicle, then the active character. World positions convert to
                            // screen space by subtracting the camera, and the anchor is raised by
                            // the object's height above ground.
                            anchorX = toPixel(followTarget.posX) - cameraX;
                            anchorY = toPixel(followTarget.posY) - cameraY;
                            anchorLift = followTarget.height >> 8;
                            anchorY -= anchorLift;
                        } else if (compactLayout) {
                            anchorX = roadVehicle.screenX;
                            anchorY = roadVehicle.screenY + 20;
                        } else {
                            anchorX = toPixel(activeTarget.posX) - cameraX;
                            anchorY = toPixel(activeTarget.posY) - cameraY;
                            anchorLift = activeTarget.height >> 8;
                            anchorY -= anchorLift;
                        }
                        // Dead-zone sizes are set in order, so a later match overrides an earlier
                        // one; for example secondHero with state 101 keeps the skew of 1 but gets
                        // the larger 100 by 250 box.
                        if (compactLayout) {
                            hitHalfWidth = 22;
                            hitHalfHeight = 40;
                            hitSkew = 0;
                            PlayerVehicle.nitroOn = true;
                        }
                        if (activeTarget == secondHero) {
                            hitHalfWidth = 20;
                            hitHalfHeight = 30;
                            hitSkew = 1;
                        }
                        // These state cases also move the anchor 100 or 120 pixels down, so most
                        // presses fall into the upper or side zones.
                        if (activeTarget == secondHero
                                && (activeTarget.state == 101 || activeTarget.state == 102)) {
                            anchorY += 120;
                            hitHalfWidth = 100;
                            hitHalfHeight = 250;
                        }
                        if (activeTarget == mainActor) {
                            hitHalfWidth = 21;
                            hitHalfHeight = 50;
                            hitSkew = 2;
                        }
                        if (activeTarget.state == 145) {
                            anchorY += 100;
                            hitHalfWidth = 100;
                            hitHalfHeight = 150;
                        }
                        if (activeTarget.state == 134) {
                            anchorY += 100;
                            hitHalfWidth = 100;
                            hitHalfHeight = 150;
                        }
                        // Characters with state 105 get no movement zones and no action button.
                        if (activeTarget.state == 105) {
                            return;
                        }
                        if (activeTarget == car) {
                            hitHalfWidth = 40;
                            hitHalfHeight = 50;
                            hitSkew = 0;
                        }
                        // When a marker is on screen and the player is on foot, the left soft-key
                        // rises to y 55, so it does not sit over the steering area near the
                        // marker.
                        if (!compactLayout && hasOverlay && !actionLocked) {
                            leftSoftKeyY = 55;
                        } else {
                            leftSoftKeyY = 246;
                        }
                        moveTouch: {
                            // Steering runs only when the press is off the left soft-key and off
                            // the 60 by 60 action button at the lower right. In vehicle mode the
                            // action button area is steerable as well.
                            if (!isPointInRect(pressX, pressY, 0, leftSoftKeyY, leftSoftKeyWidth, 30)
                                    && (!isPointInRect(pressX, pressY, 180, 213, 60, 60) || compactLayout)) {
                                if (!compactLayout) {
                                    // The pick masks are zeroed before the lookup and again after
                                    // the nearby-object check, so they never carry over between
                                    // frames.
                                    GameObject.targetMask = 0L;
                                    GameObject.targetMask2 = 0L;
                                    // The lookup method depends on Player.currentWeapon and state 111.
                                    // Object id 65 is dropped when currentWeapon is 1, and any result
                                    // is dropped when it is -1.
                                    if (Player.currentWeapon == 1 || Player.currentWeapon == 2
                                            || activeTarget.state == 111) {
                                        pickedObject = GameObject.findAimTarget();
                                        if (pickedObject != null && Player.currentWeapon == 1 && pickedObject.type == 65) {
                                            pickedObject = null;
                                        }
                                    } else {
                                        pickedObject = mainActor.findNearby(GameObject.targetMask,
                                                GameObject.targetMask2);
                                        if (Player.currentWeapon == -1) {
                                            pickedObject = null;
                                        }
                                    }
                                    if (pickedObject != null) {
                                        // The object's fixed-point bounds are turned into screen
                                        // pixels. A press within 45 pixels of them uses the object
                                        // with key 53 and skips steering, so tapping near an
                                        // object never also walks.
                                        objectRect = pickedObject.computeBounds();
                                        if (objectRect != null) {
                                            toScreenRect(objectRect);
                                            if (isPointInRect(pressX, pressY, objectRect[0] - 45, objectRect[1] - 45,
                                                    objectRect[2] - objectRect[0] + 90,
                                                    objectRect[3] - objectRect[1] + 90)) {
                                                keyPressed(53);
                                                break moveTouch;
                                            }
                                        }
                                    }
                                    long typeMask = 288232580543709216L;
                                    long flagMask = 17179869184L;
                                    // With a nonzero height the type mask is cleared before
                                    // the nearby-object query.
                                    if (activeTarget.height != 0) {
                                        typeMask = 0L;
                                    }
                                    nearbyObject = null;
                                    // Only a character with state 0 looks for a nearby object.
                                    if (activeTarget.findNearby(typeMask, flagMask) != null
                                            && activeTarget.state == 0) {
                                        nearbyObject = activeTarget.findNearby(typeMask, flagMask);
                                    }
                                    // These id, state and animation-timer combinations are
                                    // excluded from touch interaction, so tapping near them steers
                                    // instead.
                                    if (nearbyObject != null && nearbyObject.state == 102
                                            || nearbyObject != null && nearbyObject.type == 15
                                               && activeTarget == secondHero
                                            || nearbyObject != null && nearbyObject.type == 98
                                               && nearbyObject.state != 0
                                            || nearbyObject != null && nearbyObject.type == 5
                                               && nearbyObject.state != 0
                                            || nearbyObject != null && nearbyObject.type == 32
                                               && nearbyObject.params[10] != 4) {
                                        nearbyObject = null;
                                    }
                                    if (nearbyObject != null) {
                                        objectRect = nearbyObject.computeBounds();
                                        objectRect = toScreenRect(objectRect);
                                        // The highlight sprite is drawn centred above the nearby
                                        // object, 6 pixels over its top edge, with the frame
                                        // cycling on animFrame.
                                        highlightSprite.drawFrame(GameUtil.graphics, 1, animFrame % highlightSprite.getFrameCount(1),
                                                objectRect[0] + (objectRect[2] - objectRect[0]) / 2 - 2,
                                                objectRect[1] - 6, 0, 0, 0);
                                        // The nearby object accepts presses within a 40-pixel
                                        // margin, slightly tighter than the 45 pixels used for
                                        // picked objects.
                                        if (isPointInRect(pressX, pressY, objectRect[0] - 40, objectRect[1] - 40,
                                                objectRect[2] - objectRect[0] + 80,
                                                objectRect[3] - objectRect[1] + 80)) {
                                            keyPressed(53);
                                            break moveTouch;
                                        }
                                    }
                                    GameObject.targetMask2 = 0L;
                                    GameObject.targetMask = 0L;
                                }
                                // While a drag is active its point replaces the press, so sliding
                                // the finger keeps steering toward the new spot.
                                if (dragX > 0 && dragY > 0) {
                                    pressX = dragX;
                                    pressY = dragY;
                                }
                                // With a marker shown, the zones centre on the marker with a small
                                // 15 by 25 dead zone. Presses outside the 110-pixel box around it
                                // do not steer.
                                if (hasOverlay && !compactLayout) {
                                    anchorX = markerX;
                                    anchorY = markerY + 15;
                                    hitHalfHeight = 25;
                                    hitHalfWidth = 15;
                                    hitSkew = 0;
                                    if (!isPointInRect(pressX, pressY, markerX - 60, markerY - 60, 110, 110)) {
                                        break moveTouch;
                                    }
                                }
                                // The eight zones around the anchor map to the direction keys.
                                if (isPointInRect(pressX, pressY, 0, 0, anchorX - hitHalfWidth,
                                        anchorY - hitHalfHeight - 3 * hitSkew)) {
                                    // clearInput runs only when the character's angle differs from
                                    // the zone's direction, that is, when the direction changes.
                                    if (activeTarget.angle != 225) {
                                        clearInput();
                                    }
                                    keyPressed(49);
                                } else if (isPointInRect(pressX, pressY, anchorX + hitHalfWidth, anchorY + 4 * hitSkew,
                                        240 - anchorX - hitHalfWidth, 268 - hitHalfHeight)) {
                                    if (activeTarget.angle != 45) {
                                        clearInput();
                                    }
                                    keyPressed(57);
                                } else if (isPointInRect(pressX, pressY, 0, anchorY - hitHalfHeight - 3 * hitSkew,
                                        anchorX - hitHalfWidth, hitHalfHeight + 7 * hitSkew)) {
                                    if (activeTarget.angle != 180) {
                                        clearInput();
                                    }
                                    keyPressed(52);
                                } else if (isPointInRect(pressX, pressY, anchorX + hitHalfWidth,
                                        anchorY - hitHalfHeight - 3 * hitSkew, 240 - anchorX - hitHalfWidth,
                                        hitHalfHeight + 7 * hitSkew)) {
                                    if (activeTarget.angle != 0) {
                                        clearInput();
                                    }
                                    keyPressed(54);
                                } else if (isPointInRect(pressX, pressY, 0, anchorY + 4 * hitSkew,
                                        anchorX - hitHalfWidth, 268 - anchorY)) {
                                    if (activeTarget.angle != 135) {
                                        clearInput();
                                    }
                                    keyPressed(55);
                                } else if (isPointInRect(pressX, pressY, anchorX - hitHalfWidth, anchorY + hitSkew,
                                        2 * hitHalfWidth, 268 - hitHalfHeight)) {
                                    if (activeTarget.angle != 90) {
                                        clearInput();
                                    }
                                    keyPressed(56);
                                } else if (isPointInRect(pressX, pressY, anchorX - hitHalfWidth, 0,
                                        2 * hitHalfWidth, anchorY - hitHalfHeight)) {
                                    if (activeTarget.angle != 270) {
                                        clearInput();
                                    }
                                    keyPressed(50);
                                } else if (isPointInRect(pressX, pressY, anchorX + hitHalfWidth, 0,
                                        240 - anchorX - hitHalfWidth, anchorY - hitHalfHeight - 3 * hitSkew)) {
                                    if (activeTarget.angle != 315) {
                                        clearInput();
                                    }
                                    keyPressed(51);
                                }
                            }
                        }
                        // The action button is tested on release and runs even after an object tap
                        // broke out of steering. Both this and the object tap can send 53 on the
                        // same frame.
                        if (isPointInRect(releaseX, releaseY, 180, 213, 60, 60) && !actionLocked) {
                            keyPressed(53);
                        }
                    }
                    break;
                }
                // Reached only when the release lands on one of the top-left HUD rectangles.
                keyPressed(42);
                break;
            case 11:
                if (phase == 6 && isPointInRect(pressX, pressY, 0, 0, 240, 268)) {
                    keyPressed(53);
                }
                break;
            case 13:
                if (isPointInRect(pressX, pressY, 0, 0, 240, 268)
                        && !isPointInRect(pressX, pressY, 240 - rightSoftKeyWidth, 238, rightSoftKeyWidth, 30)) {
                    keyPressed(53);
                }
                break;
            case 14:
                if (!dialogVisible) {
                    // Screen 14 shows six fixed 38-pixel rows from y 25 without scrolling. A
                    // release confirms a row, and a drag only moves the highlight.
                    int[] rows = {25, 63, 101, 139, 177, 215, 253};
                    if (releaseX > cursorXPos && releaseX < menuRight) {
                        for (int i = 0; i < 6; i++) {
                            if (releaseY > rows[i] && releaseY < rows[i + 1]) {
                                selectedIndex = i;
                                keyPressed(53);
                                break;
                            }
                        }
                    } else if (dragX > cursorXPos && dragX < menuRight
                            && (dragY - dragStartY > 7 || dragY - dragStartY < -7)) {
                        for (int i = 0; i < 6; i++) {
                            if (dragY > rows[i] && dragY < rows[i + 1]) {
                                if (selectedIndex != i) {
                                    selectedIndex = i;
                                }
                                break;
                            }
                        }
                    }
                    if (isPointInRect(pressX, pressY, cursorXPos, 25 + selectedIndex * 38, 135, 35)) {
                        itemPressed = true;
                    }
                }
                break;
            case 15:
                if (isPointInRect(releaseX, releaseY, 0, 0, 240, 238)) {
                    keyPressed(53);
                }
                break;
            case 16:
                {
                    if (isPointInRect(pressX, pressY, pageBtnX, pageDownY, 47, 26)) {
                        scrollDownPressed = true;
                    }
                    if (isPointInRect(pressX, pressY, pageBtnX, pageUpY, 47, 26)) {
                        scrollUpPressed = true;
                    }
                    // Level count is the highest unlocked index in save slot 6 plus one, or 13
                    // when all levels are unlocked. In gameMode 1, slot 7 is used instead and
                    // overrides both.
                    int count;
                    if (godMode) {
                        count = 13;
                    } else {
                        count = readByte(saveData, 6) + 1;
                    }
                    if (gameMode == 1) {
                        count = readByte(saveData, 7) + 1;
                    }
                    // Paging works as in the screen 2 list but with the level count. With count 5
                    // and offset 0, one release gives offset and selection 2, because 0 + 6 is not
                    // below 5.
                    if (isPointInRect(releaseX, releaseY, pageBtnX, pageDownY, 47, 26)
                            && scroll < count - 3) {
                        if (scroll + 3 + 3 < count) {
                            scroll += 3;
                            selectedIndex += 3;
                        } else {
                            scroll = count - 3;
                            selectedIndex = count - 3;
                        }
                    }
                    if (isPointInRect(releaseX, releaseY, pageBtnX, pageUpY, 47, 26) && scroll > 0) {
                        if (scroll - 3 > 0) {
                            scroll -= 3;
                            selectedIndex -= 3;
                        } else {
                            scroll = 0;
                            selectedIndex = 0;
                        }
                    }
                    int[] rows = {listBaseY, listBaseY + rowHeight, listBaseY + 2 * rowHeight,
                            listBaseY + 3 * rowHeight};
                    if (releaseX > cursorXPos && releaseX < menuRight) {
                        for (int i = 0; i < 3; i++) {
                            if (releaseY > rows[i] && releaseY < rows[i + 1]) {
                                // A row past the end of a short list, such as the third row when
                                // count is 2, is ignored and ends the call.
                                if (i > count - 1) {
                                    return;
                                }
                                selectedIndex = i + scroll;
                                keyPressed(53);
                                break;
                            }
                        }
                    } else if (dragX > cursorXPos && dragX < menuRight
                            && (dragY - dragStartY > 7 || dragY - dragStartY < -7)) {
                        for (int i = 0; i < 3; i++) {
                            if (dragY > rows[i] && dragY < rows[i + 1]) {
                                if (selectedIndex - scroll != i) {
                                    if (i > count - 1) {
                                        return;
                                    }
                                    selectedIndex = i + scroll;
                                }
                                break;
                            }
                        }
                    }
                    // The held-item rectangle for the level list is fixed at x 50 and y 122 rather
                    // than using listBaseY.
                    if (isPointInRect(pressX, pressY, 50, 122 + (selectedIndex - scroll) * rowHeight, 124,
                            rowHeight)) {
                        itemPressed = true;
                    }
                    break;
                }
            case 18:
                if (isPointInRect(releaseX, releaseY, 0, 0, 240, 268)) {
                    keyPressed(53);
                }
                break;
            case 19:
                if (isPointInRect(releaseX, releaseY, 0, 0, 240, 268)) {
                    keyPressed(-6);
                }
                break;
            case 23:
                // Two stacked options: selectedIndex 0 for the first and confirmIndex for the
                // second, with the same release, drag and press rules as the dialog buttons above.
                if (isPointInRect(releaseX, releaseY, cursorXPos, spriteBaseY, 134, labelHeight)) {
                    selectedIndex = 0;
                    keyPressed(53);
                }
                if (isPointInRect(releaseX, releaseY, cursorXPos, secondOptionY, 134, labelHeight)) {
                    selectedIndex = confirmIndex;
                    keyPressed(53);
                } else if (isPointInRect(dragX, dragY, cursorXPos, spriteBaseY, 134, labelHeight)
                        && Math.abs(dragY - dragStartY) > 5) {
                    if (selectedIndex != 0) {
                        selectedIndex = 0;
                        return;
                    }
                } else if (isPointInRect(dragX, dragY, cursorXPos, secondOptionY, 134, labelHeight)
                        && Math.abs(dragY - dragStartY) > 5 && selectedIndex != confirmIndex) {
                    selectedIndex = confirmIndex;
                    return;
                }
                // itemPressed is set only when the press is on the option that is already
                // highlighted.
                if (isPointInRect(pressX, pressY, cursorXPos, secondOptionY, 134, labelHeight)
                        && selectedIndex == confirmIndex
                        || isPointInRect(pressX, pressY, cursorXPos, spriteBaseY, 134, labelHeight)
                           && selectedIndex == 0) {
                    itemPressed = true;
                }
                break;
            case 25:
                // No break follows, so a release here sends 53 and then runs the screen 24 row
                // tests too.
                if (isPointInRect(releaseX, releaseY, 0, 0, 240, 268)) {
                    keyPressed(53);
                }
            case 24:
                {
                    // Two 38-pixel rows, the first starting 18 pixels above centerX.
                    int[] rows = {firstRowY - 18, firstRowY - 18 + 38, firstRowY - 18 + 76};
                    if (releaseX > cursorXPos && releaseX < menuRight) {
                        for (int i = 0; i < 2; i++) {
                            if (releaseY > rows[i] && releaseY < rows[i + 1]) {
                                selectedIndex = i;
                                keyPressed(53);
                                return;
                            }
                        }
                    } else if (dragX > cursorXPos && dragX < menuRight
                            && (dragY - dragStartY > 7 || dragY - dragStartY < -7)) {
                        for (int i = 0; i < 2; i++) {
                            if (dragY > rows[i] && dragY < rows[i + 1] && selectedIndex != i) {
                                selectedIndex = i;
                                return;
                            }
                        }
                    }
                    break;
                }
            case 28:
                if (isPointInRect(releaseX, releaseY, 0, 0, 240, 268)) {
                    keyPressed(53);
                }
                break;
            default:
                break;
        }
        animFrame++;
        // A frame with no press ends with pressX still at -1000, which is counted here. The count
        // is never reset in this method, so clearInput fires once, on the second such frame.
        if (pressX == -1000) {
            noTouchFrames++;
        }
        try {
            // A 5 ms pause per call; an interrupt is ignored.
            Thread.sleep(5L);
        } catch (Exception e) {
        }
        if (noTouchFrames == 2) {
            clearInput();
        }
    }

    /** Converts a fixed-point world rect to screen coordinates in place and returns it. */
    private static int[] toScreenRect(int[] r) {
        // The rect is left, top, right, bottom in fixed point with 8 fractional bits; shifting by
        // 8 gives pixels before the camera offset. For example, r[0] = 5120 with cameraX 10
        // becomes 20 - 10 = 10. The caller's array is changed, so the return value is the same
        // array.
        r[0] = (r[0] >> 8) - cameraX;
        r[2] = (r[2] >> 8) - cameraX;
        r[1] = (r[1] >> 8) - cameraY;
        r[3] = (r[3] >> 8) - cameraY;
        return r;
    }

    // ---- State of Player, Unit and the vehicles kept here.

    /**
     * What leads the car, a pacer carrying it along at its speed (a scrolling
     * stretch). No level has one (the view follows the car), so it stays null and the car keeps
     * its own pace: 1536, 768 off-road.
     */
    public static GameObject leadVehicle;
    public static GameObject selected;
    /** GUI layer handed out by allocDialog. */
    public static int dialogId;
    /** Lives of the digit-sequence game of state 11 (not the player's lives). */
    private static int guessLives;
    public static GameObject activeLever;
    public static boolean cameraDirty;
    public static GameObject companion;
    public static boolean companionSpawned;
    public static int count;
    public static GameObject currentArea;
    public static GameObject currentScript;
    public static int[] drawTable;
    public static GameObject exitTarget;
    public static int invincibleTime;
    /** The road levels' play (compactLayout), set with it in setLevel. */
    public static boolean scriptedMode;
    public static int scrollDirection;
    public static GameObject spare;
    public static int spawnCount;
    public static int stageType;
    public static int weaponNotice;

    /** Runs handleTouch with the frame's press point and the level list's save slot (gameMode). */
    private void handleInput() {
        pressX = pointerX;
        pressY = pointerY;
        gameMode = hardMode && difficulty == 1 ? 1 : 0;
        handleTouch();
    }

    // ---- Small helpers of the screens, the levels and the objects.

    /** Starts music or sound id on channel 0, as playSound does for the screens. */
    public static void playMusic(int id) {
        playSound(0, id, 1, 100, 0);
    }

    public static void playSfx(int id, int repeats) {
        playSound(0, id, 1, 100, repeats);
    }

    /** A one-pixel line from (x1, y1) to (x2, y2) in color: the loading screen's borders. */
    private static void drawColorLine(int color, int x1, int y1, int x2, int y2) {
        graphics.setColor(color);
        GameUtil.drawLine(x1, y1, x2, y2);
    }

    private static void resetState() {
        resetState(true);
    }

    /** Starts the cinematic with this key once per level: a plain object keyed like it starts it when it enters play. */
    public static void startCinematic(int key) {
        int i;
        if (trackStarts != null && (i = findTrackIndex(key)) >= 0 && entitySpawnData[i] < 0 && (entityStates[i] & 5) == 0) {
            beginLayerScript(i);
        }
    }

    /** Makes cinematic i startable again once it has run (its tracks rewind when it starts). */
    private static void resetTrack(int i) {
        entitySpawnData[i] = -1;
        entityStates[i] &= ~4;
    }

    /** Leaves the level before the score screen: stops all sound and clears the recorded music state, so the next one plays. */
    private static void prepareExit(int mode) {
        Actor.stopAll();
        currentMusic = -1;
    }

    /** The mode-13 panel: its soft keys. */
    private static void drawDialogPanel() {
        drawSoftKeys(getLocalizedString(1, 1), getLocalizedString(1, 0));
    }

    /** Set while a level reloads from state 9 (load stage 1), cleared when it is done (stage 75). */
    private static void setFocusFlag(boolean on) {
        cameraFrozen = on;
    }

    /** A cinematic or a dialog is running. */
    public static boolean isBusy() {
        return queuedCount > 0 || playMode != 0;
    }

    /** Normal play: the game screen with no dialog mode. */
    public static boolean isPlaying() {
        return GameUtil.state == 8 && playMode == 0;
    }

    /** Takes GUI layer n for a dialog and returns it. */
    public static int allocDialog(int n) {
        currentLayer = n;
        return n;
    }

    /** The camera follows again: no focus, and no longer stopped where a hero fell out (paused). */
    private static void resetCamera() {
        clearFocus();
        paused = false;
    }

    private static void refreshView() {
        if (activeTarget != null) {
            updateCamera();
        }
    }

    private static void rebuildScene() {
        updateCamera();
        resetLevelTimers();
    }

    private static void resetPlayers() {
        setActiveTarget(mainActor, true, 0);
    }

    /** Retry: the portals turn off, so the restarted objects in view are activated again. */
    private static void resetTriggers() {
        queuedCount = 0;
        for (int i = 0; i < portalCount; i++) {
            portals[i][4] = 0;
        }
    }

    /** Player calls it when a ride (state 134) reaches its end point; nothing to do here. */
    public static void onTransferDone() {
    }

    /** Player.update calls it every frame for the controlled character, after its timers; nothing to do here. */
    public static void refresh() {
    }

    /** Player.update calls it every frame the controlled character stands or walks (states 0 and 1); nothing to do here. */
    public static void updateIdle() {
    }

    /** A grid cell's sizes (width, height, depth) from pathTable. */
    private static int[] cellAt(int i) {
        return pathTable[i];
    }
}
