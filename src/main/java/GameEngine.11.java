/*
 * Runs the game's screens as a state machine keyed on GameUtil.state: each call to renderScreen
 * draws one frame of the current screen, reads that screen's input and moves on through
 * changeState. Startup is spread over many frames. State 0 times the splash images by frameCount,
 * then loads fonts, strings, save data and the HUD sprite. State 1 loads the packed tables,
 * actors, sprites and level one step per frame behind a progress bar. The menu, credits, retry,
 * digit-sequence and text-entry screens share static cursors and timers such as cursor, cursor2,
 * blinkTimer, phase and frameTimer. After the switch, a pointer overlay and handleInput run for
 * states above 0, and Actor.update runs on every frame.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameUtil {
    /**
     * Allocated with 51 slots in state 0 once loading finishes there; loading step 12 of state 1
     * nulls every slot before refilling a chosen subset by index.
     */
    public static Sprite sprites[];
    private static short lookupTable[];
    /**
     * Read from pack "/8" in loading step 3, together with lookupTable, guiData, gridSizes and
     * guiText.
     */
    public static short cellData[][][];
    private static short guiData[][][];
    public static int gridSizes[][];
    /**
     * Indexed as guiText[pendingValue][roundIndex] in state 11 to get the digit sequence for the
     * current round; each byte is a digit from 1 to 9 that picks a cell of the 3 by 3 pad.
     */
    private static byte guiText[][][];
    private static boolean hardMode                         = false;
    public static int difficulty                            = 0;
    /**
     * Passed to GameUtil.loadStrings for string table 0 in state 0 and table 1 in loading step 7.
     */
    private static String langPath                          = "/EN";
    /**
     * Handed to Input.open as saveSlot - 1 in state 19, so the default 1 gives index 0.
     */
    private static int saveSlot                             = 1;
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
     * Sub-step of state 11, from 0 to 6: intro, showing the sequence, prompt, input, failure,
     * success and game over.
     */
    private static int phase;
    /**
     * Milliseconds left for input in state 11; set to 10000 when the sequence display ends and
     * reduced by GameUtil.frameTime on each frame of phase 3.
     */
    private static int timeLeft;
    private static int lives;
    /**
     * Frames spent in the current phase of state 11; each phase resets it to 0 when it moves on.
     */
    private static int frameTimer;
    private static int cacheA[];
    private static int cacheB[];
    static int pendingEvent;
    static int hoverIndex2;
    static int lastIndex2;
    public static int activeItem;
    private static byte levelBytes[];
    public static Sprite fonts[];
    private static Sprite loadingSprite;
    private static Sprite titleBanner;
    private static Sprite backgroundSprite;
    private static Sprite levelAnimations[];
    private static byte lineTables[][];
    private static int cursor2;
    /**
     * Confirm countdown: a press sets it to 6, it drops by one per frame, and the chosen action
     * runs on a frame where it is exactly 0; while it is positive the chosen label or button
     * blinks on alternate frames.
     */
    private static int blinkTimer;
    private static boolean ready;
    private static boolean isSelected;
    private static int cursor;
    private static boolean backHeld;
    private static int confirmIndex;
    private static int focusCount;
    /**
     * Y position of the first credits line in state 6; it falls by one per frame so the text
     * scrolls up, and wraps back near the bottom once all lines have passed.
     */
    private static int scrollY;
    private static boolean confirmed;
    private static boolean exiting;
    private static int bgColor;
    private static int panelColor;
    private static Sprite splashSprite;
    private static Sprite introSprite;
    private static Image bgImage;
    private static Image logoImage;
    private static int defaultState;
    private static boolean doorOpen;
    private static boolean hintDone;
    public static int selectedOption;
    private static boolean dirty;
    static int exitState;
    public static GameObject activeTarget;
    public static int rank;
    public static int effectCount;
    public static int burstCount;
    public static int coinCount;
    private static GameObject actors[];
    private static int actorCount;
    public static Player mainActor;
    public static PlayerSprite doorActor;
    public static PlayerVehicle camera;
    public static AiVehicle cameraActor;
    public static boolean compactLayout;
    /**
     * Save buffer of a fixed 20504 bytes, filled from the stored record or by createNewSave in
     * state 0.
     */
    private static byte saveData[];
    private static boolean saveLoaded;
    /**
     * pointerX and pointerY hold -1000 when there is no pointer position, and the overlay after
     * the switch tests for that pair.
     */
    private static int pointerX;
    private static int pointerY;
    /**
     * Tap position tested by the keypad of state 11; it is set to -1000 at the end of every frame,
     * so one tap is seen by only one frame.
     */
    private static int hitX;
    private static int hitY;
    private static int dragX;
    private static int dragY;
    private static int buttonWidth;
    private static int titleY;
    private static int lineSpacing;
    private static int spriteX;
    private static int spriteBaseY;
    private static int bottomButtonY;
    private static boolean hasOverlay;
    /**
     * Key code of the keypad rectangle that contains the tap in state 11, or 0 when the tap hits
     * none.
     */
    private static int pressedKey;
    private static int animFrame;
    private static Sprite hudSprite;
    
    /**
     * Instance flags for the pointer overlay: isFacingLeft makes the overlay draw the cursor frame
     * at dragX2, dragY2, and hasTouch plays animation 0 there one frame at a time.
     */
    private boolean hasTouch = false;
    private boolean isFacingLeft = false;
    /**
     * Last position at which the overlay drew the pointer; set to -1000 after pointerReleased is
     * sent for an edge position.
     */
    private static int dragX2;
    private static int dragY2;
    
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
                        gridSizes = (int[][]) GameUtil.readPackObject(3);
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
                        Actor.setViewport(240, 268, 20, 20);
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
                        Actor.setup(3, 0, 0);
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
                                startTransition(0, 0, 1, 100, 0);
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
                fillColorRect(16777215, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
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
                        final short[] array;
                        // Both fonts share the one character map from entry 0 of pack "/2";
                        // fonts[1] then gets a spacing of 8, and each font caches images with a
                        // first argument of 0 and then 1.
                        GameEngine.fonts[0].setCharMap(array = (short[]) GameUtil.readPackObject(0));
                        GameEngine.fonts[1].setCharMap(array);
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
                    fillColorRect(0, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    sprites = new Sprite[51];
                    GameEngine.introSprite = new Sprite();
                    GameUtil.openPack("/4");
                    GameEngine.introSprite.load(GameUtil.readPackData(4), 0);
                    GameEngine.introSprite.cacheImages(0, 0, -1, -1);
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
                        createNewSave();
                    }
                    else {
                        saveData = new byte[20504];
                        System.arraycopy(record, 0, saveData, 0, record.length);
                    }
                    loadSaveData();
                    changeState(23);
                    GameUtil.openPack("/5");
                    GameEngine.hudSprite = new Sprite();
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
                        final int[] array2 = new int[width * height];
                        image.getRGB(array2, 0, width, 0, 0, width, height);
                        for (int j = 0; j < height; ++j) {
                            for (int k = 0; k < width; ++k) {
                                if ((array2[j * width + k] & 0xFF000000 ) != 0x0) {
                                    array2[j * width + k] = ((array2[j * width + k] & 0xFFFFFF) | tint);
                                }
                            }
                        }
                        sprite.images[0][frame] = Image.createRGBImage(array2, width, height, true);
                    }
                    GameUtil.closePack();
                }
                else if (GameUtil.frameCount * 40 > 6000) {
                    // From frame 151 to frame 225 the logo is drawn a quarter of the way down the
                    // screen, with strings 8 and 9 of table 0 wrapped to 220 pixels below it.
                    fillColorRect(0, 0, 0, 240, 268);
                    GameUtil.graphics.drawImage(GameEngine.logoImage, GameUtil.screenWidth >> 1, GameUtil.screenHeight >> 2, 3);
                    GameEngine.fonts[1].setPalette(0);
                    GameEngine.fonts[1].drawWrappedText(GameUtil.graphics, GameEngine.fonts[1].wrapText(getLocalizedString(0, 8), 220), 120, 200, 3);
                    GameEngine.fonts[1].drawWrappedText(GameUtil.graphics, GameEngine.fonts[1].wrapText(getLocalizedString(0, 9), 220), 120, 240, 3);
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
                updateIntro();
                break;
            }
            case 4: {
                // Resets progress and goes straight to state 7 without drawing anything.
                resetProgress();
                changeState(7);
                break;
            }
            case 5: {
                updateGameScreen();
                break;
            }
            case 25: {
                // Message screen: string 266 is wrapped to 220 pixels on a panel 80 pixels high,
                // and the prompt shows for 5 of every 10 frames. Key 5 resets progress and opens
                // the credits in state 6.
                fillColorRect(0, 0, 0, 240, 268);
                fillAlphaRect(0, 94, 240, 80, bgColor, 255);
                final String localizedString = getLocalizedString(1, 266);
                final String localizedString2 = GameEngine.fonts[0].wrapText(localizedString, 220);
                GameEngine.fonts[0].setPalette(0);
                GameEngine.fonts[0].drawWrappedText(GameUtil.graphics, localizedString2, 120, 134, 3);
                drawArrowRow(3, GameUtil.randomRange(15, 20));
                drawHeader("", getLocalizedString(1, 0));
                if (GameUtil.frameCount % 10 < 5) {
                    GameEngine.fonts[0].drawString(GameUtil.graphics, getLocalizedString(1, 322), GameUtil.screenWidth >> 1, 220, 17);
                }
                if (GameUtil.isKeyPressed(5)) {
                    resetProgress();
                    changeState(6);
                    break;
                }
                break;
            }
            case 28: {
                fillColorRect(0, 0, 0, 240, 268);
                fillAlphaRect(0, 94, 240, 80, bgColor, 255);
                final String localizedString3 = getLocalizedString(1, 302);
                final String localizedString4 = GameEngine.fonts[0].wrapText(localizedString3, 220);
                GameEngine.fonts[0].setPalette(0);
                GameEngine.fonts[0].drawWrappedText(GameUtil.graphics, localizedString4, 120, 134, 3);
                drawArrowRow(3, GameUtil.randomRange(15, 20));
                drawHeader("", getLocalizedString(1, 0));
                if (GameUtil.frameCount % 10 < 5) {
                    GameEngine.fonts[0].drawString(GameUtil.graphics, getLocalizedString(1, 322), GameUtil.screenWidth >> 1, 220, 17);
                }
                if (GameUtil.isKeyPressed(5)) {
                    // On the first press hardMode is set before saveProgress(0) and writeSaveFile
                    // run, and then the message of state 25 is shown. If hardMode was already set,
                    // the press resets progress and goes to the credits.
                    if (!hardMode) {
                        hardMode = true;
                        saveProgress(0);
                        writeSaveFile();
                        changeState(25);
                        break;
                    }
                    resetProgress();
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
                int n2 = GameEngine.scrollY;
                int n3 = 0;
                int n4 = 0;
                for (int i = 0; i <= 137 && n2 <= 268; ++i) {
                    final String localizedString5;
                    // Entries containing "%B" are headings drawn in fonts[0] without their first
                    // two characters; n3 counts headings and n4 counts body lines so the total
                    // height can be worked out below.
                    if ((localizedString5 = getLocalizedString(1, 120 + i)).indexOf("%B") != -1) {
                        // Lines at or above y 0 are not drawn, but y still moves on so that the
                        // lines below keep their places.
                        if (n2 > 0) {
                            GameEngine.fonts[0].setPalette(0);
                            final String substring = localizedString5.substring(2);
                            GameEngine.fonts[0].drawString(GameUtil.graphics, substring, 120, n2, 3);
                        }
                        n2 += GameEngine.fonts[0].getHeight() + GameEngine.fonts[0].getSpacing();
                        ++n3;
                    }
                    else if (120 + i == 123) {
                        if (n2 > 0) {
                            GameEngine.fonts[0].setPalette(0);
                            String appProperty2;
                            if ((appProperty2 = GloftNATM.midlet.getAppProperty("MIDlet-Version")) == null) {
                                appProperty2 = "0.0.0";
                            }
                            final String string = new StringBuffer().append(localizedString5.substring(0, localizedString5.indexOf("%V"))).append(appProperty2).toString();
                            GameEngine.fonts[1].drawString(GameUtil.graphics, string, 120, n2, 3);
                        }
                        n2 += GameEngine.fonts[1].getHeight() + GameEngine.fonts[1].getSpacing();
                        ++n4;
                    }
                    else {
                        if (n2 > 0) {
                            GameEngine.fonts[1].setPalette(0);
                            GameEngine.fonts[1].drawString(GameUtil.graphics, localizedString5, 120, n2, 3);
                        }
                        n2 += GameEngine.fonts[1].getHeight() + GameEngine.fonts[1].getSpacing();
                        ++n4;
                    }
                }
                GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                // The credits get a different header when they were reached from states 28 or 25.
                if (GameEngine.defaultState == 28 || GameEngine.defaultState == 25) {
                    drawHeader(getLocalizedString(1, 5), "");
                }
                else {
                    drawHeader(getLocalizedString(1, 1), "");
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
                            resetProgress();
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
                if (scrollY < -(n3 * (GameEngine.fonts[0].getHeight() + GameEngine.fonts[0].getSpacing()) + n4 * (GameEngine.fonts[1].getHeight() + GameEngine.fonts[1].getSpacing())) + 40) {
                    scrollY = 240 - 10 - 2;
                }
                break;
            }
            case 9:
            case 7: {
                // The title banner is freed here so it does not stay loaded next to the loading
                // sprite, which is loaded once from entry 2 of pack "/4".
                if (GameEngine.titleBanner != null) {
                    GameEngine.titleBanner.free();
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
                            GameEngine.loadingSprite.free();
                            GameEngine.loadingSprite = null;
                        }
                        changeState(8);
                        GameUtil.resetKeys();
                    }
                }
                System.gc();
                break;
            }
            case 8: {
                updateLoadingScreen();
                break;
            }
            case 23: {
                GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                GameUtil.graphics.setColor(0);
                GameUtil.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                // Two-choice screen with rows 50 pixels apart: frame 5 marks the row that is not
                // chosen, and frame 6 or 4 (depending on isSelected) marks the chosen one.
                GameEngine.hudSprite.drawFrame(GameUtil.graphics, 5, GameEngine.spriteX, GameEngine.spriteBaseY + ((GameEngine.cursor2 + 1) % 2) * 50, 0);
                if (GameEngine.isSelected) {
                    GameEngine.hudSprite.drawFrame(GameUtil.graphics, 6, GameEngine.spriteX, GameEngine.spriteBaseY + GameEngine.cursor2 * 50, 0);
                }
                else {
                    GameEngine.hudSprite.drawFrame(GameUtil.graphics, 4, GameEngine.spriteX, GameEngine.spriteBaseY + GameEngine.cursor2 * 50, 0);
                }
                GameEngine.fonts[0].drawString(GameUtil.graphics, getLocalizedString(0, 3), GameUtil.screenWidth >> 1, GameEngine.titleY, 3);
                // While blinkTimer is positive, the label of the chosen row shows only on even
                // frames, which makes the confirmed choice blink.
                if (GameEngine.cursor2 != 0 || GameEngine.blinkTimer <= 0 || GameUtil.frameCount % 2 == 0) {
                    GameEngine.fonts[0].drawString(GameUtil.graphics, getLocalizedString(0, 4), GameUtil.screenWidth >> 1, GameEngine.titleY + GameEngine.lineSpacing, 17);
                }
                if (GameEngine.cursor2 != GameEngine.confirmIndex || GameEngine.blinkTimer <= 0 || GameUtil.frameCount % 2 == 0) {
                    GameEngine.fonts[0].drawString(GameUtil.graphics, getLocalizedString(0, 5), GameUtil.screenWidth >> 1, GameEngine.titleY + 2 * GameEngine.lineSpacing, 17);
                }
                // Keys 1 and 2 both step cursor2 forward modulo focusCount, but only while no
                // confirm is under way.
                if (GameEngine.blinkTimer <= 0 && (GameUtil.isKeyPressed(1) || GameUtil.isKeyPressed(2))) {
                    GameEngine.cursor2 = (GameEngine.cursor2 + 1) % GameEngine.focusCount;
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
                    // Row 0 sets both doorOpen and hintDone and any other row clears both, and
                    // then loading state 1 starts.
                    if (GameEngine.cursor2 == 0) {
                        GameEngine.doorOpen = true;
                        GameEngine.hintDone = true;
                    }
                    else {
                        GameEngine.doorOpen = false;
                        GameEngine.hintDone = false;
                    }
                    changeState(1);
                    break;
                }
                break;
            }
            case 12: {
                GameUtil.graphics.setColor(0);
                GameUtil.fillRect(0, 0, 240, 268);
                final String localizedString6 = getLocalizedString(1, 12);
                String localizedString7 = GameEngine.fonts[0].wrapText(localizedString6, 200);
                // The picture is chosen by comparing activeTarget with the four actor fields by
                // identity; if it matches none, no picture is drawn above the text.
                if (GameEngine.activeTarget == GameEngine.mainActor) {
                    GameEngine.sprites[0].setPalette(0);
                    GameEngine.sprites[0].drawAnimFrame(GameUtil.graphics, 57, 0, 120, 134, 17);
                }
                else if (GameEngine.activeTarget == GameEngine.doorActor) {
                    final String localizedString8 = getLocalizedString(1, 269);
                    localizedString7 = GameEngine.fonts[0].wrapText(localizedString8, 200);
                    // For doorActor, animation 43 plays as blinkTimer counts from 6 down to 0: the
                    // frame is (6 - blinkTimer) * frames / 6, so 12 frames with blinkTimer 3 gives
                    // frame 6. Otherwise the still frame of animation 42 is shown.
                    if (GameEngine.blinkTimer >= 0 && GameEngine.cursor == 0) {
                        GameEngine.sprites[21].drawAnimFrame(GameUtil.graphics, 43, (6 - GameEngine.blinkTimer) * GameEngine.sprites[21].getFrameCount(43) / 6, 120, 134, 17);
                    }
                    else {
                        GameEngine.sprites[21].drawAnimFrame(GameUtil.graphics, 42, 0, 120, 134, 17);
                    }
                }
                else if (GameEngine.activeTarget == GameEngine.cameraActor) {
                    GameEngine.sprites[30].drawAnimFrame(GameUtil.graphics, 12, 0, 120, 134, 17);
                }
                else if (GameEngine.activeTarget == GameEngine.camera) {
                    GameEngine.sprites[31].drawAnimFrame(GameUtil.graphics, 4, 0, 120, 134, 17);
                }
                GameEngine.fonts[0].setColorScheme(3);
                GameEngine.fonts[0].drawWrappedText(GameUtil.graphics, localizedString7, 120, 67, 3);
                drawHeader(getLocalizedString(1, 13), getLocalizedString(1, 30));
                // Once the timer is done, the confirmIndex choice resets progress and reloads
                // through state 1, and choice 0 retries the level through retryLevel(true); other
                // choices do nothing.
                if (isTimerDone()) {
                    if (GameEngine.cursor == GameEngine.confirmIndex) {
                        resetProgress();
                        changeState(1);
                        break;
                    }
                    if (GameEngine.cursor == 0) {
                        retryLevel(true);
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
                updateLevelSelect();
                break;
            }
            case 15: {
                updateShop();
                break;
            }
            case 16: {
                updateOptionMenu();
                break;
            }
            case 14: {
                // When advanceCombo reports true the shop opens, with burstCount raised to at
                // least 1.
                if (advanceCombo()) {
                    changeState(15);
                    if (burstCount <= 0) {
                        burstCount = 1;
                    }
                }
                if (!backHeld) {
                    GameUtil.graphics.setColor(0);
                    GameUtil.fillRect(0, 0, 240, 268);
                    // A non-negative activeItem draws a 25-pixel top panel and moves the effect
                    // counter down by the same 25 pixels; compactLayout hides the counter.
                    if (GameEngine.activeItem >= 0) {
                        fillAlphaRect(0, 0, 240, 25, panelColor, 255);
                    }
                    if (!compactLayout) {
                        GameEngine.sprites[20].drawAnimFrame(GameUtil.graphics, 0, 0, 200, 20 + ((GameEngine.activeItem >= 0) ? 25 : 0), 0);
                        GameEngine.fonts[0].drawNumber(GameUtil.graphics, effectCount, 3, 220, 21 + ((GameEngine.activeItem >= 0) ? 25 : 0), 3);
                    }
                    GameEngine.fonts[0].setPalette(0);
                    drawMenuItems(1, GameUtil.screenWidth >> 1, 45, 6);
                    GameEngine.fonts[0].setPalette(0);
                }
                // While backHeld is set a dialog replaces the list, and the cursor does not move.
                if (backHeld) {
                    drawDialog();
                }
                handleMenuInput(1);
                if (!backHeld && GameEngine.blinkTimer <= 0) {
                    // The cursor runs over all entries of lineTables[1], with at most 6 of them
                    // visible at once.
                    moveCursor(GameEngine.lineTables[1].length, Math.min(GameEngine.lineTables[1].length, 6), true);
                    break;
                }
                break;
            }
            case 17: {
                int n5 = 0;
                // Maps the region code to the value given to Input.update; codes 5, 11 and 18
                // share one value, and codes not listed leave it at 0.
                switch (GameUtil.getRegionCode()) {
                    case 1: {
                        n5 = 21;
                        break;
                    }
                    case 2: {
                        n5 = 32;
                        break;
                    }
                    case 3: {
                        n5 = 23;
                        break;
                    }
                    case 4: {
                        n5 = 24;
                        break;
                    }
                    case 5:
                    case 11:
                    case 18: {
                        n5 = 25;
                        break;
                    }
                    case 19: {
                        n5 = 26;
                        break;
                    }
                }
                // Input.update returns true when entry is finished, and the game then reloads
                // through state 1; the entry UI is painted on every frame, including that last
                // one.
                final boolean finished = Input.update(n5);
                Input.paint(GameUtil.graphics);
                if (finished) {
                    changeState(1);
                }
                break;
            }
            case 19: {
                fillColorRect(0, 0, 0, 240, 268);
                GameEngine.fonts[0].setPalette(0);
                final String localizedString9 = getLocalizedString(1, 293);
                final String localizedString10 = GameEngine.fonts[0].wrapText(localizedString9, 240);
                GameEngine.fonts[0].drawWrappedText(GameUtil.graphics, localizedString10, 120, 134, 3);
                drawHeader("", getLocalizedString(1, 0));
                if (GameUtil.frameCount % 10 < 5) {
                    GameEngine.fonts[0].drawString(GameUtil.graphics, getLocalizedString(1, 322), GameUtil.screenWidth >> 1, 220, 17);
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
                // background is offset by cursor2 on both axes, which phase 4 uses to shake it.
                ++frameTimer;
                GameUtil.graphics.setColor(0);
                GameUtil.fillRect(0, 0, 240, 268);
                GameEngine.backgroundSprite.drawFrame(GameUtil.graphics, 1, 120 + GameEngine.cursor2, 156 + GameEngine.cursor2, 0);
                final String string2 = new StringBuffer().append(getLocalizedString(1, 299)).append(" ").append(GameEngine.roundIndex + 1).toString();
                GameEngine.fonts[0].drawString(GameUtil.graphics, string2, 120, 70, 33);
                // Each digit d from 1 to 9 maps to pad cell d - 1, drawn at x 82 + 40 * (cell % 3)
                // and y 106 + 36 * (cell / 3); digit 5 gives cell 4, which is drawn at (122, 142).
                final byte[] array3 = GameEngine.guiText[GameEngine.pendingValue][GameEngine.roundIndex];
                switch (GameEngine.phase) {
                    case 0: {
                        // The intro message stays for 11 frames; on the frame when frameTimer
                        // passes 10 the phase advances without drawing it.
                        if (frameTimer > 10) {
                            ++GameEngine.phase;
                            frameTimer = 0;
                            break;
                        }
                        fillAlphaRect(0, 104, 240, 60, GameEngine.bgColor, 255);
                        GameEngine.fonts[0].drawString(GameUtil.graphics, getLocalizedString(1, 294), 120, 134, 3);
                        break;
                    }
                    case 1: {
                        // Each digit is shown for 15 frames: frameTimer / 15 picks the digit, so
                        // frameTimer 37 shows digit index 2. A 4-digit sequence ends after 60
                        // frames and starts the 10000 ms input timer.
                        if (frameTimer >= array3.length * 15) {
                            ++GameEngine.phase;
                            GameEngine.timeLeft = 10000;
                            frameTimer = 0;
                            break;
                        }
                        final int n6 = frameTimer / 15;
                        final int cell = array3[n6] - 1;
                        GameEngine.sprites[17].drawFrame(GameUtil.graphics, 9, 82 + cell % 3 * 40, 106 + (cell / 3) * 36, 0);
                        GameEngine.fonts[0].drawString(GameUtil.graphics, new StringBuffer().append("").append((int) array3[n6]).toString(), 82 + cell % 3 * 40, 106 + (cell / 3) * 36, 3);
                        break;
                    }
                    case 2: {
                        // This prompt is still drawn on the frame when the phase advances, so it
                        // shows for 22 frames.
                        if (frameTimer > 20) {
                            ++GameEngine.phase;
                            frameTimer = 0;
                        }
                        fillAlphaRect(0, 104, 240, 60, GameEngine.bgColor, 255);
                        GameEngine.fonts[0].drawString(GameUtil.graphics, getLocalizedString(1, 295), 120, 134, 3);
                        break;
                    }
                    case 3: {
                        GameEngine.fonts[0].setPalette(0);
                        // The time is shown as seconds and tenths: 7350 ms shows as "7.3". It is
                        // then reduced by the frame time and kept at 0 or more.
                        GameEngine.fonts[0].drawString(GameUtil.graphics, new StringBuffer().append("").append(GameEngine.timeLeft / 1000).append(".").append(GameEngine.timeLeft / 100 % 10).toString(), 120, 88, 33);
                        if ((GameEngine.timeLeft -= GameUtil.frameTime) < 0) {
                            GameEngine.timeLeft = 0;
                        }
                        if (GameEngine.sequenceStep < array3.length) {
                            byte expectedKey = -1;
                            byte digit;
                            // Key code of the on-screen button that shows the expected digit
                            switch (digit = array3[GameEngine.sequenceStep]) {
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
                            if (isPointInRect(GameEngine.hitX, GameEngine.hitY, 62, 89, 38, 35)) {
                                GameEngine.pressedKey = 7;
                            }
                            if (isPointInRect(GameEngine.hitX, GameEngine.hitY, 103, 89, 38, 35)) {
                                GameEngine.pressedKey = 1;
                            }
                            if (isPointInRect(GameEngine.hitX, GameEngine.hitY, 145, 89, 38, 35)) {
                                GameEngine.pressedKey = 9;
                            }
                            if (isPointInRect(GameEngine.hitX, GameEngine.hitY, 62, 126, 38, 35)) {
                                GameEngine.pressedKey = 3;
                            }
                            if (isPointInRect(GameEngine.hitX, GameEngine.hitY, 103, 126, 38, 35)) {
                                GameEngine.pressedKey = 5;
                            }
                            if (isPointInRect(GameEngine.hitX, GameEngine.hitY, 144, 126, 38, 35)) {
                                GameEngine.pressedKey = 4;
                            }
                            if (isPointInRect(GameEngine.hitX, GameEngine.hitY, 62, 165, 38, 35)) {
                                GameEngine.pressedKey = 13;
                            }
                            if (isPointInRect(GameEngine.hitX, GameEngine.hitY, 103, 165, 38, 35)) {
                                GameEngine.pressedKey = 2;
                            }
                            if (isPointInRect(GameEngine.hitX, GameEngine.hitY, 144, 165, 38, 35)) {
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
                        if (GameEngine.sequenceStep == array3.length && frameTimer > 8) {
                            GameEngine.sequenceStep = 0;
                            ++GameEngine.phase;
                            ++GameEngine.phase;
                            frameTimer = 0;
                            break;
                        }
                        // For 8 frames after a correct tap the digit just entered stays
                        // highlighted in its cell.
                        if (GameEngine.sequenceStep > 0 && frameTimer <= 8) {
                            final int n6 = GameEngine.sequenceStep - 1;
                            final int cell = array3[n6] - 1;
                            GameEngine.sprites[17].drawFrame(GameUtil.graphics, 9, 82 + cell % 3 * 40, 106 + (cell / 3) * 36, 0);
                            GameEngine.fonts[0].drawString(GameUtil.graphics, new StringBuffer().append("").append((int) array3[n6]).toString(), 82 + cell % 3 * 40, 106 + (cell / 3) * 36, 3);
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
                        // For the first 5 frames cursor2 swings between 1 and -1 to shake the
                        // background; after that it is 0 and the failure message is shown.
                        if (frameTimer < 5) {
                            GameEngine.cursor2 = ((frameTimer % 2 == 0) ? 1 : -1);
                        }
                        else {
                            GameEngine.cursor2 = 0;
                            fillAlphaRect(0, 104, 240, 60, GameEngine.bgColor, 255);
                            GameEngine.fonts[0].setPalette(0);
                            GameEngine.fonts[0].drawString(GameUtil.graphics, getLocalizedString(1, 296), 120, 134, 3);
                        }
                        // After 50 frames a life is lost. If lives falls below 0 (for example from
                        // 0 to -1), roundIndex goes back to 0, lives to 3 and phase up by two to
                        // game-over phase 6; otherwise the same round is replayed from phase 0.
                        if (frameTimer > 50) {
                            frameTimer = 0;
                            if (--GameEngine.lives < 0) {
                                GameEngine.roundIndex = 0;
                                ++GameEngine.phase;
                                GameEngine.lives = 3;
                                ++GameEngine.phase;
                                break;
                            }
                            GameEngine.phase = 0;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        fillAlphaRect(0, 104, 240, 60, GameEngine.bgColor, 255);
                        GameEngine.fonts[0].setPalette(0);
                        GameEngine.fonts[0].drawString(GameUtil.graphics, getLocalizedString(1, 297), 120, 134, 3);
                        // The size passed to drawArrowRow depends on whether roundIndex has
                        // reached the length of the current sequence.
                        if (GameEngine.roundIndex >= array3.length) {
                            drawArrowRow(3, GameUtil.randomRange(10, 30));
                        }
                        else {
                            drawArrowRow(1, GameUtil.randomRange(10, 30) >> 1);
                        }
                        // After 50 frames roundIndex goes up; play goes on from phase 0 while it
                        // stays below the length of the current round's sequence, and otherwise
                        // the game moves to state 8.
                        if (frameTimer > 50) {
                            frameTimer = 0;
                            if (++GameEngine.roundIndex < array3.length) {
                                GameEngine.phase = 0;
                                break;
                            }
                            changeState(8);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        fillAlphaRect(0, 104, 240, 60, GameEngine.bgColor, 255);
                        GameEngine.fonts[0].setPalette(0);
                        final String localizedString11 = GameEngine.fonts[0].wrapText(getLocalizedString(1, 303), 220);
                        GameEngine.fonts[0].drawWrappedText(GameUtil.graphics, localizedString11, 120, 134, 3);
                        if (frameTimer % 15 > 7) {
                            GameEngine.fonts[0].drawString(GameUtil.graphics, getLocalizedString(1, 322), GameUtil.screenWidth >> 1, 230, 17);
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
                GameEngine.fonts[0].drawString(GameUtil.graphics, new StringBuffer().append(getLocalizedString(1, 298)).append(lives).toString(), 160, 25 + 5, 40);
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
                    GameEngine.fonts[0].drawString(GameUtil.graphics, getLocalizedString(1, 322), GameUtil.screenWidth >> 1, 230, 17);
                }
                // Key 5 restarts the banner animation, caches its images with a first argument of
                // 1 and opens menu state 2.
                if (GameUtil.isKeyDown(5)) {
                    GameEngine.titleBanner.setAnimation(0, -1);
                    GameEngine.titleBanner.cacheImages(1, 0, -1, -1);
                    changeState(2);
                }
                // The fade-in transition starts only on frame 1 of this state.
                if (GameUtil.frameCount != 1) {
                    break;
                }
                startTransition(0, 0, 1, 100, 0);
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
                    this.isFacingLeft = true;
                    dragX2 = GameEngine.pointerX;
                    dragY2 = GameEngine.pointerY;
                }
                if (dragX > 0 && dragY > 0) {
                    dragX2 = GameEngine.dragX;
                    dragY2 = GameEngine.dragY;
                }
                if (this.isFacingLeft) {
                    GameEngine.hudSprite.drawAnimFrameExt(GameUtil.graphics, 0, 0, dragX2, dragY2, 0, 0, 0);
                }
                // Plays animation 0 at the stored position one frame per animFrame, and turns
                // hasTouch off and animFrame back to 0 once the last frame has been drawn.
                if (this.hasTouch && animFrame <= GameEngine.hudSprite.getFrameCount(0) - 1) {
                    this.isFacingLeft = false;
                    GameEngine.hudSprite.drawAnimFrameExt(GameUtil.graphics, 0, GameEngine.animFrame % GameEngine.hudSprite.getFrameCount(0), GameEngine.dragX2, GameEngine.dragY2, 0, 0, 0);
                    if (GameEngine.animFrame == GameEngine.hudSprite.getFrameCount(0) - 1) {
                        this.hasTouch = false;
                        GameEngine.animFrame = 0;
                    }
                }
                // A position on the right or bottom edge (x at least 239 or y at least 267) is
                // sent to pointerReleased, and the stored position is cleared to -1000.
                if (dragX2 >= 239 || dragY2 >= 267) {
                    this.pointerReleased(dragX2, dragY2);
                    GameEngine.dragX2 = -1000;
                    GameEngine.dragY2 = -1000;
                }
            }
            handleInput();
        }
        // The tap position is cleared on every frame so a tap counts only once, for example for
        // one keypad press in state 11; Actor.update runs in every state, including 0.
        GameEngine.hitY = -1000;
        GameEngine.hitX = -1000;
        Actor.update();
    }
}
