package com.mivorio.dev894708.app1061107;

/**
 * Attribute arrays of the app's custom views, as declared in res/values/attrs.xml.
 */
final class ViewAttributes {
	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
