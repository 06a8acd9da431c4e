/*
 * Drives the title screens through the Game harness and checks what each key press does. Tests
 * read the current page from WonderBoy.thisTask2, the menu cursor from WonderBoy.cursol, and the
 * saved settings record through AgesBase.readSram(9). Some tests also sample pixels of the
 * 176-pixel-wide screen. They all assume the page and cursor that Game.toTitle leaves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The title pages, the menu, the settings, the reset, the high scores and the sound key. */
public class TitleTest {

	/**
	 * Runs before every test, so each one starts on title page 4 whatever page the previous test
	 * ended on.
	 */
	@Before
	public void toTitle() {
		Game.toTitle();
	}

	/**
	 * Under the title task, pages 4 to 7 are title pages, 8 is the menu, 9 the settings and 10 the
	 * reset confirmation, as the tests below check.
	 */
	private static int page() {
		return WonderBoy.thisTask2;
	}

	@Test
	public void titlePagesCycleBothWaysAndSelectOpensTheMenu() {
		// Right steps 4 to 5, 6, 7 and wraps back to 4; left then steps 4 to 7 to 6.
		int[] pages = { 5, 6, 7, 4 };
		for (int p : pages) {
			Game.key(Game.RIGHT);
			assertEquals(p, page());
		}
		Game.key(Game.LEFT);
		assertEquals(7, page());
		Game.key(Game.LEFT);
		assertEquals(6, page());
		Game.key(Game.SELECT);
		assertEquals(8, page());
	}

	@Test
	public void titlePageShowsTheBlinkingPrompt() {
		// string 101 is drawn in red on frames whose counter has bit 4 set, and left out otherwise
		boolean shown = false, hidden = false;
		for (int i = 0; i < 40; i++) {
			int[] screen = Game.screen();
			boolean red = false;
			for (int x = 40; x < 130 && !red; x++) {
				for (int y = 163; y < 176 && !red; y++) {
					// The screen is row-major at 176 pixels per row; this box is where the prompt
					// sits.
					red = screen[y * 176 + x] == 0xff0000;
				}
			}
			shown |= red;
			hidden |= !red;
		}
		assertTrue(shown);
		assertTrue(hidden);
	}

	@Test
	public void menuCursorWrapsAndEachEntryLeadsOn() {
		// The menu opens on entry 0, and up from 0 wraps to 2, so it has three entries; entry 1
		// opens the settings and entry 2 returns to the title pages.
		Game.key(Game.SELECT);
		assertEquals(0, WonderBoy.cursol);
		Game.key(Game.UP);
		assertEquals(2, WonderBoy.cursol);
		Game.key(Game.DOWN);
		assertEquals(0, WonderBoy.cursol);
		Game.key(Game.DOWN);
		Game.key(Game.SELECT);
		assertEquals("settings", 9, page());
		Game.toTitle();
		Game.key(Game.SELECT);
		Game.key(Game.UP);
		Game.key(Game.SELECT);
		assertEquals("title pages", 4, page());
		// The first select opens the menu on entry 0, and the second select on that entry leads to
		// stage select.
		Game.key(Game.SELECT);
		Game.key(Game.SELECT);
		Game.waitFor("stage select", () -> WonderBoy.thisTask1 == 5 && WonderBoy.thisTask2 == 4, 10);
	}

	/**
	 * Select opens the menu on entry 0, down moves to entry 1, and select opens the settings with
	 * the cursor on 0.
	 */
	private static void openSettings() {
		Game.key(Game.SELECT);
		Game.key(Game.DOWN);
		Game.key(Game.SELECT);
		assertEquals(9, page());
		assertEquals(0, WonderBoy.cursol);
	}

	@Test
	public void settingsFlipOptionsAndSaveWritesTheRecord() {
		openSettings();
		boolean[] before = WonderBoy.options.clone();
		// Select, right and left each flip the option under the cursor. Option 2 is passed over,
		// so it must stay as it was.
		Game.key(Game.SELECT);
		Game.key(Game.DOWN);
		Game.key(Game.RIGHT);
		Game.key(Game.DOWN);
		Game.key(Game.DOWN);
		Game.key(Game.LEFT);
		assertEquals(!before[0], WonderBoy.options[0]);
		assertEquals(!before[1], WonderBoy.options[1]);
		assertEquals(before[2], WonderBoy.options[2]);
		assertEquals(!before[3], WonderBoy.options[3]);
		// up from the first entry wraps to save
		Game.key(Game.UP);
		// The cursor was left on 3, so four ups go 2, 1, 0 and then wrap to 5, the save entry.
		Game.key(Game.UP);
		Game.key(Game.UP);
		Game.key(Game.UP);
		assertEquals(5, WonderBoy.cursol);
		Game.key(Game.SELECT);
		assertEquals("menu", 8, page());
		byte[] record = AgesBase.readSram(9);
		assertEquals(30, record.length);
		// Byte 29 packs the options as bits 1, 2, 4 and 8, with options[0] the lowest.
		int bits = (WonderBoy.options[0] ? 1 : 0) | (WonderBoy.options[1] ? 2 : 0)
				| (WonderBoy.options[2] ? 4 : 0) | (WonderBoy.options[3] ? 8 : 0);
		assertEquals(bits, record[29]);
	}

	@Test
	public void savedRecordIsReadBackAsItWasWritten() {
		// Each score is four bytes, high byte first. 50000 is 0x0000c350, giving bytes 0, 0, 0xc3,
		// 0x50. Five scores fill bytes 0 to 19, and byte 20 holds 0x0a, the top byte of dolls. The
		// option flags false, true, false, true give 2 + 8 = 10.
		int[] scores = { 50000, 40000, 3000, 200, 10 };
		System.arraycopy(scores, 0, WonderBoy.hiscores, 0, 5);
		WonderBoy.dolls = 0x0a000005;
		WonderBoy.stageMax = 13;
		boolean[] options = { false, true, false, true };
		System.arraycopy(options, 0, WonderBoy.options, 0, 4);
		assertTrue(WonderBoy.saveConfig());
		byte[] record = AgesBase.readSram(9);
		assertEquals(0, record[0]);
		assertEquals((byte) 0xc3, record[2]);
		assertEquals(0x50, record[3]);
		assertEquals(0x0a, record[20]);
		assertEquals(13, record[28]);
		assertEquals(10, record[29]);

		// Fresh zeroed arrays make loadConfig refill every field from the record.
		WonderBoy.hiscores = new int[5];
		WonderBoy.dolls = 0;
		WonderBoy.stageMax = 0;
		WonderBoy.options = new boolean[4];
		assertTrue(WonderBoy.loadConfig());
		assertArrayEquals(scores, WonderBoy.hiscores);
		assertEquals(0x0a000005, WonderBoy.dolls);
		assertEquals(13, WonderBoy.stageMax);
		assertArrayEquals(options, WonderBoy.options);
	}

	@Test
	public void resetConfirmationStartsOnNoAndYesClearsTheRecords() {
		WonderBoy.hiscores[0] = 7000;
		WonderBoy.hiscore = 7000;
		WonderBoy.dolls = 3;
		WonderBoy.stageMax = 5;
		openSettings();
		// Four downs from 0 put the cursor on 4, the reset entry.
		for (int i = 0; i < 4; i++) {
			Game.key(Game.DOWN);
		}
		Game.key(Game.SELECT);
		assertEquals("confirmation", 10, page());
		assertEquals("on no", 1, WonderBoy.cursol);
		Game.key(Game.SELECT);
		assertEquals(9, page());
		assertEquals("back on reset", 4, WonderBoy.cursol);
		assertEquals(7000, WonderBoy.hiscores[0]);

		// The confirmation opens on 1 (no), so one down wraps to 0 (yes).
		Game.key(Game.SELECT);
		Game.key(Game.DOWN);
		assertEquals("down wraps to yes", 0, WonderBoy.cursol);
		Game.key(Game.SELECT);
		assertEquals(9, page());
		assertArrayEquals(new int[5], WonderBoy.hiscores);
		assertEquals(0, WonderBoy.hiscore);
		assertEquals(0, WonderBoy.dolls);
		assertEquals(0, WonderBoy.stageMax);
		byte[] record = AgesBase.readSram(9);
		for (int i = 0; i < 29; i++) {
			assertEquals("byte " + i, 0, record[i]);
		}
	}

	@Test
	public void highScorePageListsTheFiveStoredScores() {
		WonderBoy.hiscores = new int[] { 90000, 8000, 700, 60, 5 };
		Game.key(Game.RIGHT);
		Game.key(Game.RIGHT);
		assertEquals(6, page());
		Game.frames(2);
		int[] screen = Game.screen();
		// each rank and its score are written in white, one row every 30 px
		for (int row = 0; row < 5; row++) {
			// Rows start at y 36 and step 30. A sixth row at 186 must show no score, so only five
			// are listed.
			int y = 36 + row * 30;
			assertTrue("rank " + (row + 1), white(screen, 20, 50, y));
			assertTrue("score " + (row + 1), white(screen, 120, 152, y));
		}
		assertFalse(white(screen, 120, 152, 36 + 5 * 30));
	}

	private static boolean white(int[] screen, int x0, int x1, int y0) {
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y0 + 16; y++) {
				// the text is smoothed: its strokes are near white
				int rgb = screen[y * 176 + x];
				if ((rgb >> 16) > 0xc0 && (rgb >> 8 & 0xff) > 0xc0 && (rgb & 0xff) > 0xc0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void soundKeyFlipsTheSoundOption() {
		boolean sound = WonderBoy.options[2];
		// 48 is the MIDP key code of the 0 key.
		Game.key(48);
		assertEquals(!sound, WonderBoy.options[2]);
		Game.key(48);
		assertEquals(sound, WonderBoy.options[2]);
	}

	@Test
	public void soundKeyInPlayFlipsTheSoundAndPlayGoesOn() {
		Game.key(Game.SELECT);
		Game.key(Game.SELECT);
		Game.waitFor("stage select", () -> WonderBoy.thisTask1 == 5 && WonderBoy.thisTask2 == 4, 10);
		Game.key(Game.SELECT);
		// The third select on stage select starts play, page 7.
		Game.waitFor("play", () -> WonderBoy.thisTask2 == 7, 10);
		// the stage's tune was asked for (playBgm(5, ...) is tune 6), whether or not it can sound
		assertEquals(6, Phrase.bgmIndex);
		boolean sound = WonderBoy.options[2];
		Game.key(48);
		assertEquals(!sound, WonderBoy.options[2]);
		Game.key(48);
		assertEquals(sound, WonderBoy.options[2]);
		// Still on page 7 three frames after the flips, so switching the sound does not stop play.
		Game.frames(3);
		assertEquals(7, WonderBoy.thisTask2);
		Game.assertNoErrors();
	}
}
