package com.main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RasterCmapsTest
{
	/**
	 * K is black; with a background of 0 every row expects it at slot 0.
	 */
	static final int A = 0xFF100000, B = 0xFF002000, C = 0xFF000030, D = 0xFF404040, K = 0xFF000000;

	static BufferedImage image(int[][] _rows)
	{
		// The width comes from the first row, so every row must have that length.
		BufferedImage img = new BufferedImage(_rows[0].length, _rows.length, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < _rows.length; y++)
			for (int x = 0; x < _rows[y].length; x++)
				img.setRGB(x, y, _rows[y][x]);
		return img;
	}

	/** The background first, then the colours shared with the rows below at the same slots. */
	@Test
	void reorderSharesSlotsAndRemaps()
	{
		RasterCmaps rc = new RasterCmaps(image(new int[][] {{A, K, B, C}, {C, B, K, D}, {D, K, C, C}}), 0);
		rc.reorderCmaps();
		assertArrayEquals(new int[] {K, C, B, A}, rc.cmaps[0].singles);
		assertArrayEquals(new int[] {K, C, B, D}, rc.cmaps[1].singles);
		assertArrayEquals(new int[] {K, C, D}, rc.cmaps[2].singles);
		assertEquals(D, rc.getImage().getRGB(2, 2));

		BufferedImage img = image(new int[][] {{A, B}, {D, C}, {C, K}});
		// Each pixel becomes its slot in its row's palette: row 0 gives A 3, B 2; row 1 gives D 3,
		// C 1; row 2 gives C 1, K 0.
		assertArrayEquals(new byte[] {3, 2, 3, 1, 1, 0}, rc.remapBody(img, false));
		byte[] data = rc.remapImage(img, false, false);
		// 0, 3 rows, 4 global colours (K, C, B, A, then D: 5), the row indices, the body
		assertArrayEquals(new byte[] {0, 3, 0, 5}, Arrays.copyOf(data, 4));
		// After the 4 header bytes come the 5 global colours at 2 bytes each, then 4 index bytes a
		// row; row 1 maps its slots K, C, B, D to globals 0, 1, 2, 4.
		assertArrayEquals(new byte[] {0, 1, 2, 4}, Arrays.copyOfRange(data, 4 + 10 + 4, 4 + 10 + 8));
		assertArrayEquals(new byte[] {3, 2, 3, 1, 1, 0}, Arrays.copyOfRange(data, data.length - 6, data.length));
	}

	@Test
	void xOrderRebuildsRowPalettes()
	{
		RasterCmaps rc = new RasterCmaps(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), 0);
		BufferedImage img = image(new int[][] {{B, K, B, A}, {K, K, K, K}});
		// With the x order the row palette is rebuilt: black first, then colours as they first
		// appear, so B, K, B, A give 1, 0, 1, 2.
		assertArrayEquals(new byte[] {1, 0, 1, 2, 0, 0, 0, 0}, rc.remapBody(img, true));
		assertArrayEquals(new int[] {K, B, A}, rc.cmaps[0].singles);
		byte[] data = rc.remapImage(img, true, true);
		// Header, 3 colours at 2 bytes, 4 index bytes for each of the 2 rows, then 8 pixels packed
		// two to a byte.
		assertEquals(4 + 3 * 2 + 2 * 4 + 4, data.length);
		assertEquals(0x10, data[data.length - 4]);
	}

	/** A background with low bits set is masked as the pixels are: slot 0 of every row. */
	@Test
	void backgroundIsMaskedLikePixels()
	{
		// m is bg with the low nibble of each channel cleared, the same value the pixels are
		// masked to.
		int bg = 0xFF123456, m = 0xFF103050;
		RasterCmaps rc = new RasterCmaps(image(new int[][] {{A, m}, {m, B}}), bg);
		rc.reorderCmaps();
		assertArrayEquals(new int[] {m, B}, rc.cmaps[1].singles);
		byte[] data = rc.remapImage(image(new int[][] {{bg, A}, {B, bg}}), false, true);
		assertArrayEquals(new byte[] {0, 1, 1, 0}, Arrays.copyOfRange(data, data.length - 4, data.length));
	}

	/** A row's global indices are bytes: 300 global colours give no data. */
	@Test
	void moreThan256GlobalColoursAreRefused()
	{
		int[][] rows = new int[20][16];
		for (int i = 0; i < 300; i++)
			rows[i / 15][1 + i % 15] = (i + 1) << 4 & 0xF0 | (i + 1) << 8 & 0xF000 | (i + 1) << 12 & 0xF00000;
		RasterCmaps rc = new RasterCmaps(image(rows), 0);
		assertNull(rc.remapImage(image(rows), false, false));
	}
}
