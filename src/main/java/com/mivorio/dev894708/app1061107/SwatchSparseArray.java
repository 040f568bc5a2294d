/*
 * Fixed-capacity store from index to Palette whose backing array is allocated on the first
 * accepted put. size is one past the highest index ever given a non-null value, and get returns
 * null for anything outside 0 to size-1. Negative indices and writes at or beyond capacity are
 * dropped without an error.
 */
package com.mivorio.dev894708.app1061107;

import java.util.Arrays;

public final class SwatchSparseArray implements SwatchStore
{
    /**
     * Package-visible so SwatchArrayPool can reset it while clearing.
     */
    int size;
    android.support.v7.graphics.Palette swatches[];
    private int capacity;

    public SwatchSparseArray()
    {
        this(10);
    }

    public SwatchSparseArray(int capacity)
    {
        this.capacity = capacity;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!getClass().equals(obj.getClass()))
        {
            return false;
        } else
        {
            SwatchSparseArray other = (SwatchSparseArray)obj;
            // Compares whole backing arrays, including slots past size, and hashCode uses the same
            // two fields, so the two stay consistent.
            return EqualityUtils.equal(size, other.size) && Arrays.equals(swatches, other.swatches);
        }
    }

    @Override
    public final android.support.v7.graphics.Palette get(int index)
    {
        if (index >= 0 && index < size && swatches != null)
        {
            return swatches[index];
        } else
        {
            return null;
        }
    }

    @Override
    public final int hashCode()
    {
        return HashUtils.hash(HashUtils.hash(23, size), swatches);
    }

    @Override
    public final void put(int index, android.support.v7.graphics.Palette swatch)
    {
        // Example with capacity 10: put(3, p) on an empty store allocates ten slots and sets size
        // to 4, leaving slots 0 to 2 null; a later put(3, null) keeps size at 4, and put(12, p) is
        // ignored.
        if (index >= 0)
        {
            if (index >= capacity)
            {
                return;
            }
            if (swatches == null)
            {
                swatches = new android.support.v7.graphics.Palette[capacity];
            }
            swatches[index] = swatch;
            if (swatch != null && index >= size)
            {
                size = index + 1;
            }
        }
    }

    @Override
    public final String toString()
    {
        String text = (new StringBuilder()).append(getClass().getName()).append("{").toString();
        // size grows only after the array is allocated, so the array is non-null whenever this
        // loop runs; output looks like the class name then {0:null, 1:...}.
        for (int i = 0; i < size; i++)
        {
            String prefix = text;
            if (i > 0)
            {
                prefix = text + ", ";
            }
            if (swatches[i] == null)
            {
                text = (new StringBuilder()).append(prefix).append(i).append(":null").toString();
            } else
            {
                text = (new StringBuilder()).append(prefix).append(i).append(":").append(swatches[i].toString()).toString();
            }
        }

        return text + "}";
    }
}
