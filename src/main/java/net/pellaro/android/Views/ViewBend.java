/*
 * Renders an editable bend curve over a grid and overlays a second curve shaped by a repeating
 * modulation wave. Points come in normalized 0..1 with y pointing up. They are converted to pixel
 * coordinates in coord, which touch handling then edits directly. Each draw rebuilds a per-pixel
 * table of the bend by linear interpolation, adds the chosen waveform to it, and draws the
 * playback line from progress pushed by BankPlayer. After every touch event the listener receives
 * the pixel points converted back to the normalized form.
 */
package net.pellaro.android.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.Util;

public class ViewBend extends View implements BankPlayer.OnPlayerProgressListener {

	/**
	 * Minimum horizontal gap kept between neighbouring points. Added to POINT_SIZE, it is also the
	 * half-width of the touch grab window: 35 + 12 = 47 px.
	 */
	private static final int MOVE_TOLERANCE = 35;
	private static final String LINES_COLOR = "#381400";
	private static final int POINT_SIZE = 12;
	/**
	 * Radius of the first and last handles; inner handles use 8.
	 */
	private static final int POINT_SIZE_LIMITS = POINT_SIZE+8;

	static final float PI = 3.1415927f;
	
	private ViewBendListener listener;

	/**
	 * Only assigned in onDraw, so refresh must run after a draw has supplied a canvas.
	 */
	private Canvas mCanvas;
	
	private int totalX;
	private int totalY;
	
	private float progress = 0f;
	private int compas = 0;
		
	/**
	 * Normalized input points. Touch edits change only coord, so this list goes stale after the
	 * first edit until setPoints is called again.
	 */
	private ArrayList<PointF> points;
	private ArrayList<Point> coord;
	private int currentPoint;
	
	private final Paint bendPaint;
	private final Paint modulatedPaint = new Paint();
	private final Paint pointsPaint;
	private final Paint backPaint;
	private final Paint playbackLinePaint;
	private final Paint divisorLinePaint;
	
	private final static int LINES_HOR = 8;
	private final static int LINES_VER = 16;
	int shiftX;
	int shiftY;
	int deltaX;
	int deltaY;
	int lineX;
	int lineY;
	final float scale;
	String[] pointsYNames;
	private final Paint strongDivisorLinePaint;
	private final Paint strongDivisorLinePaintText;
	
	// modulation options
	public static final int FUNCTION_SIN = 0;
	public static final int FUNCTION_SQUARE = 1;
	public static final int FUNCTION_SAW_UP = 2;
	public static final int FUNCTION_SAW_DOWN = 3;
	public static final int FUNCTION_TRIANGLE = 4;
	public static final int FUNCTION_SH = 5;
	private int modFunction;
	int modDepth;
	int modRepetitions;
	float modShift;
	float[] tableSampleAndHolds;
	
	/**
	 * One y value per pixel column, 0 through totalX inclusive. Columns outside the first and last
	 * point stay 0.
	 */
	private float[] bendPoints;
	
	public ViewBend(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		scale = getContext().getResources().getDisplayMetrics().density;
		
		modulatedPaint.setAntiAlias(true);
		modulatedPaint.setARGB(255, 255, 255, 255);
		modulatedPaint.setColor(Color.parseColor("#FF5E00"));
		modulatedPaint.setStrokeWidth(3);
		modulatedPaint.setStyle(Paint.Style.STROKE);
		
		bendPaint = new Paint();
		bendPaint.setAntiAlias(true);
		bendPaint.setARGB(255, 255, 255, 255);
		bendPaint.setColor(0xffffffff);
		bendPaint.setStrokeWidth(2);
		bendPaint.setStyle(Paint.Style.STROKE);
		
		pointsPaint = new Paint();
		pointsPaint.setStyle(Paint.Style.FILL);
		pointsPaint.setColor(0xffffffff);
		
		backPaint = new Paint();
		backPaint.setARGB(255, 0, 0, 0);
		backPaint.setAntiAlias(false);
		
		playbackLinePaint = new Paint();
		playbackLinePaint.setAntiAlias(false);
		playbackLinePaint.setColor(0xffffffff);
		playbackLinePaint.setStyle(Paint.Style.STROKE);
		
		divisorLinePaint = new Paint();
		divisorLinePaint.setColor(Color.parseColor(LINES_COLOR));
		divisorLinePaint.setStrokeWidth(1);
		divisorLinePaint.setStyle(Paint.Style.STROKE);
		
		strongDivisorLinePaint = new Paint();
		strongDivisorLinePaint.setColor(Color.parseColor("#802D00"));
		strongDivisorLinePaint.setStrokeWidth(1);
		strongDivisorLinePaint.setStyle(Paint.Style.STROKE);
		
		strongDivisorLinePaintText = new Paint(strongDivisorLinePaint);
		strongDivisorLinePaintText.setColor(Color.parseColor("#FF5E00"));
		strongDivisorLinePaintText.setStyle(Paint.Style.FILL);
		strongDivisorLinePaintText.setTypeface(Util.fontNormal);
		strongDivisorLinePaintText.setAntiAlias(true);
		strongDivisorLinePaintText.setTextSize(14*scale + 0.5f);
	}
	
	@Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		totalY = h;
		totalX = w;
		
		recalculateCoords();
	}
	
	public void setListener(ViewBendListener s) {
		listener = s;
	}

	public void setPoints(ArrayList<PointF> pointsFloat) {
		points = pointsFloat;
		
		recalculateCoords();
	}
	
	public void setCompas(int value) {
		compas = value;
	}
	
	public int getCompas() {
		return compas;
	}
	
	/**
	 * Scales to pixels and flips y. For example, with totalX 800 and totalY 400, the point (0.25,
	 * 0.75) becomes (200, 100). It runs on both setPoints and onSizeChanged, so whichever happens
	 * last sees both the points and the size.
	 */
	private void recalculateCoords() {
		if (points != null) {
			coord = new ArrayList<Point>();
			final int size = points.size();
			
			for (int i=0; i < size; i++) {
				final Point p = new Point();
				p.x = (int) (points.get(i).x*totalX);
				p.y = (int) (totalY - points.get(i).y*totalY);
				
				coord.add(p);
			}
			
			invalidate();
		}
	}
	
	/**
	 * Inverse of recalculateCoords: (200, 100) returns to (0.25, 0.75). Because coord holds ints,
	 * a value that was truncated on the way in does not round-trip exactly.
	 */
	protected ArrayList<PointF> getPoints() {
		final ArrayList<PointF> out = new ArrayList<PointF>();
		
		final int size = coord.size();
		
		for (int i=0; i < size; i++) {
			final PointF f = new PointF();
			f.x = (float) coord.get(i).x / totalX;
			f.y = (float) (totalY-coord.get(i).y) / totalY;
			
			out.add(f);
		}
		
		return out;
	}

	public void setPointsYNames(String[] pointsYNames) {
		this.pointsYNames = pointsYNames;
	}

	public void setModFunction(int function) {
		this.modFunction = function;		
	}

	public void setModDepth(int depth) {
		this.modDepth = depth;
	}

	public void setModRepetition(int repetitions) {
		this.modRepetitions = repetitions;
	}

	public void setModShift(float shift) {
		this.modShift = shift;
	}
	
	public void setModSamples(float[] tableSamples) {
		this.tableSampleAndHolds = tableSamples;
	}

	@Override
	public int getProgressPoints() {
		return 16;
	}

	@Override
	public void onPlayerProgressChange(float newProgress) {
		this.progress = newProgress;
		invalidate();
	}

	/**
	 * Interpolates linearly between consecutive coord points, stepping one pixel at a time. From
	 * (0, 400) to (100, 200) the slope is -2, so column 1 gets 398 and column 100 gets 200. It
	 * fills left to right only while coord stays sorted by x, which addPoint and movePoint
	 * maintain. Writes outside the array range are skipped.
	 */
	private void calculateBendPoints() {
		bendPoints = new float[totalX+1];
		from = null;
		
		for (int i=0; i < coord.size(); i++) {
			to = coord.get(i);
			if (from != null) {
				final float relation = (float) (to.y - from.y) / (to.x - from.x);
				float currentY = from.y;
				for (int currentX=from.x; currentX<=to.x; currentX++) {
					if (currentX >= 0 && currentX < bendPoints.length) {
						bendPoints[currentX] = currentY;
					}
					
					currentY = currentY + relation;
				}
			}
			
			from = to;
		}
	}
	
	// functions
	private float getFunctionSin(final float progress) {
		// Shifted half a cycle: progress 0 gives 0, and progress 0.25 gives sin(1.5π) = -1, so the
		// wave first falls.
		float p = (float) (progress + 0.5);
		p = p > 1 ? (p-1) : p;
		return FloatMath.sin((2*PI)*p);
	}
	
	private float getFunctionSquare(final float progress) {
		return progress < 0.5 ? -1 : 1;
	}
	
	/**
	 * Shifted a quarter cycle: progress 0, 0.25, 0.5, 0.75 give 0, -1, 0, 1.
	 */
	private float getFunctionTriangle(final float progress) {
		float p = (float) (progress + 0.25);
		p = p > 1 ? (p-1) : p;
		
		return p < 0.5 ? 1-(p*4) : (p*4)-3;
	}
	
	/**
	 * Rises linearly from -1 at progress 0 to nearly 1 at the end of the cycle.
	 */
	private float getFunctionSawDown(final float progress) {
		return (progress*2)-1;
	}
	
	/**
	 * Equals 1 - 2·progress, falling from 1 to nearly -1.
	 */
	private float getFunctionSawUp(final float progress) {
		return 2-(progress*2)-1;
	}
	
	private float getFunctionSampleAndHold(final float progress) {
		// Each sample holds for an equal share of the cycle. An empty table gives a position outside
		// the bounds, so the result is 0.
		final int position = (int) FloatMath.floor(tableSampleAndHolds.length * progress);
		
		return position >= 0 && position < tableSampleAndHolds.length ? tableSampleAndHolds[position] : 0.0f;
	}
	
	/**
	 * cicle is the pixel width of one wave period and modShift is a percentage of a period.
	 * Example: totalX 800, 4 repetitions, so cicle is 200; at x = 250 with a shift of 50, position
	 * is 1.25 + 0.5 = 1.75 and progress is 0.75. An unknown modFunction leaves step at 0, so the
	 * bend is returned unchanged. The step is in pixels, and screen y grows downward, so a
	 * positive step lowers the curve.
	 */
	private float getModulatedY(final int x) {
		final float originalY = bendPoints[x];		
		final float cicle = (float) totalX / modRepetitions;
		float position = x/cicle + modShift/100;
		
		final float progress = position - FloatMath.floor(position);
		
		float step = 0;
		
		switch (modFunction) {
		case FUNCTION_SQUARE:
			step = getFunctionSquare(progress);
			break;
		case FUNCTION_SAW_DOWN:
			step = getFunctionSawDown(progress);
			break;
		case FUNCTION_SAW_UP:
			step = getFunctionSawUp(progress);
			break;
		case FUNCTION_TRIANGLE:
			step = getFunctionTriangle(progress);
			break;
		case FUNCTION_SIN:
			step = getFunctionSin(progress);
			break;
		case FUNCTION_SH:
			step = getFunctionSampleAndHold(progress);
			break;
		}
		
		step = step * modDepth;
		
		return originalY + step;
	}
	
	Path originalPath;
	Path modulatedPath;
	
	/**
	 * Paints in a fixed order so later layers sit on top: background, fine grid, strong grid with
	 * labels, bend, modulated bend, handles, playback line. It does nothing until points have been
	 * set.
	 */
	public void refresh() {
		if (coord == null) {
			return;
		}
		
		mCanvas.drawPaint(backPaint);
		
		// small lines ypaint
		deltaY = totalY/LINES_HOR;
		deltaX = totalX/LINES_VER;
		
		shiftX = 0;
		shiftY = 0;
		
		lineY = deltaY; 
		lineX = deltaX;

		for (int i=0; i < LINES_HOR; i++) {
			mCanvas.drawLine(shiftX, lineY, totalX-shiftX, lineY, divisorLinePaint);
			lineY = lineY + deltaY;
		}
		
		for (int i=0; i < LINES_VER; i++) {
			mCanvas.drawLine(lineX, shiftY, lineX, totalY-shiftY, divisorLinePaint);			
			lineX = lineX + deltaX;
		}
		
		// big lines xpaint
		// vertical
		deltaX = totalX/8;
		lineX = 0;
		for (int i=0; i < 8; i++) {
			mCanvas.drawLine(lineX, 0, lineX, totalY, strongDivisorLinePaint);
			lineX = lineX + deltaX;
		}
		
		// horizontal
		deltaY = totalY/4;
		lineY = 0;
		
		// pointsYNames needs at least five entries, indexes 0 to 4, one per strong horizontal line
		// including top and bottom. The top label is lowered by POINT_SIZE so it stays inside the
		// view.
		if (pointsYNames != null) {
			mCanvas.drawText(pointsYNames[0], 0, lineY+POINT_SIZE, strongDivisorLinePaintText);
		}
		
		for (int i=1; i < 4; i++) {
			lineY = lineY + deltaY;
			mCanvas.drawLine(0, lineY, totalX, lineY, strongDivisorLinePaint);
			
			if (pointsYNames != null) {
				mCanvas.drawText(pointsYNames[i], 0, lineY+5, strongDivisorLinePaintText);
			}
		}
		
		lineY = lineY + deltaY;
		
		if (pointsYNames != null) {
			mCanvas.drawText(pointsYNames[4], 0, lineY, strongDivisorLinePaintText);
		}
	
		// original path
		originalPath = new Path(); 
		first = true;
		size = coord.size();
		for (int i=0; i < size; i++) {
			pointTemp = coord.get(i);
			if (first) {
				originalPath.moveTo(pointTemp.x, pointTemp.y);
				first = false;
			} else {
				originalPath.lineTo(pointTemp.x, pointTemp.y);
			}
		}
		mCanvas.drawPath(originalPath, bendPaint);
		
		// Rebuilt on every draw because touch edits change coord between frames.
		calculateBendPoints();
		
		// modulate
		modulatedPath = new Path();
		first = true;
		// Runs through totalX inclusive to match the totalX+1 length of bendPoints.
		for (int x=0; x <= totalX; x++) {
			final float y = getModulatedY(x);
			
			if (first) {
				modulatedPath.moveTo(x, y);
				first = false;
			} else {
				modulatedPath.lineTo(x, y);
			}
		}
		mCanvas.drawPath(modulatedPath, modulatedPaint);
		
		// points
		int pRadius = 8;
		
		for (int i=0; i < size; i++) {
			final Point p = coord.get(i);
			final int px = p.x;
			final int py = p.y;
			
			int radius = pRadius;
			if (i == 0) {
				radius = POINT_SIZE_LIMITS;
			}
			if (i == size-1) {
				radius = POINT_SIZE_LIMITS;
			}
			
			mCanvas.drawCircle(px, py, radius, pointsPaint);
		}
		
		// play position
		if (progress > 0.0001) {
			final float position = progress*totalX;
			
			mCanvas.drawLine(position, 0, position, totalY, playbackLinePaint);
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		mCanvas = canvas;

		refresh();
	}

	/**
	 * Scratch fields reused by calculateBendPoints and refresh on each draw.
	 */
	Point from;
	Point to;
	int size;
	boolean first;
	Point pointTemp;
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int coordActionDown;
			if (event.getHistorySize() > 0) {
				coordActionDown = (int) event.getHistoricalX(0);
			} else {
				coordActionDown = (int) event.getX();
			}
			
			currentPoint = getCurrentPoint(coordActionDown);
		}
		
		// -1 means no point is grabbed, so dragging over empty space changes nothing until UP adds
		// a point.
		if (event.getAction() == MotionEvent.ACTION_MOVE && currentPoint != -1) {
			final Point newPoint = new Point((int) event.getX(), (int) event.getY());

			movePoint(currentPoint, newPoint);
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			final Point newPoint = new Point((int) event.getX(), (int) event.getY());
			
			boolean isOut = isPointOut(newPoint);
			
			if (currentPoint != -1) {
				if (!isOut) {
					movePoint(currentPoint, newPoint);
				} else {
					deletePoint(currentPoint);
				}
				
				// Clears the grab so the next UP without a DOWN hit is treated as an add.
				currentPoint = -1;
			} else {
				if (!isOut) {					
					addPoint(newPoint);
				}
			}
		}
		
		listener.onPointsChanged(this, getPoints());
		invalidate();
		return true;
	}

	/**
	 * The edges themselves count as inside.
	 */
	private boolean isPointOut(final Point p) {
		if (p.x < 0 || p.x > totalX) {
			return true;
		}
		
		if (p.y < 0 || p.y > totalY) {
			return true;
		}
		
		return false;
	}

	/**
	 * Picks the point closest to the touch in x within ±47 px, using strict bounds. For a touch at
	 * 300 with points at 260 and 330, both lie inside (253, 347) with distances 40 and 30, so 330
	 * wins. The early break assumes coord is sorted by x.
	 */
	private int getCurrentPoint(final int coordActionDown) {
		int currentPoint = -1;
		int currentPointDiff = totalX;
		
		final int x0 = coordActionDown - (MOVE_TOLERANCE+POINT_SIZE);
		final int x1 = coordActionDown + (MOVE_TOLERANCE+POINT_SIZE);
		
		for (int i = 0; i < coord.size(); i++) {
			final Point p = coord.get(i);
			
			if ((p.x < x1 && p.x > x0)) {
				if (Math.abs(p.x - coordActionDown) < currentPointDiff) {
					currentPointDiff = Math.abs(p.x - coordActionDown);
					
					currentPoint = i;
				}
			}
			
			if (p.x > x1) {
				break;
			}
		}
		
		return currentPoint;
	}

	/**
	 * End points are never removed but pinned instead. One dragged below the view goes to the
	 * bottom edge; otherwise it goes to the top edge, y 0.
	 */
	private void deletePoint(final int index) {
		if (index == 0 || index == coord.size()-1) {
			final Point p = coord.get(index);
			
			if (p.y > totalY) {
				p.y = totalY;
			} else {
				p.y = 0;
			}
			
			return;
		}
		
		if (index >= 0 && index < coord.size()) {
			coord.remove(index);
		}
	}

	/**
	 * Inserts before the first point with a larger x, keeping ascending order. A point with an x
	 * equal to an existing one lands after it, and no MOVE_TOLERANCE gap is enforced here.
	 */
	private void addPoint(final Point newPoint) {
		boolean added = false;
		for (int i = 0; i < coord.size(); i++) {
			final Point p = coord.get(i);
			if (p.x > newPoint.x) {
				coord.add(i, newPoint);
				added = true;
				break;
			}
		}
		
		if (!added) {
			coord.add(newPoint);
		}
	}

	/**
	 * Keeps the point at least 35 px from its neighbours, checking the next point first and then
	 * the previous one. With neighbours at 100 and 150, a drag to 140 becomes 115 and then 135.
	 * End points are forced to x 0 and x totalX, and y is not clamped.
	 */
	private void movePoint(final int index, final Point newPoint) {
		// compare point with next point
		if (index+1 < coord.size()) {
			final Point compare = coord.get(index+1);
			if (newPoint.x + MOVE_TOLERANCE > compare.x) {
				newPoint.x = compare.x - MOVE_TOLERANCE;
			}
		}
		
		// compare point with previous point
		if (index > 0 && index < coord.size()) {
			final Point compare = coord.get(index-1);
			if (newPoint.x - MOVE_TOLERANCE < compare.x) {
				newPoint.x = compare.x + MOVE_TOLERANCE;
			}
		}
		
		// limit init and end of coords
		if (index == 0) {
			newPoint.x = 0;
		} else if (index == coord.size()-1) {
			newPoint.x = totalX;
		}
		
		if (index >= 0 && index < coord.size()) {
			coord.set(index, newPoint);
		} else {
			Log.e("PellaroViewBend", "Tring to move inexistent point "+index);
		}
	}
	

	/**
	 * Receives the normalized points after every touch event.
	 */
	public static interface ViewBendListener {
		void onPointsChanged(final ViewBend controller, final ArrayList<PointF> points);
	}

}
