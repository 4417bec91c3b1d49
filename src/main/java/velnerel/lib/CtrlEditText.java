/*
 * Overlays a native EditText on a canvas rectangle, with one view held statically for all
 * instances. The view is created on first use and placed by scaling the control's rectangle by
 * G.scaleW and G.scaleH. A touch released inside the bounds shows the view and soft keyboard. One
 * released outside copies the typed text into text, hides the keyboard and makes the view
 * invisible. While unfocused, draw paints text itself, so text and the view's contents can differ
 * until focus is lost.
 */
package velnerel.lib;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import velnerel.game.Taxi.GG.ArmActivity;

public class CtrlEditText extends Ctrl {
	
	/**
	 * Static, so a new CtrlEditText reuses and repositions the view created for an earlier one.
	 */
	static EditText editText;
	String text;

	/**
	 * Reads the live view text rather than the text field, returning "" before the view exists.
	 */
	public String getString() {
		String str;
		if (editText == null) {
			str = "";
		} else {
			Editable ed = editText.getText();
			str = ed != null ? ed.toString() : "";
		}
		return str;
	}
	
	public void setString(String str) {
		if (str == null) {
			str = "";
		}
		text = str;
		if (editText != null) {
			editText.setText(str);
		}
	}
	
	void setupEditText(final EditText view) {
		// All view work runs on the UI thread; when called from another thread this runs later, so
		// editText can still be null right after construction.
		ArmActivity.mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EditText v = view;
				if (v == null) { // 최초에 생성되었을 때...
					v = new EditText(G.mC);
					v.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION);
					v.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					v.setSingleLine(true);
				}
				CtrlEditText.this.bFocus = false;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (w*G.scaleW), (int) (h*G.scaleH));
				// Shifted 4 canvas units up-left before scaling: x=100 with scaleW=2 gives
				// leftMargin 192.
				lp.leftMargin = (int) ((x-4)*G.scaleW);
				lp.topMargin = (int) ((y-4)*G.scaleH);
				v.setLayoutParams(lp);
				Scene.m.showView(v);
				// Once the view is shown, draw stops painting text under it.
				CtrlEditText.this.bFocus = true;
				InputMethodManager inputMethodManager = (InputMethodManager)G.mC.getSystemService(Context.INPUT_METHOD_SERVICE);
	            inputMethodManager.showSoftInput(v, 0);
	            v.setFocusableInTouchMode(true);
	            v.setFocusable(true);
				editText = v;
			}
		});
	}

	public CtrlEditText(int tx, int ty, int tw, int th) {
		x = tx;
		y = ty;
		w = tw;
		h = th;
		text = "";
		setupEditText(editText);
	}

	@Override
	public void draw(G g) {
		g.setColor(0xffFFFFFF);
		g.drawRoundRect(x,y,w-14,h-12,3,3);
		
		if(!bFocus) {
			g.setFontColor(0);
			g.setFontSize(24);
			g.setClip(x, y, w-6, h);
			g.drawString(text, x+8, y+(h/2)-8, def.LC);
			g.resetClip();
		}
	}
	
	@Override
	public void ctrlEvent(int notifyEvent, int ID) {
	}

	@Override
	public void close() {
		Scene.m.hideView(editText);
	}
	
	public void setFocus(final boolean bF) {
		ArmActivity.mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bF) {
					CtrlEditText.this.bFocus = true;
					editText.setFocusableInTouchMode(true);
					editText.setFocusable(true);
					editText.setVisibility(EditText.VISIBLE);
					editText.requestFocus();
					InputMethodManager inputMethodManager = (InputMethodManager) G.mC.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(editText, 0);
				} else {
					if (editText != null) {
						// Saves the typed text so draw can paint it after the view is hidden.
						CtrlEditText.this.text = editText.getText().toString();
						CtrlEditText.this.bFocus = false;
						editText.setFocusableInTouchMode(false);
						editText.setFocusable(false);
						InputMethodManager inputMethodManager = (InputMethodManager) G.mC.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
						editText.setVisibility(EditText.INVISIBLE);
					}
				}
			}
		});
	}
	
	@Override
	public boolean point(int type, int idPointer, int px, int py) {
		// Returns true for every touch, whether or not it lands inside the bounds.
		switch (type) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			if(isBound(px, py)) {
				setFocus(true);
			} else {
				setFocus(false);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		return true;
	}
}
