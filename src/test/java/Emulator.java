import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Runs the MIDlet headless in MicroEmulator in the test JVM (240x320 full screen, empty in-memory record store),
 * loaded by the test's class loader, so tests read GameUtil/GameEngine statics directly. Raw key codes: -1 up,
 * -2 down, -3 left, -4 right, -5 fire, -6/-7 left/right soft, '0'..'9', '*', '#'. The next call fails with the
 * first exception the game had (uncaught, from a key handler, logged by the emulator, or an unchecked one printed
 * to System.err, as MicroEmulator does with one from paint). Statics outlive stop(): one test class per JVM.
 */
public final class Emulator {
    static final String MIDLET = "GloftNATM";

    public static MIDlet midlet;
    private static DisplayComponent screen;
    private static volatile int paints;
    /** The events send hands to the listener of paints: 1 down is due, 2 up is due, 0 none. */
    private static volatile int sending;
    private static String down, up;
    private static Object[] args;
    private static int held, upAt;
    private static volatile Throwable error;
    /**
     * While true, the waits below keep GameUtil.currentTime, which the next frame measures its frameDelta from, 40 ms
     * behind the clock, so every frame plays the 40 ms an idle machine gives it, however long it really took: the game
     * moves things by frame time but counts some (a rider's shots) in frames, so slow frames would play the road
     * differently. start() clears it.
     */
    public static volatile boolean steadyFrames;

    /** Starts a fresh emulator and the MIDlet; returns when startApp has returned. */
    public static void start() throws ReflectiveOperationException {
        error = null;
        steadyFrames = false;
        System.setErr(new PrintStream(System.err, true) {
            public void println(Object o) { // printStackTrace() starts so; unchecked ones are bugs
                if (o instanceof RuntimeException || o instanceof Error) record((Throwable) o);
                super.println(o);
            }
        });
        Logger.removeAllAppenders();
        Logger.addAppender(ev -> { // e.g. an exception out of startApp
            if (ev.getLevel() == LoggingEvent.ERROR) record(new Exception("emulator: " + ev.getMessage(), ev.getThrowable()));
        });
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", MIDLET});
        Field f = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        screen = ((EmulatorContext) f.get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
        screen.addDisplayRepaintListener(image -> {
            paints++;
            if (sending == 1) {
                call(down, args);
                upAt = paints + held;
                sending = 2;
            } else if (sending == 2 && paints >= upAt) {
                call(up, args);
                sending = 0;
            }
        });
        started();
    }

    /** stop(), then a new MIDlet in the same emulator and record store (so a save is kept). */
    public static void restart() {
        stop();
        GloftNATM.engine = null;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started();
    }

    private static void started() {
        midlet = MIDletBridge.getCurrentMIDlet(); // startApp has returned
        if (check() && (midlet == null || !midlet.getClass().getName().equals(MIDLET))) {
            throw new AssertionError("MIDlet " + MIDLET + " did not start: " + midlet);
        }
    }

    /** Destroys the MIDlet as the phone does: destroyApp(true), then its Display is dropped. */
    public static void stop() {
        if (midlet != null) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Throwable e) { record(e); }
            midlet = null;
        }
        check();
    }

    /** The Canvas that Display shows. */
    public static Canvas canvas() {
        Displayable d = Display.getDisplay(midlet).getCurrent();
        if (d instanceof Canvas) return (Canvas) d;
        throw new AssertionError("Display shows no Canvas: " + d);
    }

    public static void waitForState(int state, long timeoutMs) {
        waitUntil(() -> GameUtil.state == state, timeoutMs, "state " + state);
    }

    /** Waits until n more paints of the screen have finished. */
    public static void frames(int n) {
        int target = paints + n;
        waitUntil(() -> paints >= target, 2000L * n, n + " frames");
    }

    /**
     * Waits for done. A slow machine paints fewer frames in the same time, so it gives up only once both
     * timeoutMs have passed and the game has painted the frames an idle machine paints in that time (one
     * every 40 ms), or when no frame at all has been painted for a minute.
     */
    private static void waitUntil(BooleanSupplier done, long timeoutMs, String what) {
        long start = System.currentTimeMillis(), painted = start;
        int from = paints, seen = from;
        while (check() && !done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (steadyFrames) GameUtil.currentTime = now - 40;
            if (paints != seen) {
                seen = paints;
                painted = now;
            }
            if (now - start > timeoutMs && seen - from >= timeoutMs / 40 || now - painted > 60000) {
                throw new AssertionError(what + " not reached in " + (now - start) + " ms and " + (seen - from)
                        + " frames; state is " + GameUtil.state);
            }
            LockSupport.parkNanos(2000000);
        }
    }

    /** keyPressed, a frame later keyReleased, then one more frame. */
    public static void press(int key) {
        send("keyPressed", "keyReleased", 1, key);
    }

    /** pointerPressed, a frame later pointerReleased, then one more frame. */
    public static void tap(int x, int y) {
        send("pointerPressed", "pointerReleased", 1, x, y);
    }

    /**
     * The protected Canvas handler downName on the shown Canvas, n frames later upName, then one more frame.
     * Both come between two frames, as the phone's events do, so exactly n frames see the key or finger down:
     * one that came while a slow frame runs would be missed by a screen that has read the keys already, or
     * be seen by one frame more.
     */
    static void send(String downName, String upName, int n, Object... eventArgs) {
        check();
        canvas();
        down = downName;
        up = upName;
        args = eventArgs;
        held = n;
        sending = 1;
        waitUntil(() -> sending == 0, 2000L * n, downName + " and " + upName);
        frames(1);
    }

    /** start(), then the sound prompt and the title answered with 5, up to the main menu (state 2). */
    public static void toMainMenu() throws ReflectiveOperationException {
        start();
        waitForState(23, 20000);
        frames(2);
        press(-5);
        waitForState(18, 20000);
        frames(2);
        press(-5);
        waitForState(2, 2000);
        frames(2);
    }

    /** A GameEngine static field, private ones too. */
    public static Object get(String name) throws ReflectiveOperationException {
        Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Presses 5 until no in-game dialogue or pop-up is open (the level's opening cinematic has one). */
    public static void closeDialogs() {
        for (int i = 0, quiet = 0; i < 200 && quiet < 30; i++) {
            if (GameEngine.playMode != 0) {
                press(-5);
                quiet = 0;
            } else {
                frames(1);
                quiet++;
            }
        }
    }

    /** Writes the last painted screen as a PNG. */
    public static void screenshot(String file) throws IOException {
        ImageIO.write((BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage(), "png", new File(file));
    }

    /** Calls the protected Canvas handler on the shown Canvas. */
    private static void call(String name, Object... args) {
        try {
            Method m = Canvas.class.getDeclaredMethod(name, args.length == 1 ? new Class[] {int.class} : new Class[] {int.class, int.class});
            m.setAccessible(true);
            m.invoke(canvas(), args);
        } catch (InvocationTargetException e) {
            record(e.getCause());
        } catch (Throwable e) {
            record(e);
        }
    }

    /** Throws (once) the first exception the game had since the last check; else returns true. */
    public static boolean check() {
        Throwable e = error;
        if (e != null) {
            error = null;
            throw new AssertionError("exception in the game: " + e, e);
        }
        return true;
    }

    private static void record(Throwable e) {
        if (error == null) error = e;
    }
}
