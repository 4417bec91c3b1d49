/*
 * Activity that shows the page at nextURL in a WebView sized to 80% of the display width and 85%
 * of its height, with JavaScript and zoom controls on. nextURL must be set before the activity
 * starts, since it is read only once in onCreate.
 */
package velnerel.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import velnerel.game.Taxi.GG.R;

public class WebDialog extends Activity implements DialogInterface.OnClickListener{
	public static String nextURL;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.webview);

		WebView wv = (WebView)findViewById( R.id.webPopup );

		Display display = getWindowManager().getDefaultDisplay();
		ViewGroup.LayoutParams lp = wv.getLayoutParams();
		lp.width = (int)(display.getWidth() * 0.8f);
		lp.height = (int)(display.getHeight() * 0.85f);
		wv.setLayoutParams( lp );

		wv.setWebViewClient( new WebViewClient() );

		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled( true );
		settings.setBuiltInZoomControls( true );
		wv.loadUrl( nextURL );
	}

	public void onClick(DialogInterface dialog, int which) {
	}
	/**
	 * Consumes every touch; lifting a finger whose x, scaled by MainViewT.rX, lies below 0 or
	 * above 500 resumes sound and closes the activity the way a back press does.
	 */
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		float x=event.getX()*MainViewT.rX;
		if(event.getAction()==MotionEvent.ACTION_UP) {
			if(x < 0 || x > 500) {
				Sound.resume();
			    super.onBackPressed();
			}
		}
		return true;
	}
}
