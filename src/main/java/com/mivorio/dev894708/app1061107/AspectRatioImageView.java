package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from the drawable's intrinsic aspect ratio. It can optionally be
 * capped by a scaled size of one ancestor.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * The height is computed from the width and the image's intrinsic aspect ratio.
	 */
	private final boolean widthDriven;

	/**
	 * The width is computed from the height and the image's intrinsic aspect ratio.
	 */
	private final boolean heightDriven;

	/**
	 * The dimensions of this view are limited by those of the specified parent view
	 */
	private final int  targetViewId;

	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Read attributes.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		// aspectMode is a bit flag: bit 0x1 drives from width, bit 0x2 from height. A value of 3
		// sets both, and the image is then fitted inside the available box.
		widthDriven = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x1) == 0x1);
		heightDriven = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x2) == 0x2);
		// -1 means no ancestor limit.
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_limitView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wm = MeasureSpec.getMode(widthMeasureSpec);
		final int hm = MeasureSpec.getMode(heightMeasureSpec);

		// Space available inside the padding
		int xPad = getPaddingLeft()+getPaddingRight();
		int yPad = getPaddingTop()+getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec)-xPad;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec)-yPad;

		// If required, using another view to compute max dimensions
		if ((targetViewId != -1) && ((widthRatio != 1.0f) || (heightRatio != 1.0f))) {
			ViewParent vp = getParent();
			while (vp != null) {
				View pv = (View)vp;
				if (pv.getId() == targetViewId) {
					ViewGroup.LayoutParams layoutParams = pv.getLayoutParams();
					if (layoutParams != null) {
						// A fixed layout size wins. For match_parent or wrap_content the
						// ancestor's last measured size is used, and that may be 0 before its
						// first measure pass.
						int w = layoutParams.width > 0?layoutParams.width:pv.getMeasuredWidth();
						int h = layoutParams.height > 0?layoutParams.height:pv.getMeasuredHeight();

						double mw = w*widthRatio-xPad;
						double mh = h*heightRatio-yPad;
						// Only a positive limit smaller than the spec replaces it. Example:
						// ancestor width 1000, widthRatio 0.5 and padding 20 give mw 480, so a 720
						// spec becomes 480.
						if ((mw > 0) && (maxWidth > mw)) {
							maxWidth = mw;
						}
						if ((mh > 0) && (maxHeight > mh)) {
							maxHeight = mh;
						}
					}
					// The search stops at the first ancestor with the id, even if it has no layout
					// params.
					break;
				}
				vp = pv.getParent();
			}
		}

		// Check to see if there is an image and we need to do something with it
		Drawable image = getDrawable();
		if (image != null) {
			if (widthDriven && heightDriven) {
				final double iw = image.getIntrinsicWidth();
				final double ih = image.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1 and fall back to the default
				// measure.
				if ((iw > 0) && (ih > 0)) {
					// Scale the image to the maximum size that will fit within the space available
					final double ratio = Math.min(Math.abs(maxWidth/iw), Math.abs(maxHeight/ih));
					final int w = xPad + (int)(iw * ratio + 0.5);
					final int h = yPad + (int)(ih * ratio + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthDriven) {
				final double iw = image.getIntrinsicWidth();
				if (iw > 0) {
					final int widthSpec = MeasureSpec.makeMeasureSpec((int)maxWidth + xPad, wm);
					// The width spec keeps its mode, with maxWidth as its size. Example: maxWidth 300
					// and a 200x100 image give a width of 300 and a height of 150.
					final double h = maxWidth * image.getIntrinsicHeight() / iw;
					super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + h) + yPad, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightDriven) {
				final double ih = image.getIntrinsicHeight();
				if (ih > 0) {
					final int heightSpec = MeasureSpec.makeMeasureSpec((int)maxHeight + yPad, hm);
					final double w = maxHeight * image.getIntrinsicWidth() / ih;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + w) + xPad, MeasureSpec.EXACTLY), heightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
