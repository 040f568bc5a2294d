/*
 * Makes a Palette storable with Java serialization. The palette field is transient, and the custom
 * writeObject and readObject record the swatch colours and populations plus one string key per
 * target. Reading rebuilds the palette by generating it again from those swatches with the same
 * targets. Targets map to keys through a static table filled once with the six standard targets
 * and the eight PaletteTargets targets, so only targets in that table survive a round trip.
 */
package com.mivorio.dev894708.app1061107;

import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SerializablePalette
    implements Serializable
{

    public SerializablePalette(Palette palette)
    {
        this.palette = palette;
    }

    /**
     * Joins the exclusive flag and the nine weight, lightness and saturation values with
     * underscores, taken from each target's values when the class loads.
     */
    private static String keyOf(Target target)
    {
        return (new StringBuilder()).append(target.isExclusive()).append("_").append(target.getPopulationWeight()).append("_").append(target.getLightnessWeight()).append("_").append(target.getMinimumLightness()).append("_").append(target.getTargetLightness()).append("_").append(target.getMaximumLightness()).append("_").append(target.getSaturationWeight()).append("_").append(target.getMinimumSaturation()).append("_").append(target.getTargetSaturation()).append("_").append(target.getMaximumSaturation()).toString();
    }

    /**
     * Relies on every registered target having a distinct key; a duplicate key would keep only the
     * target put later.
     */
    private static final Map<String, Target> keyMap = new HashMap<>();
    /**
     * Skipped by default serialization and written by hand in writeObject.
     */
    transient Palette palette;

    // A Palette is not Serializable: its swatches and the keys of its targets are written instead,
    // and the palette is generated again from them on reading.
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Write order must match readObject exactly: the count, then count pairs of rgb and
        // population, then the list of keys.
        out.writeInt(palette.getSwatches().size());
        for (Palette.Swatch swatch : palette.getSwatches())
        {
            out.writeInt(swatch.getRgb());
            out.writeInt(swatch.getPopulation());
        }
        // Keys are looked up by identity: generate() normalises a target's weights in place.
        List<String> keys = new ArrayList<>();
        for (Target target : palette.getTargets())
        {
            for (Map.Entry<String, Target> entry : keyMap.entrySet())
            {
                // A target that is not in the table adds no key and is lost on reading.
                if (entry.getValue() == target)
                {
                    keys.add(entry.getKey());
                }
            }
        }
        out.writeObject(keys);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        List<Palette.Swatch> swatches = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--)
        {
            // Java evaluates arguments left to right, so rgb is read before population, matching
            // the write order.
            swatches.add(new Palette.Swatch(in.readInt(), in.readInt()));
        }
        Palette.Builder builder = new Palette.Builder(swatches).clearTargets();
        for (String key : (List<String>) in.readObject())
        {
            builder.addTarget(keyMap.get(key));
        }
        // Generating from swatches needs no bitmap; each target picks its swatch again from the
        // stored colours.
        palette = builder.generate();
    }

    static 
    {
        keyMap.put(keyOf(Target.VIBRANT), Target.VIBRANT);
        keyMap.put(keyOf(Target.LIGHT_VIBRANT), Target.LIGHT_VIBRANT);
        keyMap.put(keyOf(Target.DARK_VIBRANT), Target.DARK_VIBRANT);
        keyMap.put(keyOf(Target.MUTED), Target.MUTED);
        keyMap.put(keyOf(Target.DARK_MUTED), Target.DARK_MUTED);
        keyMap.put(keyOf(Target.LIGHT_MUTED), Target.LIGHT_MUTED);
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
