/*
 * Turns a BufferedImage into palette-indexed data and writes it in several binary layouts, with
 * colors cut to 12 bits. The constructor copies the ARGB pixels. setIndices builds a first-seen
 * palette and one index per pixel, and setBitplan splits those indices into bit planes. The save
 * methods then write a small header, the 12-bit palette and either the planes or the packed
 * indices. A static multi-palette path uses two methods: remapBody stores one palette per row in
 * the shared static cmaps, and unifyCmaps then merges them into one table with per-row index maps.
 * The file also has a byte RLE codec, palette reordering by brightness or against a JASC palette,
 * and preview images.
 */
package com.main;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;

public class XImage
{

	public BufferedImage img;
	/**
	 * Pixels in row-major order, width*height entries as read by the constructor; setIndices is
	 * the only method that reads them.
	 */
	int[] argb;
	/**
	 * Palette index per pixel, row-major; null until setIndices runs, and the reorder methods
	 * replace it.
	 */
	public int[] indices;
	/**
	 * Planar data: plane k fills bytes k*bitplanSize up to (k+1)*bitplanSize, and each byte holds
	 * 8 consecutive pixels with the first one in bit 7.
	 */
	public byte[] bitplans;
	/**
	 * Distinct colors in first-seen order with alpha forced to 0xFF; indices point into it.
	 */
	public int[] cmap;

	int width, height;
	int size;

	int ncolor;
	public int bitplanCount;
	/**
	 * Bytes per plane, size/8; pixels after the last full group of 8 are not stored.
	 */
	int bitplanSize;

	/**
	 * Reference palette for orderFromSource; only the two-argument constructor sets it.
	 */
	int[] cmapSource;
	
	// ======================================================================
	// Constructors
	// ======================================================================
	public XImage(BufferedImage _img)
	{
		img = _img;
		width = _img.getWidth();
		height = _img.getHeight();
		size = width * height;
		argb = new int[width * height];
		// Scansize is width, so pixel (x,y) lands at y*width+x.
		_img.getRGB(0, 0, width, height, argb, 0, width);
	}
	
	public XImage(BufferedImage _img, int[] _cmapsrc)
	{
		this(_img);
		cmapSource = _cmapsrc;
	}
	
	/**
	 * Finds each color with a linear search over the colors seen so far, so the cost grows with
	 * pixels times distinct colors; cm is sized for the worst case, where every pixel differs.
	 * Example: pixels red, blue, red give cmap [red, blue] and indices [0,1,0].
	 */
	public void setIndices()
	{
		int[] cm = new int[size];
		int colorcount = 0;
		indices = new int[size];
		for (int i = 0; i < size; i++)
		{
			// Alpha is forced opaque, so colors that differ only in alpha share one entry.
			int c = argb[i] | 0xFF000000;
			int idx = -1;
			for (int j = 0; j < colorcount; j++)
				if (cm[j] == c)
				{
					idx = j;
					break;
				}
			if (idx < 0)
			{
				idx = colorcount;
				cm[colorcount++] = c;
			}
			indices[i] = idx;
		}
		
		cmap = new int[colorcount];
		System.arraycopy(cm, 0, cmap, 0, colorcount);
	}

		
	/**
	 * Needs indices and cmap, and builds them first if they are missing.
	 */
	public void setBitplan()
	{
		if (indices == null)
			setIndices();

		// Planes needed for indices 0..cmap.length-1; e.g. 4 colors gives MSB(3)+1 = 2, 5 colors
		// gives 3.
		bitplanCount = MSB(cmap.length-1)+1;
		bitplanSize = size/8;
		bitplans = new byte[bitplanSize * bitplanCount];

		int[] buf = new int[bitplanCount];
		
		// Each pass packs 8 pixels: bit k of every index is shifted into buf[k] from the right, so
		// the first pixel ends up in bit 7. Example: indices 1,0,0,0,0,0,0,3 give plane 0 byte
		// 0x81 and plane 1 byte 0x01. buf is never cleared, because the byte cast keeps only the 8
		// bits shifted in for this group.
		for (int i=0; i<bitplanSize; i++)
		{
			for (int j=0; j<8; j++)
			{
				int c = indices[i*8+j];
				for (int k=0; k<bitplanCount; k++)
				{
					buf[k] = (buf[k] << 1) | (c & 1);
					c >>= 1;
				}				
			}
			for (int k=0; k<bitplanCount; k++)
				bitplans[i + k*bitplanSize] = (byte)buf[k];
		}
	}

	/**
	 * Wraps an output format code: the low nibble (BASEMASK) picks the body layout and the high
	 * nibble (EXTMASK) holds flags, of which INTERLEAVE is the one tested.
	 */
	public class ImageMode
	{
		public static final int BASEMASK = 0xF;
		public static final int EXTMASK = 0xF0;
		
		public static final int BITPLAN = 0;
		public static final int CHUNKY_2 = 1;
		public static final int CHUNKY_4 = 2;
		public static final int CHUNKY_8 = 3;
		public static final int CHUNKY_4_x = 4;
		public static final int FONT_STATIC_8 = 5;
		public static final int FONT_PROPORTIONAL = 6;
		
		public static final int INTERLEAVE = 0x10;

		int type;
		public ImageMode(int _type)
		{
			type = _type;
		}
	}
	
	/**
	 * Largest palette each base mode accepts, indexed by the ImageMode base value 0..6; saveIMG
	 * rejects anything larger.
	 */
	private int[] maxImgColors = {256, 4, 16, 256, 256, 2, 2};
	
	/**
	 * Layout: 'Img', a zero byte, width and height as shorts, interleave length, mode, color
	 * count, plane count, then each color as a 12-bit short. The counts are cast to byte, so a
	 * 256-color palette is stored as 0.
	 */
	private int createIMGHeader(byte[] _data, int _ofs, int _type, int _intrlvlen)
	{
		// IMG header
		_data[_ofs++] = 'I';
		_data[_ofs++] = 'm';
		_data[_ofs++] = 'g';
		_data[_ofs++] = 0; // reserved
		
		_ofs = XFile.shortToBytes((short)width, _data, _ofs);
		_ofs = XFile.shortToBytes((short)height, _data, _ofs);
		_data[_ofs++] = (byte)_intrlvlen; // interleave length
		_data[_ofs++] = (byte)(_type); // Bitplan mode
		_data[_ofs++] = (byte)cmap.length;
		_data[_ofs++] = (byte)bitplanCount;
		for (int i=0; i<cmap.length; i++)
			_ofs = XFile.shortToBytes(rgb24To12(cmap[i]), _data, _ofs);

		return _ofs;
	}

	/**
	 * Writes the header and body at _ofs and returns the offset past the body, or a negative code:
	 * -1 for too many colors, -2 when the plane size is not a multiple of _intrlvlen, -3 for
	 * another base mode, -4 to -6 for unimplemented modes. The header is already written when -2
	 * or a lower code comes back. cmap and indices must exist, and setBitplan must have run so
	 * that the plane count and planes are set.
	 */
	public int saveIMG(byte[] _data, int _ofs, ImageMode _imode, int _intrlvlen)
	{
		int type = _imode.type;
		
		if (cmap.length > maxImgColors[type])
			return -1;
		
		if (_intrlvlen > 0)
			type |= ImageMode.INTERLEAVE;
		
		_ofs = createIMGHeader(_data, _ofs, type, _intrlvlen);

		byte[] body = null;

		// interleave
		int mod = 0;
		int count = 0;
		int bc = 0;
		int[] ofs = null;
		
		// Interleave splits each of the bc streams, which start mod bytes apart, into count slices
		// of _intrlvlen bytes. Example: 320x200 gives mod 8000, and with _intrlvlen 160 count is
		// 50; slices go out as stream 0, stream 1, and so on, then the next slice of stream 0.
		if ((type & ImageMode.EXTMASK) == ImageMode.INTERLEAVE) // interleaved
		{
			mod = width*height/8;
			count = mod/_intrlvlen;
			if (mod != count*_intrlvlen)
				return -2;
			bc = bitplanCount;
			ofs = new int[bc];
			for (int i=0; i<bc; i++)
				ofs[i] = i*mod;
		}
		
		switch(type & ImageMode.BASEMASK)
		{
			case ImageMode.BITPLAN:
				if ((type & ImageMode.EXTMASK) != ImageMode.INTERLEAVE) // direct mode
				{
					System.arraycopy(bitplans, 0, _data, _ofs, bitplans.length);
					_ofs += bitplans.length;
				}
				else
				{
					for (int i=0; i<count; i++)
						for (int j=0; j<bc; j++)
						{
							System.arraycopy(bitplans, ofs[j], _data, _ofs, _intrlvlen);
							ofs[j] += _intrlvlen;
							_ofs += _intrlvlen;
						}
				}
				break;
				
			case ImageMode.CHUNKY_2:
				body = XFile.truncToBytes(indices);
				if ((type & ImageMode.EXTMASK) != ImageMode.INTERLEAVE) // direct mode
					_ofs = XFile.twoBitsToBytes(body, _data, _ofs);
				else
				{
					// The slices come from the index bytes at the same offsets used for planes,
					// and each slice is packed on its own.
					for (int i=0; i<count; i++)
						for (int j=0; j<bc; j++)
						{
							// set to byte
							byte[] subbody = Arrays.copyOfRange(body, ofs[j], ofs[j]+_intrlvlen);
							ofs[j] += _intrlvlen;
							
							_ofs = XFile.twoBitsToBytes(subbody, _data, _ofs);
						}
				}
				break;
				
			case ImageMode.CHUNKY_4:
				body = XFile.truncToBytes(indices);
				if ((type & ImageMode.EXTMASK) != ImageMode.INTERLEAVE) // direct mode
					_ofs = XFile.digitsToBytes(body, _data, _ofs);
				else
				{
					for (int i=0; i<count; i++)
						for (int j=0; j<bc; j++)
						{
							// set to byte
							byte[] subbody = Arrays.copyOfRange(body, ofs[j], ofs[j]+_intrlvlen);
							ofs[j] += _intrlvlen;
							
							_ofs = XFile.digitsToBytes(subbody, _data, _ofs);
						}
				}
				break;

			case ImageMode.CHUNKY_8:
				body = XFile.truncToBytes(indices);
				if ((type & ImageMode.EXTMASK) != ImageMode.INTERLEAVE) // direct mode
				{
					System.arraycopy(body, 0, _data, _ofs, size);
					_ofs += size;
				}
				else
				{
					for (int i=0; i<count; i++)
						for (int j=0; j<bc; j++)
						{
							System.arraycopy(body, ofs[j], _data, _ofs, _intrlvlen);
							ofs[j] += _intrlvlen;
							_ofs += _intrlvlen;
						}
				}
				break;
				
			// not implemented
			case ImageMode.CHUNKY_4_x:
				return -4;
			case ImageMode.FONT_STATIC_8:
				return -5;
			case ImageMode.FONT_PROPORTIONAL:
				return -6;
				
			default:
				return -3;
		}

		return _ofs;
	}
		
	/**
	 * Same 'B' layout as saveBitplans(String), but written into the caller's buffer; returns the
	 * offset past the planes. Width is stored in units of 16 pixels and height in one byte, so
	 * heights over 255 wrap; the color byte holds the count minus one.
	 */
	public int saveBitplans(byte[] _data, int _ofs)
	{
		_data[_ofs++] = (byte)(width/16);
		_data[_ofs++] = (byte)height;
		_data[_ofs++] = 0x42; // 'B'
		_data[_ofs++] = (byte)(cmap.length-1);
		for (int i=0; i<cmap.length; i++)
		{
			_ofs = XFile.shortToBytes(rgb24To12(cmap[i]), _data, _ofs);
		}
		
		System.arraycopy(bitplans, 0, _data, _ofs, bitplanCount*bitplanSize);
		_ofs += bitplanCount*bitplanSize;
		
		return _ofs;
	}
	
	/**
	 * Writes the 'C' header, then the indices at 2 or 4 bits per pixel, or one byte each for any
	 * other _bitspacked. Unlike saveIndices(String), it does not build indices when they are
	 * missing.
	 */
	public int saveIndices(byte[] _data, int _ofs, int _bitspacked)
	{
		_data[_ofs++] = (byte)(width/16);
		_data[_ofs++] = (byte)height;
		_data[_ofs++] = 0x43; // 'C'
		_data[_ofs++] = (byte)(cmap.length-1);
		for (int i=0; i<cmap.length; i++)
		{
			_ofs = XFile.shortToBytes(rgb24To12(cmap[i]), _data, _ofs);
		}

		byte[] body = XFile.truncToBytes(indices);

		switch(_bitspacked)
		{
		case 2:
			_ofs = XFile.twoBitsToBytes(body, _data, _ofs);
			break;
		case 4:
			_ofs = XFile.digitsToBytes(body, _data, _ofs);
			break;
		default:
			System.arraycopy(body, 0, _data, _ofs, size);
			_ofs += size;
			break;
		}
		
		return _ofs;
	}

	/**
	 * The buffer is exactly the 4-byte header, two bytes per color and the planes, so setBitplan
	 * must have run first; it is not called here.
	 */
	public boolean saveBitplans(String _filename)
	{
		byte[] data = new byte[bitplanCount*bitplanSize + cmap.length*2 + 4];
		int ofs = 0;
		data[ofs++] = (byte)(width/16);
		data[ofs++] = (byte)height;
		data[ofs++] = 0x42; // 'B'
		data[ofs++] = (byte)(cmap.length-1);
		for (int i=0; i<cmap.length; i++)
		{
			ofs = XFile.shortToBytes(rgb24To12(cmap[i]), data, ofs);
		}

		System.arraycopy(bitplans, 0, data, ofs, bitplanCount*bitplanSize);
		
		return XFile.save(_filename, data);
	}

	public boolean saveIndices(String _filename, int _bitspacked)
	// _bitspacked: 2 or 4 bits per pixel, otherwise one byte per pixel
	{
		if (indices == null)
			setIndices();
		
		// Packed body size is pixels*bits/8 for 2 or 4 bits; any other count keeps one byte per pixel.
		int bodysize = _bitspacked == 2 || _bitspacked == 4 ? (indices.length*_bitspacked/8):indices.length;
		
		// Example: 320x200 at 4 bits gives a bodysize of 32000, so 16 colors need 32000+32+4
		// bytes.
		byte[] data = new byte[bodysize + cmap.length*2 + 4];
		int ofs = 0;
		data[ofs++] = (byte)(width/16);
		data[ofs++] = (byte)height;
		data[ofs++] = 0x43; // C
		data[ofs++] = (byte)(cmap.length-1);
		for (int i=0; i<cmap.length; i++)
		{
			ofs = XFile.shortToBytes(rgb24To12(cmap[i]), data, ofs);
		}

		byte[] body = XFile.truncToBytes(indices);

		switch(_bitspacked)
		{
		case 2:
			XFile.twoBitsToBytes(body, data, ofs); // returned offset unused
			break;
		case 4:
			XFile.digitsToBytes(body, data, ofs);
			break;
		default:
			System.arraycopy(body, 0, data, ofs, body.length);
			break;
		}

		return XFile.save(_filename, data);
	}

	/**
	 * Keeps the top nibble of each 8-bit channel and packs them as 0xRGB. Example: 0xFF8040 gives
	 * 0xF84.
	 */
	public static short rgb24To12(int _argb)
	{
		return (short)(((_argb >> 12) & 0xF00) | ((_argb >> 8) & 0xF0) | ((_argb >> 4) & 0xF));
	}

	/**
	 * Same reduction, then each nibble is rotated right by one bit, which moves bit 0 to bit 3.
	 * Example: 0xFF8040 gives 0xF84, then 0xF42.
	 */
	public static short rgb24To12_STE(int _argb)
	{
		int rgb = ((_argb >> 12) & 0xF00) | ((_argb >> 8) & 0xF0) | ((_argb >> 4) & 0xF);
		return (short) (((rgb & 0xEEE) >> 1) | ((rgb & 0x111) << 3));
	}

	/**
	 * Reads <base>_output.png and <base>_palettes.png next to _infilename, not the file itself,
	 * and builds the row palettes with RasterCmaps. The header is 0xFF, width/16, height as a
	 * short, 'X' and the palette width. One 32-byte palette slot per palette row follows, then the
	 * packed body, and the buffer is trimmed to the bytes written.
	 */
	public static boolean oldexporMultiCmap(String _infilename, String _outfilename, int _bitspacked, int _bgcolor)
	{
		// _filename = [path]/name.ext
		int id = _infilename.lastIndexOf("\\");
		if (id < 0)
			id = _infilename.lastIndexOf("/");
		if (id < 0)
			id = 0;
		// The base name is cut at the last dot, when it stands after the final separator.
		id = _infilename.lastIndexOf(".") > id ? _infilename.lastIndexOf(".") : -1;
		if (id < 0)
			id = _infilename.length();
		
		// Example: dir/pic.bmp yields dir/pic_output.png; a name with no dot after the last
		// separator keeps its full text.
		String imgfn = _infilename.substring(0, id) + "_output.png" ;
		String cmapfn = _infilename.substring(0, id) + "_palettes.png" ;

		// load the image that contains cmaps
		BufferedImage cmapimg = XFile.loadImage(cmapfn);
		// compute cmaps (remap RGB444 colors)
		RasterCmaps rc = new RasterCmaps(cmapimg, _bgcolor);
				
		// load the image
		BufferedImage img = XFile.loadImage(imgfn);
		
		// get the unified cmaps
		BufferedImage rccmap = rc.getImage();
		// remap image using cmaps
		byte[] rcimg = rc.remapBody(img, true);

		// Write the new file
		byte[] data = new byte[6 + rccmap.getHeight() * 2*16 + rcimg.length];
		int ofs = 0;

		data[ofs++] = (byte)0xFF;
		// width in 16-pixel blocks
		data[ofs++] = (byte)(img.getWidth()/16);
		// height
		ofs = XFile.shortToBytes((short)img.getHeight(), data, ofs);
		// bitpacked
		data[ofs++] = 88; // X
		// max color count / cmap size
		data[ofs++] = (byte)rccmap.getWidth();

		for (int j=0; j<rccmap.getHeight(); j++)
		{
			int[] colors = rc.cmaps[j].singles;
			// each cmap (only colors, no usage)
			for (int i=0; i<colors.length; i++)
			{
				ofs = XFile.shortToBytes(rgb24To12(colors[i]), data, ofs);
			}
			// Skips the unused slots so each palette takes 32 bytes; the skipped bytes stay zero
			// from allocation.
			ofs += 2*16 - colors.length*2; // max 16 colors = 32 bytes
		}
		
		switch(_bitspacked)
		{
		case 2:
			ofs = XFile.twoBitsToBytes(rcimg, data, ofs);
			break;
		case 4:
			ofs = XFile.digitsToBytes(rcimg, data, ofs);
			break;
		default:
			System.arraycopy(rcimg, 0, data, ofs, rcimg.length);
			ofs += rcimg.length;
			break;
		}

		data = Arrays.copyOf(data, ofs);
		
		// export the new image
		return XFile.save(_outfilename, data);
	}

	
	/**
	 * remapBody builds per-row palettes of up to 1<<_bitspacked colors, and unifyCmaps merges them
	 * into one shared table. The file holds the 6-byte header, that table and the packed body. The
	 * two calls must run in this order, because unifyCmaps reads the static cmaps that remapBody
	 * fills.
	 */
	public static boolean exporMultiCmap(String _infilename, String _outfilename, int _bitspacked, int _bgcolor)
	{
		// Example: _bitspacked 2 gives 4 colors per row, 4 gives 16 and 8 gives 256.
		int maxcolor = 1<<_bitspacked;

		// _filename = [path]/name.ext
		int id = _infilename.lastIndexOf("\\");
		if (id < 0)
			id = _infilename.lastIndexOf("/");
		if (id < 0)
			id = 0;
		id = _infilename.lastIndexOf(".") > id ? _infilename.lastIndexOf(".") : -1;
		if (id < 0)
			id = _infilename.length();
		
		String imgfn = _infilename.substring(0, id) + "_output.png" ;

		// load the image
		BufferedImage img = XFile.loadImage(imgfn);

		byte[] rawimg = remapBody(img, true, maxcolor, _bgcolor); // get the cmaps
		byte[] rawcmap = unifyCmaps(maxcolor); // get the unified cmaps
		if (rawcmap == null)
		{
			System.out.println("Too many colors: over 256 in the shared palette.");
			return false;
		}
		
		// Write the new file
		byte[] data = new byte[6 + rawcmap.length + rawimg.length*_bitspacked/8];
		int ofs = 0;

		data[ofs++] = (byte)0xFF;
		// width in 16-pixel blocks
		data[ofs++] = (byte)(img.getWidth()/16);
		// height
		ofs = XFile.shortToBytes((short)img.getHeight(), data, ofs);
		// bitpacked
		data[ofs++] = 88; // X
		// max color count / cmap size
		data[ofs++] = (byte)maxcolor;
		
		// write cmaps
		System.arraycopy(rawcmap, 0, data, ofs, rawcmap.length);
		ofs += rawcmap.length;
		
		// write image
		switch(_bitspacked)
		{
		case 2:
			ofs = XFile.twoBitsToBytes(rawimg, data, ofs);
			break;
		case 4:
			ofs = XFile.digitsToBytes(rawimg, data, ofs);
			break;
		default:
			System.arraycopy(rawimg, 0, data, ofs, rawimg.length);
			ofs += rawimg.length;
			break;
		}

		data = Arrays.copyOf(data, ofs);
		
		// export the new image
		return XFile.save(_outfilename, data);
	}
	
	/**
	 * Per-row palettes shared by remapBody and unifyCmaps; the field is static, so each remapBody
	 * call with _isxorder=true replaces it for every caller.
	 */
	static int[][] cmaps;

	/**
	 * Returns one byte per pixel holding that pixel's index in its row palette. Colors are masked
	 * to 0xF0F0F0, which drops alpha and the low nibble of each channel, so colors equal in 12
	 * bits match.
	 */
	public static byte[] remapBody(BufferedImage _img, boolean _isxorder, int _maxcolor, int _bgcolor)
	// max _maxcolor colors per row
	// first color is always _bgcolor
	// if _isxorder=true, the per-row cmaps are built from the image; otherwise the stored cmaps are reused
	{
		int w = _img.getWidth();
		int h = _img.getHeight();
		byte[] body = new byte[w * h];
		int cbody = 0;
		
		if (_isxorder)
		{
			cmaps = new int[h][];

			for (int y=0; y<h; y++)
			{
				int[] colors = new int[_maxcolor];
				int cmaplen = 0;
				// The background takes slot 0 of every row even if the row never uses it. A row
				// needing more than _maxcolor entries overflows colors and throws
				// ArrayIndexOutOfBoundsException.
				colors[cmaplen++] = _bgcolor & 0xF0F0F0; // for STE
				
				for (int x=0; x<w; x++)
				{
					int color = _img.getRGB(x,y) & 0xF0F0F0; // for STE display

					int id = -1;
					for (int i=0; i<cmaplen; i++)
					{
						if (color == colors[i])
						{
							// match
							id = i;
							break;
						}
					}
					
					if (id == -1) // no match
					{
						id = cmaplen; // new color index
						colors[cmaplen++] = color;
					}

					body[cbody++] = (byte) id;
				}
				
				// store the cmap, usefull for rendering
				cmaps[y] = Arrays.copyOf(colors, cmaplen);
			}
			return body;
		}
		
		// Reuse path: needs cmaps from an earlier call with at least h rows. An unmatched pixel is
		// reported and stored as byte 0xFF, from id -1.
		for (int y=0; y<h; y++)
		{
			int[] colors = cmaps[y];
			int cmaplen = colors.length;
			for (int x=0; x<w; x++)
			{
				int color = _img.getRGB(x,y) & 0xF0F0F0; // for STE display

				int id = -1;
				for (int i=0; i<cmaplen; i++)
				{
					if (color == colors[i])
					{
						// match
						id = i;
						break;
					}
				}
				
				if (id == -1) // no match
					System.out.println("Index not found @ "+x+","+y+ " color:"+color);

				body[cbody++] = (byte) id;
			}
		}
	
		return body;
	}
	
	/**
	 * Output: ncolor as a short, ncolor 12-bit colors, then for every row _maxcolor bytes giving
	 * the global index of each row slot; unused slots stay 0. Example: rows [bg, red] and [bg,
	 * blue] with _maxcolor 4 give colors bg, red, blue and maps 0,1,0,0 and 0,2,0,0.
	 */
	public static byte[] unifyCmaps(int _maxcolor)
	{
		byte[][] indices = new byte[cmaps.length][_maxcolor];
		int[] colors = new int[256];
		
		// build indices and cmap
		int ncolor = 0;
		for (int i=0; i<cmaps.length; i++)
		{
			int[] cm = cmaps[i];
			byte[] ids = indices[i];
			for (int j=0; j<cm.length; j++)
			{
				int id = -1;
				int color = cmaps[i][j];
				// colors holds no duplicates, so at most one k matches even without a break.
				for (int k=0; k<ncolor; k++)
				{
					if (color == colors[k])
						id = k;					
				}
				if (id < 0)
				{
					// The indices are bytes, so a 257th color can't be stored.
					if (ncolor == colors.length)
						return null;
					id = ncolor;
					colors[ncolor++] = color;
				}

				ids[j] = (byte)id;
			}
		}

		// Fixed scratch buffer, trimmed to the bytes written at the end.
		byte[] data = new byte[256*256];
		
		int ofs = XFile.shortToBytes((short)ncolor, data, 0);
		
		for (int i=0; i<ncolor; i++)
			ofs = XFile.shortToBytes(rgb24To12(colors[i]), data, ofs);
			
		for (int i = 0; i < cmaps.length; i++)
		{
			System.arraycopy(indices[i], 0, data, ofs, _maxcolor);
			ofs += _maxcolor;
		}

		data = Arrays.copyOf(data, ofs);
		return data;
	}

	
	/**
	 * Rewrites the planes column-major: for each byte column x it walks every row of every plane,
	 * since plane rows of w bytes are stored back to back. Example: width 16, height 2 and one
	 * plane stored as bytes 0,1,2,3 give 0,2,1,3.
	 */
	byte[] reorderBitplansByRow()
	{
		byte[] bpl = new byte[bitplans.length];
		
		int w = width/8;
		int pos = 0;
		for (int x=0; x<w; x++)
			for (int y=0; y<height*bitplanCount; y++)
			{
				bpl[pos++] = bitplans[y*w+x];
			}

		return bpl;
	}

	
	// ======================================================================
	// RLE encoding - decoding
	// ======================================================================
	public static final int RLE_DUPLICATE = 0x40;
	/**
	 * Tag byte: 0x40 marks a run of one repeated byte, and 0x80 means the low 6 bits are the high
	 * part of a length finished by the next byte. Lengths are stored minus one, so the short form
	 * covers 1..64 and the long form reaches 0x4000.
	 */
	public static final int RLE_WORD_LEN = 0x80;
	public static final int RLE_LEN_MASK = 0x3F;
	
	/**
	 * Writes a 4-byte header (a 0, then the input length as 24-bit big-endian), then literal
	 * copies and runs. A run gets a tag only when it is longer than _threshold. _infprec.._supprec
	 * is the allowed difference from the run's first byte. A nonzero range merges unequal bytes,
	 * which the decoder restores as the first byte, so the output is exact only for a range of
	 * 0..0. Empty _data throws at the first read.
	 */
	public static byte[] rleEncode(byte[] _data, int _threshold, int _infprec, int _supprec)
	{
		byte[] rle = new byte[_data.length*2];
		
		
		class Span
		{
			private int pos, len;
			Span(int _pos, int _len)
			{
				pos=_pos; len=_len;
			}
		}
		
		Vector<Span> codes = new Vector<Span>();
		
		// look for duplicates
		int pv = _data[0] & 0xFF;
		int ofs=0;
		int len=0;
		boolean isrepeat = false;
		
		// First pass: pv stays at the run's first byte while a run grows, and a change from
		// nonzero to zero always ends a run. A run still open when the loop ends is never added,
		// so trailing bytes go out as a literal copy. Example: 5,5,5,5,7 with threshold 2 and
		// range 0 records Span(0,4).
		for (int i=1; i<_data.length; i++)
		{
			int v = _data[i] & 0xFF;

			boolean cond = v - pv <= _supprec;
			cond &= v - pv >= _infprec;
			cond &= !((v == 0) & (pv != 0));
			
			if (cond) // duplicate or final value
			{
				if (!isrepeat)
				{
					ofs = i-1;
					len=1;
					isrepeat = true;
				}
				len++;
			}
			else
			{
				if (isrepeat)
				{
					
					if (len > _threshold)
						codes.add(new Span(ofs, len));
					isrepeat = false;
				}
				pv = v;
			}
		}

		
		int copyofs = 0;
		int dataofs = 0;
		int rleofs = 0;
		Span sp = null;
		// Second pass: for each span, the bytes since the previous span go out as literal blocks,
		// then the span goes out as run tags followed by the value at dataofs. In the example, the
		// output after the header is 0x43,5 for the run and 0x00,7 for the final copy.
		for (int s=0; s<codes.size(); s++)
		{
			sp = codes.elementAt(s);
			
			// copy
			int copylen = sp.pos - copyofs;
			// 0xBF,0xFF is the long literal form with length 0x3FFF+1 = 0x4000, the most one tag
			// can hold.
			while (copylen > 0x4000)
			{
				rle[rleofs++] = (byte)(0xBF);
				rle[rleofs++] = (byte)(0xFF);
				// streak length = 0x4000 bytes
				System.arraycopy(_data, dataofs, rle, rleofs, 0x4000);
				copylen -= 0x4000;
				dataofs += 0x4000;
				rleofs += 0x4000;
			}
			if (copylen > 0)
			{
				if (copylen > 64)
				{
					rle[rleofs++] = (byte)(RLE_WORD_LEN + ((copylen-1)>>8)); // first byte of len, bit 0x80: two-byte length
					rle[rleofs++] = (byte)(copylen-1); // second byte of len
				}
				else
					rle[rleofs++] = (byte) (copylen-1); // first byte of len: <= 0x3F
		
				System.arraycopy(_data, dataofs, rle, rleofs, copylen);

				dataofs += copylen;
				rleofs += copylen;
			}
			
			// duplicate
			byte v = _data[dataofs];
			
			int skiplen = sp.len;
			// 0xFF,0xFF is the long run form for 0x4000 bytes; only the value byte follows it.
			while (skiplen > 0x4000)
			{
				rle[rleofs++] = (byte)(0xFF);
				rle[rleofs++] = (byte)(0xFF);
				// streak length = 0x4000 bytes
				rle[rleofs++] = v;
				skiplen -= 0x4000;
				dataofs += 0x4000;
			}
			if (skiplen > 0)
			{
				if (skiplen > 64)
				{
					rle[rleofs++] = (byte)(0xC0 + ((skiplen-1)>>8)); // first byte of len, bit 0x40: duplicate data
					rle[rleofs++] = (byte)(skiplen-1); // second byte of len
				}
				else
					rle[rleofs++] = (byte) (RLE_DUPLICATE + skiplen-1); // first byte of len <= 0x3F
		
				rle[rleofs++] = v;
				
				dataofs += skiplen;
			}
			copyofs = dataofs;
		}

		// copy end
		int copylen = sp == null ? _data.length : _data.length - sp.pos - sp.len;
		while (copylen > 0x4000)
		{
			rle[rleofs++] = (byte)(0xBF);
			rle[rleofs++] = (byte)(0xFF);
			// streak length = 0x4000 bytes
			System.arraycopy(_data, dataofs, rle, rleofs, 0x4000);
			copylen -= 0x4000;
			dataofs += 0x4000;
			rleofs += 0x4000;
		}
		if (copylen > 0)
		{
			if (copylen > 64)
			{
				rle[rleofs++] = (byte)(RLE_WORD_LEN + ((copylen-1)>>8)); // first byte of len, bit 0x80: two-byte length
				rle[rleofs++] = (byte)(copylen-1); // second byte of len
			}
			else
				rle[rleofs++] = (byte) (copylen-1); // first byte of len: <= 0x3F
	
			System.arraycopy(_data, dataofs, rle, rleofs, copylen);
			
			dataofs += copylen;
			rleofs += copylen;
		}

		byte[] rleWithHead = new byte[rleofs + 4];
		rleWithHead[0] = 0;
		rleWithHead[1] = (byte) (_data.length>>16);
		rleWithHead[2] = (byte) (_data.length>>8);
		rleWithHead[3] = (byte) (_data.length);
		System.arraycopy(rle, 0, rleWithHead, 4, rleofs);
		
		return rleWithHead;
	}

	/**
	 * Reads the length from header bytes 1..3 and expands tags until the input ends. Example:
	 * 0,0,0,5,0x43,5,0x00,7 gives 5,5,5,5,7.
	 */
	public static byte[] rleDecode(byte[] _rle)
	{
		int datalen = ((_rle[1] & 0xFF) <<16) | ((_rle[2] & 0xFF) <<8) | (_rle[3] & 0xFF);
		byte[] data = new byte[datalen];

		int datacount = 0;
		int rlecount = 4;

		while (rlecount < _rle.length)
		{
			byte tag = _rle[rlecount++];
			// Example: tag 0x81 followed by 0x10 means (1<<8)+0x10+1 = 273 literal bytes.
			int len = (tag & RLE_WORD_LEN) == 0 ? (tag & RLE_LEN_MASK)+1: ((tag & RLE_LEN_MASK)<<8)+(_rle[rlecount++]& 0xFF)+1;

			if ((tag & RLE_DUPLICATE) != 0) // duplicate
			{
				Arrays.fill(data, datacount, datacount+len, _rle[rlecount++]);
			}
			else // copy
			{
				System.arraycopy(_rle, rlecount, data, datacount, len);
				rlecount += len;
			}			
			
			datacount += len;
		}
		
		return data;
	}
	
	/**
	 * Returns the encoded bytes only when decoding gives back _data exactly, otherwise null; the
	 * check fails when the precision range merged unequal bytes.
	 */
	public static byte[] rleTest(byte[] _data, int _threshold, int _infprec, int _supprec)
	{
		byte[] rle = rleEncode(_data, _threshold, _infprec, _supprec);
		byte[] data2 = rleDecode(rle);
		if (!Arrays.equals(_data, data2))
			return null;

		return rle;
	}

	// ======================================================================
	// Others
	// ======================================================================
	
	public static int MSB(int _n)
	// Most Significant Bit
	{
		// Returns floor(log2 _n) for _n of 1 or more, and 0 for anything below 2. Example: MSB(5)
		// and MSB(4) are both 2.
		int ndx=0;
		while (_n > 1)
		{
			_n >>= 1;
			ndx++;
		}
		
		return ndx;
	}
	
	public static int BitCount(long _n, int _count)
	{
		// Counts the set bits among the low _count bits of _n. Example: BitCount(0b1011, 3) is 2.
		int ndx = 0;
		for(int i=0; i<_count; i++)
		{
			ndx += _n & 1;
			_n >>= 1;
		}
		return ndx;
	}

	// reorder the colors with the darkest first.
	public void orderDarkToLight()
	{
		// Needs cmap and indices; reorders the palette by brightness and rewrites indices to
		// match. bitplans already built are not updated, and a later setBitplan call uses the new
		// indices.
		int[] remapout = new int[cmap.length];

		// reorder the cmap
		int[] newcmap = reorderCmapDarkToLight(cmap, remapout);

		indices = remapColorIndices(indices, cmap, remapout);

		cmap = newcmap;
	}
		
	public void orderFromSource()
	{
		// cmapSource must be set; each index moves to its color's position in the source, and cmap
		// takes the source's length.
		int[] remapout = reorderCmapFromSource(cmapSource, cmap);
		indices = remapColorIndices(indices, cmap, remapout);

		cmap = cmapSource.clone();
	}
	
	
	// ---------------------------------------- static
	static int[] reorderCmapFromSource(int[] _cmapsrc, int[] _cmap)
	{
		int len = _cmap.length;
		int lensrc = _cmapsrc.length;
		int[] remap = new int[len];

		// map each image color to its index in the source cmap
		System.out.println("\r\nIMG cmap ----------");
		for (int i=0; i<len; i++)
		{
			int c = _cmap[i] & 0xFFFFFF;
			
			System.out.println("color["+i+"]: "+Integer.toHexString(c));
			
			int j;
			for (j=0; j<lensrc; j++)
			{
				if (c == (_cmapsrc[j] & 0xFFFFFF))
				{
					// match
					remap[i] = j;
					break;
				}
			}
			
			// A color missing from the source only prints an error; its remap entry stays 0, so
			// those pixels take source color 0.
			if (j >= lensrc)
			{
				// error color not in source cmap
				System.err.println("Source cmap, color error");
			}
		}
		
		return remap;
	}
	
	
	/**
	 * Selection sort by R+G+B; ties keep their original order, because only a strictly smaller sum
	 * replaces the minimum. _remapOut[old] receives the new position. Example: white, black, red
	 * have sums 765, 0, 255, giving black, red, white and remap 2, 0, 1.
	 */
	static int[] reorderCmapDarkToLight(int[] _cmapIn, int[] _remapOut)
	{
		int len = _cmapIn.length;
		int[] out = new int[len];
		int[] lums = new int[len];

		// compute the new cmap reordered by luminance
		for (int i=0; i<len; i++)
		{
			int c = _cmapIn[i];
			c = ((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF);
			lums[i] = c;
		}
		
		for (int j=0; j<len; j++)
		{
			int mi=-1, min=Integer.MAX_VALUE;
			for (int i=0; i<len; i++)
			{
				if (lums[i] < min)
				{
					min = lums[i];
					mi = i;
				}
			}
			lums[mi] = Integer.MAX_VALUE; // so they are removed only once
			out[j] = _cmapIn[mi];
			_remapOut[mi] = j;
		}

		return out;
	}


	static int[] remapColorIndices(int[] _in, int[] _cmapIn, int[] _remapOut)
	{
		int len = _in.length;
		int[] out = new int[len];
		for (int i=0; i<len; i++)
			out[i] = _remapOut[_in[i]];
		
		return out;
	}
	

	// parse JASC file format
	public static int[] getJascCmap(String _jasc, int _colorcount)
	{
		// Needs CRLF line ends: it skips the first three lines, then reads _colorcount lines of 'r
		// g b'. With LF-only text the skip returns null, too few color lines make substring throw,
		// and text shorter than 8 characters throws at this check.
		if (_jasc.substring(0, 8).compareTo("JASC-PAL") != 0)
			return null;
		
		int ofs=0;
		for (int i=0; i<3; i++)
		{
			ofs = _jasc.indexOf("\r\n", ofs);
			if (ofs < 0)
				return null;
			ofs += 2;
		}
		
		int[] ncmap = new int[_colorcount];
		
		System.out.println("JASC cmap ----------");
		for (int i=0; i<_colorcount; i++)
		{
			// read the color
			int ofs2 = _jasc.indexOf(" ", ofs);
			String str = _jasc.substring(ofs, ofs2);
			int r = Integer.parseInt(str, 10);
			
			ofs = ofs2 + 1;
			ofs2 = _jasc.indexOf(" ", ofs);
			str = _jasc.substring(ofs, ofs2);
			int g = Integer.parseInt(str, 10);

			ofs = ofs2 + 1;
			ofs2 = _jasc.indexOf("\r\n", ofs);
			str = _jasc.substring(ofs, ofs2);
			int b = Integer.parseInt(str, 10);
			
			ofs = ofs2 + 2;

			ncmap[i] = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);

			System.out.println("color["+i+"]: "+ Integer.toHexString(ncmap[i]));
		}

		return ncmap;
	}

	
	/**
	 * Rebuilds an opaque image from cmap and indices, so it shows any reordering.
	 */
	public BufferedImage getImage()
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] data = new int[width*height];
		for (int i=0; i<indices.length; i++)
		{
			data[i] = cmap[indices[i]] | 0xFF000000;
		}
		img.setRGB(0, 0, width, height, data, 0, width);
		return img;		
	}
	
	public BufferedImage getBitplanImage(int _bitplanindex)
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] data = new int[width*height];
		for (int i=0; i<indices.length; i++)
		{
			// Negating a 0 or 1 bit gives 0 or -1, so a set bit becomes white and a clear one
			// black. Example: index 5 with _bitplanindex 2 is white.
			data[i] = (-((indices[i] >> _bitplanindex) & 1)) | 0xFF000000;
		}
		img.setRGB(0, 0, width, height, data, 0, width);
		return img;		
	}
	
	
	public BufferedImage getImage(int _width, int _height)
	{
		BufferedImage in = getImage();
		BufferedImage out = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_RGB);
		// Scales the palette image to _width by _height through drawImage.
		out.getGraphics().drawImage(in, 0, 0, _width, _height, 0, 0, in.getWidth(), in.getHeight(), null);
		return out;
	}

}
