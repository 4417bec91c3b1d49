// Stand-in for the Facebook Audience Network library's R class. Its one use, CtrlButton's
// focus tint -R.attr.drawerArrowStyle, gets a value whose negation is 0x80FFFFFF: a half
// transparent white highlight.
package com.facebook.ads;

public final class R {
	public static final class attr {
		public static final int drawerArrowStyle = 0x7f000001;
	}
}
