/*
 * Plays the paths from the main menu into a level: New game through the story and loading, the
 * level list, and the hard-mode difficulty screen. The tests run in name order on one emulator and
 * depend on one another. b_ and c_ rewrite bytes of the save record and restart the MIDlet so it
 * reads them. d_ relies on the save c_ left behind, whose progress makes New game ask first and
 * whose hard mode sends it through difficulty.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game (story 13 → loading 9 → play 8), the level list (16) and difficulty select (24). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameLevelsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }


    /** Stores save bytes (index, value, …) in the record and starts the MIDlet again on the menu. */
    static void restartWithSave(int... bytes) {
        // Arguments come in index/value pairs, so an odd count fails on the last bytes[i + 1]. For
        // example, (6, 3, 7, 0, 9, 1) sets byte 6 to 3, byte 7 to 0 and byte 9 to 1.
        byte[] rec = GameUtil.loadRecord("/natm_level.sav");
        for (int i = 0; i < bytes.length; i += 2) rec[bytes[i]] = (byte) bytes[i + 1];
        GameUtil.saveRecord("/natm_level.sav", rec);
        // The restart keeps the record store, so the new MIDlet loads the edited bytes.
        Emulator.restart();
        Emulator.waitForState(23, 20000);
        Emulator.frames(2);
        Emulator.press(-5);
        Emulator.waitForState(2, 20000); // a loaded save skips the title
        Emulator.frames(2);
    }

    @Test
    public void a_newGameTellsTheStoryThenPlaysLevel0() throws Exception {
        // The cursor rests on row 0, New game, after toMainMenu.
        Emulator.press(-5);
        Emulator.frames(7);
        Emulator.waitForState(13, 2000);
        Emulator.frames(25); // the page's cinematic (20 frames) is over, its text still types out
        Emulator.press(-5);
        // The press comes while the text is still typing, so the page must not turn.
        assertEquals("no turn before the page shows whole", 0, Emulator.get("currentIndex"));
        // One press after each page turns it. The third press leaves the story for loading, which
        // loadAndPlay waits through.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, Emulator.get("currentIndex"));
            Emulator.frames(60); // the page types out and its cinematic plays
            Emulator.press(-5);
        }
        PauseTallyTest.loadAndPlay();
        assertEquals(0, GameEngine.levelIndex);
        assertNotNull(GameEngine.mainActor);
        assertEquals(1, GameEngine.mainActor.type);
    }

    @Test
    public void b_levelListOffersUnlockedRowsAndLoadsTheChosenOne() throws Exception {
        // Progress byte 6 = 1 puts the menu cursor on Level select, row 1.
        restartWithSave(6, 1);
        assertEquals(1, Emulator.get("selectedIndex")); // Level select
        Emulator.press(-5);
        Emulator.frames(7);
        Emulator.waitForState(16, 2000);
        assertEquals("cursor on the last unlocked row", 1, Emulator.get("selectedIndex"));
        for (int i = 0; i < 4; i++) Emulator.press(-2);
        // Down presses stop at the last unlocked row instead of wrapping.
        assertEquals("only rows 0 and 1", 1, Emulator.get("selectedIndex"));
        Emulator.press(-5);
        Emulator.frames(7);
        PauseTallyTest.loadAndPlay();
        // List row 1 loads level index 2 and sets entryIndex to 1.
        assertEquals(2, GameEngine.levelIndex);
        assertEquals(1, Emulator.get("entryIndex"));
    }

    @Test
    public void c_hardModeAsksDifficultyAndSavesIt() throws Exception {
        // Byte 9 = 1 turns on hard mode, so Level select goes through difficulty (24) first.
        restartWithSave(6, 3, 7, 0, 9, 1);
        Emulator.press(-5);
        Emulator.frames(7);
        Emulator.waitForState(24, 2000);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.frames(7);
        Emulator.waitForState(16, 2000);
        byte[] rec = GameUtil.loadRecord("/natm_level.sav");
        // The second difficulty choice is written back as bytes 9 and 10 of the record.
        assertEquals(1, rec[9]);
        assertEquals(1, rec[10]);
        // With byte 7 at 0 the hard list unlocks only row 0, so the down press that follows cannot
        // move the cursor.
        assertEquals("hard list counts byte 7", 0, Emulator.get("selectedIndex"));
        Emulator.press(-2);
        assertEquals(0, Emulator.get("selectedIndex"));
        // Back leads first to difficulty (24), then to the menu (2).
        for (int state : new int[] {24, 2}) { // back to difficulty, then to the menu
            Emulator.press(-7);
            Emulator.frames(7);
            Emulator.waitForState(state, 2000);
        }
    }

    @Test
    public void d_skippingTheStoryInHardModeGoesThroughDifficulty() throws Exception {
        Emulator.press(-1);
        Emulator.press(-5); // New game asks first: progress would be lost
        Emulator.frames(7);
        Emulator.press(-2); // Yes
        Emulator.press(-5);
        Emulator.frames(7);
        Emulator.waitForState(24, 2000);
        Emulator.press(-5);
        Emulator.frames(7);
        Emulator.waitForState(13, 2000);
        // The left soft key skips the rest of the story.
        Emulator.press(-7);
        PauseTallyTest.loadAndPlay();
        assertEquals(0, GameEngine.levelIndex);
        // Starting a new game wrote progress byte 6 back to 0.
        assertEquals(0, GameUtil.loadRecord("/natm_level.sav")[6]);
    }
}
