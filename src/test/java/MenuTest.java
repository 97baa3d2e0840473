/*
 * Walks the main menu of the running MIDlet with the phone's keys and checks each entry's
 * gameState and text. The tests share the canvas and menu and run in name order. Each begins at
 * entry 0, where the one before left off, and exit comes last because it ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the main menu's entries, exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static BilliardsScreen menu;

    @BeforeClass
    public static void start() {
        Phone.start();
        menu = Phone.canvas.menu;
    }

    /**
     * Presses right until the menu reaches the entry, then selects; right visits 0, 2, 3, 4, 5, 6
     * and wraps, so eight presses reach any of them.
     */
    static void select(int entry) {
        for (int i = 0; i < 8 && menu.menuIndex != entry; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
    }

    static Vector lines() {
        return (Vector) Phone.read(menu, "textLines");
    }

    static int scrolled() {
        return (Byte) Phone.read(menu, "scrollIndex");
    }

    @Test
    public void test1StartShowsBothSplashStagesThenLoadingThenMenu() {
        // seen records only changes of stage, so from the first splash on, the start must show
        // exactly these three stages in this order.
        int from = Phone.seen.indexOf("splash 50");
        assertTrue(Phone.seen.toString(), from >= 0);
        assertEquals(Arrays.asList("splash 50", "splash 100", "loading"), Phone.seen.subList(from, Phone.seen.size()));
        assertSame(Phone.canvas, Display.getDisplay(Phone.app).getCurrent());
        assertEquals(0, menu.gameState);
    }

    @Test
    public void test2MenuMovesOverItsEntriesAndTheHandsAnimate() {
        assertNotNull("the menu's images are loaded", ((SpriteImage) Phone.read(menu, "groundSprite")).image);
        // Entry 1 is skipped in both directions.
        for (int entry : new int[] {2, 3, 4, 5, 6, 0}) {
            Phone.press(Phone.RIGHT);
            assertEquals(entry, menu.menuIndex);
        }
        for (int entry : new int[] {6, 5, 4, 3, 2, 0}) {
            Phone.press(Phone.LEFT);
            assertEquals(entry, menu.menuIndex);
        }
        Set<Object> frames = new HashSet<>();
        // The set gathers each blinkFrame value seen, and the size is checked only when a new
        // value was added, so three different frames must show within two seconds.
        Phone.waitFor("three hand frames", () -> frames.add(Phone.read(menu, "blinkFrame")) && frames.size() == 3, 2000);
    }

    @Test
    public void test3HighScoresShowTheTenRowsOfTheRecordStore() throws Exception {
        select(3);
        assertEquals(1, menu.gameState);
        // Record 1 of syh.set holds the ten rows as an int score followed by a UTF name, and every
        // row must match the texts on screen.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(
                RecordStore.openRecordStore("syh.set", false).getRecord(1)));
        for (int row = 0; row < 10; row++) {
            assertEquals(menu.scoreTexts[row], "" + saved.readInt());
            assertEquals(menu.scoreNames[row], saved.readUTF());
        }
        assertEquals("BOLTAN", menu.scoreNames[0]);
        Phone.press(Phone.DOWN);
        assertEquals(0, menu.gameState);
    }

    @Test
    public void test4HelpScrollsWhileUpOrDownIsHeldAndAnyOtherKeyReturns() {
        select(4);
        assertEquals(10, menu.gameState);
        assertEquals(((String) Phone.read(menu, "helpText")).split("\n")[0], lines().elementAt(0));
        // More than three lines of scroll room is needed for the held key to reach four.
        assertTrue((Byte) Phone.read(menu, "maxScroll") > 3);
        Phone.press(Phone.DOWN);
        assertEquals(1, scrolled());
        // Held for a second, down must keep scrolling, and nothing may move in the 700 ms after
        // release.
        Phone.down(Phone.DOWN);
        Phone.pause(1000);
        Phone.up(Phone.DOWN);
        int held = scrolled();
        assertTrue("held down keeps scrolling: " + held, held >= 4);
        Phone.pause(700);
        assertEquals("release stops it", held, scrolled());
        Phone.press(Phone.UP);
        assertEquals(held - 1, scrolled());
        // Any key other than up or down leaves help.
        Phone.press(Phone.LEFT);
        assertEquals(0, menu.gameState);
    }

    @Test
    public void test5AboutShowsItsTextAndAnyOtherKeyReturns() {
        select(5);
        assertEquals(11, menu.gameState);
        assertTrue(lines().contains("版本：1.0"));
        Phone.press(Phone.DOWN, Phone.UP);
        assertEquals(11, menu.gameState);
        Phone.press(Phone.SELECT);
        assertEquals(0, menu.gameState);
    }

    @Test
    public void test6ExitEndsTheMidlet() {
        // Kept in a local before exit, because exit clears the MIDlet's reference to the canvas.
        GameCanvas canvas = Phone.canvas;
        select(6);
        assertNull(Phone.app.gameCanvas);
        assertNull(canvas.gameThread);
    }
}
