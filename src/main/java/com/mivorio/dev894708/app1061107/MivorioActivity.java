package com.mivorio.dev894708.app1061107;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.model.stream.StreamResourceLoader;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Base of the app's screens: the content hook, the toolbar coloured from the palette of the toolbar
 * image, Up to the launcher, the common About and Settings items and the delayed ad load.
 */
public abstract class MivorioActivity
	extends AppCompatActivity {

	/**
	 * Tells whether Up can reach the parent screen. The parent is the launcher, which lists the
	 * screens named in getParentClassNamesArray(), so a screen it lists can go Up to it. The style
	 * name picks no other parent: the app has one launcher.
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String styleName) {
			return activity instanceof MivorioActivity
				&& Arrays.asList(((MivorioActivity)activity).getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
		}
	}

	// Views
	protected Toolbar       toolbar;

	// The first of the decoder's targets, in its order, that found a swatch colours the toolbar.
	private final PaletteCallback paletteCallback = new PaletteCallback() {
		@Override
		public void onPaletteReady(Palette palette) {
			for (Target target : palette.getTargets()) {
				Palette.Swatch swatch = palette.getSwatchForTarget(target);
				if (swatch != null) {
					toolbar.setBackgroundColor(swatch.getRgb());
					toolbar.setTitleTextColor(swatch.getBodyTextColor());
					onToolbarSwatchReady(swatch.getRgb(), swatch.getBodyTextColor());
					return;
				}
			}
		}

		@Override
		public void onPaletteReady(Palette palette, View view, int i) {
		}
	};

	/* ****************************************************************************************** */
	/* Hooks                                                                                      */
	/* ****************************************************************************************** */

	/** Sets the screen's layout; onCreate calls it first. */
	protected abstract void setContentView();

	/** The layout holds a toolbar with the id toolbar. */
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** Simple class names of the screens the parent lists. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/** A swatch of the toolbar image and its text colour, after the toolbar took them. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Runs once the content is on screen; the screens put their ads in then. */
	public void onDelayedAdLoad() {
	}

	/* Answered by the screens; nothing in this build reads them. */
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	protected void setToolbarTitle(int titleResId) {
		getSupportActionBar().setTitle(titleResId);
	}

	/* ****************************************************************************************** */
	/* Activity                                                                                   */
	/* ****************************************************************************************** */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled()) {
			toolbar = (Toolbar)findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Only now, after the subclass's onCreate: a palette from Glide's memory cache arrives at
		// once, and the screens' onToolbarSwatchReady looks up views their onCreate inflates.
		if (toolbar != null) {
			PaletteDecoder decoder = new PaletteDecoder(new PaletteStreamDecoder(), new StreamBitmapDecoder(this));
			Glide.with(this).using(new StreamResourceLoader(this), InputStream.class).load(R.drawable.toolbar_image)
				.as(Palette.class)
				.decoder(decoder)
				.cacheDecoder(new FileToStreamDecoder<Palette>(decoder))
				.encoder(new PaletteEncoder(new PaletteStreamEncoder()))
				.sourceEncoder(new StreamEncoder())
				.into(new PaletteTarget(paletteCallback));
		}
		getWindow().getDecorView().post(this::onDelayedAdLoad);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	/** The screens add their own items first, then call this to add the common ones. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		if (addCommonItems) {
			inflater.inflate(R.menu.mivorio_common_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				startActivity(new Intent(this, MivorioLauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				return true;
			case R.id.about:
				startActivity(new Intent(this, MivorioAboutActivity.class));
				return true;
			case R.id.settings:
				startActivity(new Intent(this, MivorioSettingsActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
