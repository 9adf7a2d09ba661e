/*
 * Checks Options, Help and Credits opened from the main menu, and Options and Help opened from the
 * pause menu, on one emulator run in name order. Most tests open a screen with open and leave with
 * back. b_ and e_ write saveData byte 6 directly to show or hide the erase-data row. e_ ends in
 * the pause state (14), which is where f_ opens Options before restarting the MIDlet to see that
 * the overlay flag was saved.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options (3), Help (5) and Credits (6) from the main menu (and the first two from the pause menu). Each test starts and ends on the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsHelpCreditsTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Emulator.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }


    /** Opens menu 0 row (Options 2, Help 3, Credits 4). */
    static void open(int row, int state) throws Exception {
        // Rows are counted with down presses from row 0, so the cursor must be on row 0 when this
        // is called.
        for (int i = 0; i < row; i++) Emulator.press(-2);
        Emulator.press(-5);
        Emulator.frames(7);
        Emulator.waitForState(state, 2000);
        Emulator.frames(2);
    }

    static void back() {
        Emulator.press(-7);
        // Waiting for state 2 suits the main menu only, so e_ handles its returns to the pause
        // menu (14) itself.
        Emulator.waitForState(2, 2000);
        Emulator.frames(2);
    }

    @Test
    public void a_optionsToggleTheFlagsAndTheOverlayIsSaved() throws Exception {
        open(2, 3);
        boolean music = (Boolean) Emulator.get("musicEnabled");
        Emulator.press(-5);
        assertEquals(!music, Emulator.get("musicEnabled"));
        Emulator.press(-2);
        boolean sound = (Boolean) Emulator.get("soundEnabled");
        Emulator.press(-5);
        assertEquals(!sound, Emulator.get("soundEnabled"));
        Emulator.press(-2);
        Emulator.press(-5);
        // Row 2 is the overlay, and turning it on writes byte 8 of the save record.
        assertEquals(Boolean.TRUE, Emulator.get("hasOverlay"));
        assertEquals(1, GameUtil.loadRecord("/natm_level.sav")[8]);
        Emulator.press(-2);
        // With no progress in the save the list has three rows, so down from row 2 wraps to row 0.
        assertEquals("three rows wrap", 0, Emulator.get("selectedIndex"));
        back();
    }

    @Test
    public void b_eraseDataRowAppearsWithProgressAndClearsTheSave() throws Exception {
        ((byte[]) Emulator.get("saveData"))[6] = 3;
        open(2, 3);
        Emulator.press(-1); // wraps to the 4th row
        assertEquals(3, Emulator.get("selectedIndex"));
        Emulator.press(-5);
        assertEquals(Boolean.TRUE, Emulator.get("dialogVisible"));
        Emulator.press(-1); // to the confirm button
        Emulator.press(-5);
        Emulator.frames(7);
        assertEquals(Boolean.FALSE, Emulator.get("dialogVisible"));
        // Confirming clears the progress byte and the overlay flag together.
        assertEquals(0, ((byte[]) Emulator.get("saveData"))[6]);
        assertEquals(Boolean.FALSE, Emulator.get("hasOverlay"));
        back();
    }

    @Test
    public void c_helpPagesTurnAndWrap() throws Exception {
        open(3, 5);
        // Left from page 0 wraps to page 3, so Help has four pages. Two rights then go 0 and 1,
        // and a tap turns one page more.
        Emulator.press(-3);
        assertEquals(3, Emulator.get("selectedIndex"));
        Emulator.press(-4);
        Emulator.press(-4);
        assertEquals(1, Emulator.get("selectedIndex"));
        Emulator.tap(120, 100);
        Emulator.frames(1);
        assertEquals(2, Emulator.get("selectedIndex"));
        back();
    }

    @Test
    public void d_creditsScrollFasterOnDownAndReturn() throws Exception {
        open(4, 6);
        int y = (Integer) Emulator.get("scrollY");
        Emulator.frames(5);
        // slow is how far scrollY drops in five idle frames, and the text moves up as scrollY
        // falls.
        int slow = y - (Integer) Emulator.get("scrollY");
        assertTrue("scrolls up", slow > 0);
        y = (Integer) Emulator.get("scrollY");
        for (int i = 0; i < 5; i++) Emulator.press(-2);
        // With down pressed five times, the drop must exceed twice that idle rate.
        assertTrue("down scrolls faster", y - (Integer) Emulator.get("scrollY") > 2 * slow);
        back();
    }

    @Test
    public void e_fromThePauseMenuOptionsHaveThreeRowsAndReturnThere() throws Exception {
        ((byte[]) Emulator.get("saveData"))[6] = 0;
        open(0, 13); // new game → story
        Emulator.press(-7);
        Emulator.waitForState(9, 2000);
        Emulator.frames(80);
        Emulator.press(-5);
        Emulator.waitForState(8, 2000);
        Emulator.press(-6);
        Emulator.waitForState(14, 2000);
        open(2, 3);
        ((byte[]) Emulator.get("saveData"))[6] = 3;
        Emulator.press(-1);
        // Up from row 0 wraps to row 2, so the pause menu's Options keeps three rows.
        assertEquals("no erase row here", 2, Emulator.get("selectedIndex"));
        Emulator.press(-7);
        Emulator.waitForState(14, 2000);
        open(3, 5);
        Emulator.press(-7);
        Emulator.waitForState(14, 2000);
    }

    @Test
    public void f_overlaySurvivesARestart() throws Exception {
        open(2, 3);
        // Two downs from row 0 reach the overlay row, and 5 toggles it, which the previous test
        // had left off.
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals(Boolean.TRUE, Emulator.get("hasOverlay"));
        Emulator.restart();
        Emulator.waitForState(23, 20000);
        Emulator.frames(2);
        // The restart keeps the record store, so the overlay flag is read back from the saved byte
        // before the title.
        assertEquals(Boolean.TRUE, Emulator.get("hasOverlay"));
    }
}
