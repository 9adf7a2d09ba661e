import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Touch in play: the skip strip, direction zones around the hero (held only while the finger stays), the action button, the weapon icon. */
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
        assertTrue("the opening dialog", GameEngine.isBusy());
        Emulator.tap(150, 250); // the skip strip along the bottom sends '0'
        Emulator.frames(5);
        assertFalse("skipped by touch", GameEngine.isBusy());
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
        Emulator.frames(10);
        Emulator.tap(210, 240); // the action button sends '5': an attack
        Emulator.frames(2);
        assertEquals(200, hero.state);
        VehiclesTest.quitToMenu();
        VehiclesTest.playLevel(4); // its opening cinematic gives weapons 1 and 2, then the fists
        Emulator.tap(38, 40); // the weapon icon sends '0': the next weapon held
        Emulator.frames(3);
        assertEquals(1, Player.currentWeapon);
        Emulator.stop();
    }
}
