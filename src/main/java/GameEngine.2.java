/*
 * Draws the game's interface from GUI command tables and renders a few special screens. drawScript
 * walks the rows of one table in guiData, with the opcode in column 0 and arguments in later
 * columns, and paints text, sprites, rectangles and speech bubbles onto GUI_GRAPHICS. drawScreen
 * picks an effect by screenId: a closing circle, a rotating masked spinner, or a message panel
 * chosen by dialogState. Both read shared static state that other code sets, such as
 * cameraX/cameraY, animTick, choice and the cue fields. The remaining helpers prepare sprite
 * pixels and read tiles from Actor.layers[0], whose cells are 20 pixels square.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameUtil {

    /**
     * Indexed by the sprite id in command column 1 of DRAWIMAGE rows, and by the fixed ids 17, 19
     * and 20 in drawScreen.
     */
    public static Sprite[] sprites;

    /**
     * guiData[gui][row][column]: one table per GUI, where each row is a command whose column 0 is
     * the opcode drawScript switches on. Values are shorts, so setCommandValue truncates anything
     * it stores.
     */
    private static short[][][] guiData;
    private static byte[][][] guiText;

    /**
     * Divisor that getTileByIndex uses to split a linear cell index into a column and a row.
     */
    public static int cellsPerRow;
    private static int[] cacheA;

    public static int currentLayer;

    private static int animDropY;

    /**
     * Created on first use at twice the size of the dialog frame and reused afterwards; each
     * frame's arcs are painted over whatever the image already holds.
     */
    static Image spinnerImage;

    private static int targetX;
    private static int targetY;
    private static boolean busy;

    public static int activeChar;

    public static int choice;

    /**
     * Created or reset by initListWidget, then stepped and drawn by drawScreen on screen 13 in
     * dialogState 2 when choice differs from activeChar.
     */
    private static GameObject checkpointEntity;

    public static Sprite[] fonts;

    /**
     * Row of the entry that opcode 26 frames, counted in lines of fonts[0].
     */
    private static int cursor2;

    private static boolean cutscenePlaying;
    private static boolean confirmed;
    /**
     * Number of leading characters opcode 12 shows while screenId is 6, so raising it each frame
     * reveals the text gradually.
     */
    private static int charLimit;

    private static int bgColor;

    /**
     * On screen 13 it selects which message is built. On screens 18 and 19 a positive value is the
     * key of the actor the circle centres on.
     */
    private static int dialogState;

    /**
     * Radius of the circle on screens 18 and 19. On screen 13, any positive value shows the panel,
     * and the value also drives the icon frames and the prompt delay.
     */
    private static int animTick;

    public static int screenId;

    public static int cameraX;
    public static int cameraY;

    /**
     * Only column 3 of row checkpointIndex is read here; it is put into message 88 in place of
     * "$$$".
     */
    private static short[][] cueTable;

    public static int checkpointIndex;

    public static GameObject activeActor;
    private static int activeActorIndex;
    public static Player mainActor;
    public static PlayerVehicle camera;

    /**
     * Chooses whether a speech bubble hangs below its anchor point (true) or rises above it with a
     * tail underneath (false).
     */
    public static boolean compactLayout;

    static int keyState;
    /**
     * cueData is a flat array in which entry j starts at j * cueStride and begins with a string
     * key; cueIndex is how many entries opcode 26 lists.
     */
    private static int cueIndex;
    private static int cueStride;
    private static int[] cueData;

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
                GUI_GRAPHICS.translate(arg1, arg2);
                tx += getCommandValue(gui, i, 1);
                ty += getCommandValue(gui, i, 2);
                i++;
                break;

            case 19: // SUBSCRIPT
                drawScript(getCommandValue(gui, i, 1));
                i++;
                break;

            case 6: // DRAWTEXTWITHFONT
                int guiId = getCommandValue(gui, i, 1);
                // A negative string id in column 1 hides the row, which lets setCommandValue
                // switch a text entry off without removing it.
                if (guiId < 0) {
                    i++;
                    break;
                }

                // Column 2 and column 1 are passed as the first and second arguments of
                // getLocalizedString. Column 6 picks the font, column 7 its palette, columns 3 and
                // 4 give the position and column 5 is passed as the last argument of drawString.
                String str2 = getLocalizedString(getCommandValue(gui, i, 2),
                        getCommandValue(gui, i, 1));
                fonts[getCommandValue(gui, i, 6)].setPalette(getCommandValue(gui,
                        i,
                        7));
                fonts[getCommandValue(gui, i, 6)].drawString(GUI_GRAPHICS,
                        str2,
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
                int spriteId1 = getCommandValue(gui, i, 1);
                int direction = getCommandValue(gui, i, 2);
                int frameIndex = getCommandValue(gui, i, 3);
                int x = getCommandValue(gui, i, 4);
                int y1 = getCommandValue(gui, i, 5);
                int z = getCommandValue(gui, i, 6);
                // Any negative sprite, animation or frame id makes the row a no-op, in the same
                // way a negative string id does for text rows.
                if (spriteId1 < 0 || direction < 0 || frameIndex < 0) {
                    i++;
                    break;
                }

                sprites[spriteId1].drawFrameEx(GUI_GRAPHICS,
                        direction,
                        frameIndex,
                        x,
                        y1,
                        z,
                        0,
                        0);
                i++;
                break;

            // Wrapped text: column 8 is the wrap width, and column 11 multiplies the camera
            // offset. With 0 the text stays fixed on screen; with 1 it moves with the world, so a
            // point at x 300 with cameraX 100 draws at 200.
            case 12:
                String str3 = getLocalizedString(getCommandValue(gui, i, 2),
                        getCommandValue(gui, i, 1));
                str3 = fonts[getCommandValue(gui, i, 6)]
                        .wrapText(str3, getCommandValue(gui, i, 8));
                fonts[getCommandValue(gui, i, 6)].setPalette(getCommandValue(gui,
                        i,
                        7));

                // measureText must run before drawTextPart, because it fills Sprite.textInfo,
                // which drawTextPart reads for the truncated string. Columns 9 and 10 are passed
                // through only on this path.
                if (screenId == 6) {
                    // only the first charLimit characters are shown
                    str3 = str3.substring(0, charLimit);
                    fonts[getCommandValue(gui, i, 6)]
                            .measureText(str3, getCommandValue(gui, i, 8));

                    // Called once for each frame drawn while the text is being revealed.
                    removeReleasedKeys();

                    fonts[getCommandValue(gui, i, 6)].drawTextPart(GUI_GRAPHICS,
                            str3,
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
                            .drawText(GUI_GRAPHICS,
                                    str3,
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
                GUI_GRAPHICS.setColor(color);
                i++;
                break;

            // Opcode 9 does the same thing as opcode 1: it sets the current colour from column 1.
            case 9:
                color = getCommandValue(gui, i, 1);
                GUI_GRAPHICS.setColor(color);
                i++;
                break;

            // Draws each cue entry on its own line of fonts[0], with the text placed at columns 1
            // and 2, then outlines the row at cursor2 with a box 80 pixels wide that starts 2
            // pixels left of the text. Example: with line height 16, cursor2 2 and column 2 at 40,
            // the box is at y 72 and is 15 high.
            case 26: // list of entries with a frame around the selected one
                for (int j = 0; j < cueIndex; j++) {
                    String str6 = lookupString(cueData[j * cueStride]);
                    fonts[0].drawString(GUI_GRAPHICS,
                            str6,
                            getCommandValue(gui, i, 1),
                            getCommandValue(gui, i, 2) + j
                                    * fonts[0].getLineHeight(), getCommandValue(gui, i, 3));
                }
                int x3 = getCommandValue(gui, i, 1) - 2;
                int y3 = getCommandValue(gui, i, 2) + cursor2 * fonts[0].getLineHeight();
                int w3 = fonts[0].getLineHeight() - 1;
                GUI_GRAPHICS.drawRect(x3, y3, 80, w3);

                i++;
                break;

            // The number of lines is the smaller of column 6 and the line count measured at a
            // 120-pixel wrap width. A single line makes the bubble its measured width (wrapped[2])
            // plus 4; several lines use column 5 plus 6. The width is never below 30, so a
            // 20-pixel word gives 24, which is raised to 30. The bubble is centred on column 3 in
            // screen coordinates.
            case 41: // speech bubble with a tail
                GUI_GRAPHICS.setColor(0xffffff);

                // Find no of lines, limited to the row's maximum
                int localCount = getCommandValue(gui, i, 6);
                short[] wrapped = fonts[1]
                        .measureText(
                                getLocalizedString(
                                getCommandValue(gui, i, 2),
                                getCommandValue(gui, i, 1)), 120);
                if (wrapped[0] < localCount) {
                    localCount = wrapped[0];
                }

                // find width
                int k;
                int j;
                if (wrapped[0] == 1) {
                    k = wrapped[2] + 2 * 2;
                } else {
                    k = getCommandValue(gui, i, 5) + 2 * 2 + 2;
                }
                if (k < 30) {
                    k = 30;
                }

                j = getCommandValue(gui, i, 3) - cameraX - k / 2 - 1;

                int m;
                // In compact mode the top sits 2 pixels above the anchor, so the bubble hangs
                // downward. Otherwise the top is raised by the bubble's text height, so the
                // bubble's bottom edge stays near the anchor.
                if (compactLayout) {
                    m = getCommandValue(gui, i, 4) - cameraY - 2;
                } else {
                    m = getCommandValue(gui, i, 4) - cameraY - localCount
                            * (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) - 2;
                }

                // The height is the number of lines times (line height + line spacing), plus 8
                // pixels of padding; the corners are rounded with a radius of 4.
                GUI_GRAPHICS.fillRoundRect(
                        j,
                        m,

                        k,
                        localCount * (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) + 8,
                        4,
                        4);

                // tail follows the active actor, kept inside the bubble
                int tailX = getCommandValue(gui, i, 3) - cameraX - 5;
                if (activeActor != null) {
                    if (((Actor) activeActor).hudVisible >= j + k - 8) {
                        tailX = j + k - 8;
                    } else if (((Actor) activeActor).hudVisible <= j + 8) {
                        tailX = j + 8;
                    } else {
                        tailX = ((Actor) activeActor).hudVisible;
                    }
                }

                int i3;
                int k3;
                int localCount2;
                // In compact mode two corners share one point, so the triangle collapses to a thin
                // sliver above the top edge. Otherwise the tail hangs 6 pixels below the anchor,
                // and confirmed flips which side its wide edge extends to (±8 and ±2 pixels from
                // tailX).
                if (compactLayout) {

                    i3 = getCommandValue(gui, i, 4) - cameraY - 2;
                    k3 = getCommandValue(gui, i, 4) - cameraY - 2;
                    localCount2 = getCommandValue(gui, i, 4) - cameraY - 6 - 2;
                    GUI_GRAPHICS.fillTriangle(tailX + 8,
                            i3,
                            tailX + 2,
                            k3,
                            tailX,
                            localCount2);
                } else {
                    int localCount4 = confirmed ? -8 : 8;
                    i3 = tailX + localCount4;
                    k3 = getCommandValue(gui, i, 4) - cameraY + 6;
                    localCount2 = confirmed ? -2 : 2;
                    localCount2 = tailX + localCount2;
                    int dx2 = getCommandValue(gui, i, 4) - cameraY + 6;

                    int tipY = getCommandValue(gui, i, 4) - cameraY + 6 + 6;

                    GUI_GRAPHICS.fillTriangle(i3, k3, localCount2, dx2,
                            tailX, tipY);
                }
                i++;
                break;

            // Fixed-size white balloon: column 1 equal to 0 gives a box with a small pointer on
            // its left edge; any other value gives a wider box with no pointer.
            case 42: // DRAWBALLOON
                GUI_GRAPHICS.setColor(0xffffff);
                if (getCommandValue(gui, i, 1) == 0) {
                    GUI_GRAPHICS.fillRoundRect(50, 5, 185, 59, 9, 9);
                    GUI_GRAPHICS.fillTriangle(50, 26, 50, 20, 40, 23);
                } else {
                    GUI_GRAPHICS.fillRoundRect(5, 4, 230, 59, 9, 9);
                }
                i++;
                break;

            default:
                i++;
                break;
            }
        }
        // Removes the summed offset, including any that a subscript undid itself, leaving
        // GUI_GRAPHICS as the caller had it.
        if (tx != 0 || ty != 0) {
            // restore graphics
            GUI_GRAPHICS.translate(-tx, -ty);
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
            checkpointEntity = createSprite(6, 4, 0, toFixed(64), 0);
        } else {
            checkpointEntity.reset();
            checkpointEntity.setPosition(0, toFixed(64), 0);
        }
        checkpointEntity.setAnimation(178);
        checkpointEntity.targetY = toFixed(94);
    }

    /**
     * Draws the overlay for the current screenId, covering only screens 18/19, 21 and 13; any
     * other id draws nothing.
     */
    private static void drawScreen() {
        // Closing-circle effect. The centre is the actor keyed by dialogState, using the camera's
        // cached screen position or another actor's world position shifted right by 8 and minus
        // the camera, or (120, 134) when dialogState is not positive.
        if (screenId == 18 || screenId == 19) {

            int dx;
            int dy;
            if (dialogState > 0) {
                GameObject actor = findActorByKey(dialogState);
                if (actor == camera) {
                    dx = ((Actor) actor).hudVisible;
                    dy = ((Actor) actor).pageLoaded;
                } else {
                    dx = (actor.posX >> 8) - cameraX;
                    dy = (actor.posY >> 8) - cameraY;
                }
            } else {
                dx = 120;
                dy = 134;
            }

            Graphics gfx = GUI_GRAPHICS;
            int anim = animTick;
            int centerY = dy;
            int centerX = dx;
            Graphics graphics = gfx;
            anim = Math.max(anim, 0);
            // Example: with anim 100, rotation is 100*150>>8 = 58, and the ring loops run up to
            // 100*277>>8 = 108, so the black band is about 8 pixels thick just outside radius
            // anim.
            int rotation = (anim * 150) >> 8;
            graphics.setColor(0xFF000000);
            for (int i = anim; i < (anim * 277 >> 8); i++) {
                graphics.drawArc(centerX - i,
                        centerY - i,
                        i * 2,
                        i * 2, 0, 360);
            }

            // The second and third passes repeat the rings shifted one pixel left and right, which
            // fills the pixel gaps that single-pixel arcs leave between neighbouring radii.
            for (int i2 = anim; i2 <= (anim * 277 >> 8); i2++) {
                graphics.drawArc(centerX - i2 - 1,
                        centerY - i2,
                        i2 * 2,
                        i2 * 2, 0, 360);
            }

            for (int i2 = anim; i2 <= (anim * 277 >> 8); i2++) {
                graphics.drawArc(centerX - i2 + 1,
                     centerY - i2,
                     i2 * 2,
                     i2 * 2, 0, 360);
            }

            // Each triangle blackens one corner of the square with half-side anim, with legs
            // rotation pixels long, covering most of the gap between the ring and the rectangles
            // drawn next.
            graphics.fillTriangle(centerX + anim - rotation, centerY - anim,
                    centerX + anim, centerY - anim, centerX + anim,
                    centerY - anim + rotation);
            graphics.fillTriangle(centerX + anim - rotation, centerY + anim,
                    centerX + anim, centerY + anim, centerX + anim, centerY
                            + anim - rotation);
            graphics.fillTriangle(centerX - anim + rotation, centerY + anim,
                    centerX - anim, centerY + anim, centerX - anim, centerY
                            + anim - rotation);
            graphics.fillTriangle(centerX - anim + rotation, centerY - anim,
                    centerX - anim, centerY - anim, centerX - anim, centerY
                            - anim + rotation);

            // Fill the area around the circle
            if (centerY - anim > 0) {
                fillRect(0, 0, 240, centerY - anim);
            }

            if (centerX - anim > 0) {
                fillRect(0, 0, centerX - anim, 268);
            }

            if (240 - centerX + anim > 0) {
                fillRect(centerX + anim, 0,
                        240 - centerX + anim, 268);
            }

            if (268 - centerY + anim > 0) {
                fillRect(0, centerY + anim, 240,
                        268 - centerY + anim);
            }
            return;
        }

        // Rotating spinner masked by the dialog frame. It must use sprites[17]'s frame image,
        // whose alpha gives the mask's shape.
        if (screenId == 21) {
            Image dialogImg = sprites[17].frameImages[0][3];
            int dw = dialogImg.getWidth();
            int dh = dialogImg.getHeight();
            int irw = dw << 1;
            int irh = dh << 1;

            if (spinnerImage == null) {
                spinnerImage = Image.createImage(irw, irh);
            }

            // Twelve 10-degree wedges spaced 30 degrees apart; changing animDropY rotates the
            // whole pattern.
            Graphics radarGfx = spinnerImage.getGraphics();
            radarGfx.setColor(0xfffa69);
            for (int i = 0; i < 12; i++) {
                radarGfx.fillArc(0, 0, irw, irh, animDropY + i * 30, 10);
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

            // The top-left is dw pixels left of the main actor's hudVisible, which centres the
            // double-width image on the actor, and it is drawn 68 pixels higher than the actor's
            // pageLoaded.
            drawRGB(GUI_GRAPHICS, storeRadarImg,
                        0,
                        irw,
                        ((Actor) mainActor).hudVisible - dw,
                        ((Actor) mainActor).pageLoaded - dh - 68,
                        irw, irh, true);
            return;
        }

        if (screenId == 13) {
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

                if (choice == activeChar) {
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
            int extraY;
            if (dialogState == 2) {
                extraY = 10;
            } else {
                extraY = 0;
            }

            // wrapText fills Sprite.textInfo, and textInfo[0] - 1 is the number of lines beyond
            // the first. Example: three lines give localCount 2, a panel top of (188-40)>>1 = 74,
            // a height of 100, and a title at y 94.
            if (animTick > 0) {

                largeMessage = fonts[1].wrapText(largeMessage,
                        180);

                int localCount = Sprite.textInfo[0] - 1;
                drawPanel(0, 188 - localCount * 20 >> 1, 240,
                        80 + (localCount - 1) * 20, bgColor,
                        255);

                fonts[0].setPalette(0);
                fonts[0].drawString(GUI_GRAPHICS,
                        title,
                        120,
                        114 - (localCount * 20 >> 1), 3);

                fonts[1].setPalette(0);
                fonts[1].drawText(GUI_GRAPHICS,
                        largeMessage,
                        extraY + 120,
                        134,
                        3);

                // An icon is shown in state 2. When choice equals activeChar, animation 30 starts
                // 5 ticks after animTick, advances every 2 ticks and holds its last frame;
                // otherwise frame 0 of animation 29 is shown.
                if (dialogState == 2) {
                    int tag = animTick - 5;
                    Sprite sprite;
                    int anim;
                    int frame;
                    if (choice == activeChar && tag >= 0) {
                        sprite = sprites[19];
                        anim = 30;
                        // play once and hold the last frame
                        frame = (tag >> 1) < sprites[19].getFrameCount(30)
                                ? (tag >> 1) : sprites[19].getFrameCount(30) - 1;
                    } else {
                        sprite = sprites[19];
                        anim = 29;
                        frame = 0;
                    }
                    sprite.drawFrame(GUI_GRAPHICS,
                            anim,
                            frame,
                            extraY + 120 - (Sprite.textInfo[2] >> 1) - 20,
                            139 - localCount
                                    * (fonts[1].getLineHeight() + fonts[1].getLineSpacing() >> 1),
                            0);

                    // The burst is spawned only on the tick where animTick equals 5, which is when
                    // the icon animation starts.
                    if (choice == activeChar && tag == 0) {
                        spawnBurst(10,
                                toFixed(120 - (Sprite.textInfo[2] >> 1) - 20),
                                toFixed(139 - localCount
                                        * (fonts[1].getLineHeight() >> 1)), 0, 0);
                    }

                    drawDialogPanel();

                    // The entity's target follows the panel top as the line count changes, unless
                    // the target has been set to -1. Its screen position is derived from its
                    // fixed-point position, using y minus z for height, before it is drawn.
                    if (choice != activeChar) {
                        if (checkpointEntity.targetY != -1) {
                            checkpointEntity.targetY = toFixed(188 - localCount * 20 >> 1);
                        }

                        checkpointEntity.updateState();
                        checkpointEntity.updateAnimation();
                        checkpointEntity.updateMovement();

                        ((Actor) checkpointEntity).hudVisible =
                                fromFixed(checkpointEntity.posX);
                        ((Actor) checkpointEntity).pageLoaded =
                                fromFixed(checkpointEntity.posY
                                        - checkpointEntity.posZ);
                        ((Actor) checkpointEntity).pageReady |= 8;

                        checkpointEntity.draw();
                    }
                } else if (dialogState == 0) {

                    // Wrapping smallMessage again refills Sprite.textInfo, so the icon below is
                    // placed under smallMessage's lines rather than largeMessage's. localCount
                    // still refers to largeMessage.
                    fonts[1].wrapText(smallMessage, 180);
                    // The icon animation is chosen by -choice (0, 1 or 2). The frame advances
                    // every 4 ticks and loops through the animation.
                    if (-choice == 0) {
                        sprites[20].drawFrame(GUI_GRAPHICS, 14,
                                (animTick >> 2) % sprites[20].getFrameCount(14),
                                120,
                                114 - ((localCount - 1) * fonts[1].getLineHeight() >> 1)
                                        + Sprite.textInfo[0] * fonts[1].getLineHeight() + 23,
                                0);
                    } else if (-choice == 1) {
                        sprites[20].drawFrame(GUI_GRAPHICS, 8,
                                (animTick >> 2) % sprites[20].getFrameCount(8),
                                120,
                                114 - ((localCount - 1) * fonts[1].getLineHeight() >> 1)
                                        + Sprite.textInfo[0] * fonts[1].getLineHeight() + 23,
                                0);
                    } else if (-choice == 2) {
                        sprites[20].drawFrame(GUI_GRAPHICS, 12,
                                (animTick >> 2) % sprites[20].getFrameCount(12),
                                120,
                                114 - ((localCount - 1) * fonts[1].getLineHeight() >> 1)
                                        + Sprite.textInfo[0] * fonts[1].getLineHeight() + 23,
                                0);
                    }

                }

                // blinking prompt
                if (animTick > 10 && gameTick % 10 > 5) {
                    // Shown only after 10 ticks, and only while gameTick % 10 is between 6 and 9,
                    // so it is visible for 4 of every 10 ticks.
                    fonts[1].drawString(GUI_GRAPHICS,
                            getLocalizedString(1, 327),
                            screenWidth >> 1,
                            154 + (localCount * 20 >> 1), 17);
                }
            }
        }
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
            sprite.getModuleBounds(GameObject.bounds, frame, 0, 0, 0);
        } else {
            sprite.getFrameBounds(GameObject.bounds, anim, frame, 0, 0, 0);
        }

        int width = GameObject.bounds[2] - GameObject.bounds[0];
        int height = GameObject.bounds[3] - GameObject.bounds[1];
        if (width <= 0) {
            width = 1;
        }

        if (height <= 1) {
            height = 1;
        }

        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        int color = g.getDisplayColor(0xFF00FF) & 0xffffff;
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, width, height);

        if (mask == 24) {
            sprite.drawModule(g, frame, -GameObject.bounds[0], -GameObject.bounds[1], 0);
        } else {
            sprite.drawFrame(g, anim, frame, -GameObject.bounds[0], -GameObject.bounds[1], 0);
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

        for (int j = 0; j < sprites[spriteId].framePixels[frameIndex].length; j++) {

            // skip the magenta key color and fully transparent pixels
            if ((sprites[spriteId].framePixels[frameIndex][j] & 0x00ffffff) != 0xff00ff
                    && (sprites[spriteId].framePixels[frameIndex][j] >> 24) != 0) {

                sprites[spriteId].framePixels[frameIndex][j] =
                        (sprites[spriteId].framePixels[frameIndex][j] & 0xff000000)
                                | (color);
            }
        }
    }

    // reads the image and spreads its rows from stride nw to stride w
    private static void copyRowsShifted(Image img, int[] temp, int x, int w, int bx, int by, int nw, int nh) {
        // getRGB packs the rows at stride nw. If w is larger, row j is then moved to offset j*w,
        // processing rows from the last to the first. Example: with nw 3 and w 5, row 2 moves from
        // index 6 to index 10 and row 0 stays put. temp must hold at least w*nh entries.
        img.getRGB(temp, 0, nw, 0, 0, nw, nh);
        int l1 = (w - nw) * nh;
        if (l1 == 0) {
            return;
        }

        for (int j = nh - 1; j >= 0; j--) {
            l1 -= w - nw;
            int k2 = j * nw;
            for (int l3 = 0; l3 < nw; l3++) {
                int ll = k2 + l1 + l3;
                temp[ll] = temp[k2 + l3];
                temp[k2 + l3] = 0; // clear the old pixel bytes
            }
        }
    }

    /**
     * Takes pixel coordinates and divides by 20 to find the cell, so (45, 10) reads cell (2, 0).
     * Outside the map it returns 24; inside it returns the low 5 bits of the tile.
     */
    public static byte getTileAt(int i, int j) {
        if (i < 0 || i >= Actor.layers[0][2] * 20 || j < 0
                || j >= Actor.layers[0][3] * 20) {
            return (byte) (24 & 0x1f);
        } else {
            return (byte) (((byte) Actor.getTile(0, i / 20, j / 20))
                    & 0x1f);
        }
    }

    /**
     * Converts a linear index to a cell and then to pixels for the bounds check. Example: with
     * cellsPerRow 12, m 27 is column 3, row 2, at pixel (60, 40). Outside the map it returns 0;
     * inside it keeps only bits 0x60 of the tile.
     */
    public static byte getTileByIndex(int m) {
        int tx = (m % cellsPerRow) * 20;
        int ty = (m / cellsPerRow) * 20;

        if (tx < 0 || tx >= Actor.layers[0][2] * 20 || ty < 0
                || ty >= Actor.layers[0][3] * 20) {
            return (byte) (0 & 0x1f);
        } else {
            return (byte) (((byte) Actor.getTile(0, tx / 20, ty / 20))
                    & 0x60);
        }
    }

}
