package com.mivorio.dev894708.app1061107;

import java.util.Arrays;

public final class SwatchSparseArray implements SwatchStore
{
    int size;
    android.support.v7.graphics.Palette swatches[];
    private int capacity;

    public SwatchSparseArray()
    {
        this(10);
    }

    public SwatchSparseArray(int i)
    {
        capacity = i;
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
            obj = (SwatchSparseArray)obj;
            return EqualityUtils.equal(size, ((SwatchSparseArray) (obj)).size) && Arrays.equals(swatches, ((SwatchSparseArray) (obj)).swatches);
        }
    }

    @Override
    public final android.support.v7.graphics.Palette get(int i)
    {
        if (i >= 0 && i < size && swatches != null)
        {
            return swatches[i];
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
    public final void put(int i, android.support.v7.graphics.Palette swatch)
    {
        if (i >= 0)
        {
            if (i >= capacity)
            {
                return;
            }
            if (swatches == null)
            {
                swatches = new android.support.v7.graphics.Palette[capacity];
            }
            swatches[i] = swatch;
            if (swatch != null && i >= size)
            {
                size = i + 1;
            }
        }
    }

    @Override
    public final String toString()
    {
        Object obj = (new StringBuilder()).append(getClass().getName()).append("{").toString();
        for (int i = 0; i < size; i++)
        {
            String s = ((String) (obj));
            if (i > 0)
            {
                s = ((String) (obj)) + ", ";
            }
            if (swatches[i] == null)
            {
                obj = (new StringBuilder()).append(s).append(i).append(":null").toString();
            } else
            {
                obj = (new StringBuilder()).append(s).append(i).append(":").append(swatches[i].toString()).toString();
            }
        }

        return ((String) (obj)) + "}";
    }
}
