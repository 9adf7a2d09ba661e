import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 4 from the level list, with keys: the drone (43), the gunner (53), the gun (32) and its
 * crew (60), the guard (69), met in that order walking down the left side and right across the
 * middle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OtherEnemiesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
        VehiclesTest.playLevel(4);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    /** The active unit of the type, or null. */
    static Unit unit(int type) {
        for (int i = 0; i < GameEngine.activeObjects.size(); i++) {
            GameObject o = (GameObject) GameEngine.activeObjects.elementAt(i);
            if (o.type == type && o instanceof Unit) return (Unit) o;
        }
        return null;
    }

    /** The first active object of the type (the oldest shot), or null. */
    static GameObject object(int type) {
        for (int i = 0; i < GameEngine.activeObjects.size(); i++) {
            GameObject o = (GameObject) GameEngine.activeObjects.elementAt(i);
            if (o.type == type) return o;
        }
        return null;
    }

    /**
     * Arrow keys (a step, or a dash when far or stuck) until the hero stands within 10 px of (x, y). Low on
     * the map he steps down (a dash would bring the map's bottom row, and so the exit's pop-up, into view).
     * An item he still carries is thrown first (he carries it at the speed he lifted it with, none from
     * standing), and where he stays stuck a step along the other axis takes him round.
     */
    static void walkTo(int x, int y) throws Exception {
        Player hero = GameEngine.mainActor;
        int lastX = 0, lastY = 0, still = 0;
        for (int i = 0; i < 300; i++) {
            assertTrue("the hero is alive and in play: health " + hero.health + ", state " + GameUtil.state
                    + ", screen " + GameEngine.playMode, hero.health > 0 && GameUtil.state == 8 && GameEngine.playMode == 0);
            int px = GameUtil.toPixel(hero.posX), py = GameUtil.toPixel(hero.posY);
            int dx = x - px, dy = y - py;
            if (Math.abs(dx) <= 10 && Math.abs(dy) <= 10) return;
            still = px == lastX && py == lastY ? still + 1 : 0;
            lastX = px;
            lastY = py;
            if (hero.state == 111) {
                Emulator.press(-5);
                waitFor(30, () -> hero.state == 0);
                continue;
            }
            boolean alongX = Math.abs(dx) > 10 && (Math.abs(dx) >= Math.abs(dy) || Math.abs(dy) <= 10);
            if (still > 3 && still % 2 == 0) alongX = !alongX;
            int key = alongX ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
            boolean dash = Math.max(Math.abs(dx), Math.abs(dy)) > 40 || still > 2;
            PlayOnFootTest.hold(key, dash && (key != -2 || py < 300) ? 2 : 1);
            for (int k = 0; k < 30 && hero.state != 0 && hero.state != 111; k++) Emulator.frames(1);
        }
        fail("the hero did not reach " + x + ", " + y + " from " + GameUtil.toPixel(hero.posX) + ", "
                + GameUtil.toPixel(hero.posY) + " (state " + hero.state + ", angle " + hero.angle + ")");
    }

    /** Walks up to the unit and presses 5, until done says so (at most n blows). */
    static void fight(Unit foe, int n, java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < n && !done.getAsBoolean(); i++) {
            walkTo(GameUtil.toPixel(foe.posX), GameUtil.toPixel(foe.posY));
            Emulator.press(-5);
            Emulator.frames(4);
        }
        assertTrue("the fight with type " + foe.type + " is over", done.getAsBoolean());
    }

    /**
     * Lifts the item (98) lying nearest the foe and, standing with it (the carry keeps his standing
     * speed), waits for the foe to come within px pixels in line, able to be hurt, turns to it and throws.
     */
    static void liftAndThrow(Unit foe, int px) throws Exception {
        Player hero = GameEngine.mainActor;
        GameObject item = null;
        for (int i = 0; i < GameEngine.activeObjects.size(); i++) {
            GameObject o = (GameObject) GameEngine.activeObjects.elementAt(i);
            if (o.type == 98 && o.state == 0 && (item == null || GameObject.distance(o.posX - foe.posX, o.posY - foe.posY)
                    < GameObject.distance(item.posX - foe.posX, item.posY - foe.posY))) item = o;
        }
        GameObject lifted = item;
        // A blow still playing takes the key, and a hit can knock him off the item: he tries again.
        for (int i = 0; i < 5 && hero.companion != lifted; i++) {
            walkTo(GameUtil.toPixel(item.posX), GameUtil.toPixel(item.posY) - 8); // his feet box in the item's
            int ix = item.posX - hero.posX, iy = item.posY - hero.posY; // a tap turns him to face it
            PlayOnFootTest.hold(Math.abs(ix) > Math.abs(iy) ? (ix > 0 ? -4 : -3) : (iy > 0 ? -2 : -1), 1);
            waitFor(30, () -> hero.state == 0);
            Emulator.press(-5);
            waitFor(30, () -> hero.companion == lifted);
        }
        assertTrue("he lifts the item", waitFor(30, () -> hero.companion == lifted && hero.state == 111));
        int near = GameUtil.toFixed(px), line = GameUtil.toFixed(16);
        assertTrue("type " + foe.type + " comes in line", waitFor(300, () -> hero.state == 111 && foe.cooldown < 0
                && (Math.abs(foe.posY - hero.posY) < line && Math.abs(foe.posX - hero.posX) < near
                || Math.abs(foe.posX - hero.posX) < line && Math.abs(foe.posY - hero.posY) < near)));
        int dx = foe.posX - hero.posX, dy = foe.posY - hero.posY;
        int angle = Math.abs(dy) < line ? (dx > 0 ? 0 : 180) : (dy > 0 ? 90 : 270);
        // He turns in the frame that sees the key held and throws in one back in 111 (112 reads no 5).
        for (int i = 0; i < 5 && hero.angle != angle; i++) {
            PlayOnFootTest.hold(angle == 0 ? -4 : angle == 180 ? -3 : angle == 90 ? -2 : -1, 2);
        }
        for (int i = 0; i < 5 && hero.companion == lifted; i++) {
            if (waitFor(30, () -> hero.state == 111)) Emulator.press(-5);
            waitFor(30, () -> hero.companion != lifted);
        }
    }

    /** Waits up to n frames for the condition. */
    static boolean waitFor(int n, java.util.function.BooleanSupplier c) {
        for (int i = 0; i < n && !c.getAsBoolean(); i++) Emulator.frames(1);
        return c.getAsBoolean();
    }

    @Test
    public void a_droneBeamsTheHeroAndFallsToHisBlows() throws Exception {
        Player hero = GameEngine.mainActor;
        Unit drone = unit(43);
        walkTo(60, 300);
        assertTrue("it flies over the hero and its beam hurts him",
                waitFor(200, () -> hero.health < 100 && drone.state >= 101));
        // It comes over the hero by itself: he stands and hits while its beam reaches down.
        for (int i = 0; i < 60 && drone.state != 107 && drone.state != 20 && drone.state != -2; i++) {
            Emulator.press(-5);
            Emulator.frames(4);
        }
        assertTrue("his blows bring it down", drone.state == 107 || drone.state == 20 || drone.state == -2);
        assertTrue("it falls and dies", waitFor(200, () -> drone.state == -2));
        assertEquals("the tally counts it", 1, GameEngine.enemiesBeaten);
    }

    @Test
    public void ab_gunnerAndGuardRestWhileTheirPortalIsOutOfViewAndComeBackWithIt() throws Exception {
        walkTo(60, 390);
        walkTo(380, 390);
        Unit gunner = unit(53), guard = unit(69);
        assertNotNull("the right half's portal activates them", gunner);
        assertNotNull(guard);
        walkTo(60, 390); // the view goes to x 0, the portal leaves it
        assertFalse("they rest, hidden", GameEngine.activeObjects.contains(gunner) || GameEngine.activeObjects.contains(guard));
        walkTo(380, 390);
        assertTrue("back in view the portal takes them up again", waitFor(5, () -> GameEngine.activeObjects.contains(gunner)
                && GameEngine.activeObjects.contains(guard) && ((gunner.flags | guard.flags) & 8) == 0));
        assertTrue("the gunner is drawn", waitFor(5, () -> GameEngine.visibleEntities.contains(gunner)));
    }

    @Test
    public void b_gunnerHitsTheHeroBesideItAndDies() throws Exception {
        Player hero = GameEngine.mainActor;
        walkTo(60, 390);
        walkTo(380, 390);
        Unit gunner = unit(53);
        assertNotNull("the right half's portal activates it", gunner);
        walkTo(400, 382); // his feet inside its box
        int health = hero.health;
        assertTrue("it fires and its blow hurts the hero beside it", waitFor(200, () -> hero.health < health));
        fight(gunner, 10, () -> gunner.state == 20 || gunner.state == -2);
        assertTrue(waitFor(100, () -> gunner.state == -2));
        assertEquals(2, GameEngine.enemiesBeaten);
    }

    @Test
    public void c_gunFallsSilentWhenItsCrewIsKnockedOut() throws Exception {
        Unit gun = unit(32), crew = unit(60);
        assertSame("the gun links its crew (field 13)", crew, gun.partner);
        walkTo(530, 310);
        assertTrue("the gun fires and calls its crew", waitFor(200, () -> gun.state == 4));
        fight(crew, 10, () -> crew.state == 215 || crew.state == -2);
        assertEquals("the gun is silent for good", 11, gun.state);
        assertTrue(waitFor(100, () -> crew.state == -2));
        assertEquals("the crew counts, the gun (flag 32) is no enemy", 3, GameEngine.enemiesBeaten);
        Emulator.frames(80);
        assertEquals(11, gun.state);
    }

    @Test
    public void ca_unitBeatenWithAComboDropsItsItemsOnceAndCountsOnce() throws Exception {
        Unit foe = (Unit) GameEngine.findActorByKey(5); // 16, resting while its portal is out of view
        int items = GameEngine.itemsDropped, beaten = GameEngine.enemiesBeaten;
        fight(foe, 10, () -> foe.state == 20 || foe.state == -2);
        assertTrue(waitFor(100, () -> foe.state == -2));
        assertEquals("the blow's later frames leave it be: its 3 items", items + 3, GameEngine.itemsDropped);
        assertEquals("counted once", beaten + 1, GameEngine.enemiesBeaten);
    }

    @Test
    public void d_guardSeesTheHeroInFrontChasesAndHitsHim() throws Exception {
        Player hero = GameEngine.mainActor;
        Unit guard = unit(69);
        walkTo(480, 230);
        Emulator.press('1'); // god mode's refill: the fights before can leave him too weak for its blows
        Emulator.frames(150); // past the dash combo's 5 s, whose power dash makes guards look away
        for (int i = 0; i < 3 && GameUtil.toPixel(hero.posY) > 170; i++) {
            PlayOnFootTest.hold(-1, 2); // dashes straight up into its view
            waitFor(30, () -> hero.state == 0);
        }
        int health = hero.health;
        assertTrue("it sees him in front, raises the alarm (103) and chases him (1)",
                waitFor(100, () -> guard.state == 103 || guard.state == 1 || guard.state == 4));
        assertTrue("it hits the hero", waitFor(200, () -> hero.health < health));
        // Out of its area (below y 174) it gives up, but within 50 px of him it lunges on, blow after blow: he
        // dashes away from it, down and then left, until it does.
        for (int i = 0; i < 12 && !waitFor(2, () -> guard.state == 2 || guard.state == 102); i++) {
            PlayOnFootTest.hold(GameUtil.toPixel(hero.posY) < 280 ? -2 : -3, 2);
            waitFor(30, () -> hero.state == 0);
        }
        assertTrue("out of its area it gives up and walks its patrol (2), to its end (102)",
                waitFor(50, () -> guard.state == 2 || guard.state == 102));
    }

    @Test
    public void e_guardFallsToThrownItems() throws Exception {
        VehiclesTest.quitToMenu();
        VehiclesTest.playLevel(4);
        walkTo(60, 40);
        walkTo(300, 40);
        Unit guard = unit(69);
        int beaten = GameEngine.enemiesBeaten;
        // Along the row of items left of it, behind its view: a hit wakes it, it comes at him along the row.
        for (int i = 0; i < 3 && guard.health > 0; i++) {
            liftAndThrow(guard, 60);
            waitFor(30, () -> guard.cooldown > 0);
        }
        assertTrue("two thrown items beat it", guard.health <= 0);
        assertTrue("it dies", waitFor(100, () -> guard.state == -2));
        assertEquals("the tally counts it", beaten + 1, GameEngine.enemiesBeaten);
    }

    /** '0' once for each weapon in turn, each seen taken, then a tap right (to face the gunner) and 5. */
    static void changeWeaponsAndFire(int... weapons) throws Exception {
        for (int w : weapons) {
            Emulator.press('0');
            assertTrue("'0' changes to weapon " + w, waitFor(10, () -> Player.currentWeapon == w));
        }
        PlayOnFootTest.hold(-4, 1);
        Emulator.press(-5);
    }

    @Test
    public void f_weaponsHitFromAfar() throws Exception {
        VehiclesTest.quitToMenu();
        VehiclesTest.playLevel(4); // its opening cinematic gives weapons 1 and 2, then the fists
        Player hero = GameEngine.mainActor;
        walkTo(300, 160);
        walkTo(300, 390); // 100 px left of the gunner
        Unit gunner = unit(53);
        changeWeaponsAndFire(1, 2);
        assertTrue("weapon 2 aims", waitFor(10, () -> hero.state == 147));
        assertTrue("and fires", waitFor(30, () -> Player.projectile != null && Player.projectile.state == 101));
        assertTrue("its shot hurts the gunner", waitFor(60, () -> gunner.health < 100));
        int health = gunner.health;
        changeWeaponsAndFire(0, 1);
        assertTrue("weapon 1 fires its volley", waitFor(10, () -> hero.state == 144));
        assertTrue("a shot hurts the gunner", waitFor(60, () -> gunner.health < health));
        assertTrue("from afar", gunner.posX - hero.posX > GameUtil.toFixed(60));
    }

    /** Level 10's first road flyer (62, field 11 = 4) flies its path (field 10: row 0 of pack "/8" entry 3). */
    @Test
    public void g_roadFlyerFliesItsPathAheadOfTheVehicle() throws Exception {
        VehiclesTest.quitToMenu();
        VehiclesTest.playLevel(10);
        Unit flyer = (Unit) GameEngine.findActorByKey(50);
        assertTrue("it takes off as the vehicle comes near", waitFor(300, () -> flyer.state == 108));
        assertTrue("it stops at the path's first point (100, 90)", waitFor(100, () -> flyer.state == 109
                && flyer.posX == GameUtil.toFixed(100) && flyer.height == GameUtil.toFixed(90)));
        assertTrue("ahead of the vehicle", flyer.posY < GameEngine.roadVehicle.posY);
        assertTrue("it flies on through its points and off the road", waitFor(400, () -> flyer.state == -2));
    }

    /** Level 5's timed gun (32, field 10 = 3) fires down (222): its shell (88) lands 78 px below its muzzle. */
    @Test
    public void h_gunsShellLandsByTheHeroAndHurtsHim() throws Exception {
        VehiclesTest.quitToMenu();
        VehiclesTest.playLevel(5);
        Player hero = GameEngine.mainActor;
        walkTo(600, 190);
        walkTo(600, 418);
        assertTrue(waitFor(50, () -> hero.cooldown < 0 && object(88) == null));
        GameObject[] shell = {null};
        assertTrue("the gun fires a shell", waitFor(150, () -> (shell[0] = object(88)) != null));
        int health = hero.health;
        assertTrue("it flies up", shell[0].verticalSpeed > 0 && shell[0].height > 0);
        assertTrue("it comes down by him", waitFor(30, () -> shell[0].state == -2));
        assertEquals("and hurts him", health - 10, hero.health);
    }

    /** Level 7's 16 (field 10 = 5) shoots at the hero in its area (217); its shot (81) hurts him. */
    @Test
    public void i_shotOf16HurtsTheHero() throws Exception {
        VehiclesTest.quitToMenu();
        VehiclesTest.playLevel(7);
        Player hero = GameEngine.mainActor;
        Unit shooter = unit(16);
        walkTo(320, 330); // in its area, out of the drone's
        assertTrue(waitFor(50, () -> hero.cooldown < 0));
        int health = hero.health;
        assertTrue("its shot hurts him", waitFor(200, () -> hero.health < health));
        assertFalse("from beyond its blow's reach", shooter.withinRange(hero.posX, hero.posY, GameUtil.toFixed(30)));
    }
}
