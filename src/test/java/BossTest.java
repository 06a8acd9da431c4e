/*
 * Drives the running game through the boss rounds, and checks some boss rules on Chr objects built
 * directly. meetTheBoss starts a stage, puts the boy at column 985 and clears everything nearby
 * except types 102 (the boss), 106 (the platform) and 2 (the girl). defeat then brings the boss
 * down, and takeTheDropAndRide carries the boy on to the clear. The game's static state (stage,
 * dolls, hiscores, options) lasts from test to test. Each test therefore sets what it relies on,
 * and @Before puts the options back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The boss rounds, the all clear and the ending. */
public class BossTest {

	/**
	 * Runs before each test. Game.start launches the MIDlet only once per JVM, and the options are
	 * forced again because an earlier test may have changed them.
	 */
	@Before
	public void defaults() {
		Game.startWithEasyModeAndNoAutoFire();
	}

	/** Starts a boss round with the boy near the boss, which is awake. */
	private static Chr meetTheBoss(int stage) {
		Game.play(stage);
		// Column 985 is 985 * 1536 = 1512960 in x units, which are 1/256 px with 6 px per column.
		Game.placeBoy(985);
		Game.clearAround(985, 40, 102, 106, 2);
		// find returns the type-102 object nearest column 1000. The lambda below captures it, so
		// it is looked up once, before the wait.
		Chr boss = Game.find(102, 1000);
		// The tests take state 6 as awake. If it does not come within 3 s, the wait fails and
		// lists the logged errors.
		Game.waitFor("the boss awake", () -> boss.state == 6, 3);
		return boss;
	}

	/** Jumps and throws the axe at once, so that it meets the boss's head, until the boss is down. */
	private static void defeat(Chr boss) {
		// The change runs between two frames, so the game thread does not see half of it. With
		// life 1, one hit ends the fight.
		Game.between(() -> boss.life = 1);
		Game.waitFor("the boss down", () -> {
			// The boy jumps only from the ground and only within 60 px of the boss, since x counts
			// 256 units a pixel.
			if (Game.boy().isOnGround && Math.abs(boss.x - Game.boy().x) < 60 * 256) {
				Game.press(Game.UP);
				// Key 53, the 5 key, throws the axe. It is held down together with UP for one
				// frame, so the axe leaves during the jump and flies high enough for the head.
				Game.press(53);
				Game.frames(1);
				Game.release(Game.UP);
				Game.release(53);
			}
			// State 10 or more counts as down. The wait also stops if the boy dies, so a lost
			// fight does not use up the whole 15 s.
			return boss.state >= 10 || Game.boy().isDead;
		}, 15);
		assertTrue("the boy lives", !Game.boy().isDead);
	}

	/** Takes the boss's drop where it fell, then stands on the platform after the boss. */
	private static void takeTheDropAndRide() {
		// The tests expect the boss's drop in slot 2 of chrAll, as an active type-56 object.
		Chr drop = WonderBoy.chrAll[2];
		Game.waitFor("the drop", () -> drop.type == 56 && drop.isActive, 3);
		// Dividing by 1536 turns the drop's x into a map column.
		Game.placeBoy(drop.x / 1536);
		Chr platform = Game.find(106, 1006);
		Game.between(() -> {
			// Puts the boy 256 units (1 px) above the platform's top, so he lands on it rather
			// than starting inside it.
			Game.boy().setPosition(platform.x, platform.y1 - Game.boy().height - 256);
			Game.boy().vy = 0;
		});
	}

	@Test
	public void bossWalksTurnsThrowsBouncingFireballsAndKillsByTouch() {
		Chr boss = meetTheBoss(3);
		// A stage-3 boss starts with bossLife[0].
		assertEquals(Chr.bossLife[0], boss.life);
		assertTrue("walking left", boss.vx < 0);
		boolean[] bounced = { false };
		Game.waitFor("a fireball bouncing", () -> {
			Chr fireball = Game.find(103, 1000);
			// The flag is kept across polls with |=, because a later poll may find a different
			// fireball. Moving up with count above 1 is taken as a bounce. The flag lives in an
			// array because a lambda can only capture effectively final locals.
			bounced[0] |= fireball != null && fireball.vy < 0 && fireball.count > 1;
			return bounced[0];
		}, 10);
		// The boy is left standing, so the boss walks on into him and kills him by touch.
		Game.waitFor("the boy killed", () -> Game.boy().isDead, 20);
		Game.waitFor("the boss turned", () -> boss.state == 8 && boss.vx > 0, 10);
	}

	@Test
	public void theCastleWallStopsTheBoyBeforeTheMapsEnd() {
		Game.play(3);
		Game.placeBoy(985);
		Game.clearAround(985, 60, 106);
		Game.press(Game.RIGHT);
		int[] x = { 0 }, still = { 0 };
		// jumping all the way, from the ground and from the platform
		Game.waitFor("the boy stopped", () -> {
			Game.key(Game.UP);
			// still counts the polls in a row that leave x unchanged. Ten of them count as
			// stopped.
			still[0] = Game.boy().x == x[0] ? still[0] + 1 : 0;
			x[0] = Game.boy().x;
			return still[0] >= 10 || Game.boy().isDead;
		}, 20);
		Game.release(Game.RIGHT);
		Game.frames(5);
		Game.assertNoErrors();
		// 1572864 = 64 blocks * 96 px * 256, which is the right end of the map.
		assertTrue("x " + x[0], x[0] < 1572864);
	}

	@Test
	public void axeHitsTheBossHighAndBouncesOffLow() {
		// 192 slots, the same count as chrAll. checkWeaponIsHit searches this array, so the boss
		// has to be in it.
		Chr[] all = new Chr[192];
		for (int i = 0; i < 192; i++) {
			all[i] = new Chr();
		}
		Chr boss = all[5];
		boss.init(102, 1536000, 30000, false);
		boss.life = 5;
		Chr axe = new Chr();
		// The axe starts 2000 units (about 8 px) left of the boss and 3000 units above it, which
		// is high. The second throw starts only 1000 above, which is low.
		axe.init(1, boss.x - 2000, boss.y - 3000, false);
		axe.hasCollision = true;
		axe.count = 3;
		axe.checkWeaponIsHit(all);
		assertEquals("a hit point", 4, boss.life);
		assertEquals("the axe is spent", 125, axe.type);

		axe.init(1, boss.x - 2000, boss.y - 1000, false);
		axe.hasCollision = true;
		axe.checkWeaponIsHit(all);
		assertEquals(4, boss.life);
		// A low hit leaves the boss's life as it was, and the axe goes to state 1.
		assertEquals("bounced back", 1, axe.state);
	}

	@Test
	public void bossDefeatedDropsItsItemAndThePlatformRideClearsIntoTheNextArea() {
		Chr boss = meetTheBoss(3);
		defeat(boss);
		Game.waitFor("flying off", () -> boss.state == 11, 3);
		takeTheDropAndRide();
		// thisTask2 goes 9 (clear), then 10 (bonus), then 5 (start of the next area).
		Game.waitFor("the clear", () -> WonderBoy.thisTask2 == 9, 3);
		assertTrue(Game.boy().hasTinasItem);
		Game.waitFor("the bonus", () -> WonderBoy.thisTask2 == 10, 10);
		Game.waitFor("the next area", () -> WonderBoy.thisTask2 == 5, 20);
		assertEquals(4, WonderBoy.stage);
	}

	@Test
	public void allClearOnStage27WithoutEveryDollThenTheEnd() {
		WonderBoy.dolls = 0;
		WonderBoy.hiscores = new int[5];
		Chr boss = meetTheBoss(27);
		// Stage 27's boss uses bossSpeed[6], in whole pixels shifted up 8 bits, and its vx is
		// negative because it walks left.
		assertEquals("area 7's pace", -(Chr.bossSpeed[6] << 8), boss.vx);
		Game.between(() -> Game.boy().doll = 0b111);
		defeat(boss);
		// the spare lives count at the end when easy mode is off
		WonderBoy.options[0] = false;
		// This waits for the item rather than for state 11. By the case table below, stage 27
		// without every doll ends the game with state 12.
		Game.waitFor("the girl's drop", () -> Game.boy().hasTinasItem, 3);
		takeTheDropAndRide();
		Game.waitFor("the all clear", () -> WonderBoy.thisTask2 == 11, 3);
		Chr girl = Game.find(2, 1014);
		Game.waitFor("the boy at the girl", () -> Game.boy().state == 8, 5);
		assertTrue(girl.isVisible);
		// 1551360 = 1010 columns * 1536.
		assertEquals(1551360, Game.boy().x);
		int score = Game.boy().score, life = Game.boy().life;
		Game.waitFor("the bonus counted", () -> WonderBoy.thisTask2 == 12 && WonderBoy.thisTask3 >= 150, 40);
		// the bonus may have crossed a score that adds a life
		int rest = Game.boy().rest;
		Game.waitFor("the end", () -> WonderBoy.thisTask2 == 13, 5);
		// Replays the tally with the energy read before it started: 32 steps of
		// translateLifeToScore.
		int bonus = Game.roundBonus(life);
		Game.frames(2);
		// Example: with 3 dolls and rest 2, the expected score is score + bonus + 30000 + 200000.
		assertEquals("round bonus, 3 dolls and the spare lives", score + bonus + 3 * 10000 + rest * 100000,
				Game.boy().score);
		int total = Game.boy().score;
		Game.frames(10);
		// With no key pressed, the end screen stays at step 13.
		assertEquals("waits for select", 13, WonderBoy.thisTask2);
		Game.key(Game.SELECT);
		Game.waitFor("the title", () -> WonderBoy.thisTask1 == 4, 10);
		assertEquals(total, WonderBoy.hiscores[0]);
		// Record 9 of the SRAM holds the top score as an integer at offset 0.
		assertEquals("saved", total, AgesBase.getInteger(AgesBase.readSram(9), 0));
	}

	@Test
	public void stage27WithEveryDollGoesOnToStage28() {
		// 0x0fffffff sets 28 bits, one doll for each of stages 0..27.
		WonderBoy.dolls = 0x0fffffff;
		Chr boss = meetTheBoss(27);
		defeat(boss);
		Game.waitFor("flying off", () -> boss.state == 11, 3);
		takeTheDropAndRide();
		Game.waitFor("the clear", () -> WonderBoy.thisTask2 == 9, 3);
		Game.waitFor("the next stage", () -> WonderBoy.thisTask2 == 5, 30);
		assertEquals(28, WonderBoy.stage);
	}

	@Test
	public void bossDefeatEndsTheGameOnStage27WithoutEveryDollAndOnStage31() {
		Chr.init(3);
		// Each case is {stage, dolls, expected state}. Stage 27 with bit 0 clear gives 12 (the
		// end) and with all 28 bits gives 11. Stage 31 gives 12 even with every doll, and stage 23
		// with none gives 11.
		int[][] cases = { { 27, 0x0ffffffe, 12 }, { 27, 0x0fffffff, 11 }, { 31, 0x0fffffff, 12 }, { 23, 0, 11 } };
		for (int[] c : cases) {
			Chr.stage = c[0];
			WonderBoy.dolls = c[1];
			Chr boss = new Chr();
			boss.init(102, 1536000, 30000, false);
			boss.isActive = true;
			// Puts the camera 20000 units (about 78 px) left of the boss, so the boss is in view
			// when it acts.
			Chr.setCamera(boss.x - 20000, 0);
			boss.setState(10);
			boss.count = 4;
			// One act from state 10 with count 4 is taken to decide between state 11 and state 12.
			boss.act();
			assertEquals("stage " + c[0] + " dolls " + Integer.toHexString(c[1]), c[2], boss.state);
		}
	}

	@Test
	public void highScoresTakeABetterScoreInItsPlaceButNotATie() {
		WonderBoy.hiscores = new int[] { 500, 400, 300, 200, 100 };
		Game.boy().score = 350;
		// 350 goes in below 400, everything after it moves down one, 100 drops out, and the score
		// is zeroed so it is not entered twice.
		WonderBoy.updateHiscores();
		assertArrayEquals(new int[] { 500, 400, 350, 300, 200 }, WonderBoy.hiscores);
		assertEquals("recorded once", 0, Game.boy().score);
		Game.boy().score = 200;
		// A score of 200 ties the last entry, so the table stays as it is and the score is kept.
		WonderBoy.updateHiscores();
		assertArrayEquals(new int[] { 500, 400, 350, 300, 200 }, WonderBoy.hiscores);
		assertEquals(200, Game.boy().score);
	}
}
