/*
 * Drives a game in the emulator to the boss of level 12 and checks its phases: test a hits it
 * until its counter reaches 3, then test b stuns it with thrown items and beats it. Both tests
 * share one running game and one boss, so the name-ascending order is required, as b starts from
 * the phase 3 state that a leaves. blow is the shared step, comparing the boss's health before and
 * after one press.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The boss (63) before the last level's exit, fought with keys from the level's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
        VehiclesTest.playLevel(12);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    /** One blow: walks up to the boss and presses 5; true when its health dropped. */
    static boolean blow(Unit boss) throws Exception {
        // Health is read before the walk, so a drop at any point during the approach also counts
        // as a hit.
        int health = boss.health;
        OtherEnemiesTest.walkTo(GameUtil.toPixel(boss.posX), GameUtil.toPixel(boss.posY));
        Emulator.press(-5);
        Emulator.frames(4);
        return boss.health < health;
    }

    @Test
    public void a_bossJumpsAwayWhenHitThenShieldsItselfThenChasesTheHero() throws Exception {
        Unit boss = GameEngine.bossActor;
        assertEquals(63, boss.type);
        assertEquals("it waits for the hero", -1, boss.counter);
        OtherEnemiesTest.walkTo(60, 300);
        assertTrue("it starts phase 1 as the hero comes near", OtherEnemiesTest.waitFor(50, () -> boss.counter == 1));
        int x = boss.posX, y = boss.posY;
        // Up to ten blows until one lands; the body is empty because blow does the work.
        for (int i = 0; i < 10 && !blow(boss); i++) {
        }
        assertTrue("the hero's blow hurts it", boss.health < boss.maxHealth);
        assertTrue("then it jumps to another spot", OtherEnemiesTest.waitFor(50, () -> boss.posX != x || boss.posY != y));

        boolean shield = false;
        // Blows go on until the counter reaches 3 or 120 tries pass; shield keeps whether phase 2
        // with a type 61 partner was ever seen, since that state need not last to the end.
        for (int i = 0; i < 120 && boss.counter != 3; i++) {
            blow(boss);
            shield |= boss.counter == 2 && boss.partner != null && boss.partner.type == 61;
        }
        assertTrue("below 70 % it shields itself (phase 2)", shield);
        assertEquals("below 25 % it turns to phase 3", 3, boss.counter);
        assertTrue(boss.health < boss.maxHealth / 4);
        assertTrue("it chases the hero, carrying what it holds", OtherEnemiesTest.waitFor(150,
                () -> boss.state == 1 && boss.partner != null));
    }

    @Test
    public void b_inPhase3OnlyAThrownItemStunsItForTheHerosBlows() throws Exception {
        Player hero = GameEngine.mainActor;
        Unit boss = GameEngine.bossActor;
        // The tally is captured here because the final check compares against it.
        int health = boss.health, beaten = GameEngine.enemiesBeaten;
        for (int i = 0; i < 5; i++) {
            blow(boss);
        }
        assertEquals("blows alone do not hurt it", health, boss.health);

        for (int i = 0; i < 8 && boss.health > 0; i++) {
            OtherEnemiesTest.liftAndThrow(boss, 20); // so near that the blow reaches it while stunned
            // The key is pressed only once the boss is in state 113 and the hero in state 0.
            if (OtherEnemiesTest.waitFor(30, () -> boss.state == 113 && hero.state == 0)) {
                Emulator.press(-5);
                Emulator.frames(4);
            }
        }
        assertTrue("stunned, the hero's blows beat it", boss.health <= 0);
        assertTrue("it dies", OtherEnemiesTest.waitFor(100, () -> boss.state == -2));
        assertTrue("the tally counts it (and any helper beaten on the way)", GameEngine.enemiesBeaten >= beaten + 1);
    }
}
