/*
 * Checks that the right soft key on a title page stops the game loop: iRunning turns false, then
 * commonCounter stops advancing over 300 ms.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

	@Test
	public void rightSoftKeyOnATitlePageEndsTheMidlet() {
		Game.start();
		Game.key(Game.RIGHT);
		Game.press(Game.SOFT2);
		Game.release(Game.SOFT2);
		Game.waitFor("the game loop to be told to stop", () -> !AgesBase.midlet.iRunning, 5);
		AgesBase.sleep(200);
		int counter = AgesBase.commonCounter;
		AgesBase.sleep(300);
		assertEquals("the game loop has stopped", counter, AgesBase.commonCounter);
	}
}
