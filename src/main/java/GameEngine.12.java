/**
 * Runs a story text screen and a paged level-selection menu. It also tracks key taps and a key
 * combo, handles touch input, and supplies colour-fill, geometry and string-lookup helpers. All
 * screen state is held in static fields that both screens read and write: cursor, currentIndex,
 * currentIndex2, blinkTimer and confirmIndex. Both screens end the same way once a choice is
 * confirmed: they set the chosen level fields, call resetState and then call changeState(9). The
 * pointer callbacks only record coordinates, using -1000 to mean no active touch, and leave
 * drawing code to react to those fields on later frames.
 */
public final class GameEngine extends GameUtil {
   private static short lookupTable[];
   public static short shortTables[][][];
   public static int intTables[][];
   private static byte byteTables[][][];
   public static int cellsPerRow;
   private static int viewWidth;
   public static int auxValue;
   private static boolean fastMode = false;
   private static boolean hardMode = false;
   private static int difficulty = 0;
   private static String langPath = "/EN";
   private static int intList[];
   private static boolean stateFlag;
   public static int counterValue;
   public static Sprite hudPanels[];
   private static Sprite altPanel;
   private static int cursor2;
   private static int scroll;
   private static int blinkTimer;
   private static boolean optionFlag;
   public static int currentIndex2;
   private static int entryIndex;
   public static int chosenLevel;
   private static int itemList[];
   private static int currentIndex;
   private static int lastIndex;
   private static boolean upArrowHit;
   private static boolean downArrowHit;
   private static boolean isSelected;
   private static int cursor;
   private static boolean backHeld;
   private static int confirmIndex;
   private static int scrollY;
   private static int bgColor;
   private static int defaultState;
   public static int screenId;
   private static boolean pendingFlag;
   static int exitState;
   public static int cameraX;
   public static int cameraY;
   public static int extraValue;
   private static short entitySpawnData[];
   private static byte entityActive[];
   private static Entity actors[];
   private static int actorCount;
   private static int levelTable[][];
   private static byte guiText[];
   private static int stepCounts[];
   private static int textReveal;
   private static int tapCount;
   private static int tapTimer;
   private static int lastTapKey;
   public static boolean godMode;
   private static int comboIndex;
   private static int comboKeys[];
   private static int pointerX;
   private static int pointerY;
   private static int dragStartY;
   private static int hitX;
   private static int hitY;
   private static int dragX;
   private static int dragY;
   private static int pageBtnX;
   private static int pageUpY;
   private static int pageDownY;
   private static int optionX;
   private static int dragActive;
   private static int animFrame;
   private static Sprite hudSprite;
   private boolean pageLoaded = false;
   private boolean pageReady = false;
   private static int dragX2;
   private static int dragY2;

   /**
    * Each call redraws the current step's text and reveals two more characters of it. It places
    * every actor relative to the camera, and moves to the next step when key 5 is held after the
    * text has been shown.
    */
   private static void drawTextBox() {
      graphics.setColor(0);
      GameUtil.fillRectAt(0, 0, 240, 268);
      Actor.drawSprite(graphics, 0, 0, 3);
      drawPanel(0, 0, 240, 206, bgColor, 119);
      int j;
      // The step's entity is unlocked only once, the first time a step is seen: a negative spawn
      // value marks it locked, and lastIndex is set to currentIndex further down. Unlocking sets
      // textReveal to 0 so the new text types out from the start.
      if ((j = entityIndexOf(stepCounts[currentIndex])) >= 0 && entitySpawnData[j] < 0 && lastIndex != currentIndex) {
         unlockItem(j);
         textReveal = 0;
      }
      hudPanels[0].setStyle(6);
      String text = getLocalizedString(1, 58 + currentIndex);
      String wrapped = hudPanels[0].wrapText(text, 180);
      short[] layout = Sprite.layoutData;
      hudPanels[0].setAlign(0);
      // Shift binds looser than subtraction, so this is (221 - lines * lineStep) >> 1. For
      // example, with 3 lines and a combined height of 20, scrollY is (221 - 60) >> 1 = 80.
      scrollY = 221 - layout[0] * (hudPanels[0].textHeight() + hudPanels[0].textWidth()) >> 1;

      // textReveal is capped at the text length so substring stays in range. The value 255 set
      // below therefore shows a whole page at once.
      if (textReveal > wrapped.length()) {
         textReveal = wrapped.length();
      }

      String visible = wrapped.substring(0, textReveal);
      textReveal += 2;
      hudPanels[0].drawText(graphics, visible, 30, scrollY, 20);
      advanceTracks();

      for (int i = 0; i < actorCount; i++) {
         Actor actor = actors[i];
         // World coordinates are turned into pixels and offset by the camera. The y position also
         // subtracts the actor's elevation and lifts the actor a further 30 pixels.
         int x = GameUtil.toPixel(((Entity) actors[i]).worldX) - cameraX;
         int y = GameUtil.toPixel(actors[i].worldY - actors[i].elevation) - cameraY - 30;
         int sx = x;
         Actor actor1 = actor;
         actor.screenX = sx;
         actor1.screenY = y;
         actors[i].refresh();
      }

      if ((entityActive[j] & 4) != 0) {
         lastIndex = currentIndex;

         if (textReveal > visible.length()) {
            // frame % 18 is 10 to 17 for eight of every eighteen frames, which makes the prompt
            // blink.
            if (frame % 18 > 9) {
               hudPanels[0].drawLabel(graphics, getLocalizedString(1, 320), GameUtil.screenWidth >> 1,
                  GameUtil.screenHeight - 50, 17);
            }

            if (isHeld(5)) {
               // Stepping past the last entry sets cursor to confirmIndex, which the check at the
               // end of the method takes as the signal to leave this screen.
               if (++currentIndex >= stepCounts.length) {
                  cursor = confirmIndex;
               }

               textReveal = 255;
            }
         }
      }

      drawHint(getLocalizedString(1, 5), "");
      hudPanels[0].endText();

      // The screen ends on a timer or after the last step, but only while cursor equals
      // confirmIndex. It clears chosenLevel and currentIndex2 before going to state 9.
      if ((isTimerDone() || currentIndex >= stepCounts.length) && cursor == confirmIndex) {
         chosenLevel = 0;
         currentIndex2 = 0;
         resetState();
         changeState(9);
      }
   }

   /**
    * A press and a release of the same key each add one to tapCount and set tapTimer to 1. Any
    * other key resets the count to 0. tapTimer is reduced by frameTime on every call, and once it
    * reaches 0 or less the count is cleared.
    */
   public static void updateKeyRepeat() {
      int j;
      if ((j = GameUtil.pressedKey()) != -1) {
         // A press of a different key while a count is running only resets the count; that new key
         // is not counted as a first tap.
         if (j != lastTapKey && tapCount != 0) {
            tapCount = 0;
            lastTapKey = -1;
         } else {
            tapCount++;
            tapTimer = 1;
            lastTapKey = j;
         }
      }

      if ((j = GameUtil.releasedKey()) != -1) {
         if (j == lastTapKey) {
            tapCount++;
            tapTimer = 1;
            lastTapKey = j;
         } else {
            tapCount = 0;
            lastTapKey = -1;
         }
      }

      if ((tapTimer -= GameUtil.frameTime) <= 0) {
         tapCount = 0;
         lastTapKey = -1;
      }
   }

   public static void decrementTapTimer() {
      tapTimer -= GameUtil.frameTime;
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
    * held and lastKey is 2 or 14; any other key press restarts the sequence. For a four-key combo,
    * the fourth match returns true once and sets the index back to 0 so the combo can be entered
    * again.
    */
   private static boolean advanceCombo() {
      if (isHeld(comboKeys[comboIndex]) && (GameUtil.lastKey == 2 || GameUtil.lastKey == 14)) {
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

      int i1 = 0;
      int optionCount;

      // God mode lists 13 entries. Otherwise the count is one more than a value read from guiText:
      // slot 7 in hard mode at difficulty 1, and slot 6 in every other case.
      if (godMode) {
         optionCount = 13;
      } else if (hardMode && difficulty == 1) {
         optionCount = GameUtil.valueAt(guiText, 7) + 1;
      } else {
         optionCount = GameUtil.valueAt(guiText, 6) + 1;
      }

      altPanel.drawFrame(graphics, 0, 120, 134, 0);
      altPanel.drawFrame(graphics, 1, 120, 134, 0);

      // At most three rows from scroll onward are drawn, 40 pixels apart. For example, with scroll
      // at 2, row i = 1 shows entry 3 at y 165 and is numbered "4.".
      for (int i = 0; i < 3 && i + scroll < optionCount; i++) {
         hudSprite.drawFrame(graphics, 5, optionX, 127 + i * 40 - 20, 0);

         if (cursor2 == i + scroll) {
            if (isSelected) {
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

         hudPanels[0].setAlign(0);
         hudPanels[0].setStyle(-2);

         // the selected entry blinks while the selection timer runs
         if (cursor == confirmIndex || cursor2 != i + scroll || blinkTimer <= 0 || frame % 2 == 0) {
            String capitalized = new StringBuffer().append(label.substring(0, 1).toUpperCase()).append(label.substring(1)).toString();
            String wrapped = hudPanels[0].wrapText(capitalized, 112);
            hudPanels[0].drawText(graphics, wrapped, 75, i * 40 + 125, 6);

            if (godMode) {
               hudPanels[0].drawLabel(graphics, new StringBuffer().append(menuIndexOf(i + scroll) + 1).append(".").toString(), 65,
                  i * 40 + 125, 3);
            } else {
               hudPanels[0].drawLabel(graphics, new StringBuffer().append(i + scroll + 1).append(".").toString(), 65, i * 40 + 125, 3);
            }
         }

         hudPanels[0].endText();
      }

      drawHint(getLocalizedString(1, 1), getLocalizedString(1, 0));

      // The up arrow appears only when scroll is above 0. The down arrow appears only while more
      // than three entries lie from scroll onward.
      if (scroll > 0) {
         hudSprite.drawFrame(graphics, 0, pageBtnX, pageUpY, 0, 0, 0);

         if (upArrowHit) {
            hudSprite.drawFrame(graphics, 1, pageBtnX, pageUpY + 1, 0, 0, 0);
         }
      }

      if (scroll < optionCount - 3) {
         hudSprite.drawFrame(graphics, 2, pageBtnX, pageDownY, 0, 0, 0);

         if (downArrowHit) {
            hudSprite.drawFrame(graphics, 3, pageBtnX, pageDownY + 1, 0, 0, 0);
         }
      }

      // Key 19 marks "back" and key 5 marks "select". The six-frame blink is restarted only if it
      // has run out, so holding a key does not stretch it.
      if (isHeld(19)) {
         cursor = confirmIndex;

         if (blinkTimer <= 0) {
            blinkTimer = 6;
         }
      } else if (isHeld(5)) {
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
               // first value of the levelTable row at cursor2.
               setLevel(menuValueAt(cursor2));
               chosenLevel = currentIndex2;
            } else {
               setLevel(levelTable[cursor2][0]);
               chosenLevel = currentIndex2;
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
      return GameUtil.widthOf(GameUtil.cellAt(i));
   }

   public static int cellHeightAt(int i) {
      return GameUtil.heightOf(GameUtil.cellAt(i));
   }

   public static int cellDepthAt(int i) {
      return GameUtil.depthOf(GameUtil.cellAt(i));
   }

   // drops every pair whose second value is 0 and shrinks the count in slot 0
   private static void removeReleasedKeys() {
      // layoutData[0] holds a pair count n, with the pairs stored at indices 1 to 2n. The loop
      // starts at the last pair, 2n - 1, and works backwards, so moving later pairs down never
      // skips a pair that has not been checked yet. For n = 3 it starts at index 5.
      for (int i = 1 + (Sprite.layoutData[0] - 1 << 1); i > 0; i -= 2) {
         if (Sprite.layoutData[i + 1] == 0) {
            for (int k = i; k <= 1 + (Sprite.layoutData[0] - 1 << 1); k += 2) {
               // Each pair is copied from two slots further up, so the array needs two spare slots
               // after the last pair.
               Sprite.layoutData[k] = Sprite.layoutData[k + 2];
               Sprite.layoutData[k + 1] = Sprite.layoutData[k + 3];
            }

            Sprite.layoutData[0]--;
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

   static String lookupString(int index) {
      return GameUtil.lookupString(index);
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

      // Part-transparent colours are drawn from an ARGB pixel buffer through copyRows, and all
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

            GameUtil.copyRows(graphics, buffer, 0, width, x, y, width, height, true);
         }
      } else {
         graphics.setColor(color | 0xff000000);
         GameUtil.fillRectAt(x, y, width, height);
      }
   }

   /**
    * Each array holds {x1, y1, x2, y2}. Per axis, if one span lies inside the other, the result is
    * the middle of the inner span; otherwise it is the middle of the overlap. For example, x spans
    * 0..10 and 6..20 give (10 + 6) >> 1 = 8.
    */
   public static int[] intersectionCenter(int[] rectA, int rectB[]) {
      int[] i = new int[2];

      if (rectA[0] >= rectB[0] && rectA[2] <= rectB[2]) {
         i[0] = rectA[0] + rectA[2] >> 1;
      } else if (rectB[0] >= rectA[0] && rectB[2] <= rectA[2]) {
         i[0] = rectB[0] + rectB[2] >> 1;
      } else if (rectA[0] + rectA[2] < rectB[0] + rectB[2]) {
         i[0] = rectA[2] + rectB[0] >> 1;
      } else {
         i[0] = rectB[2] + rectA[0] >> 1;
      }

      if (rectA[1] >= rectB[1] && rectA[3] <= rectB[3]) {
         i[1] = rectA[1] + rectA[3] >> 1;
      } else if (rectB[1] >= rectA[1] && rectB[3] <= rectA[3]) {
         i[1] = rectB[1] + rectB[3] >> 1;
      } else if (rectA[1] + rectA[3] < rectB[1] + rectB[3]) {
         i[1] = rectA[3] + rectB[1] >> 1;
      } else {
         i[1] = rectB[3] + rectA[1] >> 1;
      }

      return i;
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

      int i2 = 0;

      while (index[i2] != -1) {
         buffer.insert(index[i2++], replaceString);

         if (index[i2] != -1) {
            index[i2] += replaceString.length() * i2;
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
        // 23 moves cursor2 to confirmIndex, but only once the blink has run out.
        if (GameUtil.lastKey == 8) {
            if (screenId == 13) {
                returnToMenu();
            } else {
                changeState(14);
            }
        } else if (GameUtil.lastKey == 23 && blinkTimer <= 0) {
            cursor2 = confirmIndex;
        }

        if (backHeld && blinkTimer <= 0) {
            cursor = confirmIndex;
        } else if (GameUtil.lastKey == 17) {
            // Key 17 releases input capture here, while handleMenuKey turns it back on for the
            // same key. The superclass handler always runs afterwards.
            Input.setCapture(false);
        }

        super.handleBackKey();
   }

    public final void handleMenuKey() {

        if (GameUtil.lastKey == 17) {
            Input.setCapture(true);
        }

        super.handleMenuKey();
    }

    private static boolean isPointInRect(int px, int py, int rx, int ry, int rw, int rh) {
      int right = ry + rh;
      int bottom = rx + rw;
      int left = ry;
      int top = rx;
      int pointY = py;
      // The comparisons are strict, so a point on the border counts as outside. A rectangle at
      // (10, 20) of size 30 by 40 accepts x from 11 to 39 and y from 21 to 59.
      if (px > top && pointY > left && px < bottom && pointY < right) {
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
      pageReady = true;
      //init pointer delta
      dragX2 = pointerX;
      dragY2 = pointerY;

      // The last hit is cleared, so a hit is only ever set by a release.
      hitY = -1000;
      hitX = -1000;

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

      hitX = x;
      hitY = y;

      pageLoaded = true;
      animFrame = 0;

      dragActive = 0;

      dragX2 = x;
      dragY2 = y;

      // clear the pressed highlights
      downArrowHit = false;
      upArrowHit = false;
      isSelected = false;

   }

}
