/*
 * Drives the shipped game through stage select, stage start and stage 0's objects with the Game
 * helpers. Each test puts the boy at a map column and clears the other objects, so only the object
 * under test acts. Some checks read a screen colour through Game.pixel. Others call static methods
 * directly: loadStageResources, calcEggItem, translateLifeToScore, GraphicsUtil.drawRegion. The
 * static game state (stage, stageMax, dolls, options) lasts from test to test. The egg test
 * restores Chr.egg and the boy's items in a finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Stage select, stage start and what the boy meets in rounds 0..2, on the shipped level data. */
public class PlayTest {

	/**
	 * Puts easy mode on and auto fire off before each test. Easy mode also gives the axe.
	 */
	@Before
	public void defaults() {
		Game.startWithEasyModeAndNoAutoFire();
	}

	@Test
	public void stageSelectStepsWrapsShowsTheDollAndGoesBack() {
		Game.toTitle();
		WonderBoy.stageMax = 5;
		WonderBoy.stage = 0;
		// stageMax 5 offers stages 0..5, and bit 5 marks stage 5's doll as taken.
		WonderBoy.dolls = 1 << 5;
		Game.key(Game.SELECT);
		Game.key(Game.SELECT);
		Game.waitFor("stage select", () -> WonderBoy.thisTask1 == 5 && WonderBoy.thisTask2 == 4, 10);
		Game.key(Game.LEFT);
		// The test expects stage 5 to show as area 1, round 1.
		assertEquals("left from stage 0 wraps to stageMax", 5, WonderBoy.stage);
		assertEquals(1, WonderBoy.area);
		assertEquals(1, WonderBoy.round);
		Game.frames(2);
		// Pink at 150,168 is the mark for a stage whose doll bit is set. Stage 1's bit is clear,
		// so it has no mark.
		assertEquals("the doll mark", 0xff80c0, Game.pixel(150, 168));
		// RIGHT from stageMax wraps back to stage 0.
		Game.key(Game.RIGHT);
		assertEquals(0, WonderBoy.stage);
		Game.key(Game.RIGHT);
		assertEquals(1, WonderBoy.stage);
		Game.frames(2);
		assertNotEquals(0xff80c0, Game.pixel(150, 168));
		Game.key(Game.SOFT2);
		Game.waitFor("the title", () -> WonderBoy.thisTask1 == 4, 10);
		// Leaving stage select saves stageMax to byte 28 of record 9.
		assertEquals("saved", 5, AgesBase.readSram(9)[28]);
	}

	@Test
	public void stageStartLoadsPlacesWalksInAndShowsTheBanner() {
		Game.toTitle();
		WonderBoy.stageMax = 1;
		WonderBoy.stage = 1;
		Game.key(Game.SELECT);
		Game.key(Game.SELECT);
		Game.waitFor("stage select", () -> WonderBoy.thisTask1 == 5 && WonderBoy.thisTask2 == 4, 10);
		Game.key(Game.SELECT);
		// thisTask3 above 20 gives the walk-in time to start, so the boy is between x 0 and the
		// start point 18432 (column 12).
		Game.waitFor("stage start", () -> WonderBoy.thisTask2 == 5 && WonderBoy.thisTask3 > 20, 10);
		assertTrue("walking in", Game.boy().x > 0 && Game.boy().x < 18432);
		// the area/round banner: its first label, drawn white at 63,30 of the play area
		assertEquals(0xffffff, Game.pixel(6 + 70, 38 + 33));
		// The stage's back image and back map 16 are expected to be loaded, and slot 0 to hold the
		// doll carrier.
		assertNotNull(WonderBoy.imgAll[1][Chr.backImage[1]]);
		assertNotNull(WonderBoy.mapBack[16]);
		assertEquals("the doll carrier", 70, WonderBoy.chrAll[0].type);
		Game.waitFor("play", () -> WonderBoy.thisTask2 == 7, 10);
		assertEquals(18432, Game.boy().x);
		Game.assertNoErrors();
	}

	@Test
	public void everyStageUsesOnlyTheBackMapsItLoads() {
		Game.toTitle();
		for (int stage = 0; stage < 32; stage++) {
			// Loads each stage's resources without playing it. toTitle first makes sure the MIDlet
			// is running.
			WonderBoy.loadStageResources(stage);
			byte[] map = Chr.mapDataArray[Chr.mapTypeArray[stage]];
			assertEquals(64 * 3, map.length);
			for (int block = 0; block < 64; block++) {
				// A map is 64 blocks of 3 bytes, and a block's first byte is its id. blockData has
				// 4 bytes per id, and the first is the back map index. Each back map is 640 bytes:
				// 40 rows of 16 tiles.
				int id = map[block * 3];
				assertNotNull("stage " + stage + " block " + block,
						WonderBoy.mapBack[Chr.blockData[id * 4]]);
				assertEquals(640, WonderBoy.mapBack[Chr.blockData[id * 4]].length);
			}
			// A placement takes 5 bytes per object, and a stage may place no more objects than the
			// 192 slots of chrAll.
			assertTrue(Chr.placement[Chr.mapTypeArray[stage]].length / 5 <= 192);
			assertTrue(Chr.backImage[stage] >= 0 && Chr.backImage[stage] <= 3);
		}
	}

	@Test
	public void boyWalksJumpsAndDiesInAHole() {
		Game.play(0);
		// Empties columns 0..60, so nothing stops the walk.
		Game.clearAround(30, 30);
		int x = Game.boy().x;
		Game.press(Game.RIGHT);
		Game.frames(15);
		Game.release(Game.RIGHT);
		// 15 frames at more than 1000 units (about 4 px) a frame.
		assertTrue(Game.boy().x > x + 15 * 1000);
		// 3072 is two columns, so the camera has moved.
		assertTrue("the camera follows", Chr.cameraX > 3072);
		int ground = Game.boy().y;
		Game.key(Game.UP);
		// 2000 units is about 8 px above the ground.
		assertTrue("in the air", Game.boy().y < ground - 2000);
		Game.waitFor("landing", () -> Game.boy().isOnGround, 3);
		assertEquals(ground, Game.boy().y);
		// keys 1 and 3 jump too, and hold nothing once let go
		for (int key : new int[] { 49, 51 }) {
			// 49 and 51 are the codes of keys 1 and 3. keyData is expected to read 0 once the key
			// is let go.
			Game.key(key);
			assertTrue("in the air", Game.boy().y < ground - 2000);
			assertEquals(0, AgesBase.keyData);
			Game.waitFor("landing", () -> Game.boy().isOnGround, 3);
		}

		// the hole in block 30
		Game.placeBoy(476);
		// Block 30's hole edge is at 30 * 96 + 24 px, about column 484. Clearing around 488 leaves
		// the way there empty.
		Game.clearAround(488, 40);
		Game.press(Game.RIGHT);
		Game.waitFor("a fall", () -> Game.boy().isDead, 5);
		Game.release(Game.RIGHT);
		// 30 * 256 units is 30 px below the ground.
		assertTrue("below the ground", Game.boy().y > ground + 30 * 256);
		Game.waitFor("the dead step", () -> WonderBoy.thisTask2 == 14, 3);
	}

	@Test
	public void axeKeyThrowsWithAutoFireOffAndAutoFireRunsEveryFifthFrame() {
		Game.play(0);
		Game.clearAround(40, 40);
		assertTrue("easy mode gives the axe", Game.boy().hasAxe);
		Game.frames(10);
		// throwsIn counts the axes at count 1, so each throw is counted once.
		assertEquals("no throw without a key", 0, throwsIn(10));
		// Key 5 is held for exactly one frame.
		Game.press(53);
		Game.frames(1);
		Game.release(53);
		Game.waitFor("an axe from 5", () -> weapons() > 0, 2);
		Game.waitFor("the axe gone", () -> weapons() == 0, 3);
		Game.key(Game.SELECT);
		Game.waitFor("an axe from select", () -> weapons() > 0, 2);
		Game.waitFor("the axe gone", () -> weapons() == 0, 3);

		WonderBoy.options[1] = true;
		assertTrue("auto fire runs from the start of play", WonderBoy.isSetAutoFire);
		// With auto fire on, 25 frames are expected to throw at least twice.
		assertTrue(throwsIn(25) >= 2);
		// Key 5 toggles auto fire, first off and then on again.
		Game.key(53);
		assertFalse(WonderBoy.isSetAutoFire);
		Game.waitFor("the axes gone", () -> weapons() == 0, 3);
		assertEquals("5 stops it", 0, throwsIn(15));
		Game.key(53);
		assertTrue(WonderBoy.isSetAutoFire);
		assertTrue("5 starts it again", throwsIn(25) >= 2);
	}

	private static int weapons() {
		int n = 0;
		for (Chr w : WonderBoy.chrWeapon) {
			// Type 1 in a weapon slot is an axe in flight.
			n += w.type == 1 ? 1 : 0;
		}
		return n;
	}

	/** Counts the axes thrown over some frames: each one starts at count 0. */
	private static int throwsIn(int frames) {
		int thrown = 0;
		for (int f = 0; f < frames; f++) {
			Game.frames(1);
			for (Chr w : WonderBoy.chrWeapon) {
				thrown += w.type == 1 && w.count == 1 ? 1 : 0;
			}
		}
		return thrown;
	}

	@Test
	public void axeKillsAnEnemyForItsPointsAndBreaksABlockIntoAPanel() {
		Game.play(0);
		Game.placeBoy(368);
		// Keeps only the crawler (type 76), nearest column 380, so the axe from column 368 meets
		// it first.
		Game.clearAround(368, 40, 76);
		Chr crawler = Game.find(76, 380);
		int score = Game.boy().score;
		Game.key(53);
		Game.waitFor("the crawler hit", () -> crawler.state == 1, 3);
		// An enemy's points come from scoreChrTable at its point index.
		assertEquals(score + Chr.scoreChrTable[crawler.point], Game.boy().score);

		Game.placeBoy(112);
		// Keeps only the block (type 3). Types 52..55 are taken as the panels it breaks into.
		Game.clearAround(112, 40, 3);
		Chr block = Game.find(3, 120);
		Game.key(53);
		Game.waitFor("a panel", () -> block.type >= 52 && block.type <= 55, 3);
	}

	@Test
	public void foodGivesPointsAndEnergy() {
		Game.play(0);
		Game.placeBoy(330);
		Game.clearAround(330, 40, 36);
		Chr food = Game.find(36, 340);
		int score = Game.boy().score, before = Game.boy().life;
		// The food's life is in whole units, and the boy's energy is in 1/256 units.
		int energy = food.life << 8;
		int point = food.point;
		Game.press(Game.RIGHT);
		Game.waitFor("the food taken", () -> food.type != 36, 3);
		Game.release(Game.RIGHT);
		int life = Game.boy().life;
		assertEquals(score + Chr.scoreChrTable[point], Game.boy().score);
		// its energy, less the drain of the 20 frames it may take to walk there
		assertTrue("energy added", life >= before + energy - 20 * 8);
		// The food turns into its score popup, type 22 + point - 3.
		assertEquals("its score popup", 22 + point - 3, food.type);
		Game.frames(3);
		// The easy drain is 8 a frame, so three frames take at least 24.
		assertTrue("energy drains every frame", Game.boy().life <= life - 3 * 8);
	}

	@Test
	public void kickedEggHatchesTheItemOfItsQuarter() {
		// Hard mode starts without the axe, so the egg in stage 0's first quarter hatches it (type
		// 48).
		WonderBoy.options[0] = false;
		Chr egg = kick(58, 60);
		assertFalse(Game.boy().hasAxe);
		Game.waitFor("the axe hatched", () -> egg.type == 48, 3);
		Game.press(Game.RIGHT);
		Game.waitFor("the axe taken", () -> Game.boy().hasAxe, 5);
		Game.release(Game.RIGHT);
	}

	@Test
	public void eggTableGivesEveryItemAcrossTheStages() {
		// calcEggItem's rules: 0..4 give the axe while the boy has none
		byte[] saved = Chr.egg;
		ChrBoy boy = Chr.chrBoy;
		boolean axe = boy.hasAxe, board = boy.hasBoard;
		try {
			// A quarter is x / 393216, and each quarter looks up its own entry. Entries 0 and 4
			// give the axe (48) while the boy has none. Entries 8 and -1 give 125.
			Chr.egg = new byte[] { 0, 4, 8, -1 };
			Chr.stage = 0;
			boy.hasAxe = false;
			assertEquals(48, Chr.calcEggItem(0));
			assertEquals(48, Chr.calcEggItem(393216));
			assertEquals(125, Chr.calcEggItem(2 * 393216));
			assertEquals(125, Chr.calcEggItem(3 * 393216));
			boy.hasAxe = true;
			// With the axe, entry 0 gives 49. With the board as well, entry 4 gives 45.
			assertEquals(49, Chr.calcEggItem(0));
			boy.hasBoard = true;
			assertEquals(45, Chr.calcEggItem(393216));
		} finally {
			Chr.egg = saved;
			boy.hasAxe = axe;
			boy.hasBoard = board;
		}
		// the shipped table: each item comes up in some stage (axe and board from 0..4)
		boolean[] seen = new boolean[8];
		// 128 entries, 4 quarters for each of 32 stages. An entry from 0 to 7 gives item entry %
		// 4, so entries 5 and 1 count as the same item.
		for (int i = 0; i < 128; i++) {
			int item = Chr.egg[i];
			if (item >= 0 && item <= 7) {
				seen[item % 4] = true;
			}
		}
		for (int i = 0; i < 4; i++) {
			assertTrue("item " + i, seen[i]);
		}
	}

	/** Walks into the egg of a type at a column of stage 0 until it flies off; returns the egg. */
	private static Chr kick(int type, int column) {
		Game.play(0);
		// The boy starts 10 columns short of the egg, and only the egg is kept within 30 columns.
		Game.placeBoy(column - 10);
		Game.clearAround(column - 10, 30, type);
		Chr egg = Game.find(type, column);
		Game.press(Game.RIGHT);
		// The egg turns active once it is kicked.
		Game.waitFor("the egg kicked", () -> egg.isActive, 3);
		Game.release(Game.RIGHT);
		return egg;
	}

	@Test
	public void angelEggPausesPlaysItsTuneAndGuardsTheBoy() {
		kick(58, 820);
		Game.waitFor("the angel's pause", () -> WonderBoy.thisTask2 == 8, 3);
		// The test expects playBgm 10 to leave bgmIndex at 11.
		assertEquals("the angel's tune (playBgm 10)", 11, Phrase.bgmIndex);
		Game.waitFor("play again", () -> WonderBoy.thisTask2 == 7, 3);
		Game.waitFor("the angel at the boy's side", () -> Game.boy().hasAngel, 5);
	}

	@Test
	public void skullEggSendsTheDeathFigureThatTriplesTheDrain() {
		// Type 59 at column 700 is the skull egg.
		kick(59, 700);
		Game.waitFor("the death figure", () -> Game.boy().hasDeath, 6);
		int life = Game.boy().life;
		Game.frames(5);
		// at least four frames of 3 x 8 (easy), where one frame of the normal drain is 8
		assertTrue(Game.boy().life <= life - 4 * 24);
	}

	@Test
	public void everyEnemyFamilyIsPlacedAndTheRunnerChasesFromBehind() {
		Game.play(0);
		// A family passes if any slot's type lies between its first and last entries. For example,
		// {86, 98} accepts any type from 86 to 98.
		int[][] families = { { 70 }, { 71, 72 }, { 73 }, { 74, 75 }, { 76 }, { 77 }, { 78, 79, 80, 81 },
				{ 82, 83, 84 }, { 85 }, { 86, 98 }, { 99 }, { 8, 9 }, { 64, 69 }, { 62 }, { 63 } };
		for (int[] family : families) {
			boolean placed = false;
			for (Chr c : WonderBoy.chrAll) {
				placed |= c.type >= family[0] && c.type <= family[family.length - 1];
			}
			assertTrue("type " + family[0], placed);
		}
		// Clears before placing, keeping type 8. A runner (type 100) moving right (vx > 0) comes
		// from behind the boy.
		Game.clearAround(312, 30, 8);
		Game.placeBoy(312);
		Game.waitFor("the runner", () -> Game.find(100, 300) != null && Game.find(100, 300).vx > 0, 3);
	}

	@Test
	public void rockMakesTheBoyStumbleAndFireBurnsHimOut() {
		Game.play(0);
		Game.placeBoy(92);
		// The rock is type 62, and a stumble shows as boy state 5. The fire is type 63, and it
		// leaves the boy in state 7 and dead.
		Game.clearAround(92, 30, 62);
		Game.press(Game.RIGHT);
		Game.waitFor("a stumble", () -> Game.boy().state == 5, 3);
		Game.release(Game.RIGHT);
		assertFalse(Game.boy().isDead);
		Game.placeBoy(262);
		Game.clearAround(262, 30, 63);
		Game.press(Game.RIGHT);
		Game.waitFor("burnt out", () -> Game.boy().state == 7 && Game.boy().isDead, 3);
		Game.release(Game.RIGHT);
	}

	@Test
	public void touchingAnEnemyKills() {
		Game.play(0);
		Game.placeBoy(540);
		Game.clearAround(540, 40, 82);
		Game.waitFor("the walker comes", () -> Game.boy().isDead, 8);
		// State 6 is a death by touch.
		assertEquals(6, Game.boy().state);
	}

	@Test
	public void dollCarrierDropsTheDollAndTakingItSetsTheStageBit() {
		Game.play(0);
		// Keeps the carrier (type 70). It stays in slot 0, and it turns into the doll item (type
		// 50).
		Game.clearAround(12, 60, 70);
		Chr carrier = WonderBoy.chrAll[0];
		assertTrue(carrier.isDoll);
		Game.press(Game.RIGHT);
		Game.waitFor("the doll item", () -> carrier.type == 50, 5);
		Game.release(Game.RIGHT);
		Game.waitFor("on his feet", () -> Game.boy().state != 5 && Game.boy().isOnGround, 3);
		// One column left of the doll, so the jump lands on it.
		Game.placeBoy(carrier.x / 1536 - 1);
		Game.key(Game.UP);
		Game.waitFor("the doll taken", () -> (Game.boy().doll & 1) != 0, 3);
	}

	@Test
	public void hiddenBlockHitFromBelowGivesAPanelAndTheFourthIsAnExtraLife() {
		Game.play(0);
		Game.placeBoy(130);
		Game.clearAround(130, 30, 57);
		// Three panels already given, so this hit gives the fourth, the extra-life panel (type
		// 55).
		Chr.panel = 3;
		Game.key(Game.UP);
		Game.waitFor("the extra life panel", () -> Game.find(55, 135) != null, 3);
		Chr panel = Game.find(55, 135);
		int rest = Game.boy().rest;
		Game.placeBoy(panel.x / 1536);
		Game.key(Game.UP);
		Game.waitFor("an extra life", () -> Game.boy().rest == rest + 1, 3);
	}

	@Test
	public void springBouncesAndPlatformsCarry() {
		Game.play(0);
		Game.placeBoy(212);
		Game.clearAround(212, 30, 104);
		Game.press(Game.RIGHT);
		Game.key(Game.UP);
		// The spring (type 104) throws the boy up faster than 5000 units a frame, and a type-105
		// object appears.
		Game.waitFor("the bounce", () -> Game.boy().vy < -5000 && Game.find(105, 220) != null, 3);
		Game.release(Game.RIGHT);

		Game.placeBoy(872);
		Game.clearAround(872, 30, 118);
		Chr platform = Game.find(118, 880);
		Game.waitFor("the platform moving", () -> platform.isActive, 2);
		Game.between(() -> {
			// 256 units (1 px) above the platform's top, so the boy lands and rides.
			Game.boy().setPosition(platform.x, platform.y1 - Game.boy().height - 256);
			Game.boy().vy = 0;
		});
		Game.waitFor("riding", () -> Game.boy().isRideOn, 2);
		int x = Game.boy().x;
		Game.frames(10);
		assertTrue("carried", Game.boy().isRideOn && Game.boy().x != x);
	}

	@Test
	public void statusBarRedrawsScoreLivesAndEnergy() {
		Game.play(0);
		Game.clearAround(12, 60);
		// spare lives: one icon each, 12 px apart from the left of the status bar
		int rest = Game.boy().rest;
		// Icon k sits at x 6 + 12k + 2 and y 23. The last spare life's icon is orange, and the
		// slot after it is not.
		assertEquals(0xffa040, Game.pixel(6 + (rest - 1) * 12 + 2, 23));
		assertNotEquals(0xffa040, Game.pixel(6 + rest * 12 + 2, 23));
		Game.between(() -> Game.boy().addScore(1230));
		Game.frames(2);
		// prevScore follows the score once the bar has redrawn.
		assertEquals(1230, WonderBoy.prevScore);
		Game.between(() -> Game.boy().addRest(1));
		Game.frames(2);
		assertEquals(0xffa040, Game.pixel(6 + rest * 12 + 2, 23));
		// energy: cell k at x 51 + 3k is bright below life >> 8 and dark above it
		Game.between(() -> Game.boy().life = 20 << 8);
		Game.frames(2);
		// At 20 energy, cell 18 is bright and cell 21 dark.
		assertEquals(0xffff00, Game.pixel(51 + 3 * 18, 26));
		assertEquals(0x949400, Game.pixel(51 + 3 * 21, 26));
	}

	@Test
	public void mirroredRegionIsFlippedAndKeepsTheCallersClip() {
		// a 4 x 1 source, red then blue, drawn mirrored at the top left of an 8 x 8 image
		Image src = Image.createImage(4, 1);
		Graphics g = src.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 2, 1);
		g.setColor(0x0000ff);
		g.fillRect(2, 0, 2, 1);
		Image dest = Image.createImage(8, 8);
		g = dest.getGraphics();
		// Draws the whole 4 x 1 source mirrored at 0,0.
		GraphicsUtil.drawRegion(g, src, 0, 0, 4, 1, GraphicsUtil.TRANS_MIRROR, 0, 0, Graphics.LEFT | Graphics.TOP);
		int[] row = new int[4];
		dest.getRGB(row, 0, 4, 0, 0, 4, 1);
		// After mirroring, the first pixel is blue and the fourth is red.
		assertEquals(0x0000ff, row[0] & 0xffffff);
		assertEquals(0xff0000, row[3] & 0xffffff);
		// The clip stays the full 8 x 8 after the draw.
		assertEquals(8, g.getClipWidth());
		assertEquals(8, g.getClipHeight());
	}
}
