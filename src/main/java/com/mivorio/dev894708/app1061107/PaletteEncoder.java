package com.mivorio.dev894708.app1061107;

import java.io.IOException;
import java.io.OutputStream;

public class PaletteEncoder implements com.bumptech.glide.load.f
{

    private boolean encodePalette(com.bumptech.glide.load.b.l<android.support.v7.d.b> resource, OutputStream outputstream)
    {
        try
        {
            // Marker byte that tells PaletteDecoder a stored palette follows
            outputstream.write(0);
            boolean encoded = encoder.a(resource, outputstream);
            return encoded;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public final String a()
    {
        return PaletteEncoder.class.getSimpleName();
    }

    @Override
    public final boolean a(Object data, OutputStream outputstream)
    {
        return encodePalette((com.bumptech.glide.load.b.l)data, outputstream);
    }

    private final com.bumptech.glide.load.f<android.support.v7.d.b> encoder;

    public PaletteEncoder(com.bumptech.glide.load.f<android.support.v7.d.b> encoder)
    {
        this.encoder = encoder;
    }
}
