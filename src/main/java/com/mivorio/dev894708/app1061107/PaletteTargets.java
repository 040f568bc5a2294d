package com.mivorio.dev894708.app1061107;

import android.support.v7.graphics.Target;

/**
 * The eight palette targets that PaletteDecoder scores a toolbar image against, from the most
 * vivid light colour to the most muted dark one. Each has its own settings, so each has its own
 * key in SerializablePalette.
 */
final class PaletteTargets {
	static final Target FIRST = target(0.74f, 0.65f, 1.0f);
	static final Target SECOND = target(0.5f, 0.65f, 1.0f);
	static final Target THIRD = target(0.26f, 0.65f, 1.0f);
	static final Target FOURTH = target(0.74f, 0.3f, 0.6f);
	static final Target FIFTH = target(0.5f, 0.3f, 0.6f);
	static final Target SIXTH = target(0.26f, 0.3f, 0.6f);
	static final Target SEVENTH = target(0.5f, 0.05f, 0.35f);
	static final Target EIGHTH = target(0.2f, 0.05f, 0.35f);

	private static Target target(float lightness, float minimumSaturation, float targetSaturation) {
		return new Target.Builder()
				.setMinimumLightness(Math.max(0f, lightness - 0.2f))
				.setTargetLightness(lightness)
				.setMaximumLightness(Math.min(1f, lightness + 0.2f))
				.setMinimumSaturation(minimumSaturation)
				.setTargetSaturation(targetSaturation)
				.setExclusive(false)
				.build();
	}
}
