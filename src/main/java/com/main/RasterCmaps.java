/*
 * Builds one palette per scan line and turns an image into a byte stream of palette indices. The
 * constructor reads one palette per row from a palette image and keeps each row's distinct colors.
 * reorderCmaps can then put the background at slot 0 and move colors shared by consecutive rows to
 * the front of their palettes. remapImage or remapBody converts each pixel to an index into its
 * row's palette. remapImage also merges all rows into one global palette through setGlobalCmap and
 * writes a header, that palette, per-row global indices and the body.
 */
package com.main;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class RasterCmaps
{
	/**
	 * One palette per scan line, where image row y uses cmaps[y], so the remapped image may have
	 * no more rows than the palette image.
	 */
	CMap[] cmaps;
	int[] globalCmap;
	/**
	 * Width of the palette image. It is the capacity of each row palette and the padded width of
	 * each row's index list in the output.
	 */
	int colorMax;
	/**
	 * Kept in the same masked form as pixels, and put at slot 0 by reorderCmaps and by the xorder
	 * remap paths.
	 */
	int backgroundColor;


	/**
	 * Holds one row's palette: source is the raw row, singles its distinct colors, and
	 * globalIndices maps each slot of singles to globalCmap once setGlobalCmap has run.
	 */
	class CMap
	{
		int[] source;
		int[] singles;
		int[] globalIndices;


		CMap(int[] _colors)
		{
			source = _colors;

			int colorcount = _colors.length;
			int[] alones = new int[colorcount];
			int alonecount = 0;
			// Quadratic dedup that keeps first-seen order, so row {A,B,A,C} gives singles {A,B,C}.
			for (int i = 0; i < colorcount; i++)
			{
				int color = _colors[i];
				boolean isalone = true;
				for (int j = 0; j < alonecount; j++)
				{
					if (color == alones[j])
					{
						isalone = false;
						break;
					}
				}
				if (isalone) alones[alonecount++] = color;
			}

			singles = Arrays.copyOf(alones, alonecount);
		}
	}




	public RasterCmaps(BufferedImage _imgcmaps, int _bgcolor)
	{
		// Alpha is forced to 0xFF and the low nibbles are dropped, as for the pixels, so the
		// background compares equal to the masked opaque values returned by getRGB.
		backgroundColor = (_bgcolor | 0xff000000) & ~0xf0f0f;

		colorMax = _imgcmaps.getWidth();
		int cmapcount = _imgcmaps.getHeight();
		cmaps = new CMap[cmapcount];

		for (int i = 0; i < cmapcount; i++)
		{
			// Clearing the low nibble of each channel makes close colors equal, so 0xFFABCDEF
			// becomes 0xFFA0C0E0.
			int[] colors = new int[colorMax];
			for (int j = 0; j < colorMax; j++)
				colors[j] = _imgcmaps.getRGB(j, i) & ~0xf0f0f;

			cmaps[i] = new CMap(colors);
		}
	}




	/**
	 * Put commonly shared colors to previous scan line as much as possible.
	*/
	public void reorderCmaps()
	{
		final int cmapcount = cmaps.length;
		// lockedcounts[i] is the length of row i's fixed prefix; slots before it are never moved
		// again.
		int[] lockedcounts = new int[cmapcount];

		for (int i = 0; i < cmapcount; i++)
		{
			// Background goes to slot 0 of every row first, so each locked prefix starts at length
			// 1.
			cmaps[i].singles = moveTolockRegion(cmaps[i].singles, 0, backgroundColor);
			lockedcounts[i]++;
		}

		/// 0番では動かせる色が無いため、1番からでOK
		int i = 0;
		while (i < cmapcount - 1)
		{
			// colors and scores keep row i's order from the start of this pass; colors is only
			// read for values, so it stays usable while cmaps[i].singles is rebuilt below.
			int[] colors = cmaps[i].singles;
			/// スコア表 : プラス1すると動かせる色数がわかる。
			int[] scores = new int[colors.length];

			/// 現在の行(y)と下の行(y+1)とで、共通する色を調べる。
			/// 非計算部分は排除
			for (int j = lockedcounts[i]; j < colors.length; j++)
			{
				int color = colors[j];
				/// 下の行との比較。スコアは、連続する行の数なので、カウントアップはwhileを抜けた後になる。
				for (int i2 = i + 1; i2 < cmapcount; i2++)
				{
					int[] colors2 = cmaps[i2].singles;
					boolean isfound = false;
					for (int j2 = lockedcounts[i2]; j2 < colors2.length; j2++)
					{
						if (color == colors2[j2])
						{
							// A score counts consecutive following rows holding the color in their
							// unlocked part: if rows i+1 and i+2 have it but i+3 doesn't, the
							// score is 2.
							scores[j]++;
							isfound = true;
							break;
						}
					}
					/// 連続性が切れたので、これ以上下を見てもダメ。
					if (!isfound) break;
				}
			}

			/// 最高スコアから順次消化していく。
			while (true)
			{
				/// 最高スコアを取得
				int max = 0;
				int id = -1;
				for (int j = lockedcounts[i]; j < colors.length; j++)
				{
					// Strict > takes the first slot among ties and ignores zero scores, so colors
					// found only in row i are not locked in this pass.
					if (scores[j] > max)
					{
						max = scores[j];
						id = j;
					}
				}
				if (id == -1) break;

				// Score 2 locks the color at the next free slot in rows i, i+1 and i+2. Each row's
				// locked count can differ, so that slot index can differ per row.
				int count = scores[id] + 1;
				int color = colors[id];
				for (int i2 = i; i2 < i + count; i2++)
				{
					cmaps[i2].singles = moveTolockRegion(cmaps[i2].singles, lockedcounts[i2], color);
					lockedcounts[i2]++;
				}

				// Zeroing the score drops this color from the next search; the loop ends once
				// every scored color is locked.
				scores[id] = 0;
			}

			i++;
		}
	}


	/**
	 * Returns a new array: the locked prefix unchanged, the target at slot _lockregionlen, then
	 * the other colors in their old order. With {bg,A,B,C}, length 1 and target C, it gives
	 * {bg,C,A,B}. The target must be present at or after _lockregionlen.
	 */
	private int[] moveTolockRegion(int[] _colors, int _lockregionlen, int _colorTarget)
	{
		/// 移動対象のE番号を見つける。(定位置から)
		int nid = -1;
		int ccount = 0;
		int[] newcolors = new int[_colors.length];
		for (int k = 0; k < _colors.length; k++)
		{
			if (_colors[k] == _colorTarget)
			{
				nid = k;
				break;
			}
		}

		/// 固定化領域コピー
		for (int k = 0; k < _lockregionlen; k++)
			newcolors[ccount++] = _colors[k];

		/// E番号色を定位置に格納
		newcolors[ccount++] = _colorTarget;

		/// E番号よりも前をコピー(lockregionlenとE番号が重複として除外)
		for (int k = _lockregionlen; k < nid; k++)
			newcolors[ccount++] = _colors[k];

		/// E番号より後ろをコピー(E番号除外)
		for (int k = nid + 1; k < _colors.length; k++)
			newcolors[ccount++] = _colors[k];

		return newcolors;
	}




	/** For DEBUG */
	public BufferedImage getImage()
	{
		BufferedImage imgcmaps = new BufferedImage(
				colorMax, cmaps.length, BufferedImage.TYPE_INT_RGB
		);
		for (int y = 0; y < cmaps.length; y++)
		{
			// Slots to the right of a row's colors are painted black.
			int len = cmaps[y].singles.length;
			for (int x = 0; x < len; x++)
				imgcmaps.setRGB(x, y, cmaps[y].singles[x]);
			for (int x = len; x < colorMax; x++)
				imgcmaps.setRGB(x, y, 0);
		}
		return imgcmaps;
	}




	public byte[] remapImage(BufferedImage _img, boolean _isdigitpacked, boolean _isxorder)
	{
		int w = _img.getWidth();
		int h = _img.getHeight();
		byte[] body = new byte[w * h];
		int cbody = 0;


		/// 一時に各ピクセルの色をインデックスに変換
		if (_isxorder)
		{
			/// xorder
			for (int y = 0; y < h; y++)
			{
				// Rebuilds row y's palette from its pixels: background at slot 0, then colors in
				// left-to-right first-seen order, at most colorMax in all. This overwrites
				// cmaps[y].singles, so any reordering is discarded.
				int[] colors = new int[colorMax];
				int cmaplen = 0;
				colors[cmaplen++] = backgroundColor;
				for (int x = 0; x < w; x++)
				{
					int color = _img.getRGB(x, y) & ~0xf0f0f;
					int id = -1;
					for (int i = 0; i < cmaplen; i++)
					{
						if (color == colors[i])
						{
							id = i;
							break;
						}
					}
					if (id == -1)
					{
						id = cmaplen;
						colors[cmaplen++] = color;
					}

					body[cbody++] = (byte)id;
				}
				cmaps[y].singles = Arrays.copyOf(colors, cmaplen);
			}
		}
		else
		{
			/// not xorder : エラーチェックはデバッグ用
			for (int y = 0; y < h; y++)
			{
				// Uses the existing row palettes; a pixel color missing from its row is printed
				// and stored as -1, i.e. byte 0xFF.
				int[] colors = cmaps[y].singles;
				int cmaplen = colors.length;
				for (int x = 0; x < w; x++)
				{
					int color = _img.getRGB(x, y) & ~0xf0f0f;
					int id = -1;
					for (int i = 0; i < cmaplen; i++)
					{
						if (color == colors[i])
						{
							id = i;
							break;
						}
					}
					if (id == -1) System.out.println("Index not found @ " + x + "," + y + " color:" + color);
					body[cbody++] = (byte)id;
				}
			}
		}

		/// グローバルカラーマップの生成と各ラインのカラーマップインデックスを取得。
		setGlobalCmap();
		// Each row's global indices are written as bytes, so more than 256 global colors can't be
		// stored.
		if (globalCmap.length > 256)
			return null;

		/*
		 * Post-Processing
		 * convert : body array is converted by 'digit-packing'.
		*/
		int bodySize;
		if (_isdigitpacked)
		{
			bodySize = w * h / 2;/// 桁詰めされるので半分になる。
		}
		else
		{
			bodySize = w * h;
		}
		// For w=320, h=200, colorMax=16, 40 global colors and packing: 4+80+3200+32000 = 35284
		// bytes.
		byte[] data = new byte[
				4 + globalCmap.length * 2/// Size + count + color table.
				+ h * colorMax/// color indices
				+ bodySize/// image body
		];
		// Width and height take one byte each, so width is stored in 16-pixel units (320 gives
		// 20); values over 255 are cut by the byte cast.
		int ofs = 0;

		/// Width in units of 16 pixels
		data[ofs++] = (byte)(w / 16);
		/// Height
		data[ofs++] = (byte)h;
		/// color count
		ofs = XFile.shortToBytes((short)globalCmap.length, data, ofs);

		/// Global palette.
		for (int i = 0; i < globalCmap.length; i++)
			ofs = XFile.shortToBytes(
					XImage.rgb24To12_STE(globalCmap[i]),
					data, ofs
			);

		/// Line cmap - indices of each.
		for (int i = 0; i < h; i++)
		{
			// Every row takes exactly colorMax bytes, its global indices then zero padding, giving
			// a fixed stride.
			int[] idx = cmaps[i].globalIndices;
			for (int j = 0; j < idx.length; j++)
				data[ofs++] = (byte)idx[j];

			/// それぞれのインデックス幅を統一化する。
			for (int j = idx.length; j < colorMax; j++)
				data[ofs++] = 0;
		}

		/// digit-pack the body.
		if (_isdigitpacked)
			ofs = XFile.digitsToBytes(body, data, ofs);
		else/// normal packing.
		{
			System.arraycopy(body, 0, data, ofs, body.length);
			ofs += body.length;
		}

		return data;
	}
	/**
	 * Almost same redout from remapImage(), but
	 * output body-array only, and not global-cmap.
	*/
	public byte[] remapBody(BufferedImage _img, boolean _isxorder)
	{
		// Leaves globalCmap and globalIndices as they are, but with _isxorder it still replaces
		// each row's singles.
		int w = _img.getWidth();
		int h = _img.getHeight();
		byte[] body = new byte[w * h];
		int cbody = 0;


		/// 一時に各ピクセルの色をインデックスに変換
		if (_isxorder)
		{
			/// xorder
			for (int y = 0; y < h; y++)
			{
				int[] colors = new int[colorMax];
				int cmaplen = 0;
				colors[cmaplen++] = backgroundColor;
				for (int x = 0; x < w; x++)
				{
					int color = _img.getRGB(x, y) & ~0xf0f0f;
					int id = -1;
					for (int i = 0; i < cmaplen; i++)
					{
						if (color == colors[i])
						{
							id = i;
							break;
						}
					}
					if (id == -1)
					{
						id = cmaplen;
						colors[cmaplen++] = color;
					}

					body[cbody++] = (byte)id;
				}
				cmaps[y].singles = Arrays.copyOf(colors, cmaplen);
			}
		}
		else
		{
			/// not xorder : エラーチェックはデバッグ用
			for (int y = 0; y < h; y++)
			{
				int[] colors = cmaps[y].singles;
				int cmaplen = colors.length;
				for (int x = 0; x < w; x++)
				{
					int color = _img.getRGB(x, y) & ~0xf0f0f;
					int id = -1;
					for (int i = 0; i < cmaplen; i++)
					{
						if (color == colors[i])
						{
							id = i;
							break;
						}
					}
					if (id == -1) System.out.println("Index not found @ " + x + "," + y + " color:" + color);
					body[cbody++] = (byte)id;
				}
			}
		}

		return body;
	}




	/**
	 * Merges all row palettes top to bottom into one list in first-seen order and records each
	 * row's slots in it. The 65536-entry buffer is then trimmed to the used length.
	 */
	private void setGlobalCmap()
	{
		/// グローバルカラーマップの生成
		globalCmap = new int[1 << 16];
		int gcmaplen = 0;
		for (int y = 0; y < cmaps.length; y++)
		{
			int[] colors = cmaps[y].singles;
			int len = colors.length;
			int[] indices = new int[len];
			for (int x = 0; x < len; x++)
			{
				int id = -1;
				int color = colors[x];
				for (int i = 0; i < gcmaplen; i++)
				{
					if (color == globalCmap[i])
					{
						id = i;
						break;
					}
				}
				if (id == -1)
				{
					id = gcmaplen;
					globalCmap[gcmaplen++] = color;
				}

				indices[x] = id;
			}
			cmaps[y].globalIndices = indices;
		}

		globalCmap = Arrays.copyOf(globalCmap, gcmaplen);
	}

}
