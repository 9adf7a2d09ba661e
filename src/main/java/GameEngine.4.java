/*
 * Static screen logic for the menus, the option and settings screens, the actor speech HUD, paged
 * text reveal, panel drawing, asset teardown, screen transitions and music requests. Screens talk
 * through shared statics: a key press sets cursor and starts blinkTimer, the screen counts it down
 * each frame, and when it reaches zero acts on cursor, usually through changeState. changeState
 * records the screen being left in defaultState and sets blinkTimer to -1, which means idle, so a
 * countdown never carries over into the next screen. Progress and settings go into saveData with
 * writeSaveByte and are persisted by a following writeSaveFile call.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameUtil {
    public static Sprite[] sprites;
    private static short[][][] guiData;
    private static byte[][][] byteTable;
    private static boolean hardMode = false;
    public static int difficulty = 0;
    private static int rowsScroll;
    private static int scrollY;
    private static int scrollZ;
    private static int scrollLimit;
    private static int scrollCount;
    private static int[] intTable;
    private static int actionCounter;
    private static Image[] frames;
    private static int[][][] frameCache;
    private static int[][][] frameMeta;
    static int[] levelBytes;
    public static int currentLayer;
    public static int currentItem;
    public static int saleItem;
    private static byte[] byteBlob;
    public static Sprite[] fonts;
    private static Sprite titleBanner;
    private static Sprite backgroundSprite;
    private static Sprite[] levelAnimations;
    private static int cursor2;
    private static int scroll;
    /**
     * Confirm delay counter: -1 is idle, a key press sets it to 6, it counts down one per frame,
     * and the pending action runs on the frame it reaches 0.
     */
    private static int blinkTimer;
    private static boolean menuBusy;
    private static int entryIndex;
    private static int menuIndex;
    private static int currentIndex;
    private static int lastIndex;
    private static boolean menuLocked;
    private static boolean isSelected;
    private static int nextAction;
    /**
     * Compared against confirmIndex when the delay ends: equal means the key 19 path was taken,
     * anything else the commit path.
     */
    private static int cursor;
    private static boolean backHeld;
    private static int confirmIndex;
    private static int scrollTop;
    private static boolean doorOpen;
    /**
     * Number of characters of the current text page revealed so far by updateTextChoice.
     */
    private static int charLimit;
    private static boolean exiting;
    private static int barMask;
    private static int edgeMask;
    private static int panelColor;
    /**
     * Horizontal scroll offset of the item name in drawPanel, recomputed from frameCounter every
     * draw.
     */
    private static int optionIndex;
    private static Image newBadge;
    /**
     * The screen that was current before the last changeState, used by renderMenuScreen to pick
     * its layout and its return target.
     */
    private static int defaultState;
    private static int returnMenu;
    private static int backMenu;
    /**
     * Gates music requests for states 0 to 9; hintDone gates states 10 and above.
     */
    private static boolean musicEnabled;
    private static boolean hintDone;
    /**
     * Last state passed to Actor.play, or -1 after any stopAll; requestAction uses it to avoid
     * cutting off a track in 0 to 9.
     */
    private static int lastSelectedOption;
    private static boolean needsRedraw;
    public static int cameraX;
    public static Entity activeTarget;
    private static boolean textPending;
    public static int score;
    public static int effectCount;
    public static int burstCount;
    public static int hudX;
    public static int coinCount;
    private static int resultCounter;
    private static byte[][][] tracks;
    private static short[] trackStarts;
    private static short[] trackEnds;
    private static short[] entitySpawnData;
    private static byte[] entityStates;
    public static Entity activeActor;
    /**
     * -1 keeps the actor HUD up indefinitely; otherwise it grows by scrollStep per drawActorHud
     * call and the focus resets at 3000.
     */
    private static int hoverIndex;
    private static Entity[] actors;
    private static int actorCount;
    public static MainEntity mainActor;
    public static BossEntity bossActor;
    public static CameraEntity camera;
    public static CameraActorEntity cameraActor;
    public static boolean compactLayout;
    /**
     * Save bytes: 6 and 7 hold progress, 8 hasOverlay, 9 hardMode, 10 difficulty.
     */
    private static byte[] saveData;
    private static boolean saveLoaded;
    public static boolean godMode;
    private static int panelLeft;
    private static int rowBaseY;
    private static boolean hasOverlay;
    private static int cursorXPos;
    private static int centerX;
    private static Sprite hudSprite;

    private static void updateOptionMenu() {
        // Countdown runs before the key checks, so a delay set to 6 fires on the sixth following
        // frame.
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        titleBanner.drawModule(GameUtil.graphics, 0, 120, 134, 0);
        titleBanner.drawModule(GameUtil.graphics, 1, 120, 134, 0);

        // Two entries, 45 pixels apart starting at y 165; the highlight module is 6 when
        // isSelected and 4 otherwise.
        for (int i = 0; i < 2; i++) {
            hudSprite.drawModule(GameUtil.graphics, 5, cursorXPos, centerX + i * 40 - 17, 0);
            if (cursor2 == i) {
                if (isSelected) {
                    hudSprite.drawModule(GameUtil.graphics, 6, cursorXPos, centerX + 1 + i * 40 - 17, 0);
                } else {
                    hudSprite.drawModule(GameUtil.graphics, 4, cursorXPos, centerX + i * 40 - 17, 0);
                }
            }
            String text = getLocalizedString(1, i + 267);
            Sprite sprite = fonts[0];
            int offset = cursor2;
            int index = i;
            sprite.setPalette(0);
            // the chosen entry blinks while the confirm delay runs
            if (cursor != confirmIndex && cursor2 == i && blinkTimer > 0 && GameUtil.frameCounter % 2 != 0) {
                continue;
            }
            fonts[0].drawText(GameUtil.graphics, text, 120, i * 45 + 165, 3);
            if (i == 0) {
                sprites[4].drawFrame(GameUtil.graphics, 0, 0, 120 - (Sprite.frameWidth >> 1) + 2, i * 45 + 165 - 3, 0);
            } else {
                sprites[9].drawFrame(GameUtil.graphics, 1, 0, 120 + (Sprite.frameWidth >> 1) - 15, i * 45 + 165 - 10, 1);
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
                difficulty = cursor2;
                GameUtil.writeSaveByte(saveData, 10, (byte) difficulty);
                GameUtil.writeSaveByte(saveData, 9, (byte) (hardMode ? 1 : 0));
                writeSaveFile();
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
            int rightPanelWidth = 0;
            activeActor.computeBounds();
            int hudHeight = GameUtil.toScreen(Entity.bounds[3] - Entity.bounds[1]) + 12;
            if (activeActor == mainActor && (mainActor.kind == 134 || mainActor.kind == 135)) {
                rightPanelWidth = hudHeight;
            } else if (activeActor == cameraActor) {
                hudHeight -= 12;
            }
            // Persistent text (-1) never advances toward the 3000 timeout checked below.
            if (hoverIndex != -1) {
                hoverIndex += GameUtil.scrollStep;
            }
            // The anchor is 5 world units past the actor's yPos; half the bubble width is taken
            // from slot 5 of GUI 1 row 0, which showActorInfo sets to 120.
            int hoverY = ((Entity) activeActor).yPos + GameUtil.toWorld(5);
            doorOpen = false;
            // Clamping only applies when the actor is the camera target: with cameraX 0 and width
            // 120, an anchor at screen 50 gives 50 - 60 = -10, under 10, so it moves to world(0 +
            // 60 + 10) plus 5 units.
            if (activeTarget == activeActor && GameUtil.toScreen(hoverY) - cameraX - (getCommandValue(1, 0, 5) >> 1) < 10) {
                hoverY = GameUtil.toWorld(cameraX + (getCommandValue(1, 0, 5) >> 1) + 10) + GameUtil.toWorld(5);
            } else if (activeTarget == activeActor && GameUtil.toScreen(hoverY) - cameraX + (getCommandValue(1, 0, 5) >> 1) > 230) {
                // Past the right margin the bubble is pulled back so its right edge sits at 230
                // and doorOpen records that it flipped side.
                doorOpen = true;
                hoverY = GameUtil.toWorld(cameraX + 240 - (getCommandValue(1, 0, 5) >> 1) - 10) - GameUtil.toWorld(5);
            }
            // Both rows of the current layer get the same position so the text and its frame stay
            // aligned.
            setCommandValue(currentLayer, 1, 3, GameUtil.toScreen(hoverY));
            setCommandValue(currentLayer, 0, 3, GameUtil.toScreen(hoverY));
            // The compact layout places the bubble from anchorY with actionCounter and a fixed
            // size of 17; the normal one sits above the actor's left edge with size 33.
            if (compactLayout) {
                setCommandValue(currentLayer, 1, 4, GameUtil.toScreen(activeActor.xPos) - ((Entity) activeActor).anchorY + 25 + actionCounter);
                setCommandValue(currentLayer, 0, 4, GameUtil.toScreen(activeActor.xPos) - ((Entity) activeActor).anchorY + 25 + actionCounter);
                setCommandValue(currentLayer, 1, 5, 17);
            } else {
                setCommandValue(currentLayer, 1, 4, GameUtil.toScreen(activeActor.xPos - activeActor.halfWidth) - hudHeight + rightPanelWidth);
                setCommandValue(currentLayer, 0, 4, GameUtil.toScreen(activeActor.xPos - activeActor.halfWidth) - hudHeight + rightPanelWidth);
                setCommandValue(currentLayer, 1, 5, 33);
            }
            if (hoverIndex >= 3000) {
                resetFocus();
            }
        }
    }

    /**
     * Reveals the current text page of a GUI line a few characters at a time and pages through it;
     * returns 1 only when the last page is dismissed, otherwise 0.
     */
    private static int updateTextChoice(int gui) {
        int line = 0;
        short colorSlot = 0;
        short templateType = 0;
        short format = 0;
        // GUI 2 and 8 read their text from row 3 and GUI 1 from row 1; any other id falls back to
        // row 0 with text id 0 and group 0.
        if (gui == 2) {
            line = 3;
            colorSlot = getCommandValue(2, 3, 1);
            templateType = getCommandValue(2, 3, 2);
        } else if (gui == 8) {
            line = 3;
            colorSlot = getCommandValue(8, 3, 1);
            templateType = getCommandValue(8, 3, 2);
        } else if (gui == 1) {
            line = 1;
            colorSlot = getCommandValue(1, 1, 1);
            templateType = getCommandValue(1, 1, 2);
        }
        String msg = getLocalizedString(templateType, colorSlot);
        msg = fonts[getCommandValue(gui, line, 6)].wrapText(msg, getCommandValue(gui, line, 8));
        Sprite sprite = fonts[getCommandValue(gui, line, 6)];
        short width = getCommandValue(gui, line, 8);
        format = getCommandValue(gui, line, 10);
        short color = getCommandValue(gui, line, 6);
        // measureText output is read as w[0] = total line count and w[1 + 2k] = character end
        // offset of line k.
        short[] w = sprite.measureText(msg, width);
        removeReleasedKeys();
        setCommandValue(gui, line, 1, colorSlot);
        // Slot 9 holds the first line of the current page and slot 10 the lines per page: with 5
        // lines, row 3 and 4 per page, only 2 lines are shown.
        short row = getCommandValue(gui, line, 9);
        int lines = w[0] - row;
        short fmt = getCommandValue(gui, line, 10);
        int clamped = Math.min(lines, fmt);
        int t = w[1 + (row << 1)];
        // Because + binds tighter than <<, the index is 1 + 2 * (row + i); the loop stops early at
        // a zero offset so t is the end of the last real line on the page.
        for (int i = 0; i < clamped && w[1 + (row + i << 1)] != 0; i++) {
            t = w[1 + (row + i << 1)];
        }
        // One character is revealed every second frame until the page end or the string end.
        if (charLimit < msg.length() && charLimit < t) {
            if (GameUtil.frameCounter % 2 == 0) {
                charLimit++;
            }
        }
        // Once the page is fully shown, charLimit is clamped and exiting marks that the page is
        // waiting for input.
        if (charLimit >= t) {
            exiting = true;
            charLimit = t;
        }
        if (charLimit >= msg.length()) {
            exiting = true;
            charLimit = msg.length();
        }
        // Holding key 5 while text is still revealing skips 6 characters per frame, capped at
        // length - 1 so the clamp above completes the page.
        if (GameUtil.isKeyHeld(5)) {
            if (charLimit >= t || charLimit >= msg.length()) {
                if (GameUtil.isKeyPressed(5)) {
                    // With 5 lines, row 3 and 2 shown, 3 + 2 >= 5 means the last page: state
                    // resets for the next message and 1 is returned.
                    if (row + clamped >= w[0]) {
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
                        guiData[gui][line][9] += (short) clamped;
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
     * Draws up to three layers chosen by bits of scrollOffsetTargetSlow: a gradient (barMask),
     * side edges with caps (edgeMask) and a black item banner (panelColor); index is the top y and
     * scrollOffsetTarget the height.
     */
    private static void drawPanel(int id, int index, int state, int scrollOffsetTarget, int scrollOffsetTargetSlow, int col) {
        int h;
        // The gradient is drawn as height / 2 strips of 2 pixels from the bottom up, with col in
        // the top byte and the colour channels scaling with i / h; for h = 10 and i = 5 the
        // channels are 1, 15 and 3.
        if ((scrollOffsetTargetSlow & barMask) != 0 && GameUtil.currentScreen != 13) {
            h = scrollOffsetTarget >> 1;
            for (int i = 0; i < h; i++) {
                if (GameUtil.currentScreen == 13) {
                    fillPatternRect(col << 24 |
                            (i * 104 / h) << 16 |
                            (i * 60 / h) << 8 |
                            ((i << 1) / h), 0, index + scrollOffsetTarget - ((i + 1) << 1), 240, 2);
                } else {
                    fillPatternRect(col << 24 |
                            (i * 3 / h) << 16 |
                            (i * 31 / h) << 8 |
                            (i * 6 / h), 0, index + scrollOffsetTarget - ((i + 1) << 1), 240, 2);
                }
            }
        }
        // Edge tiles are 20 pixels tall, repeated height / 20 times at x 0 and mirrored at x 240,
        // then capped at top and bottom.
        if ((scrollOffsetTargetSlow & edgeMask) != 0) {
            h = scrollOffsetTarget / 20;
            for (int i = 0; i < h; i++) {
                sprites[42].drawModule(GameUtil.graphics, 21, 0, index + i * 20, 0);
                sprites[42].drawModule(GameUtil.graphics, 21, 240, index + i * 20, 1);
            }
            sprites[42].drawModule(GameUtil.graphics, 20, 0, index, 0);
            sprites[42].drawModule(GameUtil.graphics, 19, 0, index + scrollOffsetTarget, 0);
        }
        if ((scrollOffsetTargetSlow & panelColor) != 0) {
            GameUtil.graphics.setColor(0);
            GameUtil.fillRect(0, index, 240, scrollOffsetTarget);
            String text = getLocalizedString(2, currentItem);
            fonts[1].setPalette(0);
            // The item name in group 2 is drawn at 240 - optionIndex, so it scrolls leftward as
            // optionIndex grows.
            fonts[1].drawText(GameUtil.graphics, text, 240 - optionIndex, index + (scrollOffsetTarget >> 1) - 2, 6);
            // The icon beside the name is frame 30 for the item on sale and frame 29 otherwise.
            if (saleItem == currentItem) {
                sprites[19].drawFrame(GameUtil.graphics, 30, 0, 240 - optionIndex - 20, index + (scrollOffsetTarget >> 1) + 3, 0);
            } else {
                sprites[19].drawFrame(GameUtil.graphics, 29, 0, 240 - optionIndex - 20, index + (scrollOffsetTarget >> 1) + 3, 0);
            }
            // Updated after drawing, so each frame shows the previous offset; the period is
            // measureHeight + 240 frames, letting the text pass fully off screen before wrapping.
            optionIndex = GameUtil.frameCounter % (Sprite.measureHeight() + 240);
            h = scrollOffsetTarget / 20;
            for (int i = 0; i < h; i++) {
                sprites[42].drawModule(GameUtil.graphics, 21, 0, index + i * 20, 0);
                sprites[42].drawModule(GameUtil.graphics, 21, 240, index + i * 20, 1);
            }
            sprites[42].drawModule(GameUtil.graphics, 19, 0, index + scrollOffsetTarget, 0);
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
            hoverIndex = -1;
        } else {
            hoverIndex = 0;
        }
        String text = getLocalizedString(textGroup, textId);
        // Wrapping at 120 pixels gives the line count stored in slot 6 of row 0; slot 5 gets the
        // same 120 that drawActorHud uses as the bubble width.
        short[] len = fonts[1].measureText(text, 120);
        int state = 1;
        // Layer 1 is always used; rows 0 and 1 both get the text id in slot 1 and the group in
        // slot 2.
        currentLayer = state;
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
        setCommandValue(currentLayer, 0, 6, len[0]);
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
        int state;
        int optionCount;
        int toggleRow;
        // From state 2 or 27 GUI 4 is used with the banner; a fourth option appears once save byte
        // 6 shows progress or hardMode is set, and row 3 slot 0 is set to 6 or -1 to match.
        if (defaultState == 2 || defaultState == 27) {
            titleBanner.drawModule(GameUtil.graphics, 0, 120, 134, 0);
            state = 4;
            toggleRow = 4;
            if (GameUtil.readSaveByte(saveData, 6) > 0 ||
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
            state = 5;
            optionCount = 3;
            toggleRow = 3;
        }

        // While the confirmation dialog is up (backHeld), the menu itself is not drawn.
        if (!backHeld) {
            GameUtil.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            if (defaultState == 2) {
                for (int i = 0; i < guiData[state].length; i++) {
                    setCommandValue(state, i, 7, 0);
                }
            }
            for (int i = 0; i < optionCount; i++) {
                hudSprite.drawModule(GameUtil.graphics, 5, panelLeft, rowBaseY + i * 40, 0);
            }
            if (isSelected) {
                hudSprite.drawModule(GameUtil.graphics, 6, panelLeft, getCommandValue(state, cursor2, 4) - 13 + 1, 0);
            } else {
                hudSprite.drawModule(GameUtil.graphics, 4, panelLeft, getCommandValue(state, cursor2, 4) - 13, 0);
            }
            // Each toggle row shows text 10 when on and 11 when off.
            setCommandValue(state, toggleRow, 1, musicEnabled ? 10 : 11);
            setCommandValue(state, toggleRow + 1, 1, hintDone ? 10 : 11);
            setCommandValue(state, toggleRow + 2, 1, hasOverlay ? 10 : 11);
            drawScript(state);
            drawSoftKeys(getLocalizedString(1, 1), getLocalizedString(1, 304));
        }

        if (backHeld) {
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
                    createNewSave();
                    hardMode = false;
                    difficulty = 0;
                    hasOverlay = false;
                    cursor2 = 0;
                }
                setFocusState(false, confirmIndex);
            }
            return;
        }
        if (GameUtil.isKeyPressed(5)) {
            switch (cursor2) {
                case 0:
                    // Turning music on plays state 10, which requestAction only allows when
                    // hintDone is true, so hintDone is forced on for the call and then restored.
                    musicEnabled = !musicEnabled;
                    if (musicEnabled) {
                        if (hintDone) {
                            requestAction(0, 10, 1, 100, 7);
                        } else {
                            hintDone = true;
                            requestAction(0, 10, 1, 100, 7);
                            hintDone = false;
                        }
                    } else {
                        Actor.stopAll();
                        lastSelectedOption = -1;
                    }
                    break;
                case 1:
                    // Turning sound on plays state 10; turning it off stops slot 0 only if state
                    // 10 is what is playing.
                    hintDone = !hintDone;
                    if (hintDone) {
                        requestAction(0, 10, 1, 100, 7);
                    } else if (Actor.getStatus(0) == 10) {
                        Actor.setStatus(0);
                    }
                    break;
                case 2:
                    // The overlay toggle is the only setting written to the save file right away.
                    hasOverlay = !hasOverlay;
                    GameUtil.writeSaveByte(saveData, 8, (byte) (hasOverlay ? 1 : 0));
                    writeSaveFile();
                    break;
            }
        }
        if (GameUtil.isKeyPressed(5)) {
            // The fourth option only exists in the four-option layout; it stores action 305 and
            // opens the confirmation focus.
            if (cursor2 == 3) {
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
        resetLevel(true);
        releaseActors();
        tracks = null;
        trackStarts = null;
        entitySpawnData = null;
        trackEnds = null;
        entityStates = null;
        levelAnimations[1] = null;
        levelAnimations[2] = null;
        levelAnimations[3] = null;
        Actor.resetSlot(0, true);
        Actor.resetSlot(1, true);
        Actor.resetSlot(2, true);
        Actor.resetSlot(3, true);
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
                actors[i].releaseTitle();
                actors[i] = null;
            }
        }
        actorCount = 0;
        mainActor = null;
        camera = null;
        bossActor = null;
        cameraActor = null;
    }

    /**
     * Enters a screen: runs setup for the target, then cleanup keyed on the screen being left, and
     * only then updates currentScreen.
     */
    public static void changeState(int state) {
        switch (state) {
            // Progress in either save slot, or godMode, preselects the second main menu entry;
            // arriving from screen 18 marks the save as loaded.
            case 2:
                cursor2 = 0;
                currentIndex = 0;
                lastIndex = -1;
                scroll = 0;
                compactLayout = false;
                if (GameUtil.readSaveByte(saveData, 6) != 0 ||
                        GameUtil.readSaveByte(saveData, 7) != 0 || godMode) {
                    menuIndex = 2;
                    cursor2 = 1;
                } else {
                    menuIndex = 0;
                }
                switch (GameUtil.currentScreen) {
                    case 18:
                        saveLoaded = true;
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                menuIndex = -1;
                cursor2 = 0;
                break;

            case 13:
            case 5:
                // Coming from screen 2 or 24, tracks are advanced until advanceTracks returns 0 or
                // less.
                if (GameUtil.currentScreen == 2 || GameUtil.currentScreen == 24) {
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
                if (GameUtil.currentScreen == 9 || GameUtil.currentScreen == 7
                        || GameUtil.currentScreen == 14) {
                    releaseTitle();
                    playEntrySound();
                } else if (GameUtil.currentScreen == 11) {
                    tintFrames(17, 0, 16776549);
                    sprites[17].setBounds(0, 0, -1, -1);
                }
                break;
            case 11:
                // The background sprite is loaded from resource "/4" only once and kept across
                // later entries.
                if (backgroundSprite == null) {
                    backgroundSprite = new Sprite();

                    GameUtil.loadResource("/4");

                    backgroundSprite.setImages(GameUtil.loadSpriteImage(3), 0);
                    backgroundSprite.setBounds(0, 0, -1, -1);
                    GameUtil.flushFrame();
                }
                if (GameUtil.currentScreen == 8) {
                    scrollY = 0;
                    scrollZ = 0;
                    scrollLimit = 3;
                    rowsScroll = 0;
                    scrollCount = 0;
                    tintFrames(17, 0, 2858477);
                    sprites[17].setBounds(0, 0, -1, -1);
                } else if (GameUtil.currentScreen == 14) {
                    playEntrySound();
                }

                break;
            case 9:
            case 7:
                newBadge = null;
                fonts[0].setColorSlot(1, -1);
                releaseTitle();
                Actor.stopAll();
                lastSelectedOption = -1;
                break;
            case 16:
                // The selection starts at the progress byte for the current mode: byte 7 for hard
                // mode at difficulty 1, byte 6 otherwise, and 0 in godMode.
                if (godMode) {
                    cursor2 = 0;
                } else if (hardMode && difficulty == 1) {
                    cursor2 = GameUtil.readSaveByte(saveData, 7);
                } else {
                    cursor2 = GameUtil.readSaveByte(saveData, 6);
                }

                // Keeps the cursor in a 3-row window: cursor2 = 5 gives scroll 3, so rows 3 to 5
                // are shown with the cursor on the last row.
                scroll = 0;
                if (scroll > cursor2) {
                    scroll = cursor2;
                }
                if (scroll <= cursor2 - 3) {
                    scroll = cursor2 - 3 + 1;
                }
                break;
            case 24:
                cursor2 = 0;
                break;
            case 27:
                cursor2 = 0;
                break;
            case 14:
                optionIndex = 0;
                cursor2 = 0;
                menuIndex = 1;
                Actor.stopAll();
                lastSelectedOption = -1;
                break;
            case 6:
                scrollTop = 228;
                if (GameUtil.currentScreen != 2) {
                    Actor.stopAll();
                    lastSelectedOption = -1;
                    requestAction(0, 2, 1, 100, 0);

                }
                break;
            case 23:
                cursor2 = confirmIndex;
                break;

            case 1:
            case 17:
                Actor.stopAll();
                lastSelectedOption = -1;
                compactLayout = false;
                break;
            case 15:
                Actor.stopAll();
                lastSelectedOption = -1;
                requestAction(0, 5, 1, 100, 0);
                // Progress is only ever raised: the row of nextMenuCode is stored in byte 7 for
                // hard mode at difficulty 1, otherwise in byte 6, and only when larger than the
                // saved value.
                if (nextMenuCode() <= 12) {
                    if (hardMode && difficulty == 1 && menuRowOf(nextMenuCode()) > GameUtil.readSaveByte(saveData, 7)) {
                        GameUtil.writeSaveByte(saveData, 7, (byte) menuRowOf(nextMenuCode()));
                        writeSaveFile();
                    } else if ((!hardMode || difficulty == 0) && menuRowOf(nextMenuCode()) > GameUtil.readSaveByte(saveData, 6)) {
                        GameUtil.writeSaveByte(saveData, 6, (byte) menuRowOf(nextMenuCode()));
                        writeSaveFile();
                    }
                }

                resultCounter = 0;
                // Both best counts become at least the current run's values and never less than 1.
                if (burstCount < effectCount) {
                    burstCount = effectCount;
                }
                if (burstCount == 0) {
                    burstCount = 1;
                }
                if (coinCount < hudX) {
                    coinCount = hudX;
                }
                if (coinCount == 0) {
                    coinCount = 1;
                }

                break;
            case 12:
                Actor.stopAll();
                lastSelectedOption = -1;
                requestAction(0, 4, 1, 100, 0);
                break;
            default:
                break;
        }
        // This switch still sees the screen being left, since currentScreen is only updated below.
        switch (GameUtil.currentScreen) {
            case 15:
                setScoreVisible(true);
                break;
            case 12:
                // Going from 12 to 8 restarts the entry music for the current entryIndex.
                if (state == 8) {
                    Actor.stopAll();
                    lastSelectedOption = -1;
                    playEntrySound();
                }
                break;
            case 11:
                // Screens 11 and 8 are remembered in backMenu as return targets.
                backMenu = GameUtil.currentScreen;
                if (sprites[50] != null) {
                    sprites[50].setColorSlot(1, -1);
                    sprites[50].setColorSlot(2, -1);
                    sprites[50].setColorSlot(3, -1);
                }
                break;
            case 8:

                backMenu = GameUtil.currentScreen;
                break;

            default:

                break;
        }

        // The countdown is set to -1, not 0, so the new screen does not act on a pending
        // confirmation in its first frame.
        GameUtil.frameCounter = 0;
        blinkTimer = -1;
        defaultState = GameUtil.currentScreen;
        GameUtil.currentScreen = state;

        GameUtil.onScreenChanged();
    }

    /**
     * Plays a music state on Actor slot 0 and records it in lastSelectedOption.
     */
    public static void requestAction(int player, int state, int volume, int channel, int repeats) {
        try {
            // While a state from 0 to 9 is playing, new requests are dropped; every stopAll caller
            // resets lastSelectedOption to -1 to release this guard.
            if (Actor.isBusy(0) && lastSelectedOption >= 0 && lastSelectedOption <= 9) {
                return;
            }
        } catch (Exception e) {
            // A failure querying the player stops all playback and clears the recorded state.
            e.printStackTrace();
            Actor.stopAll();
            lastSelectedOption = -1;
        }
        // States up to 9 need musicEnabled and states 10 and above need hintDone; for state 10 the
        // call returns whenever hintDone is false.
        if ((!musicEnabled || state > 9) && (!hintDone || state < 10)) {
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
        lastSelectedOption = state;
    }

    /**
     * Picks the entry music from entryIndex in pairs (0-1 → 7, 2-3 → 9, 4-5 → 8, 6 and 8 → 6, 7, 9
     * and 10 → 3); other values play nothing, and requestAction's gating still applies.
     */
    private static void playEntrySound() {
        switch (entryIndex) {
            case 9:
            case 7:
            case 10:
                requestAction(0, 3, 1, 100, 0);
                break;
            case 6:
            case 8:
                requestAction(0, 6, 1, 100, 0);
                break;
            case 4:
            case 5:
                requestAction(0, 8, 1, 100, 0);
                break;
            case 2:
            case 3:
                requestAction(0, 9, 1, 100, 0);
                break;
            case 0:
            case 1:
                requestAction(0, 7, 1, 100, 0);
                break;
        }
    }
}
