/*
 * Keeps both thumbs as fractions of the absolute range: normalize and valueOf convert between T
 * and fractions, and toScreen and toNormalized convert between fractions and pixels. A touch down
 * grabs the thumb within reach. Each move drags it without letting it pass the other and reports
 * both values as T, and up or cancel lets it go. The 12dp thumb radius also sets the bar's insets,
 * its line width and its default height.
 */
package com.velvoria.sapiens;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range within [absoluteMinValue, absoluteMaxValue]. Dragging
 * a thumb tells the listener; the setters move the thumbs without telling it.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private static final int NO_THUMB = 0, MIN_THUMB = 1, MAX_THUMB = 2;

	private final T absoluteMinValue;
	/**
	 * Both ends are kept as doubles so that any Number type can be scaled; absoluteMinValue is
	 * also kept to choose the type that valueOf returns.
	 */
	private final double absoluteMin, absoluteMax;
	// selected values as fractions of the absolute range
	private double normalizedMinValue = 0d, normalizedMaxValue = 1d;
	private int pressedThumb = NO_THUMB;
	private final float thumbRadius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		absoluteMin = absoluteMinValue.doubleValue();
		absoluteMax = absoluteMaxValue.doubleValue();
		thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public void setSelectedMinValue(T value) {
		normalizedMinValue = normalize(value);
		// Pushing the max thumb up keeps min at or below max; for example, with max at 0.3, a new
		// min of 0.5 moves both thumbs to 0.5.
		normalizedMaxValue = Math.max(normalizedMaxValue, normalizedMinValue);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMaxValue = normalize(value);
		normalizedMinValue = Math.min(normalizedMinValue, normalizedMaxValue);
		invalidate();
	}

	private double normalize(T value) {
		// an empty range (no rows, or one date) keeps the thumbs at the start
		if (absoluteMax == absoluteMin) {
			return 0d;
		}
		// Example: on a range of 0..200 the value 50 gives 0.25; values outside the range clamp to
		// 0 or 1.
		return clamp((value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin));
	}

	@SuppressWarnings("unchecked")
	private T valueOf(double normalized) {
		// Reverses normalize, so 0.25 on 0..200 gives 50; an Integer range is rounded to the
		// nearest whole number, and any other type comes back as a Double.
		double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
		if (absoluteMinValue instanceof Integer) {
			return (T) Integer.valueOf((int) Math.round(v));
		}
		return (T) Double.valueOf(v);
	}

	private static double clamp(double v) {
		return Math.max(0d, Math.min(1d, v));
	}

	private float toScreen(double normalized) {
		// Insets both ends by the radius so a thumb at 0 or 1 is drawn whole; with width 248 and
		// radius 24, 0.25 maps to 24 + 0.25 * 200 = 74.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double toNormalized(float x) {
		float bar = getWidth() - 2 * thumbRadius;
		// A view no wider than two thumbs has no bar, so every touch maps to 0 rather than
		// dividing by zero or by a negative width.
		return bar <= 0 ? 0d : clamp((x - thumbRadius) / bar);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit the bar takes 200 px; the height asks for three thumb radii, within
		// the parent's limits.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? 200 : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, resolveSize((int) (3 * thumbRadius), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		float minX = toScreen(normalizedMinValue), maxX = toScreen(normalizedMaxValue);
		paint.setStrokeWidth(thumbRadius / 3);
		paint.setColor(Color.rgb(158, 158, 158));
		canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
		paint.setColor(Color.rgb(30, 136, 229));
		canvas.drawLine(minX, y, maxX, y, paint);
		paint.setColor(pressedThumb == MIN_THUMB ? Color.rgb(255, 152, 0) : Color.rgb(21, 101, 192));
		canvas.drawCircle(minX, y, thumbRadius, paint);
		paint.setColor(pressedThumb == MAX_THUMB ? Color.rgb(255, 152, 0) : Color.rgb(13, 71, 161));
		canvas.drawCircle(maxX, y, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				pressedThumb = thumbAt(event.getX());
				if (pressedThumb == NO_THUMB) {
					// A down away from both thumbs goes to View's default handling, so no drag
					// starts and later moves are ignored.
					return super.onTouchEvent(event);
				}
				// Stops a scrolling parent from taking over the gesture while a thumb is dragged.
				getParent().requestDisallowInterceptTouchEvent(true);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				if (pressedThumb != NO_THUMB) {
					trackTouch(event.getX());
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pressedThumb = NO_THUMB;
				invalidate();
				break;
		}
		// Returning true after a thumb was hit keeps the move and up events coming to this view.
		return true;
	}

	// the thumb within reach of x, the nearer one when both are
	private int thumbAt(float x) {
		float dMin = Math.abs(x - toScreen(normalizedMinValue));
		float dMax = Math.abs(x - toScreen(normalizedMaxValue));
		if (Math.min(dMin, dMax) > 2 * thumbRadius) {
			return NO_THUMB;
		}
		if (dMin == dMax) {
			// Equal distances mostly mean the thumbs overlap: a touch left of them grabs min and
			// any other grabs max, so either one can be pulled out.
			return x < toScreen(normalizedMinValue) ? MIN_THUMB : MAX_THUMB;
		}
		return dMin < dMax ? MIN_THUMB : MAX_THUMB;
	}

	private void trackTouch(float x) {
		double value = toNormalized(x);
		// a thumb never passes the other one
		if (pressedThumb == MIN_THUMB) {
			normalizedMinValue = Math.min(value, normalizedMaxValue);
		} else {
			normalizedMaxValue = Math.max(value, normalizedMinValue);
		}
		invalidate();
		// Only dragging reaches the listener, once per move of a pressed thumb, even when the
		// value did not change.
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, valueOf(normalizedMinValue), valueOf(normalizedMaxValue));
		}
	}
}
