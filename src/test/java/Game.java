import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Starts the real MIDlet once in the test JVM, on MicroEmulator's headless host with a 176x208
 * screen and a record store in memory, and drives it with key presses sent the way MicroEmulator
 * sends them. Each test class runs in a JVM of its own (pom.xml).
 */
final class Game {

	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

	/** Exceptions that the host logged or that ended a thread. */
	static final List<Throwable> errors = new Vector<Throwable>();

	static void start() {
		if (AgesBase.midlet == null) {
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
			Logger.addAppender(event -> {
				if (event.getThrowable() != null) {
					errors.add(event.getThrowable());
				}
			});
			Headless.main(new String[] { "--resizableDevice", "176", "208", "--appclassloader", "system",
					"WonderBoy" });
			waitFor("the title page", () -> WonderBoy.thisTask1 == 4 && WonderBoy.thisTask2 >= 4, 30);
		}
	}

	static void startWithEasyModeAndNoAutoFire() {
		start();
		WonderBoy.options[0] = true;
		WonderBoy.options[1] = false;
	}

	static ChrBoy boy() {
		return WonderBoy.chrBoy;
	}

	/** The round bonus that the tally makes of the boy's energy: 32 frames of translateLifeToScore. */
	static int roundBonus(int life) {
		ChrBoy tally = new ChrBoy();
		tally.life = life;
		int bonus = 0;
		for (int i = 0; i < 32; i++) {
			bonus += tally.translateLifeToScore();
		}
		return bonus;
	}

	/** Goes back to the first title page from any title page, the menu, the settings or a confirmation. */
	static void toTitle() {
		start();
		if (WonderBoy.thisTask1 == 5) {
			// the right soft key goes back to the title from stage select, or from play once paused
			if (WonderBoy.thisTask2 != 4 && !WonderBoy.isPausing) {
				key(SOFT1);
			}
			key(SOFT2);
			waitFor("the title page", () -> WonderBoy.thisTask1 == 4 && WonderBoy.thisTask2 >= 4, 10);
		}
		while (WonderBoy.thisTask2 != 4) {
			switch (WonderBoy.thisTask2) {
			case 8:
				// the menu's last entry
				while (WonderBoy.cursol != 2) {
					key(UP);
				}
				key(SELECT);
				break;
			case 9:
				// the settings' last entry, save
				while (WonderBoy.cursol != 5) {
					key(UP);
				}
				key(SELECT);
				break;
			default:
				key(RIGHT);
			}
		}
		frames(1);
	}

	/**
	 * Starts a stage the way a player does: the menu's first entry, then stage select, which offers
	 * the stage once the saved progress (stageMax) reaches it.
	 */
	static void play(int stage) {
		toTitle();
		WonderBoy.stageMax = Math.max(WonderBoy.stageMax, stage);
		WonderBoy.stage = stage;
		key(SELECT);
		key(SELECT);
		waitFor("stage select", () -> WonderBoy.thisTask1 == 5 && WonderBoy.thisTask2 == 4, 10);
		frames(2);
		key(SELECT);
		waitFor("play", () -> WonderBoy.thisTask2 == 7, 10);
	}

	/** Runs a change to the game's state while its thread sleeps between two frames. */
	static void between(Runnable change) {
		int counter = AgesBase.commonCounter;
		waitFor("a new frame", () -> AgesBase.commonCounter != counter, 5);
		AgesBase.sleep(20);
		change.run();
	}

	/** Puts the boy on the ground at a map column (6 px), with the camera following him. */
	static void placeBoy(int column) {
		between(() -> {
			ChrBoy boy = WonderBoy.chrBoy;
			boy.isOnGround = true;
			boy.setPositionFromGround(column * 1536, 0);
			boy.vx = 0;
			boy.vy = 0;
			Chr.setCamera(boy.x - 18432, Chr.calcCameraY(boy.x - 18432));
			WonderBoy.isRepaint = true;
		});
		frames(2);
	}

	/** Removes the placed objects within `columns` of a column, but for those of the types kept. */
	static void clearAround(int column, int columns, int... kept) {
		between(() -> {
			for (int i = 0; i < 192; i++) {
				Chr c = WonderBoy.chrAll[i];
				boolean keep = false;
				for (int type : kept) {
					keep |= c.type == type;
				}
				if (!keep && Math.abs(c.x - column * 1536) <= columns * 1536) {
					c.die();
				}
			}
		});
	}

	/** The placed object of a type nearest to a map column, or null. */
	static Chr find(int type, int column) {
		Chr found = null;
		for (int i = 0; i < 192; i++) {
			Chr c = WonderBoy.chrAll[i];
			if (c.type == type && (found == null
					|| Math.abs(c.x - column * 1536) < Math.abs(found.x - column * 1536))) {
				found = c;
			}
		}
		return found;
	}

	/** Presses and releases a key, then lets two frames run so that the game has read it. */
	static void key(int keyCode) {
		press(keyCode);
		release(keyCode);
		frames(2);
	}

	static void press(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	static void release(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	static void frames(int n) {
		int end = AgesBase.commonCounter + n;
		waitFor(n + " frames", () -> AgesBase.commonCounter >= end, 5 + n / 10);
	}

	static void waitFor(String what, BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited " + seconds + " s for " + what + "; errors: " + errors);
			}
			AgesBase.sleep(10);
		}
	}

	/**
	 * The screen that the game draws on (the image behind the first Graphics it was given, which
	 * it keeps), taken between two frames so that no frame is half drawn: 176 x 208 colours.
	 */
	static int[] screen() {
		int[] screen = new int[176 * 208];
		between(() -> {
			J2SEMutableImage image = (J2SEMutableImage) ((J2SEDisplayGraphics) AgesBase.gcFrame).getImage();
			((BufferedImage) image.getImage()).getRGB(0, 0, 176, 208, screen, 0, 176);
		});
		for (int i = 0; i < screen.length; i++) {
			screen[i] &= 0xffffff;
		}
		return screen;
	}

	static int pixel(int x, int y) {
		return screen()[y * 176 + x];
	}

	static void assertNoErrors() {
		assertTrue("errors: " + errors, errors.isEmpty());
	}
}
