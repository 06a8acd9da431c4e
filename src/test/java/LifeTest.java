/*
 * Checks death, game over and continue, pause and stage clear in the running game. It also checks
 * the checkpoint, the bonus tally and the extra-life thresholds on ChrBoy objects built directly.
 * The game's progress is read from WonderBoy.thisTask2: 7 play, 6 restart, 15 game over, 16
 * continue, 9 clear, 10 bonus and 5 next stage start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Death and continue, pause, stage clear and the rules they rest on. */
public class LifeTest {

	/**
	 * Puts easy mode on and auto fire off before each test, whatever an earlier test left.
	 */
	@Before
	public void defaults() {
		Game.startWithEasyModeAndNoAutoFire();
	}

	@Test
	public void deathRestartsTheStageAtTheCheckpointWithOneLifeFewer() {
		Game.play(0);
		// Column 700 is a little before the hole of block 44. clearAround is given no types, so
		// everything within 40 columns is removed.
		Game.placeBoy(700);
		Game.clearAround(700, 40);
		int rest = Game.boy().rest;
		Game.press(Game.RIGHT);
		Game.waitFor("a fall into the hole of block 44", () -> Game.boy().isDead, 5);
		Game.release(Game.RIGHT);
		Game.waitFor("the restart", () -> WonderBoy.thisTask2 == 6, 8);
		Game.waitFor("play", () -> WonderBoy.thisTask2 == 7, 5);
		assertEquals(rest - 1, Game.boy().rest);
		// the furthest point reached (about column 710) rounded down to a quarter of the map
		assertEquals(2 * 393216 - 8192, Game.boy().x);
		// 393216 is a quarter of the map (256 columns * 1536). After the restart, everything left
		// of that quarter is expected to be gone or of type 125.
		for (Chr c : WonderBoy.chrAll) {
			assertTrue("objects behind the checkpoint are gone", c.type == 125 || c.x >= 2 * 393216);
		}
	}

	@Test
	public void checkpointBeforeTheFirstQuarterIsTheStart() {
		Chr.init(0);
		ChrBoy boy = new ChrBoy();
		boy.type = 0;
		// 393215 is one unit short of the first quarter, so the boy restarts at the start, 18432
		// (12 columns). With 3 * 393216 + 5 he restarts 8192 units (32 px) before the third
		// quarter.
		boy.xMax = 393215;
		boy.initDead();
		assertEquals(18432, boy.x);
		boy.xMax = 393216 * 3 + 5;
		boy.initDead();
		assertEquals(393216 * 3 - 8192, boy.x);
	}

	@Test
	public void gameOverThenContinueYesRestartsWithFreshLivesAndNoGoesToTheTitle() {
		Game.play(0);
		Game.clearAround(12, 40);
		// An empty table puts the score at the top, where it can be checked.
		WonderBoy.hiscores = new int[5];
		Game.between(() -> {
			// No spare lives and 1 energy, so the next frame's drain leads to game over.
			Game.boy().rest = 0;
			Game.boy().score = 4560;
			Game.boy().life = 1;
		});
		Game.waitFor("out of energy", () -> Game.boy().isDead, 3);
		Game.waitFor("game over", () -> WonderBoy.thisTask2 == 15, 8);
		Game.waitFor("continue", () -> WonderBoy.thisTask2 == 16, 10);
		assertEquals("yes first", 0, WonderBoy.cursol);
		Game.key(Game.RIGHT);
		// RIGHT moves the cursor from yes (0) to no (1), and LEFT moves it back before SELECT.
		assertEquals(1, WonderBoy.cursol);
		Game.key(Game.LEFT);
		Game.key(Game.SELECT);
		Game.waitFor("play", () -> WonderBoy.thisTask2 == 7, 8);
		assertEquals("the score went into the high scores", 4560, WonderBoy.hiscores[0]);
		assertEquals(0, Game.boy().score);
		// A continue records the score, then starts from 0 with 2 spare lives.
		assertEquals(2, Game.boy().rest);

		Game.between(() -> {
			Game.boy().rest = 0;
			Game.boy().life = 1;
		});
		Game.waitFor("continue", () -> WonderBoy.thisTask2 == 16, 20);
		// RIGHT picks no, which goes to the title.
		Game.key(Game.RIGHT);
		Game.key(Game.SELECT);
		Game.waitFor("the title", () -> WonderBoy.thisTask1 == 4, 10);
	}

	@Test
	public void pauseFreezesPlayAndTheRightSoftKeyReturnsToTheTitleSavingTheHighScore() {
		Game.play(0);
		Game.clearAround(12, 60);
		Game.key(Game.SOFT1);
		assertTrue(WonderBoy.isPausing);
		// thisTask3 is read as the step counter, which must not move while paused.
		int step = WonderBoy.thisTask3, life = Game.boy().life;
		Game.frames(5);
		assertEquals(step, WonderBoy.thisTask3);
		assertEquals(life, Game.boy().life);
		assertEquals("the pause box", 0x000080, Game.pixel(20, 100));
		Game.key(Game.SOFT1);
		Game.frames(3);
		// The energy drains again only once play has resumed.
		assertTrue("resumed", Game.boy().life < life);

		WonderBoy.hiscores = new int[5];
		Game.between(() -> Game.boy().score = 12340);
		Game.key(Game.SOFT1);
		// SOFT1 pauses, and SOFT2 while paused goes to the title.
		Game.key(Game.SOFT2);
		Game.waitFor("the title", () -> WonderBoy.thisTask1 == 4, 10);
		assertEquals(12340, WonderBoy.hiscores[0]);
		assertEquals(12340, AgesBase.getInteger(AgesBase.readSram(9), 0));
	}

	@Test
	public void stageClearTalliesTheBonusesAndStartsTheNextStage() {
		WonderBoy.stageMax = 0;
		Game.play(0);
		Game.placeBoy(995);
		Game.clearAround(995, 40);
		// Sets stage 0's doll bit, so the clear adds the doll bonus.
		Game.between(() -> Game.boy().doll |= 1);
		Game.press(Game.RIGHT);
		Game.waitFor("the clear", () -> WonderBoy.thisTask2 == 9, 5);
		Game.release(Game.RIGHT);
		int life = Game.boy().life, score = Game.boy().score;
		Game.waitFor("the bonus", () -> WonderBoy.thisTask2 == 10, 10);
		Game.waitFor("the next stage", () -> WonderBoy.thisTask2 == 5, 20);
		assertEquals(1, WonderBoy.stage);
		assertEquals(1, WonderBoy.stageMax);
		assertEquals("the doll bit is kept", 1, WonderBoy.dolls & 1);
		// the energy went into the round bonus, and the doll bonus is as much again
		int bonus = Game.roundBonus(life);
		assertEquals(score + 2 * bonus, Game.boy().score);
		Game.frames(2);
		// Byte 28 of record 9 is expected to hold the saved stageMax.
		assertEquals("saved", 1, AgesBase.readSram(9)[28]);
	}

	@Test
	public void bonusTallyTurnsEnergyIntoPoints() {
		ChrBoy boy = new ChrBoy();
		boy.life = 1000;
		// From 1000, each of three steps takes 256 and gives 320. The 232 left gives 232 * 1.25 =
		// 290, and after that nothing.
		assertEquals(320, boy.translateLifeToScore());
		assertEquals(320, boy.translateLifeToScore());
		assertEquals(320, boy.translateLifeToScore());
		// what is left under 256 counts 1.25 a unit
		assertEquals(290, boy.translateLifeToScore());
		assertEquals(0, boy.translateLifeToScore());
		boy.life = 9000;
		boy.translateLifeToScore();
		// 9000 is cut to 8000 first, then one step of 256 is taken.
		assertEquals("capped at 8000", 8000 - 256, boy.life);
	}

	@Test
	public void scoreThresholdsAddALifeEach() {
		ChrBoy boy = new ChrBoy();
		// 29999 is one short of the first threshold at 30000.
		boy.addScore(29999);
		assertEquals(0, boy.rest);
		boy.addScore(1);
		assertEquals(1, boy.rest);
		boy.addScore(200000);
		assertEquals("120000 and 210000 crossed at once", 3, boy.rest);
		boy.score = 9999000;
		boy.addScore(5000);
		assertEquals("capped", 9999990, boy.score);
		assertEquals(3, boy.rest);
	}
}
