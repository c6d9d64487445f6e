/*
 * Draws a sound's waveform, its selection borders and a playback cursor in pixel space, at a scale
 * fixed by screen density. The caller sets the sound and then calls recomputeHeights, which turns
 * per-frame gains into one normalised peak per pixel column. setParameters and setPlayback only
 * store positions and neither redraws on its own. onDraw maps each view column x to sound position
 * offset + x. Touches are forwarded in raw view coordinates, so the listener must add the offset
 * itself.
 */
package net.pellaro.android.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.pellaro.android.SoundFormats.SoundFormat;

/**
 * Waveform of a SoundFormat at a fixed scale of PIXELS_PER_SECOND dp. Positions (selection,
 * offset, playback) are pixels from the start of the sound; the offset is the position shown at
 * the left edge. Touches go to the listener, which is also told of every draw.
 */
public class ViewWaveform extends View {

	public interface WaveformListener {
		void waveformTouchStart(float x);

		void waveformTouchMove(float x);

		void waveformTouchEnd();

		void waveformDraw();
	}

	private static final int PIXELS_PER_SECOND = 100;

	private WaveformListener listener;
	private SoundFormat soundFile;
	/**
	 * Pixels per second on this screen: 100 dp at density 2 gives 200 px, so one second spans 200
	 * columns.
	 */
	private final float pixelsPerSecond;
	// per pixel column, 0..1 of the half height
	private float[] heights;

	private int selectionStart;
	private int selectionEnd;
	private int offset;
	private int playback = -1;

	private final Paint centerPaint;
	private final Paint selectedPaint;
	private final Paint unselectedPaint;
	private final Paint borderPaint;
	private final Paint playbackPaint;

	public ViewWaveform(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		pixelsPerSecond = PIXELS_PER_SECOND * density;

		centerPaint = new Paint();
		centerPaint.setColor(Color.parseColor("#381400"));

		selectedPaint = new Paint();
		selectedPaint.setColor(Color.parseColor("#FF5E00"));

		unselectedPaint = new Paint();
		unselectedPaint.setColor(Color.parseColor("#802D00"));

		borderPaint = new Paint();
		borderPaint.setColor(0xffffffff);
		borderPaint.setStrokeWidth(2 * density);

		playbackPaint = new Paint();
		playbackPaint.setColor(0xffffffff);
		playbackPaint.setStrokeWidth(density);
	}

	public void setListener(WaveformListener listener) {
		this.listener = listener;
	}

	/**
	 * The heights are built by recomputeHeights; until then nothing is drawn.
	 */
	public void setSoundFile(SoundFormat soundFile) {
		this.soundFile = soundFile;
		heights = null;
	}

	public int secondsToFrames(double seconds) {
		if (soundFile == null) {
			return 0;
		}
		// Rounds to the nearest frame. For example, 1.5 s at 44100 Hz with 1152 samples per frame
		// is 57.42, and 57.92 truncates to 57. With no sound set it returns 0.
		return (int) (seconds * soundFile.getSampleRate() / soundFile.getSamplesPerFrame() + 0.5);
	}

	public int secondsToPixels(double seconds) {
		// Adding 0.5 before the cast rounds non-negative values to the nearest pixel: at 200 px/s,
		// 0.504 s gives 100.8 + 0.5, which truncates to 101.
		return (int) (seconds * pixelsPerSecond + 0.5);
	}

	public double pixelsToSeconds(int pixels) {
		return pixels / (double) pixelsPerSecond;
	}

	public int millisecsToPixels(int msecs) {
		// Uses the same rounding as secondsToPixels, and works in double so that msecs times the
		// scale cannot overflow int.
		return (int) (msecs * (double) pixelsPerSecond / 1000 + 0.5);
	}

	/**
	 * Width of the whole sound in pixels.
	 */
	public int maxPos() {
		if (soundFile == null) {
			return 0;
		}
		// The length in seconds is frames × samples per frame ÷ sample rate, computed in double so
		// it is neither truncated nor overflowed before conversion.
		return secondsToPixels((double) soundFile.getNumFrames() * soundFile.getSamplesPerFrame() / soundFile.getSampleRate());
	}

	/**
	 * An end not after the start means the selection runs to the end of the sound.
	 */
	public void setParameters(int start, int end, int offset) {
		selectionStart = start;
		selectionEnd = end;
		this.offset = offset;
	}

	/**
	 * -1 hides the cursor.
	 */
	public void setPlayback(int pos) {
		playback = pos;
	}

	/**
	 * Each pixel column gets the peak gain of the frames under it, relative to the loudest
	 * frame. The density sets the marker widths.
	 */
	public void recomputeHeights(float density) {
		// The marker widths are reset here as well, so a density passed later overrides the one
		// read in the constructor.
		borderPaint.setStrokeWidth(2 * density);
		playbackPaint.setStrokeWidth(density);
		if (soundFile == null) {
			heights = null;
			return;
		}
		int[] gains = soundFile.getFrameGains();
		int numFrames = soundFile.getNumFrames();
		// Starting at 1 keeps the divisor non-zero for a silent sound, whose heights then all come
		// out 0.
		int max = 1;
		for (int i = 0; i < numFrames; i++) {
			max = Math.max(max, gains[i]);
		}
		// Frames covered by one pixel column. With 44100 Hz, 1152 samples per frame and 200 px/s
		// this is about 0.19, so several columns share one frame.
		double framesPerPixel = soundFile.getSampleRate() / (soundFile.getSamplesPerFrame() * (double) pixelsPerSecond);
		heights = new float[maxPos()];
		for (int x = 0; x < heights.length; x++) {
			int first = (int) (x * framesPerPixel);
			// When a column spans less than one frame, last is forced past first so every column
			// still reads at least one frame.
			int last = Math.max(first + 1, (int) ((x + 1) * framesPerPixel));
			int peak = 0;
			// The numFrames guard stops the last columns, which exist because of rounding up, from
			// reading past the final frame.
			for (int f = first; f < last && f < numFrames; f++) {
				peak = Math.max(peak, gains[f]);
			}
			heights[x] = peak / (float) max;
		}
	}

	private boolean isSelected(int pos) {
		// An end that is not after the start counts every position from the start onward as
		// selected.
		return pos >= selectionStart && (selectionEnd <= selectionStart || pos < selectionEnd);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int center = height / 2;

		canvas.drawLine(0, center, width, center, centerPaint);
		if (heights != null) {
			for (int x = 0; x < width; x++) {
				int pos = offset + x;
				// Columns before the sound's start, which appear when the offset is negative, stay
				// blank; the loop stops at the sound's end.
				if (pos < 0) {
					continue;
				}
				if (pos >= heights.length) {
					break;
				}
				// Scaling by half the height minus 1 keeps peaks inside the view; the +1 on the
				// lower end still draws one pixel for a silent column.
				float h = heights[pos] * (center - 1);
				canvas.drawLine(x, center - h, x, center + h + 1, isSelected(pos) ? selectedPaint : unselectedPaint);
			}
		}

		// selection borders and playback cursor
		canvas.drawLine(selectionStart - offset, 0, selectionStart - offset, height, borderPaint);
		// The second border is drawn only for a bounded selection, matching the open-ended rule in
		// isSelected.
		if (selectionEnd > selectionStart) {
			canvas.drawLine(selectionEnd - offset, 0, selectionEnd - offset, height, borderPaint);
		}
		if (playback >= 0) {
			canvas.drawLine(playback - offset, 0, playback - offset, height, playbackPaint);
		}

		if (listener != null) {
			// The listener is told after every paint, including paints done before any heights
			// exist.
			listener.waveformDraw();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener == null) {
			return super.onTouchEvent(event);
		}
		// Actions not listed, such as extra pointers, are consumed without being forwarded;
		// returning true claims the gesture so MOVE and UP arrive here.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				listener.waveformTouchStart(event.getX());
				break;
			case MotionEvent.ACTION_MOVE:
				listener.waveformTouchMove(event.getX());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				listener.waveformTouchEnd();
				break;
		}
		return true;
	}
}
