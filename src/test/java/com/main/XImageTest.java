/*
 * Checks XImage on small generated images. It covers the run-length coder, the IMG layout in
 * bitplane, chunky and interleaved modes with their negative error codes, raw bitplane and index
 * exports, and the multi-palette export that reads name_output.png and name_palettes.png. ximage
 * gives pixel i colour i modulo the list and calls setBitplan before handing the image to the
 * tests. Saves write into caller-sized byte arrays and return the length written or a negative
 * code.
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

class XImageTest
{
	@TempDir
	File dir;

	static XImage ximage(int _w, int _h, int[] _colors)
	{
		BufferedImage img = new BufferedImage(_w, _h, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < _w * _h; i++)
			img.setRGB(i % _w, i / _w, _colors[i % _colors.length]);
		XImage x = new XImage(img);
		x.setBitplan();
		return x;
	}

	@Test
	void rleRoundTrips()
	{
		byte[] data = new byte[3000];
		new Random(1).nextBytes(data);
		Arrays.fill(data, 0, 500, (byte)7);
		// rleTest encodes and decodes, giving null when the round trip differs. Here 500 equal
		// bytes are followed by random data.
		assertNotNull(XImage.rleTest(data, 2, 0, 0));

		byte[] small = {1, 1, 1, 1, 2, 3, 4, 4, 4, 4, 4, 5};
		// After a 4-byte head, a run is 0x40 | (n - 1) then the byte, and a copy is n - 1 then the
		// n bytes.
		byte[] rle = XImage.rleEncode(small, 2, 0, 0);
		assertArrayEquals(small, XImage.rleDecode(rle));
		// a run of 4, a copy of 2, a run of 5, a copy of 1
		assertArrayEquals(new byte[] {0x43, 1, 1, 2, 3, 0x44, 4, 0, 5}, Arrays.copyOfRange(rle, 4, rle.length));

		// a precision range merges bytes that differ, so the round trip fails
		assertNull(XImage.rleTest(new byte[] {10, 11, 12, 13, 14, 15, 1}, 2, 0, 2));
	}

	@Test
	void rleLongRunsAndCopiesUseTwoByteLengths()
	{
		// Over 0x4000 varied bytes, then a long zero tail, so both a copy and a run need the
		// two-byte length form.
		byte[] data = new byte[0x4000 * 2 + 300];
		for (int i = 0; i < 0x4000 + 100; i++)
			data[i] = (byte)(i * 7 + i / 251);
		// a non-zero last byte closes the run of zeros, so it is written as a duplicate
		data[data.length - 1] = 1;
		assertNotNull(XImage.rleTest(data, 2, 0, 0));
	}

	@Test
	void bitplanCountFitsColourCount()
	{
		int[] counts = {1, 2, 4, 5, 16, 17};
		// Planes are the bits needed for the colour count, at least one: 5 colours need 3 planes
		// and 17 need 5.
		int[] planes = {1, 1, 2, 3, 4, 5};
		for (int i = 0; i < counts.length; i++)
		{
			int[] c = new int[counts[i]];
			for (int j = 0; j < c.length; j++)
				c[j] = j * 0x10;
			XImage x = ximage(32, 2, c);
			byte[] data = new byte[1024];
			int len = x.saveIMG(data, 0, x.new ImageMode(XImage.ImageMode.BITPLAN), 0);
			assertEquals(planes[i], data[11]);
			// 12 header bytes, two bytes per colour, then 32x2/8 = 8 bytes per plane.
			assertEquals(12 + c.length * 2 + planes[i] * 8, len);
		}
	}

	@Test
	void saveIMGModes()
	{
		// 32 pixels with indices 0,1,2,3 repeated.
		XImage x = ximage(16, 2, new int[] {0, 0x111111, 0x222222, 0x333333});
		byte[] data = new byte[256];
		// Chunky 2: four 2-bit indices a byte
		assertEquals(12 + 8 + 8, x.saveIMG(data, 0, x.new ImageMode(XImage.ImageMode.CHUNKY_2), 0));
		// Four 2-bit indices 0,1,2,3 make 00 01 10 11 = 0x1B.
		assertEquals(0x1B, data[20]);
		// Chunky 4: two indices a byte
		assertEquals(12 + 8 + 16, x.saveIMG(data, 0, x.new ImageMode(XImage.ImageMode.CHUNKY_4), 0));
		// Indices 0 and 1 make 0x01.
		assertEquals(0x01, data[20]);
		// interleaved bitmap: 2 bytes of plane 0, then 2 of plane 1
		assertEquals(12 + 8 + 8, x.saveIMG(data, 0, x.new ImageMode(XImage.ImageMode.BITPLAN), 2));
		assertEquals(0x10, data[9]);
		// Plane 0 of 0,1,2,3 repeated is 01010101 = 0x55, and plane 1 is 00110011 = 0x33.
		assertArrayEquals(new byte[] {0x55, 0x55, 0x33, 0x33, 0x55, 0x55}, Arrays.copyOfRange(data, 20, 26));

		// Interleave 3 gives -2, CHUNKY_4_x gives -4, and 17 colours in Chunky 4 give -1.
		assertEquals(-2, x.saveIMG(data, 0, x.new ImageMode(XImage.ImageMode.BITPLAN), 3));
		assertEquals(-4, x.saveIMG(data, 0, x.new ImageMode(XImage.ImageMode.CHUNKY_4_x), 0));
		int[] many = new int[17];
		for (int j = 0; j < 17; j++)
			many[j] = j * 0x10;
		XImage y = ximage(32, 2, many);
		assertEquals(-1, y.saveIMG(new byte[256], 0, y.new ImageMode(XImage.ImageMode.CHUNKY_4), 0));
	}

	@Test
	void bitplansIndicesAndImages() throws Exception
	{
		int[] c = {0x000000, 0xFF8040, 0xFFFFFF};
		XImage x = ximage(16, 1, c);
		byte[] buf = new byte[64];
		int len = x.saveBitplans(buf, 0);
		File f = new File(dir, "b.bin");
		assertTrue(x.saveBitplans(f.getPath()));
		// The buffer and file forms of saveBitplans write the same bytes.
		assertArrayEquals(Arrays.copyOf(buf, len), Files.readAllBytes(f.toPath()));
		// indices 0,1,2,0,1,2,... : plane 0 = 0100 1001 0010 0100, plane 1 = 0010 0100 1001 0010
		assertArrayEquals(new byte[] {1, 1, 'B', 2, 0, 0, 0x0F, (byte)0x84, 0x0F, (byte)0xFF, 0x49, 0x24, 0x24, (byte)0x92}, Arrays.copyOf(buf, len));

		// With 4 bits per pixel, 16 pixels take 8 bytes after a 10-byte header. Bytes 0x01 and
		// 0x20 are pixels 0,1 and 2,3 (indices 0,1 and 2,0).
		len = x.saveIndices(buf, 0, 4);
		assertEquals(10 + 8, len);
		assertEquals('C', buf[2]);
		assertEquals(0x01, buf[10]);
		assertEquals(0x20, buf[11]);

		assertEquals(c[1], x.getImage().getRGB(1, 0) & 0xFFFFFF);
		// Plane 1 as an image: pixel 2 (index 2) is white and pixel 1 (index 1) is black.
		BufferedImage plane1 = x.getBitplanImage(1);
		assertEquals(0xFFFFFF, plane1.getRGB(2, 0) & 0xFFFFFF);
		assertEquals(0, plane1.getRGB(1, 0) & 0xFFFFFF);
	}

	/** name.png: name_output.png remapped with one 16-colour palette a row, at one byte a pixel. */
	@Test
	void oldMultiPaletteExport() throws Exception
	{
		BufferedImage img = new BufferedImage(16, 20, BufferedImage.TYPE_INT_RGB);
		BufferedImage pals = new BufferedImage(16, 20, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 16; x++)
				img.setRGB(x, y, x < 8 ? 0 : y << 4);
		ImageIO.write(img, "png", new File(dir, "pic_output.png"));
		// The palettes image is left all black.
		ImageIO.write(pals, "png", new File(dir, "pic_palettes.png"));
		File out = new File(dir, "pic.mp");
		assertTrue(XImage.oldexporMultiCmap(new File(dir, "pic.png").getPath(), out.getPath(), 8, 0));
		byte[] d = Files.readAllBytes(out.toPath());
		assertArrayEquals(new byte[] {(byte)0xFF, 1, 0, 20, 'X', 16}, Arrays.copyOf(d, 6));
		// row 3: black, then 000030 (12 bits: 003)
		assertArrayEquals(new byte[] {0, 0, 0, 3, 0, 0}, Arrays.copyOfRange(d, 6 + 3 * 32, 6 + 3 * 32 + 6));
		// 6 header bytes, 20 row palettes of 16 shorts (32 bytes each), then 16 body bytes per
		// row. Row 3's pixel 8 takes index 1.
		assertEquals(6 + 20 * 32 + 16 * 20, d.length);
		assertEquals(1, d[6 + 20 * 32 + 3 * 16 + 8]);

		// four colours a row still take a 32-byte slot each
		ImageIO.write(new BufferedImage(4, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "pic_palettes.png"));
		assertTrue(XImage.oldexporMultiCmap(new File(dir, "pic.png").getPath(), out.getPath(), 2, 0));
		// With 2 instead of 8 and a 4-wide palettes image, the body shrinks to a quarter while
		// each palette slot stays 32 bytes.
		assertEquals(6 + 20 * 32 + 16 * 20 / 4, Files.size(out.toPath()));
	}
}
