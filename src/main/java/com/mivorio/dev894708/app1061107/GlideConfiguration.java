/*
 * Sets Glide to prefer 32-bit ARGB_8888 when it decodes images, and registers no extra components.
 */
package com.mivorio.dev894708.app1061107;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// This is a preference, so Glide favours full colour and alpha over smaller bitmap
		// formats.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}

}
