package com.mivorio.dev894708.app1061107;

public interface SwatchStore
{
    android.support.v7.d.b get(int i);

    void put(int i, android.support.v7.d.b swatch);
}
