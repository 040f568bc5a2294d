/*
 * Glide encoder that writes a palette resource as a zero marker byte followed by whatever the
 * wrapped encoder writes. PaletteDecoder checks that byte to tell a stored palette from image
 * data.
 */
package com.mivorio.dev894708.app1061107;

import java.io.IOException;
import java.io.OutputStream;

public class PaletteEncoder implements com.bumptech.glide.load.ResourceEncoder
{

    private boolean encodePalette(com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> resource, OutputStream outputstream)
    {
        try
        {
            // Marker byte that tells PaletteDecoder a stored palette follows
            outputstream.write(0);
            // Returns the wrapped encoder's result; an IOException while writing the marker is
            // reported as false.
            return encoder.encode(resource, outputstream);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public final String getId()
    {
        return PaletteEncoder.class.getSimpleName();
    }

    @Override
    public final boolean encode(Object data, OutputStream outputstream)
    {
        return encodePalette((com.bumptech.glide.load.engine.Resource)data, outputstream);
    }

    private final com.bumptech.glide.load.ResourceEncoder<android.support.v7.graphics.Palette> encoder;

    public PaletteEncoder(com.bumptech.glide.load.ResourceEncoder<android.support.v7.graphics.Palette> encoder)
    {
        this.encoder = encoder;
    }
}
