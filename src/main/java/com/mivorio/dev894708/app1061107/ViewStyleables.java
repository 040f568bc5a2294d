package com.mivorio.dev894708.app1061107;

/**
 * Attribute arrays of the app's layouts, as declared in res/values/attrs.xml.
 */
final class ViewStyleables {
	static final class Arrays {
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
