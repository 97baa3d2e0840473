/*
 * Drives one shared table frame by frame to check ball physics and the computer's choice of
 * pocket. Each test writes ball positions and speeds into the arrays that the table's fields
 * yield, runs a few frames, then reads the same arrays back. The table is built once for the whole
 * class, so the per-test reset has to clear whatever earlier tests left behind.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table's rules that the practice and versus games rest on: collisions, cushions, pockets and
 * the computer's choice of pocket. Positions are in table units (1024 per pixel, origin at the
 * centre) on a table attached to a canvas that is never shown.
 */
public class TableRulesTest {
    /**
     * One table serves every test in the class, and the per-test reset keeps results from
     * depending on test order.
     */
    static HitBallScreen table;
    long[][] position;
    long[][] velocity;
    int[] active;

    @BeforeClass
    public static void start() {
        Phone.start();
        table = new HitBallScreen();
        table.attach(new GameCanvas(Phone.app));
    }

    /**
     * Clears the table but for ball 9, parked where nothing meets it, and sets a shot running.
     */
    @Before
    public void clearTable() {
        position = (long[][]) Phone.read(table, "ballPos");
        velocity = (long[][]) Phone.read(table, "ballVelocity");
        active = (int[]) Phone.read(table, "ballActive");
        // Speed is zeroed along with the active flag, so a ball left moving by an earlier test
        // cannot drift in when it is switched back on.
        for (int ball = 0; ball < active.length; ball++) {
            active[ball] = 0;
            velocity[ball][0] = velocity[ball][1] = 0;
        }
        place(9, -40000, 60000, 0, 0);
        Phone.write(table, "firstFrame", false);
        Phone.write(table, "shotDone", true);
    }

    /**
     * Switches a ball on at a point with a speed, both in table units, the speed per frame.
     */
    void place(int ball, long x, long y, long speedX, long speedY) {
        active[ball] = 1;
        position[ball][0] = x;
        position[ball][1] = y;
        velocity[ball][0] = speedX;
        velocity[ball][1] = speedY;
    }

    /**
     * Each frame is a physics update followed by a move.
     */
    void frames(int count) {
        for (int i = 0; i < count; i++) {
            table.updatePhysics();
            table.moveBalls();
        }
    }

    @Test
    public void headOnCollisionPassesTheSpeedOn() {
        // The cue ball closes the 20000-unit gap at 4096 a frame, so it meets ball 1 within the
        // five frames.
        place(0, 0, -40000, 0, 4096);
        place(1, 0, -20000, 0, 0);
        frames(5);
        assertEquals("the cue ball stops", 0, velocity[0][1]);
        assertTrue("the struck ball runs on: " + velocity[1][1], velocity[1][1] > 3700);
        assertEquals(0, velocity[1][0]);
        // 10240 units is 10 px.
        assertTrue(position[1][1] - position[0][1] >= 10240);
    }

    @Test
    public void ballBouncesOffACushionWithFourFifthsOfItsSpeed() {
        place(0, 56000, 30000, 4096, 0);
        frames(3);
        assertTrue("it comes back: " + velocity[0][0], velocity[0][0] < 0);
        // 4096 × 817 / 1024 is 3268, since 817/1024 is about 0.8, and 200 units of slack are
        // allowed either way.
        assertEquals(4096 * 817 / 1024, -velocity[0][0], 200);
        // 60928 is 59.5 px. The ball starts 4928 short of it, more than one frame's 4096, so it
        // reaches that line on the second frame.
        assertTrue(position[0][0] <= 60928 + 10);
    }

    @Test
    public void ballsDropIntoACornerAndASidePocket() {
        place(2, 60000, 88000, 2048, 2048);
        place(3, 66000, 0, 3000, 0);
        frames(3);
        assertEquals(0, active[2]);
        assertEquals(0, active[3]);
        // Ball 2 is recorded first and ball 3 second.
        int[] shown = (int[]) Phone.read(table, "playerPocketed");
        assertEquals(2, shown[0]);
        assertEquals(3, shown[1]);
    }

    @Test
    public void computerAimsItsTargetAtThePocketBehindIt() {
        place(0, 0, 0, 0, 0);
        place(1, 30000, 30000, 0, 0);
        Phone.write(table, "targetIndex", 1);
        table.choosePocket();
        // aimIndex counts pockets from 1, hence the minus one.
        int[] pocket = GameData.pockets[Shooter.intField(table, "aimIndex") - 1];
        assertArrayEquals("the bottom right corner", new int[] {156672, 201728}, pocket);
        table.aimAtPocket();
        assertTrue("the cue ball heads for the target", velocity[0][0] > 0 && velocity[0][1] > 0);
        // 6144 is 6 px at 1024 units a pixel, and the speed is the length of the velocity vector,
        // within 30.
        assertEquals("6 px a frame", 6144, Math.sqrt(velocity[0][0] * velocity[0][0] + velocity[0][1] * velocity[0][1]), 30);
        long stick = (Long) Phone.read(table, "targetAngle");
        assertTrue("the stick points back at 180..225°: " + stick, stick > 180 && stick < 225);

        // From the target (7335, 30000) to the cue ball is (5209, 29544), about 80°. Straight on
        // past the target is 260°, which is 20° from the corner at 240° and 60° from the side
        // pocket at 200°.
        place(0, 12544, 59544, 0, 0);
        place(1, 7335, 30000, 0, 0);
        table.choosePocket();
        assertArrayEquals("the cue ball lies at 80° from the target: the top left corner at 240°, not the side pocket at 200°",
                new int[] {24576, 11264}, GameData.pockets[Shooter.intField(table, "aimIndex") - 1]);
    }
}
