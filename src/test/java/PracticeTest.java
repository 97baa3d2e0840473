/*
 * Plays practice games on the running MIDlet with the phone's keys, with Shooter planning each
 * shot on a copy of the table. The tests run in name order and share the table and the static
 * sound switch. Each enters practice from menu entry 0 and returns to the menu. Sound switched off
 * in the first test stays off afterwards, and TestMixer's count of starts shows whether the hit
 * sound played.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The sound switch, the practice game, the pause menu and the host's pause.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeTest {
    static HitBallScreen table;
    static Shooter shooter;

    @BeforeClass
    public static void start() {
        Phone.start();
        table = Phone.canvas.hitBallScreen;
        shooter = new Shooter();
    }

    /**
     * Two selects from menu entry 0 pass through gameState 2 to the table.
     */
    static void enterPractice() {
        assertSame(Phone.canvas.menu, Phone.canvas.scene);
        Phone.press(Phone.SELECT);
        assertEquals(2, Phone.canvas.menu.gameState);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the table", () -> Phone.canvas.scene == table, 10000);
    }

    /**
     * Also ends when the scene leaves the table, which happens when the game ends after ball 9
     * drops.
     */
    static void waitForStop() {
        Phone.waitFor("the balls to stop", () -> Phone.canvas.scene != table || !(Boolean) Phone.read(table, "shotDone"), 30000);
    }

    static void backToMenu() {
        // Right soft opens the pause menu, and two downs from its first entry reach the third,
        // which leads back.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitFor("the menu", () -> Phone.canvas.scene == Phone.canvas.menu, 10000);
    }

    static int aimAngle() {
        return Shooter.intField(table, "aimAngle");
    }

    @Test
    public void test1SoundSwitchesInBothMenusAndGatesTheHitSound() {
        BilliardsScreen menu = Phone.canvas.menu;
        assertFalse(GameData.soundOn);
        // While sound is off, the sound entry sits at index 2; selecting it turns sound on and
        // moves the entry to index 1 with soundIndex 0.
        Phone.press(Phone.RIGHT);
        assertEquals(2, menu.menuIndex);
        Phone.press(Phone.SELECT);
        assertTrue(GameData.soundOn);
        assertEquals(1, menu.menuIndex);
        assertEquals(0, GameData.soundIndex);
        Phone.press(Phone.LEFT);
        enterPractice();

        int starts = TestMixer.starts;
        // A full-power break at 270° with the hit point at its centre must start the hit sound
        // exactly once.
        shooter.shoot(new int[] {270, 0, 0});
        waitForStop();
        assertEquals("one hit sound at the break's first contact", starts + 1, TestMixer.starts);

        // Entry 1 of the pause menu switches sound off, and its label follows soundIndex; up and
        // select on entry 0 then close the menu.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.SELECT);
        assertFalse(GameData.soundOn);
        assertEquals("音效[关]", GameCanvas.menuItems[1][GameData.soundIndex]);
        Phone.press(Phone.UP, Phone.SELECT);
        assertFalse((Boolean) Phone.read(table, "pauseMenu"));
        // The goal scores 0 when soundPending is false on the copy after the shot, and 1
        // otherwise.
        shooter.shoot(shooter.plan(after -> (Boolean) Phone.read(after, "soundPending") ? 1 : 0));
        waitForStop();
        assertEquals("no sound while it is off", starts + 1, TestMixer.starts);
        backToMenu();
        // With sound off again, right from entry 0 lands on 2, so the main menu follows the switch
        // made in the pause menu.
        assertEquals(0, menu.menuIndex);
        Phone.press(Phone.RIGHT);
        assertEquals("the menu shows the pause menu's setting", 2, menu.menuIndex);
        Phone.press(Phone.LEFT);
    }

    @Test
    public void test2PracticeGamePlaysUntilBallNineDrops() {
        enterPractice();
        int aim = aimAngle();
        long[][] dots = (long[][]) Phone.read(table, "aimDots");
        long dotX = dots[0][0];
        Phone.down(Phone.RIGHT);
        Phone.pause(300);
        Phone.up(Phone.RIGHT);
        // Adding 360 before the modulo keeps the turn positive when the angle wraps past 0; the
        // dots array is the same object, refilled.
        int turned = (aimAngle() - aim + 360) % 360;
        assertTrue("held right turns the stick by 2° steps", turned > 0 && turned % 2 == 0);
        assertNotEquals("the aim dots follow", dotX, dots[0][0]);
        Phone.press(Phone.UP);
        assertEquals((aim + turned - 1) % 360, aimAngle());

        // Select moves to choosing the hit point in gameState 1, and holding select starts the
        // power bar in gameState 2.
        Phone.press(Phone.SELECT);
        assertEquals(1, HitBallScreen.gameState);
        int cueX = Shooter.intField(table, "cueX");
        Phone.press(Phone.RIGHT);
        assertEquals("the hit point moves", cueX + 1, Shooter.intField(table, "cueX"));
        Phone.press(Phone.LEFT);
        Phone.down(Phone.SELECT);
        assertEquals(2, HitBallScreen.gameState);
        Phone.waitFor("the power bar to fire", () -> (Boolean) Phone.read(table, "shotDone"), 3000);
        Phone.up(Phone.SELECT);
        long[] velocity = ((long[][]) Phone.read(table, "ballVelocity"))[0];
        double stick = Math.toRadians(aimAngle());
        // The cue ball's velocity must point against the stick's direction, taken with cos and sin
        // in screen axes, so their dot product is negative.
        assertTrue("the cue ball leaves opposite the stick", velocity[0] * Math.cos(stick) + velocity[1] * Math.sin(stick) < 0);
        waitForStop();

        for (int shot = 0; shot < 12 && Phone.canvas.scene == table; shot++) {
            // Ball 9 dropping on the copy scores 0; otherwise the score is 1 plus its distance to
            // a pocket, so the plan moves ball 9 closer. After each shot, each ball 1 to 8 with
            // ballActive 0 must appear in playerPocketed, and no other ball may.
            shooter.shoot(shooter.plan(after -> ((int[]) Phone.read(after, "ballActive"))[9] == 0 ? 0 : 1 + Shooter.toPocket(after, 9)));
            waitForStop();
            int[] active = (int[]) Phone.read(table, "ballActive");
            int[] shown = (int[]) Phone.read(table, "playerPocketed");
            for (int ball = 1; ball < 9; ball++) {
                boolean listed = false;
                for (int entry : shown) {
                    listed |= entry == ball;
                }
                assertEquals("pocketed ball " + ball + " is shown", active[ball] == 0, listed);
            }
        }
        Phone.waitFor("the menu after ball 9", () -> Phone.canvas.scene == Phone.canvas.menu, 10000);
        assertEquals(0, Phone.canvas.menu.gameState);
    }

    @Test
    public void test3PauseMenuStopsTheGameAndLeadsBack() {
        enterPractice();
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue((Boolean) Phone.read(table, "pauseMenu"));
        int aim = aimAngle();
        Phone.down(Phone.RIGHT);
        Phone.pause(200);
        Phone.up(Phone.RIGHT);
        assertEquals("nothing moves while paused", aim, aimAngle());
        // The pause menu's byte index wraps: up from 0 gives 2, and down from 2 gives 0.
        Phone.press(Phone.UP);
        assertEquals((byte) 2, Phone.read(table, "menuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals((byte) 0, Phone.read(table, "menuIndex"));
        Phone.press(Phone.SELECT);
        assertFalse("continue closes it", (Boolean) Phone.read(table, "pauseMenu"));
        backToMenu();
        assertEquals(0, Phone.canvas.menu.gameState);
    }

    @Test
    public void test4HostPauseStopsDrawingAndResumeGoesOn() throws Exception {
        enterPractice();
        // pauseApp stops the frames, so holding right turns nothing; right stays held through
        // startApp, and the resumed frames then turn the stick.
        MIDletBridge.getMIDletAccess(Phone.app).pauseApp();
        int aim = aimAngle();
        Phone.down(Phone.RIGHT);
        Phone.pause(200);
        assertEquals("no frames while paused", aim, aimAngle());
        MIDletBridge.getMIDletAccess(Phone.app).startApp();
        Phone.pause(500);
        Phone.up(Phone.RIGHT);
        assertNotEquals("the game goes on after resume", aim, aimAngle());

        backToMenu();
        MIDletBridge.getMIDletAccess(Phone.app).pauseApp();
        MIDletBridge.getMIDletAccess(Phone.app).startApp();
        Phone.pause(500);
        Object frame = Phone.read(Phone.canvas.menu, "blinkFrame");
        // After a pause and resume on the menu, the hand frame must change again within two
        // seconds.
        Phone.waitFor("the menu's hands to move again", () -> !frame.equals(Phone.read(Phone.canvas.menu, "blinkFrame")), 2000);
    }
}
