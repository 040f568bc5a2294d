/*
 * Glide decoder that turns a stream into a palette resource, choosing the path by the first byte.
 * A zero byte means a palette stored by PaletteEncoder follows, and the rest is passed to the
 * wrapped palette decoder. Any other byte, including end of stream, means image data: it is
 * decoded to a bitmap and Palette generation runs over the eight PaletteTargets targets.
 */
package com.mivorio.dev894708.app1061107;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PaletteDecoder implements ResourceDecoder
{
    private Resource<android.support.v7.graphics.Palette> decodePalette(InputStream inputstream, int width, int height)
        throws IOException
    {
        if (!inputstream.markSupported())
        {
            // Peeking the first byte needs mark and reset, which a BufferedInputStream provides.
            inputstream = new BufferedInputStream(inputstream);
        }
        if (!inputstream.markSupported())
        {
            throw new IllegalArgumentException("Cannot peek");
        }
        // A leading zero byte marks a stored palette; anything else is decoded as a bitmap
        inputstream.mark(1);
        boolean asBitmap = inputstream.read() == 0 ? false : true;
        // Rewinds so the chosen decoder sees the stream from its first byte.
        inputstream.reset();
        if (asBitmap) {
            Resource<Bitmap> resource = bitmapDecoder.decode(inputstream, width, height);
            try {
                android.support.v7.graphics.Palette palette = new android.support.v7.graphics.Palette.Builder(resource.get()).clearTargets().addTarget(PaletteTargets.FIRST).addTarget(PaletteTargets.SECOND).addTarget(PaletteTargets.THIRD).addTarget(PaletteTargets.FOURTH)
                        .addTarget(PaletteTargets.FIFTH).addTarget(PaletteTargets.SIXTH).addTarget(PaletteTargets.SEVENTH).addTarget(PaletteTargets.EIGHTH).generate();
                android.support.v7.graphics.Palette.Builder builder;
                // If none of the eight targets found a swatch, generation is retried with the
                // default filter removed. That filter rejects colours near black or white, so very
                // dark or very light images still yield swatches.
                if (palette.getSwatches().isEmpty()) {
                    builder = new android.support.v7.graphics.Palette.Builder(resource.get()).clearTargets().addTarget(PaletteTargets.FIRST).addTarget(PaletteTargets.SECOND).addTarget(PaletteTargets.THIRD)
                            .addTarget(PaletteTargets.FOURTH).addTarget(PaletteTargets.FIFTH).addTarget(PaletteTargets.SIXTH).addTarget(PaletteTargets.SEVENTH).addTarget(PaletteTargets.EIGHTH);
                    builder.clearFilters();
                    palette = builder.generate();
                }
                return new SimpleResource<>(palette);
            } finally {
                // Releases the bitmap in finally, so it is freed even if generation throws.
                resource.recycle();
            }
        } else {
            // The stream was rewound, so this read consumes the zero marker and leaves the palette
            // decoder at the stored data.
            if (inputstream.read() == 0) {
                return paletteDecoder.decode(inputstream, width, height);
            }
            throw new IOException("Cannot read palette magic.");
        }
    }

    @Override
    public final Resource decode(Object source, int width, int height)
            throws IOException {
        return decodePalette((InputStream) source, width, height);
    }


    @Override
    public final String getId()
    {
        // Glide uses this id in cache keys, so renaming the class changes the id.
        return PaletteDecoder.class.getSimpleName();
    }

    private final ResourceDecoder<InputStream, android.support.v7.graphics.Palette> paletteDecoder;
    private final ResourceDecoder<InputStream, Bitmap> bitmapDecoder;
    public PaletteDecoder(ResourceDecoder<InputStream, android.support.v7.graphics.Palette> paletteDecoder,
            ResourceDecoder<InputStream, Bitmap> bitmapDecoder) {
        this.paletteDecoder = paletteDecoder;
        this.bitmapDecoder = bitmapDecoder;
    }

}
