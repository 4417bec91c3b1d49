package velnerel.lib;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A plain file in the app's private files folder, opened for reading (fis) or writing (fos).
 */
public class FileIO
{
	FileInputStream fis;
	FileOutputStream fos;

	/**
	 * Returns false when the file cannot be opened. Write mode replaces the file.
	 */
	public boolean open(String name, boolean bWrite)
	{
		ContextWrapper cw = new ContextWrapper(Gcanvas.mC);
		try
		{
			if (bWrite)
				fos = cw.openFileOutput(name, Context.MODE_PRIVATE);
			else
				fis = cw.openFileInput(name);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Bytes left to read, 0 when nothing is open for reading.
	 */
	public int avaiable()
	{
		try
		{
			return fis == null ? 0 : fis.available();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public void close()
	{
		try
		{
			if (fis != null)
				fis.close();
			if (fos != null)
				fos.close();
		}
		catch (IOException e)
		{
			if (def.bDebug)
				e.printStackTrace();
		}
		fis = null;
		fos = null;
	}
}
