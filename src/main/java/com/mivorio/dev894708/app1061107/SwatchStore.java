/*
 * Indexed get and put contract for palettes, implemented by SwatchSparseArray.
 */
package com.mivorio.dev894708.app1061107;

public interface SwatchStore
{
    android.support.v7.graphics.Palette get(int index);

    void put(int index, android.support.v7.graphics.Palette swatch);
}
