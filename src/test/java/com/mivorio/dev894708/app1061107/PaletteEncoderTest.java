/*
 * Round-trips a palette through the encoder and decoder pair used for Glide's disk cache. A
 * palette built from two swatches with two custom targets is written to a byte stream and read
 * back. It is then compared by swatches, by targets and by the swatch one target selects.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.resource.SimpleResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PaletteEncoderTest {

	/** What Glide's disk cache stores is read back as the same palette, with its targets. */
	@Test
	public void storedPaletteIsReadBack() throws Exception {
		// clearTargets drops the default targets, so only FIRST and THIRD are stored and must come
		// back.
		Palette palette = new Palette.Builder(Arrays.asList(new Palette.Swatch(0xFF007868, 64), new Palette.Swatch(0xFFE0E0E0, 8)))
			.clearTargets().addTarget(PaletteTargets.FIRST).addTarget(PaletteTargets.THIRD).generate();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(true, new PaletteEncoder(new PaletteStreamEncoder()).encode(new SimpleResource<>(palette), out));

		Palette read = (Palette) new PaletteDecoder(new PaletteStreamDecoder(), null).decode(new ByteArrayInputStream(out.toByteArray()), 0, 0).get();
		assertEquals(palette.getSwatches(), read.getSwatches());
		assertEquals(palette.getTargets(), read.getTargets());
		// Shows that a target's selection survives the round trip: THIRD still resolves to the
		// 0xFF007868 swatch.
		assertEquals(0xFF007868, read.getSwatchForTarget(PaletteTargets.THIRD).getRgb());
	}
}
