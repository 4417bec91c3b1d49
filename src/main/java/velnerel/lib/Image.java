/*
 * Image.load turns an asset path or a bitmap into an Image by passing the bitmap to G.addTexture,
 * and returns null when loading or that call fails; a missing .png is retried as .jpg. recycle
 * passes a nonzero handle to G.releaseTexture and zeroes it, so a second call does nothing.
 */
package velnerel.lib;

import android.graphics.Bitmap;

public class Image
{
	int handle;
	int w, h;
	float pw, ph;
	boolean bAlpha = false;
	
	public int getWidth()
	{
		return w;
	}

	public int getHeight()
	{
		return h;
	}

	public void forceSize(float pw, float ph)
	{
		this.pw = pw;
		this.ph = ph;
	}
	public static Image loadPng(String path)
	{
		return Image.load(path + ".png");
	}

	public static Image load(String path)
	{
		Bitmap bitmap = G.loadImg(path);
		if (bitmap != null)
		{
			try
			{
				return G.addTexture(bitmap);
			}
			catch (Exception ex)
			{
			}
		}
		else if (path.endsWith(".png")) //Can not load png, try jpg
		{
			return Image.load(path.replace(".png", ".jpg"));
		}
		return null;
	}
	
	public static Image load(Bitmap bmp)
	{
		if (bmp == null || bmp.isRecycled())
			return null;
		
		try
		{
			return G.addTexture(bmp);
		}
		catch (Exception ex)
		{
		}
		return null;
	}

	public void recycle()
	{
		if (handle != 0)
		{
			G.releaseTexture(handle);
			handle = 0;
		}
	}
}
