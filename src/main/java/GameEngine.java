/*
 * Holds the game's shared state as static fields and supplies the drawing helpers that read it: a
 * sprite scaler, a map-tile drawer, soft-key label drawing and letterbox bars. renderScaled takes
 * a frame from frameCache/frameMeta or from renderToPixels and stages it in SpriteSet.pixelBuffer.
 * It then resamples that frame into decodeBuffer, mirroring it if asked, and reports the result
 * size through the shared imageSize array. drawTile turns world coordinates into a 20-pixel cell
 * and draws it relative to cameraX/cameraY. The label and letterbox routines draw through
 * GameUtil.screenGraphics and use cursor, blinkTimer, animTick and GameUtil.tickCount, so those
 * must be set before they run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends GameUtil, whose static screenGraphics, state, tickCount, screenWidth and screenHeight
 * are read by the helpers below.
 */
public final class GameEngine extends GameUtil {
   public static SpriteSet[] sprites;
   private static short[] lookupTable;
   public static short[][][] cellData;
   private static short[][][] guiData;
   public static int[][] gridSizes;
   private static byte[][][] guiText;
   public static int cellsPerRow;
   private static int frameCounter;
   public static int mapEndX;
   public static int itemCount;
   public static int nextStage = -1;
   public static boolean fastMode = false;
   private static boolean hardMode = false;
   public static int difficulty = 0;
   private static String langPath = "/EN";
   private static int saveSlot = 1;
   private static int[] directionDeltas = new int[]{-1, 0, -1, 0, 0, 1, 0, 1, 0, 1, -1, 0, 0, 1, 0, 1, -1, 0, -1, 0, -1, 0, 0, 1, 0, 1};
   private static int sequenceStep;
   public static int pendingValue;
   private static int roundIndex;
   private static int phase;
   private static int timeLeft;
   private static int lives;
   private static int frameTimer;
   private static int scrollStep = 0;
   private static int scrollOffset = 0;
   private static int pendingAction = 0;
   private static int[] segmentSteps = new int[]{2, 8, 18, 32, 50, 72, 98};
   /**
    * Each entry is the running sum of segmentSteps up to that point, for example 0, 0+2=2, 2+8=10,
    * 10+18=28, so entry n is the total of the first n segment steps.
    */
   private static int[] cacheA = new int[]{0, 2, 10, 28, 60, 110, 182, 280};
   private static int[][] cachedLayout;
   private static int actionCounter = 0;
   private static int[] cacheB;
   private static Image spriteSheet;
   private static Image[] frames;
   private static int maxHealth = 150;
   private static int frameIndex = 0;
   private static int cameraYOffset = 0;
   static int pendingEvent = 0;
   static int hoverIndex2 = -1;
   static int lastIndex2 = -1;
   private static int hiBound = -1;
   private static int bottomLimit = -1;
   /**
    * Cached pixel arrays indexed [category][entry]; renderScaled copies one whole entry into
    * SpriteSet.pixelBuffer, so that buffer must be at least as long as every cached entry.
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
   private static int previousTrack = -1;
   private static int queuedTrack = -1;
   private static int lastStickyCell = -1;
   private static int loadedFlag = 0;
   private static int gameSpeed = 1;
   private static int winCount = 0;
   private static int animTimer;
   static Image spinnerImage = null;
   private static int targetX;
   private static int targetY;
   private static boolean busy;
   public static int activeItem = -1;
   private static int armedSlot = -1;
   public static int choice = -1;
   private static int bonusTimer = -1;
   public static boolean exitRequested = false;
   private static Entity checkpointEntity = null;
   /**
    * Entries come in pairs, a string starting with a slash followed by a short label string, so an
    * even index and the next odd index belong together.
    */
   private static String[] levelPaths = new String[]{"/11", "1-1", "/12", "1-2", "/13", "2-1", "/14", "2-2", "/15", "3", "/16", "4", "/17", "5", "/18", "6", "/19", "7", "/20", "8", "/21", "9", "/22", "10", "/23", "11"};
   private static byte[] levelData;
   public static SpriteSet[] fonts = new SpriteSet[2];
   private static SpriteSet loadingSprite;
   private static SpriteSet titleBanner;
   private static SpriteSet backgroundSprite;
   private static int[] spriteOffsetTable = new int[]{0, 1, -1, 4, 5, 6, 4, 5, 6, 0, 1, -1, 11, 12, 6, 11, 12, 6, 7, 8, 9, 7, 8, 9, -1, -1, 10, 2, 3, -1, -1, -1, 10, 2, 3, -1, 2, 3, -1};
   /**
    * One SpriteSet per map layer; drawTile indexes it directly by layer, so layer must be 0 to 3.
    */
   private static SpriteSet[] levelAnimations = new SpriteSet[4];
   private static byte[][] lineTables = new byte[][]{{29, 38, 39, 43, 40, 41}, {31, 30, 39, 43, 42, 41}, {29, 32, 38, 39, 43, 40, 41}};
   private static int cursor2;
   private static int scroll;
   private static int blinkTimer = -1;
   private static boolean isActive = false;
   public static int currentIndex2;
   private static int entryIndex;
   public static int chapterNumber;
   private static int menuIndex = 0;
   private static int[] itemAttributes = new int[]{2, 7, 10};
   private static int currentIndex = 0;
   private static int lastIndex = -1;
   private static boolean ready = false;
   private static boolean downArrowHit = false;
   private static boolean isSelected = false;
   private static int nextAction;
   /**
    * Selected option index; drawMessageLines blinks the left label when it is 0 and the right
    * label when it equals confirmIndex.
    */
   private static int cursor;
   /**
    * When set, drawMessageLines moves the blink to the left label whatever the cursor is.
    */
   private static boolean backHeld;
   private static int difficultyLevel = 0;
   private static int confirmIndex = 1;
   private static int focusCount = 2;
   private static int scrollY = 228;
   private static boolean confirmed = false;
   private static int charLimit = 0;
   private static boolean exiting = false;
   private static int bgColor = 3;
   private static int barMask = 1;
   private static int edgeMask = 2;
   private static int panelColor = 4;
   private static int optionIndex = 0;
   private static SpriteSet iconSprite;
   private static SpriteSet textSprite;
   private static Image overlayImage;
   private static Image panelImage;
   private static Image frameImage;
   private static int defaultState;
   private static int returnMenu;
   private static int backMenu;
   private static boolean menuVisible;
   private static boolean menuLocked;
   private static int lastSelectedOption = -1;
   public static boolean paused;
   private static int menuX;
   private static int menuY;
   private static int menuWidth;
   private static int menuHeight;
   private static int menuOffset;
   private static int menuTimer;
   /**
    * Letterbox bar height: the top bar is animTick pixels tall and the bottom bar half that, and
    * the prompt text needs at least 62.
    */
   private static int animTick;
   public static int screenMode;
   private static boolean dirty;
   private static int stateIdle = 0;
   private static int pendingParam = 1;
   private static int stateNone = 0;
   private static int battlePhase = 1;
   private static int waitPhase = 2;
   private static int resultPhase = 3;
   public static Vector messageQueue = new Vector(20);
   public static Vector eventQueue = new Vector(10);
   private static int[][] levelMatrix;
   private static int portalCount;
   static boolean playerDead;
   static int exitState;
   private static int bounceX;
   private static int bounceY;
   public static int minXBound;
   public static int maxXBound;
   public static int minYBound;
   public static int maxYBound;
   public static boolean levelReady;
   /**
    * Camera position in world pixels; drawTile subtracts it to get screen positions.
    */
   public static int cameraX;
   public static int cameraY;
   public static int targetX2;
   public static int targetY2;
   private static int frameTick;
   private static int frameLimit;
   public static int timeScale;
   private static int spawnTimer;
   private static int spawnLimit;
   public static Entity leftButton;
   public static Entity activeTarget;
   private static Entity pendingEntity;
   public static int[] scoreTable = new int[4];
   private static int livesLeft;
   public static Entity carriedEntity;
   public static Entity focusedTarget;
   private static int chargeTime;
   private static boolean bossAwake;
   public static boolean showWarning;
   public static boolean flipHorizontal;
   private static int zoomLevel;
   private static int zoomTimer;
   public static int bulletCount;
   public static int bulletLimit;
   public static int bulletSpeed;
   public static boolean touchActive;
   public static Entity draggedSprite;
   private static int shakeActive;
   private static int shakeTimer;
   private static short[][] shapeTable = new short[][]{new short[]{0, 6, 3, 0}};
   public static int lastEnemy = -1;
   public static int killCount = 0;
   public static int missCount = 0;
   private static int[] colorPalette = new int[]{9568256, 15728640, 15372946, 16727357, 15728640, 9568256};
   private static int savedCoins;
   private static int savedCoinsBackup;
   public static int effectCount;
   public static int burstCount;
   public static int hudX;
   public static int coinCount;
   private static int saveCount;
   private static int spawnIndex;
   private static int sceneState;
   private static int respawnTimer;
   private static long startTime;
   private static int elapsedSeconds;
   private static int bestTime;
   private static boolean timerRunning;
   private static Vector pendingEvents = new Vector(3);
   private static int eventCount;
   private static Vector soundQueue = new Vector(10);
   private static int soundIndex;
   private static boolean soundMuted;
   private static boolean musicMuted;
   private static byte[][][] tracks;
   private static short[] trackStarts;
   private static short[] trackEnds;
   private static short[] entitySpawnData;
   private static byte[] entityStates;
   public static Entity activeActor;
   private static int delayTicks;
   private static int frameAdvances;
   public static int queuedCount;
   private static final int[] progressRows = new int[]{2, 14, 0, 2, 15, 1, 2, 17, 3, 2, 18, 4, 1, 19, 5, 1, 20, 6, 4, 21, 7, 4, 22, 8, 4, 23, 9, 3, 24, 10, 3, 25, 11, 3, 26, 12, 3, 27, 13};
   private static int progressAccumulator = 0;
   private static int progressIndex = 0;
   private static int[] progressColors = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
   private static int[] progressColorsAlt = new int[]{15488768, 16746240, 16760953, -19877, 16746240, 16736768};
   private static long seedValue;
   private static Entity[] actors;
   private static int actorCount;
   private static int idOffset;
   public static MainActor mainActor;
   public static BossActor bossActor;
   public static DoorActor doorActor;
   public static Camera camera;
   public static CameraActor cameraActor;
   public static boolean showHint;
   public static boolean cameraFrozen;
   private static Entity hintSprite;
   public static boolean compactLayout;
   private static int[][] levelTable = new int[][]{{0, 1}, {2, 3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}};
   public static Vector buttonList = new Vector(10);
   private static int buttonCursor = 0;
   private static int buttonScroll = 0;
   private static int buttonAreaTop = 240;
   private static int buttonAreaBottom = 268;
   private static int rowHeight;
   private static int rowOffset;
   private static int buttonHeight = 60;
   private static int[][] lineTargets = new int[8][2];
   private static int animationStep = 0;
   /**
    * Parallel arrays of 15 particle slots; one index refers to the same particle in every particle
    * array.
    */
   private static short[] particleX = new short[15];
   private static short[] particleY = new short[15];
   private static byte[] particleFrame = new byte[15];
   private static byte[] particleSpeed = new byte[15];
   private static byte[] particleSway = new byte[15];
   private static boolean particlesInit = false;
   /**
    * Parallel arrays of 5 bubble slots, indexed together like the particle arrays.
    */
   private static short[] bubbleX = new short[5];
   private static short[] bubbleY = new short[5];
   private static short[] bubbleAge = new short[5];
   private static byte[] bubbleFrame = new byte[5];
   private static boolean flashActive = false;
   private static boolean flashDouble = false;
   private static int flashTimer;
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
   private static int cueIndex = 0;
   private static int gridY = 0;
   private static int gridStep = 1;
   private static int gridStepAlt = 2;
   private static int[] cueData = new int[2 * 5];
   public static final int[] goldPalette;
   private static int minX = -1000;
   private static int minY = -1000;
   private static int maxX = -1000;
   private static int maxY = -1000;
   private static int leftLimit = -1000;
   private static int rightLimit = -1000;
   private static int topLimit = -1000;
   private static int panelWidth = 60;
   private static int panelHeight = 20;
   private static int panelPadding = 10;
   /**
    * Written by drawMessageLines as the measured left label width plus 10 pixels.
    */
   private static int textTop = 50;
   /**
    * Written by drawMessageLines as the measured right label width plus 10 pixels.
    */
   private static int textBottom = 50;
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
   private static int centerX = 165;
   private static int anchorX = 56;
   private static int anchorY = 228;
   private static int dragActive;
   private static int pressedKey;
   private static int centerX2;
   private static int centerY;
   private static int targetHeightOffset;
   private static int animFrame;
   private static int lineCount;
   private static SpriteSet hudSprite;
   private static int[] bounds = new int[4];
   private static Entity hitSprite;
   private static Entity nearSprite;
   private boolean pageLoaded = false;
   private boolean pageReady = false;
   private static int dragX2 = -1000;
   private static int dragY2 = -1000;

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
   static int[] renderScaled(int kind, SpriteSet sprite, int frame, int variant, int x, int y, int flags, int scale) {
      // Five kinds read a pre-cached frame. 62 uses category 6 by frame, 25 category 2 by variant,
      // 94 category 7 for frame 57 and otherwise category 3 by variant, and 24 category 5 entry 0.
      // 93 uses category 4 by frame - 36. Any other kind is rendered on the spot through
      // renderToPixels.
      if (kind == 62) {
         currentSpriteInfo = frameMeta[6][frame];
         System.arraycopy(frameCache[6][frame], 0, SpriteSet.pixelBuffer, 0, frameCache[6][frame].length);
      } else if (kind == 25) {
         currentSpriteInfo = frameMeta[2][variant];
         System.arraycopy(frameCache[2][variant], 0, SpriteSet.pixelBuffer, 0, frameCache[2][variant].length);
      } else if (kind == 94) {
         if (frame == 57) {
            currentSpriteInfo = frameMeta[7][variant];
            System.arraycopy(frameCache[7][variant], 0, SpriteSet.pixelBuffer, 0, frameCache[7][variant].length);
         } else {
            currentSpriteInfo = frameMeta[3][variant];
            System.arraycopy(frameCache[3][variant], 0, SpriteSet.pixelBuffer, 0, frameCache[3][variant].length);
         }
      } else if (kind == 24) {
         currentSpriteInfo = frameMeta[5][0];
         System.arraycopy(frameCache[5][0], 0, SpriteSet.pixelBuffer, 0, frameCache[5][0].length);
      } else if (kind == 93) {
         // Frame 36 maps to entry 0 here, so kind 93 needs frame of at least 36.
         currentSpriteInfo = frameMeta[4][frame - 36];
         System.arraycopy(frameCache[4][frame - 36], 0, SpriteSet.pixelBuffer, 0, frameCache[4][frame - 36].length);
      } else {
         currentSpriteInfo = renderToPixels(kind, sprite, frame, variant);
      }

      // The scaled sizes are the source sizes multiplied by the fixed-point scale and converted
      // back to whole pixels, so fractions are dropped.
      int width = GameUtil.fromFixed(currentSpriteInfo[1] * scale);
      int height = GameUtil.fromFixed(currentSpriteInfo[2] * scale);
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
            int sourceRow = GameUtil.fromFixed(sourceY);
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
                     if ((sourceColumn = GameUtil.fromFixed(sourceX)) < 0) {
                        sourceColumn = 0;
                     }

                     if (sourceColumn >= currentSpriteInfo[1]) {
                        sourceColumn = currentSpriteInfo[1] - 1;
                     }

                     // the source byte becomes the alpha of a fixed colour
                     decodeBuffer[target] = (SpriteSet.pixelBuffer[sourceColumn + sourceOffset] & 0xff) << 24 | 0xfffd65;
                     target += stepX;
                     sourceX += sourceStepX;
                  }
               } else {
                  for (int column = 0; column < width; column++) {
                     int sourceColumn;
                     if ((sourceColumn = GameUtil.fromFixed(sourceX)) < 0) {
                        sourceColumn = 0;
                     }

                     if (sourceColumn >= currentSpriteInfo[1]) {
                        sourceColumn = currentSpriteInfo[1] - 1;
                     }

                     // Only the low 24 bits are compared with the key RGB in currentSpriteInfo[0],
                     // so the source alpha does not affect the match.
                     decodeBuffer[target] = SpriteSet.pixelBuffer[sourceColumn + sourceOffset];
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
         // Draw mode 0 lets the SpriteSet apply the cell's transform flags itself at the unshifted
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
    * is the highlighted one. Example: cursor equal to confirmIndex with backHeld false and
    * blinkTimer 5 keeps the left label steady and blinks the right one.
    */
   private static void drawMessageLines(String rightText, String leftText) {
      int selected = cursor;
      fonts[0].selectPalette(0);
      if (leftText != null && leftText != "" && (GameUtil.state == 12 || GameUtil.state == 15)) {
         fonts[0].layoutText(leftText, (String)null);
         textSprite.drawFrame(GameUtil.screenGraphics, 3, SpriteSet.getTextWidth(), 263, 0);
         // layoutText must run first, because getTextWidth reports the width of the text just laid
         // out.
         textTop = SpriteSet.getTextWidth() + 10;
         // The left label is drawn steadily only when backHeld is false and cursor is not 0;
         // otherwise it follows the blink.
         if (!backHeld && selected != 0 || blinkTimer <= 0 || GameUtil.tickCount % 2 == 0) {
            fonts[0].drawString(GameUtil.screenGraphics, leftText, 3, 248, 20);
         }
      }

      if (rightText != null && rightText != "") {
         fonts[0].layoutText(rightText, (String)null);
         // The right backing is placed at 240 minus the measured width, so its right edge lines up
         // at x=240.
         textSprite.drawFrame(GameUtil.screenGraphics, 3, 240 - SpriteSet.getTextWidth(), 263, 1);
         textBottom = SpriteSet.getTextWidth() + 10;
         // The right label is drawn steadily when backHeld is set or cursor is not confirmIndex;
         // otherwise it follows the blink.
         if (backHeld || selected != confirmIndex || blinkTimer <= 0 || GameUtil.tickCount % 2 == 0) {
            fonts[0].drawString(GameUtil.screenGraphics, rightText, GameUtil.screenWidth - 3, 248, 24);
         }
      }
   }

   /**
    * Draws black bars across the top and bottom of the screen. Example: animTick 62 gives a
    * 62-pixel top bar and a 31-pixel bottom bar.
    */
   private static void drawLetterbox() {
      GameUtil.screenGraphics.setColor(0);
      GameUtil.fillRect(0, 0, GameUtil.screenWidth, animTick);
      GameUtil.fillRect(0, GameUtil.screenHeight - (animTick >> 1), GameUtil.screenWidth, animTick >> 1);
      // The localized prompt appears only once the bars have reached full height, something is
      // queued and dirty is set.
      if (queuedCount > 0 && dirty && animTick >= 62) {
         fonts[1].selectPalette(0);
         fonts[0].drawString(GameUtil.screenGraphics, getLocalizedString(1, 326), 120, 253, 3);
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
}
