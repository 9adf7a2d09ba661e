/*
 * Turns touch input into the keypad codes the rest of the game already handles, so one key path
 * serves touch and keys alike. handleInput reads the press, drag and release points kept in static
 * fields. It picks the rectangles to test from m_screenState and the layout fields, then either
 * calls keyPressed with a keypad code or changes menu selection and scroll state directly. During
 * play it lays out eight direction zones around the controlled character, a marker, or the
 * vehicle, and tests objects the character could use or reach. toScreenRect maps fixed-point
 * object bounds into the same screen space as the touch points.
 */
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the touch points, layout values and selection persist across frames and
 * are shared with the code that draws the menus and moves the characters.
 */
public final class GameEngine extends GameUtil {
    /**
     * Together with save slot 6 it decides whether the main menu on screen 3 offers a fourth row
     * to taps.
     */
    private static boolean bonusSlotUnlocked = false;
    /**
     * When 1, the level list length comes from save slot 7 instead of slot 6.
     */
    public static int gameMode = 0;
    private static String languagePath = "/EN";
    /**
     * Only tested against 6: on screen 11 a press anywhere confirms only in that sub-state.
     */
    private static int subState;
    private static int[] valueTable;
    private static Image[] images;
    /**
     * Absolute index into the current list; the highlighted visible row is selectedIndex minus
     * scrollOffset.
     */
    private static int selectedIndex;
    /**
     * Index of the first visible row in the three-row scrolling lists; it moves in steps of three
     * and is clamped to the list end.
     */
    private static int scrollOffset;
    private static boolean scrollUpPressed;
    private static boolean scrollDownPressed;
    /**
     * Set when the press lands on the row that is already highlighted.
     */
    private static boolean itemPressed;
    /**
     * Which of the two dialog buttons is highlighted: 0 for the first, secondChoice for the
     * second.
     */
    private static int dialogChoice;
    private static boolean dialogVisible;
    private static int secondChoice;
    private static int defaultState;
    public static int playMode;
    /**
     * When true, the action button at the lower right sends no key, and the left soft-key stays at
     * the bottom even while a marker is shown.
     */
    private static boolean actionLocked;
    public static int cameraX;
    public static int cameraY;
    public static GameObject activeCharacter;
    public static GameObject followTarget;
    public static int pendingCount;
    public static Player obj_enkedu;
    public static Companion obj_herc;
    public static Vehicle obj_vehicle;
    public static Car obj_car;
    public static boolean vehicleMode;
    private static byte[] saveData;
    public static boolean allLevelsUnlocked;
    /**
     * Latest press point; -1000 in pressX is read as no press this frame.
     */
    private static int pressX;
    private static int pressY;
    /**
     * Y where the current drag began; a drag only moves a highlight once it has travelled more
     * than 5 or 7 pixels from here.
     */
    private static int dragStartY;
    private static int releaseX;
    private static int releaseY;
    private static int dragX;
    private static int dragY;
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
    private static int leftSoftKeyWidth;
    private static int rightSoftKeyWidth;
    private static int menuLeft;
    private static int firstOptionY;
    private static int menuRight;
    private static int secondOptionY;
    private static int rowHeight;
    private static int optionHeight;
    private static int firstButtonY;
    private static int secondButtonY;
    private static int firstButtonX;
    private static int secondButtonX;
    private static int listX;
    private static int scrollButtonX;
    private static int scrollUpY;
    private static int listTop;
    private static int scrollDownY;
    private static int menuTop;
    /**
     * Top of the left soft-key's touch rectangle on screen 8; 55 when a marker is shown, otherwise
     * 246.
     */
    private static int leftSoftKeyY;
    private static boolean markerShown;
    private static int levelScrollX;
    private static int levelScrollUpY;
    private static int levelScrollDownY;
    private static int levelListTop;
    private static int confirmCenterY;
    private static int markerX;
    private static int markerY;
    /**
     * Counts frames ending with no press; the exit call runs on the frame it reaches exactly 2.
     */
    private static int noTouchFrames;
    private static int anchorX;
    private static int anchorY;
    /**
     * Height of the anchor object above the ground in pixels, taken from its 8-bit fixed-point
     * heightFixed.
     */
    private static int anchorLift;
    /**
     * Grows by one each handleInput call and chooses the animation frame of the highlight sprite.
     */
    private static int frameCounter;
    private static int itemCount;
    private static Animation tvSpriteIndex;
    private static int[] sprite_rect;
    private static GameObject pickedObject;
    private static GameObject nearbyObject;

    // Translates the latest press, drag and release points into key presses
    // for the current screen.
    private void handleInput() {
        // Dialog buttons are 75 by 25. A release on a button confirms with key 53. A vertical drag
        // of more than 5 pixels onto the other button only moves the highlight. It then leaves
        // this block, so the soft-keys are not tested on that frame, but the per-screen switch
        // still runs.
        softKeys: {
            if (dialogVisible) {
                // Both release tests can pass on one frame only if the buttons overlap, and then
                // the second button's choice wins because it is set last.
                if (touchPressed(releaseX, releaseY, firstButtonX, firstButtonY, 75, 25)) {
                    dialogChoice = 0;
                    keyPressed(53);
                }
                if (touchPressed(releaseX, releaseY, secondButtonX, secondButtonY, 75, 25)) {
                    dialogChoice = secondChoice;
                    keyPressed(53);
                } else if (touchPressed(dragX, dragY, firstButtonX, firstButtonY, 75, 25)
                        && Math.abs(dragY - dragStartY) > 5) {
                    if (dialogChoice != 0) {
                        dialogChoice = 0;
                        break softKeys;
                    }
                } else if (touchPressed(dragX, dragY, secondButtonX, secondButtonY, 75, 25)
                        && Math.abs(dragY - dragStartY) > 5 && dialogChoice != secondChoice) {
                    dialogChoice = secondChoice;
                    break softKeys;
                }
            }
            // The left soft-key sends -6 from a 30-pixel strip at y 238 on every screen except
            // those listed, which either have no left soft-key or place it elsewhere.
            if (m_screenState != 3 && m_screenState != 28 && m_screenState != 25 && m_screenState != 8
                    && m_screenState != 24 && m_screenState != 9 && m_screenState != 16 && m_screenState != 2
                    && m_screenState != 14
                    && touchPressed(releaseX, releaseY, 0, 238, leftSoftKeyWidth, 30)) {
                keyPressed(-6);
            }
            // The right soft-key is the same strip aligned to the right edge at x 240 -
            // rightSoftKeyWidth, and sends -7.
            if (m_screenState != 9 && m_screenState != 28 && m_screenState != 25 && m_screenState != 11
                    && touchPressed(releaseX, releaseY, 240 - rightSoftKeyWidth, 238, rightSoftKeyWidth, 30)) {
                keyPressed(-7);
            }
            // Screen 8 has its own left soft-key position, which moves between the top and the
            // bottom of the screen.
            if (m_screenState == 8 && touchPressed(releaseX, releaseY, 0, leftSoftKeyY, leftSoftKeyWidth, 30)) {
                keyPressed(-6);
            }
        }
        switch (m_screenState) {
            case 2:
                // Screen 2 maps 50-pixel corner squares to keys 48, 49 and 55 on press rather than
                // on release.
                if (touchPressed(pressX, pressY, 0, 0, 50, 50)) {
                    keyPressed(48);
                }
                if (touchPressed(pressX, pressY, 190, 0, 50, 50)) {
                    keyPressed(49);
                }
                if (touchPressed(pressX, pressY, 0, 218, 50, 50)) {
                    keyPressed(55);
                }
                if (!dialogVisible) {
                    // Paging moves both the offset and the selection by three, and the last page
                    // is clamped so three rows stay full. With itemCount 8 and offset 0, one
                    // release gives offset 3; the next, since 3 + 6 is not below 8, gives offset
                    // and selection 5. Paging up from 5 gives 2, then 0.
                    if (touchPressed(releaseX, releaseY, scrollButtonX, scrollDownY, 47, 26)
                            && scrollOffset < itemCount - 3) {
                        if (scrollOffset + 3 + 3 < itemCount) {
                            scrollOffset += 3;
                            selectedIndex += 3;
                        } else {
                            scrollOffset = itemCount - 3;
                            selectedIndex = itemCount - 3;
                        }
                    }
                    if (touchPressed(releaseX, releaseY, scrollButtonX, scrollUpY, 47, 26) && scrollOffset > 0) {
                        if (scrollOffset - 3 > 0) {
                            scrollOffset -= 3;
                            selectedIndex -= 3;
                        } else {
                            scrollOffset = 0;
                            selectedIndex = 0;
                        }
                    }
                    // These flags are only set here, on the press, so the scroll buttons can show
                    // as held while the finger is down.
                    if (touchPressed(pressX, pressY, scrollButtonX, scrollUpY, 47, 26)) {
                        scrollUpPressed = true;
                    }
                    if (touchPressed(pressX, pressY, scrollButtonX, scrollDownY, 47, 26)) {
                        scrollDownPressed = true;
                    }
                    // Visible rows are 38 pixels tall; row i spans the open range between rows[i]
                    // and rows[i + 1].
                    int[] rows = {107, 145, 183, 221};
                    // A drag moves the highlight only to a row next to the current one and returns
                    // at once, so a long drag moves one row per frame.
                    if (dragX > menuLeft && dragX < menuRight
                            && (dragY - dragStartY > 7 || dragY - dragStartY < -7)) {
                        for (int i = 0; i < 3; i++) {
                            if (dragY > rows[i] && dragY < rows[i + 1]
                                    && (selectedIndex - scrollOffset == i + 1
                                        || selectedIndex - scrollOffset == i - 1)) {
                                selectedIndex = i + scrollOffset;
                                return;
                            }
                        }
                    } else if (releaseX > menuLeft && releaseX < menuRight) {
                        for (int i = 0; i < 3; i++) {
                            if (releaseY > rows[i] && releaseY < rows[i + 1]) {
                                selectedIndex = i + scrollOffset;
                                keyPressed(53);
                                return;
                            }
                        }
                    } else if (dragX > menuLeft && dragX < menuRight
                            && (dragY - dragStartY > 7 || dragY - dragStartY < -7)) {
                        for (int i = 0; i < 3; i++) {
                            if (dragY > rows[i] && dragY < rows[i + 1]
                                    && (selectedIndex - scrollOffset == i + 1
                                        || selectedIndex - scrollOffset == i - 1)) {
                                selectedIndex = i + scrollOffset;
                                return;
                            }
                        }
                    }
                    // The pressed-item test uses the highlighted row's position, 38 pixels per row
                    // below listTop, with a 35-pixel height.
                    if (touchPressed(pressX, pressY, listX, listTop + (selectedIndex - scrollOffset) * 38, 135, 35)) {
                        itemPressed = true;
                    }
                }
                break;
            case 3:
                if (!dialogVisible) {
                    // Five bounds give four rows of rowHeight each, starting at menuTop.
                    int[] rows = {menuTop, menuTop + rowHeight, menuTop + 2 * rowHeight, menuTop + 3 * rowHeight,
                            menuTop + 4 * rowHeight};
                    if (releaseX > menuLeft && releaseX < menuRight) {
                        int count;
                        // The fourth row counts for taps when save slot 6 is positive or the bonus
                        // slot is unlocked. The drag branch below checks only the save slot.
                        if (readSaveSlot(saveData, 6) <= 0 && !bonusSlotUnlocked) {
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
                    } else if (dragX > menuLeft && dragX < menuRight
                            && (dragY - dragStartY > 7 || dragY - dragStartY < -7)) {
                        int count;
                        if (readSaveSlot(saveData, 6) > 0) {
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
                    if (touchPressed(pressX, pressY, menuLeft, menuTop + selectedIndex * rowHeight, 124, 38)) {
                        itemPressed = true;
                    }
                }
                break;
            case 5:
                // Screen 5 takes any release above the soft-key strip, y below 238, as key 54.
                if (touchPressed(releaseX, releaseY, 0, 0, 240, 238)) {
                    keyPressed(54);
                }
                break;
            case 6:
                // On screen 6 a press anywhere except the right soft-key area sends 56, and it
                // repeats every frame the press is held.
                if (touchPressed(pressX, pressY, 0, 0, 240, 268)
                        && !touchPressed(pressX, pressY, 240 - rightSoftKeyWidth, 243, rightSoftKeyWidth, 25)) {
                    keyPressed(56);
                }
                break;
            case 7:
            case 9:
                if (touchPressed(releaseX, releaseY, 0, 0, 240, 268)) {
                    keyPressed(53);
                }
                break;
            case 8:
                // playMode 6 takes a release along the bottom as key 48 and any other press above
                // y 228 as key 53. It also draws the highlight sprite at a fixed spot.
                if (playMode == 6) {
                    if (touchPressed(releaseX, releaseY, 50, 218, 240 - leftSoftKeyWidth, 50)) {
                        keyPressed(48);
                    } else if (touchPressed(pressX, pressY, 0, 0, 240, 228)) {
                        keyPressed(53);
                    }
                    tvSpriteIndex.draw(_name, 1, frameCounter % tvSpriteIndex.getFrameSets(1), 220, 55, 0, 0, 0);
                    break;
                }
                if (playMode == 13) {
                    if (touchPressed(releaseX, releaseY, 0, 0, 240, 268)) {
                        keyPressed(53);
                    }
                    break;
                }
                // With pending items, a release along the bottom strip sends 48, which is checked
                // before the movement zones.
                if (pendingCount > 0 && touchPressed(releaseX, releaseY, 40, 228, 268, 40)) {
                    keyPressed(48);
                    break;
                }
                if (touchPressed(pressX, pressY, 28, 27, 23, 28)) {
                    keyPressed(48);
                    break;
                }
                // A release on either top-left HUD rectangle skips movement and sends key 42
                // below. A press in the wider top-left area is swallowed with no key at all.
                if (!touchPressed(releaseX, releaseY, 0, 2, 25, 55)
                        && !touchPressed(releaseX, releaseY, 27, 2, 40, 27)) {
                    if (!touchPressed(pressX, pressY, 0, 0, 70, 57)) {
                        // Screen point the direction zones are laid out around.
                        if (followTarget != null) {
                            // The anchor is taken from the followed object first, then the
                            // vehicle, then the active character. World positions convert to
                            // screen space by subtracting the camera, and the anchor is raised by
                            // the object's height above ground.
                            anchorX = toScreen(followTarget.xFixed) - cameraX;
                            anchorY = toScreen(followTarget.yFixed) - cameraY;
                            anchorLift = followTarget.heightFixed >> 8;
                            anchorY -= anchorLift;
                        } else if (vehicleMode) {
                            anchorX = ((ScreenObject) obj_vehicle).screenX;
                            anchorY = ((ScreenObject) obj_vehicle).screenY + 20;
                        } else {
                            anchorX = toScreen(activeCharacter.xFixed) - cameraX;
                            anchorY = toScreen(activeCharacter.yFixed) - cameraY;
                            anchorLift = activeCharacter.heightFixed >> 8;
                            anchorY -= anchorLift;
                        }
                        // Dead-zone sizes are set in order, so a later match overrides an earlier
                        // one; for example obj_herc with typeId 101 keeps the skew of 1 but gets
                        // the larger 100 by 250 box.
                        if (vehicleMode) {
                            hitHalfWidth = 22;
                            hitHalfHeight = 40;
                            hitSkew = 0;
                            Vehicle.m_R_rowCol = true;
                        }
                        if (activeCharacter == obj_herc) {
                            hitHalfWidth = 20;
                            hitHalfHeight = 30;
                            hitSkew = 1;
                        }
                        // These typeId cases also move the anchor 100 or 120 pixels down, so most
                        // presses fall into the upper or side zones.
                        if (activeCharacter == obj_herc
                                && (activeCharacter.typeId == 101 || activeCharacter.typeId == 102)) {
                            anchorY += 120;
                            hitHalfWidth = 100;
                            hitHalfHeight = 250;
                        }
                        if (activeCharacter == obj_enkedu) {
                            hitHalfWidth = 21;
                            hitHalfHeight = 50;
                            hitSkew = 2;
                        }
                        if (activeCharacter.typeId == 145) {
                            anchorY += 100;
                            hitHalfWidth = 100;
                            hitHalfHeight = 150;
                        }
                        if (activeCharacter.typeId == 134) {
                            anchorY += 100;
                            hitHalfWidth = 100;
                            hitHalfHeight = 150;
                        }
                        // Characters with typeId 105 get no movement zones and no action button.
                        if (activeCharacter.typeId == 105) {
                            return;
                        }
                        if (activeCharacter == obj_car) {
                            hitHalfWidth = 40;
                            hitHalfHeight = 50;
                            hitSkew = 0;
                        }
                        // When a marker is on screen and the player is on foot, the left soft-key
                        // rises to y 55, so it does not sit over the steering area near the
                        // marker.
                        if (!vehicleMode && markerShown && !actionLocked) {
                            leftSoftKeyY = 55;
                        } else {
                            leftSoftKeyY = 246;
                        }
                        moveTouch: {
                            // Steering runs only when the press is off the left soft-key and off
                            // the 60 by 60 action button at the lower right. In vehicle mode the
                            // action button area is steerable as well.
                            if (!touchPressed(pressX, pressY, 0, leftSoftKeyY, leftSoftKeyWidth, 30)
                                    && (!touchPressed(pressX, pressY, 180, 213, 60, 60) || vehicleMode)) {
                                if (!vehicleMode) {
                                    // The pick masks are zeroed before the lookup and again after
                                    // the nearby-object check, so they never carry over between
                                    // frames.
                                    GameObject.pickMaskA = 0L;
                                    GameObject.pickMaskB = 0L;
                                    // The lookup method depends on Player.MAX_FUEL and typeId 111.
                                    // Object id 65 is dropped when MAX_FUEL is 1, and any result
                                    // is dropped when it is -1.
                                    if (Player.MAX_FUEL == 1 || Player.MAX_FUEL == 2
                                            || activeCharacter.typeId == 111) {
                                        pickedObject = GameObject.getRawPickedSprite();
                                        if (pickedObject != null && Player.MAX_FUEL == 1 && pickedObject.id == 65) {
                                            pickedObject = null;
                                        }
                                    } else {
                                        pickedObject = obj_enkedu.findUsableObject(GameObject.pickMaskA,
                                                GameObject.pickMaskB);
                                        if (Player.MAX_FUEL == -1) {
                                            pickedObject = null;
                                        }
                                    }
                                    if (pickedObject != null) {
                                        // The object's fixed-point bounds are turned into screen
                                        // pixels. A press within 45 pixels of them uses the object
                                        // with key 53 and skips steering, so tapping near an
                                        // object never also walks.
                                        sprite_rect = pickedObject.getBounds();
                                        if (sprite_rect != null) {
                                            toScreenRect(sprite_rect);
                                            if (touchPressed(pressX, pressY, sprite_rect[0] - 45, sprite_rect[1] - 45,
                                                    sprite_rect[2] - sprite_rect[0] + 90,
                                                    sprite_rect[3] - sprite_rect[1] + 90)) {
                                                keyPressed(53);
                                                break moveTouch;
                                            }
                                        }
                                    }
                                    long typeMask = 288232580543709216L;
                                    long flagMask = 17179869184L;
                                    // With a nonzero heightFixed the type mask is cleared before
                                    // the nearby-object query.
                                    if (activeCharacter.heightFixed != 0) {
                                        typeMask = 0L;
                                    }
                                    nearbyObject = null;
                                    // Only a character with typeId 0 looks for a nearby object.
                                    if (activeCharacter.getNamedState(typeMask, flagMask) != null
                                            && activeCharacter.typeId == 0) {
                                        nearbyObject = activeCharacter.getNamedState(typeMask, flagMask);
                                    }
                                    // These id, typeId and animation-timer combinations are
                                    // excluded from touch interaction, so tapping near them steers
                                    // instead.
                                    if (nearbyObject != null && nearbyObject.typeId == 102
                                            || nearbyObject != null && nearbyObject.id == 15
                                               && activeCharacter == obj_herc
                                            || nearbyObject != null && nearbyObject.id == 98
                                               && nearbyObject.typeId != 0
                                            || nearbyObject != null && nearbyObject.id == 5
                                               && nearbyObject.typeId != 0
                                            || nearbyObject != null && nearbyObject.id == 32
                                               && nearbyObject.animationTimer[10] != 4) {
                                        nearbyObject = null;
                                    }
                                    if (nearbyObject != null) {
                                        sprite_rect = nearbyObject.getBounds();
                                        sprite_rect = toScreenRect(sprite_rect);
                                        // The highlight sprite is drawn centred above the nearby
                                        // object, 6 pixels over its top edge, with the frame
                                        // cycling on frameCounter.
                                        tvSpriteIndex.draw(_name, 1, frameCounter % tvSpriteIndex.getFrameSets(1),
                                                sprite_rect[0] + (sprite_rect[2] - sprite_rect[0]) / 2 - 2,
                                                sprite_rect[1] - 6, 0, 0, 0);
                                        // The nearby object accepts presses within a 40-pixel
                                        // margin, slightly tighter than the 45 pixels used for
                                        // picked objects.
                                        if (touchPressed(pressX, pressY, sprite_rect[0] - 40, sprite_rect[1] - 40,
                                                sprite_rect[2] - sprite_rect[0] + 80,
                                                sprite_rect[3] - sprite_rect[1] + 80)) {
                                            keyPressed(53);
                                            break moveTouch;
                                        }
                                    }
                                    GameObject.pickMaskB = 0L;
                                    GameObject.pickMaskA = 0L;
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
                                if (markerShown && !vehicleMode) {
                                    anchorX = markerX;
                                    anchorY = markerY + 15;
                                    hitHalfHeight = 25;
                                    hitHalfWidth = 15;
                                    hitSkew = 0;
                                    if (!touchPressed(pressX, pressY, markerX - 60, markerY - 60, 110, 110)) {
                                        break moveTouch;
                                    }
                                }
                                // The eight zones around the anchor map to the direction keys.
                                if (touchPressed(pressX, pressY, 0, 0, anchorX - hitHalfWidth,
                                        anchorY - hitHalfHeight - 3 * hitSkew)) {
                                    // leaveLevel runs only when the character's dir differs from
                                    // the zone's direction, that is, when the direction changes.
                                    if (activeCharacter.dir != 225) {
                                        leaveLevel();
                                    }
                                    keyPressed(49);
                                } else if (touchPressed(pressX, pressY, anchorX + hitHalfWidth, anchorY + 4 * hitSkew,
                                        240 - anchorX - hitHalfWidth, 268 - hitHalfHeight)) {
                                    if (activeCharacter.dir != 45) {
                                        leaveLevel();
                                    }
                                    keyPressed(57);
                                } else if (touchPressed(pressX, pressY, 0, anchorY - hitHalfHeight - 3 * hitSkew,
                                        anchorX - hitHalfWidth, hitHalfHeight + 7 * hitSkew)) {
                                    if (activeCharacter.dir != 180) {
                                        leaveLevel();
                                    }
                                    keyPressed(52);
                                } else if (touchPressed(pressX, pressY, anchorX + hitHalfWidth,
                                        anchorY - hitHalfHeight - 3 * hitSkew, 240 - anchorX - hitHalfWidth,
                                        hitHalfHeight + 7 * hitSkew)) {
                                    if (activeCharacter.dir != 0) {
                                        leaveLevel();
                                    }
                                    keyPressed(54);
                                } else if (touchPressed(pressX, pressY, 0, anchorY + 4 * hitSkew,
                                        anchorX - hitHalfWidth, 268 - anchorY)) {
                                    if (activeCharacter.dir != 135) {
                                        leaveLevel();
                                    }
                                    keyPressed(55);
                                } else if (touchPressed(pressX, pressY, anchorX - hitHalfWidth, anchorY + hitSkew,
                                        2 * hitHalfWidth, 268 - hitHalfHeight)) {
                                    if (activeCharacter.dir != 90) {
                                        leaveLevel();
                                    }
                                    keyPressed(56);
                                } else if (touchPressed(pressX, pressY, anchorX - hitHalfWidth, 0,
                                        2 * hitHalfWidth, anchorY - hitHalfHeight)) {
                                    if (activeCharacter.dir != 270) {
                                        leaveLevel();
                                    }
                                    keyPressed(50);
                                } else if (touchPressed(pressX, pressY, anchorX + hitHalfWidth, 0,
                                        240 - anchorX - hitHalfWidth, anchorY - hitHalfHeight - 3 * hitSkew)) {
                                    if (activeCharacter.dir != 315) {
                                        leaveLevel();
                                    }
                                    keyPressed(51);
                                }
                            }
                        }
                        // The action button is tested on release and runs even after an object tap
                        // broke out of steering. Both this and the object tap can send 53 on the
                        // same frame.
                        if (touchPressed(releaseX, releaseY, 180, 213, 60, 60) && !actionLocked) {
                            keyPressed(53);
                        }
                    }
                    break;
                }
                // Reached only when the release lands on one of the top-left HUD rectangles.
                keyPressed(42);
                break;
            case 11:
                if (subState == 6 && touchPressed(pressX, pressY, 0, 0, 240, 268)) {
                    keyPressed(53);
                }
                break;
            case 13:
                if (touchPressed(pressX, pressY, 0, 0, 240, 268)
                        && !touchPressed(pressX, pressY, 240 - rightSoftKeyWidth, 238, rightSoftKeyWidth, 30)) {
                    keyPressed(53);
                }
                break;
            case 14:
                if (!dialogVisible) {
                    // Screen 14 shows six fixed 38-pixel rows from y 25 without scrolling. A
                    // release confirms a row, and a drag only moves the highlight.
                    int[] rows = {25, 63, 101, 139, 177, 215, 253};
                    if (releaseX > menuLeft && releaseX < menuRight) {
                        for (int i = 0; i < 6; i++) {
                            if (releaseY > rows[i] && releaseY < rows[i + 1]) {
                                selectedIndex = i;
                                keyPressed(53);
                                break;
                            }
                        }
                    } else if (dragX > menuLeft && dragX < menuRight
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
                    if (touchPressed(pressX, pressY, menuLeft, 25 + selectedIndex * 38, 135, 35)) {
                        itemPressed = true;
                    }
                }
                break;
            case 15:
                if (touchPressed(releaseX, releaseY, 0, 0, 240, 238)) {
                    keyPressed(53);
                }
                break;
            case 16:
                {
                    if (touchPressed(pressX, pressY, levelScrollX, levelScrollDownY, 47, 26)) {
                        scrollDownPressed = true;
                    }
                    if (touchPressed(pressX, pressY, levelScrollX, levelScrollUpY, 47, 26)) {
                        scrollUpPressed = true;
                    }
                    // Level count is the highest unlocked index in save slot 6 plus one, or 13
                    // when all levels are unlocked. In gameMode 1, slot 7 is used instead and
                    // overrides both.
                    int start = 0;
                    int count;
                    if (allLevelsUnlocked) {
                        count = 13;
                    } else {
                        count = readSaveSlot(saveData, 6) + 1;
                    }
                    if (gameMode == 1) {
                        count = readSaveSlot(saveData, 7) + 1;
                    }
                    // Paging works as in the screen 2 list but with the level count. With count 5
                    // and offset 0, one release gives offset and selection 2, because 0 + 6 is not
                    // below 5.
                    if (touchPressed(releaseX, releaseY, levelScrollX, levelScrollDownY, 47, 26)
                            && scrollOffset < count - 3) {
                        if (scrollOffset + 3 + 3 < count) {
                            scrollOffset += 3;
                            selectedIndex += 3;
                        } else {
                            scrollOffset = count - 3;
                            selectedIndex = count - 3;
                        }
                    }
                    if (touchPressed(releaseX, releaseY, levelScrollX, levelScrollUpY, 47, 26) && scrollOffset > 0) {
                        if (scrollOffset - 3 > 0) {
                            scrollOffset -= 3;
                            selectedIndex -= 3;
                        } else {
                            scrollOffset = 0;
                            selectedIndex = 0;
                        }
                    }
                    int[] rows = {levelListTop, levelListTop + rowHeight, levelListTop + 2 * rowHeight,
                            levelListTop + 3 * rowHeight};
                    if (releaseX > menuLeft && releaseX < menuRight) {
                        for (int i = 0; i < 3; i++) {
                            if (releaseY > rows[i] && releaseY < rows[i + 1]) {
                                // A row past the end of a short list, such as the third row when
                                // count is 2, is ignored and ends the call.
                                if (i > count - 1) {
                                    return;
                                }
                                selectedIndex = i + scrollOffset;
                                keyPressed(53);
                                break;
                            }
                        }
                    } else if (dragX > menuLeft && dragX < menuRight
                            && (dragY - dragStartY > 7 || dragY - dragStartY < -7)) {
                        for (int i = 0; i < 3; i++) {
                            if (dragY > rows[i] && dragY < rows[i + 1]) {
                                if (selectedIndex - scrollOffset != i) {
                                    if (i > count - 1) {
                                        return;
                                    }
                                    selectedIndex = i + scrollOffset;
                                }
                                break;
                            }
                        }
                    }
                    // The held-item rectangle for the level list is fixed at x 50 and y 122 rather
                    // than using levelListTop.
                    if (touchPressed(pressX, pressY, 50, 122 + (selectedIndex - scrollOffset) * rowHeight, 124,
                            rowHeight)) {
                        itemPressed = true;
                    }
                    break;
                }
            case 18:
                if (touchPressed(releaseX, releaseY, 0, 0, 240, 268)) {
                    keyPressed(53);
                }
                break;
            case 19:
                if (touchPressed(releaseX, releaseY, 0, 0, 240, 268)) {
                    keyPressed(-6);
                }
                break;
            case 23:
                // Two stacked options: selectedIndex 0 for the first and secondChoice for the
                // second, with the same release, drag and press rules as the dialog buttons above.
                if (touchPressed(releaseX, releaseY, menuLeft, firstOptionY, 134, optionHeight)) {
                    selectedIndex = 0;
                    keyPressed(53);
                }
                if (touchPressed(releaseX, releaseY, menuLeft, secondOptionY, 134, optionHeight)) {
                    selectedIndex = secondChoice;
                    keyPressed(53);
                } else if (touchPressed(dragX, dragY, menuLeft, firstOptionY, 134, optionHeight)
                        && Math.abs(dragY - dragStartY) > 5) {
                    if (selectedIndex != 0) {
                        selectedIndex = 0;
                        return;
                    }
                } else if (touchPressed(dragX, dragY, menuLeft, secondOptionY, 134, optionHeight)
                        && Math.abs(dragY - dragStartY) > 5 && selectedIndex != secondChoice) {
                    selectedIndex = secondChoice;
                    return;
                }
                // itemPressed is set only when the press is on the option that is already
                // highlighted.
                if (touchPressed(pressX, pressY, menuLeft, secondOptionY, 134, optionHeight)
                        && selectedIndex == secondChoice
                        || touchPressed(pressX, pressY, menuLeft, firstOptionY, 134, optionHeight)
                           && selectedIndex == 0) {
                    itemPressed = true;
                }
                break;
            case 25:
                // No break follows, so a release here sends 53 and then runs the screen 24 row
                // tests too.
                if (touchPressed(releaseX, releaseY, 0, 0, 240, 268)) {
                    keyPressed(53);
                }
            case 24:
                {
                    // Two 38-pixel rows, the first starting 18 pixels above confirmCenterY.
                    int[] rows = {confirmCenterY - 18, confirmCenterY - 18 + 38, confirmCenterY - 18 + 76};
                    if (releaseX > menuLeft && releaseX < menuRight) {
                        for (int i = 0; i < 2; i++) {
                            if (releaseY > rows[i] && releaseY < rows[i + 1]) {
                                selectedIndex = i;
                                keyPressed(53);
                                return;
                            }
                        }
                    } else if (dragX > menuLeft && dragX < menuRight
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
                if (touchPressed(releaseX, releaseY, 0, 0, 240, 268)) {
                    keyPressed(53);
                }
                break;
            default:
                break;
        }
        frameCounter++;
        // A frame with no press ends with pressX still at -1000, which is counted here. The count
        // is never reset in this method, so leaveLevel fires once, on the second such frame.
        if (pressX == -1000) {
            noTouchFrames++;
        }
        try {
            // A 5 ms pause per call; an interrupt is ignored.
            Thread.sleep(5L);
        } catch (Exception e) {
        }
        if (noTouchFrames == 2) {
            leaveLevel();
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
}
