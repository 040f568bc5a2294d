/*
 * Object pool for SwatchSparseArray. New instances have capacity ten, and clearing nulls the
 * stored entries from the top down until size is zero.
 */
package com.mivorio.dev894708.app1061107;

import android.support.v7.widget.RecyclerView;

public final class SwatchArrayPool extends ObjectPool
{
    public RecyclerView.AdapterDataObserver observer;
    private int capacity = 10;

    @Override
    protected final void clear(Object obj)
    {
        SwatchSparseArray array = (SwatchSparseArray) obj;
        if (array.swatches != null)
        {
            while (array.size > 0)
            {
                // Drops the references so a pooled array holds no palettes, and leaves size at
                // zero.
                array.swatches[--array.size] = null;
            }
        }
    }

    @Override
    protected final Object[] newArray(int size)
    {
        return new SwatchSparseArray[size];
    }

    @Override
    protected final Object newInstance()
    {
        return new SwatchSparseArray(capacity);
    }
}
