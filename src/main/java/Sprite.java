/*
 * A sprite sheet read from one resource: modules (blocks of palette indices), frames (modules
 * placed at offsets, with mirror flags), animations (frames with durations and offsets) and
 * palettes. Each palette can be turned into a set of images, one per module; draws use the set of
 * the current palette. A sheet with the font flag is also a bitmap font: a character map gives the
 * frame of each character, and the frame's width is its advance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    /** drawRegion transform for flag bits 0 (mirror X) and 1 (mirror Y). */
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    private static final int MAX_LINES = 64;

    /** Pixels of the last rendered frame; holds the largest frame loaded so far. */
    public static int[] pixelBuffer = new int[64 * 64];

    /**
     * Layout of the last wrapText/measureText: [0] line count, [1+2k] end offset of line k,
     * [2+2k] pixel width of line k. Two spare slots follow the last pair.
     */
    public static short[] textInfo = new short[1 + 2 * MAX_LINES + 2];

    /** Scratch ARGB pixels for building module images. */
    public static int[] cache;

    private static int textWidth;

    public byte[] frameData;
    public int[] paletteData;
    public short[] tileMap;

    /** Number of palettes. */
    public int paletteCount;

    /** Palettes, [palette][colour] ARGB. */
    public int[][] paletteColors;

    /** Images of the modules, [palette][module]. */
    public Image[][] images;

    /** Animations: per entry frame, duration, dx, dy, flags. */
    public int[][] animRows;

    /** Line spacing of the font. */
    public int spacing;

    private int[] moduleWidth;
    private int[] moduleHeight;
    private byte[][] modulePixels;

    /** Frames: per part module, dx, dy, flags. */
    private int[][] frameParts;

    /** Bounding box of each frame: left, top, right, bottom. */
    private int[] frameBox;

    private int drawMode;
    private int palette;

    private short[] charMap;
    private int lineHeight;
    private int charSpacing;
    private int spaceWidth;
    private int defaultSpacing;

    private int pos;

    public void load(byte[] data, int off) {
        pos = off + 1;
        int header = readU8(data);
        drawMode = (header & 2) != 0 ? 1 : 0;

        int modules = readU16(data);
        moduleWidth = new int[modules];
        moduleHeight = new int[modules];
        for (int m = 0; m < modules; m++) {
            moduleWidth[m] = readU8(data);
            moduleHeight[m] = readU8(data);
        }

        int palettes = readU8(data);
        int colours = readU8(data);
        paletteColors = new int[palettes][colours];
        for (int p = 0; p < palettes; p++) {
            for (int c = 0; c < colours; c++) {
                paletteColors[p][c] = readS32(data);
            }
        }
        paletteCount = palettes;
        images = new Image[palettes][];
        palette = 0;

        modulePixels = new byte[modules][];
        for (int m = 0; m < modules; m++) {
            int size = moduleWidth[m] * moduleHeight[m];
            modulePixels[m] = new byte[size];
            System.arraycopy(data, pos, modulePixels[m], 0, size);
            pos += size;
        }

        int frames = readU16(data);
        frameParts = new int[frames][];
        frameBox = new int[frames * 4];
        for (int f = 0; f < frames; f++) {
            int parts = readU8(data);
            int[] part = new int[parts * 4];
            int l = 0, t = 0, r = 0, b = 0;
            for (int i = 0; i < part.length; i += 4) {
                int m = part[i] = readU16(data);
                int dx = part[i + 1] = readS16(data);
                int dy = part[i + 2] = readS16(data);
                part[i + 3] = readU8(data);
                if (i == 0 || dx < l) {
                    l = dx;
                }
                if (i == 0 || dy < t) {
                    t = dy;
                }
                if (i == 0 || dx + moduleWidth[m] > r) {
                    r = dx + moduleWidth[m];
                }
                if (i == 0 || dy + moduleHeight[m] > b) {
                    b = dy + moduleHeight[m];
                }
            }
            frameParts[f] = part;
            frameBox[f * 4] = l;
            frameBox[f * 4 + 1] = t;
            frameBox[f * 4 + 2] = r;
            frameBox[f * 4 + 3] = b;
            if ((r - l) * (b - t) > pixelBuffer.length) {
                pixelBuffer = new int[(r - l) * (b - t)];
            }
        }

        int anims = readU16(data);
        animRows = new int[anims][];
        for (int a = 0; a < anims; a++) {
            int[] row = new int[readU8(data) * 5];
            for (int i = 0; i < row.length; i += 5) {
                row[i] = readU16(data);
                row[i + 1] = readU8(data);
                row[i + 2] = readS16(data);
                row[i + 3] = readS16(data);
                row[i + 4] = readU8(data);
            }
            animRows[a] = row;
        }

        if ((header & 1) != 0) {
            lineHeight = readU8(data);
            charSpacing = (byte) readU8(data);
            spacing = defaultSpacing = (byte) readU8(data);
            spaceWidth = readU8(data);
        }
    }

    private int readU8(byte[] data) {
        return data[pos++] & 0xFF;
    }

    private int readU16(byte[] data) {
        return readU8(data) << 8 | readU8(data);
    }

    private int readS16(byte[] data) {
        return (short) readU16(data);
    }

    private int readS32(byte[] data) {
        return readU16(data) << 16 | readU16(data);
    }

    public void cacheImages(int pal, int first, int last, int unused) {
        if (modulePixels == null || pal < 0 || pal >= paletteColors.length) {
            return;
        }
        if (last < 0 || last >= modulePixels.length) {
            last = modulePixels.length - 1;
        }
        if (images[pal] == null) {
            images[pal] = new Image[modulePixels.length];
        }
        for (int m = first; m <= last; m++) {
            if (moduleWidth[m] > 0 && moduleHeight[m] > 0) {
                images[pal][m] = Image.createRGBImage(toRGB(m, paletteColors[pal]),
                        moduleWidth[m], moduleHeight[m], true);
            }
        }
    }

    public void freeImages(int pal, int unused) {
        if (pal >= 0 && pal < images.length) {
            images[pal] = null;
        }
    }

    public void release() {
        images = null;
        modulePixels = null;
    }

    /** Drops the module pixels; draws then use the cached images only. */
    public void finish() {
        modulePixels = null;
    }

    /** Back to palette 0 and the default line spacing. */
    public void reset() {
        palette = 0;
        endText();
    }

    /** Module m in palette pal as ARGB in cache. */
    private int[] toRGB(int m, int[] pal) {
        int size = moduleWidth[m] * moduleHeight[m];
        int[] rgb = cache;
        if (rgb == null || rgb.length < size) {
            rgb = cache = new int[size];
        }
        byte[] src = modulePixels[m];
        for (int i = 0; i < size; i++) {
            int c = src[i] & 0xFF;
            c = c < pal.length ? pal[c] : 0;
            rgb[i] = (c & 0xFFFFFF) == 0xFF00FF ? 0 : c;
        }
        return rgb;
    }

    public void setPalette(int pal) {
        palette = pal < 0 ? 0 : pal >= paletteColors.length ? paletteColors.length - 1 : pal;
    }

    /** Palette pal becomes palette 0 with every visible colour set to rgb, alpha kept. */
    public void setColor(int pal, int rgb) {
        int[] base = paletteColors[0];
        int[] p = new int[base.length];
        for (int i = 0; i < p.length; i++) {
            int c = base[i];
            p[i] = (c & 0xFFFFFF) == 0xFF00FF || c >>> 24 == 0 ? c : (c & 0xFF000000) | (rgb & 0xFFFFFF);
        }
        putPalette(pal, p);
    }

    /** Palette pal becomes palette 0 blended towards white by v/255. */
    public void whitenPalette(int pal, int v) {
        int[] base = paletteColors[0];
        int[] p = new int[base.length];
        for (int i = 0; i < p.length; i++) {
            int c = base[i];
            if ((c & 0xFFFFFF) == 0xFF00FF || c >>> 24 == 0) {
                p[i] = c;
            } else {
                p[i] = c & 0xFF000000;
                for (int shift = 0; shift < 24; shift += 8) {
                    int ch = c >> shift & 0xFF;
                    p[i] |= ch + (255 - ch) * v / 255 << shift;
                }
            }
        }
        putPalette(pal, p);
    }

    /** Palette pal becomes a copy of palette 0. */
    public void copyPalette(int pal, int unused) {
        int[] base = paletteColors[0];
        int[] p = new int[base.length];
        System.arraycopy(base, 0, p, 0, p.length);
        putPalette(pal, p);
    }

    private void putPalette(int pal, int[] p) {
        if (pal >= paletteColors.length) {
            int[][] palettes = new int[pal + 1][];
            System.arraycopy(paletteColors, 0, palettes, 0, paletteColors.length);
            Image[][] sets = new Image[pal + 1][];
            System.arraycopy(images, 0, sets, 0, images.length);
            paletteColors = palettes;
            images = sets;
            paletteCount = pal + 1;
        }
        paletteColors[pal] = p;
    }

    public int getFrameCount(int anim) {
        if (anim < 0 || anim >= animRows.length) {
            return 0;
        }
        return animRows[anim].length / 5;
    }

    /** Duration of frame f of the animation; 1 out of range, so timing loops always end. */
    public int getFrameDuration(int anim, int f) {
        if (anim < 0 || anim >= animRows.length || f < 0 || f * 5 >= animRows[anim].length) {
            return 1;
        }
        return animRows[anim][f * 5 + 1];
    }

    /** {left, top, right, bottom} of frame f of the animation drawn at (x, y) with flags. */
    public void getFrameBounds(int[] out, int anim, int f, int x, int y, int flags) {
        if (anim < 0 || anim >= animRows.length || f < 0 || f * 5 >= animRows[anim].length) {
            getModuleBounds(out, -1, x, y, flags);
            return;
        }
        int[] row = animRows[anim];
        int i = f * 5;
        getModuleBounds(out, row[i], (flags & 1) != 0 ? x - row[i + 2] : x + row[i + 2],
                (flags & 2) != 0 ? y - row[i + 3] : y + row[i + 3], flags ^ row[i + 4]);
    }

    /** {left, top, right, bottom} of the frame drawn at (x, y) with flags. */
    public void getModuleBounds(int[] out, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameParts.length) {
            out[0] = out[2] = x;
            out[1] = out[3] = y;
            return;
        }
        int[] box = frameBox;
        int k = frame * 4;
        if ((flags & 1) != 0) {
            out[0] = x - box[k + 2];
            out[2] = x - box[k];
        } else {
            out[0] = x + box[k];
            out[2] = x + box[k + 2];
        }
        if ((flags & 2) != 0) {
            out[1] = y - box[k + 3];
            out[3] = y - box[k + 1];
        } else {
            out[1] = y + box[k + 1];
            out[3] = y + box[k + 3];
        }
    }

    public int getFrameHeight(int frame) {
        if (frame < 0 || frame >= frameParts.length) {
            return 0;
        }
        return frameBox[frame * 4 + 3] - frameBox[frame * 4 + 1];
    }

    /** Right edge of the frame's box. */
    public int getFrameRight(int frame) {
        if (frame < 0 || frame >= frameParts.length) {
            return 0;
        }
        return frameBox[frame * 4 + 2];
    }

    public int getDrawMode() {
        return drawMode;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameParts.length) {
            return;
        }
        int[] part = frameParts[frame];
        for (int i = 0; i < part.length; i += 4) {
            int m = part[i];
            int px = (flags & 1) != 0 ? x - part[i + 1] - moduleWidth[m] : x + part[i + 1];
            int py = (flags & 2) != 0 ? y - part[i + 2] - moduleHeight[m] : y + part[i + 2];
            drawModule(g, m, px, py, (flags ^ part[i + 3]) & 3);
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, frame, x + dx, y + dy, flags);
    }

    /** Draws a frame mirrored in place: its box keeps its position. */
    public void drawFrameTransformed(Graphics g, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameParts.length) {
            return;
        }
        int k = frame * 4;
        drawFrame(g, frame, (flags & 1) != 0 ? x + frameBox[k] + frameBox[k + 2] : x,
                (flags & 2) != 0 ? y + frameBox[k + 1] + frameBox[k + 3] : y, flags);
    }

    /** Draws frame f of an animation, with the entry's offset and flags. */
    public void drawFrame(Graphics g, int anim, int f, int x, int y, int flags) {
        if (anim < 0 || anim >= animRows.length || f < 0 || f * 5 >= animRows[anim].length) {
            return;
        }
        int[] row = animRows[anim];
        int i = f * 5;
        drawFrame(g, row[i], (flags & 1) != 0 ? x - row[i + 2] : x + row[i + 2],
                (flags & 2) != 0 ? y - row[i + 3] : y + row[i + 3], flags ^ row[i + 4]);
    }

    public void drawFrame(Graphics g, int anim, int f, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, anim, f, x + dx, y + dy, flags);
    }

    /**
     * Draws module m from the images of the current palette; without them from the module pixels
     * if still there, else from the images of palette 0.
     */
    private void drawModule(Graphics g, int m, int x, int y, int flags) {
        if (images == null) {
            return;
        }
        Image[] set = images[palette];
        Image img = null;
        if (set == null && modulePixels != null) {
            if (moduleWidth[m] > 0 && moduleHeight[m] > 0) {
                img = Image.createRGBImage(toRGB(m, paletteColors[palette]), moduleWidth[m], moduleHeight[m], true);
            }
        } else {
            if (set == null) {
                set = images[0];
            }
            if (set != null && m < set.length) {
                img = set[m];
            }
        }
        if (img != null) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[flags], x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Character code -> frame; -1 or out of range = no glyph. */
    public void setCharMap(short[] map) {
        charMap = map;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int getLineSpacing() {
        return spacing;
    }

    public void setLineSpacing(int s) {
        spacing = s;
    }

    /** Back to the line spacing the font was loaded with. */
    public void endText() {
        spacing = defaultSpacing;
    }

    private int glyph(char c) {
        return charMap == null || c >= charMap.length ? -1 : charMap[c];
    }

    private int charWidth(char c) {
        if (c == ' ') {
            return spaceWidth;
        }
        int f = glyph(c);
        return f < 0 ? 0 : frameBox[f * 4 + 2] - frameBox[f * 4] + charSpacing;
    }

    private int lineWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            if (s.charAt(i) != '\n') {
                w += charWidth(s.charAt(i));
            }
        }
        return w;
    }

    /**
     * Lays s out in lines no wider than width (0 = no limit), breaking at '\n', else at the last
     * space, else before the character that does not fit. Fills and returns textInfo.
     */
    public short[] measureText(String s, int width) {
        short[] info = textInfo;
        for (int i = 0; i < info.length; i++) {
            info[i] = 0;
        }
        int lines = 0;
        int start = 0;
        int w = 0;
        int space = -1;
        int spaceX = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines = addLine(lines, i, w);
                start = i + 1;
                w = 0;
                space = -1;
                continue;
            }
            int cw = charWidth(c);
            if (width > 0 && c != ' ' && i > start && w + cw > width) {
                if (space > start) {
                    lines = addLine(lines, space, spaceX);
                    w -= spaceX + spaceWidth;
                    start = space + 1;
                } else {
                    lines = addLine(lines, i, w);
                    w = 0;
                    start = i;
                }
                space = -1;
            }
            if (c == ' ') {
                space = i;
                spaceX = w;
            }
            w += cw;
        }
        info[0] = (short) addLine(lines, len, w);
        return info;
    }

    private static int addLine(int lines, int end, int w) {
        if (lines >= MAX_LINES) {
            return lines;
        }
        textInfo[1 + 2 * lines] = (short) end;
        textInfo[2 + 2 * lines] = (short) w;
        return lines + 1;
    }

    /** Returns s with '\n' at the line breaks for width; textInfo then describes the result. */
    public String wrapText(String s, int width) {
        short[] info = measureText(s, width);
        StringBuffer sb = new StringBuffer(s);
        int shift = 0;
        for (int k = 0; k < info[0] - 1; k++) {
            int end = info[1 + 2 * k] + shift;
            char c = sb.charAt(end);
            if (c == ' ') {
                sb.setCharAt(end, '\n');
            } else if (c != '\n') {
                sb.insert(end, '\n');
                shift++;
            }
        }
        String wrapped = sb.toString();
        measureText(wrapped, width);
        return wrapped;
    }

    /** Stores the width of the widest line of s for getTextWidth. */
    public void layoutText(String s, String unused) {
        int widest = 0;
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            widest = Math.max(widest, lineWidth(s, start, end));
            start = end + 1;
        }
        textWidth = widest;
    }

    /** Width of the text last laid out or drawn. */
    public static int getTextWidth() {
        return textWidth;
    }

    /**
     * Draws the lines of s: each line aligned by the horizontal anchor bits, the block by the
     * vertical ones.
     */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        y = blockTop(y, lines, anchor);
        int widest = 0;
        int start = 0;
        for (int k = 0; k < lines; k++) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int w = lineWidth(s, start, end);
            widest = Math.max(widest, w);
            drawLine(g, s, start, end, lineX(x, w, anchor), y);
            y += lineHeight + spacing;
            start = end + 1;
        }
        textWidth = widest;
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor, boolean b) {
        drawText(g, s, x, y, anchor);
    }

    /** Draws lines first..first+count-1 of s as laid out in info (see textInfo). */
    public void drawTextPart(Graphics g, String s, short[] info, int x, int y, int first, int count, int anchor) {
        if (first + count > info[0]) {
            count = info[0] - first;
        }
        y = blockTop(y, count, anchor);
        int widest = 0;
        for (int k = first; k < first + count; k++) {
            int start = k == 0 ? 0 : info[2 * k - 1];
            if (k > 0 && start < s.length() && (s.charAt(start) == '\n' || s.charAt(start) == ' ')) {
                start++;
            }
            int end = Math.min(info[1 + 2 * k], s.length());
            int w = info[2 + 2 * k];
            widest = Math.max(widest, w);
            drawLine(g, s, start, end, lineX(x, w, anchor), y);
            y += lineHeight + spacing;
        }
        textWidth = widest;
    }

    /** Draws value zero-padded to digits. */
    public void drawNumber(Graphics g, int value, int digits, int x, int y, int anchor) {
        String s = String.valueOf(value);
        while (s.length() < digits) {
            s = "0" + s;
        }
        drawText(g, s, x, y, anchor);
    }

    private int blockTop(int y, int lines, int anchor) {
        int h = lines * lineHeight + (lines - 1) * spacing;
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - h;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (h >> 1);
        }
        return y;
    }

    private static int lineX(int x, int w, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (w >> 1);
        }
        return x;
    }

    private void drawLine(Graphics g, String s, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                continue;
            }
            int f = glyph(c);
            if (c != ' ' && f >= 0) {
                drawFrame(g, f, x - frameBox[f * 4], y, 0);
            }
            x += charWidth(c);
        }
    }
}
