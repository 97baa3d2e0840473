/*
 * Plays the versus mode end to end through simulated key presses on the running app. The run
 * covers the menu and hero choice, turns shared with the computer, a deliberate loss, then a win
 * over two rounds and the name entry that puts the score on the high-score list. A Shooter picks
 * each shot, given a scorer that rates the table after a candidate shot, and each scorer gives 0
 * to the outcome the test wants. The tests wait on table fields rather than fixed delays, and each
 * wait has a time limit.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The versus game against the computer, and the win that ends in a name entry.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VersusTest {
    static BilliardsScreen menu;
    static HitBallScreen table;
    static Shooter shooter;

    @BeforeClass
    public static void start() {
        Phone.start();
        menu = Phone.canvas.menu;
        table = Phone.canvas.hitBallScreen;
        shooter = new Shooter();
    }

    /**
     * The menu states expected after each key are 4, then 5, then 3, the hero choice that test1
     * also reaches.
     */
    static void toPortraits() {
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(4, menu.gameState);
        Phone.press(Phone.LEFT);
        assertEquals(5, menu.gameState);
        Phone.press(Phone.SELECT);
        assertEquals(3, menu.gameState);
    }

    static void pickHero(int hero, boolean skipSplash) {
        // Steps towards the wanted hero from wherever the selection stands.
        while (menu.selectedPlayer != hero) {
            Phone.press(menu.selectedPlayer < hero ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(Phone.SELECT);
        assertEquals(6, menu.gameState);
        // With skipSplash false, the wait relies on the table appearing without a further key.
        if (skipSplash) {
            Phone.press(Phone.SELECT);
        }
        Phone.waitFor("the table", () -> Phone.canvas.scene == table, 10000);
    }

    static int screen() {
        // These tests read the values as 0 for play, 1 for a round won with another to come, 2 and
        // 4 for a loss, 3 for the win and 5 for the name entry.
        return (Byte) Phone.read(table, "screenState");
    }

    static String said() {
        StringBuilder text = new StringBuilder();
        for (Object line : (Vector) Phone.read(table, "pageLines")) {
            text.append(line);
        }
        return text.toString();
    }

    static void shotEnds() {
        // Ends once shotDone clears, a round-end screen shows, or the table is left.
        Phone.waitFor("the shot to end", () -> screen() != 0 || Phone.canvas.scene != table || !(Boolean) Phone.read(table, "shotDone"), 30000);
    }

    /**
     * Waits until the player may shoot, or the round is over.
     */
    static boolean playersTurn(long timeout) {
        Phone.waitFor("the player's turn", () -> screen() != 0 || Phone.canvas.scene != table
                || table.playerTurn && HitBallScreen.gameState == 0 && !(Boolean) Phone.read(table, "shotDone"), timeout);
        // True only if play goes on; false means the round ended or the table was left.
        return screen() == 0 && Phone.canvas.scene == table;
    }

    @Test
    public void test1VersusIntroTurnsWithTheComputerAndLosingReturnsToTheMenu() {
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        int storyY = (Integer) Phone.read(menu, "messageY");
        Phone.waitFor("the story to scroll", () -> (Integer) Phone.read(menu, "messageY") < storyY, 2000);
        Phone.press(Phone.LEFT);
        Phone.waitFor("the second line of the dialogue", () -> (Byte) Phone.read(menu, "dialogLine") == 1, 3000);
        Phone.press(Phone.SELECT);
        assertEquals(3, menu.gameState);
        // Three presses right settle on player 2, and the right soft key then backs out to the
        // menu.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, menu.selectedPlayer);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> Phone.canvas.scene == menu && menu.gameState == 0, 10000);

        toPortraits();
        pickHero(0, true);
        assertNotEquals(0, menu.cpuPlayer);
        // The players 0, 1 and 2 are shared out, so a computer of 1 leaves 2 as the third player,
        // and a computer of 2 leaves 1.
        assertEquals(3 - menu.cpuPlayer, menu.thirdPlayer);
        assertEquals(menu.cpuPlayer, HitBallScreen.playerIndex);
        assertEquals(3, HitBallScreen.gameState);
        Phone.waitFor("the opening line", () -> Arrays.asList(GameData.openingLines).contains(said()), 3000);

        assertTrue(playersTurn(5000));
        // Scores 0 when the turn passes, so the computer plays next.
        shooter.shoot(shooter.plan(after -> after.playerTurn ? 1 : 0));
        Phone.waitFor("the computer's turn", () -> !table.playerTurn && !(Boolean) Phone.read(table, "shotDone"), 30000);
        int pocket = Shooter.intField(table, "aimIndex");
        assertTrue("the computer picked a pocket", pocket >= 1 && pocket <= 6);
        Phone.waitFor("a speech after the shot", () -> HitBallScreen.gameState == 3 && said().length() > 0, 3000);
        // Waits until either the computer's aim moves off 270 or the stick angle has reached 270.
        Phone.waitFor("the computer's stick to turn", () -> Shooter.intField(table, "angleTarget") != 270
                || (Long) Phone.read(table, "targetAngle") == 270, 10000);
        Phone.waitFor("the computer's shot", () -> (Boolean) Phone.read(table, "shotDone"), 10000);
        assertFalse(table.playerTurn);

        boolean lost = false;
        long end = System.currentTimeMillis() + 240000;
        while (Phone.canvas.scene == table && System.currentTimeMillis() < end) {
            if (playersTurn(120000)) {
                // Scores 0 for a loss and otherwise 1 plus toPocket's value for ball 9.
                shooter.shoot(shooter.plan(after -> {
                    int outcome = (Byte) Phone.read(after, "screenState");
                    return outcome == 2 || outcome == 4 ? 0 : 1 + Shooter.toPocket(after, 9);
                }));
            }
            shotEnds();
            // The flag stays set, so one loss screen seen anywhere in the loop is enough.
            lost |= screen() == 2 || screen() == 4;
        }
        assertTrue("the round-end screen for the loss", lost);
        Phone.waitFor("the menu", () -> Phone.canvas.scene == menu, 10000);
    }

    @Test
    public void test2WinningBothRoundsEndsInANameEntryThatSavesTheScore() {
        toPortraits();
        pickHero(1, false);
        boolean secondRound = false;
        long end = System.currentTimeMillis() + 600000;
        while (screen() != 3 && System.currentTimeMillis() < end) {
            assertSame("the game is not lost", table, Phone.canvas.scene);
            if (screen() == 1) {
                // On the round-won splash, the right soft key must go on to round two rather than
                // open the pause menu.
                Phone.press(Phone.RIGHT_SOFT);
                assertFalse("no pause menu on the round-end splash", (Boolean) Phone.read(table, "pauseMenu"));
                Phone.waitFor("round two", () -> screen() == 0, 10000);
                // Round two is played against the third player.
                assertEquals(menu.thirdPlayer, HitBallScreen.playerIndex);
                secondRound = true;
            } else if (playersTurn(120000)) {
                int[] plan = shooter.plan(after -> {
                    int outcome = (Byte) Phone.read(after, "screenState");
                    // Scores 0 for a round won, the win, or keeping the turn, 1 for handing the
                    // turn over, and 1000 for anything else, such as a loss.
                    return outcome == 1 || outcome == 3 || outcome == 0 && after.playerTurn ? 0 : outcome == 0 ? 1 : 1000;
                });
                shooter.shoot(plan);
                shotEnds();
            }
        }
        assertTrue(secondRound);
        assertEquals(3, screen());
        StringBuilder win = new StringBuilder();
        for (Object line : (Vector) Phone.read(table, "winLines")) {
            win.append(line);
        }
        assertTrue(win.toString(), win.toString().endsWith("最终，" + GameData.playerNames[1]
                + "成为最后的赢家，从此一统天下，结束了三足鼎立的动荡历史，天下太平，老百姓过上了安居乐业的生活。"));
        // The first and last index agree only if the closing sentence appears once.
        assertEquals("one closing line", win.indexOf("成为最后的赢家"), win.lastIndexOf("成为最后的赢家"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the name entry, the right soft key notwithstanding", () -> screen() == 5, 20000);

        // On the multi-tap keypad, 2 once gives A, 3 twice gives E, 7 four times gives S and 9
        // once gives W.
        Phone.press('2', '3', '3', '7', '7', '7', '7', '9');
        assertEquals("AESW", table.nameText);
        // Here the right soft key deletes the last letter.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("AES", table.nameText);
        // Read before confirming, so it can be compared with the saved high-score entry.
        int score = Shooter.intField(table, "bonus");
        Phone.press(Phone.SELECT);
        Phone.waitFor("the menu", () -> Phone.canvas.scene == menu, 10000);
        // Menu entry 3 opens the high scores.
        while (menu.menuIndex != 3) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
        int row = Arrays.asList(menu.scoreNames).indexOf("AES");
        assertTrue(row >= 0);
        assertEquals("" + score, menu.scoreTexts[row]);
    }
}
