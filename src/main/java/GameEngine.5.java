/*
 * Runs one frame of the play screen and sets up a stage start. updateAndRender first handles a
 * combo check and the god-mode keys, then refreshes the HUD. It then draws in one of two ways.
 * With compactLayout it builds the view one scan line at a time from the frames images, adding
 * segment edge lines, a shake offset, a line burst and the vehicle HUD. Otherwise it draws actor
 * layers, counters, a fade and an on-screen touch pad. Static fields such as cachedLayout,
 * scrollStep, blinkTimer and buttonWidth carry state from one frame to the next, and startStage
 * only stores a start position and requests state 4.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameUtil
{

    /**
     * Shared sprite sheets, picked by fixed index; this file uses entries 19, 20, 31 and 42.
     */
    public static Sprite[] sprites;

    private static int frameCounter;

    private static boolean hardMode = false;

    public static int difficulty = 0;

    private static String langPath = "/EN";

    private static int saveSlot = 1;

    /**
     * Sub-step of the scrolling segment pattern, derived from scrollOffset modulo 8; 0 marks a
     * completed step.
     */
    private static int scrollStep = 0;

    private static int scrollOffset = 0;

    /**
     * Toggles between 0 and 1 each time scrollStep wraps, and chooses which alternate segment
     * pairs get edge lines.
     */
    private static int pendingAction;

    /**
     * Per segment, the number of rows its marker moves across one full scroll cycle of 8
     * sub-steps.
     */
    private static int[] segmentSteps;

    /**
     * Per segment, the base row index in frames before the scroll advance is added.
     */
    private static int[] cacheA;

    /**
     * One entry per segment: [0] row index into frames, [1] horizontal shift of that row, [2] bend
     * offset of that row, all refreshed every compact frame.
     */
    private static int[][] cachedLayout;

    /**
     * Vertical shake offset added to every drawn row and edge line.
     */
    private static int actionCounter;

    private static int[] rowTable;

    /**
     * One image per drawn row; the row loop indexes it from 0 to 78, so it needs at least 79
     * entries.
     */
    private static Image[] frames;

    /**
     * Horizontal offset of camera.worldX from 51200; each row shifts in proportion to it and to
     * its row index.
     */
    private static int cameraYOffset;

    /**
     * Strength of the row bend; 0 means no bend, and it is cleared once lastIndex2 has passed
     * below the view.
     */
    static int pendingEvent;

    static int hoverIndex2;

    static int lastIndex2;

    /**
     * Row index where the bend begins, or -1 for no bend; bottomLimit is the row where it reaches
     * full size.
     */
    private static int hiBound;

    private static int bottomLimit;

    /**
     * Pixel data read back after buildSpriteFrames, with imageSize holding its width and height.
     */
    static int[] decodeBuffer;

    static int[] imageSize;

    public static int currentLayer;

    private static int activeItem;

    private static int animSpeed;

    private static int animOffset;

    private static int arcDirection;

    private static int animDropY;

    public static int stageIndex;

    private static GameObject focusObject;

    public static Sprite[] fonts;

    /**
     * Three ints per index; element currentIndex2 * 3 + 2 decides whether layer 3 is drawn first.
     */
    private static int[] flags;

    /**
     * Countdown started by key 18; while above 0 the bottom button flickers on odd ticks.
     */
    private static int blinkTimer;

    private static boolean overlayShown;

    public static int currentIndex2;

    public static int chapterNumber;

    private static Image backgroundImage;

    public static boolean debugToggle;

    private static int pendingPosX;

    private static int pendingPosY;

    private static int pendingFacing;

    private static int fadeAlpha;

    private static int animTick;

    public static int screenId;

    private static boolean dirty;

    private static int shakeAmount;

    public static int cameraX;

    public static int cameraY;

    public static GameObject activeTarget;

    public static GameObject carriedEntity;

    public static GameObject draggedSprite;

    private static int shakeActive;

    private static int shakeTimer;

    /**
     * Rows used when column 0 is 0: [1] is a frame of sprites[20], and [3] and [2] are shown as
     * "[3] / [2]".
     */
    private static short[][] cueTable;

    public static int checkpointIndex;

    public static int effectCount;

    public static int hitCount;

    public static int burstCount;

    public static int hudX;

    public static int pickupCount;

    public static Player mainActor;

    public static Vehicle camera;

    public static boolean compactLayout;

    private static int canvasW;

    private static int canvasH;

    private static int lineOriginX;

    private static int lineOriginY;

    private static int lineSpread;

    /**
     * Eight entries of [packed direction, random extra length], filled again each frame the burst
     * is shown.
     */
    private static int[][] lineTargets;

    public static boolean godMode;

    private static int pointerX;

    private static int pointerY;

    private static int padTop;

    private static int padSide;

    private static int padStep;

    /**
     * Width of the bottom button's hit box, reset to 30 at the end of every drawn frame.
     */
    private static int buttonWidth;

    private static int bottomButtonY;

    private static boolean hasOverlay;

    private static int anchorX;

    private static int anchorY;

    private static int centerX2;

    private static int centerY;

    private static Sprite hudSprite;

    private static GameObject hitSprite;

    private boolean hasTouch = false;

    private boolean isFacingLeft = false;

    private static int dragX2;

    private static int dragY2;

    /**
     * activeTarget is dereferenced without a null check after the god-mode block, so it must be
     * set before each call.
     */
    private static void updateAndRender()
    {
        // A completed combo requests state 15 and makes sure burstCount is at least 1 for that
        // state.
        if (advanceCombo())
        {
            changeState(15);
            if (burstCount <= 0)
            {
                burstCount = 1;
            }
        }
        if (godMode)
        {
            // Key 17 flips debugToggle and sets the weapon fields to fixed values; key 7 refills
            // the target's health to its maximum.
            if (GameUtil.isKeyPressed(17))
            {
                debugToggle = !debugToggle;
                Player.ownedWeapons = 15;
                Player.currentWeapon = 0;
            }
            if (GameUtil.isKeyPressed(7) && activeTarget != null)
            {
                ((Unit) activeTarget).health = ((Unit) activeTarget).maxHealth;
            }
        }
        refreshHud();
        // The whole frame is skipped only while activeTarget's typeId is 22 or 142 and screenId is
        // 0.
        if (activeTarget.typeId != 22 && activeTarget.typeId != 142 || screenId != 0)
        {
            // Any exception thrown while drawing is printed, and the key-18 and state handling
            // below still runs for that frame.
            try
            {
                if (compactLayout)
                {
                    if (shakeActive != 0)
                    {
                        // Adding on even ticks and subtracting on odd ticks makes actionCounter
                        // swing between 0 and shakeAmount; it is zeroed once shakeTimer runs out.
                        if (GameUtil.tick % 2 == 0)
                        {
                            actionCounter = actionCounter + shakeAmount;
                        }
                        else
                        {
                            actionCounter = actionCounter - shakeAmount;
                        }
                        if (shakeTimer <= 0)
                        {
                            shakeActive = 0;
                            actionCounter = 0;
                        }
                    }
                    boolean warp = false;
                    // The line burst below is drawn only in screen mode 8 when the absolute
                    // heading is at least 2048.
                    if (GameUtil.screenMode == 8 && Math.abs(Vehicle.heading) >= Math.abs(-2048))
                    {
                        warp = true;
                    }

                    GameUtil.graphics.setColor(0);
                    GameUtil.fillRect(0, 0, 240, 268);
                    if (flags[currentIndex2 * 3 + 2] != -1)
                    {
                        Actor.drawLayer(GameUtil.graphics, 0, 0, 3);
                    }
                    // Allocated once, sized from segmentSteps, and then reused on every frame.
                    if (cachedLayout == null)
                    {
                        cachedLayout = new int[segmentSteps.length - 1][3];
                    }
                    if (GameUtil.screenMode == 8 && camera.airTime > 0)
                    {
                        // Example: with heading -40 each frame, scrollOffset grows by 40.
                        // scrollStep rises through 1..7, and when it returns to 0 the offset is
                        // cleared and pendingAction flips. A negative pixel value leaves
                        // scrollStep between -7 and -1, because Java's % keeps the sign.
                        scrollOffset = scrollOffset - Vehicle.heading;
                        scrollStep = GameUtil.toPixels(scrollOffset / 4);
                        scrollStep %= 8;
                        if (scrollStep == 0)
                        {
                            scrollOffset = 0;
                            pendingAction = 1 - pendingAction;
                        }
                    }
                    for (int i2 = 0; i2 < segmentSteps.length - 1; i2++)
                    {
                        // Example: base 10, step 16 and scrollStep 4 give row 10 + 64 / 8 = 18;
                        // only the upper end is clamped.
                        int k4 = cacheA[i2] + (segmentSteps[i2] * scrollStep) / 8;
                        if (k4 > frames.length - 1)
                        {
                            k4 = frames.length - 1;
                        }
                        cachedLayout[i2][0] = k4;
                    }

                    GameUtil.setClip(0, 0, 240, 268);
                    drawEffects();
                    int k2 = 268;
                    int l2 = 0;
                    int l3 = 0x14c;
                    int i4 = 0;
                    // Computed before the row loop, which multiplies it into every row's shift.
                    cameraYOffset = ((GameObject) camera).worldX - 51200;
                    hiBound = -1;
                    bottomLimit = -1;
                    if (pendingEvent != 0)
                    {
                        // hiBound is 78 while the bend start is at or below the bottom of the
                        // view, and -1 while it is above the top. Between the two it is scaled
                        // from the start's distance to the view bottom.
                        if (hoverIndex2 >= cameraY + k2)
                        {
                            hiBound = 78;
                        }
                        else if (hoverIndex2 <= cameraY)
                        {
                            hiBound = -1;
                        }
                        else
                        {
                            hiBound = 78 - GameUtil.toPixels((cameraY + 268 - hoverIndex2) * 75);
                        }
                        // Once lastIndex2 is past the bottom edge the bend is over, so both bounds
                        // and the strength are cleared.
                        if (lastIndex2 > cameraY + k2)
                        {
                            hiBound = -1;
                            bottomLimit = -1;
                            pendingEvent = 0;
                        }
                        else if (lastIndex2 > cameraY)
                        {
                            bottomLimit = 78 - GameUtil.toPixels((cameraY + 268 - lastIndex2) * 75);
                        }
                        else
                        {
                            bottomLimit = 0;
                        }
                    }
                    // One image row per screen line, from the bottom of the view up to the horizon
                    while (k2 > 189)
                    {
                        i4 = l3 - 20 >> 2;
                        // Example: with 79 frames and cameraYOffset 7900, row 78 shifts by 7800
                        // units and row 0 not at all.
                        int imgDyn = (i4 * cameraYOffset) / frames.length;
                        if (hiBound == -1 || bottomLimit == -1)
                        {
                            l2 = 0;
                        }
                        else if (i4 >= bottomLimit)
                        {
                            // Rows at or above hiBound keep l2 at 0, because l2 is reset at the
                            // end of each pass.
                            if (i4 < hiBound)
                            {
                                // Example: pendingEvent 2, hiBound 78 and i4 62 give 2 * 16 * 16
                                // >> 7 = 4 pixels; the bend grows with the square of the distance
                                // from hiBound.
                                l2 = (pendingEvent * (hiBound - i4) * (hiBound - i4)) >> 7;
                            }
                        }
                        else
                        {
                            // Rows below bottomLimit all take the full bend for the whole span, so
                            // the curve flattens out past that row.
                            l2 = (pendingEvent * (hiBound - bottomLimit) * (hiBound - bottomLimit)) >> 7;
                        }
                        // Stores the shift and bend of each segment whose marker sits on this row,
                        // for the edge lines drawn after the loop.
                        for (int i5 = 0; i5 < cachedLayout.length; i5++)
                        {
                            if (cachedLayout[i5][0] == i4)
                            {
                                cachedLayout[i5][1] = imgDyn;
                                cachedLayout[i5][2] = l2;
                            }
                        }

                        // Entry 4 also takes the last row's values, so segmentSteps needs at least
                        // six entries.
                        if (i4 == frames.length - 1)
                        {
                            cachedLayout[4][1] = imgDyn;
                            cachedLayout[4][2] = l2;
                        }
                        int j5 = frames[i4].getWidth();
                        int j6 = j5 << 1;
                        // Anchor 20 is TOP | LEFT, so this image ends exactly at x = 120 minus the
                        // shift plus the bend.
                        GameUtil.graphics.drawImage(frames[i4], 0x78 - (j6 >> 1) - GameUtil.toPixels(imgDyn) + l2, k2 + actionCounter, 20);
                        // Draws a one-pixel-high region of the same width from the centre line
                        // with transform 2, forming the right half of the row.
                        GameUtil.drawRegion(frames[i4], 0, 0, j6 >> 1, 1, 2, 0x78 - GameUtil.toPixels(imgDyn) + l2, k2 + actionCounter, 20);
                        k2--;
                        l3 = l3 - 4;
                        l2 = 0;
                    }

                    GameUtil.graphics.setColor(0x999999);
                    // With pendingAction 0 segments 0, 2, 4... are drawn; with 1 the start moves
                    // to 1 and segments 1, 3, 5... are drawn, so the pattern swaps each scroll
                    // cycle.
                    for (int j4 = pendingAction; j4 < cachedLayout.length - 1; j4++)
                    {
                        if ((pendingAction + j4) % 2 != 0)
                        {
                            continue;
                        }
                        int s = j4;
                        // Each edge sits a third of the row image's width left or right of centre,
                        // moved by the row's shift and bend.
                        int k5 = 0x78 - frames[cachedLayout[s][0]].getWidth() / 3 - GameUtil.toPixels(cachedLayout[s][1]) + cachedLayout[s][2];
                        int k6 = 0x78 - frames[cachedLayout[s + 1][0]].getWidth() / 3 - GameUtil.toPixels(cachedLayout[s + 1][1]) + cachedLayout[s + 1][2];
                        // The y position follows the marker's row index, offset by the shake; a
                        // zero-height step is skipped.
                        int l6 = 0x10c + actionCounter - 79 + cachedLayout[s][0];
                        int j7 = 0x10c + actionCounter - 79 + cachedLayout[s + 1][0];
                        if (l6 == j7)
                        {
                            continue;
                        }
                        GameUtil.drawLine(k5, l6, k6, j7);
                        GameUtil.drawLine(k5 - 1, l6, k6 - 1, j7);
                        // Segments past index 1 get an extra line for a thicker edge.
                        if (s > 1)
                        {
                            GameUtil.drawLine(k5, l6, k6 + 1, j7);
                        }
                        k5 = 0x78 + frames[cachedLayout[s][0]].getWidth() / 3 - GameUtil.toPixels(cachedLayout[s][1]) + cachedLayout[s][2];
                        k6 = 0x78 + frames[cachedLayout[s + 1][0]].getWidth() / 3 - GameUtil.toPixels(cachedLayout[s + 1][1]) + cachedLayout[s + 1][2];
                        GameUtil.drawLine(k5, l6, k6, j7);
                        GameUtil.drawLine(k5 - 1, l6, k6 - 1, j7);
                        if (s > 1)
                        {
                            GameUtil.drawLine(k5, l6, k6 + 1, j7);
                        }
                    }

                    if (screenId != 13 || animTick == 0)
                    {
                        resetLevelTimers();
                    }
                    if (warp)
                    {
                        for (int k3 = 0; k3 < 8; k3++)
                        {
                            lineTargets[k3][0] = GameUtil.randomInt(0, GameUtil.randomMax);
                            lineTargets[k3][1] = GameUtil.randomInt(0, 50);
                        }

                        lineOriginX = ((Actor) activeTarget).originX;
                        lineOriginY = ((Actor) activeTarget).originY;
                        GameUtil.graphics.clipRect(1, 1, canvasW - 2, canvasH - 2);
                        // Each line runs outward from the target's origin, from 20 units to
                        // (lineSpread + random 0..50) / 10 units along its direction.
                        for (int l4 = 0; l4 < 8; l4++)
                        {
                            int l5 = GameUtil.unpackX(lineTargets[l4][0]) << 4;
                            int l6 = GameUtil.unpackY(lineTargets[l4][0]) << 4;
                            int k7 = (lineSpread + lineTargets[l4][1]) / 10;
                            GameUtil.graphics.setColor(0xffffff);
                            GameUtil.graphics.drawLine(lineOriginX + GameUtil.toPixels(l5 * 20), lineOriginY + GameUtil.toPixels(l6 * 20), lineOriginX + GameUtil.toPixels(l5 * k7), lineOriginY + GameUtil.toPixels(l6 * k7));
                        }

                    }
                    positionSprite(camera);
                    // A drag outside the bottom button moves the vehicle marker; throttle is
                    // clamped to 80..155, so dragY2 = 200 gives 155.
                    if (!isPointInRect(dragX2, dragY2, 0, bottomButtonY, buttonWidth, 30))
                    {
                        Vehicle.driftDistance = dragX2;
                        Vehicle.throttle = dragY2;
                        if (dragY2 > 155)
                        {
                            Vehicle.throttle = 0x9b;
                        }
                        else if (dragY2 < 80)
                        {
                            Vehicle.throttle = 0x50;
                        }
                    }
                    // Both masks are set before refreshSprites, which reads them.
                    GameObject.hideMask = 0x4000000000000000L;
                    GameObject.showMask = 0L;
                    GameObject.refreshSprites();
                    if (camera.worldY >= 0x12c00)
                    {
                        // Frame 12 is used while a tow target exists and frame 11 otherwise; below
                        // worldY 0x12c00 the marker is not drawn and nitroOn is cleared.
                        sprites[31].drawFrame(GameUtil.graphics, Vehicle.towTarget != null ? 12 : 11, 0, Vehicle.driftDistance, Vehicle.throttle, 0);
                    }
                    else
                    {
                        Vehicle.nitroOn = false;
                    }
                    if (Vehicle.towTarget != null)
                    {
                        Vehicle.towTarget.handleEvent(Vehicle.towTarget, 0, 0, 0, 10);
                        drawHudPanel(0, 20, 1, 100, 7);
                    }
                    camera.renderOverlay();
                    sprites[42].drawCell(GameUtil.graphics, 25, 0xaa, 5, 0);
                    fonts[0].drawGlyphs(GameUtil.graphics, hudX, 2, 220, 21, 3);
                    if (Vehicle.score > 0)
                    {
                        // score drains by twice the frame delta, so i8 = 0x300 - score grows as it
                        // drains and drives the frame built below.
                        Vehicle.score = Vehicle.score - (GameUtil.frameDelta << 1);
                        int i8 = 0x300 - Vehicle.score;
                        buildSpriteFrames(-1, sprites[42], 4, 0, 0, 0, 0, i8);
                        // Image.createRGBImage rejects a zero width or height, so an empty result
                        // is skipped.
                        if (imageSize[0] != 0 && imageSize[1] != 0)
                        {
                            Image dynImg;
                            Image image1 = dynImg = Image.createRGBImage(decodeBuffer, imageSize[0], imageSize[1], true);
                            // Anchor 3 is HCENTER | VCENTER, centring the image on (220, 18).
                            GameUtil.graphics.drawImage(image1, 220, 18, 3);
                        }
                    }
                    System.gc();
                    if (dirty)
                    {
                        loadSaveData();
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
                    if (screenId != 13)
                    {
                        // Pointer over the button shows cell 41. Otherwise cell 25 is shown, but
                        // it is hidden on odd ticks while blinkTimer runs, which makes it flicker.
                        if (isPointInRect(pointerX, pointerY, 0, bottomButtonY, buttonWidth, 30))
                        {
                            hudSprite.drawCell(GameUtil.graphics, 41, 0, bottomButtonY, 0);
                        }
                        else if (blinkTimer <= 0 || GameUtil.tick % 2 == 0)
                        {
                            hudSprite.drawCell(GameUtil.graphics, 25, 0, bottomButtonY, 0);
                        }
                    }
                    buttonWidth = 30;
                }
                else
                {
                    // Layer 3 is drawn before layers 1 and 2, and only when the flags entry for
                    // the current index is not -1.
                    if (flags[currentIndex2 * 3 + 2] != -1)
                    {
                        Actor.drawLayer(GameUtil.graphics, 0, 0, 3);
                    }
                    if (screenId == 17)
                    {
                        // MIDP setColor ignores the top byte, so this draws in white.
                        GameUtil.graphics.setColor(0x7fffffff);
                        int i9 = 12;
                        int j8 = 30;
                        int l8 = 15;
                        // Twelve sectors spaced 30 degrees apart, 360 in total, from an ellipse
                        // four screens wide centred on the item's screen position. Each sector
                        // spans -animOffset degrees, and a left turn moves its start by animOffset
                        // - 15.
                        for (int i1 = 0; i1 < i9; i1++)
                        {
                            int l = activeItem - cameraX - (GameUtil.screenWidth << 1);
                            int j1 = animSpeed - cameraY - (GameUtil.screenHeight << 1);
                            int i2 = GameUtil.screenWidth << 2;
                            int j2 = GameUtil.screenHeight << 2;
                            int k2 = animDropY + i1 * 30;
                            int k1 = arcDirection == -1 ? animOffset - 15 : 0;
                            int l1 = -animOffset;
                            GameUtil.graphics.fillArc(l, j1, i2, j2, k2 + k1, l1);
                        }

                    }
                    Actor.drawLayer(GameUtil.graphics, 0, 0, 1);
                    Actor.drawLayer(GameUtil.graphics, 0, 0, 2);
                    if (hitSprite != null && mainActor.typeId != 151)
                    {
                        int k9 = GameUtil.toPixels(((GameObject) hitSprite).worldX) - cameraX;
                        int k8 = GameUtil.toPixels(hitSprite.worldY) - cameraY;
                        // The frame index cycles with the global tick through that animation's
                        // frame count.
                        sprites[19].drawAnimFrame(GameUtil.graphics, 4, GameUtil.tick % sprites[19].frameCount(4), k9, k8, 0, 0, 0);
                    }
                    resetLevelTimers();
                    Graphics graphics = GameUtil.graphics;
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
                    drawEffects();
                    // The counter is drawn only for a valid checkpoint whose cue row has 0 in
                    // column 0.
                    if (checkpointIndex >= 0 && cueTable[checkpointIndex][0] == 0)
                    {
                        sprites[20].drawFrame(GameUtil.graphics, cueTable[checkpointIndex][1], 0, 0xb4, 12, 0);
                        fonts[0].setStyle(0);
                        fonts[0].drawText(GameUtil.graphics, cueTable[checkpointIndex][3] + " / " + cueTable[checkpointIndex][2], 200, 4, 0);
                    }
                    if (dirty)
                    {
                        loadSaveData();
                    }
                    if (currentLayer != -1)
                    {
                        GameUtil.setClip(0, 0, 240, 268);
                        drawScript(currentLayer);
                    }
                    if (fadeAlpha > 0 && GameUtil.screenMode != 10)
                    {
                        // fadeAlpha is placed in the top byte as the alpha; for example, 128 gives
                        // 0x80000000.
                        fillPatternRect(fadeAlpha << 24, 0, 0, 240, 268);
                    }
                    updateParticles();
                    drawScreen();
                    GameUtil.graphics.setColor(0xffffff);
                    // The bottom button and pad are hidden on screen 13 and in screen mode 11.
                    if (screenId != 13 && GameUtil.screenMode != 11)
                    {
                        if (isPointInRect(pointerX, pointerY, 0, bottomButtonY, buttonWidth, 30))
                        {
                            hudSprite.drawCell(GameUtil.graphics, 41, 0, bottomButtonY, 0);
                        }
                        else if (blinkTimer <= 0 || GameUtil.tick % 2 == 0)
                        {
                            hudSprite.drawCell(GameUtil.graphics, 25, 0, bottomButtonY, 0);
                        }
                        buttonWidth = 30;
                        // The pad and the extra button at (175, 203) are drawn only in screen mode
                        // 8 while no save load is pending.
                        if (!dirty && GameUtil.screenMode == 8)
                        {
                            if (isPointInRect(pointerX, pointerY, 0xaf, 0xcb, 60, 60))
                            {
                                hudSprite.drawCell(GameUtil.graphics, 30, 0xaf, 0xcb, 0);
                            }
                            else
                            {
                                hudSprite.drawCell(GameUtil.graphics, 31, 0xaf, 0xcb, 0);
                            }
                            if (GameUtil.screenMode != 11 && hasOverlay)
                            {
                                hudSprite.drawCell(GameUtil.graphics, 32, anchorX, anchorY, 0);
                            }
                            // Highlight the direction of the touch pad that the pointer is in
                            if (isPointInRect(pointerX, pointerY, anchorX - 60, anchorY - 60, 110, 110))
                            {
                                // Regions are tested in order and the first match wins. They cover
                                // the upper-left, lower-right, left band, right band, lower-left,
                                // lower-centre, upper-centre and upper-right, drawing cells 33,
                                // 40, 36, 37, 38, 39, 34 and 35 in turn. The gap between centreY -
                                // padTop and centreY + padStep in the centre column matches none,
                                // so no direction is lit there.
                                if (isPointInRect(pointerX, pointerY, 0, 0, centerX2 - padSide, centerY - padTop - 3 * padStep))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawCell(GameUtil.graphics, 33, anchorX, anchorY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, centerX2 + padSide, centerY + 4 * padStep, 240 - centerX2 - padSide, 268 - padTop))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawCell(GameUtil.graphics, 40, anchorX, anchorY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, 0, centerY - padTop - 3 * padStep, centerX2 - padSide, padTop + 7 * padStep))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawCell(GameUtil.graphics, 36, anchorX, anchorY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, centerX2 + padSide, centerY - padTop - 3 * padStep, 240 - centerX2 - padSide, padTop + 7 * padStep))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawCell(GameUtil.graphics, 37, anchorX, anchorY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, 0, centerY + 4 * padStep, centerX2 - padSide, 268 - centerY))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawCell(GameUtil.graphics, 38, anchorX, anchorY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, centerX2 - padSide, centerY + padStep, 2 * padSide, 268 - padTop))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawCell(GameUtil.graphics, 39, anchorX, anchorY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, centerX2 - padSide, 0, 2 * padSide, centerY - padTop))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawCell(GameUtil.graphics, 34, anchorX, anchorY, 0);
                                    }
                                }
                                else if (isPointInRect(pointerX, pointerY, centerX2 + padSide, 0, 240 - centerX2 - padSide, centerY - padTop - 3 * padStep))
                                {
                                    if (hasOverlay)
                                    {
                                        hudSprite.drawCell(GameUtil.graphics, 35, anchorX, anchorY, 0);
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
            // Key 18 starts a six-frame countdown unless one is already running or screenId is 13.
            // Once blinkTimer is 0 without that press, state 14 is requested and the god-mode
            // label for this frame is skipped.
            if (GameUtil.isKeyPressed(18) && screenId != 13)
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
                fonts[1].setStyle(0);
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
            if (GameUtil.screenMode == 2)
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
}
