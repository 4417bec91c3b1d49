/*
 * Writes and reads primitive values as little-endian bytes in a byte array. One cursor, focus,
 * serves both writing and reading and advances past each value. Writes are checked against the
 * capacity max_len, and reads against length, the highest position written so far. Strings are
 * stored as their default-charset bytes followed by a zero byte, and getString reads up to that
 * terminator.
 */
package velnerel.lib;

import java.io.InputStream;
import java.nio.ByteBuffer;

//처리과정에서 생기는 자료형변환에 대한 검출을 하지 못하는
//약점을 가지고있다. 
public class Buffer{
	/**
	 * Capacity; any write that would go past it throws before touching the array.
	 */
	int max_len;
	/**
	 * High-water mark of written bytes; every get checks against it, and clear resets it to zero.
	 */
	int length;
	/**
	 * Shared read/write position; put and get both advance it.
	 */
	int focus;
	public byte[] buffer;
	
	public Buffer(int len){
		
		max_len = len;
		length = 0;
		focus = 0;
		buffer = new byte[max_len];
	}
	
	/**
	 * Wraps the given array, and the whole array counts as readable data. Because focus starts at
	 * 0, a later put overwrites the array from its start.
	 */
	public Buffer(byte[] buf) {
		buffer = buf;
		max_len = length = buffer.length;
		focus = 0;
	}
	
	/**
	 * Reads an asset one byte at a time into a ByteBuffer that doubles when full, e.g. 1024 to
	 * 2048 bytes on the 1025th byte. max_len is set to the byte count, so further puts throw, and
	 * the backing array may be longer than length. Any exception is printed and leaves buffer
	 * null.
	 */
	public Buffer(String file) {
		try {
			InputStream in = Gcanvas.mC.getAssets().open(file);
			length = 0;
			int mSize = 1024;
			ByteBuffer bb = ByteBuffer.allocate(mSize);
		
			int c = 0;
			while(true) {
				c = in.read();
				if(c==-1)break;
				if (!bb.hasRemaining()) {
					mSize = mSize*2;
					// put(bb) copies from bb's position up to its limit; rewinding first makes it
					// copy all the old bytes instead of none.
					bb.rewind();
					bb = ByteBuffer.allocate(mSize).put(bb);
				}
				
				bb.put((byte)c);
				length++;
			}
			in.close();
			
			buffer = bb.array(); 
			max_len = length;
			focus = 0;
		}catch(Exception e) {e.printStackTrace();}
	}
	
	void clear(){
		focus = length = 0;
	}

	int available(){
		return ( max_len - length);
	}

	public void put(byte[] inBuf){
		put( inBuf, 0, inBuf.length);
	}

	public void put(int[] inBuf){
		for(int i=0;i<inBuf.length;i++) {
			put(inBuf[i]);
		}
	}
	
	public void put(short[] inBuf){
		for(int i=0;i<inBuf.length;i++) {
			put(inBuf[i]);
		}
	}

	/**
	 * The zero byte appended after the text is the terminator that getString scans for.
	 */
	public void put(String inString){
		put(inString.getBytes());
		put((byte)0);
	}

	public void put(byte[] inBuf, int inposOff, int inLen){
		if(focus +inLen> max_len)
			throw new IllegalArgumentException("Buffer overflow!!! "+max_len);

		System.arraycopy(inBuf, inposOff, buffer, focus, inLen);
		focus += inLen;
		if(focus>length) length = focus;
	}

	public void put(byte b){
		if(focus +1> max_len)
			throw new IllegalArgumentException("Buffer overflow!!! "+max_len);
		buffer[focus++] = b;
		if(focus>length) length = focus;
	}
	
	public void put(boolean b){
		if(focus +1> max_len)
			throw new IllegalArgumentException("Buffer overflow!!! "+max_len);
		buffer[focus++] = (byte) (b?1:0);
		if(focus>length) length = focus;
	}
	
	public void put(short b){
		if(focus +2> max_len)
			throw new IllegalArgumentException("Buffer overflow!!! "+max_len);
		// Low byte first: 0x1234 is stored as 0x34 then 0x12.
		buffer[focus++] = (byte)(0xff&b);
		buffer[focus++] = (byte)(b>>8);
		if(focus>length) length = focus;
	}
	
	public void put(int b){
		if(focus +4> max_len)
			throw new IllegalArgumentException("Buffer overflow!!! "+max_len);
		buffer[focus++] = (byte)(0xff&b);
		buffer[focus++] = (byte)((0xff00&b)>>8);
		buffer[focus++] = (byte)((0xff0000&b)>>16);
		// The byte cast keeps only the low eight bits, so the sign extension from shifting the
		// negative masked value does not matter.
		buffer[focus++] = (byte)((0xff000000&b)>>24);
		if(focus>length) length = focus;
	}

	/**
	 * Returns a copy of only the first length bytes, not the whole backing array.
	 */
	byte[] getBuffer(){
		byte[] temp=new byte[length];
		System.arraycopy(buffer,0,temp,0,length);
		return temp;
	}
	
	public void put(long b){
		if(focus +8> max_len)
			throw new IllegalArgumentException("Buffer overflow!!! "+max_len);
		buffer[focus++] = (byte)(0xffL&b);
		buffer[focus++] = (byte)((0xff00L&b)>>8);
		buffer[focus++] = (byte)((0xff0000L&b)>>16);
		buffer[focus++] = (byte)((0xff000000L&b)>>24);
		buffer[focus++] = (byte)((0xff00000000L&b)>>32);
		buffer[focus++] = (byte)((0xff0000000000L&b)>>40);
		buffer[focus++] = (byte)((0xff000000000000L&b)>>48);
		buffer[focus++] = (byte)((0xff00000000000000L&b)>>56);
		if(focus>length) length = focus;
	}
	

	public void get(byte[] outBuf){
		get( outBuf, 0, outBuf.length);
	}

	public void get(int[] outBuf){
		for(int i=0;i<outBuf.length;i++) {
			outBuf[i] = getInt();
		}
	}
	
	public void get(short[] outBuf){
		for(int i=0;i<outBuf.length;i++) {
			outBuf[i] = getShort();
		}
	}

	public void get(byte[] outBuf, int outposOff, int length){
		if(focus + length> this.length)
			throw new IllegalArgumentException("Buffer overflow!!! "+this.length);
		System.arraycopy(buffer, focus, outBuf, outposOff, length);
		focus += length;
	}

	public byte getByte(){
		if(focus + 1> length)
			throw new IllegalArgumentException("Buffer overflow!!! "+length);
		return buffer[focus++];
	}
	
	public byte get(){
		if(focus + 1> length)
			throw new IllegalArgumentException("Buffer overflow!!! "+length);
		return buffer[focus++];
	}

	public boolean getBool(){
		if(focus + 1> length)
			throw new IllegalArgumentException("Buffer overflow!!! "+length);
		// Only a stored 1 reads as true; any other nonzero byte reads as false.
		return buffer[focus++] == 1;
	}

	public short getShort(){
		if(focus + 2> length)
			throw new IllegalArgumentException("Buffer overflow!!! "+length);
			// The high byte is not masked, so its sign carries into the result: bytes 0x34, 0xFF
			// give 0xFFFFFF34, cast to short -204.
			return (short)( (buffer[focus++]&0xff) |
							(buffer[focus++]<<8));
	}

	/**
	 * cnt counts the terminator too, so focus ends just past it; the zero byte is decoded with the
	 * text, and trim removes it along with any leading or trailing spaces.
	 */
	public String getString(){
		int cnt = 0;
		while(buffer[focus+cnt]!=0)cnt++;
		cnt++;
		if(focus + cnt> length)
				throw new IllegalArgumentException("Buffer overflow!!! "+length);
		String getS = new String(buffer, focus, cnt).trim();
		focus += cnt;
		return getS;
	}

	public int getInt(){
		if(focus + 4> length)
			throw new IllegalArgumentException("Buffer overflow!!! "+length);
		// Masking each byte with 0xff before shifting stops a negative byte from setting the
		// higher bits.
		return 	(0xff&buffer[focus++])<<0 |
				(0xff&buffer[focus++])<<8 |
				(0xff&buffer[focus++])<<16 |
				(0xff&buffer[focus++])<<24;
	}
	
	public long getLong(){
		if(focus + 8> length)
			throw new IllegalArgumentException("Buffer overflow!!! "+length);
		// 0xffL makes each term a long, so the shifts by 32 to 56 keep their bits instead of
		// wrapping as int shifts would.
		return 	(0xffL&buffer[focus++])<<0 |
				(0xffL&buffer[focus++])<<8 |
				(0xffL&buffer[focus++])<<16 |
				(0xffL&buffer[focus++])<<24 |
				(0xffL&buffer[focus++])<<32 |
				(0xffL&buffer[focus++])<<40 |
				(0xffL&buffer[focus++])<<48 |
				(0xffL&buffer[focus++])<<56;
	}


}
