/*
 * Static helpers read and write whole files and class-path resources, and build packed container
 * files from them. The container builders load each input, pad every item to an even length, write
 * a header of big-endian offsets with intToBytes or shortToBytes, and pass the buffer to save. The
 * byte helpers encode big-endian values and return the next write offset, so calls can be chained
 * on one buffer. The font and YM converters read a source, repack it into byte blocks and write
 * the result through saveCollection or save.
 */
package com.main;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XFile {

	/**
	 * Sizes the array from the file length and fills it with a single read call; any exception is
	 * printed and the method returns null.
	 */
	public static byte[] load(String _filename) {
		try {
			File f = new File(_filename);
			InputStream is = new FileInputStream(f);
			byte[] data = new byte[(int) f.length()];
			is.read(data);
	        is.close();
	        return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean save(String _fname, byte[] _data) {
		try {
			File f = new File(_fname);
			// An existing file is deleted before writing, so the output holds only the new bytes.
			if (f.exists())
				f.delete();
			FileOutputStream    os = new FileOutputStream(f);
	        os.write(_data);
	        os.close();
	        return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean save(String _fname, byte[] _data, int _pos, int _len) {
		// Writes the _len bytes starting at _pos; for example _pos 4 and _len 10 saves bytes 4 to
		// 13.
		return save(_fname,Arrays.copyOfRange(_data, _pos, _pos+_len));
	}
	
	/**
	 * Reads a resource through the class loader of _this's runtime class, in 16 KiB chunks until
	 * read returns -1. A missing resource makes getResourceAsStream return null, so the read
	 * throws, the catch prints it and null is returned.
	 */
	public static byte[] getResource(Object _this, String _filename) {
		try {
			ClassLoader cl = _this.getClass().getClassLoader();
			InputStream is = cl.getResourceAsStream(_filename);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[16384];
			int nRead;
			while ((nRead = is.read(data, 0, data.length)) != -1) {
			  buffer.write(data, 0, nRead);
			}
			is.close();
		    return buffer.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static BufferedImage loadImage(String _filename) {
		try {
			return ImageIO.read(new File(_filename));
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return null;
	}

	public static boolean saveImage(String _fname, String _ext, BufferedImage _img) {
		try {
	        // The extension is both appended to the file name and used as the ImageIO format name;
	        // write returns false when no writer handles that format.
	        File outputfile = new File(_fname+"."+_ext);
			return ImageIO.write(_img, _ext, outputfile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return false;
	}
	
	public static BufferedImage getImageResource(Object _this, String _filename) {
		try {
			ClassLoader cl = _this.getClass().getClassLoader();
			InputStream is = cl.getResourceAsStream(_filename);
			BufferedImage img = ImageIO.read(is);
			is.close();
		    return img;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes a 512-byte header and then the items. Bytes 0 to 3 hold 0, 0, the item count and 0,
	 * followed by one 4-byte offset per item plus an end offset, all relative to byte 512. There
	 * is room for 127 offsets, that is 126 items plus the end offset.
	 */
	public static void saveBigFile(String[] _filenames, String _bigfilename)
	{
		int size = 0;
		Vector<byte[]> vdata = new Vector<byte[]>();
		for (int i=0; i<_filenames.length; i++) {
			byte[] data = load(_filenames[i]);
			size += data.length;
			// Rounds the running total up to even, matching the padding in the copy loop; items of
			// 3 and 4 bytes give a size of 4 and then 8.
			size = (size+1)&~1;
			vdata.add(data);
		}
		byte[] datas = new byte[512+size];
		int headerofs = 0;
		int dataofs = 512;
		datas[headerofs++] = 0;
		datas[headerofs++] = 0;
		datas[headerofs++] = (byte) _filenames.length;
		datas[headerofs++] = 0;
		System.out.println("");
		for (int i=0; i<_filenames.length; i++) {
			headerofs = intToBytes(dataofs-512,datas,headerofs);
			byte[] data = vdata.get(i);
			System.arraycopy(data, 0, datas, dataofs, data.length);
			System.out.println("Item["+i+"]: Size["+data.length+"], Offset["+(dataofs-512)+","+(dataofs-512+data.length)+"], File["+_filenames[i]+"]");
			dataofs += data.length;
			// Pads each item to an even offset; with the same 3 and 4 byte items the header gets
			// offsets 0 and 4 and an end offset of 8.
			dataofs = (dataofs+1)&~1;
		}
		headerofs = intToBytes(dataofs-512,datas,headerofs);
		save(_bigfilename, datas);
	}
	
	/**
	 * Layout is a 2-byte item count, then count+1 absolute 4-byte offsets (the last marks the
	 * end), then each item padded to an even offset. Two files of 3 and 4 bytes give a 14-byte
	 * header, offsets 14, 18 and 22, and 22 bytes in total.
	 */
	public static void saveCollection(String[] _filenames, String _collectionfilename)
	{
		int size = 0;
		Vector<byte[]> vdata = new Vector<byte[]>();
		for (int i=0; i<_filenames.length; i++) {
			byte[] data = load(_filenames[i]);
			size += data.length;
			size = (size+1)&~1;
			vdata.add(data);
		}
		int len = _filenames.length;
		byte[] datas = new byte[2+(len+1)*4+size];
		int hofs = shortToBytes((short) len,datas,0);
		int ofs = hofs+(len+1)*4;
		for (int i=0; i<len; i++) {
			hofs = intToBytes(ofs,datas,hofs);
			byte[] data = vdata.get(i);
			System.arraycopy(data, 0, datas, ofs, data.length);
			ofs += data.length;
			ofs = (ofs+1)&~1;
		}
		hofs = intToBytes(ofs,datas,hofs);
		save(_collectionfilename, datas);
	}
	
	/**
	 * Builds the same layout as the file-based overload, from byte arrays already in memory.
	 */
	public static void saveCollection(byte[][] _data, String _collectionfilename)
	{
		int size = 0;
		Vector<byte[]> vdata = new Vector<byte[]>();
		for (int i=0; i<_data.length; i++) {
			byte[] data = _data[i];
			size += data.length;
			size = (size+1)&~1;
			vdata.add(data);
		}
		int len = _data.length;
		byte[] datas = new byte[2+(len+1)*4+size];
		int hofs = shortToBytes((short) len,datas,0);
		int ofs = hofs+(len+1)*4;
		for (int i=0; i<len; i++) {
			hofs = intToBytes(ofs,datas,hofs);
			byte[] data = vdata.get(i);
			System.arraycopy(data, 0, datas, ofs, data.length);
			ofs += data.length;
			ofs = (ofs+1)&~1;
		}
		hofs = intToBytes(ofs,datas,hofs);
		save(_collectionfilename, datas);
	}
	
	/*
	 * Bytes
	 */
	
	public static int longToBytes(long _value, byte[] _data, int _ofs) {
		// Each value is written big-endian, most significant byte first, and the returned offset
		// points just past the last byte written.
		_data[_ofs++] = (byte) (_value>>56);
		_data[_ofs++] = (byte) (_value>>48);
		_data[_ofs++] = (byte) (_value>>40);
		_data[_ofs++] = (byte) (_value>>32);
		_data[_ofs++] = (byte) (_value>>24);
		_data[_ofs++] = (byte) (_value>>16);
		_data[_ofs++] = (byte) (_value>>8);
		_data[_ofs++] = (byte) _value;
		return _ofs;
	}
	
	public static long bytesToLong(byte[] _data, int _ofs) {
		// The low half is masked with 0xffffffffL so its sign bit does not spread into the high 32
		// bits when the two halves are ORed.
		return ((long)bytesToInt(_data,_ofs))<<32|bytesToInt(_data,_ofs+4)&0xffffffffL;
	}
	
	public static int longsToBytes(long[] _values, byte[] _data, int _ofs) {
		for (int i=0; i<_values.length; i++) {
			_ofs = longToBytes(_values[i],_data,_ofs);
		}
		return _ofs;
	}
	
	public static int bytesToLongs(long[] _values, byte[] _data, int _ofs) {
		for (int i=0; i<_values.length; ) {
			_values[i] = bytesToLong(_data,_ofs);
			i++;
			_ofs+=8;
		}
		return _ofs;
	}
	
	/**
	 * Packs two 4-bit values per byte, the first in the high nibble. Indexes i+1, so the input
	 * length must be even, and values are ORed without masking, so each must be in 0 to 15.
	 */
	public static int digitsToBytes(byte[] _values, byte[] _data, int _ofs) {
		for (int i=0; i<_values.length; ) {
			_data[_ofs] = (byte) (_values[i]<<4|_values[i+1]);
			i+=2;
			_ofs++;
		}
		return _ofs;
	}
	
	/**
	 * Splits each byte into its high and low nibble, writing two output bytes per input byte; 0xA7
	 * becomes 10 and 7.
	 */
	public static int bytesToDigits(byte[] _values, byte[] _data, int _ofs) {
		for (int i=0; i<_values.length; i++) {
			int o = _values[i]&255;
			_data[_ofs++] = (byte) (o>>4);
			_data[_ofs++] = (byte) (o&15);
		}
		return _ofs;
	}
	
	/**
	 * Packs four 2-bit values per byte, the first in the top two bits, so the input length must be
	 * a multiple of 4.
	 */
	public static int twoBitsToBytes(byte[] _values, byte[] _data, int _ofs) {
		for (int i=0; i<_values.length; ) {
			_data[_ofs] = (byte) (_values[i]<<6|_values[i+1]<<4|_values[i+2]<<2|_values[i+3]);
			i+=4;
			_ofs++;
		}
		return _ofs;
	}
	
	public static int bytesToInt(byte[] _data, int _ofs) {
		// The top byte needs no mask because shifting it by 24 drops any sign extension; the lower
		// three bytes are masked to 0 to 255.
		return _data[_ofs]<<24|(_data[_ofs+1]&255)<<16|(_data[_ofs+2]&255)<<8|_data[_ofs+3]&255;
	}
	
	public static int intToBytes(int _value, byte[] _data, int _ofs) {
		_data[_ofs++] = (byte) (_value>>24);
		_data[_ofs++] = (byte) (_value>>16);
		_data[_ofs++] = (byte) (_value>>8);
		_data[_ofs++] = (byte) (_value);
		return _ofs;
	}

	public static short bytesToShort(byte[] _data, int _ofs) {
		return (short) ((_data[_ofs]&255)<<8|(_data[_ofs+1]&255));
	}
	
	public static short bytesToShortLE(byte[] _data, int _ofs) {
		// Little-endian, unlike the other helpers: the byte at _ofs is the low byte.
		return (short) ((_data[_ofs+1]&255)<<8|(_data[_ofs]&255));
	}

	public static int shortToBytes(short _value, byte[] _data, int _ofs) {
		_data[_ofs++] = (byte) (_value>>8);
		_data[_ofs++] = (byte) (_value);
		return _ofs;
	}

	public static int shortsToBytes(short[] _values, byte[] _data, int _ofs) {
		for (int i=0; i<_values.length; )
		{
			_ofs = shortToBytes(_values[i],_data,_ofs);
			i++;
		}
		return _ofs;
	}

	/**
	 * Keeps only the low 8 bits of each int; 300 becomes 44.
	 */
	public static byte[] truncToBytes(int[] _values) {
		byte[] data = new byte[_values.length];
		for (int i=0; i<_values.length; i++)
			data[i] = (byte) _values[i];
		return data;
	}

	/**
	 * Skips a header whose size is the little-endian short at offset 2, plus 8 bytes, then a
	 * 2-byte extension size and, when that is nonzero, the extension plus 4 more bytes. For
	 * example a size of 30 moves ofs to 38; a zero short there leaves the data starting at 40.
	 */
	public static byte[] ARJTrunc(byte[] _data) {
		int ofs = bytesToShortLE(_data,2);
		ofs += 8;
		int extHead = bytesToShortLE(_data,ofs); ofs+=2;
		if (extHead != 0)
			ofs += extHead+4;
		return Arrays.copyOfRange(_data,ofs,_data.length);
	}

	/**
	 * Runs the external packer in its own directory, waits for it and logs the size ratio. It then
	 * strips two headers from the output with ARJTrunc and rewrites the file as the source length
	 * as a 4-byte big-endian int followed by the remaining bytes.
	 */
	public static void ARJPack(String _srcfilename, String _dstfilename) {
		try {
			String cmd = "C:\\Users\\devuser\\Desktop\\hatari-2.2.0_windows64\\HD0\\PACKSRC\\ARJ\\arjbeta.exe a -jm ";
			cmd = cmd + _dstfilename + " " + _srcfilename;
			Process process = Runtime.getRuntime().exec(cmd,null,new File("C:\\Users\\devuser\\Desktop\\hatari-2.2.0_windows64\\HD0\\PACKSRC\\ARJ\\"));
			process.waitFor();
			long sfs = Files.size(Paths.get(_srcfilename));
			long dfs = Files.size(Paths.get(_dstfilename));
			System.out.println("ARJ result:"+(process.exitValue() == 0 ? "Ok" : "Failed")+", src:"+sfs+", dst:"+(dfs)+", ratio:"+(dfs*100/sfs)+"%, filename:"+_srcfilename);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		byte[] arjdata = load(_dstfilename);
		arjdata = ARJTrunc(arjdata);
		arjdata = ARJTrunc(arjdata); // 2nd step
		int filesize = (int) new File(_srcfilename).length();
		byte[] data = new byte[4+arjdata.length];
		XFile.intToBytes(filesize,data,0);
		System.arraycopy(arjdata,0,data,4,arjdata.length);
		save(_dstfilename,data);
	}

	/**
	 * The JSON needs FontImage, FontLexic and Strings, an array of string arrays. Slot 0 first
	 * holds the image name and later the glyph bytes, slot 1 the lexic bytes, and slot 2 the glyph
	 * widths in proportional mode. Each Strings entry is joined into one zero-terminated string
	 * after those slots, and the list is written with saveCollection.
	 */
	public static void saveFontText(Object _obj, String _jsonfile, String _outfn, boolean _isprop) {
		String json = new String(load(_jsonfile));
		try {
			JSONObject o = new JSONObject(json);
			JSONArray strs = o.getJSONArray("Strings");
			int count = strs.length();
			int base = _isprop ? 3 : 2;
			byte[][] list = new byte[count+base][];
			list[0] = o.getString("FontImage").getBytes();
			list[1] = o.getString("FontLexic").getBytes();
			for (int i=0; i<count; i++) {
				JSONArray strlist = strs.getJSONArray(i);
				int lcount = strlist.length();
				String s = "";
				for (int j=0; j<lcount; j++) {
					s += strlist.getString(j);
				}
				list[i+base] = (s+'\0').getBytes();
			}
			String imgfn = new String(list[0]);
			BufferedImage img;
			// Names starting with resources and either separator load from the class path. Other
			// names load as a file, and on failure as a path relative to the JSON file's folder.
			if (imgfn.toLowerCase().startsWith("resources\\") || imgfn.toLowerCase().startsWith("resources/")) {
				img = XFile.getImageResource(_obj,imgfn);
			} else {
				img = XFile.loadImage(imgfn);
				if (img == null) {
					String fn = Paths.get(_jsonfile).getParent().toString()+"/"+imgfn;
					img = XFile.loadImage(fn);
				}
			}
			XImage xmg = new XImage(img);
			xmg.setBitplan();
			byte[] out;
			byte[] in = xmg.bitplans;
			
			int lenp = 0;
			
			if (!_isprop) {
				// Fixed mode takes 8 pixels per character. The indexing reads the bitplane bytes
				// as rows of nchr bytes and regroups them so each character's 8 rows are
				// contiguous.
				int nchr = img.getWidth()/8;
				out = new byte[8*nchr];
				int k = 0;
				for (int c=0; c<nchr; c++) {
					for (int y=0; y<8; y++)
						out[k++] = in[c+y*nchr];
				}
			} else {
				// One width is stored per lexic character, and the scan stops once nchr-1 glyphs
				// are found, leaving the last slot for the blank glyph added after the loop.
				int nchr = list[1].length;
				byte[] lens = new byte[nchr];
				int w = img.getWidth();
				int h = img.getHeight();
				int len = 0;
				out = new byte[8*nchr];
				int k = 0;
				int px = 0;
				// an all-black column ends the current glyph
				for (int x=0; x<w && lenp<nchr-1; x++) {
					int c = 0;
					for (int y=0; y<h; y++) {
						c |= img.getRGB(x,y);
					}
					// Every pixel colour in the column was ORed together, so zero RGB means the
					// whole column is black and ends the glyph.
					if ((c&0xffffff) == 0) {
						for (int y=0; y<h; y++) {
							int d = 0;
							// Walks the glyph from its right column to its left, shifting right
							// and setting bit 7, so the leftmost pixel ends in bit 7. Glyphs wider
							// than 8 keep only their leftmost 8 columns.
							for (int i=len-1; i>=0; i--) {
								d>>=1;
								d|=(img.getRGB(px+i,y)&0xffffff) == 0 ? 0 : 128;
							}
							out[k++] = (byte) d;
						}
						lens[lenp++] = (byte) len;
						// Set to -1 so the len++ below brings it to 0 and the separator column is
						// not counted. For example, a 3-wide glyph followed by a black column at
						// x=3 stores width 3 and starts the next glyph at px=4.
						len = -1;
						px = x+1;
					}
					len++;
				}
				
				// Appends an all-blank glyph of h rows with a stored width of 4 as the final
				// entry.
				for (int i=0; i<h; i++)
					out[k++] = 0;
				out = Arrays.copyOf(out,k);
				lens[lenp++] = 4;
				list[2] = lens;
			}
			list[0] = out;
			XFile.saveCollection(list, _outfn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the frame size at offset 12 and skips three zero-terminated strings from offset 34;
	 * then _regcount blocks of frameSize bytes follow. Output is 'Y','R', the frame size, a 16-bit
	 * mask and only the blocks whose bytes are not all equal.
	 */
	public static boolean reduceYM(String _filename, int _regcount) {
		byte[] data = XFile.load(_filename+".ym");
		if (data == null)
			return false;
		
		int frameSize = bytesToInt(data,12);
		int ofs = 34;

		// skip the three zero-terminated header strings
		for (int i=0; i<3; i++) {
			while (data[ofs++] != 0) ;
		}

		byte[][] regs = new byte[_regcount][];
		for (int i=0; i<_regcount; i++) {
			regs[i] = Arrays.copyOfRange(data, ofs, ofs+frameSize);
			ofs += frameSize;
		}
		
		int rmask = 0;
		int rsize = 0;
		for (int i=0; i<_regcount; i++) {
			int k = 0;
			byte[] r = regs[i];
			int pv = r[k++];
			while (k<frameSize && r[k] == pv) k++;
			rmask <<= 1;
			if (k != frameSize) {
				rmask |= 1;
				rsize += frameSize;
			}
		}
		// The first register ends in bit 15. For example, with 3 registers where blocks 0 and 2
		// vary, the mask 101 becomes 0xA000.
		rmask <<= 16-_regcount;
		ofs = 0;
		byte[] out = new byte[8+rsize];
		out[ofs++] = 'Y';
		out[ofs++] = 'R';
		ofs = intToBytes(frameSize,out,ofs);
		ofs = shortToBytes((short) rmask,out,ofs);
		// Moves bit 15 into the int's sign bit, so rmask < 0 tests the current register before
		// each left shift.
		rmask <<= 16;
		for (int i=0; i<_regcount; i++) {
			if (rmask < 0) {
				int len = regs[i].length;
				System.arraycopy(regs[i],0,out,ofs,len);
				ofs += len;
			}
			rmask <<= 1;
		}
		
		return save(_filename+".YR",out);
	}

	public static boolean packYM(String _filename) {
		// YMPacker is an inner class, so it needs an enclosing XFile instance.
		XFile xf = new XFile();
		YMPacker ymp = xf.new YMPacker(_filename);
		return ymp.convert();
	}
	
	public class YMPacker {
		String filename;
		final static int REG_COUNT = 16;

		public YMPacker(String _filename) {
			this.filename = _filename;
		}
		
		/**
		 * Same input parsing as reduceYM, but with 16 registers each compressed by rlePack. Output
		 * is 'Y','P', the frame size and the packed lengths of the first 15 registers. The
		 * sixteenth length is whatever remains, then all 16 packed blocks follow.
		 */
		boolean convert() {
			byte[] data = XFile.load(filename+".ym");
			if (data == null)
				return false;
			
			int frameSize = bytesToInt(data,12);
			int ofs = 34;

			// skip the three zero-terminated header strings
			for (int i=0; i<3; i++) {
				while (data[ofs++] != 0) ;
			}

			byte[][] regs = new byte[REG_COUNT][];
			int len = 2+4+2*(REG_COUNT-1);
			for (int i=0; i<REG_COUNT; i++) {
				regs[i] = rlePack(data,ofs,frameSize);
				ofs += frameSize;
				len += regs[i].length;
			}
			byte[] out = new byte[len];
			out[0] = 'Y';
			out[1] = 'P';
			ofs = intToBytes(frameSize,out,2);
			for (int i=0; i<REG_COUNT-1; i++) {
				ofs = shortToBytes((short) regs[i].length,out,ofs);
			}
			
			for (int i=0; i<REG_COUNT; i++) {
				len = regs[i].length;
				System.arraycopy(regs[i],0,out,ofs,len);
				ofs += len;
			}

			return XFile.save(filename+".YP",out);
		}
		
		// RLE
		public byte[] rlePack(byte[] _data, int _ofs, int _len) {
			int[] repeats = new int[_len*2];
			int rp = 0;
			boolean isrepeat = false;
			int ofs = _ofs;
			// Two equal neighbours already count as a run. repeats collects pairs of run start and
			// run end (exclusive), with the scan starting at the second byte.
			int pv = _data[_ofs++];
			int len = ofs+_len;
			for (int i=_ofs; i<len; i++) {
				int v = _data[i];
				if (pv == v) {
					if (!isrepeat) {
						isrepeat = true;
						repeats[rp++] = i-1;
					}
				} else if (isrepeat) {
					isrepeat = false;
					repeats[rp++] = i;
				}
				pv = v;
			}
			
			if (isrepeat) {
				repeats[rp++] = len;
			}
			// The frame end stands as a last run start, so the literal bytes after the last run are
			// written too.
			repeats[rp] = len;

			byte[] out = new byte[_len*2];
			int pos = ofs;
			int k = 0;
			for (int j=0; j<=rp; j+=2) {
				int newpos = repeats[j];
				// Literal bytes between the previous run end and this run start are written in
				// chunks of up to 127.
				if (newpos > pos) {
					int p = pos;
					len = newpos-p;
					while (len > 127) {
						out[k++] = -127;
						System.arraycopy(_data,p,out,k,127);
						p += 127;
						k += 127;
						len -= 127;
					}
					if (len > 0) {
						out[k++] = (byte) -len;
						System.arraycopy(_data,p,out,k,len);
						k += len;
					}
				}
				// The final entry is only the end-of-frame marker with no run after it, so the
				// loop stops once its literals are written.
				if (j == rp)
					break;
				int p = newpos;
				pos = repeats[j+1];
				len = pos-p;
				byte d = _data[p];
				while (len > 127) {
					out[k++] = 127;
					out[k++] = d;
					len -= 127;
				}
				if (len > 0) {
					out[k++] = (byte) len;
					out[k++] = d;
				}
			}
			return Arrays.copyOf(out, k);
		}

	}
}
