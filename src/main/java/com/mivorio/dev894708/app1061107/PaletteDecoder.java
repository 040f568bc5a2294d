package com.mivorio.dev894708.app1061107;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.c_2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class PaletteDecoder implements com.bumptech.glide.load.e
{
    private com.bumptech.glide.load.b.l<android.support.v7.d.b> decodePalette(InputStream inputstream, int width, int height)
        throws IOException
    {
        InputStream buffered;
        if (!inputstream.markSupported())
        {
            buffered = new BufferedInputStream(inputstream);
            inputstream = buffered;
        }
        if (!inputstream.markSupported())
        {
            throw new IllegalArgumentException("Cannot peek");
        }
        // A leading zero byte marks a stored palette; anything else is decoded as a bitmap
        inputstream.mark(1);
        boolean asBitmap = inputstream.read() == 0 ? false : true;
        inputstream.reset();
        if (asBitmap) {
            com.bumptech.glide.load.b.l<Bitmap> resource = bitmapDecoder.a(inputstream, width, height);
            try {
                android.support.v7.d.b palette = new android.support.v7.d.b.a(resource.a()).a().a(PaletteTargets.FIRST).a(PaletteTargets.SECOND).a(PaletteTargets.THIRD).a(PaletteTargets.FOURTH)
                        .a(PaletteTargets.FIFTH).a(PaletteTargets.SIXTH).a(PaletteTargets.SEVENTH).a(PaletteTargets.EIGHTH).b();
                android.support.v7.d.b.a editor;
                if (Collections.unmodifiableList(palette.a).isEmpty()) {
                    editor = new android.support.v7.d.b.a(resource.a()).a().a(PaletteTargets.FIRST).a(PaletteTargets.SECOND).a(PaletteTargets.THIRD)
                            .a(PaletteTargets.FOURTH).a(PaletteTargets.FIFTH).a(PaletteTargets.SIXTH).a(PaletteTargets.SEVENTH).a(PaletteTargets.EIGHTH);
                    editor.a.clear();
                    palette = editor.b();
                }
                c_2<android.support.v7.d.b> resultResource = new c_2<>(palette);
                return resultResource;
            } finally {
                resource.c();
            }
        } else {
            if (inputstream.read() == 0) {
                return paletteDecoder.a(inputstream, width, height);
            }
            throw new IOException("Cannot read palette magic.");
        }
    }

    @Override
    public final com.bumptech.glide.load.b.l a(Object obj, int width, int height)
            throws IOException {
        return decodePalette((InputStream) obj, width, height);
    }


    @Override
    public final String a()
    {
        return PaletteDecoder.class.getSimpleName();
    }

    private final com.bumptech.glide.load.e<InputStream, android.support.v7.d.b> paletteDecoder;
    private final com.bumptech.glide.load.e<InputStream, Bitmap> bitmapDecoder;
    public PaletteDecoder(com.bumptech.glide.load.e<InputStream, android.support.v7.d.b> paletteDecoder,
            com.bumptech.glide.load.e<InputStream, Bitmap> bitmapDecoder) {
        this.paletteDecoder = paletteDecoder;
        this.bitmapDecoder = bitmapDecoder;
    }

}
