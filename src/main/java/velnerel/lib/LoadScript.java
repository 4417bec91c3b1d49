/*
 * Reads indexed entries from a little-endian .dat table and hands out strings and numbers from the
 * current entry. The table comes either from an asset or from an in-memory byte array. The header
 * is a 16-bit count followed by count+1 16-bit byte positions, so entry i spans point[i] to
 * point[i+1]. A caller first calls goOffset to load one entry into read, then calls the getters in
 * the entry's field order, each moving offset forward. The stream stays open between calls, and
 * focus records how far it has been read, so a seek forward only skips ahead.
 */
package velnerel.lib;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class LoadScript 
{
	public LoadScript() {
		
	}
	public LoadScript(String filename) {
		fileName = "dat" + def.lang + "/" + filename + ".dat";
		loadScript(fileName);
		// When def.bKr is false, koScript reads the same entry from the "datko" copy in lockstep. Each
		// getter advances both readers, and most return the koScript value.
		if (!def.bKr) {
			koScript = new LoadScript();
			koScript.loadScript("datko/" + filename + ".dat");
		}
	}
	/**
	 * Parses the same header as loadScript, but from memory. array is kept so that goOffset can
	 * restart the stream from byte 0.
	 */
	public LoadScript(byte[] data) {
		array = data;
		try {
			is = new ByteArrayInputStream(data);
			length = getShort(is);
			point	= new int[length + 1];
			for(int x=0; x <= length; x++ ) {
				this.point[x] = getShort(is);
			}
			// This is the header size in bytes: a 2-byte count plus length+1 two-byte positions.
			// For example, length 3 gives 2 + 4*2 = 10 = (3+2)*2. focus must match the stream
			// position for goOffset's skips to land on the right byte.
			focus = (length + 2 ) * 2;
		} catch (Exception e) {
			if (def.bDebug) {
				e.printStackTrace();
			}
		}
	}
	public void loadScript(String filename) {
		fileName = filename;
		try {
			is = Gcanvas.mC.getAssets().open(fileName);
			// Low byte first: the bytes 0x05 0x01 give 5 | 1<<8 = 261.
			length = is.read() | is.read() << 8;
			point	= new int[length + 1];
			for(int x=0; x <= length; x++ ) {
				this.point[x] = is.read() | is.read() << 8;
			}
			focus = (length + 2 ) * 2;
		}	catch (Exception e) {
		}	
	}
    /**
     * Reads a 2-byte little-endian unsigned value. If the stream ends early, the missing bytes
     * stay 0.
     */
    public static int getShort(InputStream i) {
		byte[] s = new byte[2];
		get(s, i);
		return (s[0]&0xff) | (s[1]&0xff)<<8;
	}
    public static int getInt(InputStream i) {
		byte[] s = new byte[4];
		get(s, i);
		return (s[0]&0xff) | (s[1]&0xff)<<8 | (s[2]&0xff)<<16 | (s[3]&0xff)<<24;
	}
	
    /**
     * Loops because read may return fewer bytes than asked. The returned count is short only at
     * end of stream or after an IOException.
     */
    public static int get(byte[] b, InputStream i) {
		int p = 0;
		try {
			while (p < b.length) {
				int d = i.read(b, p, b.length - p);
				if (d == -1)
					return p;
				p += d;
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		return p;
	}
	
	/**
	 * Repeats because skip may stop short. An IOException ends the loop, and the partial count is
	 * returned.
	 */
	public static int skip(int n, InputStream i) {
		int p = 0;
		
		while (p < n) { 
			try {
				p = (int) (p + i.skip(n - p));
			} catch (java.io.IOException e) {
				e.printStackTrace();
				break;
			}
		}
		return p;
	}		
	public void goOffset(int index) {
		if(koScript != null) koScript.goOffset(index);

        // Entry index occupies point[index] up to point[index+1], so index must be below length.
        read = new byte[point[index+1] - point[index]];
		try {
			// The stream only moves forward. A target behind focus means reopening the source and
			// skipping from the start; otherwise only the gap is skipped. For example, with focus
			// 40, point[index] 30 reopens and skips 30, while 50 skips 10.
			if(focus > point[index] ){
				try {is.close();} catch (Exception e) {}
				is = null;
				if(array != null) is = new ByteArrayInputStream(array);
				else {
					is = Gcanvas.mC.getAssets().open(fileName);
				}
				skip(point[index], is);
			} else {
				skip(point[index] - focus, is);
			}
			get(read, is);
			// After a full read this equals point[index+1], the new stream position.
			focus = read.length + point[index];
		} catch (Exception e) {
			System.out.println("readExcel error:goOffset: " + e);
		}
        offset = 0;		
	}
    public void close() {
    	if(koScript != null) { koScript.close(); koScript = null;}
		try {is.close(); is = null; read = null; System.gc();} catch (Exception e) {}
	}

	public String	getVUTF8()
	{
        // cnt counts the bytes up to and including the zero terminator, and trim() drops that
        // terminator. For example, 'H','i',0 gives cnt 3 and "Hi", and offset moves on by 3.
        int		cnt = 0;
        while( read[ offset + cnt ++] != (byte)0 );
        String getS = "";
		try {
            getS = (new String( read, offset, cnt, "UTF-8")).trim();
        } catch (Exception e) {}
        offset += cnt;
        if(koScript != null) koScript.getVUTF8();
        return getS;
    }
    protected int skipVString() {
       int o = offset;
       while (read[offset++] != 0);
       if(koScript != null) koScript.skipVString();
        return offset - o;
    }
    public String	getVString(int offset)
    {
        int		cnt = 0;
        while( read[ offset + cnt ++] != (byte)0 );
        String getS = "";
		// Decodes with the platform default charset, unlike getVUTF8. Here offset is the
		// parameter, so the cursor does not move.
		try {getS = (new String( this.read, offset, cnt)).trim();} catch (Exception e) {}
        if(koScript != null) getS = koScript.getVString(offset);
        return getS;
    }
	public String	getVString()
	{
		int		cnt = 0;
		while( read[ offset + cnt ++] != (byte)0 );
		String getS = "";
		try {getS = (new String( read, offset, cnt)).trim();} catch (Exception e) {}
		offset += cnt;
		if(koScript != null) getS = koScript.getVString();
		return getS;
	}
	public String	getString(int length)
	{
		String getS = (new String( read, offset, length)).trim();
		offset += length;
		if(koScript != null) getS = koScript.getString(length);
		return getS;
	}
	public byte		getByte1()
	{
        byte getB = read[offset];
        offset++;
        if(koScript != null) getB = koScript.getByte1();
        return getB;
	}
	public short	getByte2()
	{
        short getShort = getCShort(read, offset);
		offset += 2;
		if(koScript != null) getShort = koScript.getByte2();
		return getShort;
	}
	public int		getInt()
	{
        int getI = getCInt(read, offset);
		offset += 4;
		if(koScript != null) getI = koScript.getInt();
        return getI;
}
	static  short   getCShort( byte [] data, int idx ) {
        // Little-endian signed 16-bit value: the bytes {0xFE,0xFF} give (short)0xFFFE = -2.
        return (short)(((data[idx + 1] << 8) & 0xff00) | (data[idx + 0] & 0xff));
    }
    /**
     * Little-endian 32-bit value. Each byte is masked after shifting, so a negative byte's sign
     * bits do not spill into the higher fields.
     */
    static  int getCInt( byte [] data, int idx ) {
        return ((data[idx + 3]) << 24 & 0xff000000) |
               ((data[idx + 2]) << 16 &   0xff0000) |
               ((data[idx + 1]) <<  8 &     0xff00) |
               ((data[idx + 0]) &           0xff);
    }
    protected int offset = 0;
	InputStream is;
	String	fileName;
    LoadScript koScript;
	public	int length;						// 스크립트 문장의 개수를 저장
	int[]			point;					// 스크립트 문장의 위치를 저장
    protected byte[] read;
    /**
     * Shared by getText; it is created on first use and kept open across calls.
     */
    static LoadScript textScript;
    byte[] array;
	int focus = 0;
	
    /**
     * Seeks to entry idx of the "text" table and returns its first zero-terminated string.
     */
    static String getText(int idx) {
    	if(textScript == null) textScript = new LoadScript("text");
    	textScript.goOffset(idx);
    	return textScript.getVString();
    }

	public int getLength() {
		return length;
	}
}
