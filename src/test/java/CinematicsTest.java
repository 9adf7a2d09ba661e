import static org.junit.Assert.*;

import org.junit.Test;

/** Level 0: the sign's dialog, a cinematic started by an object keyed like it, and its checkpoint. */
public class CinematicsTest {
    /** Presses 5 until the dialog or pop-up mode is gone. */
    static void closeWith5(int mode) {
        for (int i = 0; i < 30 && GameEngine.playMode == mode; i++) {
            Emulator.press(-5);
            Emulator.frames(10);
        }
        assertEquals("5 closes mode " + mode, 0, GameEngine.playMode);
    }

    @Test
    public void dialogsAndCheckpoint() throws Exception {
        PlayOnFootTest.playLevel0();
        assertEquals("the level's opening cinematic opens its dialog", 6, GameEngine.playMode);
        Emulator.press('0');
        Emulator.frames(5);
        assertEquals("'0' skips the rest of the cinematic", 0, Emulator.get("queuedCount"));
        assertEquals(0, GameEngine.playMode);
        Emulator.closeDialogs();
        Player hero = GameEngine.mainActor;
        // The sign (type 22, text 10) stands at (100, 130).
        for (int i = 0; i < 5 && GameEngine.playMode != 6; i++) {
            hero.setPosition(GameUtil.toFixed(84), GameUtil.toFixed(130));
            hero.angle = 0;
            Emulator.frames(3);
            Emulator.press(-5);
        }
        assertEquals("5 beside the sign opens a dialog", 6, GameEngine.playMode);
        closeWith5(6);

        // Cinematic 101: a speech bubble, then checkpoint cue 0 saves the level, then a pop-up.
        PlayOnFootTest.hold(-4, 6);
        GameEngine.activateSlot(101);
        for (int i = 0; i < 150 && GameEngine.playMode != 13; i++) Emulator.frames(1);
        assertEquals("the item pop-up follows the checkpoint", 13, GameEngine.playMode);
        int savedX = GameUtil.toPixel(hero.posX);
        closeWith5(13);
        PlayOnFootTest.hold(-2, 8);
        for (int i = 0; i < 200 && GameUtil.state == 8; i++) {
            if (hero.health > 0) hero.handleEvent(hero, 0, hero.posX, hero.posY, 40);
            Emulator.frames(1);
        }
        Emulator.waitForState(12, 1000);
        Emulator.press(-6);
        Emulator.waitForState(8, 10000);
        assertEquals("retry restarts from the checkpoint", savedX, GameUtil.toPixel(GameEngine.mainActor.posX));
    }
}
