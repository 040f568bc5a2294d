/*
 * Glide decoder that reads a palette back from Java serialization. The stream must hold a
 * SerializablePalette object, whose readObject rebuilds the palette; width and height are ignored.
 * Any failure, including a wrong class, is rethrown as an IOException.
 */
package com.mivorio.dev894708.app1061107;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class PaletteStreamDecoder implements com.bumptech.glide.load.ResourceDecoder
{
    private static Resource<android.support.v7.graphics.Palette> deserialize(InputStream inputstream) throws IOException {
        try
        {
            SerializablePalette stored = (SerializablePalette)(new ObjectInputStream(inputstream)).readObject();
            return new SimpleResource<>(stored.palette);
        }
        catch (Exception e)
        {
            throw new IOException("Cannot read palette", e);
        }
    }

    @Override
    public final Resource decode(Object source, int width, int height) throws IOException {
        return deserialize((InputStream) source);
    }

    @Override
    public final String getId()
    {
        return PaletteStreamDecoder.class.getSimpleName();
    }

}
