/*
 * Draws a miniature of a synth bank: beat, compas and band lines, each pressed note as a filled
 * rectangle, a frame around the selected compas and band, and a playback line. setQuad stores the
 * selection without redrawing, while setSynth and onPlayerProgressChange invalidate. A touch
 * release maps the point to a compas column and a band and reports the pair to the controller.
 */
package net.pellaro.android.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.pellaro.android.Models.ModelBankSynth;
import net.pellaro.android.Models.ModelBankSynthNote;

/**
 * Miniature of the whole synth bank: one column per compas, the note rows split into four bands.
 * The quad shown in the grid is highlighted; tapping a quad sends the grid there.
 */
public class ViewZoomSynth extends View {

	private static final String LINES_COLOR = "#381400";
	private static final int BANDS = 4;

	private ActUnitSynth controller;
	private ModelBankSynth synth;
	private int duration = 1;
	private int compas = 0;
	private int quadY = 0;
	private float progress = 0f;

	private final Paint backPaint;
	private final Paint divisorLinePaint;
	private final Paint strongDivisorLinePaint;
	private final Paint notePaint;
	private final Paint quadPaint;
	private final Paint playbackLinePaint;

	public ViewZoomSynth(Context context, AttributeSet attrs) {
		super(context, attrs);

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

		notePaint = new Paint();
		notePaint.setColor(Color.parseColor("#FF5E00"));
		notePaint.setStyle(Paint.Style.FILL);

		quadPaint = new Paint();
		quadPaint.setColor(0xffffffff);
		quadPaint.setStrokeWidth(3);
		quadPaint.setStyle(Paint.Style.STROKE);

		playbackLinePaint = new Paint();
		playbackLinePaint.setColor(0xffffffff);
		playbackLinePaint.setStyle(Paint.Style.STROKE);
	}

	public void setController(ActUnitSynth controller) {
		this.controller = controller;
	}

	/**
	 * duration in compases, compas shown in the grid, quadY the band (0..3) scrolled to.
	 */
	public void setQuad(int duration, int compas, int quadY) {
		// Clamping keeps duration at least 1, so the per-compas widths never divide by zero, and
		// keeps quadY within the four bands.
		this.duration = Math.max(1, duration);
		this.compas = compas;
		this.quadY = Math.max(0, Math.min(BANDS - 1, quadY));
	}

	public void setSynth(ModelBankSynth synth) {
		this.synth = synth;
		invalidate();
	}

	/**
	 * progress 0..1 over the bank's own length.
	 */
	public void onPlayerProgressChange(float progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int totalX = getWidth();
		int totalY = getHeight();
		// For example, width 400 with duration 2 gives compasX 200 px; steps is the total number
		// of note time slots across all compases.
		float compasX = (float) totalX / duration;
		float bandY = (float) totalY / BANDS;
		int steps = duration * ModelBankSynth.SYNTH_TIMES_COMPAS;
		float stepX = (float) totalX / steps;

		canvas.drawPaint(backPaint);

		// beats
		for (int i = 1; i < duration * 4; i++) {
			// A beat line every four steps, starting after the left edge.
			canvas.drawLine(i * stepX * 4, 0, i * stepX * 4, totalY, divisorLinePaint);
		}
		// compases and bands
		for (int i = 1; i < duration; i++) {
			canvas.drawLine(i * compasX, 0, i * compasX, totalY, strongDivisorLinePaint);
		}
		for (int i = 1; i < BANDS; i++) {
			canvas.drawLine(0, i * bandY, totalX, i * bandY, strongDivisorLinePaint);
		}

		// notes, top row first as in the grid
		ModelBankSynthNote[] notes = synth != null ? synth.getScaledNotes() : null;
		if (notes != null && notes.length > 0) {
			// Each note row takes an equal share of the full height, independent of the four
			// bands.
			float noteY = (float) totalY / notes.length;
			for (int i = 0; i < notes.length; i++) {
				for (int t = 0; t < steps; t++) {
					if (notes[i].isPressed(t)) {
						// A step's duration stretches its rectangle to the right. At least one
						// step is drawn so zero durations stay visible, and the +1 leaves a gap
						// after the previous note.
						int length = Math.max(1, notes[i].getDuration(t));
						canvas.drawRect(t * stepX + 1, i * noteY, (t + length) * stepX, (i + 1) * noteY, notePaint);
					}
				}
			}
		}

		// current quad
		canvas.drawRect(compas * compasX + 1, quadY * bandY + 1, (compas + 1) * compasX - 1, (quadY + 1) * bandY - 1, quadPaint);

		// play position
		if (progress > 0.0001) {
			// The line is skipped at progress near zero, so a stopped player shows no line at the
			// left edge. For example, 0.5 on 400 px draws at x 200.
			float position = progress * totalX;
			canvas.drawLine(position, 0, position, totalY, playbackLinePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// the view covers the grid, so it keeps every touch; a release picks the quad
		if (event.getAction() == MotionEvent.ACTION_UP && controller != null && getWidth() > 0 && getHeight() > 0) {
			// For example, x 250 on a 400 px view with duration 2 gives 1.25, which truncates to
			// column 1; the clamp covers releases at or past the edges.
			int quadX = Math.max(0, Math.min(duration - 1, (int) (event.getX() * duration / getWidth())));
			// Bands are computed the same way over the height; the size check above keeps both
			// divisions off zero.
			int quadY = Math.max(0, Math.min(BANDS - 1, (int) (event.getY() * BANDS / getHeight())));
			controller.OnQuadChange(quadX, quadY);
		}
		// Returns true even without a controller, so no touch reaches the views beneath.
		return true;
	}
}
