package com.mivorio.dev894708.app1061107;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b.a;

public final class PaletteTarget extends a
{

    public PaletteTarget(PaletteCallback paletteCallback)
    {
        this(paletteCallback, (byte) 0);
    }

    private PaletteTarget(PaletteCallback paletteCallback, byte unused)
    {
        callback = paletteCallback;
        width = Integer.MIN_VALUE;
        height = Integer.MIN_VALUE;
    }

    @Override
    public final void a(Drawable drawable)
    {
        super.a(drawable);
    }

    @Override
    public final void a(com.bumptech.glide.f.b.g sizeCallback)
    {
        if (!com.bumptech.glide.h.h.a(width, height)) {
            throw new IllegalArgumentException((new StringBuilder("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: ")).append(width).append(" and height: ").append(height).append(", either provide dimensions in the constructor or call override()").toString());
        }
        sizeCallback.a(width, height);
    }

    @Override
    public final void a(Exception exception, Drawable drawable)
    {
        super.a(exception, drawable);
    }

    @Override
    public final void a(Object obj, com.bumptech.glide.f.a.c animation)
    {
        android.support.v7.d.b palette = (android.support.v7.d.b) obj;
        if (callback != null)
        {
            callback.onPaletteReady(palette);
        }
    }

    private final int height;
    private final int width;
    PaletteCallback callback;
}
