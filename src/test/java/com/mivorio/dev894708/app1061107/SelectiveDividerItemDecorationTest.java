/*
 * Checks that SelectiveDividerItemDecoration, attached to a vertical RecyclerView of three opaque,
 * selectable rows, draws its dividers where the rows' gaps are. The test measures and lays out the
 * list and then calls onDraw directly with a Canvas that records each drawRect. It then compares
 * the recorded rectangles with the laid-out rows.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {

	/**
	 * Every holder answers true, so selectability never excludes a row here.
	 */
	static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
		Row(View view) {
			super(view);
		}

		@Override
		public boolean isSelectable() {
			return true;
		}
	}

	/** Rows are opaque, so the divider of each selectable row past the header is drawn in the gap just above it. */
	@Test
	public void dividerIsDrawnInTheGapAboveItsRow() {
		final Context context = RuntimeEnvironment.getApplication();
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setAdapter(new RecyclerView.Adapter<Row>() {
			@Override
			public Row onCreateViewHolder(ViewGroup parent, int viewType) {
				View row = new View(context);
				row.setBackgroundColor(0xFFFFFFFF);
				// Each row is 40 px high, so all three fit in the 480 px list and children 1 and 2
				// exist.
				row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
				return new Row(row);
			}

			@Override
			public void onBindViewHolder(Row holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		// A shape of known height stands as the divider drawable, so its bounds come to drawRect.
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context,
			Robolectric.buildAttributeSet().addAttribute(android.R.attr.listDivider, "@drawable/mivorio_banner").build(), LinearLayoutManager.VERTICAL);
		list.addItemDecoration(decoration);
		// Measuring and laying out must come before onDraw; without it the list has no children.
		list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 480);

		final List<RectF> drawn = new ArrayList<>();
		decoration.onDraw(new Canvas() {
			@Override
			public void drawRect(RectF rect, Paint paint) {
				// The rect is copied, so later changes to the passed object cannot alter the
				// recording.
				drawn.add(new RectF(rect));
			}
		}, list, null);
		// Three rows, with the first having no divider, leaves two rectangles.
		assertEquals(2, drawn.size());
		for (int i = 1; i < 3; i++) {
			// Each divider's bottom, cast to int, must equal the top of its row.
			assertEquals(list.getChildAt(i).getTop(), (int) drawn.get(i - 1).bottom);
		}
	}
}
