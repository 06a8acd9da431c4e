import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadsThroughTheLogoToTheTitlePage() {
		Game.start();
		// what loading read: every image of f1 and f2, and all 126 object types
		for (int i = 0; i < 21; i++) {
			assertNotNull("image " + i, WonderBoy.imgAll[0][i]);
		}
		assertEquals(126 * 8, Chr.chrData.length);
		// the logo step made the back buffer that the title pages draw on
		assertNotNull(WonderBoy.gc);
		assertEquals(4, WonderBoy.thisTask1);
		assertEquals(4, WonderBoy.thisTask2);
		Game.frames(3);
		// the title page's background, at the bottom right of the screen
		assertEquals(0xdbdbb6, Game.pixel(150, 190));
		Game.assertNoErrors();
	}

	@Test
	public void firstStartWritesTheDefaults() {
		Game.start();
		byte[] record = AgesBase.readSram(9);
		assertEquals(30, record.length);
		for (int i = 0; i < 29; i++) {
			assertEquals("byte " + i, 0, record[i]);
		}
		assertEquals("every option on", 0x0f, record[29]);
		assertEquals(0, WonderBoy.stageMax);
		assertEquals(0, WonderBoy.hiscores[0]);
	}
}
