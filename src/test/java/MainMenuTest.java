/*
 * Checks the main menu's rows, dialogs, taps and the '0' code on one emulator started once for the
 * class. The tests run in name order and share its state, so each must leave the game where the
 * next expects it. f_ writes progress into saveData, which switches the menu to index 2 for g_. g_
 * restarts and ends the MIDlet, so it has to run last. Rows are reached with select, which steps
 * selectedIndex up or down to the wanted row.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main menu (state 2): entries, dialogs, the '0'x4 code and taps. Each test starts and ends on the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        // Started once for the class, so every test inherits the menu state the one before left.
        Emulator.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        // After g_ has cleared Emulator.midlet, this only rethrows a pending game exception.
        Emulator.stop();
    }


    /** Moves the cursor to row (keys up/down), selects it and waits for state. */
    static void select(int row, int state) throws Exception {
        while ((Integer) Emulator.get("selectedIndex") > row) Emulator.press(-1);
        while ((Integer) Emulator.get("selectedIndex") < row) Emulator.press(-2);
        Emulator.press(-5);
        // The selected row blinks for a few frames before the state changes.
        Emulator.frames(7); // the blink
        Emulator.waitForState(state, 2000);
        Emulator.frames(2);
    }

    @Test
    public void a_entriesOpenTheirScreensAndBackReturns() throws Exception {
        // Each pair is a row and the state it opens. The right soft key (-7) must bring every one
        // of them back to state 2.
        int[][] rowState = {{2, 3}, {3, 5}, {4, 6}}; // menu 0: Options, Help, Credits
        for (int i = 0; i < rowState.length; i++) {
            select(rowState[i][0], rowState[i][1]);
            Emulator.press(-7);
            Emulator.waitForState(2, 2000);
            Emulator.frames(2);
        }
        assertEquals(0, Emulator.get("menuIndex"));
    }

    @Test
    public void b_extrasOpensItsPageAndBackReturnsToTheMenu() throws Exception {
        select(1, 17);
        Emulator.press(-7);
        Emulator.waitForState(2, 20000);
    }

    @Test
    public void c_exitAsksAndCancelReturnsToTheList() throws Exception {
        // Row 5 stays in state 2 and opens a confirm dialog over the list.
        select(5, 2);
        assertEquals(Boolean.TRUE, Emulator.get("dialogVisible"));
        // The dialog opens with its cursor on confirmIndex, so 5 here cancels.
        assertEquals("cancel preselected", Emulator.get("confirmIndex"), Emulator.get("cursor"));
        Emulator.press(-5);
        Emulator.frames(8);
        assertEquals(Boolean.FALSE, Emulator.get("dialogVisible"));
        assertEquals(2, GameUtil.state);
    }

    @Test
    public void d_tapOnARowSelectsIt() throws Exception {
        Emulator.press(-1); // cursor on row 0, rows 0..2 shown
        // Rows are 38 px tall from y 107, and +19 is a row's middle, so row 2 is hit at y 202.
        Emulator.tap(120, 107 + 38 * 2 + 19); // third row: Options
        Emulator.waitForState(3, 2000);
        Emulator.frames(2);
        // A tap in the right soft strip acts as the back key.
        Emulator.tap(220, 255); // right soft strip
        Emulator.waitForState(2, 2000);
    }

    @Test
    public void e_zeroFourTimesTogglesGodMode() throws Exception {
        // Four presses turn godMode on and switch the menu to index 2, and four more turn it off.
        for (int i = 0; i < 4; i++) Emulator.press('0');
        Emulator.frames(1);
        assertEquals(Boolean.TRUE, Emulator.get("godMode"));
        assertEquals("menu with level select", 2, Emulator.get("menuIndex"));
        for (int i = 0; i < 4; i++) Emulator.press('0');
        assertEquals(Boolean.FALSE, Emulator.get("godMode"));
    }

    @Test
    public void f_newGameWithProgressAsksFirstThenStartsTheStory() throws Exception {
        ((byte[]) Emulator.get("saveData"))[6] = 1;
        select(3, 3);
        Emulator.press(-7);
        Emulator.waitForState(2, 2000); // re-entering the menu picks menu 2
        assertEquals(2, Emulator.get("menuIndex"));
        select(0, 2);
        assertEquals(Boolean.TRUE, Emulator.get("dialogVisible"));
        // The dialog starts on cancel, so up moves to confirm.
        Emulator.press(-1); // to the confirm button
        Emulator.press(-5);
        Emulator.waitForState(13, 2000);
    }

    @Test
    public void g_exitConfirmedEndsTheMidlet() throws Exception {
        Emulator.restart();
        Emulator.waitForState(23, 20000);
        Emulator.frames(2);
        Emulator.press(-5);
        Emulator.waitForState(2, 20000); // saveLoaded outlives the restart: no title
        Emulator.frames(2);
        // The exit row is the last row of whichever menu is shown, so its index comes from
        // lineCount.
        select(lineCount() - 1, 2);
        Emulator.tap(118, 122); // the confirm button
        Emulator.frames(8);
        Field running = GameUtil.class.getDeclaredField("running");
        running.setAccessible(true);
        assertEquals(Boolean.FALSE, running.get(null));
        // Cleared so that stop() in @AfterClass skips destroyApp on a MIDlet that has already
        // ended itself.
        Emulator.midlet = null; // already destroyed
    }

    static int lineCount() throws Exception {
        // The row count is the length of the lineTables entry for the current menuIndex.
        return ((byte[][]) Emulator.get("lineTables"))[(Integer) Emulator.get("menuIndex")].length;
    }
}
