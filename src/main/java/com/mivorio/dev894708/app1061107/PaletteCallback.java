package com.mivorio.dev894708.app1061107;

import android.view.View;

public interface PaletteCallback
{
    void onPaletteReady(android.support.v7.d.b palette);
    void onPaletteReady(android.support.v7.d.b palette, View view, int i);
}
