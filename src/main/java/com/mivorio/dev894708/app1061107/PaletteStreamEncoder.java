package com.mivorio.dev894708.app1061107;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class PaletteStreamEncoder implements com.bumptech.glide.load.f
{

    private static boolean serialize(com.bumptech.glide.load.b.l<android.support.v7.d.b> resource, OutputStream outputstream)
    {
        SerializablePalette stored = new SerializablePalette(resource.a());
        try
        {
            ObjectOutputStream objectStream = new ObjectOutputStream(outputstream);
            objectStream.writeObject(stored);
            objectStream.flush();
        }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }

    @Override
    public final String a()
    {
        return PaletteStreamEncoder.class.getSimpleName();
    }

    @Override
    public final boolean a(Object data, OutputStream outputstream)
    {
        return serialize((com.bumptech.glide.load.b.l)data, outputstream);
    }

}
