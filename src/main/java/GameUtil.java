/*
 * Base of GameEngine: the full-screen canvas, the 40 ms game loop that calls renderScreen once per
 * frame, the key model (internal codes 1..19), 8.8 fixed point and degree angles, the resource
 * packs and strings, the record store and the little-endian byte-buffer helpers. Everything but
 * the canvas lifecycle is static.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameUtil extends Canvas implements Runnable {
    /** The Graphics of the frame being drawn; valid for the whole renderScreen call. */
    public static Graphics graphics;
    public static int screenWidth = 240;
    public static int screenHeight = 268;
    /** The current screen state; GameEngine.changeState writes it. */
    public static int state = 0;
    /** Frames since the current state was entered; the first frame of a state sees 1. */
    public static int frameCount = 0;
    /** Real milliseconds since the previous frame, at most 100. */
    public static int frameDelta;
    public static long currentTime;

    /** Held keys, one bit per internal code. */
    public static int keys;
    /** While true, key presses are ignored. */
    public static boolean locked;

    public static Random random = new Random();
    /** Directions are packed as degrees, so randomRange(0, randomMax) is a random direction. */
    public static int randomMax = 360;

    public static int stringCount;

    private static GameUtil instance;
    private static MIDlet midlet;
    private static Display display;
    private static boolean running;
    private static boolean paused;
    private static boolean frameDue;
    private static boolean pausePending;
    private static boolean resumePending;
    /** The thread inside renderScreen, or null; key presses made on it are touch presses. */
    private static Thread frameThread;

    private static int pending;
    private static int pressed;
    private static int releasePending;
    private static int released;
    private static int touchNow;
    private static int touchLast;
    /** Internal codes of the keys '0'..'9'. */
    private static final int[] DIGIT_KEYS = {6, 7, 1, 9, 3, 5, 4, 13, 2, 15};

    private static final int[] SIN = new int[360];

    private static byte[] pack;
    private static String[] strings;

    static {
        for (int i = 0; i < 360; i++) {
            SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 180) * 256 + 0.5);
        }
    }

    public GameUtil(MIDlet m, Display d) {
        instance = this;
        midlet = m;
        display = d;
    }

    public void init() {
        state = 0;
        frameCount = 0;
        setFullScreenMode(true);
        display.setCurrent(this);
        currentTime = System.currentTimeMillis();
        running = true;
        new Thread(this).start();
    }

    public void resume() {
        display.setCurrent(this);
        currentTime = System.currentTimeMillis();
        paused = false;
        resumePending = true;
    }

    public void pause() {
        paused = true;
        pausePending = true;
    }

    protected void hideNotify() {
        pausePending = true;
    }

    protected void showNotify() {
        resumePending = true;
    }

    /** Stops the loop and drops the open pack; called from destroyApp. */
    public static void shutdown() {
        running = false;
        closePack();
    }

    /** Exits the application (the menus' Exit). */
    public static void exitApp() {
        shutdown();
        midlet.notifyDestroyed();
    }

    /** Runs the pause/resume hooks between frames and asks for one frame every 40 ms. */
    public void run() {
        while (running && instance == this) {
            long start = System.currentTimeMillis();
            if (pausePending) {
                pausePending = false;
                handleBackKey();
            }
            if (resumePending) {
                resumePending = false;
                handleMenuKey();
            }
            if (!paused) {
                frameDue = true;
                repaint();
                serviceRepaints();
            }
            long rest = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (!frameDue) {
            return;
        }
        frameDue = false;
        long now = System.currentTimeMillis();
        frameDelta = (int) Math.min(now - currentTime, 100);
        currentTime = now;
        latchKeys();
        graphics = g;
        g.setColor(0);
        g.fillRect(0, screenHeight, getWidth(), getHeight() - screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        frameCount++;
        frameThread = Thread.currentThread();
        try {
            renderScreen();
        } finally {
            frameThread = null;
        }
    }

    /** Called once per frame with graphics set and the clip covering the play area. */
    public abstract void renderScreen();

    /** Pause/interrupt hook; key releases are lost while hidden, so all keys are let go. */
    public void handleBackKey() {
        clearInput();
    }

    /** Resume hook. */
    public void handleMenuKey() {
    }

    protected void keyPressed(int raw) {
        setKey(keyCode(raw), true, Thread.currentThread() == frameThread);
    }

    protected void keyReleased(int raw) {
        setKey(keyCode(raw), false, false);
    }

    private int keyCode(int raw) {
        if (raw >= '0' && raw <= '9') {
            return DIGIT_KEYS[raw - '0'];
        }
        switch (raw) {
            case '*':
                return 16;
            case '#':
                return 17;
            case -6:
            case -21:
                return 18;
            case -7:
            case -22:
                return 19;
        }
        int action;
        try {
            action = getGameAction(raw);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        return 0;
    }

    /**
     * A press counts for isKeyPressed on the next frame only when the key was not already held. A
     * touch press (made inside renderScreen) is let go at the end of the next frame unless sent
     * again during it.
     */
    private static synchronized void setKey(int code, boolean down, boolean touch) {
        if (code == 0) {
            return;
        }
        int bit = 1 << code;
        if (!down) {
            keys &= ~bit;
            releasePending |= bit;
        } else if (!locked) {
            if ((keys & bit) == 0) {
                pending |= bit;
            }
            keys |= bit;
            if (touch) {
                touchNow |= bit;
            }
        }
    }

    private static synchronized void latchKeys() {
        int expired = touchLast & ~touchNow;
        keys &= ~expired;
        releasePending |= expired;
        touchLast = touchNow;
        touchNow = 0;
        pressed = pending;
        pending = 0;
        released = releasePending;
        releasePending = 0;
    }

    public static boolean isKeyDown(int key) {
        return (keys & (1 << key)) != 0;
    }

    public static boolean isKeyPressed(int key) {
        return (pressed & (1 << key)) != 0;
    }

    public static synchronized void clearKey(int key) {
        pressed &= ~(1 << key);
        pending &= ~(1 << key);
    }

    /** The lowest code pressed this frame, or -1. */
    public static int pressedKey() {
        return lowestKey(pressed);
    }

    /** The lowest code released this frame, or -1. */
    public static int releasedKey() {
        return lowestKey(released);
    }

    private static int lowestKey(int mask) {
        for (int i = 1; i < 20; i++) {
            if ((mask & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized void clearInput() {
        keys = 0;
        pending = 0;
        pressed = 0;
        releasePending = 0;
        released = 0;
        touchNow = 0;
        touchLast = 0;
    }

    public static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        graphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    public static void drawRGB(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        g.drawRGB(rgb, off, scan, x, y, w, h, alpha);
    }

    /** Boxes are left, top, right, bottom; true when they overlap. */
    public static boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    public static int toFixed(int v) {
        return v << 8;
    }

    public static int toPixel(int v) {
        return v >> 8;
    }

    /** A random value in [lo, hi). */
    public static int randomRange(int lo, int hi) {
        return lo + random.nextInt(hi - lo);
    }

    /** Angles are degrees, 0 right and 90 down. Results are 8.8. */
    public static int sin(int deg) {
        return SIN[wrapAngle(deg)];
    }

    public static int cos(int deg) {
        return SIN[wrapAngle(deg + 90)];
    }

    public static int wrapAngle(int deg) {
        deg %= 360;
        return deg < 0 ? deg + 360 : deg;
    }

    /** The packed direction of (dx, dy): its angle in degrees, at any scale. */
    public static int angleOf(int dx, int dy) {
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            int m = (lo + hi) >> 1;
            if (SIN[m] * ax >= SIN[90 - m] * ay) {
                hi = m;
            } else {
                lo = m + 1;
            }
        }
        if (dx < 0) {
            lo = 180 - lo;
        }
        return wrapAngle(dy < 0 ? -lo : lo);
    }

    /** X component of a packed direction with 4 fractional bits. */
    public static int unpackX(int v) {
        return cos(v) >> 4;
    }

    public static int unpackY(int v) {
        return sin(v) >> 4;
    }

    private static byte[] readFile(String path) {
        try {
            InputStream in = instance.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static int readBE(byte[] b, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (b[off + i] & 255);
        }
        return v;
    }

    /** Entry i of a pack file (big-endian u16 count, u32 offsets[count+1], data). */
    private static byte[] entry(byte[] file, int i) {
        int base = 2 + 4 * (readBE(file, 0, 2) + 1);
        int start = readBE(file, 2 + 4 * i, 4);
        byte[] data = new byte[readBE(file, 6 + 4 * i, 4) - start];
        System.arraycopy(file, base + start, data, 0, data.length);
        return data;
    }

    /** Reads the whole pack into memory; it stays the current pack until closePack. */
    public static void openPack(String path) {
        pack = readFile(path);
    }

    public static byte[] readPackData(int i) {
        return entry(pack, i);
    }

    /** A typed entry: u8 base (1 byte, 2 short, 4 int), u8 depth, then nested u16-counted arrays. */
    public static Object readPackObject(int i) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(readPackData(i)));
        try {
            int base = in.readUnsignedByte();
            return readNode(in, base, in.readUnsignedByte());
        } catch (IOException e) {
            return null;
        }
    }

    private static Object readNode(DataInputStream in, int base, int depth) throws IOException {
        int n = in.readUnsignedShort();
        if (depth == 1) {
            if (base == 1) {
                byte[] a = new byte[n];
                in.readFully(a);
                return a;
            } else if (base == 2) {
                short[] a = new short[n];
                for (int i = 0; i < n; i++) {
                    a[i] = in.readShort();
                }
                return a;
            }
            int[] a = new int[n];
            for (int i = 0; i < n; i++) {
                a[i] = in.readInt();
            }
            return a;
        }
        Object[] a;
        if (depth == 2) {
            a = base == 1 ? (Object[]) new byte[n][] : base == 2 ? (Object[]) new short[n][] : new int[n][];
        } else {
            a = base == 1 ? (Object[]) new byte[n][][] : base == 2 ? (Object[]) new short[n][][] : new int[n][][];
        }
        for (int i = 0; i < n; i++) {
            a[i] = readNode(in, base, depth - 1);
        }
        return a;
    }

    public static void closePack() {
        pack = null;
    }

    /** No effect: every pack is opened by its own path. */
    public static void setResourcePath(String path) {
    }

    /** Opens the pack, reads entries a and b and closes it again. */
    public static void loadPackEntries(String path, int a, int b) {
        openPack(path);
        readPackData(a);
        readPackData(b);
        closePack();
    }

    private static String[] readTable(byte[] file, int t) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry(file, t)));
        try {
            String[] table = new String[in.readUnsignedShort()];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readUTF();
            }
            return table;
        } catch (IOException e) {
            return new String[0];
        }
    }

    /** Replaces the string table with table t of the language pack. */
    public static void loadStrings(String lang, int table) {
        strings = readTable(readFile(lang), table);
        stringCount = strings.length;
    }

    /** Table t padded to index 330, then table extra (its entry i at 330 + i). */
    public static void loadStrings(String lang, int table, int extra) {
        byte[] file = readFile(lang);
        String[] first = readTable(file, table);
        String[] second = readTable(file, extra);
        strings = new String[330 + second.length];
        System.arraycopy(first, 0, strings, 0, first.length);
        System.arraycopy(second, 0, strings, 330, second.length);
        stringCount = strings.length;
    }

    /** String i of the loaded table, or null outside it. */
    static String lookupString(int i) {
        return i >= 0 && i < stringCount ? strings[i] : null;
    }

    /** The single record of the store, or null. */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores or replaces the single record of the store. */
    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static int readByte(byte[] b, int off) {
        return b[off];
    }

    public static void writeByte(byte[] b, int off, byte v) {
        b[off] = v;
    }

    /** Little-endian. */
    public static short readShort(byte[] b, int off) {
        return (short) ((b[off] & 255) | (b[off + 1] << 8));
    }

    public static void writeShort(byte[] b, int off, short v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    public static int readInt(byte[] b, int off) {
        return (b[off] & 255) | ((b[off + 1] & 255) << 8) | ((b[off + 2] & 255) << 16) | (b[off + 3] << 24);
    }

    /** Hook run at the end of every state change; nothing to do here. */
    public static void onScreenChanged() {
    }

    /** The region id from the "Region" application property, 0 when it is not set. */
    public static int getRegionCode() {
        String s = midlet.getAppProperty("Region");
        return s == null ? 0 : Integer.parseInt(s);
    }
}
