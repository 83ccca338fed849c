/*
 * Exercises XFile's static helpers on small files in a per-test folder. It covers collections, a
 * bundle with a 512-byte head, and two reductions of YM5 music files to per-register data (.YR and
 * a run-length packed .YP). It also covers text rendering with a fixed 8-pixel font. Expected
 * bytes are checked directly, and the packed form is decoded here to compare every register with
 * its source.
 */
package com.main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XFileTest
{
	@TempDir
	File dir;

	byte[] read(String _name) throws Exception
	{
		return Files.readAllBytes(new File(dir, _name).toPath());
	}

	String write(String _name, byte[] _data) throws Exception
	{
		File f = new File(dir, _name);
		Files.write(f.toPath(), _data);
		return f.getPath();
	}

	@Test
	void bundles() throws Exception
	{
		byte[] a = {1, 2, 3};
		byte[] b = {4, 5, 6, 7};
		String[] names = {write("a", a), write("b", b)};
		XFile.saveCollection(names, new File(dir, "c1").getPath());
		byte[] c = read("c1");
		// Count 2, then three int offsets 14, 18 and 22: where each item starts and where the data
		// ends. Item a is padded with one zero byte to an even length.
		assertArrayEquals(new byte[] {0, 2, 0, 0, 0, 14, 0, 0, 0, 18, 0, 0, 0, 22, 1, 2, 3, 0, 4, 5, 6, 7}, c);
		XFile.saveCollection(new byte[][] {a, b}, new File(dir, "c2").getPath());
		// The in-memory variant writes the same bytes as the file-name variant.
		assertArrayEquals(c, read("c2"));

		XFile.saveBigFile(names, new File(dir, "big").getPath());
		byte[] big = read("big");
		// A 512-byte head, then the two files back to back; a is padded to 4 bytes, so the data is
		// 8 bytes.
		assertEquals(512 + 8, big.length);
		assertArrayEquals(new byte[] {0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 8}, Arrays.copyOf(big, 16));
		assertArrayEquals(new byte[] {1, 2, 3, 0, 4, 5, 6, 7}, Arrays.copyOfRange(big, 512, 520));
	}

	/** A YM5 file: header, three strings, 16 registers of _frames bytes each, then "End!". */
	String ym(String _name, byte[][] _regs) throws Exception
	{
		int frames = _regs[0].length;
		// 34 header bytes with the frame count at 12, three zero-ended one-letter strings, the 16
		// registers one after another (frames bytes each), then End!.
		byte[] data = new byte[34 + 6 + 16 * frames + 4];
		System.arraycopy("YM5!LeOnArD!".getBytes(), 0, data, 0, 12);
		XFile.intToBytes(frames, data, 12);
		System.arraycopy("s\0a\0c\0".getBytes(), 0, data, 34, 6);
		for (int i = 0; i < 16; i++)
			System.arraycopy(_regs[i], 0, data, 40 + i * frames, frames);
		System.arraycopy("End!".getBytes(), 0, data, data.length - 4, 4);
		write(_name + ".ym", data);
		return new File(dir, _name).getPath();
	}

	byte[][] registers(int _frames)
	{
		// Registers 1 to 4 vary: 2 random, 1 with a 9 in its last frame, 3 constant for half then
		// counting, 4 random after three 1s. All others are constant: 5 at -2, the rest zero.
		byte[][] regs = new byte[16][_frames];
		Random r = new Random(3);
		r.nextBytes(regs[2]);
		regs[1][_frames - 1] = 9;
		for (int i = 0; i < _frames; i++)
			regs[3][i] = (byte)(i < _frames / 2 ? 5 : i);
		r.nextBytes(regs[4]);
		Arrays.fill(regs[4], 0, 3, (byte)1);
		Arrays.fill(regs[5], (byte)-2);
		return regs;
	}

	@Test
	void reduceYMDropsOnlyConstantRegisters() throws Exception
	{
		byte[][] regs = registers(40);
		assertTrue(XFile.reduceYM(ym("song", regs), 16));
		byte[] yr = read("song.YR");
		// With 40 frames, only registers 1 to 4 remain, each 40 bytes after an 8-byte head holding
		// YR, the frame count and 0x78, 0.
		assertArrayEquals(new byte[] {'Y', 'R', 0, 0, 0, 40, 0x78, 0}, Arrays.copyOf(yr, 8));
		assertEquals(8 + 4 * 40, yr.length);
		for (int i = 1; i <= 4; i++)
			assertArrayEquals(regs[i], Arrays.copyOfRange(yr, 8 + (i - 1) * 40, 8 + i * 40));
	}

	@Test
	void packYMDecodesBackToEveryRegister() throws Exception
	{
		byte[][] regs = registers(300);
		assertTrue(XFile.packYM(ym("song", regs)));
		byte[] yp = read("song.YP");
		assertEquals('P', yp[1]);
		assertEquals(300, XFile.bytesToInt(yp, 2));
		// Fifteen shorts after the 6-byte head give the packed length of registers 0 to 14.
		// Register 15 runs to the end of the file.
		int ofs = 6 + 2 * 15;
		for (int i = 0; i < 16; i++)
		{
			int end = i < 15 ? ofs + XFile.bytesToShort(yp, 6 + 2 * i) : yp.length;
			byte[] reg = new byte[300];
			int k = 0;
			while (ofs < end)
			{
				// A negative count n copies the next -n bytes. Otherwise the next byte is repeated
				// n times.
				int n = yp[ofs++];
				if (n < 0)
				{
					System.arraycopy(yp, ofs, reg, k, -n);
					ofs -= n;
					k -= n;
				}
				else
				{
					Arrays.fill(reg, k, k + n, yp[ofs++]);
					k += n;
				}
			}
			assertEquals(300, k, "register " + i);
			assertArrayEquals(regs[i], reg, "register " + i);
		}
	}

	/** A fixed 8-pixel font: the glyphs' 8 rows one after another. */
	@Test
	void fixedFontText() throws Exception
	{
		BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; y++)
		{
			img.setRGB(1 + y % 2, y, 0xFFFFFF);
			img.setRGB(15, y, 0xFFFFFF);
		}
		ImageIO.write(img, "png", new File(dir, "font8.png"));
		String json = write("font.json", "{\"FontImage\":\"font8.png\",\"FontLexic\":\"ab\",\"Strings\":[[\"ba\"]]}".getBytes());
		XFile.saveFontText(this, json, new File(dir, "font.col").getPath(), false);
		byte[] d = read("font.col");
		assertEquals(3, XFile.bytesToShort(d, 0));
		int g = XFile.bytesToInt(d, 2);
		// Glyph a's rows alternate 0x40 and 0x20 (a pixel in column 1, then column 2). Glyph b is
		// 0x01 on all 8 rows (column 15).
		assertArrayEquals(new byte[] {0x40, 0x20, 0x40, 0x20, 0x40, 0x20, 0x40, 0x20, 1, 1, 1, 1, 1, 1, 1, 1}, Arrays.copyOfRange(d, g, g + 16));
		assertArrayEquals(new byte[] {'a', 'b', 'b', 'a', 0}, Arrays.copyOfRange(d, g + 16, g + 21));
	}
}
