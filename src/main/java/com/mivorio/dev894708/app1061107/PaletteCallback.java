/*
 * Callback for a finished palette: one form takes the palette alone, the other adds a view and an
 * int.
 */
package com.mivorio.dev894708.app1061107;

import android.support.v7.graphics.Palette;
import android.view.View;

public interface PaletteCallback
{
    void onPaletteReady(Palette palette);
    void onPaletteReady(Palette palette, View view, int i);
}
