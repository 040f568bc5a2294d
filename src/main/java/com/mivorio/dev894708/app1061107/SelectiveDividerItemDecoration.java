/*
 * Spaces and divides the items of a linear RecyclerView, drawing the theme's list divider only
 * before items counted as selectable. getItemOffsets reserves room for the divider plus padding
 * before each selectable item past position 0. It also adds spacing before the first content item
 * and after the last. onDraw repeats the same position-and-selectable test over the attached
 * children and paints the divider into that reserved room, so the two tests must stay identical.
 */
package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Gap in pixels before each selectable item, taken from the material_padding dimension.
     */
    private int padding;
    /**
     * Gap in pixels before the first content item and after the last one; it starts equal to
     * padding.
     */
    private int spacing;
    private Drawable divider;
    private int orientation;
    /**
     * When true, position 0 is a header and the first content item is position 1.
     */
    private boolean hasHeader;
    /**
     * Used for view holders that do not implement Selectable; false unless assigned.
     */
    private boolean defaultSelectable;

    public interface Selectable {
        boolean isSelectable();
    }

    /**
     * Reads the divider from android.R.attr.listDivider and rejects any orientation other than
     * LinearLayoutManager's two constants.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    /**
     * A holder implementing Selectable answers for itself; any other holder gets
     * defaultSelectable.
     */
    private boolean isChildSelectable(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof Selectable) {
            return ((Selectable) viewHolder).isSelectable();
        } else {
            return defaultSelectable;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildLayoutPosition(view);

        int offsetBefore = 0;
        int offsetAfter = 0;
        // Because of the else, an item that is both first and last, such as position 1 of a
        // two-item adapter with a header, gets only the leading spacing.
        if (position == (hasHeader ? 1 : 0)) {
            offsetBefore = spacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            offsetAfter = spacing;
        }

        // Example, vertical, with padding and spacing 16 and divider height 2: selectable position
        // 1 with a header gets top 2 + 16 + 16 = 34, and a selectable last item gets top 2 + 16 =
        // 18 and bottom 16.
        if (position > 0 && isChildSelectable(view, parent)) {
            offsetBefore += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + offsetBefore, 0, offsetAfter);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + offsetBefore, 0, offsetAfter, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, offsetBefore, 0, offsetAfter);
            } else {
                outRect.set(offsetBefore, 0, offsetAfter, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left;
        int right;
        int top;
        int bottom;
        RecyclerView.LayoutParams params;
        int translation;
        int dividerSize;

        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            dividerSize = divider.getIntrinsicHeight();

            // As in getItemOffsets, position 0 never gets a divider drawn above it.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && isChildSelectable(child, parent)) {
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Rounds the translation to whole pixels, so 2.6 becomes 3, and the divider
                    // follows a child that an animation is moving.
                    translation = (int) (child.getTranslationY() + 0.5f);
                    // Subtracting the margin and the divider's height places the divider in the
                    // gap reserved by getItemOffsets, just before the child.
                    top = child.getTop() - params.topMargin - dividerSize + translation;
                    bottom = top + dividerSize;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else {
            // Mirrors the vertical branch: the divider spans the padded height and sits just left
            // of each selectable child.
            dividerSize = divider.getIntrinsicWidth();

            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && isChildSelectable(child, parent)) {
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    translation = (int) (child.getTranslationX() + 0.5f);
                    left = child.getLeft() - params.leftMargin - dividerSize + translation;
                    right = left + dividerSize;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

}
