/*
 * Offscreen drawing surface with a fixed 800×480 logical size. It is a Canvas bound to its own
 * bitmap, with static helpers that load bitmaps from app assets, wrap text into lines and fetch
 * string resources through a shared Context. setContext must run before any asset or string
 * lookup, and setScale stores the device size and the factors used by the int drawText overload.
 * The drawing helpers place bitmaps and text by anchor bits and briefly change the shared
 * drawPaint or textPaint (alpha, tint, style, path effect, clip), putting them back afterwards.
 * The finished buffer is copied to a real canvas by rePaint, and the current clip is mirrored in
 * crt so clipped draws and restoreClip can return to it.
 */
package velnerel.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import java.io.InputStream;
import java.util.ArrayList;

public class Gcanvas extends Canvas
{
	/**
	 * Logical resolution; the default buffer, resetClip, clearScreen and captureScreen all use
	 * 800×480 whatever device size setScale was given.
	 */
	public static final int				STATIC_SIZE_WIDTH = 800;
	public static final int				STATIC_SIZE_HEIGHT = 480;
	/**
	 * Shared Context for asset and string lookups; until setContext runs, _loadImg yields null and
	 * getString throws.
	 */
	public static Context				mC;
	public static float					W;
	public static float					H;
	/**
	 * Device size divided by the logical size, e.g. a 1600×960 screen gives 2.0 and 2.0; only the
	 * int drawText overload applies them.
	 */
	public static float					scaleW = 1.0f, scaleH = 1.0f;
	public static ArrayList<String>		mStr = new ArrayList<String>();
	protected static Matrix				mat = new Matrix();
	/**
	 * Decode options shared by every asset load; sampleImage changes inSampleSize on it for the
	 * length of one load.
	 */
	static BitmapFactory.Options		opts = new BitmapFactory.Options();

    /**
     * Bitmap this canvas draws into; rePaint and captureScreen copy from it.
     */
    Bitmap								_buffer;
    Bitmap								_captureBuffer;
    Rect								rt;
    /**
     * Copy of the current clip rectangle, kept so that clipped draws can go back to it with
     * REPLACE after their temporary INTERSECT.
     */
    Rect 								crt = new Rect();
    public Paint						drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public Paint						textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Last alpha from setAlpha, or from a colour with a nonzero alpha byte in setColor; it fills
     * in the alpha of colours given without one.
     */
    int									alpha = 255;
    int									color = 0xffffffff;
    
   /**
    * Creates and binds a new 800×480 ARGB_8888 buffer, sets 20 px subpixel text, and takes the
    * full bitmap bounds as the starting clip.
    */
   public Gcanvas()
    {
		_buffer = Bitmap.createBitmap(STATIC_SIZE_WIDTH, STATIC_SIZE_HEIGHT, Bitmap.Config.ARGB_8888);
        setBitmap(_buffer);
		BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        drawPaint.setStyle(Paint.Style.FILL);
        
        textPaint.setSubpixelText(true);
        textPaint.setLinearText(true);
        textPaint.setTextSize(20);
        
        drawPaint.setStrokeWidth(1.0f);
        
        crt = getClipBounds();
    }
    
   /**
    * Draws into the caller's bitmap without erasing it; textPaint keeps Paint's default size here.
    */
   public Gcanvas(Bitmap bitmap)
   {
		_buffer = bitmap;

       setBitmap(_buffer);
       
       drawPaint.setStyle(Paint.Style.FILL);
       drawPaint.setStrokeWidth(1.0f);
       BitmapFactory.Options opts = new BitmapFactory.Options();
       opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
       crt = getClipBounds();
   }

	/**
	 * A localized folder is tried first: with def.lang as "fr", "img/a.png" is tried as
	 * "imgfr/a.png", then "img/a.png", then the same chain runs again for "img/a.jpg", which stops
	 * there because it no longer ends in .png.
	 */
	public static Bitmap loadImg(String pathDefault)
	{
		Bitmap image = null;
		if (def.lang != "en" && pathDefault.startsWith("img/"))
			image = _loadImg(pathDefault.replace("img/", "img" + def.lang + "/"));

		if (image == null)
		{
			image = _loadImg(pathDefault);
			if (image == null && pathDefault.endsWith(".png")) //Can not load png, try jpg
				image = loadImg(pathDefault.replace(".png", ".jpg"));
		}
		return image;
	}
    
	/**
	 * Reads one asset through the shared Context and decodes it with the shared options; any
	 * failure, such as a missing file, gives null instead of an exception.
	 */
	public static Bitmap _loadImg(String path)
	{
		Bitmap bitmap = null;
		try
		{
			InputStream is = mC.getAssets().open(path);
			Bitmap decoded = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			bitmap = decoded;
		}
		catch (Exception ex)
		{

		}
		return bitmap;
	}

	public static Bitmap loadPng(String path)
	{
		return loadImg(path + ".png");
	}

	/**
	 * inSampleSize goes back to 1 after the load so later loads decode at full size; a size of 2
	 * yields half the width and height.
	 */
	public static Bitmap sampleImage(String path, int nSampleSize)
	{
		opts.inSampleSize = nSampleSize;
		Bitmap bmp = loadImg(path);
		opts.inSampleSize = 1;

		return bmp;
	}

	public static void setContext(Context context)
	{
		mC = context;
	}
	
	/**
	 * Must run before text is drawn through drawText(String, int, int, Paint), since that overload
	 * multiplies its coordinates by these factors.
	 */
	public static void setScale(int width, int height)
	{
		W = width;
		H = height;
		scaleW = W / STATIC_SIZE_WIDTH;
		scaleH = H / STATIC_SIZE_HEIGHT;
		mat.setScale(scaleW, scaleH);
	}
	
	public void setFakeBoldText(boolean bBold)
	{
		textPaint.setFakeBoldText(bBold);
	}
	
	public void setFontSize(float fs)
	{
		textPaint.setTextSize(fs);
	}
	
	public int stringLen(String str)
	{
		return (int) textPaint.measureText(str);
	}
	
	/**
	 * Wraps text to lines no wider than width pixels at fontsize, adding one measured character at
	 * a time. posSmart holds the last good break: after a space or closing punctuation (unless a
	 * closing bracket or quote follows it), before an opening bracket or quote, or before any
	 * character above 0xFF. A newline always ends a line and clears the running width.
	 */
	public static String[] getMultiString(String str, int width, int fontsize)
	{
		int posSmart, i, prev;
		float dx;
		posSmart = 0;
		dx = 0;
		ArrayList<String> mStr = new ArrayList<String>();
		Paint fnt = new Paint();
		fnt.setTextSize(fontsize);
		char c;
		String strPostDelimeter = " ;.,?!)]}”。";
		String strPostInvalid = ")]}”";
		String strPreDelimeter = "“([{";
		int nTotalChar = str.length();
		for (i=0, prev = 0; i < nTotalChar; i++)
		{
			c = str.charAt(i);
			if (c == 10)
			{
				posSmart = 0;
				dx = 0;
				mStr.add(str.substring(prev, i));
				prev = i+1;
				continue;
			}
			if (strPostDelimeter.indexOf(c) >= 0)
			{
				if (i >= nTotalChar - 1 || strPostInvalid.indexOf(str.charAt(i+1)) < 0)
					 posSmart = i + 1;
			}
			if (strPreDelimeter.indexOf(c) >= 0)
			{
				posSmart = i;
			}

			if (c < 0 || c > 0x00ff)
			{
				posSmart = i;
			}
			dx += fnt.measureText(str, i, (i + 1));
			// On overflow the line goes back to the remembered break when the text after that
			// break is narrower than a quarter of width. Otherwise it is cut at the overflowing
			// character, with a hyphen if that character is single-byte; with no remembered break
			// it is cut there without a hyphen. With width 50 and 10 px characters, "abc def"
			// overflows at 'e' (60 px); the break after the space leaves 10 px, under 12, so "abc"
			// is emitted and "def" begins the next line.
			if (dx > width)
			{
				boolean bDash = false;
				if (posSmart > 0)
				{
					if (posSmart < i && fnt.measureText(str, posSmart, i) >= width/4)
					{
						if (c > 0x00 && c < 0x00ff) //only single-byte characters get a hyphen
						{
							bDash = true;
						}
					}
					else
					{
						i = posSmart;
					}
				}
				posSmart = 0;

				// trim drops the space left at the break, and the hyphen is added after trimming.
				mStr.add(str.substring(prev, i).trim() + (bDash ? "-" : ""));
				prev = i;
				// The char at i opens the new line, and the loop goes on after it, so it counts here.
				dx = i < nTotalChar ? fnt.measureText(str, i, i + 1) : 0;
			}
		}
		// Whatever follows the last break becomes the final line; a string ending in a newline
		// adds no empty line after it.
		if (prev < nTotalChar)
			mStr.add(str.substring(prev, nTotalChar));
		return mStr.toArray(new String[0]);
	}

	/**
	 * Erases the new bitmap to transparent before binding it, unlike the bitmap constructor.
	 */
	public void setBuffer(Bitmap bitmap)
	{
		_buffer = bitmap;
		_buffer.eraseColor(0);
		setBitmap(_buffer);
	}

    public void drawImage(Bitmap draw, float x, float y)
    {
    	drawBitmap(draw, x, y, drawPaint);
    }

	// anchor bits: def.HC horizontal centre, def.R right, def.VC vertical centre, def.B bottom
	public void drawImage(Bitmap draw, int x, int y, int anc)
	{
		// Horizontal centre wins over right, and vertical centre over bottom, when both bits are
		// set; with no bits, (x, y) is the top-left corner. A 64×32 bitmap anchored HC|B at (100,
		// 200) is drawn from (68, 168).
		int aw = 0;
		int ah = 0;
		if ((anc & def.HC) != 0)
			aw = draw.getWidth() / 2;
		else if ((anc & def.R) != 0)
			aw = draw.getWidth();

		if ((anc & def.VC) != 0)
			ah = draw.getHeight() / 2;
		else if ((anc & def.B) != 0)
			ah = draw.getHeight();

		drawBitmap(draw, x - aw, y - ah, drawPaint);
	}

	/**
	 * The skew applies to the whole canvas transform before the draw, so the position is skewed
	 * too: with sx = 0.5, a point at y = 100 moves 50 px right. save and restore keep the skew
	 * from reaching later draws.
	 */
	public void drawImageSkew(Bitmap draw, int x, int y, float sx, float sy, int anc)
	{
		int aw = 0;
		int ah = 0;
		if ((anc & def.HC) != 0)
			aw = draw.getWidth() / 2;
		else if ((anc & def.R) != 0)
			aw = draw.getWidth();

		if ((anc & def.VC) != 0)
			ah = draw.getHeight() / 2;
		else if ((anc & def.B) != 0)
			ah = draw.getHeight();

		save();
		skew(sx, sy);
		drawBitmap(draw, x - aw, y - ah, drawPaint);
		restore();
	}

    /**
     * Translating to (x, y) before rotating makes the anchor point the pivot; the angle is in
     * degrees, as Canvas.rotate takes it.
     */
    public void drawImageAngle(Bitmap draw, int x, int y, int angle, int anc)
    {
		int aw = 0;
		int ah = 0;
		if ((anc & def.HC) != 0)
			aw = draw.getWidth() / 2;
		else if ((anc & def.R) != 0)
			aw = draw.getWidth();

		if ((anc & def.VC) != 0)
			ah = draw.getHeight() / 2;
		else if ((anc & def.B) != 0)
			ah = draw.getHeight();

    	save();
    	translate(x, y);
    	rotate(angle);
    	drawBitmap(draw, -aw, -ah, drawPaint);
    	restore();
    }
	
	/**
	 * Anchor offsets use the scaled size: a 100 px wide bitmap at xRatio 0.5 with HC moves x left
	 * by 25. A null or recycled bitmap is skipped without drawing.
	 */
	public void drawImageScale(Bitmap draw, int x, int y, float xRatio, float yRatio, int anc)
	{
		if (draw == null || draw.isRecycled())
			return;
		
		int w = draw.getWidth();
		int h = draw.getHeight();
		if ((anc & def.HC) != 0)
			x -= (int) (w * xRatio / 2);
		else if ((anc & def.R) != 0)
			x -= (int) (w * xRatio);

		if ((anc & def.VC) != 0)
			y -= (int) (h * yRatio / 2);
		else if ((anc & def.B) != 0)
			y -= (int) (h * yRatio);
		
		Rect src = new Rect(0, 0, w, h);
		RectF dst = new RectF(x, y, x + w * xRatio, y + h * yRatio);
		drawBitmap(draw, src, dst, drawPaint);
	}
	
	/**
	 * Stretches the whole bitmap into a w×h box at (x, y), ignoring its aspect ratio.
	 */
	public void drawImageSize(Bitmap draw, int x, int y, int w, int h)
	{
		Rect src = new Rect(0, 0, draw.getWidth(), draw.getHeight());
		RectF dst = new RectF(x, y, x + w, y + h);
		drawBitmap(draw, src, dst, drawPaint);
	}
	
	/**
	 * Four copies shifted 2 px left, right, up and down, each drawn with drawPaint's current
	 * alpha, so a lower alpha set beforehand applies to every copy; the alpha is reset to 255
	 * afterwards.
	 */
	public void blurScreen(Bitmap bitmap)
	{
		drawImage(bitmap, -2, 0);
		drawImage(bitmap, 2, 0);
		drawImage(bitmap, 0, -2);
		drawImage(bitmap, 0, 2);
		drawPaint.setAlpha(255);
	}

    /**
     * The paint goes back to 255 afterwards, not to the value from setAlpha, and the alpha field
     * is left unchanged.
     */
    public void drawImageAlpha(Bitmap draw, int x, int y, int alpha)
    {
    	drawPaint.setAlpha(alpha);
    	int xx = draw.getWidth();
    	int yy = draw.getHeight();
    	float fw = xx;
    	float fh = yy;
    	float aw = 0;
    	float ah = 0;

    	int drawX = (int) (x - aw);
    	int drawY = (int) (y - ah);

        drawBitmap(draw, drawX, drawY, drawPaint);

    	drawPaint.setAlpha(255);
    }
    
    /**
     * Draws one region of a larger bitmap, such as one frame of a strip. The clip limits output to
     * imgW×imgH at (x, y) and the bitmap is shifted by (offX, offY), so offX = 64 shows columns 64
     * to 64 + imgW. The clip then returns to crt, so a clip set through Canvas.clipRect and not
     * recorded in crt is lost.
     */
    public void drawImage(int x, int y, int imgW, int imgH, Bitmap draw, int offX, int offY)
    {
    	int xx = draw.getWidth();
    	int yy = draw.getHeight();
    	float fw = xx;
    	float fh = yy;
    	float aw = 0;
    	float ah = 0;

    	int drawX = (int) (x - aw);
    	int drawY = (int) (y - ah);

    	clipRect(x, y, x + imgW, y + imgH, Region.Op.INTERSECT);

        drawBitmap(draw, drawX - offX, drawY - offY, drawPaint);

        clipRect(crt, Region.Op.REPLACE);
    }
    
    /**
     * Same region draw with a temporary alpha; the paint returns to 255 and the clip returns to
     * crt.
     */
    public void drawImageAlpha(int x, int y, int imgW, int imgH, Bitmap draw, int offX, int offY, int alpha)
    {
    	int xx = draw.getWidth();
    	int yy = draw.getHeight();
    	float fw = xx;
    	float fh = yy;
    	float aw = 0;
    	float ah = 0;

    	int drawX = (int) (x - aw);
    	int drawY = (int) (y - ah);

    	clipRect(drawX, drawY, drawX + imgW, drawY + imgH, Region.Op.INTERSECT);

    	drawPaint.setAlpha(alpha);

        drawBitmap(draw, drawX - offX, drawY - offY, drawPaint);

    	drawPaint.setAlpha(255);

        clipRect(crt, Region.Op.REPLACE);
    }
    
    /**
     * SRC_ATOP paints argb only where the bitmap already has pixels and keeps their transparency,
     * giving a solid tint of the bitmap's shape. Clearing the filter afterwards also drops any
     * filter set by setColorFilter.
     */
    public void drawImageColor(Bitmap draw, int x, int y, int argb)
    {
    	int xx = draw.getWidth();
    	int yy = draw.getHeight();
    	float fw = xx;
    	float fh = yy;
    	float aw = 0;
    	float ah = 0;
        
		drawPaint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_ATOP));

    	int drawX = (int) (x - aw);
    	int drawY = (int) (y - ah);
        drawBitmap(draw, drawX, drawY, drawPaint);
        drawPaint.setColorFilter(null);
    }
    
    public void setColorFilter(int argb)
    {
    	drawPaint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_ATOP));
    }
    
    public void resetColorFilter()
    {
    	drawPaint.setColorFilter(null);
    }
    
    /**
     * Strokes the rectangle outline with a small six-point path stamped every 8 px and rotated
     * along the edge, with corners rounded to radius 10. The dash phase comes from Timer.getFrame,
     * so the stamps' offset follows that value. Style and effect are reset so later fills draw
     * plainly.
     */
    public void drawEffectRect(int x, int y, int w, int h)
    {
		float phase = Timer.getFrame(0, 500, 50);
	    
    	Path p = new Path();
    	p.moveTo(-2, 0);
    	p.lineTo(+2, -4);
    	p.lineTo(-2, -4);
    	p.lineTo(-6, 0);
    	p.lineTo(-2, 4);
    	p.lineTo(2, 4);
    	
    	PathEffect pe = new PathDashPathEffect(p, 8, phase, PathDashPathEffect.Style.ROTATE);
    	PathEffect pe1 = new ComposePathEffect(pe, new CornerPathEffect(10));
    	
    	drawPaint.setPathEffect(pe1);
    	drawPaint.setStyle(Paint.Style.STROKE);
    	
    	drawRect(x, y, w + x, h + y, drawPaint);
    	
    	drawPaint.setStyle(Paint.Style.FILL);
    	drawPaint.setPathEffect(null);
    }
    
    /**
     * A black copy 1 px right and down goes first, then the text in its current colour on top,
     * giving a drop shadow; setFontColor keeps the existing text alpha for the shadow.
     */
    public void drawString2(String string, float x, float y, int anc)
    {
    	int color = textPaint.getColor();
    	setFontColor(0x000000);
    	drawString(string, x + 1, 1 + y, anc);
    	
    	setFontColor(color);
    	drawString(string, x, y, anc);
    }
    
    /**
     * A light grey copy at (x, y) is drawn first, then a dark grey copy 1 px down-right over it;
     * the previous colour is then restored without drawing anything in it.
     */
    public void drawStringDisable(String string, float x, float y, int anc)
    {
    	int color = textPaint.getColor();
    	setFontColor(0xA0A0A0);
    	drawString(string, x, y, anc);

    	setFontColor(0x404040);
    	drawString(string, x + 1, 1 + y, anc);
    	
    	setFontColor(color);
    }

	/**
	 * Without vertical bits the baseline sits one text size below y, so y works roughly as the
	 * top; VC puts the baseline half a size down, and B makes y the baseline. The float
	 * coordinates go to Canvas.drawText directly, not to the scaled int overload.
	 */
	public void drawString(String string, float x, float y, int anc)
	{
		int aw = 0;
		int ah = 0;
		if ((anc & def.HC) != 0)
			aw = (int) (textPaint.measureText(string) / 2);
		else if ((anc & def.R) != 0)
			aw = (int) (textPaint.measureText(string));

		ah = (int) textPaint.getTextSize();
		if ((anc & def.VC) != 0)
			ah = (int) (textPaint.getTextSize() / 2);
		else if ((anc & def.B) != 0)
			ah = 0;

		drawText(string, x - aw, ah + y, textPaint);
	}
	
	/**
	 * Vertical anchors move the text up here instead: by default y is the baseline, VC lifts it by
	 * half a size and B by a full size. The outline is the whole string at size s + 2w in the
	 * given colour. Each character is then drawn at size s, placed at the enlarged prefix width
	 * plus w and raised by w; with s = 20 and w = 2 the outline is 24 px and each glyph sits 2 px
	 * in and up.
	 */
	public void drawStringStroke(String string, float x, float y, float w, int color, int anc)
	{
		int aw = 0;
		int ah = 0;
		int len = string.length();
		float s = textPaint.getTextSize();
		int tempColor = textPaint.getColor();
		
		if ((anc & def.HC) != 0)
			aw = (int) (textPaint.measureText(string) / 2);
		else if ((anc & def.R) != 0)
			aw = (int) (textPaint.measureText(string));

		if ((anc & def.VC) != 0)
			ah = (int) (textPaint.getTextSize() / 2);
		else if ((anc & def.B) != 0)
			ah = (int) (textPaint.getTextSize());

		textPaint.setColor(color);
		
		textPaint.setTextSize(s + 2 * w);
		drawText(string, x - aw, y - ah, textPaint);
		
		
		textPaint.setColor(tempColor);
		int tl = 0;
		for (int i = 0; i < len; i++)
		{
			textPaint.setTextSize(s + 2 * w);
			tl = (int) textPaint.measureText(string, 0, i);
			textPaint.setTextSize(s);
			drawText(string.substring(i, i + 1), x - aw + tl + w, y - ah - w, textPaint);
		}
		textPaint.setTextSize(s);
	}

    /**
     * Multiplies both coordinates by the factors from setScale; only int coordinates select this
     * overload.
     */
    public void drawText(String string, int x, int y, Paint paint)
    {
    	drawText(string, scaleW * x, scaleH * y, paint);
    }

	public void setAlpha(int alphaValue)
	{
		drawPaint.setAlpha(alphaValue);
		alpha = alphaValue;
	}

	/**
	 * A colour with a zero alpha byte counts as having none: setAlpha(128) then setColor(0x00FF00)
	 * gives 0x8000FF00. An explicit alpha byte replaces the stored alpha, so full transparency
	 * cannot be set through this method.
	 */
	public void setColor(int argb)
	{
		if ((argb & 0xff000000) == 0)
			argb |= (alpha << 24);
		else
			alpha = ((argb >> 24) & 0xff);
		color = argb;
		drawPaint.setColor(argb);
	}

	/**
	 * Same zero-alpha rule, but it takes textPaint's current alpha and stores nothing.
	 */
	public void setFontColor(int argb)
	{
		if ((argb & 0xff000000) == 0)
			argb |= (textPaint.getAlpha() << 24);
		textPaint.setColor(argb);
	}

    /**
     * Strokes only the outline, then sets the style back to FILL, which the other drawPaint
     * helpers rely on.
     */
    public void drawRect(int x, int y, int w, int h)
    {
    	drawPaint.setStyle(Paint.Style.STROKE);
    	drawRect(x, y, w + x, h + y, drawPaint);
    	drawPaint.setStyle(Paint.Style.FILL);
    }
    
	public void fillRect(float left, float top, float width, float height)
	{
		drawRect(left, top, left + width, top + height, drawPaint);
	}

	public void gradientFillRect(float left, float top, float width, float height, int startColor, int endColor, int dir)
	{
		LinearGradient linear;
		if (dir == def.V)
			linear = new LinearGradient(left, top, left, (top + height), startColor, endColor, Shader.TileMode.CLAMP);
		else
			linear = new LinearGradient(left, top, (left + width), top, startColor, endColor, Shader.TileMode.CLAMP);

		drawPaint.setShader(linear);
		drawRect(left, top, left + width, top + height, drawPaint);
		drawPaint.setShader(null);
	}

	/**
	 * Each setClip replaces the clip instead of intersecting it, and the same rectangle is stored
	 * in crt.
	 */
	public void setClip(int left, int top, int width, int height)
	{
		crt.left = left;
		crt.top = top;
		crt.right = left + width;
		crt.bottom = top + height;
		clipRect(crt, Region.Op.REPLACE);
	}

	/**
	 * RECT is read as x, y, w, h.
	 */
	public void setClip(RECT rt)
	{
		crt.left = rt.x;
		crt.top = rt.y;
		crt.right = rt.x + rt.w;
		crt.bottom = rt.y + rt.h;
		clipRect(crt, Region.Op.REPLACE);
	}
	
	/**
	 * A single saved slot, not a stack: a second saveClip overwrites the first.
	 */
	Rect saveRt = new Rect();
	public void saveClip()
	{
		saveRt.left = crt.left;
		saveRt.top = crt.top;
		saveRt.right = crt.right;
		saveRt.bottom = crt.bottom;
	}
	
	public void restoreClip()
	{		
		crt.left = saveRt.left;
		crt.top = saveRt.top;
		crt.right = saveRt.right;
		crt.bottom = saveRt.bottom;
		clipRect(saveRt, Region.Op.REPLACE);
	}

	/**
	 * Resets to the full logical screen, not to the bitmap size; the two differ for a bitmap
	 * passed to the constructor.
	 */
	public void resetClip()
	{
		crt.left = 0;
		crt.top = 0;
		crt.right = STATIC_SIZE_WIDTH;
		crt.bottom = STATIC_SIZE_HEIGHT;
		clipRect(0, 0, STATIC_SIZE_WIDTH, STATIC_SIZE_HEIGHT, Region.Op.REPLACE);
	}

    public int getPixelColor(Bitmap bitmap, int x, int y)
    {
    	return bitmap.getPixel(x, y);
    }

	/**
	 * Fills the logical 800×480 area; a colour with no alpha byte is made opaque, and the previous
	 * paint colour is put back.
	 */
	public void clearScreen(int argb)
	{
		int temp = drawPaint.getColor();
		if ((argb & 0xff000000) == 0)
			drawPaint.setColor(0xff000000 | argb);
		else
			drawPaint.setColor(argb);
		drawRect(0, 0, STATIC_SIZE_WIDTH, STATIC_SIZE_HEIGHT, drawPaint);
		drawPaint.setColor(temp);
	}

    public void drawLine(float x, float y, float w, float h)
    {
		drawLine(x, y, w, h, drawPaint);
	}

    /**
     * Repeats the value in the red, green and blue bytes at full alpha: 128 gives 0xFF808080, and
     * values above 255 give black.
     */
    public static int getColorGrayScale(int y)
    {
		if (y > 255) y = 0;
		return 0xff000000 + ((y << 8) + y + (y << 16));
	}

	public void drawRoundRect(int left, int top, int width, int height, int rx, int ry)
	{
		drawPaint.setAntiAlias(true);
		drawRoundRect(new RectF(left, top, left + width, top + height), rx, ry, drawPaint);
	}

	/**
	 * Runs red, yellow, green, cyan, blue in spans of 250: idx 100 gives 0xFF6400 and idx 600
	 * gives 0x00FF64. The result has no alpha byte, so setColor supplies the stored alpha.
	 */
	public int gradientColor(int idx)
	{
		if (idx < 0)
			return 0xff0000;
		if (idx < 250)
			return 0xff0000 + (idx << 8);
		if (idx < 500)
			return 0xffff00 - ((idx - 250) << 16);
		if (idx < 750)
			return 0x00ff00 + (idx - 500);
		if (idx < 1000)
			return 0x00ffff - ((idx - 750) << 8);
		return 0x0000ff;
	}

	public Bitmap getBuffer()
	{
		return _buffer;
	}

    /**
     * Copies the current buffer into a new 800×480 bitmap by binding this canvas to it, then binds
     * _buffer again so later drawing goes back to the main buffer.
     */
    public void captureScreen()
    {
		_captureBuffer = Bitmap.createBitmap(STATIC_SIZE_WIDTH, STATIC_SIZE_HEIGHT, Bitmap.Config.ARGB_8888);
		_captureBuffer.eraseColor(0);
		setBitmap(_captureBuffer);
		drawBitmap(_buffer, 0, 0, null);
		setBitmap(_buffer);
    }

    /**
     * Draws the last capture onto another canvas; does nothing before captureScreen has run or
     * after clearCaptureScreen.
     */
    public void restoreScreen(Canvas canvas)
    {
		if (_captureBuffer != null)
			canvas.drawBitmap(_captureBuffer, 0, 0, drawPaint);
    }
    
    /**
     * Frees the capture's pixels at once and drops the reference so that restoreScreen skips it.
     */
    public void clearCaptureScreen()
    {
		if (_captureBuffer != null)
		{
			_captureBuffer.recycle();
			_captureBuffer = null;
		}
    }

	/**
	 * Copies the whole buffer to the target canvas at (0, 0) with drawPaint, so drawPaint's
	 * current alpha and colour filter apply to the copy.
	 */
	public void rePaint(Canvas canvas)
	{
		canvas.drawBitmap(_buffer, 0, 0, drawPaint);
	}

	/**
	 * Width in pixels at the current text settings, with null and empty strings giving 0;
	 * stringLen does the same without that check.
	 */
	public int getTextSize(String str)
	{
		if (str == null || str.isEmpty())
			return 0;
		return (int) textPaint.measureText(str);
	}

	public static String getString(int id)
	{
		return mC.getString(id);
	}

	/**
	 * Formats the resource string with the given arguments; like getString(int), it needs
	 * setContext first.
	 */
	public static String getString(int rid, Object... items)
	{
		return mC.getResources().getString(rid, items);
	}
}
