package net.pellaro.android.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.pellaro.android.Models.ModelEqPoint;
import net.pellaro.android.Utils.Util;

/**
 * Channel EQ graph: frequency (log) across, gain (+12..-12 dB) up and down. Shows the three EQ
 * points and the curve they make; a point is selected and dragged with the finger.
 */
public class ViewEq extends View {

	private static final String LINES_COLOR = "#381400";
	private static final int POINT_SIZE = 8;
	private static final int TOUCH_SIZE = 30;
	// ModelEqPoint frequency base: f = FREQ_BASE^(8x+6), so one octave is this much of x
	private static final double FREQ_BASE = 1.956005578;
	private static final double OCTAVE_X = Math.log(2) / Math.log(FREQ_BASE) / 8;

	private DialogEq dialog;
	private ArrayList<ModelEqPoint> points;
	private ModelEqPoint selected;
	private String[] pointsYNames;
	private String[] pointsXNames;
	private float grabX;
	private float grabY;

	private final float scale;
	private final Paint backPaint;
	private final Paint divisorLinePaint;
	private final Paint strongDivisorLinePaint;
	private final Paint textPaint;
	private final Paint curvePaint;
	private final Paint pointsPaint;
	private final Paint selectedPaint;

	public ViewEq(Context context, AttributeSet attrs) {
		super(context, attrs);

		scale = getContext().getResources().getDisplayMetrics().density;

		backPaint = new Paint();
		backPaint.setARGB(255, 0, 0, 0);

		divisorLinePaint = new Paint();
		divisorLinePaint.setColor(Color.parseColor(LINES_COLOR));
		divisorLinePaint.setStrokeWidth(1);
		divisorLinePaint.setStyle(Paint.Style.STROKE);

		strongDivisorLinePaint = new Paint();
		strongDivisorLinePaint.setColor(Color.parseColor("#802D00"));
		strongDivisorLinePaint.setStrokeWidth(1);
		strongDivisorLinePaint.setStyle(Paint.Style.STROKE);

		textPaint = new Paint();
		textPaint.setColor(Color.parseColor("#FF5E00"));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(Util.fontNormal);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(14 * scale + 0.5f);

		curvePaint = new Paint();
		curvePaint.setAntiAlias(true);
		curvePaint.setColor(0xffffffff);
		curvePaint.setStrokeWidth(2);
		curvePaint.setStyle(Paint.Style.STROKE);

		pointsPaint = new Paint();
		pointsPaint.setAntiAlias(true);
		pointsPaint.setStyle(Paint.Style.FILL);
		pointsPaint.setColor(0xffffffff);

		selectedPaint = new Paint(pointsPaint);
		selectedPaint.setColor(Color.parseColor("#FF5E00"));
	}

	public void setPointsYNames(String[] pointsYNames) {
		this.pointsYNames = pointsYNames;
	}

	public void setPointsXNames(String[] pointsXNames) {
		this.pointsXNames = pointsXNames;
	}

	/**
	 * The dialog gets the selection and drag callbacks. A selected point that is no longer in
	 * the list (after a reset) is dropped.
	 */
	public void setPoints(DialogEq dialog, ArrayList<ModelEqPoint> points) {
		this.dialog = dialog;
		this.points = points;
		if (selected != null && !points.contains(selected)) {
			selected = null;
		}
	}

	/**
	 * Sets the Q of the selected point (0..1) and returns its display value, "" with no
	 * selection. The bar echoes the point's own Q, truncated, when a point is selected; that
	 * echo is not written back.
	 */
	public String setCurrentQ(float q) {
		if (selected == null) {
			return "";
		}
		if (Math.round(q * 100) != (int) (selected.q * 100)) {
			selected.setQ(q);
		}
		invalidate();
		return selected.getQ();
	}

	private float toPixelX(float x) {
		return x * getWidth();
	}

	private float toPixelY(float y) {
		return (1 - y) * getHeight() / 2;
	}

	/**
	 * Gain in -1..1 (12 dB units) of one point at position x: a bell for peaks, a first order
	 * slope for shelves.
	 */
	private double gainAt(ModelEqPoint p, float x) {
		// frequency ratio to the point's, f / f0
		double r = Math.pow(2, (x - p.x) / OCTAVE_X);
		switch (p.type) {
		case ModelEqPoint.TYPE_LOW:
			return p.y / (1 + r * r);
		case ModelEqPoint.TYPE_HIGH:
			return p.y / (1 + 1 / (r * r));
		default:
			double bw = (p.q * 14 + 1) * (r - 1 / r);
			return p.y / (1 + bw * bw);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int totalX = getWidth();
		int totalY = getHeight();
		canvas.drawPaint(backPaint);

		// small lines every 3 dB
		for (int i = 1; i < 8; i++) {
			float y = totalY * i / 8f;
			canvas.drawLine(0, y, totalX, y, divisorLinePaint);
		}

		// gain lines and names, top to bottom; the first and last stay inside the view
		for (int i = 0; i < 5; i++) {
			float y = totalY * i / 4f;
			if (i > 0 && i < 4) {
				canvas.drawLine(0, y, totalX, y, strongDivisorLinePaint);
			}
			if (pointsYNames != null && i < pointsYNames.length) {
				float textY = i == 0 ? textPaint.getTextSize() : (i == 4 ? y - 2 : y + 5);
				canvas.drawText(pointsYNames[i], 0, textY, textPaint);
			}
		}

		// frequency lines and names, one octave apart from 100 Hz
		if (pointsXNames != null) {
			float x100 = (float) ((Math.log(100) / Math.log(FREQ_BASE) - 6) / 8);
			for (int i = 0; i < pointsXNames.length; i++) {
				float x = toPixelX((float) (x100 + i * OCTAVE_X));
				canvas.drawLine(x, 0, x, totalY, strongDivisorLinePaint);
				float textX = Math.min(x + 3, totalX - textPaint.measureText(pointsXNames[i]));
				canvas.drawText(pointsXNames[i], textX, totalY - 3, textPaint);
			}
		}

		if (points == null || totalX == 0) {
			return;
		}

		// summed response of the bands
		Path curve = new Path();
		for (int px = 0; px <= totalX; px++) {
			float x = (float) px / totalX;
			double gain = 0;
			for (int i = 0; i < points.size(); i++) {
				gain += gainAt(points.get(i), x);
			}
			float y = toPixelY((float) gain);
			if (px == 0) {
				curve.moveTo(px, y);
			} else {
				curve.lineTo(px, y);
			}
		}
		canvas.drawPath(curve, curvePaint);

		// points, the selected one larger and orange
		for (int i = 0; i < points.size(); i++) {
			ModelEqPoint p = points.get(i);
			if (p == selected) {
				canvas.drawCircle(toPixelX(p.x), toPixelY(p.y), (POINT_SIZE + 4) * scale, selectedPaint);
			} else {
				canvas.drawCircle(toPixelX(p.x), toPixelY(p.y), POINT_SIZE * scale, pointsPaint);
			}
		}
	}

	/**
	 * Nearest point within TOUCH_SIZE dp of the finger, or null.
	 */
	private ModelEqPoint pointAt(float x, float y) {
		ModelEqPoint nearest = null;
		float best = TOUCH_SIZE * scale;
		for (int i = 0; i < points.size(); i++) {
			ModelEqPoint p = points.get(i);
			float d = (float) Math.hypot(toPixelX(p.x) - x, toPixelY(p.y) - y);
			if (d < best) {
				best = d;
				nearest = p;
			}
		}
		return nearest;
	}

	/**
	 * x stays between the neighbours' x, so low, mid and high keep their order.
	 */
	private void movePoint(ModelEqPoint p, float px, float py) {
		int index = points.indexOf(p);
		float min = index > 0 ? points.get(index - 1).x : 0;
		float max = index < points.size() - 1 ? points.get(index + 1).x : 1;
		p.x = Math.max(min, Math.min(max, px / getWidth()));
		p.y = Math.max(-1, Math.min(1, 1 - 2 * py / getHeight()));
		p.setDirty();
		dialog.updatePoint(p);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (points == null || dialog == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			selected = pointAt(event.getX(), event.getY());
			if (selected != null) {
				// the point keeps its distance to the finger instead of jumping under it
				grabX = toPixelX(selected.x) - event.getX();
				grabY = toPixelY(selected.y) - event.getY();
			}
			dialog.setPointSelected(selected);
			break;
		case MotionEvent.ACTION_MOVE:
			if (selected != null) {
				movePoint(selected, event.getX() + grabX, event.getY() + grabY);
			}
			break;
		}
		invalidate();
		return true;
	}
}
