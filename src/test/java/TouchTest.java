import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Touch in play: direction zones around the hero send held keys only while the finger stays; host pause → pause menu. */
public class TouchTest {
    static void pointer(String name, int x, int y) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(name, int.class, int.class);
        m.setAccessible(true);
        m.invoke(Emulator.canvas(), x, y);
    }

    @Test
    public void pressRightOfTheHeroMovesHimRightWhileHeld() throws Exception {
        Emulator.start();
        Emulator.waitForState(23, 20000);
        Emulator.press(-5);
        Emulator.waitForState(18, 20000);
        for (int i = 0; i < 200 && GameUtil.state != 2; i++) {
            Emulator.frames(5);
            if (GameUtil.state == 18) Emulator.press(-5);
        }
        Emulator.frames(5);
        Emulator.press(-5); // New game → story
        Emulator.waitForState(13, 5000);
        Emulator.frames(5);
        Emulator.press(-7); // skip the story → loading
        Emulator.waitForState(9, 5000);
        for (int i = 0; i < 400 && GameUtil.state == 9; i++) {
            Emulator.frames(1);
            if (i % 20 == 19) Emulator.press(-5);
        }
        Emulator.waitForState(8, 10000);
        Emulator.frames(20);
        Emulator.closeDialogs();
        GameObject hero = GameEngine.activeTarget;
        int x = hero.posX;
        int sy = (hero.posY >> 8) - GameEngine.cameraY;
        pointer("pointerPressed", 200, sy);
        Emulator.frames(10);
        assertTrue("key 4 held while the finger stays", GameUtil.isKeyDown(4));
        assertTrue("moved right", hero.posX > x);
        assertEquals(0, hero.angle);
        pointer("pointerReleased", 200, sy);
        Emulator.frames(2);
        assertFalse("released with the finger", GameUtil.isKeyDown(4));

        // The host pausing the game reaches handleBackKey: in play it opens the pause menu.
        Emulator.midlet.getClass().getMethod("pauseApp").invoke(Emulator.midlet);
        Emulator.frames(0);
        for (int i = 0; i < 100 && GameUtil.state != 14; i++) Thread.sleep(20);
        assertEquals(14, GameUtil.state);
        Emulator.midlet.getClass().getMethod("startApp").invoke(Emulator.midlet);
        Emulator.frames(3);
        Emulator.stop();
    }
}
