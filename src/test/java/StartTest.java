import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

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
	public void packRecordsComeWholeFromAStreamThatGivesTwoBytesAtATime() throws Exception {
		Game.start();
		byte[] pack = { 5, 0, 'a', 'b', 'c', 'd', 'e', 2, 0, 'x', 'y' };
		giveTwoBytesAtATime(pack);
		assertArrayEquals("abcde".getBytes(), AgesBase.loadResource());
		assertArrayEquals("xy".getBytes(), AgesBase.loadResource());
		giveTwoBytesAtATime(pack);
		assertTrue(AgesBase.skipResource(1));
		assertArrayEquals("xy".getBytes(), AgesBase.loadResource());
		// a pack that ends early is a failure, whether the record is read or skipped
		assertFalse("past the end", AgesBase.skipResource(1));
		AgesBase.fileOpen(new byte[] { 5, 0, 'a', 'b' });
		assertNull(AgesBase.loadResource());
		AgesBase.fileOpen(new byte[] { 5, 0, 'a', 'b' });
		assertFalse(AgesBase.skipResource(1));
	}

	/** Opens a pack as a stream whose reads and skips pass at most two bytes, as a jar's may. */
	private static void giveTwoBytesAtATime(byte[] pack) throws Exception {
		Field is = AgesBase.class.getDeclaredField("is");
		is.setAccessible(true);
		is.set(null, new FilterInputStream(new ByteArrayInputStream(pack)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 2));
			}

			public long skip(long n) throws IOException {
				return super.skip(Math.min(n, 2));
			}
		});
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
