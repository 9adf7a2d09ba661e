/*
 * Exercises the objects the heroes touch, all in one running game: the tests run in name order, so
 * each starts where the one before left the hero and the static hero reference. a_ enters level 0
 * through PlayOnFootTest.playLevel0, d_ and l_ enter level 1 through playLevel1, and the emulator
 * is stopped once after the last test. Positions are fixed-point, so pixel targets pass through
 * GameUtil.toFixed and heights are read back with toPixel.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0, below the enemies' ground, walked to with the arrows from the level start: the crate the
 * hero hops onto and off, the ladder he climbs, the switch that opens its door. Then level 1, right of
 * its enemies' ground: the board he walks past, lifts and throws, the lift, the hang point; the lever
 * whose gate the camera watches open, the lever the second hero pulls from the waiting spot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchObjectsTest {
    static Player hero;

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    /** The active object of the type whose params[6] is at least min. */
    static GameObject object(int type, int min) {
        // Returns the first match in list order, so min tells apart objects of one type:
        // object(12, 2) skips a door whose params[6] is 0 and finds the switch whose params[6] is
        // 2.
        for (int i = 0; i < GameEngine.activeObjects.size(); i++) {
            GameObject o = (GameObject) GameEngine.activeObjects.elementAt(i);
            if (o.type == type && o.params[6] >= min) return o;
        }
        throw new AssertionError("no active object of type " + type);
    }

    /** Taps the arrow (a frame down, a frame up: one step, no dash) until done, at most n times. */
    static void tapUntil(int raw, BooleanSupplier done, int n) throws Exception {
        // The condition is checked before every tap, so nothing is pressed if it already holds;
        // the helper never fails by itself, and the callers assert afterwards.
        for (int i = 0; i < n && !done.getAsBoolean(); i++) PlayOnFootTest.hold(raw, 1);
    }

    /** Holds the arrow down until done, at most n frames. */
    static void holdUntil(int raw, BooleanSupplier done, int n) throws Exception {
        // keyPressed and keyReleased are protected on Canvas, so they are reached by reflection;
        // the release is sent after the loop whether or not the condition was met.
        Method down = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method up = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(Emulator.canvas(), raw);
        for (int i = 0; i < n && !done.getAsBoolean(); i++) Emulator.frames(1);
        up.invoke(Emulator.canvas(), raw);
    }

    static void waitUntil(BooleanSupplier done, int frames) {
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) Emulator.frames(1);
    }

    @Test
    public void a_heroHopsOntoTheCrateAndJumpsOff() throws Exception {
        PlayOnFootTest.playLevel0();
        Emulator.closeDialogs();
        hero = GameEngine.mainActor;
        GameObject crate = object(3, 0);
        // Holds down to the row at 300 px, waits until he stands idle, then taps single steps to
        // 412 px so that a held key cannot carry him past the crate's row.
        holdUntil(-2, () -> hero.posY >= GameUtil.toFixed(300), 80);
        waitUntil(() -> hero.state == 0, 30);
        tapUntil(-2, () -> hero.posY >= GameUtil.toFixed(412), 30);
        tapUntil(-4, () -> hero.grabbed == crate, 40);
        assertSame("walking into the crate hops onto it", crate, hero.grabbed);
        assertEquals("he stands on its top", 24, GameUtil.toPixel(hero.height));
        holdUntil(-3, () -> hero.grabbed == null, 60);
        // 50 is the take-off and 51 the airborne state, so either one passes, depending on the
        // frame in which the hold stopped.
        assertTrue("stepping off its end jumps down", hero.state == 50 || hero.state == 51);
        waitUntil(() -> hero.state == 0, 60);
        assertEquals(0, hero.height);
    }

    @Test
    public void b_heroClimbsTheLadderToItsTop() throws Exception {
        GameObject ladder = object(18, 0);
        holdUntil(-1, () -> hero.posY <= GameUtil.toFixed(392), 20);
        waitUntil(() -> hero.state == 0, 30);
        // Taps right until state 125, climbing, begins; at that point target holds the ladder.
        tapUntil(-4, () -> hero.state == 125, 40);
        assertSame("walking into the ladder takes it", ladder, hero.target);
        int top = 0;
        Emulator.press(-1); // turns on the ladder (up, right again) keep him climbing (126)
        Emulator.press(-4);
        // top is read before each frame, so it keeps the last height seen while the state is still
        // 125 or 126, not the height after he leaves the ladder.
        for (int i = 0; i < 100 && (hero.state == 125 || hero.state == 126); i++) {
            top = hero.height;
            Emulator.frames(1);
        }
        assertTrue("he climbs to its height, 2 levels", GameUtil.toPixel(top) >= 38);
        assertEquals("and leaves it at the top with a jump", 51, hero.state);
        assertNull(hero.target);
        waitUntil(() -> hero.state == 0, 60);
        assertEquals(0, hero.height);
        tapUntil(-2, () -> hero.posY >= GameUtil.toFixed(375), 10); // back down the step up took
    }

    @Test
    public void c_theSpecialLetsTheSwitchOpenItsDoor() throws Exception {
        // object(12, 2) picks the switch; its target is the object that its params[9] names.
        GameObject plate = object(12, 2), door = plate.target;
        assertEquals("the switch's door is the object its record links", 12, door.type);
        assertEquals(0, plate.state);
        assertTrue("the dashes down the map gave the special pose, which readies the special", Player.specialReady);
        tapUntil(-4, () -> plate.state != 0, 30);
        assertEquals("the hero throws the switch", 124, plate.state);
        assertEquals("and its door opens", 124, door.state);
        assertFalse("using up the special", Player.specialReady);
    }

    /** Level 1 from the level list, its enemy on foot (16) beaten first. */
    static void playLevel1() throws Exception {
        // Only the first caller reloads: d_ loads level 1, and l_ finds it already running.
        if (GameEngine.levelIndex != 1) {
            VehiclesTest.quitToMenu();
            VehiclesTest.playLevel(1);
            Emulator.closeDialogs();
            hero = GameEngine.mainActor;
            Unit foe = PlayOnFootTest.enemy(16);
            OtherEnemiesTest.fight(foe, 30, () -> foe.state == 20 || foe.state == -2);
        }
    }

    @Test
    public void d_heroWalksPastThePlatformsAndTheBoardThenLiftsAndThrowsIt() throws Exception {
        playLevel1();
        GameObject board = object(15, 0);
        // Two legs, first to x 380 at y 160 and then down to y 262, bring him level with the
        // platforms' row.
        OtherEnemiesTest.walkTo(380, 160);
        OtherEnemiesTest.walkTo(380, 262);
        boolean jumped = false;
        // Walks right one frame at a time up to x 570 px and notes any frame spent in jump state
        // 50 or 51.
        for (int i = 0; i < 60 && hero.posX < GameUtil.toFixed(570); i++) {
            PlayOnFootTest.hold(-4, 1);
            jumped |= hero.state == 50 || hero.state == 51;
        }
        assertFalse("walking past the platforms 35, 39 and 57 makes no jump", jumped);
        waitUntil(() -> hero.state == 0, 30);
        Emulator.press(-5);
        assertTrue("5 lifts the board ahead", OtherEnemiesTest.waitFor(30, () -> hero.companion == board && hero.state == 111));
        Emulator.press(-5);
        assertTrue("5 throws it up", OtherEnemiesTest.waitFor(30, () -> board.state == 17 && board.verticalSpeed > 0));
        assertTrue("and it falls to the floor", OtherEnemiesTest.waitFor(60, () -> board.height == 0));
        Emulator.frames(5);
        assertEquals(0, board.height);
    }

    @Test
    public void e_theLiftCarriesTheHeroUpAndDown() throws Exception {
        GameObject lift = object(55, 0);
        OtherEnemiesTest.walkTo(510, 262);
        OtherEnemiesTest.walkTo(510, 380);
        // Waits for the lift to pass state 103 and come back to 0, so the hero steps on while it
        // rests on the ground.
        waitUntil(() -> lift.state == 103, 200);
        waitUntil(() -> lift.state == 0, 100);
        tapUntil(-4, () -> hero.grabbed == lift, 20);
        assertSame("stepping onto the lift on the ground", lift, hero.grabbed);
        waitUntil(() -> lift.state == 102, 150);
        assertEquals("it carries him up to its height, 2 levels", 40, GameUtil.toPixel(hero.height));
        waitUntil(() -> lift.state == 0, 150);
        assertSame("and down", lift, hero.grabbed);
        assertEquals(0, hero.height);
        // Holding right walks him off the lift's side; the height check then confirms that he is
        // back on the floor.
        holdUntil(-4, () -> hero.grabbed == null, 30);
        assertNull("he steps off", hero.grabbed);
        assertEquals(0, hero.height);
    }

    @Test
    public void f_heroHangsSteadyFromTheSwingingHangPoint() throws Exception {
        GameObject hang = object(8, 0);
        // Goes down to y 285 at his current x first, then across to x 540 on that row.
        OtherEnemiesTest.walkTo(GameUtil.toPixel(hero.posX), 285);
        OtherEnemiesTest.walkTo(540, 285);
        tapUntil(-2, () -> hero.state == 145, 10);
        assertSame("walking down into the hang point, he hangs from it", hang, hero.target);
        int angle = hero.angle;
        java.util.Set<Integer> swing = new java.util.HashSet<>();
        // For 25 frames it collects the hang point's params[9] values and checks the hero's angle
        // each frame; more than 10 distinct values show the point moved while he did not.
        for (int i = 0; i < 25; i++) {
            Emulator.frames(1);
            swing.add((int) hang.params[9]);
            assertEquals("he hangs steady", angle, hero.angle);
        }
        assertTrue("it swings", swing.size() > 10);
        Emulator.press(-5);
        assertTrue("5 lets go", OtherEnemiesTest.waitFor(10, () -> hero.state != 145 && hero.target == null));
    }

    @Test
    public void l_theLeverOpensItsGateWhileTheCameraLooksAtIt() throws Exception {
        playLevel1();
        // Keys 50 and 51 are the lever and its gate; the lever's record links the gate by field 7.
        GameObject lever = GameEngine.findActorByKey(50), gate = GameEngine.findActorByKey(51);
        assertEquals("the gate stands closed", 101, gate.state);
        waitUntil(() -> hero.state == 0 && hero.height == 0, 60);
        // Moved only once he stands idle on the floor, then placed at x 60, y 450, the row of the
        // lever and the gate.
        hero.setPosition(GameUtil.toFixed(60), GameUtil.toFixed(450));
        OtherEnemiesTest.walkTo(290, 450);
        // The condition is always false, so right is held for exactly 15 frames.
        holdUntil(-4, () -> false, 15);
        assertTrue("the closed gate stops him", hero.computeBounds()[2] <= gate.computeBounds()[0]);
        OtherEnemiesTest.walkTo(135, 450);
        // At most three taps right turn him to angle 0, facing the lever at x 160 from x 135.
        tapUntil(-4, () -> hero.angle == 0, 3);
        waitUntil(() -> hero.state == 0, 30);
        // The camera x before the pull is the baseline for the pan checks: more than 40 px toward
        // the gate while it opens, and back within 30 px afterwards.
        int viewX = GameEngine.cameraX;
        Emulator.press(-5);
        assertEquals("5 pulls the lever", 161, lever.state);
        assertEquals("and the camera turns to its gate", 25, GameEngine.playMode);
        assertSame(gate, GameEngine.focusedTarget);
        waitUntil(() -> gate.state == 102, 200);
        assertEquals("which opens", 102, gate.state);
        assertTrue("in front of the camera", GameEngine.cameraX > viewX + 40);
        waitUntil(() -> GameEngine.playMode == 0, 200);
        assertEquals("then the camera comes back and play goes on", 0, GameEngine.playMode);
        assertTrue("on the hero", Math.abs(GameEngine.cameraX - viewX) < 30);

        waitUntil(() -> hero.state == 0, 30);
        // A second press with the gate open must leave play mode 0 and both states unchanged.
        Emulator.press(-5);
        assertEquals("with its gate open the lever is not pulled again", 0, GameEngine.playMode);
        assertEquals(161, lever.state);
        assertEquals(102, gate.state);
        holdUntil(-4, () -> hero.posX > gate.bounds[2], 60);
        assertTrue("the open gate lets him pass", hero.posX > gate.bounds[2]);
    }

    @Test
    public void m_theSecondHeroPullsTheLeverInTheWaitingSpotAndHandsBack() throws Exception {
        // Keys 33 and 34 are the lever and the waiting spot among level 1's touchable objects.
        GameObject lever = GameEngine.findActorByKey(33), spot = GameEngine.findActorByKey(34);
        PlayerSprite second = GameEngine.secondHero;
        waitUntil(() -> hero.state == 0, 60);
        Emulator.press('*');
        assertSame(second, GameEngine.activeTarget);
        tapUntil(-3, () -> second.angle == 180, 3);
        // Once he faces left, he is placed at x 575, y 205, between the lever at x 540 and the
        // waiting spot at x 600.
        second.setPosition(GameUtil.toFixed(575), GameUtil.toFixed(205));
        waitUntil(() -> second.state == 0, 30);
        Emulator.press(-5);
        assertEquals("5 in the waiting spot pulls the lever beside it", 162, lever.state);
        assertSame("which hands control back to the first hero", hero, GameEngine.activeTarget);
        assertEquals("and uses up the waiting spot", -2, spot.state);
    }
}
