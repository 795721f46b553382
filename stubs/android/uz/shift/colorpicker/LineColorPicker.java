// Stand-in for the LineColorPicker library: a line of colour bars; a tap selects the bar under it.
package uz.shift.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LineColorPicker extends View {

	/** Values of the orientation attribute. */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private final Paint paint = new Paint();
	private final int orientation;
	private int[] colors = new int[0];
	private int selectedColor;

	public LineColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineColorPicker);
		orientation = a.getInt(R.styleable.LineColorPicker_orientation, HORIZONTAL);
		int colorsId = a.getResourceId(R.styleable.LineColorPicker_colors, 0);
		if (colorsId != 0) {
			TypedArray array = getResources().obtainTypedArray(colorsId);
			colors = new int[array.length()];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = array.getColor(i, 0);
			}
			array.recycle();
		}
		selectedColor = a.getInt(R.styleable.LineColorPicker_selectedColorIndex, 0);
		a.recycle();
	}

	/** The selected colour, ARGB. */
	public int getColor() {
		return colors[selectedColor];
	}

	public void setSelectedColorPosition(int position) {
		selectedColor = position;
		invalidate();
	}

	/** Draws one bar per colour along the line; the bars not selected are a third as thick. */
	@Override
	protected void onDraw(Canvas canvas) {
		boolean horizontal = orientation == HORIZONTAL;
		float length = (horizontal ? getWidth() : getHeight()) / (float) Math.max(1, colors.length);
		float thickness = horizontal ? getHeight() : getWidth();
		for (int i = 0; i < colors.length; i++) {
			float inset = i == selectedColor ? 0 : thickness / 3;
			paint.setColor(colors[i]);
			if (horizontal) {
				canvas.drawRect(i * length, inset, (i + 1) * length, thickness - inset, paint);
			} else {
				canvas.drawRect(inset, i * length, thickness - inset, (i + 1) * length, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && colors.length > 0) {
			float at = orientation == HORIZONTAL ? event.getX() / getWidth() : event.getY() / getHeight();
			setSelectedColorPosition(Math.max(0, Math.min(colors.length - 1, (int) (at * colors.length))));
		}
		return true;
	}
}
