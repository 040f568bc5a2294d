package com.mivorio.dev894708.app1061107;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// Images are decoded preferring the 32-bit ARGB_8888 format, not a lower-memory one.
		builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
