/*
 * Reads numbered chunks from a packed resource, opened either as an asset by name or as a raw
 * resource by id. The header is a little-endian int count N followed by N+1 little-endian int byte
 * positions, so chunk i spans offset[i] to offset[i+1]. open or openChunkFile must run before
 * loadData or loadImage. The stream is kept open, and lPos tracks its position so that forward
 * reads only skip. Optional palette mapping, set up with initMapping and registerMap, rewrites a
 * PNG chunk's PLTE entries and their CRC before decoding it as a Bitmap.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.EOFException;
import java.io.InputStream;

public class MSR {
	InputStream	is = null;
	int offset[] = null;
	int lPos = 0;
	int nSize = 0;
	/**
	 * Returns the number of chunks N; nSize holds the N+1 positions.
	 */
	public int getSize() {
		return nSize - 1;
	}
	String strChunkFile = "";
	int LastRID = -1;
	
	// color mapping types
	static final int MAP2NONE 		= 0;
	static final int MAP2REGISTERED	= 1;
	static final int MAP2GREYSCALE	= 2;
	static final int MAP2SILHOUETTE	= 3;
	
	int fMappingType = MAP2NONE;
	int[] fromColorMap, toColorMap;
	int nColorMapSize, rgbSilhouette; 

	public boolean open(String fn) {

		boolean result = true;
		// Opening the same name again is a no-op that returns true.
		if(!(fn + ".msr").equals(strChunkFile) ) {
				if (is != null) 
					closeChunkFile();
				strChunkFile = fn + ".msr";
				try {
					  is = Gcanvas.mC.getAssets().open(strChunkFile);
					  nSize = readInt() + 1;
					  offset = new int[nSize];
					  for (int i=0; i < nSize; i ++) {
						  offset[i] = readInt();
					  }
				} catch (Exception e) {
					// Nothing stays open or named, so a retry opens the file again.
					closeChunkFile();
					strChunkFile = null;
					return false;
				}
			    // Treats chunk 0 as starting right after the header, where the stream now sits.
			    lPos = offset[0];
			}
		return result;
	}

	public boolean openChunkFile(int RID) {
		boolean result = true;
		// The same id as the last successful open keeps the current stream.
		if (LastRID != RID) {
			if (is != null) 
				closeChunkFile();
			try {
				  is = Gcanvas.mC.getResources().openRawResource(RID);
				  nSize = readInt() + 1;
				  offset = new int[nSize];
				  for (int i=0; i < nSize; i ++) {
					  offset[i] = readInt();
				  }
			} catch (Exception e) {
				closeChunkFile();
				return false;
			}
			LastRID = RID;
		    lPos = offset[0];
		}
	return result;
}
	
	public void loadChunk (int nIndex, byte[] buffer)	{
		try {
			// The stream cannot go back. A chunk behind lPos means reopening the last source and
			// reading from position 0: by id if one was opened that way, otherwise by name.
			if (lPos > offset[nIndex]) {
				is.close();
				is = null;
				is = LastRID != -1 ? Gcanvas.mC.getResources().openRawResource(LastRID)
						: Gcanvas.mC.getAssets().open(strChunkFile);
				lPos = 0;
			}
			// skip() and read() may stop short, as on a compressed asset, so both go on until done.
			for (long n; lPos < offset[nIndex]; lPos += n)
				if ((n = is.skip(offset[nIndex] - lPos)) <= 0)
					throw new EOFException();
			for (int n = 0, c; n < buffer.length; n += c)
				if ((c = is.read(buffer, n, buffer.length - n)) == -1)
					throw new EOFException();
			// Callers size buffer from the offsets, so the stream now sits here. Errors are
			// ignored and leave buffer partly filled.
			lPos = offset[nIndex + 1];
		} catch (Exception e) {}
    }  
    
    public Bitmap loadImage (int nIndex)	{
        // Valid indexes run from 0 to getSize()-1, because chunk nIndex needs offset[nIndex+1].
        // For example, offsets {40,100,250} give 2 chunks, and index 1 reads 150 bytes.
        if (nIndex >= getSize())
            return null;

        byte[] buffer = new byte[offset[nIndex+1] - offset[nIndex]];
        loadChunk (nIndex,  buffer);
        if (this.fMappingType != MAP2NONE)
        	changeColors(buffer);
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

    }
    public byte[] loadData(int nIndex) {

        if (nIndex >= getSize()) {
            return null;
        }
        byte[] buffer = new byte[offset[nIndex+1] - offset[nIndex]];
        loadChunk (nIndex,  buffer);
        return buffer;
    }
	/**
	 * Builds the CRC table that changeColors needs and restarts the count of registered pairs at
	 * 0.
	 */
	public void initMapping (int fMappingType, int rgbSilhouette) {
		this.fMappingType = fMappingType;
		this.rgbSilhouette = rgbSilhouette;
		nColorMapSize = 0;
		if (crc_table == null)
			make_crc_table();
	}

	public void registerMap (int fromColor, int toColor) {
		// The arrays have room for 16 pairs. initMapping resets the count but keeps the arrays.
		if (fromColorMap == null) {
			fromColorMap = new int[16];
			toColorMap = new int[16];
		}
		fromColorMap[nColorMapSize] = fromColor;
		toColorMap[nColorMapSize++] = toColor;
	}

	public void releaseMap() {
		fromColorMap = null;
		toColorMap = null;
		crc_table = null;
		fMappingType = MAP2NONE;
		nColorMapSize = 0;
	}

	protected void changeColors (byte[] buffer) {
		boolean bChanged;
		int nEntry, c, cSrc;
		int nColors;
		int posPLTE;

		// In a PNG the 4-byte big-endian chunk length sits just before the "PLTE" type, and each
		// palette entry is 3 bytes. A length of 48 therefore means 16 colors.
		int nPos = findPos(buffer, "PLTE");
		posPLTE = nPos;
		nColors = readInt(buffer, nPos - 4) / 3;
		nPos +=4;
		for (nEntry=0; nEntry < nColors; nEntry++) {
			bChanged = false;
			// Reads 4 bytes big-endian and drops the last one, giving 0xRRGGBB from the entry's 3
			// bytes.
			cSrc = readInt(buffer, nPos) >>> 8;
			for (int nPair = 0; nPair < nColorMapSize; nPair++) {
				if (cSrc != fromColorMap[nPair]) {
					continue;
				} else {
					buffer[nPos] 	= (byte) ((toColorMap[nPair] >>> 16) & 0xFF);
					buffer[nPos + 1] = (byte) ((toColorMap[nPair] >>> 8) & 0xFF);
					buffer[nPos + 2] = (byte) (toColorMap[nPair] & 0xFF);
					bChanged = true;
					break;
				}
			}
			// MAP2REGISTERED leaves unmatched entries; MAP2SILHOUETTE gives them rgbSilhouette.
			if (!bChanged && this.fMappingType > MAP2REGISTERED) {
				if (this.fMappingType == MAP2GREYSCALE) {
					// average of the three channels
					c = (((cSrc >>> 16) & 0xFF) + ((cSrc >>> 8) & 0xFF) + (cSrc & 0xFF)) / 3;
					// For example, 0xFF8000 becomes (255+128+0)/3 = 127 in all three channels.
					buffer[nPos] 	= (byte) c;
					buffer[nPos + 1] = (byte) c;
					buffer[nPos + 2] = (byte) c;
				} else {
					buffer[nPos] 	= (byte) ((this.rgbSilhouette >>> 16) & 0xFF);
					buffer[nPos + 1] = (byte) ((this.rgbSilhouette >>> 8) & 0xFF);
					buffer[nPos + 2] = (byte) (this.rgbSilhouette & 0xFF);
				}
			}
			nPos +=3;
		}

		// PNG requires a CRC over the chunk type and data. It starts at the type, covers 4 +
		// 3*nColors bytes and is stored big-endian right after the data.
		int CRC = crc(buffer, posPLTE, nColors * 3 + 4);
		writeInt(buffer, nColors * 3 + posPLTE + 4, CRC);
		
	}

	/**
	 * Big-endian, as PNG stores integers, unlike the little-endian stream readInt below.
	 */
	public int readInt(byte[] buffer, int offset) {
		int nW = (buffer[offset] & 0xFF) << 24;
		nW += (buffer[offset + 1] & 0xFF) << 16;
		nW += (buffer[offset + 2] & 0xFF) << 8;
		nW += buffer[offset + 3] & 0xFF;
		return nW;
	}
	
	public void writeInt(byte[] buffer, int offset, int n) {
		buffer[offset + 3] = (byte) (n & 0xFF);
		buffer[offset + 2] = (byte) ((n>>8) & 0xFF);
		buffer[offset + 1] = (byte) ((n>>16) & 0xFF);
		buffer[offset + 0] = (byte) ((n>>24) & 0xFF);
	}

	protected int findPos(byte[] target, String str) {
		return findPos(target, str.getBytes());
	}

	/**
	 * Returns the first index where obj starts in target, or -1.
	 */
	protected int findPos(byte[] target, byte[] obj) {
			for (int i=0; i < target.length; i++) {
				int c = 0;
				while (true) {
					if (target[i+c] == obj[c]) {
						c++;
						if (c == obj.length)
							return i;
					} else
						break;
				}
			}
			return -1;

	}


	/**
	 * Builds the standard CRC-32 table in the reflected form PNG uses, with one entry per byte
	 * value.
	 */
	protected void make_crc_table()	{
		int c;
		int n, k;

		this.crc_table = new int[256];

		for (n = 0; n < 256; n++)	{
			c = n;
			for (k = 0; k < 8; k++)
			{
				if ((c & 1) == 1)
				{
					c = 0xedb88320 ^ (c >>> 1);
				}
				else
				{
					c >>>= 1;
				}
			}
			crc_table[n] = c;
		}
	}
	private int[] crc_table;

	protected int update_crc(int crc, byte[] buf, int start, int len)
	{
		int c;
		int n;

		c = crc;

		for (n = 0; n < len; n++) {
			c = crc_table[(c ^ buf[n + start]) & 0xff] ^ (c >>> 8);
		}
		return c;
	}

	/**
	 * Starts from all ones and inverts the result, as CRC-32 requires.
	 */
	protected int crc(byte[] buf, int start, int len) {
		return ~update_crc(0xffffffff, buf, start, len);
	}

	
	/**
	 * Feeds each int as 4 big-endian bytes, so 0x11223344 contributes 11 22 33 44. Builds the
	 * table first if it is missing.
	 */
	public int getCRC(int[] buf, int start, int len) {
		byte[] bbuf = new byte[4];
		if (crc_table == null)
			make_crc_table();
		int crc = 0xffffffff;
		for (int i = 0; i < len; i++) {
			bbuf[3] = (byte) (buf[i + start] & 0xFF);
			bbuf[2] = (byte) ((buf[i + start] >> 8) & 0xFF);
			bbuf[1] = (byte) ((buf[i + start] >> 16) & 0xFF);
			bbuf[0] = (byte) ((buf[i + start] >> 24) & 0xFF);

			crc = update_crc(crc, bbuf, 0, 4);
		}
		return ~crc;
	}

	public int readInt () throws Exception 
	{
		// lower byte first
		int nW = is.read();
		nW  |= is.read() << 8;
		nW  |= is.read() << 16;
		nW  |= is.read() << 24;
		return nW;
	}

	/**
	 * Does nothing when no stream is open; the name and id then keep their values.
	 */
	public void closeChunkFile(){
		if (is != null) { 
			offset = null;
			try {
				is.close();
			} catch (Exception e) {}
			is = null;
			// Clearing the name and the id makes the next open reload, even for the same file.
			strChunkFile = null;
			LastRID = -1;
		}
	}

}
