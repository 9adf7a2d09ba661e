import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Pause menu (14), level-complete tally (15), saved progress and the ending (28, 25, 6). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTallyTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }


    /** Presses key, waits out the 6-frame blink and then for state. */
    static void choose(int key, int state) {
        Emulator.press(key);
        Emulator.frames(7);
        Emulator.waitForState(state, 2000);
    }

    static void loadAndPlay() {
        Emulator.waitForState(9, 2000);
        while (GameUtil.frameCount <= 76) Emulator.frames(1);
        // The loading screen reads 5 as held, in a frame past its last loading step (75).
        for (int i = 0; i < 5 && GameUtil.state == 9; i++) {
            Emulator.press(-5);
            Emulator.frames(7);
        }
        Emulator.waitForState(8, 2000);
    }

    /** In play: pause, the '0'x4 code, then any key ends the counting; waits for the tally's soft keys. */
    static void tally() {
        choose(-6, 14);
        for (int i = 0; i < 4; i++) Emulator.press('0');
        Emulator.waitForState(15, 2000);
        for (int i = 0; i < 12; i++) Emulator.press('5');
        Emulator.frames(40);
    }

    @Test
    public void a_pauseResumesAndReturnsToTheMenu() throws Exception {
        choose(-5, 13);
        Emulator.press(-7);
        loadAndPlay();
        choose(-6, 14);
        choose(-5, 8); // Resume
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp(); // the phone pauses the game
        Thread.sleep(200); // no frames while paused
        assertEquals(14, GameUtil.state);
        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
        Emulator.frames(2);
        assertEquals(14, GameUtil.state);
        for (int i = 0; i < 4; i++) Emulator.press(-2);
        choose(-5, 14); // Main menu asks first
        assertEquals(Boolean.TRUE, Emulator.get("dialogVisible"));
        Emulator.press(-2); // Yes
        choose(-5, 1);
        Emulator.waitForState(2, 20000);
    }

    @Test
    public void b_tallyOfLevel0LeadsToTheNextChapterAndSavesProgress() throws Exception {
        choose(-5, 13);
        Emulator.press(-7);
        loadAndPlay();
        Emulator.frames(50); // the opening dialog types out; the code ends the level during it
        tally();
        Emulator.frames(600); // the fireworks go on while the tally stays open
        assertEquals(5, Emulator.get("sceneState"));
        choose(-6, 9); // Next
        assertEquals(2, GameEngine.levelIndex);
        assertEquals(1, Emulator.get("entryIndex"));
        assertEquals(1, GameUtil.loadRecord("/natm_level.sav")[6]);
        Emulator.restart();
        Emulator.waitForState(23, 20000);
        Emulator.frames(2);
        Emulator.press(-5);
        Emulator.waitForState(2, 20000);
        Emulator.frames(2);
        choose(-5, 16); // Level select, on the unlocked row 1
        assertEquals(1, Emulator.get("selectedIndex"));
        choose(-7, 2);
    }

    @Test
    public void c_lastLevelTallyLeadsThroughTheEnding() throws Exception {
        for (int i = 0; i < 4; i++) Emulator.press('0'); // god mode lists every level
        assertTrue(GameEngine.godMode);
        choose(-5, 16);
        for (int i = 0; i < 12; i++) Emulator.press(-2);
        choose(-5, 9);
        assertEquals(12, GameEngine.levelIndex);
        loadAndPlay();
        tally();
        choose(-6, 28); // Continue
        Emulator.frames(2);
        choose(-5, 25);
        assertEquals(1, GameUtil.loadRecord("/natm_level.sav")[9]);
        choose(-5, 6);
        assertEquals(25, Emulator.get("defaultState"));
        choose(-7, Input.isAvailable() ? 19 : 1);
    }
}
