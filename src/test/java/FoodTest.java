import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class FoodTest {

	/**
	 * In hard mode (12 a frame, and no axe) the energy a stage starts with lasts about 510 frames,
	 * while crossing it takes about 900: the food along the way has to make up the rest.
	 */
	@Test
	public void foodAlongTheStageLastsToItsEndInHardMode() {
		Game.start();
		WonderBoy.options[0] = false;
		Game.play(0);
		// only the food and the ground are left
		Game.between(() -> {
			for (Chr c : WonderBoy.chrAll) {
				if (c.attr != 3) {
					c.die();
				}
			}
		});
		ChrBoy boy = WonderBoy.chrBoy;
		Game.press(Game.RIGHT);
		while (WonderBoy.thisTask2 == 7) {
			Game.frames(1);
			assertFalse("dead at x " + (boy.x >> 8) + " with energy " + boy.life, boy.isDead);
			// jump the holes in blocks 10, 30 and 44
			for (int block : new int[] { 10, 30, 44 }) {
				int edge = block * 96 + 24 - (boy.x >> 8);
				if (edge > 6 && edge < 20 && boy.isOnGround) {
					Game.key(Game.UP);
				}
			}
		}
		Game.release(Game.RIGHT);
		Game.waitFor("the clear", () -> WonderBoy.thisTask2 == 9, 1);
	}
}
