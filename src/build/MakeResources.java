import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the class path folder given as the second argument, from the
 * readable sources in the first (src/main/data): the packs f0..f7 and f61..f65, /1.mid../12.mid and
 * /segalogo.png. A pack is a run of records, each a 2-byte little-endian length and its bytes.
 * Run by the build: java src/build/MakeResources.java src/main/data target/classes
 */
public class MakeResources {

	static File out;

	public static void main(String[] args) throws IOException {
		File data = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();

		List<byte[]> strings = new ArrayList<>();
		strings.add(Files.readAllBytes(new File(data, "strings.txt").toPath()));
		writePack(0, strings);

		List<int[]> sprites = readSprites(new File(data, "sprites.txt"));
		writeImages(new File(data, "images.txt"), sprites);
		writeLevels(new File(data, "levels.txt"), sprites);

		for (int i = 1; i <= 12; i++) {
			write("/" + i + ".mid", silentMidi());
		}
		write("/segalogo.png", png(flat(76, 32, 0xe0e0e0)));
	}

	// ---------------------------------------------------------------- text

	/** The lines of a file, with '#' comments and blank lines dropped, each split into words. */
	static List<String[]> lines(File file) throws IOException {
		List<String[]> lines = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath())) {
			int hash = line.indexOf('#');
			if (hash >= 0) {
				line = line.substring(0, hash);
			}
			line = line.trim();
			if (!line.isEmpty()) {
				lines.add(line.split("\\s+"));
			}
		}
		return lines;
	}

	static int number(String word) {
		return word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
	}

	// ---------------------------------------------------------------- images

	/** sprites.txt: index group image x y width height colour, one line per sprite. */
	static List<int[]> readSprites(File file) throws IOException {
		List<int[]> sprites = new ArrayList<>();
		for (String[] w : lines(file)) {
			if (number(w[0]) != sprites.size()) {
				throw new IOException("sprites.txt: sprite " + w[0] + " out of order");
			}
			sprites.add(new int[] { number(w[1]), number(w[2]), number(w[3]), number(w[4]),
					number(w[5]), number(w[6]), Integer.parseInt(w[7], 16) });
		}
		return sprites;
	}

	/**
	 * images.txt: group slot kind arguments. Group 0 slots 0..14 go to f1, 15..20 to f2 and 21..27 to
	 * f3; group 1 to f5 and group 2 to f4.
	 */
	static void writeImages(File file, List<int[]> sprites) throws IOException {
		int[][] firstSlot = { { 0, 15, 21, 28 }, { 0, 5 }, { 0, 13 } };
		int[][] packs = { { 1, 2, 3 }, { 5 }, { 4 } };
		List<List<byte[]>> records = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			records.add(new ArrayList<byte[]>());
		}
		for (String[] w : lines(file)) {
			int group = number(w[0]);
			int slot = number(w[1]);
			BufferedImage image;
			switch (w[2]) {
			case "flat":
				image = flat(number(w[3]), number(w[4]), Integer.parseInt(w[5], 16));
				break;
			case "digits":
				image = glyphs("0123456789", 10, w);
				break;
			case "letters":
				image = glyphs(">ABCDEFGHIJKLMNOPQRSTUVWXYZ", 17, w);
				break;
			case "tiles":
				image = tiles(w);
				break;
			case "sprites":
				image = sheet(sprites, group, slot, false);
				break;
			case "mirror":
				image = sheet(sprites, group, slot - 1, true);
				break;
			default:
				throw new IOException("images.txt: unknown kind " + w[2]);
			}
			int pack = 0;
			while (slot >= firstSlot[group][pack + 1]) {
				pack++;
			}
			List<byte[]> list = records.get(packs[group][pack]);
			if (list.size() != slot - firstSlot[group][pack]) {
				throw new IOException("images.txt: image " + group + " " + slot + " out of order");
			}
			list.add(png(image));
		}
		for (int pack = 1; pack <= 5; pack++) {
			writePack(pack, records.get(pack));
		}
	}

	static BufferedImage flat(int width, int height, int colour) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(colour));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	/**
	 * 8x8 cells, `perRow` to a row, each character drawn with a plain font in the colour w[3], on a
	 * clear ground or on the colour w[4] where one is given. The letter sheet's first cell, '@', is
	 * the cursor, drawn as '>'.
	 */
	static BufferedImage glyphs(String chars, int perRow, String[] w) {
		int rows = (chars.length() + perRow - 1) / perRow;
		BufferedImage image = new BufferedImage(perRow * 8, rows * 8, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (w.length > 4) {
			g.setColor(new Color(Integer.parseInt(w[4], 16)));
			g.fillRect(0, 0, perRow * 8, rows * 8);
		}
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 10));
		g.setColor(new Color(Integer.parseInt(w[3], 16)));
		for (int i = 0; i < chars.length(); i++) {
			g.drawString(chars.substring(i, i + 1), i % perRow * 8 + 1, i / perRow * 8 + 8);
		}
		g.dispose();
		return image;
	}

	/** A tile sheet: 6x7 tiles, 16 to a row, tile t of the colour given t-th after the kind. */
	static BufferedImage tiles(String[] w) {
		int count = w.length - 3;
		BufferedImage image = new BufferedImage(96, (count + 15) / 16 * 7, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int t = 0; t < count; t++) {
			g.setColor(new Color(Integer.parseInt(w[3 + t], 16)));
			g.fillRect(t % 16 * 6, t / 16 * 7, 6, 7);
		}
		g.dispose();
		return image;
	}

	/**
	 * A sprite sheet sized to hold every region that the sprite table takes from it, each filled
	 * with its sprite's colour. The mirror sheet holds the same regions, each flipped.
	 */
	static BufferedImage sheet(List<int[]> sprites, int group, int slot, boolean mirror) {
		int width = 1, height = 1;
		for (int[] s : sprites) {
			if (s[0] == group && s[1] == slot) {
				width = Math.max(width, s[2] + s[4]);
				height = Math.max(height, s[3] + s[5]);
			}
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		for (int[] s : sprites) {
			if (s[0] == group && s[1] == slot) {
				g.setColor(new Color(s[6]));
				g.fillRect(s[2], s[3], s[4], s[5]);
				// a darker edge marks the side the sprite faces
				g.setColor(new Color(s[6]).darker().darker());
				g.fillRect(mirror ? s[2] : s[2] + s[4] - 2, s[3], 2, s[5]);
			}
		}
		g.dispose();
		return image;
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- level data

	/**
	 * levels.txt: `pack N` starts pack fN; each record after it starts with a word:
	 * `bytes` (the numbers that follow, one byte each), `sprites` (the sprite table, 6 bytes a
	 * sprite), `map` (runs of `count block groundDelta cameraDelta`, 64 blocks of 3 bytes),
	 * `placement` (`type column dy mask`, 5 bytes an object, the column high byte first),
	 * `tilemap FORM` (40 rows of 16 tiles showing land form FORM, or `none` for no tiles) and
	 * `empty`.
	 */
	static void writeLevels(File file, List<int[]> sprites) throws IOException {
		int pack = -1;
		List<byte[]> records = new ArrayList<>();
		ByteArrayOutputStream record = null;
		String kind = "";
		for (String[] w : lines(file)) {
			String word = w[0];
			if (Character.isDigit(word.charAt(0)) || word.charAt(0) == '-') {
				int[] n = new int[w.length];
				for (int i = 0; i < w.length; i++) {
					n[i] = number(w[i]);
				}
				if (kind.equals("map")) {
					for (int i = 0; i < n[0]; i++) {
						record.write(n[1]);
						record.write(i == 0 ? n[2] : 0);
						record.write(i == 0 ? n[3] : 0);
					}
				} else if (kind.equals("placement")) {
					record.write(n[0]);
					record.write(n[1] >> 8);
					record.write(n[1]);
					record.write(n[2]);
					record.write(n[3]);
				} else {
					for (int v : n) {
						record.write(v);
					}
				}
				continue;
			}
			if (record != null) {
				records.add(finish(kind, record));
				record = null;
			}
			if (word.equals("pack")) {
				if (pack >= 0) {
					writePack(pack, records);
				}
				pack = number(w[1]);
				records = new ArrayList<>();
				continue;
			}
			kind = word;
			record = new ByteArrayOutputStream();
			if (word.equals("sprites")) {
				for (int[] s : sprites) {
					for (int i = 0; i < 6; i++) {
						record.write(s[i]);
					}
				}
			} else if (word.equals("tilemap")) {
				record.write(tileMap(w[1].equals("none") ? -1 : number(w[1])));
			} else if (!word.equals("bytes") && !word.equals("map") && !word.equals("placement")
					&& !word.equals("empty")) {
				throw new IOException("levels.txt: unknown record " + word);
			}
		}
		if (record != null) {
			records.add(finish(kind, record));
		}
		writePack(pack, records);
	}

	static byte[] finish(String kind, ByteArrayOutputStream record) throws IOException {
		if (kind.equals("map") && record.size() != 0 && record.size() != 64 * 3) {
			throw new IOException("levels.txt: a map holds " + record.size() / 3 + " blocks, not 64");
		}
		return record.toByteArray();
	}

	/**
	 * Tile 0 is sky, 1 the ground's surface and 2 the ground below it. The surface row of each
	 * column follows Chr.calcEarthY: row 22 for flat ground, none over a hole quarter.
	 */
	static byte[] tileMap(int form) {
		byte[] map = new byte[640];
		if (form < 0) {
			return map;
		}
		for (int c = 0; c < 16; c++) {
			int top;
			if (form < 16) {
				top = (form & (1 << (3 - c / 4))) != 0 ? 22 : 40;
			} else if (form == 16) {
				top = 10;
			} else if (form == 17 || form == 18) {
				top = (c < 8) == (form == 17) ? 26 : 22;
			} else if (form == 19 || form == 20) {
				top = form == 19 ? 24 - c / 4 : 20 + c / 4;
			} else {
				int rise = c < 8 ? c / 4 : (15 - c) / 4;
				top = form == 21 ? 22 - rise : 22 + rise;
			}
			for (int r = top; r < 40; r++) {
				map[r * 16 + c] = (byte) (r == top ? 1 : 2);
			}
		}
		return map;
	}

	// ---------------------------------------------------------------- files

	/** A one-track MIDI file that holds one silent beat. */
	static byte[] silentMidi() {
		return new byte[] {
			'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 0x60, (byte) 0xff, 0x2f, 0 };
	}

	static void writePack(int pack, List<byte[]> records) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] r : records) {
			if (r.length > 0xffff) {
				throw new IOException("f" + pack + ": a record of " + r.length + " bytes is too long");
			}
			bytes.write(r.length);
			bytes.write(r.length >> 8);
			bytes.write(r);
		}
		write("f" + pack, bytes.toByteArray());
	}

	static void write(String name, byte[] data) throws IOException {
		try (OutputStream o = new FileOutputStream(new File(out, name))) {
			o.write(data);
		}
	}
}
