/*
 * A drum step-sequencer grid: each instrument is a row and each beat of the current bar is a cell
 * showing an on or off stamp. setController must run first, because it supplies the window manager
 * that onMeasure reads and converts the dp dimensions to pixels. setInstruments supplies the rows
 * and the column and group counts, and onSizeChanged derives the cell width and the pixel
 * boundaries used for hit testing. onDraw paints the rows and highlights the playing column from
 * the player progress. onTouchEvent maps a finger lift to a row and an absolute beat, toggles that
 * step or selects the row, and reports the change to the controller.
 */
package net.pellaro.android.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import net.pellaro.android.Models.ModelBankDrums;
import net.pellaro.android.Models.ModelBankDrumsElem;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.Util;

	public class ViewGridDrums extends View implements BankPlayer.OnPlayerProgressListener {

		/**
		 * These sizes are in dp until setController multiplies them by scale; each call of
		 * setController scales them again.
		 */
		private int marginX = 5;
		private int initialY = 1;
		private int initialX = 51;
		private int gridGroupsSpace = 5;
		private int gridRowSpace = 3;
		/**
		 * Absolute step index of the first shown column, so that column j reads step
		 * gridColumnBase + j.
		 */
		private int gridColumnBase = 0;

		private int gridColumns;
		private int gridGroups;
		/**
		 * Overwritten in onSizeChanged from the view width, so this starting value only matters
		 * before the first layout.
		 */
		private int beatSizeX = 25;						
		private int beatSizeY = 37;
		private int beatMarginY = 6;

		/**
		 * Playback position within the bar; onDraw turns it into a column, and values at or below
		 * 0.0001 highlight no column.
		 */
		private float progress = 0;

		private ArrayList<ModelBankDrumsElem> instruments;

		private WindowManager mWinMgr;
		/**
		 * Field initializers run after the View constructor returns, so getContext is already set
		 * here.
		 */
		final float scale = this.getContext().getResources().getDisplayMetrics().density;
		
		private final Paint backPaint = new Paint();
		private Paint paintGrid; 
		private Paint paintGridSel; 
		private Paint paintStamp;
		private Paint paintInstrument;
		
		private NinePatchDrawable beatStampOn;
		private NinePatchDrawable beatStampOff;
		private NinePatchDrawable beatStampOnCurrent;
		private NinePatchDrawable beatStampOffCurrent;

		private Bitmap[] bitInst;
		
		/**
		 * Pixel thresholds where each group gap (X) or row spacing (Y) begins, built in
		 * onSizeChanged and read by the hit-test methods.
		 */
		private ArrayList<Integer> shiftXLimits;
		private ArrayList<Integer> shiftYLimits;

		private ActUnitDrums controller;
		
		/**
		 * Selected row, drawn with paintGridSel; null means no row is selected.
		 */
		private ModelBankDrumsElem currentInstrument;

		public ViewGridDrums(Context context, AttributeSet attrs) {
			super(context, attrs);
			backPaint.setARGB(255, 0, 0, 0);
			backPaint.setAntiAlias(false);

			paintGrid = new Paint();
			paintGrid.setColor(Color.parseColor("#1F1F1F"));
			paintGrid.setAntiAlias(false);
			paintGrid.setStyle(Paint.Style.FILL);

			paintGridSel = new Paint();
			paintGridSel.setColor(Color.parseColor("#4f4f4f"));
			paintGridSel.setAntiAlias(false);
			paintGridSel.setStyle(Paint.Style.FILL);
						
			paintStamp = new Paint();
			
			paintInstrument = new Paint();
			paintInstrument.setColor(Color.parseColor("#1F1F1F"));
			paintInstrument.setAntiAlias(true);
			paintInstrument.setStyle(Paint.Style.FILL);
			paintInstrument.setTypeface(Util.fontNormal);
			paintInstrument.setColor(Color.WHITE);
			// 16 units times density, with the added 0.5 rounding to the nearest pixel.
			paintInstrument.setTextSize(16 * scale + 0.5f);
			
			// Resources are only loaded when hosted by a context of this package
			if (context.getClass().getPackage().equals(ViewGridDrums.class.getPackage())) {
				beatStampOn = (NinePatchDrawable) this.getResources().getDrawable(R.drawable.synth_on);
				beatStampOff = (NinePatchDrawable) this.getResources().getDrawable(R.drawable.synth_off);
				beatStampOnCurrent = (NinePatchDrawable) this.getResources().getDrawable(R.drawable.synth_on_current);
				beatStampOffCurrent = (NinePatchDrawable) this.getResources().getDrawable(R.drawable.synth_off_current);

				// instrument icons are consecutive drawable ids
				bitInst = new Bitmap[ModelBankDrums.DRUMS_INST];
				for (int i = 0; i < bitInst.length; i++) {
					bitInst[i] = BitmapFactory.decodeResource(getResources(), R.drawable.drums_inst_00 + i);
				}					
			}
			
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Height fits every row plus its spacing; the width reads mWinMgr, which only
			// setController assigns.
			int height = 0;
			if (instruments != null) {
				height = instruments.size() * (beatSizeY + gridRowSpace);
			}
			setMeasuredDimension(mWinMgr.getDefaultDisplay().getWidth(), height);
		}

		public void setCompas(int currentCompas) {
			// For example, 16 columns on bar 2 give a base of 32.
			gridColumnBase = gridColumns * currentCompas;
		}

		public void setInstruments(ArrayList<ModelBankDrumsElem> inst, int beats, int groups) {
			gridColumns = beats;
			gridGroups = groups;
			instruments = inst;
			// Clears the selection, since the previous row object may not belong to the new list.
			currentInstrument = null;
			invalidate();
		}

		public void setController(ActUnitDrums act) {
			controller = act;
			mWinMgr = (WindowManager) controller.getSystemService(Context.WINDOW_SERVICE);
			
			// Rounds to the nearest pixel; at density 1.5, 51 becomes (int)(77.0) = 77.
			initialX = (int) (initialX * scale + 0.5f);
			initialY = (int) (initialY * scale + 0.5f);
			marginX = (int) (marginX * scale + 0.5f);
			gridGroupsSpace = (int) (gridGroupsSpace * scale + 0.5f);
			gridRowSpace = (int) (gridRowSpace * scale + 0.5f);
			beatSizeY = (int) (beatSizeY * scale + 0.5f);
			
			// At 1920x1080 the ratio is about 1.78, so the margin becomes (int)(6 / 1.78) = 3,
			// then 3 * 3 + 0.5 truncates to 9 at density 3.
			float relation = (float) mWinMgr.getDefaultDisplay().getWidth() / mWinMgr.getDefaultDisplay().getHeight();
			if (relation > 1.7f) { // wide screens get a smaller vertical margin
				beatMarginY = (int) (beatMarginY / relation);
			}
			beatMarginY = (int) (beatMarginY * scale + 0.5f);
			
		}

		@Override
		public int getProgressPoints() {
			return 16;
		}

		@Override
		public void onPlayerProgressChange(float progress) {
			this.progress = progress;
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			invalidate();
			// One column's width is left spare for the group gaps. With w = 1080, initialX = 77
			// and 16 columns: 1003 / 17 = 59, so each gap is 19.
			int gridWidth = w - initialX;
			
			beatSizeX = gridWidth / (gridColumns + 1)
			;
			gridGroupsSpace = beatSizeX / 3;

			shiftXLimits = new ArrayList<Integer>();
			for (int i = 1; i < gridGroups; i++) {
				// The group width is computed left to right as (59 * 16) / 4 = 236, so with four
				// groups the first gap boundary is 77 + 255 = 332.
				int shift = initialX
						+ ((beatSizeX * gridColumns/ gridGroups) + gridGroupsSpace) * (i);
				shiftXLimits.add(shift);
			}
			

			shiftYLimits = new ArrayList<Integer>();
			// Reads instruments, so setInstruments must have run before the first size change.
			for (int i = 1; i < instruments.size(); i++) {
				// Start of row i, counting the spacing after each earlier row, which matches the
				// top that onDraw computes.
				int shift = initialY + (beatSizeY + gridRowSpace) * (i);
				shiftYLimits.add(shift);
			}
						
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (instruments != null) {
				canvas.drawPaint(backPaint);
				int currentBeat = -1;
				if (progress>0.0001) {
					// currentBeat is a column within the shown bar, not an absolute step; progress
					// 0.5 with 16 columns gives column 8.
					currentBeat = (int) (progress * gridColumns);			
				}
				
				int totalX = getWidth();
				int shiftY = 0, shiftX = 0;
				ModelBankDrumsElem inst;
				
				int countInst = instruments.size();
				
				for (int i = 0; i < countInst; i++) {
					inst = instruments.get(i);
					
					// shiftY has added gridRowSpace once for each row already drawn.
					int top = beatSizeY * i + initialY + shiftY;
					if (inst == currentInstrument) {
						canvas.drawRect(new Rect(0, top, totalX, top + beatSizeY), paintGridSel);
					} else {
						canvas.drawRect(new Rect(0, top, totalX, top + beatSizeY), paintGrid);
					}
					
					if (controller.bank.getInstrument().isIcon()) {
						// The row's element number indexes the icon array loaded in the
						// constructor.
						canvas.drawBitmap(bitInst[inst.getElement()], marginX, top, paintInstrument);
					} else {
						// The text baseline sits at two thirds of the row height.
						canvas.drawText("" + (i+1), marginX + (beatSizeX/2), top + (beatSizeY / 1.5f), paintInstrument);
					}
					
					shiftY += gridRowSpace;
					shiftX = 0;
					
					// One cell per column, which matches the limit of gridColumns in getCurrentBeat. A
					// gap follows each group of gridColumns / gridGroups columns, as in shiftXLimits.
					for (int j = 0; j < gridColumns; j++) {
						
						// With 16 columns in 4 groups, a gap is added before columns 4, 8 and 12.
						if ((j % (gridColumns / gridGroups) == 0) && (j != 0) && (j != gridColumns)) {
							shiftX += gridGroupsSpace;
						}
						
						int left = beatSizeX * (j) + initialX
								+ shiftX;
					
						if (inst.isTimePressed(gridColumnBase + j)) {
							if (j == currentBeat) {							
								// The stamp is inset by beatMarginY at top and bottom, inside the
								// row band.
								beatStampOnCurrent.setBounds(left, top + beatMarginY, left + beatSizeX, top +  beatSizeY - beatMarginY);
								beatStampOnCurrent.draw(canvas);
							} else {
								beatStampOn.setBounds(left, top + beatMarginY, left + beatSizeX, top +  beatSizeY - beatMarginY);
								beatStampOn.draw(canvas);
							}
						} else {
							if (j == currentBeat) {							
								beatStampOffCurrent.setBounds(left, top + beatMarginY, left + beatSizeX, top +  beatSizeY - beatMarginY);
								beatStampOffCurrent.draw(canvas);
							} else {
								beatStampOff.setBounds(left, top + beatMarginY, left + beatSizeX, top +  beatSizeY - beatMarginY);
								beatStampOff.draw(canvas);
							}							
						}					
					}	
				}
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only the finger lift acts; returning true keeps the rest of the gesture coming to
			// this view.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ModelBankDrumsElem instrument = getCurrentInstrument((int) event.getY());
				int beat = getCurrentBeat((int) event.getX(), (int) event.getY());

				if (instrument == null) {
					return false;
				}	
				
				// -1 means the label area, which toggles the row selection; -2 means past the last
				// column, which changes nothing and skips the callback.
				if (beat >= 0) {
					currentInstrument = null;
					instrument.toggleTime(beat);
				} else if (beat == -1) {
					if (instrument == currentInstrument) {
						currentInstrument = null;
					} else {
						currentInstrument = instrument;
					}
				}
				
				
				if (beat != -2) {
					// The controller receives the absolute beat, or -1 for a selection change.
					controller.onChangeInstrument(instrument, beat, currentInstrument);
					invalidate();
				}
				
			}
			return true;
		}
		
		// Returns -1 left of the grid, -2 past the last beat, otherwise the absolute beat index
		private int getCurrentBeat(int x, int y) {
			int shiftX = 0;
			int beat;
					
			// Scans from the rightmost boundary to count the gaps left of x. With the numbers
			// above, x = 400 passes 332, so shiftX = 19 and (400 - 77 - 19) / 59 gives column 5. A
			// touch inside a gap maps to the column after it.
			for (int i = shiftXLimits.size()-1; i>=0; i--) {	
				if (x > shiftXLimits.get(i)) {
					shiftX = gridGroupsSpace * (i + 1);
					break;
				}
			}
			beat = x - initialX - shiftX;
			if (beat < 0) {
				return -1;
			} else {			
				beat = beat/beatSizeX;	
				if (beat >= gridColumns) {
					return -2;
				} else {
					return gridColumnBase + beat;
				}
			}
			
		}
		
		private ModelBankDrumsElem getCurrentInstrument(int y) {
			int shiftY = 0;
			int numInst;
					
			// Finds how many row spacings lie above y. With rows of 56 px, spacing 5 and initialY
			// 2, y = 100 passes 63, giving (100 - 2 - 5) / 56 = row 1.
			for (int i = shiftYLimits.size()-1; i>=0; i--) {
					
				if (y > shiftYLimits.get(i)) {
					shiftY = gridRowSpace * (i + 1);
					break;
				}
			}
			
			numInst = (y - initialY - shiftY) / beatSizeY;
			
			// Clamping maps touches above the first row or below the last one to the nearest row.
			if (numInst < 0) {
				numInst = 0;
			} 
			if (numInst >= instruments.size()) {
				numInst = instruments.size()-1;
			}	
			
			return instruments.get(numInst);
		}

		public void onDestroy() {
			// Frees each icon's pixel memory and drops the reference, so the icons cannot be drawn
			// afterwards.
			for (int i = 0; i < bitInst.length; i++) {
				if (bitInst[i]!=null) {
					bitInst[i].recycle(); bitInst[i] = null;						
				}
			}
		}

	}
