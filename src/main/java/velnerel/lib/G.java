/*
 * Draws with OpenGL ES 1.x on top of Gcanvas, through one static GL context that setGL10 must
 * install before any other call. Bitmaps become textures padded to power-of-two sizes, and the
 * fraction actually used is stored on the Image so textured quads sample only the bitmap area.
 * Most image draws use the draw-texture extension with a crop rectangle, while lines, filled
 * rectangles and rotated images push an orthographic projection, draw vertex arrays and pop it
 * again. Color, alpha, blend and texture-environment state are left set by one call and used by
 * later draws, so call order matters. setTextureBuffer builds a main texture from a bitmap, and
 * updateCanvas refreshes it and draws it over the window.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class G extends Gcanvas {
	/**
	 * Last bitmap given to the constructor or to setTextureBuffer. It is static, so every instance
	 * shares it, and updateCanvas re-uploads it into the main texture.
	 */
	static Bitmap bmp;
	/**
	 * Set by setGL10, and every draw goes through it, so nothing here works before that call.
	 */
	public static GL10 gl = null;
	public static GL11 gl11 = null;
	public static GL11ExtensionPack glEP = null;
	public static Bitmap mScreenThumbnail;
	/**
	 * Scratch crop rectangle (left, bottom, width, height in texels) shared by all instances. Each
	 * draw refills it before handing it to GL.
	 */
	static int[] mTextureIV = { 0, 0, 0, 0 };
	/**
	 * Texture name created by setTextureBuffer and drawn by updateCanvas.
	 */
	static int nMainTexture;
	/**
	 * Holds the two line end points (x, y, z each) for drawLineGL and is reused for every line.
	 */
	FloatBuffer buffer;
	float[] pt ;
	float stroke ;
	float z ;

	/**
	 * 4 * 2 * 3 bytes is six floats, one x, y, z triple per line end. The bitmap passed in also
	 * becomes the static bmp that updateCanvas uploads.
	 */
	public G(Bitmap p) {
		super(p);
		buffer = ByteBuffer.allocateDirect(4 * 2 * 3).order(ByteOrder.nativeOrder()).asFloatBuffer();
		pt = new float[2 * 3];
		stroke = 1 ;
		z = 0 ;
		bmp = p;
	}

	/**
	 * Reserves a fresh texture name. releaseTexture hands it back to GL.
	 */
	public static int getTextureID() {
		int[] params = new int[1];
		if (G.gl == null) {
			Log.e("velnerel.lib", "GLGraphics not initialized.");
		}
		G.gl.glGenTextures(1, params, 0);
		return params[0];
	}

	public static void releaseTexture(int hImage) {
		int[] params = { hImage };
		G.gl.glDeleteTextures(1, params, 0);
	}

	/**
	 * Uploads a bitmap as a linear-filtered, edge-clamped texture and fills an Image with its
	 * size, handle, used fraction and alpha flag. The bitmap is recycled at the end, so callers
	 * must not touch it afterward.
	 */
	synchronized public static Image addTexture(Bitmap bitmap) {
		Image image = new Image();
		image.w = bitmap.getWidth();
		image.h = bitmap.getHeight();
		image.handle = G.getTextureID();
		G.gl.glEnable(GL10.GL_TEXTURE_2D);
		G.gl.glBindTexture(GL10.GL_TEXTURE_2D, image.handle);
		G.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		G.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		G.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		G.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		G.gl.glDisable(GL10.GL_BLEND);
		G.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		// texture size rounded up to a power of two
		int sw = _getPower(bitmap.getWidth());
		int sh = _getPower(bitmap.getHeight());
		// A bitmap whose sides are already powers of two is uploaded directly and uses the whole
		// texture, so pw = ph = 1.
		if (sw == bitmap.getWidth() && sh == bitmap.getHeight()) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			image.ph = 1;
			image.pw = 1;
		} else {
			// The padded texture is allocated empty, then the bitmap is
			// copied into its corner at (0,0).
			G.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(bitmap), sw, sh, 0,
					GLUtils.getInternalFormat(bitmap), GLUtils.getType(bitmap), null);
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);

			// Example: a 300x200 bitmap pads to 512x256, giving pw = 300/512 ≈ 0.586 and ph =
			// 200/256 ≈ 0.781. drawImageGLAngle uses these as its far texture coordinates.
			image.pw = (float) image.w / (float) sw;
			image.ph = (float) image.h / (float) sh;
		}
		image.bAlpha = bitmap.hasAlpha();
		bitmap.recycle();
		return image;
	}

	/**
	 * Fills a rectangle in the paint's color after mapping its corners through mat. Vertices are
	 * normalized to 0..1 with y flipped to suit a unit orthographic projection. For example, with
	 * W 800 and H 480, point (400, 120) becomes (0.5, 0.75).
	 */
	public void fillRectGL(float x, float y, float width, float height) {
		// Corner order top-left, bottom-left, top-right, bottom-right forms two triangles as a
		// strip.
		float[] pt1 = { x, y, x, y + height, x + width, y, x + width, y + height };
		mat.mapPoints(pt1);
		// 4 vertices × 3 floats × 4 bytes.
		FloatBuffer mVertexBuffer = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		for (int i = 0; i < 4; i++) {
			mVertexBuffer.put(pt1[i * 2] / W);
			mVertexBuffer.put(1 - (pt1[i * 2 + 1] / H));
			mVertexBuffer.put(0);
		}

		mVertexBuffer.position(0);

		// Only the projection matrix is replaced and then restored; the modelview matrix still
		// applies.
		G.gl.glMatrixMode(GL10.GL_PROJECTION);
		G.gl.glPushMatrix();
		G.gl.glLoadIdentity();
		G.gl.glOrthof(0, 1, 0, 1, -1, 1);
		G.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		G.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		G.gl.glDisable(GL10.GL_TEXTURE_2D);
		// Sets glColor, blend and texture mode from the paint color, so an alpha below 255 turns
		// blending on.
		setColor(drawPaint.getColor());
		G.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		G.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		// Blending is switched off after the draw, whatever setColor chose.
		G.gl.glDisable(GL10.GL_BLEND);
		G.gl.glPopMatrix();
	}

	/**
	 * Renders text into a new transparent ARGB bitmap and turns it into an Image; null or empty
	 * text returns null. The width is the measured advance plus one, and the height is text size
	 * plus descent plus one, so size 20 with descent 5 gives 26 rows.
	 */
	public Image creatString(String text, float fontSize, int color) {
		Image image;
		if (text != null && ! text.isEmpty()) {
			textPaint.setTextSize(fontSize);
			int w = (int) textPaint.measureText(text) + 1;
			int h = (int) (textPaint.getTextSize() + textPaint.descent()) + 1;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0x00);
			Gcanvas canvas = new Gcanvas(bitmap);
			canvas.setAlpha(255);
			canvas.setFakeBoldText(true);
			canvas.setFontColor(color);
			canvas.setFontSize(fontSize);
			canvas.drawString2(text, 0, 0, 0);
			image = Image.load(bitmap);
		} else {
			image = null;
		}
		return image;
	}

	public void setGLStrokeWidth(float width) {
		stroke = width;
	}

	/**
	 * Uses the depth set by setDepth for both ends.
	 */
	public void drawLineGL(float x1, float y1, float x2, float y2) {
		drawLineGL(x1, y1, z, x2, y2, z);
	}

	/**
	 * Draws one line at the current stroke width, scaling canvas units by scaleW/scaleH and
	 * flipping y as H - y, so canvas y 0 maps to GL y H, the top edge. Unlike fillRectGL, it does
	 * not apply mat.
	 */
	public void drawLineGL(float x1, float y1, float z1, float x2, float y2, float z2) {
		pt[0] = scaleW * x1;
		pt[1] = H - scaleH * (y1);
		pt[2] = z1;
		pt[3] = scaleW * x2;
		pt[4] = H - scaleH * (y2);
		pt[5] = z2;
		// Setting the limit and position lets put write all six floats from index 0, and the later
		// rewind makes GL read them from the start.
		buffer.limit(6);
		buffer.position(0);
		buffer.put(pt);
		buffer.position(0);

		G.gl.glMatrixMode(GL10.GL_PROJECTION);
		G.gl.glPushMatrix();
		G.gl.glLoadIdentity();
		// This projection maps directly to window pixels, with a depth range of -1..1.
		G.gl.glOrthof(0, W,
				0, H, -1, 1);
		G.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		G.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
		G.gl.glDisable(GL10.GL_TEXTURE_2D);
		G.gl.glLineWidth(stroke);
		G.gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 2);
		G.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		G.gl.glPopMatrix();
	}

	@Override
	public void setAlpha(int a) {
		super.setAlpha(a);
		// Keeps the rgb of the last color and swaps in the new alpha. For example, 0xFF336699 with
		// a 128 becomes 0x80336699.
		setColor(color & 0x00ffffff | a << 24);
		G.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, alpha == 255 ? GL10.GL_REPLACE
				: GL10.GL_MODULATE);
	}

	public void setDepth(float z) {
		this.z = z;
	}

	public int getLastColor() {
		return color;
	}

	/**
	 * Passes the rgb of argb to GL as 0..1 floats, but blending and texture mode follow the alpha
	 * field, not the top byte read here. Full alpha replaces texels with no blending; any lower
	 * alpha modulates and blends with ONE, ONE_MINUS_SRC_ALPHA, treating the source as
	 * premultiplied.
	 */
	@Override
	public void setColor(int argb) {
		super.setColor(argb);
		float r = (argb >> 16) & 0xff;
		float g = (argb >> 8) & 0xff;
		float b = (argb) & 0xff;

		G.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, alpha == 255 ? GL10.GL_REPLACE
				: GL10.GL_MODULATE);
		if (alpha == 255) {
			G.gl.glDisable(GL10.GL_BLEND);
		} else {
			G.gl.glEnable(GL10.GL_BLEND);
			G.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		gl11.glColor4f(r / 255.0f, g / 255.0f, b / 255.0f, alpha / 255.0f);
	}

	/*
	 * alpha 0~ 255
	 */
	public void setGLAlpha(int a) {
		// The & 0xff keeps only the low byte, so 256 becomes 0.
		setGLColor((color & 0x00ffffff) | ((a & 0xff) << 24));
	}

	/**
	 * Works like setColor but sets color and alpha itself, without calling the superclass. For
	 * example, 0x80FF0000 gives alpha 128 and glColor (1, 0, 0, 0.502), so textures modulate and
	 * blending is on.
	 */
	public void setGLColor(int argb) {
		float r = (argb >> 16) & 0xff;
		float g = (argb >> 8) & 0xff;
		float b = (argb) & 0xff;
		this.color = argb;
		// Using >>> together with the mask yields 0..255 even when argb is negative.
		alpha = (argb >>> 24) & 0xff;
		G.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, alpha == 255 ? GL10.GL_REPLACE : GL10.GL_MODULATE);

		if (alpha == 255) {
			G.gl.glDisable(GL10.GL_BLEND);
		} else {
			G.gl.glEnable(GL10.GL_BLEND);
			G.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		gl11.glColor4f(r / 255.0f, g / 255.0f, b / 255.0f, alpha / 255.0f);
	}

	/**
	 * Reads a centered block of the frame covering fCoverage of each side and scales it to tw×th.
	 * For example, W 800, H 480 and coverage 0.5 read a 400×240 block from (200, 120). The result
	 * is the static mScreenThumbnail, which the next call recycles, so callers who keep it longer
	 * must copy it.
	 */
	public Bitmap getScreenThumbnail(int tw, int th, float fCoverage) {
		float cw = (W * fCoverage);
		float ch = (H * fCoverage);
		Bitmap bitmap = SavePixels((int)(W / 2.0f - cw / 2.0f), (int)(H / 2.0f - ch / 2.0f), (int) cw, (int) ch);
		
		if (mScreenThumbnail != null) {
			mScreenThumbnail.recycle();
		}
		mScreenThumbnail = Bitmap.createScaledBitmap(bitmap, tw, th, false);
		bitmap.recycle();
		return mScreenThumbnail;
	}
 
	/**
	 * Reads a w×h framebuffer block into an ARGB bitmap; x and y are GL window coordinates, with y
	 * counted from the bottom.
	 */
	Bitmap SavePixels(int x, int y, int w, int h) 
	{
		int b[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib); 
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// swap red and blue channels (RGBA -> ARGB)
		for (int i = 0; i < w * h; i++) {
			b[i] = (b[i] & 0xff00ff00) | ((b[i] & 0xff0000) >> 16) | ((b[i] & 0xff) << 16);
		}
		// Starting at the last row with a stride of -w writes GL's bottom-up rows top-down. For
		// example, w 2 and h 3 take rows at offsets 4, 2 and 0.
		bitmap.setPixels(b, (h - 1) * w, -w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Draws an Image anchored at canvas point (x, y) with the draw-texture extension, which works
	 * in window coordinates, so neither mat nor the projection applies. A null image draws
	 * nothing.
	 */
	public void drawImageGL(Image img, float x, float y, int anchor) {
		if (img != null) {
			G.gl.glEnable(GL10.GL_TEXTURE_2D);
			G.gl.glBindTexture(GL10.GL_TEXTURE_2D, img.handle);
			// The crop starts at row h-1 with a negative height, so the texture is read bottom-up
			// and bitmap row 0 appears at the top.
			mTextureIV[0] = 0;
			mTextureIV[1] = img.h - 1;
			mTextureIV[2] = img.w - 1;
			mTextureIV[3] = -img.h + 1;
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);

			// Example: a 100×50 image at scale 1, with H 480 and point (10, 20), no anchor: sx 10,
			// sy 460, then sy 410, so it covers GL y 410..460, which is screen y 20..70.
			float sx = x * scaleW;
			float sy = H - (scaleH * y);
			float sw = img.w * scaleW;
			float sh = img.h * scaleH;
			// With def.R x is the right edge, with def.HC the horizontal centre, otherwise the left
			// edge.
			if ((anchor & def.R) == def.R) {
				sx -= sw;
			} else if ((anchor & def.HC) == def.HC) {
				sx -= sw / 2;
			}

			// GL y grows upward from sy = H - y: def.B makes y the bottom edge, def.VC the centre,
			// otherwise the top edge.
			if ((anchor & def.B) == def.B) {
				// bottom anchor: no vertical offset
			} else if ((anchor & def.VC) == def.VC) {
				sy -= sh / 2;
			} else {
				sy -= sh;
			}

			// At full alpha, only images that have alpha are blended, with ONE for a premultiplied
			// source. Below full alpha, SRC_ALPHA lets the modulated color's alpha fade the image.
			if (alpha == 255) {
				if (img.bAlpha) {
					G.gl.glEnable(GL10.GL_BLEND);
					G.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				} else {
					G.gl.glDisable(GL10.GL_BLEND);
				}
			} else {
				G.gl.glEnable(GL10.GL_BLEND);
				G.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			}
			((GL11Ext) gl).glDrawTexfOES(sx, sy, z, sw, sh);
		}
	}

	/**
	 * Turns blending on with ONE, ONE_MINUS_SRC_ALPHA, or turns it off. Later draws that set their
	 * own blend override this.
	 */
	public void setBlend(boolean bBlend) {
		if (bBlend) {
			G.gl.glEnable(GL10.GL_BLEND);
			G.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			G.gl.glDisable(GL10.GL_BLEND);
		}
	}

	/**
	 * MODULATE multiplies texels by glColor; REPLACE shows texels unchanged.
	 */
	public void setModulate(boolean bModulate) {
		G.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, bModulate ? GL10.GL_MODULATE : GL10.GL_REPLACE);
	}

	/**
	 * Draws with (x, y) as the top-left corner, with no anchor and no change to blend or texture
	 * mode, so it uses whatever state earlier calls left.
	 */
	public void drawImageGLSolid(Image img, float x, float y) {
		// A handle of -1 is treated as having no texture.
		if (img == null || img.handle == -1)
			return;
		float x2 = x + img.w;
		float y2 = y + img.h;
		// Skips images whose box lies wholly outside 0..800 by 0..480 in canvas units; y2 - img.h
		// is simply y. When drawn, H - scaleH * y2 gives the GL y of the bottom edge.
		if (x2 < 0 || x> 800 || y2 < 0 || y2-img.h > 480) {
			return;
		}
		G.gl.glEnable(GL10.GL_TEXTURE_2D);
		G.gl.glBindTexture(GL10.GL_TEXTURE_2D, img.handle);
		mTextureIV[0] = 0;
		mTextureIV[1] = img.h - 1;
		mTextureIV[2] = img.w - 1;
		mTextureIV[3] = -img.h + 1;
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
		((GL11Ext) gl).glDrawTexfOES(scaleW * x, H - (scaleH * y2), z,
				img.w * scaleW, img.h * scaleH);
	}

	/**
	 * Places the image like drawImageGL, with width and height further multiplied by xscale and
	 * yscale. Blending follows img.bAlpha only, not the current alpha. For example, xscale 2 with
	 * def.HC on a 100-wide image at scale 1 spans x-100 to x+100.
	 */
	public void drawImageGLScale(Image img, float x, float y, float xscale, float yscale, int anchor) {
		G.gl.glEnable(GL10.GL_TEXTURE_2D);
		G.gl.glBindTexture(GL10.GL_TEXTURE_2D, img.handle);
		mTextureIV[0] = 0;
		mTextureIV[1] = img.h - 1;
		mTextureIV[2] = img.w - 1;
		mTextureIV[3] = -img.h + 1;
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);

		float sx = x * scaleW;
		float sy = H - (scaleH * y);
		float sw = img.w * scaleW * xscale;
		float sh = img.h * scaleH * yscale;
		if ((anchor & def.R) == def.R) {
			sx -= sw;
		} else if ((anchor & def.HC) == def.HC) {
			sx -= sw / 2;
		}

		if ((anchor & def.B) == def.B) {
			// bottom anchor: no vertical offset
		} else if ((anchor & def.VC) == def.VC) {
			sy -= sh / 2;
		} else {
			sy -= sh;
		}

		if (img.bAlpha) {
			G.gl.glEnable(GL10.GL_BLEND);
			G.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			G.gl.glDisable(GL10.GL_BLEND);
		}
		((GL11Ext) gl).glDrawTexfOES(sx, sy, z, sw, sh);
	}

	/**
	 * Draws an image rotated by angle degrees using a textured vertex-array quad, because
	 * draw-texture rectangles stay screen-aligned.
	 */
	public void drawImageGLAngle(Image img, float x, float y, float angle, int anchor) {
		float sx = x * scaleW;
		float sy = H - (scaleH * y);
		float aw, ah;
		if ((anchor & def.R) == def.R) {
			aw = img.w * scaleW;
		} else if ((anchor & def.HC) == def.HC) {
			aw = img.w * scaleW / 2.f;
		} else {
			aw = 0;
		}

		if ((anchor & def.B) == def.B) {
			ah = 0;
		} else if ((anchor & def.VC) == def.VC) {
			ah = img.h * scaleH / 2.f;
		} else {
			ah = img.h * scaleH;
		}

		// Quad corners in image units, with y going negative downward, in strip order. pt2 gives
		// matching texture coordinates that stop at pw and ph, so the padding is never sampled.
		float[] pt1 = { 0, 0, 0, -img.h, img.w, 0, img.w, -img.h };
		float[] pt2 = { 0, 0, 0, img.ph, img.pw, 0, img.pw, img.ph };

		// mat acts on the quad before the anchor shift and the rotation.
		mat.mapPoints(pt1);

		FloatBuffer mVertexBuffer = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		for (int i = 0; i < 4; i++) {
			// With an identity mat and def.HC on a 100-wide image at scaleW 1, aw is 50, so the
			// quad spans x -50..50 about the pivot.
			mVertexBuffer.put(pt1[i * 2] - aw);
			mVertexBuffer.put(pt1[i * 2 + 1] + ah);
			mVertexBuffer.put(0);
		}
		mVertexBuffer.position(0);

		// 4 vertices × 2 coordinates × 4 bytes.
		FloatBuffer mTextureBuffer = ByteBuffer.allocateDirect(4 * 4 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTextureBuffer.put(pt2);
		mTextureBuffer.position(0);

		G.gl.glMatrixMode(GL10.GL_PROJECTION);
		G.gl.glPushMatrix();
		G.gl.glLoadIdentity();
		G.gl.glOrthof(0, W,
				0, H, -W, W);

		// These matrices act on vertices in reverse order: rotate by -angle about the pivot,
		// stretch y by scaleH/scaleW, then move the pivot to (sx, sy). In GL's y-up space, a
		// positive angle therefore turns clockwise on screen.
		G.gl.glTranslatef(sx, sy, 0);
		G.gl.glScalef(1.0f, scaleH / scaleW, 1.0f);
		G.gl.glRotatef(-angle, 0, 0, 1.f);

		G.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		G.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		G.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		G.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);
		G.gl.glEnable(GL10.GL_TEXTURE_2D);
		G.gl.glBindTexture(GL10.GL_TEXTURE_2D, img.handle);
		// Always blends, treating the texture as premultiplied, regardless of bAlpha or alpha.
		G.gl.glEnable(GL10.GL_BLEND);
		G.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		G.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		G.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		G.gl.glPopMatrix();
	}

	/**
	 * Draws with the top-left corner at (x, y), faded by a (0..255). Modulation scales every
	 * channel, alpha included, by a/255, so a 128 gives 0.502.
	 */
	public void drawImageGLAlpha(Image img, float x, float y, int a) {
		G.gl.glEnable(GL10.GL_TEXTURE_2D);
		G.gl.glBindTexture(GL10.GL_TEXTURE_2D, img.handle);
		mTextureIV[0] = 0;
		// This crop starts at row h with height -h, unlike the h-1 crops above.
		mTextureIV[1] = img.h;
		mTextureIV[2] = img.w;
		mTextureIV[3] = -img.h;
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);

		float sx = x * scaleW;
		float sy = H - (scaleH * y);
		float sw = img.w * scaleW;
		float sh = img.h * scaleH;

		G.gl.glEnable(GL10.GL_BLEND);
		// The source factor is destination alpha, so the result depends on what is already in the
		// framebuffer.
		G.gl.glBlendFunc(GL10.GL_DST_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		G.gl.glColor4f(a / 255.f, a / 255.f, a / 255.f, a / 255.f);

		((GL11Ext) gl).glDrawTexfOES(sx, sy - sh, z, sw, sh);
		// Restores opaque white rather than the color from setColor, and leaves blending and
		// MODULATE on.
		G.gl.glColor4f(1, 1, 1, 1);
	}

	/**
	 * Tints the image by argb through MODULATE, with the top-left corner at (x, y) and ONE as the
	 * source blend factor. For example, 0xFF00FF00 sets glColor (0, 1, 0, 1), so only green
	 * passes.
	 */
	public void drawImageGLColor(Image img, float x, float y, int argb) {
		G.gl.glEnable(GL10.GL_TEXTURE_2D);
		G.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.gl.glEnable(GL10.GL_BLEND);

		G.gl.glColor4f(((argb >> 16) & 0xff) / 255.0f, ((argb >> 8) & 0xff) / 255.0f, ((argb) & 0xff) / 255.0f, ((argb >> 24) & 0xff) / 255.f);
		G.gl.glBindTexture(GL10.GL_TEXTURE_2D, img.handle);
		mTextureIV[0] = 0;
		mTextureIV[1] = img.h;
		mTextureIV[2] = img.w;
		mTextureIV[3] = -img.h;

		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);

		G.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		float sx = x * scaleW;
		// This is the GL y of the bottom edge: H - (y + h) × scaleH.
		float sy = H - ((img.h + y) * scaleH);
		float sw = img.w * scaleW;
		float sh = img.h * scaleH;

		((GL11Ext) gl).glDrawTexfOES(sx, sy, z, sw, sh);

		G.gl.glColor4f(1, 1, 1, 1);
	}

	/**
	 * Same as drawImageGLColor, but blends with SRC_ALPHA, so argb's alpha times the texel alpha
	 * fades the result.
	 */
	public void drawImageGLColorA(Image img, float x, float y, int argb) {
		G.gl.glEnable(GL10.GL_TEXTURE_2D);
		G.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.gl.glEnable(GL10.GL_BLEND);
		G.gl.glColor4f(((argb >> 16) & 0xff) / 255.0f, ((argb >> 8) & 0xff) / 255.0f, ((argb) & 0xff) / 255.0f, ((argb >> 24) & 0xff) / 255.f);
		G.gl.glBindTexture(GL10.GL_TEXTURE_2D, img.handle);
		mTextureIV[0] = 0;
		mTextureIV[1] = img.h;
		mTextureIV[2] = img.w;
		mTextureIV[3] = -img.h;

		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);

		G.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		float sx = x * scaleW;
		float sy = H - ((img.h + y) * scaleH);
		float sw = img.w * scaleW;
		float sh = img.h * scaleH;

		((GL11Ext) gl).glDrawTexfOES(sx, sy, z, sw, sh);
		G.gl.glColor4f(1, 1, 1, 1);
		
	}

	/**
	 * Returns the smallest power of two that is at least i, via log base 2. 300 gives log2 ≈ 8.23,
	 * ceil 9, so 512; 256 gives 256; 0 gives 0, because log(0) is negative infinity.
	 */
	static int _getPower(int i) {
		return (int) Math.pow(2, Math.ceil(Math.log(i) / Math.log(2)));
	}

	/**
	 * Creates the main texture from bitmap, padded to a power of two like addTexture, and keeps
	 * the bitmap as bmp for updateCanvas. It does nothing while gl is unset, and the bitmap is not
	 * recycled because updateCanvas re-uploads it.
	 */
	public static void setTextureBuffer(Bitmap bitmap) {
		if (G.gl != null) {
			nMainTexture = G.getTextureID();
			gl.glColor4f(1, 1, 1, 1);
			gl.glEnable(GL10.GL_TEXTURE_2D);

			gl.glBindTexture(GL10.GL_TEXTURE_2D, nMainTexture);
			// Uses nearest filtering when shrinking and linear when enlarging; wrap modes stay at
			// GL defaults.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glDisable(GL10.GL_BLEND);
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
			int sw = _getPower(bitmap.getWidth());
			int sh = _getPower(bitmap.getHeight());

			if (sw == bitmap.getWidth() && sh == bitmap.getHeight()) {
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			} else {
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(bitmap), _getPower(bitmap.getWidth()), _getPower(bitmap.getHeight()), 0,
						GLUtils.getInternalFormat(bitmap), GLUtils.getType(bitmap), null);
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
			}
			G.bmp = bitmap;
		}
	}
	
	@Override
	public void resetClip() {
		super.resetClip();
		// Scissoring is turned off once the superclass clears its clip.
		gl.glDisable(GL10.GL_SCISSOR_TEST);
	}

	/**
	 * Mirrors the clip into GL's scissor box after mapping it through mat; a clip covering the
	 * whole W×H canvas turns scissoring off. For example, clip (0, 0, 100, 50) with an identity
	 * mat and H 480 gives scissor (0, 430, 100, 50), since GL counts y from the bottom.
	 */
	private void updateScissor() {
		RectF rcClip = new RectF(getClipBounds());
		mat.mapRect(rcClip);
		if(rcClip.left <= 0 && rcClip.top <= 0 && rcClip.width() >= W && rcClip.height() >= H) {
			gl.glDisable(GL10.GL_SCISSOR_TEST);
		} else {
			gl.glEnable(GL10.GL_SCISSOR_TEST);
			gl.glScissor((int)rcClip.left, (int)(H - rcClip.bottom), (int)rcClip.width(), (int)rcClip.height());
		}		
	}
 
	@Override
	public void setClip(int x, int y, int w, int h) {
		// Width and height are raised to at least 1, so a zero-size clip still leaves a 1×1 area.
		super.setClip(x, y, Math.max(w, 1), Math.max(h, 1));
		updateScissor();
	}

	/**
	 * Installs the context that every method uses. The casts require it to implement GL11 and the
	 * extension pack, or they throw ClassCastException. It then clears to transparent black and
	 * resets color and texture mode.
	 */
	public static void setGL10(GL10 g10) {
		gl = g10;
		gl11 = (GL11) g10;
		glEP = (GL11ExtensionPack) g10;

		gl.glClearColor(0.f, 0.f, 0.f, 0.f);
		gl.glColor4f(1, 1, 1, 1);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
	}

	/**
	 * Draws the main texture over window rectangle (0, 0, w, h); with bUpdate it first re-uploads
	 * bmp, so changes to that bitmap appear. setTextureBuffer must have run first so nMainTexture
	 * and bmp exist.
	 */
	public static void updateCanvas(int w, int h, boolean bUpdate) {

		// Fixed crop 800 texels wide and 480 tall, read downward from row 480 so the bitmap shows
		// upright.
		mTextureIV[0] = 0;
		mTextureIV[1] = 480;
		mTextureIV[2] = 800;
		mTextureIV[3] = -480;

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, nMainTexture);
		if (bUpdate) {
			gl.glDisable(GL10.GL_BLEND);
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bmp);
		}
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);

		((GL11Ext) gl).glDrawTexfOES(0.f, 0.f, 0.f, w, h);
	}

	/**
	 * Null-safe. The overloads below likewise skip null arrays and null entries.
	 */
	public static void recycle(Bitmap img) {
		if (img != null) {
			img.recycle();
		}
	}

	public static void recycle(Bitmap[] img) {
		if (img != null) {
			for (Bitmap temp : img) {
				if (temp != null) {
					temp.recycle();
				}
			}
		}
	}

	/**
	 * MMR items are released with close rather than recycle.
	 */
	public static void recycle(MMR img) {
		if (img != null) {
			img.close();
		}
	}

	public static void recycle(MMR[] img) {
		if (img != null) {
			for (MMR temp : img) {
				if (temp != null) {
					temp.close();
				}
			}
		}
	}

	public static void recycle(Image img) {
		if (img != null) {
			img.recycle();
		}
	}

	/**
	 * Each inner row is handed to the Image[] overload.
	 */
	public static void recycle(Image[][] img) {
		if (img != null) {
			for (Image[] temp : img) {
				if (temp != null) {
					recycle(temp);
				}
			}
		}
	}

	public static void recycle(Image[] img) {
		if (img != null) {
			for (Image temp : img) {
				if (temp != null) {
					temp.recycle();
				}
			}
		}
	}
}
