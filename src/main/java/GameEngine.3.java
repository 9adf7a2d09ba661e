/*
 * Runs the game's menu screens. It loads and configures sprites, draws a scrolling list of
 * localized entries over a title banner and animated background actors, and turns key presses into
 * menu actions, confirmation dialogs and state changes. renderMenu is the per-frame entry point:
 * it draws the list through drawMenuItems, then either moves the focus with moveCursor or draws
 * drawDialog when a confirmation is open, and finally passes input to handleMenuInput. These
 * methods share static state: the entry rows in lineTables, the focused row cursor2 and its
 * scroll, the dialog button cursor, and blinkTimer, which holds back every action until a short
 * flash has played. drawTutorial is a separate paged help screen that leaves through changeState.
 */
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameUtil {
    /**
     * Indexed by resource number: initSprite(i) fills slot i from resource i, and the tutorial
     * draws slots 3, 19 and 20.
     */
    public static Sprite[] sprites;
    private static byte[][][] textTables;
    private static boolean hardMode = false;
    public static int activeItem = 0;
    private static int saveSlot = 1;
    private static int[] layoutValues;
    static int markerX;
    static int markerY;
    static int markerIndex;
    public static int stageNumber;
    public static Sprite[] fonts;
    private static Sprite titleBanner;
    private static Sprite backgroundSprite;
    /**
     * Holds three values per index; initSprite reads the third value of the group for
     * currentIndex2, at offset currentIndex2*3+2, and compares it with -1.
     */
    private static int[] flags;
    /**
     * One row per menu, selected by menuIndex, holding entry ids. Each id is both the localized
     * string drawn for the row and the key that handleMenuInput switches on. decodeLine may
     * rebuild a row with a different length.
     */
    private static byte[][] lineTables;
    /**
     * Position of the focused entry in the current row of lineTables; the tutorial reuses it as
     * its page number, 0 to 3.
     */
    private static int cursor2;
    /**
     * Index of the first visible entry; moveCursor keeps cursor2 inside the window that starts
     * here.
     */
    private static int scroll;
    /**
     * Delay counter for actions. A key press sets it to 6, handleMenuInput lowers it once per
     * frame while it is positive, and the pending action runs on the frame it reaches 0. The value
     * -1 parks it, because it is only decremented while positive, so nothing fires until the next
     * press.
     */
    private static int blinkTimer;
    /**
     * Set when the back action opens the dialog from menus 0 or 2; while it is set, confirming the
     * dialog ends the level whatever entry is focused.
     */
    private static boolean cutscenePlaying;
    public static int currentIndex2;
    private static int entryIndex;
    public static int chapterNumber;
    private static int menuIndex;
    /**
     * Cyclic list of entry ids for the background items; renderMenu moves currentIndex on once the
     * current and previous entries both have negative spawn data.
     */
    private static int[] itemAttributes;
    private static int currentIndex;
    /**
     * Set when the cursor moves back (ready) or forward (downArrowHit); drawMenuItems then draws
     * the highlight frame on the matching scroll arrow.
     */
    private static boolean ready;
    private static boolean downArrowHit;
    private static boolean isSelected;
    /**
     * Localized string id of the message that drawDialog shows, chosen when the dialog is opened.
     */
    private static int nextAction;
    /**
     * Focused dialog button: 0 carries out the pending entry and confirmIndex cancels. Outside the
     * dialog, key 5 sets it to 0 and the back path sets it to confirmIndex.
     */
    private static int cursor;
    /**
     * True while the confirmation dialog is open; renderMenu then draws drawDialog instead of the
     * list, and handleMenuInput takes its first branch.
     */
    private static boolean backHeld;
    private static int confirmIndex;
    private static int focusCount;
    private static boolean introShown;
    private static int bgColor;
    private static Image newBadge;
    /**
     * State the tutorial returns to; the value 2 also makes the tutorial collect an item and draw
     * actors.
     */
    private static int defaultState;
    private static int returnMenu;
    private static int backMenu;
    public static int selectedOption;
    private static boolean inputLocked;
    public static int cameraX;
    public static int cameraY;
    /**
     * A negative value at an entry's index lets collectItem be called for that entry in renderMenu
     * and drawTutorial.
     */
    private static short[] entitySpawnData;
    /**
     * The bit with value 4 blocks collection in drawTutorial and is cleared when the tutorial
     * exits in state 2.
     */
    private static byte[] entityStates;
    public static int queueSize;
    private static Entity[] actors;
    private static int actorCount;
    public static boolean compactLayout;
    private static int[][] levelTable;
    private static byte[] saveData;
    public static boolean godMode;
    private static int option1Y;
    private static int bottomBtnY;
    private static int leftBtnX;
    private static int option2X;
    private static int itemX;
    private static int arrowX;
    private static int arrowUpY;
    private static int arrowDownY;
    private static boolean layoutReady;
    private static int footerX;
    private static int footerY;
    private static int animFrame;
    private static int lineCount;
    private static Sprite focusSprite;
    private boolean hasTouch = false;

    private boolean isFacingLeft = false;

    /**
     * Creates sprite i from resource i and builds region 0, then applies per-index colours, frames
     * and extra regions before dropping the raw data. Sprites 13, 17 and 22 read flags,
     * currentIndex2, gameMode or compactLayout, so those must be set before this call.
     */
    private static void initSprite(int i) {
        sprites[i] = new Sprite();
        sprites[i].setData(GameUtil.readResource(i), 0);
        sprites[i].setRegion(0, 0, -1, -1);
        // These three get frames set up with 1 and 51, plus region 1 on top of region 0.
        if (i == 0 || i == 30 || i == 21) {
            sprites[i].setFrames(1, 51);
            sprites[i].setRegion(1, 0, -1, -1);
        } else if (i == 50) {
            // Sprite 50 sets cells 1 to 3 and an offset before building regions 1 to 3, and then
            // empties the queue.
            sprites[50].setCell(1, 0);
            sprites[50].setCell(2, 0);
            sprites[50].setCell(3, 0);
            sprites[50].setOffset(0, -1);
            sprites[i].setRegion(1, 0, -1, -1);
            sprites[i].setRegion(2, 0, -1, -1);
            sprites[i].setRegion(3, 0, -1, -1);
            clearQueue();
        } else if (i == 32 || i == 14) {
            // no extra setup for these sprites
        } else if (i == 44) {
            sprites[i].setColor(0, 16777215);
            sprites[i].setRegion(0, 0, -1, -1);
        } else if (i == 49) {
            sprites[i].setRegion(1, 0, -1, -1);
        } else if (i == 48) {
            sprites[i].setColor(0, 16777215);
            sprites[i].setRegion(0, 0, -1, -1);
        } else if (i == 1) {
            sprites[i].setColor(1, 65280);
            sprites[i].setColor(2, 3355443);
            sprites[i].setRegion(1, 0, -1, -1);
            sprites[i].setRegion(2, 0, -1, -1);
            sprites[i].setOffset(0, -1);
        } else if (i == 13) {
            // Region 1 is built only when the third flag for currentIndex2 is not -1; otherwise
            // the sprite keeps just region 0.
            if (flags[(currentIndex2 * 3) + 2] != -1) {
                sprites[i].setFontStyle(1);
                sprites[i].setRegion(1, 0, -1, -1);
            }
        } else if (i != 5) {
            if (i == 35) {
                sprites[i].setColor(0, 16777215);
                sprites[i].setRegion(0, 0, -1, -1);
            } else if (i == 17) {
                // In gameMode 1 the colour is always set; in other modes a compact layout leaves
                // colour 0 and region 0 as built above.
                if (GameUtil.gameMode == 1) {
                    sprites[i].setColor(0, 16777215);
                    sprites[i].setRegion(0, 0, -1, -1);
                } else if (!compactLayout) {
                    sprites[i].setColor(0, 16776549);
                    sprites[i].setRegion(0, 0, -1, -1);
                }
            } else if (i == 22) {
                if (compactLayout) {
                    sprites[i].setColor(0, 16757537);
                } else {
                    sprites[i].setColor(0, 1687786);
                }
                sprites[i].setRegion(0, 0, -1, -1);
            } else if (i == 34) {
                sprites[34].setColor(0, 8684676);
                sprites[i].setRegion(0, 0, -1, -1);
            } else if (i == 26 || i == 27) {
                // Every frame of sprites 26 and 27 gets a region, not only the first.
                for (int i2 = 0; i2 < sprites[i].frameCount; i2++) {
                    sprites[i].setRegion(i2, 0, -1, -1);
                }
            } else if (i == 39) {
                sprites[i].setColor(0, 16777215);
                sprites[i].setRegion(0, 0, -1, -1);
            }
        }
        releaseSprite(sprites[i]);
        // sprites 1, 17 and 50 are left unfinished here
        if (((1L << i) & 0x4000000020002L) == 0L) {
            sprites[i].finish();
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
     * Reads three consecutive resources: i, i+1 and, unless z is true, i+2 (null otherwise). It
     * passes them to Actor.decodeFrame with i2, the target sprite and i3, and resource i+1 is
     * passed before resource i.
     */
    private static void buildSprite(int i, int i2, Sprite sprite, int i3, boolean z) {
        byte[] readResource = GameUtil.readResource(i);
        byte[] readResource2 = GameUtil.readResource(i + 1);
        byte[] bArr = null;
        if (!z) {
            bArr = GameUtil.readResource(i + 2);
        }
        Actor.decodeFrame(i2, readResource2, readResource, bArr, sprite, i3, 16, 0, 0);
    }

    /**
     * Decodes a resource's bytes into an Image and requests a garbage collection before returning
     * it.
     */
    private static Image loadImage(int i) {
        byte[] readResource = GameUtil.readResource(i);
        Image createImage = Image.createImage(readResource, 0, readResource.length);
        System.gc();
        return createImage;
    }

    /**
     * Builds the banner only once; later calls do nothing while titleBanner is set. The resource
     * is read between loadBundle("/4") and unloadBundle, and gameMode 2 builds region 1 instead of
     * region 0.
     */
    private static void loadTitle() {
        if (titleBanner == null) {
            titleBanner = new Sprite();
            GameUtil.loadBundle("/4");
            titleBanner.setData(GameUtil.readResource(1), 0);
            if (GameUtil.gameMode == 2) {
                titleBanner.setRegion(1, 0, -1, -1);
            } else {
                titleBanner.setRegion(0, 0, -1, -1);
            }
            GameUtil.unloadBundle();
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
    private static void decodeLine(int i) {
        // With input enabled and a choice other than -1, every entry is kept, so the new row has
        // the same length. Otherwise the row is one slot shorter, which leaves room for exactly
        // one dropped 38 entry.
        byte[] bArr = (Input.isEnabled() && Input.getChoice() != -1) ? new byte[lineTables[i].length] : new byte[lineTables[i].length - 1];
        int i2 = 0;
        for (int i3 = 0; i3 < lineTables[i].length; i3++) {
            if (lineTables[i][i3] == 38) {
                // Choice 0 writes 36, choice 1 writes 37 and choice 2 keeps 38. Choice -1 hits
                // continue, which skips the i2++ so that slot is reused.
                if (Input.isEnabled()) {
                    switch (Input.getChoice()) {
                        case -1:
                            continue;
                        case 0:
                            bArr[i2] = 36;
                            break;
                        case 1:
                            bArr[i2] = 37;
                            break;
                        case 2:
                            bArr[i2] = lineTables[i][i3];
                            break;
                    }
                } else {
                    // With input disabled, this decrement cancels the i2++ below, so the entry is
                    // dropped. Example: row {30, 38, 42} becomes {30, 42}.
                    i2--;
                }
            } else {
                bArr[i2] = lineTables[i][i3];
            }
            i2++;
        }
        lineTables[i] = bArr;
    }

    /**
     * Draws up to i4 entries of row i starting at scroll, centred on x i2 from y i3 with 40 pixels
     * between rows, then the scroll arrows and the footer message. Example: i3 127 puts rows at
     * 127, 167 and 207, with each row's backing frame 19 pixels higher.
     */
    private static void drawMenuItems(int i, int i2, int i3, int i4) {
        int i5 = 0;
        lineCount = lineTables[i].length;
        for (int i6 = 0; i6 < Math.min(lineTables[i].length, i4); i6++) {
            String str = getLocalizedString(1, lineTables[i][i6 + scroll]);
            // In menus 0 and 2, while input is enabled, entries 36, 37 and 38 use font style 1
            // wrapped to 120 pixels; every other entry resets to style 0.
            if ((i == 0 || i == 2) && Input.isEnabled() && (lineTables[i][i6 + scroll] == 36 || lineTables[i][i6 + scroll] == 38 || lineTables[i][i6 + scroll] == 37)) {
                fonts[0].setFontStyle(1);
                str = fonts[0].wrapText(str, 120);
            } else {
                fonts[0].setFontStyle(0);
                fonts[0].reset();
            }
            // Frame 5 backs every row; the focused row adds frame 4, or frame 6 one pixel lower
            // while isSelected is set.
            focusSprite.drawFrame(GameUtil.canvas, 5, itemX, ((i5 * 40) + i3) - 19, 0);
            if (cursor2 == i6 + scroll) {
                if (!isSelected) {
                    focusSprite.drawFrame(GameUtil.canvas, 4, itemX, ((i5 * 40) + i3) - 19, 0);
                } else {
                    focusSprite.drawFrame(GameUtil.canvas, 6, itemX, ((i5 * 40) + i3) - 18, 0);
                }
            }
            // The text is hidden only on odd frames while a blink runs on the focused row, outside
            // the dialog, with the cursor not on confirmIndex. This makes the chosen entry flash.
            if ((!backHeld && confirmIndex != cursor && cursor2 == i6 + scroll && blinkTimer > 0 && GameUtil.frameCounter % 2 != 0) ? false : true) {
                fonts[0].drawText(GameUtil.canvas, str, i2, (i5 * 40) + i3, 3);
            }
            // The badge is loaded lazily and only in gameMode 2. A failed load is printed and
            // newBadge stays null, so the next row tries again.
            if (GameUtil.gameMode == 2 && newBadge == null) {
                try {
                    newBadge = Image.createImage("/new.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (lineTables[i][i6 + scroll] == 38 || lineTables[i][i6 + scroll] == 36 || lineTables[i][i6 + scroll] == 37) {
                short s = 0;
                // Finds the largest second value among the pairs that follow the count in
                // Sprite.sizeTable, and places the badge half that value plus 10 pixels right of
                // the entry's x. Example: a widest value of 80 puts it at i2 + 50.
                for (int i7 = 0; i7 < Sprite.sizeTable[0]; i7++) {
                    if (Sprite.sizeTable[1 + (i7 << 1) + 1] > s) {
                        s = Sprite.sizeTable[1 + (i7 << 1) + 1];
                    }
                }
                Input.drawMark(GameUtil.canvas, newBadge, i2 + (s >> 1) + 10, (i5 * 40) + i3, 6);
            }
            i5++;
        }
        GameUtil.canvas.setColor(16777215);
        // Menu 1 gets no arrows. The up arrow shows while entries lie above the window. The down
        // arrow assumes a fixed window of 3, so with 5 entries it shows for scroll 0 and 1.
        if (i != 1) {
            if (scroll > 0) {
                focusSprite.drawFrame(GameUtil.canvas, 0, arrowX, arrowUpY, 0, 0, 0);
                if (ready) {
                    focusSprite.drawFrame(GameUtil.canvas, 1, arrowX, arrowUpY, 0, 0, 0);
                }
            }
            if (scroll < lineCount - 3) {
                focusSprite.drawFrame(GameUtil.canvas, 2, arrowX, arrowDownY, 0, 0, 0);
                if (downArrowHit) {
                    focusSprite.drawFrame(GameUtil.canvas, 3, arrowX, arrowDownY, 0, 0, 0);
                }
            }
        }
        // Menu 1 shows localized string 1 as the message; other menus clear it.
        setMessage(i == 1 ? getLocalizedString(1, 1) : "", "");
    }

    /**
     * Runs once per frame after drawing. Key 5, and key 19 in gameMode 14, only start a blink and
     * choose cursor 0 or confirmIndex; the action runs on the later frame where blinkTimer reaches
     * 0. Example: after a press sets 6, the next five calls do nothing and the sixth lowers it to
     * 0 and acts.
     */
    private static void handleMenuInput(int i) {
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        // Dialog branch: a press only restarts the blink, and the choice is acted on once the
        // blink runs out.
        if (backHeld) {
            if (GameUtil.isKeyPressed(5)) {
                if (blinkTimer > 0) {
                    return;
                }
                blinkTimer = 6;
                return;
            } else if (blinkTimer != 0) {
                return;
            } else {
                // Cancelling closes the dialog and parks blinkTimer at -1. In gameMode 2, the list
                // returns to menu 0 when save bytes 6 and 7 are both zero and godMode is off;
                // otherwise it returns to menu 2 with the second entry focused.
                if (cursor == confirmIndex) {
                    setFocusState(false, confirmIndex);
                    GameUtil.frameCounter = 0;
                    nextAction = 0;
                    blinkTimer = -1;
                    GameUtil.clearInput();
                    if (GameUtil.gameMode == 2) {
                        if (GameUtil.readSaveByte(saveData, 6) == 0 && GameUtil.readSaveByte(saveData, 7) == 0 && !godMode) {
                            menuIndex = 0;
                            cursor2 = 0;
                            return;
                        } else {
                            menuIndex = 2;
                            cursor2 = 1;
                            return;
                        }
                    } else {
                        cursor2 = 0;
                        return;
                    }
                } else if (cursor == 0) {
                    setFocusState(false, confirmIndex);
                    GameUtil.clearInput();
                    if (lineTables[i][cursor2] == 41 || cutscenePlaying) {
                        GameUtil.endLevel();
                        return;
                    } else if (lineTables[i][cursor2] != 30) {
                        if (lineTables[i][cursor2] == 42) {
                            // Calls advanceTracks until it returns 0 or less, then resets input
                            // and moves to state 1.
                            do {
                            } while (advanceTracks() > 0);
                            resetInput();
                            changeState(1);
                            return;
                        } else if (lineTables[i][cursor2] == 29) {
                            // Hard mode writes a new save at once: the focused index goes to save
                            // byte 10 and the hard flag to byte 9, the file is written, and state
                            // 24 follows with returnMenu 13. Otherwise a new save is created and
                            // state 13 follows, with no write here.
                            if (hardMode) {
                                returnMenu = 13;
                                createNewSave();
                                activeItem = cursor2;
                                GameUtil.writeSaveByte(saveData, 10, (byte) activeItem);
                                GameUtil.writeSaveByte(saveData, 9, (byte) (hardMode ? 1 : 0));
                                writeSaveFile();
                                setLevel(0);
                                chapterNumber = 0;
                                entryIndex = 0;
                                changeState(24);
                                return;
                            }
                            setLevel(0);
                            chapterNumber = 0;
                            entryIndex = 0;
                            createNewSave();
                            changeState(13);
                            return;
                        } else {
                            return;
                        }
                    } else if (currentIndex2 != 1 && currentIndex2 != 3) {
                        if (currentIndex2 != 0 || chapterNumber != 1) {
                            loadLevel(false);
                            return;
                        }
                        chapterNumber = 0;
                        currentIndex2 = 0;
                        setLevel(levelTable[entryIndex][0]);
                        resetInput();
                        changeState(9);
                        return;
                    } else {
                        setLevel(levelTable[entryIndex][0]);
                        resetInput();
                        changeState(9);
                        return;
                    }
                } else {
                    return;
                }
            }
        } else if (GameUtil.gameMode == 14 && GameUtil.isKeyPressed(19)) {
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
            // set cutscenePlaying, so confirming there ends the level.
            if (cursor == confirmIndex) {
                if (i == 1) {
                    changeState(backMenu);
                }
                if (i == 0 || i == 2) {
                    nextAction = 26;
                    setFocusState(true, confirmIndex);
                    cutscenePlaying = true;
                }
            } else {
                // Each entry id maps to an action. Several only open the dialog, with a message id
                // in nextAction, and leave the work to the dialog branch above; the rest change
                // state directly.
                switch (lineTables[i][cursor2]) {
                    case 29:
                        // Entry 29 asks first when save byte 6 or 7 is positive; with an empty
                        // save it starts directly, going through state 24 in hard mode.
                        if (GameUtil.readSaveByte(saveData, 6) > 0 || GameUtil.readSaveByte(saveData, 7) > 0) {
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
                            cursor2 = 0;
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
                        cursor2 = 0;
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
                        cursor2 = 0;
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
            cursor2 = 1;
        }
        if (!backHeld) {
            GameUtil.fillScreen(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            if (titleBanner == null) {
                loadTitle();
            }
            titleBanner.setFontStyle(1);
            titleBanner.drawFrame(GameUtil.canvas, 0, 120, 134, 0);
            titleBanner.drawFrame(GameUtil.canvas, 1, 120, 134, 0);
            // Background items advance in a cycle. When the current entry and the one before it
            // both have negative spawn data, the current one is collected and the index moves on;
            // the lookup wraps, so index 0 checks the last entry. Example: length 4 and
            // currentIndex 0 compares with index 3.
            int findEntry = findEntry(itemAttributes[currentIndex]);
            if (findEntry >= 0 && entitySpawnData[findEntry] < 0 && entitySpawnData[findEntry(itemAttributes[((currentIndex - 1) + itemAttributes.length) % itemAttributes.length])] < 0) {
                collectItem(findEntry);
                currentIndex = (currentIndex + 1) % itemAttributes.length;
            }
            advanceTracks();
            // Actors are placed in screen space from their world position minus the camera, 50
            // pixels higher; actors without a handler are positioned but not rendered.
            for (int i = 0; i < actorCount; i++) {
                actors[i].drawX = GameUtil.toScreen(actors[i].posX) - cameraX;
                actors[i].drawY = (GameUtil.toScreen(actors[i].posY - actors[i].offsetY) - cameraY) - 50;
                if (actors[i].handler != null) {
                    actors[i].render();
                }
            }
            if (godMode) {
                fonts[1].setFontStyle(0);
                fonts[1].drawLabel(GameUtil.canvas, "is GOD MODULE!", GameUtil.screenWidth - 3, 20, 9);
            }
            fonts[0].setFontStyle(0);
            drawMenuItems(menuIndex, GameUtil.screenWidth >> 1, 127, 3);
            fonts[0].setFontStyle(0);
        }
        if (backHeld) {
            drawDialog();
        } else if (blinkTimer <= 0) {
            // No wrap here, and the window size matches the 3 rows drawn above.
            moveCursor(lineTables[menuIndex].length, Math.min(lineTables[menuIndex].length, 3), false);
        }
        handleMenuInput(menuIndex);
    }

    /**
     * Moves cursor2 through i entries on keys 1 and 2, wrapping when z is true and clamping at the
     * ends otherwise, then slides scroll so cursor2 stays inside the i2-row window. Nothing
     * happens for an empty list.
     */
    private static void moveCursor(int i, int i2, boolean z) {
        if (i <= 0) {
            return;
        }
        if (GameUtil.isKeyPressed(1)) {
            if (z) {
                // Adding i-1 modulo i steps back one with wrap and never yields a negative
                // remainder. Example: i 4 and cursor 0 gives 3.
                cursor2 = (cursor2 + (i - 1)) % i;
            } else if (cursor2 > 0) {
                cursor2--;
            }
            // Menu 3 also reduces the cursor modulo i, which changes it only if it was at or past
            // i.
            if (menuIndex == 3) {
                cursor2 %= i;
            }
            ready = true;
        } else if (GameUtil.isKeyPressed(2)) {
            if (z) {
                cursor2 = ++cursor2 % i;
            } else if (cursor2 < i - 1) {
                cursor2++;
            }
            if (menuIndex == 3) {
                cursor2 %= i;
            }
            downArrowHit = true;
        }
        // Example: i2 3, scroll 1, cursor moved to 4. Since 1 <= 4-3, the window moves to scroll 2
        // and shows entries 2 to 4.
        if (i2 > 0) {
            if (scroll > cursor2) {
                scroll = cursor2;
            }
            if (scroll <= cursor2 - i2) {
                scroll = (cursor2 - i2) + 1;
            }
        }
    }

    /**
     * Points the dialog cursor at i, opens or closes the dialog, and parks blinkTimer at -1, so no
     * action fires until a new key press.
     */
    private static void setFocusState(boolean z, int i) {
        cursor = i;
        backHeld = z;
        blinkTimer = -1;
    }

    /**
     * Draws the confirmation box with message nextAction wrapped to 220 pixels and two buttons;
     * the chosen button uses frame 23 and the other frame 24. Each label flashes like a menu row
     * while its button is chosen and a blink runs. Keys 1 and 2 cycle cursor over focusCount
     * positions, but only when no blink runs.
     */
    private static void drawDialog() {
        GameUtil.fillScreen(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        GameUtil.canvas.setColor(0);
        GameUtil.fillRectangle(0, 0, 240, 268);
        fillBlock(0, 70, 240, 126, bgColor, 255);
        fonts[0].setFontStyle(0);
        String localizedString = getLocalizedString(1, nextAction);
        short[] measureText = fonts[0].measureText(localizedString, 220);
        fonts[0].drawWrapped(GameUtil.canvas, localizedString, measureText, GameUtil.screenWidth >> 1, 95, 0, measureText[0], 3);
        focusSprite.drawFrame(GameUtil.canvas, cursor == 0 ? 23 : 24, leftBtnX, option1Y, 0);
        focusSprite.drawFrame(GameUtil.canvas, cursor == confirmIndex ? 23 : 24, option2X, bottomBtnY, 0);
        if (cursor != 0 || blinkTimer <= 0 || GameUtil.frameCounter % 2 == 0) {
            fonts[0].drawLabel(GameUtil.canvas, getLocalizedString(1, 3), GameUtil.screenWidth >> 1, 120, 17);
        }
        if (cursor != confirmIndex || blinkTimer <= 0 || GameUtil.frameCounter % 2 == 0) {
            fonts[0].drawLabel(GameUtil.canvas, getLocalizedString(1, 4), GameUtil.screenWidth >> 1, 165, 17);
        }
        if (blinkTimer <= 0 && (GameUtil.isKeyPressed(1) || GameUtil.isKeyPressed(2))) {
            cursor = (cursor + 1) % focusCount;
        }
    }

    /**
     * Shows one of four help pages chosen by cursor2, turned with keys 3 and 4 with wrap. When
     * defaultState is 2 it also runs item collection and draws actors. The screen changes to
     * defaultState once isTimerDone is true with the cursor on confirmIndex.
     */
    private static void drawTutorial() {
        GameUtil.canvas.setColor(0);
        GameUtil.fillRectangle(0, 0, 240, 268);
        fillBlock(0, 0, 240, 185, bgColor, 255);
        fonts[0].drawLabel(GameUtil.canvas, getLocalizedString(1, 43), 120, 25, 33);
        int i = 0;
        fonts[1].setFontStyle(0);
        switch (cursor2) {
            case 0:
                // Animation frames are frameCounter halved, or quartered on page 1, modulo the
                // frame count of the sequence, so they loop at half or quarter speed.
                sprites[19].drawFrame(GameUtil.canvas, 56, (GameUtil.frameCounter >> 1) % sprites[19].countFrames(56), 120, 114, 0);
                fonts[1].drawText(GameUtil.canvas, fonts[1].wrapText(getLocalizedString(1, 311), 160), 120, 215, 3);
                break;
            case 1:
                sprites[19].drawFrame(GameUtil.canvas, 11, (GameUtil.frameCounter >> 2) % sprites[19].countFrames(11), 35, 55, 0);
                fonts[1].drawLabel(GameUtil.canvas, fonts[1].wrapText(getLocalizedString(1, 312), 160), 50, 50, 6);
                sprites[19].drawFrame(GameUtil.canvas, 16, (GameUtil.frameCounter >> 2) % sprites[19].countFrames(16), 35, 105, 0);
                fonts[1].drawLabel(GameUtil.canvas, fonts[1].wrapText(getLocalizedString(1, 313), 160), 50, 100, 6);
                sprites[19].drawFrame(GameUtil.canvas, 27, (GameUtil.frameCounter >> 2) % sprites[19].countFrames(27), 35, 157, 0);
                fonts[1].drawLabel(GameUtil.canvas, fonts[1].wrapText(getLocalizedString(1, 314), 160), 50, 152, 6);
                break;
            case 2:
                fonts[1].drawText(GameUtil.canvas, fonts[1].wrapText(getLocalizedString(1, 67), 160), 70, 42, 20);
                fonts[1].drawText(GameUtil.canvas, fonts[1].wrapText(getLocalizedString(1, 316), 160), 70, 105, 20);
                sprites[19].drawFrame(GameUtil.canvas, 1, (GameUtil.frameCounter >> 1) % sprites[19].countFrames(1), 35, 57, 0);
                sprites[19].drawFrame(GameUtil.canvas, 6, (GameUtil.frameCounter >> 1) % sprites[19].countFrames(6), 35, 125, 1);
                break;
            case 3:
                sprites[20].drawFrame(GameUtil.canvas, 2, (GameUtil.frameCounter >> 1) % sprites[20].countFrames(2), 35, 55, 0);
                fonts[1].drawText(GameUtil.canvas, fonts[1].wrapText(getLocalizedString(1, 69), 160), 65, 35, 20);
                sprites[20].drawFrame(GameUtil.canvas, 0, (GameUtil.frameCounter >> 1) % sprites[20].countFrames(0), 35, 100, 0);
                fonts[1].drawText(GameUtil.canvas, fonts[1].wrapText(getLocalizedString(1, 70), 160), 65, 80, 20);
                sprites[3].drawFrame(GameUtil.canvas, 0, (GameUtil.frameCounter >> 1) % sprites[3].countFrames(0), 35, 150, 0);
                fonts[1].drawText(GameUtil.canvas, fonts[1].wrapText(getLocalizedString(1, 71), 160), 65, 130, 20);
                break;
        }
        fonts[0].drawLabel(GameUtil.canvas, new StringBuffer().append("< ").append(cursor2 + 1).append(" / ").append(4).append(" >").toString(), 120, 263, 33);
        // Only in state 2: entry id 23 is collected when its spawn data is negative and its bit 4
        // is clear. The found index is kept in i so bit 4 can be cleared on exit.
        if (defaultState == 2) {
            int findEntry = findEntry(23);
            if (findEntry >= 0 && entitySpawnData[findEntry] < 0 && (entityStates[findEntry] & 4) == 0) {
                collectItem(findEntry);
            }
            advanceTracks();
            for (int i2 = 0; i2 < actorCount; i2++) {
                actors[i2].drawX = GameUtil.toScreen(actors[i2].posX) - cameraX;
                actors[i2].drawY = (GameUtil.toScreen(actors[i2].posY - actors[i2].offsetY) - cameraY) - 32;
                actors[i2].render();
            }
            i = findEntry;
        }
        setMessage(getLocalizedString(1, 1), "");
        if (isTimerDone() && cursor == confirmIndex) {
            if (defaultState == 2) {
                entityStates[i] &= ~4;
            }
            changeState(defaultState);
        }
        // (cursor2 + 3) % 4 steps back one page with wrap, so page 0 goes to page 3.
        if (blinkTimer <= 0) {
            if (GameUtil.isKeyPressed(3)) {
                cursor2 = (cursor2 + 3) % 4;
            } else if (GameUtil.isKeyPressed(4)) {
                cursor2 = ++cursor2 % 4;
            }
        }
        // The footer animation uses frame sequence 1 at animFrame modulo its length.
        focusSprite.drawFrame(GameUtil.canvas, 1, animFrame % focusSprite.countFrames(1), footerX, footerY, 0, 0, 0);
    }

}
