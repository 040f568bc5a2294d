/*
 * Glide encoder that writes a palette with Java serialization by wrapping it in
 * SerializablePalette, the counterpart of PaletteStreamDecoder.
 */
package com.mivorio.dev894708.app1061107;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class PaletteStreamEncoder implements com.bumptech.glide.load.ResourceEncoder
{

    private static boolean serialize(com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> resource, OutputStream outputstream)
    {
        SerializablePalette stored = new SerializablePalette(resource.get());
        try
        {
            ObjectOutputStream objectStream = new ObjectOutputStream(outputstream);
            objectStream.writeObject(stored);
            // The object stream is not closed, since that would close the caller's stream, so its
            // buffer has to be flushed here.
            objectStream.flush();
        }
        catch (IOException e)
        {
            // A failed write is reported as false instead of thrown.
            return false;
        }
        return true;
    }

    @Override
    public final String getId()
    {
        return PaletteStreamEncoder.class.getSimpleName();
    }

    @Override
    public final boolean encode(Object data, OutputStream outputstream)
    {
        return serialize((com.bumptech.glide.load.engine.Resource)data, outputstream);
    }

}
