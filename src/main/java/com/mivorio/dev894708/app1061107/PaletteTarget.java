/*
 * Glide target that takes a decoded palette instead of filling a view. It always asks for the
 * original size and forwards the result to the one-argument onPaletteReady of its callback. Clears
 * and failures only defer to BaseTarget.
 */
package com.mivorio.dev894708.app1061107;

import android.graphics.drawable.Drawable;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.util.Util;

public final class PaletteTarget extends BaseTarget<Palette>
{

    public PaletteTarget(PaletteCallback paletteCallback)
    {
        // The public constructor passes a dummy byte to the private one.
        this(paletteCallback, (byte) 0);
    }

    private PaletteTarget(PaletteCallback paletteCallback, byte unused)
    {
        callback = paletteCallback;
        // SIZE_ORIGINAL asks Glide to load at the source's own size.
        width = SIZE_ORIGINAL;
        height = SIZE_ORIGINAL;
    }

    @Override
    public final void onLoadCleared(Drawable drawable)
    {
        super.onLoadCleared(drawable);
    }

    @Override
    public final void getSize(SizeReadyCallback sizeCallback)
    {
        // SIZE_ORIGINAL passes this check, so with the fixed dimensions set in the constructor the
        // exception is never reached.
        if (!Util.isValidDimensions(width, height)) {
            throw new IllegalArgumentException((new StringBuilder("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: ")).append(width).append(" and height: ").append(height).append(", either provide dimensions in the constructor or call override()").toString());
        }
        sizeCallback.onSizeReady(width, height);
    }

    @Override
    public final void onLoadFailed(Exception exception, Drawable drawable)
    {
        super.onLoadFailed(exception, drawable);
    }

    @Override
    public final void onResourceReady(Palette palette, GlideAnimation<? super Palette> animation)
    {
        // The callback field is not final and is package-visible; setting it to null makes later
        // results be dropped.
        if (callback != null)
        {
            callback.onPaletteReady(palette);
        }
    }

    private final int height;
    private final int width;
    PaletteCallback callback;
}
