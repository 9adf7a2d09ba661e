/*
 * Drives the digit-sequence mini-game with taps on its 3x3 pad and checks the phase, guessLives
 * and roundIndex fields read from GameEngine. The one test enters the game, misses a round with a
 * digit that differs from the first one shown, wins the next by tapping the whole sequence, then
 * misses until the mini-game's game over, restarts it, and leaves to state 14 and back. Phases the
 * test relies on: 3 awaits input, 4 a missed round, 5 a won round, 6 game over, 1 after a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The digit-sequence game of state 11, reached from level 0's cinematic 102 (39/15, set 0). */
public class DigitGameTest {

    static int field(String name) throws Exception {
        // The field's value comes boxed through reflection, so a field that is not an int fails
        // the cast.
        return ((Integer) Emulator.get(name)).intValue();
    }

    /** Taps the pad cell of digit d (cell d - 1 of the 3x3 pad). */
    static void tapDigit(int d) {
        // Cell d - 1 sits in column (d - 1) % 3 and row (d - 1) / 3, with columns 40 px apart from
        // x 82 and rows 36 px apart from y 106. For example, digit 5 is cell 4, column 1, row 1,
        // tapped at (122, 142).
        Emulator.tap(82 + (d - 1) % 3 * 40, 106 + (d - 1) / 3 * 36);
        Emulator.frames(10);
    }

    static byte[] waitForInput() throws Exception {
        for (int i = 0; i < 300 && field("phase") != 3; i++) Emulator.frames(1);
        assertEquals("input phase", 3, field("phase"));
        // The expected digits are the guiText row chosen by pendingValue and the current
        // roundIndex, so they are read only once phase 3 is reached.
        return ((byte[][][]) Emulator.get("guiText"))[GameEngine.pendingValue][field("roundIndex")];
    }

    @Test
    public void tappingTheShownDigitsWinsTheRound() throws Exception {
        PlayOnFootTest.playLevel0();
        Emulator.closeDialogs();
        // Walking right brings the portal of cinematic 102 into view: it opens the digit game.
        for (int i = 0; i < 40 && GameUtil.state != 11; i++) PlayOnFootTest.hold(-4, 5);
        assertEquals(11, GameUtil.state);

        byte[] seq = waitForInput();
        // Tapping 1 when the sequence starts with 9, and 9 otherwise, makes the first tap always
        // wrong.
        tapDigit(seq[0] == 9 ? 1 : 9);
        assertEquals("a wrong digit fails the round", 4, field("phase"));
        for (int i = 0; i < 100 && field("phase") == 4; i++) Emulator.frames(1);
        assertEquals("and costs a life", 2, field("guessLives"));

        seq = waitForInput();
        for (int k = 0; k < seq.length; k++) tapDigit(seq[k]);
        assertEquals("the right sequence wins the round", 5, field("phase"));
        for (int i = 0; i < 100 && field("phase") == 5; i++) Emulator.frames(1);
        assertEquals("next round", 1, field("roundIndex"));
        assertEquals(11, GameUtil.state);

        // Each pass misses one round, and the loop stops as soon as phase 6 shows, so at most 4
        // misses are spent.
        for (int k = 0; k < 4 && field("phase") != 6; k++) {
            seq = waitForInput();
            tapDigit(seq[0] == 9 ? 1 : 9);
            for (int i = 0; i < 100 && field("phase") == 4; i++) Emulator.frames(1);
        }
        assertEquals("no lives left: the mini-game's game over", 6, field("phase"));
        Emulator.frames(20);
        Emulator.press(-5);
        Emulator.frames(10);
        assertEquals("5 restarts it", 1, field("phase"));
        // The left soft key leaves for state 14, and 5 there brings the game back to state 11.
        Emulator.press(-6);
        Emulator.waitForState(14, 2000);
        Emulator.press(-5);
        Emulator.waitForState(11, 2000);
    }
}
