/*
 * Drives level 1 through the emulator and checks that '*' hands control and the camera to the
 * second hero and back again, with the HUD hint shown throughout. It reuses the level start-up
 * from VehiclesTest and the held-key helper from PlayOnFootTest, and compares each hero's posX and
 * the camera's y before and after each switch.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 1: '*' hands control to the second hero (type 29) and back; the HUD hint shows meanwhile. */
public class PartnerSwitchTest {
    @Test
    public void starSwitchesHeroes() throws Exception {
        Emulator.toMainMenu();
        VehiclesTest.playLevel(1);

        Player hero = GameEngine.mainActor;
        PlayerSprite second = GameEngine.secondHero;
        assertSame(hero, GameEngine.activeTarget);
        assertTrue("the HUD hint shows while the second hero is there", GameEngine.showHint);
        int heroViewY = GameEngine.cameraY;
        Emulator.press('*');
        assertSame("'*' hands control to the second hero", second, GameEngine.activeTarget);
        Emulator.frames(30);
        assertTrue("the camera follows it down the map", GameEngine.cameraY > heroViewY);
        int x = second.posX, heroX = hero.posX;
        PlayOnFootTest.hold(-4, 8);
        assertTrue("right moves the second hero", second.posX > x);
        Emulator.frames(3);
        x = second.posX;
        // The three frames before this read let the release settle, so the ten frames after it
        // must leave posX exactly as it was.
        Emulator.frames(10);
        assertEquals("it stops when the arrow is let go", x, second.posX);
        assertEquals("the first hero stays", heroX, hero.posX);

        Emulator.press('*');
        assertSame("'*' again hands control back", hero, GameEngine.activeTarget);
        Emulator.frames(30);
        assertEquals("the camera is back on the first hero", heroViewY, GameEngine.cameraY);
        x = hero.posX;
        PlayOnFootTest.hold(-4, 8);
        assertTrue("right moves the first hero again", hero.posX > x);
        assertTrue(GameEngine.showHint);
    }
}
