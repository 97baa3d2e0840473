/*
 * Checks GameData's fixed-point helpers with worked values. It covers table sine with
 * interpolation and wrapping, and the bisecting atan2 in each quadrant. square, sqrt, multiply,
 * divide and the vector ops are traced on a 3-4-5 case, followed by the insertion sort and the
 * pocket layout around the table centre.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * GameData's fixed-point math (1024 per unit, angles in degrees << 10, y down) and its pockets.
 */
public class GameDataTest {
    /**
     * One degree in the angle unit.
     */
    static final int DEGREE = 1024;

    @Test
    public void sinAndCosFollowTheScreenAxesAtAnyAngle() {
        assertEquals(0, GameData.sin(0));
        assertEquals(1024, GameData.cos(0));
        // With y growing downward, 90° points down the screen.
        assertEquals("90° is straight down", 1024, GameData.sin(90 * DEGREE));
        assertEquals(0, GameData.cos(90 * DEGREE));
        assertEquals(-1024, GameData.cos(180 * DEGREE));
        assertEquals("270° is straight up", -1024, GameData.sin(270 * DEGREE));
        assertEquals(-1024, GameData.sin(-90 * DEGREE));
        assertEquals(GameData.sin(30 * DEGREE), GameData.sin(390 * DEGREE));
        assertEquals(724, GameData.sin(45 * DEGREE), 1);
        // 512 is half a degree, so 45.5° should land midway between the two table entries.
        assertEquals("between whole degrees", GameData.sin(45 * DEGREE + 512), (GameData.sin(45 * DEGREE) + GameData.sin(46 * DEGREE)) / 2, 1);
        // -92160 wraps to 368640 - 92160 = 276480, which is 270°.
        assertEquals(276480, GameData.normalizeAngle(-90 * DEGREE));
        assertEquals(0, GameData.normalizeAngle(360 * DEGREE));
    }

    @Test
    public void atan2FindsTheAngleInEachQuadrant() {
        // On the axes the bisection ends exactly: with y at 0, low is never raised and stays 0;
        // with x at 0, low climbs to 92160, where cos is 0.
        assertEquals(0, GameData.atan2(5000, 0));
        assertEquals(90 * DEGREE, GameData.atan2(0, 5000));
        assertEquals(180 * DEGREE, GameData.atan2(-5000, 0));
        assertEquals(270 * DEGREE, GameData.atan2(0, -5000));
        // 256 allows a quarter of a degree.
        assertEquals(45 * DEGREE, GameData.atan2(3000, 3000), 256);
        assertEquals(135 * DEGREE, GameData.atan2(-3000, 3000), 256);
        assertEquals(225 * DEGREE, GameData.atan2(-3000, -3000), 256);
        assertEquals(315 * DEGREE, GameData.atan2(3000, -3000), 256);
        // A 3-4-5 direction: cos should be -0.6 × 1024 ≈ -614 and sin 0.8 × 1024 ≈ 819.
        int angle = GameData.atan2(-3000, 4000);
        assertEquals("cos follows x", -614, GameData.cos(angle), 2);
        assertEquals("sin follows y", 819, GameData.sin(angle), 2);
    }

    @Test
    public void fixedPointArithmeticAgrees() {
        // 3 and 4 units square to 9216 and 16384; their sum 25600 is 25 units, whose root is 5120.
        assertEquals(5120, GameData.sqrt(GameData.square(3072) + GameData.square(4096)), 1);
        assertEquals(5120, GameData.distance(1000, 2000, 1000 - 3072, 2000 + 4096), 1);
        assertEquals(0, GameData.sqrt(0));
        assertEquals(3072, GameData.multiply(2048, 1536));
        assertEquals(1536, GameData.divide(3072, 2048));
        long[] normal = {-3000, 4000};
        // dot gives 25000000 >> 10 = 24414, whose root is about 4999, and dividing by it gives
        // -3072000 / 4999 = -614 and 819.
        GameData.vecScalarOp(normal, normal, 4, GameData.sqrt(GameData.dot(normal, normal)));
        assertEquals("a unit normal times 1024", -614, normal[0], 2);
        assertEquals(819, normal[1], 2);
        long[] velocity = {0, 2048};
        long along = GameData.dot(velocity, normal);
        // 2048 × 819 >> 10 = 1638, the part of the velocity along the normal.
        assertEquals(1638, along, 4);
        long[] part = new long[2];
        GameData.vecScalarOp(part, normal, 3, along);
        GameData.vecOp(part, velocity, 2, part);
        assertEquals("what is left is square to the normal", 0, GameData.dot(part, normal), 4);
        // dest is the same array as the first operand here, so op 1 must work in place.
        GameData.vecOp(part, part, 1, velocity);
        assertEquals(2 * velocity[1] - 1638 * 819 / 1024, part[1], 4);
        long[] costs = {5, -2, 9, 0, 9, 3};
        GameData.sort(costs);
        assertArrayEquals(new long[] {-2, 0, 3, 5, 9, 9}, costs);
    }

    @Test
    public void pocketsSitAtTheTablesCornersAndSides() {
        int corners = 0;
        int sides = 0;
        for (int[] pocket : GameData.pockets) {
            int x = Math.abs(pocket[0] - 90624);
            int y = Math.abs(pocket[1] - 106496);
            corners += x == 66048 && y == 95232 ? 1 : 0;
            sides += x == 75606 && y == 0 ? 1 : 0;
        }
        assertEquals(4, corners);
        assertEquals(2, sides);
        // Pockets 0 and 1 share a row but sit on opposite sides.
        assertNotEquals(GameData.pockets[0][0], GameData.pockets[1][0]);
    }
}
