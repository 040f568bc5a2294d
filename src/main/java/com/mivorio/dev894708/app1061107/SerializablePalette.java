package com.mivorio.dev894708.app1061107;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

final class SerializablePalette
    implements Serializable
{

    public SerializablePalette(android.support.v7.d.b palette)
    {
        this.palette = palette;
    }

    private static String keyOf(android.support.v7.d.c target)
    {
        return (new StringBuilder()).append(target.j).append("_").append(target.i[2]).append("_").append(target.i[1]).append("_").append(target.h[0]).append("_").append(target.h[1]).append("_").append(target.h[2]).append("_").append(target.i[0]).append("_").append(target.g[0]).append("_").append(target.g[1]).append("_").append(target.g[2]).toString();
    }

    private static final Map<String, android.support.v7.d.c> keyMap = new HashMap<>();
    android.support.v7.d.b palette;

    static 
    {
        keyMap.put(keyOf(android.support.v7.d.c.b), android.support.v7.d.c.b);
        keyMap.put(keyOf(android.support.v7.d.c.a), android.support.v7.d.c.a);
        keyMap.put(keyOf(android.support.v7.d.c.c), android.support.v7.d.c.c);
        keyMap.put(keyOf(android.support.v7.d.c.e), android.support.v7.d.c.e);
        keyMap.put(keyOf(android.support.v7.d.c.f), android.support.v7.d.c.f);
        keyMap.put(keyOf(android.support.v7.d.c.d), android.support.v7.d.c.d);
        keyMap.put(keyOf(PaletteTargets.FIRST), PaletteTargets.FIRST);
        keyMap.put(keyOf(PaletteTargets.SECOND), PaletteTargets.SECOND);
        keyMap.put(keyOf(PaletteTargets.THIRD), PaletteTargets.THIRD);
        keyMap.put(keyOf(PaletteTargets.FOURTH), PaletteTargets.FOURTH);
        keyMap.put(keyOf(PaletteTargets.FIFTH), PaletteTargets.FIFTH);
        keyMap.put(keyOf(PaletteTargets.SIXTH), PaletteTargets.SIXTH);
        keyMap.put(keyOf(PaletteTargets.SEVENTH), PaletteTargets.SEVENTH);
        keyMap.put(keyOf(PaletteTargets.EIGHTH), PaletteTargets.EIGHTH);
    }
}
