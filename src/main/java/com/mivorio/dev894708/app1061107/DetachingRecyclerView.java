/*
 * Makes a RecyclerView let go of its adapter whenever it leaves the window; the three constructors
 * only pass their arguments on to RecyclerView.
 */
package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the superclass detach; true also removes and recycles the views currently
		// shown.
		swapAdapter(null, true);
	}

}
