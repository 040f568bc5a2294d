/*
 * Spaces RecyclerView items evenly. Each item gets half the spacing on every side, and the list
 * itself is padded by that same half.
 */
package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class PaddingItemDecoration extends RecyclerView.ItemDecoration
{
    private int padding;

    public PaddingItemDecoration(Context context, float spacing)
    {
        // For a spacing of 8 dp each side gets 4 dp, so two neighbours sum to 8 dp, and the list
        // padding plus an item offset also gives 8 dp at the edges.
        this.padding = DisplayUtils.dpToPx(context, spacing / 2.0F);
    }

    @Override
    public final void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // Pad the list itself so its outer edges get the same spacing as the gaps between items
        if (parent.getPaddingLeft() != padding)
        {
            parent.setPadding(padding, padding, padding, padding);
            // Lets items scroll through the padded area instead of being cut off at it.
            parent.setClipToPadding(false);
        }
        rect.top = padding;
        rect.bottom = padding;
        rect.left = padding;
        rect.right = padding;
    }
}
