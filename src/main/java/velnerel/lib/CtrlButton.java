/*
 * Implements an image or text button on Ctrl. draw picks the focus image, the base image or a
 * rounded rectangle from bFocus, and point turns touch down and up inside the bounds into
 * ctrlEvent calls. A press sets bFocus and claims the pointer id, and a release inside clears both
 * and reports the up event. Touches from other pointers are ignored while one pointer holds the
 * button, and a touch outside the bounds drops focus without an event.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.facebook.ads.R;

public abstract class CtrlButton extends Ctrl {

	public Bitmap baseImg;
	public Bitmap iconImg;
	Bitmap focusImg;
	String strTitle;
	/**
	 * Offsets added to the centred title position in drawTitle.
	 */
	float text_dx;
	float text_dy;

	public CtrlButton() {
		init();
	}

	@Override
	public void close() {
		// Recycles all three bitmaps, including any handed in through constructors or setters, so
		// a bitmap shared with other code becomes unusable after close.
		if (baseImg != null) {
			baseImg.recycle();
			baseImg = null;
		}
		if (focusImg != null) {
			focusImg.recycle();
			focusImg = null;
		}
		if (iconImg != null) {
			iconImg.recycle();
			iconImg = null;
		}
	}

	/**
	 * Size comes from whichever image is given, and a positive tW or tH then overrides it: a
	 * 120x40 image with tW=200, tH=0 gives 200x40.
	 */
	public CtrlButton(int x, int y, String imageFileName,
			String imageFocusFileName, int tW, int tH, int id) {
		this.ID = id;
		this.x = x;
		this.y = y;
		if (imageFileName != null && imageFocusFileName != null) {
			baseImg = G.loadImg(imageFileName);
			focusImg = G.loadImg(imageFocusFileName);
			this.w = baseImg.getWidth();
			this.h = baseImg.getHeight();

		} else if (imageFileName != null) {
			baseImg = G.loadImg(imageFileName);
			this.w = baseImg.getWidth();
			this.h = baseImg.getHeight();

		} else if (imageFocusFileName != null) {
			focusImg = G.loadImg(imageFocusFileName);
			this.w = focusImg.getWidth();
			this.h = focusImg.getHeight();

		} else {
			this.w = tW;
			this.h = tH;
		}
		bLock = false;
		bFocus = false;
		if (tW > 0)
			this.w = tW;
		if (tH > 0)
			this.h = tH;
	}

	public void hideFocus() {
		bFocus = false;
	}

	/**
	 * baseImage must be non-null, since its size is read at once.
	 */
	public CtrlButton(int x, int y, Bitmap baseImage) {
		this.ID = 0;
		this.x = x;
		this.y = y;
		baseImg = baseImage;
		this.w = baseImg.getWidth();
		this.h = baseImg.getHeight();
		bLock = false;
		bFocus = false;
	}

	public CtrlButton(int x, int y, Bitmap baseImage, Bitmap focusImage) {
		this.ID = 0;
		this.x = x;
		this.y = y;
		if (baseImage != null) {
			baseImg = baseImage;
			this.w = baseImg.getWidth();
			this.h = baseImg.getHeight();
		}
		if (focusImage != null) {
			focusImg = focusImage;
			if (baseImage == null) {
				this.w = focusImg.getWidth();
				this.h = focusImg.getHeight();
			}
		}
		bLock = false;
		bFocus = false;
	}

	public CtrlButton(int x, int y, int w, int h) {
		this.ID = 0;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		bLock = false;
		bFocus = false;
	}

	public CtrlButton setText(String str) {
		strTitle = str;
		return this;
	}

	public CtrlButton setTextIcon(Bitmap iconImg) {
		this.iconImg = iconImg;
		return this;
	}

	public CtrlButton setTextMargin(float dx, float dy) {
		text_dx = dx;
		text_dy = dy;
		return this;
	}

	public void setBaseImage(Bitmap bImg) {
		if (bImg == null) {
			baseImg = null;
		} else {
			baseImg = bImg;
			// Shifts x and y by half the size change, keeping the centre fixed: w=100 with a
			// 60-wide image moves x right by 20.
			x = x + ((w - baseImg.getWidth()) >> 1);
			w = baseImg.getWidth();
			y = y + ((h - baseImg.getHeight()) >> 1);
			h = baseImg.getHeight();
		}
	}

	public void setFocusImage(Bitmap fImg) {
		if (fImg == null) {
			focusImg = null;
		} else {
			focusImg = fImg;
			x = x + ((w - focusImg.getWidth()) >> 1);
			w = focusImg.getWidth();
			y = y + ((h - focusImg.getHeight()) >> 1);
			h = focusImg.getHeight();
		}
	}

	public void setBaseImage(String bimg) {
		if (bimg == null) {
			if (baseImg != null)
				baseImg = null;
		} else {
			baseImg = null;
			baseImg = G.loadImg(bimg);
			x = x + ((w - baseImg.getWidth()) >> 1);
			w = baseImg.getWidth();
			y = y + ((h - baseImg.getHeight()) >> 1);
			h = baseImg.getHeight();
		}
	}

	public void setFocusImage(String fimg) {
		if (fimg == null) {
			if (focusImg != null)
				focusImg = null;
		} else {
			focusImg = G.loadImg(fimg);
			x = x + ((w - focusImg.getWidth()) >> 1);
			w = focusImg.getWidth();
			y = y + ((h - focusImg.getHeight()) >> 1);
			h = focusImg.getHeight();
		}
	}

	public void setSize(int tw, int th) {
		w = tw;
		h = th;
	}

	public void setPos(int nx, int ny) {
		x = nx;
		y = ny;
	}

	@Override
	public void draw(G g) {
		if (!bHide) {
			if (bFocus) {
				if (focusImg != null) {
					// Centres the image in the button rectangle, whatever size the rectangle has.
					int sx = x + ((w - focusImg.getWidth()) >> 1);
					int sy = y + ((h - focusImg.getHeight()) >> 1);
					if (bDisable) {
						// Disabled look: a light grey copy, then a dark copy offset one pixel up
						// and left.
						g.drawImageColor(focusImg, sx, sy, 0xffa0a0a0);
						g.drawImageColor(focusImg, sx - 1, sy - 1, 0xff404040);
					} else
						g.drawImage(focusImg, sx, sy);
				} else if (baseImg != null) {
					g.drawImageColor(baseImg,
							x + ((w - baseImg.getWidth()) >> 1),
							y + ((h - baseImg.getHeight()) >> 1), -R.attr.drawerArrowStyle);
				} else if (strTitle != null) {
					g.setColor(0xff58c1fe);
					g.drawPaint.setStyle(Paint.Style.FILL);
					g.drawRoundRect(x, y, w, h, 10, 10);
				}
			} else {
				if (baseImg != null) {
					int sx = x + ((w - baseImg.getWidth()) >> 1);
					int sy = y + ((h - baseImg.getHeight()) >> 1);
					if (bDisable) {
						g.drawImageColor(baseImg, sx, sy, 0xffa0a0a0);
						g.drawImageColor(baseImg, sx - 1, sy - 1, 0xff404040);
					} else
						g.drawImage(baseImg, sx, sy);
				} else if (strTitle != null) {
					g.setColor(0xff58c1fe);
					// The outline needs STROKE, and FILL is restored afterwards because later
					// draws use the same drawPaint.
					g.drawPaint.setStyle(Paint.Style.STROKE);
					g.drawPaint.setStrokeWidth(1.0f);
					g.drawRoundRect(x, y, w, h, 10, 10);
					g.drawPaint.setStyle(Paint.Style.FILL);
				}
			}
			drawTitle(g);
		}
	}
	
	public void drawTitle(G g) {
		if (strTitle != null) {
			if (iconImg != null) {
				g.drawImage(iconImg, x, y, def.L);
			}
			// The title shrinks from 20 to 18 while the button is pressed.
			g.setFontSize(bFocus ? 18 : 20);
			float sx = x + (w / 2) + 1 + text_dx;
			float sy = y + (h / 2) + 1 + text_dy;
			if (bDisable) {
				g.setFontColor(0xa0a0a0);
				g.drawString(strTitle, sx, sy, def.CENTER);
				g.setFontColor(0x404040);
				g.drawString(strTitle, sx - 1, sy - 1, def.CENTER);
			} else {
				g.setFontColor(0xffffffff);
				g.drawString2(strTitle, sx, sy, def.CENTER);
			}
		}
	}

	@Override
	public int key(int type, int kc) {
		return -1;
	}

	public void init() {

	}

	/**
	 * Event code 1 equals MotionEvent.ACTION_UP, so listeners see the same code as a real release.
	 */
	public void performClick() {
		ctrlEvent(1, ID);
		bFocus = false;
	}

	@Override
	public boolean point(int type, int idPointer, int x, int y) {

		boolean returnValue = false;

		// Hidden buttons ignore touches, and only the pointer that pressed the button, or any
		// pointer when none has, is handled.
		if (!bHide && (this.idPointer == -1 || this.idPointer == idPointer)) {
			if (isBound(x, y)) {
				switch (type) {
				case MotionEvent.ACTION_DOWN:
					// A repeated down while already pressed fires no second event.
					if (!bFocus) {
						bFocus = true;
						this.idPointer = idPointer;
						ctrlEvent(type, ID);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (bFocus) {
						bFocus = false;
						this.idPointer = -1;
						ctrlEvent(type, ID);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				}
				returnValue = true;
			} else {
				// Leaving the bounds cancels the press silently, so a later up fires no event and
				// the method returns false.
				this.idPointer = -1;
				bFocus = false;
			}
		}
		return returnValue;
	}

}
