import static org.junit.Assert.*;

import org.junit.Test;

/** Level 8: the sight tapped onto a rider locks on and brings it down; a rider's shot hits the vehicle. */
public class RoadCombatTest {
    @Test
    public void riderIsBeatenAndVehicleIsHit() throws Exception {
        Emulator.toMainMenu();
        VehiclesTest.playLevel(8);
        PlayerVehicle v = GameEngine.camera;
        assertEquals(100, v.health);
        Unit locked = null;
        int scoreAtKill = 0;
        int held = 0;
        for (int i = 0; i < 700 && (GameEngine.hudX == 0 || v.health == 100); i++) {
            if (locked == null) {
                // Tap the sight onto a rider in view, high enough for it (y 80..155); it stays there.
                for (int k = 0; k < GameEngine.projectiles.size(); k++) {
                    GameObject o = (GameObject) GameEngine.projectiles.elementAt(k);
                    if (o.type == 62 && ((Unit) o).health > 0 && (o.flags & 8) == 0 && o.screenY >= 90 && o.screenY <= 170
                            && o.screenX > 10 && o.screenX < 230) {
                        Emulator.tap(o.screenX, Math.min(o.screenY - 10, 155));
                        break;
                    }
                }
            }
            if (locked == null) locked = PlayerVehicle.towTarget;
            if (GameEngine.hudX > 0 && scoreAtKill == 0) scoreAtKill = Math.max(1, PlayerVehicle.score);
            // Steer into the next rider shot that flies at the vehicle's height (its 24-pixel frame).
            int key = 0;
            GameObject next = null;
            for (int k = 0; k < GameEngine.projectiles.size() && v.health == 100; k++) {
                GameObject o = (GameObject) GameEngine.projectiles.elementAt(k);
                if (o.type == 94 && o.spawnMode == 0 && o.state != -2 && o.posY <= v.posY && (next == null || o.posY > next.posY)
                        && o.height >= v.height && o.height <= v.height + GameUtil.toFixed(24)) {
                    next = o;
                }
            }
            if (next != null) key = next.posX < v.posX - 1024 ? -3 : next.posX > v.posX + 1024 ? -4 : 0;
            if (key != held) {
                if (held != 0) VehiclesTest.key(false, held);
                if (key != 0) VehiclesTest.key(true, key);
                held = key;
            }
            Emulator.frames(1);
        }
        if (held != 0) VehiclesTest.key(false, held);
        assertNotNull("the sight locked on a rider", locked);
        assertTrue("the lock brought it down", locked.health <= 0);
        assertEquals("the beaten rider is removed", -2, locked.state);
        assertTrue("the counter counts it", GameEngine.hudX >= 1);
        assertTrue("the vehicle's score image is set", scoreAtKill > 1);
        assertTrue("a rider's shot lowered the vehicle's health", v.health < 100);
        Emulator.stop();
    }
}
