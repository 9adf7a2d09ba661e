/*
 * Writes every resource of the game into src/main/resources, so that Maven puts them at the jar
 * root. Run from the project directory:   java tools/MakeResources.java
 *
 * The art and sound are placeholders: blank (transparent) sprites, plain grey boxes for the
 * characters, grey floor tiles, a dark backdrop behind the title and menus, silent sounds and
 * plain PNGs. Only the two fonts are drawn for real, from a system font, so that every text of
 * the game can be read.
 *
 * Containers (all numbers big-endian unless marked LE):
 *   PACK    u16 count; u32 offset[count + 1] (from the first byte after the table); data.
 *   TYPED   u8 base (1 byte, 2 short, 4 int); u8 depth; node(d) = u16 n, then n values (d == 1)
 *           or n nodes of depth d - 1.
 *   STRINGS one PACK entry per table: u16 n; n x writeUTF.
 *   SPRITE  u8 version 1; u8 flags (bit 0 font, bit 1 draw mode); u16 modules, {u8 w, u8 h};
 *           u8 palettes, u8 colours, s32 ARGB each; module pixels (u8 colour index, row-major);
 *           u16 frames, {u8 parts, {u16 module, s16 dx, s16 dy, u8 flags}};
 *           u16 animations, {u8 entries, {u16 frame, u8 duration, s16 dx, s16 dy, u8 flags}};
 *           font only: u8 line height, s8 char spacing, s8 line spacing, u8 space width.
 *   LAYER   three entries: header u16 width, u16 height (cells); one u8 tile per cell (255 =
 *           empty; in layer 0 the collision code, 0 = flat floor); one u8 mirror flag per cell.
 *   LEVEL   objects (entry 0, LE): repeated s8 n, n x s16 fields: type, id, x, y, flags, anim,
 *           params...; cinematics (entry 1, LE): s8 count, then per cinematic s16 key, s8 tracks,
 *           2 pad bytes, per track s8 type, pad, [s16 actor key for types 2 and 3], s16 events,
 *           per event s16 frame, s8 params, per param u8 opcode and its s16 arguments.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeResources {

    static final File OUT = new File("src/main/resources");

    /** Map width in cells: 32 on foot and in the menu scene, 16 on the compact road levels. */
    static int columns = 32;

    /** Map height in cells: as wide on foot, 150 on the road levels, which are driven up their length. */
    static int rows = 32;

    /** Tile of the tile sets drawn as the opaque dark background. */
    static final int BACKGROUND = 2;

    /** Tile-set entries of "/9" per level for levelAnimations[1..3] (GameEngine.flags). */
    static final int[] TILESETS = {
        0, 1, -1, 4, 5, 6, 4, 5, 6, 0, 1, -1, 11, 12, 6, 11, 12, 6, 7, 8, 9,
        7, 8, 9, -1, -1, 10, 2, 3, -1, -1, -1, 10, 2, 3, -1, 2, 3, -1
    };

    /**
     * Sprite sets of "/6" that belong to characters and objects: drawn as grey boxes {set, w, h}.
     * The road vehicle (31) is wider than 40, since its hit box is its frame narrowed by 20 a side.
     */
    static final int[][] BOXES = {
        {0, 16, 24}, {21, 14, 22}, {30, 28, 18}, {31, 64, 24}, {5, 10, 14}, {48, 24, 28},
        {10, 16, 20}, {16, 16, 20}, {23, 16, 20}, {24, 16, 20}, {28, 16, 20}, {29, 16, 20},
        {40, 16, 20}, {41, 16, 20}, {2, 160, 24}, {6, 20, 20}, {7, 40, 20}, {11, 80, 24},
        {13, 40, 40}
    };

    public static void main(String[] args) {
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        writePack("/1", Arrays.asList(new byte[0], new byte[0]));
        writePack("/2", pack2());
        writePack("/3", pack3());
        writePack("/4", pack4());
        writePack("/5", Arrays.asList(hudSprite()));
        writePack("/6", pack6());
        writePack("/7", pack7());
        writePack("/8", pack8());
        writePack("/9", pack9());
        writePack("/10", pack10());
        for (int level = 0; level <= 12; level++) {
            writePack("/" + (11 + level), levelPack(level));
        }
        writePack("/EN", packStrings());
        writeFile("/new.png", png(20, 10, 0xD02020));
    }

    // ---------------------------------------------------------------- packs

    /** Entry 0 the char map, entries 1 and 2 the fonts (headings and body text). */
    static List<byte[]> pack2() {
        short[] charMap = new short[128];
        Arrays.fill(charMap, (short) -1);
        for (int c = 32; c <= 126; c++) {
            charMap[c] = (short) (c - 32);
        }
        return Arrays.asList(typed(charMap),
                fontSprite(new Font(Font.SANS_SERIF, Font.BOLD, 12), 0xFFFFD24A),
                fontSprite(new Font(Font.SANS_SERIF, Font.PLAIN, 11), 0xFF1A2A55));
    }

    /** Sounds 0..16: music and effects, all silent. */
    static List<byte[]> pack3() {
        List<byte[]> sounds = new ArrayList<>();
        for (int i = 0; i < 17; i++) {
            sounds.add(silentWav(80));
        }
        return sounds;
    }

    /**
     * 0 splash, 1 title banner, 2 loading animations 0..27, 3 digit-game background, 4 soft keys.
     * The main menu, options, help and level list draw nothing under the banner's frame 0 (drawn
     * at 120, 134), nor the level loading screen under the loading sprite's frame 0 (drawn at 0,
     * 37), so these frames are the opaque backdrop of the whole view.
     */
    static List<byte[]> pack4() {
        byte[] blank = blankSprite();
        return Arrays.asList(blank, backdropSprite(120, 134), backdropSprite(0, 37), blank, blank);
    }

    /** Sprite sets 0..50: grey boxes for characters and objects, blank for the rest. */
    static List<byte[]> pack6() {
        byte[] blank = blankSprite();
        List<byte[]> sets = new ArrayList<>();
        for (int i = 0; i <= 50; i++) {
            sets.add(blank);
        }
        for (int[] box : BOXES) {
            sets.set(box[0], boxSprite(box[1], box[2]));
        }
        sets.set(15, boxSprite(20, 20, 2, -20));
        // The flyer (type 13) hangs around its position, so that its dive, which ends 10 px above
        // the hero, reaches down to his feet.
        sets.set(10, boxSprite(16, 28, -1, -14));
        // The drone (43) and its beam (animation 3); the boss (63) and what it carries (71), with
        // quick hurt (5) and jumps (104, 109), so that a hit boss jumps away before the hero's
        // next blow can land (its hits are 500 ms apart).
        sets.set(24, unitSprite(16, 20, 4, 3, 80));
        sets.set(48, unitSprite(24, 28, 10, -1, 0, 4, 7, 13));
        return sets;
    }

    /** 0 road texture (at least 87 x 79), 1 and 2 the splash pictures. */
    static List<byte[]> pack7() {
        return Arrays.asList(png(87, 79, 0x707070), png(120, 60, 0x404040), png(120, 60, 0x606060));
    }

    /**
     * 0 cellData; 1 guiData; 2 lookupTable; 3 pathTable, the road flyers' paths:
     * rows of X, Z pairs in pixels, the start and then the points where the flyer stops; row 0
     * crosses the road from the left, row 1 from the right; 4 guiText.
     */
    static List<byte[]> pack8() {
        int[][] pathTable = {{0, 60, 100, 90, 220, 60, 320, 80}, {320, 60, 220, 90, 100, 60, 0, 80}};
        // Digit game: sequence set 0 has three rounds (a round's length must exceed the next round
        // number until the last one), set 1 a single digit.
        byte[][][] guiText = {{{5, 1}, {2, 8, 4}, {3, 7}}, {{5}}};
        return Arrays.asList(typed(cellData()), typed(guiData()), typed(lookupTable()),
                typed(pathTable), typed(guiText));
    }

    /** Tile sets 0..12 (6 is also the menu scene's). */
    static List<byte[]> pack9() {
        byte[] tiles = tileSprite();
        List<byte[]> sets = new ArrayList<>();
        for (int i = 0; i <= 12; i++) {
            sets.add(tiles);
        }
        return sets;
    }

    /**
     * The menu scene: one inert object, the cinematics its screens start (2, 7, 10 cycle behind
     * the main menu, 18, 16, 22 go with the three story pages, 23 runs behind the help pages)
     * and background layer 3 in the opaque background tile, which repaints the story screen's
     * view.
     */
    static List<byte[]> pack10() {
        Out objects = new Out();
        record(objects, 2, 1, 120, 134);
        byte[] cinematics = cinematics(
                idle(2, 120), idle(7, 120), idle(10, 120),
                idle(16, 20), idle(18, 20), idle(22, 20), idle(23, 60));
        List<byte[]> entries = new ArrayList<>(Arrays.asList(objects.get(), cinematics));
        entries.addAll(layer(BACKGROUND, false));
        return entries;
    }

    /**
     * Level pack: 0 objects, 1 cinematics, 2..3 layer 0 (collision), then layer 1 (4..6) and
     * layer 2 (7..9), and layer 3 (10..12) where the level has a third tile set. The compact
     * levels 8 and 10 hold only layer 3 in 4..6. Layer 1 is an opaque floor over the whole map
     * and layer 2 is empty; layer 3, drawn first, is the opaque background tile.
     */
    static List<byte[]> levelPack(int level) {
        boolean compact = level == 8 || level == 10;
        columns = compact ? 16 : 32;
        rows = compact ? 150 : columns;
        List<byte[]> entries = new ArrayList<>();
        entries.add(levelObjects(level, compact));
        entries.add(levelCinematics(level));
        List<byte[]> collision = terrain(level);
        entries.add(collision.get(0));
        entries.add(collision.get(1));
        if (compact) {
            entries.addAll(layer(BACKGROUND, false));
        } else {
            entries.addAll(layer(0, true));
            entries.addAll(layer(255, false));
            if (TILESETS[level * 3 + 2] != -1) {
                entries.addAll(layer(BACKGROUND, false));
            }
        }
        return entries;
    }

    /**
     * Every level: the hero (type 1) and a portal (type 4) over the whole map, which activates
     * every object once the view enters it. Normal levels add a sign (type 22, field 7 = text of
     * the level's strings, read when the hero presses 5 beside it) and two enemies (types 13 and
     * 16). Level 1 adds the second hero (29), level 2 the ground vehicle (46), the compact levels
     * 8 and 10 the road vehicle (47), which starts at the bottom of the road with the hero, left of
     * its middle (x 100), in the lane the riders cross.
     */
    static byte[] levelObjects(int level, boolean compact) {
        Out o = new Out();
        record(o, 1, 1, 60, compact ? rows * 20 - 40 : 160);
        if (compact) {
            portal(o, 2, 0, 480, columns * 20, rows * 20 - 480);
            record(o, 47, 3, 100, rows * 20 - 60);
            riders(o, level);
            if (level == 10) {
                // Flyers (62, field 11 the variants 4..7; 4 and 7 fire at each stop) that fly the
                // path row of field 10 (pack "/8" entry 3) ahead of the vehicle, and the gunner (53)
                // at the road's left edge up the road, before the first rider's shot: as the vehicle
                // comes within its area it fires straight across the road (field 10, its tilt).
                record(o, 62, 50, 160, 2300, 10, 0, 11, 4);
                record(o, 62, 51, 160, 1900, 10, 1, 11, 5);
                record(o, 62, 52, 160, 1500, 10, 0, 11, 6);
                record(o, 62, 53, 160, 1100, 10, 1, 11, 7);
                record(o, 53, 54, 59, 2560, 10, 1);
            }
            // The exit: cinematic 110 as the road's last stretch comes into view.
            portal(o, 9, 0, 400, columns * 20, 40);
            record(o, 2, 110, 160, 420);
        } else {
            portal(o, 2, 0, 0, 320, columns * 20);
            record(o, 22, 3, 100, 130, 7, 10);
            // Levels 5 to 7 give these two the variants no other level has: on 5 the flyer (13)
            // starts with an attack (field 11 = 1: state 145), so it waits in the opening view, a
            // step ahead of the hero, and 16 charges along its row (field 10 = 1: 205, 207, 208),
            // on 6 it charges at the hero at once (3), on 7 it roams its area and shoots at him (5:
            // 220, 217).
            record(o, 13, 4, level == 5 ? 100 : 250, level == 5 ? 160 : 90, 11, level == 5 ? 1 : -1);
            record(o, 16, 5, 250, 240, 10, level == 5 ? 1 : level == 6 ? 3 : level == 7 ? 5 : 0);
            // Plain objects keyed like a cinematic start it as their portal comes into view: 100 at
            // once, 101 and 102 (level 0 and 2) farther right, each in a portal of its own.
            record(o, 2, 100, 40, 40);
            // The exit: cinematic 110 as the map's bottom row comes into view. On the first level of
            // a chapter (0 and 2) it is a door to the chapter's next level: field 6 the level, 7 and
            // 8 the start (0 keeps the level's own), 9 the facing (-1 keeps it).
            portal(o, 9, 0, columns * 20 - 40, columns * 20, 40);
            record(o, 2, 110, 420, columns * 20 - 20, 6, level == 0 || level == 2 ? level + 1 : 0);
            if (level == 0 || level == 2) {
                // On level 2, 101 hands over the car (300, 180) as the hero reaches it: its portal is
                // a point on the car's row, which the view takes in only once he is level with the
                // car and less than half the view's height from its row.
                portal(o, 7, level == 2 ? 440 : 520, level == 2 ? 180 : 0, level == 2 ? 1 : 40,
                        level == 2 ? 1 : columns * 20);
                record(o, 2, 101, level == 2 ? 440 : 540, level == 2 ? 180 : 160);
                portal(o, 8, 600, 0, 40, columns * 20);
                record(o, 2, 102, 620, 160);
            }
        }
        if (level == 0) {
            touchables0(o);
        }
        if (!compact && level >= 4 && level < 12) {
            // The other enemies, down the left side and then right across the middle: the drone
            // (43, hovering 80 px up, field 11), the gunner (53), the gun (32) linked by field 13 to
            // its crew (60), flag 32 keeping the gun out of the tally's enemies, and the guard (69)
            // watching downwards, with a patrol arm of 60 px to the right (field 10). A portal over
            // the right half above the exit row activates those there.
            portal(o, 7, 320, 0, 320, columns * 20 - 40);
            record(o, 43, 7, 80, 340, 11, 80);
            record(o, 53, 8, 400, 390);
            // On level 5 the gun fires on a timer instead (field 10 = 3): it waits field 12 ms,
            // aims (221) and fires (222) field 11 ms later, its crew loading 700 ms before.
            if (level == 5) {
                record(o, 32, 9, 600, 300, 4, 32, 13, 10, 10, 3, 11, 1500, 12, 2000);
            } else {
                record(o, 32, 9, 600, 300, 4, 32, 13, 10);
            }
            record(o, 60, 10, 560, 300);
            record(o, 69, 11, 480, 40, 10, 60, 11, 0, 13, 0);
            // Items (98) to throw, left of the guard: only they hurt it.
            items(o, 12, 3, 430, 40, -20, 0);
        }
        if (level == 12) {
            // The boss before the exit. Hit in phase 1 it jumps to home + one of the four offsets
            // of fields 23..30, in phase 2 to one of the x of fields 14..16 in the band that starts
            // field 11 px below home and is field 13 px tall (cut to the view); music of fields
            // 20..22 for phases 2 and 3 and for its end.
            record(o, 63, 7, 100, 330, 11, -40, 13, 80, 14, 60, 15, 100, 16, 140,
                    20, 0, 21, 1, 22, 3, 23, -40, 24, -30, 25, 40, 26, -30, 27, -40, 28, 30, 29, 40, 30, 30);
            // Items (98) to throw: in phase 3 only their hit stuns it for the hero's blows.
            items(o, 8, 8, 30, 60, 0, 50);
        }
        if (level == 1) {
            record(o, 29, 6, 80, 190);
            touchables1(o);
            // A lever (30) and the gate (67) that it opens (field 7), below the terrain.
            record(o, 30, 50, 160, 450, 7, 51);
            record(o, 67, 51, 320, 450);
        }
        if (level == 2) {
            record(o, 46, 6, 300, 180);
            // The area the car and the hero are kept in (field 7, kind 5: inside the view).
            record(o, 2, 11, 0, 0, 7, 5);
        }
        return o.get();
    }

    /** n items (98) to pick up and throw, ids from id, from (x, y) on, (dx, dy) apart. */
    static void items(Out o, int id, int n, int x, int y, int dx, int dy) {
        for (int i = 0; i < n; i++) {
            record(o, 98, id + i, x + i * dx, y + i * dy);
        }
    }

    /**
     * Enemy riders (type 62) along the road, ids 10 and up: field 11 the variant (0 comes down the
     * road and shoots three times, 2 and 3 wait until the vehicle has passed, overtake it and come
     * back as 0), field 12 the side a variant-0 rider turns off to once in view (0 none, 1 left,
     * 2 right). Level 8 has the first seven, level 10 all of them. Both have the riders of ids 30
     * and up, which turn off left from x 300 as the one at y 1900, 120 px apart: rising as they
     * cross the vehicle's lane (x 100), they shoot at its height, so a vehicle that is not steered
     * takes a hit from each (10 of its 100 health) until it is lost.
     */
    static void riders(Out o, int level) {
        int[][] list = {
            {150, 2600, 2, 0}, {60, 2350, 0, 2}, {250, 2150, 3, 0}, {300, 1900, 0, 1},
            {200, 1650, 2, 0}, {80, 1400, 0, 2}, {250, 1150, 3, 0}, {300, 2450, 3, 0},
            {100, 1250, 0, 2}, {120, 900, 2, 0}
        };
        int count = level == 10 ? list.length : 7;
        for (int i = 0; i < count; i++) {
            record(o, 62, 10 + i, list[i][0], list[i][1], 11, list[i][2], 12, list[i][3]);
        }
        int[] lane = {2500, 2380, 2260, 2140, 2020, 1780, 1660, 1540, 1420, 1300, 1180};
        for (int i = 0; i < lane.length; i++) {
            record(o, 62, 30 + i, 300, lane[i], 11, 0, 12, 1);
        }
    }

    /**
     * Level 0: below the enemies' ground (reached down the map's left edge), a crate (3) to hop
     * onto, a ladder (18) two levels high and a switch (12, kind 2 in params[6]) with its door (a
     * type-12 object of kind 0, linked by params[9]), in a portal left of the cinematics' strips and
     * above the exit's row, which the view never leaves.
     */
    static void touchables0(Out o) {
        portal(o, 10, 0, 0, 500, columns * 20 - 60);
        record(o, 3, 20, 282, 428);
        record(o, 18, 21, 170, 392, 6, 2);
        record(o, 12, 22, 340, 392, 6, 2, 9, 23);
        record(o, 12, 23, 375, 372);
    }

    /**
     * Level 1: one of each object the heroes touch or use, right of the enemies' ground, in a
     * portal over the map down to the exit's row (active from the start, never left): crate (3),
     * ladder (18, two levels), switch (12) and its door, lift (55, two levels up), hang point (8, 10
     * px high, its swing up to 7680 each way), ledge (9), waiting spot (21), the platforms 35, 39 and
     * 57, board (15), crate to carry (5),
     * item (98), lever (30), crank (58) and its turning object (28: the hero's crank turns it to
     * params[5], 90, the second hero's with the arrows), push zone (10, up at 512), wind (11, right
     * at 512), push-against zone (17, left and right) and jump zone (19).
     */
    static void touchables1(Out o) {
        portal(o, 10, 0, 0, columns * 20, columns * 20 - 60);
        record(o, 3, 20, 480, 430);
        record(o, 18, 21, 450, 390, 6, 2);
        record(o, 55, 22, 560, 390, 8, 2);
        record(o, 12, 23, 420, 330, 6, 2, 9, 24);
        record(o, 12, 24, 470, 310);
        record(o, 8, 25, 540, 330, 6, 10, 10, 7680);
        record(o, 9, 26, 600, 330, 6, 10);
        record(o, 35, 27, 420, 270);
        record(o, 39, 28, 480, 270);
        record(o, 57, 29, 540, 270);
        record(o, 15, 30, 600, 270);
        record(o, 5, 31, 420, 210);
        record(o, 98, 32, 480, 210);
        record(o, 30, 33, 540, 210);
        record(o, 21, 34, 600, 210);
        record(o, 58, 35, 420, 150, 9, 36);
        record(o, 28, 36, 480, 150, 5, 90);
        record(o, 11, 37, 600, 150, 6, 0, 7, 512);
        record(o, 17, 38, 420, 90, 6, 5);
        record(o, 19, 39, 480, 90);
        record(o, 10, 40, 540, 90, 6, 270, 7, 512);
    }

    /**
     * Cinematic keys are 100 and up, apart from the object ids, since GameEngine.activateSlot(key)
     * looks for an object with that id first. Key 100 is a dialog on every level. Level 0 adds
     * 101 (speech bubble, checkpoint, item pop-up) and 102 (digit game); level 2 adds 101 (drive
     * the vehicle, with its nitro: weapon 3) and 102 (leave it, fists again). On the on-foot levels
     * from 4 on, the dialog also gives weapons 1 (volley) and 2 (aimed shot) before the fists, so
     * '0' goes 0 -> 1 -> 2 -> 0. Key 110, the exit, is on every normal level; on levels 0 and 2 it
     * is the door to the chapter's next level.
     */
    static byte[] levelCinematics(int level) {
        if (level == 0) {
            return cinematics(
                    cinematic(100, track(0, 0,
                            at(0, dialog(93, 11), giveWeapon(0)),
                            at(1, dialog(90, 12)),
                            at(2, barsOff()))),
                    cinematic(101, track(0, 0,
                            at(0, bubble(13, 60, 140)),
                            at(40, bubble(-1, 0, 0)),
                            at(41, checkpoint(0)),
                            at(42, itemPopup(1)),
                            at(43))),
                    cinematic(102, track(0, 0,
                            at(0, digitGame(0)),
                            at(1))),
                    door());
        }
        if (level == 1) {
            return cinematics(cinematic(100, track(0, 0, at(0, dialog(91, 14), giveWeapon(0)), at(1, barsOff()))), exit());
        }
        if (level == 2) {
            return cinematics(
                    cinematic(100, track(0, 0, at(0, dialog(93, 15), giveWeapon(0)), at(1, barsOff()))),
                    // The hero walks up to the car (his track, key 1, eases him there in 20
                    // frames) before it is handed over, so he gets in at once.
                    cinematic(101, track(2, 1, at(20, op(21, 300, 180))),
                            track(0, 0, at(20, driveVehicle(1), giveWeapon(3)), at(21))),
                    cinematic(102, track(0, 0, at(0, driveVehicle(0), giveWeapon(0)), at(1))),
                    door());
        }
        if (level >= 4 && level != 8 && level != 10) {
            return cinematics(cinematic(100, track(0, 0, at(0, dialog(93, 11), giveWeapon(1), giveWeapon(2), giveWeapon(0)),
                    at(1, barsOff()))), exit());
        }
        return cinematics(cinematic(100, track(0, 0, at(0, dialog(93, 11), giveWeapon(0)), at(1, barsOff()))), exit());
    }

    /** Command 38/10 with 1 (pendingParam): mode 24 takes away the letterbox bars a dialog opened. */
    static byte[] barsOff() {
        return op(38, 10, 1);
    }

    /** A door (39/18) to the level in the fields of object 110, which its track follows. */
    static byte[] door() {
        return cinematic(110, track(2, 110, at(0, op(39, 18, 0, 0)), at(1)));
    }

    /** The level's exit: pop-up 4 (choice 1 with bonusTimer 4, command 39/14 twice), then the tally (39/16). */
    static byte[] exit() {
        return cinematic(110, track(0, 0, at(0, op(39, 14, 1, 0), op(39, 14, 1, 4), op(39, 16, 0, 0)), at(1)));
    }

    // ---------------------------------------------------------------- tables of pack "/8"

    static final int LOOP = -1, ONCE = 1, NONE = -1, GONE = -2;

    /**
     * Per-type state rows {state, animation, loops, next}, taken by GameObject.typeData(index) on
     * spawn: setState(state) plays the animation, LOOP repeating it, ONCE playing it once, which
     * fires the end event 18 that the states waiting for their animation need (attack, hurt,
     * death, landing). next is the state to take when a ONCE animation ends: NONE leaves it to the
     * code, GONE removes the object. (GameObject.setState reads the first three columns only.)
     * Row r plays animation r of the type's sprite set; every box animation has 4 frames.
     * Filled for the placed objects only: 0 hero (type 1), 4 and 6 the units of types 13 and 16,
     * 11 the second hero (29), 18 the road vehicle (47), 19 the ground vehicle (46); of the plain
     * objects (GameObject.TYPE_ROWS) 2 the carried crate (5), 3 the switch and its door (12), 9
     * the crank's turning object (28), 21 the platform that gives way (57), 24 the lever (30), 28
     * its gate (67), 29 the item (98), 27 the splash (80) spawned at run time. The sign (22) and the
     * other objects have no states and no rows.
     * The other enemies: 14 the gun (32), 17 the drone (43), 22 the gunner (53), 23 the gun's crew
     * (60), 26 the boss (63), 30 the guard (69).
     */
    static short[][][] cellData() {
        short[][][] data = new short[31][0][];
        data[0] = stateRows(
                0, LOOP, NONE,      // idle
                1, LOOP, NONE,      // walk
                5, ONCE, 0,         // hurt
                20, ONCE, 21,       // death, then 21 and 22 (game over)
                21, ONCE, 22,
                22, LOOP, NONE,
                50, ONCE, 51,       // jump: take-off, air (ends on landing), landing
                51, LOOP, NONE,
                52, ONCE, 0,
                104, ONCE, 0,       // stop after a walk
                141, ONCE, 1,       // dash (three in a row give 143)
                143, ONCE, 0,
                144, LOOP, NONE,    // weapon 1 volley (ends after three shots)
                147, ONCE, 148,     // weapon 2: aim, then 148 fires at its end
                148, ONCE, 0,
                200, ONCE, 0,       // attack combo
                201, ONCE, 0,
                110, ONCE, 111,     // picks up, carries (stands, walks), throws
                111, LOOP, NONE,
                112, LOOP, NONE,
                113, ONCE, 0,
                125, LOOP, NONE,    // climbs (the ladder's 101 ends it)
                126, LOOP, NONE,
                127, LOOP, NONE,
                128, LOOP, NONE,
                138, ONCE, 0,       // pulls a lever or turns a crank (136, 146 pass at once)
                145, LOOP, NONE);   // hangs (5 lets go)
        data[4] = stateRows(
                0, LOOP, NONE,      // waits for the hero
                141, LOOP, NONE,    // rises, hovers, dives, slows down, flies back
                142, LOOP, NONE,
                4, LOOP, NONE,
                143, LOOP, NONE,
                15, LOOP, NONE,
                5, ONCE, 143,       // hurt
                20, ONCE, GONE,     // death
                145, ONCE, 0);      // attacks as it appears (field 11 = 1), then waits
        data[6] = stateRows(
                0, LOOP, NONE,      // waits, chases, goes back
                1, LOOP, NONE,
                2, LOOP, NONE,
                4, ONCE, NONE,      // attack (hits from frame 1 on, then 18)
                5, ONCE, NONE,      // hurt (the code queues 18 or 4)
                18, ONCE, NONE,     // pause (the code queues 202 or 1)
                202, ONCE, 1,       // steps toward the hero, then chases again
                20, ONCE, GONE,     // death
                205, LOOP, NONE,    // fields 10 = 1 and 3: walks its row, charges, slows down
                207, LOOP, NONE,
                208, LOOP, NONE,
                209, ONCE, 205,     // ran into a wall, stopped, hurt: walks its row again
                212, ONCE, 205,
                213, ONCE, 205,
                220, LOOP, NONE,    // field 10 = 5: roams its area, shoots (at the end), hurt
                217, ONCE, 220,
                216, ONCE, 220);
        data[11] = stateRows(
                0, LOOP, NONE,      // idle
                1, ONCE, NONE,      // walk (the direction marker hides at the end)
                20, ONCE, 21,       // death, then 21 and 22 (game over)
                21, ONCE, 22,
                22, LOOP, NONE,
                50, ONCE, 51,       // jump
                51, LOOP, NONE,
                52, ONCE, 0,
                103, ONCE, 0,       // hurt
                116, LOOP, NONE,    // follows the hero
                110, LOOP, NONE,    // climbs (the ladder's 101 ends it)
                111, LOOP, NONE,
                101, ONCE, NONE,    // hangs from a ledge (turns at each end), from a hang point
                102, LOOP, NONE,
                109, ONCE, 0,       // pulls a lever (107 passes at once)
                112, LOOP, NONE);   // turns a crank (5 ends it)
        // Plain objects: carried (16 lifted, 23 held, 17 thrown, 19 breaks and is gone)
        data[2] = data[29] = stateRows(
                0, LOOP, NONE,
                16, LOOP, NONE,
                23, LOOP, NONE,
                17, ONCE, 19,
                19, ONCE, GONE);
        data[3] = stateRows(        // the switch and its door: 124 thrown or opened (animation 2 flat)
                0, LOOP, NONE,
                123, LOOP, NONE,
                124, ONCE, NONE);
        data[9] = stateRows(        // the crank's turning object: 101 turns, then 0
                0, LOOP, NONE,
                101, ONCE, 0);
        // The lever: pulled (161 with a gate, 162 without) it lies flat (animation 2)
        data[24] = new short[][] {{0, 0, LOOP, NONE}, {161, 2, LOOP, NONE}, {162, 2, LOOP, NONE}};
        data[28] = stateRows(       // the gate: closed (101), closes, open (102, flat), opens
                101, LOOP, NONE,
                104, ONCE, 101,
                102, LOOP, NONE,
                103, ONCE, 102);
        data[21] = stateRows(       // the platform that gives way when landed on (103)
                0, LOOP, NONE,
                103, ONCE, NONE);
        data[18] = stateRows(
                0, LOOP, NONE,      // idle and drive (the code picks the animations)
                1, LOOP, NONE,
                5, ONCE, 0,         // hurt
                20, LOOP, NONE,     // falls (21 on the ground), crash, game over
                21, ONCE, 22,
                22, LOOP, NONE);
        // 25 the road's riders (62): come down the road, overtake, fly a path, hurt, death
        data[25] = stateRows(
                0, LOOP, NONE,
                1, LOOP, NONE,
                108, LOOP, NONE,
                109, LOOP, NONE,
                110, LOOP, NONE,
                5, ONCE, 0,
                20, ONCE, GONE);
        data[19] = stateRows(
                0, LOOP, NONE,      // drive (the code picks the animations)
                5, ONCE, 0,         // hurt
                20, ONCE, 21,       // death, then 21 and 22 (game over)
                21, ONCE, 22,
                22, LOOP, NONE,
                51, LOOP, NONE,     // jump, landing
                52, LOOP, NONE,
                101, LOOP, NONE,    // side move, bonus
                102, LOOP, NONE);
        data[14] = stateRows(
                0, LOOP, NONE,      // the gun (32): waits, aims (fires every 2 s while crewed)
                12, LOOP, NONE,
                4, ONCE, NONE,      // fires (the code goes back to 12 at the end)
                11, LOOP, NONE,     // its crew is beaten: silent for good
                221, LOOP, NONE,    // field 10 = 3 or 4: aims, fires, waits again
                222, ONCE, 0);
        data[14][5][1] = 10;        // it fires down (animation 10: its shell flies at 90 degrees)
        data[17] = stateRows(
                0, LOOP, NONE,      // the drone (43): waits, chases at its height
                101, LOOP, NONE,
                102, ONCE, 103,     // over the hero: aims, then the beam (animation 3)
                103, LOOP, NONE,
                104, LOOP, NONE,    // follows again, aims again; after two beams a pause
                105, ONCE, 103,
                106, ONCE, 101,
                15, LOOP, NONE,     // flies home
                107, LOOP, NONE,    // falls (20 on landing)
                20, ONCE, GONE);    // death
        data[22] = stateRows(
                0, LOOP, NONE,      // the gunner (53): waits, fires, pauses
                4, LOOP, NONE,
                12, LOOP, NONE,
                101, ONCE, 12,      // after nine shots
                5, ONCE, 4,         // hurt
                20, ONCE, GONE,     // death
                2, LOOP, NONE);     // on the road: goes to its firing spot
        data[23] = stateRows(
                0, LOOP, NONE,      // the gun's crew (60)
                4, ONCE, 0,         // loads when the gun calls
                215, ONCE, GONE);   // beaten
        data[26] = stateRows(
                0, LOOP, NONE,      // the boss (63): picks its phase's attack
                100, LOOP, NONE,    // phase 1: faces the hero, then a volley or a throw
                102, ONCE, 0,
                103, ONCE, 0,
                104, ONCE, 0,       // jumps to another spot (after a hit in phase 1)
                106, ONCE, 108,     // phase 2: shield, then the ring of shots
                108, ONCE, 0,
                109, ONCE, 0,       // jumps to another spot (after a hit in phase 2)
                1, LOOP, NONE,      // phase 3: chases, a volley near the hero, a ring after 5 s
                111, ONCE, 1,
                112, ONCE, 0,
                113, ONCE, 114,     // stunned, then calls a helper
                114, ONCE, 0,
                5, ONCE, 0,         // hurt (the code jumps in phases 1 and 2)
                20, ONCE, GONE);    // death
        data[27] = stateRows(       // the splash (80) of a hero who lands in water (18)
                0, ONCE, GONE);
        data[30] = stateRows(
                0, LOOP, NONE,      // the guard (69): watches until it sees the hero in front
                102, LOOP, NONE,
                2, LOOP, NONE,      // walks its patrol arm or turns to the hero
                103, ONCE, 1,       // alert, then chases and hits
                1, LOOP, NONE,
                4, ONCE, 1,
                5, ONCE, 1,         // hurt
                20, ONCE, GONE);    // death
        return data;
    }

    /** Rows from triples {state, loops, next}; row r plays animation r. */
    static short[][] stateRows(int... v) {
        short[][] rows = new short[v.length / 3][];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = new short[] {(short) v[r * 3], (short) r, (short) v[r * 3 + 1], (short) v[r * 3 + 2]};
        }
        return rows;
    }

    /**
     * GUI command tables, one row per command, column 0 the opcode (6 text, 7 image, 12 wrapped
     * text, 41 speech bubble, 42 balloon, 0 nothing). The code writes into some columns, so every
     * row has 12.
     */
    static short[][][] guiData() {
        return new short[][][] {
            // 0: page source after cinematic opcode 102 (font 1, wrap 200, 3 lines a page)
            rows(new int[] {0, 0, 0, 0, 0, 0, 1, 0, 200, 0, 3, 0}),
            // 1: speech bubble (opcode 101) and its text in world coordinates
            rows(new int[] {41, 0, 2, 0, 0, 120, 1},
                 new int[] {12, 0, 2, 0, 0, 33, 1, 1, 120, 0, 3, 1}),
            // 2: dialog without portrait: balloon, name (row 2), text (row 3); both in the body
            // font's dark palette, since the balloon is white
            rows(new int[] {42, 1},
                 new int[] {0},
                 new int[] {6, -1, 1, 12, 8, 20, 1, 1},
                 new int[] {12, 0, 2, 12, 26, 20, 1, 1, 216, 0, 2, 0}),
            // 3: unused
            rows(new int[] {0}),
            // 4: options from the main menu: 4 labels (row 3 shown with progress), 3 values
            rows(new int[] {6, 6, 1, 64, 41, 6, 0, 0},
                 new int[] {6, 7, 1, 64, 81, 6, 0, 0},
                 new int[] {6, 8, 1, 64, 121, 6, 0, 0},
                 new int[] {6, 9, 1, 64, 161, 6, 0, 0},
                 new int[] {6, 10, 1, 176, 41, 10, 0, 0},
                 new int[] {6, 10, 1, 176, 81, 10, 0, 0},
                 new int[] {6, 10, 1, 176, 121, 10, 0, 0}),
            // 5: options from the pause menu: 3 labels, 3 values
            rows(new int[] {6, 6, 1, 64, 41, 6, 0, 0},
                 new int[] {6, 7, 1, 64, 81, 6, 0, 0},
                 new int[] {6, 8, 1, 64, 121, 6, 0, 0},
                 new int[] {6, 10, 1, 176, 41, 10, 0, 0},
                 new int[] {6, 10, 1, 176, 81, 10, 0, 0},
                 new int[] {6, 10, 1, 176, 121, 10, 0, 0}),
            // 6: level tally labels; the code draws the values at x 210
            rows(new int[] {6, 44, 1, 30, 50, 20, 1, 0},
                 new int[] {6, 45, 1, 30, 70, 20, 1, 0},
                 new int[] {6, 46, 1, 30, 90, 20, 1, 0},
                 new int[] {6, 47, 1, 30, 110, 20, 1, 0},
                 new int[] {6, 48, 1, 30, 130, 20, 1, 0},
                 new int[] {6, 52, 1, 30, 150, 20, 1, 0}),
            // 7: loading screen: row 3 the level name (the code sets its id and y)
            rows(new int[] {0},
                 new int[] {0},
                 new int[] {0},
                 new int[] {12, 107, 1, 120, 163, 17, 1, 0, 220, 0, 8, 0}),
            // 8: dialog with portrait: balloon, name, text, portrait (sprite 19, anim set by code)
            rows(new int[] {42, 0},
                 new int[] {0},
                 new int[] {6, -1, 1, 58, 8, 20, 1, 1},
                 new int[] {12, 0, 2, 58, 26, 20, 1, 1, 170, 0, 2, 0},
                 new int[] {7, 19, -1, 0, 20, 34, 0})
        };
    }

    static short[][] rows(int[]... rows) {
        short[][] table = new short[rows.length][12];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                table[r][c] = (short) rows[r][c];
            }
        }
        return table;
    }

    /**
     * Two shorts per object type 0..99: the sprite set of "/6" (-1 = none) and a height in pixels
     * (the crate's top, 24, which the hero stands on; 0 for the rest). The objects the heroes
     * touch: 2 the crate (3), 6 the small ones (the carried crate 5, board 15, crank 58, its
     * turning object 28, the item 98, the hang point 8 and ledge 9), 15 the switch and its door
     * (12), the lever (30) and its gate (67), 7 the platforms and the lift (35, 39, 55, 57), 11
     * the ladder (18), 13 the zones (push 10, wind 11, push-against 17, jump 19, waiting spot 21).
     */
    static short[] lookupTable() {
        short[] table = new short[200];
        for (int type = 0; type < 100; type++) {
            table[type * 2] = -1;
        }
        int[][] sets = {
            {1, 0}, {22, 5}, {29, 21}, {46, 30}, {47, 31}, {63, 48}, {13, 10}, {16, 16}, {32, 23},
            {43, 24}, {53, 28}, {60, 29}, {62, 40}, {69, 41}, {3, 2}, {5, 6}, {15, 6}, {30, 15},
            {58, 6}, {28, 6}, {98, 6}, {8, 6}, {9, 6}, {12, 15}, {67, 15}, {35, 7}, {39, 7}, {55, 7}, {57, 7},
            {18, 11}, {10, 13}, {11, 13}, {17, 13}, {19, 13}, {21, 13}
        };
        for (int[] s : sets) {
            table[s[0] * 2] = (short) s[1];
        }
        table[3 * 2 + 1] = 24;
        return table;
    }

    // ---------------------------------------------------------------- strings

    /** Table 0 (boot), table 1 (all screens), tables 2..14 (levels 0..12, read at 330 + id). */
    static List<byte[]> packStrings() {
        List<byte[]> tables = new ArrayList<>();
        tables.add(stringTable(bootStrings()));
        tables.add(stringTable(mainStrings()));
        for (int level = 0; level <= 12; level++) {
            tables.add(stringTable(levelStrings(level)));
        }
        return tables;
    }

    static String[] bootStrings() {
        return new String[] {
            "OK", "Back", "Loading...", "Enable sound?", "Yes", "No", "On", "Off",
            "A small action adventure.", "Loading, please wait."
        };
    }

    static final String[] LEVEL_NAMES = {
        "The old gate", "Gate courtyard", "Market road", "Market square", "River bank", "Harbour",
        "Forest path", "Deep forest", "Canyon chase", "Mountain pass", "Desert chase",
        "Tower stairs", "Tower top"
    };

    /** Level select rows: one per row of GameEngine.levelTable (rows 0 and 1 hold two levels). */
    static final String[] ROW_NAMES = {
        "the gate", "the market", "the river", "the harbour", "the forest path", "the deep forest",
        "the canyon", "the mountain pass", "the desert", "the tower stairs", "the tower top"
    };

    static final String[] CREDIT_SECTIONS = {
        "Game design", "Programming", "Level design", "Art direction", "Character art",
        "Animation", "Backgrounds", "User interface", "Music", "Sound effects", "Story",
        "Writing", "Quality assurance", "Localisation", "Production", "Project management",
        "Tools", "Porting", "Device testing", "Marketing", "Player support", "Operations",
        "Legal", "Special thanks", "Family and friends", "Thanks for playing"
    };

    static String[] mainStrings() {
        String[] s = new String[330];
        Arrays.fill(s, "...");
        s[0] = "Select";
        s[1] = "Back";
        s[2] = "OK";
        s[3] = "Yes";
        s[4] = "No";
        s[5] = "Skip";
        s[6] = "Music";
        s[7] = "Sound";
        s[8] = "Touch pad";
        s[9] = "Erase data";
        s[10] = "On";
        s[11] = "Off";
        s[12] = "Game over";
        s[13] = "Quit";
        s[22] = "Extras";
        s[26] = "Exit the game?";
        s[29] = "New game";
        s[30] = "Restart";
        s[31] = "Resume";
        s[32] = "Continue";
        s[36] = "Extras";
        s[37] = "Extras";
        s[38] = "Extras";
        s[39] = "Options";
        s[40] = "Credits";
        s[41] = "Exit";
        s[42] = "Main menu";
        s[43] = "Help";
        s[44] = "Items found";
        s[45] = "Items";
        s[46] = "Enemies beaten";
        s[47] = "Enemies";
        s[48] = "Saves used";
        s[49] = "Level complete";
        s[50] = "Next level";
        s[51] = "Start a new game? Your saved progress will be lost.";
        s[52] = "Total";
        s[58] = "Long ago a quiet valley lived in peace under the watch of the old tower.";
        s[59] = "One night the tower went dark, and strange guards appeared on every road.";
        s[60] = "Now two friends set out to find what happened to their valley.";
        s[67] = "Your health is shown at the top left. Food heals you.";
        s[69] = "Coins raise your score.";
        s[70] = "Gems show how many secrets you found.";
        s[71] = "Checkpoints keep your progress in the level.";
        s[73] = "You found the way out!";
        s[74] = "a key";
        s[75] = "a map";
        s[76] = "a gem";
        s[77] = "a secret";
        s[78] = "Boost";
        s[79] = "Boost ready";
        s[87] = "You found $$$!";
        s[88] = "Checkpoints reached: $$$";
        String[] names = {"Hero", "Friend", "Guide", "Stranger", "Guard", "Villager", "Captain",
            "Merchant", "Elder", "Voice"};
        for (int i = 0; i < names.length; i++) {
            s[90 + i] = names[i];
        }
        s[100] = "Use this item?";
        s[101] = "Put this item away?";
        s[102] = "Found!";
        s[103] = "Item";
        s[104] = "Notice";
        s[105] = "Hint";
        s[106] = "Checkpoint";
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            s[107 + i] = LEVEL_NAMES[i];
        }
        String[] credits = credits();
        System.arraycopy(credits, 0, s, 120, credits.length);
        s[258] = "Halt!";
        s[259] = "Who goes there?";
        s[260] = "Get him!";
        s[261] = "Over here!";
        s[262] = "Stop right there!";
        s[263] = "Restart this level?";
        s[264] = "Return to the main menu?";
        s[266] = "Hard mode unlocked!";
        s[267] = "Normal";
        s[268] = "Hard";
        s[269] = "Your friend has fallen.";
        for (int i = 0; i < ROW_NAMES.length; i++) {
            s[270 + i] = ROW_NAMES[i];
            s[281 + i] = "Chapter " + (i + 1);
        }
        s[292] = "Epilogue";
        s[293] = "Thanks for playing! Want to see more?";
        s[294] = "Watch the lights";
        s[295] = "Your turn!";
        s[296] = "Wrong!";
        s[297] = "Well done!";
        s[298] = "Lives: ";
        s[299] = "Round";
        s[302] = "The valley is safe again. The end!";
        s[303] = "Out of lives. Press 5 to try again.";
        s[304] = "Change";
        s[305] = "Erase all saved data?";
        s[311] = "Move with the arrow keys or 2, 4, 6, 8. Press 5 to act.";
        s[312] = "5: attack, talk or use";
        s[313] = "0: change weapon";
        s[314] = "*: switch hero";
        s[316] = "Your weapon is shown next to your health.";
        s[320] = "Press 5 to continue";
        s[322] = "Press 5";
        s[323] = "It opens a locked door.";
        s[324] = "It shows the way ahead.";
        s[325] = "It is worth many points.";
        s[326] = "0: skip";
        s[327] = "Press 5";
        return s;
    }

    /** Ids 120..257: "%B" marks a heading, id 123 holds "%V" for the version. */
    static String[] credits() {
        String[] c = new String[138];
        Arrays.fill(c, "");
        c[0] = "%BA small adventure";
        c[2] = "Made by the game team";
        c[3] = "Version %V";
        int i = 5;
        for (String section : CREDIT_SECTIONS) {
            c[i] = "%B" + section;
            c[i + 1] = section + " lead";
            c[i + 2] = "Team member";
            c[i + 3] = "Team member";
            i += 5;
        }
        c[137] = "%BThe end";
        return c;
    }

    /** Ids 0..89 of a level: item texts 0..9, dialog lines 10..19, hero and vehicle lines 80..89. */
    static String[] levelStrings(int level) {
        String[] s = new String[90];
        Arrays.fill(s, "...");
        String[] items = {"An old coin.", "A worn map of the valley.", "A shining gem.",
            "A long rope.", "A small lamp.", "A pouch of coins.", "A sealed letter.",
            "A wooden shield.", "Light boots.", "A little bell."};
        System.arraycopy(items, 0, s, 0, items.length);
        s[10] = "Sign: welcome to " + LEVEL_NAMES[level] + ".";
        s[11] = "You there! The road ahead is not safe.";
        s[12] = "Then I will be careful.";
        s[13] = "Over here!";
        s[14] = "Let's go on together.";
        s[15] = "Hop in, I will drive.";
        s[80] = "Hold on!";
        s[81] = "Whoa!";
        s[82] = "Hmm, which way now?";
        s[89] = "Here they come!";
        return s;
    }

    static byte[] stringTable(String[] strings) {
        Out o = new Out().be16(strings.length);
        for (String s : strings) {
            o.utf(s);
        }
        return o.get();
    }

    // ---------------------------------------------------------------- level records (LE)

    /**
     * One object record of 32 fields: type, id, x, y, flags 0, anim 0, then params 6..31. Ids
     * that link to other objects (9, 11, 13) and music ids (20..22) default to -1 (none). The
     * overrides are pairs of field index and value.
     */
    static void record(Out o, int type, int id, int x, int y, int... overrides) {
        int[] f = new int[32];
        f[0] = type;
        f[1] = id;
        f[2] = x;
        f[3] = y;
        f[9] = f[11] = f[13] = -1;
        f[20] = f[21] = f[22] = -1;
        for (int i = 0; i < overrides.length; i += 2) {
            f[overrides[i]] = overrides[i + 1];
        }
        o.u8(f.length);
        for (int v : f) {
            o.le16(v);
        }
    }

    /** A type-4 portal: the rectangle (x, y, w, h) in pixels; it is not kept as an object. */
    static void portal(Out o, int id, int x, int y, int w, int h) {
        o.u8(7).le16(4).le16(id).le16(x).le16(y).le16(0).le16(w).le16(h);
    }

    // ---------------------------------------------------------------- cinematics (LE)

    static byte[] cinematics(byte[]... list) {
        Out o = new Out().u8(list.length);
        for (byte[] c : list) {
            o.bytes(c);
        }
        return o.get();
    }

    static byte[] cinematic(int key, byte[]... tracks) {
        Out o = new Out().le16(key).u8(tracks.length).u8(0).u8(0);
        for (byte[] t : tracks) {
            o.bytes(t);
        }
        return o.get();
    }

    /** Track type 0 = script, 1 = camera, 2 = the object with id key. */
    static byte[] track(int type, int key, byte[]... events) {
        Out o = new Out().u8(type).u8(0);
        if (type == 2 || type == 3) {
            o.le16(key);
        }
        o.le16(events.length);
        for (byte[] e : events) {
            o.bytes(e);
        }
        return o.get();
    }

    /** An event at a frame; the cinematic ends after its last event frame. */
    static byte[] at(int frame, byte[]... ops) {
        Out o = new Out().le16(frame).u8(ops.length);
        for (byte[] op : ops) {
            o.bytes(op);
        }
        return o.get();
    }

    /** An opcode with s16 arguments. */
    static byte[] op(int opcode, int... args) {
        Out o = new Out().u8(opcode);
        for (int a : args) {
            o.le16(a);
        }
        return o.get();
    }

    /** A cinematic with one script track that only waits the given number of frames. */
    static byte[] idle(int key, int frames) {
        return cinematic(key, track(0, 0, at(0), at(frames)));
    }

    /** Dialog: name = string nameId of table 1 (90..92 with portrait anim nameId - 90), text of the level. */
    static byte[] dialog(int nameId, int textId) {
        return op(39, 1, nameId, textId);
    }

    /** Speech bubble with a text of the level at world (x, y); a negative text removes it. */
    static byte[] bubble(int textId, int x, int y) {
        return op(101, textId, x, y);
    }

    /** Checkpoint cue (only row 0 exists). */
    static byte[] checkpoint(int row) {
        return op(103, row);
    }

    /** Item pop-up for item (> 0) of the level's strings, shown once the cinematic is over. */
    static byte[] itemPopup(int item) {
        return op(39, 14, item, 0);
    }

    /** Digit game with sequence set 'set' of guiText. */
    static byte[] digitGame(int set) {
        return op(39, 15, 0, set);
    }

    /** Gives the hero weapon w (0 = fists). */
    static byte[] giveWeapon(int w) {
        return op(38, 18, w);
    }

    /** Hands the control to the ground vehicle (1) or back to the hero (0). */
    static byte[] driveVehicle(int on) {
        return op(38, 13, on);
    }

    // ---------------------------------------------------------------- tile layers

    /**
     * Layer 0, the collision codes (GameEngine.getTileAt): flat floor (0) but for levels 1 and 2, in
     * cells (column, row) of 20 px. Level 1, between the heroes' walk down the left side and the
     * objects on the right, above the exit's view: at rows 18-21 a slope (19, rising to the
     * right, columns 4-5) up onto a block one level up (1, columns 6-8), whose right side is a
     * wall (4 levels up, column 9) and whose top edge is jumped down from; right of it 16 (10-11,
     * rows 14-15, hopped over onto the floor beside it), 17 (11-12, rows 17-18) and, rows 14-19,
     * 18 (14-15) and 23 (16-17), above the floor (rows 20 and 21) where a jump off the crate's west
     * end lands (object 20). Level 2,
     * on the ground vehicle's way right from where it is handed over: an off-road band (25,
     * column 10, rows 10-13), 26 (17, 9) where the vehicle runs after the band, 27 (23, 12).
     */
    static List<byte[]> terrain(int level) {
        List<byte[]> layer = layer(0, false);
        byte[] c = layer.get(1);
        if (level == 1) {
            fill(c, 4, 18, 2, 4, 19);
            fill(c, 6, 18, 3, 4, 1);
            fill(c, 9, 18, 1, 4, 4);
            fill(c, 10, 14, 2, 2, 16);
            fill(c, 11, 17, 2, 2, 17);
            fill(c, 14, 14, 2, 6, 18);
            fill(c, 16, 14, 2, 6, 23);
        }
        if (level == 2) {
            fill(c, 10, 10, 1, 4, 25);
            fill(c, 17, 9, 1, 1, 26);
            fill(c, 23, 12, 1, 1, 27);
        }
        return layer;
    }

    /** Sets the w x h cells from column x, row y to code. */
    static void fill(byte[] cells, int x, int y, int w, int h, int code) {
        for (int r = y; r < y + h; r++) {
            Arrays.fill(cells, r * columns + x, r * columns + x + w, (byte) code);
        }
    }

    /** Header, cells (all 'tile', or a floor checkerboard of tiles 0 and 1) and mirror flags. */
    static List<byte[]> layer(int tile, boolean checker) {
        byte[] cells = new byte[columns * rows];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (byte) (checker ? (i / columns + i % columns) % 2 : tile);
        }
        return Arrays.asList(new Out().be16(columns).be16(rows).get(), cells, new byte[columns * rows]);
    }

    // ---------------------------------------------------------------- sprites

    /** A sprite under construction, written by bytes() in the SPRITE format. */
    static final class SpriteSheet {
        boolean font;
        int[][] palettes;
        final List<int[]> moduleSizes = new ArrayList<>();
        final List<byte[]> modulePixels = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();
        int lineHeight;
        int charSpacing;
        int lineSpacing;
        int spaceWidth;

        void module(int w, int h, byte[] pixels) {
            moduleSizes.add(new int[] {w, h});
            modulePixels.add(pixels);
        }

        /** Parts: module, dx, dy, flags, ... */
        void frame(int... parts) {
            frames.add(parts);
        }

        /** Entries: frame, duration, dx, dy, flags, ... */
        void anim(int... entries) {
            anims.add(entries);
        }

        byte[] bytes() {
            Out o = new Out().u8(1).u8(font ? 1 : 0);
            o.be16(moduleSizes.size());
            for (int[] size : moduleSizes) {
                o.u8(size[0]).u8(size[1]);
            }
            o.u8(palettes.length).u8(palettes[0].length);
            for (int[] palette : palettes) {
                for (int argb : palette) {
                    o.be32(argb);
                }
            }
            for (byte[] pixels : modulePixels) {
                o.bytes(pixels);
            }
            o.be16(frames.size());
            for (int[] parts : frames) {
                o.u8(parts.length / 4);
                for (int i = 0; i < parts.length; i += 4) {
                    o.be16(parts[i]).be16(parts[i + 1]).be16(parts[i + 2]).u8(parts[i + 3]);
                }
            }
            o.be16(anims.size());
            for (int[] entries : anims) {
                o.u8(entries.length / 5);
                for (int i = 0; i < entries.length; i += 5) {
                    o.be16(entries[i]).u8(entries[i + 1]).be16(entries[i + 2]).be16(entries[i + 3]).u8(entries[i + 4]);
                }
            }
            if (font) {
                o.u8(lineHeight).u8(charSpacing).u8(lineSpacing).u8(spaceWidth);
            }
            return o.get();
        }
    }

    static final int MODULES = 48;
    static final int FRAMES = 128;
    static final int ANIMS = 180;

    /**
     * The shared placeholder: 48 transparent 1 x 1 modules, 128 frames (frame i = module i % 48),
     * 180 animations of one frame (anim i = frame i % 128, duration 1) and 4 palettes. It covers
     * every module, frame, animation and palette index the code uses.
     */
    static byte[] blankSprite() {
        SpriteSheet s = new SpriteSheet();
        s.palettes = new int[4][];
        Arrays.fill(s.palettes, new int[] {0x00000000, 0xFF808080});
        for (int m = 0; m < MODULES; m++) {
            s.module(1, 1, new byte[1]);
        }
        for (int f = 0; f < FRAMES; f++) {
            s.frame(f % MODULES, 0, 0, 0);
        }
        for (int a = 0; a < ANIMS; a++) {
            s.anim(a % FRAMES, 1, 0, 0, 0);
        }
        return s.bytes();
    }

    /**
     * HUD sprite: the blank sprite, except that the menu rows' focus frames 4 and 6 (128 x 36, drawn
     * 19 px above the row's centre) and the dialog buttons 23 (focused) and 24 (78 x 25) are outlines,
     * so the cursor shows.
     */
    static byte[] hudSprite() {
        SpriteSheet s = new SpriteSheet();
        s.palettes = new int[4][];
        Arrays.fill(s.palettes, new int[] {0x00000000, 0xFF808080, 0xFFFFC040});
        for (int m = 0; m < MODULES; m++) {
            if (m == 4 || m == 6) {
                s.module(128, 36, outline(128, 36, 2));
            } else if (m == 23 || m == 24) {
                s.module(78, 25, outline(78, 25, m == 23 ? 2 : 1));
            } else {
                s.module(1, 1, new byte[1]);
            }
        }
        for (int f = 0; f < FRAMES; f++) {
            s.frame(f % MODULES, 0, 0, 0);
        }
        for (int a = 0; a < ANIMS; a++) {
            s.anim(a % FRAMES, 1, 0, 0, 0);
        }
        return s.bytes();
    }

    /** A w x h module whose border is colour c and inside is transparent. */
    static byte[] outline(int w, int h, int c) {
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x < 2 || y < 2 || x >= w - 2 || y >= h - 2) {
                    px[y * w + x] = (byte) c;
                }
            }
        }
        return px;
    }

    /**
     * Backdrop: frame 0 drawn at (x, y) covers the 240 x 268 view in one dark colour, made of
     * module 0 (the upper and lower half, as a module side is at most 255); every other frame and
     * all 180 animations show the transparent module 1. Four palettes (the menus draw the title
     * banner in palette 1).
     */
    static byte[] backdropSprite(int x, int y) {
        SpriteSheet s = new SpriteSheet();
        s.palettes = new int[4][];
        Arrays.fill(s.palettes, new int[] {0x00000000, 0xFF1C2430});
        byte[] half = new byte[240 * 134];
        Arrays.fill(half, (byte) 1);
        s.module(240, 134, half);
        s.module(1, 1, new byte[1]);
        s.frame(0, -x, -y, 0, 0, -x, 134 - y, 0);
        for (int f = 1; f < FRAMES; f++) {
            s.frame(1, 0, 0, 0);
        }
        for (int a = 0; a < ANIMS; a++) {
            s.anim(1, 1, 0, 0, 0);
        }
        return s.bytes();
    }

    /**
     * Like the blank sprite, but module 0 is a grey w x h box with a dark outline and every
     * animation shows it (frame 0) standing on the object's position for 4 steps of 2 ticks, so
     * that one-shot animations last a moment and code waiting for a later frame (frame > 0,
     * frame >= 2, frame >= 3) sees it.
     */
    static byte[] boxSprite(int w, int h) {
        return boxSprite(w, h, -1, -h);
    }

    /** Gives the sheet the grey palettes and a w x h grey box with a dark edge as module 0. */
    static byte[] greyBox(SpriteSheet s, int w, int h) {
        s.palettes = new int[4][];
        Arrays.fill(s.palettes, new int[] {0x00000000, 0xFF909090, 0xFF505050});
        byte[] box = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                box[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 2 : 1);
            }
        }
        s.module(w, h, box);
        return box;
    }

    /**
     * A box sprite with its top 'top' pixels from the position (-h: standing on it) whose animation
     * 'flat' shows the box lowered to a 4-pixel slab (a thrown switch, an open door).
     */
    static byte[] boxSprite(int w, int h, int flat, int top) {
        SpriteSheet s = new SpriteSheet();
        byte[] box = greyBox(s, w, h);
        s.module(flat < 0 ? 1 : w, flat < 0 ? 1 : 4, flat < 0 ? new byte[1] : Arrays.copyOfRange(box, (h - 4) * w, h * w));
        for (int m = 2; m < MODULES; m++) {
            s.module(1, 1, new byte[1]);
        }
        for (int f = 0; f < FRAMES; f++) {
            s.frame(f % MODULES, 0, 0, 0);
        }
        for (int a = 0; a < ANIMS; a++) {
            int f = a == flat ? 1 : 0, y = a == flat ? top + h - 4 : top;
            s.anim(f, 2, -w / 2, y, 0, f, 2, -w / 2, y, 0, f, 2, -w / 2, y, 0, f, 2, -w / 2, y, 0);
        }
        return s.bytes();
    }

    /**
     * Like boxSprite, with n frames of one tick in every animation (the boss's code waits for its
     * frames 3, 6 and 9) but 4 in the quick ones, and in animation beam (-1 none) a 4 px wide
     * column from the box down to the ground reach px below it: the drone's beam, which the code
     * draws as a line from the hovering drone to the ground, so that its frame covers the hero
     * under it.
     */
    static byte[] unitSprite(int w, int h, int n, int beam, int reach, int... quick) {
        SpriteSheet s = new SpriteSheet();
        greyBox(s, w, h);
        byte[] column = new byte[4 * Math.max(1, reach)];
        Arrays.fill(column, (byte) 2);
        s.module(4, Math.max(1, reach), column);
        for (int m = 2; m < MODULES; m++) {
            s.module(1, 1, new byte[1]);
        }
        s.frame(0, -w / 2, -h, 0);
        s.frame(0, -w / 2, -h, 0, 1, -2, 0, 0);
        for (int f = 2; f < FRAMES; f++) {
            s.frame(f % MODULES, 0, 0, 0);
        }
        for (int a = 0; a < ANIMS; a++) {
            int frames = n;
            for (int q : quick) {
                frames = q == a ? 4 : frames;
            }
            int[] entries = new int[frames * 5];
            for (int i = 0; i < frames; i++) {
                entries[i * 5] = a == beam ? 1 : 0;
                entries[i * 5 + 1] = 1;
            }
            s.anim(entries);
        }
        return s.bytes();
    }

    /**
     * Tile set: opaque 20 x 20 tiles, 0 and 1 light and dark grey floor, 2 the dark background;
     * frame i = tile i % 3.
     */
    static byte[] tileSprite() {
        SpriteSheet s = new SpriteSheet();
        s.palettes = new int[][] {{0x00000000, 0xFF8C8C8C, 0xFF6E6E6E, 0xFF1C2430}};
        for (int m = 0; m < 3; m++) {
            byte[] tile = new byte[20 * 20];
            Arrays.fill(tile, (byte) (m + 1));
            s.module(20, 20, tile);
        }
        for (int f = 0; f < 32; f++) {
            s.frame(f % 3, 0, 0, 0);
        }
        s.anim(0, 1, 0, 0, 0);
        return s.bytes();
    }

    /**
     * Font: frame i = module i = the glyph of character 32 + i, as wide as its advance. Palette 0
     * is light text for dark screens. Palette 1 of the heading font (fonts[0]) is a gold highlight
     * for dark screens (the main menu's promotion entries); palette 1 of the body font (fonts[1])
     * is dark text for the white dialog balloons.
     */
    static byte[] fontSprite(Font font, int second) {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int height = fm.getAscent() + fm.getDescent();
        SpriteSheet s = new SpriteSheet();
        s.font = true;
        s.palettes = new int[][] {{0x00000000, 0xFFF4F4F4}, {0x00000000, second}};
        for (char c = 32; c <= 126; c++) {
            int w = Math.max(1, fm.charWidth(c));
            BufferedImage img = new BufferedImage(w, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf(c), 0, fm.getAscent());
            g.dispose();
            byte[] glyph = new byte[w * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < w; x++) {
                    glyph[y * w + x] = (byte) ((img.getRGB(x, y) >>> 24) > 127 ? 1 : 0);
                }
            }
            s.module(w, height, glyph);
            s.frame(c - 32, 0, 0, 0);
        }
        s.anim(0, 1, 0, 0, 0);
        s.lineHeight = height;
        s.charSpacing = 0;
        s.lineSpacing = 2;
        s.spaceWidth = fm.charWidth(' ');
        return s.bytes();
    }

    // ---------------------------------------------------------------- PNG and WAV

    static byte[] png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    /** 8-bit mono PCM at 8000 Hz, all samples at the silent level 0x80. */
    static byte[] silentWav(int samples) {
        Out o = new Out();
        o.bytes("RIFF".getBytes()).le32(36 + samples).bytes("WAVE".getBytes());
        o.bytes("fmt ".getBytes()).le32(16).le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8);
        o.bytes("data".getBytes()).le32(samples);
        for (int i = 0; i < samples; i++) {
            o.u8(0x80);
        }
        return o.get();
    }

    // ---------------------------------------------------------------- containers and files

    /** TYPED: base and depth follow from the Java array type (byte/short/int, 1 to 3 levels). */
    static byte[] typed(Object array) {
        Class<?> c = array.getClass();
        int depth = 0;
        while (c.isArray()) {
            depth++;
            c = c.getComponentType();
        }
        int base = c == byte.class ? 1 : c == short.class ? 2 : 4;
        Out o = new Out().u8(base).u8(depth);
        node(o, array, base, depth);
        return o.get();
    }

    static void node(Out o, Object array, int base, int depth) {
        int n = Array.getLength(array);
        o.be16(n);
        for (int i = 0; i < n; i++) {
            if (depth > 1) {
                node(o, Array.get(array, i), base, depth - 1);
            } else if (base == 1) {
                o.u8(Array.getByte(array, i));
            } else if (base == 2) {
                o.be16(Array.getShort(array, i));
            } else {
                o.be32(Array.getInt(array, i));
            }
        }
    }

    static void writePack(String name, List<byte[]> entries) {
        Out o = new Out().be16(entries.size());
        int offset = 0;
        o.be32(offset);
        for (byte[] e : entries) {
            offset += e.length;
            o.be32(offset);
        }
        for (byte[] e : entries) {
            o.bytes(e);
        }
        writeFile(name, o.get());
    }

    static void writeFile(String name, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name.substring(1)))) {
            out.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A growing byte buffer with big-endian (be) and little-endian (le) writers. */
    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Out u8(int v) {
            b.write(v);
            return this;
        }

        Out be16(int v) {
            return u8(v >> 8).u8(v);
        }

        Out be32(int v) {
            return be16(v >> 16).be16(v);
        }

        Out le16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out le32(int v) {
            return le16(v).le16(v >> 16);
        }

        Out bytes(byte[] a) {
            b.write(a, 0, a.length);
            return this;
        }

        Out utf(String s) {
            try {
                new DataOutputStream(b).writeUTF(s);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        byte[] get() {
            return b.toByteArray();
        }
    }
}
