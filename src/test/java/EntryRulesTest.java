/*
 * Checks the rules under the game's texts and name entry in the running MIDlet. HighScores ranking
 * goes through insert, rename, close and reopen, then again with no record store. wrapMessage and
 * fitLength are measured against pixel widths in the small font. onInput is fed key codes with
 * timed gaps until drawNameEntry trims the name.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The rules under the texts and the name entry: high-score ranking and its record store, text
 * wrapping, and multi-tap letters.
 */
public class EntryRulesTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void highScoresRankAboveTiesDropTheTenthAndPersist() {
        HighScores scores = new HighScores();
        String first = scores.getName(0);
        // insertScore returns the row the score takes, or -1 when it ranks below all ten rows.
        assertEquals(0, scores.insertScore(500));
        assertEquals(1, scores.insertScore(300));
        assertEquals("a tie goes above", 0, scores.insertScore(500));
        assertEquals(first, scores.getName(1));
        // With 500, 500 and 300 already in, adding 400 down to 50 ranks 500, 500, 400, 350, 300,
        // 300, 250, 200, 150, 100, so 100 is tenth and 50 falls off the end.
        for (int score = 400; score > 0; score -= 50) {
            scores.insertScore(score);
        }
        assertEquals("the tenth, with 50 dropped past it", "100", scores.getScoreText(9));
        assertEquals("below all ten", -1, scores.insertScore(40));
        scores.setName(0, "ZED");
        scores.close();

        HighScores reopened = new HighScores();
        assertEquals("ZED", reopened.getName(0));
        assertEquals("500", reopened.getScoreText(1));
        assertEquals("100", reopened.getScoreText(9));
        reopened.close();

        // Every openRecordStore now throws, so HighScores must fall back to its defaults and still
        // rank, write and close; the finally block restores the manager for later tests.
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = emulator.getRecordStoreManager();
        emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
                throw new RecordStoreNotFoundException("no room");
            }
        });
        try {
            HighScores unsaved = new HighScores();
            assertEquals("without a store, the defaults", "0", unsaved.getScoreText(0));
            assertEquals(0, unsaved.insertScore(700));
            unsaved.writeRecord();
            unsaved.close();
        } finally {
            emulator.setRecordStoreManager(stores);
        }
    }

    @Test
    public void wrappingKeepsLinesWithinTheirWidthAndEveryTextFitsItsBox() {
        BilliardsScreen menu = Phone.canvas.menu;
        // Read only once, so the checks below rely on wrapMessage refilling this same Vector.
        Vector lines = (Vector) Phone.read(menu, "messageLines");
        String text = GameData.winText + "Liu Bei 12345 " + GameData.winText;
        menu.wrapMessage(text, BilliardsScreen.fontSmall, 54);
        StringBuilder joined = new StringBuilder();
        for (Object line : lines) {
            // Joined back, the lines must equal the input, so a break neither drops nor adds
            // characters.
            assertTrue(line.toString(), BilliardsScreen.fontSmall.stringWidth(line.toString()) <= 122);
            joined.append(line);
        }
        assertEquals(text, joined.toString());
        menu.wrapMessage("", BilliardsScreen.fontSmall, 54);
        assertEquals(1, lines.size());
        // Six W measured against the width of three W gives a fitting length of 3.
        assertEquals(3, BilliardsScreen.fitLength("WWWWWW", BilliardsScreen.fontSmall.stringWidth("WWW"), BilliardsScreen.fontSmall));

        // The counts pin each group's size, and every line must wrap into at most two lines at
        // this width.
        assertEquals(GameData.dialogTexts.length, GameData.dialogSpeakers.length);
        String[][] said = {GameData.dialogTexts, GameData.openingLines, GameData.pocketLines, GameData.replyLines, GameData.missLines};
        int[] counts = {17, 5, 8, 8, 7};
        for (int group = 0; group < said.length; group++) {
            assertEquals(counts[group], said[group].length);
            for (String line : said[group]) {
                menu.wrapMessage(line, BilliardsScreen.fontSmall, 54);
                assertTrue(line, lines.size() <= 2);
            }
        }
    }

    @Test
    public void multiTapCyclesLettersDeletesAndCutsTheNameToSix() throws Exception {
        HitBallScreen entry = new HitBallScreen();
        entry.attach(new GameCanvas(Phone.app));
        // Repeats of one key step through its letters in place, while another key appends: -1
        // cycles A, B, C, A, then 55 adds P and steps it to Q, R, S.
        int[] keys = {-1, -1, -1, -1, 55, 55, 55, 55};
        String[] names = {"A", "B", "C", "A", "AP", "AQ", "AR", "AS"};
        for (int i = 0; i < keys.length; i++) {
            entry.onInput(keys[i]);
            assertEquals(names[i], entry.nameText);
        }
        entry.onInput(55);
        assertEquals("four-letter keys wrap after S", "AP", entry.nameText);
        // After 650 ms the letter is finished, so the next 55 appends a fresh P.
        Phone.pause(650);
        entry.onInput(55);
        assertEquals("a slow press starts a new letter", "APP", entry.nameText);
        entry.onInput(57);
        entry.onInput(-7);
        assertEquals("APP", entry.nameText);
        // 48, 51, 53 and -4 add a space, D, J and M.
        for (int key : new int[] {48, 51, 53, -4}) {
            entry.onInput(key);
        }
        assertEquals("APP DJM", entry.nameText);

        // These fields and an offscreen 176 by 220 graphics let drawNameEntry run outside the
        // frame loop; drawing is expected to cut the seven characters to six.
        Phone.write(entry, "leaving", 1);
        Phone.write(entry, "playerWon", true);
        Phone.write(entry, "screenState", (byte) 5);
        entry.canvas.graphics = Image.createImage(176, 220).getGraphics();
        entry.drawNameEntry();
        assertEquals("APP DJ", entry.nameText);
    }
}
