/*
 * Plays levels 0 and 1 on foot through the emulator, reading and sometimes setting engine state
 * directly to reach each situation in few frames. The tests run in name order and share one
 * running game: b starts from the retried level 0 that a leaves, c restarts into level 1, and d
 * and e carry on from wherever the hero was left. Positions are kept in fixed point and converted
 * with GameUtil.toPixel and toFixed. hold is also used by other tests.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 on foot: walking, hitting an enemy, dying into game over and retrying; its door to level 1 and that level's
 * exit into the tally; level 1's terrain: up a slope onto a raised block and down its edge, the hop over 16, the water
 * from above, the jump off the crate.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayOnFootTest {
    /** Holds a raw key for n frames, then lets it go. */
    static void hold(int raw, int n) throws Exception {
        // The event names, frame count and raw code go to send. As the asserts below use them, -1
        // to -4 are up, down, left and right.
        Emulator.send("keyPressed", "keyReleased", n, raw);
    }

    /** Boot → main menu → New game → story pages → loading → level 0 in play. */
    static void playLevel0() throws Exception {
        Emulator.start();
        Emulator.waitForState(23, 20000);
        Emulator.press(-5);
        Emulator.waitForState(18, 20000);
        // Presses until state 2, capped at 200 tries so that a stuck screen cannot loop forever.
        for (int i = 0; i < 200 && GameUtil.state != 2; i++) {
            Emulator.press(-5);
            Emulator.frames(3);
        }
        Emulator.press(-5);
        Emulator.waitForState(13, 5000);
        // Up to 600 presses move on until state 8, and waitForState then bounds the time.
        for (int i = 0; i < 600 && GameUtil.state != 8; i++) Emulator.press(-5);
        Emulator.waitForState(8, 10000);
        assertEquals(0, GameEngine.levelIndex);
        Emulator.frames(5);
    }

    /**
     * Returns the first active object of the given type, cast to Unit. When none is active, the
     * AssertionError fails the test.
     */
    static Unit enemy(int type) {
        for (int i = 0; i < GameEngine.activeObjects.size(); i++) {
            GameObject o = (GameObject) GameEngine.activeObjects.elementAt(i);
            if (o.type == type) return (Unit) o;
        }
        throw new AssertionError("no active enemy of type " + type);
    }

    @Test
    public void a_heroWalksFightsDiesAndRetries() throws Exception {
        playLevel0();
        Emulator.closeDialogs();
        assertEquals("the opening dialog's letterbox bars go with it", false, Emulator.get("dirty"));
        Player hero = GameEngine.mainActor;
        assertSame(hero, GameEngine.activeTarget);
        int x = hero.posX, y = hero.posY;
        hold(-4, 8);
        assertTrue("right moves the hero", hero.posX > x);
        hold(-2, 8);
        // A height of 0 tells a walk from a jump: down moves him over the floor, so posY grows.
        assertTrue("down moves the hero over the floor, no jump", hero.posY > y && hero.height == 0);
        hold(-3, 8);
        // Waits up to 30 frames for state 0, so that the angle is read once he stands.
        for (int i = 0; i < 30 && hero.state != 0; i++) Emulator.frames(1);
        assertEquals("after walking left he stands facing left", 180, hero.angle);
        hold(-1, 8);
        for (int i = 0; i < 30 && hero.state != 0; i++) Emulator.frames(1);
        // Of 0, 90, 180 and 270, only 90 fails this check.
        assertTrue("after walking up he faces up or a side, never down: " + hero.angle, hero.angle == 270 || hero.angle % 180 == 0);

        assertEquals("the opening cinematic gives the fists", 0, Player.currentWeapon);
        Unit foe = enemy(16);
        // Each of up to 5 tries puts the hero 4 pixels left of the foe, faces him with angle 0 and
        // presses -5. It stops once health drops below maxHealth.
        for (int i = 0; i < 5 && foe.health == foe.maxHealth; i++) {
            hero.setPosition(foe.posX - GameUtil.toFixed(4), foe.posY);
            hero.angle = 0;
            Emulator.frames(3);
            Emulator.press(-5);
            Emulator.frames(5);
        }
        assertTrue("5 next to the enemy hurts it", foe.health < foe.maxHealth);

        // While his health is above 0, the hero takes a hit of 40 each frame. Frames run until the
        // state leaves 8, at most 200.
        for (int i = 0; i < 200 && GameUtil.state == 8; i++) {
            if (hero.health > 0) hero.handleEvent(foe, 0, foe.posX, foe.posY, 40);
            Emulator.frames(1);
        }
        assertEquals("the hero's death ends in game over", 12, GameUtil.state);
        // -6 on the game-over screen retries. Full health and a start x of 60 pixels below confirm
        // the restart.
        Emulator.press(-6);
        Emulator.waitForState(8, 10000);
        Emulator.frames(5);
        assertSame(GameEngine.mainActor, GameEngine.activeTarget);
        assertEquals("retry restarts the level", 100, GameEngine.mainActor.health);
        assertEquals(60, GameUtil.toPixel(GameEngine.mainActor.posX));
    }

    @Test
    public void b_chapterEndsThroughLevel0sDoorAndLevel1sExitIntoTheTally() throws Exception {
        Player hero = GameEngine.mainActor;
        Emulator.closeDialogs();
        Unit foe = enemy(16);
        // A hit of 1000 on the foe. The loop then waits up to 100 frames for state -2.
        foe.handleEvent(hero, 0, hero.posX, hero.posY, 1000);
        for (int i = 0; i < 100 && foe.state != -2; i++) Emulator.frames(1);
        assertEquals("a beaten enemy counts", 1, GameEngine.enemiesBeaten);
        assertEquals("it drops three items", 3, GameEngine.itemsDropped);
        Emulator.frames(20);
        // actorCount is read again on every pass. After a pickup, i-- checks the same index again,
        // where the next actor now sits.
        for (int i = 0; i < (Integer) Emulator.get("actorCount"); i++) {
            GameObject o = ((GameObject[]) Emulator.get("actors"))[i];
            // Only objects of type 27 in state 124 are walked onto. Two frames let the pickup
            // happen.
            if (o != null && o.type == 27 && o.state == 124) {
                hero.setPosition(o.posX, o.posY);
                Emulator.frames(2);
                if (((GameObject[]) Emulator.get("actors"))[i] != o) i--; // picked up, it left the list
            }
        }
        assertEquals("touching the items picks them up", 3, GameEngine.itemsTaken);

        // Placed at pixel (60,160), the hero holds down in bursts of 5 frames, at most 40 bursts,
        // until the state leaves 8.
        hero.setPosition(GameUtil.toFixed(60), GameUtil.toFixed(160));
        for (int i = 0; i < 40 && GameUtil.state == 8; i++) hold(-2, 5);
        Emulator.waitForState(7, 3000);
        assertEquals("level 0's door at the map's bottom leads to level 1", 1, GameEngine.levelIndex);
        // Presses -5 on every 20th frame (i = 19, 39, …) to move past state 7, for at most 400
        // frames.
        for (int i = 0; i < 400 && GameUtil.state == 7; i++) {
            Emulator.frames(1);
            if (i % 20 == 19) Emulator.press(-5);
        }
        Emulator.waitForState(8, 3000);
        assertNotNull("the second hero is there", GameEngine.secondHero);
        assertFalse("level 0's objects stay behind", GameEngine.activeObjects.contains(hero));
        // Index 6 of the record still reads 0 here. After the tally it reads 1.
        assertEquals("no save on the way", 0, GameUtil.loadRecord("/natm_level.sav")[6]);

        Emulator.closeDialogs();
        // Down is held until playMode is 13. Then 12 frames pass before -5 confirms the pop-up.
        for (int i = 0; i < 40 && GameEngine.playMode != 13; i++) hold(-2, 5);
        assertEquals("level 1's exit opens its pop-up", 13, GameEngine.playMode);
        Emulator.frames(12);
        Emulator.press(-5);
        Emulator.waitForState(15, 3000);
        assertEquals("the retry counts as a save used", 1, Emulator.get("saveCount"));
        assertEquals("the tally counts the chapter's enemies", 1, GameEngine.enemiesBeaten);
        assertEquals(1, GameUtil.loadRecord("/natm_level.sav")[6]);
    }

    @Test
    public void c_heroWalksUpTheSlopeOntoTheBlockAndJumpsDownItsEdge() throws Exception {
        // Restarting drops the state that b left, so level 1 is entered from boot.
        Emulator.restart();
        Emulator.waitForState(23, 20000);
        Emulator.press(-5);
        VehiclesTest.playLevel(1);
        Player hero = GameEngine.mainActor;
        OtherEnemiesTest.walkTo(60, 400);
        assertEquals(0, hero.tileLevel);
        TouchObjectsTest.holdUntil(-4, () -> hero.tileLevel == 1, 150); // right, up the slope (19)
        assertEquals("the slope leads up onto the block, one level up", 1, hero.tileLevel);
        assertEquals(0, hero.height);
        TouchObjectsTest.holdUntil(-4, () -> false, 30);
        // He must stay at or left of pixel 170 and still be on tile level 1.
        assertTrue("the wall (level 4) beyond it stops him", GameUtil.toPixel(hero.posX) <= 170 && hero.tileLevel == 1);
        // Up is held 2 frames at a time, at most 20 times, until state 50 or 51. State 52 follows
        // as he lands, then 0.
        for (int i = 0; i < 20 && hero.state != 50 && hero.state != 51; i++) hold(-1, 2); // against its top edge
        assertTrue("pushing against the edge, he jumps down", hero.state == 50 || hero.state == 51);
        TouchObjectsTest.waitUntil(() -> hero.state == 52, 100);
        assertEquals("and lands", 52, hero.state);
        TouchObjectsTest.waitUntil(() -> hero.state == 0, 60);
        assertEquals("on the floor below, height 0", 0, hero.height);
        assertEquals(0, hero.tileLevel);
        assertTrue(GameUtil.toPixel(hero.posY) < 360);
    }

    @Test
    public void d_heroHopsOver16OntoTheFloorBesideItAndStepsOffTheCratesWestEndOntoTheFloor() throws Exception {
        Player hero = GameEngine.mainActor;
        Unit foe = enemy(16);
        // The hop over 16 is tried only after the fight leaves the foe in state 20 or -2.
        OtherEnemiesTest.fight(foe, 30, () -> foe.state == 20 || foe.state == -2);
        OtherEnemiesTest.walkTo(185, 300);
        TouchObjectsTest.holdUntil(-4, () -> hero.state == 51, 150); // right, into 16 (columns 10-11)
        TouchObjectsTest.waitUntil(() -> hero.state == 0, 100);
        int x = GameUtil.toPixel(hero.posX);
        // The landing must be in x 240 to 279 and above y 320, at height 0 on tile level 0.
        assertTrue("the hop over 16 lands on the floor beside it, before the water: " + x + " " + hero.tileLevel,
                x >= 240 && x < 280 && hero.tileLevel == 0 && hero.height == 0 && GameUtil.toPixel(hero.posY) < 320);

        GameObject crate = TouchObjectsTest.object(3, 0);
        OtherEnemiesTest.walkTo(x, 262); // up, right and down round 17, the water and 23
        OtherEnemiesTest.walkTo(380, 262);
        OtherEnemiesTest.walkTo(380, 419);
        // Right is tapped, at most 40 times, until grabbed holds the crate. Left is then held
        // until grabbed is cleared.
        TouchObjectsTest.tapUntil(-4, () -> hero.grabbed == crate, 40);
        assertSame("he hops onto the crate", crate, hero.grabbed);
        TouchObjectsTest.holdUntil(-3, () -> hero.grabbed == null, 60);
        TouchObjectsTest.waitUntil(() -> hero.state == 0, 100);
        // getTileAt takes pixels, so both coordinates are converted first.
        assertTrue("stepping off its west end he lands on the floor: " + GameUtil.toPixel(hero.posX), hero.height == 0
                && hero.tileLevel == 0 && GameEngine.getTileAt(GameUtil.toPixel(hero.posX), GameUtil.toPixel(hero.posY)) == 0);
    }

    @Test
    public void e_theWaterPutsTheHeroBackWhereHeTookOff() throws Exception {
        Player hero = GameEngine.mainActor;
        OtherEnemiesTest.walkTo(380, 419);
        OtherEnemiesTest.walkTo(380, 262);
        OtherEnemiesTest.walkTo(300, 262);
        TouchObjectsTest.holdUntil(-2, () -> hero.state == 50, 100); // down, into the water (18)
        // Position and health are read at state 50, the take-off. States 106 and then 0 follow.
        int x0 = hero.posX, y0 = hero.posY, health = hero.health;
        TouchObjectsTest.waitUntil(() -> hero.state == 106, 100);
        TouchObjectsTest.waitUntil(() -> hero.state == 0, 100);
        assertEquals("the water costs 5 health", health - 5, hero.health);
        // x must match exactly, while y may be off by under 20 pixels, compared in fixed point.
        assertTrue("and puts him back where he took off", hero.posX == x0 && Math.abs(hero.posY - y0) < GameUtil.toFixed(20));
    }
}
