import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ground vehicle of level 2 (handed over and taken back by its cinematics) and the road level 8; one game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VehiclesTest {
    /** Holds (down) or lets go of a raw key on the game canvas. */
    static void key(boolean down, int raw) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(down ? "keyPressed" : "keyReleased", int.class);
        m.setAccessible(true);
        m.invoke(Emulator.canvas(), raw);
    }

    /** The vehicle's death → game over → retry (left soft key) → the level plays again. */
    static void dieAndRetry(GameObject vehicle) {
        vehicle.handleEvent(null, 0, 0, 0, 1000);
        Emulator.waitForState(12, 15000);
        Emulator.press(-6);
        Emulator.waitForState(8, 10000);
        Emulator.frames(10);
    }

    /** Pause → the menu entry that quits to the main menu → confirm. */
    static void quitToMenu() {
        Emulator.press(-6);
        Emulator.waitForState(14, 5000);
        Emulator.frames(3);
        for (int i = 0; i < 4; i++) Emulator.press(-2);
        Emulator.press(-5);
        Emulator.frames(10);
        Emulator.press(-1);
        Emulator.press(-5);
        Emulator.waitForState(1, 5000);
    }

    /** Walks the hero right until the portal of cinematic 101 comes into view and it hands over the car. */
    static AiVehicle walkToCar() throws Exception {
        AiVehicle car = GameEngine.car;
        for (int i = 0; i < 30 && GameEngine.activeTarget != car; i++) PlayOnFootTest.hold(-4, 5);
        assertSame(car, GameEngine.activeTarget);
        return car;
    }

    /** Main menu → '0'x4 (god mode lists every level) → level select → the level → loading → play. */
    static void playLevel(int level) {
        for (int i = 0; i < 200 && GameUtil.state != 2; i++) {
            Emulator.frames(5);
            if (GameUtil.state == 18) Emulator.press(-5);
        }
        Emulator.frames(5);
        if (!GameEngine.godMode) {
            for (int i = 0; i < 4; i++) Emulator.press('0');
        }
        Emulator.press(-5);
        Emulator.waitForState(16, 5000);
        Emulator.frames(3);
        for (int i = 0; i < level; i++) Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitForState(9, 5000);
        for (int i = 0; i < 400 && GameUtil.state == 9; i++) {
            Emulator.frames(1);
            if (i % 20 == 19) Emulator.press(-5);
        }
        Emulator.waitForState(8, 10000);
        assertEquals(level, GameEngine.levelIndex);
        Emulator.frames(10);
        Emulator.closeDialogs();
    }

    @Test
    public void a_groundVehicleTakesControlAndSteers() throws Exception {
        Emulator.start();
        Emulator.waitForState(23, 20000);
        Emulator.press(-5);
        Emulator.waitForState(18, 20000);
        playLevel(2);
        AiVehicle car = GameEngine.car;
        assertFalse(GameEngine.compactLayout);
        int parkedX = car.posX;
        Emulator.frames(10);
        assertEquals("parked until handed over", parkedX, car.posX);
        walkToCar();
        Player hero = GameEngine.mainActor;
        int x = car.posX;
        key(true, -3);
        Emulator.frames(10);
        assertEquals(180, car.angle);
        assertTrue(car.posX < x);
        // The car stays inside the map (its area keeps it in the view, which stays on the map).
        Emulator.frames(80);
        key(false, -3);
        assertTrue("inside the map's left edge", car.computeBounds()[0] >= 0);
        key(true, -1);
        Emulator.frames(60);
        key(false, -1);
        assertTrue("inside the map's top edge", car.computeBounds()[1] >= 0);
        assertEquals("the hero rides in the car, hidden", 250, hero.state);
        assertTrue((hero.flags & 8) != 0);
        assertEquals(car.posX, hero.posX);
        assertEquals(car.posY, hero.posY);
        key(true, -2);
        Emulator.frames(5);
        key(false, -2);
        assertEquals(90, car.angle);
        // Driving right brings the portal of cinematic 102 into view: it gives the hero back where the car stops.
        // One frame at a time, so the key is up by the frame after the hand-back.
        for (int i = 0; i < 200 && GameEngine.activeTarget == car; i++) PlayOnFootTest.hold(-4, 1);
        assertSame(hero, GameEngine.activeTarget);
        x = car.posX;
        Emulator.frames(10);
        assertEquals("the car stops", x, car.posX);
        int[] box = car.computeBounds(); // a key still held walks him on from there in the frame he is back
        assertTrue("the hero gets off there", hero.posX >= box[0] && hero.posX <= box[2]);
        assertEquals(car.posY, hero.posY);
        assertEquals(0, hero.flags & 8);
        PlayOnFootTest.hold(-3, 5);
        assertTrue("and walks on foot", hero.posX < x);
    }

    @Test
    public void ab_groundVehicleCreepsOffTheBandAndIsMovedOverTile26() throws Exception {
        quitToMenu();
        playLevel(2);
        AiVehicle car = walkToCar();
        assertEquals("the hero walked up to the car and got in", 250, GameEngine.mainActor.state);
        // Left of the off-road band (25: x 200-219, y 200-279), level with it, then right into it.
        for (int i = 0; i < 60 && car.posX > GameUtil.toFixed(160); i++) PlayOnFootTest.hold(-3, 1);
        for (int i = 0; i < 60 && car.posY < GameUtil.toFixed(250); i++) PlayOnFootTest.hold(-2, 1);
        for (int i = 0; i < 30 && !car.offRoad; i++) PlayOnFootTest.hold(-4, 1);
        assertTrue(car.offRoad);
        assertTrue("it creeps up off the band", OtherEnemiesTest.waitFor(150, () -> !car.offRoad && car.state == 0));
        assertTrue(car.posY < GameUtil.toFixed(205));
        int x = car.posX;
        PlayOnFootTest.hold(-3, 5);
        assertTrue("and is steered again", car.posX < x);
        // Into 26 (x 340-359, y 180-199) with Down held: it side-steps down past it, right on, no health lost.
        for (int i = 0; i < 30 && car.posY > GameUtil.toFixed(202); i++) PlayOnFootTest.hold(-1, 1);
        for (int i = 0; i < 30 && car.posY < GameUtil.toFixed(196); i++) PlayOnFootTest.hold(-2, 1);
        int y = car.posY, hp = car.health;
        boolean met = false;
        key(true, -2);
        key(true, -4);
        for (int i = 0; i < 200 && car.posX < GameUtil.toFixed(380); i++) {
            Emulator.frames(1);
            met |= car.state == 101;
        }
        key(false, -4);
        key(false, -2);
        assertTrue(met);
        assertTrue(car.posX >= GameUtil.toFixed(380) && car.posY > y);
        assertEquals(hp, car.health);
        // Into 26 again with Right alone held: it is moved down and right over the tile, 4 health once, and drives on.
        for (int i = 0; i < 60 && car.posX > GameUtil.toFixed(300); i++) PlayOnFootTest.hold(-3, 1);
        for (int i = 0; i < 30 && car.posY > GameUtil.toFixed(194); i++) PlayOnFootTest.hold(-1, 1);
        met = false;
        key(true, -4);
        for (int i = 0; i < 200 && car.posX < GameUtil.toFixed(420); i++) {
            Emulator.frames(1);
            met |= car.state == 101;
        }
        key(false, -4);
        assertTrue(met);
        assertTrue("it comes off the tile and drives on", car.posX >= GameUtil.toFixed(420));
        assertEquals(hp - 4, car.health);
    }

    @Test
    public void b_groundVehicleDiesIntoGameOverAndRetry() throws Exception {
        // Cinematic 101 runs once per level, so the level is started again for a car to drive.
        quitToMenu();
        playLevel(2);
        AiVehicle car = walkToCar();
        assertEquals("the handover gives the car's nitro, weapon 3", 3, Player.currentWeapon);
        Emulator.press(-5);
        assertTrue("5 turns it on, its meter fills", OtherEnemiesTest.waitFor(20, () -> car.boostOn && car.nitroLevel >= 5));
        assertTrue("its trail flies ahead of the car", OtherEnemiesTest.waitFor(10, () -> new java.util.ArrayList<Object>(GameEngine.activeObjects).stream().anyMatch(
                o -> ((GameObject) o).type == 93 && ((GameObject) o).spawnMode == 1 && ((GameObject) o).posX > car.posX + GameUtil.toFixed(20))));
        Emulator.press(-5);
        assertTrue("5 turns it off, the meter drains", OtherEnemiesTest.waitFor(60, () -> !car.boostOn && car.nitroLevel == 0));
        dieAndRetry(car);
        Emulator.closeDialogs();
        assertEquals("the vehicle's death, game over and retry restart it", 100, car.health);
    }

    @Test
    public void c_roadLevelIsDrivenToGameOverAndToItsEnd() throws Exception {
        Emulator.steadyFrames = true; // the riders' shots land as on an idle machine
        quitToMenu();
        playLevel(8);
        assertTrue(GameEngine.compactLayout);
        PlayerVehicle v = GameEngine.roadVehicle;
        assertSame(v, GameEngine.activeTarget);
        int y = v.posY;
        Emulator.frames(10);
        assertTrue("drives up the road", v.posY < y);
        int x = v.posX;
        key(true, -4);
        Emulator.frames(10);
        key(false, -4);
        assertTrue(v.posX > x);
        x = v.posX;
        key(true, -3);
        Emulator.frames(10);
        key(false, -3);
        assertTrue(v.posX < x);
        // Not steered, the vehicle takes the riders' shots until it is lost: game over, then retry.
        // It starts this stretch at 40 health, so four of the riders' eleven or so shots before the road's end do it.
        v.health = 40;
        for (int i = 0; i < 60 && GameUtil.state == 8; i++) Emulator.frames(25);
        assertEquals("the riders' shots end the road", 12, GameUtil.state);
        Emulator.press(-6);
        Emulator.waitForState(8, 10000);
        Emulator.frames(10);
        v = GameEngine.roadVehicle;
        assertEquals("the fall, game over and retry restart the road", 100, v.health);
        // The road's last stretch: its exit pop-up, then 5 leads to the tally.
        v.posY = GameUtil.toFixed(760);
        GameEngine.cameraY = 760 - 250;
        for (int i = 0; i < 100 && GameEngine.playMode != 13; i++) Emulator.frames(1);
        Emulator.frames(12);
        Emulator.press(-5);
        Emulator.waitForState(15, 5000);
        Emulator.stop();
    }
}
