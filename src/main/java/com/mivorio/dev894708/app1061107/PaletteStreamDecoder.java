package com.mivorio.dev894708.app1061107;

import com.bumptech.glide.load.resource.c_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class PaletteStreamDecoder implements com.bumptech.glide.load.e
{
    private static com.bumptech.glide.load.b.l<android.support.v7.d.b> deserialize(InputStream inputstream) throws IOException {
        try
        {
            SerializablePalette stored = (SerializablePalette)(new ObjectInputStream(inputstream)).readObject();
            return new c_2<>(stored.palette);
        }
        catch (Exception e)
        {
            throw new IOException("Cannot read palette", e);
        }
    }

    @Override
    public final com.bumptech.glide.load.b.l a(Object o, int i, int j) throws IOException {
        return deserialize((InputStream) o);
    }

    @Override
    public final String a()
    {
        return PaletteStreamDecoder.class.getSimpleName();
    }

}
