package velnerel.lib;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Record store behind every save. A record is the file named exactly as the record in the app's
 * private files folder, which SaveFile backs up by the same names. Values are little-endian, as
 * in Buffer. A record of a store made with a key is kept XORed with the key's bytes. Reads load
 * the whole file on open; writes are collected and stored on close.
 */
public class MS_RMS
{
	/**
	 * Set whenever a record is stored, so the cloud save knows local data changed.
	 */
	public static boolean bModified = false;
	public int nFileSize;
	byte[] key;
	String name;
	boolean bRecord;
	Buffer in;
	ByteArrayOutputStream out;

	public MS_RMS()
	{
	}

	public MS_RMS(String key)
	{
		if (key != null && key.length() > 0)
			this.key = key.getBytes();
	}

	public boolean open(String name, boolean bWrite)
	{
		return open(name, bWrite, true);
	}

	/**
	 * Read mode returns false when the record does not exist. Write mode always succeeds and
	 * replaces the record on close. bRecord false opens the stored bytes as they are, without the
	 * key, for pipe and purge.
	 */
	public boolean open(String name, boolean bWrite, boolean bRecord)
	{
		this.name = name;
		this.bRecord = bRecord;
		if (bWrite)
		{
			out = new ByteArrayOutputStream();
			nFileSize = 0;
			return true;
		}
		try
		{
			InputStream is = new ContextWrapper(Gcanvas.mC).openFileInput(name);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			copy(is, bo);
			is.close();
			byte[] data = bo.toByteArray();
			if (bRecord)
				code(data);
			nFileSize = data.length;
			in = new Buffer(data);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	void code(byte[] data)
	{
		if (key != null)
			for (int i = 0; i < data.length; i++)
				data[i] ^= key[i % key.length];
	}

	static void copy(InputStream is, OutputStream os) throws IOException
	{
		byte[] b = new byte[4096];
		int n;
		while ((n = is.read(b)) != -1)
			os.write(b, 0, n);
	}

	public int readInt()
	{
		return in.getInt();
	}

	public boolean readBool()
	{
		return in.getBool();
	}

	public void readIntArray(int[] a)
	{
		in.get(a);
	}

	/**
	 * A string is kept as its length, then one int per char.
	 */
	public String readString()
	{
		char[] c = new char[readInt()];
		for (int i = 0; i < c.length; i++)
			c[i] = (char) readInt();
		return new String(c);
	}

	public void writeInt(int v)
	{
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	public void writeBool(boolean b)
	{
		out.write(b ? 1 : 0);
	}

	public void writeIntArray(int[] a)
	{
		for (int v : a)
			writeInt(v);
	}

	public void writeString(String s)
	{
		writeInt(s.length());
		for (int i = 0; i < s.length(); i++)
			writeInt(s.charAt(i));
	}

	/**
	 * Copies the record, as opened, to os.
	 */
	public void pipe(OutputStream os) throws IOException
	{
		os.write(in.buffer, 0, nFileSize);
	}

	/**
	 * Reads is to its end into the record opened for writing.
	 */
	public void purge(InputStream is) throws IOException
	{
		copy(is, out);
	}

	/**
	 * Stores a record opened for writing. Safe to call when open failed or twice.
	 */
	public void close()
	{
		if (out != null)
		{
			byte[] data = out.toByteArray();
			out = null;
			if (bRecord)
				code(data);
			try
			{
				OutputStream os = new ContextWrapper(Gcanvas.mC).openFileOutput(name, Context.MODE_PRIVATE);
				os.write(data);
				os.close();
				nFileSize = data.length;
				bModified = true;
			}
			catch (IOException e)
			{
				if (def.bDebug)
					e.printStackTrace();
			}
		}
		in = null;
	}

	public static boolean delete(String name)
	{
		return new ContextWrapper(Gcanvas.mC).deleteFile(name);
	}
}
