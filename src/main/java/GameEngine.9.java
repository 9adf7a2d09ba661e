/*
 * Drives level loading as a series of numbered stages and keeps the sorted list of active actors
 * for the running level. handleCommand is called with rising stage numbers. Those stages open
 * resource packs, load per-level animation strips, read raw level bytes, parse them into objects
 * via loadLevel, load only the sprite sets flagged in actorCount2, pre-render frame caches, and
 * finally bind sprites and restore the player. The actor list is kept in ascending id order so
 * findActorByKey can binary-search it, and removeActor and sortActors keep that order and idOffset
 * current. The menu helpers look up cells of levelTable, and isDrawnBefore orders objects for
 * drawing by y and depth.
 */
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameUtil {

    private static boolean hardMode = false;
    private static String langPath = "/EN";  // language resource path
    /**
     * The even entry for a level is copied to Player.currentWeapon and the odd one to
     * Player.ownedWeapons in stage 75, so 26 entries cover levels 0 to 12.
     */
    private static int[] directionDeltas = {  // two Player weapon values per level
        -1, 0, -1, 0,
        0, 1, 0, 1,
        0, 1, -1, 0,
        0, 1, 0, 1,
        -1, 0, -1, 0,
        -1, 0, 0, 1,
        0, 1
    };

    private static int[] cacheA;
    /**
     * Allocated in stage 73 with 87 × 79 = 6873 entries, one 87-pixel source row for each of the
     * 79 frames, and released again at the end of that stage.
     */
    private static int[] cacheB;  // source pixels for the scaled row frames

    private static Image spriteSheet;  // source image copied into cacheB
    private static Image[] frames;  // 79 one-pixel-high frames of growing width
    private static int frameIndex;
    public static Sprite[] sprites;  // loaded sprite sets, indexed by sprite id
    static int pendingEvent;
    private static int[][][] frameCache;  // per-type pre-rendered RGB frame lists for fast blitting
    private static int[][][] frameMeta;  // per-type frame dimension metadata alongside the cache
    static int[] decodeBuffer;  // scratch RGB buffer
    private static int frameCounter;  // spawn table header value 3
    private static boolean busy;
    public static int choice;
    public static int cellsPerRow;  // spawn table header value 2
    public static int mapEndX;  // spawn table header value 4
    public static int itemCount;  // spawn table header value 5
    private static String[] levelPaths;  // resource path per level
    private static byte[] levelBytes;  // raw level data bytes
    /**
     * Indexed as currentIndex2 * 3 + k, where k = 0, 1, 2 fills levelAnimations slots 1, 2, 3 in
     * stages 4 to 6.
     */
    private static int[] flags;  // three animation resource ids per level, -1 if none
    private static Sprite[] levelAnimations;  // per-level animation strips in slots 1 to 3
    private static boolean cutscenePlaying;
    public static int currentIndex2;  // currently selected level index
    private static int entryIndex;
    public static int chapterNumber;
    private static int pendingPosX;  // player X to restore on load
    private static int pendingPosY;  // player Y to restore on load
    private static int pendingFacing;  // player facing to restore on load
    private static int[][] portals;  // areas of type-4 level objects
    private static int portalCount;  // number of entries in portals
    static int exitState;
    public static int minX;  // camera bounds
    public static int maxX;  // camera bounds
    public static int minY;  // camera bounds
    public static int maxY;  // camera bounds
    public static boolean levelReady;  // set once level loading has finished
    private static int savedCoins;
    public static int effectCount;
    public static int burstCount;
    public static int coinCount;
    /**
     * Bit n below 51 makes stage 12 + n load sprite set n, and attachSprite sets the bit of every
     * sprite index a level object uses; for example 16384 is bit 14, which gates the recolouring
     * of sprite set 14.
     */
    private static long actorCount2;  // feature flags indicating which optional/heavy assets are needed
    private static GameObject[] actors;  // active actor list
    private static int actorCount;  // number of active actors in the list
    /**
     * Equals last id − actorCount + 1, so with ids 5, 6, 8, 9 it is 6; for distinct ascending ids
     * an id k can sit no lower than index k − idOffset.
     */
    private static int idOffset;  // base id used to narrow the search in findActorByKey
    public static Player mainActor;  // player hero
    public static PlayerSprite doorActor;
    public static AiVehicle cameraActor;
    public static PlayerVehicle camera;
    public static Unit bossActor;
    public static boolean compactLayout;  // true on levels 8 and 10
    public static boolean godMode;
    private static int[][] levelTable;
    private static boolean hasOverlay;

    // Load raw level data and instantiate GameObjects
    private static void loadLevel() {
        // Picks a base feature mask per layout before the objects of the level add their own bits
        // in attachSprite.
        if (compactLayout) {
            actorCount2 = 1271593789161754L;
        } else {
            actorCount2 = 1289198864302363L;
        }

        // Level data must hold at most 650 stored actors and 30 type-4 objects, since these fixed
        // arrays are filled without growing.
        actors = new GameObject[650];
        actorCount = 0;
        portals = new int[30][];
        portalCount = 0;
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
            GameObject obj;
            switch (type) {
                case 1:
                    obj = mainActor = new Player();
                    // Health is reset to a full 100 on every level load.
                    mainActor.maxHealth = mainActor.health = 100;
                    if (GameUtil.hudVisible != 1) {
                        setActiveTarget(obj, true, 0);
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
                    // These unit types add to coinCount unless this is level 0 of chapter 1 or bit
                    // 32 is set in the flag field.
                    if (currentIndex2 != 0 || chapterNumber != 1) {
                        if ((fields[4] & 32) == 0) {
                            ++coinCount;
                        }
                    }
                    obj = new Unit();
                    break;
                case 29:
                    obj = doorActor = new PlayerSprite();
                    break;
                case 46:
                    obj = cameraActor = new AiVehicle();
                    break;
                case 47:
                    obj = camera = new PlayerVehicle();
                    break;
                case 63:
                    if (currentIndex2 != 0 || chapterNumber != 1) {
                        if ((fields[4] & 32) == 0) {
                            ++coinCount;
                        }
                    }
                    // Counted like the other unit types, and it also sets bit 48, which makes
                    // stage 60 load sprite set 48.
                    Unit unit = bossActor = new Unit();
                    unit.focusId = -1;
                    actorCount2 |= 281474976710656L;
                    obj = unit;
                    actorCount2 |= 281474976710656L;
                    break;
                default:
                    obj = new GameObject();
            }

            obj.type = type;
            obj.id = id;
            obj.data = fields;
            // Stored positions are in pixels and are converted to the fixed-point form used at run
            // time.
            obj.x = GameUtil.toFixed(obj.data[2]);
            obj.y = GameUtil.toFixed(obj.data[3]);
            ((Actor) obj).pageReady |= obj.data[4] & '\uffff';
            // Must run before stages 12 to 62, because it records in actorCount2 which sprite sets
            // this level needs.
            attachSprite(type, obj);
            if (obj.data.length > 5 && ((Actor) obj).sprite != null) {
                obj.setExtra(obj.data[5], -1);
            }

            if (GameUtil.hudVisible != 1) {
                // Records the tile under the object's pixel position; this is skipped when
                // hudVisible is 1.
                obj.checkpointIndex = getTileAt(GameUtil.fromFixed(obj.x), GameUtil.fromFixed(obj.y));
            }

            // Type-4 objects become rectangles [x, y, x + w, y + h] in fixed point, with w and h
            // taken from fields 5 and 6, and never join the actor list; type-7 objects are dropped
            // entirely.
            if (obj.type == 4) {
                portals[portalCount] = new int[5];
                portals[portalCount][0] = obj.x;
                portals[portalCount][1] = obj.y;
                portals[portalCount][2] = obj.x + GameUtil.toFixed(obj.data[5]);
                portals[portalCount][3] = obj.y + GameUtil.toFixed(obj.data[6]);
                ++portalCount;
            } else if (obj.type != 7) {
                actors[actorCount++] = obj;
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
        currentIndex2 = value;
        if (value != 8 && value != 10) {
            compactLayout = false;
        } else {
            compactLayout = true;
        }

    }

    // Run one step of level loading; returns true once all steps are done
    private static boolean handleCommand(int stage) {
        int sub;
        // Stage order matters: stage 9 must supply levelBytes before stage 10 parses them, and
        // stage 10 must set the sprite bits before stages 12 to 62 read them.
        if (stage == 1) {
            if (GameUtil.hudVisible == 9) {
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
            } else if (sub == 1 && flags[currentIndex2 * 3] != -1) {
                levelAnimations[1] = new Sprite();
                levelAnimations[1].load(GameUtil.readEntry(flags[currentIndex2 * 3]), 0);
                levelAnimations[1].setBounds(0, 0, -1, -1);
                releaseSprite(levelAnimations[1]);
                levelAnimations[1].reset();
            } else if (sub == 2 && flags[currentIndex2 * 3 + 1] != -1) {
                levelAnimations[2] = new Sprite();
                levelAnimations[2].load(GameUtil.readEntry(flags[currentIndex2 * 3 + 1]), 0);
                levelAnimations[2].setBounds(0, 0, -1, -1);
                releaseSprite(levelAnimations[2]);
                levelAnimations[2].reset();
            } else if (sub == 3) {
                if (flags[currentIndex2 * 3 + 2] != -1) {
                    levelAnimations[3] = new Sprite();
                    levelAnimations[3].load(GameUtil.readEntry(flags[currentIndex2 * 3 + 2]), 0);
                    levelAnimations[3].setBounds(0, 0, -1, -1);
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
            } else if (flags[currentIndex2 * 3 + 2] == -1) {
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
            cellsPerRow = Actor.spawnTable[0][2];
            frameCounter = Actor.spawnTable[0][3];
            mapEndX = Actor.spawnTable[0][4];
            itemCount = Actor.spawnTable[0][5];
        } else if (stage == 9) {
            GameUtil.openPack(levelPaths[currentIndex2 << 1]);
            // Entry 0 holds the object records and entry 1 the cinematic data; the pack is closed
            // before either is parsed.
            byte[] levelData = GameUtil.readEntry(0);
            byte[] cinematicData = GameUtil.readEntry(1);
            GameUtil.closePack();
            levelBytes = levelData;
            loadCinematics(cinematicData);
        } else if (stage == 11) {
            GameUtil.openPack("/6");
        } else if (stage < 72 && stage > 11) {
            // Stages 12 to 62 map to sprite sets 0 to 50 and load a set only when its bit is set;
            // for example, stage 20 loads set 8 if bit 8 is on. Set 21 is skipped on level 0, and
            // stages 63 to 71 do nothing.
            if ((sub = stage - 12) < 51 && (actorCount2 & 1L << sub) != 0L) {
                if (sub != 21 || currentIndex2 != 0) {
                    initSprite(sub);
                }
            }
        } else if (stage == 72) {
            // Closes pack "/6", which stage 11 opened.
            GameUtil.closePack();
            if (!compactLayout) {
                int frameId = 0;
                if ((actorCount2 & 16384L) != 0L) {
                    for (frameId = 44; frameId <= 46; ++frameId) {
                        int color = 4033476;
                        int imageIndex = frameId;
                        byte spriteId = 14;
                        Image image;
                        int width = (image = sprites[spriteId].frameImages[0][imageIndex]).getWidth();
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
                        sprites[14].frameImages[0][imageIndex] = Image.createRGBImage(pixels, width, height, true);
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
            cacheB = new int[6873];
            decodeBuffer = new int[15000];
            if (spriteSheet != null) {
                copyRowsShifted(spriteSheet, cacheB, 0, 87, 0, 0, 87, 79);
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
                            int color = cacheB[srcPos >> 8];
                            // The last pixel of a source row is not blended, so no neighbour is
                            // taken from the following row.
                            if (((srcPos >> 8) + 1) % 87 != 0) {
                                int nextColor = cacheB[(srcPos >> 8) + 1];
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
            if ((actorCount2 & 8796093022208L) != 0L) {
                int count = sprites[43].frameRows.length;
                frameCache[6] = new int[count][];
                frameMeta[6] = new int[count][];

                for (int k = 0; k < count; ++k) {
                    frameMeta[6][k] = renderToPixels(62, sprites[43], k, 0);
                    frameCache[6][k] = new int[frameMeta[6][k][1] * frameMeta[6][k][2]];
                    System.arraycopy(Sprite.pixelBuffer, 0, frameCache[6][k], 0, frameCache[6][k].length);
                }

                sprites[43].reset();
                sprites[43].setFrame(0, -1);
            }

            // Slot 5 from set 17 and slots 3, 7 and 4 from set 8 are always built, whatever the
            // feature bits.
            frameCache[5] = new int[1][];
            frameMeta[5] = new int[1][];
            frameMeta[5][0] = renderToPixels(24, sprites[17], 0, 6);
            frameCache[5][0] = new int[frameMeta[5][0][1] * frameMeta[5][0][2]];
            System.arraycopy(Sprite.pixelBuffer, 0, frameCache[5][0], 0, frameCache[5][0].length);
            if ((actorCount2 & 262144L) != 0L) {
                int count = sprites[18].countFrames(9);
                frameCache[2] = new int[count][];
                frameMeta[2] = new int[count][];

                for (int k = 0; k < count; ++k) {
                    frameMeta[2][k] = renderToPixels(25, sprites[18], 9, k);
                    frameCache[2][k] = new int[frameMeta[2][k][1] * frameMeta[2][k][2]];
                    System.arraycopy(Sprite.pixelBuffer, 0, frameCache[2][k], 0, frameCache[2][k].length);
                }

                sprites[18].reset();
                sprites[18].setFrame(0, -1);
            }

            int count = sprites[8].countFrames(42);
            frameCache[3] = new int[count][];
            frameMeta[3] = new int[count][];

            for (int k = 0; k < count; ++k) {
                frameMeta[3][k] = renderToPixels(94, sprites[8], 42, k);
                frameCache[3][k] = new int[frameMeta[3][k][1] * frameMeta[3][k][2]];
                System.arraycopy(Sprite.pixelBuffer, 0, frameCache[3][k], 0, frameCache[3][k].length);
            }

            count = sprites[8].countFrames(57);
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
            PlayerVehicle.throttle = 155;
            cacheB = null;
            System.gc();
        } else if (stage == 10) {
            loadLevel();
        } else if (stage == 74) {
            // Stage 74 rebinds every actor to its now-loaded sprite set and refreshes it, since at
            // parse time the sets were not yet loaded.
            for (int k = 0; k < actorCount; ++k) {
                if (getLookupValue(actors[k].type, 0) >= 0) {
                    ((Actor) actors[k]).sprite = sprites[getLookupValue(actors[k].type, 0)];
                }

                attachSprite(actors[k].type, actors[k]);
                if (actors[k].data.length > 5 && ((Actor) actors[k]).sprite != null) {
                    actors[k].setExtra(actors[k].data[5], -1);
                }

                actors[k].refresh();
            }

            minX = 0;
            // Camera limits are the map size in 20-pixel cells minus a fixed view size; 50 columns
            // give maxX = 1000 − 240 = 760.
            maxX = Actor.spawnTable[0][2] * 20 - 240;
            minY = 0;
            maxY = Actor.spawnTable[0][3] * 20 - 268;
            // A stored position is applied only when both coordinates are positive and is then
            // cleared so it is not applied again; a facing below 0 leaves the facing as it is.
            if (pendingPosX > 0 && pendingPosY > 0) {
                mainActor.teleport(GameUtil.toFixed(pendingPosX), GameUtil.toFixed(pendingPosY), 0);
                pendingPosX = 0;
                pendingPosY = 0;
                if (pendingFacing >= 0) {
                    ((GameObject) mainActor).facing = pendingFacing;
                    mainActor.applyFacing(0);
                }
            }
        } else {
            if (stage == 75) {
                loadSaveData();
                if (chapterNumber != 1) {
                    // Chapter 1 keeps the weapons the player already has, and other chapters take
                    // them from the table for this level.
                    Player.ownedWeapons = directionDeltas[(currentIndex2 << 1) + 1];
                    Player.currentWeapon = directionDeltas[currentIndex2 << 1];
                }

                // With hudVisible 9 the focus flag set in stage 1 is cleared, progress is saved
                // and the coin burst count is kept as savedCoins.
                if (GameUtil.hudVisible == 9) {
                    setFocusFlag(false);
                    saveProgress(0);
                    savedCoins = burstCount;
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
    private static void attachSprite(int type, GameObject obj) {
        ((Actor) obj).sprite = null;
        // The player type always gets sprite set 0 and sets no feature bit for it.
        if (1 == type) {
            ((Actor) obj).sprite = sprites[0];
        }

        int sprIndex = getLookupValue(obj.type, 0);
        if (((Actor) obj).sprite == null && sprIndex >= 0) {
            ((Actor) obj).sprite = sprites[sprIndex];
            actorCount2 |= 1L << sprIndex;
            // Sets 25 and 12 also need set 35 (bit 35), and set 37 also needs set 36 (bit 36), so
            // stages 47 and 48 load them.
            if (sprIndex == 25 || sprIndex == 12) {
                actorCount2 |= 34359738368L;
            }
            if (sprIndex == 37) {
                actorCount2 |= 68719476736L;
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
                if (a.y < b.y) {
                    return true;
                }

                if (a.y == b.y && a.depth < b.depth) {
                    return true;
                }
            } else if (a.depth < b.depth) {
                return true;
            }
        } else {
            if (a.y < b.y) {
                return true;
            }

            if (a.y == b.y && a.depth < b.depth) {
                return true;
            }
        }

        return false;
    }

}
