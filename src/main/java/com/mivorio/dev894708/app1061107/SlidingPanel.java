/*
 * A LinearLayout that takes an animation duration from its styled attributes and loads a fade
 * animation when it is constructed. Its animation listener hides the view with GONE whenever an
 * animation it is attached to ends. SavedState carries one integer through a Parcel after the
 * superclass's saved state.
 */
package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    static class SavedState extends BaseSavedState {
        /**
         * Lets the framework rebuild SavedState from a Parcel when state is restored.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int state;

        /**
         * Reads in the same order writeToParcel writes: superclass state first, then the int.
         */
        private SavedState(Parcel source) {
            super(source);
            state = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }
    }

    /**
     * Overwritten in the constructor from the duration attribute.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    /**
     * Hides the panel once an animation ends; start and repeat need no action.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is not set.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
}
