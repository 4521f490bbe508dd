/*
 * setNewValue fills a fixed array from index 0 and invalidates the view. onDraw gives each of the
 * MAX_VALUES slots an equal width, so a graph that is not yet full leaves its right side empty.
 */
package cz.renvilin.whatismyipaddress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The signal graph: the most recent values given to setNewValue (0 to 100), oldest on the left,
 * each drawn as a bar whose height is its share of the view's height.
 */
public class GrafView extends View {

	static final int MAX_VALUES = 60;

	private final int[] values = new int[MAX_VALUES];
	private int count = 0;
	private final Paint paint = new Paint();

	public GrafView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(0, 160, 0));
	}

	public void setNewValue(int value) {
		if (count == MAX_VALUES) {
			// When the array is full, everything shifts left by one and the oldest value is
			// dropped, so the new value lands in the last slot.
			System.arraycopy(values, 1, values, 0, MAX_VALUES - 1);
			count--;
		}
		values[count++] = value;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float barWidth = (float) getWidth() / MAX_VALUES;
		for (int i = 0; i < count; i++) {
			// Values are not clamped. With a height of 100, a value of 35 gives a top of 65.
			canvas.drawRect(i * barWidth, getHeight() * (100 - values[i]) / 100f, (i + 1) * barWidth, getHeight(), paint);
		}
	}
}
