import static org.junit.Assert.*;

import java.util.*;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 8: the sight tapped onto a rider locks on and brings it down; a rider's shot hits the vehicle. Level 10: every
 * rider comes on the road. One game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoadCombatTest {
    @Test
    public void a_riderIsBeatenAndVehicleIsHit() throws Exception {
        Emulator.toMainMenu();
        Emulator.steadyFrames = true; // the riders move and shoot as on an idle machine
        VehiclesTest.playLevel(8);
        PlayerVehicle v = GameEngine.roadVehicle;
        assertEquals(100, v.health);
        Unit locked = null;
        int scoreAtKill = 0;
        // Not steered, the vehicle stays in the lane the riders from the right cross as they shoot.
        for (int i = 0; i < 700 && (scoreAtKill == 0 || v.health == 100); i++) {
            if (PlayerVehicle.towTarget == null && (locked == null || locked.health > 0)) {
                // Tap the sight onto a rider in view that drives along the road (not one turning off), high
                // enough for it (y 80..155); it stays there. The rider moves on while the tap comes (frames later
                // on a slow machine), so the lock may lose it alive: then it is tapped on again.
                for (int k = 0; k < GameEngine.activeObjects.size(); k++) {
                    GameObject o = (GameObject) GameEngine.activeObjects.elementAt(k);
                    if ((locked == null || o == locked) && o.type == 62 && ((Unit) o).health > 0 && (o.flags & 8) == 0 && o.angle == 270 && o.screenY >= 90 && o.screenY <= 170
                            && o.screenX > 10 && o.screenX < 230) {
                        Emulator.tap(o.screenX, Math.min(o.screenY - 10, 155));
                        break;
                    }
                }
            }
            if (locked == null) locked = PlayerVehicle.towTarget;
            Emulator.frames(1);
            if (GameEngine.enemiesBeaten > 0 && scoreAtKill == 0) scoreAtKill = Math.max(1, PlayerVehicle.score);
        }
        assertNotNull("the sight locked on a rider", locked);
        assertTrue("the lock brought it down", locked.health <= 0);
        assertEquals("the beaten rider is removed", -2, locked.state);
        assertTrue("the counter counts it", GameEngine.enemiesBeaten >= 1);
        assertTrue("the vehicle's score image is set", scoreAtKill > 1);
        assertTrue("a rider's shot lowered the vehicle's health", v.health < 100);
    }

    /**
     * Level 10's gunner (53), up the road, fires straight across it (field 10) as the vehicle comes near. A shot flies
     * right at twice the vehicle's pace, so it meets the vehicle in the lane of its x plus twice its lead: steered
     * there (short of the road's right edge, x 280), the vehicle loses the gunner's 15.
     */
    @Test
    public void ab_gunnerFiresInViewAndItsShotHurtsTheVehicle() throws Exception {
        VehiclesTest.quitToMenu();
        VehiclesTest.playLevel(10);
        PlayerVehicle v = GameEngine.roadVehicle;
        Unit gunner = (Unit) GameEngine.findActorByKey(54);
        GameObject[] shot = {null};
        int[] lane = {0};
        assertTrue("it fires in view", OtherEnemiesTest.waitFor(100, () -> {
            for (int k = 0; k < GameEngine.activeObjects.size(); k++) {
                shot[0] = (GameObject) GameEngine.activeObjects.elementAt(k);
                lane[0] = shot[0].posX + 2 * (v.posY - shot[0].posY);
                if (shot[0].type == 93 && lane[0] > v.posX && lane[0] < GameUtil.toFixed(280)) return GameEngine.intersectsView(gunner.computeBounds());
            }
            return false;
        }));
        VehiclesTest.key(true, -4);
        OtherEnemiesTest.waitFor(40, () -> v.posX >= lane[0]);
        VehiclesTest.key(false, -4);
        assertTrue(OtherEnemiesTest.waitFor(40, () -> shot[0].state == -2));
        assertEquals("its shot meets the vehicle and hurts it", 85, v.health);
    }

    @Test
    public void b_everyRiderComesOnTheRoad() throws Exception {
        VehiclesTest.quitToMenu();
        VehiclesTest.playLevel(10);
        PlayerVehicle v = GameEngine.roadVehicle;
        GameObject[] actors = (GameObject[]) Emulator.get("actors");
        Set<Integer> waiting = new TreeSet<>();
        for (int i = 0; i < (Integer) Emulator.get("actorCount"); i++) {
            if (actors[i].type == 62) waiting.add(actors[i].id);
        }
        assertTrue(waiting.size() >= 10);
        // Steered out of the lane the riders from the right cross, the vehicle drives the road to its end.
        VehiclesTest.key(true, -4);
        for (int i = 0; i < 100 && v.posX < GameUtil.toFixed(220); i++) Emulator.frames(1);
        VehiclesTest.key(false, -4);
        for (int i = 0; i < 1500 && GameEngine.playMode != 13; i++) {
            for (int k = 0; k < GameEngine.activeObjects.size(); k++) {
                GameObject o = (GameObject) GameEngine.activeObjects.elementAt(k);
                if (o.type == 62 && (o.flags & 8) == 0 && GameEngine.intersectsView(o.computeBounds())) waiting.remove(o.id);
            }
            Emulator.frames(1);
        }
        assertEquals("the road's end", 13, GameEngine.playMode);
        assertEquals("riders that never came into view", "[]", waiting.toString());
        Emulator.stop();
    }
}
