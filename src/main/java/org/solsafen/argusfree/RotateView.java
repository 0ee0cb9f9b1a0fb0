package org.solsafen.argusfree;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the map and turns its drawing so that the walker's heading points up. The child is
 * measured as a square as large as the diagonal, so the corners stay covered at any angle.
 */
public class RotateView extends ViewGroup {
	private float _heading = 0;

	public RotateView(Context context) {
		super(context);
	}

	/**
	 * heading in degrees clockwise from north; the map is drawn turned by -heading.
	 */
	public void rotate(float heading) {
		_heading = heading;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(-_heading, getWidth() * 0.5f, getHeight() * 0.5f);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int side = (int) Math.ceil(Math.hypot(w, h));
		int spec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(spec, spec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = (w - child.getMeasuredWidth()) / 2;
			int top = (h - child.getMeasuredHeight()) / 2;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}
