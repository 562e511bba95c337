/*
 * Draws a row of bars sized in dp, converting between pixels and dp with the display density.
 * onMeasure stores the space it is given, and calculateX derives from it the left edge that
 * centres the row. onDraw draws all bars but the last in one colour, while setCount and setColors
 * change that state and request a redraw.
 */
package com.galrirex.ibigdan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws a centered row of itemsCount small bars, the last one in lastItemColor. A count of 0 or 1
 * draws nothing.
 */
public class CommentsLevelView extends View {
	private int itemsCount = 0;
	private int itemColor = Color.BLACK;
	private int lastItemColor = Color.WHITE;

	private int width, height;
	private Paint mPaint;

	private static final int ITEM_HEIGHT = 3;
	private static final int ITEM_WIDTH = 5;
	private static final int ITEM_SPACING = 3;

	private CommentsLevelView(Context context) {
		super(context);
	}

	public CommentsLevelView(Context context, int itemsCount, int itemColor,
			int lastItemColor) {
		super(context);
		initCommentsLevelView(itemsCount, itemColor, lastItemColor);
	}

	/**
	 * Converts dp to pixels, rounding half up: at density 2.0, 5 dp gives 10 px.
	 */
	private int dpSize(int size) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (size * scale + 0.5f);
	}

	/**
	 * Converts pixels to dp, truncating: at density 2.0, 79 px gives 39.
	 */
	private int dpFromPx(int size) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (size / scale);
	}

	/**
	 * Gives, in pixels, half the width minus half the row width; e.g. width 200 px, 3 items,
	 * density 2: row = 3*5 + 2*3 = 21 dp = 42 px, so x = 100 - 21 = 79.
	 */
	private int calculateX(int itemsCount) {

		return width / 2 - dpSize(((itemsCount) * (ITEM_WIDTH))
				+ (itemsCount - 1) * ITEM_SPACING)
				/ 2;
	}

	private void initCommentsLevelView(int itemsCount, int itemColor,
			int lastItemColor) {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		setPadding(ITEM_SPACING, ITEM_SPACING, ITEM_SPACING, ITEM_SPACING);
		this.itemsCount = itemsCount;
		this.itemColor = itemColor;
		this.lastItemColor = lastItemColor;
		// onMeasure later replaces this with the measured width.
		width = calculateX(itemsCount);
		height = 0;

	}

	public void setCount(int itemsCount) {
		this.itemsCount = itemsCount;
		// Uses the size from the most recent measure pass for the centring.
		width = getMeasuredWidth();
		invalidate();
	}

	public void setColors(int itemColor, int lastItemColor) {
		this.itemColor = itemColor;
		this.lastItemColor = lastItemColor;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes directly, whatever the measure mode.
		height = MeasureSpec.getSize(heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		this.setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (itemsCount > 1) {
			int x = calculateX(itemsCount);
			// x goes back to dp because the loop adds dp offsets and dpSize converts each edge
			// again; e.g. 79 px becomes 39 dp and is drawn at 78 px.
			x = dpFromPx(x);
			// Top edge: at density 2, dpFromPx(5) is 2, so the bars start 4 px down.
			int y = dpFromPx(ITEM_WIDTH);
			mPaint.setColor(itemColor);
			int xOffset = 0;
			for (int i = 0; i < itemsCount - 1; i++) {
				canvas.drawRect(dpSize(x + xOffset), dpSize(y),
						dpSize(x + ITEM_WIDTH + xOffset),
						dpSize(y + ITEM_HEIGHT), mPaint);
				// Each step moves one bar width plus the spacing, 8 dp.
				xOffset += ITEM_WIDTH + ITEM_SPACING;
			}
			mPaint.setColor(lastItemColor);
			canvas.drawRect(dpSize(x + xOffset), dpSize(y),
					dpSize(x + ITEM_WIDTH + xOffset),
					dpSize(y + ITEM_HEIGHT), mPaint);
		}

	}
}
