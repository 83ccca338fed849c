/*
 * Drives the Scene window end to end. Each test starts a window through Scene.main and loads PNGs
 * written to a per-test folder, answering the window's own file dialogs. It then presses Save,
 * OldSave or Reorder and checks the bytes written and the comment text. png builds images whose
 * colours appear in a known order, and choose clicks a button and fills in the JFileChooser it
 * opens. start records every window it finds in scenes so close can dispose them after each test.
 * The -fp and -mp command-line modes of Scene.main are checked by the files they write and by what
 * they print.
 */
package com.main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the window's jobs on the real Scene (under Xvfb), answering its file dialogs as a person would. */
class SceneTest
{
	/**
	 * Four colours in pixel order: white, a red, a green and black. As a 16x8 picture they load
	 * with depth 2, and the OldSave test orders them black, red, green, white.
	 */
	static final int[] WRGB = {0xFFFFFF, 0xAA0000, 0x00AA00, 0x000000};

	/**
	 * JUnit creates this folder afresh for each test; pictures, palette files and outputs all go
	 * here and are read back by path.
	 */
	@TempDir
	File dir;
	/**
	 * Each Scene that start finds showing, so close can dispose it. Tests that call load several
	 * times keep adding to this list.
	 */
	List<Scene> scenes = new ArrayList<>();

	@AfterEach
	void close()
	{
		// Disposed windows stop showing, so they are not picked up as new by a later start.
		scenes.forEach(Frame::dispose);
	}

	/** Pixel i of a w x h image gets colour i modulo the count, so colours first appear in the order given. */
	static File png(File _file, int _w, int _h, int[] _colors) throws Exception
	{
		// TYPE_INT_RGB keeps 24-bit colour only, so the colours are given without alpha.
		BufferedImage img = new BufferedImage(_w, _h, BufferedImage.TYPE_INT_RGB);
		// Row-major fill. With _w = 16 and four colours, every row repeats colours 0,1,2,3. With
		// 40 colours, row 1 starts at colour 16.
		for (int i = 0; i < _w * _h; i++)
			img.setRGB(i % _w, i / _w, _colors[i % _colors.length]);
		ImageIO.write(img, "png", _file);
		return _file;
	}

	/**
	 * Colour i is (3i) << 16 | 0x10: red steps by 3 and blue stays 0x10, so colors(16) has reds 0
	 * to 45. Red stays within its byte for counts up to 86.
	 */
	static int[] colors(int _count)
	{
		int[] c = new int[_count];
		for (int i = 0; i < _count; i++)
			c[i] = (i * 3) << 16 | 0x10;
		return c;
	}

	Scene start()
	{
		// Scene.main with no arguments opens a window. The scan adds each showing Scene not
		// already recorded, and the last one added is returned; if none is new, the get throws.
		Scene.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f instanceof Scene s && f.isShowing() && !scenes.contains(s))
				scenes.add(s);
		return scenes.get(scenes.size() - 1);
	}

	/** Clicks the button, then picks the file in the file dialog it opens. */
	static void choose(JButton _button, File _file) throws Exception
	{
		// The click is queued on the event thread because it opens a modal dialog that would block
		// the caller. The loop then polls every 25 ms, up to 400 times (about 10 seconds), for a
		// showing JDialog whose first content component is a JFileChooser.
		SwingUtilities.invokeLater(_button::doClick);
		JFileChooser fc = null;
		for (int i = 0; fc == null && i < 400; i++)
		{
			Thread.sleep(25);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JFileChooser c)
					fc = c;
		}
		// Copied to a final local for the lambda. If no chooser appeared it is null, and the
		// invokeAndWait below throws.
		JFileChooser chooser = fc;
		// Selecting and approving on the event thread closes the dialog, so the button's handler
		// goes on with the chosen file.
		SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(_file); chooser.approveSelection(); });
		// An empty round trip on the event thread, so events queued before it have run before the
		// test reads files or text.
		SwingUtilities.invokeAndWait(() -> {});
	}

	Scene load(File _image) throws Exception
	{
		// Every load opens a fresh window, so a test that loads again works on a new Scene.
		Scene s = start();
		choose(s.bLoad, _image);
		return s;
	}

	static byte[] read(File _file) throws Exception
	{
		return Files.readAllBytes(_file.toPath());
	}

	static List<String> modes(Scene _s)
	{
		List<String> l = new ArrayList<>();
		// The mode combo box entries, in order, as filled by the last load.
		for (int i = 0; i < _s.cbModes.getItemCount(); i++)
			l.add(_s.cbModes.getItemAt(i));
		return l;
	}

	@Test
	void startShowsControlsWithSavingDisabled()
	{
		Scene s = start();
		assertEquals(" Load ", s.bLoad.getText());
		assertTrue(s.bLoad.isEnabled());
		// Before any image is loaded, Save, OldSave, Reorder and the mode list are all disabled.
		assertFalse(s.bSave.isEnabled() || s.bOldSave.isEnabled() || s.bReorderCmap.isEnabled() || s.cbModes.isEnabled());
		assertEquals(" Reorder dark to light ", s.bReorderCmap.getText());
		assertEquals(0, s.spInterLeaveLenght.getValue());
	}

	@Test
	void loadReportsSizeDepthAndModes() throws Exception
	{
		// 16 colours in 32x16 give depth 4 and the modes Bitmap, Chunky 4 and Chunky 8. The
		// preview icon is 64 wide, twice the image width.
		Scene s = load(png(new File(dir, "p16.png"), 32, 16, colors(16)));
		assertTrue(s.taComments.getText().contains("Size: 32x16,  Color count:16, Depth:4"));
		assertEquals(List.of("Bitmap", "Chunky 4", "Chunky 8"), modes(s));
		assertEquals(64, s.iconXmg.getIconWidth());
		assertTrue(s.bSave.isEnabled());

		// Four colours give depth 2, which adds Chunky 2.
		s = load(png(new File(dir, "p4.png"), 16, 8, WRGB));
		assertTrue(s.taComments.getText().contains("Depth:2"));
		assertEquals(List.of("Bitmap", "Chunky 2", "Chunky 4", "Chunky 8"), modes(s));

		// 17 colours leave only Bitmap and Chunky 8.
		s = load(png(new File(dir, "p17.png"), 32, 16, colors(17)));
		assertEquals(List.of("Bitmap", "Chunky 8"), modes(s));
	}

	@Test
	void loadOfNoImageSaysSo() throws Exception
	{
		// The file has a PNG name but text inside. The load reports the absolute path and leaves
		// Save disabled.
		File f = new File(dir, "text.png");
		Files.writeString(f.toPath(), "no image");
		Scene s = load(f);
		assertTrue(s.taComments.getText().contains("! Can't load " + f.getAbsolutePath()));
		assertFalse(s.bSave.isEnabled());
	}

	@Test
	void saveWritesImgAndPackedCopy() throws Exception
	{
		Scene s = load(png(new File(dir, "p16.png"), 32, 16, colors(16)));
		File out = new File(dir, "p16.img");
		choose(s.bSave, out);
		byte[] img = read(out);
		// Header: the letters Img, width 32 and height 16 as big-endian shorts at offsets 4 and 6,
		// 16 colours at 10 and 4 planes at 11. The palette of 12-bit shorts follows, and colour 0
		// (0x000010) becomes 0x001.
		assertArrayEquals(new byte[] {'I', 'm', 'g', 0, 0, 32, 0, 16, 0, 0, 16, 4, 0, 1}, Arrays.copyOf(img, 14));
		// 12 header bytes, 16 two-byte palette entries, then 4 planes of 32*16/8 = 64 bytes each:
		// 300 bytes in all. Plane 0 begins at 12 + 32 = 44.
		assertEquals(12 + 16 * 2 + 4 * 64, img.length);
		// plane 0 of the first 8 pixels (indices 0..7) is 01010101
		assertEquals(0x55, img[44] & 0xFF);

		// Save also writes a packed copy with a trailing z on the name. Its first four bytes hold
		// the unpacked length.
		byte[] z = read(new File(dir, "p16.imgz"));
		assertEquals(img.length, XFile.bytesToInt(z, 0));
		// the ARJ data after the stripped headers ends with the archive's end header
		assertArrayEquals(new byte[] {0x60, (byte)0xEA, 0, 0}, Arrays.copyOfRange(z, z.length - 4, z.length));
		assertTrue(s.taComments.getText().contains("ARJ result:Ok"));
	}

	/** The bundled packer runs from a folder whose name has a space. */
	@Test
	void saveFromFolderWithSpacePacks() throws Exception
	{
		// The packer is copied into com/resources under a folder named "a b". A fresh class loader
		// then gets the compiled classes, the JSON library and that folder. Its parent is the
		// platform loader, so Scene is loaded anew by this loader.
		File res = new File(dir, "a b/com/resources");
		res.mkdirs();
		Files.copy(new File("stubs/com/resources/arjbeta.exe").toPath(), new File(res, "arjbeta.exe").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		URL[] urls = {Scene.class.getProtectionDomain().getCodeSource().getLocation(), JSONObject.class.getProtectionDomain().getCodeSource().getLocation(), new File(dir, "a b").toURI().toURL()};
		File src = png(new File(dir, "p.png"), 16, 8, WRGB);
		try (URLClassLoader l = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()))
		{
			Class<?> c = l.loadClass("com.main.Scene");
			JFrame s = (JFrame)c.getDeclaredConstructor().newInstance();
			// This Scene is a different class from the one compiled against, so the private initUI
			// and innerARJPack are reached by reflection. Both run on the event thread, and
			// failures are rethrown unchecked so invokeAndWait reports them.
			Method init = c.getDeclaredMethod("initUI"), pack = c.getDeclaredMethod("innerARJPack", String.class, String.class);
			init.setAccessible(true);
			pack.setAccessible(true);
			SwingUtilities.invokeAndWait(() -> { try { init.invoke(s); pack.invoke(s, src.getPath(), src.getPath() + "z"); } catch (Exception e) { throw new RuntimeException(e); } });
			s.dispose();
		}
		// The packed copy of the PNG starts with the PNG's own length.
		assertEquals(src.length(), XFile.bytesToInt(read(new File(dir, "p.pngz")), 0));
	}

	@Test
	void saveOfTwoColoursHasOnePlane() throws Exception
	{
		// Two colours give depth 1. Mode index 1 is then selected before saving.
		Scene s = load(png(new File(dir, "p2.png"), 16, 8, new int[] {0xFFFFFF, 0}));
		assertTrue(s.taComments.getText().contains("Depth:1"));
		SwingUtilities.invokeAndWait(() -> s.cbModes.setSelectedIndex(1));
		File out = new File(dir, "p2.img");
		choose(s.bSave, out);
		byte[] img = read(out);
		// The saved body packs four 2-bit indices per byte. 128 pixels take 16*8/4 = 32 bytes
		// after 12 + 2*2, and the first body byte 0x11 holds indices 0,1,0,1 for white, black,
		// white, black.
		assertEquals(1, img[9]);
		assertEquals(12 + 2 * 2 + 16 * 8 / 4, img.length);
		assertEquals(0x11, img[16] & 0xFF);
	}

	@Test
	void saveWithInterleaveOutsideTheImageIsRefused() throws Exception
	{
		Scene s = load(png(new File(dir, "p16.png"), 32, 16, colors(16)));
		// Interleave 3 does not fit this 32-pixel-wide image. The refusal comes without a file
		// dialog, which would otherwise block this invokeAndWait.
		SwingUtilities.invokeAndWait(() -> { s.spInterLeaveLenght.setValue(3); s.bSave.doClick(); });
		assertTrue(s.taComments.getText().contains("! interleave do no match image bound."));
	}

	@Test
	void oldSavePacksIndicesByColourCount() throws Exception
	{
		Scene s = load(png(new File(dir, "p4.png"), 16, 8, WRGB));
		File out = new File(dir, "p4.bin");
		choose(s.bOldSave, out);
		// dark to light: black, red, green, white; pixels white, red, green, black → 3 1 2 0
		assertArrayEquals(new byte[] {1, 8, 'C', 3, 0, 0, 0x0A, 0, 0, (byte)0xA0, 0x0F, (byte)0xFF, (byte)0xD8}, Arrays.copyOf(read(out), 13));
		// 4 header bytes, 4 palette shorts, then 128 pixels at 2 bits each = 32 bytes. Byte 3
		// holds the highest index, 3.
		assertEquals(4 + 8 + 32, read(out).length);

		s = load(png(new File(dir, "p16.png"), 32, 16, colors(16)));
		choose(s.bOldSave, out);
		// 16 colours are saved at 4 bits: 16 palette shorts, then two pixels per byte.
		assertEquals(4 + 32 + 32 * 16 / 2, read(out).length);
		assertTrue(s.taComments.getText().contains("saved as 4bits."));

		s = load(png(new File(dir, "p65.png"), 16, 8, colors(65)));
		choose(s.bOldSave, out);
		// With 65 colours and no palette file for the p65 stem, OldSave refuses with a message.
		assertTrue(s.taComments.getText().contains("Too many colors: 65."));
	}

	/** pic_palette.pal: colours(40) and 24 others, last entry first. */
	void writePalette() throws Exception
	{
		// JASC-PAL text with 64 entries, written from i = 63 down, so file entry j holds i = 63 -
		// j. Entries 0 to 23 are 255 0 i, for i from 63 down to 40. Entries 24 to 63 are
		// colors(40) from colour 39 down to 0, so colour 0 is the last entry.
		StringBuilder pal = new StringBuilder("JASC-PAL\r\n0100\r\n64\r\n");
		for (int i = 63; i >= 0; i--)
			pal.append(i < 40 ? i * 3 : 255).append(" 0 ").append(i < 40 ? 0x10 : i).append("\r\n");
		Files.writeString(new File(dir, "pic_palette.pal").toPath(), pal);
	}

	/** 40 colours with the palette file of the name's stem: the first 32 entries and the check image. */
	@Test
	void oldSaveOfManyColoursUsesPaletteFile() throws Exception
	{
		int[] c = colors(40);
		writePalette();
		Scene s = load(png(new File(dir, "pic_01.png"), 16, 8, c));
		File out = new File(dir, "pic.bin");
		choose(s.bOldSave, out);
		byte[] data = read(out);
		// 4 header bytes, the first 32 palette entries as shorts (byte 3 holds 31), then the 16x8
		// pixels at one byte each.
		assertEquals(4 + 64 + 128, data.length);
		assertEquals(31, data[3]);
		// palette entry 0 is ff003f (F03), pixel 0 (colour 0) sits at entry 63
		assertEquals(0x0F03, XFile.bytesToShort(data, 4));
		assertEquals(63, data[4 + 64]);
		// A check image named with the stem and _tst is written beside the output; pixel 5 still
		// shows colour 5.
		BufferedImage tst = ImageIO.read(new File(dir, "pic_tst.png"));
		assertEquals(c[5], tst.getRGB(5, 0) & 0xFFFFFF);
	}

	/** OldSave reorders the palette (dark to light, or from the palette file); a Bitmap Save after it reads back the loaded picture. */
	@Test
	void bitmapSaveAfterOldSaveKeepsPicture() throws Exception
	{
		writePalette();
		// One picture is reordered dark to light and the other is mapped through pic_palette.pal,
		// so both reordering paths are followed by a Bitmap Save.
		int[][] pictures = {WRGB, colors(40)};
		String[] names = {"p4.png", "pic_01.png"};
		for (int t = 0; t < 2; t++)
		{
			int[] c = pictures[t];
			Scene s = load(png(new File(dir, names[t]), 16, 8, c));
			choose(s.bOldSave, new File(dir, "old.bin"));
			File out = new File(dir, "after.img");
			choose(s.bSave, out);
			byte[] img = read(out);
			// img[11] is the plane count and img[10] the colour count, so planes start after 12 +
			// colours*2 bytes. Each plane is 16 bytes here (16x8 / 8).
			int planes = img[11];
			for (int p = 0; p < 128; p++)
			{
				int idx = 0;
				for (int k = 0; k < planes; k++)
					idx |= (img[12 + (img[10] & 0xFF) * 2 + k * 16 + p / 8] >> (7 - p % 8) & 1) << k;
				assertEquals(XImage.rgb24To12(c[p % c.length]), XFile.bytesToShort(img, 12 + idx * 2));
			}
		}
	}

	/** Reorder, then Save: palette dark to light, the same picture, the palette file kept. */
	@Test
	void reorderDarkToLightIsSaved() throws Exception
	{
		Scene s = load(png(new File(dir, "p4.png"), 16, 8, WRGB));
		File out = new File(dir, "p4.img");
		choose(s.bSave, out);
		// Before the reorder, entry 0 is white, the first colour met.
		assertEquals(0x0FFF, XFile.bytesToShort(read(out), 12));
		// Reorder opens no dialog, so it is clicked directly on the event thread.
		SwingUtilities.invokeAndWait(s.bReorderCmap::doClick);
		choose(s.bSave, out);
		byte[] img = read(out);
		short[] pal = new short[4];
		for (int i = 0; i < 4; i++)
			pal[i] = XFile.bytesToShort(img, 12 + i * 2);
		assertArrayEquals(new short[] {0x000, 0xA00, 0x0A0, 0xFFF}, pal);
		for (int p = 0; p < 128; p++)
		{
			int bit = 7 - p % 8;
			// Two planes of 16 bytes start at 12 + 4*2 = 20. Plane 0 gives bit 0 of pixel p's
			// index and plane 1 gives bit 1.
			int idx = (img[20 + p / 8] >> bit & 1) | (img[20 + 16 + p / 8] >> bit & 1) << 1;
			assertEquals(XImage.rgb24To12(WRGB[p % 4]), pal[idx]);
		}
		// The icon is drawn at twice the image size, so its pixel (2,0) shows image pixel (1,0),
		// which is red.
		assertEquals(WRGB[1], ((BufferedImage)s.iconXmg.getImage()).getRGB(2, 0) & 0xFFFFFF);
		// the second packing over the first packed copy works too
		assertFalse(s.taComments.getText().contains("Failed"));
	}

	@Test
	void reorderKeepsPaletteFileForOldSave() throws Exception
	{
		writePalette();
		Scene s = load(png(new File(dir, "pic_01.png"), 16, 8, colors(40)));
		SwingUtilities.invokeAndWait(s.bReorderCmap::doClick);
		File out = new File(dir, "pic.bin");
		choose(s.bOldSave, out);
		// After Reorder, OldSave still maps through the palette file. Pixel 5 is colour 5, which
		// the file holds at entry 63 - 5 = 58.
		assertEquals(63 - 5, read(out)[4 + 64 + 5]);
	}

	@Test
	void fontCommandLineWritesCollection() throws Exception
	{
		// Columns 0 and 3 are white on every row, and column 1 only on even rows.
		BufferedImage font = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; y++)
		{
			font.setRGB(0, y, 0xFFFFFF);
			font.setRGB(1, y, y % 2 == 0 ? 0xFFFFFF : 0);
			font.setRGB(3, y, 0xFFFFFF);
		}
		ImageIO.write(font, "png", new File(dir, "font.png"));
		File json = new File(dir, "font.json");
		// The JSON names the font image, the characters it holds in order ("AB"), and a list of
		// string groups.
		Files.writeString(json.toPath(), "{\"FontImage\":\"font.png\",\"FontLexic\":\"AB\",\"Strings\":[[\"B\",\"A\"]]}");
		File out = new File(dir, "font.col");
		// -fp takes the JSON path and the output path.
		Scene.main(new String[] {"-fp", json.getPath(), out.getPath()});
		byte[] d = read(out);
		// The collection starts with a short count, 4 here, followed by int item offsets. The
		// offset at 2 is the glyph item and the one at 6 lies 16 bytes past it.
		assertEquals(4, XFile.bytesToShort(d, 0));
		int glyphs = XFile.bytesToInt(d, 2);
		assertEquals(glyphs + 16, XFile.bytesToInt(d, 6));
		// glyph A: two columns, odd rows only the first; glyph B: the empty closing glyph
		assertArrayEquals(new byte[] {(byte)0xC0, (byte)0x80}, Arrays.copyOfRange(d, glyphs, glyphs + 2));
		int lens = XFile.bytesToInt(d, 10);
		// The item whose offset sits at 10 begins 2, 4, then the letters B and A and a closing
		// zero.
		assertArrayEquals(new byte[] {2, 4, 'B', 'A', 0}, Arrays.copyOfRange(d, lens, lens + 5));
	}

	@Test
	void multiPaletteCommandLine() throws Exception
	{
		BufferedImage img = new BufferedImage(16, 2, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
		{
			// Row 0: 102030 in the first 8 pixels, black after. Row 1: f00000, then 102030.
			img.setRGB(x, 0, x < 8 ? 0x102030 : 0);
			img.setRGB(x, 1, x < 8 ? 0xF00000 : 0x102030);
		}
		ImageIO.write(img, "png", new File(dir, "pic_output.png"));
		File out = new File(dir, "pic.mp");
		// Given pic.png, -mp reads pic_output.png; the six hex digits after -mp are a colour,
		// black here.
		Scene.main(new String[] {"-mp000000", new File(dir, "pic.png").getPath(), out.getPath()});
		byte[] d = read(out);
		// 2 shared colours plus black; row 0 uses black, 102030; row 1 black, f00000, 102030
		byte[] head = {(byte)0xFF, 1, 0, 2, 'X', 16, 0, 3, 0, 0, 0x01, 0x23, 0x0F, 0x00, 0, 1};
		assertArrayEquals(head, Arrays.copyOf(d, 16));
		// Row tables are 16 bytes each from offset 14, so row 1's table starts at 30. It lists 0,
		// 2, 1: black, f00000 and 102030 as slots in the shared palette black, 102030, f00000.
		assertArrayEquals(new byte[] {0, 2, 1}, Arrays.copyOfRange(d, 14 + 16, 14 + 19));
		// 14 bytes of header and palette, two 16-byte row tables, then 16 body bytes at one nibble
		// per pixel.
		assertEquals(14 + 32 + 16, d.length);
		// Row 0's first two pixels are 102030 at row slot 1, giving 0x11. Body byte 12 is row 1,
		// pixels 8 and 9, both 102030 at slot 2, giving 0x22.
		assertEquals(0x11, d[14 + 32] & 0xFF);
		assertEquals(0x22, d[14 + 32 + 12] & 0xFF);

		// An output name without a folder is written in the working directory, compared, then
		// deleted.
		File shortName = new File("o");
		try
		{
			Scene.main(new String[] {"-mp000000", new File(dir, "pic.png").getPath(), "o"});
			assertArrayEquals(d, read(shortName));
		}
		finally
		{
			shortName.delete();
		}

		// 300 colours, 15 a row beside black: the shared palette's byte indices can't hold them
		BufferedImage many = new BufferedImage(16, 20, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 300; i++)
			many.setRGB(1 + i % 15, i / 15, (i + 1) << 4 & 0xF0 | (i + 1) << 8 & 0xF000 | (i + 1) << 12 & 0xF00000);
		ImageIO.write(many, "png", new File(dir, "many_output.png"));
		Scene.main(new String[] {"-mp000000", new File(dir, "many.png").getPath(), new File(dir, "many.mp").getPath()});
		// The refused conversion writes no file.
		assertFalse(new File(dir, "many.mp").exists());
	}

	@Test
	void commandLineMessages()
	{
		// main reports argument errors by printing, so System.out is swapped for a buffer and
		// restored in finally.
		PrintStream was = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text));
		try
		{
			// One argument is too few, three after -fp are too many, and two without a known
			// option are an unsupported conversion.
			Scene.main(new String[] {"a"});
			Scene.main(new String[] {"-fp", "a", "b", "c"});
			Scene.main(new String[] {"a", "b"});
		}
		finally
		{
			System.setOut(was);
		}
		String t = text.toString();
		assertTrue(t.contains("Not enougth parameters.") && t.contains("Too many parameters.") && t.contains("unsupported inline convertion."));
	}
}
