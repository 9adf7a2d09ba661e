/*
 * Boots the emulator once for the class, then walks the start-up states in the order of the class
 * comment, checking at each stop what the engine has loaded or set; the emulator is stopped after
 * the single test.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Startup: splash (0) → sound prompt (23) → loader (1) → title (18) → main menu (2). */
public class StartupTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }


    @Test
    public void bootsThroughPromptLoaderAndTitleToTheMenu() throws Exception {
        Emulator.waitForState(23, 20000);
        Emulator.frames(2);
        assertNotNull("save record", Emulator.get("saveData"));
        assertNotNull("hud sprite", Emulator.get("hudSprite"));
        // With no key pressed yet, the prompt's selection must already sit on its sound-off entry.
        assertEquals("sound off preselected", Emulator.get("confirmIndex"), Emulator.get("selectedIndex"));
        Emulator.press(-1);
        Emulator.press(-5);
        Emulator.waitForState(1, 2000);
        assertEquals("row 0 turns sound on", Boolean.TRUE, Emulator.get("musicEnabled"));
        Emulator.waitForState(18, 20000);
        assertNotNull("menu scene", Emulator.get("levelBytes"));
        assertTrue("menu scene objects", (Integer) Emulator.get("actorCount") > 0);
        // Presses at most 50 times, three frames apart, and stops as soon as state 18 is left,
        // before the wait for the menu.
        for (int i = 0; i < 50 && GameUtil.state == 18; i++) {
            Emulator.press(-5);
            Emulator.frames(3);
        }
        Emulator.waitForState(2, 2000);
        assertEquals("menu 0 on a fresh save", 0, Emulator.get("menuIndex"));
        Emulator.frames(3);
    }
}
